/*
 * Offers the back key to the activity's visible fragments that implement FragmentBackHandler. The
 * newest fragment is asked first, and the first one that returns true consumes the key.
 */
package com.ss.union.gamecommon.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Hands the back key to the visible fragments, the last added first.
 */
public class BackHandlerHelper {

    public interface FragmentBackHandler {
        boolean onBackPressed();
    }

    private BackHandlerHelper() {
    }

    /**
     * @return true when a visible FragmentBackHandler consumed the back key
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return false;
        }
        // Walks from the end of the list, so the most recently added fragment gets the key first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment == null || !fragment.isVisible()) {
                continue;
            }
            // A visible fragment that is not a FragmentBackHandler is passed over. Returning false
            // lets the activity handle back itself.
            if (fragment instanceof FragmentBackHandler && ((FragmentBackHandler) fragment).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
