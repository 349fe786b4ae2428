/*
 * Builds the in-app browser. onCreateView creates a WebView with JavaScript, DOM storage and
 * geolocation on, attaches the bridge helper from BaseAppData, an optional UrlInterceptor, chrome
 * and download handlers, then loads the url from the arguments. Navigation is routed in order
 * through the interceptor, the bridge scheme, in-WebView loading and external apps. Lifecycle
 * callbacks forward resume and pause to both the WebView and the bridge, and onDestroyView tears
 * them down before clearing mWebView, which isAvailable checks.
 */
package com.ss.union.sdk.article.base.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.article.base.interceptor.UrlInterceptor;
import com.ss.union.sdk.article.base.web.AppUtil;

/**
 * 内置浏览器页面：创建WebView，并把js bridge、下载、定位及url拦截接到WebView上
 */
public class BrowserFragment extends Fragment {
    private static final String TAG = "BrowserFragment";
    private static final String BRIDGE_SCHEME_PREFIX = "bytedance://";

    /**
     * This is null before onCreateView and after onDestroyView, so callers test isAvailable before
     * using it.
     */
    public WebView mWebView;
    protected WebJsBridge mBridge;
    protected UrlInterceptor mInterceptor;
    private boolean mEmbedded = false;
    /**
     * Holds the full-screen view and callback handed over by onShowCustomView, so onHideCustomView
     * can detach that view and notify the WebView.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public void setEmbedded(boolean embedded) {
        mEmbedded = embedded;
    }

    public boolean isAvailable() {
        return isAdded() && mWebView != null;
    }

    public void reload() {
        if (isAvailable()) {
            mWebView.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BaseAppData appData = BaseAppData.getInstance();
        // A fragment created without arguments behaves as if every flag is false and no url or
        // referer was given.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        final boolean useWebViewTitle = args.getBoolean("bundle_user_webview_title", false);

        mWebView = new WebView(getActivity());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        if (appData.isCacheDisabled()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        appData.applyUserAgent(mWebView);
        // Software layer rendering is used only when the caller sets this flag.
        if (args.getBoolean("bundle_no_hw_acceleration", false)) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mBridge = appData.createWebViewHelper(getActivity());
        mBridge.setWebView(mWebView);

        // The interceptor is built through its no-argument constructor. If that fails, the error
        // is logged and mInterceptor stays null, so only the built-in routing applies.
        Class<? extends UrlInterceptor> interceptorClass = appData.getInterceptorClass();
        if (interceptorClass != null) {
            try {
                mInterceptor = interceptorClass.newInstance();
            } catch (Exception e) {
                Logger.w(TAG, "create interceptor failed: " + e);
            }
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The interceptor gets the first chance at every url, and returning true stops all
                // further handling.
                if (mInterceptor != null && mInterceptor.intercept(getActivity(), view, url)) {
                    return true;
                }
                // Bridge urls are always consumed, even when isAllowedUri rejects them, so the
                // WebView never tries to load this scheme.
                if (url != null && url.startsWith(BRIDGE_SCHEME_PREFIX)) {
                    Uri uri = Uri.parse(url);
                    if (mBridge != null && mBridge.isAllowedUri(uri)) {
                        // handleUri runs after this callback returns
                        mBridge.handler.obtainMessage(10, uri).sendToTarget();
                    }
                    return true;
                }
                // Urls accepted by AppUtil.isHttpUrl load inside this WebView.
                if (AppUtil.isHttpUrl(url)) {
                    return false;
                }
                // Other schemes go to an external app only when BaseAppData allows it. If no app
                // can open the url, the failure is logged and the url is still consumed.
                if (appData.isInterceptUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.w(TAG, "open url failed: " + e);
                    }
                    return true;
                }
                // Anything left over is neither loaded nor opened.
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (mBridge != null) {
                    mBridge.showGeolocationPrompt(origin, callback);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (mBridge != null) {
                    mBridge.dismissGeoDialog();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title replaces the activity title only when bundle_user_webview_title
                // is set.
                if (useWebViewTitle && getActivity() != null) {
                    getActivity().setTitle(title);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A refused custom view must call onCustomViewHidden at once so the WebView leaves
                // full-screen mode.
                if (!appData.isAllowHtmlVideo() || getActivity() == null) {
                    callback.onCustomViewHidden();
                    return;
                }
                ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
                decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mCustomView = view;
                mCustomViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                // Removes the view from whatever parent holds it, then clears both fields so a
                // second hide call does nothing.
                if (mCustomView != null && mCustomView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
                }
                mCustomView = null;
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomViewCallback = null;
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // The file name is guessed from the url, Content-Disposition and mime type before
                // the confirmation step.
                AppUtil.showDownloadConfirm(getActivity(), appData, url, userAgent,
                        URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype, contentLength);
            }
        });

        // Loading starts only after all clients are attached, so the first navigation already
        // passes through the routing above.
        AppUtil.loadUrl(args.getString("bundle_url"), mWebView, args.getString("referer"), true);
        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
        if (mBridge != null) {
            mBridge.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
        if (mBridge != null) {
            mBridge.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // The geolocation dialog is dismissed and the bridge released before the WebView is
        // destroyed or stopped.
        if (mBridge != null) {
            mBridge.dismissGeoDialog();
            mBridge.onDestroy();
        }
        if (mWebView != null) {
            // With destroy flag 1 the WebView is detached from its parent and destroyed. Any other
            // value only stops loading.
            if (BaseAppData.getInstance().getDestroyFlag() == 1) {
                if (mWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                }
                mWebView.destroy();
            } else {
                mWebView.stopLoading();
            }
        }
        // Cleared in both cases, so isAvailable and reload become no-ops until the view is created
        // again.
        mWebView = null;
        super.onDestroyView();
    }
}
