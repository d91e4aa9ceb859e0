/*
 * Whenever Firebase issues a new instance token, starts RegistrationIntentService so the new token
 * is registered with the push server.
 */
package com.elvinex.attendance.ucheckplusstud_gyotong.Gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent( this, RegistrationIntentService.class );
        startService( intent );
    }

}
