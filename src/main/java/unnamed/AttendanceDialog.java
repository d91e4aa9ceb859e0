package unnamed;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Devices.DeviceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attend (request type 1) or leave (request type 3) dialog. When shown it scans for the lecture
 * room's beacons (DeviceCache) on a worker thread; with a matching beacon it posts attend.do and
 * shows the server's answer, otherwise it shows why nothing was sent. The scan stops when the
 * dialog is dismissed.
 */
public class AttendanceDialog extends Dialog {

    /**
     * onStateChanged is called after the server has answered attend.do (it records a history
     * line either way); onResultMessage with every message the dialog shows.
     */
    public interface AttendanceCallback {
        void onStateChanged(int requestType, int resultCode);
        void onResultMessage(int requestType, String message);
    }

    /**
     * Request timeout in milliseconds (10 s), as in the fragments.
     */
    private final int timeoutMillis = 10000;

    private final String title;
    private final int requestType;
    private AttendanceCallback callback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RequestQueue requestQueue;
    private final RetryPolicy retryPolicy;

    private BluetoothScanner scanner;
    private BluetoothScanner.ScanCallbackHolder scanHolder;
    private boolean receiverRegistered = false;
    /**
     * Set on dismiss, so a scan that finishes afterwards sends nothing.
     */
    private volatile boolean cancelled = false;

    private TextView titleTv;
    private TextView messageTv;
    private ProgressBar progressBar;
    private Button closeBtn;

    public AttendanceDialog(Context context, String title, int requestType) {
        super(context);
        this.title = title;
        this.requestType = requestType;
        requestQueue = Volley.newRequestQueue(context);
        retryPolicy = new DefaultRetryPolicy(timeoutMillis, 1, 1.0F);
    }

    public void setAttendanceCallback(AttendanceCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.attendance_dialog);

        titleTv = (TextView) findViewById(R.id.attendance_dialog_title_tv);
        messageTv = (TextView) findViewById(R.id.attendance_dialog_message_tv);
        progressBar = (ProgressBar) findViewById(R.id.attendance_dialog_progress_pb);
        closeBtn = (Button) findViewById(R.id.attendance_dialog_close_btn);

