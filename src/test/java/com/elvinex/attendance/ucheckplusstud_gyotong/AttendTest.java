/*
 * Drives attend and leave end to end. Each test logs in, closes the notice, presses a Home button
 * to open an AttendanceDialog, then delivers a made-up BLE scan result to every callback the app
 * registered on Robolectric's shadow scanner. The first test checks the dialog message, Home's
 * buttons, counters and history, and the stub server's stored rows and attend.do parameters. The
 * second feeds beacons that must not match and checks that nothing reaches the server. For a
 * beacon outside the room, runOutScan ends the scan's wait by interrupting its worker thread.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AttendanceServer;
import stubserver.Store;
import unnamed.AttendanceDialog;
import unnamed.BluetoothScanner;

/** Job 6, attend and leave: the dialog scans for the room's beacon, posts attend.do, Home refreshes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AttendTest {
    /**
     * Hex without dashes, as iBeacon() takes it. The attend.do call must carry it uppercased in
     * dashed form.
     */
    static final String ROOM_UUID = "e2c56db5dffb48d2b060d0f5a71096e0";

    static BluetoothLeScanner le() {
        // Taken from the app's BluetoothScanner singleton, so the test reads the same shadow
        // scanner the app registers its callbacks on.
        return BluetoothScanner.getInstance().getAdapter().getBluetoothLeScanner();
    }

    /** The phone's Bluetooth sees an iBeacon: the scan result goes to the callback the app registered. */
    static void beacon(String mac, String name, int major, int minor) throws Exception {
        // A result delivered before the app starts scanning would reach no callback, so the test
        // waits for a registration first.
        Phone.until(() -> !shadowOf(le()).getScanCallbacks().isEmpty());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // The record is built by BeaconRulesTest.iBeacon, so the app can parse UUID, major and
        // minor from it. The RSSI is -60 and the timestamp 0.
        ScanRecord record = ScanRecord.parseFromBytes(BeaconRulesTest.iBeacon(ROOM_UUID, major, minor));
        ScanResult result = new ScanResult(device, record, -60, 0);
        // Iterates a copy, so a callback that stops the scan, and so leaves the set, cannot
        // disturb the loop.
        for (ScanCallback cb : new ArrayList<>(shadowOf(le()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Home after login, with the global notice closed. */
    static Activity home() throws Exception {
        Activity home = Phone.home("student01", "pass1234");
        // Home shows a notice after login; it is closed with its negative button, and the looper
        // is idled, before any button is pressed.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps the button and returns the attendance dialog it opened. */
    static Dialog press(Activity home, int button) {
        home.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the press opened an AttendanceDialog that is still showing.
        assertTrue(d instanceof AttendanceDialog && d.isShowing());
        return d;
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.attendance_dialog_message_tv)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Job 6: attend with the room's beacon, then leave; the dialog shows the server's answer and Home refreshes.
    @Test
    public void attendThenLeaveWithTheRoomBeacon() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = home();
        // Before check-in, only the attend button is visible.
        assertTrue(home.findViewById(R.id.home_attend_btn).isShown());
        assertFalse(home.findViewById(R.id.home_leave_btn).isShown());

        Dialog attend = press(home, R.id.home_attend_btn);
        // This MAC and name are both in the room's lists, so the scan matches and attend.do is
        // posted.
        beacon("D0:39:72:A4:30:01", "UCHECK-301A", 301, 1);
        // The leave button appearing is the sign that Home has refreshed after the server's
        // answer.
        Phone.until(() -> home.findViewById(R.id.home_leave_btn).isShown());
        assertEquals("Your check-in has been recorded.", message(attend));
        assertFalse(home.findViewById(R.id.home_attend_btn).isShown());
        assertEquals("1 time(s) today", text(home, R.id.home_attend_count_text_tv));
        assertEquals(Collections.singletonList("Checked in"), Phone.texts(home.findViewById(R.id.home_history_rv)).subList(0, 1));
        List<Store.AttendanceRow> rows = server.store.attendance("student01");
        assertEquals(1, rows.size());
        assertEquals("D0:39:72:A4:30:01", rows.get(0).macAddr);
        // A fresh check-in has no check-out time until leave posts.
        assertNull(rows.get(0).outDate);
        Store.Call call = server.store.calls("attend.do").get(0);
        assertEquals("UCHECK-301A", call.params.get("local_name"));
        // The parameters must hold the beacon's name, the dashed uppercase UUID and major and
        // minor as decimal strings.
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", call.params.get("uuid"));
        assertEquals("301", call.params.get("major"));
        assertEquals("1", call.params.get("minor"));
        attend.findViewById(R.id.attendance_dialog_close_btn).performClick();
        assertFalse(attend.isShowing());

        Dialog leave = press(home, R.id.home_leave_btn);
        // Leaving uses the room's second beacon; either room MAC is accepted. The same row must
        // then gain an outDate.
        beacon("D0:39:72:A4:30:02", "UCHECK-301B", 301, 2);
        Phone.until(() -> home.findViewById(R.id.home_attend_btn).isShown());
        assertEquals("Your check-out has been recorded.", message(leave));
        assertFalse(home.findViewById(R.id.home_leave_btn).isShown());
        assertEquals("1 time(s) today", text(home, R.id.home_leave_count_text_tv));
        assertEquals("Checked out", Phone.texts(home.findViewById(R.id.home_history_rv)).get(0));
        assertNotNull(server.store.attendance("student01").get(0).outDate);
    }

    // Job 6 error paths: a room MAC under another name, and a beacon not of the room (the scan runs out),
    // each show their message and send nothing.
    @Test
    public void otherBeaconsRecordNothing() throws Exception {
        AttendanceServer server = Phone.setUp();
        Activity home = home();

        Dialog mismatch = press(home, R.id.home_attend_btn);
        // The MAC belongs to the room but the name does not, which gives the mismatch message
        // instead of a post.
        beacon("D0:39:72:A4:30:01", "OTHER-BEACON", 301, 1);
        Phone.until(() -> !message(mismatch).startsWith("Searching"));
        assertEquals("A beacon was found, but it does not match the lecture room's beacon.", message(mismatch));
        mismatch.findViewById(R.id.attendance_dialog_close_btn).performClick();

        Dialog foreign = press(home, R.id.home_attend_btn);
        // Neither this MAC nor this name belongs to the room, so the scan keeps looking until its
        // limit; runOutScan brings that limit forward.
        beacon("D0:39:72:A4:99:99", "UCHECK-999Z", 999, 9);
        runOutScan();
        Phone.until(() -> !message(foreign).startsWith("Searching"));
        assertEquals("No beacon of the lecture room was found. Move closer to the room and try again.", message(foreign));

        // Neither beacon may leave any trace: no call, no attendance row, no history, and Home
        // still offers attend.
        assertTrue(server.store.calls("attend.do").isEmpty());
        assertTrue(server.store.attendance("student01").isEmpty());
        assertTrue(server.store.history("student01").isEmpty());
        assertTrue(home.findViewById(R.id.home_attend_btn).isShown());
    }

    /**
     * Runs out the scan's 12 s time limit without waiting for it: the scan counts its time in 100 ms
     * sleeps on a worker thread, and each interrupt ends one sleep at once.
     */
    static void runOutScan() throws Exception {
        Thread scan = null;
        // Polls every thread's stack for up to 5 s, sleeping 10 ms per pass in the loop's update
        // step, until one thread is inside BluetoothScanner.scanForDevices.
        for (long end = System.currentTimeMillis() + 5000; scan == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement f : e.getValue()) {
                    if (f.getClassName().equals(BluetoothScanner.class.getName()) && f.getMethodName().equals("scanForDevices")) scan = e.getKey();
                }
            }
        }
        // Fails here if no scan thread turned up within the 5 s.
        assertNotNull("no scan running", scan);
        // Keeps interrupting until the thread ends, because one interrupt only cuts one of its
        // sleeps short.
        while (scan.isAlive()) {
            scan.interrupt();
            Thread.sleep(1);
        }
    }
}
