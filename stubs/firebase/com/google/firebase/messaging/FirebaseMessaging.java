// Stand-in for Firebase Cloud Messaging: the real library is served only as an AAR that does not
// resolve here, and its token comes from Google's servers. The token is random and kept for the
// process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void setAutoInitEnabled(boolean enabled) {}

    public Task<String> getToken() { return new Task<>(token, null); }
}
