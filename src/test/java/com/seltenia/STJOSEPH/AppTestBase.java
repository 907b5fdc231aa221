package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

import stubserver.SchoolServer;

/** Starts the school server stand-in, points the app at it, and drives screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
        Common.Url = server.url();
        Common.ImgUrl = Common.Url + "resource/temp/";
        Common.ImgUrlEditing = Common.Url + "file/image";
        Common.FileUrl = Common.Url + "resource/files/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's AsyncTasks finish, running the main looper meanwhile. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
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

    protected String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
