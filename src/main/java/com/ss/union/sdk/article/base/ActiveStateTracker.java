/*
 * Stores the last time the app was seen active in a private preferences file. Every activity
 * resume writes it, and periodic ticks write it at most once a minute. A single instance, bound to
 * the application context, shares the last save time between both paths.
 */
package com.ss.union.sdk.article.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.gamecommon.util.SharedPrefsEditorCompat;

/**
 * 记录应用最后一次处于活跃状态的时间
 */
public class ActiveStateTracker {
    private static final String SP_NAME = "active_state";
    private static final String KEY_LAST_ACTIVE_TIME = "last_active_time";
    /**
     * onTick时至少间隔60秒才重新写入
     */
    private static final long TICK_SAVE_INTERVAL = 60 * 1000L;
    private static ActiveStateTracker instance;

    private final Context context;
    /**
     * This starts at 0, so the first onTick always writes. onResume also updates it, which pushes
     * back the next tick write.
     */
    private long lastSaveTime = 0L;

    public static synchronized ActiveStateTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActiveStateTracker(context.getApplicationContext());
        }
        return instance;
    }

    private ActiveStateTracker(Context context) {
        this.context = context;
    }

    public static void onResume(Activity activity) {
        if (activity == null) {
            return;
        }
        getInstance(activity).saveActiveTime(System.currentTimeMillis());
    }

    public void onTick() {
        long now = System.currentTimeMillis();
        // Example: a save at 0 s, then a tick at 30 s skips, and a tick at 61 s writes.
        if (now - lastSaveTime >= TICK_SAVE_INTERVAL) {
            saveActiveTime(now);
        }
    }

    private void saveActiveTime(long time) {
        lastSaveTime = time;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPrefsEditorCompat.apply(sp.edit().putLong(KEY_LAST_ACTIVE_TIME, time));
    }
}
