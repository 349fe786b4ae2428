/*
 * Hosts a browser fragment that loads the URL from the launch intent's data string, inside the
 * themed title-bar activity. init reads the intent extras first, then lets ThemedActivity.init
 * find the views and install swipe handling, then sets the title and the right button's popup
 * menu, and adds the fragment with its arguments bundle. The fragment is reached only through a
 * weak reference, so getWebView, getCurrentFragment and refreshWebBrowser return null or do
 * nothing once it is gone or reports itself unavailable. Back navigation steps through the WebView
 * history first and only then closes the activity, using a transition chosen from the swipe and
 * animation extras.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.ss.union.gamecommon.util.ClipboardCompat;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.article.base.browser.BrowserFragment;
import com.ss.union.sdk.article.base.browser.ImageViewer;
import com.ss.union.sdk.article.base.browser.SwipeBackActivity;
import com.ss.union.sdk.article.base.image.ImageItem;
import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.common.ui.view.menu.PopupMenuBuilder;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 带左滑/右滑结束activity功能的web browser.
 */
public class BrowserActivity extends ThemedActivity implements SwipeBackActivity, ImageViewer {
    /**
     * Intent extra key for the title; when it is missing or empty, init falls back to
     * getActivityTitle.
     */
    public static final String BUNDLE_TITLE = "title";
    /**
     * Intent extra key holding a Configuration orientation constant, not an ActivityInfo one; init
     * maps it to a requested screen orientation.
     */
    public static final String BUNDLE_ORIENTATION = "orientation";

    /**是否使用Activity切换动画,true时，返回时使用slide_in_left动画*/
    private boolean mUseAnim = false;
    /**是否使用滑动结束Activity*/
    private boolean mUseSwipe = false;
    /**activity当前的title*/
    protected String mTitle = "";
    /**
     * Read from the "swipe_mode" extra; it decides both whether swiping closes the page (useSwipe)
     * and which direction does so (useSwipeRight).
     */
    private int mSwipeMode = CommonConstants.SWIPE_MODE_NONE;
    /**
     * Defaults to portrait when the extra is absent, so an intent without it locks the page to
     * portrait.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    // browser module
    protected WeakReference<BrowserFragment> mBrowserFragmentRef;

    /**
     * Fallback title used when the intent carries no non-empty title extra; subclasses may
     * override it.
     */
    protected String getActivityTitle() {
        return getString(ResourcesId.inst().getId("string", "ss_title_browser"));
    }

