/*
 * Dispatcher thread for the local task queue; only its thread name differs from ApiDispatcher.
 */
package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.QueuedTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs the tasks of the local (cancellable) queue on its own thread.
 */
public class ApiLocalDispatcher extends ApiDispatcher {

    public ApiLocalDispatcher(PriorityBlockingQueue<QueuedTask> localQueue, PriorityBlockingQueue<QueuedTask> networkQueue) {
        super(localQueue);
        // Renames the thread; the superclass constructor named it "ApiDispatcher".
        setName("ApiLocalDispatcher");
    }
}
