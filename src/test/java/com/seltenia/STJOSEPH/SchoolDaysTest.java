/*
 * These Robolectric tests sign in, open the attendance and school-calendar grids and lists, the
 * notice board and the SMS centre, and compare what each screen draws with expectations built from
 * the seeded server database. The private helpers at the end rebuild those expectations from
 * server.db: student 101's attendance and messages, session 7's events, filtered to a month or day
 * and sorted as the screens show them. Rows are compared as their view texts joined by "|", so the
 * expected strings use that format too. Failure paths point Common.Url at an unreachable or
 * failing address before the next load.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Store;

/** Attendance, the school calendar, the notice board and the SMS centre. */
public class SchoolDaysTest extends AppTestBase {

    @Test
    public void attendanceCalendarShowsMarksColoursAndDetails() {
        // The grid is opened through the dashboard's drawer item; its cells are then checked day
        // by day against the current month's seeded marks.
        CalendarView cv = drawer(signIn(), R.id.nav_Attendance, CalendarView.class);
        assertCells(cv, attendanceByDay(month(0)));
        // The cell is looked up by its day label, so the blank cells that pad the grid before the
        // 1st do not shift it.
        TextView today = cell(cv, LocalDate.now().getDayOfMonth()).findViewById(R.id.tvMessage);
        assertEquals(Color.parseColor("#F9A825"), ((ColorDrawable) today.getBackground()).getColor());
        assertEquals(Color.BLACK, today.getCurrentTextColor());
        today.performClick();
        // The dialog text begins with a newline, then one line per detail of today's seeded
        // record.
        assertEquals("\nArrived at 8:40\nThe school bus was delayed",
                text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tvMessage));

