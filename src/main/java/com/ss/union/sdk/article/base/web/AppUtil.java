/*
 * Static helpers that sit between the SDK's networking, download and WebView code. They map
 * request exceptions to error codes and then to string resource ids. They start file downloads
 * through the download-manager helper, falling back to a system view intent, and they load URLs
 * into a WebView with an optional Referer. The image downloader walks a list of candidate URLs,
 * feeds each attempt's timing and outcome to the NetworkMonitor singleton, and moves on only after
 * an I/O-type exception. Two pieces of static state are shared: an application context that
 * setAppContext must store before downloadImage can fall back to it, and a user agent string
 * cached by getUserAgent.
 */
package com.ss.union.sdk.article.base.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.ss.union.gamecommon.util.BuildConfigValue;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.IDownloadPublisher;
import com.ss.union.gamecommon.util.JellyBeanMR1V17Compat;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.TaskInfo;
import com.ss.union.sdk.article.base.browser.DownloadManagerHelper;
import com.ss.union.sdk.article.base.browser.NetworkMonitor;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.article.base.image.AccessHelper;
import com.ss.union.sdk.article.base.image.ImageItem;
import com.ss.union.sdk.article.base.image.ImageUrl;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;

public class AppUtil {

    /**
     * Fallback context for downloadImage when its caller passes null; it stays null until
     * setAppContext runs.
     */
    private static Context appContext = null;
    /**
     * Last user agent stored by getUserAgent, returned before trying the slower sources.
     */
    private static String userAgent = null;
    /**
     * Set once the throwaway WebView probe has been tried, so getUserAgent creates at most one
     * such WebView per process even if the probe fails.
     */
    private static boolean userAgentFetched = false;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Maps an exception to an OP_ERROR code by testing types in order, so the first match wins.
     * ConnectTimeoutException and HttpResponseException are IOException subclasses, so they must
     * be tested before the plain IOException branch or they would be reported as generic network
     * errors. A 503 response maps to service unavailable and any other status to server error.
     */
    public static int toErrorCode(Context context, Throwable t) {
        int err = -1;
        if (t instanceof ConnectTimeoutException) {
            err = CommonConstants.OP_ERROR_CONNECT_TIMEOUT;
        } else if (t instanceof SocketTimeoutException) {
            err = CommonConstants.OP_ERROR_NETWORK_TIMEOUT;
        } else if (t instanceof SocketException) {
            err = CommonConstants.OP_ERROR_NETWORK_ERROR;
            Logger.v("AppUtil", "api socket exception: " + t);
        } else if (t instanceof SSLPeerUnverifiedException) {
            err = CommonConstants.OP_ERROR_SSL;
            Logger.v("AppUtil", "api ssl exception: " + t);
        } else if (t instanceof HttpResponseException) {
            if (((HttpResponseException) t).getStatusCode() == 503) {
                err = CommonConstants.OP_ERROR_SERVICE_UNAVAILABLE;
            } else {
                err = CommonConstants.OP_ERROR_SERVER_ERROR;
            }
            Logger.w("AppUtil", "server error: " + t);
        } else if (t instanceof IOException) {
            err = CommonConstants.OP_ERROR_NETWORK_ERROR;
            Logger.v("AppUtil", "api io exception: " + t);
        } else {
            err = CommonConstants.OP_ERROR_UNKNOWN;
            Logger.w("AppUtil", "api exception: " + t);
        }
        // With a context, a network error or read timeout is reclassified when the device has no
        // network. For example, a SocketTimeoutException while offline returns
        // OP_ERROR_NO_CONNECTION instead of OP_ERROR_NETWORK_TIMEOUT.
        if (context != null) {
            if (err == CommonConstants.OP_ERROR_NETWORK_ERROR || err == CommonConstants.OP_ERROR_NETWORK_TIMEOUT) {
                if (NetworkUtils.isNetworkAvailable(context) == false) {
                    err = CommonConstants.OP_ERROR_NO_CONNECTION;
                }
            }
        }
        return err;
    }

