/*
 * Holds process-wide SDK app settings and usage timing. A single registered instance loads its
 * values from the "app_setting" preferences, merges newer values from a server settings fetch, and
 * writes them back when something changes. Activity resume and pause callbacks track the
 * foreground activity and add up usage seconds, and each resume may start a settings fetch, at
 * most about once an hour. Fetch results and periodic tick messages arrive on a main-looper
 * handler. Browser and WebView code reads the stored intercept list, download list, referer and
 * destroy mode through getters, and a background thread measures cache size and reports it back
 * through the same handler.
 */
package com.ss.union.sdk.article.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.ss.union.gamecommon.app.monitor.AppMonitorCallback;
import com.ss.union.gamecommon.fragment.SdkCallbacks;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.IdCache;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.MiscUtils;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.SharedPrefsEditorCompat;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.WeakContainer;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.article.base.activity.ThemedActivity;
import com.ss.union.sdk.article.base.browser.BrowserFragment;
import com.ss.union.sdk.article.base.browser.WebJsBridge;
import com.ss.union.sdk.article.base.interceptor.UrlInterceptor;
import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.article.settings.FetchSettingsTask;
import com.ss.union.sdk.article.settings.FetchSettingsTask.Settings;
import com.ss.union.sdk.common.AppInfoProvider;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.common.location.LocationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseAppData implements SdkCallbacks.LifecycleCallback, AppMonitorCallback, WeakHandler.IHandler {
   public static boolean initialized = false;
   private static final ColorFilter nightModeFilter = new ColorMatrixColorFilter(new float[]{1.0F, 0.0F, 0.0F, 0.0F, -90.0F, 0.0F, 1.0F, 0.0F, 0.0F, -90.0F, 0.0F, 0.0F, 1.0F, 0.0F, -90.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
   protected static BaseAppData instance;
   /**
    * Shared counter added on top of the last measured size in getTotalCacheSize; CacheSizeThread
    * sets it back to zero after each measurement.
    */
   public static final AtomicLong pendingCacheBytes = new AtomicLong();
   protected final Context appContext;
   private final AppInfoProvider sdkContext;
   /**
    * Guards the cacheCounter versus notifiedCacheCounter comparison in updateCacheSize, so only
    * one caller sees a given counter change and starts a measuring thread.
    */
   private final Object lock = new Object();
   /**
    * Bound to the main looper, so handleMsg and refreshRunnable run on the main thread even when
    * the message or post comes from FetchSettingsTask or CacheSizeThread.
    */
   protected WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
   private final WeakContainer<CacheSizeListener> cacheSizeListeners = new WeakContainer<>();
   private final WeakContainer<BaseAppData.TickListener> tickListeners = new WeakContainer();
   private WeakReference<Activity> currentActivity;
   private long totalUseSeconds = 0L;
   private long sessionUseSeconds = 0L;
   /**
    * Both start at zero, so on the first resume now minus pauseTime is larger than three minutes
    * and sessionUseSeconds starts from zero.
    */
   private volatile long resumeTime = 0L;
   private volatile long pauseTime = 0L;
   /**
    * Passed to FetchSettingsTask as its negation, so every fetch is flagged as initial until a
    * result carries defaultFlag.
    */
   private boolean initialReportSent = false;
   /**
    * lastReportTime moves only on a Settings result, while lastAttemptTime moves on every attempt;
    * sendReport uses the first for the hourly check and the second for the two-minute spacing.
    */
   private long lastReportTime = 0L;
   private long lastAttemptTime = 0L;
   private boolean requestPending = false;
   private boolean started = false;
   /**
    * When true, the next onActivityPaused writes all settings to preferences; savePreferences
    * clears it.
    */
   protected boolean needsSave = false;
   /**
    * The raw JSON text is kept next to its parsed list so updateFromJson can detect changes by
    * comparing strings and writePreferences can store the text as it came.
    */
   private String interceptUrls = "";
   private List<String> interceptUrlList = new ArrayList<>();
   private String downloadWhiteListJson = "";
   private List<String> downloadWhiteListItems = new ArrayList<>();
   private boolean notifyEnabled = true;
   /**
    * Message ids are read from and written to preferences as a single string through loadIds and
    * saveIds.
    */
   private IdCache notifyMessageIds = new IdCache(10);
   private int keepNotifyCount = 0;
   private int maxNotifyCount = 0;
   private int notifyFreshPeriod = 0;
   private long clearCacheTime = 0L;
   private int cacheCounter = 0;
   private int notifiedCacheCounter = 0;
   private WeakReference<CacheSizeProvider> cacheSizeProvider;
   private final AtomicLong cacheSizeBytes = new AtomicLong(0L);
   private boolean cacheSizeReady = false;
   private boolean nightModeToggled = false;
   private boolean allowHtmlVideo = true;
   private String httpReferer = null;
   private int webviewDestroyMode = 2;
   private long installAppsInterval = 0L;
   private long recentAppsInterval = 0L;
   private final Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         BaseAppData.this.updateCacheSize();
      }
   };

   /**
    * Must be called before getInstance, which throws IllegalStateException while no instance is
    * set; a null argument is rejected.
    */
   public static void setInstance(BaseAppData baseAppData) {
      if (baseAppData == null) {
         throw new IllegalArgumentException("SdkAppData can not be null");
      } else {
         instance = baseAppData;
         if (Logger.debug() && Logger.debug()) {
            Logger.d("Process", " AppData = " + instance.toString() + " pid = " + String.valueOf(android.os.Process.myPid()));
         }
      }
   }

   public static BaseAppData getInstance() {
      if (instance == null) {
         throw new IllegalStateException("SdkAppData not init");
      } else {
         return instance;
      }
   }

   public BaseAppData(AppInfoProvider appInfoProvider) {
      this.sdkContext = appInfoProvider;
      this.appContext = appInfoProvider.getContext();
   }

   /**
    * Marks the object started, then fills the fields from preferences before the session store is
    * set up.
    */
   public void initialize(Context context) {
      this.started = true;
      this.loadPreferences(context);
      this.initSessionStore(context);
   }

   protected void loadPreferences(Context context) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
      this.readPreferences(sharedPreferences);
   }

   /**
    * Keys that are missing fall back to the defaults given here. The list is cleared before
    * parsing and any JSON error is swallowed, so a malformed stored string leaves an empty list
    * while the raw string stays as it is.
    */
   protected void readPreferences(SharedPreferences sharedPreferences) {
      this.notifyEnabled = sharedPreferences.getBoolean("notify_enabled", true);
      this.notifyMessageIds.loadIds(sharedPreferences.getString("notify_message_ids", ""));
      this.keepNotifyCount = sharedPreferences.getInt("keep_notify_count", 0);
      this.maxNotifyCount = sharedPreferences.getInt("max_notify_count", 0);
      this.notifyFreshPeriod = sharedPreferences.getInt("notify_fresh_period", 0);
      this.clearCacheTime = sharedPreferences.getLong("clear_cache_time", this.clearCacheTime);
      this.nightModeToggled = sharedPreferences.getBoolean("night_mode_toggled", false);
      this.allowHtmlVideo = sharedPreferences.getBoolean("allow_html_video", true);
      this.interceptUrls = sharedPreferences.getString("intercept_urls", "");
      // getString may return null when null was stored under the key; this is possible because
      // writePreferences can store a null referer or other string. Normalizing to "" keeps the
      // length and equals checks below from failing.
      if (this.interceptUrls == null) {
         this.interceptUrls = "";
      }

      try {
         this.interceptUrlList.clear();
         if (this.interceptUrls.length() > 0) {
            this.parseStringList(new JSONArray(this.interceptUrls), this.interceptUrlList);
         }
      } catch (Exception ignored) {
      }

      this.httpReferer = sharedPreferences.getString("http_referer", null);
      this.webviewDestroyMode = sharedPreferences.getInt("webview_destroy_mode", 2);
      this.downloadWhiteListJson = sharedPreferences.getString("download_white_list", "");
      if (this.downloadWhiteListJson == null) {
         this.downloadWhiteListJson = "";
      }

      try {
         this.downloadWhiteListItems.clear();
         if (this.downloadWhiteListJson.length() > 0) {
            this.parseStringList(new JSONArray(this.downloadWhiteListJson), this.downloadWhiteListItems);
         }
      } catch (Exception ignored) {
      }

      this.installAppsInterval = sharedPreferences.getLong("send_install_apps_interval", 0L);
      this.recentAppsInterval = sharedPreferences.getLong("send_recent_apps_interval", 0L);
   }

   /**
    * Clears needsSave before writing, so a save is not repeated on the next pause; the compat
    * helper applies the edit.
    */
   private void savePreferences(Context context) {
      this.needsSave = false;
      SharedPreferences sharedPreferences = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      this.writePreferences(editor);
      SharedPrefsEditorCompat.apply(editor);
   }

   protected void writePreferences(SharedPreferences.Editor editor) {
      editor.putBoolean("notify_enabled", this.notifyEnabled);
      editor.putString("notify_message_ids", this.notifyMessageIds.saveIds());
      editor.putInt("keep_notify_count", this.keepNotifyCount);
      editor.putInt("max_notify_count", this.maxNotifyCount);
      editor.putInt("notify_fresh_period", this.notifyFreshPeriod);
      editor.putLong("clear_cache_time", this.clearCacheTime);
      editor.putBoolean("night_mode_toggled", this.nightModeToggled);
      editor.putBoolean("allow_html_video", this.allowHtmlVideo);
      editor.putString("intercept_urls", this.interceptUrls);
      editor.putString("http_referer", this.httpReferer);
      editor.putInt("webview_destroy_mode", this.webviewDestroyMode);
      editor.putString("download_white_list", this.downloadWhiteListJson);
      editor.putLong("send_install_apps_interval", this.installAppsInterval);
      editor.putLong("send_recent_apps_interval", this.recentAppsInterval);
   }

   /**
    * Merges a server settings object and returns true when any field changed, which makes the
    * caller persist the values. A missing integer reads as -1 through getJsonInt. For example, an
    * absent max_notify_count gives -1 and is ignored because of the greater-than-zero check, but
    * an absent allow_html_video also gives -1, which is not 0, so video is allowed. An absent
    * list, referer or interval is treated as empty, null or 0 and does replace the stored value.
    */
   protected boolean updateFromJson(JSONObject jSONObject) {
      boolean hasChanged = false;
      int maxCount = this.getJsonInt(jSONObject, "max_notify_count");
      if (maxCount > 0 && maxCount != this.maxNotifyCount) {
         this.maxNotifyCount = maxCount;
         hasChanged = true;
      }

      int freshPeriod = this.getJsonInt(jSONObject, "notify_fresh_period");
      if (freshPeriod > 0 && freshPeriod != this.notifyFreshPeriod) {
         this.notifyFreshPeriod = freshPeriod;
         hasChanged = true;
      }

      try {
         JSONArray interceptArray = jSONObject.optJSONArray("intercept_urls");
         String interceptJson = "";
         if (interceptArray != null) {
            interceptJson = interceptArray.toString();
         }

         // A missing array gives "", which differs from a non-empty stored string, so the list is
         // cleared. parseStringList then adds nothing for a null array.
         if (!interceptJson.equals(this.interceptUrls)) {
            hasChanged = true;
            this.interceptUrlList.clear();
            this.interceptUrls = interceptJson;
            this.parseStringList(interceptArray, this.interceptUrlList);
         }
      } catch (Exception ignored) {
      }

      boolean htmlVideo = this.getJsonInt(jSONObject, "allow_html_video") != 0;
      if (htmlVideo != this.allowHtmlVideo) {
         this.allowHtmlVideo = htmlVideo;
         hasChanged = true;
      }

      String referer = jSONObject.optString("http_referer", null);
      if (!MiscUtils.nullEquals(referer, this.httpReferer)) {
         this.httpReferer = referer;
         hasChanged = true;
      }

      int destroyMode = this.getJsonInt(jSONObject, "webview_destroy_mode");
      // A negative value, including the -1 for a missing key, keeps the old mode. Values above 2
      // are stored but getWebviewDestroyMode maps them back to 2.
      if (destroyMode != this.webviewDestroyMode && destroyMode >= 0) {
         this.webviewDestroyMode = destroyMode;
         hasChanged = true;
      }

      try {
         JSONArray whiteListArray = jSONObject.optJSONArray("download_white_list");
         String whiteListJson = "";
         if (whiteListArray != null) {
            whiteListJson = whiteListArray.toString();
         }

         if (!whiteListJson.equals(this.downloadWhiteListJson)) {
            hasChanged = true;
            this.downloadWhiteListItems.clear();
            this.downloadWhiteListJson = whiteListJson;
            this.parseStringList(whiteListArray, this.downloadWhiteListItems);
         }
      } catch (Exception ignored) {
      }

      // optLong returns 0 when the key is missing, and 0 passes the check, so an absent interval
      // resets a stored one to 0.
      long installInterval = jSONObject.optLong("send_install_apps_interval", 0L);
      if (installInterval >= 0L && installInterval != this.installAppsInterval) {
         this.installAppsInterval = installInterval;
         hasChanged = true;
      }

      long recentInterval = jSONObject.optLong("send_recent_apps_interval", 0L);
      if (recentInterval >= 0L && recentInterval != this.recentAppsInterval) {
         this.recentAppsInterval = recentInterval;
         hasChanged = true;
      }

      return hasChanged;
   }

   /**
    * -1 marks a missing or non-numeric value; callers reject it through their own range checks.
    */
   protected int getJsonInt(JSONObject jSONObject, String key) {
      return jSONObject.optInt(key, -1);
   }

   /**
    * Appends only non-empty strings and does not clear the list first, so callers clear it before
    * calling; a null array adds nothing.
    */
   private void parseStringList(JSONArray jSONArray, List<String> list) {
      if (jSONArray != null) {
         int len = jSONArray.length();
         for (int i = 0; i < len; ++i) {
            String str = jSONArray.optString(i);
            if (str != null && str.length() > 0) {
               list.add(str);
            }
         }

      }
   }

   private void initSessionStore(Context context) {
      SessionStore.init(context);
   }

   @Override
   public void scheduleCheck() {
      // Queues one 102 message, handled in handleMsg as a tick on the main looper.
      this.handler.sendEmptyMessage(102);
   }

   @Override
   public void handleMsg(Message message) {
      switch (message.what) {
         // Result of FetchSettingsTask (10013 on failure). The pending flag is cleared even when
         // obj is not a Settings. In that case lastReportTime is not updated, so the next attempt
         // only waits for the two-minute spacing.
         case CommonConstants.MSG_GET_SETTING_ERROR:
         // Unblocks sendReport whatever the outcome, so a failed request does not block later
         // attempts.
         case CommonConstants.MSG_GET_SETTING_OK:
            this.requestPending = false;
            if (message.obj instanceof Settings) {
               this.handleReportResult((Settings) message.obj);
            }
            break;
         case 102:
            // Active while an activity is shown or within 20 seconds after the last pause
            boolean isActive = (this.currentActivity != null && this.currentActivity.get() != null)
                  || System.currentTimeMillis() - this.pauseTime < 20000L;

            if (isActive) {
               ActiveStateTracker.getInstance(this.appContext).onTick();
            }
            // Tick listeners are called on every tick, whether or not the app counts as active.
            this.notifyTickListeners();
            break;
      }
   }

   /**
    * Starts a settings fetch only when no request is in flight, the last successful result is more
    * than an hour old and the last attempt is more than two minutes old. lastReportTime starts at
    * 0, so the first resume passes the hourly check. For example, with a result at 10:00, a resume
    * at 10:30 does nothing, while a resume at 11:05 fetches as long as no attempt was made after
    * 11:03.
    */
   protected void sendReport(Context context) {
      long now = System.currentTimeMillis();

      if (context == null || this.requestPending) {
         return;
      }

      boolean isStale = (now - this.lastReportTime) > 3600000L;
      boolean canRetry = (now - this.lastAttemptTime) > 120000L;

      if (isStale && canRetry) {
         // Recorded before the network check, so with no network the next try still waits the full
         // two minutes.
         this.lastAttemptTime = now;

         if (NetworkUtils.isNetworkAvailable(context)) {
            this.requestPending = true;
            new FetchSettingsTask(this.appContext, this.handler, !this.initialReportSent).enqueue();
         }
      }
   }

   /**
    * Any Settings result counts as a report for the hourly check, even when nothing in it changed;
    * preferences are written only when a field or initialReportSent changed.
    */
   private void handleReportResult(Settings result) {
      this.lastReportTime = System.currentTimeMillis();
      boolean changed = false;

      if (result.defaultFlag && !this.initialReportSent) {
         this.initialReportSent = true;
         changed = true;
      }

      if (result.appSettings != null && this.updateFromJson(result.appSettings)) {
         changed = true;
      }

      if (changed) {
         this.savePreferences(this.appContext);
      }
   }

   @Override
   public void onActivityResumed(Activity activity) {
      long now = System.currentTimeMillis();
      this.currentActivity = new WeakReference<>(activity);
      this.resumeTime = now;
      if ((now - this.pauseTime) > 180000L) {
         this.sessionUseSeconds = 0L;
      }
      if (Logger.debug()) {
         Logger.i("LocationHelper", "BaseAppData onActivityResumed tryRefreshLocation()");
      }
      this.sendReport(activity);
      LocationHelper.getInstance(activity).tryRefreshLocation();
      ActiveStateTracker.onResume(activity);
   }

   @Override
   public void onActivityPaused(Activity activity) {
      long now = System.currentTimeMillis();
      Activity current = this.currentActivity != null ? this.currentActivity.get() : null;
      long deltaSeconds = 5;

      if (current != null && current == activity) {
         deltaSeconds = (now - this.resumeTime) / 1000;

         if (deltaSeconds <= 0) {
            deltaSeconds = 2;
         }
      }

      this.totalUseSeconds += deltaSeconds;
      this.sessionUseSeconds += deltaSeconds;
      this.pauseTime = now;
      if (this.currentActivity != null) {
         // Clearing the reference makes the tick handler treat the app as inactive once the
         // 20-second window after this pause has passed.
         this.currentActivity.clear();
      }

      if (this.needsSave) {
         this.savePreferences(activity);
         this.needsSave = false;
      }
   }

   /**
    * Measured size plus bytes recorded in pendingCacheBytes since the last measurement.
    */
   private long getTotalCacheSize() {
      return this.cacheSizeBytes.get() + pendingCacheBytes.get();
   }

   public void addTickListener(BaseAppData.TickListener tickListener) {
      this.tickListeners.add(tickListener);
   }

   public void removeTickListener(BaseAppData.TickListener tickListener) {
      this.tickListeners.remove(tickListener);
   }

   /**
    * Entries are null-checked before they are called.
    */
   private void notifyTickListeners() {
      Iterator<TickListener> listeners = this.tickListeners.iterator();

      while (listeners.hasNext()) {
         TickListener listener = listeners.next();

         if (listener != null) {
            listener.onTick();
         }
      }

   }

   /**
    * First tells every listener the current total together with the counter last reported. Then,
    * under the lock, when cacheCounter has moved it records the new counter and starts a thread to
    * measure the cache. When CacheSizeThread finishes it posts refreshRunnable, which comes back
    * here and reports the new size. The counters now match, so no second thread is started. With
    * no provider the counter is still marked as reported, so no measuring happens until it changes
    * again.
    */
   private void updateCacheSize() {
      long totalSize = this.getTotalCacheSize();
      Iterator<CacheSizeListener> listeners = this.cacheSizeListeners.iterator();

      while (listeners.hasNext()) {
         CacheSizeListener listener = listeners.next();

         if (listener != null) {
            listener.onCacheSizeChanged(this.notifiedCacheCounter, totalSize);
         }
      }

      synchronized (this.lock) {
         if (this.cacheCounter != this.notifiedCacheCounter) {
            this.notifiedCacheCounter = this.cacheCounter;
            CacheSizeProvider provider = this.cacheSizeProvider != null ? this.cacheSizeProvider.get() : null;

            if (provider == null) {
               return;
            }

            (new BaseAppData.CacheSizeThread(provider)).start();
         }
      }
   }

   private boolean isEnabled() {
      return true;
   }

   /**
    * Builds the dialog through AppUtil with the stored night-mode flag.
    */
   public AlertDialog.Builder createDialogBuilder(Context context) {
      return !this.isEnabled() ? new AlertDialog.Builder(context) : AppUtil.createAlertDialogBuilder(context, this.nightModeToggled);
   }

   public boolean isNightMode() {
      return this.nightModeToggled;
   }

   public AppInfoProvider getAppContext() {
      if (this.sdkContext == null) {
         Logger.e("AppData", "appContxt not init");
         throw new IllegalStateException("appContxt not init");
      } else {
         return this.sdkContext;
      }
   }

   public boolean isAllowHtmlVideo() {
      return this.allowHtmlVideo;
   }

   public WebJsBridge createWebViewHelper(Context context) {
      return new WebJsBridge(this, context);
   }

   public boolean isCacheDisabled() {
      return false;
   }

   public void applyUserAgent(WebView webView) {
      if (webView != null) {
         // An empty result leaves the WebView user agent as it was, because getUserAgent turns
         // null into "".
         String ua = this.getUserAgent(webView.getContext(), webView);

         if (!StringUtils.isEmpty(ua)) {
            webView.getSettings().setUserAgentString(ua);
         }
      }

   }

   private String getUserAgent(Context context, WebView webView) {
      String ua = AppUtil.getUserAgent(context, webView);
      return ua != null ? ua : "";
   }

   /**
    * URLs that AppUtil.isHttpUrl accepts are never intercepted. Any other URL is intercepted when
    * it starts with one of the prefixes received from settings, and with an empty list nothing is
    * intercepted.
    */
   public boolean isInterceptUrl(String url) {
      if (url == null) {
         return false;
      } else if (AppUtil.isHttpUrl(url)) {
         return false;
      } else {
         Iterator<String> iter = this.interceptUrlList.iterator();

         while (iter.hasNext()) {
            String prefix = iter.next();

            if (url.startsWith(prefix)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns a built-in fallback referer when the settings did not provide one.
    */
   public String getHttpReferer() {
      return this.httpReferer == null ? "http://nativeapp.example" : this.httpReferer;
   }

   /**
    * Only 0, 1 and 2 are returned as stored; any other value, such as 5 from the server, is
    * reported as 2.
    */
   public int getWebviewDestroyMode() {
      return this.webviewDestroyMode != 1 && this.webviewDestroyMode != 0 && this.webviewDestroyMode != 2 ? 2 : this.webviewDestroyMode;
   }

   /**
    * An empty URL counts as allowed, but a non-empty URL is refused while the list is empty.
    * Otherwise it is allowed when any list entry occurs anywhere in it as a substring.
    */
   public boolean isDownloadWhiteListed(String url) {
      if (StringUtils.isEmpty(url)) {
         return true;
      } else if (this.downloadWhiteListItems.isEmpty()) {
         return false;
      } else {
         Iterator<String> iter = this.downloadWhiteListItems.iterator();

         String item;

         do {
            if (!iter.hasNext()) {
               return false;
            }

            item = iter.next();
         } while (url.indexOf(item) < 0);

         return true;
      }
   }

   public boolean isReportEnabled() {
      return true;
   }

   public boolean isTrackingEnabled() {
      return true;
   }

   public BrowserFragment createBrowserFragment() {
      return new BrowserFragment();
   }

   /**
    * Gives 1 when the effective destroy mode is 2 and 0 for modes 0 and 1.
    */
   public int getDestroyFlag() {
      return this.getWebviewDestroyMode() == 2 ? 1 : 0;
   }

   public int getBrowserBackAnimation() {
      return ThemedActivity.BACK_ANIMATION_DEFAULT;
   }

   public Class<? extends UrlInterceptor> getInterceptorClass() {
      return null;
   }

   public long getInstallAppsInterval() {
      return this.installAppsInterval;
   }

   public long getRecentAppsInterval() {
      return this.recentAppsInterval;
   }

   /**
    * Runs the provider's size calculation off the main thread, then hands the result to the main
    * looper by posting refreshRunnable.
    */
   class CacheSizeThread extends Thread {
      final CacheSizeProvider provider;

      CacheSizeThread(CacheSizeProvider provider) {
         super("CacheSizeThread");
         this.provider = provider;
      }

      @Override
      public void run() {
         long start = System.currentTimeMillis();
         long size = this.provider.getCacheSize();
         long elapsed = System.currentTimeMillis() - start;
         Logger.d("SdkAppData", "calculate cache size time: " + elapsed);
         // The size and the reset are written before the post, so the updateCacheSize run that
         // follows reads the new total.
         BaseAppData.this.cacheSizeReady = true;
         BaseAppData.this.cacheSizeBytes.set(size);
         BaseAppData.pendingCacheBytes.set(0L);
         BaseAppData.this.handler.post(BaseAppData.this.refreshRunnable);
      }
   }

   /**
    * Called on the main looper on every 102 tick.
    */
   public interface TickListener {
      void onTick();
   }

   /**
    * Receives the counter value last reported together with the measured size plus pending bytes.
    */
   public interface CacheSizeListener {
      void onCacheSizeChanged(int counter, long cacheSize);
   }

   /**
    * Called on CacheSizeThread, not on the main thread.
    */
   public interface CacheSizeProvider {
      long getCacheSize();
   }
}
