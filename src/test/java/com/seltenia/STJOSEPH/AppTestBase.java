package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.SchoolServer;

/** Starts the school server stand-in, points the app at it, and drives screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** AsyncTasks run one at a time, as on a device, and are counted until they are done. */
    private static final ExecutorService TASKS = Executors.newSingleThreadExecutor();
    private static final AtomicInteger running = new AtomicInteger();
    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
        Common.Url = server.url();
        Common.ImgUrl = Common.Url + "resource/temp/";
        Common.ImgUrlEditing = Common.Url + "file/image";
        Common.FileUrl = Common.Url + "resource/files/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            running.incrementAndGet();
            TASKS.execute(() -> {
                try {
                    r.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's AsyncTasks finish, running the main looper meanwhile. */
    protected void settle() {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            if (running.get() == 0) {
                main.idle();
                if (running.get() == 0 && main.isIdle()) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** The screen that the activity started last, checked to be of the class given, started. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** The page at the address that a WebView or browser was given. */
    protected static String page(String url) throws Exception {
        try (InputStream in = new URL(new URI(url).toASCIIString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    protected void type(Activity a, int wrapperId, String text) {
        ((TextInputLayout) a.findViewById(wrapperId)).getEditText().setText(text);
    }

    /** Signs in from MainActivity as a user does: Student, username and password, Login. */
    protected Login typeSignIn(String username, String password) {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.btnStudent);
        Login login = follow(main, Login.class);
        type(login, R.id.usernameWrapper, username);
        type(login, R.id.passwordWrapper, password);
        click(login, R.id.btnLogin);
        return login;
    }

    protected Dashboard signIn() {
        return follow(typeSignIn("aarav", "pass123"), Dashboard.class);
    }

    /** Chooses a drawer item of the Dashboard and starts the screen it opens. */
    protected <T extends Activity> T drawer(Dashboard d, int itemId, Class<T> cls) {
        NavigationView nav = d.findViewById(R.id.nav_view);
        d.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        return follow(d, cls);
    }

    /** Chooses an options-menu item and starts the screen it opens. */
    protected <T extends Activity> T menu(Activity a, int itemId, Class<T> cls) {
        shadowOf(a).clickMenuItem(itemId);
        return follow(a, cls);
    }

    /**
     * Taps a download button; the address the app gave DownloadManager. Robolectric's DownloadManager
     * refuses a folder of the app's own name from SDK 29 on, which a device gives an app of this
     * target SDK: the tap runs as on SDK 28.
     */
    protected String download(View button) {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            button.performClick();
            settle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1)).getUri().toString();
    }

    /** The view of a list's or grid's row. */
    protected View row(Activity a, int listId, int pos) {
        AdapterView<?> list = a.findViewById(listId);
        return list.getAdapter().getView(pos, null, list);
    }

    protected int rowCount(Activity a, int listId) {
        return ((AdapterView<?>) a.findViewById(listId)).getAdapter().getCount();
    }

    /** Each row's texts of the views given, joined by "|". */
    protected List<String> rows(ListView lv, int... ids) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            List<String> cells = new ArrayList<>();
            for (int id : ids) {
                cells.add(text(row, id));
            }
            l.add(String.join("|", cells));
        }
        return l;
    }

    /** Sets the day in the date dialog shown last and applies it. */
    protected void pickDate(LocalDate day) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the floating button and applies the day in the date dialog it opens. */
    protected void searchDate(Activity a, LocalDate day) {
        click(a, R.id.fab);
        pickDate(day);
    }

    /** Opens the month dialog, moves one month (earlier, or later in January), applies; the months moved. */
    protected int applyOtherMonth(Activity a) {
        click(a, R.id.fab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        boolean january = LocalDate.now().getMonthValue() == 1;
        dialog.findViewById(january ? R.id.btnDown : R.id.btnUp).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return january ? 1 : -1;
    }

    /** Taps the upload button and answers the file chooser with a new file of that name and content. */
    protected File pick(Activity a, String name, byte[] content) throws Exception {
        File f = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(f.toPath(), content);
        click(a, R.id.biUpload);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return f;
    }

    protected String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens each screen and closes it while its first request waits: its loading dialog goes with it. */
    protected void closedWhileLoadingDialogGoes(List<Class<? extends Activity>> screens) {
        for (Class<? extends Activity> cls : screens) {
            synchronized (server.db) { // the reply waits until the screen is closed
                org.robolectric.android.controller.ActivityController<? extends Activity> c =
                        Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
                android.app.Dialog loading = null;
                for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown instanceof android.app.ProgressDialog) {
                        loading = shown; // the last one, shown by the screen's first task
                    }
                }
                assertTrue(cls.getSimpleName(), loading.isShowing());
                c.pause().stop().destroy();
                assertFalse(cls.getSimpleName(), loading.isShowing());
            }
            settle();
        }
    }
}
