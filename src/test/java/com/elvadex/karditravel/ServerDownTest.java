/*
 * Points the login, trip-list and sign-up URLs at the local host and checks that each screen then
 * shows the maintenance message. The URLs are static fields, so they are saved before each test
 * and put back after it. Otherwise, later tests in the same run would keep the unreachable
 * addresses.
 */
package com.elvadex.karditravel;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** When the back end does not answer, the screens say so instead of acting on a reply. */
public class ServerDownTest extends AppTestBase {
    private String login, findTravel, signUp;

    @Before
    public void backEndUnreachable() {
        login = ServerUrl.USER_LOGIN;
        findTravel = ServerUrl.FIND_TRAVEL;
        signUp = ServerUrl.SIGN_UP;
        ServerUrl.USER_LOGIN = "http://127.0.0.1:1/KardiTravel/LoginService";
        ServerUrl.FIND_TRAVEL = "http://127.0.0.1:1/KardiTravel/FindTravelService";
        ServerUrl.SIGN_UP = "http://127.0.0.1:1/KardiTravel/SignUpService";
    }

    @After
    public void backEndBack() {
        ServerUrl.USER_LOGIN = login;
        ServerUrl.FIND_TRAVEL = findTravel;
        ServerUrl.SIGN_UP = signUp;
    }

    @Test
    public void screensShowTheMaintenanceMessage() throws Exception {
        LoginActivity loginScreen = start(LoginActivity.class, null);
        type(loginScreen, R.id.editTextUserId, "ora@example.com");
        assertEquals("系統維護中，請稍候再試！", messageOf(tapForDialog(loginScreen, "登入")));
        // A failed login leaves the user ID empty.
        assertEquals("", App.getUserID());

        SignupActivity signup = start(SignupActivity.class, null);
        type(signup, R.id.editTextUserId, "ora@example.com");
        type(signup, R.id.editTextPassword, "pw");
        type(signup, R.id.editTextConfirmPassword, "pw");
        type(signup, R.id.editTextNickName, "Ora");
        assertEquals("系統維護中，請稍候再試！", messageOf(tapForDialog(signup, "建立帳號")));

        // Setting the session directly lets the main screen open and then fail on its trip-list
        // request.
        App.login("ora@example.com", "Ora", "t", "", "");
        // Keeping the last dialog lets dialogAfter wait for a newer one instead of matching an old
        // message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(MainActivity.class, null);
        assertEquals("系統維護中，請稍候再試！", messageOf(dialogAfter(before)));
    }
}
