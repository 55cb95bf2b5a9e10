package com.soltera.marshmallow.pay;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.packagelist.PackageBean;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** What the pay tests share: the signed-in start and the gestures on the package list. */
final class Screens {
    private Screens() {
    }

    /** The app's own start with a remembered account: splash (its ad skipped), auto-login, the main screen. */
    static AppHost signIn(String username) {
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        ConfigPrefs.getInstance().putString("username", username);
        String password = (String) StubServer.account(username).get("password");
        ConfigPrefs.getInstance().putString("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
        AppHost host = AppHost.launch();
        host.until("splash ad", () -> host.top().findViewById(R.id.rl_splash_two) != null
                && host.top().findViewById(R.id.rl_splash_two).isShown());
        host.click(R.id.rl_tiao);
        host.until(MainActivity.class);
        return host;
    }

    /**
     * After a test: the billing stand-ins answer unpaid again, and the screens close while this test's
     * application still holds their receivers.
     */
    static void tearDown(AppHost host) {
        PayTask.setResultStatus(null);
        WXAPIFactory.setWXAppSupportAPI(0);
        ActivityStack.finishAll();
        if (host != null) {
            host.run(100);
        }
    }

    /**
     * A new row of a stand-in table, a copy of the row at index, of the stand-in's own class (the copy of
     * the stand-in that serves may sit in another sandbox's class loader).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> copyRow(String table, int index) {
        List<Object> rows = StubServer.list(table);
        Map<String, Object> row = (Map<String, Object>) rows.get(index);
        try {
            Map<String, Object> copy = row.getClass().getDeclaredConstructor().newInstance();
            copy.putAll(row);
            rows.add(copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's own alert (AlertDialog2) on screen, or null. */
    static Dialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.txt_msg) != null ? d : null;
    }

    /** Taps "buy" on the row of the package with that name. */
    static void buy(AppHost host, ListView list, String name) {
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((PackageBean) list.getAdapter().getItem(i)).name)) {
                position = i;
            }
        }
        list.setSelection(position);
        host.run(100);
        host.advance(600);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.tv_item_package_buy).performClick();
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pullDown(AppHost host, View layout) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {20, 60, 320, 320};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
        }
        host.run(100);
    }

    /** The list is scrolled to that row; the frame that follows tells the scroll listeners. */
    static void scrollTo(AppHost host, ListView list, int position) {
        list.setSelection(position);
        host.run(100);
        ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
        host.run(100);
    }
}
