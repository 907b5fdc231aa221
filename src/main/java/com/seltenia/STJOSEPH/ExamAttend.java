/*
 * Runs an online test: it posts a load request for the test named in the launching intent, parses
 * the XML reply into questions and options, and shows one question per ViewPager page. Type "1"
 * questions show radio buttons; every other type shows a text box and a file attachment button.
 * Answers collect in ansList, and each place that adds an answer first removes that question's
 * earlier entries. The save task uploads any attached files, posts the answers as XML and shows
 * the reply's message before leading to the dashboard. A StartTime value in the load reply
 * schedules an automatic submit on a main-thread Handler. Both background tasks write their reply
 * into the shared result builder, which is set to null after every parse.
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
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own ViewPager listener so that onPageSelected can switch the Prev, Next and Save
 * buttons as pages change.
 */
public class ExamAttend extends Common implements  ViewPager.OnPageChangeListener {


    /**
     * Starts as the "activityid" intent extra and is replaced by the TestID from the load reply,
     * which the save request then sends as TestID.
     */
    String activityid;
    Button btnNext;
    Button btnPrev;
    Button btnSave;

    ViewPager mViewPager;
    XmlPullParser parser;
    /**
     * Holds the raw reply of the latest API call. Each task's doInBackground assigns it and the
     * same task's onPostExecute reads it, then clreaAllObjects sets it to null.
     */
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;
    ImageAdapter adapter = null;
    /**
     * Questions from the load reply, one Model each: cell1 id, cell2 text, cell3 image URL, cell4
     * type. The adapter holds this same list object, so entries added here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Model> QuestionList;
    /**
     * Options from the load reply: cell1 option id, cell2 text, cell3 image URL, cell4 owning
     * question id, cell5 option number "1" to "4".
     */
    private ArrayList<Model> optionList;
    /**
     * Student answers: cell1 question id, cell2 chosen option id or typed text, cell3 question
     * type, cell5 attachment path or "".
     */
    private ArrayList<Model> ansList;
    private static int currentPage = 0;
    private ImageView[] dots;
    private int dotsCount;
    private LinearLayout pager_indicator;
    /**
     * Request code that ties the file chooser's result back to onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 1;
    private String selectedFilePath;
    /**
     * Only the auto-submit is ever posted to this Handler, so clearing all of its callbacks
     * cancels exactly that.
     */
    Handler timer = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launcher supplied no extra this is null, and string concatenation then sends the
        // text "null" in the request.
        activityid = getIntent().getStringExtra("activityid");
        setContentView(R.layout.activity_exam_attend);

