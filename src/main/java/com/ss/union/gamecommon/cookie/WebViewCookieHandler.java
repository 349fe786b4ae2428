/*
 * Bridges java.net's CookieHandler to the WebView CookieManager. get reads the cookies the
 * CookieManager holds for a URL into a Cookie request header. put stores every Set-Cookie or
 * Set-Cookie2 response value back into the CookieManager. This way HTTP connections and WebViews
 * read and write one cookie store.
 */
package com.ss.union.gamecommon.cookie;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets java.net connections share the WebView cookie store.
 */
public class WebViewCookieHandler extends CookieHandler {

    private final CookieManager cookieManager;

    public WebViewCookieHandler(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // A new map on every call, and it stays empty when no cookie is known for the URL.
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        String cookie = cookieManager.getCookie(uri.toString());
        if (cookie != null && cookie.length() > 0) {
            // CookieManager gives all matching cookies as one "a=1; b=2" string, which is sent as
            // a single header value.
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            // HttpURLConnection header maps use a null key for the status line, and that entry is
            // skipped here.
            if (key == null || entry.getValue() == null) {
                continue;
            }
            if (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2")) {
                for (String value : entry.getValue()) {
                    // Each header value is stored on its own, so a response with two Set-Cookie
                    // lines sets two cookies.
                    cookieManager.setCookie(url, value);
                }
            }
        }
    }
}
