package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase's RemoteMessage: a push as the local relay delivers it, its data pairs. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
