/*
 * Receives HTTP outcomes by requestId: a result object, the Request, the id alone, or a status.
 */
package com.soltera.marshmallow.callback;

import okhttp3.Request;

public interface HttpCallback {
    public void onResult(Object object, int requestId);
    public void onResult(Request request, int requestId);
    public void onResult(int requestId);
    public void onResult(int status, int requestId);

}
