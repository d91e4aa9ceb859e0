/*
 * Base fragment that gives subclasses a Volley request queue and a shared retry policy, along with
 * helpers for progress and alert dialogs, a login redirect and a connectivity check. onCreate
 * builds requestQueue and retryPolicy, so a subclass that overrides it must call super.onCreate
 * before queueing any request. The progress dialog field is private, so showProgressDialog and
 * dismissProgressDialog manage only the dialog they created.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.LoginActivity;

public class BaseNetworkFragment extends Fragment {

    /**
     * Request timeout in milliseconds (10 s), used by the retry policy built in onCreate(Bundle).
     */
    protected final int timeoutMillis = 10000;
    protected RequestQueue requestQueue;
    protected RetryPolicy retryPolicy;

    private ProgressDialog progressDialog;

    public BaseNetworkFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(getContext());
        // Each attempt waits up to 10 s and one retry is allowed; with a backoff multiplier of 1.0
        // the retry keeps the same 10 s timeout, so a failing request takes about 20 s to reach
        // the error callback.
        retryPolicy = new DefaultRetryPolicy(timeoutMillis, 1, 1.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * An earlier dialog is closed before the new one replaces it in the field, so at most one
     * stays visible, and the new dialog cannot be cancelled with the back key.
     */
    protected void showProgressDialog(String title, String message) {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getContext(), title, message);
        progressDialog.setCancelable(false);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showAlertDialog(String title, String message, final boolean finishActivity) {
        // Any RuntimeException while building or showing the dialog is logged and swallowed, so
        // callers never see it.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(message);
            // A dialog that finishes the activity cannot be cancelled, so the user must press
            // confirm; otherwise it can be dismissed, and confirm does nothing more.
            builder.setCancelable(!finishActivity);
            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishActivity)
                        getActivity().finish();
                }
            });
            builder.show();
        } catch (RuntimeException e) {
            Logger.log("can't show dialog : " + e.getMessage());
        }
    }

    protected void redirectToLogin() {
        dismissProgressDialog();

        UserPrefs.getInstance(getContext()).clear();
        Intent intent = new Intent(getContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK makes login the root of a fresh task and drops every activity
        // in the current one; UserPrefs is cleared before the login screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();

    }

    /**
     * True when ConnectivityManager reports an active network that is connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }


}
