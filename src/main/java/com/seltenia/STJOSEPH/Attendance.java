/*
 * Shows the signed-in user's attendance records for one month in a list, loading the current month
 * on start and any month chosen in a dialog. Each load runs AttendanceHandler, which calls the app
 * API, parses the XML reply into Model rows in the shared attendList, and tells AttendanceAdapter
 * to redraw. The month dialog keeps a window of three names over MonthName, and Apply sends the
 * index of the middle name as the month. School, user and session IDs are read from the
 * "onmouseclick_UserInfo_app" preferences.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Attendance extends Common {
    /**
     * The adapter holds this same list instance, so rows added here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Model> attendList;
    AttendanceAdapter adapter = null;
    XmlPullParser parser;
    SharedPreferences sh;
    private Context context = this;
    StringBuilder result = new StringBuilder();
    static final int DATE_DIALOG_ID = 0;
    /**
     * Indexes from 0 to 13 are read below, so the month window relies on MonthName having at least
     * 14 entries.
     */
    final String[] sMonthName = MonthName;
    static final int PICK_DATE_REQUEST = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);

        attendList = new ArrayList<Model>();
        ListView attendanceList = (ListView) findViewById(R.id.lvAttendance);

        adapter = new AttendanceAdapter(this, attendList);
        attendanceList.setAdapter(adapter);

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar.MONTH is zero-based, so adding one gives 1 for January through 12 for December.
        Integer month = c.get(Calendar.MONTH) + 1;
        // The month number goes in the ClassOnly field and the stored UserID in the ClassID field.
        new AttendanceHandler().execute("getAttendance~schoolidŒ" + sh.getString("SchoolID", "") + "~GetTypeŒ-10~ClassIDŒ" + sh.getString("UserID", "") + "~ClassOnlyŒ" + month.toString() + "~SessionIDŒ" + sh.getString("SessionID", ""));

        // custom dialog
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(context);
        // Layout Inflater for custom dialog. Link it with custom layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated only once. The dialog built from it is reused on every fab click, so the chosen
        // window position carries over between openings.
        View inflatedView = inflater.inflate(R.layout.attendance_search, null);
        customBuilder.setView(inflatedView);
        customBuilder.setTitle("Select Month "); // The title of the pop up box

        final Button BtnUP = (Button) inflatedView.findViewById(R.id.btnUp);
        final Button BtnDown = (Button) inflatedView.findViewById(R.id.btnDown);
        final TextView txtUp = (TextView) inflatedView.findViewById(R.id.txtUP);
        final TextView txtMiddle = (TextView) inflatedView.findViewById(R.id.txtMiddle);
        final TextView txtDown = (TextView) inflatedView.findViewById(R.id.txtDown);

        // Starts the window centred on the current month, reading indexes month − 1 to month + 1.
        txtUp.setText(sMonthName[month + 1]);
        txtMiddle.setText(sMonthName[month]);
        txtDown.setText(sMonthName[month - 1]);

        // Up button
        BtnUP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shift is driven by the middle name's position; indexOf returns the first
                // match.
                int i = Arrays.asList(sMonthName).indexOf(String.valueOf(txtMiddle.getText()));
                // Allowed for a middle index from 2 to 12. For example, index 5 becomes up 5,
                // middle 4, down 3, so Up stops once month 1 is in the middle.
                if ((i > 1) && (i < 13)) {
                    txtUp.setText(sMonthName[i].toString());
                    txtMiddle.setText(sMonthName[i - 1].toString());
                    txtDown.setText(sMonthName[i - 2].toString());
                }
            }
        });
        // Down button
        BtnDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int i = Arrays.asList(sMonthName).indexOf(String.valueOf(txtMiddle.getText()));
                // Allowed for a middle index from 1 to 11. For example, index 5 becomes up 7,
                // middle 6, down 5, so Down stops once month 12 is in the middle and reads at most
                // index 13.
                if ((i > 0) && (i < 12)) {
                    txtUp.setText(sMonthName[i + 1 + 1].toString());
                    txtMiddle.setText(sMonthName[i + 1].toString());
                    txtDown.setText(sMonthName[i].toString());
                }
            }
        });

        customBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Search button
        customBuilder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Sends the middle name's index as the month, so Apply loads whichever month the
                // window is centred on.
                int i = Arrays.asList(sMonthName).indexOf(String.valueOf(txtMiddle.getText()));
                Integer month = i;
                new AttendanceHandler().execute("getAttendance~schoolidŒ" + sh.getString("SchoolID", "") + "~GetTypeŒ-10~ClassIDŒ" + sh.getString("UserID", "") + "~ClassOnlyŒ" + month.toString() + "~SessionIDŒ" + sh.getString("SessionID", ""));
            }
        });
        // Created once and shown by the fab; the Apply and Cancel buttons both close it.
        final AlertDialog customAlertDialog = customBuilder.create();

        // Opens the month selector
        FloatingActionButton fabrefresh = (FloatingActionButton) findViewById(R.id.fab);
        fabrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show();
            }
        });

    }

    /**
     * Fetches one month's records off the UI thread and rebuilds attendList from the XML reply.
     */
    private class AttendanceHandler extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String strURL = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                CallAPI obj = new CallAPI();
                // Replaces the shared result field; onPostExecute reads it, then clreaAllObjects
                // sets it to null.
                result = obj.Call(strURL);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the inherited progressDialog field, which onPostExecute dismisses.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, so a failed load leaves the list empty, apart from any rows parsed
            // before an exception.
            attendList.clear();

            if (success) {
                try {
                    String Date = "", MarksAs = "";
                    String TakenBy = "", AttendanceTime = "";
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    parser = pullParserFactory.newPullParser();

                    String s = result.toString();
                    // Drops three characters from each end before parsing. For example, a
                    // 40-character reply keeps indexes 3 to 36.
                    String value = s.substring(3, s.length() - 3);

                    parser.setInput(new StringReader(value));
                    int eventType = parser.getEventType();
                    // Set at the first Table start tag; only after that are Date, AttendanceTime,
                    // MarksAs and TakenBy read.
                    boolean processingTable = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String tagname = parser.getName();
                                if (tagname.equals("Table")) {
                                    processingTable = true;
                                } else if (tagname.equals("Date") && processingTable == true) {
                                    Date = parser.nextText();
                                } else if (tagname.equals("AttendanceTime") && processingTable == true) {
                                    // For example, "Morning" is stored as "(Morning Session) " and
                                    // later appended after the TakenBy text.
                                    AttendanceTime = "(" + parser.nextText() + " Session) ";
                                } else if (tagname.equals("MarksAs") && processingTable == true) {
                                    MarksAs = parser.nextText();
                                } else if (tagname.equals("TakenBy") && processingTable == true) {
                                    TakenBy = "Marked By " + parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("Table")) {
                                    // Each closing Table adds one row with cell1 Date, cell2
                                    // MarksAs, and cell3 TakenBy followed by AttendanceTime, for
                                    // example "Marked By X(Morning Session) ".
                                    attendList.add(new Model(Date, MarksAs, TakenBy + AttendanceTime, null, null, null, null, null, null, null));
                                    // The fields are reset, so a tag missing from the next Table
                                    // shows as blank instead of repeating the previous value.
                                    TakenBy = "";
                                    AttendanceTime = "";
                                    Date = "";
                                    MarksAs = "";
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // The placeholder row is added only after a parse that finished; the failure
                    // paths leave the list empty or partly filled.
                    if (attendList.size() == 0) {
                        attendList.add(new Model("No Records.", "", "", "", null, null, null, null, null, null));
                    }
                } catch (Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            } else {

                RaiseToast("Enter valid details?");
            }
            // The list was cleared above, so the adapter is told on every path.
            adapter.notifyDataSetChanged();
            // result stays null from here until the next load assigns it.
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(success);
        }
    }

    public class AttendanceAdapter extends BaseAdapter {

        Activity activity;
        /**
         * The same list the activity fills, so the adapter needs no copy or setter.
         */
        public ArrayList<Model> attendList;

        public AttendanceAdapter(Activity activity, ArrayList<Model> bData) {
            super();
            this.activity = activity;
            this.attendList = bData;
        }

        @Override
        public int getCount() {

            return attendList.size();
        }

        @Override
        public Object getItem(int position) {
            return attendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView mDate;
            TextView mMarksAs;
            TextView mTakenBy;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            LayoutInflater inflater = activity.getLayoutInflater();

            // Only new rows are inflated and have their view lookups cached; recycled rows reuse
            // the ViewHolder stored in their tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.attendance_list, null);

                holder = new ViewHolder();

                holder.mDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.mMarksAs = (TextView) convertView.findViewById(R.id.tvMarksAs);
                holder.mTakenBy = (TextView) convertView.findViewById(R.id.tvMarkBy);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model model = attendList.get(position);

            holder.mDate.setText(model.getCell1().toString());
            // Colours are reset on every bind because a recycled view keeps the colours of the
            // last row it showed.
            holder.mMarksAs.setBackgroundColor(Color.TRANSPARENT);
            holder.mMarksAs.setTextColor(holder.mDate.getTextColors());
            // MarksAs values of three characters or fewer are shown as blank text.
            if (model.getCell2().length() > 3) {
                // text, background colour and text colour separated by Œ
                String strText = model.getCell2().toString() + "Œ" + "Œ";
                // split drops trailing empty strings, so the appended separators add no parts.
                // "PresentŒ#00FF00Œ#FFFFFF" splits into three parts and is coloured, while
                // "Present" gives one part and only its text is shown.
                String[] arrClr = strText.split("Œ");
                if (arrClr.length > 2) {
                    // arrClr[1] is the background colour and arrClr[2] the text colour, each in a
                    // form Color.parseColor accepts.
                    holder.mMarksAs.setBackgroundColor(Color.parseColor(arrClr[1]));
                    holder.mMarksAs.setTextColor(Color.parseColor(arrClr[2]));
                }
                holder.mMarksAs.setText(arrClr[0]);
            } else {
                holder.mMarksAs.setText("");
            }
            holder.mTakenBy.setText(model.getCell3().toString());

            return convertView;
        }
    }

    private void RaiseToast(String msg) {
        // Uses the application context, so the toast is not tied to this activity's window.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
                .show();
    }

    private void clreaAllObjects() {

        // Called at the end of every load; the next AttendanceHandler assigns result before
        // reading it.
        this.parser = null;
        this.result = null;

    }

}
