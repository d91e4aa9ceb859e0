/*
 * Posts this device's push registration id and push acknowledgements to an organization server and
 * reacts to the JSON "result" code in each reply. sendGcmId records the outcome in two places: the
 * sentTokenToServer flag in the app's default preferences, and on success the id saved through
 * UserPrefs. sendPushAck only logs the outcome. Both methods put their requests on the queue built
 * in the constructor, and Volley delivers the replies to the anonymous listeners later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends push-related POSTs to an organization server. Each instance creates its own
 * request queue from the context given to the constructor.
 */
public class PushRequester {

    /**
     * Created once per instance and shared by both send methods, so requests from one
     * PushRequester run on the same dispatcher threads.
     */
    protected RequestQueue requestQueue;
    /**
     * Assigned only in sendGcmId; sendPushAck builds its own policy and leaves this field as it
     * was.
     */
    protected RetryPolicy retryPolicy;

    /**
     * Initial socket timeout in milliseconds for every request built here (10000 ms = 10 s).
     */
    protected final int timeout = 10000;
    /**
     * Read by the listeners and getParams of both methods to reach preferences and the locale
     * after the calling method has returned.
     */
    private Context context;

    public PushRequester(Context context) {

        requestQueue = Volley.newRequestQueue(context);
        this.context = context;
    }

    // send received gcm token to server
    public void sendGcmId(String server, String token, String gcmId, Context context) {

        // One retry with backoff multiplier 1. Volley adds timeout × multiplier per retry, so the
        // first attempt waits 10 s and the retry 20 s.
        retryPolicy = new DefaultRetryPolicy(timeout, 1, 1f);
        // The flag lives in the default shared preferences, not in the OrgData or UserData files;
        // it is final so the anonymous listeners can capture it.
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.context);

        // The path is appended as is, so a server value ending in a slash gives a double slash in
        // the URL.
        String targetUrl = server + "/api/app/common/setGcmId.do";

        StringRequest request = new StringRequest(Request.Method.POST, targetUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject res = new JSONObject(response);
                    // optInt yields 0 when "result" is missing or not numeric, so such a reply
                    // takes case 0 and marks the token as unsent.
                    int result = res.optInt("result");

                    switch (result) {
                        case 0:
                            // mark token as not sent
                            p.edit().putBoolean("sentTokenToServer", false).apply();
                            break;

                        case 1: // success
                            // Stores the id the server now holds before the flag is set to true.
                            UserPrefs.getInstance(PushRequester.this.context).setServerGcmToken(gcmId);
                            p.edit().putBoolean("sentTokenToServer", true).apply();
                            break;

                        // Any other code leaves both the flag and the stored id unchanged.
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A non-JSON body writes nothing, so the flag keeps whatever value it had
                    // before.
                    Logger.log("failed to parse json : " + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            // Reached on a timeout after the retry, on a connection failure or on an HTTP error
            // status.
            @Override
            public void onErrorResponse(VolleyError error) {

                // mark token as not sent
                p.edit().putBoolean("sentTokenToServer", false).apply();
            }
        }) {
            // Volley calls this when it builds the form-encoded POST body; the values come from
            // the method arguments.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("token", token);
                params.put("gcm_id", gcmId);

                Logger.log("gcm_id \uc804\uc1a1 : " + gcmId);

                return params;
            }
        };
        // The policy must be set before the request is queued, because the dispatcher reads it
        // when the request runs.
        request.setRetryPolicy(retryPolicy);

        requestQueue.add(request);
    }

    // send ACK to server.
    public void sendPushAck(String server, final String noticeNo, final String gcmId) {

        StringRequest request = new StringRequest(Request.Method.POST, server + "/api/app/common/ackPush.do", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject res = new JSONObject(response);
                    // A missing result also becomes 0 here and is logged like an explicit failure.
                    int result = res.optInt("result");

                    // Codes 0 and 2 are logged as failures and 1 is logged at debug level; nothing
                    // is retried or stored in any case.
                    switch (result) {
                        case 0:
                            Logger.log("\ud478\uc2dc \ud53c\ub4dc\ubc31 \uc804\uc1a1 \uc2e4\ud328, 0");
                            break;

                        case 1: // success
                            Logger.logDebug("\ud478\uc2dc \ud53c\ub4dc\ubc31 \uc804\uc1a1 \uc131\uacf5 : " + gcmId);
                            break;

                        case 2:
                            Logger.log("\ud478\uc2dc \ud53c\ub4dc\ubc31 \uc804\uc1a1 \uc2e4\ud328, 2");
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    Logger.log("failed to parse json : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            // Errors are ignored, so an acknowledgement that fails is not sent again.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("notice_no", noticeNo);
                params.put("gcm_id", gcmId);
                // The locale is read when the body is built, not when sendPushAck is called.
                params.put("locale", CommonUtils.getLanguageCode(PushRequester.this.context));

                return params;
            }
        };
        // Same 10 s timeout and single retry as sendGcmId, but with a fresh policy object.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1f));
        requestQueue.add(request);
    }
}
