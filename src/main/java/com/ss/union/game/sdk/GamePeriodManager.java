/*
 * Keeps a log of play periods, each a start and end time in milliseconds, split into a stack for
 * today and a stack for yesterday, mirrored in a database store and reported as a JSON summary of
 * durations. init must run first, because it sets the shared store and reloads saved periods,
 * deleting any that started neither today nor yesterday. Each recordGamePeriod call acts as a
 * heartbeat that extends the newest period, closes it as paused, or opens a new one. On a day
 * change it deletes yesterday's records and moves today's stack into yesterday's place.
 * uploadPeriods sends toJson's summary at most once per minute.
 */
package com.ss.union.game.sdk;

import android.content.Context;

import com.ss.union.gamecommon.db.GamePeriodStore;
import com.ss.union.gamecommon.db.model.GamePeriod;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.sdk.common.stats.PeriodStoreProvider;
import com.ss.union.sdk.common.stats.SessionStore;

import java.util.Calendar;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 管理游戏的每个使用区段：今天的区段和昨天的区段分别保存在两个栈中，并写入数据库，定期上报游戏时长。
 * </p>
 * <p>
 * 1.如果游戏中断，那么此区段为暂停状态，此时记录下此片段的end为中断时间
 * 2.如果游戏从后台切换到前台超过1分钟，那么此时记录新的片段，start 为游戏恢复时间
 * </p>
 */
public class GamePeriodManager {

    //当前（今天）的游戏区段
    private Stack<GamePeriod> runningPeriods = new Stack<>();
    //之前（昨天）的游戏区段
    private Stack<GamePeriod> previousPeriods = new Stack<>();

    //记录用数据库
    private static GamePeriodStore recordStore;
    //单例模式
    private static GamePeriodManager instance;
    //记录上次上传的时间
    private long lastUploadTime;

    /**
     * Set by init and read only when uploadPeriods sends its event, so it is null until init has
     * run.
     */
    private Context context;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private GamePeriodManager() {

    }


    /**
     * 初始化
     * <p>
     * 1.存储器的初始化
     * 2.今天及昨天的游戏区段恢复
     * 3.context初始化
     *
     * @param context 上下文
     */
    public void init(Context context) {

        //1.存储器的初始化
        recordStore = PeriodStoreProvider.getStore(context);

        //2.今天及昨天的游戏区段恢复
        restorePeriods();
        // recordStore must be assigned before restorePeriods, which reads from it; the context is
        // not needed until an upload.
        this.context = context;

    }

    /**
     * 单例模式
     *
     * @return 当前的GamePeriodManager
     */
    public static GamePeriodManager getInstance() {
        // Builds the shared instance on the first call; the lock is taken only while it is still
        // null, and the inner check stops two waiting threads from both constructing it.
        if (instance == null) {
            synchronized (GamePeriodManager.class) {
                if (instance == null) {
                    instance = new GamePeriodManager();
                }
            }
        }
        return instance;
    }


    /**
     * <p>
     * 历史数据恢复，只保留今天和昨天的数据：
     * 1.数据库中的数据读出来
     * 2.按照时间保存到两个栈中，如果是今天的就直接保存到当前的栈，如果是昨天的就保存到上一个栈中。其他的部分就删除
     */
    private void restorePeriods() {
        //1.数据库中的数据读出来
        Stack<GamePeriod> periods = recordStore.loadAll();
        // An empty store leaves both stacks untouched and skips the log line.
        if (periods.empty()) {
            return;
        }

        //2.按照时间保存到两个栈中，如果是今天的就直接保存到当前的栈，如果是昨天的就保存到上一个栈中。其他的部分就删除

        long currentTime = System.currentTimeMillis();
        // Local midnight of today and of the previous day; a loaded period is sorted by comparing
        // the midnight of its start time with these two values.
        long todayStart = getDayStart(currentTime);
        long yesterdayStart = getDayStart(currentTime - 24 * 60 * 60 * 1000L);
        GamePeriod period;
        while (!periods.empty()) {
            // Popping reverses the order that loadAll's stack held. Periods that started on any
            // other day, including later days, are removed from the store.
            period = periods.pop();
            if (isSameDay(todayStart, period.startTime)) {
                //同一天,只需要放到当前栈中。
                runningPeriods.push(period);
            } else if (isSameDay(yesterdayStart, period.startTime)) {
                //昨天的放到下面的栈中。
                previousPeriods.push(period);
            } else {
                //其它时间段的全部删除
                recordStore.delete(period.id);
            }
        }

        Logger.d("GamePeriodManager", "init: " + toJson());

    }

