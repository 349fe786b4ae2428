/*
 * Counts down whole seconds from a start timestamp and reports each remaining value to a listener
 * through handler messages 101 one second apart. start derives what is left from wall-clock time;
 * each message then subtracts one and reschedules until zero.
 */
package com.ss.union.login.sdk.app;

import android.os.Message;

import com.ss.union.gamecommon.util.WeakHandler;

public final class CountdownTimer implements WeakHandler.IHandler {

    private WeakHandler handler;
    private long remainingSeconds;
    private long durationSeconds;
    private long startTime;
    private CountdownListener listener;

    public CountdownTimer(long startTime, int durationSeconds, CountdownListener listener) {
        this.startTime = startTime;
        this.durationSeconds = durationSeconds;
        this.listener = listener;
        handler = new WeakHandler(this);
    }

    public void start() {
        // For example, a duration of 60 with startTime 15500 ms ago gives 60 - 15 = 45, because
        // integer division truncates.
        remainingSeconds = durationSeconds - (System.currentTimeMillis() - startTime) / 1000L;
        if (remainingSeconds <= 0) {
            remainingSeconds = 0;
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }

        if (listener != null) {
            listener.onTick(remainingSeconds);
        }
    }

    /**
     * Removes pending ticks without a final onTick.
     */
    public void stop() {
        handler.removeMessages(101);
    }

    public void restart(long startTime, int durationSeconds) {
        // Stopping first keeps an earlier chain of messages from ticking alongside the new one,
        // which would subtract two per second.
        stop();
        this.startTime = startTime;
        this.durationSeconds = durationSeconds;
        start();
    }

    @Override
    public void handleMsg(Message msg) {
        remainingSeconds -= 1L;
        if (remainingSeconds <= 0) {
            remainingSeconds = 0;
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }

        if (listener != null) {
            listener.onTick(remainingSeconds);
        }
    }

    public static interface CountdownListener {
        void onTick(long countdown);
    }
}
