// Stand-in for the PUT/DELETE builder of the com.net.http.utils HTTP helper library (not on Maven
// Central): the method with a ready-made request body.
package com.net.http.utils.builder;

import okhttp3.Request;
import okhttp3.RequestBody;

public class BodyRequestBuilder extends HttpRequestBuilder<BodyRequestBuilder> {
    private final String method;
    private RequestBody requestBody;

    public BodyRequestBuilder(String method) {
        this.method = method;
    }

    public BodyRequestBuilder requestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    @Override
    protected void fillMethod(Request.Builder builder) {
        if ("DELETE".equals(method)) {
            builder.delete(requestBody);
        } else {
            builder.method(method, requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
        }
    }
}
