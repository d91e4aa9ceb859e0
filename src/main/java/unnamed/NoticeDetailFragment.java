/*
 * Shows a single notice and keeps it current from the server. The row item arrives through the
 * fragment arguments and is read in onCreate. Its title and date are drawn as soon as the views
 * exist, then refresh() posts the notice number and user token to noticeDetail.do. A successful
 * reply overwrites the item's title, date and contents and redraws them, while failure codes
 * either hand off to redirectToLogin or become a toast. Every reply path closes the progress
 * dialog opened before the request.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_NoticeList.NoticeRowItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notice. It shows the row's title and date at once, then loads noticeDetail.do and shows
 * the title, date and contents. refresh() loads it again.
 */
public class NoticeDetailFragment extends BaseNetworkFragment {

    /**
     * Same key string that NoticeListFragment uses for the extra it puts on the detail intent.
     */
    private static final String ARG_NOTICE_ROW_ITEM = "NOTICE_ROW_ITEM";

    private NoticeRowItem noticeItem;

    private TextView titleTv;
    private TextView dateTv;
    private TextView contentsTv;

    /**
     * Used when the system recreates the fragment; the item then comes from the arguments.
     */
    public NoticeDetailFragment() {
    }

    /**
     * The item goes into the arguments Bundle rather than a field, so it survives recreation, and
     * the no-argument constructor then finds it there in onCreate.
     */
    public NoticeDetailFragment(NoticeRowItem item) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_NOTICE_ROW_ITEM, item);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments noticeItem stays null: showNotice then draws nothing, and refresh
        // shows the no_data toast instead of sending a request.
        if (getArguments() != null) {
            noticeItem = getArguments().getParcelable(ARG_NOTICE_ROW_ITEM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_detail_fragment, null);

        titleTv = (TextView) view.findViewById(R.id.notice_detail_title_tv);
        dateTv = (TextView) view.findViewById(R.id.notice_detail_date_tv);
        contentsTv = (TextView) view.findViewById(R.id.notice_detail_contents_tv);

        // Runs only after the three views are bound, since showNotice writes into them; it shows
        // the row's own data while the request is in flight.
        showNotice();
        // The host activity only refreshes from its menu, so the first load starts here.
        refresh();

        return view;
    }

    private void showNotice() {
        if (noticeItem == null) {
            return;
        }
        titleTv.setText(noticeItem.title);
        dateTv.setText(NoticeListAdapter.formatDate(noticeItem.date));
        contentsTv.setText(noticeItem.contents);
    }

    private void requestDetail(String url) {
        // Every branch below ends in dismissProgressDialog, including a JSON parse failure, so
        // this dialog is closed whatever the reply.
        showProgressDialog(getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optInt gives 0 when result is missing or not a number, so such a
                            // reply takes the failure branch, where result_msg_cd then reads as
                            // empty text.
                            int result = jsonObject.optInt("result");
                            switch (result) {
                                //request failed
                                case 0:
                                    String errCd = jsonObject.optString("result_msg_cd");
                                    // Compared without regard to case; these two codes send the
                                    // user back to login, and any other code becomes a toast built
                                    // by getErrorMessage.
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
                                    JSONObject value = jsonObject.optJSONObject("value");
                                    if (value != null) {
                                        // The server's fields overwrite the item itself. A missing
                                        // key reads as empty text, and a notice_date of JSON null
                                        // reads as "null", which formatDate shows as empty.
                                        noticeItem.title = value.optString("notice_title");
                                        noticeItem.date = value.optString("notice_date");
                                        noticeItem.contents = value.optString("notice_contents");
                                        showNotice();
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                // A result other than 0 or 1 changes nothing on screen.
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            Logger.log("failed to parse notice detail : " + e.getMessage());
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
                // noticeItem is non-null here because refresh returns before building a request
                // without it. Volley calls getParams when it builds the body, so the token is read
                // at send time.
                params.put("notice_no", String.valueOf(noticeItem.noticeNo));
                return params;
            }
        };
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Loads the notice again from the server. Without a notice item there is nothing to load.
     */
    public void refresh() {
        if (noticeItem == null) {
            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }
        // The base URL is read on each call, so a changed organisation setting applies to the next
        // refresh.
        String url = OrgPrefs.getInstance(getContext()).getOrgUrl() + "/api/app/common/noticeDetail.do";
        requestDetail(url);
    }
}
