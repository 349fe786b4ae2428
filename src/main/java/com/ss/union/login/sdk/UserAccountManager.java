/*
 * Builds the display name of the signed-in account from SpipeData.
 */
package com.ss.union.login.sdk;

import com.ss.union.login.sdk.app.SpipeData;

/**
 * 提供当前账号在界面上显示的名字
 */
public class UserAccountManager {
    private static volatile UserAccountManager sInstance;

    public static UserAccountManager getInstance() {
        if (sInstance == null) {
            synchronized (UserAccountManager.class) {
                if (sInstance == null) {
                    sInstance = new UserAccountManager();
                }
            }
        }
        return sInstance;
    }

    private UserAccountManager() {
    }

    /**
     * 未登录返回 ""；手机号中间四位打码（与 BaseLoginFragment.maskMobile 相同），游客账号原样返回
     */
    public String getDisplayName() {
        SpipeData spipeData = SpipeData.instance();
        if (!spipeData.isLogin()) {
            return "";
        }
        // The pattern masks the first run of eleven digits, so "12345678901" becomes
        // "123****8901"; text with no such run comes back unchanged.
        return spipeData.getMobile().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }
}
