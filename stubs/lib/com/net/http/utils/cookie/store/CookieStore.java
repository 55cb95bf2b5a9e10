// Stand-in for the cookie store interface of the com.net.http.utils HTTP helper library (not on
// Maven Central).
package com.net.http.utils.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {

    void add(HttpUrl url, List<Cookie> cookies);

    List<Cookie> get(HttpUrl url);
}
