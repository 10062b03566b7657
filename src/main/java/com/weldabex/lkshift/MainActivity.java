/*
 * Shows the web app in a WebView, on the entry page or on the page a notification intent carries.
 * While DeviceLock reports the lock on, only the success callback of lock.authenticate calls show,
 * so the window has no content until the prompt succeeds. onCreate builds the lock, the push
 * helper, the notification channel and the WebView before the first open. The Device settings
 * dialog builds its items from the current lock and push state and passes the tapped label to
 * choose. choose then toggles the lock behind a prompt, registers or removes this device for push,
 * or opens the system notification settings.
 */
package com.weldabex.lkshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the LKShift web app in a WebView, behind the device lock when it is on, and offers the
 * device settings for the lock and for push notifications.
 */
public final class MainActivity extends Activity {
    private DeviceLock lock;
    private PushDevice push;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lock and push must exist before open, which asks lock.enabled, and before onResume,
        // which calls push.renewIfNeeded.
        lock = new DeviceLock(this);
        push = new PushDevice(this);
        PushReceiver.createChannel(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A client of its own keeps every link inside the WebView.
        web.setWebViewClient(new WebViewClient());
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only notification taps reopen; any other new intent leaves the current page and any
        // pending prompt as they are.
        if (PushReceiver.OPEN_NOTIFICATION.equals(intent.getAction())) open(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As PushTest shows, a token that changed while the app was away is registered here on the
        // next resume, and the old one is removed.
        push.renewIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Closing the lock before the activity goes keeps a prompt that succeeds afterwards from
        // calling show, as MainActivityTest checks.
        lock.close();
        super.onDestroy();
    }

    private void open(Intent intent) {
        // Example: OPEN_NOTIFICATION with a data URL loads that URL and titles the prompt
        // open_notification; a launcher intent, or OPEN_NOTIFICATION with no data, loads
        // lkshift_entry under unlock_app.
        boolean notification = PushReceiver.OPEN_NOTIFICATION.equals(intent.getAction())
                && intent.getData() != null;
        String page = notification ? intent.getData().toString() : getString(R.string.lkshift_entry);
        // While the lock is on, the content stays hidden until the prompt succeeds.
        if (!lock.enabled()) {
            show(page);
        } else {
            // The lambda captures page, so the page shown after unlock is the one asked for when
            // this prompt started.
            lock.authenticate(notification ? R.string.open_notification : R.string.unlock_app,
                    () -> show(page));
        }
    }

    private void show(String page) {
        // setContentView runs only here, so before the first show the content view has no child,
        // which is how the tests tell a hidden app.
        setContentView(web);
        web.loadUrl(page);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.device_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The only item is Device settings.
        int[] labels = {
                lock.enabled() ? R.string.disable_device_lock : R.string.enable_device_lock,
                push.enabled() ? R.string.disable_device_notifications : R.string.enable_device_notifications,
                R.string.open_system_notification_settings
        };
        // labels is also the dispatch key: the tapped index picks its label, and choose compares
        // that label with the string ids, so item order and actions always agree.
        CharSequence[] items = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getText(labels[i]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_settings)
                .setItems(items, (dialog, which) -> choose(labels[which]))
                .show();
        // Returning true marks the selection handled.
        return true;
    }

    private void choose(int label) {
        if (label == R.string.open_system_notification_settings) {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } else if (label == R.string.disable_device_notifications) {
            // The same toast shows whatever complete is.
            push.unregister(complete -> toast(R.string.device_notifications_off));
        } else if (label == R.string.enable_device_notifications) {
            // register is reached only when push is configured and notifications are allowed;
            // PushTest shows that a blocked channel leaves no token on the server.
            if (!push.configured()) {
                toast(R.string.device_notifications_unavailable);
            } else if (!push.notificationsAllowed()) {
                toast(R.string.device_notifications_blocked);
            } else {
                push.register(complete -> toast(complete
                        ? R.string.device_notifications_on : R.string.connection_error));
            }
        } else {
            // The label doubles as the prompt title, and setEnabled runs only from the success
            // callback, so an error or Cancel leaves the lock state unchanged.
            boolean enable = label == R.string.enable_device_lock;
            lock.authenticate(label, () -> {
                lock.setEnabled(enable);
                toast(enable ? R.string.device_lock_enabled : R.string.device_lock_disabled);
            });
        }
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
