/*
 * Resolves resource ids by type and name against the application context's package, which is held
 * in static fields set once by the first init call. inst hands out the single instance, and getId
 * passes the lookup to Resources.getIdentifier.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;

/**
 * Looks resources up by type and name in the host app's package. Call init before inst.
 */
public class ResourcesId {

    private static ResourcesId sInstance;
    private static Context mContext;
    private static String mPackageName;

    private ResourcesId(Context context) {
        // The application context is kept instead of the passed one, so the static field does not
        // keep an Activity alive.
        mContext = context.getApplicationContext();
        mPackageName = mContext.getPackageName();
    }

    /**
     * Only the first call has any effect. Later contexts are ignored.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (ResourcesId.class) {
                if (sInstance == null) {
                    sInstance = new ResourcesId(context);
                }
            }
        }
    }

    public static ResourcesId inst() {
        if (sInstance == null) {
            throw new IllegalArgumentException("ResourcesId is not init");
        }
        return sInstance;
    }

    /**
     * Returns 0 when the resource does not exist.
     */
    public int getId(String type, String name) {
        return mContext.getResources().getIdentifier(name, type, mPackageName);
    }
}
