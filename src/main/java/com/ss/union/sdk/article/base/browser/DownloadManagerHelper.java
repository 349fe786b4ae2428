/*
 * Turns a url into a system DownloadManager request with an optional Referer, extra headers and
 * mime type. The file is saved to the public Downloads directory under a guessed name, with a
 * notification that stays after completion.
 */
package com.ss.union.sdk.article.base.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.web.AppUtil;

import org.apache.http.Header;

import java.util.List;

/**
 * 通过系统DownloadManager下载文件
 */
public class DownloadManagerHelper {
    private static final String TAG = "DownloadManagerHelper";

    /**
     * 返回DownloadManager的下载id，失败时返回-1
     */
    public static long startDownload(String url, String referer, boolean ad, Context context, String mimeType,
                                     List<Header> headers, boolean concurrent) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Referer is sent only when AppUtil.isHttpUrl accepts it, and a null header list or
            // null entries are skipped.
            if (AppUtil.isHttpUrl(referer)) {
                request.addRequestHeader("Referer", referer);
            }
            if (headers != null) {
                for (Header header : headers) {
                    if (header != null) {
                        request.addRequestHeader(header.getName(), header.getValue());
                    }
                }
            }
            if (!StringUtils.isEmpty(mimeType)) {
                request.setMimeType(mimeType);
            }
            // No Content-Disposition is available here, so the name comes from the url and mime
            // type only. The same name serves as the notification title and the saved file name.
            String fileName = URLUtil.guessFileName(url, null, mimeType);
            request.setTitle(fileName);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            return dm.enqueue(request);
        } catch (Exception e) {
            Logger.w(TAG, "startDownload failed: " + e);
            return -1;
        }
    }
}
