// Stand-in for the Logger of the com.net.http.utils HTTP helper library (not on Maven Central):
// one log line per call, through android.util.Log.
package com.net.http.utils;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
