/*
 * Sends GET and POST requests and downloads files with HttpURLConnection. Every request gets a 15
 * s connect and read timeout, asks for gzip, and takes its cookies from the default CookieHandler
 * and stores new ones back into it. executeGet and executePost first add the common query
 * parameters and SSIDs from the ApplogWorker. downloadFile uses the URL as given. TLS errors are
 * rewritten into SSLPeerUnverifiedException, and connect timeouts into ConnectTimeoutException.
 * Every request reports its outcome and time to the ApplogWorker through sample. The static worker
 * and AppInfoProvider are optional; when one is null, the feature that needs it is skipped.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.common.AppInfoProvider;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The HTTP layer of the SDK (java.net.HttpURLConnection). Every request carries the common query
 * parameters of the ApplogWorker and the cookies of the default CookieHandler.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    /**
     * 15 000 ms, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15 * 1000;
    /**
     * 8 KiB buffer for both reading a response body and writing a download to disk.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Read once into a local before use, so a concurrent setter cannot make it null partway
     * through a call.
     */
    private static ApplogWorker sApplogWorker;
    private static AppInfoProvider sAppInfo;

    /**
     * Each constant has a numeric value and an access type string; NONE's string is empty.
     */
    public enum NetworkType {
        NONE(0, ""),
        MOBILE(1, "mobile"),
        MOBILE_2G(2, "2g"),
        MOBILE_3G(3, "3g"),
        WIFI(4, "wifi"),
        MOBILE_4G(5, "4g");

        private final int value;
        private final String accessType;

        NetworkType(int value, String accessType) {
            this.value = value;
            this.accessType = accessType;
        }

        public int getValue() {
            return value;
        }

        public String getAccessType() {
            return accessType;
        }
    }

    public interface ApplogWorker {
        void addQueryParams(List<BasicNameValuePair> params, boolean staged);

        void getSSIDs(Map<String, String> ssids);

        void onApiSample(boolean success, String url, long timeMs, Throwable t);
    }

    public interface MultiProcessSsidWorker {
        void getSSIDs(Context context, Map<String, String> ssids);
    }

    private NetworkUtils() {
    }

    public static void setApplogWoker(ApplogWorker worker) {
        sApplogWorker = worker;
    }

    public static void setAppInfoProvider(AppInfoProvider provider) {
        sAppInfo = provider;
    }

    /**
     * GET; returns the body on status 200. maxLength <= 0 means no limit; a longer body throws an
     * IOException.
     */
    public static String executeGet(int maxLength, String url) throws Exception {
        // A null body is what marks the request as a GET in execute.
        return execute(maxLength, url, null);
    }

    /**
     * POST with the params form-encoded as UTF-8 in the body; the common params go in the query.
     */
    public static String executePost(int maxLength, String url, List<? extends NameValuePair> params) throws Exception {
        // With null params the body is empty and the request is still a POST, with length 0.
        // Example: a=1 and b="x y" are sent as "a=1&b=x+y".
        String body = params == null ? "" : URLEncodedUtils.format(params, "UTF-8");
        return execute(maxLength, url, body.getBytes("UTF-8"));
    }

    private static String execute(int maxLength, String url, byte[] body) throws Exception {
        long start = System.currentTimeMillis();
        Throwable error = null;
        InputStream in = null;
        try {
            // The common parameters are added before the URI is built, so cookies are matched
            // against the final URL.
            String requestUrl = addCommonParams(url);
            URI uri = toUri(requestUrl);
            HttpURLConnection conn = openConnection(requestUrl);
            addCookies(conn, uri);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // With a fixed length the body is sent with Content-Length rather than in chunks;
                // it must equal body.length exactly.
                conn.setFixedLengthStreamingMode(body.length);
            }
            // Every request header has to be set before this point, since a connected
            // HttpURLConnection does not accept new ones.
            connect(conn);
            if (body != null) {
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    closeQuietly(out);
                }
            }
            int status = conn.getResponseCode();
            // Cookies are stored before the status is checked, so an error response can still set
            // cookies.
            storeCookies(conn, uri);
            if (status != HttpURLConnection.HTTP_OK) {
                // The error body is not read, only closed, and the status goes to the caller in
                // HttpResponseException.
                closeQuietly(conn.getErrorStream());
                throw new HttpResponseException(status, conn.getResponseMessage());
            }
            in = openBody(conn);
            return readBody(in, maxLength);
        } catch (Exception e) {
            Exception ex = peerUnverified(e);
            error = ex;
            // Every failure is rethrown, after being recorded in error so that the finally block
            // reports it.
            throw ex;
        } finally {
            closeQuietly(in);
            // Runs on success and on failure, and reports the URL without the common parameters
            // along with the elapsed time.
            sample(error == null, url, System.currentTimeMillis() - start, error);
        }
    }

    /**
     * Downloads url into saveDir/fileName through a ".tmp" file. Returns false when the status is
     * not 200, the body is longer than maxSize or the task is canceled.
     */
    public static boolean downloadFile(int maxSize, String url, String saveDir, String userAgent, String fileName,
                                       IDownloadPublisher<String> publisher, String referer, TaskInfo task,
                                       List<Header> extra, String[] statusMessage, int[] statusCode) throws Exception {
        long start = System.currentTimeMillis();
        Throwable error = null;
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = null;
        boolean success = false;
        try {
            URI uri = toUri(url);
            HttpURLConnection conn = openConnection(url);
            if (!StringUtils.isEmpty(userAgent)) {
                // Replaces the SDK User-Agent that openConnection set.
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (!StringUtils.isEmpty(referer)) {
                conn.setRequestProperty("Referer", referer);
            }
            if (extra != null) {
                for (Header header : extra) {
                    if (header != null) {
                        conn.addRequestProperty(header.getName(), header.getValue());
                    }
                }
            }
            addCookies(conn, uri);
            connect(conn);
            int status = conn.getResponseCode();
            storeCookies(conn, uri);
            if (statusCode != null && statusCode.length > 0) {
                statusCode[0] = status;
            }
            if (statusMessage != null && statusMessage.length > 0) {
                statusMessage[0] = conn.getResponseMessage();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                closeQuietly(conn.getErrorStream());
                return false;
            }
            // -1 when the server sends no length; the size check then happens only in the read
            // loop, and no progress is published.
            int length = conn.getContentLength();
            if (maxSize > 0 && length > maxSize) {
                return false;
            }
            in = openBody(conn);
            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            tmpFile = new File(dir, fileName + ".tmp");
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Cancellation is checked once per buffer, so up to 8 KiB can still be read after
                // cancel.
                if (task != null && task.isCanceled()) {
                    return false;
                }
                total += n;
                // Example: with maxSize 100000, 98304 bytes read plus 8192 more gives 106496,
                // which is over the limit, so the download stops and the .tmp file is deleted.
                if (maxSize > 0 && total > maxSize) {
                    return false;
                }
                out.write(buffer, 0, n);
                if (publisher != null && length > 0) {
                    // Example: length 200000 and total 50000 give 25. The min keeps it at 100 when
                    // the body is longer than announced.
                    publisher.publishProgress(url, (int) Math.min(100, total * 100 / length));
                }
            }
            // Closed before the rename so all data is flushed. Setting out to null stops the
            // finally block from closing it again.
            out.close();
            out = null;
            File target = new File(dir, fileName);
            // Any old file is deleted first, so the rename never has to overwrite an existing
            // file.
            if (target.exists()) {
                target.delete();
            }
            success = tmpFile.renameTo(target);
            return success;
        } catch (Exception e) {
            Exception ex = peerUnverified(e);
            error = ex;
            throw ex;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            // The .tmp file is deleted after every unsuccessful path: a non-200 status, the size
            // limit, cancellation or an exception.
            if (!success && tmpFile != null) {
                tmpFile.delete();
            }
            // A false return without an exception is reported as a failure with a null Throwable.
            sample(success, url, System.currentTimeMillis() - start, error);
        }
    }

    /** Every TLS failure reaches the callers as SSLPeerUnverifiedException (error 21). */
    private static Exception peerUnverified(Exception e) {
        // Exceptions that are not SSL errors, and SSLPeerUnverifiedExceptions themselves, are
        // returned unchanged.
        if (!(e instanceof SSLException) || e instanceof SSLPeerUnverifiedException) {
            return e;
        }
        SSLPeerUnverifiedException ex = new SSLPeerUnverifiedException(String.valueOf(e.getMessage()));
        // The original exception is kept as the cause, so its type and stack can still be
        // inspected.
        ex.initCause(e);
        return ex;
    }

    /**
     * Same mapping as AppUtil.toErrorCode, without the network check. The message goes to
     * statusMessage[0].
     */
    public static int checkHttpRequestException(Throwable t, String[] statusMessage) {
        // The message is written only when both the Throwable and a non-empty array are given.
        if (t != null && statusMessage != null && statusMessage.length > 0) {
            statusMessage[0] = t.getMessage();
        }
        // Passing a null context is what leaves out the network check.
        return AppUtil.toErrorCode(null, t);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network that exists but is not connected counts as unavailable.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Never null: NONE when there is no connected network.
     */
    public static NetworkType getNetworkType(Context context) {
        if (context == null) {
            return NetworkType.NONE;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.NONE;
            }
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                // The mobile subtype picks the generation, e.g. EDGE gives 2G, HSPA gives 3G and
                // LTE gives 4G.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NetworkType.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return NetworkType.MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.MOBILE_4G;
                    default:
                        // A subtype not listed here, including newer ones, is reported as plain
                        // MOBILE.
                        return NetworkType.MOBILE;
                }
            }
            // A connected network that is neither Wi-Fi nor mobile is also reported as MOBILE.
            return NetworkType.MOBILE;
        } catch (Exception e) {
            return NetworkType.NONE;
        }
    }

    public static String getNetworkAccessType(Context context) {
        // Returns "" when there is no network, because that is NONE's access type.
        return getNetworkType(context).getAccessType();
    }

    private static String addCommonParams(String url) {
        ApplogWorker worker = sApplogWorker;
        if (worker == null) {
            return url;
        }
        UrlBuilder builder = new UrlBuilder(url);
        // The worker fills the builder's parameter list; staged is always false on this path.
        worker.addQueryParams(builder.getParamList(), false);
        // LinkedHashMap keeps the SSIDs in the order the worker put them, so they are appended to
        // the URL in that order.
        Map<String, String> ssids = new LinkedHashMap<String, String>();
        worker.getSSIDs(ssids);
        for (Map.Entry<String, String> entry : ssids.entrySet()) {
            builder.addParam(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // Redirects are followed only within the same protocol, since HttpURLConnection does not
        // switch between http and https.
        conn.setInstanceFollowRedirects(true);
        // gzip is requested on every connection, so openBody has to unwrap a gzip-encoded
        // response.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        AppInfoProvider provider = sAppInfo;
        if (provider != null) {
            // The User-Agent is the SDK name, a slash and the version code.
            conn.setRequestProperty("User-Agent", provider.getSdkName() + "/" + provider.getVersionCode());
        }
        return conn;
    }

    /**
     * A timeout while connecting is reported as ConnectTimeoutException, a later one stays a
     * SocketTimeoutException (read timeout).
     */
    private static void connect(HttpURLConnection conn) throws IOException {
        try {
            // Any SocketTimeoutException thrown here happened while connecting, because no data
            // has been read yet.
            conn.connect();
        } catch (SocketTimeoutException e) {
            ConnectTimeoutException ex = new ConnectTimeoutException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    private static URI toUri(String url) {
        try {
            return new URI(url);
        } catch (Exception e) {
            Logger.w(TAG, "bad uri: " + url);
            // With a null URI, both addCookies and storeCookies do nothing.
            return null;
        }
    }

    private static void addCookies(HttpURLConnection conn, URI uri) throws IOException {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null || uri == null) {
            return;
        }
        Map<String, List<String>> empty = Collections.emptyMap();
        // Empty request headers are passed in; only the Cookie entry of the result is used.
        Map<String, List<String>> cookies = handler.get(uri, empty);
        if (cookies == null) {
            return;
        }
        List<String> values = cookies.get("Cookie");
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (!StringUtils.isEmpty(value)) {
                conn.addRequestProperty("Cookie", value);
            }
        }
    }

    private static void storeCookies(HttpURLConnection conn, URI uri) throws IOException {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null || uri == null) {
            return;
        }
        List<String> setCookies = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            // Only Set-Cookie values are collected here; Set-Cookie2 headers are not passed on.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie") && entry.getValue() != null) {
                setCookies.addAll(entry.getValue());
            }
        }
        if (setCookies.isEmpty()) {
            return;
        }
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("Set-Cookie", setCookies);
        handler.put(uri, headers);
    }

    private static InputStream openBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            return new GZIPInputStream(in);
        }
        return in;
    }

    private static String readBody(InputStream in, int maxLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            // The check comes after the write, so a body of exactly maxLength bytes is accepted
            // and one more byte throws.
            if (maxLength > 0 && out.size() > maxLength) {
                throw new IOException("response too long, limit " + maxLength);
            }
        }
        // Always decoded as UTF-8, whatever charset the response declares.
        return new String(out.toByteArray(), "UTF-8");
    }

    private static void sample(boolean success, String url, long time, Throwable t) {
        ApplogWorker worker = sApplogWorker;
        if (worker != null) {
            worker.onApiSample(success, url, time, t);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
