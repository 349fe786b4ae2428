package com.ss.union.gamecommon.fragment;

/**
 * Reports events and foreground or background changes; getParam returns the value for a key.
 */
public interface EventReporter {
    /**
     * @param tag   KEY
     * @return      对应KEY的VALUE
     */
    String getParam(String tag);

    void onForeground();

    void onBackground();

    /**
     * 事件的上报
     * @param event     事件名
     * @param status    事件对应的状态
     * @param subStatus 事件的二级状态数据
     */
    void reportEvent(String event, int status, int subStatus);
    /**
     * An int literal third argument selects the subStatus overload, so pass a long, e.g. 2L, for
     * time.
     */
    void reportEvent(String event, int status, long time);

    void reportEvent(String event, long startTime, long endTime, int status, String message, Throwable ex);

}
