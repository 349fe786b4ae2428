/*
 * Lazily creates one GamePeriodStore on the application context and returns it to every caller.
 * The lock keeps concurrent first calls from creating two stores.
 */
package com.ss.union.sdk.common.stats;

import android.content.Context;

import com.ss.union.gamecommon.db.GamePeriodStore;

/**
 * 提供进程内唯一的游戏时长存储
 */
public class PeriodStoreProvider {

    private static GamePeriodStore store;

    public static synchronized GamePeriodStore getStore(Context context) {
        if (store == null) {
            store = new GamePeriodStore(context.getApplicationContext());
        }
        return store;
    }
}
