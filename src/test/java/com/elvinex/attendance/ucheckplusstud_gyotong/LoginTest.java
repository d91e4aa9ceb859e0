package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AttendanceServer;
import stubserver.Store;
import unnamed.UserPrefs;

/** Job 2, login: the login screen's paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Types id and password, taps login, and returns the message that answers. */
    static String loginMessage(Activity login, String id, String pw) throws Exception {
        ((EditText) login.findViewById(R.id.student_login_id_et)).setText(id);
        ((EditText) login.findViewById(R.id.student_login_pw_et)).setText(pw);
        return JoinTest.answer(() -> login.findViewById(R.id.student_login_btn).performClick());
    }

    // Job 2: the right id and password store the account and open Home.
    @Test
    public void rightLoginStoresUserAndOpensHome() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.login(Phone.startApp(), "student01", "pass1234");

        assertEquals("HomeActivity", home.getClass().getSimpleName());
        Store.Account account = server.store.account("student01");
        assertEquals(Phone.ANDROID_ID, account.maddr);
        UserPrefs prefs = UserPrefs.getInstance(home);
        assertEquals(account.token, prefs.getToken());
        assertEquals("student01", prefs.getUserId());
        assertEquals("홍길동", prefs.getStudentName());
        assertEquals("20250001", prefs.getStudentNumber());
        assertEquals("컴퓨터공학과", prefs.getUserDeptNm());
        assertEquals("1010", home.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("UserDeptCd", null));
        assertEquals("1001", prefs.getLectureNo());
        assertTrue(Phone.texts(home.getWindow().getDecorView()).contains("홍길동"));
    }

    // Job 2, error path: empty fields are caught on the phone; a wrong password or an unknown id
    // shows the server's message and stores nothing.
    @Test
    public void wrongLoginShowsTheServersMessage() throws Exception {
        Phone.setUp();
        Activity login = Phone.startApp();

        assertEquals(login.getString(R.string.login_warn_no_id_msg), loginMessage(login, "", "pass1234"));
        assertEquals(login.getString(R.string.login_warn_no_pw_msg), loginMessage(login, "student01", ""));
        String wrong = login.getString(R.string.error_api_incorrect_id_pwd);
        assertEquals(wrong, loginMessage(login, "student01", "wrong999"));
        assertEquals(wrong, loginMessage(login, "nobody99", "pass1234"));

        assertNull(UserPrefs.getInstance(login).getToken());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    // Job 2, LoginActivity.onKeyDown: back warns first and closes only on a second press within
    // two seconds; after that the warning is armed again.
    @Test
    public void backTwiceClosesLogin() throws Exception {
        Phone.setUp();
        Activity login = Phone.startApp();

        back(login);
        assertEquals(login.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(login);
        assertFalse(login.isFinishing());
        back(login);
        assertTrue(login.isFinishing());
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
