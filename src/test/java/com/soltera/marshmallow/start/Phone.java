package com.soltera.marshmallow.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.app.MarshMallowApp;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.MainCoursePicCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.store.UserListCache;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import stubserver.StubServer;

/** The phone's side of the start tests: a new process, a remembered account, the network switch, what the screen shows. */
final class Phone {
    private Phone() {
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next; a new process starts
     * with them empty (the preferences are new for every test already).
     */
    static void newProcess() {
        ConfigCache.cachedConfig = null;
        AuthCache.cachedAuth = null;
        UserInfoCache.cachedUserInfo = null;
        UserListCache.cachedUserList = null;
        SsoUserCache.cachedUser = null;
        MainCoursePicCache.cachedPic = null;
        MarshMallowApp.unreadMsgCount = 0;
        MarshMallowApp.debugMode = false;
    }

    /** Not the first start any more, and the account is remembered as a login leaves it. */
    static void remember(String username, String password) {
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        ConfigPrefs.getInstance().putString("username", username);
        ConfigPrefs.getInstance().putString("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
    }

    /** The remembered account starts into the main screen (splash ad skipped, guides already seen). */
    static AppHost startSignedIn(String username) {
        newProcess();
        remember(username, (String) StubServer.account(username).get("password"));
        ConfigPrefs.getInstance().putBoolean("guide_main", false);
        AppHost host = AppHost.launch();
        waitForSplashAd(host);
        host.click(R.id.rl_tiao);
        host.until(MainActivity.class);
        return host;
    }

    /** The user closes the app: every screen finishes and goes (its requests are cancelled with it). */
    static void close(AppHost host) {
        if (host != null) {
            ActivityStack.finishAll();
            host.run(100);
        }
    }

    static void waitForSplashAd(AppHost host) {
        host.until("splash ad", () -> {
            View ad = host.top().findViewById(R.id.rl_splash_two);
            return ad != null && ad.isShown();
        });
    }

    /** Waits until the private screen shows its current package (set from the stand-in's answer). */
    static void waitForCurrentPackage(AppHost host, Activity main, String merchant) {
        host.until("current package", () -> merchant.equals(textOf(main, R.id.tv_main_private_current_merchant_name)));
    }

    /** Mobile data on or off, as the phone's ConnectivityManager reports it. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // no active network (null also drops Robolectric's network list), then the phone's two radios
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, on));
        if (on) {
            shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        }
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Whether the stand-in has this phone online (at any merchant). */
    static boolean phoneOnline() {
        for (Object o : StubServer.list("devices")) {
            Map<?, ?> d = (Map<?, ?>) o;
            if (StubServer.phoneMac().equals(d.get("identify")) && ((Number) d.get("online")).intValue() == 1) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a dialog holding the given view (the loading dialog comes and goes meanwhile). */
    static Dialog waitForDialog(AppHost host, int viewId) {
        host.until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String textOf(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The cycle pager's ViewPager. */
    static ViewPager pagerIn(Activity activity, int id) {
        return (ViewPager) ((ViewGroup) activity.findViewById(id)).getChildAt(0);
    }

    /** Whether the pager's first page shows an image loaded by Glide (not its colour placeholder). */
    static boolean loaded(ViewPager pager) {
        View page = pager.getChildAt(0);
        if (!(page instanceof ViewGroup) || !(((ViewGroup) page).getChildAt(0) instanceof ImageView)) {
            return false;
        }
        Drawable d = ((ImageView) ((ViewGroup) page).getChildAt(0)).getDrawable();
        return d != null && !(d instanceof ColorDrawable);
    }

    /** The texts a user sees under the view, in order, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
