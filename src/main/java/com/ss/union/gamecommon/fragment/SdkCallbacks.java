package com.ss.union.gamecommon.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Process-wide static holders. Each setter replaces the previous value, and null clears it.
 */
public class SdkCallbacks {
    private static Callback callback = null;
    private static ActivityListener listener = null;
    private static ResultListener resultListener = null;

    public static void setCallback(Callback callback) {
        SdkCallbacks.callback = callback;
    }

    public static Callback getCallback() {
        return callback;
    }

    public static void setListener(ActivityListener listener) {
        SdkCallbacks.listener = listener;
    }

    public static ActivityListener getListener() {
        return listener;
    }

    public static ResultListener getResultListener() {
        return resultListener;
    }

    public interface Callback {
        void onAttach(Context ctx);
    }

    public interface ActivityListener {
        void onOpen(Activity activity);

        void onClose(Activity activity);
    }

    public interface ResultListener {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }
}