    /**
     * Resolves an error code to a string resource id looked up by name at run time. Any unlisted
     * code, including the -1 default, gets the unknown-error string.
     */
    public static int getErrorStringId(int code) {
        switch (code) {
            case CommonConstants.OP_ERROR_NO_CONNECTION:
                return ResourcesId.inst().getId("string", "ss_error_no_connections");
            case CommonConstants.OP_ERROR_CONNECT_TIMEOUT:
                return ResourcesId.inst().getId("string", "ss_error_connect_timeout");
            case CommonConstants.OP_ERROR_NETWORK_TIMEOUT:
                return ResourcesId.inst().getId("string", "ss_error_network_timeout");
            case CommonConstants.OP_ERROR_NETWORK_ERROR:
                return ResourcesId.inst().getId("string", "ss_error_network_error");
            case CommonConstants.OP_ERROR_SERVER_ERROR:
                return ResourcesId.inst().getId("string", "ss_error_server_error");
            case CommonConstants.OP_ERROR_SERVICE_UNAVAILABLE:
                return ResourcesId.inst().getId("string", "ss_error_service_unavailable");
            case CommonConstants.OP_ERROR_API_ERROR:
                return ResourcesId.inst().getId("string", "ss_error_api_error");
            default:
                return ResourcesId.inst().getId("string", "ss_error_unknown");
        }
    }

    /**
     * The convenience overloads fill in defaults in turn: no MIME type or headers, then concurrent
     * true, then resumable true and visible false.
     */
    public static long startDownload(String url, String referer, Context context, boolean ad) {
        return startDownload(url, referer, context, ad, null, null);
    }

    public static long startDownload(String url, String referer, Context context, boolean ad, String mimeType, List<Header> headers) {
        return startDownload(url, referer, context, ad, mimeType, headers, true);
    }

    public static long startDownload(String url, String referer, Context context, boolean ad, String mimeType, List<Header> headers, boolean concurrent) {
        return startDownload(url, referer, context, ad, mimeType, headers, concurrent, true, false);
    }

    /**
     * Returns the download id when DownloadManagerHelper yields a non-negative value, otherwise
     * -1. An empty url or null context returns -1 at once.
     */
    public static long startDownload(String url, String referer, Context context, boolean ad, String mimeType, List<Header> headers, boolean concurrent, boolean resumable, boolean visible) {
        if (StringUtils.isEmpty(url) || context == null) {
            return -1;
        }
        // On API levels below 9, or when the helper returns a negative id, control falls through
        // to the view intent below.
        if (Build.VERSION.SDK_INT >= 9) {
            long res = DownloadManagerHelper.startDownload(url, referer, ad, context, mimeType, headers, concurrent);
            if (res >= 0) {
                return res;
            }
        }
        // The fallback hands the URL to an activity that handles ACTION_VIEW. Any failure here is
        // swallowed, and the caller still sees -1 because no download id exists.
        try {
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
        }

        return -1;
    }

