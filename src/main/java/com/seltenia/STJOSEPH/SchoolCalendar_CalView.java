/*
 * Shows a month grid of school events and pages through months, fetching each month's events from
 * the server. The month field is the shared Calendar: onNewIntent sets it to today,
 * CalendarAdapter is built on it, and the previous and next handlers move it before
 * refreshCalendar redraws the grid and requests that month. SchoolCalendarHandler fetches in the
 * background, parses the XML into items as date, type and details, and hands the list to the
 * adapter with setItems.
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

/**
 * The title and CalendarAdapter are both built from the one month Calendar, so the paging handlers
 * change it in place; items collects the parsed rows before they go to the adapter.
 */
public class SchoolCalendar_CalView extends Common {public CalendarAdapter adapter;public Handler handler;public Calendar month;XmlPullParser parser;public ArrayList<Model> items;StringBuilder result = new StringBuilder();private Context context = this;SharedPreferences sh;@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_calendar__cal_view);
        month = Calendar.getInstance();
        // Called before the adapter is made, so the grid starts on today's month.
        onNewIntent(getIntent());
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        items=new ArrayList<Model>();
        adapter = new CalendarAdapter(this, month);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        Integer PageNo=month.get(Calendar.MONTH) + 1;
        // Unlike the list screen, this request also carries LoginID.
        new SchoolCalendarHandler().execute("eventgetlist~schoolid"+"\u0152"+sh.getString("SchoolID","")+"~GetType"+"\u0152"+"-10~PageNo"+"\u0152"+PageNo.toString()+"~LoginID"+"\u0152"+ sh.getString("LoginID","")+"~SessionID"+"\u0152"+sh.getString("SessionID",""));
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        TextView previous = (TextView) findViewById(R.id.previous);
        previous.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v){
                // monthPage starts as the zero-based month before the move, which equals the
                // 1-based number of the month before it; in March MONTH is 2, the calendar moves
                // to February and page 2 is requested.
                Integer monthPage=month.get(Calendar.MONTH);
                // From January the calendar moves to December of the year before, day 1, and page
                // 12 is requested.
                if (monthPage == month.getActualMinimum(Calendar.MONTH)){
                    month.set((month.get(Calendar.YEAR) - 1), month.getActualMaximum(Calendar.MONTH), 1);
                    monthPage=12;
                }else{
                    month.set(Calendar.MONTH, monthPage - 1);
                }
                refreshCalendar(monthPage);
            }
        }));
        TextView next = (TextView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // In December the calendar moves to January of the next year and page 1 is
                // requested; otherwise the new month's 1-based number is the old zero-based one
                // plus two, so March (2) moves to April and page 4 is requested.
                Integer monthPage=month.get(Calendar.MONTH);
                if (monthPage == month.getActualMaximum(Calendar.MONTH)){
                    month.set((month.get(Calendar.YEAR) + 1), month.getActualMinimum(Calendar.MONTH), 1);
                    monthPage=1;
                }else{
                    month.set(Calendar.MONTH, monthPage + 1);
                    monthPage= monthPage+2;
                }
                refreshCalendar(monthPage);
            }
        });
}

/**
 * Redraws the grid for the month already moved to, then fetches its events and updates the title;
 * PageNo must be the 1-based number of the month the field now holds.
 */
public void refreshCalendar(Integer PageNo){
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        TextView title = (TextView) findViewById(R.id.title);
        new SchoolCalendarHandler().execute("eventgetlist~schoolid"+"\u0152"+sh.getString("SchoolID","")+"~LoginID"+"\u0152"+ sh.getString("LoginID","")+"~GetType"+"\u0152"+"-10~PageNo"+"\u0152"+PageNo.toString()+"~SessionID"+"\u0152"+sh.getString("SessionID",""));
        title.setText(DateFormat.format("MMMM yyyy", month));
}

@Override
public void onNewIntent(Intent intent) {
        // The local Calendar shadows the field; the field itself is set in place, so the object
        // given to CalendarAdapter stays the same instance while its date becomes today.
        Calendar month = Calendar.getInstance();
        month.setTime(new Date());
        this.month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.get(Calendar.DATE));
}
    private void clreaAllObjects(){
        parser=null;
        result=null;
    }
private class SchoolCalendarHandler extends AsyncTask<String, Void, Boolean>{
        @Override
        protected Boolean doInBackground(String... params) {
            try{
                String encoded=URLEncoder.encode(params[0].toString(), "utf-8");
                String url= Common.Url+"api/app/?Params="+encoded;
                result=new CallAPI().Call(url);
            }catch (Exception e){ return false;}
            return true;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(SchoolCalendar_CalView.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Boolean s) {
            // items is cleared first, so a failed fetch passes an empty list to the adapter;
            // unlike the list screen, no error toast or placeholder row is shown.
            items.clear();
            if (s) {
                try {
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    parser = parserFactory.newPullParser();
                    // the response wraps the XML in three extra characters at each end
                    parser.setInput(new StringReader(result.toString().substring(3,result.toString().length()-3)));
                    int eventType = parser.getEventType();
                    Boolean IsTable = false;
                    String Date = "";
                    String ColorCode = "";
                    String Comments = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table")) {IsTable = true; }
                                else if (name.equals("Date_") && IsTable==true) {Date = parser.nextText();}
                                else if (name.equals("Type_") && IsTable==true) {ColorCode = parser.nextText();}
                                else if (name.equals("Details") && IsTable==true) {Comments = parser.nextText();}
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Each closing Table tag adds one row of date, type and details
                                // and resets them, so a child tag missing from the next Table
                                // gives an empty string.
                                if (name.equals("Table")) {items.add(new Model(Date, ColorCode, Comments, null,
                                                null, null, null, null, null, null));
                                    Date = ""; ColorCode = ""; Comments = ""; }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser=null;
                } catch (Exception e) {  }
            }
            // The adapter is given the list on every path, including after a failed fetch or a
            // parse error, in which case it gets whatever rows were parsed before it.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            clreaAllObjects();progressDialog.dismiss();
            super.onPostExecute(s);
        }
}
}