    /**
     * The extras are read before super.init because ThemedActivity.init calls useSwipe(), which
     * depends on mUseSwipe and mSwipeMode; reading them later would leave swipe handling
     * uninstalled.
     */
    @Override
    protected void init() {
        Intent intent = getIntent();
        String articleUrl = null;
        boolean showToolbar = false;
        String referer = null;
        boolean userWebViewTitle = false;
        boolean noHwAcceleration = false;
        // With no intent, articleUrl stays null, the URL check below fails, and the activity
        // finishes.
        if (intent != null) {
            articleUrl = intent.getDataString();
            showToolbar = intent.getBooleanExtra("show_toolbar", false);
            mUseAnim = intent.getBooleanExtra("use_anim", false);
            mUseSwipe = intent.getBooleanExtra("use_swipe", false);
            mSwipeMode = intent.getIntExtra("swipe_mode", CommonConstants.SWIPE_MODE_NONE);
            referer = intent.getStringExtra("referer");
            mOrientation = intent.getIntExtra(BUNDLE_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
            userWebViewTitle = intent.getBooleanExtra("bundle_user_webview_title", false);
            noHwAcceleration = intent.getBooleanExtra("bundle_no_hw_acceleration", false);
        }

        // Portrait and landscape are locked to match; ORIENTATION_UNDEFINED and any other value
        // let the sensor decide, so an unknown value such as 5 gives SCREEN_ORIENTATION_SENSOR.
        switch (mOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }

        // The title view and right button only exist after the base init has looked them up, so
        // the title and menu setup must come after this call.
        super.init();
        String title = null;
        if (intent != null) {
            title = intent.getStringExtra(BUNDLE_TITLE);
        }
        // An empty title extra counts as missing, so "" also falls back to getActivityTitle.
        if (StringUtils.isEmpty(title)) {
            title = getActivityTitle();
        }
        mTitle = title;
        mTitleView.setText(mTitle);
        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any failure while building or showing the popup menu is swallowed, so a tap on
                // the right button then does nothing.
                try {
                    final PopupMenuBuilder menuBuilder = PopupMenuBuilder.create(BrowserActivity.this, mRightBtn);
                    menuBuilder.setMenu(ResourcesId.inst().getId("menu", "browser_more"));
                    menuBuilder.setOnMenuItemClickListener(mMenuItemClickListener);
                    menuBuilder.show();
                } catch (Exception e) {
                    //ignore exception.
                }
            }
        });
        // The title and menu are already set up at this point; a data string that
        // AppUtil.isHttpUrl rejects closes the activity before any fragment is created.
        if (!AppUtil.isHttpUrl(articleUrl)) {
            //url illegal
            finish();
            return;
        }
        // Subclasses can pre-fill createBundle; the keys below are added on top and overwrite any
        // with the same name.
        Bundle bundle = createBundle();
        bundle.putString("bundle_url", articleUrl);
        bundle.putBoolean("show_toolbar", showToolbar);
        bundle.putBoolean("bundle_user_webview_title", userWebViewTitle);
        // referer is passed only when non-empty, and the hardware-acceleration flag only when
        // true, so the fragment sees those keys absent in the default case.
        if (!StringUtils.isEmpty(referer)) {
            bundle.putString("referer", referer);
        }
        if (noHwAcceleration) {
            bundle.putBoolean("bundle_no_hw_acceleration", noHwAcceleration);
        }
        // The fragment manager keeps the fragment alive; this activity holds only a weak reference
        // to it.
        BrowserFragment browserFragment = getBrowserFragment();
        mBrowserFragmentRef = new WeakReference<BrowserFragment>(browserFragment);
        // Embedded mode and arguments are set before the transaction is committed, so they are in
        // place when the fragment is attached.
        browserFragment.setEmbedded(true);
        browserFragment.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(ResourcesId.inst().getId("id", "browser_fragment"), browserFragment);
        ft.commit();
    }

    /**
     * create specific browser fragment, sub-class may override it.
     */
    protected BrowserFragment getBrowserFragment() {
        // Default factory delegates to the shared BaseAppData instance; subclasses override it to
        // supply a different fragment type.
        return BaseAppData.getInstance().createBrowserFragment();
    }


    /**
     * all activity related params should place into this Bundle.
     * if sub class want customize extra params, implement this method.
     */
    protected Bundle createBundle() {
        // Returns a fresh, empty bundle; init adds the URL, toolbar and title flags to it.
        return new Bundle();
    }

    /**
     * Returns null when the fragment was never created, has been garbage collected, or reports
     * isAvailable() as false.
     */
    protected BrowserFragment getCurrentFragment() {
        BrowserFragment browserFragment = null;
        if (mBrowserFragmentRef != null) {
            browserFragment = mBrowserFragmentRef.get();
        }
        if (browserFragment == null || !browserFragment.isAvailable()) {
            return null;
        }
        return browserFragment;
    }

    public void setCustomUserAgent() {

    }

    /**刷新browser*/
    protected void refreshWebBrowser() {
        // Silently skips the reload under the same conditions that make getCurrentFragment return
        // null.
        BrowserFragment browserFragment = null;
        if (mBrowserFragmentRef != null) {
            browserFragment = mBrowserFragmentRef.get();
        }
        if (browserFragment == null || !browserFragment.isAvailable()) {
            return;
        }
        browserFragment.reload();
    }

    /**使用系统浏览器打开网页*/
    protected void startWebBrowser(String url) {
        // Null or empty URLs are ignored, so the "open with browser" menu item does nothing while
        // the WebView has no original URL.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // Any exception from starting the activity, such as no app handling ACTION_VIEW for the
        // URL, is printed and otherwise ignored.
        try {
            Intent intent = new Intent();
            // set data before set action
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**拷贝url到剪切板*/
    protected void copyLink(String url) {
        // An empty URL returns before the clipboard is touched, so no success toast is shown.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        ClipboardCompat.setText(this, "", url);
        showToast(ResourcesId.inst().getId("string", "toast_copylink_success"));
    }

    /**
     * Package-private wrapper that shows the toast for a string resource id.
     */
    void showToast(int id) {
        UIUtils.displayToast(this, id);
    }

    /**
     * Swipe-to-close is on when the "use_swipe" extra is set or when an explicit left or right
     * swipe mode is given; with mode NONE and no flag it is off.
     */
    @Override
    protected boolean useSwipe() {
        return mUseSwipe || mSwipeMode == CommonConstants.SWIPE_MODE_LEFT || mSwipeMode == CommonConstants.SWIPE_MODE_RIGHT;
    }

    /**
     * Every mode except SWIPE_MODE_LEFT closes on a right swipe; in left mode ThemedActivity's
     * listener closes on a left swipe instead.
     */
    @Override
    protected boolean useSwipeRight() {
        return mSwipeMode != CommonConstants.SWIPE_MODE_LEFT;
    }

    /**
     * Only the overlay found by ThemedActivity.init is affected; with no overlay in the layout
     * this does nothing.
     */
    @Override
    public void disableSwipeBack() {
        if (mSwipeOverlay != null) {
            mSwipeOverlay.setSwipeEnabled(false);
        }
    }

    /**
     * Opens a single image URL in an external browser rather than showing a gallery; an
     * out-of-range index falls back to the first item, e.g. index 5 with 3 items opens item 0.
     */
    @Override
    public void showImages(List<ImageItem> items, int index) {
        if (items == null || items.isEmpty()) {
            return;
        }
        startWebBrowser(items.get(index >= 0 && index < items.size() ? index : 0).url);
    }

    /**
     * Every branch returns true, so the click counts as handled even when the WebView is
     * unavailable or the id matches no known item.
     */
    private PopupMenuBuilder.OnMenuItemClickListener mMenuItemClickListener = new PopupMenuBuilder.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final WebView webView = getWebView();
            if (webView == null) {
                return true;
            }
            int id = item.getItemId();
            // The URL comes from the WebView's original URL at click time, not from the URL the
            // page was launched with.
            final String url = webView.getOriginalUrl();
            // Menu ids are looked up by name through ResourcesId on each click and compared in
            // order; ids that match none are ignored.
            if (id == ResourcesId.inst().getId("id", "openwithbrowser")) {
                //使用浏览器打开
                startWebBrowser(url);
            } else if (id == ResourcesId.inst().getId("id", "copylink")) {
                //拷贝链接
                copyLink(url);
            } else if (id == ResourcesId.inst().getId("id", "refresh")) {
                //刷新
                refreshWebBrowser();
            }
            return true;
        }

    };

    @Override
    protected int getLayout() {
        return ResourcesId.inst().getId("layout", "browser_activity");
    }

    @Override
    protected int getThemeMode() {
        return THEME_MODE_OVERLAY;
    }

    @Override
    protected int getBackAnimation() {
        // The value is read once in ThemedActivity.onCreate into mBackAnimation, so later changes
        // to BaseAppData do not affect an open page.
        return BaseAppData.getInstance().getBrowserBackAnimation();
    }

    /**
     * Reads the fragment's mWebView field directly; null whenever getCurrentFragment would return
     * null.
     */
    protected WebView getWebView() {
        BrowserFragment browserFragment = null;
        if (mBrowserFragmentRef != null) {
            browserFragment = mBrowserFragmentRef.get();
        }
        if (browserFragment == null || !browserFragment.isAvailable()) {
            return null;
        }
        return browserFragment.mWebView;
    }

    /**
     * Overrides the base implementation, which calls onBackPressed; onBackPressed here calls this
     * method, so without the override the two would call each other.
     */
    @Override
    protected void onBackBtnClick() {
        // With the activity-level back animation, finish runs first and overridePendingTransition
        // right after it, so the transition applies to this finish.
        if (mBackAnimation == BACK_ANIMATION_DEFAULT) {
            finish();
            // Right or unset swipe modes with the anim or swipe flag slide out to the right, left
            // mode slides out to the left, and any other combination keeps the default window
            // transition.
            if (mSwipeMode != CommonConstants.SWIPE_MODE_LEFT && (mUseAnim || mUseSwipe || mSwipeMode == CommonConstants.SWIPE_MODE_RIGHT)) {
                overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_left"),
                        ResourcesId.inst().getId("anim", "slide_out_right"));
            } else if (mSwipeMode == CommonConstants.SWIPE_MODE_LEFT) {
                overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_right"),
                        ResourcesId.inst().getId("anim", "slide_out_left"));
            }
        } else {
            // View-level back animation slides the root view out before finishing, as
            // ThemedActivity.finishAfterAnimation does.
            finishAfterAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key and swipe gestures walk back through the page history first; the activity
        // closes only when the WebView is missing or has no earlier entry.
        final WebView webView = getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            onBackBtnClick();
        }
    }

}
