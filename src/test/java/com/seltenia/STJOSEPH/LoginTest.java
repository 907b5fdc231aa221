/*
 * Checks sign-in against the login records in server.db and what it leaves in the
 * "onmouseclick_UserInfo_app" preferences. It also checks that bad or incomplete input, or no
 * network, sends no further request and opens no screen. prefs() opens that preferences file for
 * the assertions and to seed stored credentials. The last test replaces the active network info so
 * the app sees no connection.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
    }

    @Test
    public void goodCredentialsOpenDashboardWithStoredDetails() {
        signIn();
        assertEquals("101", prefs().getString("UserID", ""));
        assertEquals("201", prefs().getString("LoginID", ""));
        assertEquals("12", prefs().getString("ClassID", ""));
        assertEquals("pass123", prefs().getString("pwd", ""));
        // Slide image names are stored as one string, with each name followed by ";".
        assertEquals("slide_campus_front.jpg;slide_annual_day.jpg;", prefs().getString("SlideImages", ""));
        // The DeviceID stored for login 201 must equal the first value read from the
        // "firebase_instance_id" preferences.
        assertEquals(server.db.one("login", "LoginID", "201").get("DeviceID"),
                RuntimeEnvironment.getApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).getAll().values().iterator().next());
    }

    @Test
    public void wrongPasswordShowsMessageAndOpensNothing() {
        Login login = typeSignIn("aarav", "wrong");
        // A wrong password costs exactly one request. It leaves Username unstored, shows the
        // failure toast and clears the password field.
        assertEquals(1, server.requests.size());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("Username", ""));
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextInputLayout) login.findViewById(R.id.passwordWrapper)).getEditText().getText().toString());
    }

    @Test
    public void emptyFieldSendsNothing() {
        Login login = typeSignIn("aarav", "");
        // An empty password is stopped before any request is made.
        assertTrue(server.requests.isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedCredentialsSignInByThemselves() {
        // Username, pwd and a SchoolName equal to the app_name string are stored beforehand. With
        // these, starting Login is expected to lead to Dashboard without any typing.
        prefs().edit().putString("Username", "aarav").putString("pwd", "pass123")
                .putString("SchoolName", RuntimeEnvironment.getApplication().getString(R.string.app_name)).commit();
        Login login = start(Login.class, new Intent());
        follow(login, Dashboard.class);
    }

    @Test
    public void offlineShowsItsToastAndSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes ConnectivityManager report no connection, so sign-in
        // shows the offline toast and sends nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeSignIn("aarav", "pass123");
        assertEquals("Sorry! Not connected to internet", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
    }
}
