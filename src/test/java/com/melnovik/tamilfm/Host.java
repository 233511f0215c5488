/*
 * Stands in for the phone's system during a Robolectric test. launch and follow drive
 * ActivityController and ServiceController objects from the start and stop intents that the shadow
 * Application queues up. settle and until pump the main looper and call follow between short
 * sleeps, so work from background threads, such as MockWebServer replies, gets delivered. screens,
 * services and outside are the state shared with the tests: the top screen, the running services
 * and the intents sent to other apps.
 */
package com.melnovik.tamilfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does what a phone's system does for the app under Robolectric and no more: starts the activities
 * and services the app asks for (keeping ActivityManager's list of running services), stops the
 * services it stops, pauses the screen that is left, and lets the main looper and the network run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in launch order and never pruned; top() skips the finished and destroyed entries.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Insertion order is kept, so syncRunning lists services in the order they were first started.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents for other apps (browser, store, chooser) the app asked to open. */
    final List<Intent> outside = new ArrayList<>();

    /** Runs the main looper and lets background threads deliver for about ms milliseconds. */
    Host settle(long ms) {
        // Deadline in nanoseconds; settle(500) ends after roughly 50 passes of a 10 ms sleep. The
        // do-while makes at least one pass even when ms is 0.
        long end = System.nanoTime() + ms * 1000000L;
        do {
            ShadowLooper.idleMainLooper();
            follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.nanoTime() < end);
        // One more idle, so work posted during the last follow() runs before returning.
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** Settles until the condition holds, failing after 10 s. */
    Host until(String what, Condition condition) {
        // Up to 500 settles of at least 20 ms each, about 10 s in all. The condition is then
        // checked once more for the verdict.
        for (int i = 0; i < 500 && !condition.holds(); i++) settle(20);
        if (!condition.holds()) throw new AssertionError("timed out waiting for " + what);
        return this;
    }

    interface Condition {
        boolean holds();
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Unlike a start handled in follow(), this does not pause or stop the current top screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        screens.add(controller);
        controller.setup();
        follow();
        return controller.get();
    }

    Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            // An activity that called finish() counts as gone, even before it is destroyed.
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // Null when the app has not started the service or has since stopped it.
        return c == null ? null : (T) c.get();
    }

    /** Handles every start and stop the app has asked for so far. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void follow() {
        Intent intent;
        // Stops are drained before starts, so each pass handles every pending stop first.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(className(intent));
            if (c != null) c.destroy();
            syncRunning();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class cls = className(intent);
            // A service intent for another package or an unknown class is dropped; it is not added
            // to outside.
            if (cls == null) continue;
            ServiceController c = services.get(cls);
            // The first start creates the service; later starts reuse the controller and only
            // deliver another onStartCommand, always with startId 1.
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
                syncRunning();
            }
            c.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Class cls = className(intent);
            // An intent without a component, such as a browser ACTION_VIEW, or one naming a
            // non-activity, is recorded in outside for assertions.
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                outside.add(intent);
                continue;
            }
            // Read before the new controller is added; after that, top() would return the new
            // screen.
            Activity current = top();
            ActivityController c = Robolectric.buildActivity(cls, intent);
            screens.add(c);
            if (current != null) {
                for (ActivityController<? extends Activity> s : screens) {
                    // The old screen is paused before the new one is set up, the order a device
                    // uses.
                    if (s.get() == current) s.pause();
                }
            }
            c.setup();
            // Skipped if the old screen was destroyed during the new one's setup. A screen that
            // called finish(), like a splash handing over, is also destroyed here.
            if (current != null && !current.isDestroyed()) {
                for (ActivityController<? extends Activity> s : screens) {
                    if (s.get() == current) {
                        s.stop();
                        if (current.isFinishing()) s.destroy();
                    }
                }
            }
        }
        for (ActivityController<? extends Activity> s : screens) {
            Activity a = s.get();
            // Catches activities that finished without starting anything, walking them through
            // pause, stop and destroy.
            if (a.isFinishing() && !a.isDestroyed()) s.pause().stop().destroy();
        }
    }

    private Class<?> className(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only components of the app's own package map to a class; everything else yields null.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void syncRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
        }
        // The whole list is replaced each time, so getRunningServices matches the services map
        // exactly after every create or destroy.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }
}
