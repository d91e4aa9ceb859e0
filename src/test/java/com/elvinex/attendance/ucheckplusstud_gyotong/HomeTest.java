package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AttendanceServer;
import stubserver.Store;

/** Job 5, home: profile, times, last records and counts, history, global notices, password prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp") // a tall phone screen, so the history list lays out every row
public class HomeTest {
    // A 1x1 PNG, as the server hands a stored photo back (plain Base64).
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    static Clock at(int day, int hour, int min) {
        return Clock.fixed(LocalDateTime.of(2025, 3, day, hour, min).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** The alert dialog on top, not counting the progress dialog; null when none shows. */
    static AlertDialog showingDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** Taps a dialog button; the dialog runs its listener from the main looper. */
    static void tap(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reloads Home from the refresh menu item and waits for the answer. */
    static void refresh(Activity home) throws InterruptedException {
        shadowOf(home).clickMenuItem(R.id.refresh_menu_item);
        Phone.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // Job 5: what Home shows after login, "no more" on a notice, and the empty history the next day.
    @Test
    public void homeShowsTheAccountAndNoMoreKeepsTheNoticeAway() throws Exception {
        AttendanceServer server = Phone.setUp();
        Store s = server.store;
        s.account("student01").photo = PNG;
        s.clock = at(19, 9, 0);
        Store.AttendanceRow yesterday = s.addAttendance("student01", s.beacons.get(0));
        yesterday.outDate = "20250319100000";
        yesterday.accrueTime = 3600;
        s.clock = at(20, 9, 0);
        Store.AttendanceRow today = s.addAttendance("student01", s.beacons.get(0));
        s.addHistory("student01", 2);
        s.clock = at(20, 9, 30);
        today.outDate = s.now();
        today.accrueTime = 1800;
        s.addHistory("student01", 4);

        Activity home = Phone.home("student01", "pass1234");
        Phone.until(() -> showingDialog() != null);

        assertTrue(((ImageView) home.findViewById(R.id.home_user_picture_iv)).getDrawable() instanceof BitmapDrawable);
        assertEquals("컴퓨터공학과", text(home, R.id.home_user_sosok_name_tv));
        assertEquals("홍길동", text(home, R.id.home_user_name_code_tv));
        assertEquals("1ʰ 30ᵐ", text(home, R.id.home_total_times_tv));
        assertEquals("30ᵐ", text(home, R.id.home_today_times_tv));
        assertEquals("2025-03-20(Thu)", text(home, R.id.home_attend_calendar_text_tv));
        assertEquals("09:00:00", text(home, R.id.home_attend_time_text_tv));
        assertEquals("09:30:00", text(home, R.id.home_leave_time_text_tv));
        assertEquals("1 time(s) today", text(home, R.id.home_attend_count_text_tv));
        assertEquals("1 time(s) today", text(home, R.id.home_leave_count_text_tv));
        assertTrue(home.findViewById(R.id.home_attend_btn).isShown());
        assertFalse(home.findViewById(R.id.home_leave_btn).isShown());
        List<String> history = Phone.texts(home.findViewById(R.id.home_history_rv));
        assertEquals(Arrays.asList("Checked out", "2025-03-20", "09:30:00", "Checked in", "2025-03-20", "09:00:00"), history);
        assertFalse(home.findViewById(R.id.home_no_history_tv).isShown());

        // The global notice, dismissed for good.
        AlertDialog notice = showingDialog();
        assertEquals("시스템 점검 안내", shadowOf(notice).getTitle().toString());
        tap(notice, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showingDialog() == null);

        // The next day: nothing today, and the notice stays away on a full reload.
        s.clock = at(21, 8, 0);
        refresh(home);
        assertTrue(home.findViewById(R.id.home_no_history_tv).isShown());
        assertFalse(home.findViewById(R.id.home_history_rv).isShown());
        assertEquals("0 time(s) today", text(home, R.id.home_attend_count_text_tv));
        assertEquals("-", text(home, R.id.home_today_times_tv));
        assertTrue(showingDialog() == null);
    }

    // Job 5 rule: "no more" on notice 13 hides that one only, not notice 3; then 3 can be hidden too.
    @Test
    public void noMoreHidesOnlyTheNoticeDismissed() throws Exception {
        AttendanceServer server = Phone.setUp();
        Store.Notice n = new Store.Notice();
        n.no = 13;
        n.title = "Notice 13";
        n.contents = "13";
        n.date = "20250301090000";
        n.global = true;
        server.store.notices.add(n);

        Activity home = Phone.home("student01", "pass1234");
        Phone.until(() -> showingDialog() != null);
        AlertDialog top = showingDialog();
        assertEquals("Notice 13", shadowOf(top).getTitle().toString());
        tap(top, DialogInterface.BUTTON_POSITIVE);

        refresh(home);
        AlertDialog three = showingDialog();
        assertEquals("시스템 점검 안내", shadowOf(three).getTitle().toString());
        tap(three, DialogInterface.BUTTON_POSITIVE);
        refresh(home);
        assertTrue(showingDialog() == null);
    }

    // Job 5: the server asks student02 to change the password; "Change now" opens the change screen.
    @Test
    public void changePasswordPromptOpensTheChangeScreen() throws Exception {
        Phone.setUp();
        Activity home = Phone.home("student02", "pass5678");
        Phone.until(() -> showingDialog() != null);
        AlertDialog prompt = showingDialog();
        assertEquals("It is time to change your password. Change it now?", shadowOf(prompt).getMessage().toString());
        tap(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("ChangeInfoActivity", Phone.follow(home).getClass().getSimpleName());
    }
}
