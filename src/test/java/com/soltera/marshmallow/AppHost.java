package com.soltera.marshmallow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.soltera.marshmallow.util.ActivityStack;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays the phone's part under Robolectric: starts activities the way the system does (the launcher
 * activity from the manifest, then every activity of this app that the code starts), runs the main
 * looper while the app's HTTP answers come in, and destroys the activities that finish.
 */
public class AppHost {
    private static AppHost current;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the app asked other apps for (installer, gallery, camera, browser), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private long lastStep = System.currentTimeMillis();

    /** Starts the backend stand-in (once) and the launcher activity, as a launcher does. */
    public static AppHost launch() {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        AppHost host = fresh();
        host.open(main.setClassName(app, found.get(0).activityInfo.name));
        return host;
    }

    /** Starts one screen directly, with the extras that its caller would give. */
    public static AppHost start(Class<? extends Activity> screen, Intent intent) {
        StubServer.ensureStarted();
        AppHost host = fresh();
        host.open(intent.setClass(RuntimeEnvironment.getApplication(), screen));
        return host;
    }

    public static AppHost start(Class<? extends Activity> screen) {
        return start(screen, new Intent());
    }

    /**
     * The screens of an earlier test belong to an application that is gone: they can't be destroyed any
     * more, so they leave the app's static registers (events, activity stack) and get nothing after.
     */
    private static AppHost fresh() {
        if (current != null) {
            for (ActivityController<? extends Activity> c : current.stack) {
                EventBus.getDefault().unregister(c.get());
                ActivityStack.remove(c.get());
            }
        }
        current = new AppHost();
        return current;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // as the system does: the old screen pauses, the new one comes up, then the old one stops
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1).pause();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (covered != null) {
            covered.stop();
        }
    }

    /** One turn: the main looper runs, started activities of this app open, finished ones go. */
    private void step() {
        // the phone's clock goes on with real time, so delayed work (timers, pollers) comes due
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                open(next);
            } else {
                outside.add(next);
            }
        }
        // a covered screen is stopped already; the top one pauses, the one under it comes back, then it stops
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean topGone = top != null && top.get().isFinishing();
        if (topGone) {
            stack.remove(top);
            top.pause();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).destroy();
            }
        }
        if (topGone) {
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            top.stop().destroy();
        }
    }

    /** Runs the app for the given time. */
    public AppHost run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    public AppHost until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return this;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + ")");
            }
            sleep();
        }
    }

    /** Runs the app until the given screen is on top, and returns it. */
    public <T extends Activity> T until(Class<T> screen) {
        until(screen.getSimpleName(), () -> screen.isInstance(top()));
        return screen.cast(top());
    }

    /** Moves the phone's clock on at once (a countdown ends, a poller ticks), then lets the app work. */
    public AppHost advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
        return this;
    }

    /** The user leaves the app (home button) for the given time, then comes back to the screen on top. */
    public AppHost leaveAndReturn(long millis) {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause().stop();
        advance(millis);
        c.restart().resume();
        step();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Clicks a view of the top screen, then lets the app work for a moment. */
    public AppHost click(int id) {
        top().findViewById(id).performClick();
        step();
        return this;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
