/*
 * Checks MainActivity through AppTest's helpers: the entry page with JavaScript and a
 * WebViewClient, and the intent for the system notification settings. It also checks a locked
 * start that shows nothing until unlock, turning the lock on and off behind a prompt, and a prompt
 * that is ignored when a second one is asked for or when it succeeds after the activity is
 * destroyed. The lock state set in one activity carries into every later start() in the same test,
 * so the tests read as a sequence of launches.
 */
package com.weldabex.lkshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    @Test
    public void startLoadsTheWebApp() {
        MainActivity activity = start().get();
        WebView web = shown(activity);
        assertEquals(activity.getString(R.string.lkshift_entry), loaded(activity));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getWebViewClient());
    }

    @Test
    public void settingsOpenTheSystemNotificationSettings() {
        MainActivity activity = start().get();
        choose(activity, R.string.open_system_notification_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.weldabex.lkshift", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void lockedStartShowsTheAppOnlyAfterUnlock() {
        turnLockOn();
        MainActivity activity = start().get();
        // With the lock on, start stops at the unlock_app prompt and no WebView is in the content
        // yet.
        assertNull(shown(activity));
        assertEquals(activity.getText(R.string.unlock_app), promptTitle());
        unlock();
        assertEquals(activity.getString(R.string.lkshift_entry), loaded(activity));
    }

    @Test
    public void lockedStartStaysHiddenWithoutUnlock() {
        turnLockOn();
        MainActivity activity = start().get();
        // A user cancel ends the prompt without success, so the content stays empty.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        idle();
        assertNull(shown(activity));

        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With biometrics reported unavailable, the next start toasts biometric_unavailable and
        // still shows nothing.
        biometrics.setCanAuthenticate(false);
        activity = start().get();
        assertEquals(activity.getString(R.string.biometric_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity));
    }

    @Test
    public void settingsTurnTheLockOnAndOffAfterUnlock() {
        MainActivity activity = start().get();
        choose(activity, R.string.enable_device_lock);
        assertEquals(activity.getText(R.string.enable_device_lock), promptTitle());
        // Trace: a lockout error and then a Cancel tap each end a prompt without enabling, which
        // is why choose still finds enable_device_lock for the second and third try; only the
        // third, successful prompt toasts device_lock_enabled.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
        idle();
        choose(activity, R.string.enable_device_lock);
        tapCancel();
        choose(activity, R.string.enable_device_lock);
        unlock();
        assertEquals(activity.getString(R.string.device_lock_enabled), ShadowToast.getTextOfLatestToast());

        // The new activity inherits the lock just turned on, so it shows nothing until unlock.
        activity = start().get();
        assertNull(shown(activity));
        unlock();
        choose(activity, R.string.disable_device_lock);
        // The prompt title is the chosen label itself.
        assertEquals(activity.getText(R.string.disable_device_lock), promptTitle());
        unlock();
        assertEquals(activity.getString(R.string.device_lock_disabled), ShadowToast.getTextOfLatestToast());
        // After disabling, a fresh start loads the entry page with no prompt.
        assertEquals(activity.getString(R.string.lkshift_entry), loaded(start().get()));
    }

    @Test
    public void lockDropsASecondPromptAndASuccessAfterClose() {
        turnLockOn();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        choose(activity, R.string.disable_device_lock);
        // Trace: the start's unlock_app prompt is still the current one, so the disable request
        // was dropped; unlocking shows the page, and the latest toast is still device_lock_enabled
        // from turnLockOn, so disable never ran.
        assertEquals(activity.getText(R.string.unlock_app), promptTitle());
        unlock();
        assertEquals(activity.getString(R.string.lkshift_entry), loaded(activity));
        assertEquals(activity.getString(R.string.device_lock_enabled), ShadowToast.getTextOfLatestToast());

        controller = start();
        // The success is reported but not yet dispatched when destroy closes the lock; after idle
        // the callback does nothing and the content stays empty.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        controller.destroy();
        idle();
        assertNull(shown(controller.get()));
    }
}
