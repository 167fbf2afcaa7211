package com.belberex.fih.common;

import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.content.FileProvider;

import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import wsstub.ScenarioServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the start and the tests: the scenario service stand-in, MainActivity launched as the
 * system does it, and a main looper that runs while background work (web requests, AsyncTasks)
 * finishes.
 */
public class AppHarness {
    /**
     * Static, so one server and its recorded requests stay alive for all tests in a sandbox.
     */
    public static ScenarioServer server;

    /** Starts the stand-in (once per sandbox) and points the app at it. */
    public static ScenarioServer server() {
        if (server == null) {
            server = ScenarioServer.startForApp();
        }
        return server;
    }

    /** Creates, starts and resumes MainActivity, then runs the looper past the splash. */
    public static ActivityController<MainActivity> launch() {
        // Started before the activity exists, so its first requests find the server.
        server();
        // as in a new process: no ScenariosManager holding an earlier test's context, no
        // FileProvider roots under an earlier test's folders
        ScenariosManager.instance = null;
        forgetFileProviderRoots();
        // setup() runs create, start, resume and makes the window visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This is 2000 ms of the looper's clock, not wall time.
        idle(2000);
        return controller;
    }

    /** Launches with ads on and waits for the restore on resume (it shows the ad panel) and the
     *  banner loader it schedules. */
    public static MainActivity launchWithAds() {
        MainActivity activity = launch().get();
        // The ad panel turning visible is the sign that the restore on resume has finished.
        waitFor("restore on resume", () -> activity.panelAds.getVisibility() == View.VISIBLE);
        // Gives the banner loader scheduled by the restore time to run.
        idle(1500);
        return activity;
    }

    /** FileProvider keeps the roots it parsed in a static map, but every test has new app folders. */
    static void forgetFileProviderRoots() {
        try {
            // A private FileProvider field. If it is missing, the launch fails with an
            // AssertionError instead of running on old roots.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper in small steps until the condition holds; fails after ~10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Runs 500 rounds, each 50 ms of looper time and a 20 ms real sleep, which is at least 10
        // s of wall time.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            idle(50);
            try {
                // A real sleep lets background threads progress, which idling the looper clock
                // does not.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt status and goes on polling.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** How many global layout listeners the activity's window has. */
    public static int layoutListeners(MainActivity activity) {
        try {
            Field listeners = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
            listeners.setAccessible(true);
            Object list = listeners.get(activity.getWindow().getDecorView().getViewTreeObserver());
            // A null list means no global layout listener was ever added.
            if (list == null) return 0;
            // size() is called through reflection on the list's runtime class.
            Method size = list.getClass().getDeclaredMethod("size");
            size.setAccessible(true);
            return (Integer) size.invoke(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view with that resource name in the activity. */
    public static <T extends View> T view(MainActivity activity, String name) {
        // Returns null when the current hierarchy has no view with that id.
        return activity.findViewById(AppUtils.getID(name, activity));
    }
}
