/*
 * Keeps device and user identity, login and new-user flags, and a session id in static fields.
 * Events are logged and appended to a list capped at 100 entries in the same preferences file. The
 * client key, sdk version, provider, app data and environment setters take effect in init and in
 * every later event header, so they belong before init and before events. All public methods share
 * the class lock, so state changes and event writes are serialised.
 */
package com.ss.union.sdk.common.stats;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.SharedPrefsEditorCompat;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.common.AppInfoProvider;
import com.ss.union.sdk.common.info.AppEnvironment;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 事件与用户信息的存储：设备id、用户信息、登录状态及最近的事件都保存在"session_store"中。
 * 事件不上传，只写日志并保存最近的100条。init之前的数据只保存在内存中。
 */
public class SessionStore {
    private static final String TAG = "SessionStore";
    private static final String SP_NAME = "session_store";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_UID_TYPE = "uid_type";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_LOGIN_STATE = "login_state";
    private static final String KEY_NEW_USER = "new_user";
    private static final String KEY_EVENTS = "events";
    private static final int MAX_EVENTS = 100;
    /**
     * 暂停超过30秒后恢复时开始新的会话
     */
    private static final long SESSION_INTERVAL = 30 * 1000L;

    /**
     * These values are copied into every event header, and a null client key is sent as an empty
     * string.
     */
    private static String clientKey;
    private static int sdkVersion;
    private static AppInfoProvider sdk;
    private static BaseAppData appData;
    private static AppEnvironment environment;

    private static Context appContext;
    private static String deviceId;
    /**
     * Defaults used until init loads saved values. setUserInfo and the save methods change these
     * in memory even before init.
     */
    private static int uidType = 0;
    private static String openId = "";
    private static int loginState = 0;
    private static int newUser = 0;
    /**
     * Created on the first event or resume and replaced after a long pause. It is never written to
     * preferences.
     */
    private static String sessionId;
    /**
     * Time of the last onPause, or 0 if no pause has happened yet.
     */
    private static long pauseTime = 0L;

    private SessionStore() {
    }

    public static synchronized void setClientKey(String key) {
        clientKey = key;
    }

    public static synchronized void setSdkVersion(int version) {
        sdkVersion = version;
    }

    public static synchronized void setSdk(AppInfoProvider provider) {
        sdk = provider;
    }

    public static synchronized void setAppData(BaseAppData data) {
        appData = data;
    }

    public static synchronized void setEnvironment(AppEnvironment env) {
        environment = env;
    }

    /**
     * 保存应用context并读取已保存的数据，保证设备id不为空，然后触发一次检查
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        // Falls back to the given context when it has no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences sp = getPrefs();
        // Saved values win, and the in-memory values serve as defaults, so values set before init
        // survive only when nothing was saved.
        uidType = sp.getInt(KEY_UID_TYPE, uidType);
        openId = sp.getString(KEY_OPEN_ID, openId);
        loginState = sp.getInt(KEY_LOGIN_STATE, loginState);
        newUser = sp.getInt(KEY_NEW_USER, newUser);

        // Device id sources in order: the saved value, the provider's getDeviceId2, ANDROID_ID,
        // then a random UUID. deviceId is therefore never empty after init.
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (StringUtils.isEmpty(id) && sdk != null) {
            id = sdk.getDeviceId2();
        }
        if (StringUtils.isEmpty(id)) {
            try {
                id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
        }
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        deviceId = id;
        // Written back every time, so later launches reuse the same id even when it came from a
        // fallback.
        SharedPrefsEditorCompat.apply(sp.edit().putString(KEY_DEVICE_ID, deviceId));
        if (Logger.debug()) {
            Logger.d(TAG, "init device_id = " + deviceId);
        }

        // This runs only if setAppData was called first.
        if (appData != null) {
            appData.scheduleCheck();
        }
    }

    public static synchronized String getDeviceId() {
        // Returns an empty string before init.
        return deviceId != null ? deviceId : "";
    }

    public static synchronized void fillSsids(Map<String, String> ssids) {
        // Nothing is added before init sets the id.
        if (ssids != null && !StringUtils.isEmpty(deviceId)) {
            ssids.put("device_id", deviceId);
        }
    }

    /**
     * (0, "") 表示已登出
     */
    public static synchronized void setUserInfo(int type, String id) {
        uidType = type;
        openId = id != null ? id : "";
        // Before init there is no context, so only memory changes, and init keeps these values
        // only if none were saved.
        if (appContext != null) {
            SharedPrefsEditorCompat.apply(getPrefs().edit().putInt(KEY_UID_TYPE, uidType).putString(KEY_OPEN_ID, openId));
        }
    }

