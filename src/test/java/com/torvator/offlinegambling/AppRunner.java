package com.torvator.offlinegambling;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start command: starts the replacement server,
 * launches activities as the system would and follows the ones they start.
 */
public class AppRunner {

    private static final List<ActivityController<?>> sControllers = new ArrayList<ActivityController<?>>();

    public static void startServer() {
        stubserver.StubServer.start();
    }

    /** Launches an activity and brings it to the resumed state. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls)
                : Robolectric.buildActivity(cls, intent);
        sControllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Runs the main looper until nothing is due, letting background work post back for a while. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to timeoutMs (real time) while the main looper runs, until the condition holds. */
    public static boolean waitFor(long timeoutMs, Condition condition) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.holds();
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits for the next activity that the app starts, launches it and returns it. */
    public static Activity followNext(long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitFor(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (next[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class);
            return launch(cls, next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons and inputs included) under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
