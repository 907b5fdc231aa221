/*
 * Drives account screens end to end against the server started by AppTestBase, checking toasts,
 * saved preferences and server tables after each step. Most tests sign in as aarav, whose student
 * row has StudentID 101, and open the screen under test from a Dashboard menu. Rules checked in
 * the app are shown to send nothing by comparing server.requests sizes before and after.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.Store;

/** Change password, update contact, student profile, siblings, notifications, push. */
public class AccountTest extends AppTestBase {

    /**
     * This is the same preferences file the app writes, so the tests read exactly what the screens
     * saved.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
    }

    /**
     * Fills the three password fields and taps the button, whose id is btnLogin. The click helper
     * settles the task before returning.
     */
    private ChangePassword changePassword(ChangePassword cp, String current, String next, String confirm) {
        type(cp, R.id.currentpasswordWrapper, current);
        type(cp, R.id.newpasswordWrapper, next);
        type(cp, R.id.confirmpasswordWrapper, confirm);
        click(cp, R.id.btnLogin);
        return cp;
    }

    @Test
    public void changedPasswordIsStoredAndSignsInFromThenOn() {
        Dashboard d = signIn();
        // The current password is pass123, the one the server holds for login 201.
        ChangePassword cp = changePassword(menu(d, R.id.nav_ChangePassword, ChangePassword.class), "pass123", "newpass9", "newpass9");
        assertEquals("Password Changed Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass9", prefs().getString("pwd", ""));
        // Logging out and signing in with the new password shows the server, and not only the
        // saved preference, took the change.
        Dashboard again = follow(cp, Dashboard.class);
        Login login = menu(again, R.id.nav_Logout, Login.class);
        type(login, R.id.usernameWrapper, "aarav");
        type(login, R.id.passwordWrapper, "newpass9");
        click(login, R.id.btnLogin);
        follow(login, Dashboard.class);
    }

    @Test
    public void changePasswordRulesShowTheirMessages() {
        ChangePassword cp = menu(signIn(), R.id.nav_ChangePassword, ChangePassword.class);
        // Request count taken before the two local checks; an unchanged count at the end shows
        // that neither check reached the server.
        int sent = server.requests.size();
        changePassword(cp, "pass123", "pass123", "pass123");
        assertEquals("Choose Different Password than Old Password", ShadowToast.getTextOfLatestToast());
        changePassword(cp, "pass123", "newpass9", "newpass8");
        assertEquals("Choose same as New Password", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests.size());
        // A wrong current password does reach the server, which rejects it, so both the login
        // table and the saved pwd keep pass123.
        changePassword(cp, "wrong11", "newpass9", "newpass9");
        assertEquals("Password is not valid. Try Again...", ShadowToast.getTextOfLatestToast());
        assertEquals("pass123", server.db.one("login", "LoginID", "201").get("Password"));
        assertEquals("pass123", prefs().getString("pwd", ""));
    }

