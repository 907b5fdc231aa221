/*
 * Shows a list of class-work notices fetched from the school server and lets the user refilter it
 * by date. onCreate sends a first request through class_workHandler, an AsyncTask that calls the
 * API off the main thread and stores the reply in the shared result field. On the main thread the
 * handler parses that reply's XML into Model rows in productList. class_workAdapter holds the same
 * list object, so each reply clears and refills it and then calls notifyDataSetChanged. The
 * floating button opens a date dialog whose Apply button sends a second request that includes the
 * chosen date.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class class_work extends Common  {
    /**
     * Raw reply of the last API call. doInBackground writes it, onPostExecute reads it, and
     * clreaAllObjects then sets it to null until the next call assigns it again.
     */
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    SharedPreferences prefs;
    /**
     * The adapter holds this same list object, so rows added or cleared here show once
     * notifyDataSetChanged is called.
     */
    private ArrayList<Model> productList;
    class_workAdapter adapter = null;
    DownloadManager downloadManager = null;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_work);
        // SchoolID, SessionID and UserID come from this preferences file and default to empty
        // strings when absent.
        prefs = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        productList = new ArrayList<>();
        ListView lv = (ListView) findViewById(R.id.lvclass_workList);
        adapter = new class_workAdapter(this, productList);

        lv.setAdapter(adapter);
        class_workHandler handler = new class_workHandler();
        handler.execute("getclasswork~" + "NoticeBoardNameID" + "\u0152"+6+ "~" + "schoolid"  + "\u0152" + prefs.getString("SchoolID", "") + "~"
                + "GetType" + "\u0152" + "-10" + "~" + "SessionID" + "\u0152" + prefs.getString("SessionID", "") + "~" +"UserID"+
                "\u0152" + prefs.getString("UserID", "") + "~" +"UserTypeid"+ "\u0152" + "3");

        final View alertLayout = LayoutInflater.from(context).inflate(R.layout.homework_search, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // this is set the view from XML inside AlertDialog
        alert.setView(alertLayout);
        alert.setTitle("");
        final DatePicker dp = (DatePicker) alertLayout.findViewById(R.id.datePicker1);
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int day = dp.getDayOfMonth();
                // DatePicker months count from zero, so the third month reads 2 and is sent as 3.
                // The date goes out as year/month/day with no zero padding.
                int month = dp.getMonth() + 1;
                int year = dp.getYear();
                class_workHandler handler = new class_workHandler();
                // Same parameters as the request in onCreate plus IsClassWork and the chosen date,
                // and the reply replaces the whole list.
                handler.execute("getclasswork~IsClassWork" + "\u0152" + "1" + "~" + "schoolid" + "\u0152" + prefs.getString("SchoolID", "") + "~"
                        + "GetType" + "\u0152" + "-10" + "~" +"SessionID"+
                        "\u0152" + prefs.getString("SessionID", "") + "~" + "Date_" + "\u0152" + year+"/"+month+"/"+day+"~" + "UserID" + "\u0152" +
                        prefs.getString("UserID", "") + "~" + "UserTypeid" +
                        "\u0152" + "3" + "~" + "NoticeBoardNameID" + "\u0152" + 6);
            }
        });
        // The dialog is built once and reused on every button press, so the picker keeps the last
        // chosen date.
        final AlertDialog customAlertDialog = alert.create();
        FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.fab);
        myFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customAlertDialog.show();
            }
        });
    }
    private void RaiseToast(String toast) {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs after each reply is handled. The next doInBackground assigns result again before
     * anything reads it.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }
    public class class_workAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> productList;

        public class_workAdapter(Activity activity, ArrayList<Model> productList) {
            super();
            this.activity = activity;
            this.productList = productList;
        }

        @Override
        public int getCount() {
            return productList.size();
        }

        @Override
        public Object getItem(int i) {
            return productList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder;
            // Rows are recycled: a view is inflated only when none is passed in, and its child
            // views are cached in a ViewHolder tag so later calls skip findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.list_row, null);
                holder = new ViewHolder();
                holder.mNoticeBoradeName = (TextView) view.findViewById(R.id.tvNoticeBoradeName);
                holder.mSubject = (TextView) view.findViewById(R.id.tvSubject);
                holder.mMessage = (TextView) view.findViewById(R.id.tvMessage);
                holder.mCreated = (TextView) view.findViewById(R.id.tvCreatedDetails);
                holder.ibDowanload = (ImageButton) view.findViewById(R.id.ibDownload);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Model model = productList.get(position);
            holder.mNoticeBoradeName.setText(model.getCell1().toString());
            holder.mSubject.setText(model.getCell2().toString());
            holder.mMessage.setText(model.getCell3().toString());
            final ViewHolder hold = holder;
            // toggles the message between collapsed and expanded
            holder.mMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isCheck starts false, so the first tap limits the message to 2 lines and the
                    // second expands it to 20. The holder stays with its view, so this state
                    // carries over to whichever row reuses the view.
                    if (hold.isCheck == true) {
                        hold.mMessage.setMaxLines(20);
                        hold.isCheck = false;
                    } else {
                        hold.mMessage.setMaxLines(2);
                        hold.isCheck = true;
                    }
                }
            });
            holder.mCreated.setText(model.getCell4().toString());
            // Hidden first because a recycled view may still show the button from an earlier row.
            // It reappears only when the attachment name is longer than 10 characters.
            holder.ibDowanload.setVisibility(View.GONE);
            if (model.getCell5().toString().length() > 10) {
                final String dwnld = model.getCell5().toString();
                holder.ibDowanload.setVisibility(View.VISIBLE);
                holder.ibDowanload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a Download task for the file and also opens FileUrl/name in a
                        // browser. The intent first targets one fixed browser package and, if that
                        // app is missing, falls back to a chooser over any app that can view the
                        // URL.
                        new Download(class_work.this, FileUrl, dwnld).execute("");
                        if (dwnld.length()>5) {
                            String url = FileUrl+"/"+dwnld;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setPackage("com.android.chrome");

                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                i.setPackage(null);
                                startActivity(Intent.createChooser(i, "Select Browser"));
                            }

                        } else
                            RaiseToast("Invalid File!!");
                    }
                });


            }
            return view;
        }

        private class ViewHolder {
            TextView mNoticeBoradeName;
            TextView mSubject;
            TextView mMessage;
            TextView mCreated;
            ImageButton ibDowanload;
            boolean isCheck;
        }
    }

    /**
     * Runs one API request: it shows a non-cancelable progress dialog, fetches on a worker thread,
     * then parses the reply and refreshes the list on the main thread.
     */
    private class class_workHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... input) {
            try {
                CallAPI call = new CallAPI();
                // The whole parameter string is URL-encoded as UTF-8 into the single Params query
                // value. Any exception, from encoding or from the call, makes the task report
                // false.
                String url = Url + "api/app/?Params=" + URLEncoder.encode(input[0], "utf-8");
                result = call.Call(url);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(class_work.this);
            // Also stored in the progressDialog field that class_work inherits from Common,
            // alongside this task's own reference.
            class_work.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Cleared before success is checked, so a failed call leaves the list empty and shows
            // only the toast.
            productList.clear();
            if (result) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // The result parameter hides the field, hence class_work.this.result. Three
                    // characters are cut from each end of the reply. Then literal backslash-r and
                    // backslash-n pairs and any remaining backslashes are removed before parsing.
                    // A reply shorter than six characters throws and ends in the toast.
                    parser.setInput(new StringReader((class_work.this.result.toString().substring(3, class_work.this.result.toString().length() - 3))
                            .replaceAll("\\\\r", "").replaceAll("\\\\n", "").replaceAll("\\\\", "")));
                    int eventType = parser.getEventType();
                    String CreatedBy = "", CreatedDate = "", msg = "", stSubject = "", stDowndloadLink = "",stNoticeBoardeName="";
                    // Tracks the enclosing table: 1 for Table, 2 for Table1, 3 for Table2. Only
                    // fields inside Table fill a row, while AttachmentURL is read inside any
                    // table.
                    int iTableNo=0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    iTableNo=1;
                                } else if (name.equals("Table1")) {
                                    iTableNo=2;
                                } else if (name.equals("Table2")) {
                                    iTableNo=3;
                                } else if (name.equals("NoticeBoardName") && iTableNo==1) {
                                    stNoticeBoardeName = parser.nextText();
                                } else if (name.equals("SubjectTitle") && iTableNo==1) {
                                    stSubject = parser.nextText();
                                } else if (name.equals("ContentText") && iTableNo==1) {
                                    msg = parser.nextText();
                                } else if (name.equals("CreatedBy") && iTableNo==1) {
                                    CreatedBy = "Posted By " + parser.nextText();
                                } else if (name.equals("CreatedDate")  && iTableNo==1) {
                                    // Keeps the first 20 characters of the date. A shorter date
                                    // throws, and the catch below turns that into the toast while
                                    // keeping the rows added so far.
                                    CreatedDate = " on " + parser.nextText().substring(0, 20);
                                } else if (name.equals("AttachmentURL")) {
                                    stDowndloadLink = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // Each closing Table tag adds one row, with cell4 joining the
                                    // two parts into "Posted By X on ...". The fields are then
                                    // reset so the next row starts empty.
                                    productList.add(new Model(stNoticeBoardeName, stSubject, msg, CreatedBy+CreatedDate,stDowndloadLink, null, null, null, null, null));
                                    stNoticeBoardeName = "";stSubject = "";msg = "";CreatedBy = "";CreatedDate = "";stDowndloadLink = "";
                                }
                                break;
                        }

                        eventType = parser.next();
                    }
                    parser = null;
                    // A placeholder row keeps the list from going blank when the reply held no
                    // Table elements.
                    if (productList.size() == 0)
                        productList.add(new Model("", "No Records.", "", "", "", null, null, null, null, null));
                } catch (Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // Runs on both success and failure, so the list view shows the cleared or refilled
            // list before the dialog closes.
            adapter.notifyDataSetChanged();
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }
}
