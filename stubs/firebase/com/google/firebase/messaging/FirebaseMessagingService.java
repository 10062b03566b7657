// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the real one is started by Google
// Play services. Here whoever starts the service delivers: action com.google.firebase.MESSAGING_EVENT
// with the data as extras, or com.google.firebase.messaging.NEW_TOKEN with the extra "token".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            // Runs on the caller's thread; the real service calls onMessageReceived off the main
            // thread.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(FirebaseMessaging.token(intent.getStringExtra("token")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }
}
