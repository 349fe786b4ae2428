package com.ss.union.sdk.article.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.web.AppUtil;

/**
 * 打开url：http(s)及sslocal://webview用内置浏览器，其它交给系统处理
 */
public class UrlOpener {
    private static final String TAG = "UrlOpener";

    public static boolean open(Context context, String url, String title, Class<? extends Activity> browserClass) {
        // A null context or an empty url is rejected before any parsing.
        if (context == null || StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = null;
            if (AppUtil.isHttpUrl(url)) {
                intent = createBrowserIntent(context, url, title, browserClass);
            } else {
                Uri uri = Uri.parse(url);
                if ("sslocal".equals(uri.getScheme()) && "webview".equals(uri.getHost())) {
                    String innerUrl = uri.getQueryParameter("url");
                    if (!AppUtil.isHttpUrl(innerUrl)) {
                        return false;
                    }
                    String innerTitle = uri.getQueryParameter("title");
                    intent = createBrowserIntent(context, innerUrl, innerTitle, browserClass);
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // The intent is used only when some installed activity resolves it, so an
                    // unknown scheme returns false rather than failing on start.
                    if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                        intent = viewIntent;
                    }
                }
            }
            if (intent == null) {
                return false;
            }
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "open url failed: " + e);
            return false;
        }
    }

    private static Intent createBrowserIntent(Context context, String url, String title, Class<? extends Activity> browserClass) {
        // Without a browser class there is nothing to start, which makes open return false.
        if (browserClass == null) {
            return null;
        }
        Intent intent = new Intent(context, browserClass);
        intent.setData(Uri.parse(url));
        // The title extra is left out when empty, so the receiving activity sees it as absent
        // rather than blank.
        if (!StringUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        return intent;
    }
}
