/*
 * Shows the instructions for an online assessment and lets the user start it. ExamHandler requests
 * the instruction text using stored preferences, strips escape sequences from each ExamInstruction
 * element and renders the result as HTML in tvAboutExam. The start button opens ExamAttend with
 * the activityid received from the launching intent and then finishes this screen.
 */
package com.seltenia.STJOSEPH;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StartTest extends Common {

    TextView tvAboutExam;
    Button btnStartExam;

    StringBuilder result = new StringBuilder();
    XmlPullParser parser;


    SharedPreferences sh;

    String ExamInstruction;
    /**
     * Overwritten in onCreate by getStringExtra, which returns null when the extra is missing;
     * that value is passed on to ExamAttend unchanged.
     */
    String activityid = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_test);
        activityid = getIntent().getStringExtra("activityid");

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        context = this;

        tvAboutExam = (TextView) findViewById(R.id.tvAboutExam);

        btnStartExam = (Button)findViewById(R.id.btnStartExam);

        // The request is started before the click listener is set; while the task runs, its
        // non-cancelable dialog covers the screen.
        new ExamHandler().execute("");

        btnStartExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ExamAttend.class);
                intent.putExtra("activityid",activityid);
                startActivity(intent);
                // finish removes this screen, so leaving ExamAttend does not come back to the
                // instructions.
                finish();
            }
        });
    }

    private void RaiseToast(String Message) {
        Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG)
                .show();
    }

    private void clreaAllObjects() {

        this.parser = null;
        this.result = null;
    }

    private class ExamHandler extends AsyncTask<String, Void, Boolean> {

        /**
         * The handler keeps its own reference, and onPreExecute also stores the same dialog in the
         * activity's progressDialog field.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... arg0) {
            String encUrl = "";

            try {

                encUrl = Url + "api/" + "app/" + "?Params="
                        + URLEncoder.encode("spGetOnlineAssExamSubList~schoolid" + "\u0152"
                        + sh.getString("SchoolID", "") + "~ClassID" + "\u0152"
                        + sh.getString("ClassID", "") + "~SessionID" + "\u0152"
                        + sh.getString("SessionID", "") + "~OnlineAssExamSubID" + "\u0152"
                        + sh.getString("UserID", "") + "~GetType" + "\u0152" + "-11", "utf-8");

                CallAPI callApi = new CallAPI();
                result = callApi.Call(encUrl);
                return true;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(StartTest.this);
            StartTest.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // strip the three wrapper characters on each side of the XML payload
                    String resultXML = result.toString().substring(3, result.toString().length() - 3);

                    // A response shorter than six characters makes the substring above throw, and
                    // the catch shows the toast.
                    parser.setInput(new StringReader(resultXML));
                    int eventType = parser.getEventType();

                    boolean isTable = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            // No row state is kept, so closing tags need no handling.
                            case XmlPullParser.END_TAG:
                                break;
                            case XmlPullParser.START_TAG:
                                String strName1 = parser.getName();
                                if (strName1.equals("Table")) {
                                    isTable = true;
                                } else if (strName1.equals("ExamInstruction") && isTable == true) {
                                    String instruction = parser.nextText();
                                    // The patterns match a literal backslash followed by r or n,
                                    // not control characters. Backslashes are stripped last so
                                    // that \r is first turned into a newline: a\r\nb becomes a,
                                    // newline, \nb, and then a, newline, b.
                                    instruction = instruction.replaceAll("\\\\r", "\n");
                                    instruction = instruction.replaceAll("\\\\n","");
                                    instruction = instruction.replaceAll("\\\\","");
                                    // Each ExamInstruction replaces the text set before it, so
                                    // when several Table rows carry one, the last is shown.
                                    tvAboutExam.setText(Html.fromHtml(instruction));
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                } catch (Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // Runs on every path before the dialog is dismissed.
            clreaAllObjects();

            progressDialog.dismiss();

            super.onPostExecute(success);
        }
    }

}
