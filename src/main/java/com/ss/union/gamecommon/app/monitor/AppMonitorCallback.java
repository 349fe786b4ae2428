/*
 * Single callback through which a periodic check is requested.
 */
package com.ss.union.gamecommon.app.monitor;

/**
 * Asks the app data to run its periodic check (ticks to the TickListeners).
 */
public interface AppMonitorCallback {
    void scheduleCheck();
}
