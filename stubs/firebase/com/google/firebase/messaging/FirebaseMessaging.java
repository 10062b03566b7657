// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real one needs Google Play services
// and Google's servers. The token is a random value made once, kept until a new token is delivered.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Completes from another thread, as the real token fetch does. */
    public Task<String> getToken() {
        Task<String> task = new Task<>();
        // This fetch always succeeds; the real getToken can fail, for example without network.
        new Thread(() -> task.setResult(token(null))).start();
        return task;
    }

    /** Returns this installation's token, after making newToken the current one if it is given. */
    static synchronized String token(String newToken) {
        if (newToken != null) token = newToken;
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
