/*
 * Builds a form with which a student files an objection to one attendance record and posts it to
 * the organisation's server. initViews wires the pickers, fills the target field and, from the
 * item given to the constructor, prefills the attend time; onFileSelected, called with a picked
 * file's Intent, adds at most three rows whose view tags hold file paths. attendTime and leaveTime
 * hold the picked times as yyyyMMddHHmmss text; the pickers check them against each other, and
 * getParams sends them. submit checks the form, asks for confirmation and runs AttachFilesTask,
 * which encodes the files off the UI thread and passes the JSON array through messageHandler to
 * sendObjection. A successful reply shows a notice whose button finishes the host activity half a
 * second later.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.autofit.et.lib.AutoFitEditText;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state in fields rather than in a saved Bundle, so the picked times, the
 * attachment rows and the item survive only as long as this instance and its view.
 */
public class ObjectionFragment extends BaseNetworkFragment {
    /**
     * The two what codes that messageHandler handles: MSG_RESULT carries the built JSONObject in
     * msg.obj for sendObjection, and MSG_FINISH carries nothing and ends the host activity.
     */
    private final int MSG_RESULT = 18;
    private final int MSG_FINISH = 19;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; onFileSelected compares File.length() against it, so the
     * limit applies to the file on disk, not to the re-encoded bytes that are sent.
     */
    private final int MAX_FILE_SIZE = 10 * 1024 * 1024;
    /**
     * Rows are counted before a new one is added, so with three rows present a fourth pick is
     * refused.
     */
    private final int MAX_FILE_COUNT = 3;
    /**
     * Matched in onFileSelected against the end of the lowercased file name after a dot.
     */
    private final String[] allowedExtensions = {
        "png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff"
    };
    /**
     * Same list as allowedExtensions; in encodeFiles it only decides whether a bitmap decode is
     * tried, and a name counts when it contains an entry anywhere, so every file that passed
     * onFileSelected is tried.
     */
    private final String[] imageExtensions = {
        "png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff"
    };

    private LinearLayout fileAttachmentLayout;
    private LinearLayout attachmentParentRow;
    private AutoFitEditText targetEditText;
    private AutoFitEditText attendEditText;
    private AutoFitEditText leaveEditText;
    private EditText contentsEditText;
    private RelativeLayout fileAttachButtonLayout;
    private TextView fileEmptyTextView;
    private Button attendCalendarButton;
    private Button leaveCalendarButton;

    private ProgressDialog progressDialog;
    private Handler messageHandler;

    /**
     * Picked or prefilled times as 14-digit yyyyMMddHHmmss text, or null when cleared after a
     * failed check; getParams sends them as they stand.
     */
    private String attendTime;
    private String leaveTime;

    /**
     * Only checked for being positive in getParams to decide whether objection_no is sent.
     */
    private int objectionNo;
    /**
     * A positive value shows the attend calendar button in initViews; zero or less hides it.
     */
    private int attendSelectable;
    private AttendLectureViewingDetailItem attendItem;

