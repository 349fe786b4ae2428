package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.QueuedTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Cancellable tasks go to a local queue and all others to the network queue. Both queues outlive
 * stop() and start(), so pending tasks survive a restart.
 */
public class ApiQueue {
    private volatile boolean mStarted = false;
    /**
     * The default number of threads to use to handle network api requests.
     */
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;
    /**
     * The queue of api requests that are ready to be processed.
     */
    private final PriorityBlockingQueue<QueuedTask> mLocalQueue = new PriorityBlockingQueue<QueuedTask>();
    private final PriorityBlockingQueue<QueuedTask> mQueue = new PriorityBlockingQueue<QueuedTask>();
    /**
     * The network dispatchers.
     */
    private ApiDispatcher[] mDispatchers;
    private ApiLocalDispatcher mLocalDispatcher;

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     */
    public ApiQueue() {
        this(DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     *
     * @param threadPoolSize Number of network dispatcher threads to create
     */
    public ApiQueue(int threadPoolSize) {
        // Slots stay null until start(). A size of 0 starts no network dispatchers; a negative
        // size throws.
        mDispatchers = new ApiDispatcher[threadPoolSize];
    }

    public synchronized void add(QueuedTask task) {
        if (task == null) {
            return;
        }

        // The local dispatcher is given both queues; the network dispatchers see only mQueue.
        if (task.isCancellable()) {
            mLocalQueue.add(task);
        } else {
            mQueue.add(task);
        }

        // Tasks added before start() are still queued, not dropped; only a warning is logged.
        if (!mStarted) {
            Logger.w("ApiQueue", "ApiQueue not started " + task.getName());
        }
    }

    /**
     * Starts the dispatchers in this queue.
     */
    public synchronized void start() {
        // Quitting existing threads first keeps repeated start() calls from leaving extra
        // dispatchers running.
        stop(); // Make sure any currently running dispatchers are stopped.

        mLocalDispatcher = new ApiLocalDispatcher(mLocalQueue, mQueue);
        mLocalDispatcher.start();

        for (int i = 0; i < mDispatchers.length; i++) {
            ApiDispatcher networkDispatcher = new ApiDispatcher(
                mQueue);
            mDispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
        mStarted = true;
    }

    /**
     * Stops the local and network dispatchers.
     */
    public synchronized void stop() {
        mStarted = false;

        if (mLocalDispatcher != null) {
            mLocalDispatcher.quit();
        }

        for (int i = 0; i < mDispatchers.length; i++) {
            if (mDispatchers[i] != null) {
                mDispatchers[i].quit();
                // Clearing the slot means a second stop() does not quit the same dispatcher again.
                mDispatchers[i] = null;
            }
        }
    }
}
