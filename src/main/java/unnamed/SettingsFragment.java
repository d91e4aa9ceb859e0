/*
 * Shows the user's push-notification setting as a single switch, loads it from the organisation's
 * server and saves changes back after confirmation. Loading starts only through refresh, which
 * calls loadSettings; the response is turned into a switch item by applySettings, stored in items
 * and shown by the adapter. The save button's confirmation calls saveSettings, which posts every
 * switch item's key and value with the user token. A successful save sends message 0 to handler,
 * whose dialog calls refresh to reload. The token-invalid and incorrect-phone codes in either
 * reply lead to redirectToLogin; a failed load instead sends the user back to HomeActivity.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.HomeActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_gyotong.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseNetworkFragment {
    private RecyclerView recyclerView;
    private Button cancelButton;
    private Button saveButton;
    private PushSettingAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set only in refresh and cleared in hideProgress, which both the load and the save responses
     * call.
     */
    private boolean isLoading;
    /**
     * The list shared with the adapter; applySettings rewrites it, and the save request reads it
     * to build its fields.
     */
    private ArrayList<PushSettingItem> items = new ArrayList<>();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push_setting_fragment, null);
        // Only the views are built here; items stays empty until a refresh and its loadSettings
        // response fill it.
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.push_article_recycler_list);
        cancelButton = view.findViewById(R.id.push_setting_cancel_btn);
        saveButton = view.findViewById(R.id.push_setting_save_btn);
        adapter = new PushSettingAdapter(items, getContext());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setListener(new PushSettingAdapter.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(@NonNull PushSettingSwitchItem item) {

            }
        });

        //save settings
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving asks first; only the positive button sends the request, while the
                // negative button just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.push_save_confirm_msg));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //네트워크 요청하여 알림정보 저장
                        saveSettings();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_btn), null);

                // The dialog is shown only while the host activity is not finishing.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without saving.
                getActivity().finish();
            }
        });
    }

    /**
     * Posts the current switch values with the token, shows a progress dialog until the reply
     * arrives, and hands success to handler.
     */
    private void saveSettings() {
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
        String url = OrgPrefs.getInstance(getContext()).getOrgUrl();
        // As a POST, the request sends the map built below as form parameters.
        StringRequest request = new StringRequest(Request.Method.POST, url + "/api/app/common/saveUserPref.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    switch (o.optInt("result")) {
                        case 0:
                            String code = o.optString("result_msg_cd");
                            // Either code, compared with case ignored, sends the user to login;
                            // any other code is shown as a localized message.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(code) || "error.api.incorrect_phone".equalsIgnoreCase(code)) {
                                redirectToLogin();

                            } else {
                                String msg = CommonUtils.getErrorMessage(code, getContext());
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                            break;

                        case 1:
                            // Success is passed on as message 0; handler shows the confirmation,
                            // and its OK reloads the settings.
                            handler.sendEmptyMessage(0);
                            break;
                    }
                } catch (JSONException e) {
                    Logger.log("failed to save user setting : " + e.getMessage());
                    Toast.makeText(getContext(), SettingsFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } finally {
                    // Runs on every outcome of the response, so the progress dialog is closed and
                    // isLoading reset.
                    hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), SettingsFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The stored token is sent with every request so that the server can identify the
                // user.
                String token = UserPrefs.getInstance(SettingsFragment.this.getContext()).getToken();
                params.put("token", token);
                // Only switch items are sent, each under its own key, and an empty value is sent
                // as "N". For example, push_receive_yn with value "Y" gives the fields token and
                // push_receive_yn=Y.
                if(items != null){
                    for (PushSettingItem item : items) {
                        if(item instanceof PushSettingSwitchItem){
                            PushSettingSwitchItem s = (PushSettingSwitchItem)item;
                            params.put(s.key, TextUtils.isEmpty(s.value) ? "N" : s.value);
                        }
                    }
                }

                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);

    }

    /**
     * Requests the stored preferences with only the token and, on success, rebuilds items from the
     * returned "value" object.
     */
    private void loadSettings() {
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
        String url = OrgPrefs.getInstance(getContext()).getOrgUrl();
        StringRequest request = new StringRequest(Request.Method.POST, url + "/api/app/common/viewUserPref.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    switch (o.optInt("result")) {
                        case 0:
                            String code = o.optString("result_msg_cd");
                            // Same handling as in saveSettings: the two codes lead to login, and
                            // other codes are shown as text.
                            if ("error.api.tokeninvalid".equalsIgnoreCase(code) || "error.api.incorrect_phone".equalsIgnoreCase(code)) {
                                redirectToLogin();

                            } else {
                                String msg = CommonUtils.getErrorMessage(code, getContext());
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                            break;

                        case 1:
                            JSONObject data = o.optJSONObject("value");
                            // If "value" is missing or is not an object, nothing is applied and
                            // the list keeps its previous contents.
                            if (data != null) {
                                applySettings(data);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Logger.log("failed to request user setting : " + e.getMessage());
                    Toast.makeText(getContext(), SettingsFragment.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } finally {
                    hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed first, so the alert is not shown beneath it.
                hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The alert cannot be cancelled; only OK leaves this screen.
                builder.setCancelable(false);
                builder.setTitle(SettingsFragment.this.getString(R.string.dialog_tag));
                builder.setMessage(SettingsFragment.this.getString(R.string.unable_yet_warning));
                builder.setPositiveButton(SettingsFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), HomeActivity.class);
                        // CLEAR_TOP brings an existing HomeActivity in the task to the front and
                        // finishes the activities above it; SINGLE_TOP reuses that instance
                        // instead of creating a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        SettingsFragment.this.startActivity(intent);
                        getActivity().finish();
                    }
                });

                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                String token = UserPrefs.getInstance(SettingsFragment.this.getContext()).getToken();
                params.put("token", token);

                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);

    }

    /**
     * Replaces items with one switch for push_receive_yn and redraws the list. Clearing first
     * means that a reload replaces the switch instead of adding a second one.
     */
    private void applySettings(@NonNull JSONObject data) {
        items.clear();
        Pair push = new Pair<>("push_receive_yn", data.optString("push_receive_yn"));
        PushSettingSwitchItem setting = new PushSettingSwitchItem();
        setting.type = 0;
        setting.key = (String) push.first;
        // The value is normalised to "Y" or "N": an empty value gives "N", "y" or "Y" gives "Y",
        // and anything else, such as "1", gives "N".
        setting.value = TextUtils.isEmpty((CharSequence) push.second) ? "N" : ((String) push.second).equalsIgnoreCase("Y") ? "Y" : "N";
        setting.title = getString(R.string.push_using_title_msg);
        setting.description = getString(R.string.push_using_description_msg);
        items.add(setting);
        adapter.notifyDataSetChanged();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isLoading = false;
    }

    /**
     * Only message 0 is handled; it shows the save-success dialog, whose OK calls refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.push_save_success_msg));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh();
                    }
                });
                // The dialog is shown only while the host activity is not finishing.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts a load only when none is running. The same adapter is attached again at once; the
     * loaded data appears later, when applySettings notifies the adapter.
     */
    public void refresh() {
        if (!isLoading) {
            isLoading = true;
            loadSettings();
            recyclerView.setAdapter(adapter);
        }
    }
}
