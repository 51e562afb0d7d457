/*
 * Static helpers the activity tests share: they grant Bluetooth, poll conditions while idling the
 * main looper, and find started activities and shown dialogs. waitUntil is the base for
 * waitForStart and waitForDialog and bounds them at 10 s; waitWithClock also moves the looper
 * clock, for steps posted with a delay, bounded at 30 s. Waiting for a start reads and discards
 * recorded intents, so each started activity can be found only once.
 */
package com.misarex.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Waits for the screens of the app while their background work (scheduler threads, HTTP calls)
 * runs on real threads, idling the main looper so the results reach the views.
 */
public final class Screens {

    /**
     * Only static helpers; no instance is made.
     */
    private Screens() {
    }

    /** A phone with Bluetooth LE and location on, the app allowed to scan and connect. */
    public static void allowBluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Location is switched on as well, since the permissions granted above include location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before every check so results posted by background threads reach the
        // views; a condition that holds at the deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The 20 ms sleep lets background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper, its clock no faster than real time (the Bluetooth links post delayed
     * steps), until the condition holds, for at most 30 s.
     */
    public static void waitWithClock(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the clock moves, so a condition that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the looper clock 20 ms and then sleeps 20 ms, so delayed steps
            // never run ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Waits for an activity of the given class to be started and returns its intent. */
    public static Intent waitForStart(Class<? extends Activity> target) throws InterruptedException {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] started = {null};
        waitUntil(target.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents for other activities are read and dropped, so a later wait cannot find them.
            while (next != null && !target.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            started[0] = next;
            return next != null;
        });
        return started[0];
    }

    /**
     * Starts the app as the launcher does (LoadingActivity) and returns the main screen its last
     * step opens.
     */
    public static MainActivity startFromLoading(Application app) throws InterruptedException {
        // Only the last MainActivity intent found is kept; all recorded intents are drained in
        // each round.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent[] main = {null};
        waitWithClock("the main screen", () -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    main[0] = next;
                }
            }
            return main[0] != null;
        });
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }

    /** Waits for a showing dialog whose text view of the given id shows text, and returns it. */
    public static Dialog waitForDialog(int textId, String text) throws InterruptedException {
        Dialog[] found = {null};
        waitUntil("a dialog saying " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The dialog must still be showing and have a view with the id; contentEquals
                // compares the text whatever CharSequence type it has.
                if (dialog.isShowing() && dialog.findViewById(textId) != null
                        && text.contentEquals(((TextView) dialog.findViewById(textId)).getText())) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static boolean shown(Activity activity, int id) {
        // Checks only the view's own visibility, not whether its parents are shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static String text(Activity activity, int id) {
        // The view with the id must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
