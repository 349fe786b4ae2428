/*
 * Background thread that every five seconds closes expired connections and those idle over 30
 * seconds on a shared connection manager. After TICKER_COUNT passes it parks until resetTicker or
 * shutdown wakes it.
 */
package com.ss.union.gamecommon.util;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

public class IdleConnectionMonitorThread extends Thread {
    private final ClientConnectionManager connMgr;
    private volatile boolean shutdown;

    static final int TICKER_COUNT = 6;
    
    private int ticker = TICKER_COUNT;
    
    public IdleConnectionMonitorThread(ClientConnectionManager connMgr) {
        super("IdleConnectionMonitor");
        this.connMgr = connMgr;
    }

    @Override
    public void run() {
        try {
            while (!shutdown) {
                synchronized (this) {
                    wait(5000);
                    connMgr.closeExpiredConnections();
                    connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
                    ticker-- ;
                    // After six passes, about 30 seconds without a resetTicker call, the thread
                    // waits with no timeout and only resumes sweeping when resetTicker or shutdown
                    // notifies it.
                    if(ticker <= 0) {
                    	wait();
                    }
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    public void resetTicker() {
    	synchronized (this) {
    		ticker = TICKER_COUNT;
    		notifyAll();
		}
    }
    
    public void shutdown() {
        shutdown = true;
        synchronized (this) {
            notifyAll();
        }
    }

}
