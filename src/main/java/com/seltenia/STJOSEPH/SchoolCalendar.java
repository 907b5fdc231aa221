/*
 * Shows a school's event list for one month, fetched from the server and parsed from XML into
 * rows. On create it requests the current month, then builds a month-picker dialog that the
 * floating button opens; Apply sends a new request for the chosen month. SchoolCalendarHandler
 * does each request: the fetch runs in the background into result, and onPostExecute parses it
 * into attendList, the same list SchoolCalendarAdapter reads, then refreshes the list view. The
 * XML fields become Model cells as start date, type label, name and end date, and the adapter
 * reads them back in that order.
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

public class SchoolCalendar extends Common {
    private Context context = this;
    XmlPullParser parser;
    /**
     * Response text from the latest request; written in doInBackground, read in onPostExecute,
     * then set to null by clreaAllObjects until the next request assigns it again.
     */
    StringBuilder result = new StringBuilder();
    SchoolCalendarAdapter adapter = null;
    private ArrayList<Model> attendList;
    /**
     * Month labels inherited from Common. The month picker treats an index in this array as the
     * page number sent to the server, since the middle label starts at sMonthName[PageNo].
     */
    final String[] sMonthName=MonthName;
    SharedPreferences sh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_calendar);
        // SchoolID and SessionID are read from these preferences for every request; a missing key
        // gives an empty string.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        attendList = new ArrayList<Model>();
        final ListView lvSchoolCalendar= (ListView) findViewById(R.id.lvSchoolCalendar);
        adapter = new SchoolCalendarAdapter(this, attendList);
        lvSchoolCalendar.setAdapter(adapter);
        Calendar month = Calendar.getInstance();
        month.setTime(new Date());
        // Calendar.MONTH is zero-based, so adding one gives the 1-based month number; in March,
        // MONTH is 2 and PageNo is 3.
        Integer PageNo=month.get(Calendar.MONTH) + 1;
        new SchoolCalendarHandler().execute("eventgetlist~schoolid"+"\u0152"+sh.getString("SchoolID","")+"~GetType"+"\u0152"+"-10~PageNo"+"\u0152"+PageNo.toString()+"~SessionID"+"\u0152"+sh.getString("SessionID",""));

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.attendance_search, null);
        AlertDialog.Builder ad1 = new AlertDialog.Builder(context);
        ad1.setView(view);
        ad1.setTitle("Select Month ");
        Button btnTop=(Button)view.findViewById(R.id.btnUp);
        Button btnDown=(Button)view.findViewById(R.id.btnDown);
        final TextView txtUP=(TextView)view.findViewById(R.id.txtUP);
        final TextView txtMiddle=(TextView)view.findViewById(R.id.txtMiddle);
        final TextView txtDown=(TextView)view.findViewById(R.id.txtDown);
        // The picker shows three neighbouring labels with the current month in the middle; for
        // PageNo 3 they are indices 4, 3 and 2 from top to bottom.
        txtUP.setText(sMonthName[PageNo+1]);
        txtMiddle.setText(sMonthName[PageNo]);
        txtDown.setText(sMonthName[PageNo-1]);
        btnTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The middle label's index is found by looking up its text, so it is -1 if the
                // text is not in sMonthName and the branch below does not run.
                Integer i= Arrays.asList(sMonthName).indexOf(String.valueOf(txtMiddle.getText()));
                // Up moves one month back: with the middle at index 3 the labels become 3, 2 and
                // 1. The i > 1 test stops the middle at index 1, so i - 2 never goes below zero.
                if(i > 1 && i < 13){
                txtUP.setText(sMonthName[i].toString());
                txtMiddle.setText(sMonthName[i - 1].toString());
                txtDown.setText(sMonthName[i - 2].toString());}
            }
        });
        btnDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer i= Arrays.asList(sMonthName).indexOf(String.valueOf(txtMiddle.getText()));
                // Down moves one month forward: with the middle at index 3 the labels become 5, 4
                // and 3. The i < 12 test stops the middle at index 12.
                if(0<i && i<12) {
                    txtUP.setText(sMonthName[i + 2].toString());
                    txtMiddle.setText(sMonthName[i + 1].toString());
                    txtDown.setText(sMonthName[i].toString());
                }
            }
        });
        ad1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
        });
        ad1.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen month is the middle label's index, sent as PageNo in the same request
                // format as the first load.
                Integer Page=Arrays.asList(sMonthName).indexOf(String.valueOf(txtMiddle.getText()));
                new SchoolCalendarHandler().execute("eventgetlist~schoolid"+"\u0152"+sh.getString("SchoolID","")+"~GetType"+"\u0152"+"-10~PageNo"+"\u0152"+Page.toString()+"~SessionID"+"\u0152"+sh.getString("SessionID",""));

            }
        });
        // Built once, so the picker keeps its last position each time the button shows it again.
        final AlertDialog customAlertDialog = ad1.create();

        FloatingActionButton action = (FloatingActionButton) findViewById(R.id.fab);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show();
            }
        });
    }

    private void RaiseToast(String s) {Toast.makeText(getApplicationContext(), s,Toast.LENGTH_LONG).show();}
    /**
     * Drops the parsed response and parser after each request; doInBackground assigns a fresh
     * result on the next run.
     */
    private void clreaAllObjects(){
        parser=null;
        result=null;
    }

    /**
     * Binds each Model row to the schoolcalendar_list layout. It holds the activity's own
     * attendList, so clearing or filling that list shows here after notifyDataSetChanged.
     */
    public class SchoolCalendarAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> attendList;
        public SchoolCalendarAdapter(Activity act, ArrayList<Model> sAttendList) {
            activity = act;
            attendList=sAttendList;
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
        @Override
        public View getView(int position, View view,
                            ViewGroup parent) {
            LayoutInflater inflator = activity.getLayoutInflater();
            ViewHolder holder;
            // A row view is inflated only when there is none to recycle; the ViewHolder kept in
            // its tag saves repeated findViewById calls.
            if (view == null) {
                view = inflator.inflate(R.layout.schoolcalendar_list, null);
                holder = new ViewHolder();
                holder.mDate = (TextView) view.findViewById(R.id.tvDate);
                holder.mMessage = (TextView) view.findViewById(R.id.tvMessage);
                holder.mMarksAs = (TextView) view.findViewById(R.id.tvMarksAs);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Model m = attendList.get(position);
            // A one-day event shows just its date; otherwise the range shows as "start - end". The
            // "No Records." row has both dates empty, so it shows an empty date.
            if (m.getCell1().toString().equals(m.getCell4().toString()))holder.mDate.setText(m.getCell1().toString());
                else holder.mDate.setText(m.getCell1().toString()+" - "+m.getCell4().toString());

            // Type_ holds "label\u0152background\u0152foreground"
            holder.mMarksAs.setBackgroundColor(Color.TRANSPARENT);
            // Recycled views keep the colours of the row they showed before, so both colours are
            // reset first, with the text colour copied from the date field.
            holder.mMarksAs.setTextColor(holder.mDate.getTextColors());
            // Type values of three characters or fewer leave the label empty. The placeholder "No
            // Records." passes this test and splits into one part, so it shows as text with plain
            // colours.
            if (m.getCell2().length()>3) {
                String[] b = m.getCell2().toString().split("\u0152");
                holder.mMarksAs.setText(b[0]);
                // Colours are set only when both are present. Otherwise the label keeps the plain
                // colours set above. Color.parseColor throws IllegalArgumentException for a string
                // it does not recognise.
                if(b.length>2) {
                    holder.mMarksAs.setBackgroundColor(Color.parseColor(b[1]));
                    holder.mMarksAs.setTextColor(Color.parseColor(b[2]));
                }
            }else {
                holder.mMarksAs.setText("");
            }
            holder.mMessage.setText(m.getCell3().toString());

            return view;
        }
        private class ViewHolder {
            TextView mDate;
            TextView mMarksAs;
            TextView mMessage;
        }
    }

    /**
     * Runs one request per execute: the server call happens off the main thread and returns false
     * on any exception, and the parse and list update happen on the main thread afterwards.
     */
    private class SchoolCalendarHandler extends AsyncTask<String, Void, Boolean>{
        @Override
        protected Boolean doInBackground(String... params) {
            try{
                // The whole parameter string is URL-encoded as UTF-8 and sent as the single Params
                // query value.
                String encoded=URLEncoder.encode(params[0].toString(), "utf-8");
                String url= Common.Url+"api/app/?Params="+encoded;
                result=new CallAPI().Call(url);
            }catch (Exception e){ return false;}
            return true;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The user cannot cancel the dialog, so it stays until onPostExecute dismisses it.
            progressDialog=new ProgressDialog(SchoolCalendar.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean s) {
            // The list is cleared before parsing, so a failed request leaves it empty, while a
            // parse error partway through keeps the rows added before it.
            attendList.clear();
            if (s) {
                try {
                    XmlPullParserFactory parserFactory =XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    parser = parserFactory.newPullParser();
                    // the response wraps the XML in three extra characters at each end
                    parser.setInput(new StringReader(result.toString().substring(3,result.toString().length()-3)));
                    int eventType = parser.getEventType();
                    // Child tags are read only once a Table start tag has been seen; the flag is
                    // not reset at a Table end.
                    Boolean IsTable = false;
                    String Date = "";
                    String Reason = "";
                    String ToDate = "";
                    String ColorCode = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table")) {IsTable = true; }
                                else if (name.equals("StartDate") && IsTable==true) {Date = parser.nextText();}
                                else if (name.equals("EndDate") && IsTable==true) {ToDate = parser.nextText();}
                                else if (name.equals("Type_") && IsTable==true) {ColorCode = ""+parser.nextText();}
                                else if (name.equals("Name") && IsTable==true) {Reason = parser.nextText();}
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Each closing Table tag adds one row from the values gathered
                                // since the last one, then clears them so a field missing from the
                                // next Table reads as an empty string rather than the previous
                                // value.
                                if (name.equals("Table")) {attendList.add(new Model(Date, ColorCode, Reason, ToDate,
                                                null, null, null, null, null, null));
                                    Date = ""; ToDate = ""; ColorCode = ""; Reason = "";
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser=null;
                    // An empty result still shows one row, with "No Records." in the type cell
                    // that the adapter displays as its label.
                    if(attendList.size()==0)  {attendList.add(new Model("","No Records.","",""
                                ,null, null, null, null, null, null));}
                } catch (Exception e) {RaiseToast("Enter valid details?");}
            } else RaiseToast("Enter valid details?");
            // The list was cleared above, so the adapter is told on every path.
            adapter.notifyDataSetChanged();
            clreaAllObjects();progressDialog.dismiss();
            super.onPostExecute(s);
        }
    }
}
