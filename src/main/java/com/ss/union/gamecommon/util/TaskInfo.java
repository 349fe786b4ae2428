/*
 * Holds a cancel flag that can only be set, never cleared; it is volatile so a cancel made on one
 * thread is seen by the polling thread.
 */
package com.ss.union.gamecommon.util;

/**
 * Cancel flag of a running download, polled by NetworkUtils.downloadFile.
 */
public class TaskInfo {

    private volatile boolean canceled = false;

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
