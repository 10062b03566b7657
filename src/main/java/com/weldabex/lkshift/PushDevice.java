/*
 * Registers this device's messaging token with the roster server for the signed-in web session,
 * and removes it again on unregister. Register fetches the token, runs session, capability and
 * register requests in order on one background thread, then posts back to the main thread to save
 * the recipient id, a hash of the session cookie, the token and a timestamp. A generation counter
 * makes results of an older register or unregister be dropped. Saved state counts only while the
 * current cookie hashes to the saved value.
 */
package com.weldabex.lkshift;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class PushDevice {
    private static final String PREFERENCES = "lkshift_push";
    private static final String RECIPIENT = "recipient";
    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private static final long RENEW_PERIOD = 12L * 60L * 60L * 1000L;
    /**
     * One thread runs the network calls in order, so a remove queued by unregister runs after any
     * register work already queued.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SharedPreferences settings;
    private final String service;
    // Bumped on every register/unregister so stale callbacks can be ignored.
    private long generation;
    /**
     * Set from the start of register until finishRegistration or unregister; while set, further
     * register calls return without calling their result.
     */
    private boolean busy;

    PushDevice(Context context) {
        this.context = context;
        settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        service = context.getString(R.string.lkshift_origin);
    }

    boolean configured() {
        // Push is only offered when the configured origin is the expected server and a Firebase
        // app has been initialised.
        return "https://shiftapp.example".equals(service)
                && !FirebaseApp.getApps(context).isEmpty();
    }

    private String sessionCookie() {
        // Only a cookie shaped as roster_session followed by 64 lowercase hex characters counts;
        // anything else, or no cookies at all, yields an empty string.
        String cookies = CookieManager.getInstance().getCookie(service + "/api/session");
        if (cookies == null) return "";
        for (String cookie : cookies.split(";")) {
            String value = cookie.trim();
            if (value.matches("roster_session=[a-f0-9]{64}")) return value;
        }
        return "";
    }

    // Stores only a hash of the session cookie, never the cookie itself.
    private static String fingerprint(String value) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Used by the receiver to accept a message only for the recipient and session that registered
     * on this device.
     */
    boolean matches(String recipientID) {
        return selectedFor(sessionCookie()) && recipientID.equals(settings.getString(RECIPIENT, ""));
    }

    private boolean selectedFor(String session) {
        // Requires a session cookie, and a fingerprint saved for another session does not match,
        // so signing in as someone else turns push off until registering again.
        return !session.isEmpty() && fingerprint(session).equals(settings.getString("session", ""));
    }

    boolean enabled() {
        return connected() && notificationsAllowed();
    }

    boolean connected() {
        return configured() && selectedFor(sessionCookie());
    }

    boolean appNotificationsAllowed() {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    boolean channelBlocked() {
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(PushReceiver.CHANNEL);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    boolean notificationsAllowed() {
        return appNotificationsAllowed() && !channelBlocked();
    }

    void renewIfNeeded() {
        if (!enabled()) return;
        // A missing timestamp reads as 0, so after a fresh start or after onNewToken removes it,
        // the next call renews.
        if (System.currentTimeMillis() - settings.getLong("last_registered", 0L) >= RENEW_PERIOD) {
            register(null);
        }
    }

    void register(Result result) {
        String session = sessionCookie();
        if (busy) return;
        if (!configured() || !notificationsAllowed() || session.isEmpty()) {
            if (result != null) result.completed(false);
            return;
        }
        // Any later register or unregister bumps the counter, making both callbacks below return
        // early without touching saved state.
        long activeGeneration = ++generation;
        busy = true;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(MAIN::post, task -> {
            if (generation != activeGeneration) return;
            // The session is compared again because the user may have signed out or switched while
            // the token was being fetched.
            if (!task.isSuccessful() || !session.equals(sessionCookie())) {
                finishRegistration(result, false);
                return;
            }
            String pushToken = task.getResult();
            // The old token is queued for removal only if it was saved for this same session.
            String cleanup = selectedFor(session) ? settings.getString("token", "") : "";
            NETWORK.execute(() -> {
                String recipient = null;
                try {
                    // Supplies the CSRF token and the actor id; the capability check decides
                    // whether the server accepts this platform, and the old token is removed only
                    // after the new one registered.
                    JSONObject state = request("/api/session", session, null, null);
                    String csrf = state.getString("csrf");
                    if (request("/api/push-devices", session, null, null).optBoolean("fcm")) {
                        if (request("/api/push-devices", session, csrf,
                                pushRequest("register", pushToken)).optBoolean("registered")) {
                            recipient = state.getJSONObject("actor").getString("id");
                        }
                        if (recipient != null && !cleanup.isEmpty() && !cleanup.equals(pushToken)) {
                            request("/api/push-devices", session, csrf,
                                    pushRequest("remove", cleanup));
                        }
                    }
                } catch (Exception ignored) { }
                String finalRecipient = recipient;
                MAIN.post(() -> {
                    if (generation != activeGeneration) return;
                    // Rechecked on the main thread: a session that changed during the requests
                    // discards the result.
                    boolean complete = finalRecipient != null && session.equals(sessionCookie());
                    if (complete) {
                        settings.edit()
                                .putString(RECIPIENT, finalRecipient)
                                .putString("session", fingerprint(session))
                                .putString("token", pushToken)
                                .putLong("last_registered", System.currentTimeMillis())
                                .apply();
                    }
                    finishRegistration(result, complete);
                });
            });
        });
    }

    void unregister(Result result) {
        String session = sessionCookie();
        // The token to remove is read before the preferences are cleared, and only for the session
        // that registered it.
        String token = selectedFor(session) ? settings.getString("token", "") : "";
        // Bumping the generation and clearing busy make any registration in flight be ignored, so
        // a new register can start at once.
        ++generation;
        busy = false;
        settings.edit().clear().apply();
        context.getSystemService(NotificationManager.class).cancelAll();
        NETWORK.execute(() -> {
            try {
                if (!token.isEmpty()) {
                    JSONObject state = request("/api/session", session, null, null);
                    request("/api/push-devices", session, state.getString("csrf"),
                            pushRequest("remove", token));
                }
            } catch (Exception ignored) { }
            // Reports true even when the removal request failed, since local state was already
            // cleared.
            MAIN.post(() -> result.completed(true));
        });
    }

    private void finishRegistration(Result result, boolean complete) {
        busy = false;
        if (result != null) result.completed(complete);
    }

    private static JSONObject pushRequest(String operation, String token) throws JSONException {
        return new JSONObject()
                .put("operation", operation)
                .put("platform", "fcm")
                .put("token", token);
    }

    private JSONObject request(String path, String session, String csrf, JSONObject body)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(service + path).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a redirect reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", session);
            if (body != null) {
                connection.setRequestMethod("POST");
                // POST requests send Origin and the CSRF token from the session reply; GET
                // requests send neither.
                connection.setRequestProperty("Origin", service);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Push service unavailable");
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder value = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Reading fails once the joined lines would exceed 65,536 characters; line
                    // breaks are dropped, which JSON parsing tolerates.
                    if (value.length() + line.length() > 65536) {
                        throw new IOException("Invalid response");
                    }
                    value.append(line);
                }
                return new JSONObject(value.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    interface Result {
        void completed(boolean complete);
    }
}
