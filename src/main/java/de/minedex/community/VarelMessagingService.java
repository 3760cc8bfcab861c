/*
 * Forwards messaging-service callbacks to NativePush: a new token goes to rotated, and each
 * incoming message goes to receive.
 */
package de.minedex.community;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VarelMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        NativePush.rotated(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        NativePush.receive(this, message);
    }
}
