/*
 * Base activity that inflates a layout, finds a standard title bar, wires the back button and an
 * optional swipe-to-close overlay, and applies a day or night look. onCreate reads the
 * back-animation mode, lets onCreateHook request window features before setContentView, stores the
 * shared BaseAppData and then calls init, which subclasses extend. Each onResume compares
 * BaseAppData's night-mode flag with the last seen value and restyles only when it changed. The
 * theme mode chooses between doing nothing, toggling an overlay view, or recoloring the root,
 * title bar and buttons from named resources.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.common.activity.ActiveCheckable;
import com.ss.union.sdk.common.ui.view.SwipeOverlayFrameLayout;

/**
 * 支持日/夜模式之间的切换,并且支持滑动finish activity功能.
 */
public class ThemedActivity extends ActiveCheckable {
    /**默认模式，支持日/夜两种显示模式*/
    protected static final int THEME_MODE_DAYNIGHT = 0;
    /**
     * Theme mode in which onDayNightThemeChanged returns at once and the views keep their layout
     * styling.
     */
    protected static final int THEME_MODE_NONE = 1;//不做夜间模式处理
    /**在原有的view上面覆盖一个view，作为夜间模式的“遮盖”*/
    protected static final int THEME_MODE_OVERLAY = 2;
    /**
     * Back-animation modes: ACTIVITY leaves the transition to the activity's finish, VIEW lets
     * subclasses animate the root view out before finishing.
     */
    public static final int BACK_ANIMATION_ACTIVITY = 0;
    public static final int BACK_ANIMATION_VIEW = 1;
    public static final int BACK_ANIMATION_DEFAULT = BACK_ANIMATION_ACTIVITY;

    /**
     * Guards finishAfterAnimation against starting a second slide-out while one is running; reset
     * when the animation ends.
     */
    private boolean mFinishAnimating = false;

    protected View mTitleBar;
    protected View mRootView;
    protected TextView mBackBtn;
    protected TextView mRightBtn;
    protected TextView mTitleView;
    protected ProgressBar mRightProgress;

    /**
     * Starts false, so a day-mode app never triggers onDayNightThemeChanged on the first resume
     * and the views keep their layout colors.
     */
    protected boolean mIsNightMode = false;

    protected View mNightModeOverlay;

    /**
     * Set in init from getThemeMode, normalized so only NONE, OVERLAY or DAYNIGHT remain.
     */
    protected int mThemeMode;
    /**
     * Captured once in onCreate from getBackAnimation, before the superclass onCreate runs.
     */
    protected int mBackAnimation;

    protected BaseAppData mSdkAppData;

    /**
     * Set in init only when a view with the swipe_overlay id exists and is a
     * SwipeOverlayFrameLayout; otherwise it stays null and swiping is never wired.
     */
    protected SwipeOverlayFrameLayout mSwipeOverlay;

    protected int getThemeMode() {
        return THEME_MODE_DAYNIGHT;
    }

    protected int getBackAnimation() {
        return BACK_ANIMATION_DEFAULT;
    }

    protected int getTitleBarLayout() {
        return ResourcesId.inst().getId("layout", "title_bar");
    }

    protected int getLayout() {
        return ResourcesId.inst().getId("layout", "fragment_activity");
    }

    protected int getDayBackgroundRes() {
        return ResourcesId.inst().getId("color", "default_window_bg");
    }

    protected int getNightBackgroundRes() {
        return ResourcesId.inst().getId("color", "default_window_bg_night");
    }

    /**
     * Takes effect for later theme changes only; if called before init runs, init overwrites it
     * from getThemeMode.
     */
    public void setDayNightThemeModeUgly() {
        mThemeMode = THEME_MODE_DAYNIGHT;
    }

    /**
     * Only updates the custom title view and skips the platform implementation; it is a no-op
     * until init has found mTitleView.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * The call order matters: window features must be requested before setContentView, and init
     * needs both the content view and mSdkAppData in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBackAnimation = getBackAnimation();
        super.onCreate(savedInstanceState);
        onCreateHook();
        setContentView(getLayout());
        mSdkAppData = BaseAppData.getInstance();
        init();
    }

    protected void onCreateHook() {
        // Default hook requests the action-mode overlay feature; subclasses that override it take
        // over what is requested before the layout is set.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    }

    protected void init() {
        mThemeMode = getThemeMode();
        // Any value other than NONE or OVERLAY falls back to DAYNIGHT, so a subclass returning,
        // say, 7 gets full day/night recoloring.
        if (mThemeMode != THEME_MODE_NONE && mThemeMode != THEME_MODE_OVERLAY) {
            mThemeMode = THEME_MODE_DAYNIGHT;
        }

        mRootView = findViewById(ResourcesId.inst().getId("id", "root_view"));
        mTitleBar = findViewById(ResourcesId.inst().getId("id", "title_bar"));
        mNightModeOverlay = findViewById(ResourcesId.inst().getId("id", "night_mode_overlay"));

        // The button and title lookups happen only inside the title bar, so a layout without one
        // leaves all four fields null and later code must check them.
        if (mTitleBar != null) {
            mBackBtn = (TextView) mTitleBar.findViewById(ResourcesId.inst().getId("id", "back"));
            mRightBtn = (TextView) mTitleBar.findViewById(ResourcesId.inst().getId("id", "right_text"));
            mTitleView = (TextView) mTitleBar.findViewById(ResourcesId.inst().getId("id", "title"));
            mRightProgress = (ProgressBar) mTitleBar.findViewById(ResourcesId.inst().getId("id", "right_progress"));
        }
        if (mBackBtn != null) {
            mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackBtnClick();
                }
            });
        }
        View view = findViewById(ResourcesId.inst().getId("id", "swipe_overlay"));
        if (view != null && view instanceof SwipeOverlayFrameLayout) {
            mSwipeOverlay = (SwipeOverlayFrameLayout) view;
        }

        // Both useSwipe() and the overlay are checked once here; a subclass returning false at
        // this point never gets a listener, even if useSwipe() later becomes true.
        if (useSwipe() && mSwipeOverlay != null) {
            mSwipeOverlay.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {
                @Override
                public boolean onSwipeRight() {
                    // Swipes close through onBackPressed, so subclasses that handle back (like
                    // in-page history) also handle swipes; returning false leaves the gesture
                    // unconsumed.
                    if (useSwipe() && useSwipeRight()) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSwipeLeft() {
                    // Left swipe closes only when useSwipeRight() is false, so at most one
                    // direction closes the activity at a time.
                    if (useSwipe() && !useSwipeRight()) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 是否使用滑动结束Activity特性，默认使用.
     */
    protected boolean useSwipe() {
        return true;
    }

