/*
 * A worker thread that blocks on a PriorityBlockingQueue and runs each QueuedTask it takes, in the
 * order the queue gives them. quit() sets a flag and interrupts the thread. The loop ends only
 * when an interrupt finds that flag set.
 */
package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.QueuedTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Takes tasks from its queue and runs them one at a time until quit() is called.
 */
public class ApiDispatcher extends Thread {

    private static final String TAG = "ApiDispatcher";

    private final PriorityBlockingQueue<QueuedTask> mQueue;
    /**
     * volatile, so the flag set by quit() on another thread is seen by this thread.
     */
    private volatile boolean mQuit = false;

    public ApiDispatcher(PriorityBlockingQueue<QueuedTask> queue) {
        super("ApiDispatcher");
        mQueue = queue;
    }

    public void quit() {
        mQuit = true;
        // Wakes the thread if it is blocked in take(). A task that is running at that moment is
        // not stopped.
        interrupt();
    }

    @Override
    public void run() {
        while (true) {
            QueuedTask task;
            try {
                task = mQueue.take();
            } catch (InterruptedException e) {
                // Only quit() ends the loop; any other interrupt is ignored.
                if (mQuit) {
                    return;
                }
                continue;
            }
            try {
                // Any Throwable a task throws is caught and logged, so one failing task never ends
                // the thread.
                task.run();
            } catch (Throwable t) {
                Logger.w(TAG, "task " + task.getName() + " failed: " + t);
            }
        }
    }
}
