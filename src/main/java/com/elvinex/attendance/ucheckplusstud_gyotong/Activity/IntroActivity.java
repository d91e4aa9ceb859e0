/*
 * Startup screen that gates the app on Bluetooth, location and runtime permissions, then fetches
 * an encryption key from the server and routes the user onward. onCreate records whether Bluetooth
 * was already on. Each onResume then turns Bluetooth on, checks location and permissions, and
 * calls requestEncKey. A successful key leads to one of three places: default organization
 * settings and the home screen, a token refresh through refreshToken, or the login screen. Both
 * network requests report back through the shared handler by message type. The permissionRequested
 * flag keeps the permission prompt and the key request from running twice. Several exit paths turn
 * Bluetooth off again when it was off at start.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AesCipher;
import unnamed.BluetoothScanner;
import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.OrgPrefs;
import unnamed.SettingPrefs;
import unnamed.UserPrefs;

/**
 * Exit paths that end the app during startup read SettingPrefs.isLastBluetoothOn, which onCreate
 * sets. When it is false they call disableBluetooth before finish, so Bluetooth is left as it was
 * found.
 */
public class IntroActivity extends BaseFragmentActivity {

    // 권한 요청 결과를 이미 처리했는지 여부
    private boolean permissionRequested;

    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so results from
     * prompts started with any other code are ignored here.
     */
    private final int requestCode = 1818;
    private RelativeLayout splashLayout;
    private LinearLayout permissionIntroLayout;
    private Button permissionButton;

    /**
     * Created once in onCreate and shared by requestEncKey and refreshToken, together with
     * introRetryPolicy.
     */
    protected RequestQueue introRequestQueue;
    protected RetryPolicy introRetryPolicy;
    /**
     * 10 * 1000 = 10,000 ms. It is the first argument of introRetryPolicy, which both network
     * requests below share.
     */
    protected final int introTimeoutMs =     10 * 1000;
    /**
     * Set to this in onCreate. Dialogs, toasts and the handler use it.
     */
    private Context context;

