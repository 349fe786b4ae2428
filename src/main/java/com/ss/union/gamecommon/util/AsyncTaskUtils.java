/*
 * Starts an AsyncTask through a strategy picked once at class load: from Honeycomb on it is
 * submitted to the shared AsyncTask.THREAD_POOL_EXECUTOR, and on older versions it uses plain
 * execute.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtils {
    /**
     * Set by the static block below; executeAsyncTask delegates every call to it.
     */
    static BaseImpl IMPL;

    static {
        // executeOnExecutor exists only from API 11, so older devices take the base path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HoneyCombImpl();
        } else {
            IMPL = new BaseImpl();
        }
    }


    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... param) {
        IMPL.executeAsyncTask(task, param);
    }

    private static class BaseImpl {
        public <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... param) {
            try {
                // Any Throwable from starting the task is caught and dropped, so the caller gets
                // no sign that it failed to start.
                task.execute(param);
            } catch (Throwable e) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class HoneyCombImpl extends BaseImpl {
        @Override
        public <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... param) {
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } catch (Throwable e) {
            }
        }
    }

}
