// A stand-in for the push service's client library (com.google.firebase.messaging), not the real
// library: a push is an Intent started at this service, its extras being the message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that receives pushes. Each start hands its Intent to handleIntent(Intent) on one
 * worker thread, one push after another; handleIntent turns the extras into a RemoteMessage for
 * onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Called for each push that handleIntent passes on. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Builds a RemoteMessage from the intent's extras and passes it to onMessageReceived. An intent
     * without extras is no message.
     */
    public void handleIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            return;
        }
        onMessageReceived(new RemoteMessage(extras));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    // Stops only once the latest start has been handled.
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
