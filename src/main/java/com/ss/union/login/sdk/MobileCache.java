/*
 * Stores the last mobile number in its own private preferences file, which is opened through
 * SpipeData's context on every access, so SpipeData must be initialized first.
 */
package com.ss.union.login.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.login.sdk.app.SpipeData;

/**
 * 记住最后一次输入的手机号。单独的文件，refreshUserIDs 清空用户列表时不受影响。
 */
public class MobileCache {
    private static final String SP_NAME = "com.ss.spipe_mobile";
    private static final String KEY_LAST_MOBILE = "last_mobile";

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile MobileCache sInstance;

    public static MobileCache getInstance() {
        if (sInstance == null) {
            synchronized (MobileCache.class) {
                if (sInstance == null) {
                    sInstance = new MobileCache();
                }
            }
        }
        return sInstance;
    }

    private MobileCache() {
    }

    public void setMobile(String mobile) {
        // apply writes asynchronously. A null mobile removes the key, so getLastMobile then
        // returns "".
        getPreferences().edit().putString(KEY_LAST_MOBILE, mobile).apply();
    }

    /**
     * 没有保存过时返回 ""
     */
    public String getLastMobile() {
        return getPreferences().getString(KEY_LAST_MOBILE, "");
    }

    private SharedPreferences getPreferences() {
        return SpipeData.instance().getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
