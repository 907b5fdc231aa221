/*
 * Base activity for the app's screens: it holds the server addresses and shared constants, reports
 * network changes by toast, dismisses a leftover progress dialog on destroy, and builds the
 * options menu and its actions for a logged-in user. onResume registers each screen with
 * MyApplication as the connectivity listener, so the screen that resumed last receives
 * onNetworkConnectionChanged.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Common extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Base address; screens append "api/app/?Params=" and an encoded query to it.
     */
    public static String Url = "https://school.example/";
    public static String ImgUrl = "https://school.example/resource/temp/";
    public static String ImgUrlEditing = "https://school.example/file/image";
    public static String FileUrl = "https://school.example/resource/files/";
    public static String DIR_NAME="Onmouseclick";
    public static String thumb_w ="200",full_h="300";
    /**
     * Padded with "---" at both ends so month numbers 1 to 12 index it directly; MonthName[3] is
     * "Mar".
     */
    public static String[] MonthName={"---","Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec","---"};
    public static final String CHANNEL_NAME = "Student - School";
    public static final String CHANNEL_DESCRIPTION = "For more details, please visit on school.example";
    public static  String CHANNEL_ID = "com.seltenia.stjoseph-" + "OMC";
    public Context context;
    public SharedPreferences sh;
    Boolean isConnected = false;
    /**
     * The progress dialog that a screen's task showed last. It goes with the screen, e.g. when the
     * device is turned while the task runs, so the task's own dismiss later does nothing.
     */
    ProgressDialog progressDialog;

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    static final void hideKeyboard(Activity ctx) {
        View f = ctx.getCurrentFocus();
        if (f != null) {
            ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(f.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    public void showSnack(boolean isConnected) {
        String message;
        if (isConnected) {
            message = "Good! Connected to Internet";
        } else {
            message = "Sorry! Not connected to internet";
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the state once and stores it; a toast appears only when offline, and it stays silent
     * when connected.
     */
    public void IsConnected(){
        isConnected = ConnectivityReceiver.isConnected();
        if(!isConnected){
            showSnack(isConnected);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that the listener follows the screen in front.
        MyApplication.getInstance().setConnectivityListener(this);
    }
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    /**
     * Callback will be called when there is change
     * in network connectivity
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are only added when a Username is stored; otherwise the menu stays without items
        // even though true is returned.
        SharedPreferences sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        String username = sh.getString("Username", "");
        if (!username.equals("")) {
            getMenuInflater().inflate(R.menu.dashboard, menu);
            getMenuInflater().inflate(R.menu.main_menu, menu);

            LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_cart).getIcon();
            // A missing count defaults to "0", and a count of "0" draws no badge.
            String count = sh.getString("NotifyCount", "0");
            if (!"0".equals(count))
                setBadgeCount(this, icon, count);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each matched item starts its screen and returns true; any other item goes to the
        // superclass.
        if (id == R.id.nav_Sibling) {
            startActivity(new Intent(this, Siblings.class));
            return true;
        }if (id == R.id.action_cart) {
            startActivity(new Intent(this, Notification.class));
            return true;
        } if (id == R.id.nav_StudentProfile) {
            startActivity(new Intent(this, StudentProfile.class));
            return true;
        } else  if (id == R.id.nav_ChangePassword) {
            startActivity(new Intent(this, ChangePassword.class));
            return true;
        }
        else  if (id == R.id.nav_UpdateContact) {
            startActivity(new Intent(this, UpdateContact.class));
            return true;
        } else  if (id == R.id.nav_close) {
            // Finishes this screen and also sends the whole task to the background.
            finish();
            moveTaskToBack(true);
            return true;
        }  else if (id == R.id.nav_Logout) {
            // Both preference files are cleared with commit, which writes right away, before Login
            // is started.
            SharedPreferences.Editor myEdit = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE).edit();
            myEdit.clear();
            myEdit.commit();

            SharedPreferences.Editor myuserEdit = getSharedPreferences("onmouseclick_userType", MODE_PRIVATE).edit();
            myuserEdit.clear();
            myuserEdit.commit();
            startActivity(new Intent(this, Login.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reuses the CountDrawable already in the badge layer, or creates one, and mutates the icon so
     * the change does not affect other users of the same drawable.
     */
    public void setBadgeCount(Context context, LayerDrawable icon, String count) {

        CountDrawable badge;
        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof CountDrawable) {
            badge = (CountDrawable) reuse;
        } else {
            badge = new CountDrawable(context);
        }
        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }
}
