/*
 * Hosts the login, bind, identity check and account-switch screens in one fragment container. The
 * static start helpers launch it for a result with a flow type. init shows the matching fragment
 * at once when a device id is stored; otherwise it shows a spinner and waits for a BaseAppData
 * tick. It owns FlowState objects that BaseLoginFragment reads through its getters, so data
 * survives screen swaps. Back presses are mapped to RESULT_OK or RESULT_CANCELED, depending on the
 * fragment's back handling and the back stack.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ContactsUtil;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.app.ActivityHelper;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindPhoneFragment;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.ChangeUserFragment;
import com.ss.union.login.sdk.fragment.MobileLoginFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.SmsCaptchaLoginFragment;
import com.ss.union.login.sdk.fragment.BindTipsFragment;
import com.ss.union.login.sdk.identity.IdentityVerifyFragment;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.article.base.activity.ThemedActivity;
import com.ss.union.sdk.common.stats.SessionStore;

import java.util.List;

public class MobileActivity extends ThemedActivity implements BaseAppData.TickListener {

    /**
     * Flow codes sent under BUNDLE_FLOW_TYPE. BaseLoginFragment also compares login types against
     * 2 and 9 when it logs events.
     */
    public static final int FLOW_LOGIN = 2;
    public static final int FLOW_BIND = 4;
    public static final int FLOW_CERTIFICATION = 8;
    public static final int FLOW_LOGIN_SMS_CODE = 9;
    public static final int FLOW_LOGIN_SELECT_CODE = 10;
    public static final int FLOW_LOGIN_AUTO_CODE = 11;
    public static final int FLOW_LOGIN_CHANGE_ACCOUNT = 12;
    public static final int FLOW_VISITOR_BIND_TIPS = 13;
    public static final String BUNDLE_FLOW_TYPE = "flow_type";

    public static final String VISITOR_LOGIN_MOBILE = "游客账号";
    public static final String BUNDLE_CAPTCHA_DATA = "captcha_data";
    public static final String BUNDLE_CAPTCHA_SCENARIO = "captcha_scenario";
    public static final String BUNDLE_MOBILE = "mobile";
    public static final String BUNDLE_ACCESS_TOKEN = "access_token";
    /**
     * Carries UserInfo.loginId in the result intent.
     */
    public static final String BUNDLE_REAL_TOKEN = "login_id";
    public static final String BUNDLE_UID = "user_id";
    public static final String BUNDLE_OPEN_ID = "open_id";
    public static final String BUNDLE_EXPIRES_IN = "expires_in";
    public static final String BUNDLE_UID_TYPE = "user_type";
    public static final String BUNDLE_TITLE = "bundle_title";
    public static final String LOGIN_REQUEST_FROM = "from";
    public static final String TOKEN_EXPIRED_TO_LOGIN = "token_expired";

    private View progressView;
    /**
     * Package-private so BaseLoginFragment's getters can hand the same objects to each screen.
     */
    FlowState smsState = new FlowState();
    FlowState accountState = new FlowState();
    FlowState captchaState = new FlowState();
    /**
     * Replaced in init by the intent extra; FLOW_LOGIN is used when the extra is absent.
     */
    private int flowType = FLOW_LOGIN;

    public static void startLoginSelect(Activity targetActivity, int requestCode) {
        launchFlow(targetActivity, requestCode, FLOW_LOGIN_SELECT_CODE);
    }

    public static void startChangeAccount(Activity targetActivity, int requestCode) {
        launchFlow(targetActivity, requestCode, FLOW_LOGIN_CHANGE_ACCOUNT);
    }

    public static void startAutoLogin(Activity targetActivity, int requestCode) {
        launchFlow(targetActivity, requestCode, FLOW_LOGIN_AUTO_CODE);
    }

    public static void startCertification(Activity targetActivity, int requestCode) {
        launchFlow(targetActivity, requestCode, FLOW_CERTIFICATION);
    }

    /**
     * All public starters use this, so each launch is for a result with the flow code as an int
     * extra.
     */
    private static void launchFlow(Activity targetActivity, int requestCode, int flowType) {
        ActivityHelper.ActivityStarter.from(targetActivity)
                .target(MobileActivity.class)
                .putExtra(BUNDLE_FLOW_TYPE, flowType)
                .requestCode(requestCode)
                .start();
    }

    @Override
    public void init() {
        super.init();
        // Resizes the layout for the soft keyboard instead of covering the input fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        progressView = findViewById(ResourcesId.inst().getId("id", "progress_view"));
        // The flow is stored in a field so onTick can show it later.
        flowType = getIntent().getIntExtra(BUNDLE_FLOW_TYPE, FLOW_LOGIN);
        // Show the flow right away when the device id is known, otherwise wait for the tick callback.
        if (!StringUtils.isEmpty(SessionStore.getDeviceId())) {
            showFlow(flowType);
        } else {
            // The listener is registered only on this path, and onTick removes it after the flow
            // has been shown (onDestroy, when the screen closes first).
            BaseAppData.getInstance().addTickListener(this);
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reading the local number is best effort: any Throwable leaves "". Several flows put it into
     * the static MobileLoginFragment.localMobile before creating their fragment.
     */
    private void showFlow(int flowType) {
        String mobile = "";
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            mobile = tm == null ? "" : ContactsUtil.getLocalMobile(tm);
        } catch (Throwable ignored) {

        }
        switch (flowType) {
            case FLOW_BIND:
                showFragment(new BindPhoneFragment());
                break;
            case FLOW_LOGIN:
                MobileLoginFragment.localMobile = mobile;
                showFragment(new MobileLoginFragment());
                break;
            case FLOW_CERTIFICATION:
                showFragment(new IdentityVerifyFragment());
                break;
            case FLOW_LOGIN_SMS_CODE:
                MobileLoginFragment.localMobile = mobile;
                showFragment(new SmsCaptchaLoginFragment());
                break;
            case FLOW_LOGIN_SELECT_CODE:
                showFragment(new LoginSelectFragment());
                break;
            case FLOW_LOGIN_AUTO_CODE:
                showFragment(new AutoLoginFragment());
                break;
            case FLOW_LOGIN_CHANGE_ACCOUNT: {
                MobileLoginFragment.localMobile = mobile;
                // With no saved user ids there is no one to switch to, so the login selection
                // screen is shown.
                if (SpipeData.instance().getUserIDs().isEmpty()) {
                    showFragment(new LoginSelectFragment());
                } else {
                    showFragment(new ChangeUserFragment());
                }
            }
                break;
            case FLOW_VISITOR_BIND_TIPS:
                MobileLoginFragment.localMobile = mobile;
                showFragment(new BindTipsFragment());
                break;
            default:
                // An unknown flow code finishes at once with RESULT_OK.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onTick() {
        try {
            if (null != progressView) {
                progressView.setVisibility(View.GONE);
            }
            showFlow(flowType);
            BaseAppData.getInstance().removeTickListener(this);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        BaseAppData.getInstance().removeTickListener(this);
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return ResourcesId.inst().getId("layout", "mobile_activity");
    }

    @Override
    public void onBackPressed() {
        // A false result with an empty back stack ends with RESULT_OK. A true result with an empty
        // stack ends with RESULT_CANCELED, unless an IdentityVerifyFragment is present; then the
        // press is ignored. Nothing is set either when the fragment has already finished the
        // activity (with its own result).
        if (!BackHandlerHelper.handleBackPress(this)) {
            // An empty back stack means the first screen is showing, so back closes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setResult(RESULT_OK);
                ActivityHelper.finishActivity(this, true, true);
            } else {
                super.onBackPressed();
            }
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (isFinishing()) {
                    return;
                }
                if (hasIdentityVerifyFragment()) {
                    return;
                }
                setResult(RESULT_CANCELED);
                ActivityHelper.finishActivity(this, true, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Any IdentityVerifyFragment in the manager makes a handled back press on an empty stack do
     * nothing.
     */
    private boolean hasIdentityVerifyFragment() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (null != list) {
            for (Fragment fragment : list) {
                if (fragment instanceof IdentityVerifyFragment) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, false);
    }

    /**
     * There are three cases. When getFragments returns null, there is a plain replace with no
     * animation. When popAndReplace is set and the back stack has entries, the top entry is popped
     * and the given fragment is not used. Otherwise there is a slide-animated replace.
     * commitAllowingStateLoss lets a commit after state saving go through, at the risk of losing
     * it on restore.
     */
    public void replaceFragment(Fragment fragment, boolean popAndReplace) {
        if (getSupportFragmentManager().getFragments() == null) {
            getSupportFragmentManager().beginTransaction().replace(ResourcesId.inst().getId("id", "fragment_container"), fragment)
                    .commitAllowingStateLoss();
        } else if (popAndReplace && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popBackStack();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(ResourcesId.inst().getId("anim", "slide_in_right"),
                    ResourcesId.inst().getId("anim", "slide_out_left"),
                    ResourcesId.inst().getId("anim", "slide_in_left"),
                    ResourcesId.inst().getId("anim", "slide_out_right"));
            ft.replace(ResourcesId.inst().getId("id", "fragment_container"), fragment);
            ft.commitAllowingStateLoss();
        }
    }


    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * pending is package-private: pushFragmentWithState sets it, and BaseLoginFragment clears it
     * in onResume.
     */
    public static class FlowState {
        public String mobile = "";
        /**
         * Starts at -1 and timestamp at 0; nothing in this activity changes them.
         */
        public int retryTime = -1;
        public long timestamp = 0;
        boolean pending = false;
        public String token = "";

    }

}
