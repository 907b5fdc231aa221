/*
 * Shows the online exams for the user whose school, class, session and user IDs are kept in shared
 * preferences. onCreate binds ExamAdapter to an empty list and starts ExamHandler. ExamHandler
 * fetches the response through CallAPI off the UI thread, then parses it as XML on the UI thread.
 * Each Table element becomes one Model row in the list that the adapter reads directly. For each
 * row the adapter shows plain status text, a Start Exam button that opens StartTest, or an
 * answer-sheet button that opens ShowAnswerPaper.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExamList extends Common {

    /**
     * doInBackground writes the raw response here and onPostExecute reads it. clreaAllObjects sets
     * it to null after each load, so a later run must assign it again before it is read.
     */
    StringBuilder result = new StringBuilder();
    ExamAdapter adapter = null;
    SharedPreferences sh;
    /**
     * This same list instance is handed to ExamAdapter, so rows added in onPostExecute appear once
     * notifyDataSetChanged is called. Assigning a new list to this field would detach it from the
     * adapter.
     */
    private ArrayList<Model> productList;
    XmlPullParser parser;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_list);

        // Every request value below is read from this preferences file. A missing key becomes an
        // empty string rather than an error.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        productList = new ArrayList<>();
        ListView lv = ( ListView ) findViewById(R.id.lvExam_List);
        adapter = new ExamAdapter(this, productList);
        lv.setAdapter(adapter);

        context = getApplicationContext();

       // The list is loaded once per onCreate. doInBackground never reads the empty-string
       // argument.
       new ExamHandler().execute("");
    }

    private void RaiseToast( String message )
    {
        Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops the parser and response after onPostExecute has consumed them. It runs on both the
     * success and failure paths.
     */
    private void clreaAllObjects()
    {
        parser = null;
        result = null;
    }

    /**
     * doInBackground only builds the address and fetches. All parsing and list changes happen in
     * onPostExecute on the UI thread, so the adapter's list is never changed from the background
     * thread.
     */
    private class ExamHandler extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            try {
                String API = Common.Url + "api/app/?Params=";

                // Builds name/value pairs joined by the U+0152 character and separated by '~',
                // with the operation name first. For example, stored SchoolID "12" and ClassID "3"
                // give "gtonexam~schoolidŒ12~ClassIDŒ3~…". The UserID preference is sent under the
                // OnlineAssExamSubID name.
                String Params1 = "gtonexam" + "~" +
                        "schoolid" + "\u0152" + sh.getString("SchoolID", "") + "~" +
                        "ClassID" + "\u0152" + sh.getString("ClassID", "") + "~" +
                        "SessionID" + "\u0152" + sh.getString("SessionID", "") + "~" +
                        "OnlineAssExamSubID" +  "\u0152" + sh.getString("UserID", "") + "~"+
                        "GetType" +  "\u0152" + "-10";

                // The whole string, separators included, is encoded as one UTF-8 query value. In
                // it, Œ becomes %C5%92 and '~' becomes %7E.
                String Params = URLEncoder.encode(Params1, "utf-8");
                String fullUrl = API + Params;

                // Any exception while building the address or calling the API returns false, so
                // onPostExecute shows the toast and skips parsing.
                result = new CallAPI().Call(fullUrl);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen is blocked until onPostExecute
            // dismisses it after either outcome.
            progressDialog = new ProgressDialog(ExamList.this);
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
                        // Three characters are cut from each end before parsing; a 100-character
                        // response is parsed from index 3 up to 97. A response shorter than six
                        // characters makes substring throw, which lands in the catch below.
                        parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                        // These hold the fields of the Table currently being read. ObtMarks starts
                        // at "0" rather than empty.
                        String ActivityID = "", ExamType = "", SubjectMasterName = "",ExamTime = "", Status_ = "", ObtMarks="0",TestID="", AllowtoAnsSheet = "";

                        int event = parser.getEventType();
                        // isTable turns true at the first Table start tag and is never reset.
                        // Field tags are therefore ignored only when they come before any Table.
                        boolean isTable = false;
                        while (event != XmlPullParser.END_DOCUMENT) {
                            switch (event) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    String name = parser.getName();
                                    if (name.equals("Table")) {
                                        isTable = true;
                                    } else if (name.equals("ActivityID") && isTable) {
                                        // nextText returns the element's text and leaves the
                                        // parser on its end tag. As a result, the END_TAG case
                                        // below only ever acts on Table.
                                        ActivityID = parser.nextText();
                                    } else if (name.equals("ExamType") && isTable) {
                                        ExamType = parser.nextText();
                                    } else if (name.equals("SubjectMasterName") && isTable) {
                                        SubjectMasterName = parser.nextText();
                                    } else if (name.equals("ExamTime") && isTable) {
                                        ExamTime = parser.nextText();
                                    } else if (name.equals("Status_") && isTable) {
                                        Status_ = parser.nextText();
                                    } else if (name.equals("ObtMarks") && isTable) {
                                        ObtMarks = parser.nextText();
                                    }else if (name.equals("TestID") && isTable) {
                                        TestID = parser.nextText();
                                    }else if (name.equals("AllowtoAnsSheet") && isTable) {
                                        AllowtoAnsSheet = parser.nextText();
                                    }
                                    break;

                                case XmlPullParser.END_TAG:
                                    name = parser.getName();
                                    if (name.equals("Table") && isTable) {

                                        // One row is added at each closing Table tag, with cells 1
                                        // to 8 in the order getView reads them. The fields are
                                        // then reset so that a tag missing from the next Table
                                        // gives an empty value ("0" for marks) instead of
                                        // repeating the previous row.
                                        productList.add(new Model(ActivityID, ExamType, SubjectMasterName, ExamTime, Status_, ObtMarks,TestID,AllowtoAnsSheet,null,null));
                                        ActivityID = "";
                                        ExamType = "";
                                        SubjectMasterName = "";
                                        ExamTime = "";
                                        Status_ = "";
                                        ObtMarks="0";
                                        TestID = "";
                                        AllowtoAnsSheet="";
                                    }
                                    break;
                            }
                            event = parser.next();
                        }
                        parser = null;

                        // With no rows, a placeholder puts "No Records." in the subject cell and
                        // "-1000" in the marks cell. Its empty status matches neither branch in
                        // getView, so only the text is shown and no button appears.
                        if (productList.size() == 0)
                            productList.add(new Model("", "", "No Records.", "", "", "-1000", "", "0",null,null));

                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // Rows added before the error are in the list too, so the adapter is told.
                        adapter.notifyDataSetChanged();
                        RaiseToast("Enter valid details?");
                    }
                } else {
                    RaiseToast("Enter valid details?"); // error
                }
                // After this runs, result is null whether the load succeeded or failed.
                clreaAllObjects();
                progressDialog.dismiss();
                super.onPostExecute(success);
            }
        }

    /**
     * Shares the activity's list rather than copying it. getItemId is simply the row position.
     */
    public class ExamAdapter extends BaseAdapter {
        public ArrayList<Model> productList;
        Activity activity;

        public ExamAdapter(Activity activity, ArrayList<Model> productList) {
            super();
            this.activity = activity;
            this.productList = productList;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            ViewHolder holder;
            // A new view is inflated only when there is none to recycle. Recycled views carry
            // their ViewHolder in the tag, which avoids repeated findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_start_exam, null);
                holder = new ViewHolder();
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                holder.btnStart = (Button) convertView.findViewById(R.id.btnStart);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Model item2 = productList.get(position);

            holder.tvDate.setText(item2.getCell4().toString());
            holder.tvSubject.setText(item2.getCell3().toString());
            // The button is hidden and the status shown again at every bind. A recycled view may
            // still hold the button, width or visibility set for another row.
            holder.btnStart.setVisibility(View.GONE);

            holder.tvStatus.setText(item2.getCell5().toString());
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setMaxWidth(Integer.MAX_VALUE);
            // The status must equal "LIVE" exactly, case included. The status text is then hidden
            // and its width set to zero so the Start Exam button takes its place.
            if (item2.getCell5().toString().equals("LIVE")) {
                holder.tvStatus.setVisibility(View.GONE);
                holder.tvStatus.setWidth(0);
                final String activityid = item2.getCell1().toString();
                holder.btnStart.setText("Start Exam");
                holder.btnStart.setVisibility(View.VISIBLE);
                holder.btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        // The intent is built from the application context saved in onCreate, but
                        // it is started through this activity.
                        Intent intent = new Intent(context, StartTest.class);
                        intent.putExtra("activityid", activityid);
                        startActivity(intent);
                    }
                });
            } else if (item2.getCell5().toString().equals("Completed") && !item2.getCell6().toString().equals("-1000")) {
                // Reached only for status "Completed" whose marks are not "-1000"; for example,
                // marks "45" show "Completed. Obtain marks is 45".
                holder.tvStatus.setText(item2.getCell5().toString() + ". Obtain marks is " + item2.getCell6().toString());
                // The answer-sheet button appears only when AllowtoAnsSheet is "1". Any other
                // value leaves it hidden, as set above.
                if(item2.getCell8().toString().equals("1")) {
                    final String activityid = item2.getCell1().toString();
                    final String TestID = item2.getCell7().toString();

                    holder.btnStart.setText("Check Ans. Sheet");
                    holder.btnStart.setVisibility(View.VISIBLE);
                    holder.btnStart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            Intent intent = new Intent(context, ShowAnswerPaper.class);
                            intent.putExtra("TestID", TestID);
                            intent.putExtra("activityid", activityid);
                            startActivity(intent);
                        }
                    });
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView tvDate, tvSubject, tvStatus;
            Button btnStart;
        }
    }
    }