    /**
     * <p>
     * 记录游戏区段：
     * 1.恢复运行时，如果上一区段已暂停且距离停止时间超过1分钟，生成新的区段，否则延续上一区段
     * 2.暂停时，记录上一区段的结束时间
     * 3.跨天时，上一区段在当天结束，昨天的区段被删除，今天的区段变为昨天的区段
     * </p>
     * @param isPause 是否是暂停状态
     */
    public void recordGamePeriod(boolean isPause) {
        Logger.d("GamePeriodManager", "recordGamePeriod isPause : " + isPause);
        GamePeriod prePeriod;
        GamePeriod curPeriod;

        long currentTime = System.currentTimeMillis();

        // The first call only starts the upload clock, so the upload at the end of that same call
        // is held back by the one-minute gate in uploadPeriods.
        if (lastUploadTime == 0) {
            lastUploadTime = currentTime;
        }

        // With nothing recorded for today, a pause has nothing to close and is ignored. A resume
        // opens a period starting now, pushed before the upload so that toJson already counts it.
        if (runningPeriods.empty()) {
            if (isPause) {
                return;
            }
            curPeriod = new GamePeriod(currentTime);
            runningPeriods.push(curPeriod);
            uploadPeriods();
            insertPeriod(curPeriod);

            return;
        }

        prePeriod = runningPeriods.peek();
        Logger.d("GamePeriodManager", "prePeriod id:" + prePeriod.id + "size : " + runningPeriods.size());

        // Compares today with the day the newest period started, not the day it last ended.
        boolean isSameDay = isSameDay(currentTime, prePeriod.startTime);
        if (isPause) {
            if (prePeriod.paused) {
                // 之前已暂停，只处理跨天
                if (!isSameDay) {
                    // 跨天了，删除昨天的区段，今天的区段变为昨天的
                    deletePeriods(previousPeriods);
                    // deletePeriods has just emptied the old yesterday stack in place and removed
                    // its records, so it is dropped and a fresh stack takes today's place.
                    previousPeriods = runningPeriods;
                    runningPeriods = new Stack<>();
                }
            } else {
                // On the same day the running period ends now and is marked paused. Otherwise it
                // ran past midnight and is cut at 23:59:59.999 of its start day, and a paused
                // period from today's midnight to now holds the rest. Example: started 23:50 and
                // paused 00:10 the next day gives 23:50 to 23:59:59.999 yesterday and 00:00 to
                // 00:10 today.
                if (isSameDay) {
                    prePeriod.endTime = currentTime;
                    prePeriod.paused = isPause;
                    updatePeriod(prePeriod);
                } else {
                    // 原本的游戏区段结束
                    prePeriod.endTime = getDayEnd(prePeriod.startTime);
                    updatePeriod(prePeriod);
                    deletePeriods(previousPeriods);
                    previousPeriods = runningPeriods;
                    runningPeriods = new Stack<>();
                    // 新建从今天零点开始的游戏区段
                    curPeriod = new GamePeriod(getDayStart(currentTime));
                    curPeriod.endTime = currentTime;
                    curPeriod.paused = isPause;
                    insertPeriod(curPeriod);
                    runningPeriods.push(curPeriod);
                }
            }
        } else {
            // A resume after a pause either reopens the paused period or starts a new one.
            if (prePeriod.paused) {
                // 如果距离停止时间超过1分钟，生成新的区段
                // 如果距离停止时间未超过1分钟，就合并到原始的区段中

                // 上一区段和当前时间在同一天
                if (isSameDay) {
                    long delta = currentTime - prePeriod.endTime;
                    // A gap over 60000 ms starts a new period, and a shorter gap continues the
                    // paused one, which runs again; the absolute value makes either direction
                    // count. For example, a pause at 10:00:00 and a resume at 10:00:45 keep one
                    // period, now ending at 10:00:45.
                    if (Math.abs(currentTime - prePeriod.endTime) > 1 * 60 * 1000) {
                        Logger.d("GamePeriodManager", "create new period: " + delta + "id:" + prePeriod.id);
                        curPeriod = new GamePeriod(currentTime);
                        runningPeriods.push(curPeriod);
                        insertPeriod(curPeriod);
                    } else {
                        prePeriod.endTime = currentTime;
                        prePeriod.paused = false;
                        updatePeriod(prePeriod);
                    }
                } else {
                    // 跨天，开始一个新的区段，起始时间为当前时间
                    deletePeriods(previousPeriods);
                    previousPeriods = runningPeriods;
                    // The paused gap before midnight and up to now is not counted, because the new
                    // period starts at the current time.
                    curPeriod = new GamePeriod(currentTime);
                    insertPeriod(curPeriod);
                    runningPeriods = new Stack<>();
                    runningPeriods.push(curPeriod);
                }
            } else {

                // Still running on the same day, so each heartbeat moves the end of the newest
                // period to now.
                if (isSameDay) {
                    prePeriod.endTime = currentTime;
                    updatePeriod(prePeriod);
                } else {
                    // 跨天，删除昨天的区段
                    deletePeriods(previousPeriods);

                    // 原本的游戏区段结束
                    prePeriod.endTime = getDayEnd(prePeriod.startTime);
                    updatePeriod(prePeriod);

                    // Same split as a pause across midnight, except that the part from today's
                    // midnight to now is left running.
                    curPeriod = new GamePeriod(getDayStart(currentTime));
                    curPeriod.endTime = currentTime;
                    curPeriod.paused = isPause;

                    // 新的游戏区段
                    insertPeriod(curPeriod);

                    previousPeriods = runningPeriods;
                    // 保存到当前的栈中
                    runningPeriods = new Stack<>();
                    runningPeriods.push(curPeriod);
                }
            }
        }

        // Pause calls never upload. The empty-stack branch has already returned after doing its
        // own upload.
        if (!isPause) {
            uploadPeriods();
        }
    }

