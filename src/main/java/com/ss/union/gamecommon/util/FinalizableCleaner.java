/*
 * Runs a callback after an object becomes phantom reachable. register lazily creates and starts
 * one background thread, then wraps the object in a phantom reference tied to a shared queue and
 * kept in a set. The thread blocks on that queue, and for each reference the collector enqueues,
 * it clears the reference, runs its callback and drops it from the set.
 */
package com.ss.union.gamecommon.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

public class FinalizableCleaner extends Thread {
    private static FinalizableCleaner mInstance;
    private final ReferenceQueue<Object> mRefQueue = new ReferenceQueue();
    /**
     * Holds each reference object strongly until its callback has run; a PhantomReference that is
     * itself collected is never enqueued, so its callback would never run.
     */
    private final HashSet<FinalizablePhantomReference> mSet = new HashSet();

    private FinalizableCleaner() {
        super("FinalizableCleaner");
    }

    public static void register(Object referent, IFinalizable finalizable) {
        // The referent must differ from the callback, since the reference holds the callback
        // strongly and would otherwise keep the referent reachable forever.
        if (referent != null && finalizable != null && referent != finalizable) {
            if (mInstance == null) {
                mInstance = new FinalizableCleaner();
                mInstance.start();
            }

            mInstance.add(referent, finalizable);
        }

    }

    private void add(Object referent, IFinalizable finalizable) {
        synchronized (this.mSet) {
            this.mSet.add(new FinalizableCleaner.FinalizablePhantomReference(referent, this.mRefQueue, finalizable));
        }
    }

    public void run() {
        while(true) {
            // An interrupt only restarts the outer loop, so the thread keeps serving the queue for
            // the life of the process.
            try {
                while(true) {
                    // With no timeout, remove blocks until the collector enqueues a reference
                    // instead of returning null.
                    Reference<?> clean = this.mRefQueue.remove();
                    if (clean instanceof FinalizableCleaner.FinalizablePhantomReference) {
                        clean.clear();
                        ((FinalizableCleaner.FinalizablePhantomReference)clean).invokeFinalizable();
                        synchronized (this.mSet) {
                            this.mSet.remove(clean);
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private static class FinalizablePhantomReference extends PhantomReference<Object> {
        IFinalizable mFinalizable;

        public FinalizablePhantomReference(Object referent, ReferenceQueue<Object> q, IFinalizable finalizable) {
            super(referent, q);
            this.mFinalizable = finalizable;
        }

        /**
         * Callback exceptions are swallowed so one failing callback cannot end the cleaner thread.
         */
        void invokeFinalizable() {
            try {
                if (this.mFinalizable != null) {
                    this.mFinalizable.finalizeReference();
                }
            } catch (Exception e) {
            }

        }
    }

    public interface IFinalizable {
        void finalizeReference();
    }
}
