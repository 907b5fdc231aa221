/*
 * Shows the user's notifications in a list and resets the stored notification counter. onCreate
 * clears the redirect flag, sets NotifyCount to "0" and binds an empty list to
 * NotificationCenterAdapter. It then builds the query from the saved school, session and user ids
 * and hands it to NotificationCenterHandler. The handler fetches the response in the background.
 * On the UI thread it strips three characters from each end, pull-parses the text as XML and adds
 * one Model per Table element to the shared list before notifying the adapter.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Notification extends Common {


    /**
     * Preferences holding the ids sent in the query and the notification flags that are reset when
     * this screen opens.
     */
    SharedPreferences sh;
    StringBuilder result = new StringBuilder();
    private ArrayList<Model> productList;
    NotificationCenterAdapter adapter = null;
    XmlPullParser parser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Activity.MODE_PRIVATE);
        // commit writes synchronously, so the flag and the count are stored before the list loads.
        SharedPreferences.Editor editor = sh.edit();
        editor.putBoolean("isRedirectToNotification", false);
        editor.putString("NotifyCount", "0");
        editor.commit();

        productList = new ArrayList<>();
        ListView lvNotificationList = (ListView) findViewById(R.id.lv_NotificationLIST);
        adapter = new NotificationCenterAdapter(this, productList);
        lvNotificationList.setAdapter(adapter);
        // The query is built here on the UI thread and passed in as the task's single parameter; a
        // missing preference key gives an empty value.
        String params = "gtNotification~schoolid\u0152" + sh.getString("SchoolID", "")
                + "~GetType\u0152-10~SessionID\u0152"
                + sh.getString("SessionID", "") + "~StudentID\u0152"
                + sh.getString("UserID", "");

        new NotificationCenterHandler().execute(params);

    }

    private class NotificationCenterHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String URL = null;
                // Only params[0] is used; it is URL-encoded as UTF-8 so the separators travel
                // inside one Params value.
                URL = Common.Url + "api/app/?Params=" + URLEncoder.encode(params[0], "utf-8");
                result = new CallAPI().Call(URL);
                return true;

            } catch (Exception e1) {

                // Any failure becomes false, so onPostExecute shows a toast and skips parsing.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Notification.this);
            // Also stored in the activity-level progressDialog field.
            Notification.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so each load replaces the earlier rows.
            productList.clear();
            String CreateDate = "", Title = "", Message = "";
            if (success) {
                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();

                    // Three characters are dropped from each end before parsing; a 50-character
                    // response parses characters 3 to 46.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));

                    int eventType = parser.getEventType();
                    // Set to 1 at the first Table start tag and never reset, so fields are
                    // captured only from that point on.
                    int ParentTag = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String ParentName = null;
                        switch (eventType) {

                            case XmlPullParser.START_TAG:
                                ParentName = parser.getName();
                                if (ParentName.equals("Table")) {
                                    ParentTag = 1;
                                } else if (ParentName.equals("Title") && ParentTag == 1) {
                                    Title = parser.nextText();
                                } else if (ParentName.equals("Message") && ParentTag == 1) {
                                    Message = parser.nextText();
                                } else if (ParentName.equals("CreateDate") && ParentTag == 1) {
                                    CreateDate = parser.nextText();

                                }

                                break;
                            case XmlPullParser.END_TAG:
                                ParentName = parser.getName();
                                if (ParentName.equals("Table")) {
                                    // Each closing Table adds one row with title, message and date
                                    // in cells 1 to 3. The fields are then reset, so a tag missing
                                    // from the next row reads as empty instead of repeating the
                                    // old value.
                                    productList.add(new Model(Title, Message, CreateDate, null, null, null, null, null, null, null));
                                    Title = "";
                                    Message = "";
                                    CreateDate = "";
                                }

                                break;
                        }


                        eventType = parser.next();
                    }
                    parser = null;
                    if (productList.size() == 0) {
                        // Placeholder row when nothing was parsed; its null cells are never read
                        // because the adapter uses only cells 1 to 3.
                        productList.add(new Model("", "No Records.", "", null, null, null, null, null, null, null));

                    }
                    adapter.notifyDataSetChanged();


                } catch (Exception e1) {
                    // Rows added before the error are in the list too, so the adapter is told.
                    adapter.notifyDataSetChanged();
                    RaiseToast("Enter valid details?");


                }
            } else {
                RaiseToast("Enter valid details?");

            }
            // Runs on every path, dropping the parser and the response text; the next
            // doInBackground assigns result afresh.
            clreaAllObjects();


            // Dismissed only after the list and any toast are handled.
            progressDialog.dismiss();

            super.onPostExecute(success);
        }
    }

    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void clreaAllObjects() {

        parser = null;
        result = null;
    }

    /**
     * Shows title, message and date in the shared list_row layout and reuses recycled views
     * through a ViewHolder stored in the tag.
     */
    public class NotificationCenterAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<Model> productList;


        public NotificationCenterAdapter(Activity a, ArrayList<Model> list) {

            this.activity = a;
            this.productList = list;

        }

        public int getCount() {
            return productList.size();
        }

        public Object getItem(int location) {
            return productList.get(location);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            ViewHolder holder;


            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                row = inflater.inflate(R.layout.list_row, null);
                holder = new ViewHolder();
                holder.mNoticeBoradeName = (TextView) row.findViewById(R.id.tvNoticeBoradeName);
                holder.mSubject = (TextView) row.findViewById(R.id.tvSubject);
                holder.mMessage = (TextView) row.findViewById(R.id.tvMessage);
                holder.tvCreatedDetails = (TextView) row.findViewById(R.id.tvCreatedDetails);

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            Model product = productList.get(position);

            holder.mNoticeBoradeName.setText(product.getCell1().toString());
            holder.mSubject.setText(product.getCell2().toString());
            holder.tvCreatedDetails.setText(product.getCell3().toString());
            // The message view of list_row is hidden and the third cell goes into the
            // created-details view, which is made visible again for each row.
            holder.mMessage.setVisibility(View.GONE);
            holder.tvCreatedDetails.setVisibility(View.VISIBLE);

            return row;

        }

        private class ViewHolder {
            TextView mNoticeBoradeName;
            TextView mSubject;
            TextView mMessage;
            TextView tvCreatedDetails;
            boolean isCheck;


        }

    }


}
