/*
 * Scans for nearby Bluetooth devices and beacons and shows them in a list ordered by signal
 * strength. The button calls toggleScan, which picks a scan type from the device's features and
 * API level and builds a ScanCallbackHolder whose callbacks write into a shared synchronized
 * deviceMap and into scanRecords. It then starts a ScanTask, either at once or, when Bluetooth was
 * off, through a delayed message 0. Each callback calls publishResults, which posts one message
 * per known device to uiHandler, and uiHandler merges each one into scanItems, the list the
 * adapter shows. A repeating Timer posts message 4 to empty the list and the map, and stopScan,
 * onPause and onStop undo the scan using the same holder's callbacks.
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
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_BeaconScan.BeaconScanListItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment holding the scan session state: the scanning flag, the current callback holder, the
 * shared maps and the list behind the adapter.
 */
public class BeaconScanFragment extends BaseNetworkFragment {
    private Button scanButton;
    private TextView statusText;
    private BeaconScanAdapter adapter;

    private RelativeLayout emptyLayout;
    private RecyclerView recyclerView;

    private BluetoothScanner bluetoothHelper;
    /**
     * True between a start toggle and a stop; toggleScan, scheduleClearTimer and onPause branch on
     * it.
     */
    private boolean scanning;
    private ScanTask scanTask;
    /**
     * Milliseconds between a successful Bluetooth enable request and the start of the scan through
     * message 0.
     */
    private final int startDelay = 3000;
    /**
     * Period of the clear timer in ms: every 10000 ms message 4 empties the list and deviceMap, so
     * a device shows again only after it reports anew.
     */
    private final int clearInterval = 10000;

    /**
     * Kept after a stop, so a later stop (onStop after onPause) still finds the callbacks that
     * were registered.
     */
    private ScanCallbackHolder scanner;
    /**
     * Key is the MAC for classic discovery and the filtered device name for both LE modes.
     * toggleScan replaces the map with a new synchronized one at each start.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> deviceMap;
    /**
     * The scan record each device last reported, under its deviceMap key, so that every entry
     * publishResults sends carries its own uuid, major and minor.
     */
    private Map<String, byte[]> scanRecords = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /**
     * The adapter is built on this same list, so it is only changed in place and never reassigned.
     */
    private ArrayList<BeaconScanItem> scanItems = new ArrayList<>();
    /**
     * A cancelled Timer can't schedule again, so scheduleClearTimer creates a new one each time it
     * restarts.
     */
    private Timer clearTimer = new Timer();

    /**
     * NORMAL is classic discovery through a broadcast receiver, BLE is the older adapter LE scan,
     * and NEW_BLE uses the BluetoothLeScanner API.
     */
    public enum ScanType {
        NORMAL,
        BLE,
        NEW_BLE
    }

