/*
 * Sends this device's Firebase token to the push server on the IntentService worker thread.
 * Success or failure is recorded in the default shared preferences under "sentTokenToServer".
 * After every attempt, successful or not, it broadcasts "registrationComplete" locally so waiting
 * components can continue.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import unnamed.Logger;
import unnamed.PushRequester;
import unnamed.UserPrefs;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = "";

        try {
            token = FirebaseInstanceId.getInstance().getToken();
            sendRegistrationToServer(token);
        } catch (RuntimeException e) {
            // Any runtime failure while fetching or sending marks the token as not sent; the
            // completion broadcast below still goes out.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String serverUrl = "https://attendance.example/push";
        String userToken = UserPrefs.getInstance(this).getToken();

        String serverGcmToken = UserPrefs.getInstance(this).getServerGcmToken();

        // With no user token nothing is sent and the flag is left false. A token already sent is
        // told apart below by the server's copy, so a new token is sent even when the flag is set.
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(userToken)) {
            Logger.log("token is empty or already sent, do not send gcm key");
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

            return;
        }

        if (!TextUtils.isEmpty(token)) {
            // A token equal to the server's stored copy is already registered, so the flag is set
            // without another request; any other token is sent through PushRequester.
            if (token.equals(serverGcmToken)){
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            } else {
                PushRequester requester = new PushRequester(this);
                requester.sendGcmId(serverUrl, userToken, token, this);
            }
        } else {
            Logger.log("token is empty, do not send gcm key");
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
