/*
 * A hook for taking over page navigations, which BrowserFragment consults before any built-in url
 * routing.
 */
package com.ss.union.sdk.article.base.interceptor;

import android.content.Context;
import android.webkit.WebView;

/**
 * 网页url拦截器，返回true表示已处理，不再加载
 */
public interface UrlInterceptor {
    boolean intercept(Context context, WebView view, String url);
}
