/*
 * Gates an action behind a strong-biometric prompt and keeps a per-device on/off flag for that
 * lock in private preferences. Only one prompt runs at a time: the field holding its cancellation
 * signal doubles as the in-flight slot. Each callback frees the slot only if it still holds its
 * own signal, and close cancels whatever prompt is showing.
 */
package com.weldabex.lkshift;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

final class DeviceLock {
    private final Activity activity;
    private final SharedPreferences settings;
    /**
     * Non-null while a prompt is showing; compared by identity so callbacks from an older prompt
     * cannot clear a newer one.
     */
    private CancellationSignal prompt;

    DeviceLock(Activity activity) {
        this.activity = activity;
        settings = activity.getSharedPreferences("lkshift_device", Context.MODE_PRIVATE);
    }

    boolean enabled() {
        return settings.getBoolean("biometric_lock", false);
    }

    void setEnabled(boolean enabled) {
        settings.edit().putBoolean("biometric_lock", enabled).apply();
    }

    void authenticate(int reason, Runnable success) {
        // A second call while a prompt is open is dropped, so overlapping calls never run success
        // twice.
        if (prompt != null) return;
        // Below API 30 the authenticator setters used here do not exist, so those devices, like
        // any without a usable strong biometric, only get a toast and success is not run.
        if (Build.VERSION.SDK_INT < 30
                || activity.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(activity, R.string.biometric_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        CancellationSignal current = new CancellationSignal();
        prompt = current;
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getText(reason))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        builder.setNegativeButton(activity.getText(android.R.string.cancel), activity.getMainExecutor(),
                (dialog, button) -> {
                    // The cancel button gives no error callback, so it frees the slot itself.
                    if (prompt == current) prompt = null;
                    current.cancel();
                });
        builder.build().authenticate(current, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (prompt != current) return;
                prompt = null;
                // Success is skipped if the activity is going away, since this callback arrives
                // later on the main executor.
                if (!activity.isDestroyed() && !activity.isFinishing()) success.run();
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                if (prompt == current) prompt = null;
            }
        });
    }

    void close() {
        CancellationSignal current = prompt;
        prompt = null;
        if (current != null) current.cancel();
    }
}
