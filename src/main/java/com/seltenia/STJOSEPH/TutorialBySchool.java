/*
 * Lists school tutorials filtered by type and category, and lets the user open or download each
 * one. onCreate builds a search dialog with two spinners, requests the category list at once and
 * opens the dialog; Apply then sends a search with the chosen category and type. Both requests go
 * through school_tutorialHandler, whose SearchFor value, copied from the activity when the task is
 * made, picks how the reply is parsed. Mode 1 fills the category spinner's parallel name and value
 * arrays, and mode 3 rebuilds attendList from Table elements. school_tutorialAdapter shares that
 * same list, so notifyDataSetChanged shows each result, and its row button opens a YouTube link or
 * starts a download.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TutorialBySchool extends Common {
	private Context context = this;
	XmlPullParser parser;
	StringBuilder result = new StringBuilder();
	SharedPreferences sh;
	View dialogLayout;
	school_tutorialAdapter adapter = null;
	/**
	 * Parallel with SubjectValueList: a selected name's index picks the type code at the same
	 * index, so "Image" sends 3. Both arrays must keep the same order and length.
	 */
	String[] SubjectNameList = { "File", "Image", "Music File", "Video", "Youtube Video Link" };
	String[] SubjectValueList = { "5", "3", "4", "1", "2" };
	/**
	 * Placeholder shown until the category reply replaces both sub-lists; its value 0 is sent if
	 * Apply is pressed before that reply.
	 */
	String[] SubSubjectNameList = { "---SELECT---" };
	String[] SubSubjectValList = { "0" };
	/**
	 * Chooses how a reply is parsed: 1 fills the category spinner, 3 fills the tutorial list. It
	 * is set just before each request, and the task made then keeps that value for its reply.
	 */
	int SearchFor = 0;

	/**
	 * Each instance runs one request, since an AsyncTask can be executed only once; every request
	 * builds a new handler.
	 */
	private class school_tutorialHandler extends
			AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		// This request's own mode and reply, so a reply is parsed as what was asked for even when
		// another request starts before it arrives.
		int SearchFor = TutorialBySchool.this.SearchFor;
		/**
		 * Shadows the activity's result field: doInBackground writes the reply here, and only this
		 * task reads it.
		 */
		StringBuilder result;

		@Override
		protected Boolean doInBackground(String... strings) {
			try {
				CallAPI objCallAPI = new CallAPI();
				String url = Common.Url
						+ "api/app/?Params="
						+ URLEncoder.encode(strings[0].toString(),
								"utf-8");

				result = objCallAPI.Call(url);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Create a new progress dialog
			super.onPreExecute();

			progressDialog = new ProgressDialog(TutorialBySchool.this);
			TutorialBySchool.this.progressDialog = progressDialog;
			progressDialog.setMessage("Loading, Please wait...");
			progressDialog.setCancelable(false);

			// show the progress dialog
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Cleared before success is checked, so a failed search leaves an empty list rather
			// than the previous results.
			if (SearchFor == 3) {
				attendList.clear();

			}
			if (success) {
				try {
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					factory.setNamespaceAware(true);
					parser = factory.newPullParser();

					// Three characters are cut from each end. A reply shorter than six characters
					// throws, and the catch below shows the generic toast.
					parser.setInput(new StringReader(result.toString()
							.substring(3, result.toString().length() - 3)));

					int eventType = parser.getEventType();

					String Name = "";
					String CategoryName = "";
					String TypeName = "";
					String UserName = "";
					String Date = "";
					String Type_ = "";
					String URL = "";
					while (eventType != XmlPullParser.END_DOCUMENT) {

						eventType = parser.next();

						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:

							break;

						case XmlPullParser.START_TAG:
							String strName = parser.getName();
							// In mode 3, each child tag's text is held until its Table closes; a
							// tag missing from one Table keeps the empty string it was reset to.
							if (SearchFor == 3) {
								if (strName.equals("Name")) {
									Name = parser.nextText();
								} else if (strName.equals("CategoryName")) {
									CategoryName = parser.nextText();
								} else if (strName.equals("TypeName")) {
									TypeName = parser.nextText();
								} else if (strName.equals("UserName")) {
									UserName = parser.nextText();

								} else if (strName.equals("URL")) {
									URL = parser.nextText();
								} else if (strName.equals("Date")) {
									Date = parser.nextText();
								} else if (strName.equals("Type_")) {
									Type_ = parser.nextText();
								}
							} else if (SearchFor == 1) {
								if (strName.equals("CategoryID")) {
									// Mode 1 reuses URL and Name as accumulators, appending each
									// value with a trailing ~: two categories give "7~9~" and
									// "A~B~". The pairs stay aligned only if every CategoryID
									// comes with a CategoryName.
									URL += parser.nextText() + "~";
								} else if (strName.equals("CategoryName")) {
									Name += parser.nextText() + "~";

								}
							}

							break;

						case XmlPullParser.END_TAG:
							strName = parser.getName();

							if (SearchFor == 3) {
								// A closing Table marks one record; its fields are added as a row,
								// then reset so the next record starts empty.
								if (strName.equals("Table")) {
									attendList.add(new Model(Name, CategoryName,
											TypeName, URL, UserName, Date,
											Type_,null,null,null));
									Name = "";
									CategoryName = "";
									TypeName = "";
									UserName = "";
									Date = "";
									Type_ = "";
									URL = "";
								}
							}
							break;

						case XmlPullParser.END_DOCUMENT:
							break;
						}
					}
					parser = null;

					if (SearchFor == 3) {
						// An empty search gets one placeholder row with an empty URL and user
						// name, so the adapter hides its download button and its posted line.
						if (attendList.size() == 0) {
							attendList.add(new Model("", "No Recrods.", "", "",
									"", "", "", null,null,null));
						}
						progressDialog.dismiss();
					} else if (SearchFor == 1) {
						// Strips the trailing ~ before splitting, turning "7~9~" into ["7","9"].
						// With no categories, "".split gives one empty entry, so the spinner shows
						// a single blank item.
						if (Name.length() > 0) {
							Name = Name.substring(0, Name.toString().length() - 1);
							URL = URL.substring(0, URL.toString().length() - 1);
						}
						
						SubSubjectNameList = Name.split("~");
						SubSubjectValList = URL.split("~");
						// Looked up in the dialog layout inflated in onCreate. The new adapter
						// replaces the placeholder, and Apply then maps the selected name to the
						// value at the same index.
						Spinner spSubSubject = (Spinner) dialogLayout
								.findViewById(R.id.spSubSubject);

						spSubSubject.setAdapter(new ArrayAdapter(context,
								android.R.layout.simple_spinner_dropdown_item,
								SubSubjectNameList));
						progressDialog.dismiss();

					}

				} catch (Exception e) {
					 RaiseToast("Enter valid details?");
				}
			} else {
				RaiseToast("Enter valid details?");
			}
			// Runs for every mode and outcome, so the list view shows the cleared or rebuilt
			// attendList.
			adapter.notifyDataSetChanged();
			// Nulls the activity's parser and result fields; this task's own result field is
			// unaffected.
			clreaAllObjects();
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
	 * Created in onCreate and handed to the adapter. Handler and adapter share this one list, so
	 * every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Model> attendList;

	/**
	 * Shows the rows of the list passed in, using each row's position as its item id.
	 */
	public class school_tutorialAdapter extends BaseAdapter {
		Activity activity;
		public ArrayList<Model> attendList;

		public school_tutorialAdapter(Activity activity,
				ArrayList<Model> attendList) {
			super();
			this.activity = activity;
			this.attendList = attendList;
		}

		@Override
		public int getCount() {
			return attendList.size();
		}

		@Override
		public Object getItem(int location) {
			return attendList.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView mName;
			TextView mCategory;
			TextView mType_;
			TextView mCreated;
			ImageButton mURL;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = activity.getLayoutInflater();

			// A new row inflates its layout and looks up its views once; a recycled row gets its
			// ViewHolder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.school_tutorial_list, null);
				holder = new ViewHolder();

				holder.mName = (TextView) convertView.findViewById(R.id.tvName);
				holder.mCategory = (TextView) convertView.findViewById(R.id.tvCategory);
				holder.mType_ = (TextView) convertView.findViewById(R.id.tvType_);
				holder.mCreated = (TextView) convertView.findViewById(R.id.tvCreatedDetails);
				holder.mURL = (ImageButton) convertView.findViewById(R.id.ibDownload);
				
				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			Model model = attendList.get(position);

			holder.mName.setText(model.getCell1().toString());
			holder.mCategory.setText(model.getCell2().toString());
			holder.mType_.setText(model.getCell3().toString());
			// An empty user name clears the posted line; otherwise it reads "Posted by" the user
			// "on" the date.
			if (model.getCell5().toString().isEmpty()) {
				holder.mCreated.setText("");

			} else {
				holder.mCreated.setText("Posted by " + model.getCell5().toString() + " on " + model.getCell6().toString()+".");

			}
			final String url = model.getCell4().toString();
			// URLs shorter than three characters hide the button. Because rows are recycled, the
			// else branch must set VISIBLE again and rebind the listener.
			if (url.length() < 3) {
				holder.mURL.setVisibility(View.GONE);				 
			}else{
				final String Type_=model.getCell7().toString();
				holder.mURL.setVisibility(View.VISIBLE);
				holder.mURL.setOnClickListener(new View.OnClickListener() {
		              @Override
		              public void onClick(View v) {
		            	if(Type_.equals("2")){//Youtube Video Link
		            		String[] videoId = url.split("youtu.be/");
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("vnd.youtube:"
											+ (videoId.length == 1 ? videoId[0] : videoId[1])));
		            		Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://www.youtube.com/watch?v="
											+ (videoId.length == 1 ? videoId[0] : videoId[1])));
							
							// Tries the YouTube app scheme first, and opens the web watch page if
							// no app handles it.
							try {
								 startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								startActivity(intent1);
						    }
		            	}else{
		                     // Other types are fetched by the download task from FileUrl, with the
		                     // stored URL text as the file name.
		                     Download obj = new Download(TutorialBySchool.this, Common.FileUrl,url);
		                     obj.execute("");
		            	}	            	 
		              }
		            });
				 
			}

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onmouseclick_tutorial);
		IsConnected();

		sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

		// Must exist before the adapter is built, since the adapter keeps this reference.
		attendList = new ArrayList<Model>();
		ListView lvonmouseclick_tutorial = (ListView) findViewById(R.id.lvonmouseclick_tutorial);
		adapter = new school_tutorialAdapter(this, attendList);
		lvonmouseclick_tutorial.setAdapter(adapter);

		// Inflated once; the dialog, both spinners and the mode 1 reply handling all use this same
		// layout.
		dialogLayout = LayoutInflater.from(context).inflate(
				R.layout.search_with_two_spinner, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setView(dialogLayout);
		alertDialogBuilder.setTitle("Search Video");
		// load the categories for the sub-category spinner
		SearchFor = 1;
		// The handler made here copies mode 1. Its reply is handled only after onCreate returns,
		// so the placeholder adapter set below is replaced by the category list.
		new school_tutorialHandler().execute("getcategoryitem~SchoolID\u0152"
				+ sh.getString("SchoolID", "") + "~GetType\u0152-10");

		Spinner spSubject = (Spinner) dialogLayout.findViewById(R.id.spSubject);

		spSubject.setAdapter(new ArrayAdapter(context,
				android.R.layout.simple_spinner_dropdown_item, SubjectNameList));

		Spinner spSubSubject = (Spinner) dialogLayout
				.findViewById(R.id.spSubSubject);

		spSubSubject.setAdapter(new ArrayAdapter(context,
				android.R.layout.simple_spinner_dropdown_item,
				SubSubjectNameList));

		 alertDialogBuilder.setNegativeButton("Cancel",
		 new DialogInterface.OnClickListener() {

		 public void onClick(final DialogInterface dialog, int id) {
		 dialog.dismiss();
		 }

		 });
		 alertDialogBuilder.setPositiveButton("Apply",
		 new DialogInterface.OnClickListener() {
		 public void onClick(final DialogInterface dialog, int id) {
		 // Finds the selected name's index and takes the value at the same index. indexOf returns
		 // the first match, so duplicate category names resolve to the first one's ID.
		 String SearchSubCategory = SubSubjectValList[Arrays.asList(SubSubjectNameList).indexOf(spSubSubject.getSelectedItem().toString())];
		 String SearchCategory = SubjectValueList[Arrays.asList(SubjectNameList).indexOf(spSubject.getSelectedItem().toString())];
		 // Set before the handler is made, because the handler copies SearchFor when it is
		 // constructed.
		 SearchFor = 3;
		 new school_tutorialHandler().execute("getlearningarea~CategoryID\u0152" + SearchSubCategory + "~Type_\u0152" + SearchCategory + "~PageNo\u0152" + sh.getString("ClassID", "") + "~SchoolID\u0152" + sh.getString("SchoolID", "") + "~SessionID\u0152" + sh.getString("SessionID", "") + "~GetType\u0152-10");
		 }
		
		 });

		final AlertDialog customAlertDialog = alertDialogBuilder.create();
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				customAlertDialog.show();
			}
		});
		// Opens the search dialog as soon as the screen starts.
		fab.callOnClick();
	}
}
