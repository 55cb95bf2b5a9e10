// Stand-in for RequestCall of the com.net.http.utils HTTP helper library (not on Maven Central):
// one built request with its own timeouts; execute sends it asynchronously through OkHttp 3 and
// delivers the answer on the Android main looper.
package com.net.http.utils.request;

import com.net.http.utils.HttpManager;
import com.net.http.utils.Logger;
import com.net.http.utils.builder.HttpRequestBuilder;
import com.net.http.utils.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final HttpRequestBuilder<?> builder;
    private long readTimeOut;
    private long writeTimeOut;
    private long connTimeOut;

    public RequestCall(HttpRequestBuilder<?> builder) {
        this.builder = builder;
    }

    public RequestCall readTimeOut(long millis) {
        this.readTimeOut = millis;
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        this.writeTimeOut = millis;
        return this;
    }

    public RequestCall connTimeOut(long millis) {
        this.connTimeOut = millis;
        return this;
    }

    /**
     * Calls onBefore at once, then sends the request; onResponse (with what parseNetworkResponse
     * made of the answer, whatever its status code) or onError follows on the main looper.
     */
    public void execute(final StringCallback callback) {
        final int id = builder.getId();
        final HttpManager manager = HttpManager.getInstance();
        Request request;
        try {
            request = builder.createRequest();
        } catch (final RuntimeException e) {
            deliverError(manager, callback, null, e, id);
            return;
        }
        callback.onBefore(request, id);

        OkHttpClient client = manager.getOkHttpClient();
        if (readTimeOut > 0 || writeTimeOut > 0 || connTimeOut > 0) {
            OkHttpClient.Builder clientBuilder = client.newBuilder();
            if (readTimeOut > 0) {
                clientBuilder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0) {
                clientBuilder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
            if (connTimeOut > 0) {
                clientBuilder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            }
            client = clientBuilder.build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    deliverError(manager, callback, call, e, id);
                }
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    final String result = callback.parseNetworkResponse(response, id);
                    if (call.isCanceled()) {
                        return;
                    }
                    manager.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    }, call.request().tag());
                } catch (Exception e) {
                    if (!call.isCanceled()) {
                        deliverError(manager, callback, call, e, id);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliverError(HttpManager manager, final StringCallback callback, final Call call,
                                     final Exception e, final int id) {
        Logger.log("http", "request " + id + " failed: " + e);
        manager.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        }, call != null ? call.request().tag() : null);
    }
}
