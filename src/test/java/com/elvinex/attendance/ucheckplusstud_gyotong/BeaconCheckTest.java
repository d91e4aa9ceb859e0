package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import unnamed.BluetoothScanner;

/** Job 15, beacon signal check: scan and stop, the list by signal strength. */
@RunWith(RobolectricTestRunner.class)
public class BeaconCheckTest {

    static BluetoothAdapter adapter() {
        return BluetoothScanner.getInstance().getAdapter();
    }

    static Set<ScanCallback> scanCallbacks() {
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** A named device's iBeacon advertisement (flags, Apple's iBeacon prefix, UUID, major, minor, tx power). */
    static ScanResult beacon(String mac, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        byte[] ad = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, ad, 0, 9);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad), rssi, System.nanoTime());
    }

    /** The beacons advertise (over and over, as they do) until the list's rows read `rows`. */
    static void advertiseUntil(RecyclerView list, String rows, ScanResult... results) throws Exception {
        Phone.until(() -> {
            for (ScanCallback cb : scanCallbacks()) {
                for (ScanResult r : results) cb.onScanResult(1 /* CALLBACK_TYPE_ALL_MATCHES */, r);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return rows.equals(String.join(", ", Phone.texts(list)).replaceAll(" \\(-\\d+dBm\\)", ""));
        });
    }

    static Activity openScanScreen() throws Exception {
        Activity home = Phone.home("student01", "pass1234");
        NoticeTest.tapDrawer(home, 4);
        return Phone.follow(home);
    }

    // Job 15: with Bluetooth off, SCAN switches it on and scans 3 s later (STOP before that starts
    // nothing); beacons appear strongest first with masked names; STOP ends the scan.
    @Test
    public void scanListsBeaconsBySignalAndStopEndsIt() throws Exception {
        Phone.setUp();
        Activity scan = openScanScreen();
        shadowOf(adapter()).setEnabled(false);
        Button button = scan.findViewById(R.id.beacon_scan_list_btn);
        button.performClick();
        button.performClick();
        Phone.settle(2000);
        assertTrue(scanCallbacks().isEmpty());
        button.performClick();
        assertTrue(adapter().isEnabled());
        assertEquals("STOP", button.getText().toString());
        Phone.until(() -> !scanCallbacks().isEmpty());

        RecyclerView list = scan.findViewById(R.id.scan_article_recycler_list);
        advertiseUntil(list, "********01B, ********01A, *****-99",
                beacon("D0:39:72:A4:30:01", "UCHECK-301A", -72),
                beacon("D0:39:72:A4:30:02", "UCHECK-301B", -55),
                beacon("AA:BB:CC:DD:EE:01", "OTHER-99", -88));
        assertTrue(Phone.texts(list).get(0).matches("\\*{8}01B \\(-5\\ddBm\\)")); // with its signal

        button.performClick();
        assertTrue(scanCallbacks().isEmpty());
        assertEquals("SCAN", button.getText().toString());
        assertEquals(scan.getString(R.string.beacon_scan_stopped),
                ((TextView) scan.findViewById(R.id.beacon_scan_result_tv)).getText().toString());
    }

    // Job 15 rules: names of three characters show unmasked, nameless devices are left out, a
    // stronger signal moves a beacon up; leaving the screen stops the scan.
    @Test
    public void shortAndNamelessDevicesReorderAndLeaving() throws Exception {
        Phone.setUp();
        Activity scan = openScanScreen();
        assertTrue(adapter().isEnabled());
        scan.findViewById(R.id.beacon_scan_list_btn).performClick();
        Phone.until(() -> !scanCallbacks().isEmpty());
        RecyclerView list = scan.findViewById(R.id.scan_article_recycler_list);
        ScanResult nameless = beacon("AA:BB:CC:DD:EE:03", null, -40);
        advertiseUntil(list, "********01A, B7",
                beacon("D0:39:72:A4:30:01", "UCHECK-301A", -60), beacon("AA:BB:CC:DD:EE:02", "B7", -85), nameless);
        advertiseUntil(list, "B7, ********01A",
                beacon("D0:39:72:A4:30:01", "UCHECK-301A", -60), beacon("AA:BB:CC:DD:EE:02", "B7", -45), nameless);

        // the system pauses the screen the user leaves
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
        assertTrue(scanCallbacks().isEmpty());
        assertEquals("SCAN", ((Button) scan.findViewById(R.id.beacon_scan_list_btn)).getText().toString());
    }

    // Job 15 on a phone without BLE: a classic discovery; the list is emptied every 10 s, and a
    // nameless device then shows only its signal, not the name its recycled row showed before.
    @Test
    public void classicScanClearsTheListAndANamelessDeviceShowsNoOtherName() throws Exception {
        Phone.setUp();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity scan = openScanScreen();
        scan.findViewById(R.id.beacon_scan_list_btn).performClick();
        Phone.settle(500);
        RecyclerView list = scan.findViewById(R.id.scan_article_recycler_list);
        found("D0:39:72:A4:30:01", "UCHECK-301A");
        Phone.until(() -> Phone.texts(list).equals(Arrays.asList("********01A (-1dBm)")));
        Phone.until(() -> list.getChildCount() == 0);
        found("AA:BB:CC:DD:EE:03", null);
        Phone.until(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList(" (-1dBm)"), Phone.texts(list));
    }

    /** A classic discovery finds a device (no RSSI extra, as the app reads it). */
    static void found(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
