/*
 * Shows the attendance calendar for the current month and lets the user step back and forth by
 * month, reloading that month's rows from the server each time. The activity and its
 * CalendarAdapter share one Calendar object. The arrow handlers move it, and refreshCalendar has
 * the adapter rebuild its cells and starts an AttendanceHandler with the 1-based month number. The
 * task fetches XML in the background and turns each Table element into a Model of date, mark and
 * details. It then hands the list to the adapter on the UI thread.
 */
package com.seltenia.STJOSEPH;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CalendarView extends Common {
    private Context context = this;
    /**
     * Raw response of the latest request; written by doInBackground, then read and nulled in
     * onPostExecute.
     */
    StringBuilder result = new StringBuilder();
    public Calendar month;
    public CalendarAdapter adapter;
    public Handler handler;
    /**
     * Same list instance the adapter holds after the first load, so clearing it also empties the
     * adapter's rows.
     */
    public ArrayList<Model> items;
    XmlPullParser parser;
    SharedPreferences sh;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_view);
        month = Calendar.getInstance();
        // Moves month to today; this must happen before the adapter is built, because the adapter
        // sets this same object to day 1.
        onNewIntent(this.getIntent());
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        items = new ArrayList<Model>();
        // Passes month by reference: every later change made to it here is what refreshDays reads.
        adapter = new CalendarAdapter(this, month);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        // Calendar months are 0-based, while the request wants 1 to 12.
        Integer iMonth = month.get(Calendar.MONTH) + 1;
        new AttendanceHandler().execute("getAttendance~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~LoginID\u0152" + sh.getString("LoginID", "") + "~ClassID\u0152" + sh.getString("UserID", "") + "~ClassOnly\u0152" + iMonth.toString() + "~SessionID\u0152" + sh.getString("SessionID", ""));

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));

        TextView previous = (TextView) findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer iMonth = month.get(Calendar.MONTH);
                // iMonth holds the old 0-based month, which equals the new month in 1-based form:
                // from March (2) the calendar moves to February and 2 is sent. From January it
                // wraps to December of the previous year and 12 is sent.
                if (iMonth == month.getActualMinimum(Calendar.MONTH)) {
                    month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
                    iMonth = 12;
                } else {
                    // The day is already 1, so changing only the month cannot roll into the
                    // following one.
                    month.set(Calendar.MONTH, iMonth - 1);
                }
                refreshCalendar(iMonth);
            }
        });

        TextView next = (TextView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer iMonth = month.get(Calendar.MONTH);
                // From March (2) the calendar goes to April (3) and 2 + 2 = 4 is sent; from
                // December it wraps to January of the next year and 1 is sent.
                if (iMonth == month.getActualMaximum(Calendar.MONTH)) {
                    month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
                    iMonth = 1;
                } else {
                    month.set(Calendar.MONTH, iMonth + 1);
                    iMonth = iMonth + 2;
                }
                refreshCalendar(iMonth);
            }
        });
    }

    /**
     * Expects month already moved and iMonth as its 1-based number. The grid redraws at once with
     * the old rows, and the task replaces them when it finishes.
     */
    public void refreshCalendar(Integer iMonth) {
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        TextView title = (TextView) findViewById(R.id.title);
        new AttendanceHandler().execute("getAttendance~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~LoginID\u0152" + sh.getString("LoginID", "") + "~ClassID\u0152" + sh.getString("UserID", "") + "~ClassOnly\u0152" + iMonth.toString() + "~SessionID\u0152" + sh.getString("SessionID", ""));

        title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Ignores the intent and sets month in place to today's year, month and day, keeping the
        // same Calendar object the adapter refers to.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        month.set(calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar
                .get(calendar.DAY_OF_MONTH));
    }

    private class AttendanceHandler extends AsyncTask<String, Void, Boolean> {

        protected Boolean doInBackground(String... params) {
            try {
                // Url comes from Common; the whole request string is URL-encoded as UTF-8 into a
                // single Params query value.
                String sURL = Url + "api/app/" + "?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                CallAPI callAPI = new CallAPI();
                result = callAPI.Call(sURL);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is inherited from Common; cancelling is disabled, so the dialog stays
            // until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(CalendarView.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        protected void onPostExecute(final Boolean success) {
            // Cleared before parsing, so a failed request leaves the month with no marks rather
            // than stale ones.
            items.clear();
            if (success) {
                try {
                    String date = "", markas = "", details = "";
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    parser = parserFactory.newPullParser();
                    // The first and last three characters of the response are cut off before
                    // parsing, so the reply must be at least six characters long; a shorter one
                    // throws and is caught below.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    boolean scan = false;
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:

                                date = "";
                                markas = "";
                                details = "";
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // Date, MarksAs and Details are read only after a Table start tag
                                // has been seen.
                                if (name.equals("Table")) {
                                    scan = true;
                                } else if (name.equals("Date") && scan == true) {
                                    date = parser.nextText();
                                } else if (name.equals("MarksAs") && scan == true) {
                                    markas = parser.nextText();
                                } else if (name.equals("Details") && scan == true) {
                                    details = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Each closing Table emits one Model with date, mark and details
                                // as its first three cells. The values are then reset, so a child
                                // missing from the next row comes out empty instead of carried
                                // over.
                                if (name.equals("Table")) {
                                    items.add(new Model(date, markas, details, null,null,null,null,null,null,null));
                                    markas="";
                                    date="";
                                    details="";
                                }
                                break;
                        }

                        eventType = parser.next();
                    }
                    parser = null;
                } catch (Exception e) {

                }
            }

            // Rows parsed before any error are kept and shown.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            // result is nulled here; each new request reassigns it in doInBackground before it is
            // read.
            clreaAllObjects();

            progressDialog.dismiss();
            super.onPostExecute(success);
        }
    }

    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

}
