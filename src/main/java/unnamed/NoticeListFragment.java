/*
 * Lists the organisation's notices. The fragment owns one ArrayList, which it hands to the adapter
 * once and refills in place from noticeList.do replies. After each successful load it calls
 * notifyDataSetChanged and switches between the list and the empty-state text. Tapping a row whose
 * type is 0 starts NoticeDetailActivity with that row. Failure codes either hand off to
 * redirectToLogin or show a toast, and every reply path closes the progress dialog opened before
 * the request.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_NoticeList.NoticeRowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notice list. refresh() loads noticeList.do; a tap on a row opens NoticeDetailActivity with the
 * row as the NOTICE_ROW_ITEM extra. An empty list shows the empty-state text instead.
 */
public class NoticeListFragment extends BaseNetworkFragment {

    private RecyclerView noticeRv;
    private TextView emptyTv;
    private NoticeListAdapter adapter;

    /**
     * Shared with the adapter; refilled in place, so the field must not be reassigned.
     */
    private ArrayList<NoticeRowItem> noticeItems = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_list_fragment, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        noticeRv = (RecyclerView) view.findViewById(R.id.notice_list_rv);
        emptyTv = (TextView) view.findViewById(R.id.notice_list_empty_tv);

        // Created once per view. The listener only opens rows of type 0, which is the only type
        // this fragment builds.
        adapter = new NoticeListAdapter(noticeItems, getContext());
        adapter.setListener(new NoticeListAdapter.NoticeClickListener() {
            @Override
            public void onItemClick(int position, int itemType, NoticeRowItem item) {
                if (itemType == 0) {
                    openDetail(item);
                }
            }
        });
        noticeRv.addItemDecoration(new DividerItemDecoration(getContext()));
        noticeRv.setLayoutManager(new LinearLayoutManager(getContext()));
        noticeRv.setItemAnimator(new DefaultItemAnimator());
        noticeRv.setAdapter(adapter);

        // Starts in the empty state, so the empty text is shown until a successful reply brings at
        // least one row.
        showList(false);
    }

    private void openDetail(NoticeRowItem item) {
        Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
        // Same key string as NoticeDetailFragment's ARG_NOTICE_ROW_ITEM; the item goes in as a
        // Parcelable, just as that fragment stores it in its arguments.
        intent.putExtra("NOTICE_ROW_ITEM", item);
        startActivity(intent);
    }

    /**
     * Exactly one of the list and the empty-state text is visible.
     */
    private void showList(boolean hasItems) {
        noticeRv.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        emptyTv.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }

    private void requestList(String url) {
        // Closed by dismissProgressDialog at the end of both listeners, including after a JSON
        // parse failure.
        showProgressDialog(getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing or non-numeric result reads as 0 and is handled as a
                            // failure, with result_msg_cd then empty.
                            int result = jsonObject.optInt("result");
                            switch (result) {
                                //request failed
                                case 0:
                                    String errCd = jsonObject.optString("result_msg_cd");
                                    // Compared without regard to case. These two codes lead to
                                    // redirectToLogin and others to a toast from getErrorMessage;
                                    // either way the list stays as it was.
                                    if ("error.api.tokeninvalid".equalsIgnoreCase(errCd)
                                            || "error.api.incorrect_phone".equalsIgnoreCase(errCd)) {
                                        redirectToLogin();
                                    } else {
                                        String errMsg = CommonUtils.getErrorMessage(errCd, getContext());
                                        Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                //request succeed
                                case 1:
                                    // Cleared before parsing so that a reload replaces the rows
                                    // instead of appending. If value is missing, the list ends
                                    // empty and the empty text is shown.
                                    noticeItems.clear();
                                    JSONArray array = jsonObject.optJSONArray("value");
                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject row = array.optJSONObject(i);
                                            // Array entries that are not JSON objects are skipped,
                                            // so the list can hold fewer rows than the array.
                                            if (row == null) continue;
                                            NoticeRowItem item = new NoticeRowItem();
                                            // Type 0 makes the adapter inflate a notice row and
                                            // lets the click listener open the detail screen.
                                            item.type = 0;
                                            // A missing notice_no reads as 0, and that number is
                                            // what the detail screen later posts.
                                            item.noticeNo = row.optInt("notice_no");
                                            item.title = row.optString("notice_title");
                                            item.date = row.optString("notice_date");
                                            noticeItems.add(item);
                                        }
                                    }
                                    // Example: a reply with three objects gives three rows and
                                    // showList(true), while an empty array gives showList(false).
                                    adapter.notifyDataSetChanged();
                                    showList(noticeItems.size() > 0);
                                    break;
                                default:
                                    // Any other result leaves the list and its visibility
                                    // unchanged.
                                    break;
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to parse notice list : " + e.getMessage());
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the previous rows stay on screen.
                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        dismissProgressDialog();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserPrefs.getInstance(getContext()).getToken());
                return params;
            }
        };
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Reloads the list from the server.
     */
    public void refresh() {
        // The base URL is read on each call, so a changed organisation setting applies to the next
        // reload.
        String url = OrgPrefs.getInstance(getContext()).getOrgUrl() + "/api/app/common/noticeList.do";
        requestList(url);
    }
}
