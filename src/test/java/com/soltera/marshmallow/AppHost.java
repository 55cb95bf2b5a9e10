/*
 * One AppHost drives the app for one test, and the static current points at the host that fresh()
 * made last. launch and start first detach the previous host's screens, then open() builds the
 * first activity onto a stack whose last entry is the top screen. Every driver (run, until,
 * advance, click and the gestures) calls step(). step() moves the main looper on by the real time
 * that has passed, opens activities started inside this package onto the stack, records other
 * intents in outside, and tears down finishing screens. A test needs the EachTest rule's before()
 * to have run first; close() then works through current.
 */
package com.soltera.marshmallow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.app.MarshMallowApp;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.MainCoursePicCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.store.UserListCache;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays the phone's part under Robolectric: starts activities the way the system does (the launcher
 * activity from the manifest, then every activity of this app that the code starts), runs the main
 * looper while the app's HTTP answers come in, and destroys the activities that finish. It also holds
 * the steps every area's tests share: the state around each test, a new process, the signed-in start,
 * a finger's gestures, the dialogs, the network switch, and closing the app.
 */
public class AppHost {
    /**
     * Shared by close() and fresh(): it is the only host whose screens are still stepped, and its
     * stack is what the next fresh() detaches.
     */
    private static AppHost current;
    /**
     * Controllers in the order their screens opened; open() and step() keep it matched to the
     * app's live activities.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the app asked other apps for (installer, gallery, camera, browser), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Wall-clock time of the last step; step() idles the looper by the difference, so main-thread
     * work posted with a delay comes due in real time.
     */
    private long lastStep = System.currentTimeMillis();

    /** Starts the backend stand-in (once) and the launcher activity, as a launcher does. */
    public static AppHost launch() {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Matches MAIN/LAUNCHER activities restricted to this package and takes the first match;
        // if the manifest declares none, get(0) throws.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        AppHost host = fresh();
        host.open(main.setClassName(app, found.get(0).activityInfo.name));
        return host;
    }

    /** Starts one screen directly, with the extras that its caller would give. */
    public static AppHost start(Class<? extends Activity> screen, Intent intent) {
        StubServer.ensureStarted();
        AppHost host = fresh();
        // setClass changes the caller's intent in place and gives it the component that open()
        // reads the class name from.
        host.open(intent.setClass(RuntimeEnvironment.getApplication(), screen));
        return host;
    }

    public static AppHost start(Class<? extends Activity> screen) {
        return start(screen, new Intent());
    }

    /**
     * Around every test (a test class's @Rule): before it, the stand-ins as seeded (the billing ones answer
     * unpaid) and the app as a new process has it; after it, the app closed while its application still runs.
     */
    public static final class EachTest extends ExternalResource {
        @Override
        protected void before() {
            // ensureStarted comes before reset so the reset always acts on a running server, even
            // in the first test of a run.
            StubServer.ensureStarted();
            StubServer.reset();
            // Clears any payment result status an earlier test set (ChargeTest sets "9000"), so
            // each test starts from the same payment answer.
            PayTask.setResultStatus(null);
            newProcess();
        }

        @Override
        protected void after() {
            // Runs while Robolectric's application still exists, so the finished screens are
            // really destroyed and not just left behind.
            close();
        }
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next; a new process starts
     * with them empty (the preferences are new for every test already).
     */
    public static void newProcess() {
        // Each cache is nulled so that the next read goes back to preferences or the server, as it
        // would after a cold start.
        ConfigCache.cachedConfig = null;
        AuthCache.cachedAuth = null;
        UserInfoCache.cachedUserInfo = null;
        UserListCache.cachedUserList = null;
        SsoUserCache.cachedUser = null;
        MainCoursePicCache.cachedPic = null;
        MarshMallowApp.lastNetworkType = 0;
        MarshMallowApp.reloginDialogShown = false;
        // no click yet: the phone's clock starts near 0 here, long after the last click on a real phone
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClickTime", -1000L);
    }

