/*
 * Signs a student in. The login button passes both fields through removeSlashesAndSpaces and stops
 * with an alert if either is empty. Otherwise it posts the id and password, each encrypted by
 * AesCipher, to login.do together with the Android ID and language code. A result of 1 with a
 * value object stores the account fields in UserPrefs, starts RegistrationIntentService and
 * replaces this screen with HomeActivity. A result of 0 shows the server's message or a generic
 * login failure, and the join button opens JoinStudActivity on top of this screen.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.HomeActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.JoinStudActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Gcm.RegistrationIntentService;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Student login screen. It posts the AES-encrypted id and password with the device id to
 * login.do, stores the returned account in UserPrefs, registers for push and opens Home. The join
 * button opens the registration screen.
 */
public class StudentLoginFragment extends BaseNetworkFragment {

    private EditText idInput;
    private EditText pwInput;
    private Button loginBtn;
    private Button joinBtn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not applied by
        // this call.
        View view = inflater.inflate(R.layout.student_login_fragment, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        idInput = (EditText) view.findViewById(R.id.student_login_id_et);
        pwInput = (EditText) view.findViewById(R.id.student_login_pw_et);
        loginBtn = (Button) view.findViewById(R.id.student_login_btn);
        joinBtn = (Button) view.findViewById(R.id.student_login_join_btn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen stays underneath; registration returns to it when done.
                Intent intent = new Intent(getContext(), JoinStudActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Checks that both fields are filled, then sends the login request.
     */
    private void attemptLogin() {
        // Emptiness is checked on the value returned by removeSlashesAndSpaces, not on the raw
        // field, and that same value is what gets encrypted and sent.
        String userId = CommonUtils.removeSlashesAndSpaces(idInput.getText().toString());
        String password = CommonUtils.removeSlashesAndSpaces(pwInput.getText().toString());

        // The id is checked first, so when both fields are empty only the id warning shows and
        // focus goes to the id field.
        if (TextUtils.isEmpty(userId)) {
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.login_warn_no_id_msg), false);
            idInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.login_warn_no_pw_msg), false);
            pwInput.requestFocus();
            return;
        }

        requestLogin(userId, password);
    }

    /**
     * Posts login.do. On result 1 the account is stored and Home opens; on result 0 the server's
     * code is shown as a message.
     */
    private void requestLogin(final String userId, final String password) {
        // Each listener path closes this dialog: the success listener after its switch or catch,
        // and the error listener before it opens its own dialog.
        showProgressDialog(getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String orgUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
        // The base URL is read for this request only, so the organisation chosen before login
        // decides which server receives the credentials.
        StringRequest request = new StringRequest(Request.Method.POST, orgUrl + "/api/app/common/login.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing or non-numeric result reads as 0 and shows the failure
                            // alert.
                            int result = jsonObject.optInt("result");
                            switch (result) {
                                //request failed
                                case 0:
                                    String errCd = jsonObject.optString("result_msg_cd");
                                    String errMsg = CommonUtils.getErrorMessage(errCd, getContext());
                                    // An empty message from getErrorMessage falls back to the
                                    // generic login_failed_msg.
                                    if (TextUtils.isEmpty(errMsg)) {
                                        errMsg = getString(R.string.login_failed_msg);
                                    }
                                    showAlertDialog(getString(R.string.dialog_tag), errMsg, false);
                                    break;
                                //request succeed
                                case 1:
                                    JSONObject value = jsonObject.optJSONObject("value");
                                    if (value != null) {
                                        // saveAccount runs before onLoggedIn, so the token and
                                        // account are stored before the push registration starts
                                        // and Home opens.
                                        saveAccount(value);
                                        onLoggedIn();
                                    } else {
                                        // A success without a value object stores nothing and
                                        // stays on this screen.
                                        Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                // Any other result leaves the screen as it is, apart from closing
                                // the dialog.
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to login : " + e.getMessage());
                            // A reply that is not valid JSON is reported with the same
                            // network_error text as a connection failure.
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Closed before the failure dialog is built, so only that dialog remains;
                        // its OK button has no listener and simply dismisses it.
                        dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.failed))
                                .setMessage(getString(R.string.network_error))
                                .setPositiveButton(getString(R.string.ok), null);
                        builder.show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so encryption and the
                // Android ID lookup happen then rather than in the click handler.
                Map<String, String> params = new HashMap<>();

                // Each field starts as empty text and keeps it if AesCipher throws; every
                // exception type is only logged, so the request is still sent.
                String encryptedUserId = "";
                String encryptedPassword = "";
                try {
                    encryptedUserId = AesCipher.encrypt(userId);
                    encryptedPassword = AesCipher.encrypt(password);
                } catch (UnsupportedEncodingException e) {
                    Logger.log("enc exception : " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    Logger.log("enc exception : " + e.getMessage());
                } catch (NoSuchPaddingException e) {
                    Logger.log("enc exception : " + e.getMessage());
                } catch (InvalidKeyException e) {
                    Logger.log("enc exception : " + e.getMessage());
                } catch (InvalidAlgorithmParameterException e) {
                    Logger.log("enc exception : " + e.getMessage());
                } catch (IllegalBlockSizeException e) {
                    Logger.log("enc exception : " + e.getMessage());
                } catch (BadPaddingException e) {
                    Logger.log("enc exception : " + e.getMessage());
                }

                params.put("account_id", encryptedUserId);
                params.put("account_pwd", encryptedPassword);
                // maddr carries the Android ID, which the server binds the account to.
                params.put("maddr", SettingPrefs.getInstance(getContext()).getAndroidId());
                params.put("locale", CommonUtils.getLanguageCode(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Stores the logged-in account from login.do's value.
     */
    private void saveAccount(JSONObject value) {
        UserPrefs userPrefs = UserPrefs.getInstance(getContext());
        // Each key is read through optText, so a missing key or a JSON null is stored as empty
        // text rather than "null".
        userPrefs.setToken(optText(value, "token"));
        userPrefs.setUserId(optText(value, "user_id"));
        userPrefs.setStudentNumber(optText(value, "user_no"));
        userPrefs.setStudentName(optText(value, "user_nm"));
        userPrefs.setUserDeptCd(optText(value, "dept_cd"));
        userPrefs.setUserDeptNm(optText(value, "dept_nm"));
        userPrefs.setUserBitmapBase64(optText(value, "account_photo"));
        userPrefs.setLectureNo(optText(value, "lecture_no"));
    }

    /**
     * optString turns a JSON null into the text "null", so a null is read as empty here.
     */
    private static String optText(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    /**
     * Sends the push id now that a user token exists, then replaces the login screen with Home.
     */
    private void onLoggedIn() {
        getActivity().startService(new Intent(getContext(), RegistrationIntentService.class));

        Intent intent = new Intent(getContext(), HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a Home already in the task: it removes the activities
        // above Home and delivers this intent to it instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing the host activity takes the login screen off the back stack, so Back from Home
        // does not return here.
        getActivity().finish();
    }
}
