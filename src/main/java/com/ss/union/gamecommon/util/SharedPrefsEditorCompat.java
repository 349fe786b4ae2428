/*
 * Saves a SharedPreferences editor, preferring the asynchronous apply and falling back to a
 * synchronous commit.
 */
package com.ss.union.gamecommon.util;

import android.content.SharedPreferences;

public class SharedPrefsEditorCompat {

    private SharedPrefsEditorCompat() {
    }

    /**
     * apply() writes in the background; commit() is the fallback if apply() fails.
     */
    public static void apply(SharedPreferences.Editor editor) {
        try {
            editor.apply();
        } catch (Throwable t) {
            // The boolean result of commit is ignored.
            editor.commit();
        }
    }
}
