package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvinex.attendance.ucheckplusstud_gyotong.R;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.LoginActivity;

/**
 * Base for fragments that send network requests. It owns the request queue, the retry policy, a
 * progress dialog, and shared alert and logout helpers.
 */
public class BaseNetworkFragment extends hj {

    /**
     * Request timeout in milliseconds (10 s), used by the retry policy built in a(Bundle).
     */
    protected final int timeoutMillis = 10000;
    protected nu requestQueue;
    protected nx retryPolicy;

    private ProgressDialog progressDialog;

    public BaseNetworkFragment() {

    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Both are created here, so subclasses can send requests only after this has run.
        requestQueue = oq.a(k());
        retryPolicy = new nk(timeoutMillis, 1, 1.0F);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.a(inflater, container, savedInstanceState);
    }

    /**
     * Any dialog already showing is dismissed first, so this class keeps at most one open. The new
     * one cannot be cancelled.
     */
    protected void showProgressDialog(String title, String message) {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(k(), title, message);
        progressDialog.setCancelable(false);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * With finishActivity true the dialog cannot be dismissed without confirming, and confirming
     * finishes the host activity. A RuntimeException while building or showing the dialog is only
     * logged.
     */
    protected void showAlertDialog(String title, String message, final boolean finishActivity) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(k());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(!finishActivity);
            builder.setPositiveButton(a(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishActivity)
                        m().finish();
                }
            });
            builder.show();
        } catch (RuntimeException e) {
            Logger.log("can't show dialog : " + e.getMessage());
        }
    }

    /**
     * Stored user info is cleared before login opens. NEW_TASK with CLEAR_TASK discards the back
     * stack, and the current activity is also finished.
     */
    protected void redirectToLogin() {
        dismissProgressDialog();

        UserPrefs.getInstance(k()).clearUserInfo();
        Intent intent = new Intent(k(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a(intent);
        m().finish();

    }


}
