/*
 * Mutable description of one request: RequestBuilder.build fills it, and DataLoader reads it and
 * rewrites its url.
 */
package com.soltera.marshmallow.network;

import java.util.Map;

public class RequestParams {
    public String url;
    public Map<String, String> params;
    public Map<String, String> files;
    public Map<String, String> headers;
    public int flag;
    public int retries = 1;
    public boolean multipart;
    public Object body;
    public String type;
}
