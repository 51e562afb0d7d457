package com.misarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misarex.app.ui.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

/**
 * The start command (README "Start"): runs the app the way a phone launches it, MachApp and then
 * the launcher activity, with the stand-in servers on port 8480, and leaves a picture of the screen
 * (target/start.png) and its visible texts (target/start.txt). With -Dstart.demo=true it taps demo
 * mode and shows the main screen too (target/start-main.png, target/start-main.txt). Not named
 * *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server is started before any activity exists, and the finally block stops it so the
        // port is freed even when a step throws.
        StandInServer server = new StandInServer(8480);
        // the phone's system keeps the battery state as a sticky broadcast; the main screen reads it
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        try {
            // The launcher class is looked up through the package manager rather than named, so
            // the capture follows whatever the manifest marks as the launcher.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity loading = show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch), 3000);
            shoot(loading, "target/start");

            if (Boolean.getBoolean("start.demo")) {
                // The click only records an intent for the next activity. waitForStart picks that
                // intent up, and a new controller has to build the activity from it.
                loading.findViewById(R.id.btn_demo_mode).performClick();
                Intent next = waitForStart(MainActivity.class.getName(), 20000);
                shoot(show(Robolectric.buildActivity(MainActivity.class, next), 5000), "target/start-main");
            }
        } finally {
            server.stop();
        }
    }

    /** Creates, resumes and shows the activity, then lets its work run for the given time. */
    private static Activity show(ActivityController<? extends Activity> controller, long millis) throws Exception {
        // setup drives create, start, resume and visible, so the decor view is attached and
        // measured before anything draws it.
        controller.setup();
        idleFor(millis);
        return controller.get();
    }

    /** Runs the main looper for the given time, so work posted from background threads lands. */
    private static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Both steps are needed. idleFor advances the paused looper's clock and runs due tasks,
        // while the sleep gives real threads time to post. A 3000 ms wait therefore makes at most
        // about 60 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Waits until an activity of the given class is started and returns its intent. */
    private static Intent waitForStart(String className, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity consumes recorded intents in order, so intents for other
            // classes are dropped while waiting.
            Intent started = application.getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && className.equals(started.getComponent().getClassName())) {
                return started;
            }
            Thread.sleep(50);
        }
        // Reaching the deadline without a match fails the run rather than capturing the wrong
        // screen.
        throw new AssertionError(className + " was not started");
    }

    /** Draws the window into name.png and writes the visible texts to name.txt. */
    private static void shoot(Activity activity, String name) throws Exception {
        // Without a basedir system property, the concatenation gives a path starting with "null/".
        name = System.getProperty("basedir") + "/" + name;
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which an unlaid-out view would have, so
        // shoot only works after show.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(name + ".txt", "UTF-8")) {
            texts(root, out);
        }
    }

    /** Writes the texts of the shown text views and buttons that lie at least partly on screen. */
    private static void texts(View view, PrintWriter out) {
        // isShown is false when this view or any ancestor is hidden, so a hidden branch is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are written. getGlobalVisibleRect is false
        // for views clipped entirely off screen, such as rows scrolled out of view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
