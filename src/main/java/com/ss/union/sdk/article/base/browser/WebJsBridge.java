/*
 * Connects a WebView page to native code. Page script calls reportLocalEvent, or below API 17 the
 * browser passes custom-scheme URLs to dispatchLocalUrl. Only URIs on that scheme whose host is in
 * the allow-list are posted to a main-thread WeakHandler, and handleMsg runs them through
 * handleUri. That method logs events, starts downloads, shows images, closes the page, or passes
 * bridge URLs to handleBridgeUrl. There the page's queued calls are fetched, decoded into
 * JsMessage objects, posted back through the handler and run by handleJsMessage, with results
 * returned to the page as injected callback messages. Context, WebView, dialog and image viewer
 * are held only weakly, so each use must cope with them being gone.
 */
package com.ss.union.sdk.article.base.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.union.gamecommon.util.ClipboardCompat;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.article.base.image.ImageItem;
import com.ss.union.sdk.article.base.util.UrlOpener;
import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.common.AppInfoProvider;
import com.ss.union.sdk.common.activity.ActiveCheckable;
import com.ss.union.sdk.common.stats.SessionStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler built in the constructor delivers two message kinds here: what 10 carries a Uri for
 * handleUri, and what 11 carries a JsMessage for handleJsMessage.
 */
public class WebJsBridge implements WeakHandler.IHandler {
    private static final String TAG;
    /**
     * Hosts that isAllowedUri accepts. Only the keys are checked; this class never reads the
     * Boolean values.
     */
    private static Map<String, Boolean> allowedHosts;

    static {
        TAG = WebJsBridge.class.getSimpleName();
        allowedHosts = new ConcurrentHashMap();
        allowedHosts.put("log_event", true);
        allowedHosts.put("download_app", true);
        allowedHosts.put("disable_swipe", true);
        allowedHosts.put("view_image_list", true);
        allowedHosts.put("close_current_page", true);
        allowedHosts.put("private", true);
        allowedHosts.put("dispatch_message", true);
    }

    /**
     * Held weakly so the bridge does not keep the hosting activity alive. Readers must handle
     * get() returning null, and getActivity returns null for contexts that are not activities.
     */
    protected WeakReference<Context> contextRef;
    private WeakReference<WebView> webViewRef;
    private WeakReference<AlertDialog> dialogRef;
    /**
     * Filled once, lazily, by getAppInfo and then reused for every appInfo call. The flag below is
     * set before filling, so a failure while filling is never retried.
     */
    private final JSONArray supportList = new JSONArray();
    private boolean supportListInitialized = false;
    private WeakReference<ImageViewer> imageViewerRef;
    /**
     * Static and shared by every instance, so decodeImageList locks it while inflating.
     * Decompressed image JSON must fit in fewer than 8192 bytes.
     */
    private static final byte[] inflateBuffer = new byte[8 * 1024];
    private BaseAppData appData;
    /**
     * Bound to the main looper, so work that reportLocalEvent and parseMsgQueue post from other
     * threads, including WebView and activity calls, runs on the UI thread in posting order.
     */
    protected Handler handler;

    static boolean isApi17OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * The WebView and image viewer are attached later through the setters. Until setWebView is
     * called, sendJsMessage and the fetch-queue request do nothing.
     */
    public WebJsBridge(BaseAppData appData, Context context) {
        this.appData = appData;
        this.contextRef = new WeakReference(context);
        this.handler = new WeakHandler(Looper.getMainLooper(), this);
    }

    /**
     * These names are reported to the page as supportList by appInfo, and they match the func
     * values dispatchJsCall acts on. A new handler there stays unlisted unless it is added here.
     */
    private void addSupportedMethods(List<String> output) {
        output.add("isAppInstalled");
        output.add("appInfo");
        output.add("open");
        output.add("close");
        output.add("gallery");
    }

    void setWebView(WebView webView) {
        this.webViewRef = new WeakReference(webView);
    }

