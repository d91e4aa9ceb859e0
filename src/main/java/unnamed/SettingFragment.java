/*
 * Settings screen with a terms checkbox, a button that wipes all app data and restarts at the
 * intro screen, a link to push settings, and a phone initialization request to the organization
 * server. The phone request passes three input checks, then a confirmation dialog, then a progress
 * dialog and a Volley POST. That POST carries the encrypted id and password, the Android id and
 * the locale. The response or error handler then closes the progress dialog and shows a toast or
 * an alert. The steps share the progressDialog field and the terms flag in SettingPrefs, and the
 * network calls use the inherited requestQueue and retryPolicy.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.PushSettingActivity;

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

public class SettingFragment extends BaseNetworkFragment {

    /**
     * These are read again inside getParams, so the values sent are the field contents at the
     * moment Volley builds the body.
     */
    private EditText studentIdField, studentPwField;
    private Button changePhoneButton, clearAllButton, pushSettingButton;
    private ImageView agreementImage;

    /**
     * Created in the confirm handler of showPhoneInitDialog; it stays null until then, which
     * hideProgressDialog checks.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes from the XML are not applied.
        View view = inflater.inflate(R.layout.setting_fragment, null);

        initViews(view);

        return view;
    }

    // initialize views
    private void initViews(View view) {
        studentIdField = (EditText) view.findViewById(R.id.setting_student_id_field_et);
        studentPwField = (EditText) view.findViewById(R.id.setting_student_pw_field_et);
        changePhoneButton = (Button) view.findViewById(R.id.setting_change_phonenumber_btn);
        clearAllButton = (Button) view.findViewById(R.id.setting_clear_all_btn);
        pushSettingButton = (Button) view.findViewById(R.id.setting_push_setting_btn);
        agreementImage = (ImageView) view.findViewById(R.id.setting_agreement_iv);

        // terms are treated as agreed by default here
        SettingPrefs.getInstance(getContext()).setTermsAgreed(true);
        // Each tap flips the stored flag and sets the drawable that matches the new value.
        agreementImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SettingPrefs.getInstance(getContext()).isTermsAgreed()) {
                    agreementImage.setImageResource(android.R.drawable.checkbox_off_background);
                    SettingPrefs.getInstance(getContext()).setTermsAgreed(false);
                } else {
                    agreementImage.setImageResource(android.R.drawable.checkbox_on_background);
                    SettingPrefs.getInstance(getContext()).setTermsAgreed(true);
                }
            }
        });
        // The data wipe only happens after a confirmation dialog; the negative button has no
        // listener and just closes it.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getString(R.string.dialog_tag))
                        .setMessage(getString(R.string.check_all_data_lost))
                        .setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // clear App data
                                CommonUtils.clearAppData(getContext());

                                // to the earliest activity
                                Intent intent = new Intent(getContext(), IntroActivity.class);
                                // CLEAR_TASK with NEW_TASK removes every activity in the task, so
                                // Back cannot return to screens that used the wiped data; finish()
                                // below also ends the host activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.close), null)
                        .show();
            }
        });
        pushSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), PushSettingActivity.class);
                startActivity(intent);
            }
        });
        // The checks run in order (terms, then id, then password), and the first failure shows its
        // toast and stops, so one tap shows at most one warning.
        changePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check agree status
                if (!SettingPrefs.getInstance(getContext()).isTermsAgreed()) {
                    Toast.makeText(getContext(), getString(R.string.agree_warning), Toast.LENGTH_LONG).show();
                    return;
                }
                // check id
                if (TextUtils.isEmpty(studentIdField.getText().toString())) {
                    Toast.makeText(getContext(), getString(R.string.id_warning), Toast.LENGTH_LONG).show();
                    return;
                }
                // check password
                if (TextUtils.isEmpty(studentPwField.getText().toString())) {
                    Toast.makeText(getContext(), getString(R.string.pw_warning), Toast.LENGTH_LONG).show();
                    return;
                }

                showPhoneInitDialog();
            }
        });


    }
    /**
     * The dialog is not cancelable, so the user has to press confirm or cancel.
     */
    private void showPhoneInitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_tag))
                .setMessage(getString(R.string.change_phonenumber_confirm))
                .setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Shown before the request is queued and made non-cancelable, so only
                        // hideProgressDialog removes it.
                        progressDialog = ProgressDialog.show(getContext(), getString(R.string.authentication),
                                getString(R.string.phone_init) + "\n" + getString(R.string.waiting));
                        progressDialog.setCancelable(false);

                        // request phone initialization
                        String targetUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
                        // The path is appended to the stored organization URL unchanged, so that
                        // URL is expected to have no trailing slash.
                        targetUrl += "/api/app/common/phoneInit.do";

                        requestPhoneInit(targetUrl);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_btn), null);

        // Skips showing the dialog while the host activity is closing, because a dialog cannot
        // attach to a window that is going away.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }
    /**
     * Every outcome (result code, parse error or network error) ends in hideProgressDialog.
     */
    private void requestPhoneInit(String targetUrl) {

        // The POST is form-encoded from getParams; the listeners below run on the main thread.
        StringRequest authRequest = new StringRequest(Request.Method.POST, targetUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject res = new JSONObject(response);
                    // optInt returns 0 when "result" is absent, so such a reply takes case 0 and
                    // looks up a message for whatever "result_msg_cd" optString returns.
                    int resultCode = res.optInt("result");

                    // 0 shows the server's message code as text through CommonUtils, 1 shows a
                    // confirmation dialog, and any other code only closes the progress dialog.
                    switch (resultCode) {
                        case 0:
                            String msgCode = res.optString("result_msg_cd");
                            String message = CommonUtils.getErrorMessage(msgCode, getContext());

                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            break;

                        case 1: // success
                            String msg1 = getString(R.string.change_phonenumber_sent);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle(getString(R.string.dialog_tag))
                                    .setMessage(msg1)
                                    .setPositiveButton(getString(R.string.confirm_btn), null)
                                    .setCancelable(false)
                            ;

                            // The same finishing-activity guard, since the reply can arrive after
                            // the user has left the screen.
                            if (!getActivity().isFinishing()) {
                                dialog.show();
                            }
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A body that is not JSON is reported with the same network-error text as a
                    // failed connection.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.failed))
                            .setMessage(getString(R.string.network_error))
                            .setPositiveButton(getString(R.string.ok), null);

                    if (!getActivity().isFinishing()) {
                        dialog.show();
                    }
                } finally {
                    // Placed in finally so the progress dialog closes whichever branch ran,
                    // including a parse failure.
                    hideProgressDialog();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Closed before the error alert so the two dialogs never stack.
                hideProgressDialog();

                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.failed))
                        .setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), null);

                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        }) {
            // Volley calls this when it writes the request body, so the fields and the Android id
            // are read at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String maddr = SettingPrefs.getInstance(SettingFragment.this.getContext()).getAndroidId();
                // Trimmed first, then slashes and spaces are stripped by CommonUtils, and the
                // result is encrypted.
                String studentId = CommonUtils.removeSlashesAndSpaces(studentIdField.getText().toString().trim());
                String studentPw = CommonUtils.removeSlashesAndSpaces(studentPwField.getText().toString().trim());
                // Each value holds cipher text only if its encrypt call returned; a thrown
                // exception is logged and the request is still sent with what was set.
                String encId = "", encPw = "";

                try {
                    encId = AesCipher.encrypt(studentId);
                    encPw = AesCipher.encrypt(studentPw);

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

                params.put("id", encId);
                params.put("pwd", encPw);
                // The device identifier comes from Settings.Secure through SettingPrefs.
                params.put("maddr", maddr);
                params.put("locale", CommonUtils.getLanguageCode(SettingFragment.this.getContext()));

                // keep the password out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                // The key is removed from the copy, not from params, so pwd still goes in the
                // request body while the log omits it.
                loggedParams.remove("pwd");
                Logger.log("\ud3f0\ubcc0\uacbd \uc2e0\uccad \ud30c\ub78c : " + loggedParams.toString());

                return params;
            }

            // Returns the default headers unchanged.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return super.getHeaders();
            }
        };
        // Uses the retry policy and queue inherited from BaseNetworkFragment.
        authRequest.setRetryPolicy(retryPolicy);

        requestQueue.add(authRequest);
    }

    /**
     * The null check and the isShowing check let both listeners call this even if the dialog was
     * never created or is already closed.
     */
    private void hideProgressDialog() {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
