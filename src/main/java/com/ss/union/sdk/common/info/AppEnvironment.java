/*
 * Collects package name, app version name, OS release, device model, manufacturer and default
 * language once, on the first getInstance call, and turns them into JSON on demand. Later calls
 * return the same snapshot whatever context they pass, so a later language change is not seen.
 */
package com.ss.union.sdk.common.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.ss.union.gamecommon.util.Logger;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 宿主应用及设备的环境信息，只收集一次
 */
public class AppEnvironment {
    private static final String TAG = "AppEnvironment";
    private static AppEnvironment instance;

    private final String packageName;
    private final String appVersion;
    private final String osVersion;
    private final String model;
    private final String manufacturer;
    private final String language;

    public static synchronized AppEnvironment getInstance(Context context) {
        if (instance == null) {
            instance = new AppEnvironment(context);
        }
        return instance;
    }

    /**
     * Reads from the context without keeping a reference to it.
     */
    private AppEnvironment(Context context) {
        packageName = context.getPackageName();
        String version = "";
        // A failed lookup leaves the version as an empty string instead of failing construction.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null && info.versionName != null) {
                version = info.versionName;
            }
        } catch (Exception e) {
            Logger.w(TAG, "get version name failed: " + e);
        }
        appVersion = version;
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        language = Locale.getDefault().getLanguage();
    }

    /**
     * Builds a new object on every call, so a caller can change the result without affecting this
     * instance.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("package", packageName);
            json.put("app_version", appVersion);
            json.put("os_version", osVersion);
            json.put("model", model);
            json.put("manufacturer", manufacturer);
            json.put("language", language);
        } catch (Exception e) {
            Logger.w(TAG, "toJson failed: " + e);
        }
        return json;
    }
}
