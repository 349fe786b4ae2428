/*
 * A process-wide request monitor that logs request outcomes, time costs and errors at debug level.
 * Success and failure counts live in atomic counters so any thread can update them. reportError
 * prints the running totals alongside each error.
 */
package com.ss.union.sdk.article.base.browser;

import com.ss.union.gamecommon.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络请求监控：记录请求结果并打印日志
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    private static NetworkMonitor instance;

    private final AtomicInteger successCount = new AtomicInteger();
    private final AtomicInteger failureCount = new AtomicInteger();

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    private NetworkMonitor() {
    }

    /**
     * Returns the url unchanged.
     */
    public String filterUrl(String url) {
        return url;
    }

    public void monitorRequest(String url, long timeCost, int statusCode, int err, String statusMessage, Throwable ex) {
        // The exception text is appended only when one was passed.
        Logger.d(TAG, "request " + url + " time=" + timeCost + " status=" + statusCode + " err=" + err
                + " msg=" + statusMessage + (ex != null ? " ex=" + ex : ""));
    }

    public void onRequestSuccess() {
        successCount.incrementAndGet();
    }

    public void onRequestFailure() {
        failureCount.incrementAndGet();
    }

    public void reportTimeCost(String url, int networkType, long timeCost) {
        Logger.d(TAG, "time cost " + url + " net=" + networkType + " time=" + timeCost);
    }

    public void reportError(String url, int networkType, int err) {
        Logger.d(TAG, "error " + url + " net=" + networkType + " err=" + err
                + " (success=" + successCount.get() + ", failure=" + failureCount.get() + ")");
    }
}
