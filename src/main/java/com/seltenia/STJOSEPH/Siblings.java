/*
 * Lists the signed-in student's siblings and lets the user switch to a sibling's account.
 * SiblingHandler requests the list using the SchoolID, SessionID and UserID preferences, parses
 * each Table element into a Model and notifies SiblingsAdapter. For rows that have a username, the
 * adapter shows roll number, username and password and a login link. That link replaces the stored
 * preferences with the sibling's username and password before opening Login. The activity and the
 * adapter share one productList, which is filled only in onPostExecute.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Siblings extends Common {

    StringBuilder result = new StringBuilder();
    XmlPullParser parser;

    /**
     * The same preferences file supplies the request values and is rewritten by a row's login
     * link.
     */
    SharedPreferences sh;

    /**
     * Shared by reference with SiblingsAdapter; rows are added only in onPostExecute, on the main
     * thread.
     */
    private ArrayList<Model> productList;

    SiblingsAdapter adapter = null;

    DownloadManager dm = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siblings);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        productList = new ArrayList<Model>();

        ListView lvSiblingList = (ListView) findViewById(R.id.tvSiblingList);

        adapter = new SiblingsAdapter(this, productList);

        lvSiblingList.setAdapter(adapter);

        // The task starts only after the adapter is attached, because onPostExecute adds to
        // productList and notifies this adapter.
        new SiblingHandler().execute("");

    }

    private void RaiseToast(String Message) {
        Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Runs at the end of onPostExecute on every path; afterwards result stays null until
     * doInBackground assigns a new response.
     */
    private void clreaAllObjects() {

        this.parser = null;
        this.result = null;
    }

    /**
     * Reads cell2 as the name, cell3 as the roll number, cell4 as the username and cell5 as the
     * password of each row.
     */
    public class SiblingsAdapter extends BaseAdapter {

        /**
         * Kept in the row view's tag so the lookups run only when a new row view is inflated.
         */
        private class ViewHolder {

            TextView tvStudent;
            TextView tvRollNo;
            TextView tvUsername;
            TextView tvPassword;
            TextView tvLogin;

        }

        Activity activity;
        public ArrayList<Model> productList;

        public SiblingsAdapter(Activity activity,
                               ArrayList<Model> ProductList) {
            super();
            this.activity = activity;
            this.productList = ProductList;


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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final SiblingsAdapter.ViewHolder holder;

            LayoutInflater inflater = activity.getLayoutInflater();

            // A null convertView means no recycled row is available, so one is inflated and its
            // holder stored with setTag; otherwise the holder is read back with getTag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.sibling_list,
                        null);
                holder = new SiblingsAdapter.ViewHolder();
                holder.tvStudent = (TextView) convertView.findViewById(R.id.tvStudent);
                holder.tvRollNo = (TextView) convertView.findViewById(R.id.tvRollNo);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvPassword = (TextView) convertView.findViewById(R.id.tvPassword);
                holder.tvLogin = (TextView) convertView.findViewById(R.id.tvLogin);

                convertView.setTag(holder);

            } else {

                holder = (SiblingsAdapter.ViewHolder) convertView
                        .getTag();

            }

            final Model item = productList.get(position);

            holder.tvStudent.setText(item.getCell2().toString());

            // Captured as final locals so the click listener below keeps this row's values; the
            // listener is set again on every bind, so a recycled row uses the credentials of its
            // current item.
            final String username = item.getCell4().toString();
            final String password = item.getCell5().toString();

            // An empty username blanks the detail fields and hides the login link; this covers the
            // "No Records." placeholder, whose username is "".
            if(username.isEmpty()){
                holder.tvRollNo.setText("");
                holder.tvUsername.setText("");
                holder.tvPassword.setText("");
                holder.tvLogin.setVisibility(View.GONE);
            }else {
                holder.tvRollNo.setText("Roll No.: " + item.getCell3().toString());
                holder.tvUsername.setText("Username: " + item.getCell4().toString());
                holder.tvPassword.setText("Password: " + item.getCell5().toString());

                holder.tvLogin.setVisibility(View.VISIBLE);
                holder.tvLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // clear removes every key in the preferences file, including SchoolID,
                        // SessionID and UserID, so only Username, pwd and SchoolName are stored
                        // when Login starts. commit writes synchronously, so the values are saved
                        // before startActivity runs.
                        SharedPreferences.Editor editor = sh.edit();
                        editor.clear();
                        editor.putString("Username", username);
                        editor.putString("pwd", password);
                        editor.putString("SchoolName", getResources().getString(R.string.app_name));
                        editor.commit();

                        Intent intent = new Intent(getApplicationContext(), Login.class);
                        startActivity(intent);

                    }
                });
            }

            return convertView;
        }

    }

    /**
     * Fetches the sibling list in doInBackground and parses it in onPostExecute on the main
     * thread, where the list and the adapter may be changed.
     */
    private class SiblingHandler extends AsyncTask<String, Void, Boolean> {

        /**
         * The handler keeps its own reference, and onPreExecute also stores the same dialog in the
         * activity's progressDialog field.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... arg0) {
            String encUrl = "";

            try {

                encUrl = Url + "api/" + "app/" + "?Params="
                        + URLEncoder.encode("gsibling~schoolid" + "\u0152"
                        + sh.getString("SchoolID", "")
                        + "~Sessionid" + "\u0152"
                        + sh.getString("SessionID", "")
                        + "~StudentID" + "\u0152"
                        + sh.getString("UserID", "")
                        + "~GetType" + "\u0152" + "-10", "utf-8");

                CallAPI callApi = new CallAPI();
                result = callApi.Call(encUrl);
                return true;

            } catch (Exception e) {
                // Any exception from building the URL or from the call ends here, and
                // onPostExecute shows the toast instead of parsing.
                return false;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Siblings.this);
            Siblings.this.progressDialog = progressDialog;
            progressDialog.setMessage("Loading, Please wait...");
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    // strip the three wrapper characters on each side of the XML payload
                    String resultXML = result.toString()
                            .substring(3, result.toString().length() - 3);

                    // A response shorter than six characters makes the substring above throw, and
                    // the catch turns that into the toast.
                    parser.setInput(new StringReader(resultXML));
                    int eventType = parser.getEventType();
                    String strStudent = "";
                    String strStudentID = "";
                    String strRollNo = "";
                    String strUsername = "";
                    String strPassword = "";


                    // Set at the first Table start tag and never reset.
                    boolean isTable = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {


                        switch (eventType) {
                            case XmlPullParser.END_TAG:
                                String strName = parser.getName();
                                // A closing Table adds one Model with StudentID, name, roll
                                // number, username and password in that order, then clears all
                                // five values so a field missing from the next Table stays "".
                                if (strName.equals("Table")) {

                                    productList.add(new Model(strStudentID, strStudent, strRollNo, strUsername, strPassword, null, null, null, null,
                                            null));


                                    strStudentID = "";
                                    strStudent = "";
                                    strRollNo = "";
                                    strUsername = "";
                                    strPassword = "";
                                }
                                break;

                            case XmlPullParser.START_TAG:

                                String strName1 = parser.getName();

                                if (strName1.equals("Table")) {

                                    isTable = true;

                                } else if (strName1.equals("StudentID")
                                        && isTable == true) {

                                    // Only StudentID requires a Table start tag to have been seen;
                                    // Name, RollNo, UserName and Password are read wherever they
                                    // occur, and a later value replaces an earlier one until the
                                    // next closing Table.
                                    strStudentID = parser.nextText();

                                } else if (strName1.equals("Name")) {


                                    strStudent =parser.nextText();

                                }else if (strName1.equals("RollNo")) {

                                    strRollNo = parser.nextText();

                                }else if (strName1.equals("UserName")) {

                                    strUsername = parser.nextText();

                                }else if (strName1.equals("Password")) {

                                    strPassword = parser.nextText();

                                }

                                break;
                            default:
                                break;
                        }

                        eventType = parser.next();
                    }
                    parser = null;
                    // With no rows, a placeholder whose second value is "No Records." and whose
                    // username is empty is shown; getView therefore prints only that text and
                    // hides the login link.
                    if ((productList.size() == 0)) {
                        productList.add(new Model("", "No Records.", "",
                                "", "", null, null, null, null, null));
                    }

                    adapter.notifyDataSetChanged();

                } catch (Exception ex) {
                    // Rows added before the error are in the list too, so the adapter is told.
                    adapter.notifyDataSetChanged();
                    RaiseToast("Enter valid details?");


                }
            } else {
                RaiseToast("Enter valid details?");

            }
            // Runs on every path before the dialog is dismissed.
            clreaAllObjects();

            progressDialog.dismiss();

            super.onPostExecute(success);
        }
    }

}
