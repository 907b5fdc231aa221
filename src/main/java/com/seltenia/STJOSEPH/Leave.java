/*
 * Lists the signed-in user's leave requests and offers actions on each one. onCreate sets
 * SearchFor to 3 and starts LeaveHandler with the login and school ids. The handler fetches the
 * response into the activity's result field and, while SearchFor is 3, parses it into the shared
 * list that leave_Adapter reads. Each row can download an attachment and open replies, and while
 * its status is pending it can also be edited in add_leave or deleted through another
 * LeaveHandler. result and parser are activity fields reused by every request.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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

public class Leave extends Common {
    private Context context = this;
    private ArrayList<Model> attendList;
    StringBuilder result = new StringBuilder();
    SharedPreferences sh;
    leave_Adapter adapter = null;
    /**
     * Selects which response the handler parses; this code only ever sets 3, and every parsing and
     * list step checks for it.
     */
    int SearchFor = 0;
    View dialogLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        SearchFor = 3;
        // The task starts before attendList and the adapter exist. This still works because
        // onPostExecute is posted to the main thread and cannot run until onCreate has returned
        // and created both.
        new LeaveHandler().execute("getLeave~CreatedBy\u0152" + sh.getString("LoginID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~GetType\u0152-10");

        attendList = new ArrayList<Model>();
        ListView listView = (ListView) findViewById(R.id.lvleave);
        adapter = new leave_Adapter(this, attendList);
        listView.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, add_leave.class);
                // Passes an empty leaveid, whereas the edit button passes the row's id.
                i.putExtra("leaveid", "");
                Leave.this.startActivity(i);
            }
        });
    }

    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Drops the parser and response after each run; the next doInBackground assigns result again
     * before anything reads it.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }


    /**
     * The adapter shares the activity's attendList; LeaveHandler changes it on the main thread and
     * then calls notifyDataSetChanged on every path.
     */
    public class leave_Adapter extends BaseAdapter {
        public ArrayList<Model> attendList;
        Activity activity;

        public leave_Adapter(Activity activity, ArrayList<Model> attendances) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            LayoutInflater inflater = activity.getLayoutInflater();
            // Rows are recycled, so the ViewHolder, including its isCheck flag, carries over to
            // whatever row reuses the view; a row hidden by delete is shown again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.leave_list, null);
                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.tvName);
                holder.mCategory = (TextView) convertView.findViewById(R.id.tvCategory);
                holder.mType_ = (TextView) convertView.findViewById(R.id.tvType_);
                holder.mCreated = (TextView) convertView.findViewById(R.id.tvCreatedDetails);
                holder.mDownload = (ImageButton) convertView.findViewById(R.id.ibDownload);
                holder.mEdit = (ImageButton) convertView.findViewById(R.id.ibEdit);
                holder.mDelete = (ImageButton) convertView.findViewById(R.id.ibDelete);
                holder.mReply = (ImageButton) convertView.findViewById(R.id.ibReply);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                convertView.setVisibility(View.VISIBLE);
            }
            final Model Me = attendList.get(position);
            // Cell two holds the leave date; the empty-result placeholder puts its message here.
            holder.mName.setText(Me.getCell2().toString());
            // The category line appears only for reason names longer than four characters, e.g.
            // cell six Medical and cell five Pending give "Medical is Pending."; a four-letter
            // name such as Sick shows nothing.
            if (Me.getCell6().length() > 4) {
                holder.mCategory.setText(Me.getCell6().toString() + " is " + Me.getCell5().toString() + ".");
            } else {
                holder.mCategory.setText("");
            }
            // The first two replacements remove literal backslash-r and backslash-n pairs, then
            // any remaining single backslash becomes a real line break, e.g. a, backslash, b
            // prints as a and b on two lines.
            holder.mType_.setText(Me.getCell3().toString().replaceAll("\\\\r", "").replaceAll("\\\\n", "").replaceAll("\\\\", "\n"));
            // tapping the reason toggles between collapsed and expanded text
            holder.mType_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isCheck starts false, so the first tap collapses the text to two lines and
                    // the next tap expands it to twenty.
                    if (holder.isCheck) {
                        holder.mType_.setMaxLines(20);
                        holder.isCheck = false;
                    } else {
                        holder.mType_.setMaxLines(2);
                        holder.isCheck = true;
                    }
                }
            });
            if (Me.getCell7().toString() == "") {
                holder.mCreated.setText("");
            } else {
                holder.mCreated.setText("Requested on " + Me.getCell7().toString() + ".");
            }
            // Final copies let the click listeners below use this row's id and attachment path
            // after getView returns.
            final String leaveID = Me.getCell1().toString();
            final String url = Me.getCell4().toString();
            // Delete is offered only while the status reads pending in any letter case.
            if (Me.getCell5().toLowerCase().equals("pending")) {
                holder.mDelete.setVisibility(View.VISIBLE);
                // Captured so that Yes can hide this row straight away, before the response to the
                // delete request arrives.
                final View hideView = convertView;
                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves Yes and No, and only Yes sends the
                                // delete.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // SearchFor is still 3, so the response to this request also
                                    // clears attendList and is parsed as the new list.
                                    new LeaveHandler().execute("updateleave~CreatedID\u0152" + sh.getString("LoginID", "") + "~LeaveID\u0152" + leaveID + "~SessionID\u0152" + sh.getString("SessionID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~Operation\u0152-11");
                                    hideView.setVisibility(View.GONE);
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Confirmation Message").setMessage("Do you want to delete this record?")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    }
                });
            } else {
                holder.mDelete.setVisibility(View.GONE);
            }

            // A path shorter than three characters counts as no attachment and hides the download
            // button.
            if (url.length() < 3) {
                holder.mDownload.setVisibility(View.GONE);
            } else {
                holder.mDownload.setVisibility(View.VISIBLE);
                holder.mDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Download(Leave.this, FileUrl, url).execute("");
                    }
                });
            }
            // Hidden first so a recycled view does not keep the reply button of an earlier row; it
            // is shown again for rows that carry a leave id.
            holder.mReply.setVisibility(View.GONE);
            if (leaveID != "") {
                holder.mReply.setVisibility(View.VISIBLE);
                holder.mReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ReplyMessages.class);
                        i.putExtra("leaveid", leaveID);
                        Leave.this.startActivity(i);
                    }
                });
            }

            // Edit follows the same pending rule as delete and passes the row's id to add_leave.
            if (Me.getCell5().toLowerCase().equals("pending")) {
                holder.mEdit.setVisibility(View.VISIBLE);
                holder.mEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, add_leave.class);
                        i.putExtra("leaveid", leaveID);
                        Leave.this.startActivity(i);
                    }
                });
            } else {
                holder.mEdit.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView mName;
            TextView mCategory;
            TextView mType_;
            TextView mCreated;
            ImageButton mDownload;
            ImageButton mEdit;
            ImageButton mDelete;
            ImageButton mReply;
            boolean isCheck;
        }
    }

    XmlPullParser parser;

    /**
     * Serves both list loads and the delete update with one cycle: a blocking dialog first, the
     * network call in the background, then parsing on the main thread.
     */
    private class LeaveHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            boolean fail = false;
            try {
                String URL = null;
                URL = Url+"api/app/?Params=" + URLEncoder.encode(params[0].toString(), "utf-8");
                // Any exception from encoding or from the call makes the task return false, which
                // shows a toast and skips parsing.
                result = new CallAPI().Call(URL);

            } catch (Exception ex) {
                return fail;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Leave.this);
            Leave.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            // Touches outside the dialog are ignored as well as back, so only onPostExecute closes
            // it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared only for list loads, so in that mode a failed request still leaves an empty
            // list.
            if (SearchFor == 3) {
                attendList.clear();
            }
            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // the response is wrapped in three characters on each side and carries escaped line breaks
                    parser.setInput(new StringReader(result.toString().substring(3, result.toString().length() - 3).replaceAll("\\\\r", "").replaceAll("\\\\n", "").replaceAll("\\\\", "")));

                    int eventType = parser.getEventType();
                    // One holder per field, reset after each Table so a record that lacks a tag
                    // gets an empty string rather than the previous record's value.
                    String LeaveDate = "", ReaonsforLeave = "", AttachmentUrl = "", StatusA = "", NameofReason = "", PostDate = "", LeaveID = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // Unlike IssuedBook, field tags are read wherever they appear, not
                                // only after a Table element opens.
                                if (SearchFor == 3) {
                                    if (name.equals("LeaveID")) {
                                        LeaveID = parser.nextText();
                                    } else if (name.equals("LeaveDate")) {
                                        LeaveDate = parser.nextText();
                                    } else if (name.equals("ReaonsforLeave")) {
                                        ReaonsforLeave = parser.nextText();
                                    } else if (name.equals("AttachmentUrl")) {
                                        AttachmentUrl = parser.nextText();
                                    } else if (name.equals("StatusA")) {
                                        StatusA = parser.nextText();
                                    } else if (name.equals("NameofReason")) {
                                        NameofReason = parser.nextText();
                                    } else if (name.equals("PostDate")) {
                                        PostDate = parser.nextText();
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (SearchFor == 3) {
                                    if (name.equals("Table")) {
                                        // Cells one to seven follow the order getView reads them:
                                        // id, date, reason, attachment, status, reason name, post
                                        // date.
                                        attendList.add(new Model(LeaveID, LeaveDate, ReaonsforLeave, AttachmentUrl, StatusA, NameofReason, PostDate, null, null, null));
                                        LeaveID = "";
                                        LeaveDate = "";
                                        ReaonsforLeave = "";
                                        AttachmentUrl = "";
                                        StatusA = "";
                                        NameofReason = "";
                                        PostDate = "";

                                    }
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    if (SearchFor == 3) {
                        // The placeholder puts its message in cell two, which getView shows as the
                        // name line, and leaves the id empty.
                        if (attendList.size() == 0) {
                            attendList.add(new Model("", "No Recrods.", "", "", "", "", "", null, null, null));
                        }
                        // Dismissed here after a successful list load; the isShowing check at the
                        // end keeps it from being dismissed a second time.
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // After a parse error, any rows added before it stay in the list.
                    RaiseToast("Enter valid details?");
                }
            } else {
                RaiseToast("Enter valid details?");
            }
            // The list was cleared above, so the adapter is told on failure too.
            adapter.notifyDataSetChanged();
            clreaAllObjects();
            // Closes the dialog on every path that did not close it above, such as a failed
            // request.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPostExecute(success);
        }

    }
}
