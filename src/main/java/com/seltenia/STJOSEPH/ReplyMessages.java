/*
 * Shows the message thread for one leave record, whose id comes in the intent extra "leaveid", and
 * lets the user add a reply. onCreate links a ListView to a shared Model list and starts a load
 * task. The send button starts a second task that posts the reply and also adds the reply to the
 * list right away. Both tasks run through RmessageHandler. It calls the server in the background,
 * stores the raw response in the shared result field, and on the UI thread parses XML rows only
 * for a load. SearchFor must be set before each task starts, because onPostExecute reads it to
 * decide whether to clear, parse or skip.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReplyMessages extends Common {
	SharedPreferences sh;
	private Context context = this;
    private ArrayList<Model> attendList;
    XmlPullParser parser;
    /**
     * Holds the latest server response. Each task overwrites it in doInBackground, and
     * clreaAllObjects sets it to null once a response is handled.
     */
    StringBuilder result = new StringBuilder();
    ReplyMessageAdapter adapter = null;
    View dialogLayout;
    String LeaveID="";
    /**
     * Tells onPostExecute how to treat the response. 3 means a thread load that clears and
     * rebuilds the list. 2 means a posted reply whose response is not parsed. This class sets no
     * other values.
     */
    int SearchFor = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_messages);
        // The leave id is sent with both the load request and every reply request.
        LeaveID=getIntent().getStringExtra("leaveid");
        sh = this.getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        attendList = new ArrayList<Model>();
        ListView list = (ListView) findViewById(R.id.lvReplyMessage);
        // The adapter gets the same list object, so adding to or clearing attendList changes what
        // the ListView shows once notifyDataSetChanged runs.
        adapter = new ReplyMessageAdapter(this, attendList);
        list.setAdapter(adapter);
        ImageButton ibreply= (ImageButton) findViewById(R.id.ibReplyM);
        final TextView etReply=(TextView) findViewById(R.id.etReply);
        SearchFor=3;
        new RmessageHandler().execute(new String[]{"getLeaveStatuhtoryList~LeaveID\u0152" + LeaveID + "~GetType\u0152-10"});		
        ibreply.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String remarks=etReply.getText().toString();
				// Only replies of two or more characters are sent. An empty or one-character entry
				// is dropped, but the box is still cleared below.
				if(remarks.length()>1){
				SearchFor=2;
				new RmessageHandler().execute(new String[]{"updatehistory~UserID\u0152" + sh.getString("LoginID", "") + "~LeaveID\u0152"+ LeaveID + "~Remark\u0152"+ remarks +"~StatusID\u01521~Operation\u0152-10"});
				// The reply is shown at once instead of by reloading the thread. Its fourth value
				// is the stored LoginID, so getView gives it the own-message background.
				attendList.add(new Model(remarks, "just now", "you", sh.getString("LoginID", ""),null, null, null, null,null, null));
				adapter.notifyDataSetChanged(); 
				}
				etReply.setText("");
			}
		});
    }
    private void RaiseToast(String strTxt)
    {
    	Toast.makeText(getApplicationContext(), strTxt, Toast.LENGTH_LONG).show();
    }
    /**
     * Runs one server call off the UI thread and handles the response on the UI thread. An
     * AsyncTask runs only once, so each request creates a new instance.
     */
    private class RmessageHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @SuppressWarnings("deprecation")
        @Override
        protected Boolean doInBackground( String... parms) {
        	// Any exception, from encoding or from the call, becomes false, so onPostExecute can
        	// show a toast instead of the task failing.
        	boolean callSuccess;
        	try {
                String strURL = Url + "api/app/?Params=" + URLEncoder.encode(parms[0].toString(), "utf-8");
                CallAPI api = new CallAPI();
                result = api.Call(strURL);
                callSuccess = true;
            } catch (Exception e) {
                callSuccess = false;
            }
            return callSuccess;
        }
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	progressDialog = new ProgressDialog(ReplyMessages.this);
        	// The dialog is also stored in the progressDialog field inherited from Common. Because
        	// it can't be cancelled, it stays up until onPostExecute dismisses it.
        	ReplyMessages.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result1) {
        	// Only a load clears the list, so after a reply post the row added in onCreate stays.
        	if (SearchFor ==3)
        		attendList.clear();
            // A successful reply post needs no parsing. A failed call of either kind shows only
            // the toast in the final else branch.
            if (result1 && SearchFor !=2) {
                try {
                    String xmlData = "";
                    String Remarks = "";
                    String PostedBy = "";
                    String UserID = "";
                    String PostDate = "";
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // Three characters are cut from each end of the response before parsing; a
                    // 10-character response keeps indices 3 to 6. A response shorter than six
                    // characters makes substring throw, and the catch below handles that.
                    xmlData = result.toString().substring(
                            3,
                            result.toString().length()
                                    - 3);
                    parser.setInput(new StringReader(xmlData));
                    int eventt = parser.getEventType();
                    while (eventt != XmlPullParser.END_DOCUMENT) {
                        String name = null;
                        switch (eventt) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        // nextText reads an element's text and leaves the parser on that element's
                        // end tag, so the following parser.next moves past it. Tag names are
                        // matched at any depth.
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (SearchFor == 3 && name.equals("Remark")) {
                                Remarks = parser.nextText();
                            }
                            if (SearchFor == 3 && name.equals("PostDate")) {
                                PostDate = parser.nextText();
                            }
                            if (SearchFor == 3 &&  name.equals("Name")) {
                            	PostedBy = parser.nextText();
                            }
                            if (SearchFor ==3 && name.equals("LoginID")) {
                            	UserID = parser.nextText();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            // A closing Table tag commits one row from the values collected since
                            // the previous one. Fields missing from that row stay empty strings
                            // because they are reset here.
                            if (SearchFor == 3 && name.equals("Table")) {
                            	attendList.add(new Model(Remarks, PostDate, PostedBy, UserID, null, null, null, null,null, null));
                            	Remarks = "";
                                PostDate = "";
                                PostedBy = "";
                                UserID = "";
                            }
                            break;
                        }
                        eventt = parser.next();
                    }
                    parser=null;
                    if (SearchFor == 3) {
                    	// An empty thread gets one placeholder row so the list is not blank.
                    	if (attendList.size() == 0) {
                            attendList.add(new Model("", "No Recrods.", "", "", null, null, null,null, null, null));
                        }
                    	adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                	// Rows added before the error are in the list too, so the adapter is told.
                	adapter.notifyDataSetChanged();
                	RaiseToast("Enter valid details?");
                }
            } else if (!result1) {
            	 RaiseToast("Enter valid details?");
            }
            // On every path the dialog is dismissed and the shared parser and result fields are
            // cleared, after the list work above.
            progressDialog.dismiss();
            clreaAllObjects();
            super.onPostExecute(result1);
        }

    }

    /**
     * Binds each Model to a reply_list row and reuses rows through a ViewHolder stored in the
     * view's tag. It reads the activity's preferences to tell the user's own messages from others.
     */
    public class ReplyMessageAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> attendList;

        public ReplyMessageAdapter(Activity activity,
                ArrayList<Model> attendList) {
            this.activity = activity;
            this.attendList = attendList;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.reply_list, null);
                holder = new ViewHolder();
                holder.mRemark = (TextView) convertView
                        .findViewById(R.id.tvRemarks);
                holder.mCreated = (TextView) convertView
                        .findViewById(R.id.tvOther);
                holder.messagebox=(LinearLayout) convertView
                        .findViewById(R.id.messagebox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model md = attendList.get(position);
            // A row whose fourth cell equals the stored LoginID, including a reply just added in
            // onCreate, gets the list_view_item_2 background. Every other row gets list_view_item.
            if (md.getCell4().toString().equals(sh.getString("LoginID", "")))
            	holder.messagebox.setBackgroundResource(R.drawable.list_view_item_2);
            else
            	holder.messagebox.setBackgroundResource(R.drawable.list_view_item);
            holder.mRemark.setText(md.getCell1().toString());
            // A cell2 of three or more characters with a poster in cell3 is read as a date and
            // expanded. "just now" by "you" reads "Posted by you on just now."; the no-records row
            // has no poster and shows its text as it is.
            if (md.getCell2().length()>2 && md.getCell3().length()>0)
            	holder.mCreated.setText("Posted by " + md.getCell3().toString() + " on " + md.getCell2().toString()+".");
            else
            	holder.mCreated.setText(md.getCell2().toString());
            // isCheck is reset on every bind. The first tap on a remark limits it to five lines,
            // the next tap allows thirty, and taps alternate after that.
            holder.isCheck = false;
            // The holder is copied into a final local so the click listener can use it.
            final ViewHolder rowHolder = holder;
            holder.mRemark.setOnClickListener(new View.OnClickListener(){			
    			public void onClick(View v) {
    				   if(rowHolder.isCheck){
	    	                rowHolder.mRemark.setMaxLines(30);
	    	                rowHolder.isCheck = false;
	    	                }else{
	    	                rowHolder.mRemark.setMaxLines(5);
	    	                rowHolder.isCheck = true;
    				    }
    			}
    		});
            return convertView;
        }

        private class ViewHolder {
            TextView mRemark;
            TextView mCreated;
            Boolean isCheck;
            LinearLayout messagebox;
        }

    }
  
    /**
     * Called after each response is handled. The next task's doInBackground assigns a new result
     * before anything reads it again.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

}
