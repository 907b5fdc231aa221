/*
 * Shows the signed-in user's issued books in a list and lets the user pick a month to reload it.
 * onCreate wires a shared list of Model rows to IssuedBookAdapter and starts IssuedBookHandler
 * with the stored school and user ids. It also builds a month dialog that the floating button
 * opens. IssuedBookHandler fetches the response in the background into the activity's result
 * field, then on the main thread parses it into the shared list and refreshes the adapter. Each
 * Apply starts a new handler, so every request reuses result and parser as activity state.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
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

public class IssuedBook extends Common {
    /**
     * Holds the activity itself so the anonymous listeners below can build dialogs without writing
     * IssuedBook.this.
     */
    private Context context = this;
    /**
     * The one list the adapter reads; onPostExecute clears and refills it in place, so the adapter
     * never needs a new reference.
     */
    private ArrayList<Model> attendList;
    /**
     * doInBackground fills this and onPostExecute reads it; clreaAllObjects sets it to null after
     * each run, and the next doInBackground assigns it again before it is read.
     */
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;
    /**
     * Set in onCreate, and onPostExecute calls notifyDataSetChanged on it after every request.
     */
    IssuedBookAdapter adapter = null;
    /**
     * Month labels come from the inherited MonthName array and are found again by their index; the
     * middle label's index is the value Apply sends as PageNo.
     */
    final String sMonthName[] = MonthName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issued_book);
        // The school and user ids sent with every request come from this private preferences file;
        // a missing key becomes an empty string.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        attendList = new ArrayList<Model>();
        ListView listView = (ListView) findViewById(R.id.lvIssuedBook);
        adapter = new IssuedBookAdapter(this, attendList);
        listView.setAdapter(adapter);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar months count from zero, so one is added: in March get returns 2 and month
        // becomes 3.
        Integer month = calendar.get(Calendar.MONTH) + 1;
        // The first load sends PageNo 0, while Apply sends the picked month's index. The request
        // is one string of name and value pairs set off by tildes, and doInBackground URL-encodes
        // it as a whole.
        new IssuedBookHandler().execute("getBookIssue~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~PageNo\u01520~IssueToTypeID\u0152" + sh.getString("UserID", ""));
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View dialogLayout = layoutInflaterAndroid.inflate(R.layout.attendance_search, null);
        AlertDialog.Builder customAlertDialogBuilder = new AlertDialog.Builder(context);
        customAlertDialogBuilder.setView(dialogLayout);
        customAlertDialogBuilder.setTitle("Select Month ");
        final android.widget.Button btnMonUp = (android.widget.Button) dialogLayout.findViewById(R.id.btnUp);
        final android.widget.Button btnMonDown = (android.widget.Button) dialogLayout.findViewById(R.id.btnDown);
        final android.widget.TextView textViewUp = (android.widget.TextView) dialogLayout.findViewById(R.id.txtUP);
        final android.widget.TextView textViewMid = (android.widget.TextView) dialogLayout.findViewById(R.id.txtMiddle);
        final android.widget.TextView textViewBottom = (android.widget.TextView) dialogLayout.findViewById(R.id.txtDown);
        // The three labels show the next index, the current one and the previous one, so with
        // month 3 they read indexes 4, 3 and 2.
        textViewUp.setText(sMonthName[month + 1]);
        textViewMid.setText(sMonthName[month]);
        textViewBottom.setText(sMonthName[month - 1]);
        btnMonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the middle label's position in the array; indexOf gives -1 for text not in
                // it, and then neither branch runs.
                int index = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                // Up moves all three labels one index lower; requiring an index above 1 keeps the
                // new middle at 1 or more, e.g. middle 3 becomes 2 and the labels read 3, 2, 1.
                if (index > 1 && index < 13) {
                    textViewUp.setText(sMonthName[index].toString());
                    textViewMid.setText(sMonthName[index - 1].toString());
                    textViewBottom.setText(sMonthName[index - 2].toString());
                }
            }
        });
        btnMonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                // Down moves the labels one index higher; requiring an index below 12 keeps the
                // new middle at 12 or less, e.g. middle 3 becomes 4 and the labels read 5, 4, 3.
                if (index > 0 && index < 12) {
                    textViewUp.setText(sMonthName[index + 2].toString());
                    textViewMid.setText(sMonthName[index + 1].toString());
                    textViewBottom.setText(sMonthName[index].toString());
                }
            }
        });

        customAlertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customAlertDialogBuilder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the month back from the middle label, so the request uses whatever the
                // arrows left there, e.g. 4 after one Down from March; this local shadows the
                // month in onCreate.
                Integer month = Arrays.asList(sMonthName).indexOf(String.valueOf(textViewMid.getText()));
                new IssuedBookHandler().execute("getBookIssue~schoolid\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10~PageNo\u0152" + month.toString() + "~IssueToTypeID\u0152" + sh.getString("UserID", ""));
            }
        });
        // The dialog is built once and reused, so its labels keep the last chosen month between
        // openings.
        final AlertDialog customAlertDialog = customAlertDialogBuilder.create();
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show();
            }
        });
    }

    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops the parser and the response so neither outlives a run; it must run only after
     * onPostExecute has finished reading result.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    /**
     * The adapter shares the activity's attendList instance rather than a copy. The handler edits
     * that list on the main thread and then calls notifyDataSetChanged on every path.
     */
    public class IssuedBookAdapter extends BaseAdapter {
        public ArrayList<Model> attendList;
        Activity activity;

        public IssuedBookAdapter(Activity activity, ArrayList<Model> attendances) {
            this.activity = activity;
            this.attendList = attendances;

        }

        @Override
        public int getCount() {
            return attendList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return attendList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Uses the row's position as its id.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            // A row view is inflated only when none is recycled; its child views are looked up
            // once and kept in the ViewHolder set as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.issedbook_list, null);
                holder = new ViewHolder();
                holder.mTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.mIssuedDate = (TextView) convertView.findViewById(R.id.tvIssedDate);
                holder.mReceivedDate = (TextView) convertView.findViewById(R.id.tvReceivedDate);
                holder.mFine = (TextView) convertView.findViewById(R.id.tvFineAmount);
                holder.mDescription = (TextView) convertView.findViewById(R.id.tvDescription);
                holder.tr1 = (TableRow) convertView.findViewById(R.id.tablerow1);
                holder.tr2 = (TableRow) convertView.findViewById(R.id.tablerow2);
                holder.tr3 = (TableRow) convertView.findViewById(R.id.tablerow3);
                holder.tr4 = (TableRow) convertView.findViewById(R.id.tablerow4);
                holder.tr5 = (TableRow) convertView.findViewById(R.id.tablerow5);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model Me = attendList.get(position);
            // Each of the five cells drives one table row: an empty cell hides its row, and the
            // else branch makes it visible again in case the view came from a row that had hidden
            // it.
            if (Me.getCell1().toString() == "") {
                holder.tr1.setVisibility(View.GONE);
            } else {
                holder.tr1.setVisibility(View.VISIBLE);
                holder.mTitle.setText(Me.getCell1().toString());
            }
            if (Me.getCell2().toString() == "") {
                holder.tr2.setVisibility(View.GONE);
            } else {
                holder.tr2.setVisibility(View.VISIBLE);
                holder.mIssuedDate.setText(Me.getCell2().toString());
            }
            if (Me.getCell3().toString() == "") {
                holder.tr3.setVisibility(View.GONE);
            } else {
                holder.tr3.setVisibility(View.VISIBLE);
                holder.mReceivedDate.setText(Me.getCell3().toString());
            }
            if (Me.getCell4().toString() == "") {
                holder.tr4.setVisibility(View.GONE);
            } else {
                holder.tr4.setVisibility(View.VISIBLE);
                holder.mFine.setText(Me.getCell4().toString());
            }
            // The empty-result placeholder puts its text only in the fifth cell, which this row
            // shows as the description.
            if (Me.getCell5().toString() == "") {
                holder.tr5.setVisibility(View.GONE);
            } else {
                holder.tr5.setVisibility(View.VISIBLE);
                holder.mDescription.setText(Me.getCell5().toString());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView mTitle;
            TextView mIssuedDate;
            TextView mReceivedDate;
            TextView mFine;
            TextView mDescription;
            TableRow tr1;
            TableRow tr2;
            TableRow tr3;
            TableRow tr4;
            TableRow tr5;
        }
    }

    XmlPullParser parser;

    /**
     * Runs one request per execute call: onPreExecute shows a blocking dialog, doInBackground
     * makes the call off the main thread, and onPostExecute turns the response into rows. A task
     * instance can run only once, so each request creates a new handler.
     */
    private class IssuedBookHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            boolean fail = false;
            try {
                String URL = null;
                // Url comes from the inherited Common class; the whole parameter string is encoded
                // as one query value.
                URL = Url+"api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                // Any exception from encoding or from the call makes the task return false, and
                // onPostExecute then shows a toast instead of parsing.
                result = new CallAPI().Call(URL);
            } catch (Exception e) {
                return fail;
            }
            return true;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is also stored in the activity's progressDialog field, but this task
            // dismisses its own reference at the end.
            progressDialog = new ProgressDialog(IssuedBook.this);
            IssuedBook.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so back does not close it; only onPostExecute does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first on every path, so a failed request leaves an empty list rather than
            // the previous month's books.
            attendList.clear();
            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // the response is wrapped in three characters on each side
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3)));
                    int eventType = parser.getEventType();
                    String TitleBook = "",IssuedDate = "" ,ReceivedDate = "", FineAmount = "", Description = "";
                    // Turns true at the first Table tag and is never reset, so field tags are
                    // taken only once a Table has opened.
                    boolean TableValue = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    TableValue = true;
                                } else if (name.equals("TitleBook") && TableValue) {
                                    // nextText returns the element's text and moves the parser to
                                    // its end tag.
                                    TitleBook = parser.nextText();
                                } else if (name.equals("IssuedDate") && TableValue) {
                                    IssuedDate = parser.nextText();
                                } else if (name.equals("ReceivedDate") && TableValue) {
                                    ReceivedDate = parser.nextText();
                                } else if (name.equals("FineAmount") && TableValue) {
                                    FineAmount = parser.nextText();
                                } else if (name.equals("Description") && TableValue) {
                                    Description = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // Each closing Table becomes one Model with the five fields in
                                    // cells one to five and null in the rest; e.g. a Table holding
                                    // only TitleBook gives a row whose other four cells are empty
                                    // strings. The fields are then reset so no value carries into
                                    // the next record.
                                    attendList.add(new Model(TitleBook, IssuedDate, ReceivedDate,FineAmount,Description,null,null,null,null,null));
                                    TitleBook = "";
                                    IssuedDate = "" ;
                                    ReceivedDate = "";
                                    FineAmount = "";
                                    Description = "";

                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // When nothing was parsed, one placeholder row is added so the list shows a
                    // message instead of staying blank.
                    if (attendList.size() == 0) {
                        attendList.add(new Model("", "", "","","No Recrods.",null,null,null,null,null));
                    }
                } catch (Exception ex) {
                    // After a parse error, any rows added before it stay in the list.
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // The list was cleared above, so the adapter is told on every path.
            adapter.notifyDataSetChanged();
            // Runs after notifyDataSetChanged, since the adapter reads only attendList and not
            // result.
            clreaAllObjects();
            // Dismissed on every path, failures included.
            progressDialog.dismiss();
            super.onPostExecute(success);
        }

    }
}
