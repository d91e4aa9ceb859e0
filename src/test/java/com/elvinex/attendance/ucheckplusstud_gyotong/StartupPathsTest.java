package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.IntroActivity;

import stubserver.AttendanceServer;
import unnamed.AesCipher;
import unnamed.UserPrefs;

/** Job 1, start-up: the paths after the first start (stored login, rejected token, no network). */
@RunWith(RobolectricTestRunner.class)
public class StartupPathsTest {

    /** Starts IntroActivity again, as the launcher does, and waits until it opens a screen. */
    static Intent restart() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Phone.until(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return shadowOf(intro).getNextStartedActivity();
    }

    // Job 1: a stored login is refreshed (new token from the server) and Home opens.
    @Test
    public void storedLoginRefreshesTokenAndOpensHome() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        String oldToken = UserPrefs.getInstance(home).getToken();

        Intent next = restart();

        assertTrue(next.getComponent().getClassName().endsWith("HomeActivity"));
        String token = server.store.account("student01").token;
        assertNotEquals(oldToken, token);
        assertEquals(token, UserPrefs.getInstance(home).getToken());
        assertEquals("홍길동", UserPrefs.getInstance(home).getStudentName());
    }

    // Job 1: a token the server no longer knows clears the stored login and leads to Login.
    @Test
    public void rejectedTokenLeadsBackToLogin() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        server.reset(); // the server forgets the token

        Intent next = restart();

        assertTrue(next.getComponent().getClassName().endsWith("LoginActivity"));
        assertEquals(home.getString(R.string.error_api_tokeninvalid), ShadowToast.getTextOfLatestToast());
        assertNull(UserPrefs.getInstance(home).getToken());
        assertNull(UserPrefs.getInstance(home).getStudentName());
    }

    // Job 1: no server on a first start shows the retry dialog; retry once it is back fetches the
    // key (the request that failed) and the start goes on.
    @Test
    public void failedNetworkShowsRetryAndRetryFetchesTheKey() throws Exception {
        Phone.setUp();
        AttendanceServer.stop();
        try {
            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
            Phone.grantPermissions(intro);
            Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(intro.getString(R.string.error_cont_ignore), shadowOf(retry).getMessage().toString());

            AttendanceServer server = AttendanceServer.start();
            retry.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            Phone.until(() -> shadowOf(intro).peekNextStartedActivity() != null);

            assertTrue(shadowOf(intro).getNextStartedActivity().getComponent().getClassName().endsWith("HomeActivity"));
            assertEquals(server.key(), AesCipher.key);
        } finally {
            AttendanceServer.start();
        }
    }

    // Job 1: the prompt pauses the start screen and it resumes once granted; the key is asked for
    // and the next screen opened once only.
    @Test
    public void grantedPromptAsksForTheKeyOnce() throws Exception {
        AttendanceServer server = Phone.setUp();
        ActivityController<IntroActivity> start = Robolectric.buildActivity(IntroActivity.class).setup();
        Activity intro = start.get();
        intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        start.pause();
        Phone.grantPermissions(intro);
        start.resume();
        Phone.until(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Phone.settle(1500);

        assertEquals(1, server.store.calls("getEncKey.do").size());
        assertTrue(shadowOf(intro).getNextStartedActivity().getComponent().getClassName().endsWith("HomeActivity"));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
