package com.elvadex.karditravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.elvadex.karditravel.standin.BackEnd;
import com.elvadex.karditravel.standin.GoogleWeb;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Scanner;
import javax.imageio.ImageIO;
import java.lang.reflect.Field;
import java.util.Timer;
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

    /**
     * App's location timer and the broadcast manager outlive their test: stop and drop them. The
     * replies still on their way are delivered now, not into the next test's main looper.
     */
    @After
    public void stopAppTimer() throws Exception {
        stopTimer(app());
        settle();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    static void stopTimer(Application app) throws Exception {
        Field timer = App.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(app)).cancel();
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

    /** Runs the main looper until every request on the app's queue has been answered. */
    static void settle() throws Exception {
        settle(Tool.requestQueue(app()));
    }

    static void settle(RequestQueue queue) throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue);
        waitFor(() -> {
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /** Live Volley network threads, of every queue started so far. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Waits for the first message dialog shown after the given one (progress dialogs aside). */
    static AlertDialog dialogAfter(final AlertDialog before) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.indexOf(before) + 1; i < shown.size(); i++) {
                if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                    found[0] = (AlertDialog) shown.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the word and waits for the message dialog that follows. */
    static AlertDialog tapForDialog(Activity activity, String word) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(activity, word);
        return dialogAfter(before);
    }

    /** The user is invited to the trip and joins it. */
    static void join(String seq, String userId) throws Exception {
        serve("InviteFriendService", "travelSeq=" + seq + "&userId=" + userId);
        serve("ReplyInviteService", "travelSeq=" + seq + "&userId=" + userId + "&answer=1");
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

    /** Calls the back-end stand-in over HTTP, as the app does. */
    static JSONObject serve(String service, String query) throws Exception {
        InputStream in = new URL("http://" + ServerUrl.HOST + "/KardiTravel/" + service + "?" + query).openStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** A trip of the owner's, created through AddTravelService; returns its seq. */
    static String trip(String owner, String name, String begin, String end, int days) throws Exception {
        return serve("AddTravelService", "userId=" + owner + "&travelName=" + URLEncoder.encode(name, "utf8")
                + "&startDate=" + begin + "&endDate=" + end + "&totalDay=" + days).getString("seq");
    }

    /** Signs the user in through App.login, as LoginActivity does. */
    static void login(String id) {
        BackEnd.User u = backEnd.users.get(id);
        App.login(u.userId, u.nickName, "token", u.image, u.mobile);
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

    /** Taps the shown view whose text, hint or description is the given word. */
    static void tap(Activity activity, String word) {
        View v = find(activity.getWindow().getDecorView(), word);
        assertTrue("no view says " + word, v != null);
        assertTrue(v.performClick());
    }

    static View find(View view, String word) {
        if (!view.isShown()) return null;
        if (view.isClickable() && (word.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (word.equals(((TextView) view).getText().toString())
                        || word.equals(String.valueOf(((TextView) view).getHint()))))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts the screen shows, top to bottom. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Presses a button of the dialog (DialogInterface.BUTTON_POSITIVE and so on). */
    static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small real PNG, as a picked gallery image. */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Answers the gallery chooser the activity opened last with a picked image. */
    static void pickImage(Activity activity) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/" + System.nanoTime());
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
