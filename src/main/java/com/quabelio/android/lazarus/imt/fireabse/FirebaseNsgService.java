/*
 * Receives Firebase cloud messages but only passes each one to the base class, adding no handling
 * of its own.
 */
package com.quabelio.android.lazarus.imt.fireabse;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseNsgService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
