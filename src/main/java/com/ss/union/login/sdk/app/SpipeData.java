/*
 * Holds the signed-in account of a login SDK in one process-wide object whose fields mirror a
 * per-user SharedPreferences file, plus a shared file that lists every open id that has logged in.
 * Blocking network requests run on new threads and post Messages to a handler on the main looper.
 * handleMsg then updates fields, saves them and notifies listeners. onUserInfoRefreshed merges a
 * fetched UserInfo into the fields and saves only when something changed. init must run before
 * instance(), and loadData picks the user whose file later reads and writes use.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.SharedPrefsEditorCompat;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakContainer;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.ApiUrls;
import com.ss.union.login.sdk.model.LoginType;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.pay.PayManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WeakHandler.IHandler so that the handler built in the constructor delivers every
 * posted Message to handleMsg.
 */
public class SpipeData implements WeakHandler.IHandler {
    /**
     * Set once by init and never reset; instance() refuses to return it while it is null.
     */
    private static SpipeData mInstance;
    public static final String TAG = "snssdk";

    /**
     * Creates the singleton only on the first call; later calls keep the first instance and ignore
     * their context, and only log the instance and process id when debug logging is on.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new SpipeData(context);
        }

        if (Logger.debug()) {
            Logger.d("Process", " SpipeData = " + mInstance + " pid = " + android.os.Process.myPid());
        }
    }

    /**
     * Throws IllegalStateException until init has run, so every caller, including hasVerifyCardID,
     * depends on init having been called earlier in the process.
     */
    public static SpipeData instance() {
        if (mInstance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return mInstance;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // / 操作结果错误码
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 操作结果错误码
     */
    static final int OP_ERROR_NO_CONNECTION = 12;
    /**
     * 操作结果错误码
     */
    private static final int OP_ERROR_NETWORK_TIMEOUT = 14;
    /**
     * 操作结果错误码
     */
    private static final int OP_ERROR_NETWORK_ERROR = 15;
    /**
     * 操作结果错误码
     */
    static final int OP_ERROR_UNKNOWN = 18;
    /**
     * onVisitorLoginError reports this code with its own fixed message about empty returned data.
     */
    private static final int OP_ERROR_SERVER_ERROR = 16;
    /**
     * ssl校验错误
     */
    static final int OP_ERROR_SSL = 21;

    /**
     * 操作结果错误码
     * */
    static final int OP_ERROR_SESSION_EXPIRE = 105;

    static final int OP_ERROR_NAME_EXISTED = 106;

    /**
     * 操作结果错误码：切换帐号
     */
    static final int OP_ERROR_CONNECT_SWITCH = 111;

    /**
     * 用户状态检测失败
     */
    private static final int OP_USER_CHECK_FAIL = 114;

    private static final int OP_USER_CHECK_TOKEN_EXPIRE = 115;


    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // / 消息
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 消息
     */
    private static final int MSG_NOTIFY_ACCOUNT_REFRESH = 1000;
    /**
     * 消息
     */
    public static final int MSG_USER_INFO_OK = 1001;
    /**
     * 消息
     */
    static final int MSG_USER_INFO_ERROR = 1002;
    /**
     * Username update results: on OK, handleMsg copies a String payload into both the screen name
     * and the user name; on ERROR, it passes that payload on as the error text.
     */
    static final int MSG_USERNAME_OK = 1007;
    static final int MSG_USERNAME_ERROR = 1008;

    /**
     * 游客登录后绑定账号的状态检测
     */
    private static final int MSG_VISITOR_BIND_SUCCESS = 1011;
    /**
     * 游客登录后绑定账号的状态检测失败
     */
    private static final int MSG_VISITOR_BIND_ERROR = 1012;
    /**
     * 当前app的客服电话号码
     */
    private static final int MSG_QUERY_CUSTOMER_TEL_ERROR = 1014;
    /**
     * Paired with the error code above; on success, handleMsg stores the String payload as the
     * customer phone number.
     */
    private static final int MSG_QUERY_CUSTOMER_TEL_SUCCESS = 1013;
    /**
     * 当前app的game——id
     */
    private static final int MSG_QUERY_GAME_ID_SUCCESS = 1015;
    /**
     * Failure result of queryGameId; handleMsg clears the stored game id when it receives it.
     */
    private static final int MSG_QUERY_GAME_ID_ERROR = 1016;

    /**
     * Public so that AccountListener implementations can match the what value passed to
     * onAccountEvent after a logout.
     */
    public static final int MSG_LOGOUT_OK = 1017;
    public static final int MSG_LOGOUT_ERROR = 1018;


    static final int MSG_DESC_OK = 1021;
    static final int MSG_DESC_ERROR = 1022;

    static final int MSG_AVATAR_OK = 1023;
    static final int MSG_AVATAR_ERROR = 1024;

    static final int MSG_MODIFY_GENDER_OK = 1036;
    static final int MSG_MODIFY_GENDER_ERROR = 1037;

    // 身份证检测的消息
    public static final int MSG_USER_CHECK_OK = 1053;
    /**
     * onUserCheckError passes this as the what value, so listeners see check failures under this
     * code.
     */
    public static final int MSG_USER_CHECK_ERROR = 1054;
    /**
     * hasVerifyCardID posts this with the response's data JSONObject as msg.obj.
     */
    private static final int MSG_USER_CARID_VERIFY_OK = 1055;
    private static final int MSG_USER_CARID_VERIFY_ERROR = 1056;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // / URL：API地址
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * URL：API地址
     */
    static final String SSO_CALLBACK_URL = api("/2/auth/sso_callback/v2/");
    /**
     * URL：API地址
     */
    static final String USER_INFO_URL = api("/2/user/info/");

    /**
     * URL：API地址
     */
    static final String USER_UPDATE_URL = api("/2/user/update/v2/");
    /**
     * URL：API地址
     */
    static final String MODIFY_GENDER_URL = getModifyGenderUrl();

    /**
     * Built by api() on the same host as the other API constants above.
     */
    static final String ACCOUNT_UPLOAD_AVATAR = api("/2/user/upload_photo/");
    /**
     * onUserInfoRefreshed never switches a platform with this name to auto-login and bindable.
     */
    private static final String PLAT_NAME_QZONE = "qzone_sns";
    public static final String PLAT_NAME_MOBILE = "mobile";

    /**
     * Returns a fixed absolute URL on a different host from the one api() prefixes.
     */
    private static String getModifyGenderUrl() {
            return "https://ib.snssdk.com/2/essay/zone/modify_gender/";
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static String api(String path) {
            // Adds no separator, so every path passed in must start with a slash; for example,
            // api("/2/user/info/") yields the host followed by /2/user/info/.
            return "https://isub.snssdk.com" + path;
    }

    /**
     * Prefix of both preference file names below, which gives com.ss.spipe_setting and
     * com.ss.spipe_user.
     */
    private static final String PKG_NAME = "com.ss.spipe";

    /**
     * SharedPreferences name
     */
    public static final String SETTING_SP = PKG_NAME + "_setting";

    /**
     * Shared users file, always opened without an open id prefix; it holds the last logged-in open
     * id and the set of all logged-in open ids.
     */
    private static final String USERS_SP = PKG_NAME + "_user";

    // SharedPreferences key
    private static final String KEY_LAST_LOGIN_UID = "last_uid";
    /**
     * String set of every open id added by saveHasLoginUser, or replaced as a whole by
     * refreshUserIDs.
     */
    private static final String KEY_LOGIN_UID_SET = "login_users";
    /**
     * Comma-separated names of platforms that have autoLogin set; saveData writes it and loadData
     * reads it.
     */
    private static final String KEY_SELECTED_PLATFORMS = "platforms";
    /**
     * Comma-separated names of platforms marked bindable, in the same format.
     */
    private static final String KEY_PUBLISH_SELECTED_PLATFORMS = "publish_selected_platforms";
    /**
     * Comma-separated names of platforms marked hidden.
     */
    private static final String KEY_SHOWED_PLATFORMS = "showed_platforms";
    /**
     * JSON object mapping each platform name to its positive expireTime.
     */
    private static final String KEY_EXPIRE_PLATFORMS = "expire_platforms";
    /**
     * Session cookie value; loadData moves it into the WebView cookie store and deletes it, and
     * saveData always removes it.
     */
    private static final String KEY_SESSION = "session";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_USER_ID = "user_id";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_UID_TYPE = "uid_type";
    private static final String KEY_EXPIRED_IN = "expired_in";
    private static final String KEY_USER_NAME = "user_name";
    public static final String KEY_MOBILE = "mobile";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_USER_DESCRIPTION = "user_description";
    private static final String KEY_USER_SCORE = "user_score";
    private static final String KEY_USER_VERIFIED = "user_verified";
    // 是否需要做身份验证
    private static final String KEY_USER_NEED_VERIFY = "need_verify";
    /**
     * 用户支付方式
     */
    private static final String KEY_USER_PAY_TYPE = "user_pay_type";

    /**
     * Sent to the logout endpoint as the login_id parameter when it is non-empty.
     */
    private static final String KEY_TOKEN_LOGIN_ID = "login_id";

    private static final String KEY_PGC_MEDIAID = "pgc_mediaid";
    private static final String KEY_PGC_NAME = "pgc_name";
    private static final String KEY_PGC_AVATAR_URL = "pgc_avatar_url";

    // 身份证验证是否完成
    private static final String KEY_USER_CHECKED = "user_checked";

    // app端用户的唯一标识符
    private static final String KEY_APP_USER_KEY = "user_key";
    private static final String KEY_UPLOAD_AUTHORIZATION = "upload_authorization";
    /**
     * Written only by saveGameId; saveData does not touch this key.
     */
    private static final String KEY_GAME_ID = "game_id";
    /**
     * Stored open id; loadData overwrites the open id it was given with this value once the file
     * has been chosen.
     */
    private static final String KEY_OPEN_ID = "open_id";


    /**
     * Application context taken in the constructor, so the singleton never holds an Activity; it
     * is never reassigned.
     */
    private final Context mContext;
    /**
     * Platforms that loadData and saveData walk for the comma lists and expire times; the
     * constructor creates it empty.
     */
    private final LoginType[] mPlatforms;
    /**
     * Platforms whose needAgreement and login flags onUserInfoRefreshed updates from the server
     * profile; the constructor fills it with LoginType.MOBILE only.
     */
    private final LoginType[] mAllPlatforms;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean mIsLogin = false;
    private String mUserName = "";
    private String mMobile = "";
    private int mGender;
    private String mScreenName = "";
    private String mAvatarUrl;
    /**
     * Loaded from KEY_USER_VERIFIED by loadData and written back by saveData.
     */
    private volatile boolean mUserVerified;
    /**
     * Loaded by loadData; saveUserNeedVerifyCardID writes the preference but not this field.
     */
    private volatile boolean mNeedVerify;
    private String mUserDescription = "";
    private int mUserScore = 0;
    /**
     * Cached pay way; saveUserPayWay updates it, and saveData writes it back to the file.
     */
    private int mPayWay = 1;

    /**
     * Sentinel user id meaning no logged-in user; loadData falls back to it and
     * onUserInfoRefreshed restores it on sign-out.
     */
    public static final long DEFAULT_USER_ID = -1;
    private long mPgcMediaId = 0;
    private String mPgcAvatarUrl = "";
    private String mPgcName = "";
    /**
     * Set only on the main thread, by MSG_QUERY_CUSTOMER_TEL_SUCCESS; it stays empty until
     * queryCustomerTel succeeds.
     */
    private String customer_tel = "";

    private long mUserId = DEFAULT_USER_ID;
    private String mAccessToken = "";

    private String login_id = "";

    /**
     * -1 before anything is loaded; loadData and the resets use 0, and 14 marks a visitor login.
     */
    private int mUidType = -1;
    /**
     * Absolute expiry time in epoch milliseconds, since isExpired and getExpiresIn compare it with
     * System.currentTimeMillis().
     */
    private long mExpiredIn = 0;

    /**
     * Iterated by notifyAccountListeners; add and remove are synchronized on this instance.
     */
    private WeakContainer<AccountListener> mListeners = new WeakContainer<AccountListener>();
    private WeakContainer<UserUpdateListener> mUpdateListeners = new WeakContainer<UserUpdateListener>();
    /**
     * Receives visitor login failures through onVisitorLoginError, which does nothing while this
     * is null.
     */
    private VisitorLoginListener mVisitorLoginListener;
    private VisitorBindListener mVisitorHasBindListener;
    /**
     * Bound to the main looper, so every Message posted by the worker threads is handled in
     * handleMsg on the main thread.
     */
    protected final WeakHandler mHandler;

    private String mAppUserKey = "";
    private String mUploadAuthorization = "";

    /**
     * Loaded from KEY_GAME_ID; cleared and saved when queryGameId fails.
     */
    private String mGameId = "";

    /**
     * Open id of the current user; most preference reads and writes build the file name from it,
     * so changing it switches which user's file they touch.
     */
    private String mOpenId = "";

    /**
     * Private so the only instance comes from init; it fixes the two platform arrays and ties the
     * handler to the main looper.
     */
    private SpipeData(Context context) {
        mHandler = new WeakHandler(Looper.getMainLooper(), this);
        mContext = context.getApplicationContext();
        mAllPlatforms = new LoginType[]{LoginType.MOBILE};
        mPlatforms = new LoginType[0];
    }

    /**
     * 游客登录完毕后捆绑账号的监听。
     *
     * @param bindListener 线程回调，Activity要及时remove这个回调
     */
    public void setOnVisitorHasBindListener(VisitorBindListener bindListener) {
        // Replaces any earlier listener, since only one is held; handleMsg calls it on the main
        // thread.
        mVisitorHasBindListener = bindListener;
    }

    /**
     * 在登陆、退出、用户信息请求之类事件发生的时候做出回调。
     * <p/>
     * 线程回调，Activity要及时remove这个回调
     */
    public synchronized void addAccountListener(AccountListener listener) {
        // Synchronized with removeAccountListener, so registrations from different threads are
        // serialized.
        mListeners.add(listener);
    }

    public synchronized void removeAccountListener(AccountListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 异步
     * 获取游客帐号是否已经绑定过
     */
    public void visitorHasBind() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // One Message carries the outcome. On failure arg1 is 10 for an empty response, 11
                // for missing data, the server error_code when it is non-zero, 14 when has_bound
                // is absent, 12 for a JSON parse failure and 13 for any other exception. On
                // success arg1 holds has_bound.
                Message msg = new Message();
                try {
                    String url = new UrlBuilder(ApiUrls.visitorBindStatusUrl).toString();
                    // Blocking GET with 204800 as its first argument, which is why the whole
                    // request runs on a new thread.
                    String ret = NetworkUtils.executeGet(204800, url);
                    // The early returns send before they return, because they skip the send at the
                    // end of run.
                    if (TextUtils.isEmpty(ret)) {
                        msg.what = MSG_VISITOR_BIND_ERROR;
                        msg.arg1 = 10;
                        mHandler.sendMessage(msg);
                        return;
                    }

                    // A body that parses but has no data object counts as failure 11.
                    JSONObject data = new JSONObject(ret).optJSONObject("data");
                    if (null == data) {
                        msg.what = MSG_VISITOR_BIND_ERROR;
                        msg.arg1 = 11;
                        mHandler.sendMessage(msg);
                        return;
                    } else {
                        // error_code defaults to 0, so a data object without it is treated as
                        // success and goes on to the has_bound check.
                        int errorCode = data.optInt("error_code", 0);
                        if (errorCode != 0) {
                            msg.what = MSG_VISITOR_BIND_ERROR;
                            msg.arg1 = errorCode;
                        } else {
                            // -1 marks a missing value. handleMsg reports bound only when
                            // has_bound equals 1, so 0 or any other value means not bound.
                            int hasBound = data.optInt("has_bound", -1);
                            if (-1 == hasBound) {
                                msg.what = MSG_VISITOR_BIND_ERROR;
                                msg.arg1 = 14;
                            } else {
                                msg.what = MSG_VISITOR_BIND_SUCCESS;
                                msg.arg1 = hasBound;
                            }

                        }

                    }
                } catch (JSONException e) {
                    msg.what = MSG_VISITOR_BIND_ERROR;
                    msg.arg1 = 12;
                } catch (Exception e) {
                    msg.what = MSG_VISITOR_BIND_ERROR;
                    msg.arg1 = 13;
                }
                // Reached after both catches and after the branches that do not return, so each
                // run sends one Message.
                mHandler.sendMessage(msg);
            }
        };
        // Starts a new Thread on every call; concurrent calls are not merged, and each posts its
        // own result.
        new Thread(task).start();
    }

    /**
     * 会带来一次网络请求
     */
    public void logout() {
        // doLogout blocks on the network, so it runs on its own thread, and its result comes back
        // through the handler.
        new Thread() {
            @Override
            public void run() {
                doLogout();

            }
        }.start();
    }

    /**
     * 注销账号,只是清空spipe缓存的帐号信息(如果有的话)
     * 子线程中
     */
    private void doLogout() {
        // Stays OP_ERROR_UNKNOWN (18) when the response is empty or its message is not success;
        // only a thrown exception replaces it, through AppUtil.toErrorCode.
        int errcode = OP_ERROR_UNKNOWN;
        try {
            String url = new UrlBuilder(ApiUrls.logoutUrl).toString();
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // The parameter is left out when login_id is empty, so the POST then carries no
            // parameters.
            if (!TextUtils.isEmpty(login_id)) {
                params.add(new BasicNameValuePair("login_id", login_id));
            }
            String ret = NetworkUtils.executePost(1024, url, params);
            if (!StringUtils.isEmpty(ret)) {
                JSONObject obj = new JSONObject(ret);
                // getString throws JSONException when message is missing; the catch then turns
                // that into an error code.
                if ("success".equals(obj.getString("message"))) {
                    // Only the success path returns early; every other path falls through to
                    // MSG_LOGOUT_ERROR, which onLogoutError maps to a string resource on the main
                    // thread.
                    mHandler.sendEmptyMessage(MSG_LOGOUT_OK);
                    return;
                }
            }
        } catch (Throwable t) {
            errcode = AppUtil.toErrorCode(mContext, t);
        }
        Message msg = mHandler.obtainMessage(MSG_LOGOUT_ERROR);
        msg.arg1 = errcode;
        mHandler.sendMessage(msg);
    }

    public void queryCustomerTel() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    String data = getCustomerTel();
                    if (TextUtils.isEmpty(data)) {
                        msg.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                        return;
                    }

                    JSONObject obj = new JSONObject(data);
                    // A phone number is posted only when message is success and data carries a
                    // non-empty service_tel; when data is absent, optString on null throws and the
                    // catch sets the error code.
                    if ("success".equals(obj.optString("message"))) {
                        JSONObject dataJson = obj.optJSONObject("data");
                        String serviceTel = dataJson.optString("service_tel");
                        if (!TextUtils.isEmpty(serviceTel)) {
                            msg.what = MSG_QUERY_CUSTOMER_TEL_SUCCESS;
                            msg.obj = serviceTel;
                        }
                    }

                } catch (JSONException e) {
                    msg.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                } catch (Exception e) {
                    msg.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                }
                mHandler.sendMessage(msg);
            }
        };
        new Thread(task).start();
    }

    public void queryGameId() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    String data = getGameIdByNet();
                    if (TextUtils.isEmpty(data)) {
                        msg.what = MSG_QUERY_GAME_ID_ERROR;
                        mHandler.sendMessage(msg);
                        return;
                    }

                    JSONObject obj = new JSONObject(data);
                    // On success the data JSONObject itself goes to the main thread, and handleMsg
                    // reads game_id from it there.
                    if (TextUtils.equals("success", obj.optString("message", ""))) {
                        msg.obj = obj.optJSONObject("data");
                        msg.what = MSG_QUERY_GAME_ID_SUCCESS;
                        mHandler.sendMessage(msg);
                        return;
                    } else {
                        msg.what = MSG_QUERY_GAME_ID_ERROR;
                        mHandler.sendMessage(msg);
                        return;
                    }

                } catch (JSONException e) {
                    // Exceptions skip the explicit sends above, so the send after the catches is
                    // the only one on those paths.
                    msg.what = MSG_QUERY_GAME_ID_ERROR;
                } catch (Exception e) {
                    msg.what = MSG_QUERY_GAME_ID_ERROR;
                }
                mHandler.sendMessage(msg);
            }
        };
        new Thread(task).start();
    }

    /**
     * 当session已经过期时，调用此函数来清除所有登陆和绑定过的平台登陆信息
     */
    public void invalidateSession() {
        // Does nothing when no one is logged in, so a file is cleared only for an active session.
        if (mIsLogin) {
            mIsLogin = false;
            mAccessToken = "";
            mUidType = 0;
            // The file must be fetched before mOpenId is cleared, because its name is built from
            // the open id; fetching it afterwards would open the shared unprefixed settings file
            // instead.
            SharedPreferences sharedPreferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            mOpenId = "";
            // Tells SessionStore that the current user now has uid type 0 and an empty open id.
            SessionStore.setUserInfo(mUidType, mOpenId);
            // Removes every key in that user's file, including is_login and the token,
            // asynchronously through apply.
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * Clears another user's file by open id without touching the in-memory session; an empty open
     * id selects the unprefixed settings file.
     */
    public void invalidateSession(String openId) {
        SharedPreferences sharedPreferences = getSharedPreferences(mContext, openId, SETTING_SP);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Runs on the main looper, so the field updates and listener callbacks made here all happen on
     * the main thread.
     */
    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_NOTIFY_ACCOUNT_REFRESH:
                // A positive arg1 is reported to listeners as a failure carrying that value; zero
                // or a negative value counts as success with arg 0.
                if (msg.arg1 > 0) {
                    notifyAccountListeners(MSG_NOTIFY_ACCOUNT_REFRESH, false, msg.arg1, null);
                } else {
                    notifyAccountListeners(MSG_NOTIFY_ACCOUNT_REFRESH, true, 0, null);
                }
                break;
            case MSG_USER_INFO_ERROR:
                handleUserInfoError(msg);
                break;
            case MSG_USERNAME_OK: {
                // A non-String payload still tells the update listeners of success, but leaves
                // both names unchanged.
                if (msg.obj instanceof String) {
                    mScreenName = (String) msg.obj;
                    mUserName = (String) msg.obj;
                }
                notifyUserUpdateListeners(true, 0, null);
                break;
            }
            case MSG_USERNAME_ERROR: {
                String errorMsg = null;
                if (msg.obj instanceof String) {
                    errorMsg = (String) msg.obj;
                }
                notifyUserUpdateListeners(false, msg.arg1, errorMsg
                );
                break;
            }

            case MSG_VISITOR_BIND_SUCCESS: {
                if (null != mVisitorHasBindListener) {
                    // arg1 carries has_bound, and only 1 is reported as bound.
                    mVisitorHasBindListener.onVisitorHasBind((msg.arg1 == 1));
                }
                break;
            }
            case MSG_VISITOR_BIND_ERROR: {
                if (null != mVisitorHasBindListener) {
                    mVisitorHasBindListener.onVisitorHasBindError(msg.arg1);
                }
                break;
            }
            case MSG_QUERY_CUSTOMER_TEL_SUCCESS: {
                // 拿到返回的客服电话
                customer_tel = (String) msg.obj;
                break;
            }
            case MSG_QUERY_GAME_ID_SUCCESS:
                if (msg.obj instanceof JSONObject) {
                    JSONObject data = (JSONObject) msg.obj;
                    try {
                        String gameId = data.optString("game_id", "");
                        if (!TextUtils.isEmpty(gameId)) {
                            mScreenName = gameId;
                            saveScreenName();
                        } else {
                            mScreenName = "";
                            saveScreenName();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mScreenName = "";
                        saveScreenName();
                    }

                } else {
                    mScreenName = "";
                    saveScreenName();
                }
                break;
            // A failure clears the game id both in memory and in the current user's file.
            case MSG_QUERY_GAME_ID_ERROR:
                mGameId = "";
                saveGameId(mGameId);
                break;
            case MSG_LOGOUT_OK:
                // The session is cleared first, so listeners notified on the next line already see
                // isLogin() as false.
                invalidateSession();
                notifyAccountListeners(MSG_LOGOUT_OK, true, 0, null);
                break;
            case MSG_LOGOUT_ERROR:
                onLogoutError(msg.arg1);
                break;

            case MSG_USER_CARID_VERIFY_OK:
                JSONObject data = (JSONObject) msg.obj;
                int isVerify = data.optInt("has_verified", 0);
                // need_verify defaults to 1, so a payload without that key stores the user as
                // needing verification.
                int isNeed = data.optInt("need_verify", 1);
                saveUserVerifyCardID(isVerify == 0);
                saveUserNeedVerifyCardID(isNeed == 1);
                break;

            default:
                break;
        }
    }

    /**
     * Reports a failed visitor login with no UserInfo. Timeout and server error each get their own
     * fixed message; any other code is passed through with a generic server-error message.
     */
    private void onVisitorLoginError(int errorCode) {
        if (mVisitorLoginListener == null) {
            return;
        }

        switch (errorCode) {
            case OP_ERROR_NETWORK_TIMEOUT:
                mVisitorLoginListener.onVisitorLogin(false, null, OP_ERROR_NETWORK_TIMEOUT, "网络连接超时");
                break;
            case OP_ERROR_SERVER_ERROR:
                mVisitorLoginListener.onVisitorLogin(false, null, OP_ERROR_SERVER_ERROR, "返回数据为空");
                break;
            default:
                mVisitorLoginListener.onVisitorLogin(false, null, errorCode, "服务器内部错误");
                break;
        }

    }

    /**
     * Maps a check failure to a string resource id, and codes 114 and 10008 also end the local
     * session before listeners hear of it. The raw code travels as the error_code extra, so
     * listeners can tell apart codes that share the unknown-failure string.
     */
    private void onUserCheckError(int errorCode) {
        int resId;
        switch (errorCode) {
            case OP_ERROR_NO_CONNECTION:
                resId = ResourcesId.inst().getId("string", "ss_user_check_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_ERROR:
                resId = ResourcesId.inst().getId("string", "ss_user_check_fail_network_error");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                resId = ResourcesId.inst().getId("string", "ss_user_check_fail_network_timeout");
                break;

            case OP_USER_CHECK_FAIL:
                invalidateSession();// 清除本地session，退出登录
                resId = ResourcesId.inst().getId("string", "ss_user_check_success");
                break;
            case 10008:
                invalidateSession();// 清除本地session，退出登录
                resId = ResourcesId.inst().getId("string", "ss_user_check_token_expire");
                break;
            case OP_ERROR_UNKNOWN:
                resId = ResourcesId.inst().getId("string", "ss_user_check_fail_unknown");
                break;
            default:
                resId = ResourcesId.inst().getId("string", "ss_user_check_fail_unknown");
                break;
        }
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("error_code", String.valueOf(errorCode));// 可以确定是哪个参数的错误类型
        notifyAccountListeners(MSG_USER_CHECK_ERROR, false, resId, extras);
    }


    /**
     * Only no-connection (12), network error (15) and timeout (14) have their own strings; any
     * other code, including 18 from doLogout, uses the unknown-failure string.
     */
    private void onLogoutError(int errorCode) {
        int resId;
        switch (errorCode) {
            case OP_ERROR_NO_CONNECTION:
                resId = ResourcesId.inst().getId("string", "ss_logout_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_ERROR:
                resId = ResourcesId.inst().getId("string", "ss_logout_fail_network_error");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                resId = ResourcesId.inst().getId("string", "ss_logout_fail_network_timeout");
                break;
            default:
                resId = ResourcesId.inst().getId("string", "ss_logout_fail_unknown");
                break;
        }
        notifyAccountListeners(MSG_LOGOUT_ERROR, false, resId, null);
    }

    /**
     * Merges the UserInfo in msg.obj into the fields and sets changed whenever a value differs, so
     * saveData runs only when there is something new to store. A non-UserInfo payload or the
     * signed-out case leaves success false with the unknown-failure string. A signed-in payload
     * reports success with msg.arg1. When notify is true, listeners receive msg.what, so the
     * caller chooses the event code.
     */
    public void onUserInfoRefreshed(Message msg, boolean notify) {
        boolean success = false;
        boolean changed = false;

        int arg = ResourcesId.inst().getId("string", "ss_states_fail_unknown");

        if (msg.obj instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) msg.obj;
            UserInfo.UserProfile profile = userInfo.profile;
            long uid = userInfo.userId;
            String token = userInfo.accessToken;
            // Uid type 12 with an empty token is treated as signed out. Fields are reset only when
            // a session was active, so repeating this call saves nothing.
            if (userInfo.uidType == 12 && TextUtils.isEmpty(token)) {
                if (mIsLogin) {
                    changed = true;
                    mIsLogin = false;
                    mUserId = DEFAULT_USER_ID;
                    mAccessToken = "";
                    mUidType = 0;
                    mUserName = "";
                    mGender = 0;
                    mScreenName = "";
                    mAvatarUrl = "";
                    mUserDescription = "";
                    mUserScore = 0;
                    mOpenId = "";
                }
            } else {
                // Records the state before this merge, because mIsLogin is set to true just below
                // and the platform loop needs to know whether this is a new login.
                boolean isLogin = mIsLogin;

                if (!mIsLogin) {
                    mIsLogin = true;
                    changed = true;
                    try {
                        // Flushes WebView cookies on the change to logged in; failures are
                        // ignored, such as CookieSyncManager not having been created yet.
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception ignored) {
                    }
                }

                if (mUserId != uid) {
                    mUserId = uid;
                    changed = true;
                }

                if (!mAccessToken.equals(userInfo.accessToken)) {
                    mAccessToken = userInfo.accessToken;
                    // A changed token is pushed to PayManager, so payment calls use the same token
                    // as the account.
                    PayManager.getInstance().setAccessToken(mAccessToken);
                    changed = true;
                }

                // 本地sp的uidtype为0，但是sdk可能从服务器获取
                if (mUidType != userInfo.uidType) {
                    mUidType = userInfo.uidType;
                    // 游客登录
                    if (mUidType == 14) {
                        mMobile = "游客账号";
                    }
                    changed = true;
                }

                if (!login_id.equals(userInfo.loginId)) {
                    login_id = userInfo.loginId;
                    changed = true;
                }

                if (!mOpenId.equals(userInfo.openId)) {
                    mOpenId = userInfo.openId;
                    // SessionStore receives the uid type set just above together with the new open
                    // id, so the uid type check must stay ahead of this one.
                    SessionStore.setUserInfo(mUidType, mOpenId);
                    changed = true;
                }

                if (mExpiredIn != userInfo.expiredIn) {
                    mExpiredIn = userInfo.expiredIn;
                    changed = true;
                }

                if (null != profile) {
                    if (!StringUtils.equal(mUserName, profile.userName)) {
                        mUserName = profile.userName;
                        changed = true;
                    }

                    if (!StringUtils.equal(mMobile, profile.mobile)) {
                        mMobile = profile.mobile;
                        changed = true;
                    }

                    if (!StringUtils.equal(mScreenName, profile.screenName)) {
                        mScreenName = profile.screenName;
                        changed = true;
                    }

                    if (mGender != profile.gender) {
                        mGender = profile.gender;
                        changed = true;
                    }

                    if (!StringUtils.equal(mUserDescription, profile.userDescription)) {
                        mUserDescription = profile.userDescription;
                        changed = true;
                    }

                    if (!StringUtils.equal(mAvatarUrl, profile.avatarUrl)) {
                        mAvatarUrl = profile.avatarUrl;
                        changed = true;
                    }

                    if (!StringUtils.equal(mPgcAvatarUrl, profile.pgcAvatarUrl)) {
                        mPgcAvatarUrl = profile.pgcAvatarUrl;
                        changed = true;
                    }

                    if (!StringUtils.equal(mPgcName, profile.pgcName)) {
                        mPgcName = profile.pgcName;
                        changed = true;
                    }

                    if (mPgcMediaId != profile.pgcMediaId) {
                        mPgcMediaId = profile.pgcMediaId;
                        changed = true;
                    }


                    // needAgreement ends true only for platforms the profile lists by name. On a
                    // new login, autoLogin and bindable are first cleared and then set for listed
                    // platforms other than the excluded name; on an existing login they are kept.
                    for (LoginType type : mAllPlatforms) {
                        type.needAgreement = false;
                        // 登录前，如果在loadData中设置过，被清空会导致布尔值变化
                        if (!isLogin) {
                            if (type.autoLogin || type.bindable) {
                                changed = true;
                            }
                            type.autoLogin = false;
                            type.bindable = false;
                        }

                        // profile.loginTypes must be non-null, because get is called on it for
                        // every platform.
                        LoginType lt = profile.loginTypes.get(type.name);
                        if (null != lt) {
                            type.needAgreement = true;

                            type.startTime = lt.startTime;
                            type.endTime = lt.endTime;
                            type.hint = lt.hint;
                            type.errorMessage = lt.errorMessage;
                            type.lastAccount = lt.lastAccount;

                            if (!isLogin) {
                                if (!type.autoLogin || !type.bindable) {
                                    changed = true;
                                }

                                if (!PLAT_NAME_QZONE.equals(type.name)) {
                                    type.autoLogin = true;
                                    type.bindable = true;
                                }
                            }

                            // -1 keeps this platform out of the expire JSON, which saveData fills
                            // only from positive times.
                            type.expireTime = -1;
                        }
                    }
                }

                // On success the caller's arg1 reaches listeners in place of the failure string.
                arg = msg.arg1;

                success = true;
                mIsLogin = true;

            }

        }

        // Saves only when a field differs, so repeated refreshes with the same data cause no
        // write.
        if (changed) {
            saveData(mContext);
        }

        if (notify) {
            notifyAccountListeners(msg.what, success, arg, null);
        }
    }

    /**
     * Skips null entries; each listener receives the same four values in iteration order.
     */
    private void notifyAccountListeners(int what, boolean success, int arg, Map<String, String> params) {
        for (AccountListener listener : mListeners) {
            if (null != listener) {
                listener.onAccountEvent(what, success, arg, params);
            }
        }
    }

    private void notifyUserUpdateListeners(boolean success, int arg, String errorMessage) {
        for (UserUpdateListener listener : mUpdateListeners) {
            if (null != listener) {
                listener.onUserUpdate(success, arg, errorMessage);
            }
        }
    }

    /**
     * arg1 is a network or session code, and 105 also ends the session before listeners are told.
     * Codes without a case keep the unknown-failure string, so listeners receive a resource id,
     * never the raw code.
     */
    private void handleUserInfoError(Message msg) {
        int arg = msg.arg1;
        int resId = ResourcesId.inst().getId("string", "ss_states_fail_unknown");
        switch (arg) {
            case OP_ERROR_NO_CONNECTION:
                resId = ResourcesId.inst().getId("string", "ss_states_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_ERROR:
                resId = ResourcesId.inst().getId("string", "ss_states_fail_network_error");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                resId = ResourcesId.inst().getId("string", "ss_states_fail_network_timeout");
                break;
            case OP_ERROR_SESSION_EXPIRE:
                resId = ResourcesId.inst().getId("string", "ss_states_fail_session_expire");
                invalidateSession();
                break;
            case OP_ERROR_CONNECT_SWITCH:
                resId = ResourcesId.inst().getId("string", "ss_states_fail_bind_account");
                break;
            case OP_ERROR_UNKNOWN:
                resId = ResourcesId.inst().getId("string", "ss_states_fail_unknown");
                break;
            default:
                break;
        }
        notifyAccountListeners(msg.what, false, resId, null);
    }


    public boolean isLogin() {
        return mIsLogin;
    }

    public int getUidType() {
        return mUidType;
    }

    public boolean isVisitorLogin() {
        // 14 is the uid type for visitor logins, the same value onUserInfoRefreshed checks.
        return 14 == mUidType;
    }

    public boolean isExpired() {
        // With the default 0, such as when nothing has been loaded, this is always true.
        return mExpiredIn < System.currentTimeMillis();
    }

    /** Seconds left of the logged-in user's token, 0 once it has expired. */
    public long getExpiresIn() {
        // For example, with mExpiredIn = now + 90,500 ms this returns 90, because integer division
        // drops the 500 ms; for a past expiry, max turns the negative quotient into 0.
        return Math.max(0, (mExpiredIn - System.currentTimeMillis()) / 1000);
    }

    public String getUserName() {
        return mUserName;
    }

    public String getMobile() {
        return mMobile;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getAccessToken() {
        // Guards against a null token, which onUserInfoRefreshed stores when UserInfo carries a
        // null accessToken.
        return null == mAccessToken ? "" : mAccessToken;
    }

    public String getAppUserKey() {
        return mAppUserKey;
    }

    public String getLogin_id() {
        return login_id;
    }

    public String getUploadAuthorization() {
        return mUploadAuthorization;
    }

    public String getGameId() {
        return mGameId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    /**
     * 加载本地登录用户信息
     */
    public void loadData(Context context, String userId) {

        Log.e(TAG, "loadData: " + userId);
        // Set before the file lookup because getSharedPreferences builds the per-user file name
        // from it; an empty id returns at once and leaves every other field as it was.
        mOpenId = userId;
        if (TextUtils.isEmpty(mOpenId)) { return; }
        SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
        mIsLogin = sp.getBoolean(KEY_IS_LOGIN, false);
        mAccessToken = sp.getString(KEY_ACCESS_TOKEN, "");
        mUidType = sp.getInt(KEY_UID_TYPE, 0);
        mExpiredIn = sp.getLong(KEY_EXPIRED_IN, 0);
        mUserId = sp.getLong(KEY_USER_ID, DEFAULT_USER_ID);
        mUserName = sp.getString(KEY_USER_NAME, "");
        mMobile = sp.getString(KEY_MOBILE, "");
        mGender = sp.getInt(KEY_USER_GENDER, 0);
        mScreenName = sp.getString(KEY_SCREEN_NAME, "");
        mUserVerified = sp.getBoolean(KEY_USER_VERIFIED, false);
        mNeedVerify = sp.getBoolean(KEY_USER_NEED_VERIFY, false);
        mAvatarUrl = sp.getString(KEY_AVATAR_URL, "");
        mUserDescription = sp.getString(KEY_USER_DESCRIPTION, "");
        mUserScore = sp.getInt(KEY_USER_SCORE, 0);
        login_id = sp.getString(KEY_TOKEN_LOGIN_ID, "");
        // Falls back to 2 here, while the field starts at 1 and getUserPayWay falls back to 1.
        mPayWay = sp.getInt(KEY_USER_PAY_TYPE, 2);
        mAppUserKey = sp.getString(KEY_APP_USER_KEY, "");
        mUploadAuthorization = sp.getString(KEY_UPLOAD_AUTHORIZATION, "");
        mGameId = sp.getString(KEY_GAME_ID, "");
        // Replaces the id passed in with the stored one; a file without open_id leaves it empty,
        // and SessionStore is then not updated at the end.
        mOpenId = sp.getString(KEY_OPEN_ID, "");

        // The platform lists are parsed in their own try block, so a malformed expire JSON only
        // skips the platform flags and keeps the fields already loaded.
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            String records = sp.getString(KEY_SELECTED_PLATFORMS, null);
            String recordsEx = sp.getString(KEY_PUBLISH_SELECTED_PLATFORMS, null);
            String timeSegment = sp.getString(KEY_EXPIRE_PLATFORMS, null);

            JSONObject jsonObj;
            // A missing expire record becomes an empty object, so isNull below returns true for
            // every platform.
            if (StringUtils.isEmpty(timeSegment)) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = new JSONObject(timeSegment);
            }

            if (!StringUtils.isEmpty(records)) {
                // For example, "mobile,email" marks both names. loadData only sets flags and never
                // clears them, so a platform absent from the list keeps the flag it already had.
                String[] platforms = records.split(",");
                if (platforms.length > 0) {
                    for (String p : platforms) {
                        map.put(p, p);
                    }

                    for (LoginType type : mPlatforms) {
                        if (map.containsKey(type.name)) {
                            type.autoLogin = true;
                        }

                        // isNull is true both for a missing key and for a JSON null, so expireTime
                        // is overwritten only for platforms with a recorded time.
                        if (!jsonObj.isNull(type.name)) {
                            type.expireTime = jsonObj.optLong(type.name, -1);
                        }
                    }
                }
            }

            // The map is reused for the bindable list, so names from the first list must not carry
            // over into it.
            map.clear();

            if (!StringUtils.isEmpty(recordsEx)) {
                String[] platforms = recordsEx.split(",");
                if (platforms.length > 0) {
                    for (String p : platforms) {
                        map.put(p, p);
                    }

                    for (LoginType type : mPlatforms) {
                        if (map.containsKey(type.name)) {
                            type.bindable = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "load selection exception: " + e);
        }

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            String records = sp.getString(KEY_SHOWED_PLATFORMS, null);

            if (!StringUtils.isEmpty(records)) {
                String[] platforms = records.split(",");
                if (platforms.length > 0) {
                    for (String p : platforms) {
                        // Only key presence is tested below, so the values are null.
                        map.put(p, null);
                    }

                    for (LoginType type : mPlatforms) {
                        if (map.containsKey(type.name)) {
                            type.hidden = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "load showed platform exception: " + e);
        }

        // needAgreement is reset on every platform; only onUserInfoRefreshed sets it again, from a
        // server profile.
        for (LoginType type : mAllPlatforms) {
            type.needAgreement = false;
        }

        String cookie = sp.getString(KEY_SESSION, null);
        Logger.d(TAG, "loadSession: " + cookie);
        // Moves any stored session cookie into the WebView store and removes it from the file.
        syncCookieAndRemoveFromSp(sp, cookie);
        if (!TextUtils.isEmpty(mOpenId)) {
            SessionStore.setUserInfo(mUidType, mOpenId);
        }
    }

    /**
     * Per-user files are named uid + "_" + fileName; for example, uid "42" with SETTING_SP gives
     * 42_com.ss.spipe_setting. An empty or null uid opens fileName itself, which all users share.
     */
    public SharedPreferences getSharedPreferences(Context context, String uid, String fileName) {
        if (TextUtils.isEmpty(uid)) {
            return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        } else {
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(uid).append("_").append(fileName);
            return context.getSharedPreferences(keyBuilder.toString(), Context.MODE_PRIVATE);
        }
    }

    private void syncCookieAndRemoveFromSp(SharedPreferences sp, String cookie) {
        // Does nothing when the cookie is empty, so calling this with nothing stored writes
        // nothing.
        if (!StringUtils.isEmpty(cookie)) {
            CookieManager cookieManager = CookieManager.getInstance();
            // The BasicClientCookie holds only the name, value and expiry; the header string
            // handed to CookieManager is assembled by hand below.
            BasicClientCookie sessionCookie = new BasicClientCookie("sessionid", cookie);
            sessionCookie.setDomain(".snssdk.com");

            // Formats the expires attribute with English day and month names in GMT, whatever the
            // device locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // 30 days ahead: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms.
            Date date = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30);
            sessionCookie.setExpiryDate(date);

            StringBuilder cookieString = new StringBuilder();
            cookieString.append(sessionCookie.getName()).append("=").append(sessionCookie.getValue());
            cookieString.append("; Domain=.snssdk.com");
            cookieString.append("; expires=").append(sdf.format(date));
            // Max-Age is in seconds and is one less than the 2,592,000 seconds in 30 days, so it
            // ends just before the expires date.
            cookieString.append("; Max-Age=").append(2591999);
            cookieString.append("; Path=/");
            // Set against one fixed URL; the Domain attribute widens the cookie to that whole
            // parent domain.
            cookieManager.setCookie("http://i.snssdk.com/", cookieString.toString());
            SharedPreferences.Editor e = sp.edit();
            e.remove(KEY_SESSION);
            // The key is removed only after the cookie has been set, so an exception above leaves
            // the value for the next load.
            SharedPrefsEditorCompat.apply(e);
        }
    }

    /**
     * Writes the whole in-memory account to the current user's file in a single apply, and records
     * the open id in the users list through saveHasLoginUser. A platform counts as selected or
     * bindable only when needAgreement is also true.
     */
    private void saveData(Context context) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (LoginType type : mPlatforms) {
            if (type.needAgreement && type.autoLogin) {
                if (!first) {
                    builder.append(",");
                }

                builder.append(type.name);
                first = false;
            }
        }
        // With two qualifying platforms a and b this yields "a,b"; with none it yields "", which
        // loadData skips.
        String selectedPlatforms = builder.toString();

        builder = new StringBuilder();
        first = true;
        for (LoginType type : mPlatforms) {
            if (type.needAgreement && type.bindable) {
                if (!first) {
                    builder.append(",");
                }

                builder.append(type.name);
                first = false;
            }
        }
        String selectedPublishPlatforms = builder.toString();

        builder = new StringBuilder();
        first = true;
        for (LoginType type : mPlatforms) {
            if (type.hidden) {
                if (!first) {
                    builder.append(",");
                }

                builder.append(type.name);
                first = false;
            }
        }
        String showedPlatforms = builder.toString();

        JSONObject timeSegment = new JSONObject();
        for (LoginType type : mPlatforms) {
            // Only positive times are stored, and onUserInfoRefreshed sets listed platforms to -1,
            // which leaves them out here.
            if (type.expireTime > 0) {
                try {
                    timeSegment.put(type.name, type.expireTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Records the open id in the users file before the per-user file is written.
        saveHasLoginUser(context, mOpenId);
        // The file is chosen by mOpenId, which onUserInfoRefreshed has already set to the new
        // user's id before it calls this method.
        SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        e.putString(KEY_SELECTED_PLATFORMS, selectedPlatforms);
        e.putString(KEY_PUBLISH_SELECTED_PLATFORMS, selectedPublishPlatforms);
        e.putString(KEY_EXPIRE_PLATFORMS, timeSegment.toString());
        e.putString(KEY_SHOWED_PLATFORMS, showedPlatforms);

        // Drops any stored session cookie value, since only syncCookieAndRemoveFromSp reads it.
        e.remove(KEY_SESSION);
        e.putBoolean(KEY_IS_LOGIN, mIsLogin);
        e.putLong(KEY_USER_ID, mUserId);
        e.putString(KEY_ACCESS_TOKEN, mAccessToken);
        e.putInt(KEY_UID_TYPE, mUidType);
        e.putInt(KEY_USER_PAY_TYPE, mPayWay);
        e.putLong(KEY_EXPIRED_IN, mExpiredIn);
        e.putString(KEY_USER_NAME, mUserName);
        e.putString(KEY_OPEN_ID, mOpenId);
        e.putString(KEY_MOBILE, mMobile);
        e.putInt(KEY_USER_GENDER, mGender);
        e.putString(KEY_TOKEN_LOGIN_ID, login_id);
        e.putString(KEY_SCREEN_NAME, mScreenName);
        e.putBoolean(KEY_USER_VERIFIED, mUserVerified);
        e.putString(KEY_AVATAR_URL, mAvatarUrl);
        e.putString(KEY_USER_DESCRIPTION, mUserDescription);
        e.putInt(KEY_USER_SCORE, mUserScore);
        e.putLong(KEY_PGC_MEDIAID, mPgcMediaId);
        e.putString(KEY_PGC_AVATAR_URL, mPgcAvatarUrl);
        e.putString(KEY_PGC_NAME, mPgcName);

        // Game id, app user key, upload authorization and need-verify are not written here. apply
        // leaves keys it does not touch in place, so their own save methods keep those values.
        e.apply();

    }


    /**
     * 保存已登录的用户ID列表，登录成功的时候调用
     */
    public void saveHasLoginUser(Context context, String mOpenID) {
        Log.e(TAG, "saveHasLoginUser: " + mOpenID);
        if (!TextUtils.isEmpty(mOpenID)) {
            // The users file is shared by all accounts, hence the empty uid.
            SharedPreferences userPreference = getSharedPreferences(context, "", USERS_SP );
            SharedPreferences.Editor e = userPreference.edit();

            e.putString(KEY_LAST_LOGIN_UID, mOpenID);
            // Reads the current set, with an empty set as the default, and adds this id; the set
            // type means repeated logins of the same id are not duplicated.
            Set<String> userIDs = userPreference.getStringSet(KEY_LOGIN_UID_SET,new HashSet<String>());
            userIDs.add(mOpenID);
            // Android applies clear() before the puts of the same editor, whatever the call order.
            // last_uid and the set therefore survive, while any other key in the users file is
            // dropped.
            e.clear();
            e.putStringSet(KEY_LOGIN_UID_SET,userIDs);
            e.apply();
        } else {
            // With an empty id only last_uid is overwritten, with that empty id, and the set is
            // left as it was.
            SharedPreferences userPreference = getSharedPreferences(context, "", USERS_SP);
            SharedPreferences.Editor e = userPreference.edit();
            e.putString(KEY_LAST_LOGIN_UID, mOpenID);
            e.apply();
        }
    }

    /**
     * Always updates the in-memory flag. The file is written only when uid is non-empty, and the
     * file written is that of the current mOpenId, not one derived from uid.
     */
    public void saveLoginStatus(Context context, String uid, boolean mLoginStatus) {
        mIsLogin = mLoginStatus;
        if (!TextUtils.isEmpty(uid)) {
            SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(KEY_IS_LOGIN, mLoginStatus);
            e.apply();
        }

    }




    /**
     * Replaces the whole users set. clear() also drops last_uid from the users file, so getMOpenID
     * returns "" until saveHasLoginUser runs again.
     */
    public void refreshUserIDs(Set<String> usersID) {

        if(mContext == null){ return;}
        Log.e(TAG, "refreshUserIDs: " + usersID);

        SharedPreferences userPreference = getSharedPreferences(mContext,"",USERS_SP);
        SharedPreferences.Editor e = userPreference.edit();
        e.clear();
        e.putStringSet(KEY_LOGIN_UID_SET,usersID);
        e.apply();
    }

    /**
     * 保存用户身份验证 状态，
     * 身份验证
     *
     * @param isCheck 是否验证通过
     */
    public void saveUserVerifyCardID(boolean isCheck) {
        if (null == mContext) {
            return;
        }
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        // Writes the file only; the in-memory mUserVerified keeps the value it was loaded with.
        e.putBoolean(KEY_USER_VERIFIED, isCheck);
        SharedPrefsEditorCompat.apply(e);
    }

    public void saveUserNeedVerifyCardID(boolean isNeed) {
        if (null == mContext) {
            return;
        }
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(KEY_USER_NEED_VERIFY, isNeed);
        SharedPrefsEditorCompat.apply(e);
    }

    /**
     * Reads the file on each call instead of mNeedVerify, and returns false when the key was never
     * stored.
     */
    public boolean needUserMustVerifyCardID() {
        if (null == mContext) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        return sp.getBoolean(KEY_USER_NEED_VERIFY, false);
    }

    public boolean needUserVerifyCardID() {
        if (null == mContext) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        // Defaults to true when nothing is stored, whereas needUserMustVerifyCardID defaults to
        // false.
        return sp.getBoolean(KEY_USER_VERIFIED, true);
    }

    public int getUserPayWay() {
        if (null == mContext) {
            return 1;
        }
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        // Reads the stored value with a default of 1, not the mPayWay field.
        return sp.getInt(KEY_USER_PAY_TYPE, 1);
    }

    public void saveUserPayWay(int payWay) {
        if (null == mContext) {
            return;
        }
        // Updates the field as well as the file, so a later saveData writes the same value.
        mPayWay = payWay;
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(KEY_USER_PAY_TYPE, payWay);
        e.apply();
    }

    /**
     * Writes the screen name, and the user id only when it is positive; DEFAULT_USER_ID (-1) is
     * never written here.
     */
    private void saveScreenName() {
        if (null == mContext) {
            return;
        }
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        e.putString(KEY_SCREEN_NAME, mScreenName);
        if (mUserId > 0) {
            e.putLong(KEY_USER_ID, mUserId);
        }
        SharedPrefsEditorCompat.apply(e);
    }

    public void saveUploadSdk(String key, String authorization) {
        if (null == mContext) {
            return;
        }
        // Stores both values in memory and in the current user's file; saveData leaves these keys
        // alone.
        mAppUserKey = key;
        mUploadAuthorization = authorization;
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        e.putString(KEY_APP_USER_KEY, key);
        e.putString(KEY_UPLOAD_AUTHORIZATION, authorization);
        SharedPrefsEditorCompat.apply(e);
    }

    /**
     * Sets the field and saves it; the only caller in this class passes "" when the game id query
     * fails.
     */
    private void saveGameId(String gameId) {
        if (null == mContext) {
            return;
        }
        mGameId = gameId;
        SharedPreferences sp = getSharedPreferences(mContext,mOpenId,SETTING_SP);
        SharedPreferences.Editor e = sp.edit();
        e.putString(KEY_GAME_ID, gameId);
        SharedPrefsEditorCompat.apply(e);
    }

    /**
     * Returns "" on any exception, so callers test for an empty result rather than catching
     * anything.
     */
    private String getCustomerTel() {
        UrlBuilder builder = new UrlBuilder(ApiUrls.customerTelUrl);
        try {
            return NetworkUtils.executeGet(204800, builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs the blocking check on a new thread; any result comes back to handleMsg.
     */
    public void cardIDVerify() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                hasVerifyCardID();
            }
        }).start();

    }


    private void hasVerifyCardID() {
        UrlBuilder urlBuilder = new UrlBuilder(ApiUrls.verifyCardIdUrl);
        // Goes through instance(), which throws if init has not run; inside this singleton it
        // returns this same object.
        urlBuilder.addParam("open_id", instance().getOpenId());
        urlBuilder.addParam("user_type", instance().getUidType());
        try {
            String data = NetworkUtils.executeGet(204800, urlBuilder.toString());
            // An empty response posts MSG_USER_CARID_VERIFY_ERROR; a parsed response whose message
            // is not success posts nothing.
            if (TextUtils.isEmpty(data)) {
                mHandler.sendEmptyMessage(MSG_USER_CARID_VERIFY_ERROR);
                return;
            }
            JSONObject json = new JSONObject(data);
            String message = json.optString("message");
            if ("success".equals(message)) {
                JSONObject o = json.optJSONObject("data");
                Message msg = Message.obtain();
                msg.obj = o;
                msg.what = MSG_USER_CARID_VERIFY_OK;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking GET that returns "" on any exception, so it has to run off the main thread, as
     * queryGameId runs it.
     */
    public String getGameIdByNet() {

        UrlBuilder builder = new UrlBuilder(ApiUrls.gameIdUrl);
        try {
            return NetworkUtils.executeGet(204800, builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    public void setMobile(String mobile) {
        // Changes memory only; the value reaches the file on the next saveData.
        mMobile = mobile;
    }

    public Set<String> getUserIDs() {
        // Returns an immutable empty set when there is no context.
        if (mContext == null) { return Collections.emptySet(); }
        SharedPreferences userPreference = getSharedPreferences(mContext,"",USERS_SP);
        return userPreference.getStringSet(KEY_LOGIN_UID_SET,new HashSet<String>());
    }

    public String getMOpenID(Context context) {
        String mOpenID = "";
        try {
            // Reads last_uid straight from the users file that saveHasLoginUser writes; any
            // exception gives "".
            SharedPreferences preferences = context.getSharedPreferences(USERS_SP, Context.MODE_PRIVATE);
            mOpenID = preferences.getString(KEY_LAST_LOGIN_UID, "");
        } catch (Exception e) {
        }
        return mOpenID;
    }

    public String getCustomer_tel() {
        return customer_tel;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 登录、退出、用户信息等事件的回调，在主线程调用
     */
    public interface AccountListener {
        /**
         * what is the event code, and arg is a string resource id or the caller's arg1. params
         * carries optional extras, such as error_code from onUserCheckError.
         */
        void onAccountEvent(int what, boolean success, int arg, Map<String, String> params);
    }

    /**
     * 用户资料更新的回调
     */
    public interface UserUpdateListener {
        /**
         * On failure arg is the message's arg1; on success it is 0.
         */
        void onUserUpdate(boolean success, int arg, String errorMessage);
    }

    /**
     * 游客账号是否已绑定的回调
     */
    public interface VisitorBindListener {
        /**
         * bound is true only when the server's has_bound equals 1.
         */
        void onVisitorHasBind(boolean bound);

        /**
         * errorCode is either the server's error_code or one of the local values 10 to 14 set in
         * visitorHasBind.
         */
        void onVisitorHasBindError(int errorCode);
    }

    /**
     * 游客登录结果的回调
     */
    public interface VisitorLoginListener {
        /**
         * info is null on every failure path in onVisitorLoginError.
         */
        void onVisitorLogin(boolean success, UserInfo info, int errorCode, String message);
    }
}
