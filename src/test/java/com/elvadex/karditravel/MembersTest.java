/*
 * Drives the trip member screens against the back end that the base class sets up. Each test
 * creates users and trips, opens a screen as a chosen logged-in user, and then checks both the
 * views and the member states the back end stores. Invitations go through the InviteFriendService
 * request and joins through join, so a test can mix invited, joined and creating members before
 * any screen opens. The answer helper pairs a tap on an invitation row with the question dialog
 * and the reply dialog that has to follow it.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A trip's members, inviting a user, answering an invitation. */
public class MembersTest extends AppTestBase {

    /**
     * The member, search and invitation screens all lay their rows out in this same table id, so
     * all three tests share the helper.
     */
    static TableLayout table(android.app.Activity a) throws Exception {
        return (TableLayout) a.findViewById(R.id.travelTable1);
    }

    @Test
    public void membersListShowsRolesAndTheSearchBoxOnlyToTheCreator() throws Exception {
        user("mia@example.com", "pw", "Mia");
        user("ned@example.com", "pw", "Ned");
        user("ola@example.com", "pw", "Ola");
        String seq = trip("mia@example.com", "團體旅行", "2026/12/20", "2026/12/21", 2);
        serve("InviteFriendService", "travelSeq=" + seq + "&userId=ned@example.com");
        join(seq, "ola@example.com");

        login("mia@example.com");
        MainActivity main = MainScreenTest.mainWithTrips(1);
        MainScreenTest.row((ListView) main.findViewById(R.id.listView), 0).findViewById(R.id.layout_friend).performClick();
        InviteFriendActivity members = next(main, InviteFriendActivity.class);
        // Three rows are expected: the creator, Ned who was only invited, and Ola who joined. The
        // order of the expected array is the order the table must show.
        waitFor(() -> table(members).getChildCount() == 3);
        String[][] expected = {{"Mia", "管理者"}, {"Ned", "未回覆"}, {"Ola", "參加"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(table(members).getChildAt(i), R.id.textViewNickName));
            assertEquals(expected[i][1], text(table(members).getChildAt(i), R.id.textViewRole));
        }
        assertEquals(View.VISIBLE, members.findViewById(R.id.editTextSearch).getVisibility());

        // The same screen is reopened with the same intent as a member who did not create the
        // trip, and the search box must be hidden, while the creator saw it.
        login("ola@example.com");
        InviteFriendActivity asMember = start(InviteFriendActivity.class, members.getIntent());
        waitFor(() -> table(asMember).getChildCount() == 3);
        assertEquals(View.INVISIBLE, asMember.findViewById(R.id.editTextSearch).getVisibility());
    }

    @Test
    public void searchAUserAndInviteThem() throws Exception {
        user("pam@example.com", "pw", "Pam");
        user("quin@example.com", "pw", "Quin");
        String seq = trip("pam@example.com", "邀請測試", "2026/12/20", "2026/12/20", 1);
        login("pam@example.com");
        // "{}" gives the screen trip data with no fields, which is enough to open it from a trip
        // sequence alone.
        Intent intent = new Intent().putExtra("travelSeq", seq).putExtra("travelData", "{}");
        InviteFriendActivity members = start(InviteFriendActivity.class, intent);
        tap(members, "搜尋使用者並邀請");
        FriendSearchActivity search = next(members, FriendSearchActivity.class);

        // An empty search box must show a prompt dialog, and an unknown address must give the
        // not-found message.
        tap(search, "搜尋");
        assertEquals("請輸入要查詢的使用者", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        type(search, R.id.editTextSearch, "nobody@example.com");
        assertEquals("查無此使用者", messageOf(tapForDialog(search, "搜尋")));

        type(search, R.id.editTextSearch, "quin@example.com");
        tap(search, "搜尋");
        waitFor(() -> table(search).getChildCount() == 1);
        assertEquals("Quin", text(table(search).getChildAt(0), R.id.textViewNickName));
        // The dialog seen before the click is kept so that dialogAfter waits for a newer one
        // rather than rereading it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        table(search).getChildAt(0).performClick();
        assertEquals("已送出邀請", messageOf(dialogAfter(before)));
        // An invited member is stored with state "0", and the found user's row then leaves the
        // results table.
        assertEquals("0", backEnd.trips.get(Integer.parseInt(seq)).members.get("quin@example.com"));
        assertEquals(0, table(search).getChildCount());
    }

    @Test
    public void answerInvitationsToJoinOrDecline() throws Exception {
        user("rae@example.com", "pw", "Rae");
        user("sam@example.com", "pw", "Sam");
        String join = trip("rae@example.com", "參加這個", "2026/12/20", "2026/12/20", 1);
        String decline = trip("rae@example.com", "不去這個", "2026/12/22", "2026/12/22", 1);
        serve("InviteFriendService", "travelSeq=" + join + "&userId=sam@example.com");
        serve("InviteFriendService", "travelSeq=" + decline + "&userId=sam@example.com");

        login("sam@example.com");
        InviteActivity invites = start(InviteActivity.class, null);
        waitFor(() -> table(invites).getChildCount() == 2);
        // The Volley thread count taken here is the ceiling for after the first answer, so
        // replying must not leave extra threads running.
        long threads = volleyThreads();
        assertEquals("參加這個", text(table(invites).getChildAt(0), R.id.textViewTitle));
        // The negative button joins and the state becomes "1". The neutral button declines, and
        // the member entry is removed altogether.
        answer(invites, 0, BUTTON_NEGATIVE);
        assertEquals("1", backEnd.trips.get(Integer.parseInt(join)).members.get("sam@example.com"));
        waitFor(() -> table(invites).getChildCount() == 1);
        assertTrue(volleyThreads() <= threads);
        answer(invites, 0, BUTTON_NEUTRAL);
        assertFalse(backEnd.trips.get(Integer.parseInt(decline)).members.containsKey("sam@example.com"));
        waitFor(() -> table(invites).getChildCount() == 0);

        // Opening the listed trip gives no browseMode extra, yet the delete icon stays hidden
        // because this user did not create the trip.
        MainActivity main = MainScreenTest.mainWithTrips(1);
        View row = MainScreenTest.row((ListView) main.findViewById(R.id.listView), 0);
        assertEquals("參加這個", text(row, R.id.textViewTitle));
        row.findViewById(R.id.layout_root).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertFalse(opened.hasExtra("browseMode"));
        TravelDetailActivity detail = start(TravelDetailActivity.class, opened);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.imageView_delete).getVisibility());
    }

    /**
     * Each answer clicks a row, checks the question dialog, presses the given button and then
     * waits for the reply dialog that follows.
     */
    private static void answer(InviteActivity invites, int row, int button) throws Exception {
        table(invites).getChildAt(row).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否參加?", messageOf(ask));
        press(ask, button);
        assertEquals("已回覆", messageOf(dialogAfter(ask)));
    }
}
