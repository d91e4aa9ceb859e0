// A stand-in for the push service's client library (com.google.firebase.messaging), not the real
// library: a message read from a push Intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One push. The extras gcm.notification.title and gcm.notification.body are its notification;
 * every other extra, except the transport's own gcm.* and google.* keys, is its data.
 */
public class RemoteMessage {

    private static final String NOTIFICATION_TITLE = "gcm.notification.title";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new HashMap<>();
        String title = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value == null || key.startsWith("gcm.") || key.startsWith("google.")) {
                    continue;
                }
                map.put(key, String.valueOf(value));
            }
            title = extras.getString(NOTIFICATION_TITLE);
            body = extras.getString(NOTIFICATION_BODY);
        }
        data = Collections.unmodifiableMap(map);
        notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    /** The data pairs; empty, never null, when there are none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification, or null when the push carries neither title nor body. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * A push's notification: title and body.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** The title. */
        public String getTitle() {
            return title;
        }

        /** The body. */
        public String getBody() {
            return body;
        }
    }
}
