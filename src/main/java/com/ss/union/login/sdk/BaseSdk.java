/*
 * Restores the saved account when an SDK instance is built, starts the login flow in
 * MobileActivity, and turns the activity result into StatusCallback or CertificationCallback
 * calls. login stores the callback and request code, and onActivityResult reads them back, so only
 * one login can be pending: a second call replaces the first callback.
 */
package com.ss.union.login.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.AbstractSdk;

/**
 * 带账号功能的sdk基类：初始化登录状态，打开登录页面，并把页面结果转成回调
 */
public abstract class BaseSdk extends AbstractSdk {

    private static BaseSdk sInstance;

    private StatusCallback statusCallback;
    private int loginRequestCode;
    private CertificationCallback certificationCallback;

    /**
     * 实名认证页面的结果回调
     */
    public interface CertificationCallback {
        void onResult(int result, String errorInfo);
    }

    protected BaseSdk(Context context, String clientKey) {
        this(context, clientKey, SdkType.NEWS);
    }

    protected BaseSdk(Context context, String clientKey, SdkType type) {
        super(context, clientKey, type);
        // 恢复上次登录的账号
        SpipeData.init(context);
        SpipeData spipeData = SpipeData.instance();
        // Loads data for the stored open id before isLogin is checked below.
        spipeData.loadData(context, spipeData.getMOpenID(context));
        spipeData.queryCustomerTel();
        if (spipeData.isLogin()) {
            spipeData.cardIDVerify();
        }
    }

    protected static void setInstance(BaseSdk sdk) {
        sInstance = sdk;
    }

    public abstract int getSdkId();

    /**
     * 已登录且有 login id 时自动登录，否则打开登录方式选择页面
     */
    public void login(Activity activity, int requestCode, StatusCallback cb) {
        if (activity == null) {
            // cb must not be null, because it is called here and also stored for the result.
            cb.onException(new IllegalArgumentException("activity is null"));
            return;
        }
        statusCallback = cb;
        // A login request code equal to FLOW_CERTIFICATION would be caught by the certification
        // branch in onActivityResult and never reach this callback.
        loginRequestCode = requestCode;
        SpipeData spipeData = SpipeData.instance();
        if (spipeData.isLogin() && !TextUtils.isEmpty(spipeData.getLogin_id())) {
            MobileActivity.startAutoLogin(activity, requestCode);
        } else {
            MobileActivity.startLoginSelect(activity, requestCode);
        }
    }

    protected void setCertificationCallback(CertificationCallback callback) {
        certificationCallback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MobileActivity.FLOW_CERTIFICATION) {
            // 回调里会清掉 certificationCallback，先取到局部变量
            CertificationCallback callback = certificationCallback;
            if (callback != null) {
                callback.onResult(resultCode, null);
            }
            return;
        }

        StatusCallback cb = null;
        // The callback is taken and then cleared, so each login is reported once. Results with
        // other request codes get no callback, but still trigger cardIDVerify on success.
        if (requestCode == loginRequestCode) {
            cb = statusCallback;
            statusCallback = null;
        }
        try {
            String openId = data == null ? null : data.getStringExtra(MobileActivity.BUNDLE_OPEN_ID);
            // A result counts as cancelled when it is not RESULT_OK, carries no data, or has an
            // empty open id.
            if (resultCode != Activity.RESULT_OK || data == null || TextUtils.isEmpty(openId)) {
                if (cb != null) {
                    cb.onCancel();
                }
                return;
            }
            SpipeData.instance().cardIDVerify();
            if (cb == null) {
                return;
            }
            // 各页面放入的 extras 类型不一致（Long/Integer 或空字符串）
            Bundle extras = data.getExtras();
            Object uidTypeExtra = extras.get(MobileActivity.BUNDLE_UID_TYPE);
            int uidType = uidTypeExtra instanceof Integer ? (Integer) uidTypeExtra : SpipeData.instance().getUidType();
            // String.valueOf turns a Long uid of 123 into "123" and a missing uid into "null".
            // getLongExtra falls back to SpipeData's expiry when the extra is missing or is not a
            // Long.
            cb.onSuccess(String.valueOf(extras.get(MobileActivity.BUNDLE_UID)),
                    data.getLongExtra(MobileActivity.BUNDLE_EXPIRES_IN, SpipeData.instance().getExpiresIn()), openId, uidType);
        } catch (Exception e) {
            // Exceptions thrown by onSuccess itself also land here and are passed to the same
            // callback's onException.
            if (cb != null) {
                cb.onException(e);
            }
        }
    }
}
