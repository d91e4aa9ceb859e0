/*
 * Drives an attendance home screen. It shows the stored user's picture, department and name, then
 * fills in totals, last attend and leave times, daily counts, a history list and the attend and
 * leave buttons from a POST to the organisation's getInfo.do endpoint. onCreateView binds every
 * view in initViews before anything else, and runs redirectToLogin when no token is stored.
 * requestHomeInfo handles the full response, including the shared device list, global notices and
 * a password-change prompt. refreshHomeInfo sends simple_yn=Y and updates only the data, buttons
 * and history, and the attend and leave dialogs call it whenever their state changes. Both
 * requests show a progress dialog that their listeners dismiss after handling the reply.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ChangeInfoActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Devices.DeviceItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_History.HistoryItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseNetworkFragment {

    /**
     * Each button is shown and enabled, or hidden and disabled, as a pair from the
     * attend_available_yn and out_available_yn flags of each getInfo response.
     */
    private Button attendBtn, leaveBtn;
    private RecyclerView historyRv;
    private TextView noHistoryTv;
    private HistoryAdapter historyAdapter;
    private ImageView userPictureIv;
    /**
     * Shows the value returned by getUserDeptNm from UserPrefs.
     */
    private TextView sosokNameTv;
    private TextView nameCodeTv;
    private TextView totalTimesTv, todayTimesTv;
    private TextView attendCalendarTv, attendTimeTv, attendCountTv;
    private TextView leaveCalendarTv, leaveTimeTv, leaveCountTv;

    /**
     * to provide history data for adapter
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without a parent, so layout params from the container are not applied to the
        // root view. initViews must run before any method that touches the view fields, and every
        // later method here relies on those fields being set.
        View view = inflater.inflate(R.layout.home_fragment, null);

        initViews(view);

        /**
         * check if there is authToken
         */
        if (TextUtils.isEmpty(UserPrefs.getInstance(getContext()).getToken())) {
            redirectToLogin();
        } else {
            // show profile info
            showProfile();
        }

        return view;
    }


    private void initViews(View view) {
        attendBtn = (Button) view.findViewById(R.id.home_attend_btn);
        leaveBtn = (Button) view.findViewById(R.id.home_leave_btn);

        userPictureIv = (ImageView) view.findViewById(R.id.home_user_picture_iv);
        sosokNameTv = (TextView) view.findViewById(R.id.home_user_sosok_name_tv);
        nameCodeTv = (TextView) view.findViewById(R.id.home_user_name_code_tv);

        totalTimesTv = (TextView) view.findViewById(R.id.home_total_times_tv);
        todayTimesTv = (TextView) view.findViewById(R.id.home_today_times_tv);

        attendCalendarTv = (TextView) view.findViewById(R.id.home_attend_calendar_text_tv);
        attendTimeTv = (TextView) view.findViewById(R.id.home_attend_time_text_tv);
        attendCountTv = (TextView) view.findViewById(R.id.home_attend_count_text_tv);

        leaveCalendarTv = (TextView) view.findViewById(R.id.home_leave_calendar_text_tv);
        leaveTimeTv = (TextView) view.findViewById(R.id.home_leave_time_text_tv);
        leaveCountTv = (TextView) view.findViewById(R.id.home_leave_count_text_tv);

        noHistoryTv = (TextView) view.findViewById(R.id.home_no_history_tv);
        historyRv = (RecyclerView) view.findViewById(R.id.home_history_rv);
        // The adapter is built over the same historyItems list that updateHistory clears and
        // refills.
        historyAdapter = new HistoryAdapter(historyItems, getContext());
        historyAdapter.setListener(new HistoryAdapter.HistoryClickListener() {
            @Override
            public void onItemClick(int position, int itemType, HistoryItem historyItem) {
            }
        });
        // The recycler gets a divider, a vertical linear layout and the default animator before
        // the adapter is attached.
        historyRv.addItemDecoration(new DividerItemDecoration(getContext()));
        historyRv.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRv.setItemAnimator(new DefaultItemAnimator());
        historyRv.setAdapter(historyAdapter);

        /**
         * set ClickListener to Attend button
         */
        attendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog with the attend label and request type 1, while the leave
                // button uses type 3.
                AttendanceDialog dialog = new AttendanceDialog(getContext(),
                        getString(R.string.attendant_first_btn), 1);
                // Turning off cancel blocks the back key and outside touches, so the dialog closes
                // only through its own controls.
                dialog.setCancelable(false);
                dialog.setAttendanceCallback(new AttendanceDialog.AttendanceCallback() {
                    @Override
                    public void onStateChanged(int requestType, int resultCode) {
                        // Any state change, whatever its resultCode, triggers refreshHomeInfo, so
                        // counts, times, buttons and history reflect the new attendance.
                        refreshHomeInfo();
                    }

                    @Override
                    public void onResultMessage(int requestType, String message) {
                    }
                });
                // Avoids showing a dialog on an activity that is being torn down, where attaching
                // the dialog window can fail.
                if (!getActivity().isFinishing() && !dialog.isShowing())
                    dialog.show();
            }
        });

        /**
         * set ClickListener to Leave button
         */
        leaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the attend button, with the leave label and request type 3. A state
                // change again calls refreshHomeInfo.
                AttendanceDialog dialog = new AttendanceDialog(getContext(),
                        getString(R.string.attendant_end_btn), 3);
                dialog.setCancelable(false);
                dialog.setAttendanceCallback(new AttendanceDialog.AttendanceCallback() {
                    @Override
                    public void onStateChanged(int requestType, int resultCode) {
                        refreshHomeInfo();
                    }

                    @Override
                    public void onResultMessage(int requestType, String message) {
                    }
                });
                if (!getActivity().isFinishing() && !dialog.isShowing())
                    dialog.show();
            }
        });
    }

    /**
     * Reads three values from UserPrefs. The Base64 picture is decoded into a Bitmap, or the
     * emptyuser drawable is used when nothing is stored. The department name and the student name
     * follow.
     */
    private void showProfile() {
        UserPrefs userPrefs = UserPrefs.getInstance(getContext());

        String imageBase64 = userPrefs.getUserBitmapBase64();
        if (!TextUtils.isEmpty(imageBase64)) {
            try {
                // Base64.DEFAULT accepts line breaks in the stored string. If the bytes are not an
                // image, decodeByteArray returns null and the ImageView shows nothing. An
                // OutOfMemoryError from a large image is caught and its message shown as a toast.
                byte[] decodedBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                userPictureIv.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            userPictureIv.setImageResource(R.drawable.emptyuser);
        }

        String sosokName = userPrefs.getUserDeptNm();
        sosokNameTv.setText(sosokName);

        nameCodeTv.setText(userPrefs.getStudentName());
    }

    /**
     * update history data from JSON
     *
     * @param jsonArray : JSONArray that contains history information
     */
    private void updateHistory(JSONArray jsonArray) {
        // Clears the list first, so each response replaces it rather than adding to it. An empty
        // array therefore hides the recycler and shows the no-history text. Each entry gets type
        // 0, its history_cd (0 when absent, through optInt) and its history_date string as sent.
        // notifyDataSetChanged runs in both branches, so old rows also disappear when the list is
        // emptied.
        historyItems.clear();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                HistoryItem historyItem = new HistoryItem();
                // Every item starts with type 0.
                historyItem.type = 0;
                historyItem.code = jsonArray.optJSONObject(i).optInt("history_cd");
                historyItem.executeDate = jsonArray.optJSONObject(i).optString("history_date");
                historyItems.add(historyItem);
            }
            historyRv.setVisibility(View.VISIBLE);
            noHistoryTv.setVisibility(View.GONE);
            historyAdapter.notifyDataSetChanged();
        } else {
            historyRv.setVisibility(View.GONE);
            noHistoryTv.setVisibility(View.VISIBLE);
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void updateDevices(JSONArray jsonArray, String attendAvailableYn, String leaveAvailableYn) {
        // DeviceCache.devices is a static list reachable from outside this fragment. It is emptied
        // and refilled from each entry's local_name and mac_addr, so readers see only the latest
        // response. jsonArray must not be null.
        DeviceCache.devices.clear();

        for (int i = 0; i < jsonArray.length(); i++) {
            DeviceItem deviceItem = new DeviceItem();
            deviceItem.localName = jsonArray.optJSONObject(i).optString("local_name");
            deviceItem.macAddr = jsonArray.optJSONObject(i).optString("mac_addr");
            DeviceCache.devices.add(deviceItem);
        }

        // Only Y, in either case, shows and enables the button. A missing flag arrives from
        // optString as an empty string and hides it, and N likewise gives a disabled, gone button.
        if (!TextUtils.isEmpty(attendAvailableYn) && attendAvailableYn.equalsIgnoreCase("Y")) {
            attendBtn.setEnabled(true);
            attendBtn.setVisibility(View.VISIBLE);
        } else {
            attendBtn.setEnabled(false);
            attendBtn.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(leaveAvailableYn) && leaveAvailableYn.equalsIgnoreCase("Y")) {
            leaveBtn.setEnabled(true);
            leaveBtn.setVisibility(View.VISIBLE);
        } else {
            leaveBtn.setEnabled(false);
            leaveBtn.setVisibility(View.GONE);
        }
    }

    private void updateMyData(JSONObject jsonObject) {
        // optLong yields 0 for a missing field, so an absent total is passed to
        // CommonUtils.formatDuration as zero. jsonObject must not be null.
        long totalAccrueTime = jsonObject.optLong("total_accrue_time");
        long todayAccrueTime = jsonObject.optLong("today_accrue_time");

        totalTimesTv.setText( CommonUtils.formatDuration(totalAccrueTime, getContext()) );
        todayTimesTv.setText( CommonUtils.formatDuration(todayAccrueTime, getContext()) );

        String lastAttendDate = jsonObject.optString("last_attend_date");
        // One formatter is reused by switching patterns. It parses with yyyyMMddHHmmss, then
        // formats the same Date as yyyy-MM-dd(E) for the calendar text and as HH:mm:ss for the
        // time text. The (E) weekday is written in the device's default locale, so a
        // fourteen-digit value in that layout becomes a dashed date with a weekday plus a separate
        // clock time.
        SimpleDateFormat sdfTo = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both checks are needed. isNull catches JSON null, which optString would turn into the
        // text null, and isEmpty catches a key that is absent.
        if (jsonObject.isNull("last_attend_date")
                || TextUtils.isEmpty(lastAttendDate)) {
            attendCalendarTv.setText(getString(R.string.tag_no_value_label));
            attendTimeTv.setText(getString(R.string.tag_no_value_label));
        } else {
            sdfTo.applyPattern("yyyyMMddHHmmss");
            try {
                Date date = sdfTo.parse(lastAttendDate);
                sdfTo.applyPattern("yyyy-MM-dd(E)");
                String attendCalendarStr = sdfTo.format(date);
                sdfTo.applyPattern("HH:mm:ss");
                String attendTimeStr = sdfTo.format(date);
                attendCalendarTv.setText(attendCalendarStr);
                attendTimeTv.setText(attendTimeStr);
            } catch (ParseException e) {
                Logger.log("failed to parse date : " + e.getMessage());
            }
        }

        String lastOutDate = jsonObject.optString("last_out_date");
        if (jsonObject.isNull("last_out_date")
                || TextUtils.isEmpty(lastOutDate)) {
            leaveCalendarTv.setText(getString(R.string.tag_no_value_label));
            leaveTimeTv.setText(getString(R.string.tag_no_value_label));
        } else {
            // The pattern is reset here because the attend branch left the formatter on HH:mm:ss.
            sdfTo.applyPattern("yyyyMMddHHmmss");
            try {
                Date date = sdfTo.parse(lastOutDate);
                sdfTo.applyPattern("yyyy-MM-dd(E)");
                String leaveCalendarStr = sdfTo.format(date);
                sdfTo.applyPattern("HH:mm:ss");
                String leaveTimeStr = sdfTo.format(date);
                leaveCalendarTv.setText(leaveCalendarStr);
                leaveTimeTv.setText(leaveTimeStr);
            } catch (ParseException e) {
                Logger.log("failed to parse date : " + e.getMessage());
            }
        }

        int todayAttendCnt = jsonObject.optInt("today_attend_cnt");
        int todayOutCnt = jsonObject.optInt("today_out_cnt");
        // Counts default to 0 through optInt and are followed by a space and the
        // tag_try_count_label string. A count of 3, for example, reads as 3, a space, then that
        // label.
        attendCountTv.setText(todayAttendCnt + " " + getString(R.string.tag_try_count_label));
        leaveCountTv.setText(todayOutCnt + " " + getString(R.string.tag_try_count_label));
    }

    /**
     * analyze the data corresponding notice
     *
     * @param extendsData : JSONObject that contains notice data
     */
    private void handleGlobalNotice(JSONObject extendsData) {
        // Nothing happens when extends_data is null, when global_notice_value is JSON null or
        // absent, or when that value is not a non-empty array.
        if (extendsData != null && !extendsData.isNull("global_notice_value")) {
            JSONArray jsonArray = extendsData.optJSONArray("global_notice_value");
            if (jsonArray != null && jsonArray.length() > 0)
                collectNotices(jsonArray);
        }
    }

    /**
     * collect notices to display
     *
     * @param notices : JSONArray that contains notice data
     */
    private void collectNotices(JSONArray notices) {
        if (notices == null) return;
        ArrayList<AddressInfo> addressInfos = new ArrayList<>();
        for (int i = 0; i < notices.length(); i++) {
            AddressInfo addressInfo = new AddressInfo();

            JSONObject jsonObject = notices.optJSONObject(i);
            if (jsonObject != null) {
                addressInfo.title = jsonObject.optString("notice_title");
                addressInfo.text = jsonObject.optString("notice_contents");
                // A missing notice_no becomes 0 through optInt, so it is compared as the string 0.
                addressInfo.extra = String.valueOf(jsonObject.optInt("notice_no"));
            }

            // The stored opt-out value is a list of notice numbers separated by semicolons, and a
            // notice is kept only if its number string is not in it. With 12;40 stored, a
            // notice_no of 40 becomes the string 40, matches, and is skipped, while 7 is kept. The
            // stored value is read and split again on each pass of the loop.
            if (!Arrays.asList(UserPrefs.getInstance(getContext()).getNoMoreGlobalNotifyNo().split(";")).contains(addressInfo.extra))
                addressInfos.add(addressInfo);
        }

        // No dialog appears when every notice has been opted out.
        if (addressInfos.size() > 0) {
            showNoticeDialogs(addressInfos);
        }
    }

    /**
     * display one-by-one dialog for notice data
     *
     * @param addressInfos : collection of AddressInfo data
     */
    private void showNoticeDialogs(ArrayList<AddressInfo> addressInfos) {
        // Each remaining notice gets its own dialog in one pass, so all of them are shown together
        // with the last one on top.
        for (int i = 0; i < addressInfos.size(); i++) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(addressInfos.get(i).title);
            builder.setMessage(addressInfos.get(i).text);

            // Copied into a final local per pass, so each positive-button listener records the
            // number of its own notice.
            final String noticeNo = addressInfos.get(i).extra;
            builder.setPositiveButton(getString(R.string.nomore_show), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Adds this number to the opt-out list that collectNotices reads, so this
                    // notice is filtered out of later responses. The close button only dismisses
                    // the dialog.
                    UserPrefs.getInstance(getContext()).addNoMoreGlobalNotifyNo(noticeNo);
                }
            });
            builder.setNegativeButton(getString(R.string.close), null);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            if (!getActivity().isFinishing())
                builder.create().show();
        }
    }

    /**
     * Runs only the picture step of showProfile, with the same emptyuser fallback for an empty
     * string and the same OutOfMemoryError toast, and leaves the name fields as they are.
     */
    public void loadProfileImage() {
        String imageBase64 = UserPrefs.getInstance(getContext()).getUserBitmapBase64();
        if (!TextUtils.isEmpty(imageBase64)) {
            try {
                byte[] decodedBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                userPictureIv.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            userPictureIv.setImageResource(R.drawable.emptyuser);
        }
    }

    /**
     * request home information from Web server
     */
    public void requestHomeInfo() {
        // The progress dialog stays up until one of the two listeners below dismisses it.
        showProgressDialog(getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String orgUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
        StringRequest request = new StringRequest(Request.Method.POST, orgUrl + "/api/app/common/getInfo.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing result field gives 0 and is handled as a failure. Values
                            // other than 0 and 1 change nothing on screen but still close the
                            // progress dialog.
                            int result = jsonObject.optInt("result");
                            switch (result) {
                                //request failed
                                case 0:
                                    // The three codes checked next lead to redirectToLogin. Any
                                    // other code, including an empty one, is turned into text by
                                    // CommonUtils.getErrorMessage and shown as a toast.
                                    String errCd = jsonObject.optString("result_msg_cd");
                                    // if the token is invalid, redirect to login
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errCd)
                                            || "error.api.incorrect_phone".equalsIgnoreCase(errCd)
                                            || "error.api.not_match_uuid".equalsIgnoreCase(errCd)) {
                                        redirectToLogin();
                                    } else {
                                        String errMsg = CommonUtils.getErrorMessage(errCd, getContext());
                                        Toast.makeText(getContext(),
                                                errMsg, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                //request succeed
                                case 1:
                                    // A success reply with no value object updates nothing.
                                    JSONObject responseObj = jsonObject.optJSONObject("value");
                                    if (responseObj != null) {
                                        String attendAvailableYn = responseObj.optString("attend_available_yn");
                                        String leaveAvailableYn = responseObj.optString("out_available_yn");

                                        // my_data and devices are passed on without a null check,
                                        // so a success reply is expected to carry both. The attend
                                        // and leave flags are handed to updateDevices along with
                                        // the device array.
                                        updateMyData(responseObj.optJSONObject("my_data"));
                                        updateDevices(responseObj.optJSONArray("devices"), attendAvailableYn, leaveAvailableYn);

                                        // isNull is true for both JSON null and an absent key, so
                                        // optional sections are skipped in either case.
                                        if (!responseObj.isNull("extends_data"))
                                            handleGlobalNotice(responseObj.optJSONObject("extends_data"));

                                        // The password prompt is checked last, after any notices,
                                        // so its dialog is created after the notice dialogs. It
                                        // appears only when change_password_yn is Y in either
                                        // case.
                                        if (!responseObj.isNull("history_data"))
                                            updateHistory(responseObj.optJSONArray("history_data"));

                                        //show notification for modifying password
                                        if (!responseObj.isNull("change_password_yn") &&
                                                "Y".equalsIgnoreCase(responseObj.optString("change_password_yn"))) {
                                            /**
                                             * show dialog for changing password
                                             */
                                            showChangePasswordDialog();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to receive info : " + e.getMessage());
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure produces the same generic network_error toast, and
                        // the error response body is not inspected.
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        dismissProgressDialog();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form fields of the POST body, building them when the body
                // is requested. maddr carries SettingPrefs' getAndroidId value, app_version
                // carries the version code as text, and mobile_platform is the fixed letter A.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserPrefs.getInstance(getContext()).getToken());
                String maddr = SettingPrefs.getInstance(getContext()).getAndroidId();
                params.put("maddr", maddr);
                params.put("mobile_os", Build.VERSION.RELEASE);
                params.put("mobile_model", Build.MODEL);
                params.put("app_version", String.valueOf(CommonUtils.getVersionCode(getContext())));
                params.put("mobile_platform", "A");
                params.put("locale", CommonUtils.getLanguageCode(getContext()));
                return params;
            }
        };
        // retryPolicy and requestQueue are inherited from BaseNetworkFragment. Adding the request
        // to the queue sends it asynchronously, and Volley delivers the listener calls on the main
        // thread.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * show warning Dialog for changing password
     */
    private void showChangePasswordDialog() {
        // The move button opens ChangeInfoActivity with CLEAR_TOP and SINGLE_TOP. An instance
        // already in the task is brought forward, with activities above it closed, instead of a
        // new copy being stacked. The later button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(getString(R.string.change_password_dialog_message));
        builder.setPositiveButton(getString(R.string.change_password_move_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), ChangeInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.change_password_later_btn), null);

        builder.show();
    }

    /**
     * Same endpoint and parameters as requestHomeInfo plus simple_yn=Y. On success it updates
     * my_data, the two buttons and the history only. DeviceCache, notices and the password prompt
     * are left alone, so the device list from the last full request stays in place.
     */
    public void refreshHomeInfo() {
        showProgressDialog(getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String orgUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
        StringRequest request = new StringRequest(Request.Method.POST, orgUrl + "/api/app/common/getInfo.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int result = jsonObject.optInt("result");
                            switch (result) {
                                //request failed
                                case 0:
                                    String errCd = jsonObject.optString("result_msg_cd");
                                    // if the token is invalid, redirect to login
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errCd)
                                            || "error.api.incorrect_phone".equalsIgnoreCase(errCd)
                                            || "error.api.not_match_uuid".equalsIgnoreCase(errCd)) {
                                        redirectToLogin();
                                    } else {
                                        String errMsg = CommonUtils.getErrorMessage(errCd, getContext());
                                        Toast.makeText(getContext(),
                                                errMsg, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                //request succeed
                                case 1:
                                    JSONObject responseObj = jsonObject.optJSONObject("value");
                                    if (responseObj != null) {
                                        String attendAvailableYn = responseObj.optString("attend_available_yn");
                                        String leaveAvailableYn = responseObj.optString("out_available_yn");

                                        updateMyData(responseObj.optJSONObject("my_data"));

                                        // Button rules match updateDevices: only Y, in either
                                        // case, shows and enables a button, and anything else,
                                        // including a missing flag, hides it.
                                        if (!TextUtils.isEmpty(attendAvailableYn) && attendAvailableYn.equalsIgnoreCase("Y")) {
                                            attendBtn.setEnabled(true);
                                            attendBtn.setVisibility(View.VISIBLE);
                                        } else {
                                            attendBtn.setEnabled(false);
                                            attendBtn.setVisibility(View.GONE);
                                        }

                                        if (!TextUtils.isEmpty(leaveAvailableYn) && leaveAvailableYn.equalsIgnoreCase("Y")) {
                                            leaveBtn.setEnabled(true);
                                            leaveBtn.setVisibility(View.VISIBLE);
                                        } else {
                                            leaveBtn.setEnabled(false);
                                            leaveBtn.setVisibility(View.GONE);
                                        }
                                    }
                                    // Sits outside the value block, so it repeats the null check
                                    // on responseObj before reading history_data.
                                    if (responseObj != null && !responseObj.isNull("history_data"))
                                        updateHistory(responseObj.optJSONArray("history_data"));
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to receive info : " + e.getMessage());
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        dismissProgressDialog();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserPrefs.getInstance(getContext()).getToken());
                String maddr = SettingPrefs.getInstance(getContext()).getAndroidId();
                params.put("maddr", maddr);
                params.put("mobile_os", Build.VERSION.RELEASE);
                params.put("mobile_model", Build.MODEL);
                params.put("app_version", String.valueOf(CommonUtils.getVersionCode(getContext())));
                params.put("mobile_platform", "A");
                params.put("simple_yn", "Y");
                params.put("locale", CommonUtils.getLanguageCode(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }
}
