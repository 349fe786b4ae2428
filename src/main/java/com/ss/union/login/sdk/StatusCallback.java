/*
 * The callback interface through which BaseSdk reports a finished login flow.
 */
package com.ss.union.login.sdk;

/**
 * 登录结果回调，由 BaseSdk 在 MobileActivity 返回后调用
 */
public interface StatusCallback {
    void onSuccess(String userId, long expiresIn, String openId, int uidType);

    void onCancel();

    void onException(Exception e);
}
