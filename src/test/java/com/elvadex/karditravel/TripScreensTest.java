/*
 * These tests drive the trip screens under Robolectric. Each one seeds data by calling back-end
 * services through serve, logs a user in, and opens screens from the trip list, the footer or
 * start. It then checks views, dialogs, alarms, notifications and what backEnd recorded. Screens
 * load their tables asynchronously, so checks first wait with waitFor until the expected row count
 * appears. The footer test changes the static Debug switches and resets them in finally, because
 * static fields outlive a single test.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TableLayout;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Calendar;

/** Photos, the morning call, reminders, the message board, the older screens, the footer. */
public class TripScreensTest extends AppTestBase {

    /** The owner's trip schedule, then the footer tab with that word. */
    static <T extends Activity> T fromFooter(String owner, String word, Class<T> cls) throws Exception {
        // The owner's trip is created before logging in, so the list that openFromList opens
        // already holds it.
        ScheduleTest.ownerTrip(owner);
        login(owner);
        ActivityController<TravelDetailActivity> detail = ScheduleTest.openFromList();
        tap(detail.get(), word);
        // next returns the activity that the tap on detail started, typed as cls.
        return next(detail.get(), cls);
    }

    static TableLayout table(Activity a, int id) {
        return (TableLayout) a.findViewById(id);
    }

    /** The 目前沒有訊息 label of the page that holds the table. */
    static View emptyLabel(View table) {
        while (table.findViewById(R.id.textView_no_message) == null) table = (View) table.getParent();
        // The search climbs from the table towards the root, so the label found belongs to the
        // nearest enclosing page.
        return table.findViewById(R.id.textView_no_message);
    }

