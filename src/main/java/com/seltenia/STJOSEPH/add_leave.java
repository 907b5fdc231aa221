/*
 * Screen that loads one leave record and saves it back. onCreate sends a load request, and its XML
 * reply fills the dates, the description, the attachment URL and a spinner of leave reasons; the
 * Save button then sends an update with the edited values. Every server call goes through
 * LeaveHandler, which packs name/value pairs into one string, sends it and leaves the reply in the
 * shared result field. OpertionType tells LeaveHandler's onPostExecute whether to parse a load (0)
 * or report a save (1). When a new attachment was picked, BackgroundUploader posts it first and,
 * on success, starts the update with the name the server returned.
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
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Uses Common.Url as the base of both endpoints, and sets the inherited progressDialog field to
 * each task's dialog.
 */
public class add_leave extends Common  {
    private static final String TAG = add_leave.class.getSimpleName();
    /**
     * Request code passed to the chooser in showFileChooser and matched again in onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 1;
    /**
     * Path of the file chosen in onActivityResult. It is read on Save only when txtFileName shows
     * a name of five or more characters.
     */
    private String selectedFilePath;
    private Context context = this;
    /**
     * Reply buffer shared by every LeaveHandler: doInBackground assigns it and onPostExecute
     * parses it, then clreaAllObjects sets it to null until the next request reassigns it.
     */
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;

    EditText etEromDate=null;
    EditText etToDate=null;
    EditText etDesc=null;
    TextView txtFileName=null;
    Button btnSave=null;
    Spinner spLeaveReason=null;
    /**
     * Parallel arrays: the reason name at index i is shown in the spinner and the ID at the same
     * index is sent. Each starts with one placeholder entry and both are replaced once the load
     * reply is parsed.
     */
    String[] ReasonNameList={"---SELECT---"};
    String[] ReasonValueList={"0"};

 /**
  * Record ID from the launching intent. It goes into both the load and the save request, and when
  * non-empty the stored reason is preselected.
  */
 public String LeaveID="";
    /**
     * Attachment URL from the loaded record, sent unchanged when no new file was picked.
     */
    public String attachmenturl="";

    /**
     * Chooses which field the shared date dialog's OK writes: 1 for the from-date, 2 for the
     * to-date.
     */
    int    CalNo = 0;
    /**
     * 0 while the initial load is in flight and 1 once Save passes validation.
     * LeaveHandler.onPostExecute branches on it.
     */
    int    OpertionType=0;

