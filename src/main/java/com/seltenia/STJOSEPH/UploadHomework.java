/*
 * Lets a student attach a file to a homework and submit it. The chosen file's path comes back
 * through onActivityResult and FilePath. SubmitHandler then uploads the file if there is one,
 * sends the submission with the returned address, and reads Status and AppMessage from the XML
 * reply. A Status of 1 returns to the homework list; any other value shows the message and keeps
 * the screen open.
 */
package com.seltenia.STJOSEPH;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UploadHomework extends Common {
    /**
     * The request code that onActivityResult matches to recognise the chooser's result.
     */
    private static final int PICK_FILE_REQUEST = 1;
    TextView txtFileName = null;
    Button btnSave = null;
    /**
     * Taken from the launching intent and sent in the submission unchanged.
     */
    String HomeworkID = "";
    /**
     * Set from FilePath after a pick, and read when the shown file name marks an attachment.
     */
    private String selectedFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feed_back);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        HomeworkID = getIntent().getStringExtra("HomeworkID");

        // The layout is shared with a feedback form, so its text fields are hidden and only the
        // attachment part stays.
        findViewById(R.id.etSubject).setVisibility(View.GONE);
        findViewById(R.id.etContent).setVisibility(View.GONE);
        txtFileName = (TextView) findViewById(R.id.txtFileName);
        btnSave = (Button) findViewById(R.id.btnSave);

        ImageButton button = (ImageButton) findViewById(R.id.biUpload);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A shown name shorter than five characters is treated as no attachment, so the
                // homework is submitted with an empty attachment address. The limit 3145728 bytes
                // is 3 × 1024 × 1024, so a file of exactly 3MB is refused.
                if (txtFileName.getText().toString().length() < 5) {
                    new SubmitHandler().execute("");
                } else if (new File(selectedFilePath).length() < 3145728) {
                    new SubmitHandler().execute(selectedFilePath);
                } else {
                    Toast.makeText(getApplicationContext(), "Attachment size should be less than 3MB.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a different request code leaves the previous choice in place.
        if (resultCode == RESULT_OK && requestCode == PICK_FILE_REQUEST && data != null) {
            Uri selectedFileUri = data.getData();
            selectedFilePath = FilePath.getPath(this, selectedFileUri);
            // When FilePath returns null or an empty path, only the toast appears and the shown
            // name stays as it was.
            if (selectedFilePath != null && !selectedFilePath.equals("")) {
                txtFileName.setText(new File(selectedFilePath).getName());
            } else {
                Toast.makeText(this, "Cannot upload file to server", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a blocking dialog, uploads and submits off the main thread, then handles the reply
     * back on the main thread.
     */
    private class SubmitHandler extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UploadHomework.this);
            // The same dialog is also kept in the activity's own progressDialog field, outside
            // this task.
            UploadHomework.this.progressDialog = progressDialog;
            // Not cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Uploading...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String attachmentUrl = "";
                // An empty path skips the upload and submits with an empty AttachmentUrl.
                if (!params[0].equals("")) {
                    String uploaded = ExamAttend.uploadFileToServer(Url + "api/fileupload", new File(params[0]));
                    // A reply of "fail", in any letter case, stops before the submission, and
                    // onPostExecute shows the format message for it.
                    if (uploaded.toLowerCase().equals("fail")) {
                        return "fail";
                    }
                    // The upload reply is cut by two characters at each end to leave the address;
                    // for example, a 12-character reply keeps its characters 2 through 9.
                    attachmentUrl = uploaded.substring(2, uploaded.length() - 2);
                }
                // Each field is written as name, the U+0152 separator, then value, with "~"
                // between fields. The whole string is URL-encoded as UTF-8 into one Params query
                // value, which CallAPI sends as a GET.
                return new CallAPI().Call(Url + "api/app/?Params=" + URLEncoder.encode("submithomework~HomeworkID\u0152" + HomeworkID + "~StudentID\u0152" + sh.getString("UserID", "") + "~AttachmentUrl\u0152" + attachmentUrl + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-10", "utf-8")).toString();
            } catch (Exception e) {
                // Any error becomes an empty reply. That reply fails the trimming in onPostExecute
                // and so shows the "Enter valid details?" toast.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // The dialog is dismissed before any branch, so it closes whether the reply is good or
            // not.
            progressDialog.dismiss();
            if (reply.equals("fail")) {
                Toast.makeText(UploadHomework.this, "This attachement is not in good format...", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                String Status = "", AppMessage = "";
                // Three characters are dropped from each end before parsing. A reply shorter than
                // six characters throws here and reaches the catch below.
                String xmlString = reply.substring(3, reply.length() - 3);
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(xmlString));
                int eventType = parser.getEventType();
                // Walks every parser event. If a tag repeats, its last value wins, and a missing
                // tag leaves its value empty.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("Status")) {
                            Status = parser.nextText();
                        } else if (parser.getName().equals("AppMessage")) {
                            AppMessage = parser.nextText();
                        }
                    }
                    eventType = parser.next();
                }
                // The server's message is shown on success and on failure alike.
                Toast.makeText(getApplicationContext(), AppMessage, Toast.LENGTH_LONG).show();
                if (Status.equals("1")) {
                    // CLEAR_TOP brings back an existing HomeWork screen and closes those above it,
                    // and finish removes this one as well.
                    startActivity(new Intent(UploadHomework.this, HomeWork.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent();
        String[] mimeTypes =
                {"application/pdf", "image/jpg", "image/jpeg", "image/png", "image/bmp", "application/msword"};
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), PICK_FILE_REQUEST);
    }
}