    /**
     * 生成json的数据,格式如下：
     * <p>
     * {
     * "all":1505017804195,
     * "1_1":86099343,
     * "1_2":1504727243,
     * "1_3":1504757192,
     * "1_4":1504788792,
     * "1_5":1504818511,
     * "1_all":7552379080,
     * "2_1":1943663390,
     * "2_2":1944761717,
     * "2_3":1944812467,
     * "2_4":1944838025,
     * "2_5":1936967230,
     * "2_all":9771042829
     * }
     *
     * @return json的数据
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            long all = 0;

            // With no yesterday periods, today's go under the 1_ keys and the 2_ keys are zeros.
            // Otherwise yesterday fills 1_ and today fills 2_, and all is the sum of both groups.
            if (previousPeriods == null || previousPeriods.size() == 0) {
                all += fillPeriodJson(json, runningPeriods, "1_");
                all += fillPeriodJson(json, previousPeriods, "2_");
            } else {
                all += fillPeriodJson(json, previousPeriods, "1_");
                all += fillPeriodJson(json, runningPeriods, "2_");
            }

            json.put("all", all);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a JSON failure. The empty string then fails to parse in
        // uploadPeriods, so nothing is sent.
        return "";
    }

    /**
     * 将区段时长写入Json对象，超过5个的区段累加到第5项，格式如：
     * “1_1”：528368
     * ......
     * "1_5":93487
     * "2_1",34972
     * ......
     *
     * @param json    json
     * @param periods 区段，可能为空
     * @param prefix  前缀
     * @return 游戏总时间
     */
    public long fillPeriodJson(JSONObject json, Stack<GamePeriod> periods, String prefix) throws JSONException {
        // A null or empty stack still writes all six keys as zero, so the group always has the
        // same keys.
        if (periods == null || periods.empty()) {
            json.put(prefix + "1", 0);
            json.put(prefix + 2, 0);
            json.put(prefix + 3, 0);
            json.put(prefix + 4, 0);
            json.put(prefix + 5, 0);
            json.put(prefix + "all", 0);
            return 0;
        }
        long allplaytime = 0;
        // toArray gives the periods in push order, bottom of the stack first, so slots 1 to 5 take
        // the earliest-pushed periods.
        Object[] objarray = periods.toArray();
        GamePeriod[] periodArray = new GamePeriod[periods.size()];
        int i = 0;
        for (Object object : objarray) {
            if (object instanceof GamePeriod) {
                periodArray[i++] = (GamePeriod) object;
            }
        }

        // Each of slots 1 to 5 gets endTime minus startTime of the matching period, or zero when
        // there is no period for that slot.
        for (i = 0; i < 5; i++) {
            if (periodArray.length > i) {
                GamePeriod pd = periodArray[i];
                long temp = pd.endTime - pd.startTime;
                json.put(prefix + (i + 1), temp);
                allplaytime += temp;
            } else {
                json.put(prefix + (i + 1), 0);
            }
        }
        // Every period beyond the fifth is added into slot 5. Example: durations 10, 20, 30, 40,
        // 50, 60, 70 give 1_5 = 50 + 60 + 70 = 180 and 1_all = 280.
        if (periodArray.length > 5) {
            for (i = 5; i < periodArray.length; i++) {
                long temp = json.getLong(prefix + 5) + (periodArray[i].endTime - periodArray[i].startTime);
                allplaytime += periodArray[i].endTime - periodArray[i].startTime;
                json.put(prefix + 5, temp);
            }
        }
        json.put(prefix + "all", allplaytime);

        return allplaytime;
    }

