/*
 * Shows a list of live class sessions for the logged-in user and opens a chosen session's link in
 * a browser. onCreate builds a request from the SchoolID, SessionID and LoginID saved in
 * preferences and runs LiveClassHandler, which fetches the reply off the main thread into the
 * shared result builder. While tableNo is 1, onPostExecute parses the reply as XML, turns each
 * Table element into a Model row and refreshes LiveClassAdapter, which holds the same productList.
 * Pressing Join on a row whose status is "progress" sets tableNo to 2 and reruns the handler
 * against another endpoint, and that reply is read as a URL to open.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LiveClass extends Common {

    /**
     * Filled by doInBackground and read by onPostExecute. clreaAllObjects sets it to null after
     * each run, and the next successful call replaces it with CallAPI's new result.
     */
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    SharedPreferences sh;
    /**
     * The adapter is given this same list object, so clearing and adding here, followed by
     * notifyDataSetChanged, is what updates the ListView.
     */
    private ArrayList<Model> productList;
    LiveClassAdapter adapter = null;
    /**
     * Selects how onPostExecute reads the reply: 1 means a list of sessions and 2 means a join
     * URL. Only the Join click changes it, and nothing here sets it back to 1, so after a join
     * request every later reply goes down the URL branch.
     */
    int tableNo = 1;
    /**
     * Join URL taken from the latest tableNo 2 reply. It is reset to empty before each read, so a
     * short reply never reuses an older link.
     */
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        context = this;
        // The preferences file written at login. Its SchoolID, SessionID, LoginID and ClassID
        // values go into both requests made here, and a missing key becomes an empty value rather
        // than an error.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        productList = new ArrayList<>();
        ListView yourList = (ListView) findViewById(R.id.lvLiveClassList);
        adapter = new LiveClassAdapter(LiveClass.this, productList);

        yourList.setAdapter(adapter);

        try {
            new LiveClassHandler().execute("api/app/?Params=" + URLEncoder.encode("vidcls~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~SessionID\u0152" + sh.getString("SessionID", "") + "~LoginID\u0152" + sh.getString("LoginID", "") + "~UserTypeid\u0152" + "3", "utf-8"));

        } catch (Exception e) {

        }
    }

    private void RaiseToast(String Message) {

        Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called at the end of every onPostExecute, so the reply text and the parser are dropped once
     * they have been used.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    /**
     * Each instance runs only once. A new one is created for the first load and for every Join
     * click, and all of them write to the same result, productList and url fields.
     */
    private class LiveClassHandler extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // strings[0] is the relative path with its query. This local url hides the
                // activity's url field, which only onPostExecute sets.
                String url = Common.Url + strings[0];
                CallAPI callApi = new CallAPI();
                result = callApi.Call(url);
                return true;
            } catch (Exception e) {
                // On failure, result keeps its old value. After any earlier run that value is
                // null, so the URL branch ends in the invalid-details toast and the list branch in
                // the error toast.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LiveClass.this);
            // The same dialog is also stored in the activity's progressDialog field.
            LiveClass.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so the user cannot back out until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();

            // The join branch ignores success and decides only from the text in result.
            if (tableNo == 2) {

                url = "";
                if (result != null && result.toString().length() > 4) {
                    // Removes two characters from each end of the reply. For example, a
                    // 30-character reply keeps characters 2 to 27, which is a 26-character URL. A
                    // reply of four characters or fewer leaves url empty.
                    url = result.toString().substring(2, result.toString().length() - 2);
                }

                // A URL of ten characters or fewer is treated as no link. This includes the empty
                // string left by a missing or short reply.
                if (url.length() > 10) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK starts the browser in its own task rather than on top of this
                    // activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Chrome is tried first, and the catch below removes the package restriction.
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        startActivity(Intent.createChooser(intent, "Select Browser"));

                    }
                } else {

                    RaiseToast("Invalid Details. It may be Completed!!");
                }

            } else {

                if (success) {
                    // Cleared before parsing, so a reload replaces the rows rather than adding to
                    // them.
                    productList.clear();
                    try {
                        String MeetingPkID = "";
                        String TopicName = "";
                        String Name = "";
                        String StartDate = "";
                        String StartTime = "";
                        String Duration = "";
                        String Status_ = "";
                        String CreateTime = "";

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                        // Three characters are cut from each end before XML parsing, one more per
                        // side than the join branch. A reply shorter than six characters makes
                        // substring throw and lands in the catch below.
                        StringReader sr = new StringReader(result.toString().substring(3, result.toString().length() - 3));
                        parser.setInput(sr);
                        String Code = "";
                        int event = parser.getEventType();
                        // Field values are gathered as their start tags arrive and are held until
                        // the enclosing Table element closes.
                        while (event != XmlPullParser.END_DOCUMENT) {

                            switch (event) {
                                case XmlPullParser.START_TAG:

                                    Code = parser.getName();
                                    if (Code.equals("StartDate") && tableNo == 1) {
                                        // nextText reads the element's text and leaves the parser
                                        // on its end tag, so the next() at the bottom of the loop
                                        // moves past that tag.
                                        StartDate = parser.nextText();

                                    } else if (Code.equals("StartTime") && tableNo == 1) {
                                        StartTime = parser.nextText();

                                    } else if (Code.equals("StaffName") && tableNo == 1) {
                                        // The staff name is stored with its prefix already added,
                                        // ready for the adapter to display.
                                        Name = "Host By " + parser.nextText();

                                    } else if (Code.equals("TopicBannerName") && tableNo == 1) {
                                        TopicName = parser.nextText();

                                    } else if (Code.equals("MeetingPKID") && tableNo == 1) {
                                        MeetingPkID = parser.nextText();

                                    } else if (Code.equals("MeetingDuration")) {
                                        Duration = parser.nextText();

                                    } else if (Code.equals("Status_") && tableNo == 1) {
                                        Status_ = parser.nextText();

                                    } else if (Code.equals("CreateTime") && tableNo == 1) {
                                        CreateTime = parser.nextText();

                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    Code = parser.getName();

                                    // Each closing Table produces one row: id, topic, host, date
                                    // and time joined by a space, duration, status and create
                                    // time, with the last three cells null. Resetting the fields
                                    // afterwards stops a value from this table carrying into the
                                    // next table when that table lacks the field.
                                    if (Code.equals("Table") && tableNo == 1) {
                                        productList.add(new Model(MeetingPkID, TopicName, Name, StartDate + " " + StartTime, Duration, Status_, CreateTime, null, null, null));
                                        MeetingPkID = "";
                                        TopicName = "";
                                        Name = "";
                                        StartDate = "";
                                        StartTime = "";
                                        Duration = "";
                                        Status_ = "";
                                        CreateTime = "";
                                    }
                                    break;

                            }
                            event = parser.next();
                        }
                        parser = null;
                        // An empty list gets one placeholder row whose date cell holds the
                        // message. Its status is empty, so the adapter hides the Join button for
                        // it.
                        if (productList.size() == 0) {
                            productList.add(new Model("", "", "", "No Records.", "", "", "", null, null, null));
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
            }

            // Runs after both branches, including after an error or a failed join.
            clreaAllObjects();

            super.onPostExecute(success);
        }

    }

    /**
     * Binds Model rows to the liveclasslist layout. Its productList is the same list object the
     * handler fills, so notifyDataSetChanged on this adapter shows the latest parse.
     */
    public class LiveClassAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<Model> productList;

        public LiveClassAdapter(Activity activity, ArrayList<Model> productList) {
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
            // The position doubles as the id, because rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            // A recycled view carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.liveclasslist, null);
                holder = new ViewHolder();

                holder.mlivebanner = (TextView) convertView.findViewById(R.id.tvliveclassbanner);
                holder.mStratDate = (TextView) convertView.findViewById(R.id.tvliveclassstartdate);
                holder.mCreated = (TextView) convertView.findViewById(R.id.tvliveclassCreatedDetails);
                holder.mJoinButton = (TextView) convertView.findViewById(R.id.tvliveclassJoinButton);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Model product = productList.get(position);
            holder.mlivebanner.setText(product.getCell2().toString());

            // Shows the date and time, with the duration added when there is one. For example, a
            // cell4 of "Mon 10:00" and a cell5 of "40" give "Mon 10:00 (40 Minutes) ". An empty
            // cell5, as in the No Records row, adds nothing.
            holder.mStratDate.setText(product.getCell4().toString() + (product.getCell5().toString().equals("") ? "" : " (" + product.getCell5().toString() + " Minutes) "));

            // Shows the host line with the status in brackets, for example "Host By A (progress)
            // ", or the host alone when the status is empty.
            holder.mCreated.setText(product.getCell3().toString() + (product.getCell6().toString().equals("") ? "" : " (" + product.getCell6().toString() + ") "));

            // Only a status of exactly "progress" shows Join. Every other row, including the
            // placeholder, sets it to GONE, which matters because a recycled view keeps the
            // previous row's visibility.
            if (product.getCell6().toString().equals("progress")) {

                // Copied into final locals so the listener keeps this row's values even after the
                // view is recycled for another row.
                final String meetingpk = product.getCell1().toString();
                final String createtime = product.getCell7().toString();
                holder.mJoinButton.setVisibility(View.VISIBLE);
                holder.mJoinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Set before execute, so the onPostExecute of this run takes the URL
                        // branch.
                        tableNo = 2;

                        new LiveClassHandler().execute("api/other/?Params=" + sh.getString("SchoolID", "") + "\u0152" + meetingpk + "\u0152" + createtime + "\u0152" + sh.getString("SessionID", "") + "\u0152" + sh.getString("LoginID", "") + "\u0152" + "3" + "\u0152" + sh.getString("ClassID", ""));

                    }
                });

            } else {
                holder.mJoinButton.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView mStratDate, mCreated, mlivebanner, mJoinButton;
        }
    }
}
