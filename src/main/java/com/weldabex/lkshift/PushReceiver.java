/*
 * Turns push message data into a notification that opens the main activity at one of a fixed set
 * of pages, after checking every field against strict patterns. Field checks run in the messaging
 * callback. A main-looper step then requires app notifications to be on and the message's
 * recipient to match what PushDevice saved for the current session. A collapse key tags each
 * notification, so a newer message with the same key replaces the older one.
 */
package com.weldabex.lkshift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PushReceiver extends FirebaseMessagingService {
    static final String CHANNEL = "lkshift_updates";
    static final String OPEN_NOTIFICATION = "com.weldabex.lkshift.OPEN_NOTIFICATION";
    private static final List<String> PAGES = Arrays.asList(
            "schedule", "chat", "requests", "team", "cover", "announcements");
    private static final String[] IDS = {
            "recipient", "peer", "request", "shift", "offer", "announcement"
    };

    @Override
    public void onNewToken(String token) {
        // A new token makes the saved registration stale; dropping its timestamp makes the next
        // renewIfNeeded register again.
        getSharedPreferences("lkshift_push", MODE_PRIVATE).edit()
                .remove("last_registered").apply();
    }

    static Uri route(Map<String, String> data) {
        String page = data.get("page");
        String recipient = data.get("recipient");
        // Without a known page and a valid recipient no route is built, and the message is
        // dropped.
        if (page == null || !PAGES.contains(page) || !validID(recipient)) return null;

        Uri.Builder builder = Uri.parse("https://shiftapp.example/").buildUpon()
                .appendQueryParameter("login", "1")
                .appendQueryParameter("push", "1")
                .appendQueryParameter("page", page);
        // Other id fields are copied only when valid; invalid ones are skipped rather than
        // rejecting the message.
        for (String key : IDS) {
            String value = data.get(key);
            if (validID(value)) builder.appendQueryParameter(key, value);
        }
        String week = data.get("week");
        // The week only needs a four-two-two digit shape; the date itself is not checked.
        if (week != null && week.matches("\\d{4}-\\d{2}-\\d{2}")) {
            builder.appendQueryParameter("week", week);
        }
        return builder.build();
    }

    static boolean validID(String value) {
        // Ids are 1 to 100 letters, digits, underscores or hyphens.
        return value != null && value.matches("[a-zA-Z0-9_-]{1,100}");
    }

    static void createChannel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL,
                        context.getText(R.string.device_notifications), NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> values = message.getData();
        Uri destination = route(values);
        String body = values.get("body");
        String collapse = values.get("collapse");
        // The body must be non-blank and at most 200 characters, and the collapse key must pass
        // the id pattern.
        if (destination == null || body == null || body.trim().isEmpty() || body.length() > 200
                || !validID(collapse) || !unexpired(values.get("expires"))) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()
                    || !new PushDevice(this).matches(values.get("recipient"))) return;

            // Created on every message; creating a channel that already exists only updates its
            // name.
            createChannel(this);
            Intent intent = new Intent(this, MainActivity.class)
                    .setAction(OPEN_NOTIFICATION)
                    .setData(destination)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Intent data takes part in PendingIntent matching, so messages with different routes
            // get distinct intents even with request code 0.
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle("LKShift")
                    .setContentText(body)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build();
            try {
                manager.notify(collapse, 1, notification);
            } catch (SecurityException ignored) { }
        });
    }

    private static boolean unexpired(String value) {
        // Expiry is in seconds since the epoch, up to 12 digits: a value of 100 passes only while
        // currentTimeMillis is below 101,000, since 100,999 / 1000 is still 100.
        return value != null && value.matches("[0-9]{1,12}")
                && Long.parseLong(value) > System.currentTimeMillis() / 1000L;
    }
}