    /**
     * 判断是否是同一天。
     *
     * @return true 如果是同一天。false 如果非同一天。
     */
    private boolean isSameDay(long first, long second) {
        // Two times fall on the same day when getDayStart maps them to the same local midnight.
        long firstDayStart = getDayStart(first);
        long secondDayStart = getDayStart(second);
        if (firstDayStart == secondDayStart) {
            return true;
        }
        return false;
    }

    /**
     * Midnight at the start of the day that holds time, in the default time zone of
     * Calendar.getInstance.
     */
    private long getDayStart(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Last millisecond, 23:59:59.999, of the day that holds time, in the same time zone as
     * getDayStart.
     */
    private long getDayEnd(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTimeInMillis();
    }


    /**
     * 插入游戏区段信息
     *
     * @param period 区段信息
     */
    private void insertPeriod(GamePeriod period) {
        // The period's id is set only when the store returns a positive id; otherwise it keeps the
        // value it already had.
        long id = recordStore.insert(period.startTime, period.endTime);
        if (id > 0) {
            period.id = id;
        }
        Logger.d("GamePeriodManager", "insertGamePeriod id: " + id);
    }

    /**
     * 更新游戏区段信息
     *
     * @param period 区段信息
     */
    private void updatePeriod(GamePeriod period) {
        // Writes the current start and end under the period's id; the result is only logged.
        long result = recordStore.update(period.id, period.startTime, period.endTime);
        Logger.d("GamePeriodManager", "update GamePeriod result: " + result);
    }


    /**
     * 上传区段信息
     */
    private void uploadPeriods() {

        long currentTime = System.currentTimeMillis();
        // 距上次上传超过1分钟才去上传
        if (currentTime - lastUploadTime < 1000 * 60) {
            return;
        }
        // The clock moves before the payload is built, so a failed build still waits a full minute
        // before the next attempt.
        this.lastUploadTime = currentTime;
        String periodJson = toJson();
        Logger.d("GamePeriodManager", "upload game period: " + periodJson);

        // 获取json格式数据，data
        JSONObject playtimejson = null;
        try {
            // toJson's string is parsed back into an object and nested under sdk_play_time.
            JSONObject temp = new JSONObject(periodJson);
            playtimejson = new JSONObject();
            playtimejson.put("sdk_play_time", temp);
        } catch (Exception e) {
            Logger.d("GamePeriodManager", e.getMessage(), e);
        }
        if (playtimejson == null) {
            return;
        }
        // Sent as an SDKPlay_time event using the context stored by init.
        SessionStore.onEvent(context, "umeng", "SDKPlay_time", "game_play_time", 0, 0, true, playtimejson);
    }

    /**
     * 删除栈中所有区段的记录
     *
     * @param periods 要删除的区段
     */
    private void deletePeriods(Stack<GamePeriod> periods) {
        if (periods == null) {
            return;
        }
        GamePeriod p;
        // Pops every entry, so the passed stack is left empty while each record is deleted by its
        // id.
        while (!periods.empty()) {
            p = periods.pop();
            if (p != null) {
                recordStore.delete(p.id);
            }
        }
    }
}