        click(cv, R.id.previous);
        // Calendar.MONTH counts from zero, hence the +1: after going back from March it holds 1,
        // which gives 2, matching February.
        assertEquals(YearMonth.now().minusMonths(1).getMonthValue(), cv.month.get(java.util.Calendar.MONTH) + 1);
        assertCells(cv, attendanceByDay(month(-1)));
    }

    @Test
    public void attendanceListShowsMonthAndDialogLoadsAnother() {
        Dashboard d = signIn();
        Attendance a = start(Attendance.class, new Intent(d, Attendance.class));
        ListView lv = a.findViewById(R.id.lvAttendance);
        assertEquals(attendanceRows(month(0)), rows(lv, R.id.tvDate, R.id.tvMarksAs, R.id.tvMarkBy));

        // applyOtherMonth returns the month offset it picked, so the expectation is rebuilt for
        // that same month.
        int other = applyOtherMonth(a);
        assertEquals(attendanceRows(month(other)), rows(lv, R.id.tvDate, R.id.tvMarksAs, R.id.tvMarkBy));
    }

    @Test
    public void schoolCalendarGridShowsEventsAndDetails() {
        SchoolCalendar_CalView cv = drawer(signIn(), R.id.nav_SchoolCalendar, SchoolCalendar_CalView.class);
        assertCells(cv, eventsByDay(month(0)));
        View todayCell = cell(cv, LocalDate.now().getDayOfMonth());
        TextView today = todayCell.findViewById(R.id.tvMessage);
        assertEquals(Color.parseColor("#00838F"), ((ColorDrawable) today.getBackground()).getColor());
        today.performClick();
        assertEquals("\nAnnual Sports Day\nReport at 7:30 AM in sports uniform",
                text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tvMessage));
        // The loop finds the first day with no event: with events on the 1st and 2nd it stops at
        // 3.
        int free = 1; // a day without events, drawn in today's reused cell: nothing to tap
        while (eventsByDay(month(0)).containsKey(String.valueOf(free))) {
            free++;
        }
        GridView g = cv.findViewById(R.id.gridview);
        // Passing todayCell as the view to reuse checks that the adapter clears the clickable
        // state a day with an event left on it.
        TextView reused = g.getAdapter().getView(Arrays.asList(((CalendarAdapter) g.getAdapter()).days).indexOf(String.valueOf(free)),
                todayCell, g).findViewById(R.id.tvMessage);
        assertFalse(reused.isClickable());
        assertFalse(reused.performClick());

        click(cv, R.id.previous);
        assertCells(cv, eventsByDay(month(-1)));
    }

    @Test
    public void schoolCalendarListShowsMonthEventsAndDialogLoadsAnother() {
        Dashboard d = signIn();
        SchoolCalendar sc = start(SchoolCalendar.class, new Intent(d, SchoolCalendar.class));
        ListView lv = sc.findViewById(R.id.lvSchoolCalendar);
        assertEquals(eventRows(month(0)), rows(lv, R.id.tvDate, R.id.tvMarksAs, R.id.tvMessage));

        int other = applyOtherMonth(sc);
        assertEquals(eventRows(month(other)), rows(lv, R.id.tvDate, R.id.tvMarksAs, R.id.tvMessage));
    }

    @Test
    public void monthListsEmptiedByAFailedLoadAreToldSo() {
        Dashboard d = signIn();
        SchoolCalendar sc = start(SchoolCalendar.class, new Intent(d, SchoolCalendar.class));
        Attendance a = start(Attendance.class, new Intent(d, Attendance.class));
        // This is set only after both screens have loaded their first month, so only the reload
        // chosen through the month dialog fails.
        Common.Url = "http://127.0.0.1:1/"; // the server cannot be reached
        for (Activity screen : Arrays.asList(sc, a)) {
            ListView lv = screen.findViewById(screen == sc ? R.id.lvSchoolCalendar : R.id.lvAttendance);
            applyOtherMonth(screen);
            assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
            assertEquals(0, lv.getAdapter().getCount());
            assertEquals(0, lv.getCount()); // else the list's next layout throws on the changed count
        }
    }

    @Test
    public void screensClosedWhileLoadingCloseTheirDialog() {
        signIn();
        closedWhileLoadingDialogGoes(Arrays.asList(SchoolCalendar_CalView.class, CalendarView.class,
                SchoolCalendar.class, Attendance.class, NoticeBoard.class));
    }

    @Test
    public void monthDialogNamesSeptemberSepAndLoadsIt() {
        Dashboard d = signIn();
        SchoolCalendar sc = start(SchoolCalendar.class, new Intent(d, SchoolCalendar.class));
        click(sc, R.id.fab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int m = LocalDate.now().getMonthValue();
        // Each step moves m one month toward September, pressing btnDown to go forward and btnUp
        // to go back: from June it presses btnDown three times (6, 7, 8 to 9), and from September
        // it presses nothing.
        for (; m != 9; m += m < 9 ? 1 : -1) {
            dialog.findViewById(m < 9 ? R.id.btnDown : R.id.btnUp).performClick();
        }
        assertEquals("Sep", text(dialog.getWindow().getDecorView(), R.id.txtMiddle));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The year comes from Store.yearOf(9), not from the current date.
        assertEquals(eventRows(YearMonth.of(Store.yearOf(9), 9)),
                rows(sc.findViewById(R.id.lvSchoolCalendar), R.id.tvDate, R.id.tvMarksAs, R.id.tvMessage));
    }

    @Test
    public void noticeBoardListsNoticesAndDownloadsAttachment() {
        NoticeBoard nb = drawer(signIn(), R.id.nav_NoticeBoard, NoticeBoard.class);
        ListView lv = nb.findViewById(R.id.lvNoticeList);
        // Each expected notice row is board name, subject, message and a "Posted By" line carrying
        // the seeded CreatedDate as Store.shownTime formats it.
        assertEquals(Arrays.asList(
                "General|Sports Day|The annual sports day is held on the school ground. Parents are welcome.|Posted By Principal on "
                                + Store.shownTime(seeded("notice", "NoticeID", "1", "CreatedDate")),
                "Class VII-A|Science project|Submit the science project files by Monday.|Posted By Mrs. Anita Rao on "
                        + Store.shownTime(seeded("notice", "NoticeID", "2", "CreatedDate"))),
                rows(lv, R.id.tvNoticeBoradeName, R.id.tvSubject, R.id.tvMessage, R.id.tvCreatedDetails));
        View second = lv.getAdapter().getView(1, null, lv);
        assertEquals(View.GONE, second.findViewById(R.id.ibDownload).getVisibility());
        assertEquals(View.GONE, lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv).findViewById(R.id.ibDownload).getVisibility());

        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ibDownload).getVisibility());
        String uri = download(first.findViewById(R.id.ibDownload));
        ShadowDownloadManager dm = shadowOf((DownloadManager) nb.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download request is expected to be queued for the tapped attachment.
        assertEquals(1, dm.getRequestCount());
        assertEquals(Common.FileUrl + "notice_sports_day_plan.pdf", uri);
        // Besides the download, the tap is expected to open the file in a view intent aimed at the
        // Chrome package.
        Intent browser = shadowOf(nb).getNextStartedActivity();
        assertEquals(Common.FileUrl + "/notice_sports_day_plan.pdf", browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
    }

    @Test
    public void noticeAttachmentWithoutChromeOpensAnotherBrowser() {
        NoticeBoard nb = drawer(signIn(), R.id.nav_NoticeBoard, NoticeBoard.class);
        String url = Common.FileUrl + "/notice_sports_day_plan.pdf";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only this browser activity is registered, and it resolves both the plain view intent and
        // its chooser. With checkActivities(true), Robolectric refuses any intent that resolves to
        // nothing, so the Chrome-targeted intent fails and the screen is expected to fall back to
        // a chooser.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(nb.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("org.example.browser", "Browser"));
        shadowOf(nb.getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(nb.getPackageManager()).addResolveInfoForIntent(Intent.createChooser(view, "Select Browser"), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        ListView lv = nb.findViewById(R.id.lvNoticeList);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ibDownload).performClick();
        settle();
        Intent chooser = shadowOf(nb).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, opened.getDataString());
        assertNull(opened.getPackage());
        assertNull(shadowOf(nb).getNextStartedActivity());
    }

    @Test
    public void smsCenterListsMessagesAndFiltersByDate() {
        SMSCenter sms = drawer(signIn(), R.id.nav_Sms, SMSCenter.class);
        ListView lv = sms.findViewById(R.id.lv_SMSLIST);
        assertEquals(smsRows(null), rows(lv, R.id.tvMessage, R.id.tvCreatedDetails));

        // The first ten characters of SentOn are its ISO date, which LocalDate.parse reads.
        LocalDate day = LocalDate.parse(seeded("sms", "MessageID", "2", "SentOn").substring(0, 10));
        searchDate(sms, day);
        assertEquals(smsRows(day.toString()), rows(lv, R.id.tvMessage, R.id.tvCreatedDetails));
    }

    @Test
    public void smsCenterDateWithoutMessagesShowsNoRecords() {
        SMSCenter sms = drawer(signIn(), R.id.nav_Sms, SMSCenter.class);
        // Three days ahead is expected to have no messages, which the list shows as one "No
        // Records." row with an empty details field.
        searchDate(sms, LocalDate.now().plusDays(3));
        assertEquals(Arrays.asList("No Records.|"), rows(sms.findViewById(R.id.lv_SMSLIST), R.id.tvMessage, R.id.tvCreatedDetails));
    }

    @Test
    public void smsCenterFailedSearchShowsItsToastAndNoStaleRows() {
        SMSCenter sms = drawer(signIn(), R.id.nav_Sms, SMSCenter.class);
        // Requests then go under a "down/" path, which this test expects to fail.
        Common.Url = Common.Url + "down/";
        searchDate(sms, LocalDate.now());
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        // Zero child views means no rows from the earlier successful load are still laid out.
        assertEquals(0, ((ListView) sms.findViewById(R.id.lv_SMSLIST)).getChildCount());
    }

    // ---- helpers: driving the screens ----

    private View cell(Activity a, int day) {
        GridView g = a.findViewById(R.id.gridview);
        CalendarAdapter ad = (CalendarAdapter) g.getAdapter();
        // The days array holds each grid position's label; indexOf maps a day number to its
        // position, and getView with no view to reuse builds a fresh cell.
        return ad.getView(Arrays.asList(ad.days).indexOf(String.valueOf(day)), null, g);
    }

    /** Every day of the grid shows the expected label (or none). */
    private void assertCells(Activity a, Map<String, String> labelByDay) {
        GridView g = a.findViewById(R.id.gridview);
        CalendarAdapter ad = (CalendarAdapter) g.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Padding cells have an empty label and are skipped.
            if (!ad.days[i].isEmpty()) {
                // A day missing from the map must show an empty label; the message names the day
                // so a failure points to it.
                assertEquals("day " + ad.days[i], labelByDay.getOrDefault(ad.days[i], ""),
                        text(ad.getView(i, null, g), R.id.tvMessage));
            }
        }
    }

    // ---- helpers: what the seed data gives ----

    /** The month `offset` months from now, in the year the stand-in takes for it. */
    private static YearMonth month(int offset) {
        // plusMonths wraps across years: in January an offset of -1 gives month 12. The year is
        // then taken from Store.yearOf for that month, not from the current date.
        int m = YearMonth.now().plusMonths(offset).getMonthValue();
        return YearMonth.of(Store.yearOf(m), m);
    }

    private String seeded(String table, String idField, String id, String field) {
        // The value of one field from the single seeded row of the table whose idField equals id.
        return server.db.one(table, idField, id).get(field);
    }

    private List<Map<String, String>> attendance(YearMonth ym) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> a : server.db.where("attendance", "StudentID", "101")) {
            // Keeps only student 101's records whose ISO Date falls in the given month.
            if (YearMonth.from(LocalDate.parse(a.get("Date"))).equals(ym)) {
                l.add(a);
            }
        }
        // For ISO yyyy-MM-dd strings, comparing as text gives chronological order.
        l.sort(Comparator.comparing(a -> a.get("Date")));
        return l;
    }

    private Map<String, String> attendanceByDay(YearMonth ym) {
        Map<String, String> m = new HashMap<>();
        for (Map<String, String> a : attendance(ym)) {
            // Days are keyed without a leading zero ("5", not "05") to match the grid's labels. If
            // two records share a date, the later one in the list wins.
            m.put(String.valueOf(LocalDate.parse(a.get("Date")).getDayOfMonth()), a.get("Mark"));
        }
        return m;
    }

    private List<String> attendanceRows(YearMonth ym) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> a : attendance(ym)) {
            l.add(Store.shown(a.get("Date")) + "|" + a.get("Mark") + "|Marked By Mrs. Anita Rao(Morning Session) ");
        }
        // A month with no records is expected as a single "No Records.||" row with the other two
        // fields empty.
        return l.isEmpty() ? Arrays.asList("No Records.||") : l;
    }

    private List<Map<String, String>> events(YearMonth ym) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> e : server.db.where("event", "SessionID", "7")) {
            // The ISO strings compare in date order, so an event is kept when it starts by the
            // month's last day and ends on or after its first. An event from the 28th of the
            // previous month to the 2nd is therefore kept.
            if (e.get("StartDate").compareTo(ym.atEndOfMonth().toString()) <= 0
                    && e.get("EndDate").compareTo(ym.atDay(1).toString()) >= 0) {
                l.add(e);
            }
        }
        l.sort(Comparator.comparing(e -> e.get("StartDate")));
        return l;
    }

    private Map<String, String> eventsByDay(YearMonth ym) {
        Map<String, String> m = new HashMap<>();
        for (Map<String, String> e : events(ym)) {
            // A multi-day event labels every day it covers, but only days inside the month. Where
            // events overlap, the one starting later (put last) wins.
            for (LocalDate d = LocalDate.parse(e.get("StartDate")); !d.isAfter(LocalDate.parse(e.get("EndDate"))); d = d.plusDays(1)) {
                if (YearMonth.from(d).equals(ym)) {
                    m.put(String.valueOf(d.getDayOfMonth()), e.get("Type"));
                }
            }
        }
        return m;
    }

    private List<String> eventRows(YearMonth ym) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> e : events(ym)) {
            String from = Store.shown(e.get("StartDate")), to = Store.shown(e.get("EndDate"));
            // A one-day event shows one date; a longer one shows "from - to".
            l.add((from.equals(to) ? from : from + " - " + to) + "|" + e.get("Type") + "|" + e.get("Name"));
        }
        // Unlike the attendance list, the "No Records." placeholder sits in the middle (type)
        // field.
        return l.isEmpty() ? Arrays.asList("|No Records.|") : l;
    }

    /** Aarav's messages of the session (of one day if given), newest first. */
    private List<String> smsRows(String day) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : server.db.where("sms", "StudentID", "101")) {
            // Messages sent before the session start are dropped, and the text comparison works
            // because both values begin with ISO dates. With a day given, the SentOn prefix must
            // match it.
            if (m.get("SentOn").compareTo(Store.sessionStart().toString()) >= 0 && (day == null || m.get("SentOn").startsWith(day))) {
                l.add(m);
            }
        }
        // Reversed, so the newest message comes first, as the list shows it.
        l.sort(Comparator.comparing((Map<String, String> m) -> m.get("SentOn")).reversed());
        List<String> rows = new ArrayList<>();
        for (Map<String, String> m : l) {
            rows.add(m.get("Content") + "|Posted By " + m.get("SentBy") + " on " + Store.shownTime(m.get("SentOn")));
        }
        return rows;
    }
}