        QuestionList = new ArrayList<>();
        optionList = new ArrayList<>();
        ansList = new ArrayList<>();
        context = this;
        // On API levels above 9, the thread policy is replaced with one that permits all
        // operations, so StrictMode no longer flags disk or network work on the main thread.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        // SchoolID, ClassID, SessionID and UserID come from this private preference file; a
        // missing key is sent as an empty string.
        sh = this.getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);

        try {

            ExamAttend.ExamHandler provider = new ExamAttend.ExamHandler();
            provider.execute("attexam~ActivityID\u0152" + activityid + "~schoolid\u0152" + sh.getString("SchoolID", "") + "~ClassID\u0152" + sh.getString("ClassID", "") + "~SessionID\u0152" + sh.getString("SessionID", "") + "~StudentID\u0152" + sh.getString("UserID", "") + "~Operation\u0152-10");


        } catch (Exception ex) {

        }

        // QuestionList is still empty here, so the pager shows nothing until the load reply fills
        // the list and notifies the adapter.
        adapter = new ImageAdapter(this, QuestionList);
        mViewPager = findViewById(R.id.questioner);
        // ViewPager raises a limit below 1 to 1, so the pages on either side of the current one
        // are still built.
        mViewPager.setOffscreenPageLimit(0);

        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);

        btnPrev = findViewById(R.id.btnprev);
        btnNext = findViewById(R.id.btnNaxt);
        btnSave = findViewById(R.id.btnSave);
        // Save and Prev start hidden; the onPageSelected(0) call after loading sets their real
        // state.
        btnSave.setVisibility(View.GONE);
        btnPrev.setVisibility(View.GONE);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back only when not already on the first page; for any valid pager position
                // the upper bound check always holds.
                if (mViewPager.getCurrentItem() > 0 && mViewPager.getCurrentItem() <= QuestionList.size()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
            }
        });
        // Set action for the next button
        // of ViewPager to move to the
        // next item in ViewPager
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Advances only while the index is below the question count. On the last page this
                // button is hidden in any case.
                if (mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < QuestionList.size()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }

            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both dialog buttons share this listener; only Yes starts the save, and No just
                // closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                saveStudentTest();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Confirmation Message").setMessage("Do you want to submit the test?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

    }

    /**
     * Opens a chooser for any content, narrowed by EXTRA_MIME_TYPES to PDF, common image formats
     * and Word documents; the pick returns to onActivityResult under PICK_FILE_REQUEST.
     */
    private void showFileChooser() {

        Intent intent = new Intent();
        String[] mimeTypes = {"application/pdf", "image/jpg", "image/jpeg", "image/png", "image/bmp", "application/msword"};
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), PICK_FILE_REQUEST);


    }


    /**
     * Stores a picked file as the attachment of the question on the current page. A cancelled pick
     * or a null intent changes nothing, and a path that resolves to null or empty only shows a
     * toast.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == RESULT_OK) {

            if (requestCode == PICK_FILE_REQUEST) {

                if (data == null) {
                    //no data present
                    return;
                }

                Uri selectedFileUri = data.getData();
                // The content URI is resolved to a file path by FilePath.getPath; a null or empty
                // path counts as a failed pick.
                selectedFilePath = FilePath.getPath(this, selectedFileUri);
                if (selectedFilePath != null && !selectedFilePath.equals("")) {

                    String subAns = "";
                    Iterator<Model> itr = ansList.iterator();
                    // The attachment goes to whichever question the pager is showing, which is the
                    // page whose browse button opened the chooser.
                    Model model = QuestionList.get(mViewPager.getCurrentItem());

                    // Removes the question's old entries but keeps the typed text of the last one,
                    // so picking a file does not erase the answer. Example: an entry ("Q7", "my
                    // answer", "2", …, "") is replaced by ("Q7", "my answer", "2", …,
                    // "/path/file.pdf").
                    while (itr.hasNext()) {
                        Model st = itr.next();
                        if (st.getCell1().equals(model.getCell1())) {
                            subAns = st.getCell2();
                            itr.remove();

                        }
                    }


                    Toast.makeText(ExamAttend.this, "Attachment updated!!", Toast.LENGTH_SHORT).show();
                    // The path goes in cell5, which makes the save task upload the file before
                    // submitting. The type is set to "2" whatever the question's own type.
                    ansList.add(new Model(model.getCell1(), subAns, "2", null, selectedFilePath, null, null, null, null, null));


                } else {
                    Toast.makeText(this, "Cannot upload file to server", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Required by the listener interface; scrolling needs no handling.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

        // The last page shows Save instead of Next, and the first page hides Prev. This callback
        // does not run for the initial page, so it is also called once the questions load.
        if (i == (QuestionList.size() - 1)) {
            btnSave.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.GONE);
        }
        if (i == 0) {
            btnPrev.setVisibility(View.GONE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    /**
     * Adds dotsCount indicator dots to pager_indicator and marks the first one as selected. When
     * dotsCount is 0, the loop and the first-dot step are both skipped and no view is touched.
     */
    private void setUiPageViewController() {
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels: 4 on the left and 4 on the right of each dot.
            params.setMargins(4, 0, 4, 0);

            pager_indicator.addView(dots[i], params);
        }

        // Set the first icon in selected state
        if (dots.length > 0) {
            dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        }
    }


    /**
     * Long toast on the application context, used for parse errors and failed requests.
     */
    private void RaiseToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();

    }

    /**
     * Drops the parser and the reply once a task has parsed it. result must be assigned again
     * before it is next read, and each doInBackground does that before its own onPostExecute runs.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }


    /**
     * Loads the test. It posts the request in the background, then on the main thread parses the
     * reply into QuestionList and optionList, schedules the auto-submit and refreshes the pager.
     */
    private class ExamHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;


        @Override
        protected Boolean doInBackground(String... params) {

            try {


                // Any exception, including a network failure, returns false, and onPostExecute
                // then shows the failure toast.
                result = new CallAPI().Post(Url + "AppPost/Post/", params[0]);
                return true;
            } catch (Exception e) {


                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExamAttend.this);
            // Also stored in the activity's progressDialog field, so that field refers to the
            // dialog currently shown.
            ExamAttend.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable: the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressDialog.hide();
            progressDialog.dismiss();

            if (success) {
                // Working values for the row being read. Each is reset when its row's end tag
                // arrives, so no value carries into the next row.
                String QuestionID = "", QuestionName = "", QuestionType = "", QuestionImage = "", OptionID = "", OptionName = "", OptionImage = "", OptionQuestionId = "", OptionNumber = "";
                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // The reply is cut by two characters at each end before parsing, so it must be
                    // at least four characters long. A shorter reply throws, and the catch below
                    // reports it as a toast.
                    parser.setInput(new StringReader(result.toString().substring(2,result.toString().length()-2)));

                    int eventType = parser.getEventType();
                    // Records which table the parser is inside: 3 for Table, 1 for Table1, 2 for
                    // Table2. Field tags that appear in two tables, such as QuestionID and
                    // ImageURL, are told apart by this value.
                    int tableNumer = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:

                                break;
                            case XmlPullParser.START_TAG:

                                name = parser.getName();
                                // Table tags are checked first, so a row's start tag only sets
                                // tableNumer; each field tag below needs the matching number.
                                if (name.equals("Table")) {
                                    tableNumer = 3;
                                }
                                else if (name.equals("Table1")) {
                                    tableNumer = 1;
                                }   else if (name.equals("Table2")) {
                                    tableNumer = 2;
                                }
                                else if (name.equals("TestID") && tableNumer == 3) {

                                    // The reply's TestID replaces the intent's id and is what the
                                    // save request sends.
                                    activityid = parser.nextText();

                                } else if (name.equals("StartTime") && tableNumer == 3) {
                                    // StartTime is read as whole minutes, and a non-numeric value
                                    // throws and ends the parse through the catch. onPostExecute
                                    // already runs on the main thread, so runOnUiThread runs the
                                    // Runnable at once. Example: 45 schedules the submit 45 * 60 *
                                    // 1000 = 2,700,000 ms later. Each StartTime tag schedules its
                                    // own submit.
                                    final int minute = Integer.parseInt(parser.nextText());

                                    // Submit the test automatically once the time limit is reached
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Handler binds to the main thread's looper. A
                                            // submit that goes through or leaving the screen
                                            // removes the auto-submit.
                                            timer.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Goes through the same path as the Save dialog's
                                                    // Yes, but without asking for confirmation.
                                                    saveStudentTest();
                                                }
                                            }, minute * 60 * 1000);
                                        }
                                    });


                                }
                                else if (name.equals("QuestionID") && tableNumer == 1) {

                                    // A question's fields may come in any order; they are only
                                    // combined when Table1 closes.
                                    QuestionID = parser.nextText();

                                }
                                else if (name.equals("QuestionName") && tableNumer == 1) {

                                    QuestionName = parser.nextText();

                                }

                                else if (name.equals("QuestionType") && tableNumer == 1) {

                                    QuestionType = parser.nextText();

                                }
                                else if (name.equals("ImageURL") && tableNumer == 1) {

                                    QuestionImage = parser.nextText();

                                }
                                else if (name.equals("OptionID") && tableNumer == 2) {

                                    OptionID = parser.nextText();

                                }
                                else if (name.equals("OptionName") && tableNumer == 2) {

                                    OptionName = parser.nextText();

                                }
                                else if (name.equals("ImageURL") && tableNumer == 2) {

                                    // An ImageURL inside Table2 is the option's image, not the
                                    // question's.
                                    OptionImage = parser.nextText();

                                }
                                else if (name.equals("QuestionID") && tableNumer == 2) {

                                    // Links the option to its question; the adapter matches this
                                    // value against the question's id.
                                    OptionQuestionId = parser.nextText();

                                }
                                else if (name.equals("OptionNumber") && tableNumer == 2) {

                                    // Chooses which of the four radio buttons shows the option, so
                                    // an option numbered outside "1" to "4" is never shown.
                                    OptionNumber = parser.nextText();

                                }


                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // A question is added when its Table1 closes, with "" for any
                                // field the row lacked. The fields are then cleared for the next
                                // row.
                                if (name.equals("Table1") && tableNumer == 1) {
                                    QuestionList.add(new Model(QuestionID, QuestionName, QuestionImage, QuestionType, null, null, null, null, null, null));
                                    QuestionID = "";
                                    QuestionName = "";
                                    QuestionImage = "";
                                    QuestionType = "";
                                }
                                else if (name.equals("Table2") && tableNumer == 2) {
                                    // Option Model with cell6 set to ""; it follows the same reset
                                    // rule as questions.
                                    optionList.add(new Model(OptionID, OptionName, OptionImage, OptionQuestionId, OptionNumber, "", null, null, null, null));
                                    OptionID = "";
                                    OptionName = "";
                                    OptionImage = "";
                                    OptionQuestionId ="";
                                    OptionNumber="";
                                }

                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                    parser = null;
                    // Runs before the placeholder below is added. Example: with 1 question, index
                    // 0 is also the last, so Save shows and Next hides. With 0 questions, size - 1
                    // is -1, so Next shows.
                    onPageSelected(0);
                    // An empty test gets one "No Records." page. Its type is "", so the adapter
                    // draws it with the text-answer layout.
                    if (QuestionList.size() == 0) {
                        QuestionList.add(new Model("", "No Records.", "", "", "", null, null, null, null, null));
                    }


                    setUiPageViewController();
                    // Makes the pager read the now-filled QuestionList.
                    adapter.notifyDataSetChanged();
                }

                catch (Exception ee) {
                    // Shows the exception's message for parse errors, such as a bad StartTime or a
                    // reply that is too short. Questions read before the error stay in the list,
                    // but the notify step is skipped.
                    RaiseToast(ee.getMessage());
                }

            }

            else {
                // Reached when the request itself failed.
                RaiseToast("Enter valid details?");
            }




            // Runs after both success and failure, so result is null after every load.
            clreaAllObjects();
            super.onPostExecute(success);
        }

    }

    /**
     * Submits the answers. It uploads each attachment, posts the answers as XML with Operation
     * -20, and on success shows the reply's AppMessage in a dialog that leads to Dashboard.
     */
    private class SaveExamHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;


        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // The payload wraps one StudentOnlineTestTable row per ansList entry inside an
                // outer element of the same name. Example: one answer gives
                // <StudentOnlineTestTable><StudentOnlineTestTable><QuestionID>…</QuestionID>…</StudentOnlineTestTable></StudentOnlineTestTable>.
                String inputParam="<StudentOnlineTestTable>";
                // ansList is read here on the background thread. saveStudentTest has already moved
                // any focused text into it.
                Iterator<Model> itr = ansList.iterator();
                while (itr.hasNext()) {
                    Model st = itr.next();
                    String fileUrl="";
                    // Only entries with a path are uploaded. Radio answers always store "" in
                    // cell5, so they never trigger an upload.
                    if(!st.getCell5().equals("")){
                        File file = new File(st.getCell5());
                        String uploaded = uploadFileToServer(Url + "api/fileupload", file);
                        // The upload reply is trimmed by two characters at each end. A "fail"
                        // reply stops the save, so the test is not submitted without its attachment.
                        if (uploaded.equals("fail")) return false;
                        // Example: a 10-character reply "XYabcdefYZ" becomes "abcdef". A reply
                        // shorter than four characters throws here. A null reply throws at the
                        // equals check above. Both cases end as false.
                        fileUrl = uploaded.substring(2, uploaded.toString().length()-2);
                    }
                    // Only the answer text is HTML-encoded, so a typed "<" is sent as "&lt;" and
                    // stays text inside Ans. AnsStatus is always 0. QuestionType comes from the
                    // entry, and every typed or attached answer stores "2" there.
                    inputParam+="<StudentOnlineTestTable><QuestionID>"+st.getCell1().toString()+"</QuestionID><Ans>"+ TextUtils.htmlEncode(st.getCell2().toString())+"</Ans><AnsStatus>0</AnsStatus><QuestionType>"+st.getCell3().toString()+"</QuestionType><SubAnsImage>"+fileUrl+"</SubAnsImage></StudentOnlineTestTable>";

                }

                inputParam+="</StudentOnlineTestTable>";

                // Every "~" in the payload, including typed ones, is changed to "-", because "~"
                // separates the request fields. Operation -20 marks a submit.
                result = new CallAPI().Post(Url + "AppPost/Post/", "attexam~TestID\u0152" + activityid + "~schoolid\u0152" + sh.getString("SchoolID", "") + "~XML\u0152" + inputParam.replace("~", "-")+"~SessionID\u0152" + sh.getString("SessionID", "") + "~StudentID\u0152" + sh.getString("UserID", "") + "~Operation\u0152-20");
                return true;
            } catch (Exception e) {


                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExamAttend.this);
            ExamAttend.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressDialog.hide();
            progressDialog.dismiss();

            if (success) {
                // Submitted: the time limit has nothing left to submit. A failed save keeps it.
                timer.removeCallbacksAndMessages(null);
                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();
                    // Same two-character trim and four-character minimum as the load reply.
                    parser.setInput(new StringReader(result.toString().substring(2,result.toString().length()-2)));

                    int eventType = parser.getEventType();
                    int tableNumer = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:

                                break;
                            case XmlPullParser.START_TAG:

                                name = parser.getName();
                                if (name.equals("Table")) {
                                    tableNumer = 3;
                                }
                                else if (name.equals("Table1")) {
                                    tableNumer = 1;
                                }   else if (name.equals("Table2")) {
                                    tableNumer = 2;
                                }

                                 else if (name.equals("AppMessage") && tableNumer == 3) {
                                    // Each AppMessage inside Table opens a dialog that cannot be
                                    // cancelled, with its text after the fixed greeting. The only
                                    // button is OK, and it opens Dashboard.
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // This screen does not call finish before opening
                                                    // Dashboard.
                                                    Intent intent = new Intent(context, Dashboard.class);
                                                    startActivity(intent);
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    Intent i = new Intent(context, Dashboard.class);
                                                    startActivity(i);
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    builder.setTitle("Message")
                                            .setMessage("Hi,"+System.getProperty("line.separator")+"Your exam has been submitted successfully!!"+System.getProperty("line.separator")+parser.nextText())
                                            .setPositiveButton("OK", dialogClickListener)
                                            .show();

                                }


                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                    parser = null;
                    // QuestionList still holds the loaded questions, so the placeholder is added
                    // only when the test had none.
                    if (QuestionList.size() == 0) {
                        QuestionList.add(new Model("", "No Records.", "", "", "", null, null, null, null, null));
                    }


                    // Refreshes the pager with the same data. The answers in ansList are not
                    // cleared after submitting.
                    setUiPageViewController();
                    adapter.notifyDataSetChanged();
                }

                catch (Exception ee) {
                    RaiseToast(ee.getMessage());
                }

            }

            else {
                // A failed upload or request ends here, and the student can press Save again.
                RaiseToast("Enter valid details?");
            }




            // Runs on both paths, so result is null after every save attempt.
            clreaAllObjects();
            super.onPostExecute(success);
        }

    }

    /**
     * Pager adapter with one page per QuestionList entry. Each page reads and writes ansList
     * directly, so a page rebuilt after scrolling away shows the answer given earlier.
     */
    class ImageAdapter extends PagerAdapter {
        Context mContext;
        /**
         * The same list object as QuestionList, not a copy.
         */
        public ArrayList<Model> productList;
        LayoutInflater mLayoutInflater;

        public ImageAdapter(Context c, ArrayList<Model> products) {
            this.mContext = c;
            this.productList = products;


        }

        @Override
        public int getCount() {
            return productList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated root, so the root of questioner_item must be a
            // LinearLayout or this cast throws; destroyItem relies on the same rule.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.questioner_item, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageView);
            TextView textView = itemView.findViewById(R.id.tvQuestion);
            ImageView imageViews = itemView.findViewById(R.id.imgQuestion);
            RadioGroup radioGroup = itemView.findViewById(R.id.radioGroup);
            RadioButton rb1 = itemView.findViewById(R.id.radioButton1);
            RadioButton rb2 = itemView.findViewById(R.id.radioButton2);
            RadioButton rb3 = itemView.findViewById(R.id.radioButton3);
            RadioButton rb4 = itemView.findViewById(R.id.radioButton4);
            EditText etSubAns = itemView.findViewById(R.id.etSubjectAns);
            ImageView imageOption1 = itemView.findViewById(R.id.imradioButton1);
            ImageView imageOption2 = itemView.findViewById(R.id.imradioButton2);
            ImageView imageOption3 = itemView.findViewById(R.id.imradioButton3);
            ImageView imageOption4 = itemView.findViewById(R.id.imradioButton4);
            ImageButton btnBrowse = itemView.findViewById(R.id.biUploadPhot);
            TextView tvImgName = itemView.findViewById(R.id.txtFileNameHW);


            Model model = productList.get(position);
            // The question image is loaded only when its URL is not empty.
            if (!model.getCell3().toString().equals("")) {
                new ImageLoad(DIR_NAME, model.getCell3().toString(), imageViews, mContext).execute("");
            }
            // Pages are numbered from 1: position 0 shows "1. " before the question text.
            textView.setText((position + 1) + ". " + model.getCell2().toString());
            final String answId = model.getCell1().toString();
            final String quesutonType = model.getCell4().toString();

            // All four radio buttons start hidden; only the options found for this question are
            // shown.
            rb1.setVisibility(View.GONE);
            rb2.setVisibility(View.GONE);
            rb3.setVisibility(View.GONE);
            rb4.setVisibility(View.GONE);


            // Type "1" is multiple choice. Every other type, including the "" of the "No Records."
            // page, uses the text box and the attachment button.
            if (model.getCell4().toString().equals("1")) {
                // Looks up the saved option for this question. subAnd ends as the last match and
                // count as the number of matches. A button is pre-checked only when count is
                // exactly 1, so duplicate entries leave every button unchecked.
                String subAnd = "-1";
                int count = 0;
                Iterator<Model> itr = ansList.iterator();
                while (itr.hasNext()) {
                    Model st = itr.next();
                    if (st.getCell1().equals(answId)) {
                        subAnd = st.getCell2().toString();
                        count = count + 1;
                    }
                }

                radioGroup.setVisibility(View.VISIBLE);
                etSubAns.setVisibility(View.GONE);
                btnBrowse.setVisibility(View.GONE);
                tvImgName.setVisibility(View.GONE);


                // Each option of this question goes to the radio button named by its option
                // number. A later option with the same number overwrites the text of an earlier
                // one.
                for (int i = 0; i < optionList.size(); i++) {
                    Model model1 = optionList.get(i);


                    if (model1.getCell4().equals(answId) && model1.getCell5().equals("1")) {
                        rb1.setVisibility(View.VISIBLE);
                        rb1.setText("1. " + model1.getCell2().toString());
                        if (model1.getCell1().equals(subAnd) && count == 1) {
                            rb1.setChecked(true);

                        }
                        if (!model1.getCell3().toString().equals("")) {
                            new ImageLoad(DIR_NAME, model1.getCell3().toString(), imageOption1, mContext).execute("");
                            imageOption1.setVisibility(View.VISIBLE);
                        }
                    } else if (model1.getCell4().equals(answId) && model1.getCell5().equals("2")) {
                        rb2.setVisibility(View.VISIBLE);
                        rb2.setText("2. " + model1.getCell2().toString());
                        if (model1.getCell1().equals(subAnd) && count == 1) {
                            rb2.setChecked(true);
                        }
                        if (!model1.getCell3().toString().equals("")) {
                            new ImageLoad(DIR_NAME, model1.getCell3().toString(), imageOption2, mContext).execute("");
                            imageOption2.setVisibility(View.VISIBLE);
                        }

                    } else if (model1.getCell4().equals(answId) && model1.getCell5().equals("3")) {
                        rb3.setVisibility(View.VISIBLE);
                        rb3.setText("3. " + model1.getCell2().toString());
                        if (model1.getCell1().equals(subAnd) && count == 1) {
                            rb3.setChecked(true);
                        }
                        if (!model1.getCell3().toString().equals("")) {
                            new ImageLoad(DIR_NAME, model1.getCell3().toString(), imageOption3, mContext).execute("");
                            imageOption3.setVisibility(View.VISIBLE);
                        }
                    } else if (model1.getCell4().equals(answId) && model1.getCell5().equals("4")) {
                        rb4.setVisibility(View.VISIBLE);
                        rb4.setText("4. " + model1.getCell2().toString());
                        if (model1.getCell1().equals(subAnd) && count == 1) {
                            rb4.setChecked(true);
                        }
                        if (!model1.getCell3().toString().equals("")) {
                            new ImageLoad(DIR_NAME, model1.getCell3().toString(), imageOption4, mContext).execute("");
                            imageOption4.setVisibility(View.VISIBLE);
                        }
                    }


                }

                // Picking option 1 replaces all of this question's entries with this option's id.
                // The entry's cell5 is "", so the save makes no upload for it.
                rb1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Iterator<Model> itr = ansList.iterator();
                        while (itr.hasNext()) {
                            Model st = itr.next();
                            if (st.getCell1().equals(answId)) {
                                itr.remove();

                            }
                        }

                        for (int i = 0; i < optionList.size(); i++) {
                            Model model1 = optionList.get(i);


                            if (model1.getCell4().equals(answId) && model1.getCell5().equals("1")) {
                                ansList.add(new Model(model1.getCell4(), model1.getCell1(), quesutonType, null, "", null, null, null, null, null));


                            }


                        }
                    }
                });
                // Same as option 1, for option number "2".
                rb2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Iterator<Model> itr = ansList.iterator();
                        while (itr.hasNext()) {
                            Model st = itr.next();
                            if (st.getCell1().equals(answId)) {
                                itr.remove();

                            }
                        }

                        for (int i = 0; i < optionList.size(); i++) {
                            Model model1 = optionList.get(i);


                            if (model1.getCell4().equals(answId) && model1.getCell5().equals("2")) {
                                ansList.add(new Model(model1.getCell4(), model1.getCell1(), quesutonType, null, "", null, null, null, null, null));


                            }


                        }
                    }
                });
                // Same as option 1, for option number "3".
                rb3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Iterator<Model> itr = ansList.iterator();
                        while (itr.hasNext()) {
                            Model st = itr.next();
                            if (st.getCell1().equals(answId)) {
                                itr.remove();

                            }
                        }

                        for (int i = 0; i < optionList.size(); i++) {
                            Model model1 = optionList.get(i);


                            if (model1.getCell4().equals(answId) && model1.getCell5().equals("3")) {
                                ansList.add(new Model(model1.getCell4(), model1.getCell1(), quesutonType, null, "", null, null, null, null, null));


                            }


                        }
                    }
                });
                // Same as option 1, for option number "4".
                rb4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Iterator<Model> itr = ansList.iterator();
                        while (itr.hasNext()) {
                            Model st = itr.next();
                            if (st.getCell1().equals(answId)) {
                                itr.remove();

                            }
                        }

                        for (int i = 0; i < optionList.size(); i++) {
                            Model model1 = optionList.get(i);


                            if (model1.getCell4().equals(answId) && model1.getCell5().equals("4")) {
                                ansList.add(new Model(model1.getCell4(), model1.getCell1(), quesutonType, null, "", null, null, null, null, null));


                            }


                        }
                    }
                });


            } else {
                // Text question: the saved text and attachment path are restored. When there are
                // several entries, the last one wins.
                radioGroup.setVisibility(View.GONE);
                etSubAns.setVisibility(View.VISIBLE);
                btnBrowse.setVisibility(View.VISIBLE);
                tvImgName.setVisibility(View.VISIBLE);
                Iterator<Model> itr = ansList.iterator();
                while (itr.hasNext()) {
                    Model model1 = itr.next();
                    if (model1.getCell1().equals(answId)) {
                        etSubAns.setText(model1.getCell2());
                        // The label shows the full stored path, not just a file name.
                        tvImgName.setText(model1.getCell5());
                    }
                }

                // Typed text is saved on losing focus, which saving forces. The entry is replaced, but
                // an attachment path already chosen is kept and the type is fixed to "2".
                etSubAns.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String fileName = "";
                            Iterator<Model> itr = ansList.iterator();
                            while (itr.hasNext()) {
                                Model st = itr.next();
                                if (st.getCell1().equals(answId)) {
                                    fileName = st.getCell5();
                                    itr.remove();

                                }
                            }
                            ansList.add(new Model(answId, etSubAns.getText().toString(), "2", null, fileName, null, null, null, null, null));

                        }
                    }
                });

                // onActivityResult stores the chosen file against the page showing at that time,
                // which is this one.
                btnBrowse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFileChooser();
                    }
                });

            }

            // The page is added to the container before it is returned, as PagerAdapter expects.
            container.addView(itemView);
            return itemView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed; the answers stay in ansList, so rebuilding the page
            // restores them.
            container.removeView((LinearLayout) object);

        }
    }


    /**
     * Starts a submit from the Save dialog or from the auto-submit timer. Each call starts a new
     * task, even if one is already running.
     */
    public void saveStudentTest() {
        // clearFocus fires a focused text box's focus listener before the task starts, so the text
        // being typed is already in ansList when doInBackground reads it.
        if (mViewPager.findFocus() != null) mViewPager.findFocus().clearFocus();

        SaveExamHandler provider = new SaveExamHandler();

        provider.execute();

    }


    @Override
    protected void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Uploads file to url as multipart/form-data and returns the first line of the reply. It
     * returns "fail" for an extension it does not accept, a status other than 200 or 201, or an
     * exception thrown before the reply is read.
     */
    public static String uploadFileToServer(String url, File file) {
        // setFollowRedirects is static, so this turns off redirect following for every
        // HttpURLConnection created afterwards in the process, not just this one.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = null;
        BufferedReader br = null;
        String result = "fail";
        final String attachmentName = "uploaded_file";
        // The boundary marks where each part ends, so it must not occur inside the file's bytes.
        final String boundary = "---------------------------boundary";
        String contentLength = "";
        String attachmentFileName = "";
        long fileSize = 0;
        String metadata_part = "";
        String file_header_part = "";

        // Only these extensions are accepted, matched case-insensitively. The file is sent under a
        // timestamp name with the same extension (.jpg for .jpeg), and any other type returns
        // "fail" without connecting.
        if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg")) {
            attachmentFileName = System.currentTimeMillis() + ".jpg";
        } else if (file.getName().toLowerCase().endsWith(".png")) {
            attachmentFileName = System.currentTimeMillis() + ".png";
        } else if (file.getName().toLowerCase().endsWith(".bmp")) {
            attachmentFileName = System.currentTimeMillis() + ".bmp";
        } else if (file.getName().toLowerCase().endsWith(".pdf")) {
            attachmentFileName = System.currentTimeMillis() + ".pdf";
        } else if (file.getName().toLowerCase().endsWith(".doc")) {
            attachmentFileName = System.currentTimeMillis() + ".doc";
        } else if (file.getName().toLowerCase().endsWith(".docx")) {
            attachmentFileName = System.currentTimeMillis() + ".docx";
        } else {

            return "fail";
        }


        try {
            URL connectURL = new URL(url);
            con = (HttpURLConnection) connectURL.openConnection();

            con.setRequestMethod("POST");
            // Closes the file part and the whole body; its length is counted in fileSize.
            String endBoundary = "\r\n--" + boundary + "--\r\n";
            con.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            con.setDoOutput(true);
            // An empty "metadata" field is sent before the file part.
            metadata_part = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"metadata\"\r\n\r\n"
                    + "\r\n";
            file_header_part = "--"
                    + boundary
                    + "\r\n"
                    + "Content-Disposition: form-data; name=\""+ attachmentName
                    + "\"; filename=\"" + attachmentFileName
                    + "\"\r\n"
                    + "Content-Type: application/octet-stream"
                    + "\r\n"
                    + "Content-Transfer-Encoding: binary" + "\r\n";
            // fileSize counts every byte written after the header: the file plus the end boundary.
            // Example: a 1000-byte file with an end boundary of E characters gives 1000 + E.
            fileSize = file.length() + endBoundary.length();

            // This Content-length line goes inside the file part's own headers, separate from the
            // request header set below.
            contentLength = "Content-length: " + fileSize + "\r\n";
            file_header_part += (contentLength + "\r\n");
            final String fileHeader = metadata_part + file_header_part;
            // writeBytes writes one byte per char, and the header is plain ASCII (the file name is
            // digits plus an extension). So the header's String length equals its byte count, and
            // the total matches what is written. Example: a 120-character header and a fileSize of
            // 1040 give 1160.
            contentLength = fileHeader.length() + fileSize+"";

            con.setRequestProperty("Content-length", contentLength);
            // Fixed-length streaming sends the body without buffering it all. The connection
            // throws if more is written than this count, or if the stream is closed before the
            // count is reached.
            con.setFixedLengthStreamingMode((int) (fileSize + fileHeader.length()));
            con.connect();

            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.writeBytes(fileHeader);
            os.flush();

            // The file is copied in 1 KB chunks, with a flush after each one.
            byte[] buffer = new byte[1024];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

            for (int len; (len = bis.read(buffer)) != -1;) {
                os.write(buffer, 0, len);
                os.flush();
            }
            bis.close();

            os.writeBytes(endBoundary);
            os.flush();
            os.close();

            // Only 200 and 201 count as success. Only the first line of the body is returned, and
            // it is null when the body is empty.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                BufferedInputStream bs = new BufferedInputStream(con.getInputStream());
                br = new BufferedReader(new InputStreamReader(bs));
                result = br.readLine();
                br.close();
            } else {
                result = "fail";
            }

        } catch (Exception e) {
            // result keeps the last value it was given
        } finally {
            // The connection is released on every path, including after an exception.
            if (con != null)
                con.disconnect();
        }

        return result;
    }

}
