package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AttendanceServer;
import unnamed.OrgPrefs;
import unnamed.UserPrefs;

/** Job 11, settings: terms, clear all data, push settings, change phone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Home -> the bottom bar's settings button. */
    static Activity openSettings() throws Exception {
        Activity home = Phone.home("student01", "pass1234");
        home.findViewById(R.id.bottom_bar_setting_btn_iv).performClick();
        return Phone.follow(home);
    }

    /** Fills id and password and taps change phone; returns the latest toast. */
    static String changePhone(Activity s, String id, String pw) {
        ((EditText) s.findViewById(R.id.setting_student_id_field_et)).setText(id);
        ((EditText) s.findViewById(R.id.setting_student_pw_field_et)).setText(pw);
        s.findViewById(R.id.setting_change_phonenumber_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a button of the dialog on top; its click is delivered through the main looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the dialog showing on top, or "". */
    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
    }

    static int shownImage(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.setting_agreement_iv)).getDrawable()).getCreatedFromResId();
    }

    // Job 11: push settings opens; change phone releases the phone; clear all restarts at Intro;
    // the account then logs in on another phone.
    @Test
    public void changePhoneThenClearAllThenLoginOnAnotherPhone() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity settings = openSettings();

        settings.findViewById(R.id.setting_push_setting_btn).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getComponent().getClassName().endsWith(".PushSettingActivity"));

        assertEquals(Phone.ANDROID_ID, server.store.account("student01").maddr);
        changePhone(settings, "student01", "pass1234");
        confirm();
        Phone.until(() -> settings.getString(R.string.change_phonenumber_sent).equals(message()));
        assertNull(server.store.account("student01").maddr);
        confirm();

        settings.findViewById(R.id.setting_clear_all_btn).performClick();
        confirm();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("IntroActivity"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(UserPrefs.getInstance(settings).getToken());
        assertNull(OrgPrefs.getInstance(settings).getOrgUrl());

        // another phone
        Settings.Secure.putString(settings.getContentResolver(), Settings.Secure.ANDROID_ID, "0f0e0d0c0b0a0908");
        Phone.home("student01", "pass1234");
        assertEquals("0f0e0d0c0b0a0908", server.store.account("student01").maddr);
    }

    // Job 11 rules: the terms image toggles; terms, id and password are checked before anything is
    // sent; a wrong password is the server's error and the phone stays bound.
    @Test
    public void changePhoneChecksAndWrongPassword() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity s = openSettings();
        s.findViewById(R.id.setting_agreement_iv).performClick();
        assertEquals(android.R.drawable.checkbox_off_background, shownImage(s));
        assertEquals(s.getString(R.string.agree_warning), changePhone(s, "student01", "pass1234"));
        s.findViewById(R.id.setting_agreement_iv).performClick();
        assertEquals(android.R.drawable.checkbox_on_background, shownImage(s));
        assertEquals(s.getString(R.string.id_warning), changePhone(s, "", "pass1234"));
        assertEquals(s.getString(R.string.pw_warning), changePhone(s, "student01", ""));
        assertTrue(server.store.calls("phoneInit.do").isEmpty());

        changePhone(s, "student01", "wrong999");
        confirm();
        Phone.until(() -> s.getString(R.string.error_api_incorrect_id_pwd).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Phone.ANDROID_ID, server.store.account("student01").maddr);
    }
}
