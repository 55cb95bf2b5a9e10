// Stand-in for the base request builder of the com.net.http.utils HTTP helper library (not on
// Maven Central): url, tag, id (handed back to the callback) and headers, shared by all builders.
package com.net.http.utils.builder;

import com.net.http.utils.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public abstract class HttpRequestBuilder<T extends HttpRequestBuilder<T>> {
    protected String url;
    protected Object tag;
    protected int id;
    protected Map<String, String> headers;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public T id(int id) {
        this.id = id;
        return self();
    }

    public T headers(Map<String, String> headers) {
        // the map may hold one key several times (IdentityHashMap), so it is kept as it is
        this.headers = headers;
        return self();
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    public int getId() {
        return id;
    }

    /**
     * Makes the OkHttp request. Called when the call is executed, so that a bad URL reaches the
     * callback's onError.
     */
    public Request createRequest() {
        Request.Builder builder = new Request.Builder().url(requestUrl()).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        fillMethod(builder);
        return builder.build();
    }

    protected String requestUrl() {
        return url;
    }

    protected abstract void fillMethod(Request.Builder builder);

    protected static Map<String, String> copy(Map<String, String> target, Map<String, String> params) {
        if (target == null) {
            target = new LinkedHashMap<>();
        }
        if (params != null) {
            target.putAll(params);
        }
        return target;
    }
}
