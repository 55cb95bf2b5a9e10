// Stand-in for the string callback of the com.net.http.utils HTTP helper library (not on Maven
// Central): onBefore (at send), then onResponse with the parsed answer or onError, on the main
// looper. parseNetworkResponse runs on OkHttp's thread; by default it reads the body as text.
package com.net.http.utils.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class StringCallback {

    public void onBefore(Request request, int id) {
    }

    public String parseNetworkResponse(Response response, int id) throws IOException {
        return response.body().string();
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
