/*
 * Shows a list of notice-board entries for the user whose ids are kept in shared preferences.
 * onCreate binds an empty list to NoticeAdapter and starts NoticeBoardHandler. In the background,
 * the handler builds a query URL from the saved school, session and user ids and stores the
 * CallAPI response in result. Back on the UI thread, onPostExecute strips three characters from
 * each end of that text, pull-parses it as XML, turns each Table element into a Model row in the
 * shared list, and notifies the adapter. The adapter renders each row, toggles the message length
 * on tap and offers an attachment button that downloads and opens the file.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.DownloadManager;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NoticeBoard extends Common {


    /**
     * Preferences file holding the SchoolID, SessionID and UserID put into the request; a missing
     * key reads as an empty string.
     */
    SharedPreferences sh;
    /**
     * Response text from the background call: written in doInBackground, read in onPostExecute,
     * then set to null by clreaAllObjects.
     */
    StringBuilder result = new StringBuilder();
    /**
     * The adapter holds this same list object, so rows added here show once notifyDataSetChanged
     * is called.
     */
    private ArrayList<Model> productList;
    NoticeAdapter adapter = null;
    XmlPullParser parser;
    DownloadManager dm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_board);


        sh = getSharedPreferences("onmouseclick_UserInfo_app", Activity.MODE_PRIVATE);

        productList =
                new ArrayList<>();
        ListView lvNoticeList = (ListView) findViewById(R.id.lvNoticeList);
        adapter = new NoticeAdapter(this, productList);
        lvNoticeList.setAdapter(adapter);

        // The handler ignores its parameter; doInBackground builds its own query from preferences.
        new NoticeBoardHandler().execute("");

    }

    /**
     * Fetches and parses the notice list off the UI thread; onPreExecute and onPostExecute run on
     * the UI thread before and after doInBackground.
     */
    private class NoticeBoardHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // The whole key/value string, separators included, is URL-encoded as UTF-8 so it
                // travels as one Params query value; the fixed GetType, UserTypeid and
                // NoticeBoardNameID values are sent as they stand.
                String URL = Common.Url + "api/app/?Params=" + URLEncoder.encode("getnoticeboard~schoolid\u0152" + sh.getString("SchoolID", "")
                                + "~GetType\u0152-10~SessionID\u0152" + sh.getString("SessionID", "") + "~UserID\u0152"
                                + sh.getString("UserID", "") + "~UserTypeid\u01523" + "~NoticeBoardNameID\u01520"

                        , "utf-8");
                result = new CallAPI().Call(URL);
                return true;

            } catch (Exception e1) {

                // Any failure in encoding or in the call becomes false, which onPostExecute
                // reports with a toast instead of parsing.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NoticeBoard.this);
            // The same dialog is also stored in the activity-level progressDialog field.
            NoticeBoard.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so a repeated load replaces the rows instead of appending to them.
            productList.clear();
            String CreatedBy = "", CreatedDate = "", NoticeBoardName = "", SubjectTitle = "", AttachmentURL = "", ContentText = "";
            if (success) {
                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();

                    // Three characters are dropped from each end before parsing; for a
                    // 100-character response, characters 3 to 96 are parsed.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));

                    int eventType = parser.getEventType();
                    // Tracks which table block the parser is in (1 for Table, 2 for Table1, 3 for
                    // Table2); it keeps its value until another table start tag changes it.
                    int ParentTag = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String ParentName = null;
                        switch (eventType) {

                            case XmlPullParser.START_TAG:
                                ParentName = parser.getName();
                                if (ParentName.equals("Table")) {
                                    ParentTag = 1;
                                } else if (ParentName.equals("Table1")) {
                                    ParentTag = 2;
                                } else if (ParentName.equals("Table2")) {
                                    ParentTag = 3;
                                } else if (ParentName.equals("NoticeBoardName") && ParentTag == 1) {
                                    NoticeBoardName = parser.nextText();
                                } else if (ParentName.equals("SubjectTitle") && ParentTag == 1) {
                                    SubjectTitle = parser.nextText();
                                } else if (ParentName.equals("ContentText") && ParentTag == 1) {
                                    ContentText = parser.nextText();
                                } else if (ParentName.equals("CreatedBy") && ParentTag == 1) {
                                    CreatedBy = "Posted By " + parser.nextText();
                                } else if (ParentName.equals("CreatedDate") && ParentTag == 1) {
                                    // Only the first 20 characters of the date text are kept, with
                                    // " on " in front.
                                    CreatedDate = " on " + parser.nextText().substring(0, 20);
                                } else if (ParentName.equals("AttachmentURL")) {
                                    AttachmentURL = parser.nextText();
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                ParentName = parser.getName();
                                if (ParentName.equals("Table")) {

                                    // Each closing Table adds one row. Cell 4 joins creator and
                                    // date, so "Posted By A" plus " on " plus the date gives
                                    // "Posted By A on …". The fields are then reset so their
                                    // values don't carry into the next row.
                                    productList.add(new Model(NoticeBoardName, SubjectTitle, ContentText, CreatedBy + CreatedDate, AttachmentURL, null, null, null, null, null));
                                    CreatedBy = "";
                                    CreatedDate = "";
                                    NoticeBoardName = "";
                                    SubjectTitle = "";
                                    AttachmentURL = "";
                                    ContentText = "";

                                }

                                break;
                        }


                        eventType = parser.next();
                    }
                    parser = null;
                    if (productList.size() == 0) {
                        // An empty result still shows one placeholder row; its attachment cell is
                        // empty, so the adapter hides the download button.
                        productList.add(new Model("", "No Records.", "", "", "", null, null, null, null, null));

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
            // Runs on both the success and the failure path, releasing the parser and the response
            // text.
            clreaAllObjects();


            // Dismissed only after the list is updated or the error toast is raised.
            progressDialog.dismiss();

            super.onPostExecute(success);
        }
    }

    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void clreaAllObjects() {

        parser = null;
        // doInBackground assigns a fresh result before onPostExecute reads it, so nulling it here
        // does not affect a later load.
        result = null;
    }

    /**
     * Renders productList rows into list_row views and reuses recycled views through a ViewHolder
     * kept in each view's tag.
     */
    public class NoticeAdapter extends BaseAdapter {

        Activity activity;
        public ArrayList<Model> productList;


        public NoticeAdapter(Activity a, ArrayList<Model> list) {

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
            View row = convertView;
            ViewHolder holder = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                // Views are inflated and looked up only for new rows; recycled rows reuse the
                // holder stored with setTag.
                row = inflater.inflate(R.layout.list_row, null);

                holder = new ViewHolder();
                holder.mNoticeBoradeName = (TextView) row.findViewById(R.id.tvNoticeBoradeName);
                holder.mSubject = (TextView) row.findViewById(R.id.tvSubject);
                holder.mMessage = (TextView) row.findViewById(R.id.tvMessage);
                holder.mCreated = (TextView) row.findViewById(R.id.tvCreatedDetails);
                holder.ibDowanload = (ImageButton) row.findViewById(R.id.ibDownload);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            Model product = productList.get(position);

            holder.mNoticeBoradeName.setText(product.getCell1().toString());
            holder.mSubject.setText(product.getCell2().toString());


            final ViewHolder holderFinal = holder;

            holder.mMessage.setText(product.getCell3().toString());
            // setOnClickListener replaces any listener left from the row's previous use.
            holder.mMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // isCheck starts false, so the first tap collapses the message to 2 lines and
                    // later taps alternate between 20 and 2.
                    if (holderFinal.isCheck) {
                        holderFinal.mMessage.setMaxLines(20);
                        holderFinal.isCheck = false;
                    } else {
                        holderFinal.mMessage.setMaxLines(2);
                        holderFinal.isCheck = true;

                    }


                }
            });

            holder.mCreated.setText(product.getCell4().toString());
            // Hidden first because a recycled row may still show the button from an earlier item.
            holder.ibDowanload.setVisibility(View.GONE);
            // The button appears only when the attachment cell is longer than 10 characters; an
            // empty value, as in the placeholder row, keeps it hidden.
            if (product.getCell5().toString().length() > 10) {
                final String dwnld = product.getCell5().toString();
                holder.ibDowanload.setVisibility(View.VISIBLE);
                holder.ibDowanload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Starts the Download task for the file, then also opens its URL, built
                        // from Common.FileUrl and the attachment name, in a browser.
                        Download fdl = new Download(NoticeBoard.this, Common.FileUrl, dwnld);
                        fdl.execute("");

                        if (dwnld.length() > 5) {

                            String URL = Common.FileUrl + "/" + dwnld;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Targets the named browser package first; the catch below falls back
                            // to a system chooser.
                            i.setPackage("com.android.chrome");
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException ex) {
                                // Chrome browser presumably not installed so allow user to choose instead
                                i.setPackage(null);
                                startActivity(Intent.createChooser(i, "Select Browser"));
                            }
                        } else {
                            RaiseToast("Invalid File!!");
                        }

                    }
                });


            }

            return row;

        }

        /**
         * Per-row cache of view lookups, plus isCheck, which holds the row's message-collapse
         * state.
         */
        private class ViewHolder {
            TextView mNoticeBoradeName;
            TextView mSubject;
            TextView mMessage;
            ImageButton ibDowanload;
            TextView mCreated;
            boolean isCheck;


        }

    }


}
