// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging): what the host hands the
// service, with the data payload the site sends.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = data; }

    public Map<String, String> getData() { return data; }
}
