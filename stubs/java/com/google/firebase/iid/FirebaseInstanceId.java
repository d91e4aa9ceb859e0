// A stand-in for the push service's client library (com.google.firebase.iid), not the real
// library: it hands this install a token of its own making and talks to no push service.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * This install's push id. The token is made on first use and kept for as long as the process
 * lives, so every caller gets the same one.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    /** The one instance. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** This install's token. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
