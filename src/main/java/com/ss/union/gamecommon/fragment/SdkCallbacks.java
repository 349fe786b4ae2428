/*
 * Process-wide holder for four optional SDK hooks: a context attacher, activity resume and pause
 * observers, open and close listeners, and an activity-result handler. Each setter replaces the
 * single stored instance. Each getter returns null until something is set, so callers must check
 * before use.
 */
package com.ss.union.gamecommon.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SdkCallbacks {
    private static Callbacks callbacks = null;
    private static LifecycleCallback appData = null;
    private static ActivityListener listener = null;
    private static ResultListener resultListener = null;

    /**
     * Passing null clears this hook, and getCallbacks then returns null.
     */
    public static void setCallbacks(Callbacks callbacks) {
        SdkCallbacks.callbacks = callbacks;
    }

    public static Callbacks getCallbacks() {
        return callbacks;
    }

    public static void setAppData(LifecycleCallback appData) {
        SdkCallbacks.appData = appData;
    }

    public static LifecycleCallback getAppData() {
        return appData;
    }

    public static void setListener(ActivityListener listener) {
        SdkCallbacks.listener = listener;
    }

    public static ActivityListener getListener() {
        return listener;
    }

    public static void setResultListener(ResultListener resultListener) {
        SdkCallbacks.resultListener = resultListener;
    }

    public static ResultListener getResultListener() {
        return resultListener;
    }

    public interface Callbacks {
        void attachContext(Context ctx);
    }

    public interface LifecycleCallback {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    public interface ActivityListener {
        void onOpen(Activity activity);

        void onClose(Activity activity);
    }

    public interface ResultListener {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }
}