    @Test
    public void updateContactSendsOtpAndTheRightOneStoresTheNumber() {
        UpdateContact uc = menu(signIn(), R.id.nav_UpdateContact, UpdateContact.class);
        type(uc, R.id.FirstContactWrapper, "9123456780");
        type(uc, R.id.confirmFirstContactWrapper, "9123456780");
        click(uc, R.id.btnUpdate);
        List<Map<String, String>> sms = server.db.where("sms", "StudentID", "101");
        // The newest sms row for the student is the OTP just sent, and it goes to the old number
        // on file, not the new one.
        Map<String, String> otp = sms.get(sms.size() - 1);
        assertEquals("9876500101", otp.get("MobileNo"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText txtOTP = dialog.findViewById(R.id.txtName);
        txtOTP.setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter Valid OPT!!!", ShadowToast.getTextOfLatestToast());
        // A wrong OTP keeps the dialog open for another try.
        assertTrue(dialog.isShowing());
        txtOTP.setText(otp.get("Content"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirming request runs as an AsyncTask, so settle waits for it before the screen is
        // checked.
        settle();
        assertTrue(uc.isFinishing());
        assertEquals("9123456780", server.db.one("student", "StudentID", "101").get("MobileNo"));
    }

    @Test
    public void updateContactFailuresShowMessageAndKeepTheScreen() {
        UpdateContact uc = menu(signIn(), R.id.nav_UpdateContact, UpdateContact.class);
        type(uc, R.id.FirstContactWrapper, "9123456780");
        type(uc, R.id.confirmFirstContactWrapper, "9123456780");
        String url = Common.Url;
        // No such path on the server: every request fails with an error status, as when the server is down.
        Common.Url = url + "down/";
        click(uc, R.id.btnUpdate);
        assertEquals("Enter Valid Details!!!", ShadowToast.getTextOfLatestToast());
        // After the failed first request, no OTP dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Common.Url = url;
        click(uc, R.id.btnUpdate);
        List<Map<String, String>> sms = server.db.where("sms", "StudentID", "101");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtName)).setText(sms.get(sms.size() - 1).get("Content"));
        // Breaking the address again after a real OTP was sent makes only the confirming request
        // fail.
        Common.Url = url + "down/";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(uc.isFinishing());
        // A failed confirmation leaves the screen open and the stored number unchanged.
        assertEquals("9876500101", server.db.one("student", "StudentID", "101").get("MobileNo"));
    }

    @Test
    public void updateContactNumbersThatDifferSendNothing() {
        UpdateContact uc = menu(signIn(), R.id.nav_UpdateContact, UpdateContact.class);
        int sent = server.requests.size();
        type(uc, R.id.FirstContactWrapper, "9123456780");
        type(uc, R.id.confirmFirstContactWrapper, "9123456781");
        click(uc, R.id.btnUpdate);
        assertEquals("MobileNo & Confirm MobileNo are not matching.Please try again...", ShadowToast.getTextOfLatestToast());
        // Numbers that differ are refused before any request is sent.
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void studentProfileShowsStoredDetailsInThreeTabs() {
        StudentProfile sp = menu(signIn(), R.id.nav_StudentProfile, StudentProfile.class);
        // These values come from the preferences saved at sign-in.
        assertEquals("Aarav Mehta", text(sp.getWindow().getDecorView(), R.id.tvStudentName));
        assertEquals("VII-A", text(sp.getWindow().getDecorView(), R.id.tvClassName));
        assertEquals("7", text(sp.getWindow().getDecorView(), R.id.tvRollNo));
        assertEquals("9876500101", text(sp.getWindow().getDecorView(), R.id.tvMobileNo));
        TabLayout tabs = sp.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Other", tabs.getTabAt(2).getText().toString());
        ViewPager pager = sp.findViewById(R.id.viewPager);
        // The adapter's second page is the contact fragment, in the same order as the tabs.
        assertTrue(((pagerAdapter) pager.getAdapter()).getItem(1) instanceof ContactInfo);
    }

    @Test
    public void siblingLoginSignsInAsThatSibling() {
        Siblings s = menu(signIn(), R.id.nav_Sibling, Siblings.class);
        // The signed-in student has exactly one sibling row.
        assertEquals(1, ((ListView) s.findViewById(R.id.tvSiblingList)).getAdapter().getCount());
        View diya = row(s, R.id.tvSiblingList, 0);
        assertEquals("Diya Mehta", text(diya, R.id.tvStudent));
        assertEquals("Roll No.: 3", text(diya, R.id.tvRollNo));
        diya.findViewById(R.id.tvLogin).performClick();
        // Tapping the sibling's login goes through Login to a new Dashboard, and the saved user
        // afterwards is the sibling.
        follow(follow(s, Login.class), Dashboard.class);
        assertEquals("102", prefs().getString("UserID", ""));
        assertEquals("Diya Mehta", prefs().getString("StudentName", ""));
    }

    @Test
    public void notificationListResetsBadgeCountAndRedirectFlag() {
        Dashboard d = signIn();
        // Sign-in has saved a badge count of 2.
        assertEquals("2", prefs().getString("NotifyCount", ""));
        prefs().edit().putBoolean("isRedirectToNotification", true).commit();
        Notification n = menu(d, R.id.action_cart, Notification.class);
        assertEquals(2, ((ListView) n.findViewById(R.id.lv_NotificationLIST)).getAdapter().getCount());
        View first = row(n, R.id.lv_NotificationLIST, 0);
        assertEquals("Holiday", text(first, R.id.tvNoticeBoradeName));
        // Notification 2, Holiday, is listed first. Its time text must equal Store.shownTime of
        // its CreateDate.
        assertEquals(Store.shownTime(server.db.one("notification", "NotificationID", "2").get("CreateDate")),
                text(first, R.id.tvCreatedDetails));
        assertEquals("Fee reminder", text(row(n, R.id.lv_NotificationLIST, 1), R.id.tvNoticeBoradeName));
        // Opening the list sets the badge to zero and clears the redirect flag.
        assertEquals("0", prefs().getString("NotifyCount", ""));
        assertFalse(prefs().getBoolean("isRedirectToNotification", true));
        // A fresh sign-in afterwards does not bring the count back.
        follow(start(Login.class, new Intent()), Dashboard.class);
        assertEquals("0", prefs().getString("NotifyCount", ""));
    }

    @Test
    public void screensClosedWhileLoadingCloseTheirDialog() {
        signIn();
        // Each screen is opened and then closed while its first reply is held back, and its
        // loading dialog must be dismissed.
        closedWhileLoadingDialogGoes(Arrays.asList(Notification.class, Siblings.class, SMSCenter.class, Login.class));
    }

    @Test
    public void pushPostsNotificationAndNextSignInOpensNotification() {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        // A data-only message (neither title nor body) has no notification part: nothing is posted.
        Robolectric.buildService(csFirebaseMessagingService.class, new Intent(app, csFirebaseMessagingService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Robolectric.buildService(csFirebaseMessagingService.class, new Intent(app, csFirebaseMessagingService.class)
                .putExtra("title", "Exam results").putExtra("body", "Term 1 results are out.")).create().startCommand(0, 1);
        List<android.app.Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Exam results", posted.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("Term 1 results are out.", posted.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // After the push, the next start goes from Login to Notification instead of Dashboard, and
        // the flag is clear afterwards.
        Login login = follow(start(MainActivity.class, null), Login.class);
        follow(login, Notification.class);
        assertFalse(prefs().getBoolean("isRedirectToNotification", true));
    }

    @Test
    public void tokenRefreshReachesInstanceIdService() {
        // Logs are cleared so that only the service's own token log is counted.
        ShadowLog.clear();
        Robolectric.buildService(csFirebaseInstanceIDService.class).create().startCommand(0, 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("My Refreshed Token");
        assertEquals(1, logs.size());
        // The service logs the current Firebase token under the tag "My Refreshed Token".
        assertEquals(FirebaseInstanceId.getInstance().getToken(), logs.get(0).msg);
    }
}