    SharedPreferences sh;
    /**
     * Builds the form and starts the load. The load task's onPostExecute runs on the main thread,
     * so it cannot run before onCreate returns, and all view fields are assigned by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_leave);

        LeaveID=getIntent().getStringExtra("leaveid");


        // Holds SessionID, SchoolID and LoginID, which are read into every request string.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        new LeaveHandler().execute("getLeave~LeaveID\u0152"+LeaveID+"~SessionID\u0152"+sh.getString("SessionID", "")+"~SchoolID\u0152"+sh.getString("SchoolID", "")+"~GetType\u0152-11");



        etEromDate = (EditText) findViewById(R.id.etFromDate);
        etToDate = (EditText) findViewById(R.id.etToDate);
        etDesc = (EditText) findViewById(R.id.tvContent);
        txtFileName = (TextView) findViewById(R.id.txtFileName);
        btnSave = (Button) findViewById(R.id.btnSave);
        ImageButton biUpload = (ImageButton) findViewById(R.id.biUpload);
        spLeaveReason = (Spinner) findViewById(R.id.spLeaveReason);


        // Touches go to the field's own handler first, so it still takes focus and its focus
        // listener opens the date dialog; then any soft keyboard is hidden.
        etEromDate.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                view.onTouchEvent(motionEvent);

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Returning true marks the touch as consumed once the view has already handled it.
                return true;
            }



        });



        etToDate.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                view.onTouchEvent(motionEvent);

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }



        });


        biUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser();
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Nothing is sent unless both dates, the description and a spinner selection have
                // text.
                if (checkValidation(etEromDate,etToDate,etDesc,spLeaveReason)) {

                    // Set before either request starts, so the save reply is reported as a save
                    // and not parsed as a load.
                    OpertionType=1;

                    // A displayed name shorter than five characters counts as no new file, and the
                    // update goes out directly with the loaded attachmenturl (empty if the record
                    // had none).
                    if(txtFileName.getText().toString().length() < 5)
                    {


                        // The reason ID is found by looking up the selected name's index in
                        // ReasonNameList and reading the same index of ReasonValueList.
                        new LeaveHandler().execute("updateleave~DateFrom\u0152"+etEromDate.getText()+"~DateTo\u0152"+etToDate.getText()+"~ReaonsforLeave\u0152"+etDesc.getText()+"~ApplyingFor\u01521~AttachmentUrl\u0152"+attachmenturl+"~CreatedID\u0152"+sh.getString("LoginID", "")+"~LeaveReason\u0152"+ReasonValueList[Arrays.asList(ReasonNameList).indexOf(spLeaveReason.getSelectedItem().toString())]+"~LeaveID\u0152"+LeaveID+"~SessionID\u0152"+sh.getString("SessionID", "")+"~SchoolID\u0152"+sh.getString("SchoolID", "")+"~Operation\u0152-10");



                    }
                    else {


                        final File file = new File(selectedFilePath);

                        // 3145728 bytes is 3 × 1024 × 1024, the 3MB limit named in the toast. A
                        // file at or over it is not uploaded and no update is sent.
                        if (file.length() < 3145728) {
                            new BackgroundUploader(Common.Url+ "api/fileupload", file).execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "Attachment size should be less than 3MB.", Toast.LENGTH_LONG).show();

                        }
                    }
                }
            }
        });


        // One dialog is built here and reused by both date fields. CalNo, set by the focus
        // listeners, decides which field OK fills.
        final LayoutInflater factory = LayoutInflater.from(context);
        final View  textEntryView = factory.inflate(R.layout.homework_search, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(textEntryView);

        alert.setTitle("");

        final DatePicker dp = (DatePicker) textEntryView.findViewById(R.id.datePicker1);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();
            }
        });

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                int day = dp.getDayOfMonth();
                // DatePicker months are zero-based, so one is added before formatting.
                int month = dp.getMonth() + 1;
                int year = dp.getYear();


                // Month and day are not zero-padded, so a single-digit month gives a one-digit
                // middle part. The focus listeners parse this same year-month-day layout back by
                // splitting on "-".
                String Ddate = year + "-" + month + "-" + day;

                if (CalNo == 1) {
                    etEromDate.setText(Ddate);
                } else if (CalNo == 2) {
                    etToDate.setText(Ddate);
                }


            }
        });
        final AlertDialog customAlertDialog = alert.create();


        // With no input type the fields accept no typed text and are filled only through the
        // dialog.
        etEromDate.setInputType(InputType.TYPE_NULL);
        etToDate.setInputType(InputType.TYPE_NULL);

        etToDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View view, boolean b) {


                // Only gaining focus opens the dialog.
                if (b == true) {


                    CalNo = 2;
                    // The picker starts at the field's current date only when the text splits into
                    // exactly three parts; otherwise it keeps its last date.
                    final String[] DDL_Date = etToDate.getText().toString().split("-");
                    if (DDL_Date.length == 3) {
                        // DatePicker months are zero-based
                        dp.updateDate(Integer.parseInt(DDL_Date[0]), Integer.parseInt(DDL_Date[1]) - 1, Integer.parseInt(DDL_Date[2]));
                    }
                    customAlertDialog.show();

                }
            }
        });


        // Same as the to-date listener, but it sets CalNo to 1 so OK fills the from-date.
        etEromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View view, boolean b) {


                if (b == true) {


                    CalNo = 1;
                    final String[] DDL_Date = etEromDate.getText().toString().split("-");
                    if (DDL_Date.length == 3) {
                        // DatePicker months are zero-based
                        dp.updateDate(Integer.parseInt(DDL_Date[0]), Integer.parseInt(DDL_Date[1]) - 1, Integer.parseInt(DDL_Date[2]));
                    }
                    customAlertDialog.show();

                }
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick for this request is handled. With no data it returns silently; an
        // unresolved path shows a toast and leaves the file and its name unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST) {
                if (data == null) {
                    //no data present
                    return;
                }


                Uri selectedFileUri = data.getData();
                // A null or empty path is treated as a failed pick.
                String pickedPath = FilePath.getPath(this, selectedFileUri);

                if (pickedPath != null && !pickedPath.equals("")) {
                    selectedFilePath = pickedPath;


                    // Only the file's name is shown, and its length is what Save tests to choose
                    // between a direct save and an upload.
                    txtFileName.setText(new File(selectedFilePath).getName());

                } else {
                    Toast.makeText(this, "Cannot upload file to server", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the system chooser. The picked file comes back through onActivityResult with
     * PICK_FILE_REQUEST.
     */
    private void showFileChooser() {

        Intent intent = new Intent();

        String[] mimetypes = {"application/pdf","image/jpg","image/jpeg","image/png","image/bmp","application/msword"};
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), PICK_FILE_REQUEST);

    }


    /**
     * Uploads one file as multipart form data on a background thread. doInBackground returns the
     * server's reply line or "fail", and onPostExecute turns a usable reply into the save request.
     */
    private class BackgroundUploader extends AsyncTask<Void,Integer,String> {

        private ProgressDialog progressDialog;
        private String url;
        private File file;

        public BackgroundUploader(String url,File file){
            this.url = url;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(add_leave.this);
            add_leave.this.progressDialog = progressDialog;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Uploading...");
            // The dialog cannot be dismissed by the user, so the task runs until doInBackground
            // returns.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BackgroundUploader.this.cancel(true);
                }
            });
            // The maximum of 100 matches the percentage sent through publishProgress.
            progressDialog.setMax(100);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn = null;
            DataOutputStream dos = null;

            // "fail" is the sentinel for every failure path. onPostExecute compares against it.
            String finalFileName = "fail";

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------boundary";
            String tail = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
            // This setter is static, so it turns off redirect following for every
            // HttpURLConnection in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);




            // The upload is renamed to the current millis plus the original extension (.jpg for
            // .jpeg). Only these extensions pass; any other name returns "fail" without
            // connecting. ".doc" is tested before ".docx", but endsWith(".doc") is false for a
            // .docx name, so both are reached.
            if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg")) {
                finalFileName = System.currentTimeMillis() + ".jpg";
            } else if (file.getName().toLowerCase().endsWith(".png")) {
                finalFileName = System.currentTimeMillis() + ".png";
            } else if (file.getName().toLowerCase().endsWith(".bmp")) {
                finalFileName = System.currentTimeMillis() + ".bmp";
            } else if (file.getName().toLowerCase().endsWith(".pdf")) {
                finalFileName = System.currentTimeMillis() + ".pdf";
            } else if (file.getName().toLowerCase().endsWith(".doc")) {
                finalFileName = System.currentTimeMillis() + ".doc";
            }
            else if (file.getName().toLowerCase().endsWith(".docx")) {
                finalFileName = System.currentTimeMillis() + ".docx";
            } else {
                return finalFileName;
            }


            try {

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                String connstr = null;
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);

                // First part: a field named metadata with an empty value. The file part header is
                // added after it.
                String extraDataBlock = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"metadata\"" + lineEnd + lineEnd + "" + lineEnd;

                // Header of the file part. The field is uploaded_file and the filename is the
                // generated name, not the original one.
                connstr =  "-----------------------------boundary"+"\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + finalFileName + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n";

                // Bytes still to be written after the headers: the file content plus the closing
                // boundary.
                long requestLength = file.length() + tail.length();
                connstr = connstr + "Content-length: " + requestLength + "\r\n";
                connstr = connstr + "\r\n";

                extraDataBlock = extraDataBlock + connstr;


                // writeBytes writes one byte per char, so the header string's length is its byte
                // count. Together with requestLength this is exactly what is written to the body.
                long totalLength = extraDataBlock.length() + requestLength;
                conn.setRequestProperty("Content-length", "" + totalLength);
                // Fixed-length mode needs the body to match totalLength exactly; writing more or
                // fewer bytes makes the request fail.
                conn.setFixedLengthStreamingMode((int) totalLength);
                conn.connect();


                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(extraDataBlock);
                dos.flush();


