package com.elvadex.karditravel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvadex.karditravel.standin.BackEnd;
import com.elvadex.karditravel.standin.GoogleWeb;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts the back-end and Google stand-ins once per JVM, before ServerUrl loads, and points the
 * app at them; helpers drive the screens the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static BackEnd backEnd;
    static GoogleWeb google;

    @BeforeClass
    public static void startStandIns() throws Exception {
        if (backEnd != null) return;
        backEnd = new BackEnd(new File("target/stand-in-photo"));
        System.setProperty("karditravel.host", backEnd.start());
        google = new GoogleWeb();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + google.start());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for a new dialog and returns it. */
    static AlertDialog dialogAfter(final AlertDialog before) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String messageOf(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static BackEnd.User user(String id, String password, String nickName) {
        BackEnd.User u = new BackEnd.User();
        u.userId = id;
        u.password = password;
        u.nickName = nickName;
        u.mobile = "0912345678";
        backEnd.users.put(id, u);
        return u;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + cls.getSimpleName() + " but was " + intent, intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertTrue(v.performClick());
    }
}
