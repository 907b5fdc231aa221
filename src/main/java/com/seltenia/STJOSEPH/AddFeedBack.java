/*
 * Lets a signed-in user send a feedback subject and message, with or without one file picked from
 * the device. The save button checks both text fields first. Without a picked file it queues a
 * FeedbackHandler request directly. With one, BackgroundUploader first posts the file as multipart
 * form data and, when the server answers, queues the same save request with the returned URL.
 * Login and school IDs are read from the "onmouseclick_UserInfo_app" preferences, and both tasks
 * write the shared result field and the activity's inherited progressDialog field.
 */
package com.seltenia.STJOSEPH;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

public class AddFeedBack extends Common {
    private static final String TAG = AddFeedBack.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in showFileChooser and matched again in
     * onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 1;
    XmlPullParser parser;
    SharedPreferences sh;
    private Context context = this;
    StringBuilder result = new StringBuilder();
    EditText etSubject = null;
    EditText etContent = null;
    TextView txtFileName = null;
    Button btnSave = null;
    /**
     * Sent as FeedBackFormID in every save request; this class never changes it from "0".
     */
    public String FeedBackFormID = "0";
    /**
     * Sent as Attachments when saving without an upload, and reset to empty after each successful
     * save.
     */
    public String attachmenturl = "";
    int CalNo = 0;

    int OpertionType = 0;

