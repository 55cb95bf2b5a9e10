// Stand-in for the cookie jar of the com.net.http.utils HTTP helper library (not on Maven
// Central): an okhttp3.CookieJar over a CookieStore.
package com.net.http.utils.cookie;

import com.net.http.utils.cookie.store.CookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class HttpCookieJar implements CookieJar {
    private final CookieStore cookieStore;

    public HttpCookieJar(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.add(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.get(url);
    }
}
