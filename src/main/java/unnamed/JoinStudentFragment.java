/*
 * Runs a student sign-up form: it gathers affiliation, name, contact, birth date, login ID,
 * password and an optional photo, checks the ID with the server, then posts the registration.
 * initViews wires the buttons. The photo and affiliation pickers return through onActivityResult
 * under request codes 1 and 2, which fill picturePath and selectedSosok. checkIdDuplicate sets
 * checkedId and idChecked, and any edit to the ID field clears idChecked again. The public
 * attemptJoin validates the fields in a fixed order and asks for confirmation before requestJoin
 * builds the POST from that shared state, using the inherited request queue, retry policy and
 * progress dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.LoginActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.SearchSosokActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Sosok.SosokListItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinStudentFragment extends BaseNetworkFragment {

    private EditText sosokInput;
    private EditText nameInput;
    private EditText contactsInput;
    private EditText idInput;
    private EditText pwInput;
    private EditText pwConfirmInput;
    private EditText birthInput;
    private Button checkIdButton;
    private Button selectPictureButton;
    private Button selectSosokButton;
    private Button birthSelectButton;
    private ImageView memberPictureView;

    /**
     * Filled only by the affiliation picker result (request code 2); requestJoin reads its code
     * for dept_cd.
     */
    private SosokListItem selectedSosok;

    /**
     * True only after a successful server check and until the ID text next changes; attemptJoin
     * refuses to submit while it is false.
     */
    private boolean idChecked = false;
    /**
     * The ID text captured when the server reported it available; it is cleared at the start of
     * each check response, so a failed or unparsable re-check leaves it empty.
     */
    private String checkedId = "";

    /**
     * Local file path of the chosen photo, or null when none is chosen or the preview was tapped
     * to clear it; requestJoin reads the image from this path.
     */
    private String picturePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.join_student_fragment, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        sosokInput = (EditText) rootView.findViewById(R.id.join_sosok_input_et);
        nameInput = (EditText) rootView.findViewById(R.id.join_name_input_et);
        contactsInput = (EditText) rootView.findViewById(R.id.join_contacts_input_et);
        idInput = (EditText) rootView.findViewById(R.id.join_id_input_et);
        pwInput = (EditText) rootView.findViewById(R.id.join_pw_input_et);
        birthInput = (EditText) rootView.findViewById(R.id.join_birth_input_et);
        pwConfirmInput = (EditText) rootView.findViewById(R.id.join_pw_confirm_input_et);
        checkIdButton = (Button) rootView.findViewById(R.id.join_check_duplicated_id_btn);
        selectPictureButton = (Button) rootView.findViewById(R.id.join_select_picture_btn);
        selectSosokButton = (Button) rootView.findViewById(R.id.join_select_sosok_btn);
        birthSelectButton = (Button) rootView.findViewById(R.id.join_birth_select_btn);
        memberPictureView = (ImageView) rootView.findViewById(R.id.join_member_picture_iv);

        // Tapping the preview removes the photo: both the shown image and the path are cleared, so
        // requestJoin then sends empty photo fields.
        memberPictureView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberPictureView.setImageBitmap(null);
                        picturePath = null;
                    }
                }
        );

        birthSelectButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The calendar holds the current time, so the date picker opens on today's
                        // date.
                        Calendar calendar = Calendar.getInstance(Locale.KOREA);
                        calendar.setTime(new Date());
                        DatePickerDialog.OnDateSetListener birthDateSetListener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                String sYear = String.valueOf(year);
                                String sMonth;
                                if ((month + 1) < 10) {
                                    sMonth = "0" + (month + 1);
                                } else {
                                    sMonth = String.valueOf((month + 1));
                                }

                                String sDay;
                                if (day < 10) {
                                    sDay = "0" + day;
                                } else {
                                    sDay = String.valueOf(day);
                                }

                                birthInput.setText(sYear + sMonth + sDay);
                            }

                        };

                        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), birthDateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                    }
                }
        );

        selectPictureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickPicture();
                    }
                }
        );

        checkIdButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An empty ID is rejected locally and no request is sent.
                        if (TextUtils.isEmpty(idInput.getText().toString())) {
                            showAlertDialog(getString(R.string.dialog_tag),
                                    getString(R.string.join_member_warn_no_id_msg), false);
                        } else {
                            // The server base URL comes from the organisation preferences;
                            // checkIdDuplicate appends the endpoint path to it.
                            String orgUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
                            checkIdDuplicate(orgUrl);
                        }

                    }
                }
        );

        selectSosokButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), SearchSosokActivity.class);
                        // Request code 2 is matched in onActivityResult to read the chosen
                        // affiliation.
                        startActivityForResult(intent, 2);
                    }
                }
        );

        idInput.addTextChangedListener(
                new TextWatcher() {
                    // All three callbacks clear idChecked, so any change to the ID, even one that
                    // restores the same text, forces a new availability check before attemptJoin
                    // will submit.
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        idChecked = false;
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        idChecked = false;
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        idChecked = false;
                    }
                }
        );

    }

    /**
     * Asks whether to abandon sign-up. On confirm it finishes the host activity and opens the
     * login screen with CLEAR_TOP and SINGLE_TOP, so an existing login activity in the task is
     * reused. Cancel only closes the dialog.
     */
    public void showDiscardDialog() {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(JoinStudentFragment.this.getContext());
        confirmDialogBuilder.setTitle(getString(R.string.dialog_tag));
        confirmDialogBuilder.setMessage(getString(R.string.join_member_discard_join_submit));
        confirmDialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Skipped when the activity is already finishing, so the login screen is not
                // started twice.
                if(!getActivity().isFinishing()) {
                    getActivity().finish();
                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(loginIntent);
                }
            }
        });
        confirmDialogBuilder.setNegativeButton(getString(R.string.cancel_btn), null);

        // The dialog is shown only while the fragment is attached, since the builder uses its
        // context.
        if(isAdded()) {
            confirmDialogBuilder.show();
        }
    }

    /**
     * Validates the form top to bottom and stops at the first problem with one alert: affiliation,
     * name, contact, birth date, ID check, password, password rule, confirmation, then match. Only
     * when all pass does it ask for confirmation, and requestJoin runs from the positive button
     * alone.
     */
    public void attemptJoin() {

        if (TextUtils.isEmpty(sosokInput.getText().toString())) {
            showAlertDialog(getString(R.string.dialog_tag),
                    getString(R.string.join_member_warn_no_sosok_msg), false);
        } else if (TextUtils.isEmpty(nameInput.getText().toString())) {
            showAlertDialog(getString(R.string.dialog_tag),
                    getString(R.string.join_member_warn_no_name_msg), false);
        } else if (TextUtils.isEmpty(contactsInput.getText().toString())) {
            showAlertDialog(getString(R.string.dialog_tag),
                    getString(R.string.join_member_warn_no_contacts_msg), false);
        } else if (TextUtils.isEmpty(birthInput.getText().toString())) {
            showAlertDialog(getString(R.string.dialog_tag),
                    getString(R.string.join_member_warn_no_birthday_msg), false);
        } else if (!idChecked || TextUtils.isEmpty(checkedId)) {
            showAlertDialog(getString(R.string.dialog_tag),
                    getString(R.string.join_member_warn_no_check_id_msg), false);
        } else {
            if (TextUtils.isEmpty(checkedId)) {
                showAlertDialog(getString(R.string.dialog_tag),
                        getString(R.string.join_member_warn_no_check_id_msg), false);
            } else if (TextUtils.isEmpty(pwInput.getText().toString())) {
                showAlertDialog(getString(R.string.dialog_tag),
                        getString(R.string.join_member_warn_no_pw_msg), false);
            } else if (!(CommonUtils.matchesRegex(pwInput.getText().toString(), "^(?=.*[A-Za-z])(?=.*\\d)(?=.*[`~!@#\\$%\\^\\&\\*\\(\\)\\?\\-\\=\\\\\\|\\+\\_\\;\\:\\,\\.\\<\\>\\/\\?\\[\\]\\{\\}\\']).{9,100}$")
                    || CommonUtils.matchesRegex(pwInput.getText().toString(), "^(?=.*[A-Za-z])(?=.*\\d).{10,100}$"))) {
                // Reached when the password matches neither pattern. The first needs a letter, a
                // digit and one of the listed special characters with 9 to 100 characters. The
                // second needs a letter and a digit with 10 to 100. "abc12345!" (9, with '!')
                // passes the first, "abcd123456" (10) passes the second, and "abc123456" (9, no
                // special) fails both. Both password fields are then emptied.
                pwInput.setText("");
                pwConfirmInput.setText("");
                showAlertDialog(getString(R.string.dialog_tag),
                        getString(R.string.join_member_warn_pw_reg_ex_unable), false);
            } else if (TextUtils.isEmpty(pwConfirmInput.getText().toString())) {
                showAlertDialog(getString(R.string.dialog_tag),
                        getString(R.string.join_member_warn_no_pw_confirm_msg), false);
            } else if (!pwConfirmInput.getText().toString().equals(pwInput.getText().toString())) {
                showAlertDialog(getString(R.string.dialog_tag),
                        getString(R.string.join_member_warn_password_not_match_msg), false);
            } else {
                // The registration request is sent only from this dialog's confirm button; cancel
                // leaves the form as it is.
                AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(JoinStudentFragment.this.getContext());
                confirmDialogBuilder.setTitle(getString(R.string.dialog_tag));
                confirmDialogBuilder.setMessage(getString(R.string.join_member_confirm_join_submit));
                confirmDialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String orgUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
                        requestJoin(orgUrl);
                    }
                });
                confirmDialogBuilder.setNegativeButton(getString(R.string.cancel_btn), null);

                if(isAdded()) {
                    confirmDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Opens a chooser for any image content; the result returns to onActivityResult under request
     * code 1.
     */
    private void pickPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The code tests data rather than resultCode, so a return with no intent data changes
        // nothing.
        if (requestCode == 1) {
            if (isAdded() && data != null) {
                // The preview is loaded from the content URI, while the resolved file path is what
                // requestJoin later reads to build the upload.
                loadPicture(data.getData());

                picturePath = UriPathResolver.getPath(getActivity(), data.getData());

            }
        } else if (requestCode == 2) {
            if (data != null) {
                // The picker returns a parcelable under "SOSOK_DATA"; its name is shown in the
                // affiliation field, which attemptJoin checks for emptiness.
                selectedSosok = data.getParcelableExtra("SOSOK_DATA");

                sosokInput.setText(selectedSosok.name);
            }

        }
    }

    private void loadPicture(Uri uri) {
        Glide.with(getContext()).load(uri).into(memberPictureView);
    }

    /**
     * Shows a progress dialog and posts the registration form to accountRegister.do. A result of 1
     * shows a non-cancelable success dialog that leads to the login screen, 0 shows the server's
     * mapped error message, and a parse or network failure shows a generic network error.
     */
    private void requestJoin(final String orgUrl) {

        showProgressDialog(getString(R.string.dialog_tag),
                getString(R.string.loading));
        StringRequest request = new StringRequest(Request.Method.POST, orgUrl + "/api/app/common/accountRegister.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject responseResult = new JSONObject(response);
                            // optInt yields 0 when "result" is missing or not a number, so such a
                            // reply takes the failure branch; any value other than 0 or 1 shows
                            // nothing beyond closing the progress dialog.
                            int result = responseResult.optInt("result");
                            switch (result) {
                                case 0:
                                    /** 실패 **/
                                    String resultMsg = CommonUtils.getErrorMessage(responseResult.optString("result_msg_cd"), getContext());
                                    showAlertDialog(getString(R.string.dialog_tag), resultMsg, false);
                                    break;
                                case 1:
                                    /** 성공 **/
                                    String successMsg = getString(R.string.join_member_success_wait_for_accept_from_manager);

                                    AlertDialog.Builder successBuilder = new AlertDialog.Builder(JoinStudentFragment.this.getContext());
                                    successBuilder.setTitle(getString(R.string.dialog_tag));
                                    successBuilder.setMessage(successMsg);
                                    successBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(JoinStudentFragment.this.getContext(), LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            JoinStudentFragment.this.startActivity(intent);
                                            // The login screen is started before this activity
                                            // finishes, so sign-up is left only through this
                                            // button.
                                            getActivity().finish();
                                        }
                                    });
                                    // Not cancelable, so the user can leave only through the
                                    // confirm button that goes to login.
                                    successBuilder.setCancelable(false);
                                    if (!getActivity().isFinishing()) {
                                        successBuilder.show();
                                    }

                                    break;
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON is reported as a network error rather
                            // than a server message.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                            dialogBuilder.setTitle(getString(R.string.failed))
                                    .setMessage(getString(R.string.network_error))
                                    .setPositiveButton(getString(R.string.ok),
                                            null);

                            if (!getActivity().isFinishing()) {
                                dialogBuilder.show();
                            }
                        } finally {
                            // Runs on every response path, including parse failures and unknown
                            // result codes.
                            dismissProgressDialog();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The progress dialog is closed before the error dialog so the two do not
                        // stack.
                        dismissProgressDialog();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setTitle(getString(R.string.failed))
                                .setMessage(getString(R.string.network_error))
                                .setPositiveButton(getString(R.string.ok),
                                        null);

                        if (!getActivity().isFinishing()) {
                            dialogBuilder.show();
                        }
                    }
                }) {
            // Volley calls this when it sends the body. The ID sent is checkedId, not the live
            // field, and ID and password are stripped of spaces and encrypted. The photo, if any,
            // is re-encoded as Base64 JPEG, and the remaining fields are sent as plain text.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String userId = CommonUtils.removeSlashesAndSpaces(checkedId);
                String password = CommonUtils.removeSlashesAndSpaces(pwInput.getText().toString());

                // After the CommonUtils cleanup, every ASCII space is removed from both values
                // before encryption.
                userId = userId.replace(" ", "");
                password = password.replace(" ", "");

                String encryptedUserId = "";
                String encryptedPassword = "";
                // If encryption throws, the exception is only logged and the matching field stays
                // an empty string, so the request is still sent with empty account_id or
                // account_pwd.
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

                // Name and phone go through the same CommonUtils cleanup but are neither
                // space-stripped again nor encrypted.
                params.put("account_nm", CommonUtils.removeSlashesAndSpaces(nameInput.getText().toString()));
                params.put("phone_number", CommonUtils.removeSlashesAndSpaces(contactsInput.getText().toString()));

                String pictureString = "";
                String pictureName = "";
                // Photo fields stay empty strings when no path is set.
                if (!TextUtils.isEmpty(picturePath)) {

                    File file = new File(picturePath);

                    if (file.exists()) {
                        // The file is accepted when its lowercased name contains any of these
                        // extensions anywhere, not only at the end; "IMG.JPG" matches "jpg", and
                        // the loop stops at the first match.
                        String[] fileTypes = new String[]{"png", "jpg", "jpeg", "gif", "bmp"};
                        String mimeType = CommonUtils.getMimeType(getContext(), Uri.fromFile(file));
                        // Data-URI style prefix built from the file's own MIME type, placed in
                        // front of the Base64 body.
                        String formattedMimeType = String.format("data:%s\\;base64,", mimeType);

                        for (int i = 0; i < fileTypes.length; i++) {
                            if (file.getName().toLowerCase().lastIndexOf(fileTypes[i]) != -1) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 1 decodes at full resolution; the size is reduced
                                // afterwards by scaleBitmap.
                                options.inSampleSize = 1;

                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                // A file that does not decode is sent without a photo.
                                if (bitmap == null) {
                                    break;
                                }
                                boolean isImageLandscape = false;

                                // Orientation is passed to scaleBitmap with 450 as the target
                                // size; a square image counts as not landscape.
                                if (bitmap.getWidth() > bitmap.getHeight()) {
                                    isImageLandscape = true;
                                }

                                // The bitmap is scaled, compressed to JPEG bytes, then
                                // Base64-encoded with DEFAULT flags, which insert line breaks into
                                // long output.
                                pictureString = formattedMimeType + Base64.encodeToString(
                                        CommonUtils.bitmapToJpeg(
                                                CommonUtils.scaleBitmap(bitmap, 450, isImageLandscape)
                                        ), Base64.DEFAULT);
                                break;
                            }

                        }
                    }

                    // The file name is sent whenever a path was set, even if the file is missing
                    // or did not decode and pictureString stayed empty.
                    pictureName = file.getName();
                }

                params.put("account_photo", pictureString);
                params.put("account_photo_name", pictureName);

                params.put("user_birthday", birthInput.getText().toString());
                // The department code comes from the affiliation picker result.
                params.put("dept_cd", selectedSosok.code);

                params.put("locale", CommonUtils.getLanguageCode(getContext()));
                // This form always registers the account with user type "S".
                params.put("user_type", "S");
                // The device's Android ID is read from SettingPrefs and sent as "maddr".
                params.put("maddr", SettingPrefs.getInstance(getContext()).getAndroidId());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // Retry policy and queue are inherited; adding to the queue starts the request
        // asynchronously, with callbacks arriving later on the main thread.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Asks checkAccountId.do whether the typed ID is free. On result 1 it records the ID in
     * checkedId, sets idChecked and confirms in a dialog. On 0 it shows the mapped server message,
     * or a no-data message when no code came back, as a toast.
     */
    private void checkIdDuplicate(final String orgUrl) {

        showProgressDialog(getString(R.string.dialog_tag),
                getString(R.string.loading));

        StringRequest request = new StringRequest(Request.Method.POST, orgUrl + "/api/app/common/checkAccountId.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // Cleared before parsing so that any outcome other than success leaves
                            // no usable checked ID.
                            checkedId = "";

                            JSONObject responseResult = new JSONObject(response);
                            int result = responseResult.optInt("result");

                            switch (result) {
                                case 0:
                                    /** 실패 **/
                                    String resultMsgCode = responseResult.optString("result_msg_cd");

                                    // An empty result_msg_cd falls back to the generic no-data
                                    // text.
                                    if (!TextUtils.isEmpty(resultMsgCode)) {
                                        String resultMsg = CommonUtils.getErrorMessage(resultMsgCode, getContext());
                                        Toast.makeText(getContext(), resultMsg, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case 1:
                                    /** 성공 **/
                                    checkedId = idInput.getText().toString();
                                    idChecked = true;

                                    String successMsg = getString(R.string.join_member_id_is_available);

                                    AlertDialog.Builder successDialog = new AlertDialog.Builder(JoinStudentFragment.this.getContext());
                                    successDialog.setTitle(getString(R.string.dialog_tag));
                                    successDialog.setMessage(successMsg);
                                    successDialog.setPositiveButton(getString(R.string.confirm_btn), null);
                                    successDialog.setCancelable(false);
                                    if (!getActivity().isFinishing()) {
                                        successDialog.show();
                                    }
                                    break;
                            }

                        } catch (JSONException e) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                            dialogBuilder.setTitle(getString(R.string.failed))
                                    .setMessage(getString(R.string.network_error))
                                    .setPositiveButton(getString(R.string.ok),
                                            null);

                            if (!getActivity().isFinishing()) {
                                dialogBuilder.show();
                            }
                        } finally {
                            dismissProgressDialog();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The Volley error message is logged before the generic network error
                        // dialog is shown.
                        Logger.log(error.getMessage());
                        dismissProgressDialog();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setTitle(getString(R.string.failed))
                                .setMessage(getString(R.string.network_error))
                                .setPositiveButton(getString(R.string.ok),
                                        null);

                        if (!getActivity().isFinishing()) {
                            dialogBuilder.show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The live field text is sent unencrypted and without the space stripping used at
                // registration.
                params.put("account_id", idInput.getText().toString());
                params.put("locale", CommonUtils.getLanguageCode(getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // Uses the same inherited retry policy and queue as requestJoin.
        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);

    }

}