    /**
     * Set only together with the file-name label in onActivityResult, so a label of five or more
     * characters means a path has been stored.
     */
    private String selectedFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feed_back);

        // Form Objects creation
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);

        etSubject = (EditText) findViewById(R.id.etSubject);
        etContent = (EditText) findViewById(R.id.etContent);
        txtFileName = (TextView) findViewById(R.id.txtFileName);
        btnSave = (Button) findViewById(R.id.btnSave);

        ImageButton button = (ImageButton) findViewById(R.id.biUpload);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
        // Save button
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless both subject and message pass checkValidation.
                if (checkValidation(etSubject, etContent)) {

                    OpertionType = 1;
                    //addfeedback~FeedBackSubject;FeedBackMessage;Attachments;CreatedID;FeedBackFormID;SchoolID;Operation;;
                    if (txtFileName.getText().toString().length() < 5) {
                        // A label shorter than five characters counts as no attachment, for
                        // example the empty label left after a save. The request is a
                        // "~"-separated list of Name Œ value pairs, which FeedbackHandler
                        // URL-encodes.
                        new FeedbackHandler().execute("addfeedback~FeedBackSubjectŒ" + etSubject.getText() + "~FeedBackMessageŒ" + etContent.getText() + "~AttachmentsŒ" + attachmenturl + "~CreatedIDŒ" + sh.getString("LoginID", "") + "~FeedBackFormIDŒ" + FeedBackFormID + "~SchoolIDŒ" + sh.getString("SchoolID", "") + "~OperationŒ-10");
                    } else {
                        // upload the attachment to the server before saving
                        File sourceFile = new File(selectedFilePath);
                        // 3145728 is 3 × 1024 × 1024 bytes, the 3MB limit the toast names, so
                        // larger files are refused before any network call.
                        if (sourceFile.length() < 3145728) {
                            // The save request itself is queued later by
                            // BackgroundUploader.onPostExecute, once the upload has returned a
                            // URL.
                            new BackgroundUploader(Url + "api/fileupload", sourceFile).execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "Attachment size should be less than 3MB.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST) {
                // The picker can return no Intent; the early return keeps the previous selection
                // and label as they were.
                if (data == null) {
                    return;
                }
                Uri selectedFileUri = data.getData();
                String pickedPath = FilePath.getPath(this, selectedFileUri);
                // Only a resolved, non-empty path updates the path and the label that the save
                // button checks when deciding whether to upload.
                if (pickedPath != null && !pickedPath.equals("")) {
                    selectedFilePath = pickedPath;
                    File sel_filename = new File(selectedFilePath);
                    txtFileName.setText(sel_filename.getName());
                } else {
                    Toast.makeText(this, "Cannot upload file to server", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts one file as multipart/form-data behind a horizontal progress dialog, then turns a
     * successful reply into a feedback save.
     */
    private class BackgroundUploader extends AsyncTask<Void, Integer, String> {
        private String url;
        private File file;
        private ProgressDialog progressDialog;

        public BackgroundUploader(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddFeedBack.this);
            // The same dialog instance is also put in the activity's inherited progressDialog
            // field.
            AddFeedBack.this.progressDialog = progressDialog;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Uploading...");
            progressDialog.setCancelable(false);
            // With setCancelable(false) the back button cannot cancel the dialog, so this listener
            // runs only if cancel() is called on the dialog itself.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    BackgroundUploader.this.cancel(true);
                }
            });
            // Progress is reported as a percentage from 0 to 100 by doInBackground.
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String serverResponse = "fail";

            // This is a static setting, so it turns off redirect following for every
            // HttpURLConnection created afterwards in the process.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection connection = null;
            String file_name_with_currenttime = "";

            // The name sent to the server is the current epoch milliseconds plus the original
            // extension (.jpg for .jpeg), so the user's file name is never sent. Any other
            // extension ends the task with "fail" before connecting, and onPostExecute reports that
            // as a bad format.
            // ".docx" needs its own check because it does not end with ".doc".
            if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg")) {
                file_name_with_currenttime = System.currentTimeMillis() + ".jpg";
            } else if (file.getName().toLowerCase().endsWith(".png")) {
                file_name_with_currenttime = System.currentTimeMillis() + ".png";
            } else if (file.getName().toLowerCase().endsWith(".bmp")) {
                file_name_with_currenttime = System.currentTimeMillis() + ".bmp";
            } else if (file.getName().toLowerCase().endsWith(".pdf")) {
                file_name_with_currenttime = System.currentTimeMillis() + ".pdf";
            } else if (file.getName().toLowerCase().endsWith(".doc")) {
                file_name_with_currenttime = System.currentTimeMillis() + ".doc";
            } else if (file.getName().toLowerCase().endsWith(".docx")) {
                file_name_with_currenttime = System.currentTimeMillis() + ".docx";
            } else {
                return "fail";
            }

            try {
                URL uploadUrl = new URL(url);
                connection = (HttpURLConnection) uploadUrl.openConnection();
                connection.setRequestMethod("POST");

                String boundaryString = "---------------------------boundary";
                String tail = "\r\n--" + boundaryString + "--\r\n";
                // The same boundary string goes into the Content-Type header and into the tail
                // that closes the body.
                String contentType = "multipart/form-data; boundary=" + boundaryString;

                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);

                // The first part is a form field named metadata with an empty value.
                String metadataPart = "--" + boundaryString + "\r\n"
                        + "Content-Disposition: form-data; name=\"metadata\"\r\n\r\n"
                        + "\r\n";

                String fileHeader1 = "-----------------------------boundary\r\n"
                        + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                        + file_name_with_currenttime
                        + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Transfer-Encoding: binary\r\n";

                // fileLength counts the file bytes plus the closing tail. The same number is also
                // written into the part's own Content-length line.
                long fileLength = file.length() + tail.length();
                String fileHeader2 = "Content-length: " + fileLength + "\r\n";
                String fileHeader = fileHeader1 + fileHeader2 + "\r\n";
                String stringData = metadataPart + fileHeader;

                // requestLength must equal the exact number of bytes written below, because
                // fixed-length streaming mode rejects a body of any other size. It matches because
                // every header character is ASCII (digits and a fixed extension), so writeBytes
                // writes one byte per char.
                long requestLength = stringData.length() + fileLength;
                connection.setRequestProperty("Content-length", "" + requestLength);
                // The int cast stays in range because only files under 3MB reach this task.
                connection.setFixedLengthStreamingMode((int) requestLength);
                connection.connect();

                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.writeBytes(stringData);
                out.flush();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                // The file is streamed in 1 KB chunks, so it is never held in memory as a whole.
                BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
                int progress = 0;

                int bytesRead = 0;
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    out.flush();
                    progress += bytesRead;
                    // Percent sent so far. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                    publishProgress((int) ((progress * 100) / file.length()));
                }

                // The tail closes the multipart body and is the last piece counted in
                // requestLength.
                out.writeBytes(tail);
                out.flush();
                out.close();

                // Read response from the server
                int responseCode = connection.getResponseCode();
                // Only a 200 or 201 response replaces "fail" with the first response line. Other
                // codes keep "fail", and so do an exception and an empty body.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    serverResponse = br.readLine();
                    br.close();
                }
            } catch (Exception ex) {
                serverResponse = "fail";
            } finally {
                if (connection != null) {
                    // Disconnects whether the upload finished or threw.
                    connection.disconnect();
                }
            }

            return serverResponse == null ? "fail" : serverResponse;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the latest percentage from publishProgress.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) this runs instead of onPostExecute, so no save request is queued.
            Toast.makeText(AddFeedBack.this, "Upload cancel", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Every failure path in doInBackground arrives here as "fail", in any casing, so an
            // unsupported extension and a network error show the same message.
            if (result.toLowerCase().equals("fail")) {
                Toast.makeText(AddFeedBack.this, "This attachement is not in good format...", Toast.LENGTH_LONG).show();
            } else {
                // strip the wrapping characters around the returned attachment url
                String strUrl = result.toString().substring(2, result.toString().length() - 2);
                // Only a URL longer than 10 characters triggers the save. Shorter ones still clear
                // the fields below without saving.
                if (strUrl.length() > 10) {
                    new FeedbackHandler().execute("addfeedback~FeedBackSubjectŒ" + etSubject.getText() + "~FeedBackMessageŒ" + etContent.getText() + "~AttachmentsŒ" + strUrl + "~CreatedIDŒ" + sh.getString("LoginID", "") + "~FeedBackFormIDŒ" + FeedBackFormID + "~SchoolIDŒ" + sh.getString("SchoolID", "") + "~OperationŒ-10");
                }

                // The request string was built in the execute argument before these lines run, so
                // the queued save still carries the typed subject and message.
                etContent.setText("");
                etSubject.setText("");
            }
        }
    }

    /**
     * Sends one save request built by the caller. The form is reset only when the request went
     * through; a failed request keeps it and shows the error.
     */
    private class FeedbackHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // URL-encoding as UTF-8 keeps the "~" and "Œ" separators and the typed text intact
                // inside the Params query value.
                String strURL = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                CallAPI obj = new CallAPI();
                // The reply replaces the activity's shared result field. Its content is not
                // inspected, so any call that returns without throwing counts as a success.
                result = obj.Call(strURL);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddFeedBack.this);
            // The dialog is shared with the inherited progressDialog field, as in
            // BackgroundUploader.
            AddFeedBack.this.progressDialog = progressDialog;
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before either branch, so a failed save does not leave the non-cancelable
            // dialog on screen.
            progressDialog.dismiss();
            if (!success) {
                RaiseToast("Enter valid details?");
                return;
            }
            RaiseToast("Saved Successfully!!!");
            etContent.setText("");
            etSubject.setText("");
            attachmenturl = "";
            // Clearing the label makes the next save skip the upload branch until another file is
            // picked.
            txtFileName.setText("");
            Toast.makeText(AddFeedBack.this, "Saved Successfully", Toast.LENGTH_LONG).show();
            super.onPostExecute(success);
        }

    }

    private void showFileChooser() {
        Intent intent = new Intent();
        String[] mimeTypes =
                {"application/pdf", "image/jpg", "image/jpeg", "image/png", "image/bmp", "application/msword"};
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // The picked file comes back in onActivityResult under PICK_FILE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), PICK_FILE_REQUEST);
    }

    private boolean checkValidation(EditText etSubject, EditText etContent) {
        // Returns true only when both fields pass InputValidation.hasText.
        if (!InputValidation.hasText(etSubject) || !InputValidation.hasText(etContent)) {
            return false;
        }
        return true;
    }

    public void RaiseToast(String msg) {
        // Uses the application context, so the toast is not tied to this activity's window.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
                .show();
    }

    public void clreaAllObjects() {

        // Drops the parser and result references; the next FeedbackHandler assigns result again.
        this.parser = null;
        this.result = null;

    }

}
