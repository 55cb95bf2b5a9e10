/*
 * Collects headers, params, file paths and request settings through chained calls and turns them
 * into a RequestParams for DataLoader. build appends format=json to the single RequestParams every
 * time it runs, so a second call appends it again.
 */
package com.soltera.marshmallow.network;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.soltera.marshmallow.content.InfoType;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestBuilder {
    private Map<String, String> headers;
    private Map<String, String> params;
    private Map<String, String> files;
    private Context context;
    private JSONObject json;
    private RequestParams request;

    public RequestBuilder(Context context) {
        this.context = context;
        // IdentityHashMap compares keys by reference, so equal header names passed as distinct
        // String objects are all kept.
        this.headers = new IdentityHashMap<>();
        this.params = new LinkedHashMap<>();
        this.files = new LinkedHashMap<>();
        this.json = new JSONObject();
        this.request = new RequestParams();
    }

    public static RequestBuilder create(Context context){
        return new RequestBuilder(context);
    }

    public RequestBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestBuilder addFile(String key, String value) {
        files.put(key, value);
        return this;
    }

    public RequestBuilder setUrl(String url) {
        request.url = url;
        return this;
    }

    public RequestBuilder setType(InfoType type) {
        request.type = type.toString();
        return this;
    }

    public RequestBuilder setFlag(int flag) {
        request.flag = flag;
        return this;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot be chained.
     */
    public void setMultipart(boolean multipart) {
        request.multipart = multipart;
    }

    public RequestParams build() {
        // Without a url there is nothing to send, and build returns null.
        if (TextUtils.isEmpty(request.url)) {
            return null;
        }
        // Example: "/a.php?x=1" becomes "/a.php?x=1&format=json", and "/a.php" becomes
        // "/a.php?format=json".
        if (request.url.contains("?")) {
            request.url = request.url + "&format=json";
        } else {
            request.url = request.url + "?format=json";
        }
        request.headers = headers;
        request.params = params;
        request.body = json;
        request.files = files;
        // The type defaults to POST when setType was never called.
        if(request.type==null){
            request.type = InfoType.POST_REQUEST.toString();
        }
        return request;
    }
}