        titleTv.setText(title);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        cancelled = false;
        startScan();
    }

    @Override
    protected void onStop() {
        cancelled = true;
        stopScan();
        unregisterReceiver();
        super.onStop();
    }

    /**
     * Prepares the callback holder for this device's scan type and runs the scan on a worker
     * thread. The result comes back to the main thread.
     */
    private void startScan() {
        showProgress(getContext().getString(R.string.attend_dialog_scanning));

        scanner = BluetoothScanner.getInstance();
        final BluetoothScanner.ScanType type = scanner.getScanType(getContext());
        // Results of an earlier scan must not count as beacons seen now.
        scanner.getScannedDevices().clear();
        scanHolder = new BluetoothScanner.ScanCallbackHolder(type, scanner.getScannedDevices(), getContext());

        // A classic scan reports its devices by broadcast, so the receiver must be in place first.
        if (type == BluetoothScanner.ScanType.NORMAL && scanHolder.getReceiver() != null) {
            getContext().registerReceiver(scanHolder.getReceiver(), new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiverRegistered = true;
        }

        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> macs = new ArrayList<>();
        for (DeviceItem device : DeviceCache.devices) {
            names.add(device.localName);
            macs.add(device.macAddr);
        }

        final BluetoothScanner.ScanCallbackHolder holder = scanHolder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Pair<Integer, BeaconScanData> result;
                switch (type) {
                    case NEW_BLE:
                        result = scanner.scanForDevices(names, macs, holder.getScanCallback());
                        break;
                    case BLE:
                        result = scanner.scanForDevices(names, macs, holder.getLeScanCallback());
                        break;
                    default:
                        result = scanner.scanForDevices(names, macs);
                        break;
                }
                // The scan is stopped here too, in case the dialog was dismissed before it began.
                stopScan(holder);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unregisterReceiver();
                        if (!cancelled) {
                            onScanFinished(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void stopScan() {
        if (scanHolder != null) {
            stopScan(scanHolder);
        }
    }

    private void stopScan(BluetoothScanner.ScanCallbackHolder holder) {
        switch (holder.getType()) {
            case NEW_BLE:
                scanner.stopScan(holder.getScanCallback());
                break;
            case BLE:
                scanner.stopLeScan(holder.getLeScanCallback());
                break;
            default:
                scanner.stopDiscovery();
                break;
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered && scanHolder != null) {
            receiverRegistered = false;
            try {
                getContext().unregisterReceiver(scanHolder.getReceiver());
            } catch (IllegalArgumentException e) {
                Logger.log("receiver was not registered : " + e.getMessage());
            }
        }
    }

    /**
     * Result codes of BluetoothScanner.scanForDevices: 0 a room beacon was found, 1 Bluetooth did
     * not come on, 2 the scan could not start, 3 no room beacon within the time limit, 5 a
     * beacon's address matched but its name did not.
     */
    private void onScanFinished(Pair<Integer, BeaconScanData> result) {
        Integer code = result != null ? result.first : null;
        BeaconScanData beacon = result != null ? result.second : null;

        if (code != null && code == 0 && beacon != null) {
            requestAttend(beacon);
            return;
        }

        int messageId;
        if (code == null) {
            messageId = R.string.attend_dialog_beacon_not_found;
        } else {
            switch (code) {
                case 1:
                    messageId = R.string.attend_dialog_bluetooth_off;
                    break;
                case 2:
                    messageId = R.string.attend_dialog_scan_failed;
                    break;
                case 5:
                    messageId = R.string.attend_dialog_beacon_mismatch;
                    break;
                case 3:
                default:
                    messageId = R.string.attend_dialog_beacon_not_found;
                    break;
            }
        }
        showResult(getContext().getString(messageId));
    }

    /**
     * Posts attend.do with the beacon found. Any answer from the server is reported through
     * onStateChanged, and its message is shown.
     */
    private void requestAttend(final BeaconScanData beacon) {
        showProgress(getContext().getString(R.string.attend_dialog_sending));

        String orgUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
        StringRequest request = new StringRequest(Request.Method.POST, orgUrl + "/api/app/common/attend.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int result = jsonObject.optInt("result");
                            String msgCd = jsonObject.optString("result_msg_cd");
                            String message = CommonUtils.getErrorMessage(msgCd, getContext());
                            if (TextUtils.isEmpty(message)) {
                                message = getContext().getString(result == 1
                                        ? R.string.attend_dialog_processed : R.string.attend_dialog_failed);
                            }
                            showResult(message);
                            if (callback != null) {
                                callback.onStateChanged(requestType, result);
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to parse attend result : " + e.getMessage());
                            showResult(getContext().getString(R.string.network_error));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showResult(getContext().getString(R.string.network_error));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley rejects null values, so a value the scan did not give is sent empty.
                params.put("token", text(UserPrefs.getInstance(getContext()).getToken()));
                params.put("check_type", String.valueOf(requestType));
                params.put("mac_addr", text(beacon.address));
                params.put("local_name", text(beacon.name));
                params.put("rssi", text(beacon.rssi));
                params.put("uuid", text(beacon.uuid));
                params.put("major", String.valueOf(beacon.major));
                params.put("minor", String.valueOf(beacon.minor));
                params.put("maddr", text(SettingPrefs.getInstance(getContext()).getAndroidId()));
                params.put("locale", CommonUtils.getLanguageCode(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private void showProgress(String message) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (messageTv != null) messageTv.setText(message);
    }

    /**
     * Shows a final message in the dialog and passes it to onResultMessage.
     */
    private void showResult(String message) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (messageTv != null) messageTv.setText(message);
        if (callback != null) {
            callback.onResultMessage(requestType, message);
        }
    }
}
