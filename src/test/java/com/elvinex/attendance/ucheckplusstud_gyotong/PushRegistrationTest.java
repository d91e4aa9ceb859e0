package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvinex.attendance.ucheckplusstud_gyotong.Gcm.MyFirebaseInstanceIDService;
import com.elvinex.attendance.ucheckplusstud_gyotong.Gcm.RegistrationIntentService;
import com.google.firebase.iid.FirebaseInstanceId;

import stubserver.AttendanceServer;
import unnamed.UserPrefs;

/** Job 17: the push id reaches the push host after a token refresh and after login. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    /** The push service tells the app its token changed, as the system starts the service. */
    static void tokenRefresh() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
    }

    /** Runs the service the app started last, as the system would, if it is RegistrationIntentService. */
    static void runRegistration() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), next.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, next).create().handleIntent();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static List<Intent> registrationBroadcasts() {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        return got;
    }

    // Job 17: a refresh before login sends nothing; the login sends the push id, marks it sent and
    // broadcasts; a new token while logged in replaces it on the server.
    @Test
    public void refreshAndLoginSendThePushId() throws Exception {
        AttendanceServer server = Phone.setUp();
        List<Intent> done = registrationBroadcasts();
        Activity login = Phone.startApp();

        tokenRefresh();
        runRegistration();
        Phone.settle(500);
        assertTrue(server.store.pushIds().isEmpty());
        assertEquals(1, done.size());

        Phone.login(login, "student01", "pass1234");
        runRegistration();
        String pushId = FirebaseInstanceId.getInstance().getToken();
        Phone.until(() -> defaults().getBoolean("sentTokenToServer", false));
        assertEquals(pushId, server.store.pushIds().get("student01"));
        assertEquals(pushId, UserPrefs.getInstance(app()).getServerGcmToken());
        assertEquals(2, done.size());

        Phone.clearStatic(FirebaseInstanceId.class, "instance"); // the push service hands out a new token
        tokenRefresh();
        runRegistration();
        String newId = FirebaseInstanceId.getInstance().getToken();
        Phone.until(() -> newId.equals(server.store.pushIds().get("student01")));
        Phone.until(() -> newId.equals(UserPrefs.getInstance(app()).getServerGcmToken()));
    }

    // Job 17 rules: the same token again is not sent twice; a refused one is not marked sent.
    @Test
    public void sameTokenIsNotResentAndARefusalIsNotMarkedSent() throws Exception {
        AttendanceServer server = Phone.setUp();
        Phone.home("student01", "pass1234");
        runRegistration();
        Phone.until(() -> defaults().getBoolean("sentTokenToServer", false));
        String pushId = FirebaseInstanceId.getInstance().getToken();

        tokenRefresh();
        runRegistration();
        Phone.settle(500);
        assertEquals(1, server.store.calls("setGcmId.do").size());
        assertTrue(defaults().getBoolean("sentTokenToServer", false));

        server.store.account("student01").token = "revoked"; // the server no longer knows this login
        Phone.clearStatic(FirebaseInstanceId.class, "instance");
        tokenRefresh();
        runRegistration();
        Phone.until(() -> server.store.calls("setGcmId.do").size() == 2);
        Phone.until(() -> !defaults().getBoolean("sentTokenToServer", true));
        assertEquals(pushId, UserPrefs.getInstance(app()).getServerGcmToken());
        assertEquals(pushId, server.store.pushIds().get("student01"));
    }
}
