/*
 * Lets the signed-in user change their password. Three fields are checked locally, then a
 * background task posts the old and new password with the stored school and username and reads a
 * Status from the XML reply. The focus listeners only hide the keyboard. The button handler
 * validates, copies the two passwords into fields that the task reads on its worker thread, and
 * starts the task. On success the new password is saved to the shared preferences and the
 * dashboard opens; every other outcome shows a toast.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChangePassword extends Common {
    private TextInputLayout cureentPasswordWrapper;
    private TextInputLayout newPasswordWrapper;
    private TextInputLayout confirmPasswordWrapper;
    private Button btnlogin;
    private Activity curretnActivity;
    StringBuilder result = new StringBuilder();
    XmlPullParser parser;
    SharedPreferences sh;
    /**
     * Copied from the fields just before the task starts, so doInBackground reads strings instead
     * of views off the UI thread.
     */
    String CurPasword = "", NewPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        curretnActivity = this;
        cureentPasswordWrapper = (TextInputLayout) findViewById(R.id.currentpasswordWrapper);
        newPasswordWrapper = (TextInputLayout) findViewById(R.id.newpasswordWrapper);
        confirmPasswordWrapper = (TextInputLayout) findViewById(R.id.confirmpasswordWrapper);
        btnlogin = (Button) findViewById(R.id.btnLogin);
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        // Leaving a filled field hides the keyboard; leaving an empty one does not.
        cureentPasswordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(cureentPasswordWrapper.getEditText())) {
                        hideKeyboard(curretnActivity);
                    }
                }
            }
        });
        // The same rule applies to the new password field.
        newPasswordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(newPasswordWrapper.getEditText())) {
                        hideKeyboard(curretnActivity);
                    }
                }
            }
        });
        confirmPasswordWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(confirmPasswordWrapper.getEditText())) {
                        hideKeyboard(curretnActivity);
                    }
                }
            }
        });
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(curretnActivity);
                // A false result has already set focus or shown a toast, so the click just ends.
                if (!checkValidation(cureentPasswordWrapper, newPasswordWrapper, confirmPasswordWrapper)) {
                    return;
                }
                // Read only after validation, so they hold exactly the text that passed the
                // checks.
                CurPasword = cureentPasswordWrapper.getEditText().getText().toString();
                NewPassword = newPasswordWrapper.getEditText().getText().toString();
                // The task reads the passwords from CurPasword and NewPassword set just above.
                new ChangePasswordHandler().execute("");
            }
        });
    }

    /**
     * Checks in a fixed order and stops at the first failure. First, each empty field in turn gets
     * focus. Next comes a new password equal to the current one, then a confirmation that differs.
     * Example: current "abc" and new "abc" show a toast and clear the new and confirm fields; new
     * "abc1" with confirm "abc2" clears both and focuses confirm. Returns true only when every
     * check passes.
     */
    private boolean checkValidation(TextInputLayout curPassWord, TextInputLayout newPassword, TextInputLayout confirmPassword) {
        String sCurPassWord = curPassWord.getEditText().getText().toString();
        String sNewPassword = newPassword.getEditText().getText().toString();
        String sConfirmPassword = confirmPassword.getEditText().getText().toString();
        if (!InputValidation.hasText(curPassWord.getEditText())) {
            curPassWord.requestFocus();
        } else if (!InputValidation.hasText(newPassword.getEditText())) {
            newPassword.requestFocus();
        } else if (!InputValidation.hasText(confirmPassword.getEditText())) {
            confirmPassword.requestFocus();
        } else if (!sCurPassWord.equals("") && !sNewPassword.equals("") && sCurPassWord.equals(sNewPassword)) {
            Toast.makeText(getApplicationContext(), "Choose Different Password than Old Password", Toast.LENGTH_LONG).show();
            newPassword.getEditText().setText("");
            newPassword.requestFocus();
            confirmPassword.getEditText().setText("");
        } else if (!sNewPassword.equals(sConfirmPassword)) {
            Toast.makeText(getApplicationContext(), "Choose same as New Password", Toast.LENGTH_LONG).show();
            newPassword.getEditText().setText("");
            confirmPassword.getEditText().setText("");
            confirmPassword.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Shows the message and empties all three fields.
     */
    private void RaiseToast(String Message) {
        Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_LONG).show();
        cureentPasswordWrapper.getEditText().setText("");
        newPasswordWrapper.getEditText().setText("");
        confirmPasswordWrapper.getEditText().setText("");
    }

    private class ChangePasswordHandler extends AsyncTask<String, Void, Boolean> {
        /**
         * Shadows the activity's inherited progressDialog; onPreExecute stores the same dialog in
         * both.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The passwords travel in the POST body, as getlogin's do, not in the logged URL.
                String sURL = Url + "AppPost/Post/";
                CallAPI callAPI = new CallAPI();
                result = callAPI.Post(sURL, "updatepassword~schoolid\u0152" + sh.getString("SchoolID", "") + "~Operation\u01526~UserTypeID\u01523~UserName\u0152" + sh.getString("Username", "") + "~PassWOrd\u0152" + NewPassword + "~OldPassword\u0152" + CurPasword);
                return true;
            } catch (Exception e) {
                // Any exception becomes false and leads to the generic toast in onPostExecute.
                return false;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ChangePassword.this);
            ChangePassword.this.progressDialog = progressDialog;
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }

        protected void onPostExecute(final Boolean success) {
            // Dismissed first, so every branch below, including parse failures, ends with the
            // spinner gone.
            progressDialog.dismiss();
            if (success) {
                try {
                    String name = null;
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    parser = parserFactory.newPullParser();
                    // This reply is trimmed by two characters at each end, not three as in the
                    // calendar screen; a reply shorter than four characters throws and is caught
                    // below.
                    parser.setInput(new StringReader(result.toString().substring(2, result.toString().length() - 2)));
                    int eventType = parser.getEventType();
                    Boolean passwordChanged = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // Only a Status text of exactly "2" counts as success; any other
                                // value, or no Status element at all, falls through to the "not
                                // valid" toast.
                                if (name.equals("Status")) {
                                    String Status = parser.nextText();
                                    if (Status.equals("2")) {
                                        Toast.makeText(getApplicationContext(), "Password Changed Successfully.", Toast.LENGTH_LONG).show();
                                        SharedPreferences.Editor editor = sh.edit();
                                        // Saves the new password field's text under "pwd"; commit
                                        // writes it before returning.
                                        editor.putString("pwd", newPasswordWrapper.getEditText().getText().toString());
                                        editor.commit();
                                        passwordChanged = true;
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                break;
                        }
                        eventType = parser.next();
                    }
                    parser = null;
                    if (passwordChanged) {
                        clreaAllObjects();
                        // Starts the dashboard on top without finishing this screen.
                        Intent it = new Intent(getApplicationContext(), Dashboard.class);
                        startActivity(it);
                    } else {
                        Toast.makeText(getApplicationContext(), "Password is not valid. Try Again...", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A malformed reply gets the same message as a failed request.
                    Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Enter valid details?", Toast.LENGTH_LONG).show();
            }
            // Runs on every path, so the response is emptied after any reply.
            clreaAllObjects();

            super.onPostExecute(success);
        }
    }

    /**
     * Empties the builder in place instead of dropping it; the next Post call replaces it anyway.
     */
    private void clreaAllObjects() {
        parser = null;
        result.setLength(0);
    }

}
