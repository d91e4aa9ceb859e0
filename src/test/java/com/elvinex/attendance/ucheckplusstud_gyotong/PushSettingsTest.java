package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AttendanceServer;

/** Job 12, push settings: load, toggle, save, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    /** Settings -> push settings, with the switch loaded. */
    static Activity openPushSettings(Activity settings) throws Exception {
        settings.findViewById(R.id.setting_push_setting_btn).performClick();
        Activity push = Phone.follow(settings);
        Phone.until(() -> pushSwitch(push) != null);
        return push;
    }

    static Switch pushSwitch(Activity push) {
        RecyclerView rv = push.findViewById(R.id.push_article_recycler_list);
        return rv.getChildCount() == 0 ? null : (Switch) rv.getChildAt(0).findViewById(R.id.push_setting_option_switch);
    }

    // Job 12: the switch shows the server's "Y"; a tap on the row turns it off; save stores "N";
    // OK on the success dialog reloads, and the screen opened again shows it off.
    @Test
    public void toggleAndSaveStoresOnServer() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity settings = SettingsTest.openSettings();
        Activity push = openPushSettings(settings);
        assertTrue(pushSwitch(push).isChecked());
        assertTrue(Phone.texts(push.getWindow().getDecorView()).contains(push.getString(R.string.push_using_title_msg)));

        ((View) pushSwitch(push).getParent()).performClick();
        assertFalse(pushSwitch(push).isChecked());
        push.findViewById(R.id.push_setting_save_btn).performClick();
        assertEquals(push.getString(R.string.push_save_confirm_msg), SettingsTest.message());
        SettingsTest.confirm();
        Phone.until(() -> push.getString(R.string.push_save_success_msg).equals(SettingsTest.message()));
        assertEquals("N", server.store.account("student01").pushReceiveYn);

        int loads = server.store.calls("viewUserPref.do").size();
        SettingsTest.confirm();
        Phone.until(() -> server.store.calls("viewUserPref.do").size() > loads);
        // the screen opened again shows what the server now holds
        assertFalse(pushSwitch(openPushSettings(settings)).isChecked());
    }

    // Job 12 rules: a stored "N" shows the switch off; cancel leaves without saving the change.
    @Test
    public void storedOffShownAndCancelDoesNotSave() throws Exception {
        AttendanceServer server = Phone.setUp();
        server.store.account("student01").pushReceiveYn = "N";
        Activity push = openPushSettings(SettingsTest.openSettings());
        assertFalse(pushSwitch(push).isChecked());

        pushSwitch(push).performClick();
        assertTrue(pushSwitch(push).isChecked());
        push.findViewById(R.id.push_setting_cancel_btn).performClick();
        assertTrue(push.isFinishing());
        Phone.settle(300);
        assertTrue(server.store.calls("saveUserPref.do").isEmpty());
        assertEquals("N", server.store.account("student01").pushReceiveYn);
    }
}
