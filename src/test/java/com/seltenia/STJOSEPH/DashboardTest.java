/*
 * Drives the Dashboard screen under Robolectric, starting each test from signIn, which returns the
 * Dashboard of the seeded student. It checks the slide pager, its dot strip, the about text and
 * the drawer header. It then maps each drawer item and each options-menu item to the activity
 * class it must start, reading every launch from the activity shadow's queue of started intents.
 * The other two tests check that the slide timer thread ends once the activity is destroyed, and
 * that logout empties two preference files and opens Login.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DashboardTest extends AppTestBase {

    @Test
    public void showsSlidesAboutTextHeaderAndOpensEachDrawerItem() {
        Dashboard d = signIn();
        // The pager holds two slides, and the dot strip below needs one child per slide, so these
        // two expected counts change together.
        assertEquals(2, ((ViewPager) d.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.viewPagerCountDots)).getChildCount());
        assertTrue(text(d.getWindow().getDecorView(), R.id.tvAboutSchool).contains("Founded in 1965"));
        NavigationView nav = d.findViewById(R.id.nav_view);
        assertEquals("Class : VII-A,  Roll No.: 7", text(nav.getHeaderView(0), R.id.txtClassName));
        assertEquals("Aarav Mehta", text(nav.getHeaderView(0), R.id.txtStudent));
        assertNotNull(((ImageView) nav.getHeaderView(0).findViewById(R.id.imgProfilePic)).getDrawable());

        // Each row pairs a drawer menu id with the activity class its selection must start; a new
        // drawer entry needs a new row here.
        Object[][] items = {
                {R.id.nav_SchoolCalendar, SchoolCalendar_CalView.class}, {R.id.nav_NoticeBoard, NoticeBoard.class},
                {R.id.nav_Attendance, CalendarView.class}, {R.id.nav_Homework, HomeWork.class},
                {R.id.nav_Classwork, class_work.class}, {R.id.nav_Sms, SMSCenter.class},
                {R.id.nav_Examination, Examination.class}, {R.id.nav_OnineExam, ExamList.class},
                {R.id.nav_FeeHistory, FeeHistory.class}, {R.id.nav_FeeBalance, FeeDueList.class},
                {R.id.nav_IssuedBook, IssuedBook.class}, {R.id.nav_CheckBookAvailability, CheckBookAvailability.class},
                {R.id.nav_OnmouseclickTutorial, OnmouseclickTutorial.class}, {R.id.nav_SchoolTutorial, TutorialBySchool.class},
                {R.id.nav_PhotoGallery, PhotoGallery.class}, {R.id.nav_TimeTable, TimeTable_Download.class},
                {R.id.nav_Liveclass, LiveClass.class}, {R.id.nav_Leave, Leave.class}, {R.id.nav_AddFeedback, AddFeedBack.class}};
        for (Object[] item : items) {
            // Calling onNavigationItemSelected directly bypasses the drawer UI.
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // launch caused by its own item.
            d.onNavigationItemSelected(nav.getMenu().findItem((Integer) item[0]));
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void optionsMenuShowsBadgeAndOpensItsScreens() throws Exception {
        Dashboard d = signIn();
        // A PopupMenu supplies an empty real Menu for onCreateOptionsMenu to inflate into, since
        // the test has no action bar menu to hand.
        Menu menu = new PopupMenu(d, d.findViewById(R.id.toolbar)).getMenu();
        d.onCreateOptionsMenu(menu);
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_cart).getIcon();
        // mCount is private to CountDrawable, so reflection reads the badge value; the assertion
        // expects it to equal the string "2".
        Field count = CountDrawable.class.getDeclaredField("mCount");
        count.setAccessible(true);
        assertEquals("2", count.get(icon.findDrawableByLayerId(R.id.ic_badge)));

        Object[][] items = {
                {R.id.action_cart, Notification.class}, {R.id.nav_Sibling, Siblings.class},
                {R.id.nav_StudentProfile, StudentProfile.class}, {R.id.nav_ChangePassword, ChangePassword.class},
                {R.id.nav_UpdateContact, UpdateContact.class}};
        for (Object[] item : items) {
            // clickMenuItem goes through the activity's options-item handling rather than the
            // drawer listener used above.
            shadowOf(d).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        }
        // nav_close starts no screen; it must finish the Dashboard itself.
        shadowOf(d).clickMenuItem(R.id.nav_close);
        assertTrue(d.isFinishing());
    }

    @Test
    public void closedDashboardStopsItsSlideTimer() throws Exception {
        signIn();
        // Threads alive before the second Dashboard is built are recorded so that only threads
        // created by its setup are counted; java.util.Timer names its threads "Timer-" plus a
        // number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Dashboard> d = Robolectric.buildActivity(Dashboard.class).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        // Exactly one new Timer thread must appear for the freshly set-up Dashboard.
        assertEquals(1, timers.size());
        d.pause().stop().destroy();
        // After destroy, join waits up to two seconds for the timer thread to end; if it is still
        // alive the test fails.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void logoutClearsBothPreferenceFilesAndOpensLogin() {
        Dashboard d = signIn();
        // Logout must lead to Login, and afterwards both preference files below must hold no keys
        // at all.
        menu(d, R.id.nav_Logout, Login.class);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("onmouseclick_userType", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
