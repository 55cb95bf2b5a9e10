// Stand-in for HttpManager of the com.net.http.utils HTTP helper library (not on Maven Central):
// holds the app's OkHttp 3 client, hands out the GET/POST/PUT/DELETE request builders and cancels
// requests by tag. Answers are delivered on the Android main looper.
package com.net.http.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.net.http.utils.builder.BodyRequestBuilder;
import com.net.http.utils.builder.GetBuilder;
import com.net.http.utils.builder.PostFormBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class HttpManager {

    private static HttpManager instance;

    private OkHttpClient okHttpClient;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpManager(OkHttpClient client) {
        this.okHttpClient = client != null ? client : new OkHttpClient();
    }

    public static synchronized HttpManager setClient(OkHttpClient client) {
        if (instance == null) {
            instance = new HttpManager(client);
        } else if (client != null) {
            instance.okHttpClient = client;
        }
        return instance;
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager(null);
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static BodyRequestBuilder put() {
        return new BodyRequestBuilder("PUT");
    }

    public static BodyRequestBuilder delete() {
        return new BodyRequestBuilder("DELETE");
    }

    /**
     * Cancels every queued or running request whose tag equals the given one. A cancelled request
     * gets no answer.
     */
    public void cancel(Object tag) {
        if (tag == null) {
            return;
        }
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        // answers already on their way to the main looper
        mainHandler.removeCallbacksAndMessages(tag);
    }

    /**
     * Runs the task on the Android main looper, unless the requests with that tag are cancelled first.
     */
    public void runOnMain(Runnable task, Object tag) {
        mainHandler.postAtTime(task, tag, SystemClock.uptimeMillis());
    }
}
