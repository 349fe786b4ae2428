/*
 * Base SDK object that the constructor sets up in a fixed order: resource and build-config helpers
 * first, then config values from a subclass hook, then initSdk. initSdk reads the log level, app
 * version and device id, then, outside the message process, wires cookies, the shared BaseAppData,
 * SessionStore and NetworkUtils to this instance. The instance then answers NetworkUtils and
 * SessionStore with app info, ssids and query params. The context is held weakly, so
 * context-dependent calls fall back to null, empty or no action once it is collected.
 */
package com.ss.union.sdk.article.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.union.gamecommon.cookie.WebViewCookieHandler;
import com.ss.union.gamecommon.fragment.SdkCallbacks;
import com.ss.union.gamecommon.util.BuildConfigValue;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.sdk.SdkConfigurator;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.common.AppInfoProvider;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.common.info.AppEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 抽象sdk基类
 */
public abstract class AbstractSdk implements SdkCallbacks.Callbacks, NetworkUtils.ApplogWorker,
        NetworkUtils.MultiProcessSsidWorker, AppInfoProvider {

    /**
     * Private and never reassigned in this class, so getSdkName always returns this value.
     */
    private String sdkName = "AbsSdk";
    private SdkType sdkType = SdkType.NEWS;
    private String versionName;
    /**
     * Stays -1 if the package manager returns no info; becomes 1, with versionName "-1", when the
     * package is not found.
     */
    private int versionCode = -1;
    /**
     * Weak so the SDK does not keep the context alive; every read goes through get() and must
     * handle null.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * 游戏clientKey
     */
    private final String clientKey;
    /**
     * Never null once loadDeviceId has run; an empty string means the id was unavailable.
     */
    private String deviceId;
    private Map<String, Integer> sdkConfig;

    /**
     * 通过"umeng"渠道上报事件
     */
    public void onEvent(String category, String tag, long value, long extValue, boolean flag, JSONObject extJson) {
        // The event is dropped silently when the context has already been collected.
        Context context = contextRef.get();
        if (context != null) {
            SessionStore.onEvent(context, "umeng", category, tag, value, extValue, flag, extJson);
        }
    }

    /**
     * Subclass field initializers run only after this constructor returns, so overrides of
     * onConfigure and initSdk see those fields unset.
     */
    protected AbstractSdk(Context context, String clientKey, SdkType type) {
        contextRef = new WeakReference<>(context);
        this.clientKey = clientKey;
        sdkType = type;

        // 确保以下这些类被初始化
        ResourcesId.init(context);
        // Must precede initSdk because setupLogLevel reads BuildConfigValue.inst().
        BuildConfigValue.init(context);

        sdkConfig = new HashMap<String, Integer>();
        // The subclass fills the map before SdkConfigurator reads it.
        onConfigure(sdkType, sdkConfig);
        SdkConfigurator.applyConfig(sdkConfig);

        initSdk(context);
    }

    /**
     * sdk初始化
     *
     * @param context 上下文
     */
    protected void initSdk(Context context) {
        setupLogLevel(context);
        loadPackageInfo(context);
        loadDeviceId(context);
        // In the message process only the log level, version and device id are loaded; no
        // BaseAppData, callbacks or cookies are set and attachContext is not called.
        if (ToolUtils.isMessageProcess(context)) {
            return;
        }
        setupCookies(context);
        // Has to come before setupLibraries and attachContext, which both read
        // BaseAppData.getInstance().
        BaseAppData.setInstance(createHelper());
        SdkCallbacks.setAppData(BaseAppData.getInstance());
        setupLibraries(context);
        AppUtil.setAppContext(context.getApplicationContext());
        NetworkUtils.setApplogWoker(this);
        NetworkUtils.setAppInfoProvider(this);
        // Below API level 8 HTTP keep-alive is turned off for the whole process.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
        attachContext(context);
    }

    private void setupCookies(Context context) {
        //设置cookies
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Routes java.net cookie handling through the WebView cookie store, so both share the same
        // cookies.
        CookieHandler.setDefault(new WebViewCookieHandler(cookieManager));
        if (Logger.debug()) {
            Logger.d("Process", " CookieManager = " + cookieManager.toString() + " pid = " + String.valueOf(android.os.Process.myPid()));
        }
    }

    private void setupLibraries(Context context) {
        SessionStore.setClientKey(clientKey);
        SessionStore.setSdkVersion(getSdkVersion());
        SessionStore.setSdk(this);

        SdkCallbacks.setCallbacks(this);
        SessionStore.setAppData(BaseAppData.getInstance());
        SessionStore.setEnvironment(AppEnvironment.getInstance(context.getApplicationContext()));
    }

    private void loadDeviceId(Context context) {
        try {
            // Any exception from the telephony lookup leaves deviceId null, which the next check
            // turns into an empty string.
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            deviceId = null;
        }
        if (deviceId == null) {
            deviceId = "";
        }
    }

    private void loadPackageInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                versionName = info.versionName;
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "-1";
            versionCode = 1;
        }
    }

    private void setupLogLevel(Context context) {
        // 设置Logger日志等级为verbose
        boolean isDebug = false;
        // 通过宿主的BuildConfig拿到的DEBUG配置
        if (BuildConfigValue.inst().DEBUG()) {
            isDebug = true;
        } else {
            // 通过外部存储目录下中的debug.flag判断是否要打印debug日志
            try {
                String packageName = context.getPackageName();
                // For package "a.b" the file checked is <external
                // storage>/Android/data/a.b/cache/debug.flag.
                String flagPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/cache/";
                File f = new File(flagPath + "debug.flag");
                isDebug = f.exists();
            } catch (Exception e) {
                // ignore all exception
            }
        }

        // Only ever raises logging to verbose; when neither the host build config nor the flag
        // file says debug, the Logger level is left unchanged.
        if (isDebug) {
            Logger.setLogLevel(Log.VERBOSE);
        }
    }

    /**
     * 创建BaseAppData对象
     *
     * @return 对应的BaseAppData对象
     */
    protected BaseAppData createHelper() {
        // Subclasses can override to supply their own BaseAppData, which initSdk installs as the
        // shared instance.
        return new BaseAppData(this);
    }

    /**
     * 获取sdk版本
     *
     * @return sdk版本
     */
    public int getSdkVersion() {
        // Being greater than 0, this value makes addQueryParams always send sdk_version unless an
        // override returns 0 or less.
        return 1;
    }

    @Override
    public void attachContext(Context context) {
        // Relies on initSdk having already installed the BaseAppData instance.
        BaseAppData.getInstance().initialize(context);
    }

    @Override
    public void onApiSample(boolean bSucc, String url, long time, Throwable t) {
    }

    /**
     * 填充ssid参数
     *
     * @param ssids 待填充的ssid表
     */
    @Override
    public void getSSIDs(Map<String, String> ssids) {
        // Lets SessionStore write its ssid values into the caller's map.
        SessionStore.fillSsids(ssids);
    }

    @Override
    public void getSSIDs(Context context, Map<String, String> ssids) {
    }

    @Override
    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    @Override
    public String getSdkName() {
        return sdkName;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getDeviceId2() {
        return deviceId;
    }

    @Override
    public String getAppName() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        // Resolves the label through the package manager each call rather than caching it.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getClientKey() {
        return clientKey;
    }

    /**
     * 附加sdk参数
     *
     * @param params  参数队列
     * @param bStaged 附加标志
     */
    @Override
    public void addQueryParams(List<BasicNameValuePair> params, boolean bStaged) {
        // With client key "k", version 1 and package "a.b", three pairs are added: client_key=k,
        // sdk_version=1, package=a.b.
        String client_key = getClientKey();
        if (!StringUtils.isEmpty(client_key)) {
            params.add(new BasicNameValuePair("client_key", client_key));
        }

        int sdkVer = getSdkVersion();
        if (sdkVer > 0) {
            params.add(new BasicNameValuePair("sdk_version", String.valueOf(sdkVer)));
        }
        // Any error while reading the package name is swallowed, so the pairs already added are
        // kept.
        try {
            // 添加包名
            Context context = getContext();
            if (context != null) {
                params.add(new BasicNameValuePair("package", context.getPackageName()));
            }
        } catch (Throwable t) {
        }
    }

    /**
     * 子类可覆写以填充sdk配置参数
     */
    protected void onConfigure(SdkType sdkType, Map<String, Integer> configValues) {
    }
}