    private ScanType scanType;


    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // 0: start scan, 1: scan result, 2: show list, 3: show empty view, 4: clear results
            switch (msg.what) {
                case 0:
                    startScanTask();
                    break;
                case 1:
                    // 비컨이 겹치는 경우
                    // 기존 주소와 신규 주소 비교
                    // 1. 주소가 다른 경우 : 기존 RSSI를 2 낮추고, -120 미만이면 리스트에서 삭제
                    // 2. 주소가 일치하는 경우 : 기존 항목은 지우고 신규 항목만 추가
                    if (msg.obj instanceof BeaconScanData) {
                        BeaconScanData data = (BeaconScanData) msg.obj;

                        try {
                            // Walks the list once. Each entry with a different address loses 2
                            // from its RSSI, so -119 becomes -121 and is removed for falling under
                            // -120. The first entry with the same address, or the first entry of
                            // any kind when the new address is empty, is removed and the loop
                            // stops. Entries after it are not weakened this round.
                            for (Iterator<BeaconScanItem> items = scanItems.iterator(); items.hasNext(); ) {
                                BeaconScanItem item = items.next();
                                if (item instanceof BeaconScanListItem) {
                                    if (!TextUtils.isEmpty(data.address) && !data.address.equalsIgnoreCase(((BeaconScanListItem) item).address)) {

                                        ((BeaconScanListItem) item).rssi = String.valueOf(Integer.parseInt(((BeaconScanListItem) item).rssi) - 2);
                                        if (Integer.parseInt(((BeaconScanListItem) item).rssi) < -120) {
                                            items.remove();
                                        }
                                    } else {
                                        items.remove();
                                        break;
                                    }
                                }
                            }
                        } catch (ConcurrentModificationException e) {
                            Logger.log("ConcurrentModificationException : " + e.getMessage());
                        }

                        BeaconScanListItem item = new BeaconScanListItem();

                        item.type = 0;
                        item.localName = data.name;
                        item.address = data.address;
                        item.uuid = data.uuid;
                        item.rssi = data.rssi;
                        item.major = data.major;
                        item.minor = data.minor;
                        item.extraInfo = data.extraInfo;

                        scanItems.add(item);
                        // The list is re-sorted after every insert so the strongest RSSI stays on
                        // top, and then the adapter is told that the whole set changed.
                        sortItems(scanItems);
                        adapter.notifyDataSetChanged();

                    }

                    break;
                case 2:
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;
                // Sent by the clear timer. Emptying deviceMap as well stops publishResults from
                // re-sending devices that have gone quiet.
                case 4:
                    scanItems.clear();
                    deviceMap.clear();
                    adapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container supplies layout parameters for the root view.
        View view = inflater.inflate(R.layout.beacon_scan_fragment, null);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        emptyLayout = view.findViewById(R.id.scan_article_no_notices_rl);
        recyclerView = view.findViewById(R.id.scan_article_recycler_list);
        scanButton = view.findViewById(R.id.beacon_scan_list_btn);
        statusText = view.findViewById(R.id.beacon_scan_result_tv);
        adapter = new BeaconScanAdapter(scanItems, getContext());

        bluetoothHelper = BluetoothScanner.getInstance();

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleScan();
            }
        });

        adapter.setListener(new BeaconScanAdapter.BeaconScanClickListener() {
            @Override
            public void onItemClick(int position, int viewType, BeaconScanItem item) {

            }
        });
    }

    private void toggleScan() {
        // keep the running scanner so that stopping uses the registered callbacks
        if (!scanning) {
            // A new map, type and holder are made only when a scan starts. The holder's callbacks
            // write to the map passed here, while publishResults reads the field, so both must be
            // this same object.
            deviceMap = Collections.synchronizedMap(new HashMap());
            scanType = getScanType(getContext());
            scanner = new ScanCallbackHolder(scanType, deviceMap);
        }

        if (!scanning) {
            Toast.makeText(getContext(), getString(R.string.beacon_scan_started), Toast.LENGTH_LONG).show();

            scanning = true;
            scanItems.clear();
            adapter.notifyDataSetChanged();
            scanButton.setText("STOP");
            statusText.setText(requireActivity().getString(R.string.beacon_scan_started));

            // When Bluetooth is off, the scan starts startDelay ms after a successful enable
            // request, through message 0. When enableBluetooth returns false, nothing is queued.
            if (!bluetoothHelper.isBluetoothOn()) {
                if (bluetoothHelper.enableBluetooth()) {
                    uiHandler.sendEmptyMessageDelayed(0, startDelay);
                }
            } else {
                startScanTask();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.beacon_scan_stopped), Toast.LENGTH_LONG).show();

            scanning = false;
            scanButton.setText("SCAN");
            statusText.setText(requireActivity().getString(R.string.beacon_scan_stopped));
            stopScan();
        }
    }

    /**
     * Cancels any earlier task before starting a new one. The task only registers or starts the
     * scan and returns, after which the clear timer is restarted.
     */
    private void startScanTask() {
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }

        scanTask = new ScanTask(scanner);
        // The three zeros are passed on to scan, which does not read them.
        scanTask.execute(0, 0, 0);

        scheduleClearTimer();
    }

    private void scheduleClearTimer() {
        if (scanning) {
            // A start that runs again in the same session replaces the timer; the old one stops.
            clearTimer.cancel();
            clearTimer = new Timer();
            // A delay of 0 sends the first clear message at once, at the start of the scan, and
            // then one every clearInterval ms.
            clearTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(4);
                }
            }, 0, clearInterval);
        } else {
            // stopScan relies on this branch: it calls scheduleClearTimer after scanning has been
            // set false, which cancels the timer.
            clearTimer.cancel();
        }
    }

    /**
     * check if system supports ble feature
     */

    public ScanType getScanType(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            // FEATURE_BLUETOOTH = Classic Bluetooth, which includes BLE
            // FEATURE_BLUETOOTH_LE = Bluetooth Low Energy
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return ScanType.NEW_BLE;
                else
                    return ScanType.BLE;
            } else {
                return ScanType.NORMAL;
            }
        }

        return ScanType.NORMAL;
    }

    private void stopScan() {
        // Returns early when no scan has ever been started in this fragment.
        if (scanner == null)
            return;

        // A start still waiting for Bluetooth to come up is dropped with the scan.
        uiHandler.removeMessages(0);

        scheduleClearTimer();

        // The stop is chosen by the type of the holder that started the scan, and it uses that
        // holder's callbacks.
        switch (scanner.getType()) {
            case NORMAL:
                cancelClassicDiscovery();

                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // for example in onStop after onPause has already unregistered it. Both catches
                // only log.
                try {
                    getActivity().unregisterReceiver(scanner.receiver);
                } catch (IllegalArgumentException e) {
                    Logger.log("failed to unregister receiver : " + e.getMessage());
                } catch (RuntimeException e) {
                    Logger.log("failed to unregister receiver : " + e.getMessage());
                }


                break;
            case BLE:
                stopLeScan(scanner.getLeCallback());
                break;
            case NEW_BLE:
                stopBleScan(scanner.getBleCallback());
                break;
        }
    }

    /**
     * cancelDiscovery is called only while the adapter is enabled, the same check the two LE stop
     * helpers below make.
     */
    private void cancelClassicDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter();

        if (bluetoothAdapter.isEnabled())
            bluetoothAdapter.cancelDiscovery();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopLeScan(BluetoothAdapter.LeScanCallback leCallback) {
        BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter();

        if (bluetoothAdapter.isEnabled())
            bluetoothAdapter.stopLeScan(leCallback);
    }

    private void stopBleScan(ScanCallback bleCallback) {
        // The version check guards getBluetoothLeScanner, which exists from API 21. A null scanner
        // means nothing is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter bluetoothAdapter = BluetoothScanner.getInstance().getAdapter();

            if (bluetoothAdapter.isEnabled()) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null)
                    bluetoothLeScanner.stopScan(bleCallback);
            }

        }
    }

    /**
     * These wrappers choose the branch of startScan: only bleCallback, only leCallback, or neither
     * callback for classic discovery.
     */
    private ArrayList<BluetoothDevice> startBleScan(ScanCallback bleCallback) {
        return startScan(null, bleCallback);
    }

    private ArrayList<BluetoothDevice> startLeScan(BluetoothAdapter.LeScanCallback leCallback) {
        return startScan(leCallback, null);
    }

    public ArrayList<BluetoothDevice> startClassicScan() {
        return startScan(null, null);
    }

    /**
     * Starts one of three scan kinds depending on which callback is non-null, and bleCallback wins
     * if both are given. Nothing starts without an adapter. The returned list is never filled, so
     * results arrive only through the callbacks.
     */
    @SuppressLint("NewApi")
    private ArrayList<BluetoothDevice> startScan(BluetoothAdapter.LeScanCallback leCallback, ScanCallback bleCallback) {
        BluetoothAdapter bluetoothAdapter = bluetoothHelper.getAdapter();
        ArrayList<BluetoothDevice> deviceList = new ArrayList<>();

        if (bluetoothAdapter != null) {
            if (leCallback == null && bleCallback == null) {
                // Request discover from BluetoothAdapter
                bluetoothAdapter.startDiscovery();
            } else {
                if (bleCallback != null) {
                    BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    // runs low power scan without filters.
                    ArrayList<ScanFilter> filters = new ArrayList<>();

                    ScanSettings.Builder settingBuilder = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

                    // A report delay of 0 delivers each result at once instead of batching them.
                    settingBuilder.setReportDelay(0);

                    // CALLBACK_TYPE_ALL_MATCHES reports every advertisement seen, not only first
                    // and lost matches. Its setter needs API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        settingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

                    ScanSettings settings = settingBuilder.build();

                    if (bluetoothLeScanner != null)
                        bluetoothLeScanner.startScan(filters, settings, bleCallback);
                } else if (leCallback != null) {
                    bluetoothAdapter.startLeScan(leCallback);
                }
            }
        }

        return deviceList;
    }

    private void sortItems(ArrayList<BeaconScanItem> scanItems) {
        if (scanItems == null || scanItems.size() == 0)
            return;

        // strongest signal first
        Collections.sort(scanItems, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((BeaconScanItem) o1, (BeaconScanItem) o2);
            }

            // Descending by parsed RSSI: comparing (-80, -60) returns 1, so -60 sorts first. Items
            // that are not list items compare equal, and because Collections.sort is stable they
            // keep their order.
            public int compareItems(BeaconScanItem item1, BeaconScanItem item2) {
                if (item1 instanceof BeaconScanListItem && item2 instanceof BeaconScanListItem) {
                    int v1 = Integer.parseInt(((BeaconScanListItem) item1).rssi);
                    int v2 = Integer.parseInt(((BeaconScanListItem) item2).rssi);
                    if (v1 < v2)
                        return 1;
                    else if (v2 < v1)
                        return -1;
                    else
                        return 0;
                }
                return 0;
            }
        });
    }

    /**
     * Starts the scan off the main thread. It returns 0 and defines no onPostExecute, so no result
     * comes back from it.
     */
    public class ScanTask extends AsyncTask<Integer, Integer, Integer> {
        ScanCallbackHolder scanner;

        public ScanTask(ScanCallbackHolder scanner) {
            this.scanner = scanner;
        }

        @Override
        protected Integer doInBackground(Integer... values) {
            return scan(values);
        }

        protected Integer scan(Integer... values) {
            Integer result = 0;
            switch (scanner.getType()) {
                case NORMAL:
                    if (BeaconScanFragment.this.scanner != null) {
                        // The receiver is registered for found-device, UUID and discovery start
                        // and finish broadcasts before discovery begins, so no early ACTION_FOUND
                        // is missed. stopScan unregisters the same holder's receiver.
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothDevice.ACTION_UUID);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                        getActivity().registerReceiver(BeaconScanFragment.this.scanner.receiver, filter);
                        startClassicScan();
                    }

                    break;
                case BLE:
                    startLeScan(scanner.getLeCallback());
                    break;
                case NEW_BLE:
                    startBleScan(scanner.getBleCallback());
                    break;
            }

            return result;
        }
    }

    /**
     * Sends one message per device in deviceMap, not just the device that triggered the call.
     * uuid, major and minor come from each device's own scan record in scanRecords; serviceData is
     * the value passed in. A null record gives uuid "" and major and minor -1.
     */
    @SuppressLint("NewApi")
    private void publishResults(String serviceData) {
        String key;
        Iterator<String> iterator = deviceMap.keySet().iterator();
        while (iterator.hasNext()) {
            // Each message gets a new BeaconScanData, since the handler keeps the object. With
            // three devices in the map, one scan result posts three messages, each merged in turn.
            BeaconScanData data = new BeaconScanData();
            key = iterator.next();

            Pair<BluetoothDevice, Integer> deviceRssiPair = deviceMap.get(key);
            data.name = deviceRssiPair.first.getName();
            data.rssi = String.valueOf(deviceRssiPair.second);
            // The distance comes from the stored RSSI through CommonUtils.formatDistance. Classic
            // devices are stored with an RSSI of -1.
            data.distance = CommonUtils.formatDistance(deviceRssiPair.second);
            data.address = deviceRssiPair.first.getAddress();
            byte[] scanRecord = scanRecords.get(key);

            data.uuid = scanRecord != null ? CommonUtils.parseBeaconUuid(scanRecord) : "";
            data.serviceData = serviceData;
            data.major = scanRecord != null ? CommonUtils.parseBeaconMajor(scanRecord) : -1;
            data.minor = scanRecord != null ? CommonUtils.parseBeaconMinor(scanRecord) : -1;

            uiHandler.sendMessage(Message.obtain(uiHandler, 1, data));
        }
    }

    /**
     * Holds only the one callback that matches its type, and the other two fields stay null. For
     * this reason the stop code selects a callback with getType.
     */
    public class ScanCallbackHolder {
        private ScanType type;
        private BroadcastReceiver receiver;
        private BluetoothAdapter.LeScanCallback leCallback;
        private ScanCallback bleCallback;

        @SuppressLint("NewApi")
        public ScanCallbackHolder(ScanType type, Map<String, Pair<BluetoothDevice, Integer>> deviceMap) {

            this.type = type;

            switch (type) {
                case NORMAL:
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Only ACTION_FOUND is acted on; the other registered actions arrive
                            // and are ignored.
                            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                                BluetoothDevice device
                                        = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid uuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if (device != null) {
                                    String deviceName = "";
                                    if (!TextUtils.isEmpty(device.getName()))
                                        deviceName = device.getName();

                                    String deviceMac = device.getAddress();
                                    String deviceClassName = "";
                                    if (deviceClass != null && !TextUtils.isEmpty(deviceClass.toString()))
                                        deviceClassName = deviceClass.toString();
                                    // This 32-byte buffer is kept only if UTF-8 encoding throws.
                                    // Otherwise it is replaced by the UUID text bytes when the
                                    // intent carries a UUID. When there is no UUID, it becomes
                                    // null, or the bytes built from name, class and MAC when both
                                    // the name and the class are non-empty.
                                    byte scanRecord[] = new byte[32];
                                    if (!TextUtils.isEmpty(deviceMac)) {
                                        // Keyed by MAC with an RSSI of -1, because the broadcast's
                                        // RSSI is not read here.
                                        deviceMap.put(deviceMac, new Pair<>(device, -1));

                                        if (uuid != null) {
                                            try {
                                                scanRecord = uuid.getUuid().toString().getBytes("UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                Logger.log("convert uuid failed : " + e.getMessage());
                                            }
                                        } else {
                                            scanRecord = null;
                                            if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceClassName))
                                                scanRecord = CommonUtils.buildBeaconBytes(deviceName, deviceClassName, deviceMac);
                                        }

                                        scanRecords.put(deviceMac, scanRecord);
                                        // Classic and old-LE results send "-1" as service data,
                                        // the same value NEW_BLE uses when it finds none.
                                        publishResults("-1");
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    leCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {
                                String deviceName = device.getName();
                                // Nameless devices are skipped. The filtered name keys both maps,
                                // so a later device whose name filters to the same text overwrites
                                // the earlier entry and its record.
                                if (!TextUtils.isEmpty(deviceName)) {
                                    deviceName = CommonUtils.filterAlphanumeric(deviceName);

                                    deviceMap.put(deviceName, new Pair<>(device, rssi));
                                    scanRecords.put(deviceName, scanRecord);

                                    publishResults("-1");
                                }
                            }
                        }
                    };

                    break;
                case NEW_BLE:
                    bleCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            if (result == null)
                                return;

                            BluetoothDevice bluetoothDevice = result.getDevice();
                            if (bluetoothDevice != null) {
                                byte[] scanRecord = result.getScanRecord().getBytes();

                                String deviceName = bluetoothDevice.getName();
                                int rssi = result.getRssi();
                                if (!TextUtils.isEmpty(deviceName)) {
                                    deviceName = CommonUtils.filterAlphanumeric(deviceName);

                                    deviceMap.put(deviceName, new Pair<>(bluetoothDevice, rssi));
                                    scanRecords.put(deviceName, scanRecord);

                                    // Only the first byte of the service data under this fixed
                                    // UUID is passed on, and missing or empty data leaves -1.
                                    // Bytes are signed, so data {5, 9} sends "5", while a first
                                    // byte of 0xF0 sends "-16".
                                    byte serviceData[] = result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                                    byte serviceByte = -1;

                                    if (serviceData != null && serviceData.length > 0) {
                                        serviceByte = serviceData[0];
                                    }

                                    publishResults(String.valueOf(serviceByte));
                                }
                            }
                        }
                    };
                    break;
                default:
                    Logger.log("unknown scan type");
            }
        }

        public ScanType getType() {
            return type;
        }

        public BluetoothAdapter.LeScanCallback getLeCallback() {
            return leCallback;
        }

        public ScanCallback getBleCallback() {
            return bleCallback;
        }
    }

    @Override
    public void onPause() {
        // A pause during a scan puts the UI into the stopped state and stops the scan, so it does
        // not keep running off screen.
        if (scanning) {
            scanning = false;
            scanButton.setText("SCAN");
            statusText.setText(requireActivity().getString(R.string.beacon_scan_stopped));
            stopScan();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        // Runs even when onPause already stopped the scan. The classic branch's second unregister
        // is caught and logged, the LE stops repeat with the same callback, and the timer is
        // cancelled again.
        stopScan();
        super.onStop();
    }
}
