/*
 * Lets a signed-in user change their stored contact, either a mobile number or an email address
 * depending on a string resource, after proving control of it with a one-time code. The update
 * button checks that the two entered values match, generates a six-digit code on the device and
 * starts GenerateOTPHandler, which asks the server to send that code by SMS or email. When that
 * request returns, a dialog asks for the code, and only an exact match starts
 * UpdateContactHandler, which sends the new value and closes the activity on success. The mode,
 * the code and the new value live in activity fields that these steps share, so the dialog checks
 * against the code from the most recent click.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class UpdateContact extends Common {


    private TextInputLayout FirstContactWrapper,confirmFirstContactWrapper;
    private Button btnUpdate;
    private Activity curretnActivity;
    XmlPullParser parser;
    SharedPreferences sh;
    /**
     * Selects which contact is edited; it is read once from a string resource in onCreate, so it
     * is fixed for a given build. Only the exact values mobile and email change hints, input types
     * or requests; with any other value a valid click generates a code but sends nothing.
     */
    String updatationFor="";
    StringBuilder result =new StringBuilder();
    /**
     * Set by the update button and read later by the OTP dialog, so clicking update again before
     * entering the code replaces the code that must be typed and the value that will be saved.
     */
    String otp="",FirstContact="";
    AlertDialog dialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contact);
        curretnActivity = this;

        FirstContactWrapper = (TextInputLayout) findViewById(R.id.FirstContactWrapper);
        confirmFirstContactWrapper = (TextInputLayout) findViewById(R.id.confirmFirstContactWrapper);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        // The same preference file supplies SchoolID, LoginID and UserID for every request; a
        // missing key becomes an empty string in the parameters.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        updatationFor=  getResources().getString(R.string.which_contact_update).toString();


        if(updatationFor.equals("mobile")) {
            FirstContactWrapper.getEditText().setHint("Mobile No.");
            confirmFirstContactWrapper.getEditText().setHint("Confirm Mobile No.");
            FirstContactWrapper.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmFirstContactWrapper.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if(updatationFor.equals("email")) {
            FirstContactWrapper.getEditText().setHint("Email Address.");
            confirmFirstContactWrapper.getEditText().setHint("Confirm Email Address");
            FirstContactWrapper.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            confirmFirstContactWrapper.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // Leaving either field hides the soft keyboard, but only when InputValidation.hasText
        // accepts that field's content.
        FirstContactWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(FirstContactWrapper.getEditText())) {
                        Common.hideKeyboard(curretnActivity);
                    }
                }}});

        confirmFirstContactWrapper.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (InputValidation.hasText(confirmFirstContactWrapper.getEditText())) {
                        Common.hideKeyboard(curretnActivity);
                    }
                }}});

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.hideKeyboard(curretnActivity);
                if (checkValidation(FirstContactWrapper,confirmFirstContactWrapper)) {
                    FirstContact= FirstContactWrapper.getEditText().getText().toString();
                    Random rnd = new SecureRandom();
                    // nextInt(900000) yields 0 to 899999, and adding 100000 shifts that to 100000
                    // to 999999. For example, 0 becomes 100000 and 899999 becomes 999999, so the
                    // code always has six digits.
                    otp =String.valueOf(rnd.nextInt(900000)+100000);
                    try{
                        if(updatationFor.equals("mobile")) {
                            new GenerateOTPHandler().execute("api/app/?Params=" + URLEncoder.encode("sendSMS~schoolid\u0152" +
                                    sh.getString("SchoolID", "") + "~Operation\u0152" + -10 + "~ContentText\u0152" +otp +
                                    "~CreatedBy\u0152" + sh.getString("LoginID", "") + "~StudentList\u0152" +
                                    sh.getString("UserID", "") + ",", "utf-8"));

                        }else if(updatationFor.equals("email")){
                            new GenerateOTPHandler().execute("api/app/?Params=" + URLEncoder.encode("sendEMAIL~schoolid\u0152" +
                                    sh.getString("SchoolID", "") + "~Operation\u0152" + -10 + "~ContentText\u0152" +otp+
                                    "~CreatedBy\u0152" + sh.getString("LoginID", "") + "~StudentList\u0152" +
                                    sh.getString("UserID", "") + ",", "utf-8"));

                        }
                    }catch (Exception e){

                    }
                }
            }});
    }

    /**
     * Returns true only when both fields pass InputValidation.hasText, the first value is not
     * empty and the two strings are exactly equal; the checks run in that order and stop at the
     * first failure. Failing hasText only moves focus to that field. An empty first value or a
     * mismatch also shows a toast and clears both fields, so the user has to retype both. The
     * comparison is exact, so an email typed with different capitals counts as a mismatch.
     */
    private boolean checkValidation(TextInputLayout FirstContactWrapper,TextInputLayout confirmFirstContactWrapper) {
        boolean status=false;
        String FirstContact="",conFirstContact="";

        FirstContact= FirstContactWrapper.getEditText().getText().toString();
        conFirstContact=confirmFirstContactWrapper.getEditText().getText().toString();

        if (!InputValidation.hasText(FirstContactWrapper.getEditText())) {
            FirstContactWrapper.requestFocus();
        }
        else if (!InputValidation.hasText(confirmFirstContactWrapper.getEditText())) {
            confirmFirstContactWrapper.requestFocus();
        }
        else if(FirstContact.equals("")){
            Toast.makeText(getApplicationContext(), "Enter Valid Details!!!",Toast.LENGTH_LONG).show();
            FirstContactWrapper.getEditText().setText("");
            FirstContactWrapper.requestFocus();
            confirmFirstContactWrapper.getEditText().setText("");
        }
        else if(!(FirstContact.equals(conFirstContact))){

            if(updatationFor.equals("mobile")) {
                Toast.makeText(getApplicationContext(), "MobileNo & Confirm MobileNo are not matching.Please try again...", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(getApplicationContext(), "EmailID & Confirm EmailID are not matching.Please try again...", Toast.LENGTH_LONG).show();
            }
            FirstContactWrapper.getEditText().setText("");
            confirmFirstContactWrapper.getEditText().setText("");
            confirmFirstContactWrapper.requestFocus();
        }
        else {
            status=true;
        }
        return status;
    }

    /**
     * Sends the request built by the update button and, if that returns without an exception,
     * opens the OTP dialog. Success means only that CallAPI.Call did not throw; the response is
     * stored in result without being inspected.
     */
    private class GenerateOTPHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The caller has already URL-encoded params[0], whereas UpdateContactHandler does
                // the encoding itself.
                String  newURL=Common.Url+params[0].toString();

                result = new CallAPI().Call(newURL);

                return true;
            }catch(Exception e){

            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateContact.this);
            // Not cancelable, so the user cannot start another send while this one runs;
            // onPostExecute is the only place that dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }


        @Override
        protected void onPostExecute(Boolean b) {
            // Closed meanwhile (e.g. rotated): its window is gone, so no dialog of it is touched.
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
            progressDialog.dismiss();
            if (!b) {
                Toast.makeText(curretnActivity, "Enter Valid Details!!!",Toast.LENGTH_LONG).show();
                return;
            }
            // The search_by_name layout supplies the text field, and its hint is replaced to ask
            // for the code.
            View subView= LayoutInflater.from(curretnActivity).inflate(R.layout.search_by_name, null);
            final EditText txtOTP = (EditText) subView.findViewById(R.id.txtName);
            txtOTP.setHint("Enter OTP...");

            txtOTP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (InputValidation.hasText(txtOTP)) {
                            Common.hideKeyboard(curretnActivity);
                        }
                    }}});

            final AlertDialog dialog= new AlertDialog.Builder(curretnActivity)
                    .setView(subView).setTitle("Enter OTP").setPositiveButton("Update", null)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            txtOTP.setText("");
                            dialog.dismiss();
                        } }).create();

            // Positive button is wired after show so a wrong OTP keeps the dialog open
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only once the dialog is showing, which is why
                    // the listener is attached inside onShow and not on the builder.
                    Button btnOTP = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnOTP.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (InputValidation.hasText(txtOTP)) {
                                String clientOTP = txtOTP.getText().toString();
                                // Compares the exact text with the code from the latest click. A
                                // match sends the new value with the updatecontact operation and
                                // closes the dialog, while a mismatch shows a toast and leaves the
                                // dialog open for another try. An empty field does nothing.
                                if(clientOTP.equals(otp)){
                                    if(updatationFor.equals("mobile")) {
                                        new UpdateContactHandler().execute("updatecontact~StudentID\u0152" +
                                                sh.getString("UserID", "") + "~Operation\u0152" + -10 + "~MobileNo\u0152" +FirstContact);
                                    }else if(updatationFor.equals("email")) {
                                        new UpdateContactHandler().execute("updatecontact~StudentID\u0152" +
                                                sh.getString("UserID", "") + "~Operation\u0152" + -10 + "~EmailID\u0152" +FirstContact);
                                    }
                                    dialog.dismiss();

                                }else {
                                    Toast.makeText(curretnActivity, "Enter Valid OPT!!!",Toast.LENGTH_LONG).show();
                                }
                            }
                        } }); } });
            dialog.show();
            super.onPostExecute(b);
        }
    }

    /**
     * Sends the raw parameter string, URL-encoding it here. If the call does not throw, the
     * activity finishes; an exception shows the same toast as a failed send and leaves the screen
     * open so the user can retry.
     */
    private class UpdateContactHandler extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String  newURL=Common.Url+ "api/app/?Params="+ URLEncoder.encode(params[0].toString(), "utf-8");

                result = new CallAPI().Call(newURL);

                return true;
            }catch(Exception e){

            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UpdateContact.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading, Please wait...");
            progressDialog.show();
        }


        @Override
        protected void onPostExecute(Boolean b) {
            // Closed meanwhile (e.g. rotated): its window is gone, so its dialog is not touched.
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
            progressDialog.dismiss();

            if (b) {
                // Finishing returns to the previous screen; the shown code writes nothing to
                // SharedPreferences, so the stored values there are unchanged.
                curretnActivity.finish();
            } else {
                Toast.makeText(curretnActivity, "Enter Valid Details!!!",Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(b);
        }
    }
}
