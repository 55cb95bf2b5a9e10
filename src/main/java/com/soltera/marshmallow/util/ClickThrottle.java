package com.soltera.marshmallow.util;

import android.content.Context;
import android.os.SystemClock;

/**
 * 防止重复点击：a click less than MIN_INTERVAL ms after the last accepted one is "fast".
 */
public class ClickThrottle {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;
    // the application the last click was taken in: the first click of a new application start counts
    private static Context lastClickContext;

    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        Context context = AppUtils.getContext();
        if (context == lastClickContext && now - lastClickTime >= 0 && now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        lastClickContext = context;
        return false;
    }
}
