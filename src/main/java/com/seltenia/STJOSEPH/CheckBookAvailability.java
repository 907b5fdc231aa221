/*
 * Shows a school's book stock as a list that can be narrowed by book name, and looks up when an
 * issued book comes back. onCreate starts a first fetch with an empty name, and the floating
 * button's dialog sends the same query with the typed name. CheckBookAvailabilityHandler stores
 * the raw reply in the shared result field, turns each Table element into a Model in attendList
 * and refreshes the adapter. Tapping a row's next-availability text makes ShowPopup run
 * DetailsHandler, which adds one table row per Table element to the open popup. Both tasks use
 * result and parser, and both reset them through clreaAllObjects.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckBookAvailability extends Common {
    /**
     * The activity itself, used to inflate layouts, build dialogs and create the table views that
     * DetailsHandler adds.
     */
    private Context context = this;
    SharedPreferences sh;
    XmlPullParser parser;
    /**
     * The adapter holds this same list object, so clearing and refilling it in onPostExecute
     * changes what the ListView shows once notifyDataSetChanged is called.
     */
    private ArrayList<Model> attendList;
    /**
     * Raw reply of the latest API call; either task's doInBackground writes it, onPostExecute
     * reads it, and clreaAllObjects then sets it to null, so it only holds data between those two
     * steps.
     */
    StringBuilder result = new StringBuilder();
    CheckBookAvailabilityAdapter adapter = null;
    /**
     * Table inside the popup that ShowPopup opened most recently; DetailsHandler adds rows to
     * whichever popup that is when its reply arrives.
     */
    TableLayout tbDetails = null;
    /**
     * Built once in onCreate and shown again on each button tap, so the typed name stays in the
     * field between searches.
     */
    AlertDialog customAlertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_book_availability);

        // If SchoolID is missing from these preferences, the empty default goes into the query as
        // is.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        attendList = new ArrayList<Model>();
        ListView listview = (ListView) findViewById(R.id.lvBookAvailable);
        adapter=new CheckBookAvailabilityAdapter(CheckBookAvailability.this,attendList);
        listview.setAdapter(adapter);

        CheckBookAvailabilityHandler myTask = new CheckBookAvailabilityHandler();
        // Key and value pairs are joined by '~', with (char) 338 between each key and its value;
        // this first load leaves BookName empty, while Apply fills it with the typed text.
        myTask.execute("getBook~schoolid" + (char) 338 + sh.getString("SchoolID", "")
                + "~GetType" + (char) 338 + -10
                + "~BookName" + (char) 338);

        // The search dialog is built here but is only shown when the floating button is tapped.
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.search_by_name, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Search By Book Name ");

        final TextView  txtName = (TextView) promptsView.findViewById(R.id.txtName);
        txtName.setHint("Please Enter Book Name");

        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text goes in unchanged; an empty field sends the same query as the first
                // load.
                String bookname = txtName.getText().toString();
                // A new task is needed each time because an AsyncTask instance can be executed
                // only once.
                CheckBookAvailabilityHandler myTask = new CheckBookAvailabilityHandler();
                myTask.execute("getBook~schoolid" + (char) 338 + sh.getString("SchoolID", "")
                        + "~GetType" + (char) 338 + -10
                        + "~BookName" + (char) 338 + bookname);
            }
        });
        customAlertDialog = alertDialogBuilder.create();
        // show alert
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show() ;
            }
        });
    }
    /**
     * Fetches the book list on a background thread, then rebuilds attendList from the XML reply on
     * the UI thread.
     */
    private class CheckBookAvailabilityHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The whole params string is URL-encoded as UTF-8 and sent as the single Params
                // value, so the separators and the typed name arrive escaped.
                String encodedQuery = Url + "api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                CallAPI conn = new CallAPI();
                // Any exception while building or making the call returns false, which
                // onPostExecute turns into a toast; the list is cleared in either case.
                result = conn.Call(encodedQuery);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also stored in the activity's field so Common.onDestroy can reach it.
            progressDialog = new ProgressDialog(CheckBookAvailability.this);
            CheckBookAvailability.this.progressDialog = progressDialog;
            // The user cannot cancel while the list loads; DetailsHandler does not set this, so
            // its dialog keeps the default and can be cancelled.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the success check, so a failed call leaves an empty list rather than
            // stale rows.
            attendList.clear();
            // Values are gathered across tags and turned into a Model at each closing Table tag,
            // then reset, so a field missing from one Table becomes "" instead of repeating the
            // previous book's value.
            String BookID = "", BookName = "", TotalBooks = "", Issued = "", Available = "";
            if (result.booleanValue()) {
                try {
                    XmlPullParserFactory factory;
                    int eventType;
                    String TagName = "";
                    // Once a Table has opened this stays true, so field tags are only read from
                    // that point on; matching tags before the first Table are ignored.
                    Boolean TableTag = false;
                    factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are cut from each end of the reply before parsing; a reply
                    // shorter than six characters makes substring throw, which ends in the catch
                    // and its toast.
                    parser.setInput(new StringReader(CheckBookAvailability.this.result.toString()
                            .substring(3, CheckBookAvailability.this.result.toString().length() - 3)));
                    for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                            .next()) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                TagName = parser.getName();
                                if (TagName.equals("Table")) {
                                    TableTag = true;
                                } else if (TagName.equals("BookID") && TableTag == true) {
                                    // nextText returns the element's text and moves the parser to
                                    // its end tag.
                                    BookID = parser.nextText();
                                } else if (TagName.equals("BookName") && TableTag == true) {
                                    BookName = parser.nextText();
                                } else if (TagName.equals("TotalBooks") && TableTag == true) {
                                    TotalBooks = parser.nextText();
                                } else if (TagName.equals("Issued") && TableTag == true) {
                                    Issued = parser.nextText();
                                } else if (TagName.equals("Available") && TableTag == true) {
                                    Available = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("Table")) {
                                    // Only the first five cells are filled, and the adapter reads
                                    // only cells 1 to 5.
                                    attendList.add(new Model(BookID, BookName, TotalBooks, Issued, Available, null, null, null, null, null));
                                    BookID = "";
                                    BookName = "";
                                    TotalBooks = "";
                                    Issued = "";
                                    Available = "";
                                }
                                break;
                            case XmlPullParser.END_DOCUMENT:
                                break;
                        }
                    }
                    parser = null;
                    // With no Table in the reply, one placeholder row is added with text only in
                    // cell 2; the adapter then hides the counts and next-availability rows because
                    // cells 3 and 4 are empty.
                    if (attendList.size() == 0) {
                        attendList.add(new Model("", "No Recrods.", "","","","", null, null, null, null));
                    }
                } catch (Exception ex) {
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // The list was cleared above, so the adapter is told on every path.
            adapter.notifyDataSetChanged();
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    /**
     * Binds one row per Model: the title, the stock counts, and a next-availability link that only
     * appears while some copies are issued.
     */
    public class CheckBookAvailabilityAdapter extends BaseAdapter {

        Activity activity;

        /**
         * The same list object the activity fills, since only the reference is assigned.
         */
        public ArrayList<Model> attendList;

        public CheckBookAvailabilityAdapter(
                Activity activity,
                ArrayList<Model> list) {
            super();

            this.activity = activity;
            this.attendList = list;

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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();

            // Child views are looked up once per inflated row and cached in a ViewHolder on the
            // view's tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.book_availability_list, null);
                holder = new ViewHolder();
                holder.mTitle = (TextView) convertView
                        .findViewById(R.id.tvTitle);
                holder.mTotal = (TextView) convertView
                        .findViewById(R.id.tvTotalBook);
                holder.mIssued = (TextView) convertView
                        .findViewById(R.id.tvIssued);
                holder.mAvailable = (TextView) convertView
                        .findViewById(R.id.tvAvailable);
                holder.mNextAvailability = (TextView) convertView
                        .findViewById(R.id.tvNextAvailability);

                holder.tr1 = (TableRow) convertView
                        .findViewById(R.id.tablerow1);
                holder.tr2 = (TableRow) convertView
                        .findViewById(R.id.tablerow2);
                holder.tr3 = (TableRow) convertView
                        .findViewById(R.id.tablerow3);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each of the three rows is shown or hidden for every item, because a recycled view
            // keeps the visibility set for its previous item.
            Model model = attendList.get(position);
            if (model.getCell2().toString() == "") {
                holder.tr1.setVisibility(View.GONE);
            } else {
                holder.tr1.setVisibility(View.VISIBLE);
                holder.mTitle.setText(model.getCell2().toString());
            }
            // Cell 3 decides the whole counts row, and cells 4 and 5 appear with it; cells "10",
            // "4", "6" give Total Books : 10, Issued : 4, Available : 6.
            if (model.getCell3().toString() == "") {
                holder.tr2.setVisibility(View.GONE);
            } else {
                holder.tr2.setVisibility(View.VISIBLE);
                holder.mTotal.setText("Total Books : " + model.getCell3().toString());
                holder.mIssued.setText("Issued : " + model.getCell4().toString());
                holder.mAvailable.setText("Available : " + model.getCell5().toString());
            }

            // The next-availability row needs a non-empty issued count that parses to a value
            // other than zero; Issued "0" hides it, and "4" shows it.
            if (model.getCell4().toString() != "") {
                if (Integer.parseInt(model.getCell4().toString()) == 0) {
                    holder.tr3.setVisibility(View.GONE);

                } else {
                    holder.tr3.setVisibility(View.VISIBLE);
                    final String bookid = model.getCell1().toString();
                    // A new listener on every bind replaces the one left from the view's previous
                    // item, so a tap always asks about this row's book.
                    holder.mNextAvailability.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The query is encoded here, so DetailsHandler passes it to
                                // CallAPI as given, unlike the list task, which encodes its own
                                // parameter.
                                String encodedQuery = Url + "api/app/?Params=" +  URLEncoder.encode("getBook~bookID" + (char) 338 + bookid
                                        + "~GetType" + (char) 338 + 3 , "utf-8");
                                ShowPopup("Next Availability",encodedQuery);
                            } catch (UnsupportedEncodingException ex) {
                            }
                        }
                    });
                }
            } else {
                holder.tr3.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Cached per row view through setTag and getTag.
         */
        private class ViewHolder {
            TextView mTitle;
            TextView mTotal;
            TextView mIssued;
            TextView mAvailable;
            TextView mNextAvailability;
            TableRow tr1, tr2, tr3;
        }
    }

    /**
     * Shows the popup with an empty table first, then starts DetailsHandler, which fills the table
     * when the reply arrives.
     */
    private void ShowPopup(String title,String url) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.fee_head_show , null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(title);

        // Kept in a field because DetailsHandler runs later and must find this table; opening
        // another popup before the reply arrives points it at the new one.
        tbDetails =(TableLayout) promptsView.findViewById(R.id.tbDetails);
        alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = alertDialogBuilder.create();
        ad.show();
        DetailsHandler myTask = new DetailsHandler();
        myTask.execute(url);
    }

    /**
     * Fetches the next-availability rows for one book and adds them to the popup's table.
     */
    private class DetailsHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                CallAPI conn = new CallAPI();
                // Writes the same result field the list task uses.
                result = conn.Call(params[0]);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CheckBookAvailability.this);
            CheckBookAvailability.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // These values are not reset after each row, so a Table that lacks ReceiveDate or qty
            // repeats the previous row's value.
            String   receiveday = "" , quantity = "";
            if (result.booleanValue()) {
                try {
                    XmlPullParserFactory factory;
                    int eventType;
                    String TagName="";
                    Boolean TableTag= false;
                    factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(new StringReader(CheckBookAvailability.this.result.toString()
                            .substring(3,CheckBookAvailability.this.result.toString().length()-3)));

                    for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                            .next()) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                TagName = parser.getName();
                                if (TagName.equals("Table"))
                                    TableTag =true;
                                else if (TagName.equals("ReceiveDate")
                                        && TableTag == true)
                                    receiveday = parser.nextText();
                                else if (TagName.equals("qty")
                                        && TableTag == true)
                                    quantity = parser.nextText();
                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("Table")) {
                                    // Each Table becomes a two-cell row, date first and quantity
                                    // second.
                                    TableRow tr = new TableRow(context);
                                    TextView tvReceiveDate = new TextView(context);
                                    tvReceiveDate.setText(receiveday);
                                    tvReceiveDate.setBackgroundResource(R.drawable.table_layout);
                                    tr.addView(tvReceiveDate);
                                    TextView tvQuantity = new TextView(context);
                                    tvQuantity.setBackgroundResource(R.drawable.table_layout);
                                    tvQuantity.setText(quantity);
                                    tvQuantity.setWidth(200);
                                    tr.addView(tvQuantity);
                                    tr.setPadding(20, 5, 5, 10);
                                    // If no Table is parsed, the popup stays empty and shows no
                                    // message.
                                    tbDetails.addView(tr);
                                }
                                break;
                            case XmlPullParser.END_DOCUMENT:
                                break;
                        }
                    }
                    parser = null;
                } catch (Exception ex) {
                    // Rows added before a parse error stay in the popup.
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    private void RaiseToast(String Msg) {
        Toast.makeText(getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
    }
}
