/*
 * Shows a toast with the given text and duration, using the context from AppUtils.getContext()
 * rather than one from the caller.
 */
package com.soltera.marshmallow.view.toast;

import android.widget.Toast;

import com.soltera.marshmallow.util.AppUtils;

public class ToastUtils {

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static void show(String msg, int duration) {
        Toast.makeText(AppUtils.getContext(), msg, duration).show();
    }
}
