/*
 * Shared Robolectric helpers for the app tests start MainActivity with a launcher or a given
 * intent, open Device settings through the options menu and tap items by their text. They also
 * read which WebView and URL are shown, and drive the current biometric prompt to success or
 * Cancel. unlock and tapCancel idle the main looper so the callbacks posted there have run before
 * a test checks. await keeps idling until a condition holds, for results that come back from other
 * threads.
 */
package com.weldabex.lkshift;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity as a person would: starts, the Device settings menu, the unlock prompt. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has opened the page
     * or started the prompt before the controller returns.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens Device settings and returns its items. */
    static List<CharSequence> settings(MainActivity activity) {
        // Item 0 is the only item onCreateOptionsMenu adds.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
        // Reads the latest dialog, so it must run right after onOptionsItemSelected has shown one.
        return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /** Chooses the Device settings item with this label; fails when the dialog doesn't offer it. */
    static void choose(MainActivity activity, int label) {
        // Dialog items and the label both come from getText, so an item is found by equal text; -1
        // means the dialog lacks it.
        int index = settings(activity).indexOf(activity.getText(label));
        assertTrue("no item " + activity.getText(label), index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The WebView when it is the content, else null. */
    static WebView shown(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view has no child until MainActivity.show runs, so null means the app is
        // still hidden behind the lock.
        return content.getChildCount() == 0 ? null : (WebView) content.getChildAt(0);
    }

    static String loaded(MainActivity activity) {
        // Needs a shown WebView; calling it while the app is hidden fails on the null.
        return shadowOf(shown(activity)).getLastLoadedUrl();
    }

    static CharSequence promptTitle() {
        return ShadowBiometricPrompt.getCurrentPrompt().getTitle();
    }

    static void unlock() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    /**
     * Taps the prompt's Cancel button as the framework does: the session ends, then only the button's
     * listener runs, with no error callback.
     */
    static void tapCancel() {
        // The button info is read before reset, because after reset getCurrentPrompt no longer
        // gives this prompt.
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ShadowBiometricPrompt.reset();
        ReflectionHelpers.<DialogInterface.OnClickListener>getField(button, "listener")
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        idle();
    }

    static void turnLockOn() {
        ActivityController<MainActivity> controller = start();
        choose(controller.get(), R.string.enable_device_lock);
        unlock();
        // The enabled state outlives this activity, since later start() calls find the lock on;
        // destroy runs its onDestroy, closing its lock, before the test starts another.
        controller.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for work that comes back from other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 seconds, idling the looper every 10 ms so callbacks posted from other
        // threads get to run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
