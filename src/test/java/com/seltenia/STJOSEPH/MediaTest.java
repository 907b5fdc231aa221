/*
 * Covers the photo gallery, the time-table download, live classes, the two tutorial screens, and
 * how links open when no Chrome is present. tap() and data() click list items and read the link
 * the next started activity carries. search() drives the spinner dialog that the tutorial screens
 * open. browser() and openedWithoutChrome() register a plain browser and check the chooser intent.
 * Tests that swap the AsyncTask executor control whether each task runs at once or waits.
 * applyBeforeFirstReply, for example, holds the screen's first request until Apply has been
 * pressed.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;

public class MediaTest extends AppTestBase {

    private void tap(Activity a, int listId, int pos) {
        AdapterView<?> list = a.findViewById(listId);
        // The row's view is passed, and both position and id are set to pos.
        list.performItemClick(row(a, listId, pos), pos, pos);
        settle();
    }

    private String data(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // null is returned when nothing was started, so tests can assertNull on the result.
        return i == null ? null : i.getDataString();
    }

    /** The search dialog the screen opens: picks the spinners' items (by text) and applies. */
    private void search(String first, String second) {
        AlertDialog dlg = null;
        // The last AlertDialog among the shown dialogs is kept, and dialogs of any other type are
        // skipped. If there is none, dlg stays null and the next findViewById throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            dlg = d instanceof AlertDialog ? (AlertDialog) d : dlg;
        }
        // Each pair holds a spinner id and the item text wanted. settle() after each spinner means
        // the sub-subject spinner is searched only after the subject choice has been handled.
        for (Object[] pick : new Object[][] {{R.id.spSubject, first}, {R.id.spSubSubject, second}}) {
            Spinner sp = dlg.findViewById((Integer) pick[0]);
            for (int i = 0; i < sp.getCount(); i++) {
                // Items are matched with equals. If nothing matches, the selection stays as it
                // was, and if several match, the last one wins.
                if (sp.getItemAtPosition(i).equals(pick[1])) {
                    sp.setSelection(i);
                }
            }
            settle();
        }
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void galleryShowsAlbumsThenPhotosThenLargeView() {
        Dashboard home = signIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each task runs within execute(), as when the server answers first
        PhotoGallery g = drawer(home, R.id.nav_PhotoGallery, PhotoGallery.class);
        AdapterView<?> albums = g.findViewById(R.id.gridView);
        assertEquals(2, albums.getAdapter().getCount()); // Science Fair has no photo: no thumbnail, dropped
        View first = row(g, R.id.gridView, 0);
        assertEquals("Annual Day", text(first, R.id.text));
        ImageView thumb = first.findViewById(R.id.image);
        // The album thumbnail is expected to be 200 pixels wide, and the large photo below 300
        // pixels high.
        assertEquals(200, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        tap(g, R.id.gridView, 0);
        DetailsGallery d = follow(g, DetailsGallery.class);
        assertEquals("Annual Day", text(d.getWindow().getDecorView(), R.id.tvFolderName));
        assertEquals(2, ((AdapterView<?>) d.findViewById(R.id.gridView)).getAdapter().getCount());
        tap(d, R.id.gridView, 1);
        Dialog large = ShadowDialog.getLatestDialog();
        assertEquals("Prize giving", text(large.getWindow().getDecorView(), R.id.title));
        assertEquals("The principal gives the prizes.", text(large.getWindow().getDecorView(), R.id.tvdesc));
        ImageView img = large.findViewById(R.id.image);
        assertEquals(300, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void timeTableArrivesOpensAndDownloadsAgain() throws Exception {
        TimeTable_Download t = drawer(signIn(), R.id.nav_TimeTable, TimeTable_Download.class);
        // Opening the screen is expected to save the class 12 file under Common.DIR_NAME in
        // external storage. The file must have the same bytes as server.db.files holds for it.
        File saved = new File(new File(Environment.getExternalStorageDirectory(), Common.DIR_NAME), "timetable_class_12.pdf");
        assertArrayEquals(server.db.files.get("timetable_class_12.pdf"), Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(t).getNextStartedActivity();
        // The saved file is opened straight away from its file URI, typed application/pdf.
        assertEquals(Uri.fromFile(saved), open.getData());
        assertEquals("application/pdf", open.getType());
        assertEquals(Common.FileUrl + "timetable_class_12.pdf", download(t.findViewById(R.id.btnDownloadTimeTable)));
        // After the download helper, one more view is expected, carrying Common.FileUrl plus "/"
        // and the file name.
        assertEquals(Common.FileUrl + "/timetable_class_12.pdf", data(t));
    }

    @Test
    public void classWithoutTimeTableSaysNoFiles() {
        // diya's class has no time table, so the screen says "No Files!!" and opens nothing.
        Dashboard d = follow(typeSignIn("diya", "diya456"), Dashboard.class);
        TimeTable_Download t = drawer(d, R.id.nav_TimeTable, TimeTable_Download.class);
        assertEquals("No Files!!", text(t.getWindow().getDecorView(), R.id.lblMessage));
        assertNull(shadowOf(t).getNextStartedActivity());
    }

    @Test
    public void liveClassJoinOpensTheMeetingLink() {
        LiveClass l = drawer(signIn(), R.id.nav_Liveclass, LiveClass.class);
        // Three classes are listed: row 0 completed, row 1 joinable, and row 2 without a join
        // button.
        assertEquals(3, ((AdapterView<?>) l.findViewById(R.id.lvLiveClassList)).getAdapter().getCount());
        View done = row(l, R.id.lvLiveClassList, 0), now = row(l, R.id.lvLiveClassList, 1);
        assertEquals("Map skills", text(done, R.id.tvliveclassbanner));
        assertEquals("Host By Mrs. Anita Rao (Completed) ", text(done, R.id.tvliveclassCreatedDetails));
        assertEquals(View.GONE, done.findViewById(R.id.tvliveclassJoinButton).getVisibility());
        assertEquals(View.GONE, row(l, R.id.lvLiveClassList, 2).findViewById(R.id.tvliveclassJoinButton).getVisibility());
        now.findViewById(R.id.tvliveclassJoinButton).performClick();
        settle();
        assertEquals("https://meet.school.test/room-fractions", data(l));
        // Joining records a meetingjoin row for meeting 1 under LoginID 201, and the meeting link
        // opens.
        assertEquals("201", server.db.one("meetingjoin", "MeetingPKID", "1").get("LoginID"));
        ListView lv = l.findViewById(R.id.lvLiveClassList);
        // Row 1's joinable view, reused for row 2, must hide the join button again.
        assertEquals(View.GONE, lv.getAdapter().getView(2, now, lv).findViewById(R.id.tvliveclassJoinButton).getVisibility());
        server.stop(); // the next join's request fails: the earlier meeting's link must not open again
        row(l, R.id.lvLiveClassList, 1).findViewById(R.id.tvliveclassJoinButton).performClick();
        settle();
        assertEquals("Invalid Details. It may be Completed!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(l).getNextStartedActivity());
    }

    @Test
    public void joiningAClassThatHasEndedShowsItsMessage() {
        LiveClass l = drawer(signIn(), R.id.nav_Liveclass, LiveClass.class);
        View now = row(l, R.id.lvLiveClassList, 1);
        // Meeting 1 takes meeting 3's Start after the list has loaded, so its row still offers
        // join. The refusal therefore has to come from the server's answer.
        server.db.one("meeting", "MeetingPKID", "1").put("Start", server.db.one("meeting", "MeetingPKID", "3").get("Start"));
        now.findViewById(R.id.tvliveclassJoinButton).performClick();
        settle();
        assertEquals("Invalid Details. It may be Completed!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(l).getNextStartedActivity());
    }

    /** A browser that takes the link (and the chooser for it); then the link opened without Chrome. */
    private void browser(Activity a, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(a.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.browser", "Browser"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(Intent.createChooser(view, "Select Browser"), browser);
    }

    private void openedWithoutChrome(Activity a, String url) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The link is the intent inside the chooser's EXTRA_INTENT. A null package means it is not
        // tied to any one browser app.
        Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, opened.getDataString());
        assertNull(opened.getPackage());
    }

    @Test
    public void withoutChromeOrPdfReaderLinksOpenInAnyBrowser() {
        Dashboard d = signIn();
        // Two links are covered: the meeting room, and the time table as a web address.
        String link = "https://meet.school.test/room-fractions", web = Common.FileUrl + "/timetable_class_12.pdf";
        browser(d, link);
        browser(d, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LiveClass l = drawer(d, R.id.nav_Liveclass, LiveClass.class);
        row(l, R.id.lvLiveClassList, 1).findViewById(R.id.tvliveclassJoinButton).performClick();
        settle();
        openedWithoutChrome(l, link);
        TimeTable_Download t = drawer(d, R.id.nav_TimeTable, TimeTable_Download.class);
        openedWithoutChrome(t, web);
        click(t, R.id.btnDownloadTimeTable);
        // The download button follows the same path as the automatic open when the screen starts.
        openedWithoutChrome(t, web);
    }

    @Test
    public void videoTutorialPlaysTheChosenVideo() {
        OnmouseclickTutorial o = drawer(signIn(), R.id.nav_OnmouseclickTutorial, OnmouseclickTutorial.class);
        search("Mathematics", "Geometry");
        View video = row(o, R.id.lvonmouseclick_tutorial, 0);
        assertEquals("Angles of a triangle", text(video, R.id.tvTitleName));
        video.findViewById(R.id.ibURLIcon).performClick();
        // A video is played through a vnd.youtube: link built from its id.
        assertEquals("vnd.youtube:geoAngles03", data(o));
        server.db.one("video", "VideoID", "2").put("URL", "https://www.youtube.com/watch?v=algFactor02");
        // The fab reopens the search dialog for the next search.
        click(o, R.id.fab);
        search("Mathematics", "Algebra");
        row(o, R.id.lvonmouseclick_tutorial, 1).findViewById(R.id.ibURLIcon).performClick();
        assertEquals("vnd.youtube:algFactor02", data(o));
        server.stop(); // a search that fails empties the list and the list shows that
        click(o, R.id.fab);
        search("Mathematics", "Geometry");
        assertEquals(0, ((ListView) o.findViewById(R.id.lvonmouseclick_tutorial)).getCount());
    }

    @Test
    public void schoolTutorialDownloadsFilesAndPlaysLinks() {
        TutorialBySchool t = drawer(signIn(), R.id.nav_SchoolTutorial, TutorialBySchool.class);
        // In the school tutorials the first spinner chooses the kind of material, such as "File"
        // or "Youtube Video Link", and the second chooses the subject.
        search("File", "Science");
        assertEquals(1, ((AdapterView<?>) t.findViewById(R.id.lvonmouseclick_tutorial)).getAdapter().getCount());
        View file = row(t, R.id.lvonmouseclick_tutorial, 0);
        assertEquals("Light and shadows notes", text(file, R.id.tvName));
        // This row shows its date through Store.shown, without a time.
        assertEquals("Posted by Mrs. Anita Rao on " + Store.shown(server.db.one("material", "MaterialID", "1").get("Date")) + ".",
                text(file, R.id.tvCreatedDetails));
        assertEquals(Common.FileUrl + "tut_light_shadows.pdf", download(file.findViewById(R.id.ibDownload)));
        click(t, R.id.fab);
        search("Youtube Video Link", "Science");
        // On a video-link row the same download button plays the video instead of downloading.
        row(t, R.id.lvonmouseclick_tutorial, 0).findViewById(R.id.ibDownload).performClick();
        assertEquals("vnd.youtube:rainbowSci07", data(t));
        server.stop(); // a search that fails empties the list and the list shows that
        click(t, R.id.fab);
        search("File", "Science");
        // A failed search shows the failure toast and empties the list.
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) t.findViewById(R.id.lvonmouseclick_tutorial)).getCount());
    }

    /** Opens the screen with its first request held, presses Apply in the dialog it opens, then lets both replies in. */
    private <T extends Activity> T applyBeforeFirstReply(int item, Class<T> cls) {
        Dashboard home = signIn();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so the screen's first request stays
        // unanswered while Apply is pressed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T a = drawer(home, item, cls);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Inline execution is set before the held tasks run, so any task they start also runs at
        // once. It stays set for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        settle();
        // The fab reopens the search dialog, ready for the caller's search() call.
        click(a, R.id.fab);
        return a;
    }

    @Test
    public void tutorialsSearchedBeforeTheirListsArriveStillFillThem() {
        OnmouseclickTutorial o = applyBeforeFirstReply(R.id.nav_OnmouseclickTutorial, OnmouseclickTutorial.class);
        search("Mathematics", "Geometry");
        assertEquals("Angles of a triangle", text(row(o, R.id.lvonmouseclick_tutorial, 0), R.id.tvTitleName));
        TutorialBySchool t = applyBeforeFirstReply(R.id.nav_SchoolTutorial, TutorialBySchool.class);
        search("File", "Science");
        assertEquals("Light and shadows notes", text(row(t, R.id.lvonmouseclick_tutorial, 0), R.id.tvName));
    }

    @Test
    public void mediaScreensClosedWhileLoadingCloseTheirDialog() {
        signIn();
        // Each of the six media screens goes through the shared closed-while-loading check.
        closedWhileLoadingDialogGoes(Arrays.asList(LiveClass.class, PhotoGallery.class, DetailsGallery.class,
                OnmouseclickTutorial.class, TutorialBySchool.class, TimeTable_Download.class));
    }
}
