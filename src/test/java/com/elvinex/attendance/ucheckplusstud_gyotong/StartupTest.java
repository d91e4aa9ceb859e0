package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AttendanceServer;
import unnamed.OrgPrefs;
import unnamed.UserPrefs;

/** Job 1, start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void firstStartReachesLoginAndLoginOpensHome() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity login = Phone.startApp();
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        assertEquals("https://portal.example/app", OrgPrefs.getInstance(login).getOrgUrl());
        Activity home = Phone.login(login, "student01", "pass1234");
        System.out.println(Phone.screen(home));
        assertEquals(server.store.account("student01").token, UserPrefs.getInstance(home).getToken());
    }
}
