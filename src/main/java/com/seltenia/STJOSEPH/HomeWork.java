/*
 * Shows homework posts fetched from the school server as a list, lets the user filter them by a
 * chosen date, and lets them open a post's attachments, teacher remarks or upload screen. onCreate
 * binds a HomeworkAdapter to productList and starts a HomeworkHandler request, and the floating
 * button opens a date dialog that starts another. HomeworkHandler fetches the reply off the UI
 * thread into the shared result builder, then parses it as XML on the UI thread. The RequestFor
 * field, set just before each request, decides whether the reply refills productList or adds
 * download links to the table held in tbDetails.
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
import android.graphics.Color;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomeWork extends Common {

    /**
     * Written by doInBackground and read by onPostExecute; clreaAllObjects sets it to null after
     * each reply, and the next request assigns it again.
     */
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    //Home work Variable Declared Starts  Here
    private ArrayList<Model> productList;
    /**
     * Supplies SchoolID, SessionID and UserID to every list request; a missing key gives an empty
     * string.
     */
    SharedPreferences sh;
    //Home Work Custom Designed Adopter Starts Here
    HomeworkAdapter adapter = null;
    DownloadManager dm = null;
    private Context context = HomeWork.this;
    /**
     * Set each time a download dialog is built, so onPostExecute adds its links to the table of
     * the dialog opened most recently.
     */
    TableLayout tbDetails = null;//Variable Declared To Fill Table
    /**
     * Assigned by the download button; the date dialog in onCreate uses a local variable of the
     * same name instead.
     */
    AlertDialog customAlertDialog = null;//Declared as global variable to use in adopter
    /**
     * Read only when a reply arrives, so it must be set before each execute call: "homeowrk"
     * parses list rows, "download" parses attachment links.
     */
    String RequestFor = "homeowrk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_work);
        // Private preferences file whose stored values are read when each request string is built.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        //Fill the Array List Defined in model With Values from Home Work Adaper Class
        productList = new ArrayList<Model>();
        ListView listView = (ListView) findViewById(R.id.lvHomeworkList);
        // The adapter keeps this same list instance, so clearing or adding to productList followed
        // by notifyDataSetChanged is enough to redraw the rows; onCreate then starts the first
        // list request without a date.
        adapter = new HomeworkAdapter(HomeWork.this, productList);
        listView.setAdapter(adapter);

        // Calling and API to Download Home Work on Intial Screen Loading
        RequestFor = "homeowrk";
        (new HomeworkHandler()).execute("gethomework~Ishomework\u01521~schoolid\u0152" + sh.getString("SchoolID","") + "~GetType\u0152-11~SessionID\u0152" + sh.getString("SessionID","") + "~UserID\u0152" + sh.getString("UserID","") + "~UserTypeid\u01523~NoticeBoardNameID\u01523");

        // Date filter dialog, built once here and reshown by the floating button on each tap.
        View subView = LayoutInflater.from(context).inflate(R.layout.homework_search,null);

        AlertDialog.Builder addAlert = new AlertDialog.Builder(
                context);
        addAlert.setView(subView);
        addAlert.setTitle("");
        final DatePicker datePicker =
                (DatePicker) subView.findViewById(R.id.datePicker1);
        addAlert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        addAlert.setPositiveButton("Apply",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        int day = datePicker.getDayOfMonth();
                        // DatePicker months count from zero, so month index 2 becomes 3; day 5 of
                        // that month is sent as "<year>/3/5".
                        int month = datePicker.getMonth() + 1;
                        int year = datePicker.getYear();

                        String dt = year+"/"+month+"/"+day;
                        RequestFor = "homeowrk";
                        (new HomeworkHandler()).execute("gethomework~Ishomework\u01521~schoolid\u0152" + sh.getString("SchoolID","") + "~GetType\u0152-11~SessionID\u0152" + sh.getString("SessionID","") + "~Date_\u0152" + dt + "~UserID\u0152" + sh.getString("UserID","") + "~UserTypeid\u01523~NoticeBoardNameID\u01523");


                        }
                });

        // Holds the date dialog; it is final so the button's listener can capture it.
        final AlertDialog customAlertDialog = addAlert.create();


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                customAlertDialog.show();
            }
        });
    }

    /**
     * Long toast on the application context, used for every parse or network failure and before
     * opening an attachment.
     */
    private void RaiseToast(String message) {
        Toast.makeText(getApplicationContext(), message , Toast.LENGTH_LONG).show();
    }

    /**
     * Called at the end of every onPostExecute; the parser is rebuilt and result reassigned on the
     * next request.
     */
    private void clreaAllObjects() {
        parser = null;
        result=null;
    }

    //Custom adopter Class for HomeWork
    public class HomeworkAdapter extends BaseAdapter {
        /**
         * List adapter whose rows show each post and wire its message toggle, upload, remarks and
         * download actions.
         */
        Activity activity;
        public ArrayList<Model> productList;

        /**
         * Keeps a reference to the activity's list, not a copy, so outside changes show after
         * notifyDataSetChanged.
         */
        public HomeworkAdapter(Activity activity, ArrayList<Model> productList) {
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
            // Uses the position as the id, since rows carry no separate stable id.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Builds or reuses a row, fills its text from the Model at this position, and sets
            // which action views are shown.
            ViewHolder holder;
            LayoutInflater inflater =  activity.getLayoutInflater();

            // A null row means the list has no view to recycle, so a new one is inflated and its
            // child views are cached in a ViewHolder tag.
            if (row == null)
            {

                //Row Design into adopter
                row = inflater.inflate(R.layout.list_row, null);

                holder = new ViewHolder();
                holder.mNoticeBoradeName = (TextView) row.findViewById(R.id.tvNoticeBoradeName);
                holder.mSubject =(TextView)row.findViewById(R.id.tvSubject);
                holder.mMessage =(TextView)row.findViewById(R.id.tvMessage);
                holder.mCreated =(TextView)row.findViewById(R.id.tvCreatedDetails);
                holder.ibDowanload =(ImageButton)row.findViewById(R.id.ibDownload);
                holder.btnuploadHome=(TextView)row.findViewById(R.id.tvUploadHomeWork);
                holder.tvTeacherRemarks=(TextView)row.findViewById(R.id.tvTeacherRemarks);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }
            Model product = productList.get(position);
            holder.mNoticeBoradeName.setText(product.getCell1().toString());
            holder.mSubject.setText(product.getCell2().toString());
            holder.mMessage.setText(product.getCell3().toString());
            // Listeners need a final reference; the holder travels with the recycled row, so
            // isCheck carries over from whichever item used that row before.
            final  ViewHolder finalHolder = holder;
            finalHolder.mMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isCheck starts false, so the first tap limits the message to 2 lines and the
                    // next tap lets it grow to 20.
                    if(finalHolder.isCheck){
                        finalHolder.mMessage.setMaxLines(20);
                        finalHolder.isCheck = false;
                    }
                    else{
                        finalHolder.mMessage.setMaxLines(2);
                        finalHolder.isCheck = true;
                    }
                }
            });
            // The parser passes NoticeBoardID as the seventh constructor argument; this id goes to
            // the upload screen and the download request.
            final String homeworkid=product.getCell7();
            holder.mCreated.setText(product.getCell4().toString());

            // Hidden first because rows are recycled; without this reset a row could keep the
            // upload link of an earlier item.
            holder.btnuploadHome.setVisibility(View.GONE);
            // The parser passes the IsSubmit text as the sixth argument; only the exact text
            // "false" shows the upload link.
            if(product.getCell6()!=null && product.getCell6().toString().equals("false"))
            {
                holder.btnuploadHome.setVisibility(View.VISIBLE);
                holder.btnuploadHome.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                // Opens the upload screen with this post's id under
                                                                // the "HomeworkID" extra.
                                                                Intent intent = new Intent(context, UploadHomework.class);
                                                                intent.putExtra("HomeworkID", homeworkid);
                                                                startActivity(intent);
                                                            }
                                                        }
                );


            }


            // Reset for recycled rows; the remarks link appears only when the remarks text has
            // more than one character.
            holder.tvTeacherRemarks.setVisibility(View.GONE);
            if(product.getCell8()!=null && product.getCell8().toString().length()>1)
            {
                holder.tvTeacherRemarks.setVisibility(View.VISIBLE);
                final String remarks=product.getCell8().toString();

                holder.tvTeacherRemarks.setOnClickListener(new View.OnClickListener() {
                                                               @Override
                                                               public void onClick(View v) {


                                                                   new AlertDialog.Builder(HomeWork.this)
                                                                           .setTitle("View Remarks")
                                                                           .setMessage(remarks)
                                                                           .setCancelable(false)
                                                                           .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                                                                               @Override
                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                   dialog.dismiss();
                                                                               }
                                                                           })
                                                                           .show();
                                                               }
                                                           }
                );
            }

            // Reset for recycled rows; the "No Records." placeholder carries id "0", so its
            // download button stays hidden.
            holder.ibDowanload.setVisibility(View.GONE);
            if(Integer.parseInt(homeworkid)>0){
                holder.ibDowanload.setVisibility(View.VISIBLE);
                holder.ibDowanload.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              View subView = LayoutInflater.from(context).inflate(R.layout.fee_head_show,
                                                                      null);
                                                              AlertDialog.Builder addAlert = new AlertDialog.Builder(
                                                                      context);
                                                              addAlert.setView(subView);
                                                              addAlert.setTitle("Download Files");
                                                              // Stored in the field so that the download reply,
                                                              // parsed later in onPostExecute, can add rows to
                                                              // this dialog's table.
                                                              tbDetails = (TableLayout) subView.findViewById(R.id.tbDetails);
                                                              addAlert.setNegativeButton("OK",
                                                                      new DialogInterface.OnClickListener() {
                                                                          @Override
                                                                          public void onClick(DialogInterface dialog,
                                                                                              int which) {

                                                                              dialog.dismiss();
                                                                          }
                                                                      });
                                                            // Set before the request starts so the reply is
                                                            // parsed as attachment links; the request below asks
                                                            // for this post's files by its id.
                                                            RequestFor = "download";
                                                            (new HomeworkHandler()).execute("gethomework~~GetType\u0152-12~NoticeBoardID\u0152" + homeworkid);
                                                              // The dialog opens at once with an empty table and
                                                              // fills in when the reply has been parsed.
                                                              customAlertDialog = addAlert.create();
                                                              customAlertDialog.show();


                                                          }
                                                      }
                );
            }

            return row;
        }


        /**
         * Caches a row's child views so getView avoids repeated lookups on recycled rows.
         */
        private class ViewHolder {
            TextView mNoticeBoradeName;
            TextView mSubject;
            TextView mMessage;
            TextView mCreated;
            ImageButton ibDowanload;
            TextView btnuploadHome;
            TextView tvTeacherRemarks;
            /**
             * Tracks the message's toggle state between taps; false on a new holder.
             */
            boolean isCheck;

        }
    }

    /**
     * Runs one server request per instance: it shows a blocking progress dialog, fetches in the
     * background, then parses and updates the views on the UI thread.
     */
    private class HomeworkHandler extends AsyncTask<String, Void, Boolean> {

        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute, including after a
         * failure.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Only the first parameter is used; it is the full request string built by the
                // caller.
                String ParamsValues = params[0];

                // The request string is URL-encoded in UTF-8 and passed as the Params query value
                // after the base Url from Common.
                String encodedString = Url + "api/app/?Params=" + URLEncoder.encode(ParamsValues, "utf-8");
                result = (new CallAPI()).Call(encodedString);
                return true;
            } catch (Exception e) {
                // Any exception during the call yields false, which onPostExecute reports with a
                // toast and no parsing.
                return false;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the screen stays blocked until onPostExecute
            // dismisses it; it is also kept in the activity's inherited progressDialog field.
            progressDialog = new ProgressDialog(HomeWork.this);
            HomeWork.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

        // The list is emptied on homework responses only; download responses fill the dialog's table.
        if (RequestFor.equals("homeowrk")) productList.clear();
            // The list was already cleared for homework requests, so a failed request leaves an
            // empty list unless parsing adds rows.
            if (result) {
                try {
                    String XML1_VALUES = HomeWork.this.result.toString();

                    String CreatedOn="";
                    String PostedBy="";
                    String HomeWorkDate="";
                    String SubjectTitle="";
                    String ContentText="";
                    String IsSubmit = "0";

                    String NoticeBoardID="0";
                    String TeacherRemarks="";
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Drops three characters from each end of the reply before parsing; a reply of
                    // fewer than six characters throws and ends in the toast below.
                    XML1_VALUES = XML1_VALUES.substring(3, (XML1_VALUES.length()) - 3);
                    // These patterns match a literal backslash followed by r or n, so escaped line
                    // breaks are removed while real line breaks stay.
                    XML1_VALUES = XML1_VALUES.replaceAll("\\\\r", "");
                    XML1_VALUES = XML1_VALUES.replaceAll("\\\\n", "");
                    // Removes every remaining backslash, so an escaped quote such as \" becomes a
                    // plain " the XML parser can read.
                    XML1_VALUES = XML1_VALUES.replaceAll("\\\\", "");
                    parser.setInput(new StringReader(XML1_VALUES));
                    int eventType = parser.getEventType();
                    // Records which table section the latest start tag opened: 1 for Table, 2 for
                    // Table1, 3 for Table2; it is never reset by end tags.
                    int Tables = 0;

                    while (eventType != XmlPullParser.END_DOCUMENT)// Parse the
                    // XML Till
                    // End Of
                    // Document
                    {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                // Section tags are tested separately from the field tags below, so
                                // a tag named Table still sets the section before the field checks
                                // run.
                                if (name.equals("Table"))
                                    Tables = 1;
                                if (name.equals("Table1"))
                                    Tables = 2;
                                if (name.equals("Table2"))
                                    Tables = 3;
                                // Homework fields are read only inside a Table section of a list
                                // reply; nextText consumes the element's text and its end tag.
                                if (name.equals("HomeWorkDate") && RequestFor.equals("homeowrk") && Tables == 1) {
                                    HomeWorkDate = parser.nextText();
                                } else if (name.equals("NoticeBoardID") && Tables == 1 && RequestFor.equals("homeowrk")) {
                                    NoticeBoardID = parser.nextText();
                                } else if (name.equals("SubjectTitle") && Tables == 1 && RequestFor.equals("homeowrk")) {
                                    SubjectTitle = parser.nextText();
                                } else if (name.equals("ContentText") && Tables == 1 && RequestFor.equals("homeowrk")) {
                                    ContentText = parser.nextText();
                                } else if (name.equals("CreatedBy") && Tables == 1 && RequestFor.equals("homeowrk")) {
                                    // Prefixed here so that the fourth Model value reads as the
                                    // poster followed by the creation time.
                                    PostedBy = "Posted By "+parser.nextText();
                                } else if (name.equals("IsSubmit") && Tables == 1&& RequestFor.equals("homeowrk")){
                                    IsSubmit = parser.nextText();
                                }

                                else if (name.equals("CreatedDate") && Tables == 1&& RequestFor.equals("homeowrk")) {
                                    // Keeps the first 20 characters of the date; a shorter value
                                    // throws, which stops parsing and keeps only the rows already
                                    // added.
                                    CreatedOn = " on "+parser.nextText().substring(0,20);
                                }
                                else if (name.equals("AttachmentURL") && RequestFor.equals("download") ) {
                                    // Each AttachmentURL element adds one row to the download
                                    // table, even when its text is empty.
                                    final String attachment = parser.nextText();

                                    TableRow trTables= new TableRow(context);

                                    // An empty attachment gets an empty row with no link.
                                    if(!attachment.equals("")){
                                        final TextView tvName =new TextView(context);
                                        tvName.setBackgroundResource(R.drawable.table_layout);
                                        tvName.setText("Download");
                                        tvName.setClickable(true);
                                        tvName.setTextColor(Color.parseColor("#0064bd"));
                                        trTables.addView(tvName);
                                        tvName.setOnClickListener(new View.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(View view) {

                                                                          // Only attachments longer than 4 characters are
                                                                          // opened; shorter ones ignore the tap.
                                                                          if(attachment.length()>4) {
                                                                              RaiseToast("Please Wait!!");

                                                                              // The attachment text is appended to the file base
                                                                              // URL from Common.
                                                                              String url = Common.FileUrl +  attachment ;
                                                                              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                                              // The view intent is first tied to one browser
                                                                              // package; if no activity accepts it, the package is
                                                                              // cleared and a chooser over all handlers is
                                                                              // started.
                                                                              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                              i.setPackage("com.android.chrome");
                                                                              try {
                                                                                  startActivity(i);
                                                                              } catch (ActivityNotFoundException ex) {
                                                                                  // Chrome browser presumably not installed so allow user to choose instead
                                                                                  i.setPackage(null);
                                                                                  Intent chooser = Intent.createChooser(i, "Select Browser");
                                                                                  startActivity(chooser);
                                                                              }

                                                                          }
                                                                      }
                                                                  }
                                        );

                                    }

                                    // Added to the table captured by the latest download click,
                                    // which is why that field must be set before the request runs.
                                    trTables.setPadding(20,05,5,10);
                                    tbDetails.addView(trTables);

                                }else if (name.equals("TeacherRemarks") && RequestFor.equals("homeowrk")) {
                                    // Unlike the other homework fields, remarks are read in any
                                    // table section of a list reply.
                                    TeacherRemarks= parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                String ename = parser.getName();
                                if (ename.equals("Table") && RequestFor.equals("homeowrk")) {
                                    // The end of each Table element completes one record; the
                                    // eight collected values go to Model in the order the adapter
                                    // later reads them.
                                    productList.add(new Model(HomeWorkDate, SubjectTitle, ContentText, PostedBy+CreatedOn, "", IsSubmit, NoticeBoardID,TeacherRemarks, null,null));
                                    // Cleared so a record missing a tag does not inherit the
                                    // previous record's value; IsSubmit and NoticeBoardID reset to
                                    // empty rather than to their starting "0".
                                    HomeWorkDate = "";
                                    SubjectTitle = "";
                                    ContentText = "";
                                    CreatedOn = "";
                                    PostedBy ="";
                                    IsSubmit = "";
                                    NoticeBoardID="";
                                    TeacherRemarks="";
                                }
                                else if (ename.equals("Table2") && RequestFor.equals("homeowrk")) {

                                }
                                break;
                        } // End OF Switch
                        // next advances past the current event; after nextText it moves on from
                        // the consumed end tag.
                        eventType = parser.next();
                    }// End of While
                    parser = null;
                    if(RequestFor.equals("homeowrk")) {
                        // An empty list reply still shows one row, with "No Records." as its
                        // second value and id "0".
                        if (productList.size() == 0) {
                            productList.add(new Model("", "No Records.", "", "", "", "", "0",null, null, null));
                        }
                    }
                } // End of Try
                catch (Exception e) {

                    // Any parse or format exception ends parsing here; rows already added stay in
                    // the list and are still shown.
                    RaiseToast("Enter valid details?");
                }
            } // End of IfStatement
            else {
                // Reached when the background call threw, so result holds nothing new to parse.
                RaiseToast("Enter valid details?");
            }

            // Runs on every path, so a cleared list or new rows are shown even after a failure.
            adapter.notifyDataSetChanged();
            clreaAllObjects();
            // Dismissed last, after the views are updated, so the screen stays blocked for the
            // whole parse.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }
}
