/*
 * Receives push messages, confirms receipt to the organisation's server and puts each message in
 * front of the user. Both entry points pull out a title, body and notice number. They send an
 * acknowledgement via PushRequester only when the device token, organisation URL and notice number
 * are all present, then call showNotification. That method checks on an AsyncTask whether the
 * app's process is in the foreground: if so it opens PushAlertDialogActivity at once, otherwise it
 * posts a system notification whose tap opens PushProcessSelectActivity. URLs found in the body
 * travel with either intent as the URLS extra.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Gcm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud_gyotong.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonUtils;
import unnamed.Logger;
import unnamed.OrgPrefs;
import unnamed.PushRequester;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // 노티피케이션 정보가 없거나, 알림 내용이 들어 있지 않으면 무시
        if (remoteMessage == null || remoteMessage.getNotification() == null
                || remoteMessage.getNotification().getTitle() == null
                || remoteMessage.getNotification().getBody() == null) {
            // Without a title and a body there is nothing to show, so such messages are dropped
            // before any acknowledgement is sent.
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        String title = remoteMessage.getNotification().getTitle();
        String message = remoteMessage.getNotification().getBody();

        String msgNo = null;

        if (data != null && data.size() > 0) {
            // The notice number comes only from the data payload; without it the acknowledgement
            // below is skipped, but the notification is still shown.
            msgNo = data.get("notice_no");
        }

        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        String url = OrgPrefs.getInstance(this).getOrgUrl();


        // 푸시에 대한 수신확인 하는 부분
        if (!TextUtils.isEmpty(deviceToken)
                && !TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(msgNo)) {
            PushRequester requester = new PushRequester(this);
            requester.sendPushAck(url, msgNo, deviceToken);
        }

        showNotification(title, message);

    }

    /**
     * Reads the raw intent extras itself and does not call the superclass, so all handling of the
     * incoming intent runs through this method, starting from the notification title and body
     * keys.
     */
    @Override
    public void handleIntent(Intent intent) {

        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();

        String title = extras.getString("gcm.notification.title");
        String message = extras.getString("gcm.notification.body");

        String msgNo = extras.getString("notice_no");

        // When the notification keys are missing, the title and body are looked up in a JSON
        // string under "data". optString yields an empty string for absent keys, and a parse
        // failure is only logged, so showNotification may still run with empty text.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {

            try {
                String data = extras.getString("data");
                JSONObject dataJson = new JSONObject(data);
                title = dataJson.optString("title");
                message = dataJson.optString("body");
            } catch (JSONException e) {
                Logger.log("data parse failed : " + e.toString());
            }
        }

        // The same three-part condition as in onMessageReceived; an acknowledgement goes out only
        // when all three values are non-empty.
        if (!TextUtils.isEmpty(msgNo)) {
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            String url = OrgPrefs.getInstance(this).getOrgUrl();

            if (!TextUtils.isEmpty(deviceToken)
                    && !TextUtils.isEmpty(url)
                    && !TextUtils.isEmpty(msgNo)) {
                PushRequester requester = new PushRequester(this);
                requester.sendPushAck(url, msgNo, deviceToken);
            }
        }

        showNotification(title, message);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification(String title, String message) {
        // URLs are pulled out of the body once and handed as the URLS extra to whichever screen is
        // opened.
        final String[] urls = CommonUtils.extractUrls(message);

        boolean foregroundCheck = false;

        try {
            ForegroundChecker checker = new ForegroundChecker();
            // get() blocks this thread until the background check returns. If the check fails or
            // is interrupted, the app counts as not in the foreground and a notification is posted
            // instead.
            foregroundCheck = checker.execute(this).get();
        } catch (ExecutionException e) {
            Logger.log("foregroundCheck execution failed : " + e
                    .getMessage());
        } catch (InterruptedException e) {
            Logger.log("foregroundCheck interrupt failed : " + e.getMessage());
        }

        if (foregroundCheck) {
            Intent alertIntent = new Intent(this, PushAlertDialogActivity.class);
            // With SINGLE_TOP, an alert already on top receives the intent instead of a second
            // copy being stacked.
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            alertIntent.putExtra("TITLE", title);
            alertIntent.putExtra("MESSAGE", message);
            alertIntent.putExtra("URLS", urls);

            // Request code 0 with UPDATE_CURRENT means a matching pending intent has its extras
            // replaced by the new title, message and URLs; send() then launches the alert right
            // away, with no tap needed.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, alertIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Logger.log("failed to move activity : " + e.getMessage());
            }
        } else {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder mBuilder = new Notification.Builder(this);

            // From Android O a notification must belong to a channel, so the builder is recreated
            // with the channel id, and the channel is registered with high importance, lights and
            // vibration before use. Older versions keep the plain builder and show the message as
            // inbox summary text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = getString(R.string.channel_id);
                CharSequence name = getString(R.string.channel_name);
                String Description = getString(R.string.channel_desc);

                mBuilder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(Description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                // VISIBILITY_PRIVATE keeps the message content hidden on a secure lock screen.
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mNotificationManager.createNotificationChannel(mChannel);
                mBuilder.setStyle(new Notification.BigTextStyle()
                        .bigText(message));
            } else {
                mBuilder.setStyle(new Notification.InboxStyle().setSummaryText(message));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ucheck_plus_notification);
            } else {
                mBuilder.setSmallIcon(R.drawable.ucheck_plus_notification);
            }

            Intent appIntent = new Intent(this, PushProcessSelectActivity.class);
            appIntent.putExtra("URLS", urls);
            // CLEAR_TOP with SINGLE_TOP brings an existing selection screen to the top, dropping
            // anything above it, rather than opening another.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBuilder.setColor(Color.TRANSPARENT);
            mBuilder.setContentTitle(title);

            mBuilder.setTicker(title);
            mBuilder.setOnlyAlertOnce(false);
            mBuilder.setUsesChronometer(false);

            mBuilder.setAutoCancel(true);
            mBuilder.setSound(defaultSoundUri);
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setContentIntent(PendingIntent
                    .getActivity(this, 0, appIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
            // A fixed id of 0 means each new push replaces the notification left by the previous
            // one instead of adding another.
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    /**
     * Runs the foreground lookup off the calling thread; showNotification waits for its Boolean
     * result.
     */
    class ForegroundChecker extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            return checkForeground(params);
        }

        protected Boolean checkForeground(Context... params) {
            // Uses the application context for the system service lookup, whichever context was
            // passed in.
            final Context context = params[0].getApplicationContext();
            return isAppInForeground(context);
        }

        private boolean isAppInForeground(Context context) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningAppProcesses();

            if (appProcesses == null) {
                return false;
            }

            final String packageName = context.getPackageName();

            // Only a process whose name equals the package name counts, and only at
            // IMPORTANCE_FOREGROUND. A lower importance, a differently named process of the app,
            // or a null process list all give false.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
