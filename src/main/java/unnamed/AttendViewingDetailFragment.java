/*
 * Shows the student's attendance records for the current lecture as a list and sends row taps to
 * objection screens. The host calls refresh, which POSTs the saved token to the organisation's
 * attendList endpoint. The response handler rebuilds the shared items list, sorts it newest first,
 * updates the accumulated-time label and switches between the list block and the no-lecture
 * layout. The base class's onCreate must have built requestQueue and retryPolicy before refresh
 * runs, and initViews must have run, since it creates the list, adapter and views. Depending on
 * the row's fields, a tap opens a new objection form, the view of an existing objection, or an
 * alert.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ObjectionActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ObjectionListActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ObjectionViewActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Objection.ObjectionListItem;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendViewingDetailFragment extends BaseNetworkFragment {

    private FloatingActionButton newObjectionButton;
    private Button objectionListButton;
    private TextView accrueTimeText;

    private RecyclerView recyclerView;
    private AttendViewingDetailAdapter adapter;
    /**
     * Handed to the adapter in initViews; loadAttendList clears and refills this same list in
     * place and then notifies the adapter, rather than building a new list.
     */
    private ArrayList<AttendViewingDetailItem> items;

    private LinearLayout listBlockLayout;
    private RelativeLayout noLectureLayout;

    /**
     * Loading dialog for loadAttendList, separate from the base class's private progress dialog,
     * so it is closed with dismissLoadingDialog and not with dismissProgressDialog.
     */
    private ProgressDialog progressDialog;

    public AttendViewingDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.attendance_viewing_detail_fragment, null);

        initViews(rootView);

        return rootView;
    }

    /**
     * Binds the views, creates the empty list and its adapter, and wires the row, list-button and
     * floating-button handlers; each new view gets a fresh list and adapter.
     */
    private void initViews(View root) {
        accrueTimeText = (TextView) root.findViewById(R.id.attendance_viewing_detail_time_tv);
        noLectureLayout = (RelativeLayout) root.findViewById(R.id.attendance_no_lecture_rl);
        listBlockLayout = (LinearLayout) root.findViewById(R.id.attendance_viewing_detail_list_block_ll);
        newObjectionButton = (FloatingActionButton) root.findViewById(R.id.new_objection_floating_btn);
        objectionListButton = (Button) root.findViewById(R.id.attendance_viewing_detail_objection_list_btn);

        recyclerView = (RecyclerView) root.findViewById(R.id.attendance_viewing_detail_list);

        items = new ArrayList<>();

        adapter = new AttendViewingDetailAdapter(getContext(), items);
        adapter.setListener(new AttendViewingDetailAdapter.AttendViewingDetailClickListener() {
            @Override
            public void onItemClick(int position, int itemType, AttendViewingDetailItem item) {
                // Only lecture rows (itemType 0) respond to taps. loadAttendList sets type 0
                // on every row it builds.
                if (itemType != 0) return;

                // 이의신청 가능?
                AttendLectureViewingDetailItem tempItem = (AttendLectureViewingDetailItem) item;
                // objectionAvailableYn is compared case-insensitively, so "y" also opens the form
                // with this row; any other value, including an absent one, falls through to the
                // else branch.
                if ("Y".equalsIgnoreCase(tempItem.objectionAvailableYn)) {
                    openObjectionForm(tempItem);

                } else {

                    // move to view detail of objection
                    if (tempItem.attendType != 1 && item instanceof AttendLectureViewingDetailItem) {
                        ObjectionListItem listItem = new ObjectionListItem();
                        listItem.accountId = UserPrefs.getInstance(getContext()).getUserId();
                        listItem.accountName = UserPrefs.getInstance(getContext()).getStudentName();
                        listItem.startTime = tempItem.attendDate;
                        listItem.endTime = tempItem.outDate;
                        listItem.objectionNo = tempItem.objectionNo;
                        openObjectionView(listItem, tempItem);
                        return;
                    }

                    // 이의신청 불가능
                    showAlertDialog(getString(R.string.dialog_tag), getString(R.string.objection_is_unable), false);
                }

            }
        });

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        objectionListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ObjectionListActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an ObjectionListActivity already in the back
                // stack and closes the activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        newObjectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ObjectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A new objection has no source row, so a blank item carries only the user id,
                // name and lecture number from UserPrefs; the stored lecture number must be a
                // decimal integer string for Integer.parseInt.
                AttendLectureViewingDetailItem item = new AttendLectureViewingDetailItem();
                item.userId = UserPrefs.getInstance(getContext()).getUserId();
                item.userName = UserPrefs.getInstance(getContext()).getStudentName();
                item.lectureNo = Integer.parseInt(UserPrefs.getInstance(getContext()).getLectureNo());
                intent.putExtra("LEC_DETAIL_ITEM", item);
                // The IS_NEW_OBJECTION extra set to 1 sets this launch apart from
                // openObjectionForm, which passes an existing row and no such extra.
                intent.putExtra("IS_NEW_OBJECTION", 1);
                startActivity(intent);
            }
        });
    }

    /**
     * Passes both the assembled list item and the original row, under separate keys.
     */
    private void openObjectionView(ObjectionListItem item, AttendLectureViewingDetailItem tempItem) {
        Intent intent = new Intent(getContext(), ObjectionViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("OBJECT_LIST_ITEM", item);
        intent.putExtra("OBJECT_DETAIL_ITEM", tempItem);
        startActivity(intent);
    }

    /**
     * Sorts in place, newest attendDate first; a null or empty list is left untouched.
     */
    private void sortItems(ArrayList<AttendViewingDetailItem> items) {
        if (items == null || items.size() == 0) return;
        Collections.sort(items, new Comparator<AttendViewingDetailItem>() {
            @Override
            public int compare(AttendViewingDetailItem lhs, AttendViewingDetailItem rhs) {
                return compareByAttendDate(lhs, rhs);
            }

            // attendDate must be a decimal number string, since both sides go through
            // Long.parseLong. The order is reversed from natural order: lhs 100 and rhs 200 gives
            // 1, so the row dated 100 sorts after the one dated 200. A pair that is not two
            // lecture rows compares equal and keeps its relative order, as Collections.sort is
            // stable.
            public int compareByAttendDate(AttendViewingDetailItem lhs, AttendViewingDetailItem rhs) {
                if (lhs instanceof AttendLectureViewingDetailItem && rhs instanceof AttendLectureViewingDetailItem) {
                    long lhsAttendDate = Long.parseLong(
                            ((AttendLectureViewingDetailItem) lhs).attendDate);

                    long rhsAttendDate = Long.parseLong(
                            ((AttendLectureViewingDetailItem) rhs).attendDate);

                    if (lhsAttendDate < rhsAttendDate) {
                        return 1;
                    } else if (rhsAttendDate < lhsAttendDate) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Hands the tapped row itself to ObjectionActivity, without the IS_NEW_OBJECTION extra that
     * the floating button adds.
     */
    private void openObjectionForm(AttendLectureViewingDetailItem tempItem) {
        Intent intent = new Intent(getContext(), ObjectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("LEC_DETAIL_ITEM", tempItem);
        startActivity(intent);
    }

    /**
     * Shows a loading dialog, then queues a POST whose Volley callbacks run on the main thread;
     * every path through both callbacks ends in dismissLoadingDialog.
     */
    private void loadAttendList(String url) {

        progressDialog = ProgressDialog.show(getContext(), getString(R.string.attendance_list_header_title), getString(R.string.attendance_list_searching) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // The list is cleared before the result code is read, so every response,
                    // success or failure, discards the previous rows, and the adapter is told.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    JSONObject responseObject = new JSONObject(response);
                    // optInt yields 0 when result is missing or not numeric, so such a response
                    // takes the failure branch; values other than 0 and 1 match no case and leave
                    // the list empty with the layouts unchanged.
                    switch (responseObject.optInt("result")) {
                        case 1:

                            // success
                            JSONObject object = responseObject.optJSONObject("value");
                            // Without a value object the list stays cleared, but the accrued-time
                            // label and the layout visibility keep their previous state.
                            if (object != null) {
                                // total_accrue_time falls back to 0 when missing, and CommonUtils
                                // formats it for display.
                                long totalAccrueTime = object.optLong("total_accrue_time");
                                accrueTimeText.setText(CommonUtils.formatDuration(totalAccrueTime, getContext()));

                                JSONArray attendDataArray = object.optJSONArray("attend_data");

                                // An empty or missing attend_data array hides the list block and
                                // shows the no-lecture layout.
                                if (attendDataArray != null && attendDataArray.length() > 0) {
                                    for (int i = 0; i < attendDataArray.length(); i++) {

                                        AttendLectureViewingDetailItem listItem = new AttendLectureViewingDetailItem();
                                        // Type 0 marks a lecture row, which the click listener
                                        // both accepts and casts to
                                        // AttendLectureViewingDetailItem.
                                        listItem.type = 0;

                                        listItem.attendNo = attendDataArray.optJSONObject(i).optInt("attend_no");
                                        listItem.attendDate = attendDataArray.optJSONObject(i).optString("attend_date");
                                        // A JSON null out_date is stored as empty text, because
                                        // optString alone would return the text "null" for it.
                                        if (!attendDataArray.optJSONObject(i).isNull("out_date")) {
                                            listItem.outDate = attendDataArray.optJSONObject(i).optString("out_date");
                                        } else {
                                            listItem.outDate = "";
                                        }
                                        listItem.accrueTime = attendDataArray.optJSONObject(i).optLong("accrue_time");
                                        listItem.attendType = attendDataArray.optJSONObject(i).optInt("attend_type");
                                        listItem.objectionAvailableYn = attendDataArray.optJSONObject(i).optString("objection_available_yn");
                                        listItem.objectionNo = attendDataArray.optJSONObject(i).optInt("objection_no");
                                        listItem.objectionStatus = attendDataArray.optJSONObject(i).optInt("objection_status");

                                        items.add(listItem);

                                        Logger.log(attendDataArray.optJSONObject(i).toString());
                                    }

                                    // Sorted once after all rows are added, so a single notify
                                    // redraws the whole list in its final order.
                                    sortItems(items);
                                    adapter.notifyDataSetChanged();
                                    listBlockLayout.setVisibility(View.VISIBLE);
                                    noLectureLayout.setVisibility(View.GONE);
                                } else {
                                    listBlockLayout.setVisibility(View.GONE);
                                    noLectureLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case 0:
                            // fail

                            String msgCode = responseObject.optString("result_msg_cd");
                            // An invalid token or mismatched phone ends the session:
                            // redirectToLogin clears UserPrefs and restarts at the login screen.
                            // Any other failure code is mapped to a localized message by
                            // CommonUtils.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(msgCode)
                                    || "error.api.incorrect_phone".equalsIgnoreCase(msgCode)) {
                                redirectToLogin();
                            } else {
                                String msg = CommonUtils.getErrorMessage(msgCode, getContext());
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }

                            break;
                    }

                } catch (JSONException e) {
                    // A body that is not valid JSON lands here after the list was already cleared,
                    // so the user sees an empty list and the network-error toast.
                    Logger.log("failed to moveToObjectionForm : " + e.getMessage());
                    Toast.makeText(getContext(), AttendViewingDetailFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } finally {
                    // Runs on success, failure and parse errors alike, so the loading dialog never
                    // stays open after a response.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on an HTTP error or once the retry policy is used up; the list keeps its
                // previous rows, since it is only cleared in onResponse.
                Toast.makeText(getContext(), AttendViewingDetailFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                dismissLoadingDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // The parameters used in our request
                Map<String, String> parameters = new HashMap<>();

                // The session token is the only form field, and Volley encodes this map as the
                // POST body.
                parameters.put("token", UserPrefs.getInstance(AttendViewingDetailFragment.this.getContext()).getToken());
                return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds no headers beyond Volley's defaults.
                return super.getHeaders();
            }
        };

        // Uses the queue and retry policy that the base class creates in onCreate(Bundle).
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);

    }

    public void refresh() {
        // Any dialog left by an earlier call is closed first, because loadAttendList overwrites
        // the field with a new one and an open dialog would otherwise lose its only reference.
        dismissLoadingDialog();
        // The endpoint is built from the organisation base URL stored in OrgPrefs.
        String url = OrgPrefs.getInstance(getContext()).getOrgUrl() + "/api/app/common/attendList.do";
        loadAttendList(url);
    }

    /**
     * The null check covers calls made before the first load has created a dialog.
     */
    private void dismissLoadingDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
