/*
 * Checks the trip schedule screen: how days, places and add buttons are laid out, and how the
 * owner adds and deletes days and places, sets times and edits the trip. The static helpers are
 * used by other tests as well. ownerTrip builds a fixed three-day trip through back-end requests,
 * openFromList opens it the way a user does from the trip list, and rows turns the schedule into
 * plain strings that rowOf maps back to views. The schedule loads after the screen opens, so tests
 * wait on it before reading rows.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.elvadex.karditravel.standin.BackEnd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The schedule, adding and deleting days and places, times, editing the trip. */
public class ScheduleTest extends AppTestBase {

    /**
     * Trip sequences are passed around as strings, so travelSeq is turned into text before
     * comparing. A missing place fails the test with its name.
     */
    static BackEnd.Place placeNamed(String seq, String name) {
        for (BackEnd.Place p : backEnd.places) if (("" + p.travelSeq).equals(seq) && p.displayName.equals(name)) return p;
        throw new AssertionError(name);
    }

    /**
     * The name is URL-encoded as UTF-8 so the Chinese place names survive the request, and placeId
     * is sent empty.
     */
    static void place(String seq, int day, String name, double lat, double lng) throws Exception {
        serve("AddTravelDetailService", "travelSeq=" + seq + "&displayName=" + java.net.URLEncoder.encode(name, "utf8")
                + "&address=addr&latitude=" + lat + "&longitude=" + lng + "&placeId=&dayOrder=" + day);
    }

    /** The owner's trip of three days with places on days 1 and 2, opened from the trip list. */
    static String ownerTrip(String owner) throws Exception {
        // The trip spans 2026/12/30 to 2027/01/01, crossing a year, with two stops on day 1, one
        // on day 2 and none on day 3.
        user(owner, "pw", "Owner");
        String seq = trip(owner, "台南", "2026/12/30", "2027/01/01", 3);
        place(seq, 1, "赤崁樓", 22.9975, 120.2025);
        place(seq, 1, "孔廟", 22.9905, 120.2040);
        place(seq, 2, "安平古堡", 23.0016, 120.1606);
        return seq;
    }

    static ActivityController<TravelDetailActivity> openFromList() throws Exception {
        // The main list must show exactly one trip. The intent the row click would start is taken
        // from the shadow, so the schedule is built with a controller that tests can later pause,
        // resume or give new intents.
        MainActivity main = MainScreenTest.mainWithTrips(1);
        MainScreenTest.row((ListView) main.findViewById(R.id.listView), 0).findViewById(R.id.layout_root).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<TravelDetailActivity> controller = Robolectric.buildActivity(TravelDetailActivity.class, intent).setup();
        waitForSchedule(controller.get());
        return controller;
    }

