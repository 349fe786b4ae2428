/*
 * Copies text to the system clipboard across Android versions. A strategy interface has two
 * implementations, and one of them is picked once when the class loads, based on the running SDK
 * level. The public setText checks its arguments and then delegates to that chosen implementation.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class ClipboardCompat {

    interface ClipboardImpl {
        void setText(Context context, CharSequence label, CharSequence text);
    }

    /**
     * Pre-Honeycomb path: the legacy text clipboard has no label, so the label argument is
     * dropped.
     */
    static class BaseClipboardImpl implements ClipboardImpl {
        @Override
        public void setText(Context context, CharSequence label, CharSequence text) {
            android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class HoneycombClipboardImpl implements ClipboardImpl {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void setText(Context context, CharSequence label, CharSequence text) {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // Wraps the text in a plain-text ClipData whose label is the given label.
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /**
     * Set once by the static initializer below and shared by every call to setText.
     */
    static ClipboardImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HoneycombClipboardImpl();
        } else {
            IMPL = new BaseClipboardImpl();
        }
    }

    /**
     * Returns without action if any argument is null. Any Throwable from the clipboard service is
     * swallowed, so callers get no sign that the copy failed.
     */
    public static void setText(Context context, CharSequence label, CharSequence text) {
        if (context == null || label == null || text == null) {
            return;
        }
        try {
            IMPL.setText(context, label, text);
        } catch (Throwable e) {
            // clipboard failures are ignored
        }
    }

}
