/*
 * Checks whether a url answers a HEAD request with a 2xx or 3xx status, blocking the calling
 * thread for up to the connect and read timeouts.
 */
package com.ss.union.sdk.article.base.image;

import android.content.Context;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.web.AppUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过HEAD请求检查url是否可访问，需在非主线程调用
 */
public class AccessHelper {
    private static final String TAG = "AccessHelper";
    /**
     * The timeout applies separately to connecting and to reading, so one check can block about 20
     * seconds in the worst case.
     */
    private static final int TIMEOUT = 10 * 1000;

    public static boolean checkAccess(Context context, String url, String userAgent, Class<?> clz) {
        // Non-http urls fail before any network work is done.
        if (!AppUtil.isHttpUrl(url)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (!StringUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            int code = conn.getResponseCode();
            if (Logger.debug()) {
                Logger.d(TAG, (clz != null ? clz.getSimpleName() : "") + " checkAccess " + url + " -> " + code);
            }
            // Example: 200 and 302 return true, while 404 and 500 return false. clz only prefixes
            // the log lines.
            return code >= 200 && code < 400;
        } catch (Exception e) {
            Logger.w(TAG, (clz != null ? clz.getSimpleName() : "") + " checkAccess failed: " + e);
            return false;
        } finally {
            // Disconnecting in finally releases the connection on success, on an error status and
            // on an exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
