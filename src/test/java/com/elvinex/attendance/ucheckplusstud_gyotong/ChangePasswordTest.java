/*
 * Drives the change-password screen under Robolectric as a logged-in student01 would.
 * openChangeInfo logs in, taps drawer row 5 and follows to the screen it opens. send types the old
 * password, the new one and its repeat, clicks the send menu item and returns the message of the
 * dialog that answers. One test finishes a change and logs in again with the new password. The
 * other walks the form's refusals in order, then a wrong old password the server turns down.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AttendanceServer;
import unnamed.UserPrefs;

/** Job 13, change password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /** Fills the three fields and taps the send menu item; returns the dialog's message. */
    static String send(Activity a, String prev, String next, String again) {
        ((EditText) a.findViewById(R.id.change_prev_password_et)).setText(prev);
        ((EditText) a.findViewById(R.id.change_new_password_et)).setText(next);
        ((EditText) a.findViewById(R.id.change_check_new_password_et)).setText(again);
        // All three fields are set before the click, so each call checks one whole form state and
        // earlier text never carries over.
        shadowOf(a).clickMenuItem(R.id.send_menu_item);
        return SettingsTest.message();
    }

    static Activity openChangeInfo() throws Exception {
        // pass1234 is the account's starting password, which both tests rely on as the old one.
        Activity home = Phone.home("student01", "pass1234");
        NoticeTest.tapDrawer(home, 5);
        return Phone.follow(home);
    }

    // Job 13: drawer -> change info -> send -> confirm -> success; the login is cleared, login
    // opens, and the new password logs in.
    @Test
    public void changeThenLoginWithNewPassword() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity change = openChangeInfo();

        // A valid form first yields a confirmation, not a change; the server is only asked once
        // the next line confirms.
        assertEquals(change.getString(R.string.change_info_confirm_msg), send(change, "pass1234", "newpass1234", "newpass1234"));
        SettingsTest.confirm();
        // The success message comes after the server round trip, so it is polled for instead of
        // read at once.
        Phone.until(() -> change.getString(R.string.change_info_success_msg).equals(SettingsTest.message()));
        assertEquals("newpass1234", server.store.account("student01").password);
        // Confirming the success dialog is what clears the stored token and finishes the screen,
        // so the checks below come after it.
        SettingsTest.confirm();
        assertNull(UserPrefs.getInstance(change).getToken());
        assertTrue(change.isFinishing());
        Intent next = shadowOf(change).peekNextStartedActivity();
        // A non-zero AND proves the next activity clears the task, so the change screen cannot be
        // reached by going back.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity login = Phone.follow(change);
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        // Logging in with newpass1234 succeeds and stores the server's fresh token for the
        // account, which the next line compares.
        Activity home = Phone.login(login, "student01", "newpass1234");
        assertEquals(server.store.account("student01").token, UserPrefs.getInstance(home).getToken());
    }

    // Job 13 rules: the form's checks in order, then the server's wrong-old-password answer;
    // nothing changes on the server.
    @Test
    public void formChecksAndWrongOldPassword() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity a = openChangeInfo();
        // Each send isolates one rule, and the order shows the old-password check runs before the
        // new-password checks.
        assertEquals(a.getString(R.string.change_prev_pw_is_empty_alert), send(a, "", "newpass1234", "newpass1234"));
        assertEquals(a.getString(R.string.change_new_pw_is_empty_alert), send(a, "pass1234", "", ""));
        // "short12" is only seven characters and fails the password pattern, which reuses the join
        // form's warning.
        assertEquals(a.getString(R.string.join_member_warn_pw_reg_ex_unable), send(a, "pass1234", "short12", "short12"));
        // After a pattern refusal the new-password field is emptied.
        assertEquals("", ((EditText) a.findViewById(R.id.change_new_password_et)).getText().toString());
        assertEquals(a.getString(R.string.change_check_new_pw_is_empty_alert), send(a, "pass1234", "newpass1234", ""));
        assertEquals(a.getString(R.string.change_not_same_pw_alert), send(a, "pass1234", "newpass1234", "newpass5678"));
        // Old and new equal is refused even though new and repeat match.
        assertEquals(a.getString(R.string.change_same_pw_alert), send(a, "newpass1234", "newpass1234", "newpass1234"));
        // All six refusals happened on the phone, since no accountUpdate.do call was recorded.
        assertTrue(server.store.calls("accountUpdate.do").isEmpty());

        // A wrong old password passes every local check, so only the server can catch it.
        assertEquals(a.getString(R.string.change_info_confirm_msg), send(a, "wrong1234", "newpass1234", "newpass1234"));
        SettingsTest.confirm();
        Phone.until(() -> a.getString(R.string.error_api_incorrect_pwd).equals(SettingsTest.message()));
        // The refused change leaves the stored password and the phone's token as they were.
        assertEquals("pass1234", server.store.account("student01").password);
        assertEquals(server.store.account("student01").token, UserPrefs.getInstance(a).getToken());
    }
}
