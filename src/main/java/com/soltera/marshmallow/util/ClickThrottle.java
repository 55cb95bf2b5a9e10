/*
 * Uses one app-wide timestamp, so any two clicks anywhere in the app are compared with each other,
 * not per view.
 */
package com.soltera.marshmallow.util;

import android.os.SystemClock;

/**
 * 防止重复点击：a click less than MIN_INTERVAL ms after the last accepted one is "fast".
 */
public class ClickThrottle {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;

    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        // Only accepted clicks move the timestamp. Tapping steadily every 300ms therefore lets one
        // tap through roughly every 600ms.
        lastClickTime = now;
        return false;
    }
}
