/*
 * Finds a nearby Bluetooth device whose address and name match expected values, using classic
 * discovery or one of two LE scan APIs. A ScanCallbackHolder builds the listener for the chosen
 * ScanType; each listener turns a sighting into a BeaconScanData and stores it in the singleton's
 * shared synchronized map. scanForDevices waits for Bluetooth to be on, starts the matching scan,
 * then polls that map every 100 ms until an expected address appears or time runs out, returning a
 * status code paired with the found data. The map is emptied only when a match or a mismatch is
 * returned.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothScanner {
    /**
     * Lazily created by getInstance; it holds the adapter and the shared device map.
     */
    private static BluetoothScanner instance = null;

    /**
     * Milliseconds scanForDevices waits for Bluetooth to be on before it returns code 1.
     */
    private final int waitLimit = 2000;
    /**
     * Default scan time in milliseconds; the models listed below get extendedTimeout instead.
     */
    private final int timeout = 12000;
    /**
     * Sleep between polls in milliseconds, used both while waiting for Bluetooth and while
     * scanning.
     */
    private final int pollInterval = 100;
    /**
     * Compared case-insensitively against Build.MODEL to pick the longer scan timeout.
     */
    private final String[] slowDeviceModels = {
          "TG-L900S",
            "TG-L800S",
            "LG-F520",
            "NEXUS 5X",
            "NEXUS 7"
    };
    private final int extendedTimeout = 20000;

    private BluetoothAdapter adapter = null;
    /**
     * Keys are addresses, and for LE scans also filtered names, so one sighting can appear under
     * two keys; the scan callbacks fill it and scanForDevices reads it.
     */
    private Map<String, Pair<BluetoothDevice, BeaconScanData>> scannedDevices = null;

    /**
     * getScanType returns only NORMAL, BLE or NEW_BLE; BluetoothType makes the holder create no
     * listener, so all three getters return null.
     */
    public static enum ScanType {
        NORMAL,
        BLE,
        BluetoothType,
        NEW_BLE
    }

    /**
     * Builds and keeps the listener object that matches its ScanType, so the same instance can be
     * used to start the scan and later to stop it.
     */
    public static class ScanCallbackHolder {
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;
        private BroadcastReceiver receiver;

        private ScanType type;

        /**
         * Replaced with a new object on each sighting; the map keeps the earlier object, so
         * entries already stored are not changed.
         */
        private BeaconScanData deviceInfo;

        @SuppressLint("NewApi")
        public ScanCallbackHolder(ScanType type, final Map<String, Pair<BluetoothDevice, BeaconScanData>> scannedDevices, final Context context) {
            this.type = type;

            // create the callback or receiver matching the scan type
            switch(this.type) {
                case BLE:
                    // Legacy LE callback: the raw scan record is parsed directly, service data is
                    // set to -1 because this callback gets no parsed record, and nameless devices
                    // are ignored.
                    this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if(device != null) {
                                String rawName = device.getName();
                                if(!TextUtils.isEmpty(rawName)) {
                                    // The filtered name is what scanForDevices later compares the
                                    // expected name against.
                                    String name = CommonUtils.filterAlphanumeric(rawName);

                                    deviceInfo = new BeaconScanData();
                                    deviceInfo.name = name;
                                    deviceInfo.address = device.getAddress();
                                    deviceInfo.rssi = String.valueOf(rssi);
                                    deviceInfo.distance = CommonUtils.formatDistance((double)rssi);
                                    deviceInfo.address = device.getAddress();
                                    deviceInfo.uuid = CommonUtils.parseBeaconUuid(scanRecord);
                                    deviceInfo.serviceData = "-1";
                                    deviceInfo.major = CommonUtils.parseBeaconMajor(scanRecord);
                                    deviceInfo.minor = CommonUtils.parseBeaconMinor(scanRecord);

                                    Pair<BluetoothDevice, BeaconScanData> newDevice = new Pair<>(device, deviceInfo);

                                    // Stored under both name and address; a later device with the
                                    // same filtered name replaces the earlier one under the name
                                    // key.
                                    scannedDevices.put(name, newDevice);
                                    scannedDevices.put(deviceInfo.address, newDevice);
                                }
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    // Callback for the Lollipop scanner; with the report delay of 0 that startScan
                    // sets, results arrive one at a time through onScanResult rather than in
                    // batches.
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            switch(errorCode) {
                                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                                    break;
                                case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                                    break;
                                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                                    break;
                                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                                    break;
                                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                                    break;
                            }
                            super.onScanFailed(errorCode);
                        }

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            if(result == null) {
                                return;
                            }

                            BluetoothDevice device = result.getDevice();
                            if(device != null) {
                                String rawName = device.getName();

                                int rssi = result.getRssi();

                                if(!TextUtils.isEmpty(rawName)) {
                                    String name = CommonUtils.filterAlphanumeric(rawName);
                                    // Unlike the legacy callback, this record comes from the
                                    // parsed ScanRecord, which also supplies service data and TX
                                    // power.
                                    byte[] scanRecord = result.getScanRecord().getBytes();

                                    deviceInfo = new BeaconScanData();
                                    deviceInfo.name = name;
                                    deviceInfo.address = device.getAddress();
                                    deviceInfo.rssi = String.valueOf(rssi);
                                    deviceInfo.distance = CommonUtils.formatDistance((double)rssi);
                                    deviceInfo.address = device.getAddress();
                                    deviceInfo.uuid = CommonUtils.parseBeaconUuid(scanRecord);
                                    deviceInfo.serviceData = String.valueOf(parseServiceByte(result));
                                    deviceInfo.major = CommonUtils.parseBeaconMajor(scanRecord);
                                    deviceInfo.minor = CommonUtils.parseBeaconMinor(scanRecord);
                                    // The platform reports Integer.MIN_VALUE here when the
                                    // advertisement carries no TX power.
                                    deviceInfo.txPower = result.getScanRecord().getTxPowerLevel();

                                    Pair<BluetoothDevice, BeaconScanData> newDevice = new Pair<BluetoothDevice, BeaconScanData>(device, deviceInfo);

                                    scannedDevices.put(name, newDevice);
                                    scannedDevices.put(deviceInfo.address, newDevice);
                                }
                            }
                        }
                    };
                    break;
                case NORMAL:
                    // Classic-discovery receiver: it handles only ACTION_FOUND and keys its
                    // entries by address alone, using the unfiltered name.
                    this.receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid uuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if(device != null) {
                                    String address = device.getAddress();
                                    String name = "";
                                    String hexClass = "";

                                    if(!TextUtils.isEmpty(device.getName())) {
                                        name = device.getName();
                                    }

                                    if(deviceClass != null) {
                                        if (!TextUtils.isEmpty(deviceClass.toString())) {
                                            hexClass = deviceClass.toString();
                                        }
                                    }



                                    // Devices without a name are dropped, so they can never
                                    // satisfy scanForDevices.
                                    if(!TextUtils.isEmpty(name)) {
                                        deviceInfo = new BeaconScanData();
                                        deviceInfo.name = name;
                                        deviceInfo.address = device.getAddress();
                                        deviceInfo.serviceData = "-1";

                                        if(uuid != null && uuid.getUuid() != null && !TextUtils.isEmpty(uuid.getUuid().toString())) {
                                            try {
                                                // The parsers receive the UUID's text form as UTF-8
                                                // bytes, not its 16 raw bytes.
                                                byte[] uuidBytes = uuid.getUuid().toString().getBytes("UTF-8");

                                                deviceInfo.uuid = CommonUtils.parseBeaconUuid(uuidBytes);
                                                deviceInfo.major = CommonUtils.parseBeaconMajor(uuidBytes);
                                                deviceInfo.minor = CommonUtils.parseBeaconMinor(uuidBytes);
                                            } catch(UnsupportedEncodingException e) {
                                                deviceInfo.uuid = "";
                                                deviceInfo.major = -1;
                                                deviceInfo.minor = -1;
                                            }
                                        } else if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(hexClass)) {
                                            // Without an advertised UUID, identifier bytes are
                                            // built from the name, the class string and the
                                            // address so that the same parsers can run.
                                            byte[] customUuidBytes = CommonUtils.buildBeaconBytes(name, hexClass, address);

                                            deviceInfo.uuid = CommonUtils.parseBeaconUuid(customUuidBytes);
                                            deviceInfo.major = CommonUtils.parseBeaconMajor(customUuidBytes);
                                            deviceInfo.minor = CommonUtils.parseBeaconMinor(customUuidBytes);
                                        } else {
                                            // An empty uuid with -1 for major and minor marks a
                                            // device that has no identifier data.
                                            deviceInfo.uuid = "";
                                            deviceInfo.major = -1;
                                            deviceInfo.minor = -1;
                                        }

                                        Pair<BluetoothDevice, BeaconScanData> newDevice = new Pair<>(device, deviceInfo);

                                        scannedDevices.put(address, newDevice);
                                    }
                                }


                            }
                        }
                    };
                    break;
            }
        }

        /**
         * Reads the service data for the 16-bit UUID 0xFFF0 in Bluetooth base-UUID form and
         * returns its first byte, or -1 when that data is absent or empty.
         */
        private int parseServiceByte(ScanResult result) {
            int serviceData = -1;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                byte[] parsedData = result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (parsedData != null && parsedData.length > 0) {
                    // The byte is sign-extended, so values above 0x7F come out negative: 0xC8
                    // gives -56, and 0xFF gives -1, the same as the absent value.
                    serviceData = parsedData[0];
                }
            }

            return serviceData;
        }

        public ScanType getType() {
            return type;
        }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }

        public BroadcastReceiver getReceiver() {
            return receiver;
        }
    }

    /**
     * Private so that only getInstance creates it; the synchronized map lets scan callbacks write
     * on their own threads while scanForDevices reads.
     */
    private BluetoothScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        scannedDevices = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, BeaconScanData>>());
    }

    public static BluetoothScanner getInstance() {
        if(instance == null) {
            instance = new BluetoothScanner();
        }
        return instance;
    }

    /**
     * Picks the newest scan API available: NEW_BLE on Lollipop and later with LE hardware, BLE on
     * older LE devices, and NORMAL without LE or with a null context.
     */
    public ScanType getScanType(Context context) {
        ScanType type = ScanType.NORMAL;

        if(context != null) {
            if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    type = ScanType.NEW_BLE;
                } else {
                    type = ScanType.BLE;
                }
            }
        }

        return type;
    }

    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Also false when the device has no adapter, which makes every start and stop method below
     * return false.
     */
    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean enableBluetooth() {
        // Returns true at once if Bluetooth is already on; otherwise enable() only reports whether
        // switching on began, which is why scanForDevices still polls isBluetoothOn.
        return adapter != null && (isBluetoothOn() || adapter.enable());
    }

    public boolean disableBluetooth() {
        // Tries disable() at most twice: a false result or an exception on the first try leads to
        // a second; an exception on the second ends the loop with false.
        boolean ok = false;
        if(isBluetoothOn()) {
            int loop = 0;
            while(!ok && loop < 2) {
                try {
                    ok = adapter.disable();
                } catch(RuntimeException e) {
                    if(loop == 1) {
                        break;
                    }
                }
                loop++;
            }
        }

        return ok;
    }

    public ArrayList<String> getBondedDeviceNames() {
        // Assumes a non-null adapter; an entry is null when a bonded device's name is not known.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        ArrayList<String> deviceNames = new ArrayList<String>();

        for (BluetoothDevice device : pairedDevices) {
            deviceNames.add(device.getName());
        }

        return deviceNames;
    }

    public boolean startDiscovery() {
        // Discovery results arrive as ACTION_FOUND broadcasts, the form the NORMAL holder's
        // receiver handles.
        return isBluetoothOn() && adapter.startDiscovery();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        if(isBluetoothOn()) {
            adapter.startLeScan(callback);
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startScan(ScanCallback callback) {
        if(isBluetoothOn()) {
            BluetoothLeScanner scanner;
            if((scanner = adapter.getBluetoothLeScanner()) != null) {
                // An empty filter list reports every advertiser, leaving name and address matching
                // to scanForDevices.
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                builder.setReportDelay(0);
                // These settings need Marshmallow; they report every advertisement as soon as it
                // is seen, so the map stays current.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                    builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                scanner.startScan(filters, builder.build(), callback);
                return true;
            }
        }
        return false;
    }

    public boolean stopDiscovery() {
        return isBluetoothOn() && adapter.cancelDiscovery();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        if(isBluetoothOn()) {
            adapter.stopLeScan(callback);
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopScan(ScanCallback callback) {
        if(isBluetoothOn()) {
            BluetoothLeScanner scanner;
            if((scanner = adapter.getBluetoothLeScanner()) != null) {
                // stopScan must receive the same callback object that started the scan.
                scanner.stopScan(callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live synchronized map, not a copy; iterating it requires holding the map's own
     * lock.
     */
    public Map<String, Pair<BluetoothDevice, BeaconScanData>> getScannedDevices() {
        return this.scannedDevices;
    }

    public Pair<Integer, BeaconScanData> scanForDevices(List<String> names, List<String> macs) {
        return scanForDevices(names, macs, null, null);
    }

    public Pair<Integer, BeaconScanData> scanForDevices(List<String> names, List<String> macs, BluetoothAdapter.LeScanCallback leCallback) {
        return scanForDevices(names, macs, leCallback, null);
    }

    public Pair<Integer, BeaconScanData> scanForDevices(List<String> names, List<String> macs, ScanCallback callback) {
        return scanForDevices(names, macs, null, callback);
    }

    /**
     * Blocks the calling thread for up to about 14 seconds, or 22 on slow models. Returns a code
     * with the found data: 0 found, 1 Bluetooth not on within waitLimit, 2 scan not started, 3
     * timed out, 5 address found but name differs. names and macs must be non-null and are paired
     * by index.
     */
    private Pair<Integer, BeaconScanData> scanForDevices(List<String> names, List<String> macs, BluetoothAdapter.LeScanCallback leCallback, ScanCallback callback) {
        int timer = pollInterval;
        BeaconScanData deviceData = null;
        List<String> allMatchings = new ArrayList<>();
        allMatchings.addAll(names);
        allMatchings.addAll(macs);

        boolean bluetoothOn = false;
        // The sleep runs after the check, so even when Bluetooth is already on this loop waits one
        // interval. The timer starts at 100 and code 1 is returned once it exceeds 2000, after 20
        // sleeps, about 2 seconds.
        do {
            // wait until Bluetooth is on
            bluetoothOn = isBluetoothOn();
            if(timer > waitLimit) {
                return new Pair<>(1, deviceData);
            }

            try { Thread.sleep(pollInterval); } catch(InterruptedException e) { Logger.log("failed to sleep : "+e.getMessage()); }
            timer += pollInterval;
        } while(!bluetoothOn);

        // start the scan that matches the given callback
        if(leCallback == null && callback == null) {
            if(!startDiscovery()) {
                return new Pair<>(2, deviceData);
            }
        } else if(leCallback != null && callback == null){
            if(!startLeScan(leCallback)) {
                return new Pair<>(2, deviceData);
            }
        } else if(leCallback == null && callback != null) {
            if(!startScan(callback)) {
                return new Pair<>(2, deviceData);
            }
        } else {
            // Passing both callbacks is rejected with the same code 2 as a scan that fails to
            // start.
            return new Pair<>(2, deviceData);
        }
        //set timeout of scanning device
        int myTimeout = timeout;
        // Models in slowDeviceModels get 20000 ms instead of 12000.
        if(!TextUtils.isEmpty(Build.MODEL)) {
            for (int i = 0; i < slowDeviceModels.length; i++) {
                if (slowDeviceModels[i].equalsIgnoreCase(Build.MODEL)) {
                    myTimeout = extendedTimeout;
                    break;
                }
            }
        }

        timer = pollInterval;
        // With the timer starting at 100 and rising by 100, the map is checked 120 times for 12000
        // ms and 200 times for 20000 ms.
        while(timer <= myTimeout) {
            // Names and addresses match only as index-aligned pairs; lists of unequal length never
            // match, and the call ends with code 3.
            if(names.size() == macs.size()) {
                // The first listed address found in the map decides the result, so earlier pairs
                // take priority.
                for(int i=0; i<macs.size(); i++) {
                    // Only address keys are looked up; the name keys written by the LE callbacks
                    // are never matched here.
                    if(scannedDevices.containsKey(macs.get(i))) {
                        // skip system devices
                        if(!macs.get(i).toLowerCase().startsWith("sitin") && !macs.get(i).toLowerCase().startsWith("elvinex")) {
                            // the found device's name must match the expected one
                            BeaconScanData receivedData = scannedDevices.get(macs.get(i)).second;
                            // An empty expected name counts as a mismatch even when the address is
                            // found; the comparison ignores case.
                            if(TextUtils.isEmpty(names.get(i)) || !names.get(i).equalsIgnoreCase(receivedData.name)) {
                                Logger.log("맥 주소는 맞으나 로컬네임은 맞지 않는 경우 발생, 해당 로컬네임 : " + receivedData.name);
                                // The entry is read again because callbacks can change the map
                                // meanwhile; a missing entry yields a pair of nulls.
                                Pair<BluetoothDevice, BeaconScanData> data = scannedDevices.get(macs.get(i));

                                Pair<Integer, BeaconScanData> wrongPair;
                                if(data != null && data.second != null) {
                                    wrongPair = new Pair<>(5, data.second);
                                } else {
                                    wrongPair = new Pair<>(null, null);
                                }

                                // Clearing before returning makes the next call start from an
                                // empty map, so old sightings can't match it.
                                scannedDevices.clear();
                                return wrongPair;
                            }

                            Pair<BluetoothDevice, BeaconScanData> data = scannedDevices.get(macs.get(i));
                            Pair<Integer, BeaconScanData> okForPair;
                            if(data != null && data.second != null) {
                                okForPair = new Pair<>(0, data.second);
                            } else {
                                okForPair = new Pair<>(null, null);
                            }

                            scannedDevices.clear();
                            return okForPair;
                        }
                    }
                }
            }

            try { Thread.sleep(pollInterval); } catch(InterruptedException e) { Logger.log("failed to sleep : "+e.getMessage()); }
            timer += pollInterval;
        }

        // On timeout the map is left as it is, so devices seen during this call can still match a
        // later call.
        return new Pair<>(3, deviceData);
    }
}