    public static synchronized void saveLoginState(Context context, int state) {
        loginState = state;
        // Persisted only after init; before that the state lives in memory alone.
        if (appContext != null) {
            SharedPrefsEditorCompat.apply(getPrefs().edit().putInt(KEY_LOGIN_STATE, loginState));
        }
    }

    public static synchronized void saveNewUserFlag(Context context, int flag) {
        newUser = flag;
        if (appContext != null) {
            SharedPrefsEditorCompat.apply(getPrefs().edit().putInt(KEY_NEW_USER, newUser));
        }
    }

    public static synchronized void onEvent(Context context, String channel, String category, String tag,
                                            long value, long extValue, boolean flag, JSONObject extJson) {
        // Any JSON failure while building drops the event before it is logged or saved.
        JSONObject event = new JSONObject();
        try {
            event.put("channel", channel);
            event.put("category", category);
            event.put("tag", tag);
            event.put("value", value);
            event.put("ext_value", extValue);
            event.put("flag", flag);
            if (extJson != null) {
                event.put("ext_json", extJson);
            }
            event.put("ts", System.currentTimeMillis());
            // Creates a session id if no resume has happened yet.
            event.put("session_id", ensureSessionId());
            event.put("header", buildHeader());
        } catch (Exception e) {
            Logger.w(TAG, "build event failed: " + e);
            return;
        }
        Logger.d(TAG, "onEvent " + event.toString());

        // The caller's context is preferred, with the one saved by init as fallback. Without
        // either, the event is only logged.
        Context ctx = context != null ? context : appContext;
        if (ctx == null) {
            return;
        }
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            JSONArray events;
            try {
                // A corrupt stored list is replaced by an empty one rather than blocking new
                // events.
                events = new JSONArray(sp.getString(KEY_EVENTS, "[]"));
            } catch (Exception e) {
                events = new JSONArray();
            }
            JSONArray kept = new JSONArray();
            // Keeps the newest entries so the list holds at most 100 after appending. Example: 100
            // stored gives start 1, keeping entries 1 to 99 plus the new one, while 5 stored gives
            // start 0.
            int start = Math.max(0, events.length() + 1 - MAX_EVENTS);
            for (int i = start; i < events.length(); i++) {
                kept.put(events.get(i));
            }
            kept.put(event);
            SharedPrefsEditorCompat.apply(sp.edit().putString(KEY_EVENTS, kept.toString()));
        } catch (Exception e) {
            Logger.w(TAG, "save event failed: " + e);
        }
    }

    public static synchronized void record(Context context, String category, String tag, JSONObject extra) {
        // Uses a fixed channel string, zero values and flag false.
        onEvent(context, "umeng", category, tag, 0, 0, false, extra);
    }

    public static synchronized void sendEvent(Context context, String category, String tag, int value) {
        onEvent(context, "umeng", category, tag, value, 0, false, null);
    }

    public static synchronized void onResume(Activity activity) {
        // Starts a new session when none exists or the app was paused for more than 30 seconds.
        // Example: resuming 45 s after a pause gives a new id, while after 20 s the id is kept.
        // pauseTime 0 means no pause has happened yet.
        if (sessionId == null || (pauseTime > 0 && System.currentTimeMillis() - pauseTime > SESSION_INTERVAL)) {
            sessionId = UUID.randomUUID().toString();
        }
        if (appData != null) {
            appData.onActivityResumed(activity);
            // Each resume also requests a check from the app data.
            appData.scheduleCheck();
        }
    }

    public static synchronized void onPause(Activity activity) {
        pauseTime = System.currentTimeMillis();
        if (appData != null) {
            appData.onActivityPaused(activity);
        }
    }

    private static String ensureSessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Captures identity and sdk fields at event time. env appears only when setEnvironment was
     * called.
     */
    private static JSONObject buildHeader() throws Exception {
        JSONObject header = new JSONObject();
        header.put("device_id", getDeviceId());
        header.put("client_key", clientKey != null ? clientKey : "");
        header.put("sdk_version", sdkVersion);
        header.put("uid_type", uidType);
        header.put("open_id", openId);
        header.put("login_state", loginState);
        header.put("new_user", newUser);
        if (environment != null) {
            header.put("env", environment.toJson());
        }
        return header;
    }

    private static SharedPreferences getPrefs() {
        // Callers reach this only after checking appContext, which init sets.
        return appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
