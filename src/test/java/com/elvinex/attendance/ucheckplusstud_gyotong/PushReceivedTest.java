/*
 * Checks what the app does when a push message reaches its messaging service, with the app in the
 * foreground or in the background. `deliver` fakes the process list so the app's foreground check
 * sees the chosen importance, then starts the service with the message's extras. In the foreground
 * the app acknowledges the notice to the stub server and opens a popup over Home. In the
 * background it posts a notification whose tap opens a choice screen. Each test logs in first,
 * because the acknowledgement carries the device's push token.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Gcm.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;

import stubserver.AttendanceServer;

/** Job 18: a push arrives with the app in front or behind. */
@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest {
    static final String LINK = "https://portal.example/notice/3";
    /**
     * The body holds the link, which the app is expected to pick out as the popup's single link
     * row and as the third tap choice.
     */
    static final String BODY = "Today's class moves. " + LINK;

    static Intent notice() {
        // Notice number 3 and the title and body are passed as extras on a messaging event, the
        // shape a notification push takes when it reaches the service.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("notice_no", "3")
                .putExtra("gcm.notification.title", "Room change").putExtra("gcm.notification.body", BODY);
    }

    /** The push service starts the messaging service with the message's extras, the app in front or not. */
    static void deliver(Intent push, boolean front) {
        Context app = RuntimeEnvironment.getApplication();
        RunningAppProcessInfo p = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        // A single process entry under the app's package name decides whether the app counts as in
        // front: IMPORTANCE_FOREGROUND for in front, IMPORTANCE_CACHED for behind.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        // The service is created and given one start command with the push intent, as the system
        // would start it.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // Job 18, in front: acknowledged; PushAlertDialogActivity shows title, message and the link, which opens.
    @Test
    public void pushInFrontIsAcknowledgedAndShownOverTheApp() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        deliver(notice(), true);

        Phone.until(() -> server.store.acks.size() == 1);
        assertEquals("3", server.store.acks.get(0).noticeNo);
        // The acknowledgement sends back notice_no "3" together with the token Firebase currently
        // hands out.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.store.acks.get(0).gcmId);
        Phone.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity alert = Phone.follow(home);
        assertEquals("PushAlertDialogActivity", alert.getClass().getSimpleName());
        assertEquals("Room change", DrawerTest.text(alert, R.id.popup_title_tv));
        assertEquals(BODY, DrawerTest.text(alert, R.id.popup_message_tv));
        ListView links = alert.findViewById(R.id.popup_listview);
        assertEquals(1, links.getAdapter().getCount());
        // In front, the popup replaces the notification, so none is posted.
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Clicking the only link row opens the link in a viewer and closes the popup.
        links.performItemClick(links.getAdapter().getView(0, null, links), 0, 0);
        Intent view = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
        assertTrue(alert.isFinishing());
    }

    // Job 18, behind: a notification; its tap offers do nothing, start the app, or the link.
    @Test
    public void pushBehindPostsANotificationWhoseTapOffersTheChoices() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        deliver(notice(), false);

        Phone.until(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Room change", n.extras.getString(Notification.EXTRA_TITLE));
        Phone.until(() -> server.store.acks.size() == 1);
        // Behind, the acknowledgement is still sent, but Home starts nothing until the
        // notification is tapped.
        assertNull(shadowOf(home).peekNextStartedActivity());

        n.contentIntent.send();
        // The tap intent is kept so the choice screen can be built again for each choice; choosing
        // finishes the screen, so one instance tests only one choice.
        Intent tap = shadowOf(home).peekNextStartedActivity();
        Activity select = Phone.follow(home);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Do nothing", "Open the app", LINK}, shadowOf(choices).getItems());
        shadowOf(choices).clickOnItem(0);
        assertTrue(select.isFinishing());
        // "Do nothing" closes the choice screen without starting anything.
        assertNull(shadowOf(select).getNextStartedActivity());

        select = Robolectric.buildActivity(PushProcessSelectActivity.class, tap).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // "Open the app" starts the app from IntroActivity rather than returning to Home.
        assertEquals(IntroActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        select = Robolectric.buildActivity(PushProcessSelectActivity.class, tap).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(LINK, shadowOf(select).getNextStartedActivity().getDataString());
    }

    // Job 18 rules: a data-only push without a notice number is not acknowledged, takes its title
    // from the data, and without links its tap starts the app at once.
    @Test
    public void dataPushWithoutNoticeNumberOrLinks() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = Phone.home("student01", "pass1234");
        // A data-only push carries its title and body as JSON in the "data" extra and has no
        // notice_no.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data", "{\"title\":\"휴강 안내\",\"body\":\"오늘 수업은 휴강입니다.\"}"), false);

        Phone.until(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("휴강 안내", n.extras.getString(Notification.EXTRA_TITLE));
        // An acknowledgement that never comes cannot be waited for, so the test lets requests run
        // for 500 ms and then checks that none arrived.
        Phone.settle(500);
        assertTrue(server.store.acks.isEmpty());

        n.contentIntent.send();
        Activity select = Phone.follow(home);
        // With no links in the body there is nothing to choose, so the tap screen starts
        // IntroActivity at once and finishes.
        assertEquals(IntroActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());
    }
}
