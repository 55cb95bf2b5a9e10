/*
 * Static shortcuts over MarshMallowApp's application context for strings, colours, dp conversion
 * and the package name, plus a membership check against MarshMallowApp.shareAppIds.
 */
package com.soltera.marshmallow.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.soltera.marshmallow.app.MarshMallowApp;

/**
 * Application-wide helpers that need no Activity: the application context and its resources.
 */
public class AppUtils {

    public static Context getContext() {
        return MarshMallowApp.getContext();
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    public static String getString(int resId) {
        return getContext().getResources().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static int dipToPx(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // which gives 5px instead of 4.
        return (int) (dip * density + 0.5f);
    }

    /**
     * 支付ID是否有效：只有 MarshMallowApp.shareAppIds 中的ID可用于支付
     */
    public static boolean isInAppList(String appId) {
        return MarshMallowApp.shareAppIds.contains(appId);
    }
}