    /**
     * hasAllPermissions only returns true when every one of these four is granted. The same array
     * is passed to the system prompt.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        context=this;
        lockDrawer();

        introRequestQueue = Volley.newRequestQueue(context);
        // Gives a 10,000 ms timeout, 0 automatic retries and a backoff of 1.0. A slow or failed
        // request therefore ends after one attempt, and the handler's case 4 retry dialog handles
        // the recovery.
        introRetryPolicy = new DefaultRetryPolicy(introTimeoutMs, 0, 1.0F);

        splashLayout = (RelativeLayout) findViewById(R.id.splash_intro_rl);
        permissionIntroLayout = (LinearLayout) findViewById(R.id.runtime_permission_introduce_ll);
        permissionButton = (Button) findViewById(R.id.runtime_permission_introduce_btn);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRuntimePermissions();
            }
        });

        // Runs before onResume has a chance to turn Bluetooth on, so the saved value reflects the
        // user's own setting rather than the app's.
        if(BluetoothScanner.getInstance().isBluetoothOn()) {
            SettingPrefs.getInstance(this).setLastBluetoothOn(true);
        } else {
            SettingPrefs.getInstance(this).setLastBluetoothOn(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // ensureBluetoothOn returns false only when Bluetooth was off and enableBluetooth failed.
        // The app then shows a non-cancelable dialog whose single button closes it.
        if (ensureBluetoothOn()) {
            // Below Android 6.0 the permissions are granted at install time and there is no
            // runtime check, so the location and permission step is skipped.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkLocationAndPermissions();
            } else {
                startKeyRequest();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dialog_tag));
            builder.setMessage(getString(R.string.bluetooth_init_failed));
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            // No dialog is shown once the activity is finishing.
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Ignores results for prompts this screen did not start with its own request code.
        if (requestCode != this.requestCode) {
            return;
        }
        // An interrupted prompt gives empty arrays: nothing was decided, so the button can ask again.
        if (grantResults.length == 0) {
            return;
        }

        // Only the first result is handled. requestRuntimePermissions checks the same flag, so the
        // permission button does nothing after that.
        if (!permissionRequested) {
            permissionRequested = true;

            // A single denial ends startup. For example, results {GRANTED, DENIED, GRANTED,
            // GRANTED} stop at i = 1: a toast appears, Bluetooth is restored if needed, and the
            // activity finishes without calling startKeyRequest.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.reject_permission_error),
                            Toast.LENGTH_LONG).show();
                    if(!SettingPrefs.getInstance(context).isLastBluetoothOn()) {
                        BluetoothScanner.getInstance().disableBluetooth();
                    }
                    finish();
                    return;
                }
            }

            // All granted, so the key is requested here. The onResume that follows the prompt sees
            // permissionRequested set and skips its own startKeyRequest.
            startKeyRequest();
        }
    }

    /**
     * Counts granted permissions and compares the count with the array length. With 3 of 4
     * granted, results is 3 and the method returns false, which brings up the permission intro
     * layout.
     */
    private boolean hasAllPermissions() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int results = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                ++results;
            }
        }


        return results == permissions.length;
    }

    /**
     * The single entry point to the key fetch, used by both the pre-6.0 path and the permission
     * paths.
     */
    private void startKeyRequest() {
        requestEncKey();
    }

    /**
     * The answer arrives asynchronously in onRequestPermissionsResult. Once that result has been
     * handled, the button no longer prompts.
     */
    private void requestRuntimePermissions() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (permissionRequested) {
            return;
        }

        requestPermissions(permissions, requestCode);
    }

    /**
     * Runs on every resume from Android 6.0 up, and again from the location dialog's retry button.
     * It blocks startup only while the location check fails, and otherwise either starts the key
     * request or shows the permission intro.
     */
    private void checkLocationAndPermissions() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The location dialog appears only when both providers are off on a device that qualifies.
        // For example, on API 28 with GPS off but network location on, the check passes and the
        // code moves on to the permission check.
        if ((CommonUtils.isUnsupportedDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // 지원하지 않는 모델 이거나 안드로이드 8이상에서 로케이션 기능이 없는경우.
            showLocationOffDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any permission is missing, the splash is hidden and the intro layout is shown.
            // Its button calls requestRuntimePermissions.
            if (hasAllPermissions()) {
                // After a granted prompt onRequestPermissionsResult has already asked for the key,
                // and the resume that follows it must not ask again.
                if (!permissionRequested) {
                    startKeyRequest();
                }
            }else {
                // 권한 안내 화면을 보여 권한을 다시 요청하도록 함
                splashLayout.setVisibility(View.GONE);
                permissionIntroLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Retry reruns checkLocationAndPermissions directly. The settings button relies on onResume to
     * rerun it when the user comes back.
     */
    private void showLocationOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(getString(R.string.turnoff_gps_feature));
        // Not cancelable, so the user has to choose retry, settings or close.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.retry_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkLocationAndPermissions();
                    }
                });
        builder.setNeutralButton(getString(R.string.pref_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Show location settings when the user acknowledges the alert dialog
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        // Close ends the app, first turning Bluetooth off if it was off when onCreate ran.
        builder.setNegativeButton(getString(R.string.close_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!SettingPrefs.getInstance(context).isLastBluetoothOn()) {
                            BluetoothScanner.getInstance().disableBluetooth();
                        }
                        finish();
                    }
                });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Returns true at once if Bluetooth is already on. Otherwise it returns whatever
     * enableBluetooth reports.
     */
    private boolean ensureBluetoothOn() {
        if (!BluetoothScanner.getInstance().isBluetoothOn()) {
            return BluetoothScanner.getInstance().enableBluetooth();
        }

        return true;
    }

    /**
     * A stored login counts only when the name, token and student number are all non-empty. If any
     * one is empty, startup goes to LoginActivity instead of refreshing the token.
     */
    private boolean hasStoredLogin() {
        UserPrefs store = UserPrefs.getInstance(this);
        String studentName = store.getStudentName();
        String token = store.getToken();
        String userNumber = store.getStudentNumber();


        return !TextUtils.isEmpty(studentName) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(userNumber);
    }

    /**
     * The server's result code is reused as the handler message type. 0 shows the message code, 1
     * continues, 2 shows an error and closes, 4 shows the retry dialog, and anything else closes.
     * An empty response closes the app. A JSON parse failure shows the retry dialog, as a network
     * failure does.
     */
    private synchronized void requestEncKey() {
        // Posts with an empty parameter map to a fixed endpoint that does not depend on the stored
        // organization URL, so it works before any organization is saved.
        StringRequest request = new StringRequest(Request.Method.POST, "https://portal.example/app/api/app/common/getEncKey.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        // optInt gives 0 when "result" is missing or not a number. A response of
                        // {} therefore goes to case 0 with an empty message code, and handler case
                        // 0 then shows no toast.
                        final int result = object.optInt("result");
                        String enckey = object.optString("value");
                        switch (result) {
                            case 0:
                                handler.sendMessage(Message.obtain(handler, result, object.optString("result_msg_cd")));
                                break;
                            case 1:
                                // The key is set before any navigation, so the next screens start
                                // with it in place.
                                AesCipher.setKey(enckey);
                                OrgPrefs info = OrgPrefs.getInstance(IntroActivity.this);
                                String orgCode = info.getOrgCode();
                                String orgName = info.getOrgName();
                                String orgUrl = info.getOrgUrl();
                                // If any of the code, name or URL is empty, the organization prefs
                                // are cleared and replaced with fixed defaults. The app then goes
                                // straight to HomeActivity, with no login check and no token
                                // refresh.
                                if (TextUtils.isEmpty(orgCode) || TextUtils.isEmpty(orgName) || TextUtils.isEmpty(orgUrl)) {
                                    info.clear();

                                    info.setOrgCode("TS");
                                    info.setOrgName("예시기관");
                                    info.setOrgEName("TS");
                                    info.setOrgUrl("https://portal.example/app");
                                    info.setHomeUrl("https://portal.example/app");

                                    info.setKakaoContactsUrl("http://pf.kakao.com/_example");

                                    Intent intent = new Intent(getAppContext(), HomeActivity.class);
                                    // If a HomeActivity is already in the task, the activities
                                    // above it are cleared and that instance is reused instead of
                                    // stacking a new one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // With an organization already stored, a complete saved login
                                    // leads to refreshToken, and anything less leads to the login
                                    // screen.
                                    if(hasStoredLogin()) {
                                        refreshToken(getAppContext());
                                    } else {
                                        Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                                break;
                            default:
                                // Any other result code becomes the message type, with "error" as
                                // obj. For example, result 2 shows the mapped error and closes,
                                // result 4 shows the retry dialog, and result 3 just closes.
                                handler.sendMessage(Message.obtain(handler, result, "error"));
                                break;
                        }

                    } else {
                        // An empty body ends the app after a toast. refreshToken handles an empty
                        // body differently, by showing the retry dialog.
                        Toast.makeText(getAppContext(), getAppContext().getString(R.string.no_data), Toast.LENGTH_LONG).show();
                        if(!SettingPrefs.getInstance(context).isLastBluetoothOn()) {
                            BluetoothScanner.getInstance().disableBluetooth();
                        }
                        finish();
                    }
                } catch (JSONException e) {
                    Logger.log("failed to receive enc key : " + e.getMessage());
                    // After a 1000 ms delay, message 4 opens the retry dialog. Network errors
                    // below take the same path.
                    handler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessageDelayed(4, 1000);
            }
        }) {
            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                return params;
            }
        };

        // Applies the shared 10,000 ms, no-retry policy before the request is queued.
        request.setRetryPolicy(introRetryPolicy);
        introRequestQueue.add(request);
    }

    /**
     * Posts the stored token and the language code to the stored organization URL plus a fixed
     * path. On result 1 it saves the returned profile fields, and handler case 1 then opens
     * HomeActivity.
     */
    private synchronized void refreshToken(final Context context) {
        String mOrgUrl = OrgPrefs.getInstance(context).getOrgUrl();
        StringRequest request = new StringRequest(Request.Method.POST, mOrgUrl+"/api/app/common/refreshToken.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if(!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        final int result = object.optInt("result");
                        JSONObject value = object.optJSONObject("value");
                        switch (result) {
                            case 0:
                                handler.sendMessage(Message.obtain(handler, result, object.optString("result_msg_cd")));
                                break;
                            case 1:
                                String token = value.optString("token");
                                String studentName = value.optString("user_nm");
                                String userDeptCd = value.optString("dept_cd");
                                String userDeptNm = value.optString("dept_nm");
                                String userImageBitmap = value.optString("account_photo");

                                UserPrefs store = UserPrefs.getInstance(context);
                                store.setToken(token);
                                store.setStudentName(studentName);
                                store.setUserDeptCd(userDeptCd);
                                store.setUserDeptNm(userDeptNm);
                                store.setUserBitmapBase64(userImageBitmap);

                                // After a 1000 ms delay, message 1 reaches handler case 1, which
                                // opens HomeActivity and finishes this screen.
                                handler.sendEmptyMessageDelayed(result, 1000);
                                break;
                            default:
                                handler.sendMessage(Message.obtain(handler, result, "error"));
                                break;
                        }

                    } else {
                        // An empty body shows the retry dialog here, whereas requestEncKey closes
                        // the app on an empty body.
                        handler.sendEmptyMessageDelayed(4, 1000);
                    }
                } catch (JSONException e) {
                    Logger.log("failed to refresh token : " + e.getMessage());
                    handler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessageDelayed(4, 1000);
            }
        }) {
            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                UserPrefs store = UserPrefs.getInstance(context);
                // Volley calls getParams when it builds the request body, so the token sent is
                // whatever UserPrefs holds at that moment.
                params.put("token", store.getToken());
                params.put("locale",CommonUtils.getLanguageCode(getAppContext()));


                return params;
            }
        };

        request.setRetryPolicy(introRetryPolicy);
        introRequestQueue.add(request);
    }

    /**
     * Created with no looper argument during field initialization, so it binds to the main
     * thread's looper. Every network outcome is therefore handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Shows the mapped message for a non-empty code. Only the invalid-token code
                // clears the saved login and opens LoginActivity. For other codes the screen stays
                // as it is.
                case 0:
                    String mStr = (String ) msg.obj;
                    if(!TextUtils.isEmpty(mStr)){
                        Toast.makeText(context, CommonUtils.getErrorMessage(mStr, context), Toast.LENGTH_LONG).show();
                        if(mStr.equalsIgnoreCase("error.api.tokeninvalid")){

                            UserPrefs store = UserPrefs.getInstance(context);
                            store.clear();

                            Intent go_intent = new Intent(context, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK clears the current task, which
                            // removes this activity without a call to finish.
                            go_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(go_intent);

                        }
                    }

                    break;
                // Reached after a successful token refresh.
                case 1:

                    Intent intent = new Intent(IntroActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                // Reached when the server returns result 2. The mapped error is shown, then
                // Bluetooth is restored if needed and the app closes.
                case 2:
                    String result = (String ) msg.obj;
                    if(!TextUtils.isEmpty(result)){
                        Toast.makeText(context, CommonUtils.getErrorMessage(result, context), Toast.LENGTH_LONG).show();
                    }
                    if(!SettingPrefs.getInstance(context).isLastBluetoothOn()) {
                        BluetoothScanner.getInstance().disableBluetooth();
                    }
                    finish();
                    break;

                // Reached on network errors, JSON parse failures and server result 4. An empty
                // refreshToken response also ends up here.
                case 4:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.dialog_tag));
                    builder.setMessage(getString(R.string.error_cont_ignore));
                    // Retry fetches the key again, which then refreshes the token, so whichever
                    // request failed is reissued.
                    builder.setNeutralButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestEncKey();
                        }
                    });

                    builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!SettingPrefs.getInstance(context).isLastBluetoothOn()) {
                                BluetoothScanner.getInstance().disableBluetooth();
                            }
                            finish();
                        }
                    });

                    // If the activity is already finishing, no dialog is shown and finish is
                    // called instead.
                    if (!isFinishing()) {
                        builder.show();
                    } else {
                        finish();
                    }
                    break;
                // Any other message type closes the app, with Bluetooth restored first if it was
                // off at start.
                default:
                    if(!SettingPrefs.getInstance(context).isLastBluetoothOn()) {
                        BluetoothScanner.getInstance().disableBluetooth();
                    }
                    finish();
                    break;
            }
        }
    };

}