//send a file
                try {
                    int progress = 0;
                    int bytesRead = -1;
                    int chunkSize = 1024;
                    byte[] buffer = new byte[chunkSize];
                    BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));

                    // The file is copied in 1024-byte chunks, with a flush after each.
                    while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                        dos.write(buffer, 0, bytesRead);
                        dos.flush();
                        progress += bytesRead;
                        // Percentage of the file sent so far. For example, 512 of 1024 bytes gives
                        // 50. The 3MB limit keeps progress * 100 at or below 314572800, inside int
                        // range.
                        publishProgress((int) ((progress * 100) / file.length()));
                    }
                    // The closing boundary follows the file bytes, completing the length counted
                    // in requestLength.
                    dos.writeBytes(tail);
                    dos.flush();
                    dos.close();

                    // Only a 200 or 201 response replaces the generated name with the server's
                    // first line. Any other status returns "fail", as nothing was stored.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
                        finalFileName = bufferedReader.readLine();
                        bufferedReader.close();
                    } else {
                        finalFileName = "fail";
                    }

                } catch (Exception e1) {
                    // On an exception "fail" is returned, so no file name is saved.
                    finalFileName = "fail";
                }
            } catch (Exception e) {
                finalFileName = "fail";
            } finally {

                // The connection is released on success and on every failure path.
                if (conn != null) conn.disconnect();
            }
            // An empty reply body gives no line, which is a failure too.
            return finalFileName == null ? "fail" : finalFileName;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage from doInBackground.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(add_leave.this,"Upload cancel",Toast.LENGTH_LONG).show();
        }

        /**
         * Dismisses the dialog, then either shows a format toast for "fail" or saves the record
         * with the returned name.
         */
        @Override
        protected void onPostExecute(String s) {
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // The comparison ignores case.
            if("fail".equals(s.toLowerCase()))
            {
                Toast.makeText(add_leave.this,"This attachement is not in good format...",Toast.LENGTH_LONG).show();

            }
            else
            {

                // Two characters are dropped from each end of the reply line. For example, a
                // 20-character line leaves the 16 characters from index 2 to 17.
                String asset_url = s.toString().substring(2,s.toString().length()-2);

                // The save request is sent only when more than ten characters remain; a shorter
                // result ends the upload with no message.
                if (asset_url.length()>10)
                {
                    // Same update as the direct save on the Save button, except AttachmentUrl
                    // carries the name from the upload reply.
                    new LeaveHandler().execute("updateleave~DateFrom\u0152"+etEromDate.getText()+"~DateTo\u0152"+etToDate.getText()+"~ReaonsforLeave\u0152"+etDesc.getText()+"~ApplyingFor\u01521~AttachmentUrl\u0152"+asset_url+"~CreatedID\u0152"+sh.getString("LoginID", "")+"~LeaveReason\u0152"+ReasonValueList[Arrays.asList(ReasonNameList).indexOf(spLeaveReason.getSelectedItem().toString())]+"~LeaveID\u0152"+LeaveID+"~SessionID\u0152"+sh.getString("SessionID", "")+"~SchoolID\u0152"+sh.getString("SchoolID", "")+"~Operation\u0152-10");


                }
            }


        }



    }


    /**
     * True only when the spinner (read from the spLeaveReason field) and all three text fields
     * have text.
     */
    private boolean checkValidation(EditText f, EditText t, EditText d, Spinner s) {

        if (InputValidation.hasTextSP(spLeaveReason) && InputValidation.hasText(f)
                && InputValidation.hasText(t)
                && InputValidation.hasText(d)
                ) {
            return true;
        }
        else {
            return false;
        }

    }


    public  void RaiseToast (String Msg)
    {
        Toast.makeText(getApplicationContext(),Msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Drops the parser and the reply buffer after a request is handled.
     */
    public  void clreaAllObjects()
    {
        parser = null;
        result=null;
    }


    /**
     * Sends one packed parameter string to the app API. doInBackground reports only whether the
     * call completed without an exception, and onPostExecute interprets the reply according to
     * OpertionType.
     */
    private class LeaveHandler extends AsyncTask<String, Void, Boolean>

    {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {

            try
            {
                String param  = params[0].toString();


                String encoded = URLEncoder.encode(param, "utf-8");
                String Url=Common.Url+"api/app/?Params="+encoded;
                // Reply text is kept in the shared result field for onPostExecute. Any exception
                // makes the task return false.
                result =new CallAPI().Call(Url);

                return true;
            } catch (Exception e) {
                return false;

            }


        }

        /**
         * A non-cancelable "Loading" dialog covers each request until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(add_leave.this);
            add_leave.this.progressDialog = progressDialog;
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();

        }

        /**
         * Three outcomes: a successful load (type 0) is parsed into the form, a successful save
         * (type 1) is confirmed and opens the Leave screen, and anything else shows the error
         * toast.
         */
        protected void onPostExecute(final Boolean success) {

            if(success && OpertionType==0)
            {

                try
                {

                    String Reason ="";
                    String ReasonID ="";


                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are removed from each end of the reply before it is parsed
                    // as XML.
                    parser.setInput(new StringReader(result.toString().substring(3,result.toString().length()-3)));
                    int eventType = parser.getEventType();
                    // Tracks which table's fields are being read: a Table start tag sets 1 and
                    // Table1 sets 2. Later tags are read as part of whichever table started last.
                    int TableNo=0;
                    String  LeaveReason = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;

                        switch (eventType){


                            case XmlPullParser.START_TAG:

                                name = parser.getName();

                                if (name.equals("Table") && OpertionType==0) {
                                    TableNo=1;
                                } else if (name.equals("Table1") && OpertionType==0) {
                                    TableNo=2;
                                }

                                if(TableNo==1 && OpertionType==0)
                                {

                                    if (name.equals("DateFrom")) {

                                        // Only the first ten characters of the date text are kept,
                                        // and they fill the field the date dialog later parses.
                                        etEromDate.setText(parser.nextText().toString().substring(0,10));
                                    }

                                    else if (name.equals("DateTo")) {
                                        etToDate.setText(parser.nextText().toString().substring(0,10));



                                    }
                                    else if (name.equals("ReaonsforLeave")) {
                                        // Two-character sequences of a backslash followed by r or
                                        // n are removed, then any remaining backslash becomes a
                                        // newline.
                                        etDesc.setText(parser.nextText().replaceAll("\\\\r","").replaceAll("\\\\n","").replaceAll("\\\\", "\n"));

                                    }

                                    else if (name.equals("AttachmentUrl")) {
                                        // Kept so a save without a new file resends the existing
                                        // attachment.
                                        attachmenturl=parser.nextText();

                                    }
                                    else if (name.equals("LeaveReason")) {
                                        // The stored reason ID, used after parsing to preselect
                                        // the spinner.
                                        LeaveReason=parser.nextText();

                                    }


                                }

                                else if(TableNo==2 && OpertionType==0)
                                {



                                    if (name.equals("NameofReason")) {
                                        // Names and IDs are appended in reply order with a
                                        // trailing "~", so the two strings split into arrays of
                                        // matching positions.
                                        Reason=Reason+parser.nextText()+"~";


                                    }
                                    else   if (name.equals("LeaveReasonID")) {
                                        ReasonID=ReasonID+parser.nextText()+"~";

                                    }


                                }


                                break;

                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                break;
                        }


                        eventType = parser.next();
                    }

                    parser=null;

                    ReasonValueList=ReasonID.split("~");
                    ReasonNameList=Reason.split("~");


                    // Removes the single trailing "~" from each string. With no reasons received
                    // both stay empty, and splitting gives one empty entry, so the spinner shows
                    // one blank item.
                    if (ReasonID.length()>0) {
                        Reason = Reason.substring(0, Reason.toString().length() - 1);
                        ReasonID = ReasonID.substring(0, ReasonID.toString().length() - 1);

                    }
                    ReasonNameList=Reason.split("~");
                    ReasonValueList=ReasonID.split("~");

                    // The spinner is rebuilt from the parsed names, replacing the placeholder
                    // entry.
                    ArrayAdapter<String> spinnerArrayAdapter = new  ArrayAdapter<String> ( context,android.R.layout.simple_spinner_dropdown_item, ReasonNameList);
                    spLeaveReason.setAdapter(spinnerArrayAdapter);

                    // The stored reason ID is looked up in the value list, and its index is used
                    // as the spinner position because the two lists are parallel.
                    if (LeaveID.length()>0) {

                        spLeaveReason.setSelection(Arrays.asList(ReasonValueList).indexOf(LeaveReason));

                    }

                    progressDialog.dismiss();






                } catch (Exception e) {


                    // Any parsing or view-update exception ends here, and the form keeps whatever
                    // was filled before it.
                    RaiseToast("Enter valid details?");
                }



            }

            else if(OpertionType==1 && success)
            {
                progressDialog.dismiss();
                RaiseToast("Saved Successfully!!!");
                // Clears the parser and reply before leaving for the Leave screen.
                clreaAllObjects();

                Intent intent = new Intent(add_leave.this, Leave.class);
                startActivity(intent);
            }
            else
            {
                // Reached by any failed request, for a load or for a save.
                RaiseToast("Enter valid details?");
            }
            // The dialog is not cancelable, so it is dismissed on every path, including a failed
            // request or reply.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Runs on every path, so the reply buffer is dropped after each handled request.
            clreaAllObjects();
            super.onPostExecute(success);

        }

    }





}
