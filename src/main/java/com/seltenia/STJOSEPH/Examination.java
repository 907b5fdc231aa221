/*
 * Lists exam terms and opens a report card for each one. onCreate binds ExaminationAdapter to an
 * empty list and starts ExaminationHandler. The handler fetches the response off the UI thread,
 * then parses its Table elements into Model rows that hold a term ID and a term name. Each row
 * with a non-empty term ID gets a download button that hands a report-card address to whatever app
 * handles ACTION_VIEW. That address is built from stored preference values and the row's term ID.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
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

public class Examination  extends Common {
    /**
     * Written by doInBackground and read by onPostExecute. clreaAllObjects nulls it after every
     * load.
     */
    StringBuilder result = new StringBuilder();
    ExaminationAdapter adapter = null;
    SharedPreferences sh;
    /**
     * The adapter holds this same instance, so rows added during parsing appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Model> productList;
    XmlPullParser parser;
    DownloadManager dm=null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        productList = new ArrayList<>();
        ListView lv = (ListView) findViewById(R.id.lvExaminationList);
        adapter = new ExaminationAdapter(this, productList);
        lv.setAdapter(adapter);
        // The list is loaded once per onCreate, and the empty-string argument is not read.
        new ExaminationHandler().execute("");
    }

    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    private class ExaminationHandler extends AsyncTask<String, Void, Boolean> {
        /**
         * The task keeps its own reference and also copies it to the activity in onPreExecute.
         * onPostExecute dismisses the task's own copy.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                String API = Common.Url + "api/app/?Params=";

                // Uses the same name/value pairs as other requests: U+0152 between name and value,
                // '~' between pairs, operation name first. Here schoolid is fixed at "1" and the
                // ClassID preference is sent under the PageSize name.
                String Params1 = "getdesign" + "~" +
                        "schoolid" +  "\u0152" + "1" + "~" +
                        "PageSize" +  "\u0152" + sh.getString("ClassID", "") + "~" +
                        "SessionID" +  "\u0152" + sh.getString("SessionID", "") + "~" +
                        "GetType" +  "\u0152" + "-10";

                // Encoded as one UTF-8 query value, so Œ becomes %C5%92 and '~' becomes %7E.
                String Params = URLEncoder.encode(Params1, "utf-8");
                String fullUrl = API + Params;

                // Any exception returns false, which makes onPostExecute show the toast without
                // parsing.
                result = new CallAPI().Call(fullUrl);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Examination.this);
            Examination.this.progressDialog = progressDialog;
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
                    // Three characters are dropped from each end; a 50-character response is
                    // parsed from index 3 up to 47. Anything shorter than six characters throws
                    // into the catch below.
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    String TermID = "", TermName = "";

                    int event = parser.getEventType();
                    // isTable turns true at the first Table tag and stays true for the rest of the
                    // parse.
                    boolean isTable = false;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table")) {
                                    isTable = true;
                                } else if (name.equals("TermID") && isTable)
                                {
                                    // nextText moves the parser to the matching end tag, so the
                                    // END_TAG case only ever acts on Table.
                                    TermID = parser.nextText();
                                }
                                else if (name.equals("TermName"))
                                {
                                    TermName = parser.nextText();
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table") && isTable)
                                {
                                    // Only the first two cells are filled. getView reads cell 1 as
                                    // the term ID and cell 2 as the label.
                                    productList.add(new Model(TermID, TermName, null,null,null,null,null,null,null,null));
                                    TermID = "";
                                    TermName = "";
                                }
                                break;
                        }
                        event = parser.next();
                    }
                    parser = null;

                    // The placeholder has an empty term ID, so getView hides its download button.
                    if (productList.size() == 0)
                        productList.add(new Model("", "No Records.", null,null,null,null,null,null,null,null));

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Rows added before the error are in the list too, so the adapter is told.
                    adapter.notifyDataSetChanged();
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?"); // error
            }
            // Runs after either outcome, leaving result null.
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(success);
        }
    }

    public class ExaminationAdapter extends BaseAdapter {

        public ArrayList<Model> productList;
        Activity activity;

        public ExaminationAdapter(Activity activity, ArrayList<Model> productList) {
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
            // Views are inflated only when none is recycled; the holder is kept in the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.examination_list, null);
                holder = new ViewHolder();
                holder.mTermName = (TextView) convertView.findViewById(R.id.tvTermName);
                holder.ibDowanload=(ImageButton)convertView.findViewById(R.id.ibDownload);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Model item2 = productList.get(position);
            holder.mTermName.setText(item2.getCell2().toString());

            final String TermID = item2.getCell1().toString();
            // An empty term ID marks the placeholder row or a Table without TermID. The button is
            // hidden so no report request is built with an empty term.
            if(TermID.equals(""))
            {
                holder.ibDowanload.setVisibility(View.GONE);
            }
            else
            {
                // Made visible explicitly because a recycled view may have been hidden for the
                // placeholder row.
                holder.ibDowanload.setVisibility(View.VISIBLE);
                holder.ibDowanload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view2) {

                        // Unlike the list request, this address is not URL-encoded, and Uri.parse
                        // keeps the '~' and Œ characters as given. SchoolID, SessionID, UserID and
                        // LoginID are read from preferences when the button is clicked, not when
                        // the row is bound.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.Url + "file/StudentReportPartialView/?Params=" + "reportcard" + "~" + "Schoolid" + "\u0152" + sh.getString("SchoolID", "") +  "~" + "SessionID" + "\u0152" + sh.getString("SessionID", "") + "~" + "StudentID"+ "\u0152" + sh.getString("UserID", "") + "~" + "termid"+ "\u0152" + TermID+ "~" + "UserID"+ "\u0152" +sh.getString("LoginID", "")));
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            TextView mTermName;
            ImageButton ibDowanload;
        }
    }
}
