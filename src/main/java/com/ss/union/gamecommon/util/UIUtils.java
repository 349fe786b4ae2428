/*
 * Shows toasts from any thread by running them on the main looper, converts dp to pixels and swaps
 * view backgrounds. Both displayToast overloads drop a null context, and empty text or a zero
 * resource id, before anything is posted.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

public class UIUtils {

    private UIUtils() {
    }

    public static void displayToast(final Context context, final String text) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void displayToast(final Context context, final int resId) {
        // A resource id of zero is treated as no message.
        if (context == null || resId == 0) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On the main thread the runnable runs at once, before the caller returns; on other threads it
     * is posted and runs later, so the captured context must still be usable then.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static float dip2Px(Context context, float dp) {
        // The result is not rounded: 16dp at density 3.0 gives 48.0, and at density 1.5 gives
        // 24.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the background and keeps the view's four paddings, which setBackgroundResource may
     * replace with the drawable's.
     */
    public static void setViewBackgroundWithPadding(View view, int drawableRes) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableRes);
        view.setPadding(left, top, right, bottom);
    }
}
