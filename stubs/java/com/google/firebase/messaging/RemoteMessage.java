// Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message, read from the extras of
// the MESSAGING_EVENT intent that the push host delivers (google.* and gcm.* keys are the host's own;
// the rest is the message's data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle == null ? new Bundle() : bundle; }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    /** When the server sent the message, in epoch ms; 0 when the host gave none. */
    public long getSentTime() {
        Object sent = bundle.get("google.sent_time");
        if (sent instanceof Long) return (Long) sent;
        try {
            return sent instanceof String ? Long.parseLong((String) sent) : 0L;
        } catch (NumberFormatException bad) {
            return 0L;
        }
    }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        // Only the title and body are read, where Firebase's Notification carries more fields,
        // such as icon, image and channel id.
        return title == null && body == null ? null : new Notification(title, body);
    }

    /** The message's notification part. */
    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
