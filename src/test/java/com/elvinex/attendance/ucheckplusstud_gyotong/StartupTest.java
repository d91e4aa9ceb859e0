/*
 * Checks a first start from launch to the login screen against the stub server, and that the
 * organisation defaults and the cipher key it stored are in place.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AttendanceServer;
import unnamed.AesCipher;
import unnamed.OrgPrefs;

/** Job 1, start-up: a first start stores the organisation defaults and the key and reaches login. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void firstStartReachesLogin() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity login = Phone.startApp();
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        assertEquals("https://portal.example/app", OrgPrefs.getInstance(login).getOrgUrl());
        assertEquals("TS", OrgPrefs.getInstance(login).getOrgCode());
        // A round trip through the server's decrypt shows AesCipher holds the key this server gave
        // out, without reading the key itself.
        assertEquals("pw", server.decrypt(AesCipher.encrypt("pw")));
    }
}
