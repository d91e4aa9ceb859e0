// A stand-in for the push service's client library (com.google.firebase.iid), not the real
// library: starting the service counts as a token refresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service told when this install's push token changes: each start calls onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {

    /** Called on each start; subclasses send the token on. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
