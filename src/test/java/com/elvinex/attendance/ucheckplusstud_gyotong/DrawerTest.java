package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.HomeActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.IntroActivity;

import stubserver.AttendanceServer;
import unnamed.OrgPrefs;
import unnamed.UserPrefs;

/** Job 16: the drawer, the bottom bar, the header, logout, the contact link and the device checks. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    static final String[] SCREENS = {"HomeActivity", "AttendanceViewingDetailActivity", "NoticeListActivity",
            "UserSettingActivity", "BeaconScanActivity", "ChangeInfoActivity"};

    /** Opens the drawer as the user does and taps its row i. */
    static void tapDrawerRow(Activity a, int i) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        RecyclerView list = a.findViewById(R.id.drawer_recycler_list);
        list.scrollToPosition(i);
        shadowOf(a.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_row_ll).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a dialog's button; the dialog hands the tap to its listener through the main looper. */
    static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The last dialog shown whose texts contain the given one. */
    static Dialog dialogWith(String text) {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && String.join("|", Phone.texts(d.getWindow().getDecorView())).contains(text)) return d;
        }
        return null;
    }

    // Job 16: every drawer entry and both bottom-bar buttons open their screens; the header shows
    // clock, date, weekday, name, number and organisation; the contact link; logout clears all.
    @Test
    public void drawerBottomBarHeaderContactAndLogout() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");

        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(home, R.id.dayofmonth_tv));
        String time = text(home, R.id.time_tv);
        assertTrue(time.matches("\\(\\d\\d:\\d\\d:\\d\\d\\)"));
        Phone.settle(1500);
        assertFalse(time.equals(text(home, R.id.time_tv))); // the clock ticks
        assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()), text(home, R.id.dayofweek_tv));
        assertEquals(server.store.account("student01").name, text(home, R.id.student_name_tv));
        assertEquals("[ " + server.store.account("student01").userNo + " ]", text(home, R.id.student_number_tv));
        assertEquals("TS", text(home, R.id.bottom_bar_text_tv)); // the organisation (English name)
        assertEquals("Name " + server.store.account("student01").name, text(home, R.id.bar_user_name_info_tv));
        assertEquals(server.store.dept(server.store.account("student01").deptCd).nm, text(home, R.id.bar_user_sosok_info_tv));

        for (int i = 0; i < SCREENS.length; i++) {
            tapDrawerRow(home, i);
            Activity opened = Phone.follow(home);
            assertEquals(SCREENS[i], opened.getClass().getSimpleName());
            assertFalse(opened.isFinishing());
        }
        home.findViewById(R.id.bottom_bar_home_btn_iv).performClick();
        assertEquals("HomeActivity", Phone.follow(home).getClass().getSimpleName());
        home.findViewById(R.id.bottom_bar_setting_btn_iv).performClick();
        assertEquals("UserSettingActivity", Phone.follow(home).getClass().getSimpleName());

        // The contact link asks, then views the organisation's link.
        home.findViewById(R.id.cont_version_block_ll).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(OrgPrefs.getInstance(home).getKakaoContactsUrl(), view.getDataString());

        // Logout asks, clears the stored data and starts over at IntroActivity.
        tapDrawerRow(home, 6);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Phone.texts(ask.getWindow().getDecorView()).contains(home.getString(R.string.check_all_data_lost)));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertNull(UserPrefs.getInstance(home).getToken());
        assertNull(OrgPrefs.getInstance(home).getOrgUrl());
        Intent intro = shadowOf(home).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    // Job 16: a phone without a SIM, one whose network is lost while logged in, and a rooted one
    // get the blocking dialogs, whose only button closes the screen.
    @Test
    public void noSimNoServiceAndRootedDevicesAreBlocked() throws Exception {
        Phone.setUp();
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String noSim = app.getString(R.string.error_empty_device_not_allowed).substring(3);

        shadowOf(tm).setSimOperator("");
        shadowOf(tm).setNetworkOperator("");
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Dialog d = dialogWith(noSim);
        assertTrue(d != null);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());

        // A SIM but no network operator: the service state the phone reports when a screen starts.
        Phone.setUp();
        Phone.home("student01", "pass1234");
        ServiceState out = new ServiceState();
        out.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(tm).setServiceState(out);
        shadowOf(tm).setNetworkOperator("");
        Robolectric.buildActivity(HomeActivity.class).setup();
        d = dialogWith(noSim);
        assertTrue(d != null && Phone.texts(d.getWindow().getDecorView()).toString().contains("OUT_OF_SERVICE"));

        Phone.setUp();
        ShadowBuild.setTags("test-keys");
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        d = dialogWith(app.getString(R.string.device_is_rooted_error));
        assertTrue(d != null);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }
}
