/*
 * Lets a signed-in user change their password. onCreateView binds three input fields, and
 * confirmPasswordChange checks them in a fixed order, stopping at the first failure with an alert,
 * then asks for confirmation. requestPasswordChange then posts the stored token and both
 * passwords, each passed through CommonUtils.removeSlashesAndSpaces and AesCipher.encrypt, to the
 * organization's accountUpdate endpoint. A result of 1 clears UserPrefs and restarts at
 * LoginActivity in a fresh task. A result of 0 either sends the user back to login for a token or
 * phone error or shows the mapped error message.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.LoginActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;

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

public class ChangePasswordFragment extends BaseNetworkFragment {
    /**
     * The three fields are assigned in bindViews and stay null until onCreateView has run, so
     * confirmPasswordChange must not be called before the view exists.
     */
    private EditText prevPassword;
    private EditText newPassword;
    private EditText checkNewPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's root parameters are not resolved against container, and
        // the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.change_info_fragment, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view){
        prevPassword =  (EditText) view.findViewById(R.id.change_prev_password_et);
        newPassword = (EditText) view.findViewById(R.id.change_new_password_et);
        checkNewPassword = (EditText) view.findViewById(R.id.change_check_new_password_et);
    }

    /**
     * Checks run in this order, and only the first problem is reported: current password empty,
     * new password empty, new password too weak, confirmation empty, confirmation differs, new
     * password equal to current.
     */
    public void confirmPasswordChange(){
        final String prevPw = prevPassword.getText().toString();
        final String newPw = newPassword.getText().toString();
        String checkPw = checkNewPassword.getText().toString();

        if(TextUtils.isEmpty(prevPw)){
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.change_prev_pw_is_empty_alert), false);
            return;
        }
        if(TextUtils.isEmpty(newPw)) {
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.change_new_pw_is_empty_alert), false);
            return;
        }

        // 9+ chars with a letter, a digit and a symbol, or 10+ chars with a letter and a digit
        final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)(?=.*[`~!@#\\$%\\^\\&\\*\\(\\)\\?\\-\\=\\\\\\|\\+\\_\\;\\:\\,\\.\\<\\>\\/\\?\\[\\]\\{\\}\\']).{9,100}$";
        final String PASSWORD_PATTERN2 = "^(?=.*[A-Za-z])(?=.*\\d).{10,100}$";
        // A new password passes if either pattern matches. For example, "abcdefg1!" has 9
        // characters including a symbol and passes the first pattern. "abcdefgh12" has 10
        // characters and no symbol, so it passes the second. "abcdef1!" has only 8 characters and
        // fails both, so both new-password fields are cleared and focus returns to the
        // new-password field.
        if(!CommonUtils.matchesRegex(newPw, PASSWORD_PATTERN) && !CommonUtils.matchesRegex(newPw, PASSWORD_PATTERN2)) {
            checkNewPassword.setText("");
            newPassword.setText("");
            newPassword.requestFocus();

            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.join_member_warn_pw_reg_ex_unable), false);
            return;
        }
        if(TextUtils.isEmpty(checkPw)) {
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.change_check_new_pw_is_empty_alert), false);
            return;
        }
        // The confirmation must match exactly. The comparison with the current password below
        // ignores case, so "Abcd123456" counts as the same as "abcd123456" there.
        if(!newPw.equals(checkPw)) {
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.change_not_same_pw_alert), false);
            return;
        }
        // Only this check and the strength check clear the fields; the other alerts leave the
        // input as typed.
        if(newPw.equalsIgnoreCase(prevPw)) {
            checkNewPassword.setText("");
            newPassword.setText("");
            newPassword.requestFocus();
            showAlertDialog(getString(R.string.dialog_tag), getString(R.string.change_same_pw_alert), false);
            return;
        }

        // Nothing is sent until OK is tapped. The final prevPw and newPw captured above are what
        // gets sent, even if the fields are edited while the dialog is open. Cancel has a null
        // listener, so it only dismisses the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(getString(R.string.dialog_tag));
        alertBuilder.setMessage(getString(R.string.change_info_confirm_msg));
        alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPasswordChange(prevPw, newPw);
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.cancel_btn), null);
        alertBuilder.show();
    }

    private void requestPasswordChange(final String prevPw, final String newPw){
        // The progress dialog opens before the request is queued. Every path through onResponse
        // and onErrorResponse dismisses it.
        showProgressDialog(getString(R.string.system_in_progress), getString(R.string.system_in_request)+"\n"+getString(R.string.waiting));
        OrgPrefs prefs = OrgPrefs.getInstance(getContext());
        String url = prefs.getOrgUrl() + "/api/app/common/accountUpdate.do";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt yields 0 when "result" is missing or not numeric, so such a response
                    // takes the failure branch. Any value other than 0 or 1 matches no case, and
                    // only the finally block runs.
                    int result = json.optInt("result");
                    switch (result){
                        // success
                        case 1:
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                            // The dialog cannot be cancelled, so OK is the only way out, and it
                            // always ends the session.
                            alertBuilder.setCancelable(false);
                            alertBuilder.setTitle(ChangePasswordFragment.this.getString(R.string.dialog_tag));
                            alertBuilder.setMessage(ChangePasswordFragment.this.getString(R.string.change_info_success_msg));
                            alertBuilder.setPositiveButton(ChangePasswordFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored user data is cleared before LoginActivity starts.
                                    // NEW_TASK together with CLEAR_TASK drops the existing
                                    // activities, so Back cannot return to this screen.
                                    UserPrefs.getInstance(getContext()).clear();
                                    Intent intent = new Intent(getContext(), LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ChangePasswordFragment.this.startActivity(intent);
                                    getActivity().finish();
                                }
                            });
                            alertBuilder.show();
                            break;
                        // failure
                        case 0:
                            String cd = json.optString("result_msg_cd");
                            // These two codes, compared ignoring case, both call redirectToLogin.
                            // Every other code is turned into a message by
                            // CommonUtils.getErrorMessage; when result_msg_cd is absent, optString
                            // yields an empty string.
                            if("error.api.tokeninvalid".equalsIgnoreCase(cd) || "error.api.incorrect_phone".equalsIgnoreCase(cd)){
                                redirectToLogin();
                            }else {
                                String msg = CommonUtils.getErrorMessage(cd, getContext());
                                showAlertDialog(ChangePasswordFragment.this.getString(R.string.dialog_tag), msg, false);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed response is reported as a network error; the finally block still
                    // dismisses the progress dialog.
                    Logger.log("failed to save user setting : " + e.getMessage());
                    Toast.makeText(getContext(), ChangePasswordFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }finally {
                    dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), ChangePasswordFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                dismissProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String,String> map = new HashMap<String,String>();
                String token = UserPrefs.getInstance(ChangePasswordFragment.this.getContext()).getToken();
                map.put("token", token);

                // Both passwords go through the same trimming and the same encryption, so the old
                // and new values reach the server transformed alike.
                String trimmed = CommonUtils.removeSlashesAndSpaces(newPw);
                String prevTrimmed = CommonUtils.removeSlashesAndSpaces(prevPw);
                String encrypted = "", prevEncrypted = "";
                try {
                    encrypted = AesCipher.encrypt(trimmed);
                    prevEncrypted = AesCipher.encrypt(prevTrimmed);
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
                map.put("change_password", encrypted);
                map.put("original_password", prevEncrypted);
                return map;
            }
        };
        // retryPolicy and requestQueue are not declared here and come from BaseNetworkFragment.
        // The request runs only once it is added to the queue.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }
}
