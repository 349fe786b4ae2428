/*
 * Hosts an in-app web page in a sensor-oriented activity that adds a back-finish button and a
 * title built from the current user name. A static reference to the live instance lets finishSelf
 * close it from anywhere. The reference is set in init and cleared in onDestroy. A new intent
 * carrying a data URL loads that URL and flags the next history update to wipe the back history. A
 * page-start hook shows the back-finish button only while the WebView can go back.
 */
package com.ss.union.game.sdk.ssview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.UserAccountManager;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.web.AppUtil;

public class GameBrowserActivity extends BrowserActivity implements View.OnClickListener { // webview Activity

    private ImageView backFinish;
    /**
     * Set in init and cleared in onDestroy, so finishSelf finishes whichever instance initialized
     * last, or does nothing when none is alive.
     */
    private static GameBrowserActivity instance;
    /**
     * Raised by onNewIntent and consumed by the first history update after it, so only one clear
     * happens per new URL.
     */
    private boolean needClearHistory = false;

    @Override
    protected void init() {
        super.init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        instance = this;
        backFinish = (ImageView) findViewById(ResourcesId.inst().getId("id", "back_finish"));
        backFinish.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either the fragment reference or its WebView may be gone; in that case the WebView
        // client is left as it is.
        if (mBrowserFragmentRef.get() == null || mBrowserFragmentRef.get().mWebView == null) {
            return;
        }
        final WebView webView = mBrowserFragmentRef.get().mWebView;
        // A fresh client is installed on every resume, replacing whatever client the WebView had
        // before.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (needClearHistory) {
                    // 禁止返回上一个页面。
                    view.clearHistory();
                    needClearHistory = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Runs as each page starts loading, and the button is visible only when there is
                // earlier history; for example, it is gone on the first page loaded after a
                // history clear.
                if (webView.canGoBack()) {
                    backFinish.setVisibility(View.VISIBLE);
                } else {
                    backFinish.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected int getLayout() {
        return ResourcesId.inst().getId("layout", "game_browser_activity");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a data string are ignored, so the current page and its history stay
        // untouched.
        if (intent == null || StringUtils.isEmpty(intent.getDataString())) {
            return;
        }
        needClearHistory = true;
        AppUtil.loadUrl(intent.getDataString(), this.getWebView());
    }

    @Override
    protected String getActivityTitle() {
        // Falls back from the account display name to the stored user name; when both are empty
        // the title is blank instead of a formatted string with an empty name.
        String name = UserAccountManager.getInstance().getDisplayName();
        if (StringUtils.isEmpty(name)) {
            name = SpipeData.instance().getUserName();
        }
        if (StringUtils.isEmpty(name)) {
            return "";
        }
        return String.format(getResources().getString(ResourcesId.inst().getId("string", "game_browser_title")), name);
    }

    /** 关闭该activity */
    public static void finishSelf() { // 关闭该activity
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The button id is looked up by name at runtime, the same way init found the view.
        if (ResourcesId.inst().getId("id", "back_finish") == v.getId()) {
            finishSelfActivity();
        }
    }

    @Override
    protected void onBackBtnClick() {
        WebView webView = getWebView();
        // Back walks the page history first and leaves the activity only when no earlier page is
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finishSelfActivity();
        }
    }

    protected void finishSelfActivity() {
        finishSelf();
        // The slide animation is applied right after finish, so the leaving activity uses these
        // transitions.
        overridePendingTransition(ResourcesId.inst().getId("anim","slide_in_left"), ResourcesId.inst().getId("anim","slide_out_right"));
    }
}
