/*
 * Runs a dedicated looper thread that turns foreground and background state into play-period
 * heartbeats for GamePeriodManager. Activity lifecycle callbacks count started activities, posting
 * message 0 when the count leaves zero and message 1 when it returns to zero. Message 0 records a
 * resume. Message 1 records a resume in the foreground or a pause in the background, and both
 * messages repost message 1, so polling repeats every 15 s, or 5 s below API 14. After an hour of
 * background checks the thread quits its looper and unregisters the callbacks.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.WeakHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class GamePlayTimeRecorder extends Thread implements WeakHandler.IHandler {


    private static final String TAG = "GamePlayTimeRecorder";
    private static WeakHandler handler;
    private Context context;
    private ActivityManager activityManager;
    /**
     * Number of started but not yet stopped activities. It is written by lifecycle callbacks and
     * read by isAppForeground on the recorder thread, and volatile makes each write visible there.
     */
    private volatile int activeActivityCount = 0;

    /**
     * Time of the first background check since the last message 0; zero means it has not been set
     * yet.
     */
    private long lastActiveTime;

    /**
     * Once true, neither schedule method posts anything.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    private static GamePlayTimeRecorder instance;

    private android.app.Application.ActivityLifecycleCallbacks lifecycleCallbacks = new android.app.Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the start that takes the count from zero posts message 0, so opening further
            // activities does not restart the cycle.
            if (activeActivityCount == 0) {
                //说明切换到了前台
                scheduleStart(0);
            }
            activeActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the stop that brings the count to zero posts an immediate check, which then
            // records the pause.
            activeActivityCount--;
            if (activeActivityCount == 0) {
                //说明切换到了后台
                scheduleForegroundCheck(0);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    private GamePlayTimeRecorder(Context context) {
        this.context = context.getApplicationContext();
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

        // Lifecycle callbacks exist only from API 14 on; below that, foreground state comes from
        // getRunningTasks alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof android.app.Application) {
                ((android.app.Application) appContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }


    }

    /**
     * Creates the recorder on first use with the application context; later calls ignore their
     * argument.
     */
    private static GamePlayTimeRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (GamePlayTimeRecorder.class) {
                if (instance == null) {
                    instance = new GamePlayTimeRecorder(context);
                }
            }
        }

        return instance;
    }

    /**
     * 启动游戏时长记录线程
     *
     * @param context 上下文
     */
    public static void startRecording(Context context) {
        getInstance(context).start();
    }


    /**
     * 停止线程
     */
    public void stopRecording() {
        if (handler != null) {
            try {
                // Setting stopped first keeps scheduleStart and scheduleForegroundCheck from posting
                // anything further.
                stopped.compareAndSet(false, true);
                // Quitting the looper makes Looper.loop in run return, which ends the thread.
                // Clearing instance lets a later startRecording build a new recorder.
                handler.getLooper().quit();
                if (context instanceof android.app.Application) {
                    ((android.app.Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                instance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        setCrashHandler();
        // The looper must be prepared before the handler is built on it. GamePeriodManager is then
        // initialized on this thread, so its database restore runs off the caller's thread and
        // finishes before the first message 0 is posted.
        Looper.prepare();
        handler = new WeakHandler(Looper.myLooper(), this);

        GamePeriodManager.getInstance().init(context);

        scheduleStart(0);

        Looper.loop();
    }


    /**
     * <p>
     * 异常捕捉
     * </p>
     */
    private void setCrashHandler() {
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // An uncaught error on this thread stops recording rather than restarting it.
                stopRecording();
                Logger.d(TAG, e.getMessage(), e);
            }
        });
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }
        // An exception skips the rescheduling below, so polling halts until a later scheduleStart
        // posts message 0.
        try {
            switch (msg.what) {
                case 0:
                    // A foreground start clears the background timer.
                    lastActiveTime = 0;
                    GamePeriodManager.getInstance().recordGamePeriod(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        scheduleForegroundCheck(15 * 1000);
                    } else {
                        scheduleForegroundCheck(5 * 1000);
                    }
                    break;
                case 1:
                    // In the foreground the newest period is extended. In the background it is
                    // closed as paused and the one-hour timeout is checked.
                    if (isAppForeground()) {
                        GamePeriodManager.getInstance().recordGamePeriod(false);
                    } else {
                        Log.d("lchj", "time:" + msg.obj);
                        GamePeriodManager.getInstance().recordGamePeriod(true);
                        checkTimeout();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        scheduleForegroundCheck(15 * 1000);
                    } else {
                        scheduleForegroundCheck(5 * 1000);
                    }
                    break;

            }
        } catch (Exception e) {

        }
    }

    // 在后台持续超过1小时则停止记录
    private void checkTimeout() {

        long now = System.currentTimeMillis();
        if (lastActiveTime == 0) {
            lastActiveTime = now;
            return;
        }

        // One hour in milliseconds. With 15 s polling, the stop comes at the first background
        // check at least 3600000 ms after the first one.
        long hour = 1 * 60 * 60 * 1000;

        if (now - lastActiveTime >= hour) {
            stopRecording();
        }
    }


    /**
     * <p>
     * 清除待处理的消息，延迟发送开始记录的消息
     * </p>
     *
     * @param delay 延迟的毫秒数
     */
    private void scheduleStart(long delay) {
        // Before run has created the handler these calls do nothing, and run posts the first
        // message itself.
        if (handler == null) {
            return;
        }

        if (stopped.get()) {
            return;
        }

        // Removing both message kinds first keeps at most one message pending, so only one polling
        // chain runs.
        handler.removeMessages(0);
        handler.removeMessages(1);
        Message msg = handler.obtainMessage();
        msg.what = 0;
        handler.sendMessageDelayed(msg, delay);
    }


    /**
     * <p>
     * 清除待处理的消息，延迟发送检测前后台状态的消息
     * </p>
     *
     * @param delay 延迟的毫秒数
     */
    private void scheduleForegroundCheck(long delay) {
        if (handler == null) {
            return;
        }

        if (stopped.get()) {
            return;
        }

        handler.removeMessages(0);
        handler.removeMessages(1);
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessageDelayed(msg, delay);
    }


    /**
     * @return 当前的应用是否在前台运行。
     */
    private boolean isAppForeground() {
        try {
            // Above API 14 the activity count decides. At API 14 and below, the package of the top
            // running task is compared with this app's package.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                return activeActivityCount > 0;

            } else {
                ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
                // 判断是否为当前app栈顶的Activity
                String str = cn.getPackageName();
                if (str != null && str.equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        // Any exception, such as an empty task list, counts as background.
        return false;
    }
}
