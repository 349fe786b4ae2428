/*
 * Plain holder of one game period's id, start time, end time and paused flag.
 */
package com.ss.union.gamecommon.db.model;

/**
 * 一个游戏区段：开始、结束时间及是否已暂停
 */
public class GamePeriod {

    /**
     * Stays 0 for a period built from a start time alone.
     */
    public long id;
    public long startTime;
    public long endTime;
    public boolean paused;

    /**
     * A new period ends where it starts until it is extended.
     */
    public GamePeriod(long startTime) {
        this.startTime = startTime;
        this.endTime = startTime;
    }

    public GamePeriod(long id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
