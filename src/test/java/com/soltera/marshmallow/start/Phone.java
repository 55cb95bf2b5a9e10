package com.soltera.marshmallow.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** The phone's side of the start tests: a new process, a remembered account, the network switch. */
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
