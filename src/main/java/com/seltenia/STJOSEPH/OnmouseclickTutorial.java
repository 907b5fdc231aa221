/*
 * Lets the user pick a subject and then a sub-subject in a search dialog, then lists the matching
 * tutorial videos and opens each one in YouTube. Every server call goes through
 * onmouseclick_tutorialHandler, which fetches XML on a background thread and then, in
 * onPostExecute, parses it by the SearchFor mode it copied when it was created. Mode 1 fills the
 * subject spinner and hooks its selection to a mode 2 request, mode 2 fills the sub-subject
 * spinner, and the dialog's Apply button starts a mode 3 request that rebuilds attendList.
 * onmouseclick_tutorialAdapter renders that same attendList instance, so calling
 * notifyDataSetChanged is all a refresh needs.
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
import android.widget.AdapterView;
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

public class OnmouseclickTutorial extends Common {

    /**
     * Points at the activity itself, so anonymous listeners and the task can build dialogs and
     * adapters without qualifying this.
     */
    private Context context = this;
    SharedPreferences sh;
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    onmouseclick_tutorialAdapter adapter = null;
    /**
     * Rows of the video list; the adapter holds this same instance, so it must be cleared and
     * filled in place, never replaced.
     */
    private ArrayList<Model> attendList;
    View dialogLayout;
    /**
     * Parallel arrays: the name at index i in a name list pairs with the ID at index i in its
     * value list. The sub-subject lists start as one placeholder with ID "0", so Apply before any
     * sub-subject load sends ID 0. SubjectValueList stays null until the first subject reply.
     */
    String[] SubjectNameList = {"---SELECT---"}, SubjectValueList, SubSubjectNameList = {"---SELECT---"}, SubSubjectValList = {"0"};

    /**
     * Tells onPostExecute how to parse the reply: 1 is subjects, 2 is sub-subjects, 3 is videos.
     * Each request's task keeps the value it had when the task was made.
     */
    int SearchFor = 0;

    /**
     * Builds the list and the search dialog, starts the subject request, and opens the dialog at
     * once through the button's own click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onmouseclick_tutorial);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        attendList = new ArrayList<Model>();
        ListView lvonmouseclick_tutorial = (ListView) findViewById(R.id.lvonmouseclick_tutorial);
        adapter = new onmouseclick_tutorialAdapter(OnmouseclickTutorial.this, attendList);
        lvonmouseclick_tutorial.setAdapter(adapter);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated once and kept in a field, so onPostExecute finds the same spinners that the
        // dialog shows when later replies arrive.
        dialogLayout = layoutInflater.inflate(R.layout.search_with_two_spinner, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
        alertDialogBuilderUserInput.setView(dialogLayout);
        alertDialogBuilderUserInput.setTitle("Search Video");
        SearchFor = 1;
        // onPostExecute cannot run before onCreate returns, since both run on the main thread, so
        // the dialog built below exists by the time the reply is handled.
        new onmouseclick_tutorialHandler().execute("gfcvlist~GetType\u0152-10");
        final Spinner spSubSubject = (Spinner) dialogLayout.findViewById(R.id.spSubSubject);

        // This local adapter shadows the list adapter field, which is why the Cancel handler names
        // OnmouseclickTutorial.this.adapter explicitly.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, SubSubjectNameList);
        spSubSubject.setAdapter(adapter);

        alertDialogBuilderUserInput.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogBox, int id) {
                // Adds a placeholder row when nothing has been loaded, so the list is not left
                // blank; getView hides its link button because its URL is empty.
                if (attendList.size() == 0) {
                    attendList.add(new Model("No Recrods.", "", null, null, null, null, null, null, null, null));
                }
                OnmouseclickTutorial.this.adapter.notifyDataSetChanged();
                dialogBox.dismiss();
            }
        });

        alertDialogBuilderUserInput.setPositiveButton(
                "Apply",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Maps the selected name back to its ID by position. For example, names
                        // {"A","B"} and IDs {"7","9"} with B selected give index 1 and ID "9".
                        // indexOf returns the first match, so duplicate names resolve to the first
                        // ID.
                        String SubSubjectID = SubSubjectValList[Arrays.asList(SubSubjectNameList).indexOf(spSubSubject.getSelectedItem().toString())];
                        // Set before creating the task so that the task copies mode 3.
                        SearchFor = 3;
                        new onmouseclick_tutorialHandler().execute("getFixSubCou~FixSubCourseID\u0152" + SubSubjectID + "~GetType\u0152-11");
                    }
                });

        final AlertDialog customAlertDialog = alertDialogBuilderUserInput.create();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.show();
            }
        });
        // Opens the dialog at startup while the subject request is still loading.
        fab.callOnClick();
    }

    /**
     * Each instance sends one request: doInBackground fetches the reply off the main thread, and
     * onPostExecute turns it into spinner entries or list rows on the main thread.
     */
    private class onmouseclick_tutorialHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        // This request's own mode and reply, so a reply is parsed as what was asked for even when
        // another request starts before it arrives.
        int SearchFor = OnmouseclickTutorial.this.SearchFor;
        /**
         * Filled by doInBackground and read in onPostExecute. It shadows the activity's result
         * field, so clreaAllObjects does not touch it.
         */
        StringBuilder result;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String Params = params[0].toString();
                // The whole parameter string, separators included, is URL-encoded as one query
                // value.
                Params = URLEncoder.encode(Params, "utf-8");
                String URL = Url + "api/app/?Params=" + Params;
                result = new CallAPI().Call(URL);
                return true;
            } catch (Exception e) {
                // Any failure, a network error included, becomes false, which onPostExecute
                // reports with a toast.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OnmouseclickTutorial.this);
            // Also stored on the activity's progressDialog field; this task dismisses its own
            // reference.
            OnmouseclickTutorial.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Cleared before parsing, so a failed video request leaves the list empty instead of
            // showing the previous results.
            if (SearchFor == 3) {
                attendList.clear();
            }

            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();

                    // Strip the three-character wrapper around the XML payload
                    String xmlString = result.toString();
                    // For example, "abc<T/>xyz" becomes "<T/>". A reply shorter than six
                    // characters throws here and ends in the catch toast.
                    xmlString = xmlString.substring(3, xmlString.length() - 3);
                    // In modes 1 and 2 these collect every value, each followed by "~"; in mode 3
                    // they hold only the current row's name and URL.
                    String TempData1 = "", TempData2 = "";
                    parser.setInput(new StringReader(xmlString));
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if (SearchFor == 3) {
                                    if (name.equals("SubCourseName")) {
                                        // nextText reads the element's text and leaves the parser
                                        // on its end tag.
                                        TempData1 = parser.nextText();

                                    } else if (name.equals("URL")) {
                                        TempData2 = parser.nextText();
                                    }
                                } else if (SearchFor == 1) {
                                    // For example, CourseName elements "Math" and "Art" build
                                    // "Math~Art~", and the FixCourseVideoID values build the
                                    // matching ID string the same way.
                                    if (name.equals("CourseName"))
                                        TempData1 += parser.nextText() + "~";
                                    else if (name.equals("FixCourseVideoID"))
                                        TempData2 += parser.nextText() + "~";
                                } else if (SearchFor == 2) {
                                    if (name.equals("SubCourseName"))
                                        TempData1 += parser.nextText() + "~";
                                    else if (name.equals("FixSubCourseID"))
                                        TempData2 += parser.nextText() + "~";
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (SearchFor == 3) {
                                    String name1 = parser.getName();
                                    // Each closing Table tag ends one video row. The fields are
                                    // reset so that a row missing a tag gets an empty string, not
                                    // the previous row's value.
                                    if (name1.equals("Table")) {
                                        attendList.add(new Model(TempData1, TempData2, null, null, null, null, null, null, null, null));
                                        TempData1 = "";
                                        TempData2 = "";
                                    }
                                }
                                break;
                            case XmlPullParser.TEXT:
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    if (SearchFor == 3) {
                        if (attendList.size() == 0) {
                            attendList.add(new Model("No Recrods.", "", null, null, null, null, null, null, null, null));
                        }
                        progressDialog.dismiss();
                    } else {
                        if (SearchFor == 1) {
                            // Drops the trailing "~" so that split yields no empty last item:
                            // "Math~Art~" becomes "Math~Art" and splits into two names. With no
                            // rows the strings stay empty, and split returns one empty name.
                            if (TempData1.length() > 0) {
                                TempData1 = TempData1.substring(0, TempData1.toString().length() - 1);
                                TempData2 = TempData2.substring(0, TempData2.toString().length() - 1);
                            }
                            SubjectNameList = TempData1.split("~");
                            SubjectValueList = TempData2.split("~");
                            Spinner spSubject = (Spinner) dialogLayout.findViewById(R.id.spSubject);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, SubjectNameList);
                            spSubject.setAdapter(adapter);
                            progressDialog.dismiss();
                            spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Sets the activity's mode, not this task's copy, so the new
                                    // task is created in mode 2. Picking subject i sends the ID at
                                    // the same index.
                                    OnmouseclickTutorial.this.SearchFor = 2;
                                    new onmouseclick_tutorialHandler().execute("getFixSubCou~SubjectID\u0152" + SubjectValueList[i] + "~GetType\u0152-10");
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    RaiseToast("onNothingSelected");
                                }
                            });
                        } else if (SearchFor == 2) {
                            if (TempData1.length() > 0) {
                                TempData1 = TempData1.substring(0, TempData1.toString().length() - 1);
                                TempData2 = TempData2.substring(0, TempData2.toString().length() - 1);
                            }
                            // These new arrays replace the fields that the Apply handler reads, so
                            // a later pick maps to the latest IDs.
                            SubSubjectNameList = TempData1.split("~");
                            SubSubjectValList = TempData2.split("~");
                            Spinner spSubSubject = (Spinner) dialogLayout.findViewById(R.id.spSubSubject);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, SubSubjectNameList);
                            spSubSubject.setAdapter(adapter);
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    RaiseToast("Enter valid details?");
                }
            } else {
                progressDialog.dismiss();
                RaiseToast("Enter valid details?");
            }
            // Refers to the list adapter field, since the spinner adapters above are scoped to
            // their branches. It runs in every mode and after failures.
            adapter.notifyDataSetChanged();
            // Clears the activity's parser and result fields; this task's own result is left as it
            // is.
            clreaAllObjects();
            super.onPostExecute(success);
        }
    }

    private void RaiseToast(String Message) {
        Toast t = Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG);
        t.show();
    }

    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    /**
     * Binds each Model in attendList to a tutorial_list row: the title text from getCell1 and a
     * link button driven by getCell2.
     */
    public class onmouseclick_tutorialAdapter extends BaseAdapter {
        Activity activity;
        /**
         * The same list object that the activity fills, so its changes show after
         * notifyDataSetChanged.
         */
        public ArrayList<Model> attendList;

        public onmouseclick_tutorialAdapter(Activity activity, ArrayList<Model> attendList) {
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

        private class ViewHolder {
            TextView mSubCourseName;
            ImageButton mURL;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder viewHolder;
            // Inflates a row only when no recycled view is passed in; the ViewHolder kept in the
            // view's tag saves repeating findViewById for recycled rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tutorial_list, null);
                viewHolder = new ViewHolder();
                viewHolder.mSubCourseName = (TextView) convertView.findViewById(R.id.tvTitleName);// TITLE NAME
                viewHolder.mURL = (ImageButton) convertView.findViewById(R.id.ibURLIcon);// Image URL
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Model model = attendList.get(position);
            viewHolder.mSubCourseName.setText(model.getCell1().toString());//Title Name
            String mMyUrl = model.getCell2().toString();
            // URLs under three characters, such as the placeholder row's empty URL, hide the
            // button. Visibility is set in both branches because a recycled view may still carry
            // the other state.
            if (mMyUrl.length() < 3) {
                viewHolder.mURL.setVisibility(View.GONE);
            } else {
                viewHolder.mURL.setVisibility(View.VISIBLE);
                // The video ID is taken as the text after "youtu.be/", or after "v=" in a watch
                // link. split treats its argument as a regex, so the "." matches any character.
                final String[] yt = mMyUrl.split("youtu.be/|v=");
                // A new listener is set on every bind so that a recycled button opens this row's
                // video, not the one it showed before.
                viewHolder.mURL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = null;
                        // Prefer the YouTube app, fall back to the browser
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + yt[yt.length - 1]));
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://www.youtube.com/watch?v=" + yt[yt.length - 1]));
                        try {
                            // ActivityNotFoundException is thrown when no installed app handles
                            // the vnd.youtube URI.
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            startActivity(intent2);
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
