package com.elvinex.attendance.ucheckplusstud_gyotong;

import android.app.Activity;

import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stub server, then IntroActivity on the phone, the permission
 * prompt granted, the screens the app opens followed until it settles; prints the screen reached
 * and saves target/start.png; with -Dlogin=id:password it logs in there first. Not a test (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        Activity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("START " + Phone.screen(a));
        if (a.findViewById(R.id.runtime_permission_introduce_btn).isShown()) {
            a.findViewById(R.id.runtime_permission_introduce_btn).performClick();
            Phone.grantPermissions(a);
        }
        for (int i = 0; i < 5; i++) {
            Phone.settle(2500);
            System.out.println("SCREEN " + Phone.screen(a));
            if (org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() == null) break;
            a = Phone.follow(a);
        }
        // -Dlogin=id:password goes on to log in from the login screen reached.
        String login = System.getProperty("login");
        if (login != null && a.findViewById(R.id.student_login_btn) != null) {
            a = Phone.login(a, login.split(":")[0], login.split(":")[1]);
        }
        Phone.shot(a, "target/start.png");
        System.out.println("REACHED " + Phone.screen(a) + "\nsaved target/start.png");
    }
}