    @Test
    public void photosTwoPerRowShownFullSizeAndAdded() throws Exception {
        // The PNG is Base64-encoded without line breaks, then URL-encoded. Otherwise Base64's '+',
        // '/' and '=' would be misread in the form body.
        String image = URLEncoder.encode(Base64.encodeToString(png(), Base64.NO_WRAP), "utf8");
        String seq = ScheduleTest.ownerTrip("fox@example.com");
        // Three uploads are made before login, so the screen already has them on its first load.
        for (int i = 0; i < 3; i++) serve("AddPhotoService", "travelSeq=" + seq + "&userId=fox@example.com&image=" + image);
        login("fox@example.com");
        ActivityController<TravelDetailActivity> detail = ScheduleTest.openFromList();
        tap(detail.get(), "相片");
        PhotoActivity p = next(detail.get(), PhotoActivity.class);
        // At two pictures per row, three photos make two rows.
        waitFor(() -> table(p, R.id.travelTable1).getChildCount() == 2);
        View firstRow = table(p, R.id.travelTable1).getChildAt(0);
        NetworkImageView pic = (NetworkImageView) firstRow.findViewById(R.id.imageViewPic2);
        // The first row's second slot must show the second-last entry in backEnd.photos. Element
        // [1] of that entry is appended to ServerUrl.IMAGE_PATH.
        assertEquals(ServerUrl.IMAGE_PATH + backEnd.photos.get(backEnd.photos.size() - 2)[1], pic.getImageURL());
        // Three photos leave the second row with one picture, so its second slot has no URL.
        assertNull(((NetworkImageView) table(p, R.id.travelTable1).getChildAt(1).findViewById(R.id.imageViewPic2)).getImageURL());

        // Clicking a thumbnail shows imageView_full with the same URL, and clicking the full view
        // hides it again.
        pic.performClick();
        NetworkImageView full = (NetworkImageView) p.findViewById(R.id.imageView_full);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(pic.getImageURL(), full.getImageURL());
        full.performClick();
        assertEquals(View.GONE, full.getVisibility());

        tap(p, "新增");
        pickImage(p);
        // A fourth photo for this trip fills the empty second slot of row two. The wait covers
        // both the upload and the reload.
        waitFor(() -> backEnd.photos.stream().filter(ph -> ph[0].equals(seq)).count() == 4
                && ((NetworkImageView) table(p, R.id.travelTable1).getChildAt(1).findViewById(R.id.imageViewPic2)).getImageURL() != null);

        File unwritable = new File(Environment.getExternalStorageDirectory(), "upload.jpg");
        // delete succeeds only because the earlier add left upload.jpg in external storage. A
        // directory with that name then makes the next add fail with a toast instead of uploading.
        assertTrue(unwritable.delete() && unwritable.mkdir());
        tap(p, "新增");
        pickImage(p);
        assertEquals("照片上傳失敗", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void morningCallSetsSwitchesAndRings() throws Exception {
        NotifyActivity notify = fromFooter("gil@example.com", "提醒", NotifyActivity.class);
        // The clock shows 08:00 before anything is set, and the picker opens at hour 8.
        assertEquals("08:00", text(notify, R.id.textViewClock));
        tap(notify, "設定晨呼時間");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(8, shadowOf(picker).getHourOfDay());
        picker.updateTime(6, 30);
        // Confirming 6:30 updates the label and stores the hour under clockHour in shared
        // preferences.
        press(picker, BUTTON_POSITIVE);
        assertEquals("06:30", text(notify, R.id.textViewClock));
        assertEquals(6, Tool.getSP(app(), "clockHour", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm repeats daily at the chosen time.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        Switch clock = (Switch) notify.findViewById(R.id.switchClock);
        clock.setChecked(true);
        // Switching on and then off must leave no scheduled alarm.
        clock.setChecked(false);
        assertNull(alarms.getNextScheduledAlarm());
        clock.setChecked(true);
        alarm = alarms.getNextScheduledAlarm();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The minute is concatenated without padding, so 30 reads "6:30".
        assertEquals("6:30", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));

        // Firing the alarm's PendingIntent must post a notification titled 晨呼.
        alarm.operation.send();
        waitFor(() -> !shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Notification rang = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("晨呼", rang.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void groupRemindersListedByDayAddedByTheOwnerAndOpenedReadOnly() throws Exception {
        NotifyActivity notify = fromFooter("hut@example.com", "提醒", NotifyActivity.class);
        String seq = notify.getIntent().getStringExtra("travelSeq");
        tap(notify, "群組提醒");
        // The loading dialog must be dismissed before the empty label is checked.
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        assertEquals(View.VISIBLE, emptyLabel(table(notify, R.id.travelTable)).getVisibility());
        serve("AddTravelNotifyService", "travelSeq=" + seq + "&travelDay=1&togetherTime=08:30&message=" + URLEncoder.encode("飯店大廳", "utf8"));
        // onResume is called directly to make the screen reload after the reminder was added
        // through the service.
        notify.onResume();
        // One reminder yields four table rows, with the reminder at index 1.
        waitFor(() -> table(notify, R.id.travelTable).getChildCount() == 4);
        View reminder = table(notify, R.id.travelTable).getChildAt(1);
        assertEquals("飯店大廳", text(reminder, R.id.textViewMessage));
        assertEquals("08:30", text(reminder, R.id.textViewTime));

        tap(notify, "新增");
        AddGroupNotifyActivity add = next(notify, AddGroupNotifyActivity.class);
        tap(add, "送出");
        // Sending with nothing filled in gives the 請完成訊息 prompt and stores nothing.
        assertEquals("請完成訊息", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        tap(add, "選擇第幾天");
        assertEquals("1", text(add, R.id.textView_day));
        NumberPicker days = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // setValueInternal is private. It is called with notify true so the picker's change
        // listener fires as if the user scrolled; public setValue does not notify listeners. Index
        // 1 shows as day "2".
        Method scroll = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        scroll.setAccessible(true);
        scroll.invoke(days, 1, true);
        assertEquals("2", text(add, R.id.textView_day));
        tap(add, "選擇集合時間");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        press(time, BUTTON_POSITIVE);
        // The '+' in the message checks that it is URL-encoded on sending; a raw '+' would arrive
        // as a space.
        type(add, R.id.editText_message, "記得帶傘 2+1");
        AlertDialog sent = tapForDialog(add, "送出");
        assertEquals("集合通知已設定", messageOf(sent));
        String[] stored = backEnd.notifies.get(backEnd.notifies.size() - 1);
        // Entries in backEnd.notifies hold day, time and message at [1], [2] and [3].
        assertEquals("2 07:45 記得帶傘 2+1", stored[1] + " " + stored[2] + " " + stored[3]);

        notify.onResume();
        // A second reminder, on day 2, raises the table to five rows, with it at index 3.
        waitFor(() -> table(notify, R.id.travelTable).getChildCount() == 5);
        View row = table(notify, R.id.travelTable).getChildAt(3);
        assertEquals("記得帶傘 2+1", text(row, R.id.textViewMessage));
        row.performClick();
        AddGroupNotifyActivity read = next(notify, AddGroupNotifyActivity.class);
        assertEquals("記得帶傘 2+1", text(read, R.id.editText_message));
        assertFalse(read.findViewById(R.id.editText_message).isEnabled());
        // A row opened from the list is read-only: the text field is disabled and the send button
        // is hidden.
        assertEquals(View.INVISIBLE, read.findViewById(R.id.buttonSend).getVisibility());
    }

    @Test
    public void messageBoardListsPostsAndOpensReadOnly() throws Exception {
        NotifyActivity notify = fromFooter("ian@example.com", "提醒", NotifyActivity.class);
        tap(notify, "留言板");
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        // The board starts empty, so its own no-message label shows.
        assertEquals(View.VISIBLE, emptyLabel(table(notify, R.id.travelTable1)).getVisibility());
        tap(notify, "新增");
        AddMesageActivity add = next(notify, AddMesageActivity.class);
        tap(add, "送出");
        assertEquals("請輸入訊息", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        // The text includes '&', '%', '+' and '#', which each carry meaning in a URL or form body.
        // The check proves they reach backEnd.messages unchanged at [2].
        type(add, R.id.editTextMessage, "明天 8 點 & 大廳集合 (100%) 2+1 #305");
        assertEquals("訊息已發送", messageOf(tapForDialog(add, "送出")));
        assertEquals("明天 8 點 & 大廳集合 (100%) 2+1 #305", backEnd.messages.get(backEnd.messages.size() - 1)[2]);

        notify.onResume();
        // One post gives exactly one row.
        waitFor(() -> table(notify, R.id.travelTable1).getChildCount() == 1);
        View row = table(notify, R.id.travelTable1).getChildAt(0);
        assertEquals("明天 8 點 & 大廳集合 (100%) 2+1 #305", text(row, R.id.textViewMessage));
        row.performClick();
        AddMesageActivity read = next(notify, AddMesageActivity.class);
        assertEquals("明天 8 點 & 大廳集合 (100%) 2+1 #305", text(read, R.id.editTextMessage));
        assertEquals(View.INVISIBLE, read.findViewById(R.id.buttonSend).getVisibility());
    }

    @Test
    public void broadcastScreenShowsTheSavedTripsMessages() throws Exception {
        user("jay@example.com", "pw", "Jay");
        user("kay@example.com", "pw", "Kay");
        // The reply to AddTravelService doubles as the stored travelData, and its seq identifies
        // the trip.
        String reply = serve("AddTravelService", "userId=jay@example.com&travelName=x&startDate=2026/12/20&endDate=2026/12/20&totalDay=1").toString();
        String seq = new org.json.JSONObject(reply).getString("seq");
        serve("BroadcaseMessageService", "travelSeq=" + seq + "&userId=jay@example.com&msg=hello");
        login("jay@example.com");
        // BroadcastActivity is started with no intent, so the trip comes from the travelSeq and
        // travelData preferences.
        Tool.setSP(app(), "travelSeq", seq);
        Tool.setSP(app(), "travelData", reply);
        BroadcastActivity board = start(BroadcastActivity.class, null);
        waitFor(() -> table(board, R.id.travelTable1).getChildCount() == 1);
        assertEquals("hello", text(table(board, R.id.travelTable1).getChildAt(0), R.id.textViewMessage));
        // The trip's creator sees the add button.
        assertEquals(View.VISIBLE, board.findViewById(R.id.imageButtonAdd).getVisibility());
        tap(board, "新增留言");
        AddMesageActivity add = next(board, AddMesageActivity.class);
        type(add, R.id.editTextMessage, "bye");
        tapForDialog(add, "送出");
        // A post made from the broadcast screen is filed under the saved trip's seq.
        assertEquals(seq, backEnd.messages.get(backEnd.messages.size() - 1)[0]);
        tap(board, "晨呼");
        assertEquals(seq, next(board, NotifyActivity.class).getIntent().getStringExtra("travelSeq"));
        tap(board, "行程");
        // For the trip's owner, the itinerary button opens without browse mode.
        assertFalse(next(board, TravelDetailActivity.class).getIntent().getBooleanExtra("browseMode", true));

        login("kay@example.com");
        BroadcastActivity other = start(BroadcastActivity.class, null);
        // Another user on the same saved trip gets no add button. Photos open in browse mode.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.imageButtonAdd).getVisibility());
        tap(other, "相片");
        assertTrue(next(other, PhotoActivity.class).getIntent().getBooleanExtra("browseMode", false));
    }

    @Test
    public void gatherScreensOpen() {
        // These only check that each gather screen starts and shows its title text.
        assertTrue(texts(start(GatherActivity.class, null)).contains("揪團"));
        assertTrue(texts(start(GatherDetailActivity.class, null)).contains("揪團內容"));
    }

    @Test
    public void footerPassesTheTripOnAndHonoursTheSwitches() throws Exception {
        ScheduleTest.ownerTrip("lou@example.com");
        login("lou@example.com");
        TravelDetailActivity detail = ScheduleTest.openFromList().get();
        // Each footer word is paired with the activity it must open.
        Object[][] tabs = {{"行程", TravelDetailActivity.class}, {"相片", PhotoActivity.class}, {"夥伴", PartnerActivity.class},
                {"提醒", NotifyActivity.class}, {"團購", ShopActivity.class}};
        // The 團購 tab starts ShopActivity only while FUNCTION_SHOP is on.
        Debug.FUNCTION_SHOP = true;
        try {
            for (Object[] tab : tabs) {
                tap(detail, (String) tab[0]);
                // getNextStartedActivity takes started intents in order, so each tap's intent is
                // checked on its own.
                Intent opened = shadowOf(detail).getNextStartedActivity();
                assertEquals(((Class<?>) tab[1]).getName(), opened.getComponent().getClassName());
                assertEquals(detail.getIntent().getStringExtra("travelSeq"), opened.getStringExtra("travelSeq"));
                assertTrue(opened.getStringExtra("travelData").contains("\"travelDetails\""));
                assertFalse(opened.getBooleanExtra("browseMode", true));
                // Every tab except 行程 adds FLAG_ACTIVITY_CLEAR_TOP.
                assertEquals(tab[1] != TravelDetailActivity.class, (opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            }
            Debug.FUNCTION_SHOP = false;
            Debug.FUNCTION_PHOTO = false;
            // A fresh detail screen is opened after both switches are off.
            TravelDetailActivity stay = ScheduleTest.openFromList().get();
            tap(stay, "相片");
            tap(stay, "團購");
            // With the switches off, the 相片 and 團購 taps start nothing, and the screen is not
            // finished.
            assertNull(shadowOf(stay).getNextStartedActivity());
            assertFalse(stay.isFinishing());
        } finally {
            Debug.FUNCTION_SHOP = false;
            Debug.FUNCTION_PHOTO = true;
        }
    }
}
