/*
 * Exercises push registration and notifications with a local WebService and the Firebase classes
 * on the test classpath. Turning device notifications on or off sends or removes this
 * installation's token for the signed-in person, and a token delivered later replaces the old one
 * on resume. Messages handed to PushReceiver become notifications or are dropped. Each test starts
 * a fresh WebService and stops it afterwards, so its sessions and tokens never carry over. Signing
 * in means placing the service's session cookie in WebView's CookieManager for WebService.ORIGIN.
 */
package com.weldabex.lkshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shiftapp.WebService;

public class PushTest extends AppTest {
    /**
     * The action that FirebaseMessagingService treats as a data message, with the data as extras.
     */
    private static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    private WebService service;
    private NotificationManager manager;

    @Before
    public void startService() throws Exception {
        service = new WebService();
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private static void signIn(String cookie) {
        CookieManager.getInstance().setCookie(WebService.ORIGIN, cookie);
    }

    private static void awaitToast(MainActivity activity, int message) throws InterruptedException {
        // Registration answers on other threads, so the test polls for the toast instead of
        // checking it at once.
        await(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean offers(MainActivity activity, int label) {
        return settings(activity).contains(activity.getText(label));
    }

    private MainActivity turnOn(String person) throws InterruptedException {
        // turnOn leaves the person signed in and notifications on; device_notifications_on is the
        // success case of the register callback in MainActivity.choose.
        signIn(service.signIn(person));
        MainActivity activity = start().get();
        choose(activity, R.string.enable_device_notifications);
        awaitToast(activity, R.string.device_notifications_on);
        return activity;
    }

    private static void deliver(String action, Map<String, String> extras) {
        Intent intent = new Intent(action);
        extras.forEach(intent::putExtra);
        // create then startCommand(0, 1) calls onStartCommand with flags 0 and startId 1, which
        // dispatches by action.
        Robolectric.buildService(PushReceiver.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** A valid message for p1, with the given fields replaced. */
    private static Map<String, String> message(String... fields) {
        // Defaults: a schedule message for p1 with body New shift, collapse c1, and an expiry in
        // epoch seconds 600 seconds from now.
        Map<String, String> data = new HashMap<>(Map.of("page", "schedule", "recipient", "p1",
                "body", "New shift", "collapse", "c1",
                "expires", String.valueOf(System.currentTimeMillis() / 1000 + 600)));
        // fields are key/value pairs that overwrite the defaults; message("body", "Shift moved")
        // changes only body.
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        return data;
    }

    private Intent contentIntent(String collapse) {
        // Notifications are looked up with the collapse value as tag and id 1, so messages with
        // equal collapse values share one slot.
        return shadowOf(shadowOf(manager).getNotification(collapse, 1).contentIntent).getSavedIntent();
    }

    @Test
    public void notificationsOnRegisterTheTokenForTheSignedInPerson() throws Exception {
        MainActivity activity = turnOn("p1");
        // The token is fetched again here; FirebaseMessaging keeps one token until a new one is
        // delivered, so it matches the one turnOn registered.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        await(() -> token.getResult() != null);
        assertEquals(Collections.singleton(token.getResult()), service.tokens("p1"));
        assertTrue(offers(activity, R.string.disable_device_notifications));
    }

    @Test
    public void notificationsOnFailWithoutAKnownSession() throws Exception {
        MainActivity activity = start().get();
        choose(activity, R.string.enable_device_notifications);
        awaitToast(activity, R.string.connection_error);

        // The service never issued this well-formed cookie of 64 hex chars, so it answers 401 and
        // registration fails as it does with no cookie; the toast is reset so the second wait
        // can't match the first toast.
        signIn("roster_session=" + "ab".repeat(32));
        ShadowToast.reset();
        choose(activity, R.string.enable_device_notifications);
        awaitToast(activity, R.string.connection_error);
        assertTrue(offers(activity, R.string.enable_device_notifications));
    }

    @Test
    public void notificationsOnWithTheChannelBlocked() {
        signIn(service.signIn("p1"));
        MainActivity activity = start().get();
        // The channel exists from onCreate; blocking it after start makes choose stop at
        // notificationsAllowed, so the toast is immediate and no token reaches the service.
        manager.getNotificationChannel(PushReceiver.CHANNEL).setImportance(NotificationManager.IMPORTANCE_NONE);
        choose(activity, R.string.enable_device_notifications);
        assertEquals(activity.getString(R.string.device_notifications_blocked), ShadowToast.getTextOfLatestToast());
        assertTrue(service.tokens("p1").isEmpty());
    }

    @Test
    public void notificationsOffRemoveTheTokenAndTheStoredState() throws Exception {
        MainActivity activity = turnOn("p1");
        choose(activity, R.string.disable_device_notifications);
        awaitToast(activity, R.string.device_notifications_off);
        assertTrue(service.tokens("p1").isEmpty());
        assertTrue(offers(activity, R.string.enable_device_notifications));
    }

    @Test
    public void aNewTokenIsRegisteredOnResumeAndTheOldOneRemoved() throws Exception {
        turnOn("p1");
        // NEW_TOKEN makes token-2 current; pausing and resuming a new activity runs onResume
        // again, after which the service holds token-2 alone.
        deliver("com.google.firebase.messaging.NEW_TOKEN", Map.of("token", "token-2"));
        start().pause().resume();
        // tokens is the service's live set, so polling it sees the change once renewal finishes.
        Set<String> tokens = service.tokens("p1");
        await(() -> tokens.equals(Collections.singleton("token-2")));
    }

    @Test
    public void aValidMessageBecomesANotification() throws Exception {
        turnOn("p1");
        deliver(MESSAGE, message("shift", "s-1", "peer", "b@d", "week", "2026-12-14"));
        Notification shown = shadowOf(manager).getNotification("c1", 1);
        assertEquals(PushReceiver.CHANNEL, shown.getChannelId());
        assertEquals("New shift", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = contentIntent("c1");
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PushReceiver.OPEN_NOTIFICATION, open.getAction());
        // Worked example: page, recipient, shift and week are copied into the query after login=1
        // and push=1, while peer, body, collapse and expires are not.
        assertEquals("https://shiftapp.example/?login=1&push=1&page=schedule&recipient=p1&shift=s-1&week=2026-12-14",
                open.getDataString());

        // Same collapse c1: the second message replaces the first, leaving one notification with
        // the new text.
        deliver(MESSAGE, message("body", "Shift moved"));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Shift moved", shadowOf(manager).getNotification("c1", 1)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void invalidMessagesShowNothing() throws Exception {
        // Delivered before notifications are on, a valid message shows nothing.
        deliver(MESSAGE, message());
        turnOn("p1");
        // Each case changes one field of a valid message: a page not accepted, a recipient with a
        // space, a blank body, a body over 200 chars, a collapse with a slash, an expiry long
        // past, an expiry that is not a number, and a recipient other than the signed-in p1.
        for (Map<String, String> data : List.of(message("page", "admin"), message("recipient", "p 1"),
                message("body", " "), message("body", "x".repeat(201)), message("collapse", "c/1"),
                message("expires", "1000"), message("expires", "soon"), message("recipient", "p2"))) {
            deliver(MESSAGE, data);
        }
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aTappedNotificationOpensItsPageAfterUnlock() throws Exception {
        turnOn("p1");
        deliver(MESSAGE, message("page", "chat", "peer", "p2"));
        deliver(MESSAGE, message("page", "team", "collapse", "c2"));
        // The lock is turned on after delivery, so it applies when the notification is tapped.
        turnLockOn();
        Intent first = contentIntent("c1");
        ActivityController<MainActivity> controller = start(first);
        MainActivity activity = controller.get();
        // Opening from the tapped notification shows nothing yet and titles the prompt
        // open_notification.
        assertNull(shown(activity));
        assertEquals(activity.getText(R.string.open_notification), promptTitle());
        unlock();
        assertEquals(first.getDataString(), loaded(activity));

        // A second tap while the app is open asks again and keeps the first page until unlock,
        // since onNewIntent goes through open.
        controller.newIntent(contentIntent("c2"));
        assertEquals(activity.getText(R.string.open_notification), promptTitle());
        assertEquals(first.getDataString(), loaded(activity));
        unlock();
        assertEquals(contentIntent("c2").getDataString(), loaded(activity));
    }
}
