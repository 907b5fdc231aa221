/*
 * Lists SMS messages fetched from the server for the stored school, session, login and student,
 * and lets the user reload the list for a date picked in a dialog. onCreate starts an unfiltered
 * load, builds the date dialog once, and shows it from the floating action button. The dialog's
 * Apply button starts a new load that also carries the picked date. SMSCenterHandler makes the
 * call in the background. On the UI thread it then clears productList, turns Table elements from
 * the XML response into Model rows and notifies SMSCenterAdapter, which shares the same list.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SMSCenter extends Common {
	SharedPreferences sh;
	private Context context = this;
    private ArrayList<Model> productList;
    XmlPullParser parser;
    /**
     * Holds the latest server response. Each task overwrites it, and clreaAllObjects sets it to
     * null once the response is parsed.
     */
    StringBuilder result = new StringBuilder();
    SMSCenterAdapter adapter = null;
    DownloadManager dm = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smscenter);
        sh = this.getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        productList = new ArrayList<Model>();
        ListView list = (ListView) findViewById(R.id.lv_SMSLIST);
        // The adapter shares productList, so the handler's clear and add calls show up after
        // notifyDataSetChanged.
        adapter = new SMSCenterAdapter(this, productList);
        list.setAdapter(adapter);
        SMSCenterHandler handler = new SMSCenterHandler();
        handler.execute(new String[]{"gtSMS~schoolid\u0152" + sh.getString("SchoolID", "") + "~RecipientType\u01522~GetType\u0152-10~LoginID\u0152"+sh.getString("LoginID", "")+"~SessionID\u0152"+sh.getString("SessionID", "")+"~StudentID\u0152"+sh.getString("UserID", "")});
		LayoutInflater inflater = LayoutInflater.from(context);
		// The dialog and its DatePicker are built once here and reused on every button press, so
		// the picker keeps the date chosen last.
		View dialogLayout = inflater.inflate(R.layout.homework_search, null);
		AlertDialog.Builder applyBuilder = new AlertDialog.Builder(context);
		applyBuilder.setView(dialogLayout);
		applyBuilder.setTitle("");
		final DatePicker datePicker = (DatePicker) dialogLayout
				.findViewById(R.id.datePicker1);
		applyBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		applyBuilder.setPositiveButton("Apply",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	                         int  day  = datePicker.getDayOfMonth();
	                         // DatePicker months start at zero, so 1 is added; month index 2
	                         // becomes 3. No zero padding is added, so a date looks like year/3/5.
	                         int  month= datePicker.getMonth() + 1;
	                         int  year = datePicker.getYear();
	                         String dt=year+"/"+month+"/"+day;
	                         SMSCenterHandler handler = new SMSCenterHandler();
	                         // Same request as the first load, plus SmsSendName carrying the
	                         // picked date. A new handler is created because each AsyncTask runs
	                         // only once.
	                         handler.execute(new String[]{"gtSMS~schoolid\u0152" + sh.getString("SchoolID", "") + "~RecipientType\u01522~GetType\u0152-10~LoginID\u0152"+sh.getString("LoginID", "")+"~SessionID\u0152"+sh.getString("SessionID", "")+"~SmsSendName\u0152" + dt + "~StudentID\u0152"+sh.getString("UserID", "")});
					}
				});
		final AlertDialog customAlertDialog = applyBuilder.create();
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		      fab.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	customAlertDialog.show();
		            }
		        });
    }
    private void RaiseToast(String strTxt)
    {
    	Toast.makeText(getApplicationContext(), strTxt, Toast.LENGTH_LONG).show();
    }
    /**
     * Runs one server call off the UI thread and rebuilds the list from the response on the UI
     * thread.
     */
    private class SMSCenterHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @SuppressWarnings("deprecation")
        @Override
        protected Boolean doInBackground( String... parms) {
        	// Any exception from encoding or from the call becomes false, so onPostExecute shows a
        	// toast instead of the task failing.
        	boolean callSuccess;
        	try {
                String strURL = Url + "api/app/?Params=" + URLEncoder.encode(parms[0], "utf-8");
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
        	progressDialog = new ProgressDialog(SMSCenter.this);
        	SMSCenter.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
		protected void onPostExecute(Boolean result1) {
			// The previous rows are dropped even when the call failed, so a failure shows an empty
			// list with a toast.
			productList.clear();
			if (result1) {
				try {
					String xmlData = "";
					String Content = "";
					String StaffName="";
					String SendDate="";
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					factory.setNamespaceAware(true);
					parser = factory.newPullParser();
					// Three characters are cut from each end of the response. A response shorter
					// than six characters makes substring throw, and the catch handles that.
					xmlData = result.toString().substring(3,
							result.toString().length() - 3);
					parser.setInput(new StringReader(xmlData));
					int eventt = parser.getEventType();
					// Set at the first Table start tag and never reset, so Content, SentBy and
					// SentOn are read only after a Table element has begun.
					boolean table = false;
					while (eventt != XmlPullParser.END_DOCUMENT) {
						String name = null;
						switch (eventt) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if (name.equals("Table"))
								table = true;
							else if (name.equals("Content") && table == true) {
								Content = parser.nextText();
							}
							else if (name.equals("SentBy") && table == true) {
								// The prefixes added here and below make the second cell read
								// "Posted By X on Y". If SentBy is absent it reads " on Y", and if
								// SentOn is absent it reads "Posted By X".
								StaffName = "Posted By "+parser.nextText();
							}
							else if (name.equals("SentOn") && table == true) {
								SendDate=" on "+parser.nextText();
							}
							break;
						case XmlPullParser.TEXT:
							break;
						// a closing Table tag completes one message row
						case XmlPullParser.END_TAG:
							name = parser.getName();
							if (name.equals("Table")) {
								productList.add(new Model(Content, StaffName+SendDate, null,null, null,null, null, null, null, null));
								// The reset keeps one message's fields from carrying into the next
								// row.
								Content="";
								SendDate="";
								StaffName="";
							}
							break;
						}
						eventt = parser.next();
					}

					parser = null;
					// A response with no Table rows shows a single "No Records." row. Its second
					// cell is empty, so its created line is blank.
					if (productList.size() == 0) {
						productList.add(new Model("No Records.", "", null,
								null, null, null, null, null, null, null));
					}

				} catch (Exception ex) {
					RaiseToast("Enter valid details?");
				}
			} else {
				RaiseToast("Enter valid details?");
			}
			// The list was emptied above, so the adapter is told on every path.
			adapter.notifyDataSetChanged();
			clreaAllObjects();
			progressDialog.dismiss();
			super.onPostExecute(result1);
		}

    }

    /**
     * Binds each Model to the list_row layout. It shows only the message and the created line and
     * hides the name, subject and download views.
     */
    public class SMSCenterAdapter extends BaseAdapter {
        Activity activity;
        public ArrayList<Model> productList;

        public SMSCenterAdapter(Activity activity,
                ArrayList<Model> productList) {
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
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_row, null);
                holder = new ViewHolder();
                holder.mNoticeBoradeName = (TextView) convertView.findViewById(R.id.tvNoticeBoradeName);
                holder.mSubject = (TextView) convertView.findViewById(R.id.tvSubject);
                holder.mMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holder.mCreated = (TextView) convertView.findViewById(R.id.tvCreatedDetails);
                holder.ibDowanload = (ImageButton) convertView.findViewById(R.id.ibDownload);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Model md = productList.get(position);
            holder.mMessage.setText(md.getCell1().toString());
            // Every field is set again on each bind, because a reused row still has the values of
            // the row it showed before.
            holder.mMessage.setMaxLines(20);
            holder.isCheck = false;
            holder.mCreated.setVisibility(View.VISIBLE);
            holder.mCreated.setText(md.getCell2().toString());
            holder.ibDowanload.setVisibility(View.GONE);
            holder.mNoticeBoradeName.setVisibility(View.GONE);
            holder.mSubject.setVisibility(View.GONE);
            return convertView;
        }

        private class ViewHolder {
            TextView mNoticeBoradeName;
            TextView mSubject;
            TextView mMessage;
            TextView mCreated;
            ImageButton ibDowanload;
            boolean isCheck;
        }

    }

    /**
     * Called after each response is handled. The next task's doInBackground assigns a new result
     * before anything reads it.
     */
    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

}
