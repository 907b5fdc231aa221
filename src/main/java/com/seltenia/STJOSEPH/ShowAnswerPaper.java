/*
 * Shows the marked answer sheet for one test. onCreate reads the test and subject identifiers from
 * the launching intent, binds an empty list to ExamAdapter and starts ExamHandler. ExamHandler
 * builds a request from values in shared preferences and fetches the response off the main thread.
 * In onPostExecute it parses each Table element into a Model row and notifies the adapter. The
 * activity and the adapter hold the same productList, so parsed rows appear once
 * notifyDataSetChanged runs, and a single placeholder row stands in for an empty result.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ShowAnswerPaper extends Common {

    /**
     * Raw response text; doInBackground replaces it with the call's result, and clreaAllObjects
     * sets it to null once onPostExecute has finished with it.
     */
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;

    SharedPreferences sh;

    /**
     * The same list object is handed to ExamAdapter, so rows added here are what the list shows;
     * rows are only added in onPostExecute, on the main thread.
     */
    private ArrayList<Model> productList;

    ExamAdapter adapter = null;

    /**
     * Both defaults are overwritten in onCreate by getStringExtra, which returns null when an
     * extra is missing, and string concatenation then puts the text null into the request.
     */
    String testId = "0";
    String activityid = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_answer_paper);


        // This preferences file supplies SchoolID, ClassID and SessionID for the request built in
        // ExamHandler.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        activityid = getIntent().getStringExtra("activityid");
        testId = getIntent().getStringExtra("TestID");

        // The context field from Common first points at the activity and is later replaced with
        // the application context, which is the value getView passes to ImageLoad.
        context = this;

        productList = new ArrayList<Model>();

        ListView exambox = (ListView) findViewById(R.id.lvAnsSheet_List);

        adapter = new ExamAdapter(this, productList);

        exambox.setAdapter(adapter);

        this.context = getApplicationContext();

        // The task starts only after the adapter is attached, because onPostExecute adds to
        // productList and notifies this adapter.
        new ExamHandler().execute("");

    }

    private void RaiseToast(String Message) {
        Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Runs at the end of onPostExecute on success and failure alike; afterwards result stays null
     * until doInBackground assigns a new response.
     */
    private void clreaAllObjects() {

        this.parser = null;
        this.result = null;
    }

    /**
     * Binds each Model to a list_questionans row, using cell1 to cell5 for text and cell6 to cell8
     * as image addresses for the three image views.
     */
    public class ExamAdapter extends BaseAdapter {

        /**
         * Kept in the row view's tag so the findViewById lookups run only when a new row view is
         * inflated, not on every bind.
         */
        private class ViewHolder {

            TextView tvQuestionName;
            TextView tvStudentAns;
            TextView tvQuestionAns;
            TextView tvStudentMarks;

            ImageView imgQuestionName;
            ImageView imgStudentAns;
            ImageView imgQuestionAns;


        }

        Activity activity;
        public ArrayList<Model> productList;

        public ExamAdapter(Activity activity,
                                 ArrayList<Model> ProductList) {
            super();
            this.activity = activity;
            this.productList = ProductList;


        }

        @Override
        public int getCount() {
            return productList.size();
        }

        @Override
        public Object getItem(int position) {
            return productList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ExamAdapter.ViewHolder holder;

            LayoutInflater inflater = activity.getLayoutInflater();

            // A null convertView means no recycled row is available, so one is inflated and its
            // holder stored with setTag; otherwise the holder is read back with getTag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.list_questionans,
                        null);
                holder = new ExamAdapter.ViewHolder();
                holder.tvQuestionName = (TextView) convertView.findViewById(R.id.tvQuestionName);
                holder.tvQuestionAns = (TextView) convertView.findViewById(R.id.tvQuestionAns);
                holder.tvStudentAns = (TextView) convertView.findViewById(R.id.tvStudentAns);
                holder.tvStudentMarks = (TextView) convertView.findViewById(R.id.tvStudentMarks);
                holder.imgStudentAns = (ImageView) convertView.findViewById(R.id.imgStudentAns);
                holder.imgQuestionAns = (ImageView) convertView.findViewById(R.id.imgQuestionAns);
                holder.imgQuestionName = (ImageView) convertView.findViewById(R.id.imgQuestionName);


                convertView.setTag(holder);

            } else {

                holder = (ExamAdapter.ViewHolder) convertView
                        .getTag();

            }

            Model item = productList.get(position);
            // The placeholder added when parsing yields no rows has "norecords" as its first
            // value; for that row only the message in tvQuestionAns is shown, and the other three
            // text views are hidden.
            if (item.getCell1().toString().equals("norecords")) {
                holder.tvQuestionAns.setText("No Records!!");

                holder.tvQuestionName.setVisibility(View.GONE);
                holder.tvStudentAns.setVisibility(View.GONE);
                holder.tvStudentMarks.setVisibility(View.GONE);

            } else {
                // For example, question number "3" and name "Define osmosis" display as "3. Define
                // osmosis".
                holder.tvQuestionName.setText(item.getCell1().toString() + ". " + item.getCell2().toString());
                holder.tvQuestionAns.setText("Actual Ans: "+item.getCell3().toString());
                holder.tvStudentAns.setText("Your Ans: "+item.getCell4().toString());
                holder.tvStudentMarks.setText(item.getCell5().toString());

                // Only a value longer than five characters counts as an image address: "" or
                // "a.png" hides the view, while "/img/q3.png" starts an ImageLoad into it.
                // Visibility is set on every bind, so a recycled row matches its new item.
                if (item.getCell6().toString().length() > 5) {

                    new ImageLoad(DIR_NAME, item.getCell6().toString(), holder.imgQuestionName, context).execute("");
                    holder.imgQuestionName.setVisibility(View.VISIBLE);
                } else {
                    holder.imgQuestionName.setVisibility(View.GONE);
                }
                if (item.getCell7().toString().length() > 5) {

                    new ImageLoad(DIR_NAME, item.getCell7().toString(), holder.imgStudentAns, context).execute("");
                    holder.imgStudentAns.setVisibility(View.VISIBLE);
                } else {
                    holder.imgStudentAns.setVisibility(View.GONE);
                }
                if (item.getCell8().toString().length() > 5) {

                    new ImageLoad(DIR_NAME, item.getCell8().toString(), holder.imgQuestionAns, context).execute("");
                    holder.imgQuestionAns.setVisibility(View.VISIBLE);
                } else {
                    holder.imgQuestionAns.setVisibility(View.GONE);
                }

            }
            return convertView;
        }

    }

    /**
     * Fetches the answer sheet in doInBackground, then parses it in onPostExecute, which runs on
     * the main thread, where productList and the adapter may be changed.
     */
    private class ExamHandler extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            String encUrl = "";

            try {

                encUrl = Url + "api/" + "app/" + "?Params="
                        + URLEncoder.encode("getcmpExamli~schoolid" + "\u0152"
                        + sh.getString("SchoolID", "") + "~ClassID" + "\u0152"
                        + sh.getString("ClassID", "") + "~SessionID" + "\u0152"
                        + sh.getString("SessionID", "") + "~TestID" + "\u0152"
                        + testId + "~SubjectID" + "\u0152"
                        + activityid
                        + "~GetType" + "\u0152" + "-10", "utf-8");

                CallAPI callApi = new CallAPI();
                result = callApi.Call(encUrl);
                // True only means the call did not throw; the content is checked when it is
                // parsed.
                return true;

            } catch (Exception e) {
                // Any exception from building the URL or from the call lands here, and
                // onPostExecute then shows the toast instead of parsing.
                return false;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the progressDialog field inherited from Common; since it is not cancelable
            // it stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(ShowAnswerPaper.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // strip the three wrapper characters on each side of the XML payload
                    String resultXML = result.toString()
                            .substring(3, result.toString().length() - 3);

                    // A response shorter than six characters makes the substring above throw, and
                    // the catch below turns that into the toast.
                    parser.setInput(new StringReader(resultXML));
                    int eventType = parser.getEventType();
                    String QuestionNo = "";
                    String QuestionName = "";
                    String CorrectAns = "";
                    String StudentAns = "";
                    String MARKS = "";
                    String ImageURL = "";
                    String OpImageURL = "";
                    String SubAnsImage = "";

                    // Set at the first Table start tag and never reset, so fields before the first
                    // Table are skipped and all later ones are read.
                    boolean isTable = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {


                        switch (eventType) {
                            case XmlPullParser.END_TAG:
                                String strName = parser.getName();
                                // A closing Table ends one row: the collected values become one
                                // Model and are then cleared, so a field missing from the next
                                // Table stays "" instead of keeping the previous row's value.
                                if (strName.equals("Table")) {

                                    productList.add(new Model(QuestionNo,
                                            QuestionName, CorrectAns,
                                            StudentAns, MARKS, ImageURL, OpImageURL, SubAnsImage,null,null));


                                    QuestionNo = "";
                                    QuestionName = "";
                                    CorrectAns = "";
                                    StudentAns = "";
                                    MARKS = "";
                                    ImageURL = "";
                                    OpImageURL = "";
                                    SubAnsImage = "";
                                }
                                break;

                            case XmlPullParser.START_TAG:

                                String strName1 = parser.getName();

                                if (strName1.equals("Table")) {

                                    isTable = true;
                                } else if (strName1.equals("QuestionNo")
                                        && isTable == true) {

                                    // nextText returns the element's text and leaves the parser on
                                    // that element's end tag, which the parser.next at the end of
                                    // the loop skips; if a field repeats within one Table, the
                                    // later value wins.
                                    QuestionNo = parser.nextText();
                                } else if (strName1.equals("QuestionName") && isTable == true) {

                                    QuestionName = parser.nextText();
                                } else if (strName1.equals("CorrectAns") && isTable == true) {


                                    CorrectAns = parser.nextText();


                                } else if (strName1.equals("StudentAns") && isTable == true) {


                                    StudentAns = parser.nextText();


                                } else if (strName1.equals("MARKS") && isTable == true) {


                                    MARKS = parser.nextText();


                                } else if (strName1.equals("ImageURL") && isTable == true) {


                                    ImageURL = parser.nextText();


                                } else if (strName1.equals("OpImageURL") && isTable == true) {


                                    OpImageURL = parser.nextText();


                                } else if (strName1.equals("SubAnsImage") && isTable == true) {


                                    SubAnsImage = parser.nextText();


                                }

                                break;
                            default:
                                break;
                        }

                        eventType = parser.next();
                    }
                    parser = null;
                    // An empty list gets a single placeholder row so the screen shows "No
                    // Records!!" rather than an empty list.
                    if ((productList.size() == 0)) {
                        productList.add(new Model("norecords", "", "",
                                "", "", "-1000", "","0",null,null));
                    }

                    adapter.notifyDataSetChanged();

                } catch (Exception ex) {
                    // Rows added before the error are in the list too, so the adapter is told.
                    adapter.notifyDataSetChanged();
                    RaiseToast("Enter valid details?");


                }
            } else {
                RaiseToast("Enter valid details?");

            }
            // Runs on every path before the dialog is dismissed, so result and parser are null
            // after each run.
            clreaAllObjects();

            progressDialog.dismiss();

            super.onPostExecute(success);
        }
    }

}