    protected boolean useSwipeRight() {
        return true;
    }

    /**
     * 默认交给onBackPressed处理.
     */
    protected void onBackBtnClick() {
        // Subclasses that override onBackPressed to call onBackBtnClick must also override this,
        // or the two calls recurse.
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a night-mode change made elsewhere while this activity was
        // paused is applied when it returns.
        tryRefreshTheme();
    }

    protected void tryRefreshTheme() {
        // Restyling is skipped when the flag matches the last applied value; for example day to
        // night calls onDayNightThemeChanged, while night to night does nothing.
        boolean isNightMode = mSdkAppData.isNightMode();
        if (mIsNightMode != isNightMode) {
            mIsNightMode = isNightMode;
            onDayNightThemeChanged();
        }
    }

    /**
     * 子类可以overide此方法，修改Night mode显示.
     */
    protected void onDayNightThemeChanged() {
        if (mThemeMode == THEME_MODE_NONE) {
            return;
        }
        // Overlay mode only shows or hides the overlay view and never recolors the title bar or
        // buttons.
        if (mThemeMode == THEME_MODE_OVERLAY) {
            if (mNightModeOverlay != null) {
                if (mIsNightMode) {
                    mNightModeOverlay.setVisibility(View.VISIBLE);
                } else {
                    mNightModeOverlay.setVisibility(View.GONE);
                }
            }
            return;
        }
        // All resource ids are chosen up front by the current flag; each view is then restyled
        // only if init found it.
        Resources res = getResources();
        boolean isNightMode = mIsNightMode;

        int bgColor = isNightMode ? getNightBackgroundRes() : getDayBackgroundRes();
        int titleBarBg = isNightMode ? ResourcesId.inst().getId("drawable", "bg_titlebar_night")
                : ResourcesId.inst().getId("drawable", "bg_titlebar");
        int titleTextColor = isNightMode ? ResourcesId.inst().getId("color", "title_text_color_night")
                : ResourcesId.inst().getId("color", "title_text_color");

        int commonBtnBgRes = isNightMode ? ResourcesId.inst().getId("drawable", "btn_common_night")
                : ResourcesId.inst().getId("drawable", "btn_common");
        int backBtnBgRes = isNightMode ? ResourcesId.inst().getId("drawable", "btn_back_night")
                : ResourcesId.inst().getId("drawable", "btn_back");
        int commonTextColorRes = isNightMode ? ResourcesId.inst().getId("color", "btn_common_text_night")
                : ResourcesId.inst().getId("color", "btn_common_text");

        ColorStateList commonTextColor = res.getColorStateList(commonTextColorRes);

        if (mRootView != null) {
            mRootView.setBackgroundResource(bgColor);
        }

        if (mTitleView != null) {
            mTitleView.setTextColor(res.getColor(titleTextColor));
        }

        if (mTitleBar != null) {
            mTitleBar.setBackgroundResource(titleBarBg);
        }

        if (mBackBtn != null) {
            // The back button's background is replaced only when BaseAppData reports tracking
            // enabled, and its left icon only when reporting is enabled; otherwise only its text
            // color changes.
            if (mSdkAppData.isTrackingEnabled()) {
                UIUtils.setViewBackgroundWithPadding(mBackBtn, commonBtnBgRes);
            }
            mBackBtn.setTextColor(commonTextColor);
            if (mSdkAppData.isReportEnabled()) {
                mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mBackBtn.setCompoundDrawablesWithIntrinsicBounds(backBtnBgRes, 0, 0, 0);
            }
        }
        // The right button always gets the common button background and text color, regardless of
        // those BaseAppData flags.
        if (mRightBtn != null) {
            UIUtils.setViewBackgroundWithPadding(mRightBtn, commonBtnBgRes);
            mRightBtn.setTextColor(commonTextColor);
        }
    }

    public TextView getBackBtn() {
        return mBackBtn;
    }

    public TextView getRightBtn() {
        return mRightBtn;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void showTitleBar() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitleBar() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Guards run in order: a finishing activity is left alone, a missing root view finishes at
     * once without animation, and a slide-out already in progress ignores repeat calls.
     */
    protected void finishAfterAnimation() {
        if (isFinishing()) {
            return;
        }
        if (mRootView == null) {
            finish();
            return;
        }
        if (mFinishAnimating) {
            return;
        }
        mFinishAnimating = true;
        try {
            Animation mHideAnim = AnimationUtils.loadAnimation(this,
                    ResourcesId.inst().getId("anim", "slide_out_right"));
            mHideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFinishAnimating = false;
                    finish();
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mRootView.startAnimation(mHideAnim);

        } catch (Throwable t) {
            // If the animation cannot be loaded or started, the activity still finishes, but
            // mFinishAnimating stays true.
            finish();
        }
    }

}
