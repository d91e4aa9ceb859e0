/*
 * Shows the signed-in user's objections, loaded from the organisation's server. refresh builds the
 * endpoint URL and calls requestList, which POSTs the stored token, turns the JSON "value" array
 * into items, sorts them newest first and notifies the adapter. The list given to the adapter is
 * filled in place. onCreateView must run before refresh, because the response handler uses the
 * list, adapter and layouts that initViews creates. Tapping an item of type 0 opens a detail
 * screen carrying that item and a detail object holding its objection number.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.ObjectionViewActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_Objection.ObjectionListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectionListFragment extends BaseNetworkFragment {
    private RecyclerView recyclerView;
    private ObjectionListAdapter adapter;
    private ArrayList<ObjectionListItem> objectionList;

    private RelativeLayout noDataLayout;			// 데이터 없음
    /**
     * Holds the list. It is shown when the server returns at least one objection and hidden when
     * the array is empty.
     */
    private LinearLayout blockLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.objection_list_fragment, null);
        // Creates the views, list and adapter that requestList later fills and toggles.
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        noDataLayout = (RelativeLayout)view.findViewById(R.id.objection_list_no_data_rl);
        blockLayout = (LinearLayout)view.findViewById(R.id.objection_list_block_ll);

        recyclerView = (RecyclerView)view.findViewById(R.id.objection_list_rv);
        objectionList = new ArrayList<>();
        adapter = new ObjectionListAdapter(getActivity(), objectionList);
        adapter.setListener(new ObjectionListAdapter.ObjectionListClickListener() {
            @Override
            public void onItemClick(int position, int itemType, ObjectionListItem item) {
                // Items built in requestList always get type 0, so every loaded row opens the
                // detail screen.
                if (itemType == 0) {
                    // The detail object starts empty except for the objection number, which the
                    // detail screen can use to find the objection.
                    AttendLectureViewingDetailItem detailItem = new AttendLectureViewingDetailItem();
                    detailItem.objectionNo = item.objectionNo;
                    openDetail(item, detailItem);
                }
            }
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void sortList(ArrayList<ObjectionListItem> list) {
        // A null or empty list is returned unchanged.
        if(list == null || list.size() == 0) {
            return;
        }

        // Newest objection date first
        Collections.sort(list, new Comparator(){
            @Override
            public int compare(Object t1, Object t2) {
                return compareItems((ObjectionListItem) t1, (ObjectionListItem) t2);
            }

            // Both casts above already succeeded, so the type test is false only for null items,
            // which compare as equal.
            public int compareItems(ObjectionListItem item1, ObjectionListItem item2) {
                if(item1 instanceof ObjectionListItem && item2 instanceof ObjectionListItem)
                {
                    // objectionDate must hold a whole number. An empty or non-numeric value throws
                    // NumberFormatException, which the JSONException catch in onResponse does not
                    // handle, though its finally block still closes the dialog.
                    long date1 = Long.parseLong(item1.objectionDate);
                    long date2 = Long.parseLong(item2.objectionDate);
                    // Larger values sort first. With date1 = 5 and date2 = 9 this returns 1, so
                    // item1 goes after item2 and the list reads 9, 5.
                    if(date1 < date2) {
                        return 1;
                    } else if(date2 < date1) {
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

    private void openDetail(ObjectionListItem listItem, AttendLectureViewingDetailItem detailItem) {
        Intent intent = new Intent(getActivity(), ObjectionViewActivity.class);
        // If ObjectionViewActivity is already in the task, the activities above it are cleared and
        // the existing instance gets the new intent instead of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The detail screen reads the two objects back under these keys, so renaming a key means
        // changing both sides.
        intent.putExtra("OBJECT_LIST_ITEM", listItem);
        intent.putExtra("OBJECT_DETAIL_ITEM", detailItem);
        startActivity(intent);
    }

    private void requestList(String url) {
        // The dialog closes in either the finally block of onResponse or the error listener,
        // whichever handles the reply.
        showProgressDialog(getString(R.string.attendance_list_header_title), getString(R.string.attendance_list_searching) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // The list is emptied before parsing, so an error result or a parse failure
                    // also leaves it empty, and the adapter is told.
                    objectionList.clear();
                    adapter.notifyDataSetChanged();
                    JSONObject result = new JSONObject(s);
                    // Result 0 is a server-side error and 1 is success. Any other value falls
                    // through the switch, leaving the list cleared and the layouts as they were.
                    switch (result.optInt("result")) {
                        case 0: {
                            String resultCode = result.optString("result_msg_cd");
                            // An invalid token or a phone mismatch sends the user back to login.
                            // Any other code is turned into a readable message and shown as a
                            // toast.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(resultCode) || "error.api.incorrect_phone".equalsIgnoreCase(resultCode)) {
                                redirectToLogin();
                            } else {
                                String message = CommonUtils.getErrorMessage(resultCode, getActivity());
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }

                        case 1: {
                            JSONArray array = result.optJSONArray("value");
                            objectionList.clear();
                            if (array != null && array.length() > 0) {
                                for (int i=0; i < array.length(); i++) {
                                    ObjectionListItem item = new ObjectionListItem();
                                    item.type = 0;
                                    // The opt getters give 0 or an empty string for missing keys,
                                    // so absent fields do not throw here.
                                    item.objectionNo = array.optJSONObject(i).optInt("objection_no");
                                    item.objectionDate = array.optJSONObject(i).optString("objection_date");
                                    item.refer = array.optJSONObject(i).optString("objection_refer");
                                    item.accountId = array.optJSONObject(i).optString("objection_account_id");
                                    item.accountName = array.optJSONObject(i).optString("objection_account_nm");
                                    item.startTime = array.optJSONObject(i).optString("objection_start_time");
                                    item.endTime = array.optJSONObject(i).optString("objection_end_time");
                                    item.status = array.optJSONObject(i).optInt("objection_status");
                                    objectionList.add(item);
                                }

                                // Sorting happens before the notify call, so the adapter binds the
                                // rows in date order.
                                sortList(objectionList);

                                adapter.notifyDataSetChanged();

                                // The list and the no-data layout are shown one at a time, so each
                                // branch sets both.
                                blockLayout.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                                blockLayout.setVisibility(View.GONE);
                                noDataLayout.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged. The list stays cleared and no message is
                    // shown to the user.
                    Logger.log("failed to parse json : " + e.getMessage());
                } finally {
                    // This runs after success, server error and parse failure alike, so the
                    // progress dialog never stays open after a reply.
                    dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The list is cleared only in onResponse, so after a network failure the
                // previously loaded rows stay on screen.
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                dismissProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // For a POST, Volley sends these pairs as the form body, so the token goes in the
                // body rather than in the URL.
                params.put("token", UserPrefs.getInstance(getActivity()).getToken());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // retryPolicy and requestQueue are not declared in this class, so they come from
        // BaseNetworkFragment.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    public void refresh() {
        // Closes any dialog left open by an earlier request before requestList opens a new one.
        dismissProgressDialog();

        // The organisation's base URL from OrgPrefs is joined with the fixed objection-list path.
        String url = new StringBuilder(OrgPrefs.getInstance(getActivity()).getOrgUrl()).append("/api/app/common/objectionList.do").toString();
        requestList(url);
    }
}
