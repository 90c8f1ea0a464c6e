// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage), written from
// the app's callers: only the data map.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
