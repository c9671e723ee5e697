package com.lt.app;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Finds views, waits for other threads' work and runs a view's animation frames, which Robolectric doesn't draw. */
public class TestUtil {
    /**
     * This runs 60 frames of 16 ms, about one second. computeScroll advances a view that is
     * settling, such as the drawer, by one frame each time.
     */
    public static void settle(View view) {
        for (int i = 0; i < 60; i++) {
            view.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Idles the main looper until condition answers non-null, for work that other threads finish. */
    public static <T> T await(Callable<T> condition) throws Exception {
        // This gives up after about 5 seconds (500 × 10 ms plus idling) and returns null, so the
        // caller's assert fails rather than hangs.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null)
                return value;
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The search is depth-first and includes root itself. It returns the first match, or null if
     * nothing matches.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
