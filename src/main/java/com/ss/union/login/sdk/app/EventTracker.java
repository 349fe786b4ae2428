/*
 * Reports login-page events to SessionStore under the tracker's fixed category. The shorter
 * onEvent overloads fill in a null label and zero for value and ext.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.text.TextUtils;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.sdk.common.stats.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面的事件上报，固定 category，label 放进 extra 的 "label"
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    /**
     * 与 AbstractSdk.onEvent 使用同一个渠道
     */
    private static final String CHANNEL = "umeng";

    private final String category;

    public EventTracker(String category) {
        this.category = category;
    }

    public void onEvent(Context context, String event) {
        onEvent(context, event, null, 0L, 0L);
    }

    public void onEvent(Context context, String event, String label) {
        onEvent(context, event, label, 0L, 0L);
    }

    public void onEvent(Context context, String event, String label, long value) {
        onEvent(context, event, label, value, 0L);
    }

    public void onEvent(Context context, String event, String label, long value, long ext) {
        if (context == null) {
            // Events with no context are dropped without logging.
            return;
        }
        JSONObject extra = null;
        // A null or empty label sends a null extra, not an empty JSON object.
        if (!TextUtils.isEmpty(label)) {
            extra = new JSONObject();
            try {
                extra.put("label", label);
            } catch (JSONException e) {
                // If the put fails, the event is still sent, with an empty extra.
                Logger.w(TAG, "label: " + e);
            }
        }
        // The category given to the constructor is used for every event.
        SessionStore.onEvent(context, CHANNEL, category, event, value, ext, true, extra);
    }
}