    /** Not the first start any more, and the account is remembered as a login leaves it. */
    public static void remember(String username, String password) {
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        ConfigPrefs.getInstance().putString("username", username);
        // getBytes() uses the platform charset, and Base64.DEFAULT wraps the output with a
        // trailing newline; the stored string includes that newline.
        ConfigPrefs.getInstance().putString("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
    }

    /** The remembered account starts into the main screen (a new process, splash ad skipped, guides already seen). */
    public static AppHost signIn(String username) {
        // Repeats what EachTest.before already did, so caches filled during a test's own setup
        // cannot carry a previous account into the start.
        newProcess();
        remember(username, (String) StubServer.account(username).get("password"));
        ConfigPrefs.getInstance().putBoolean("guide_main", false);
        // Takes up to ten seconds for the splash ad, then up to ten more for the main screen;
        // either wait fails the test with the top screen named.
        AppHost host = launch().skipAd();
        host.until(MainActivity.class);
        return host;
    }

    /**
     * The user closes the app: every screen finishes and goes while this test's application still
     * runs (their requests are cancelled, their receivers unregistered).
     */
    public static void close() {
        // finishAll only marks the screens as finishing; the run(100) after it lets step() pause,
        // stop and destroy them. With no host made yet, nothing is stepped.
        ActivityStack.finishAll();
        if (current != null) {
            current.run(100);
        }
    }

    /** Mobile data on or off, as the phone's ConnectivityManager reports it. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // no active network (null also drops Robolectric's network list), then the phone's two radios
        shadowOf(cm).setActiveNetworkInfo(null);
        // Both radios are always set, so code that asks for a single type sees a definite state;
        // Wi-Fi is always disconnected here.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, on));
        // When mobile data is off, the active network stays null, which is what the app sees as
        // having no connection at all.
        if (on) {
            shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        }
    }

    private static NetworkInfo info(int type, boolean connected) {
        // Arguments are detailed state, type, subtype 0, available always true, and the coarse
        // state; only the connected flag varies between calls.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The screens of an earlier test belong to an application that is gone: they can't be destroyed any
     * more, so they leave the app's static registers (events, activity stack) and get nothing after.
     */
    private static AppHost fresh() {
        // Every activity on the old stack is detached, including ones that never registered on the
        // event bus, and the old host is then dropped.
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
            // The component is always set here: launch and start set it themselves, and step()
            // only passes on intents that have one.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the new activity through create, start and resume and makes it visible
            // before it becomes the top of the stack.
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
        // Math.max keeps the idle time at zero or more, even if the wall clock is set back between
        // steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Drains every pending start, including starts made by activities opened inside this loop.
        // Intents for another package, or with no explicit component, go to outside in the order
        // they were started.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                open(next);
            } else {
                outside.add(next);
            }
        }
        // a covered screen is stopped already; the top one pauses, the one under it comes back, then it stops
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Example: stack [Main, Charge] and Charge finishes. Charge is taken off and paused, Main
        // is restarted and resumed, and then Charge is stopped and destroyed.
        boolean topGone = top != null && top.get().isFinishing();
        if (topGone) {
            stack.remove(top);
            top.pause();
        }
        // Walks from the top down so that removing by index does not shift the entries still to be
        // checked; covered screens are already stopped, so they are destroyed directly.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).destroy();
            }
        }
        if (topGone) {
            if (!stack.isEmpty()) {
                // If every screen finished, the stack is empty and only the old top is stopped and
                // destroyed.
                stack.get(stack.size() - 1).restart().resume();
            }
            top.stop().destroy();
        }
    }

    /** Runs the app for the given time. */
    public AppHost run(long millis) {
        // The do-while always steps at least once, even for 0 ms; each turn also sleeps 20 ms, so
        // run(100) makes about five steps.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    public AppHost until(String what, BooleanSupplier condition) {
        // The deadline is checked after the condition, so a condition that comes true on the last
        // step still passes.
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
        // top() is read again after the wait, because the stack only changes inside step().
        until(screen.getSimpleName(), () -> screen.isInstance(top()));
        return screen.cast(top());
    }

    /** Moves the phone's clock on at once (a countdown ends, a poller ticks), then lets the app work. */
    public AppHost advance(long millis) {
        // The looper jumps ahead at once, while lastStep stays as it was, so the next step still
        // adds the real time that has passed on top of this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
        return this;
    }

    /** The user leaves the app (home button) for the given time, then comes back to the screen on top. */
    public AppHost leaveAndReturn(long millis) {
        // Assumes a screen is on top; the same controller is resumed afterwards even if advance()
        // removed it from the stack.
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
        // Assumes there is a top screen and that it holds a view with this id.
        top().findViewById(id).performClick();
        step();
        return this;
    }

    /** Runs the app until the splash ad shows. */
    public AppHost splashAd() {
        return until("splash ad", () -> {
            // findViewById gives null while another screen is on top, so the wait continues until
            // the splash screen's ad view is actually shown.
            View ad = top().findViewById(R.id.rl_splash_two);
            return ad != null && ad.isShown();
        });
    }

    /** The user taps the splash ad's "skip" as soon as the ad shows. */
    public AppHost skipAd() {
        // The click follows the first step in which the ad is visible, with no pause in between.
        return splashAd().click(R.id.rl_tiao);
    }

    /** The latest dialog if it shows and holds that view, else null. */
    public static Dialog showing(int viewId) {
        // Only the latest dialog is examined; an older dialog still showing under it is never
        // matched.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
    }

    /** Runs the app until a dialog holding that view shows (the loading dialog comes and goes meanwhile), and returns it. */
    public Dialog dialog(int viewId) {
        // The id's resource entry name goes into the timeout message, so a failure names the view
        // that was awaited.
        until("a dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(viewId),
                () -> showing(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the app until its alert with that message shows, and returns it. */
    public Dialog dialog(String message) {
        until(message, () -> {
            Dialog d = showing(R.id.txt_msg);
            // contentEquals compares the styled CharSequence by its characters alone.
            return d != null && message.contentEquals(((TextView) d.findViewById(R.id.txt_msg)).getText());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the app until the screen's loading dialog has closed (its request answered). */
    public AppHost loaded() {
        // Captured once at call time, so this must be called while the loading dialog is the
        // latest dialog; with no dialog at all the condition throws.
        Dialog loading = ShadowDialog.getLatestDialog();
        return until("the screen loaded", () -> !loading.isShowing());
    }

    /** A finger pulls the refresh layout down from its top and lets go. */
    public AppHost pull(View refreshLayout) {
        // A 390 px drag straight down the middle of the layout, from y 10 to y 400 over 60 ms;
        // run(50) then lets the release take effect.
        long t = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        touch(refreshLayout, t, MotionEvent.ACTION_DOWN, x, 10);
        touch(refreshLayout, t + 20, MotionEvent.ACTION_MOVE, x, 60);
        touch(refreshLayout, t + 40, MotionEvent.ACTION_MOVE, x, 400);
        touch(refreshLayout, t + 60, MotionEvent.ACTION_UP, x, 400);
        return run(50);
    }

    /** The list back at its top, a pull to refresh while there is no network: the screen says so. */
    public AppHost pullWithoutNetwork(ListView list) {
        scrollTo(list, 0);
        network(false);
        pull(top().findViewById(R.id.bga_refershlayout));
        until("the no-network answer", () -> top().getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
        network(true);
        return this;
    }

    /** A finger drags the row to the left, opening the actions behind it. */
    public AppHost swipeOpen(View swipeLayout) {
        long t = SystemClock.uptimeMillis();
        float y = swipeLayout.getHeight() / 2f;
        // Starts 10 px inside the right edge and drags 300 px left. The finger rests 260 ms
        // between the last move and the lift.
        float right = swipeLayout.getWidth() - 10;
        touch(swipeLayout, t, MotionEvent.ACTION_DOWN, right, y);
        touch(swipeLayout, t + 20, MotionEvent.ACTION_MOVE, right - 40, y);
        touch(swipeLayout, t + 40, MotionEvent.ACTION_MOVE, right - 300, y);
        touch(swipeLayout, t + 300, MotionEvent.ACTION_UP, right - 300, y);
        return run(50);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are both set to the event's own time, with no meta state; the
        // event goes back to the pool after dispatch.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The list is scrolled to that row; the frame that follows tells the scroll listeners. */
    public AppHost scrollTo(ListView list, int position) {
        list.setSelection(position);
        // Lets the list lay out its new position before the scroll is announced.
        run(100);
        // the frame after a scroll tells the tree's scroll listeners; Robolectric draws no frames
        ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
        return run(50);
    }

    /** The list is scrolled down until its last row shows. */
    public AppHost scrollToEnd(ListView list) {
        // On an empty list this asks for position -1.
        return scrollTo(list, list.getCount() - 1);
    }

    private static void sleep() {
        try {
            // The real pause lets background HTTP answers arrive between steps; an interrupt is
            // put back on the thread rather than lost.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
