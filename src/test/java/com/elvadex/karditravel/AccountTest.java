/*
 * Drives the account screens against the in-memory back end of AppTestBase. The tests check both
 * the dialogs the user sees and what the back end stored. Each test seeds its user with user or
 * App.login, taps buttons by their label and follows each started activity with next. Several
 * tests also check that no URL in the back end's access log contains the password.
 */
package com.elvadex.karditravel;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Sign up, log in, forgotten and changed passwords, profile, logout and restore. */
public class AccountTest extends AppTestBase {

    /**
     * Starts a fresh login screen and fills both fields but leaves the tap to the caller, so a
     * test can press either login or forgotten password.
     */
    private static LoginActivity fillLogin(String id, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.editTextUserId, id);
        type(login, R.id.editTextPassword, password);
        return login;
    }

    @Test
    public void signUpCreatesTheAccount() throws Exception {
        SignupActivity signup = start(SignupActivity.class, null);
        type(signup, R.id.editTextUserId, "Amy@Example.com");
        type(signup, R.id.editTextPassword, "pw1");
        type(signup, R.id.editTextConfirmPassword, "pw1");
        type(signup, R.id.editTextNickName, "艾咪");
        // The dialog raised by the tap is returned so its message and buttons can be checked.
        AlertDialog done = tapForDialog(signup, "建立帳號");
        assertEquals("註冊成功，請重新登入", messageOf(done));
        // The account is stored under the lower-cased id, so the mixed-case id typed above is
        // normalised before it is saved.
        assertEquals("艾咪", backEnd.users.get("amy@example.com").nickName);
        assertTrue(backEnd.accessLog.stream().noneMatch(url -> url.contains("pw1")));
        press(done, BUTTON_POSITIVE);
        // Confirming the success dialog leads to the login screen.
        next(signup, LoginActivity.class);
    }

    @Test
    public void signUpChecksItsFields() throws Exception {
        SignupActivity signup = start(SignupActivity.class, null);
        // Each row holds the id, password, confirmation, nickname and expected message, and each
        // row breaks one rule. The messages must match exactly, including the trailing space in
        // the second row.
        String[][] cases = {
                {"", "a", "a", "n", "請輸入帳號"},
                {"not-mail", "a", "a", "n", "帳號需符合Email格式 "},
                {"b@example.com", "", "a", "n", "請輸入密碼及密碼確認"},
                {"b@example.com", "a", "b", "n", "密碼與密碼確認不同，請確認"},
                {"b@example.com", "a", "a", "", "請輸入暱稱"},
        };
        for (String[] c : cases) {
            type(signup, R.id.editTextUserId, c[0]);
            type(signup, R.id.editTextPassword, c[1]);
            type(signup, R.id.editTextConfirmPassword, c[2]);
            type(signup, R.id.editTextNickName, c[3]);
            tap(signup, "建立帳號");
            assertEquals(c[4], messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        }
        // None of the rejected attempts may reach the back end, not even those with a valid id.
        assertFalse(backEnd.users.containsKey("b@example.com"));
    }

    @Test
    public void logInOpensMainAndAWrongPasswordFails() throws Exception {
        user("bob@example.com", "secret", "Bob");
        LoginActivity wrong = fillLogin("bob@example.com", "nope");
        // A wrong password raises a dialog with the login-failure title and leaves no user logged
        // in.
        assertEquals("登入失敗", String.valueOf(shadowOf(tapForDialog(wrong, "登入")).getTitle()));
        assertEquals("", App.getUserID());

        // The id in mixed case still matches the stored lower-case account.
        LoginActivity login = fillLogin("BOB@example.com", "secret");
        tap(login, "登入");
        // The next activity starts only after the asynchronous reply, so the test waits for it
        // before asserting.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertTrue(backEnd.accessLog.stream().noneMatch(url -> url.contains("secret")));
        assertEquals("bob@example.com", App.getUserID());
        assertEquals("Bob", Tool.getSP(app(), "nickName", ""));
        // The login screen finishes itself, so going back does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgottenPasswordThenResetAfterTemporaryLogin() throws Exception {
        user("cat@example.com", "old", "Cat");
        LoginActivity login = fillLogin("cat@example.com", "");
        // With the password left blank, the forgotten-password tap sends a temporary password,
        // which the test reads from the back end's outbox.
        assertTrue(messageOf(tapForDialog(login, "忘記密碼")).startsWith("已寄出臨時密碼至信箱!"));
        String temporary = backEnd.outbox.get("cat@example.com");

        LoginActivity again = fillLogin("cat@example.com", temporary);
        tap(again, "登入");
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Logging in with the temporary password leads to the change-password screen, with the
        // old-password row hidden.
        ChangePasswordActivity change = next(again, ChangePasswordActivity.class);
        assertEquals(View.GONE, change.findViewById(R.id.layout_oldPwd).getVisibility());
        type(change, R.id.editTextNewPassword, "Moon+Star88");
        type(change, R.id.editTextConfirmPassword, "Moon+Star88");
        AlertDialog done = tapForDialog(change, "更新");
        // The session is already cleared when the success dialog appears, before it is confirmed.
        assertEquals("", App.getUserID());
        press(done, BUTTON_POSITIVE);
        LoginActivity back = next(change, LoginActivity.class);
        // The login screen comes back with the id already filled in.
        assertEquals("cat@example.com", text(back, R.id.editTextUserId));
        assertEquals("Moon+Star88", backEnd.users.get("cat@example.com").password);
        type(back, R.id.editTextPassword, "Moon+Star88");
        tap(back, "登入");
        waitFor(() -> shadowOf(back).peekNextStartedActivity() != null);
        next(back, MainActivity.class);
    }

    @Test
    public void changePasswordFromTheProfileChecksTheOldOne() throws Exception {
        user("dan@example.com", "old", "Dan");
        App.login("dan@example.com", "Dan", "t", "", "");
        EditUserInfoActivity profile = start(EditUserInfoActivity.class, null);
        tap(profile, "變更密碼");
        ChangePasswordActivity change = next(profile, ChangePasswordActivity.class);
        type(change, R.id.editTextPassword, "wrong");
        type(change, R.id.editTextNewPassword, "Sun+Moon16");
        type(change, R.id.editTextConfirmPassword, "Sun+Moon16");
        // A wrong old password is rejected, and the stored password stays as it was.
        assertEquals("原密碼錯誤", messageOf(tapForDialog(change, "更新")));
        assertEquals("old", backEnd.users.get("dan@example.com").password);

        type(change, R.id.editTextPassword, "old");
        assertTrue(messageOf(tapForDialog(change, "更新")).startsWith("更新密碼成功!"));
        assertEquals("Sun+Moon16", backEnd.users.get("dan@example.com").password);
        // A successful change also logs the user out.
        assertEquals("", App.getUserID());
    }

    @Test
    public void editProfileAndUploadAnAvatar() throws Exception {
        user("eve@example.com", "pw", "Eve");
        App.login("eve@example.com", "Eve", "t", "", "");
        EditUserInfoActivity profile = start(EditUserInfoActivity.class, null);
        assertEquals("Eve", text(profile, R.id.editTextNickName));

        tap(profile, "更換頭像");
        pickImage(profile);
        // Waits until the latest dialog closes, which marks the end of the upload.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        String uploaded = backEnd.users.get("eve@example.com").image;
        // Picking the image alone does not change the stored image; it is saved only together with
        // the profile below.
        assertEquals("", uploaded);
        type(profile, R.id.editTextNickName, "伊芙");
        type(profile, R.id.editTextMobile, "+886 988 765 432");
        assertEquals("更新成功", messageOf(tapForDialog(profile, "儲存")));
        assertEquals("伊芙", backEnd.users.get("eve@example.com").nickName);
        assertEquals("+886 988 765 432", backEnd.users.get("eve@example.com").mobile);
        // The stored image name must name a file in the test photo directory, and App must report
        // the same name.
        assertTrue(new java.io.File("target/stand-in-photo", backEnd.users.get("eve@example.com").image).isFile());
        assertEquals(backEnd.users.get("eve@example.com").image, App.getImage());
    }

    @Test
    public void sessionRestoredOnRestartThenLogOutFromTheDrawer() throws Exception {
        user("fay@example.com", "pw", "Fay");
        Tool.setSP(app(), "userId", "fay@example.com");
        Tool.setSP(app(), "nickName", "Fay");
        assertEquals("", App.getUserID());
        // Simulates a process restart. attachBaseContext is protected, so it is called through
        // reflection before onCreate, which restores the user from the preferences set above.
        App restarted = new App();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(restarted, app().getBaseContext());
        restarted.onCreate();
        // Called right after onCreate so the restarted App's timer is stopped for the rest of the
        // test.
        stopTimer(restarted);
        assertEquals("fay@example.com", App.getUserID());

        MainActivity main = start(MainActivity.class, null);
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        // While a user is logged in, the fourth drawer item reads logout.
        assertEquals("登出", menu.getAdapter().getItem(3));
        assertEquals("Fay", text(main, R.id.textView_user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_login_info).getVisibility());

        // Clicking position 3 logs out. Both the in-memory id and the stored id become empty, the
        // item changes back to login, and the user header is hidden.
        menu.performItemClick(null, 3, 3);
        assertEquals("", App.getUserID());
        assertEquals("", Tool.getSP(app(), "userId", "?"));
        assertEquals("登入", menu.getAdapter().getItem(3));
        assertEquals(View.GONE, main.findViewById(R.id.layout_login_info).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_no_item).getVisibility());
    }
}
