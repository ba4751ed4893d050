/*
 * Drives the trip screens as a user would. These are the trip list in MainActivity with its
 * drawer, background images and delete mode, trip creation with date pickers, lookup by travel
 * code, and the prompts every screen shows when no one is signed in. Trips are seeded over HTTP
 * through AppTestBase's serve and trip helpers, and each test then checks both what the screen
 * shows and what backEnd stored. Waits on the main looper and on Volley queues keep asynchronous
 * loads and image downloads from leaking between steps.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.elvadex.karditravel.standin.BackEnd;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The trip list, drawer, add, delete, code search and the logged-out prompts. */
public class MainScreenTest extends AppTestBase {

    /**
     * Passing a null convertView makes the adapter inflate a fresh row on every call, so the
     * result reflects the adapter's current state rather than a row the list already shows.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Trips arrive asynchronously, so this waits until the adapter is set and holds exactly rows
     * entries, failing after waitFor's 10-second limit.
     */
    static MainActivity mainWithTrips(int rows) throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return main;
    }

    @Test
    public void tripListShowsRowsAndCachesTheBackground() throws Exception {
        user("gus+tw@example.com", "pw", "Gus");
        login("gus+tw@example.com");
        MainActivity empty = start(MainActivity.class, null);
        // The list load shows a dialog, and the placeholder is only checked once that dialog has
        // been dismissed.
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_no_item).getVisibility());

        String seq = trip("gus+tw@example.com", "花蓮三日", "2026/12/20", "2026/12/22", 3);
        Files.write(new File("target/stand-in-photo/bg-gus.png").toPath(), png());
        // The trip name is sent already percent-encoded, and image names a file just written to
        // the photo directory that backEnd was given.
        serve("UpdateTravelService", "travelSeq=" + seq + "&userId=gus+tw@example.com&travelName=" + "%E8%8A%B1%E8%93%AE%E4%B8%89%E6%97%A5"
                + "&startDate=2026/12/20&endDate=2026/12/22&totalDay=3&image=bg-gus.png");
        MainActivity main = mainWithTrips(1);
        assertEquals(View.GONE, main.findViewById(R.id.layout_no_item).getVisibility());
        View row = row((ListView) main.findViewById(R.id.listView), 0);
        assertEquals("花蓮三日", text(row, R.id.textViewTitle));
        assertEquals("2026-12-20 - 2026-12-22", text(row, R.id.textViewDate));
        assertEquals(backEnd.trips.get(Integer.parseInt(seq)).travelCode, text(row, R.id.textViewCode));
        // A fresh trip counts only its owner as a member, so this reads 1.
        assertEquals("1", text(row, R.id.textView_totalFriend));

        File cached = new File(Environment.getExternalStorageDirectory(), "bg-gus.png");
        // Loading the row downloads the background into external storage under the same file name.
        waitFor(cached::isFile);
        // Once the server copy is deleted, a newly built row can only get its image from the
        // cached file.
        new File("target/stand-in-photo/bg-gus.png").delete();
        View again = row((ListView) main.findViewById(R.id.listView), 0);
        assertNotNull(((ImageView) again.findViewById(R.id.imageViewBg)).getDrawable());
        trip("gus+tw@example.com", "綠島", "2026/12/24", "2026/12/24", 1);
        ListView list = (ListView) mainWithTrips(2).findViewById(R.id.listView);
        // This rebinds the row that showed an image to the second trip, which has none, so its
        // background must be cleared rather than kept from the first binding.
        View recycled = list.getAdapter().getView(1, again, list);
        assertEquals("綠島", text(recycled, R.id.textViewTitle));
        assertNull(((ImageView) recycled.findViewById(R.id.imageViewBg)).getDrawable());

        Files.write(new File("target/stand-in-photo/bg-gus2.png").toPath(), png());
        serve("UpdateTravelService", "travelSeq=" + seq + "&userId=gus+tw@example.com&travelName=%E8%8A%B1%E8%93%AE"
                + "&startDate=2026/12/20&endDate=2026/12/22&totalDay=3&image=bg-gus2.png");
        MainActivity relisted = mainWithTrips(2);
        Field queue = MainActivity.class.getDeclaredField("imageLoadQueue");
        queue.setAccessible(true);
        // imageLoadQueue is private, so it is read by reflection, and settling it lets the
        // download of bg-gus2.png finish.
        settle((RequestQueue) queue.get(relisted));
        // Deleting the cached copy forces the row 0 trip to fetch its image again over the queue.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "bg-gus2.png").delete());
        list = (ListView) relisted.findViewById(R.id.listView);
        View rebound = list.getAdapter().getView(0, null, list);
        // Rebinding the same view to row 1 before that fetch returns means the late reply for row
        // 0 must not land on a view that now shows a trip without an image.
        list.getAdapter().getView(1, rebound, list);
        settle((RequestQueue) queue.get(relisted));
        assertNull(((ImageView) rebound.findViewById(R.id.imageViewBg)).getDrawable());
    }

    @Test
    public void drawerItemsOpenInvitationsAboutAndLogin() throws Exception {
        MainActivity loggedOut = start(MainActivity.class, null);
        ListView menu = (ListView) loggedOut.findViewById(R.id.left_menu);
        // Position 3 with id 3 is the login item while logged out.
        menu.performItemClick(null, 3, 3);
        next(loggedOut, LoginActivity.class);

        user("hal@example.com", "pw", "Hal");
        login("hal@example.com");
        MainActivity main = start(MainActivity.class, null);
        menu = (ListView) main.findViewById(R.id.left_menu);
        assertEquals("邀請通知", menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        next(main, InviteActivity.class);
        menu.performItemClick(null, 2, 2);
        AboutActivity about = next(main, AboutActivity.class);
        // AboutActivity shows the app name and version on two lines.
        assertEquals("KardiTravel\n版本 1.0", text(about, R.id.textView_about));
    }

    @Test
    public void addTripWithTheDatePickers() throws Exception {
        user("ivy@example.com", "pw", "Ivy");
        login("ivy@example.com");
        AddTravelActivity add = start(AddTravelActivity.class, null);
        tap(add, "建立");
        // Tapping create with an empty name stops at a message and never calls the server.
        assertEquals("請輸入行程名稱", messageOf(ShadowAlertDialog.getLatestAlertDialog()));

        type(add, R.id.editTextTravelName, "墾丁 & 高雄");
        pickDate(add, R.id.editTextStartDate, 2026, 11, 30);
        // Months are zero-based, so 11 is December and 0 is January: from 2026/12/30 to 2027/01/02
        // counts 30, 31, 1 and 2, which gives the 4 days expected below.
        pickDate(add, R.id.editTextEndDate, 2027, 0, 2);
        assertEquals("2026/12/30", text(add, R.id.editTextStartDate));
        assertEquals("4", text(add, R.id.textViewDay));
        AlertDialog done = tapForDialog(add, "建立");
        assertEquals("行程建立成功，請建立各日行程資料", messageOf(done));
        press(done, BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        // The new trip's seq is read from the shared preference travelSeq.
        BackEnd.Trip t = backEnd.trips.get(Integer.parseInt(Tool.getSP(app(), "travelSeq", "")));
        assertEquals("墾丁 & 高雄", t.travelName);
        assertEquals(4, t.totalDays);
        assertEquals("2027-01-02", t.endDate);
        ListView list = (ListView) mainWithTrips(1).findViewById(R.id.listView);
        assertEquals("墾丁 & 高雄", text(row(list, 0), R.id.textViewTitle));
    }

    /**
     * Clicking the date field opens a DatePickerDialog, and pressing its positive button writes
     * the chosen date back into the field.
     */
    static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        press(picker, BUTTON_POSITIVE);
    }

    @Test
    public void deleteModeDeletesATripAfterConfirmation() throws Exception {
        user("jon@example.com", "pw", "Jon");
        login("jon@example.com");
        trip("jon@example.com", "留下", "2026/12/20", "2026/12/20", 1);
        String gone = trip("jon@example.com", "刪掉", "2026/12/21", "2026/12/21", 1);
        MainActivity main = mainWithTrips(2);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Delete icons stay hidden until delete mode is switched on.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.imageView_delete_travel).getVisibility());
        tap(main, "刪除");
        // The row is rebuilt after the tap so that it shows the icon's state in delete mode.
        View del = row(list, 1).findViewById(R.id.imageView_delete_travel);
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定刪除行程「刪掉」?", messageOf(confirm));
        press(confirm, BUTTON_POSITIVE);
        // dialogAfter skips the progress dialog of the delete request and returns the result
        // message.
        AlertDialog done = dialogAfter(confirm);
        assertEquals("刪除成功!", messageOf(done));
        assertFalse(backEnd.trips.containsKey(Integer.parseInt(gone)));
        press(done, BUTTON_POSITIVE);
        // Dismissing the result reloads the list, which ends with the one remaining trip.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void findATripByItsCodeAndOpenItReadOnly() throws Exception {
        user("kim@example.com", "pw", "Kim");
        user("lee@example.com", "pw", "Lee");
        // kim owns the trip while lee searches for it, so lee reaches it only through its travel
        // code.
        String seq = trip("kim@example.com", "京都", "2026/12/20", "2026/12/21", 2);
        login("lee@example.com");
        CodeSearchActivity search = start(CodeSearchActivity.class, null);
        tap(search, "搜尋");
        assertEquals("請輸入要查看的代碼", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        type(search, R.id.editTextCode, "NOPE1");
        assertEquals("查無此行程代碼", messageOf(tapForDialog(search, "搜尋")));

        type(search, R.id.editTextCode, backEnd.trips.get(Integer.parseInt(seq)).travelCode);
        tap(search, "搜尋");
        ListView list = (ListView) search.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        View row = row(list, 0);
        assertEquals("京都", text(row, R.id.textViewTitle));
        row.findViewById(R.id.layout_root).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        // Rows found by code open the detail screen in browse mode, where the delete icon is
        // hidden.
        assertTrue(opened.getBooleanExtra("browseMode", false));
        TravelDetailActivity detail = start(TravelDetailActivity.class, opened);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.imageView_delete).getVisibility());
    }

    @Test
    public void loggedOutScreensAskToLogIn() throws Exception {
        user("was.here@example.com", "pw", "Was");
        login("was.here@example.com");
        trip("was.here@example.com", "舊行程", "2026/12/20", "2026/12/20", 1);
        MainActivity before = mainWithTrips(1);
        App.logout();
        // onResume is called directly so that the already-built screen re-reads the signed-out
        // state.
        before.onResume();
        assertEquals(View.VISIBLE, before.findViewById(R.id.layout_no_item).getVisibility());
        assertEquals("登入", ((ListView) before.findViewById(R.id.left_menu)).getAdapter().getItem(3));
        MainActivity main = start(MainActivity.class, null);
        // Each of these buttons, when logged out, shows a prompt whose positive button leads to
        // LoginActivity.
        for (String word : new String[]{"新增", "搜尋", "刪除"}) {
            tap(main, word);
            press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
            next(main, LoginActivity.class);
        }
        Class<?>[] screens = {InviteActivity.class, InviteFriendActivity.class, TravelDetailActivity.class, AddTravelActivity.class};
        for (Class<?> cls : screens) {
            // Every one of these screens, started with no one signed in, asks the user to log in
            // first and sends them to LoginActivity on confirmation.
            Activity a = start((Class<Activity>) cls, null);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("請先登入", messageOf(ask));
            press(ask, BUTTON_POSITIVE);
            next(a, LoginActivity.class);
        }
    }
}
