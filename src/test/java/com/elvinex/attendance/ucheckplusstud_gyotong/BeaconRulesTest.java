/*
 * Unit checks under the attend flow. Byte arrays for iBeacon advertisements are built by hand and
 * fed to CommonUtils' parsers, to the three callback kinds of BluetoothScanner.ScanCallbackHolder,
 * and to scanForDevices. A @Before clears the scanner singleton's static field, so each test gets
 * a new instance and a new seen-devices map. The holders write into the same map that
 * scanForDevices reads, which is how the last test stages a beacon as seen before calling it.
 * AttendTest reuses iBeacon to build the scan records it delivers.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import unnamed.BeaconScanData;
import unnamed.BluetoothScanner;
import unnamed.BluetoothScanner.ScanCallbackHolder;
import unnamed.BluetoothScanner.ScanType;
import unnamed.CommonUtils;

/** Rules under job 6: BluetoothScanner's matching and scan callbacks, CommonUtils' beacon parsing. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {
    /**
     * The same UUID twice: as the hex the builder takes, and as the dashed uppercase text the
     * parser returns.
     */
    static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";
    static final String UUID_TEXT = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** An iBeacon advertisement (flags, Apple's iBeacon data), then service data 0xfff0 = 7. */
    static byte[] iBeacon(String uuidHex, int major, int minor) {
        // The trailing service data is why the NEW_BLE holder reports serviceData "7".
        return concat(new byte[]{2, 1, 6}, iBeaconData(uuidHex, major, minor), new byte[]{4, 0x16, (byte) 0xf0, (byte) 0xff, 7});
    }

    static byte[] iBeaconData(String uuidHex, int major, int minor) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15}, 0, 6);
        // Two hex characters per byte: 32 characters give the 16 UUID bytes.
        for (int i = 0; i < 32; i += 2) o.write(Integer.parseInt(uuidHex.substring(i, i + 2), 16));
        // Big-endian, high byte first. write(int) keeps only the low 8 bits, so 40000 goes out as
        // 0x9C then 0x40.
        o.write(major >> 8);
        o.write(major);
        o.write(minor >> 8);
        o.write(minor);
        o.write(0xc5);
        return o.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        return d;
    }

    @Before
    public void freshScanner() throws Exception {
        // Clears the scanner's static instance field, so getInstance() builds a new scanner and
        // state from earlier tests does not leak in.
        Phone.clearStatic(BluetoothScanner.class, "instance");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // iBeacon fields: the 0x02 0x15 prefix after the flags or at the record's start; unsigned big-endian
    // major/minor; anything else gives "" and -1.
    @Test
    public void parsesIBeaconUuidMajorMinor() {
        // Both values are above 32767, so only an unsigned read gives them back. A signed read
        // would turn 65535 into -1, the parser's "none" value.
        byte[] withFlags = iBeacon(UUID, 40000, 65535);
        assertEquals(UUID_TEXT, CommonUtils.parseBeaconUuid(withFlags));
        assertEquals(40000, CommonUtils.parseBeaconMajor(withFlags));
        assertEquals(65535, CommonUtils.parseBeaconMinor(withFlags));

        // The same iBeacon data without the flags block in front must parse the same.
        byte[] noFlags = iBeaconData(UUID, 301, 2);
        assertEquals(UUID_TEXT, CommonUtils.parseBeaconUuid(noFlags));
        assertEquals(301, CommonUtils.parseBeaconMajor(noFlags));
        assertEquals(2, CommonUtils.parseBeaconMinor(noFlags));

        // A record without the iBeacon prefix, an empty array and null must each give "" and -1.
        byte[] eddystone = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe, 5, 0x16, (byte) 0xaa, (byte) 0xfe, 0x10, 0};
        for (byte[] none : new byte[][]{eddystone, new byte[0], null}) {
            assertEquals("", CommonUtils.parseBeaconUuid(none));
            assertEquals(-1, CommonUtils.parseBeaconMajor(none));
            assertEquals(-1, CommonUtils.parseBeaconMinor(none));
        }
    }

    // Names keep letters (any script), digits, '-' and '_'; the distance is 10^((rssi + 62) / -25) metres.
    @Test
    public void filtersNamesAndFormatsDistance() {
        assertEquals("UCHECK-301A", CommonUtils.filterAlphanumeric("UCHECK-301A"));
        // The spaces, the '!' and the newline are dropped. '_' and the Hangul letters are kept.
        assertEquals("UCHECK301A_강의실", CommonUtils.filterAlphanumeric(" UCHECK 301A!_강의실\n"));
        assertEquals("", CommonUtils.filterAlphanumeric(null));

        // At -62 the exponent is 0, so 1m. At -87 it is (-25)/-25 = 1, so 10m. At -50 it is 12/-25
        // = -0.48, and 10^-0.48 is about 0.331m.
        assertEquals("1m", CommonUtils.formatDistance(-62));
        assertEquals("10m", CommonUtils.formatDistance(-87));
        assertEquals("0.331m", CommonUtils.formatDistance(-50));
    }

    // ScanCallbackHolder: a named device is stored under its filtered name and its address (BLE kinds)
    // or its address only (classic discovery); a device without a name is ignored.
    @Test
    public void callbackHoldersStoreNamedDevices() {
        BluetoothScanner scanner = BluetoothScanner.getInstance();
        Map<String, Pair<BluetoothDevice, BeaconScanData>> seen = scanner.getScannedDevices();
        // The map belongs to the singleton and is shared with the holders, so it is emptied before
        // each part.
        seen.clear();

        ScanCallbackHolder newBle = new ScanCallbackHolder(ScanType.NEW_BLE, seen, context());
        byte[] record = iBeacon(UUID, 301, 1);
        newBle.getScanCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:01", "UCHECK-301A!"), ScanRecord.parseFromBytes(record), -87, 0));
        // Two entries, the name key and the address key of the first device only: the nameless
        // device adds nothing.
        newBle.getScanCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:09", null), ScanRecord.parseFromBytes(record), -60, 0));
        assertEquals(2, seen.size());
        BeaconScanData d = seen.get("UCHECK-301A").second;
        // Both keys point to the same BeaconScanData object, not to two copies.
        assertTrue(d == seen.get("D0:39:72:A4:30:01").second);
        // The name is stored filtered ("!" dropped), the RSSI as the string "-87", and the
        // distance for -87 as "10m".
        assertEquals(Arrays.asList("UCHECK-301A", "D0:39:72:A4:30:01", "-87", "10m", UUID_TEXT, "7", 301, 1),
                Arrays.asList(d.name, d.address, d.rssi, d.distance, d.uuid, d.serviceData, d.major, d.minor));

        seen.clear();
        ScanCallbackHolder ble = new ScanCallbackHolder(ScanType.BLE, seen, context());
        // The older onLeScan path gets the raw bytes directly; RSSI -62 gives a distance of "1m".
        ble.getLeScanCallback().onLeScan(device("D0:39:72:A4:30:02", "UCHECK-301B"), -62, iBeacon(UUID, 301, 2));
        d = seen.get("D0:39:72:A4:30:02").second;
        assertTrue(d == seen.get("UCHECK-301B").second);
        assertEquals(Arrays.asList("1m", UUID_TEXT, "-1", 301, 2), Arrays.asList(d.distance, d.uuid, d.serviceData, d.major, d.minor));

        seen.clear();
        ScanCallbackHolder classic = new ScanCallbackHolder(ScanType.NORMAL, seen, context());
        // For classic discovery, the device with an empty name is skipped. The named one is stored
        // under its address only, so the map holds one entry.
        for (BluetoothDevice found : new BluetoothDevice[]{device("D0:39:72:A4:30:02", "UCHECK-301B"), device("D0:39:72:A4:30:03", "")}) {
            classic.getReceiver().onReceive(context(), new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        assertEquals(1, seen.size());
        assertEquals("UCHECK-301B", seen.get("D0:39:72:A4:30:02").second.name);
    }

    // scanForDevices(room names, room MACs): a beacon seen under a room MAC is 0 with the expected name,
    // 5 with another name; the seen devices are cleared after a match; Bluetooth that stays off is 1.
    @Test
    public void scanForDevicesMatchesByAddressThenName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be on, or scanForDevices returns code 1 without a match.
        adapter.enable();
        BluetoothScanner scanner = BluetoothScanner.getInstance();
        Map<String, Pair<BluetoothDevice, BeaconScanData>> seen = scanner.getScannedDevices();
        List<String> names = Arrays.asList("UCHECK-301A", "UCHECK-301B");
        List<String> macs = Arrays.asList("D0:39:72:A4:30:01", "D0:39:72:A4:30:02");
        ScanCallbackHolder holder = new ScanCallbackHolder(ScanType.NEW_BLE, seen, context());

        // The beacon is put into the seen map before scanForDevices runs, so the scan finds it at
        // once.
        holder.getScanCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:02", "UCHECK-301B"), ScanRecord.parseFromBytes(iBeacon(UUID, 301, 2)), -60, 0));
        Pair<Integer, BeaconScanData> found = scanner.scanForDevices(names, macs, holder.getScanCallback());
        assertEquals(0, (int) found.first);
        assertEquals("UCHECK-301B", found.second.name);
        // After a match the seen devices are cleared, so the next call starts empty.
        assertTrue(seen.isEmpty());

        // MAC 01 is a room MAC but ROGUE-1 is not a room name, so the result is code 5 carrying
        // the beacon's data.
        holder.getScanCallback().onScanResult(1, new ScanResult(device("D0:39:72:A4:30:01", "ROGUE-1"), ScanRecord.parseFromBytes(iBeacon(UUID, 301, 1)), -60, 0));
        Pair<Integer, BeaconScanData> wrong = scanner.scanForDevices(names, macs, holder.getScanCallback());
        assertEquals(5, (int) wrong.first);
        assertEquals("ROGUE-1", wrong.second.name);

        // With Bluetooth off and staying off, the result is code 1 with no data, and
        // isBluetoothOn() reports false.
        adapter.disable();
        Pair<Integer, BeaconScanData> off = scanner.scanForDevices(names, macs, holder.getScanCallback());
        assertEquals(1, (int) off.first);
        assertNull(off.second);
        assertFalse(scanner.isBluetoothOn());
    }
}
