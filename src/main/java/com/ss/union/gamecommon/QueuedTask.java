/*
 * Base class for tasks that run one after another on a single shared ApiQueue, ordered by priority
 * and then by enqueue order. The first enqueue across all tasks starts the queue, and a global
 * sequence stamps each task's place in line. A subclass overrides run and may pass a name and a
 * priority; a missing name falls back to the class's simple name. The class also offers helpers
 * that read a success message and lenient booleans from JSON replies.
 */
package com.ss.union.gamecommon;

import com.ss.union.gamecommon.util.ApiQueue;
import com.ss.union.gamecommon.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 提供基于FIFO和优先级的串行化运行的任务抽象基类
 */
public abstract class QueuedTask implements Comparable, Runnable {
    /**
     * Shared by every task and started at most once, guarded by started.
     */
    private static ApiQueue queue = new ApiQueue();
    private static AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Global counter; each effective enqueue takes the next value as its order, so earlier tasks
     * get smaller numbers.
     */
    private static AtomicInteger sequence = new AtomicInteger();

    private final String name;
    private final Priority priority;
    private int order;
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);

    protected QueuedTask(String name, Priority priority) {
        this.priority = priority;
        if (StringUtils.isEmpty(name)) {
            name = this.getClass().getSimpleName();
        }
        this.name = name;
    }

    protected QueuedTask() {
        this(null, Priority.NORMAL);
    }

    /**
     * 是否任务已经结束，用于被外部查询任务执行结束的状态
     *
     * @return true 已经结束
     */
    public boolean isFinished() {
        return finished.get();
    }

    public String getName() {
        return name;
    }

    /**
     * 是否任务可以被取消，可覆写
     *
     * @return 如果可以取消则返回true，如果不可以取消返回false
     */
    public boolean isCancellable() {
        return false;
    }

    /**
     * 是否任务可以被重复执行，可覆写
     *
     * @return 如果可以执行则返回true，如果不可以被重复执行返回false
     */
    public boolean isRepeatable() {
        return false;
    }

    /**
     * 任务执行函数，派生类需覆写
     */
    @Override
    public void run() {

    }

    /**
     * 进入队列，尝试执行任务
     */
    public final void enqueue() {
        // Only the first enqueue of an instance takes effect and later calls do nothing, so a task
        // is queued once.
        if (scheduled.compareAndSet(false, true)) {
            order = sequence.incrementAndGet();
            // The queue is started before the task is added, and only by whichever enqueue wins
            // this flag.
            if (started.compareAndSet(false, true)) {
                queue.start();
            }
            queue.add(this);
        }
    }

    private Priority getPriority() {
        return priority;
    }

    /**
     * 比较任务执行相对优先级
     *
     * @param task 要比较的任务
     * @return 如果比参数任务的优先级高，则返回负整数；如果优先级相等，则按进入队列的先后顺序比较；如果优先级低，则返回正整数
     */
    public int comparePriority(QueuedTask task) {
        Priority p1 = getPriority();
        Priority p2 = task.getPriority();
        if (p1 == null) {
            p1 = Priority.NORMAL;
        }
        if (p2 == null) {
            p2 = Priority.NORMAL;
        }
        // A negative result means this task goes first. Example: this HIGH (ordinal 2) against
        // NORMAL (ordinal 1) gives 1 - 2 = -1. Equal priorities with orders 3 and 5 give -2, so
        // the earlier enqueue wins. Null priorities count as NORMAL.
        return p1 == p2 ? order - task.order : p2.ordinal() - p1.ordinal();
    }

    /**
     * 判断接口的返回是否成功，以用于回调函数中
     * @param json 接口返回的JsonObject对象
     * @return 是否返回成功
     */
    protected static boolean isSuccess(JSONObject json) {
        // A reply counts as a success only when its message field equals the text success exactly.
        return json != null && "success".equals(json.optString("message"));
    }

    public static boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        // Numbers decide first: 1 or more is true and 0 is false. Anything else, such as -1 for a
        // boolean value or a negative number, falls through to optBoolean with the same default.
        int value = json.optInt(key, -1);
        return value >= 1 ? true : value == 0 ? false : json.optBoolean(key, defaultValue);
    }

    /**
     * Declaration order matters: comparePriority uses ordinal, so later constants run earlier.
     */
    public enum Priority {
        /**
         * 优先级，低中高立即4个数值
         */
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    @Override
    // 比较任务执行相对优先级
    public int compareTo(Object o) {
        QueuedTask task = (QueuedTask) o;
        return comparePriority(task);
    }
}
