/*
 * Reads the WebView's default User-Agent on API 17 and later. Older devices get a fallback that
 * returns null. The static block picks the right implementation once, and the public method routes
 * through it.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

public class JellyBeanMR1V17Compat {
    /**
     * Set once when the class loads and never replaced.
     */
    static BaseImpl IMPL;
    static {
        // The implementation is chosen once, at class load, by SDK level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            IMPL = new V17Impl();
        } else  {
            IMPL = new BaseImpl();
        }
    }

    /**
     * Returns null below API 17 or when the WebView cannot give it.
     */
    public static String getWebViewDefaultUserAgent(Context context) {
        // Any Throwable from the WebView, such as a failure to load the WebView provider, becomes
        // null.
        try {
            return IMPL.getWebViewDefaultUserAgent(context);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * TargetApi only silences lint. The SDK_INT check in the static block keeps this class from
     * being used below API 17.
     */
    @TargetApi(17)
    private static class V17Impl extends BaseImpl {
        @Override
        public String getWebViewDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    private static class BaseImpl {
        public String getWebViewDefaultUserAgent(Context context) {
            // not support
            return null;
        }
    }
}
