/*
 * These tests open the staff screen from the main screen and check that its WebView loads the
 * portal's login page. They then post the sign-in form straight to the test server to check that
 * the staff account reaches the welcome page and that a wrong password or a student account is
 * refused. Finally, they check that pressing Back on the portal home page neither reports the key
 * as handled nor finishes the screen.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class StaffLoginTest extends AppTestBase {

    /** Posts the portal's sign-in form as the WebView does; the reply's redirect and cookie, then the page. */
    private String signInPage(String user, String pwd) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Common.Url + "login").openConnection();
        // Redirects are not followed, so the 302 reply and its Set-Cookie header can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("username=" + user + "&pwd=" + pwd).getBytes(StandardCharsets.UTF_8));
        }
        // With no redirect, the sign-in was refused and the reply body is the login page with its
        // error.
        if (c.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(Common.Url + "home", c.getHeaderField("Location"));
        HttpURLConnection home = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
        // Only the cookie's name=value part is sent; the attributes after the first ";" are
        // dropped.
        home.setRequestProperty("Cookie", c.getHeaderField("Set-Cookie").split(";")[0]);
        return new String(home.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void staffSignInReachesThePortalHome() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.btnStaff);
        StaffLogin staff = follow(main, StaffLogin.class);
        WebView web = staff.findViewById(R.id.webview01);
        assertEquals(Common.Url + "login", shadowOf(web).getLastLoadedUrl());
        assertTrue(signInPage("anita.rao", "teach789").contains("Welcome, Mrs. Anita Rao"));
        assertTrue(signInPage("anita.rao", "wrong").contains("Invalid username or password."));
        // A student's valid credentials are refused by the staff portal.
        assertTrue(signInPage("aarav", "pass123").contains("Invalid username or password."));
        // Back on the portal's home page does not leave it.
        web.loadUrl(Common.Url + "home");
        assertFalse(staff.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(staff.isFinishing());
    }
}