    static void waitForSchedule(TravelDetailActivity detail) throws Exception {
        // Loading counts as done only once the latest dialog has been dismissed and the layout
        // holds more than one row.
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed() && rows(detail).size() > 1);
    }

    static ViewGroup travelLayout(Activity detail) {
        return (ViewGroup) detail.findViewById(R.id.layout_travel);
    }

    /** The schedule as a user reads it: day headers, "name start stay" rows, [+place] buttons. */
    static List<String> rows(Activity detail) {
        // Each child is classed by the first of the three ids it holds, in the order checked, and
        // children with none of them are skipped.
        List<String> out = new ArrayList<String>();
        ViewGroup layout = travelLayout(detail);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            // A place row uses only the first line of its name view, followed by start time and
            // stay, for example "赤崁樓 09:00 1小時".
            if (row.findViewById(R.id.textViewDayTitle) != null) out.add(text(row, R.id.textViewDayTitle));
            else if (row.findViewById(R.id.textViewBg) != null)
                out.add(text(row, R.id.textViewBg).split("\n")[0] + " " + text(row, R.id.textView_arrival_time) + " " + text(row, R.id.textView_stay_time));
            else if (row.findViewById(R.id.buttonAddPlace) != null) out.add("[+place]");
        }
        return out;
    }

    static View rowOf(Activity detail, String startsWith) {
        ViewGroup layout = travelLayout(detail);
        List<String> rows = rows(detail);
        // The counter r moves only on children that rows also counted, so rows.get(r) always
        // describes the current child. A prefix of "+" matches the add-day row but not "[+place]",
        // which begins with a bracket.
        for (int i = 0, r = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            if (row.findViewById(R.id.textViewDayTitle) != null || row.findViewById(R.id.textViewBg) != null || row.findViewById(R.id.buttonAddPlace) != null) {
                if (rows.get(r++).startsWith(startsWith)) return row;
            }
        }
        throw new AssertionError("no row " + startsWith + " in " + rows);
    }

    @Test
    public void scheduleShowsDaysAndPlacesEditableForTheOwnerOnly() throws Exception {
        String seq = ownerTrip("tom@example.com");
        serve("UpdateTravelStartTimeService", "travelSeq=" + seq + "&placeSeq=" + placeNamed(seq, "赤崁樓").placeSeq + "&startTime=09:00");
        login("tom@example.com");
        TravelDetailActivity detail = openFromList().get();
        // The owner sees an add-place row after each day and a final "+" row for adding a day. A
        // place without a start time shows 00:00.
        assertEquals(Arrays.asList("第1天(12/30)", "赤崁樓 09:00 1小時", "孔廟 00:00 1小時", "[+place]",
                "第2天(12/31)", "安平古堡 00:00 1小時", "[+place]", "第3天(01/01)", "[+place]", "+"), rows(detail));
        assertEquals("台南", text(detail, R.id.textViewTitle));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageView_delete).getVisibility());

        user("uma@example.com", "pw", "Uma");
        join(seq, "uma@example.com");
        login("uma@example.com");
        TravelDetailActivity browse = openFromList().get();
        // A member sees the same days and places but none of the add rows.
        assertEquals(Arrays.asList("第1天(12/30)", "赤崁樓 09:00 1小時", "孔廟 00:00 1小時",
                "第2天(12/31)", "安平古堡 00:00 1小時", "第3天(01/01)"), rows(browse));

        // Without trip extras the schedule stays empty.
        TravelDetailActivity noTrip = start(TravelDetailActivity.class, new Intent(app(), TravelDetailActivity.class));
        assertEquals(0, travelLayout(noTrip).getChildCount());
    }

    @Test
    public void plusRowAddsADayAtTheEnd() throws Exception {
        String seq = ownerTrip("vic@example.com");
        login("vic@example.com");
        TravelDetailActivity detail = openFromList().get();
        // The "+" row is a day-title row, so its title view takes the click, and the new fourth
        // day is dated 01/02, following 01/01.
        rowOf(detail, "+").findViewById(R.id.textViewDayTitle).performClick();
        waitFor(() -> rows(detail).contains("第4天(01/02)"));
        assertEquals(4, backEnd.trips.get(Integer.parseInt(seq)).totalDays);
    }

    @Test
    public void deleteModeDeletesADayAndAPlace() throws Exception {
        String seq = ownerTrip("wes@example.com");
        login("wes@example.com");
        TravelDetailActivity detail = openFromList().get();
        // Place delete icons stay hidden until delete mode is on, and even in delete mode the
        // add-day row gets no delete icon.
        assertEquals(View.GONE, rowOf(detail, "孔廟").findViewById(R.id.imageView_delete_place).getVisibility());
        tap(detail, "刪除模式");
        waitForSchedule(detail);
        assertEquals(View.GONE, rowOf(detail, "+").findViewById(R.id.imageView_delete_day).getVisibility());

        rowOf(detail, "第2天").findViewById(R.id.imageView_delete_day).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定刪除第2天行程?", messageOf(confirm));
        press(confirm, BUTTON_POSITIVE);
        assertEquals("刪除成功", messageOf(dialogAfter(confirm)));
        // After day 2 is deleted its place is gone, and the former day 3 becomes day 2 dated
        // 12/31, leaving two days in the back end.
        waitFor(() -> rows(detail).equals(Arrays.asList("第1天(12/30)", "赤崁樓 00:00 1小時", "孔廟 00:00 1小時", "[+place]",
                "第2天(12/31)", "[+place]", "+")));
        assertEquals(2, backEnd.trips.get(Integer.parseInt(seq)).totalDays);

        rowOf(detail, "孔廟").findViewById(R.id.imageView_delete_place).performClick();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定刪除景點「孔廟」?", messageOf(confirm));
        press(confirm, BUTTON_POSITIVE);
        dialogAfter(confirm);
        // Six rows remain: two day headers, 赤崁樓, two add-place rows and "+". Only one place is
        // left stored for the trip.
        waitFor(() -> !rows(detail).contains("孔廟 00:00 1小時") && rows(detail).size() == 6);
        assertEquals(1, backEnd.places.stream().filter(p -> ("" + p.travelSeq).equals(seq)).count());
    }

    @Test
    public void startTimeAndStayTimeArePickedAndKept() throws Exception {
        String seq = ownerTrip("xia@example.com");
        login("xia@example.com");
        TravelDetailActivity detail = openFromList().get();
        BackEnd.Place fort = placeNamed(seq, "安平古堡");

        rowOf(detail, "安平古堡").findViewById(R.id.textView_arrival_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time reaches the back end as "14:05", and then the row shows it.
        time.updateTime(14, 5);
        press(time, BUTTON_POSITIVE);
        waitFor(() -> "14:05".equals(fort.startTime));
        waitFor(() -> rows(detail).contains("安平古堡 14:05 1小時"));

        rowOf(detail, "安平古堡").findViewById(R.id.textView_stay_time).performClick();
        AlertDialog stay = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(stay).getView()).setValue(2);
        // With the picker set to 2, the negative button confirms, the stored stay becomes "3" and
        // the row shows 3小時.
        press(stay, BUTTON_NEGATIVE);
        waitFor(() -> "3".equals(fort.stayTime));
        waitFor(() -> rows(detail).contains("安平古堡 14:05 3小時"));
    }

    @Test
    public void editTheTripWithANewBackground() throws Exception {
        String seq = ownerTrip("yan@example.com");
        login("yan@example.com");
        ActivityController<TravelDetailActivity> controller = openFromList();
        tap(controller.get(), "編輯");
        EditTravelActivity edit = next(controller.get(), EditTravelActivity.class);
        assertEquals("台南", text(edit, R.id.editTextTravelName));
        assertEquals("2026/12/30", text(edit, R.id.editTextStartDate));
        // The day count field follows from the dates: 12/30 to 01/01 gives 3.
        assertEquals("3", text(edit, R.id.textViewDay));

        type(edit, R.id.editTextTravelName, "台南府城");
        // Month 0 is January in the picker's zero-based months, so the new end is 2027/01/03 and
        // the count becomes 5.
        MainScreenTest.pickDate(edit, R.id.editTextEndDate, 2027, 0, 3);
        assertEquals("5", text(edit, R.id.textViewDay));
        tap(edit, "更換背景照片");
        pickImage(edit);
        // The photo upload shows a dialog, and saving waits until that dialog is dismissed.
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        edit.onResume();
        assertEquals("行程更新成功", messageOf(tapForDialog(edit, "儲存")));
        BackEnd.Trip t = backEnd.trips.get(Integer.parseInt(seq));
        assertEquals("台南府城", t.travelName);
        assertEquals(5, t.totalDays);
        // The uploaded background must exist as a file under the photo directory the back end
        // writes to.
        assertTrue(new java.io.File("target/stand-in-photo", t.image).isFile());

        // Pausing and resuming reloads the schedule, which must show the new name and a fifth day
        // dated 01/03.
        controller.pause().resume();
        waitFor(() -> "台南府城".equals(text(controller.get(), R.id.textViewTitle)) && rows(controller.get()).contains("第5天(01/03)"));
    }
}