    public ObjectionFragment() {
        // new Handler() binds to the looper of the thread that constructs the fragment, so the
        // messages from deliverResult and the success dialog are handled on that thread.
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_RESULT:
                        sendObjection((JSONObject) msg.obj);
                        break;
                    case MSG_FINISH:
                        // Posted with a 500 ms delay after the success notice, so the keyboard is
                        // hidden before the activity goes.
                        getActivity().finish();
                        break;
                    default:
                }
            }

        };
    }

    /**
     * Same handler as the no-argument constructor, plus the record to object to, the constructor's
     * objection number and the attend-selectable flag that initViews reads.
     */
    public ObjectionFragment(AttendLectureViewingDetailItem item, int ono, int select) {
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_RESULT:
                        sendObjection((JSONObject) msg.obj);
                        break;
                    case MSG_FINISH:
                        getActivity().finish();
                        break;
                    default:
                }
            }

        };

        attendItem = item;
        objectionNo = ono;
        attendSelectable = select;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // against the container.
        View v = inflater.inflate(R.layout.objection_fragment, null);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        fileAttachmentLayout = (LinearLayout) v.findViewById(R.id.objection_file_attachment_ll);
        attachmentParentRow = (LinearLayout) v.findViewById(R.id.objection_attachment_parent_row_ll);
        targetEditText = (AutoFitEditText) v.findViewById(R.id.objection_target_et);
        attendEditText = (AutoFitEditText) v.findViewById(R.id.objection_attend_et);
        leaveEditText = (AutoFitEditText) v.findViewById(R.id.objection_leave_et);
        contentsEditText = (EditText) v.findViewById(R.id.objection_contents_et);
        fileAttachButtonLayout = (RelativeLayout) v.findViewById(R.id.objection_file_attachment_btn_rl);
        fileEmptyTextView = (TextView) v.findViewById(R.id.objection_file_field_empty_tv);
        attendCalendarButton = (Button) v.findViewById(R.id.objection_attend_calendar_btn);
        leaveCalendarButton = (Button) v.findViewById(R.id.objection_leave_calendar_btn);

        // The button area and the empty-list text open the same picker, so either tap adds a file.
        fileAttachButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any MIME type may be picked; only onFileSelected filters by extension and size.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                // Started on the activity, not the fragment, so the result with request code 1818
                // arrives at the activity, which has to pass the Intent on to onFileSelected.
                getActivity().startActivityForResult(intent, 1818);
            }
        });

        fileEmptyTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(intent, 1818);
            }
        });

        // The target field is fixed text: the student's name followed by the user id in
        // parentheses.
        final String userName = UserPrefs.getInstance(getContext()).getStudentName();
        final String userId = UserPrefs.getInstance(getContext()).getUserId();
        targetEditText.setText(((userName + " (" + userId) + ")"));

        attendCalendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialogs open on the current date and time as seen in the Korean locale.
                Calendar c = Calendar.getInstance(Locale.KOREA);
                c.setTime(new Date());

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        final String yearStr = String.valueOf(year);
                        // DatePicker months run from 0, so 1 is added first; month 2 gives "03",
                        // month 10 gives "11".
                        final String monthStr = (month + 1) < 10 ? "0" + (month + 1) : String.valueOf(month + 1);
                        final String dayStr = day < 10 ? "0" + day : String.valueOf(day);
                        TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                String hourStr = String.valueOf(hour);
                                String minuteStr = String.valueOf(minute);
                                if (hour < 10) {
                                    hourStr = "0" + hourStr;
                                }
                                if (minute < 10) {
                                    minuteStr = "0" + minuteStr;
                                }
                                // Seconds are always "00"; for hour 9 and minute 5 this yields
                                // "090500", appended to the padded date to make the 14-digit
                                // attendTime.
                                String timeStr = hourStr + minuteStr + "00";
                                attendTime = (yearStr + monthStr + dayStr + timeStr);

                                // The same pattern used to build attendTime parses it back, so the
                                // string and the parse always agree on field order.
                                final String longPattern = "yyyyMMddHHmmss";
                                final SimpleDateFormat format = new SimpleDateFormat(longPattern);
                                try {
                                    Date attendDate = format.parse(attendTime);
                                    if (!TextUtils.isEmpty(leaveTime)) {
                                        Date leaveDate = format.parse(leaveTime);
                                        // When the new attend time is after the held leave time,
                                        // the leave value is dropped and the new attend time is
                                        // filled below, as the prefill from the item does.
                                        if (attendDate.after(leaveDate)) {
                                            leaveTime = null;
                                            leaveEditText.setText("");
                                            String msg_tag = getString(R.string.dialog_tag);
                                            String msg_contents = getString(R.string.err_objection_attend_time_paradox);
                                            showAlertDialog(msg_tag, msg_contents, false);
                                        }
                                        // attend time may be at most one day before the leave time
                                        Date limit = new Date(leaveDate.getTime() - DateUtils.DAY_IN_MILLIS);
                                        // With leave at 18:00, the limit is 18:00 the day before;
                                        // an attend time of 17:59 that day is refused and cleared,
                                        // while 18:00 passes.
                                        if (attendDate.before(limit)) {
                                            attendTime = null;
                                            attendEditText.setText("");
                                            String msg_tag = getString(R.string.dialog_tag);
                                            String msg_contents = getString(R.string.err_objection_attend_allow_times);
                                            showAlertDialog(msg_tag, msg_contents, false);
                                            return;
                                        }
                                    }
                                    // Checked last, after the leave checks, so a pick in the
                                    // future is refused even when no leave time is held yet.
                                    if (attendDate.after(new Date())) {
                                        attendTime = null;
                                        attendEditText.setText("");
                                        String msg_tag = getString(R.string.dialog_tag);
                                        String msg_contents = getString(R.string.err_objection_attend_time_future_paradox);
                                        showAlertDialog(msg_tag, msg_contents, false);
                                        return;
                                    }
                                    final String y = getString(R.string.day_string_years);
                                    final String m = getString(R.string.day_string_months);
                                    final String d = getString(R.string.day_string_days);
                                    final String h = getString(R.string.day_string_hours);
                                    final String mi = getString(R.string.day_string_minutes);
                                    // The localised unit words from resources are placed after
                                    // each field, and applyPattern reuses the same formatter for
                                    // display only; attendTime keeps the 14-digit form.
                                    final String pattern = "yyyy" + y + " MM" + m + " dd" + d + " HH" + h + " mm" + mi;
                                    format.applyPattern(pattern);
                                    attendEditText.setText(format.format(attendDate));
                                } catch (ParseException e) {
                                    Logger.log("failed to parse date : " + e.getMessage());
                                }
                            }
                        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                        timePicker.setMessage(getContext().getString(R.string.objection_no_attend_calendar));
                        timePicker.show();
                    }
                };

                // The date dialog comes first; only its onDateSet opens the time dialog, so a
                // cancelled date leaves attendTime as it was.
                new DatePickerDialog(getContext(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
            }

        });

        leaveCalendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance(Locale.KOREA);
                c.setTime(new Date());

                // Mirrors the attend picker with the roles swapped: leave must not be before
                // attend, nor more than a day after it, nor in the future.
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        final String yearStr = String.valueOf(year);
                        final String monthStr = (month + 1) < 10 ? "0" + (month + 1) : String.valueOf(month + 1);
                        final String dayStr = day < 10 ? "0" + day : String.valueOf(day);
                        TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                String hourStr = String.valueOf(hour);
                                String minuteStr = String.valueOf(minute);
                                if (hour < 10) {
                                    hourStr = "0" + hourStr;
                                }
                                if (minute < 10) {
                                    minuteStr = "0" + minuteStr;
                                }
                                // Built as in the attend picker; hour 14 and minute 30 give
                                // "143000".
                                String timeStr = hourStr + minuteStr + "00";
                                leaveTime = (yearStr + monthStr + dayStr + timeStr);

                                final String longPattern = "yyyyMMddHHmmss";
                                final SimpleDateFormat format = new SimpleDateFormat(longPattern);
                                try {
                                    Date leaveDate = format.parse(leaveTime);
                                    if (!TextUtils.isEmpty(attendTime)) {
                                        Date attendDate = format.parse(attendTime);
                                        // Unlike the attend picker, a leave time before the held
                                        // attend time clears only the leave value and stops, so
                                        // the attend pick is kept.
                                        if (leaveDate.before(attendDate)) {
                                            leaveTime = null;
                                            leaveEditText.setText("");
                                            String msg_tag = getString(R.string.dialog_tag);
                                            String msg_contents = getString(R.string.err_objection_leave_time_paradox);
                                            showAlertDialog(msg_tag, msg_contents, false);
                                            return;
                                        }
                                        // leave time may be at most one day after the attend time
                                        Date limit = new Date(attendDate.getTime() + DateUtils.DAY_IN_MILLIS);
                                        // With attend at 08:00, the limit is 08:00 the next day; a
                                        // leave pick at 08:01 that day is cleared and refused.
                                        if (leaveDate.after(limit)) {
                                            leaveTime = null;
                                            leaveEditText.setText("");
                                            String msg_tag = getString(R.string.dialog_tag);
                                            String msg_contents = getString(R.string.err_objection_attend_allow_times);
                                            showAlertDialog(msg_tag, msg_contents, false);
                                            return;
                                        }
                                    }
                                    // Runs even when no attend time is held, so a future leave
                                    // time is always refused.
                                    if (leaveDate.after(new Date())) {
                                        leaveTime = null;
                                        leaveEditText.setText("");
                                        String msg_tag = getString(R.string.dialog_tag);
                                        String msg_contents = getString(R.string.err_objection_leave_time_future_paradox);
                                        showAlertDialog(msg_tag, msg_contents, false);
                                        return;
                                    }
                                    final String y = getString(R.string.day_string_years);
                                    final String m = getString(R.string.day_string_months);
                                    final String d = getString(R.string.day_string_days);
                                    final String h = getString(R.string.day_string_hours);
                                    final String mi = getString(R.string.day_string_minutes);
                                    final String pattern = "yyyy" + y + " MM" + m + " dd" + d + " HH" + h + " mm" + mi;
                                    format.applyPattern(pattern);
                                    leaveEditText.setText(format.format(leaveDate));
                                } catch (ParseException e) {
                                    Logger.log("failed to parse date : " + e.getMessage());
                                }
                            }
                        }, c.get(Calendar.HOUR), c.get(Calendar.MINUTE), true);
                        timePicker.setMessage(getContext().getString(R.string.objection_no_attend_calendar));
                        // updateTime overrides the initial hour and minute with the current
                        // 24-hour time read through "HH" and "mm", so the dialog opens at now.
                        SimpleDateFormat df = new SimpleDateFormat("HH");
                        int h = Integer.parseInt(df.format(new Date()));
                        df.applyPattern("mm");
                        int m = Integer.parseInt(df.format(new Date()));
                        timePicker.updateTime(h, m);
                        timePicker.show();
                    }

                };

                new DatePickerDialog(getContext(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
            }

        });

        // Prefills only when the constructor got a record with a non-empty attend time; the
        // no-argument constructor leaves both fields for the pickers.
        if (attendItem != null) {
            if (!TextUtils.isEmpty(attendItem.attendDate)) {
                // The flag only decides whether the attend button is shown; either way the
                // record's time is put into attendTime and shown in the field below.
                if (attendSelectable > 0) {
                    attendCalendarButton.setVisibility(View.VISIBLE);
                    attendEditText.setText("");
                    leaveEditText.setText("");
                } else {
                    attendCalendarButton.setVisibility(View.INVISIBLE);
                }

                // attendItem.attendDate must be yyyyMMddHHmmss text, since it is sent as
                // obj_start_time and parsed with that pattern.
                attendTime = attendItem.attendDate;
                final String format = "yyyyMMddHHmmss";
                SimpleDateFormat df = new SimpleDateFormat(format);
                try {
                    Date attendDate = df.parse(attendItem.attendDate);
                    // leaveTime is empty here unless a leave pick is already held on this
                    // instance, so the check normally does not run.
                    if (!TextUtils.isEmpty(leaveTime)) {
                        Date leaveDate = df.parse(leaveTime);
                        if (attendDate.after(leaveDate)) {
                            leaveTime = null;
                            leaveEditText.setText("");
                            String msg_tag = getString(R.string.dialog_tag);
                            String msg_contents = getString(R.string.err_objection_attend_time_paradox);
                            showAlertDialog(msg_tag, msg_contents, false);
                        }
                    }
                    // A record time later than now is cleared and reported, as in the attend
                    // picker.
                    if (attendDate.after(new Date())) {
                        attendTime = null;
                        attendEditText.setText("");
                        String msg_tag = getString(R.string.dialog_tag);
                        String msg_contents = getString(R.string.err_objection_attend_time_future_paradox);
                        showAlertDialog(msg_tag, msg_contents, false);
                        return;
                    }
                    final String y = getString(R.string.day_string_years);
                    final String m = getString(R.string.day_string_months);
                    final String d = getString(R.string.day_string_days);
                    final String h = getString(R.string.day_string_hours);
                    final String mi = getString(R.string.day_string_minutes);
                    final String pattern = "yyyy" + y + " MM" + m + " dd" + d + " HH" + h + " mm" + mi;
                    df.applyPattern(pattern);
                    attendEditText.setText(df.format(attendDate));
                } catch (ParseException e) {
                    Logger.log("failed to parse date : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Checks run in order and only the first empty item is reported: attend field, leave field,
     * reason text, then at least one attachment row.
     */
    public void submit() {
        // The shown text, not attendTime, is tested, so a value cleared by a failed check counts
        // as missing.
        if (TextUtils.isEmpty(attendEditText.getText().toString())) {
            String msg_tag = getString(R.string.dialog_tag);
            String msg_contents = getString(R.string.objection_no_attend_calendar);
            showAlertDialog(msg_tag, msg_contents, false);
        } else if (TextUtils.isEmpty(leaveEditText.getText().toString())) {
            String msg_tag = getString(R.string.dialog_tag);
            String msg_contents = getString(R.string.objection_no_leave_calendar);
            showAlertDialog(msg_tag, msg_contents, false);
        }
        else if (TextUtils.isEmpty(contentsEditText.getText().toString())) {
            String msg_tag = getString(R.string.dialog_tag);
            String msg_contents = getString(R.string.objection_no_reason_contents);
            showAlertDialog(msg_tag, msg_contents, false);
        }
        else if (fileAttachmentLayout.getChildCount() == 0) {
            String msg_tag = getString(R.string.dialog_tag);
            String msg_contents = getString(R.string.objection_no_attach_file);
            showAlertDialog(msg_tag, msg_contents, false);
        } else {
            // Each row's tag is its file path; rows with an empty tag are left out.
            final ArrayList<String> attachmentPaths = new ArrayList<>();
            for (int i = 0; i < fileAttachmentLayout.getChildCount(); i++) {
                if (!TextUtils.isEmpty(fileAttachmentLayout.getChildAt(i).getTag().toString())) {
                    attachmentPaths.add(fileAttachmentLayout.getChildAt(i).getTag().toString());
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_tag));
            String msg_contents = getString(R.string.objection_confirm_message);
            builder.setMessage(msg_contents);
            final String msg_okay = getString(R.string.confirm_btn);
            final String msg_cancel = getString(R.string.cancel_btn);
            builder.setPositiveButton(msg_okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Runs only after the user confirms; a cancel leaves the form as it is.
                    new AttachFilesTask().execute(attachmentPaths);
                }
            });
            builder.setNegativeButton(msg_cancel, null);
            // Skips the dialog while the activity is closing, which would otherwise try to attach
            // a window to a finishing activity.
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Wraps the encoded files under objection_attach; a null array is replaced by an empty one, so
     * getParams always finds an array.
     */
    private JSONObject buildParams(JSONArray attachments) {
        JSONObject o = new JSONObject();
        try {
            if (attachments == null) {
                attachments = new JSONArray();
            }
            // If put fails, the error message is shown and the object is returned without the key.
            o.put("objection_attach", attachments);
        } catch (JSONException e) {
            String msg_tag = getString(R.string.error);
            String msg_contents = e.getMessage();
            showAlertDialog(msg_tag, msg_contents, false);
        }
        return o;
    }

    /**
     * Reached only from the MSG_RESULT case of messageHandler, after AttachFilesTask has finished
     * encoding.
     */
    private void sendObjection(final JSONObject objection) {
        // The progress dialog is shown only when a network is available, yet the request is queued
        // either way; dismissProgress copes with no dialog being shown.
        if (isNetworkAvailable()) {
            String msg_title = getString(R.string.system_in_progress);
            String msg_waiting = getString(R.string.waiting);
            progressDialog = ProgressDialog.show(getActivity(), msg_title, msg_waiting);
        }
        // The endpoint is the organisation's stored base URL followed by the fixed API path.
        final String baseUrl = OrgPrefs.getInstance(getContext()).getOrgUrl();
        final String requestUrl = baseUrl + "/api/app/common/objection.do";
        StringRequest request = new StringRequest(
                Request.Method.POST,
                requestUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // result 1 is success and 0 is a failure with a code in result_msg_cd;
                            // any other or missing value does nothing beyond closing the progress
                            // dialog in finally.
                            switch (result.optInt("result")) {
                                case 0:
                                    final String errorCode = result.optString("result_msg_cd");
                                    // These two codes, compared without regard to case, send the
                                    // user back to login; any other code is turned into a message
                                    // by CommonUtils and shown as a toast.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errorCode) ||
                                        "error.api.incorrect_phone".equalsIgnoreCase(errorCode)) {
                                        redirectToLogin();
                                    } else {
                                        String errMsg = CommonUtils.getErrorMessage(errorCode, getActivity());
                                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case 1:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString(R.string.dialog_tag));
                                    String msg_contents = getString(R.string.objection_saved);
                                    builder.setMessage(msg_contents);
                                    // Not cancelable, so the only way out is the button, which
                                    // ends the screen.
                                    builder.setCancelable(false);
                                    String msg_okay = getString(R.string.confirm_btn);
                                    builder.setPositiveButton(msg_okay, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ((BaseFragmentActivity)getActivity()).hideKeyboard();
                                            // Sent through the handler with a delay rather than
                                            // finishing at once, so the keyboard hide goes through
                                            // before the activity closes.
                                            messageHandler.sendEmptyMessageDelayed(MSG_FINISH, 500);
                                        }
                                    });
                                    if (!getActivity().isFinishing()) {
                                        builder.show();
                                    }
                                    break;
                                default:
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to send objection : " + e.getMessage());
                            Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        } finally {
                            // Runs on every path through onResponse, including a body that is not
                            // JSON.
                            dismissProgress();
                        }
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        dismissProgress();
                    }

                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields; obj_start_time and obj_end_time are the 14-digit strings
                // held by the pickers or prefill.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserPrefs.getInstance(getContext()).getToken());
                params.put("obj_start_time", attendTime);
                params.put("obj_end_time", leaveTime);
                params.put("objection_detail", contentsEditText.getText().toString());
                params.put("attend_no", String.valueOf(attendItem.attendNo));
                // objection_no is added only when the constructor got a positive objection number.
                if (objectionNo > 0) {
                    params.put("objection_no", String.valueOf(attendItem.objectionNo));
                }
                // The attachment array is sent as one JSON string field; buildParams makes sure
                // the key holds an array.
                params.put("objection_attach", objection.optJSONArray("objection_attach").toString());
                return params;
            }
        };
        // retryPolicy and requestQueue come from BaseNetworkFragment.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Reads and encodes the chosen files on a worker thread, then hands them back on the UI
     * thread; the paths list comes from submit as the only argument.
     */
    class AttachFilesTask extends AsyncTask<ArrayList<String>, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String msg_title = getString(R.string.system_in_progress);
            String msg_waiting = getString(R.string.load_file_now) + "\n" + getString(R.string.waiting);
            // Stored in the shared progressDialog field, so dismissProgress in deliverResult
            // closes this one before sendObjection may show its own.
            progressDialog = ProgressDialog.show(getContext(), msg_title, msg_waiting);
        }

        /**
         * Returns one JSON object per existing file with name, extension, type, size and data-URI
         * content; missing files are logged and skipped, so the array can be shorter than the
         * list.
         */
        protected JSONArray encodeFiles(ArrayList<String>... params) {
            final ArrayList<String> attachments = params[0];
            JSONArray attachs = new JSONArray();
            for (int i = 0; i < attachments.size(); i++) {
                File file = new File(attachments.get(i));
                if (!file.exists()) {
                    Logger.log("file not exist!! : " + attachments.get(i));
                } else {
                    boolean isImage = false;
                    // Only the flag is set here; the loop stops at the first extension found
                    // anywhere in the lowercased name.
                    for (int j = 0; j < imageExtensions.length; j++) {
                        if (file.getName().toLowerCase().lastIndexOf(imageExtensions[j]) != -1) {
                            isImage = true;
                            break;
                        }
                    }
                    JSONObject o = new JSONObject();
                    String fileName = file.getName();
                    // The extension is the text after the last dot, with its case kept:
                    // "photo.JPG" gives "JPG", and a name without a dot gives the whole name.
                    String[] temp = fileName.split("\\.");
                    String fileExt = temp[temp.length - 1];
                    String mimeType = CommonUtils.getMimeType(getContext(), Uri.fromFile(file));
                    // The Java escape \\ yields one backslash, so the header text holds a
                    // backslash before the semicolon, with the MIME type before it.
                    String header = String.format("data:%s\\;base64,", mimeType);
                    long fileSize = 0L;
                    String fileContent = "";
                    byte[] bytes = null;
                    // Images are re-encoded as JPEG, so fileSize is the length of the re-encoded
                    // bytes, not the size of the file on disk. An image that does not decode (a
                    // TIFF, say) is sent as it is, like any other file.
                    Bitmap bm = null;
                    if (isImage) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full resolution; shrinking is left to
                        // scaleBitmap.
                        options.inSampleSize = 1;
                        bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    }
                    if (bm != null) {
                        boolean landscape = bm.getWidth() > bm.getHeight();
                        // The longer side decides the landscape flag passed to scaleBitmap along
                        // with the target size 1024.
                        Bitmap newBm = CommonUtils.scaleBitmap(bm, 1024, landscape);
                        bytes = CommonUtils.bitmapToJpeg(newBm);
                        fileSize = bytes.length;
                        mimeType = "image/jpeg";
                        header = String.format("data:%s\\;base64,", mimeType);
                    } else {
                        // Files that did not decode are sent byte for byte, with the on-disk
                        // length as fileSize and the type CommonUtils gave.
                        fileSize = file.length();
                        InputStream is = null; ByteArrayOutputStream bos = null;
                        try {
                            is = new FileInputStream(file);
                            // Reads in 8192-byte chunks until read returns -1, collecting the
                            // whole file in memory.
                            byte[] buffer = new byte[8192]; int read;
                            bos = new ByteArrayOutputStream();
                            while ((read = is.read(buffer)) != -1) {
                                bos.write(buffer, 0, read);
                            }
                            bos.flush();
                            bytes = bos.toByteArray();
                            is.close();
                            bos.close();
                        } catch (IOException e) {
                            Logger.log("failed to read file : " + e.getMessage());
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (bos != null) {
                                    bos.close();
                                }
                            } catch (IOException closeError) {
                                Logger.log("failed to close stream : " + e.getMessage());
                            }
                        }
                    }
                    try {
                        // Base64.DEFAULT breaks the output into lines, so the content carries
                        // newline characters after the header.
                        fileContent = header + Base64.encodeToString(bytes, Base64.DEFAULT);
                        o.put("fileName", fileName);
                        o.put("fileExt", fileExt);
                        o.put("fileType", mimeType);
                        o.put("fileSize", fileSize);
                        o.put("fileContent", fileContent);
                        attachs.put(o);
                    } catch (JSONException e) {
                        Logger.log("failed to attach files : " + e.getMessage());
                    }
                }
            }
            // Each file's JSON failure is logged and that file left out, so the rest still go.
            return attachs;
        }

        @Override
        protected JSONArray doInBackground(ArrayList<String>... params) {
            // Runs off the UI thread; the UI work stays in onPreExecute and onPostExecute.
            return encodeFiles(params);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            deliverResult(result);
        }

        /**
         * Called on the UI thread from onPostExecute; posting MSG_RESULT instead of calling
         * sendObjection directly lets the network send run on the handler's next turn.
         */
        protected void deliverResult(JSONArray result) {
            super.onPostExecute(result);
            dismissProgress();
            Message message = Message.obtain(messageHandler, MSG_RESULT, buildParams(result));
            messageHandler.sendMessage(message);
        }

    }

    /**
     * Expects the Intent from the picker started with request code 1818; the result is refused for
     * a duplicate path, a fourth file, an extension not listed or a file over 10 MB.
     */
    public void onFileSelected(final Intent intent) {
        // The picked content Uri is turned into a file system path, which then serves as the row
        // tag and the key for duplicates.
        final String filePath = UriPathResolver.getPath(getActivity(), intent.getData());
        for (int i = 0; i < fileAttachmentLayout.getChildCount(); i++) {
            // Paths are compared without regard to case, so two paths that differ only in case
            // count as the same file.
            if (fileAttachmentLayout.getChildAt(i).getTag().toString().equalsIgnoreCase(filePath)) {
                Toast.makeText(getActivity(), getString(R.string.file_is_already_entry), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (fileAttachmentLayout.getChildCount() >= MAX_FILE_COUNT) {
            Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_many), String.valueOf(MAX_FILE_COUNT)), Toast.LENGTH_LONG).show();
        } else {
            File newFileToAttach = new File(filePath);
            boolean isExtAllowed = false;
            for (int i = 0; i < allowedExtensions.length; i++) {
                // The name must end in the extension: "notes.png.txt" is not a picture.
                if (newFileToAttach.getName().toLowerCase().endsWith("." + allowedExtensions[i])) {
                    isExtAllowed = true;
                    break;
                }
            }
            if (!isExtAllowed) {
                Toast.makeText(getContext(), getString(R.string.file_is_not_allowed_extension), Toast.LENGTH_LONG).show();
            }
            else if (newFileToAttach.length() > MAX_FILE_SIZE) {
                // 10485760 / 1048576 = 10.0, which "###.###" prints as "10" in the too-large
                // message.
                DecimalFormat dFormat = new DecimalFormat("###.###");
                Toast.makeText(getActivity(), String.format(getString(R.string.file_is_too_huge), dFormat.format((double)(MAX_FILE_SIZE) / (1024 * 1024))), Toast.LENGTH_LONG).show();
            } else {
                // Inflated without a parent, then added to fileAttachmentLayout below.
                View attachRow = LayoutInflater.from(getActivity()).inflate(R.layout.file_attach_row, null);
                // The tag is what submit collects as the path to send and what the duplicate check
                // and delete loop compare.
                attachRow.setTag(filePath);
                TextView fileNameTv = (TextView) attachRow.findViewById(R.id.file_attach_row_file_name_tv);
                ImageView deleteIv = (ImageView) attachRow.findViewById(R.id.file_attach_row_del_iv);
                fileNameTv.setText(filePath);
                deleteIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm message shows only the last path segment, while the row
                        // itself shows the full path.
                        String[] temp = filePath.split("/");
                        String fileName = temp[temp.length - 1];
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(getString(R.string.dialog_tag));
                        dialog.setMessage(String.format(getString(R.string.file_delete_confirm_message), fileName));
                        dialog.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes rows whose tag matches this row's path, using the same
                                // case-insensitive match as the duplicate check.
                                for (int i = 0; i < fileAttachmentLayout.getChildCount(); i++) {
                                    if (fileAttachmentLayout.getChildAt(i).getTag().toString().equalsIgnoreCase(filePath)) {
                                        fileAttachmentLayout.removeView(fileAttachmentLayout.getChildAt(i));
                                    }
                                }
                                // With the last row gone the empty text comes back, which also
                                // restores a tap target for the picker.
                                if (fileAttachmentLayout.getChildCount() < 1) {
                                    fileEmptyTextView.setVisibility(View.VISIBLE);
                                }
                                adjustAttachmentHeight();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.cancel_btn), null);
                        if (!getActivity().isFinishing()) {
                            dialog.show();
                        }
                    }
                });
                // The empty text is hidden once a row exists, then the parent row is resized to
                // fit the list.
                fileAttachmentLayout.addView(attachRow);
                if (fileAttachmentLayout.getChildCount() > 0) {
                    fileEmptyTextView.setVisibility(View.GONE);
                }
                adjustAttachmentHeight();
            }
        }
    }

    /**
     * Sizes the parent row as one button height per attachment, with one button height as the
     * least: a 120-pixel button and three files give 360 pixels, while zero or one file gives 120.
     */
    private void adjustAttachmentHeight() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) attachmentParentRow.getLayoutParams();
        // Uses the measured height of the button area, so it reads 0 if called before that view
        // has been laid out.
        lp.height = fileAttachButtonLayout.getHeight();
        if (fileAttachmentLayout.getChildCount() > 1) {
            lp.height = fileAttachmentLayout.getChildCount() * fileAttachButtonLayout.getHeight();
        }
        attachmentParentRow.setLayoutParams(lp);
    }

    /**
     * Safe to call when no dialog was ever shown or one is already closed, which sendObjection and
     * deliverResult rely on.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
