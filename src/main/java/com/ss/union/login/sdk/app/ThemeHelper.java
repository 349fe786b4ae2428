/*
 * Maps a resource id to its night-mode variant when night is true.
 */
package com.ss.union.login.sdk.app;

import android.content.res.Resources;

/**
 * 夜间模式资源：同类型、名为 "<名字>_night" 的资源，没有时用原资源
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static int themed(int resId, boolean night) {
        if (!night) {
            return resId;
        }
        try {
            Resources res = SpipeData.instance().getContext().getResources();
            String name = res.getResourceEntryName(resId) + "_night";
            String type = res.getResourceTypeName(resId);
            String packageName = res.getResourcePackageName(resId);
            // A drawable named bg looks up a drawable named bg_night in the same package. An id of
            // 0 means there is no variant, and any exception also falls back to resId.
            int nightId = res.getIdentifier(name, type, packageName);
            return nightId != 0 ? nightId : resId;
        } catch (Exception e) {
            return resId;
        }
    }
}