    /**
     * Passing null clears the viewer, so view_image_list and gallery then fall back to the context
     * if that implements ImageViewer.
     */
    void setImageViewer(ImageViewer viewer) {
        this.imageViewerRef = null;
        if (viewer != null) {
            this.imageViewerRef = new WeakReference(viewer);
        }

    }

    /**
     * Accepts a URI only when its scheme is the custom scheme and its host is a key of
     * allowedHosts. For example, host log_event passes and any other host fails. A URI with no
     * host makes ConcurrentHashMap.containsKey(null) throw NullPointerException, which the catch
     * turns into false.
     */
    boolean isAllowedUri(Uri uri) {
        if (uri == null) {
            return false;
        } else {
            try {
                if (!"bytedance".equals(uri.getScheme())) {
                    return false;
                } else {
                    String host = uri.getHost();
                    return allowedHosts.containsKey(host);
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Does nothing on API 17 and later. Below that, a non-null URL with the custom-scheme prefix
     * is forwarded to reportLocalEvent, and any other URL is ignored.
     */
    void dispatchLocalUrl(String url) {
        if (!isApi17OrLater()) {
            if (url != null) {
                if (url.startsWith("bytedance://")) {
                    this.reportLocalEvent(url);
                }

            }
        }
    }

    /**
     * Exposed to page JavaScript, which calls it off the UI thread, so the work is only queued
     * here. A true result means the URI was accepted and posted, not that it was handled. Missing
     * appData, an empty URL, a parse failure or a disallowed URI all give false.
     */
    @JavascriptInterface
    public boolean reportLocalEvent(String url) {
        Logger.d(TAG, "reportLocalEvent: " + url);
        if (this.appData == null) {
            return false;
        } else if (StringUtils.isEmpty(url)) {
            return false;
        } else {
            try {
                Uri uri = Uri.parse(url);
                if (this.isAllowedUri(uri)) {
                    Message message = this.handler.obtainMessage(10);
                    message.obj = uri;
                    this.handler.sendMessage(message);
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // Exceptions from both cases are swallowed so one malformed request cannot crash the main
        // thread. Unknown what codes are ignored.
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case 10:
                try {
                    Uri uri = null;
                    if (msg.obj instanceof Uri) {
                        uri = (Uri) msg.obj;
                    }
                    if (uri != null) {
                        this.handleUri(uri);
                    }
                } catch (Exception e) {
                }
                break;
            case 11:
                if (msg.obj instanceof JsMessage) {
                    try {
                        this.handleJsMessage((JsMessage) msg.obj);
                    } catch (Exception e) {
                    }
                }
        }
    }

    /**
     * Branches on the host that isAllowedUri already vetted. Any exception is logged rather than
     * thrown back into handleMsg.
     */
    void handleUri(Uri uri) {
        try {
            String host = uri.getHost();
            if ("log_event".equals(host)) {
                String category = uri.getQueryParameter("category");
                String tag = uri.getQueryParameter("tag");
                String label = uri.getQueryParameter("label");
                // Both numbers default to 0. A missing parameter makes Long.parseLong(null) throw
                // NumberFormatException, which is caught, as are non-numeric values.
                long value = 0L;
                long extValue = 0L;
                try {
                    value = Long.parseLong(uri.getQueryParameter("value"));
                } catch (Exception e) {
                }
                try {
                    extValue = Long.parseLong(uri.getQueryParameter("ext_value"));
                } catch (Exception w) {
                }
                // A label goes out only as extra JSON, and only when it is non-empty. Otherwise
                // the extras argument stays null.
                JSONObject extJson = null;
                if (!StringUtils.isEmpty(label)) {
                    extJson = new JSONObject();
                    extJson.put("label", label);
                }
                SessionStore.onEvent(this.contextRef.get(), "umeng", category, tag, value, extValue, false, extJson);
            } else if ("download_app".equals(host)) {
                String appName = uri.getQueryParameter("app_name");
                String downloadUrl = uri.getQueryParameter("download_url");
                AppUtil.startDownload(downloadUrl, appName, this.contextRef.get(), true);
            } else if ("disable_swipe".equals(host)) {
                Context context = this.contextRef != null ? this.contextRef.get() : null;
                if (context instanceof SwipeBackActivity) {
                    SwipeBackActivity swipeActivity = (SwipeBackActivity) context;
                    swipeActivity.disableSwipeBack();
                }
            } else if ("view_image_list".equals(host)) {
                try {
                    // An explicitly set viewer wins. The hosting context is used only when no
                    // viewer is set or the weak reference was cleared.
                    ImageViewer viewer = this.imageViewerRef != null ? this.imageViewerRef.get() : null;
                    if (viewer == null) {
                        Context context = this.contextRef != null ? this.contextRef.get() : null;
                        if (context instanceof ImageViewer) {
                            viewer = (ImageViewer) context;
                        }
                    }

                    if (viewer != null) {
                        List<ImageItem> items = new ArrayList();
                        // Fills items from the data parameter and returns the starting index.
                        // Nothing is shown when decoding yields no items.
                        int index = this.decodeImageList(uri, items);
                        if (!items.isEmpty()) {
                            viewer.showImages(items, index);
                        }
                    }
                } catch (Exception e) {
                }
            } else if ("close_current_page".equals(host)) {
                Context context = this.contextRef.get();
                if (context != null && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.finish();
                }
            } else if ("private".equals(host) || "dispatch_message".equals(host)) {
                // The whole URL string is forwarded because handleBridgeUrl matches exact string
                // prefixes, not parsed parts.
                this.handleBridgeUrl(uri.toString());
            }
        } catch (Exception e) {
            Logger.w(TAG, "handleUri exception: " + e);
        }

    }

    // "data" holds a URL-safe Base64, deflate-compressed JSON array of images
    private int decodeImageList(Uri uri, List<ImageItem> output) {
        // Returns the starting index, 0 on any failure. Items added before a later failure, such
        // as a bad index value, stay in output and are still shown.
        if (output == null) {
            return 0;
        } else {
            int index = 0;
            try {
                String data = uri.getQueryParameter("data");
                if (StringUtils.isEmpty(data)) {
                    return index;
                }

                // The payload is URL-safe Base64, and Inflater with default settings expects
                // zlib-wrapped deflate data.
                byte[] in = Base64.decode(data, Base64.URL_SAFE);
                Inflater inflater = new Inflater();
                inflater.setInput(in);
                String imagesJson;
                // Locked because the buffer is static and shared by all bridge instances. The
                // string is built before the lock is released so another caller cannot overwrite
                // the bytes.
                synchronized (inflateBuffer) {
                    int len;
                    try {
                        // A single inflate call into the buffer. inflater.end() in the finally
                        // block frees the native inflater even when inflate throws
                        // DataFormatException.
                        len = inflater.inflate(inflateBuffer);
                    } finally {
                        inflater.end();
                    }
                    // A length of 0 means nothing was produced. A length equal to the buffer size
                    // may be cut off, so it is rejected too: 8191 bytes are accepted and 8192 are
                    // not.
                    if (len <= 0 || len >= inflateBuffer.length) {
                        return index;
                    }

                    imagesJson = new String(inflateBuffer, 0, len, "UTF-8");
                }

                JSONArray imagesArr = new JSONArray(imagesJson);
                int i = 0;

                for (int n = imagesArr.length(); i < n; ++i) {
                    output.add(ImageItem.fromJson(imagesArr.getJSONObject(i), false));
                }

                String indexStr = uri.getQueryParameter("index");
                if (!StringUtils.isEmpty(indexStr)) {
                    // parseInt failure lands in the catch and returns 0. The parsed index is
                    // passed to the viewer as given.
                    index = Integer.parseInt(indexStr);
                }
            } catch (Exception e) {
                Logger.w(TAG, "view_image_list exception: " + e);
            }

            return index;
        }
    }

    /**
     * Lifecycle hooks with no behaviour, so callers may invoke them in any order.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Shows at most one prompt at a time by dismissing any earlier one that is still showing.
     * Nothing happens without an origin, a callback or a hosting activity.
     */
    void showGeolocationPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if (!StringUtils.isEmpty(origin) && callback != null) {
            Activity activity = this.getActivity();
            if (activity == null) {
                return;
            }

            AlertDialog oldDlg = null;
            if (this.dialogRef != null) {
                oldDlg = this.dialogRef.get();
            }

            if (oldDlg != null && oldDlg.isShowing()) {
                oldDlg.dismiss();
            }

            AlertDialog.Builder builder = this.appData.createDialogBuilder(activity);
            builder.setTitle(ResourcesId.inst().getId("string", "geo_dlg_title"));
            // The origin is inserted as the single format argument of the message string, so the
            // string resource must contain one placeholder.
            builder.setMessage(activity.getString(ResourcesId.inst().getId("string", "geo_dlg_message"), new Object[]{origin}));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                // Per GeolocationPermissions.Callback.invoke(origin, allow, retain), Allow grants
                // access and retains the decision, while Disallow denies it without retaining it.
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        callback.invoke(origin, false, false);
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        callback.invoke(origin, true, true);
                        dialog.dismiss();
                    }

                }
            };
            builder.setNegativeButton(ResourcesId.inst().getId("string", "geo_dlg_disallow"), listener);
            builder.setPositiveButton(ResourcesId.inst().getId("string", "geo_dlg_allow"), listener);
            // Not cancelable, so back presses cannot close it and the callback is answered only
            // through one of the two buttons.
            builder.setCancelable(false);
            AlertDialog dlg = builder.show();
            // Stored weakly so the next prompt or dismissGeoDialog can close it without keeping
            // the dialog alive.
            this.dialogRef = new WeakReference(dlg);
        }
    }

    /**
     * Closes the prompt from showGeolocationPrompt if it is still showing. It does nothing if none
     * was shown or the reference was cleared, and it never invokes the permission callback.
     */
    void dismissGeoDialog() {
        AlertDialog oldDlg = null;
        if (this.dialogRef != null) {
            oldDlg = this.dialogRef.get();
        }

        if (oldDlg != null && oldDlg.isShowing()) {
            oldDlg.dismiss();
        }

    }

    private WebView getWebView() {
        return this.webViewRef != null ? this.webViewRef.get() : null;
    }

    private Activity getActivity() {
        Context ctx = this.contextRef != null ? this.contextRef.get() : null;
        if (ctx == null) {
            return null;
        } else {
            return ctx instanceof Activity ? (Activity) ctx : null;
        }
    }

    /**
     * Delivers a JSON object to the page by loading a javascript: URL that calls the page bridge's
     * handler. JSONObject.toString yields a valid object literal for that call. The message is
     * dropped silently when the WebView is gone.
     */
    private void sendJsMessage(JSONObject msgjson) {
        if (msgjson == null) {
            return;
        }

        WebView webView = this.getWebView();
        if (webView != null) {
            String url = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(" + msgjson.toString() + ")";
            webView.loadUrl(url);
            if (Logger.debug()) {
                Logger.v(TAG, "js_msg " + url);
            }
        }

    }

    /**
     * Handles two URL shapes. The exact dispatch_message URL asks the page to flush its queue. The
     * page answers with the setresult prefix, then a scene, a separator and Base64 text, for
     * example .../setresult/SCENE_FETCHQUEUE, separator, <base64>, which goes to parseMsgQueue.
     */
    void handleBridgeUrl(String url) {
        if (url == null) {
            return;
        }

        if (!url.startsWith("bytedance://")) {
            return;
        }

        String setResultBaseUrl = "bytedance://private/setresult/";
        String fetchQueueUrl = "bytedance://dispatch_message/";

        try {
            // Exact equality, so the same URL with a query or extra path is not treated as a fetch
            // request and falls through to the prefix check.
            if (url.equals(fetchQueueUrl)) {
                WebView webView = this.getWebView();
                if (webView != null) {
                    webView.loadUrl("javascript:ToutiaoJSBridge._fetchQueue()");
                }

                return;
            }

            if (!url.startsWith(setResultBaseUrl)) {
                return;
            }

            int setResultBaseUrlLength = setResultBaseUrl.length();
            // The search starts after the prefix, so a found position is always at least the
            // prefix length. When no separator exists, -1 fails the test and the URL is ignored.
            int separatorPos = url.indexOf(38, setResultBaseUrlLength);
            if (separatorPos > 0) {
                String sceneString = url.substring(setResultBaseUrlLength, separatorPos);
                String messageQueueStr = url.substring(separatorPos + 1);
                // Other scenes, or an empty payload after the separator, are ignored without a
                // reply to the page.
                if (sceneString.equals("SCENE_FETCHQUEUE") && messageQueueStr.length() > 0) {
                    this.parseMsgQueue(messageQueueStr);
                }

                return;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs only messages of type call. The callback goes out before copyToClipboard or
     * download_app run. dispatchJsCall does not handle those two funcs, so they never send a
     * callback.
     */
    private void handleJsMessage(JsMessage message) throws JSONException {
        if (!"call".equals(message.type)) {
            return;
        }

        // the params object also receives the call's results
        JSONObject jsonResult = message.params;
        // Because results are written into params, the callback echoes the inputs as well. For
        // example, isAppInstalled with pkg_name "x" replies {"pkg_name":"x","installed":1}.
        boolean needCallback = this.dispatchJsCall(message, jsonResult);
        if (needCallback && !StringUtils.isEmpty(message.callbackId)) {
            this.sendCallback(message.callbackId, jsonResult);
        }

        if ("copyToClipboard".equals(message.func)) {
            this.copyContent(message.params);
        } else if ("download_app".equals(message.func)) {
            String app_name = message.params.optString("app_name");
            AppUtil.startDownload(message.params.optString("download_url"), app_name, this.contextRef.get(), true);
        }
    }

    /**
     * Acts only when the key content is present. The toast is shown before the text is copied.
     */
    private void copyContent(JSONObject jsonObject) {
        if (jsonObject.has("content")) {
            UIUtils.displayToast(this.contextRef.get(), ResourcesId.inst().getId("string", "game_record_clipboard"));
            ClipboardCompat.setText(this.contextRef.get(), "copyToClipboard", jsonObject.optString("content"));
        }
    }

    /**
     * Wraps the result in the envelope the page handler reads, with message type callback, the id
     * and the params. __params is omitted when params is null, and failures are swallowed.
     */
    private void sendCallback(String callbackId, JSONObject params) {
        try {
            JSONObject json = new JSONObject();
            json.put("__msg_type", "callback");
            json.put("__callback_id", callbackId);
            if (params != null) {
                json.put("__params", params);
            }

            this.sendJsMessage(json);
        } catch (Exception e) {
        }

    }

    /**
     * Returns whether the caller should reply. Unknown funcs and close return false, so they get
     * no callback. Open and gallery always report code 1, even when openSchemeUrl or openGallery
     * returned early without opening anything.
     */
    private boolean dispatchJsCall(JsMessage message, JSONObject jsonResult) throws JSONException {
        boolean needCallback = false;
        String func = message.func;
        JSONObject params = message.params;
        if ("isAppInstalled".equals(func)) {
            needCallback = this.checkAppInstalled(params, jsonResult);
        } else if ("appInfo".equals(func)) {
            needCallback = this.getAppInfo(jsonResult);
        } else {
            if ("close".equals(func)) {
                Context browser = this.contextRef != null ? this.contextRef.get() : null;
                if (browser instanceof BrowserActivity) {
                    BrowserActivity activity = (BrowserActivity) browser;
                    activity.finish();
                }

                return needCallback;
            }

            if ("open".equals(func)) {
                this.openSchemeUrl(message.params);
                jsonResult.put("code", 1);
                needCallback = true;
            } else if ("gallery".equals(func)) {
                jsonResult.put("code", 1);
                this.openGallery(params, jsonResult);
                needCallback = true;
            }
        }

        return needCallback;
    }

    /**
     * Decodes the page's queue, a Base64 JSON array, on the caller's thread, then posts each valid
     * call to the main thread in array order. new String(bytes) uses the platform default charset,
     * which is UTF-8 on Android.
     */
    private void parseMsgQueue(String messageQueue) {
        try {
            byte[] base64 = Base64.decode(messageQueue, Base64.NO_WRAP);
            String json = new String(base64);
            if (Logger.debug()) {
                Logger.d(TAG, json);
            }

            JSONArray array = new JSONArray(json);
            int i = 0;

            for (int n = array.length(); i < n; ++i) {
                JSONObject object = array.getJSONObject(i);
                JsMessage msg = new JsMessage();
                // getString throws when __msg_type is missing. That ends the whole loop in the
                // catch, while calls from earlier items are already posted.
                msg.type = object.getString("__msg_type");
                msg.callbackId = object.optString("__callback_id", null);
                msg.func = object.optString("func");
                msg.params = object.optJSONObject("params");
                // params is never null afterwards, so handlers can write results into it without
                // checks.
                if (msg.params == null) {
                    msg.params = new JSONObject();
                }
                if (!StringUtils.isEmpty(msg.type) && !StringUtils.isEmpty(msg.func)) {
                    Message posMsg = this.handler.obtainMessage(11);
                    posMsg.obj = msg;
                    this.handler.sendMessage(posMsg);
                }
            }
        } catch (Exception e) {
            if (Logger.debug()) {
                Logger.w(TAG, "failed to parse jsbridge msg queue " + messageQueue);
            } else {
                Logger.w(TAG, "failed to parse jsbridge msg queue");
            }
        }

    }

    /**
     * installed is -1 when unknown (no params, no context, or neither name nor URL given), 1 when
     * installed and 0 when not. The package name is tried first. The open_url intent is tried only
     * when that did not give 1, so an absent package with a resolvable URL ends as 1. Always asks
     * for a callback.
     */
    private boolean checkAppInstalled(JSONObject params, JSONObject jsonResult) throws JSONException {
        if (params == null) {
            jsonResult.put("installed", -1);
            return true;
        } else {
            String name = params.optString("pkg_name");
            String url = params.optString("open_url");
            Context context = this.contextRef != null ? this.contextRef.get() : null;
            int result = -1;
            if (context != null) {
                if (!StringUtils.isEmpty(name)) {
                    result = ToolUtils.isInstalledApp(context, name) ? 1 : 0;
                }

                if (result != 1 && !StringUtils.isEmpty(url)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    result = ToolUtils.isInstalledApp(context, intent) ? 1 : 0;
                }
            }

            jsonResult.put("installed", result);
            return true;
        }
    }

    /**
     * getAppName always returns null here, so appName always comes from the AppInfoProvider.
     */
    private boolean getAppInfo(JSONObject jsonResult) throws JSONException {
        if (!this.supportListInitialized) {
            this.supportListInitialized = true;
            List<String> supportedMethods = new ArrayList();
            this.addSupportedMethods(supportedMethods);

            try {
                for (String method : supportedMethods) {
                    this.supportList.put(method);
                }
            } catch (Exception e) {
            }
        }

        AppInfoProvider appContext = appData.getAppContext();
        String appName = this.getAppName();
        if (StringUtils.isEmpty(appName)) {
            appName = appContext.getAppName();
        }

        jsonResult.put("appName", appName);
        jsonResult.put("appVersion", appContext.getVersionName());
        jsonResult.put("versionCode", appContext.getVersionCode());
        jsonResult.put("netType", NetworkUtils.getNetworkAccessType(appContext.getContext()));
        jsonResult.put("supportList", this.supportList);
        return true;
    }

    private String getAppName() {
        return null;
    }

    /**
     * Accepts two formats. The first is image_list, objects where only items passing isValid are
     * kept. The second is images, plain strings where only http URLs are kept, and it is used only
     * when the first yields nothing. Returns silently without a viewer, an exception or any
     * images.
     */
    private void openGallery(JSONObject params, JSONObject jsonResult) {
        try {
            ImageViewer viewer = this.imageViewerRef != null ? this.imageViewerRef.get() : null;
            if (viewer == null) {
                Context context = this.contextRef != null ? this.contextRef.get() : null;
                if (context instanceof ImageViewer) {
                    viewer = (ImageViewer) context;
                }
            }

            if (viewer == null) {
                return;
            }

            int index = params.optInt("index", 0);
            List<ImageItem> items = new ArrayList();
            JSONArray imageList = params.optJSONArray("image_list");
            int i;
            if (imageList != null && imageList.length() > 0) {
                i = 0;
                for (int n = imageList.length(); i < n; ++i) {
                    ImageItem imageItem = ImageItem.fromJson(imageList.getJSONObject(i), false);
                    if (imageItem.isValid()) {
                        items.add(imageItem);
                    }
                }
            }

            if (items.isEmpty()) {
                imageList = params.optJSONArray("images");
                if (imageList != null && imageList.length() > 0) {
                    i = 0;
                    for (int n = imageList.length(); i < n; ++i) {
                        String imageUrl = imageList.getString(i);
                        if (AppUtil.isHttpUrl(imageUrl)) {
                            items.add(new ImageItem(imageUrl, null));
                        }
                    }
                }
            }

            // Out-of-range indexes fall back to the first image. For example, index 5 with 3
            // images becomes 0, and so does -1.
            if (index < 0 || index >= items.size()) {
                index = 0;
            }

            if (!items.isEmpty()) {
                viewer.showImages(items, index);
            }
        } catch (Exception e) {
        }

    }

    private void openSchemeUrl(JSONObject params) {
        try {
            Context context = this.contextRef != null ? this.contextRef.get() : null;
            Activity activity = context instanceof Activity ? (Activity) context : null;
            if (activity == null) {
                return;
            }

            if ((activity instanceof ActiveCheckable) && !((ActiveCheckable) activity).isActive()) {
                return;
            }

            String type = params.optString("type");
            if (StringUtils.isEmpty(type)) {
                return;
            }

            // reject types containing ':' so only sslocal:// urls are built
            if (type.indexOf(58) >= 0) {
                return;
            }

            UrlBuilder builder = new UrlBuilder("sslocal://" + type);
            JSONObject args = params.optJSONObject("args");
            if (args != null && args.length() > 0) {
                // Only Integer, Long, Double and String values become query parameters. Booleans,
                // nulls, nested objects and arrays are silently dropped.
                Iterator iter = args.keys();

                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Object value = args.get(key);
                    if (value instanceof Integer) {
                        builder.addParam(key, (Integer) value);
                    } else if (value instanceof Long) {
                        builder.addParam(key, (Long) value);
                    } else if (value instanceof Double) {
                        builder.addParam(key, (Double) value);
                    } else if (value instanceof String) {
                        builder.addParam(key, (String) value);
                    }
                }
            }

            String url = builder.build();
            if (Logger.debug()) {
                Logger.v(TAG, "js open: " + url);
            }

            UrlOpener.open(activity, url, null, BrowserActivity.class);
        } catch (Exception e) {
        }

    }

    /**
     * One queued call from the page. Only type "call" is run, callbackId is null when the page
     * wants no reply, and parseMsgQueue never leaves params null.
     */
    protected static class JsMessage {
        public String type;
        String callbackId;
        String func;
        public JSONObject params;

        protected JsMessage() {
        }
    }
}
