/*
 * Shows a student's fee payment history as a list and, on request, a popup with one payment's
 * breakdown. onCreate binds a list view to an adapter over productList and starts
 * FeeHistoryHandler. That task calls the API off the main thread, parses the XML reply into Model
 * rows and refreshes the adapter. Tapping a row's fee head or fee month view opens ShowPopup,
 * whose FeeDetailsHandler fetches a second reply and adds one table row per Table element to the
 * popup. Both tasks write the shared result and parser fields, and each clears them through
 * clreaAllObjects after parsing.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class FeeHistory extends Common {

    /**
     * Holds the activity itself, so inner classes and listeners can build views and dialogs
     * without qualifying FeeHistory.this.
     */
    private final Context context = this;
    /**
     * Raw API reply, written by a task's doInBackground and read in its onPostExecute.
     * clreaAllObjects sets it to null, so it only holds a reply between those two steps.
     */
    StringBuilder result = new StringBuilder();

    FeeHistoryAdapter adapter = null;
    DownloadManager dm = null;

    SharedPreferences sh;
    /**
     * Table inside the most recently opened popup, where FeeDetailsHandler adds its rows. Opening
     * a second popup before the first finishes loading sends those rows into the newer table.
     */
    TableLayout tbDetails = null;
    XmlPullParser parser;


    AlertDialog customAlertDialog = null;

    /**
     * Backing list for the adapter. The same instance is passed to FeeHistoryAdapter, so rows
     * added here appear after notifyDataSetChanged.
     */
    private ArrayList<Model> productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_history);


        // SchoolID, SessionID and UserID are read from these preferences when the history request
        // is built, with empty strings when a key is absent.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        productList = new ArrayList<Model>();
        ListView lvFeeHistoryList = (ListView) findViewById(R.id.lvFeeHistoryList);

        adapter = new FeeHistoryAdapter(this, productList);
        lvFeeHistoryList.setAdapter(adapter);

        // Loads the history once per creation. The list stays empty until the task's onPostExecute
        // fills it.
        FeeHistoryHandler obj = new FeeHistoryHandler();
        obj.execute("");

    }

    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops the parsed reply and the parser after each task. The next doInBackground assigns
     * result again before anything reads it.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    private void ShowPopup(String title, String ApiUrlPOS) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View alertDialogView = factory.inflate(R.layout.fee_head_show, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(alertDialogView);
        alertDialog.setTitle(title);

        // Captured before the task starts, so onPostExecute can append rows to this dialog's
        // table.
        tbDetails = (TableLayout) alertDialogView.findViewById(R.id.tbDetails);

        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        // The dialog is shown empty first. Its rows appear when FeeDetailsHandler finishes, and
        // the task's progress dialog blocks input until then.
        alertDialog.create().show();
        FeeDetailsHandler obj = new FeeDetailsHandler();
        obj.execute(ApiUrlPOS);
    }

    /**
     * Fetches one payment's breakdown from the given URL and renders it into tbDetails as rows
     * holding a name and an optional amount.
     */
    private class FeeDetailsHandler extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                CallAPI objCallAPI = new CallAPI();

                // Any failure, including a network error, becomes false, so onPostExecute shows
                // the toast instead of parsing.
                result = objCallAPI.Call(params[0]);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FeeHistory.this);
            // Also stored on the activity's inherited progressDialog field, so the activity holds
            // the dialog of whichever task started last.
            FeeHistory.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so the user waits until onPostExecute dismisses it, which happens on
            // both the success and failure paths.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {


            if (result == true) {
                try {
                    String FeeHeadNameName = "", FeeHeadAmount = "";
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    // If the reply is shorter than six characters, substring throws and the catch
                    // shows the toast. For a 20-character reply, the characters from index 3 up to
                    // 16 are parsed.
                    parser = factory.newPullParser();
                    // The response wraps the XML in three extra characters at each end
                    parser.setInput(new StringReader(FeeHistory.this.result
                            .toString().substring(
                                    3,
                                    FeeHistory.this.result.toString().length()
                                            - 3)));
                    int eventType = parser.getEventType();
                    // Set at the first Table start tag and never reset. Child tags are therefore
                    // read only once some Table element has begun.
                    Boolean isTable = false;


                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table")) {
                                    isTable = true;
                                } else if (name.equals("FeeHeadNameName") && isTable) {
                                    FeeHeadNameName = parser.nextText();
                                } else if (name.equals("FeeHeadAmount") && isTable) {
                                    FeeHeadAmount = parser.nextText();
                                } else if (name.equals("FeeCycleName") && isTable) {
                                    // FeeCycleName fills the same name variable as
                                    // FeeHeadNameName, so the fee month and fee head replies share
                                    // one first column.
                                    FeeHeadNameName = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Each Table end builds one row from the values collected since
                                // the previous row. The values are then cleared, so a missing tag
                                // in the next Table leaves that cell empty instead of repeating
                                // old text.
                                if (name.equals("Table")) {
                                    // Add row
                                    TableRow row = new TableRow(context);

                                    TextView tvFeeHeadName = new TextView(context);


                                    tvFeeHeadName.setText(FeeHeadNameName);
                                    // Add background and Add into TextView
                                    tvFeeHeadName.setBackgroundResource(R.drawable.table_layout);
                                    row.addView(tvFeeHeadName);



                                    // Add Amount to Row
                                    if (!"".equals(FeeHeadAmount)) {
                                        // Only added when the Table carried an amount, so rows
                                        // without one have a single cell. The amount is shown
                                        // prefixed with Rs.
                                        TextView tvAmount = new TextView(context);
                                        // Add background and Add into TextView
                                        tvAmount.setBackgroundResource(R.drawable.table_layout);
                                        tvAmount.setText("Rs. " + FeeHeadAmount);
                                        // setWidth takes pixels, so the on-screen size of this
                                        // cell varies with screen density.
                                        tvAmount.setWidth(300);
                                        row.addView(tvAmount);
                                    }

                                    row.setPadding(20, 5, 5, 10);

                                    tbDetails.addView(row);
                                    FeeHeadNameName = "";
                                    FeeHeadAmount = "";


                                }
                                break;
                        }
                        // After nextText the parser already sits on that element's end tag, so
                        // next() steps past it without the switch seeing it.
                        eventType = parser.next();
                    }
                    parser = null;

                } catch (Exception e) {

                    // A parse error keeps any rows already added and only adds the toast.
                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }
            // Runs on both success and failure, so the shared reply is released before the next
            // request.
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the history request from the stored user details and turns each Table element of the
     * reply into a Model for the list.
     */
    private class FeeHistoryHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Params is one URL-encoded string of key and value pairs joined by tildes, with a
                // separator character between each key and its value. For a SchoolID of 5, the
                // school part reads schoolid, the separator, then 5.
                String url = Common.Url
                        + "api/app/?Params="
                        + URLEncoder
                        .encode("feelists~schoolid\u0152"
                                + sh.getString("SchoolID", "")
                                + "~GetType\u0152-10"
                                + "~SessionID\u0152" + sh.getString("SessionID", "")
                                + "~PayementReceivedFromID\u0152"
                                + sh.getString("UserID", "") + "", "utf-8");

                CallAPI objCallAPI = new CallAPI();
                // Stored on the shared activity field and read back in onPostExecute on the main
                // thread.
                result = objCallAPI.Call(url);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FeeHistory.this);
            FeeHistory.this.progressDialog = progressDialog;
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {


            if (result == true) {
                try {

                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // The response wraps the XML in three extra characters at each end
                    parser.setInput(new StringReader(FeeHistory.this.result
                            .toString().substring(
                                    3,
                                    FeeHistory.this.result.toString().length()
                                            - 3)));
                    int eventType = parser.getEventType();
                    Boolean isTable = false;

                    // One holder per field of a payment. All start empty and are reset after each
                    // Table, so values never carry over between records.
                    String CollectFeePaymentID = "", ReceiptDate = "", PrevFee = "", TotalFee = "", TotalConcession = "", TotalFine = "", AMountPayable = "", AmountPiad = "", Balance = "", Details = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (name.equals("Table")) {
                                    isTable = true;
                                } else if (name.equals("CollectFeePaymentID") && isTable) {
                                    CollectFeePaymentID = parser.nextText();
                                } else if (name.equals("ReceiptDate") && isTable) {
                                    ReceiptDate = parser.nextText();
                                } else if (name.equals("PrevFee") && isTable) {
                                    PrevFee = parser.nextText();
                                } else if (name.equals("TotalFee") && isTable) {
                                    TotalFee = parser.nextText();
                                } else if (name.equals("TotalConcession") && isTable) {
                                    TotalConcession = parser.nextText();
                                } else if (name.equals("TotalFine") && isTable) {
                                    TotalFine = parser.nextText();
                                } else if (name.equals("AMountPayable") && isTable) {
                                    AMountPayable = parser.nextText();
                                } else if (name.equals("AmountPiad") && isTable) {
                                    AmountPiad = parser.nextText();
                                } else if (name.equals("Balance") && isTable) {
                                    Balance = parser.nextText();
                                } else if (name.equals("Details") && isTable) {
                                    Details = parser.nextText();
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("Table")) {
                                    // Constructor order matches the adapter's reads. Cell1 is
                                    // CollectFeePaymentID, and cells 2 to 10 are the fields shown
                                    // in the row.
                                    productList.add(new Model(CollectFeePaymentID, ReceiptDate, PrevFee, TotalFee, TotalConcession, TotalFine, AMountPayable, AmountPiad, Balance, Details));
                                    CollectFeePaymentID = "";
                                    ReceiptDate = "";
                                    PrevFee = "";
                                    TotalFee = "";
                                    TotalConcession = "";
                                    TotalFine = "";
                                    AMountPayable = "";
                                    AmountPiad = "";
                                    Balance = "";
                                    Details = "";
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    // An empty result gets a single placeholder whose date cell reads No Records.,
                    // so the list shows a message instead of nothing. This step is skipped when
                    // parsing throws or the request fails.
                    if (productList.size() == 0) {
                        productList.add(new Model("", "No Records.", "", "", "", "", "", "", "", ""));
                    }

                } catch (Exception e) {

                    RaiseToast("Enter valid details?");
                }

            } else {
                RaiseToast("Enter valid details?");
            }
            // productList is the same list the adapter holds, so this redraws the rows added
            // above, also those added before a parse error.
            adapter.notifyDataSetChanged();
            clreaAllObjects();
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Adapter over a list of Model records, one list row per record. It uses the same list
     * instance that the activity fills.
     */
    public class FeeHistoryAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> productList;


        public FeeHistoryAdapter(Activity act, ArrayList<Model> productDetails) {
            activity = act;
            productList = productDetails;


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
            ViewHolder holder;

            LayoutInflater inflater = activity.getLayoutInflater();
            // Views are inflated and looked up only for new rows. Recycled rows reuse the
            // ViewHolder stored in their tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fee_history_list,
                        null);
                holder = new ViewHolder();

                holder.mDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.mPrevDue = (TextView) convertView
                        .findViewById(R.id.tvPrevbalance);
                holder.mConcession = (TextView) convertView
                        .findViewById(R.id.tvConcession);
                holder.mFine = (TextView) convertView
                        .findViewById(R.id.tvFine);

                holder.mFee = (TextView) convertView
                        .findViewById(R.id.tvFee);
                holder.mAMountPayable = (TextView) convertView
                        .findViewById(R.id.tvTotal);
                holder.mAmountPaid = (TextView) convertView
                        .findViewById(R.id.tvPaid);
                holder.mBalance = (TextView) convertView
                        .findViewById(R.id.tvBalance);
                holder.mDetails = (TextView) convertView
                        .findViewById(R.id.tvCreatedDetails);
                holder.mFeeHead = (TextView) convertView
                        .findViewById(R.id.tvFeeHead);
                holder.mFeeMonth = (TextView) convertView
                        .findViewById(R.id.tvFeeCycle);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Model product = productList.get(position);

            // Cells 2 to 10 map onto the text views. mFeeHead and mFeeMonth get no text here, so
            // they show whatever their layout defines.
            holder.mDate.setText(product.getCell2().toString());
            holder.mPrevDue.setText(product.getCell3()
                    .toString());
            holder.mFee.setText(product.getCell4().toString());
            holder.mConcession.setText(product.getCell5().toString());
            holder.mFine.setText(product.getCell6().toString());
            holder.mAMountPayable.setText(product.getCell7().toString());
            holder.mAmountPaid.setText(product.getCell8().toString());
            holder.mBalance.setText(product.getCell9().toString());
            holder.mDetails.setText(product.getCell10().toString());


            // Captured per row, and the click listeners are set again on every call. Otherwise a
            // recycled view would keep the listener and payment ID of the row it showed before.
            final String CollectFeePaymentID = product.getCell1().toString();
            holder.mFeeHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Same Params format as the history request, but keyed by this payment's
                        // ID with GetType -11. The reply is shown under the Fee Head title.
                        String url = Url
                                + "api/app/?Params="
                                + URLEncoder
                                .encode("feelists~CollectFeePaymentID\u0152" + CollectFeePaymentID + "~GetType\u0152-11", "utf-8");


                        ShowPopup("Fee Head", url);
                    } catch (UnsupportedEncodingException e) {
                        return;
                    }


                }
            });

            holder.mFeeMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Differs from the fee head request only in GetType -12 and the popup
                        // title.
                        String url = Url
                                + "api/app/?Params="
                                + URLEncoder
                                .encode("feelists~CollectFeePaymentID\u0152" + CollectFeePaymentID + "~GetType\u0152-12", "utf-8");


                        ShowPopup("Fee Month", url);
                    } catch (UnsupportedEncodingException e) {
                        return;
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches a row's text views, so getView can bind data without searching the layout each
         * time.
         */
        private class ViewHolder {


            TextView mDate;
            TextView mPrevDue;
            TextView mFee;
            TextView mConcession;
            TextView mFine;
            TextView mAMountPayable;
            TextView mAmountPaid;
            TextView mBalance;
            TextView mDetails;
            TextView mFeeHead;
            TextView mFeeMonth;

        }
    }

}
