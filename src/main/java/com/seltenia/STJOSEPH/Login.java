/*
 * Signs the user in, either from the form or automatically from credentials saved by an earlier
 * login, and opens the dashboard or the notification screen on success. onCreate fetches the
 * Firebase instance token, requests storage permission and wipes the shared preferences if they
 * were saved under another app name. It then wires up the form and, when a username and password
 * are stored, starts LoginHandler at once. LoginHandler posts the credentials and token in the
 * background, parses the XML reply and copies the user's details into preferences, where the other
 * screens read them. Connectivity changes are reported through showSnack while the activity is
 * resumed.
 */
package com.seltenia.STJOSEPH;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Login extends Common implements ConnectivityReceiver.ConnectivityReceiverListener {

    XmlPullParser parser;

    /**
     * The credentials and device token that LoginHandler sends. They are filled from the form,
     * from preferences or by the Firebase callback.
     */
    String Username = "", Password_ = "", InstanceID = "";
    StringBuilder result = new StringBuilder();
    TextView txt_id = null;
    SharedPreferences shared;
    private Button btnLogin;
    private TextInputLayout usernameWrapper;
    private TextInputLayout passwordWrapper;
    private Activity currentActivity;
    boolean isCheck = false;
    boolean isConnected = false;
    /**
     * Read from preferences only during the automatic login. When true, a successful login opens
     * Notification instead of Dashboard.
     */
    private boolean isRedirectToNotification=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O onward the token arrives asynchronously, so InstanceID stays empty
            // until the listener runs. A login posted before then, such as the automatic one at
            // the end of onCreate, carries an empty device ID.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener( this,  new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // Get new Instance ID token
                            InstanceID = instanceIdResult.getToken();

                        }
                    });
        }
        else
        {
            // Below Android O the token is read synchronously.
            InstanceID =FirebaseInstanceId.getInstance().getToken();
        }

        currentActivity = this;

        IsConnected();

        GrantPremission grantPremission = new GrantPremission();

        grantPremission.GrantPremission();

        shared = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        // Preferences saved under another app name, or with no SchoolName yet, are cleared so no
        // saved login is reused. SchoolName is written only when a login succeeds, which is what
        // keeps the file on later launches.
        if (!shared.getString("SchoolName", "").equals(getResources().getString(R.string.app_name))) {

            SharedPreferences.Editor editor = shared.edit();
            editor.clear();
            editor.commit();
            shared = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE); /*Assign Object*/
        }

        usernameWrapper = (TextInputLayout) findViewById(R.id.usernameWrapper);
        passwordWrapper = (TextInputLayout) findViewById(R.id.passwordWrapper);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        /*Password Lost SFocus*/
        passwordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard when the field loses focus with text in it. An empty field
                // leaves the keyboard open.
                if (!hasFocus) {
                    if (InputValidation.hasText(passwordWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });

        /*User Name of Focus*/
        usernameWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(usernameWrapper.getEditText())) {
                        hideKeyboard(currentActivity);
                    }
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked on each click, so a tap while offline only shows the snackbar and sends
                // nothing.
                isConnected = ConnectivityReceiver.isConnected();

                if (!isConnected) {
                    showSnack(isConnected);
                    return;
                }
                hideKeyboard(currentActivity);
                // Both fields must contain text. Otherwise the click does nothing further.
                if (checkValidation(usernameWrapper, passwordWrapper)) {
                    Username = usernameWrapper.getEditText().getText().toString();
                    Password_ = passwordWrapper.getEditText().getText().toString();
                    LoginHandler loginHandler = new LoginHandler();
                    // The argument is ignored, because doInBackground reads Username, Password_
                    // and InstanceID from the activity's fields.
                    loginHandler.execute("");
                }

            }
        });

        /*User Already Logged Check*/
        if (!shared.getString("Username", "").equals("") && !shared.getString("pwd", "").equals("")) {

            // Both keys must be non-empty for the automatic login. LoginHandler writes them from
            // the server's reply, not from the form.
            Username = shared.getString("Username", "");
            Password_ = shared.getString("pwd", "");
            isRedirectToNotification=shared.getBoolean("isRedirectToNotification",false);
            LoginHandler loginHandler = new LoginHandler();
            loginHandler.execute("");
        }
    }

    /**
     * Returns true only when both layouts' edit texts pass InputValidation.hasText.
     */
    private boolean checkValidation(TextInputLayout Username, TextInputLayout Password) {

        boolean isValid = false;
        if (InputValidation.hasText(Username.getEditText()) && InputValidation.hasText(Password.getEditText())) {
            isValid = true;
        }

        return isValid;
    }


    /**
     * Besides showing the toast, this empties both fields, so after a failed login the user must
     * type the details again.
     */
    private void RaiseToast(String Message) {

        Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG).show();
        usernameWrapper.getEditText().setText("");
        passwordWrapper.getEditText().setText("");
    }

    private void clreaAllObjects() {
        parser = null;
        result = null;
    }

    private class GrantPremission {
        public void GrantPremission() {
            // On Android M and later the request is made only when WRITE_EXTERNAL_STORAGE is not
            // yet granted. On earlier versions requestPermissions is called every time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int NoAcess = checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (NoAcess != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(currentActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            } else {
                ActivityCompat.requestPermissions(currentActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    private class LoginHandler extends AsyncTask<String, Void, Boolean> {


        @Override
        protected Boolean doInBackground(String... arg0) {
            try {

                // The body uses the same ~-separated name and value pairs as the other requests,
                // with the token sent as DeviceID. Common.Url is the server base address.
                result = new CallAPI().Post(Common.Url + "AppPost/Post/", "getlogin~schoolid\u01521~GetType\u0152-10~DeviceID\u0152" + InstanceID + "~username\u0152" + Username + "~Password\u0152" + Password_);

                return true;
            } catch (Exception e) {
                // Any exception from the post becomes false, and onPostExecute then shows the
                // error toast.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Login.this);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.hide();
            progressDialog.dismiss();
            // The dialog is released here, before parsing, so the null check in the catch below
            // finds it already null.
            progressDialog = null;

            if (success) {
                try {
                    // Edits are committed only when a LoginID was read. In every other outcome the
                    // editor is dropped and the preferences stay as they were.
                    SharedPreferences.Editor editor = shared.edit();
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();

                    // Two characters are removed from each end before parsing. A reply shorter
                    // than four characters makes substring throw and reaches the catch, which
                    // shows the exception message.
                    StringReader sr = new StringReader(result.toString().substring(2, result.toString().length() - 2));
                    parser.setInput(sr);
                    String Code = "";
                    String slideImages = "";
                    Boolean isLoginSuccess = false;
                    // Tracks which section is being read: Table is 1, Table1 is 2 and Table2 is 3.
                    // Only start tags change it, so fields that come after a section closes still
                    // count for that section until the next one opens.
                    int Table = 0;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:

                                Code = parser.getName();
                                if (Code.equals("Table")) {
                                    Table = 1;
                                }
                                else if (Code.equals("Table1")) {
                                    Table = 2;
                                }
                                else if (Code.equals("Table2")) {
                                    Table = 3;
                                }
                                else if (Code.equals("LoginID") && Table == 1) {
                                    // A LoginID inside Table is what marks the login as
                                    // successful. SchoolName is stored at the same time, so the
                                    // check in onCreate keeps these preferences on the next
                                    // launch.
                                    editor.putString("LoginID", parser.nextText());
                                    editor.putString("SchoolName", getResources().getString(R.string.app_name));
                                    isLoginSuccess = true;
                                } else if (Code.equals("ClassID") && Table == 1) {
                                    editor.putString("ClassID", parser.nextText());

                                } else if (Code.equals("Username") && Table == 1) {
                                    editor.putString("Username", parser.nextText());
                                } else if (Code.equals("pwd") && Table == 1) {
                                    editor.putString("pwd", parser.nextText());
                                } else if (Code.equals("StudentName") && Table == 1) {
                                    editor.putString("StudentName", parser.nextText());
                                } else if (Code.equals("RollNo") && Table == 1) {
                                    editor.putString("RollNo", parser.nextText());
                                } else if (Code.equals("ClassName") && Table == 1) {
                                    editor.putString("ClassName", parser.nextText());
                                } else if (Code.equals("UserID") && Table == 1) {
                                    editor.putString("UserID", parser.nextText());
                                } else if (Code.equals("SessionID") && Table == 1) {
                                    editor.putString("SessionID", parser.nextText());

                                } else if (Code.equals("SchoolID") && Table == 1) {
                                    editor.putString("SchoolID", parser.nextText());

                                } else if (Code.equals("ImageURL") && Table == 1) {
                                    editor.putString("ImageURL", parser.nextText());

                                }else if (Code.equals("ImageURL") && Table == 2) {
                                    // Each ImageURL under Table1 is added with a trailing
                                    // semicolon. For example, two URLs a and b give "a;b;".
                                    slideImages = slideImages + parser.nextText()+";";

                                }  else if (Code.equals("AboutSchool") && Table == 3) {
                                    editor.putString("AboutSchool", parser.nextText());

                                } else if (Code.equals("NotificationCount") && Table == 1) {
                                    // NotificationCount and PopupAppOfferMessage from the reply
                                    // are stored under the keys NotifyCount and PopupMessage.
                                    editor.putString("NotifyCount", parser.nextText());

                                } else if (Code.equals("PopupAppOfferMessage") && Table == 1) {
                                    editor.putString("PopupMessage", parser.nextText());

                                } else if (Code.equals("MobileNo") && Table == 1) {
                                    editor.putString("MobileNo", parser.nextText());

                                }
                                break;
                            case XmlPullParser.END_TAG:
                                Code = parser.getName();
                                break;

                        }
                        event = parser.next();
                    }
                    parser = null;
                    if (isLoginSuccess) {
                        // SlideImages is written even when it is empty, which replaces any list
                        // left by an earlier login.
                        editor.putString("SlideImages", slideImages);
                        editor.commit();
                        clreaAllObjects();
                        Intent dashboardIntent = new Intent(getApplicationContext(), Dashboard.class);
                       // The flag is set only during the automatic login in onCreate. Otherwise it
                       // stays false and Dashboard opens.
                       if(isRedirectToNotification)
                       {
                           dashboardIntent=new Intent(getApplicationContext(), Notification.class);

                       }
                        startActivity(dashboardIntent);
                    } else {
                        // The reply parsed without error but held no LoginID inside Table.
                        RaiseToast("Enter valid details?");
                    }
                } catch (Exception ex) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog.hide();
                    }
                    // Shows the raw exception message instead of the usual text, and leaves the
                    // fields as they are.
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                RaiseToast("Enter valid details?");
            }

            // Runs on every path. After a success it repeats the earlier call, which only sets
            // both fields to null again.
            clreaAllObjects();

            super.onPostExecute(success);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The back key clears the user-type preferences that MainActivity checks, so that
            // screen no longer forwards straight to Login.
            SharedPreferences sh1 = getSharedPreferences("onmouseclick_userType", MODE_PRIVATE);
            SharedPreferences.Editor editor = sh1.edit();
            editor.clear();
            editor.commit();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

        showSnack(isConnected);
    }

}