    public static boolean isHttpUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            return true;
        }
        return false;
    }

    public static void loadUrl(String url, WebView webView) {
        loadUrl(url, webView, null, true);
    }

    /**
     * HTTP(S) URLs are first passed through NetworkMonitor's filter. When autoReferer is set and
     * no referer was given, they take the app's default referer. Any other scheme always loads
     * without a referer.
     */
    public static void loadUrl(String url, WebView webView, String referer, boolean autoReferer) {
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }

        boolean isHttpUrl = isHttpUrl(url);
        Context context = webView.getContext();
        if (isHttpUrl && context != null) {
            url = NetworkMonitor.getInstance().filterUrl(url);
        }
        if (isHttpUrl && autoReferer && StringUtils.isEmpty(referer)) {
            referer = BaseAppData.getInstance().getHttpReferer();
        }
        // Clearing the referer for non-HTTP URLs sends javascript: and other schemes down the
        // plain branch at the end.
        if (!isHttpUrl) {
            referer = null;
        }
        if (!StringUtils.isEmpty(referer)) {
            // On Android 4.4.3 and 4.4.4 the referer is applied by loading a small HTML page whose
            // base URL is the referer, and which then navigates to the target, instead of by
            // passing a Referer header.
            if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                // In each branch, javascript: URLs are run through evaluateJavascript with no
                // result callback rather than loaded as a page.
                if (url != null && url.startsWith("javascript:")) {
                    webView.evaluateJavascript(url, null);
                    return;
                }
                // Redirect through a script page whose base URL is the referer
                String escapedUrl = url != null
                        ? url.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c") : null;
                String html = "<script>window.location.href=\"" + escapedUrl + "\";</script>";
                webView.loadDataWithBaseURL(referer, html, "text/html", "utf-8", null);
                return;
            }
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", referer);
            if (url != null && url.startsWith("javascript:")) {
                webView.evaluateJavascript(url, null);
                return;
            }
            // On other versions the referer travels as an extra Referer request header.
            webView.loadUrl(url, extraHeaders);
            return;
        }
        if (url != null && url.startsWith("javascript:")) {
            webView.evaluateJavascript(url, null);
            return;
        }
        webView.loadUrl(url);
    }


    /**
     * Returns the first non-empty user agent from these sources in order: the given WebView's
     * settings, the cached value, the compat helper's platform default, and finally a one-time
     * throwaway WebView. Hits from the first and third sources refresh the cache, and the fourth
     * stores whatever it reads.
     */
    public static String getUserAgent(Context context, WebView view) {
        String ua = null;
        if (view != null) {
            ua = view.getSettings().getUserAgentString();
            if (!StringUtils.isEmpty(ua)) {
                AppUtil.userAgent = ua;
                return ua;
            }
        }

        if (!StringUtils.isEmpty(AppUtil.userAgent)) {
            return AppUtil.userAgent;
        }
        ua = JellyBeanMR1V17Compat.getWebViewDefaultUserAgent(context);
        if (!StringUtils.isEmpty(ua)) {
            AppUtil.userAgent = ua;
            return ua;
        }
        // The throwaway WebView is built only when no view was passed and the context is an
        // Activity. If construction throws, the error is ignored and the method returns what the
        // compat helper gave, which may be null or empty.
        if (!userAgentFetched && view == null && context != null && context instanceof Activity) {
            userAgentFetched = true;
            try {
                WebView webView = new WebView(context);
                ua = webView.getSettings().getUserAgentString();
                AppUtil.userAgent = ua;
            } catch (Throwable t) {
            }
        }

        return ua;
    }

    /**
     * Null context, null appData or an empty url returns null with nothing done. Whitelisted URLs
     * download at once and also return null. Otherwise a confirm dialog is shown and returned, and
     * the download starts only from its positive button.
     */
    public static AlertDialog showDownloadConfirm(final Context context, BaseAppData appData, final String url, final String init_user_agent, final String name, final String mimeType, final long contentLength) {
        if (context == null || appData == null || StringUtils.isEmpty(url)) {
            return null;
        }
        if (appData.isDownloadWhiteListed(url)) {
            downloadWithUserAgent(context, url, init_user_agent, name, mimeType, contentLength);
            return null;
        }
        AlertDialog.Builder b = appData.createDialogBuilder(context);
        b.setTitle(url).setMessage(ResourcesId.inst().getId("string", "file_download_confirm"));
        b.setNegativeButton(ResourcesId.inst().getId("string", "label_cancel"), null);
        b.setPositiveButton(ResourcesId.inst().getId("string", "label_confirm"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadWithUserAgent(context, url, init_user_agent, name, mimeType, contentLength);
            }
        });
        return b.show();
    }

    /**
     * A non-empty user agent is wrapped as a User-Agent header; with none, the header list stays
     * null. No referer is sent and the download is not marked as an ad.
     */
    private static void downloadWithUserAgent(final Context context, final String url, final String init_user_agent, final String name, final String mimeType, final long contentLength) {
        List<Header> headers = null;
        if (!StringUtils.isEmpty(init_user_agent)) {
            headers = new ArrayList<Header>();
            headers.add(new BasicHeader("User-Agent", init_user_agent));
        }
        startDownload(url, null, context, false, mimeType, headers, true);
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context, boolean darkTheme) {
        if (Build.VERSION.SDK_INT >= 11) {
            return new ThemedAlertDialogBuilder(context, darkTheme);
        }
        return new AlertDialog.Builder(context);
    }

    @TargetApi(11)
    static class ThemedAlertDialogBuilder extends AlertDialog.Builder {
        public ThemedAlertDialogBuilder(Context context, boolean darkTheme) {
            super(context, darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    /**
     * Uses the same split as the dialog builder: API 11 and up gets a Holo dark or light progress
     * dialog, and older devices get the default one.
     */
    public static ProgressDialog createProgressDialog(Context context, boolean darkTheme) {
        if (Build.VERSION.SDK_INT >= 11) {
            return ProgressDialogHelper.create(context, darkTheme);
        }
        return new ProgressDialog(context);
    }

    @TargetApi(11)
    static class ProgressDialogHelper {
        public static ProgressDialog create(Context context, boolean darkTheme) {
            return new ProgressDialog(context, darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    public static boolean downloadImage(Context context, int maxFileSizeInBytes, String url, String requestedUrl, String savePath, String userAgent, String filename, IDownloadPublisher<String> publisher, TaskInfo taskInfo) throws Exception {
        return downloadImage(context, maxFileSizeInBytes, url, requestedUrl, savePath, userAgent, filename, publisher, null, taskInfo);
    }

    /**
     * Expands url and requestedUrl into a candidate list via ImageItem.parseUrlList, then lets the
     * list-based overload do the work.
     */
    public static boolean downloadImage(Context context, int maxFileSizeInBytes, String url, String requestedUrl, String savePath, String userAgent, String filename, IDownloadPublisher<String> publisher, String referer, TaskInfo taskInfo) throws Exception {
        List<ImageUrl> res = ImageItem.parseUrlList(url, requestedUrl);
        return downloadImage(context, maxFileSizeInBytes, url, res, savePath, userAgent, filename, publisher, referer, taskInfo);
    }

    /**
     * Tries candidate URLs in order and returns the first attempt's result, unless that attempt
     * throws an I/O-type exception; then the next candidate is tried. Any other exception
     * propagates to the caller.
     */
    public static boolean downloadImage(Context context, int maxFileSizeInBytes, String url, List<ImageUrl> imageUrls, String savePath, String userAgent, String filename, IDownloadPublisher<String> publisher, String referer, TaskInfo taskInfo) throws Exception {
        int maxCount = 3;
        int count = 0;
        // A zero or negative size limit defaults to 10 * 1024 * 1024 = 10,485,760 bytes.
        if (maxFileSizeInBytes <= 0) {
            maxFileSizeInBytes = 10 * 1024 * 1024;// 10M;
        }
        int err = 0;
        if (imageUrls == null || imageUrls.isEmpty()) {
            return false;
        }
        if (context == null) {
            context = appContext;
        }
        for (ImageUrl imageUrl : imageUrls) {
            if (imageUrl == null) {
                continue;
            }
            String requestedUrl = imageUrl.url;
            if (StringUtils.isEmpty(requestedUrl)) {
                continue;
            }
            // Only non-null candidates with a URL count toward the limit, so the fourth usable
            // candidate makes the method return false without being tried.
            ++count;
            if (count > maxCount) {
                return false;
            }

            if (Logger.debug()) {
                Logger.v("AppUtil", "try image: " + url + " " + requestedUrl);
            }

            long ts = System.currentTimeMillis();
            Throwable ex = null;
            // These one-element arrays let downloadFile hand back a status message and code
            // alongside its boolean result.
            String[] statusMessage = new String[1];
            int[] statusCode = new int[1];
            try {
                // Being offline aborts the whole list at once rather than trying each candidate.
                if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
                    return false;
                }
                boolean downloaded = NetworkUtils.downloadFile(maxFileSizeInBytes, requestedUrl, savePath, userAgent, filename, publisher, referer, taskInfo, imageUrl.extra, statusMessage, statusCode);
                long timeCost = System.currentTimeMillis() - ts;

                // A false result without an exception ends the loop. A canceled task returns
                // quietly; any other failure is reported to the monitor with error value 1 before
                // returning false.
                if (!downloaded) {
                    if (taskInfo != null) {
                        if (taskInfo.isCanceled()) {
                            return downloaded;
                        }
                    }
                    ex = null;
                    NetworkMonitor.getInstance().monitorRequest(requestedUrl, timeCost, statusCode[0], 1, statusMessage[0], ex);
                    return downloaded;
                }
                {
                    try {
                        // After a success, the saved file's size is added to the shared
                        // pending-cache counter. When no positive status code came back, the size
                        // is reported in its place: a 52,000-byte file with status 0 is logged as
                        // 52000. Errors while reading the file are ignored, so the success still
                        // stands.
                        File f = new File(savePath, filename);
                        if (f.isFile()) {
                            long len = f.length();
                            if (len > 0) {
                                BaseAppData.pendingCacheBytes.addAndGet(len);
                                if (statusCode[0] <= 0 && len < Integer.MAX_VALUE) {
                                    statusCode[0] = (int) len;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    err = 200;
                    ex = null;
                    NetworkMonitor.getInstance().monitorRequest(requestedUrl, timeCost, statusCode[0], err, statusMessage[0], ex);
                    NetworkMonitor.getInstance().onRequestSuccess();
                }

                // With no context, even from appContext, a success returns before the network-type
                // sampling below.
                if (context == null) {
                    return downloaded;
                }
                // nextInt(10) < 3 holds for 3 of its 10 values, so about 30% of successful
                // downloads report their time cost. The report is sent only for a non-zero network
                // type.
                Random random = new Random();
                if (random.nextInt(10) < 3) {
                    int networkType = NetworkUtils.getNetworkType(context).getValue();
                    if (networkType != 0) {
                        NetworkMonitor.getInstance().reportTimeCost(requestedUrl, networkType, timeCost);
                    }
                }
                return downloaded;
            } catch (Throwable t) {
                long timeCost = System.currentTimeMillis() - ts;

                ex = t;
                // The error value comes from NetworkUtils.checkHttpRequestException, which also
                // receives statusMessage before the monitor call.
                err = NetworkUtils.checkHttpRequestException(t, statusMessage);

                NetworkMonitor.getInstance().monitorRequest(requestedUrl, timeCost, statusCode[0], err, statusMessage[0], ex);
                // All four tested types are IOException subclasses, so any IOException lets the
                // loop continue. Everything else is rethrown after being logged to the monitor.
                boolean continueCheck = false;
                if (t instanceof SocketException) {
                    continueCheck = true;
                } else if (t instanceof IOException) {
                    continueCheck = true;
                } else if (t instanceof SocketTimeoutException) {
                    continueCheck = true;
                } else if (t instanceof HttpResponseException) {
                    continueCheck = true;
                }

                if (continueCheck == false) {
                    throw t;
                }
                // Without a context the failure cannot be checked against network state, so the
                // method gives up.
                if (context == null) {
                    return false;
                }
                NetworkMonitor.getInstance().onRequestFailure();
                // Being offline after a failure stops the method. When online, the error is
                // reported with the network type, or 0 when the type is unknown, and the next
                // candidate is tried.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    return false;
                }
                int networkType = 0;
                NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(context);
                if (type != null && type != NetworkUtils.NetworkType.NONE) {
                    networkType = type.getValue();
                }

                NetworkMonitor.getInstance().reportError(requestedUrl, networkType, err);

                Logger.v("AppUtil", "failed to load image: " + requestedUrl + " " + t);
            }
        }
        // Reached when every candidate was null or empty, or when each one tried threw a retryable
        // exception.
        return false;
    }

    public static boolean checkAccess(Context context, String url, String userAgent, Class<?> clz) {
        return AccessHelper.checkAccess(context, url, userAgent, clz);
    }


    /**
     * Runs in debug builds only. It logs the current index, the list size and whether the view can
     * go back one or two steps, then the URL of each history entry, with null for missing entries.
     */
    public static void logBackForwardList(WebView webView, String tag, String desc) {
        if (BuildConfigValue.inst().DEBUG() == false) {
            return;
        }
        if (webView == null) {
            return;
        }
        WebBackForwardList list = webView.copyBackForwardList();
        if (list != null) {
            Logger.v(tag, "BackForwardList " + desc + " " + list.getCurrentIndex() + " " + list.getSize() + " " + webView.canGoBack() + " " + webView.canGoBackOrForward(-1) + " " + webView.canGoBackOrForward(-2));
            for (int i = 0; i < list.getSize(); ++i) {
                WebHistoryItem item = list.getItemAtIndex(i);
                String itemUrl = null;
                if (item != null) {
                    itemUrl = item.getUrl();
                }
                Logger.v(tag, "history " + i + " " + itemUrl);
            }
        }
    }

}
