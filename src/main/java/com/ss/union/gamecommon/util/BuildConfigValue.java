/*
 * Reads public static fields of the host app's generated BuildConfig class by reflection, so
 * library code can learn build flags without compiling against that class. init must run once
 * before inst(). It stores the application context and its package name in static fields, and
 * getBuildConfigValue builds the class name from that package name on each call.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;

import java.lang.reflect.Field;

public class BuildConfigValue {
   private final static String TAG = "BuildConfigValue";

    private static BuildConfigValue sInstance;
    private static Context mContext;
    private static String mPackageName;

    private BuildConfigValue(Context context) {
            setContext(context);
    }

    private static void setContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
            mPackageName = mContext.getPackageName();
        }
    }

    /**
     * Double-checked creation: only the first call with no instance builds one. Later calls do
     * nothing, even if they pass a different context. If the context was null, the package name
     * stays unset, so every later lookup returns null.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (ResourcesId.class) {
                if (sInstance == null) {
                    sInstance = new BuildConfigValue(context);
                }
            }
        }
    }

    /**
     * Fails fast with an exception when init has not run, instead of handing back null.
     */
    public static BuildConfigValue inst() {
        if(sInstance == null){
            throw new IllegalArgumentException("BuildConfigValue is not init");
        }
        return sInstance;
    }

    /**
     * Any failure returns null: class not found, no such public field, or a non-static field.
     */
    public Object getBuildConfigValue(String fieldName) {
        try {
            Class<?> clazz = Class.forName(mPackageName + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Yields false when the field is missing or is not a Boolean.
     */
    public boolean DEBUG() {
        Object debug = getBuildConfigValue("DEBUG");
        if (debug instanceof Boolean) {
            return ((Boolean) debug).booleanValue();
        }
        return false;
    }


}
