/*
 * Exercises the page bridge by feeding bridge-scheme URLs to the WebViewClient's
 * shouldOverrideUrlLoading. It then reads back what the WebView loads, stores or does. A call from
 * the page travels as a Base64 JSON array inside a setresult URL. The bridge answers by loading a
 * javascript: URL whose argument is the callback JSON, which call() unwraps. Other hosts act
 * directly: fetching the queue, logging an event into session_store prefs, turning off swipe-back,
 * opening a URL and closing the page.
 */
package com.ss.union.sdk.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ss.union.TestSdk;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The page's bridge-scheme URLs, through the browser fragment's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeTest {

    private static final String PAGE = "http://agreement.example/user_agreement/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets the version the package manager reports, before init, so appVersion in the appInfo
        // answer has a known value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.1";
        TestSdk.init();
    }

    @Test
    public void dispatchMessageFetchesTheQueue() {
        BrowserActivity a = browser(false);
        // dispatch_message makes the bridge load the queue-fetch script instead of navigating.
        navigate(a, "bytedance://dispatch_message/");
        assertEquals("javascript:ToutiaoJSBridge._fetchQueue()", shadowOf(BrowserTest.webView(a)).getLastLoadedUrl());
    }

    @Test
    public void appInfoIsAnsweredWithNameVersionAndNetType() throws Exception {
        // An active, connected Wi-Fi network makes netType report wifi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        BrowserActivity a = browser(false);
        // no params: the call still gets its answer
        JSONObject answer = call(a, new JSONObject().put("__msg_type", "call").put("__callback_id", "7").put("func", "appInfo"));
        assertEquals("callback", answer.getString("__msg_type"));
        // The callback id comes back unchanged, so the page can pair the answer with its call.
        assertEquals("7", answer.getString("__callback_id"));
        JSONObject params = answer.getJSONObject("__params");
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), params.getString("appName"));
        assertEquals("2.5.1", params.getString("appVersion"));
        assertEquals("wifi", params.getString("netType"));
    }

    @Test
    public void isAppInstalledAnswersOneOrZero() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.othergame";
        // Only this extra package is registered, so a name that is not installed answers 0.
        shadowOf(app.getPackageManager()).installPackage(other);
        BrowserActivity a = browser(false);
        assertEquals(1, installed(a, "com.example.othergame"));
        assertEquals(0, installed(a, "com.example.missing"));
    }

    @Test
    public void logEventReachesTheSessionStore() throws Exception {
        BrowserActivity a = browser(false);
        // Query parameters become event fields: value and ext_value are read as numbers, and label
        // lands inside ext_json.
        navigate(a, "bytedance://log_event?category=web&tag=share_click&label=wx&value=3&ext_value=9");
        JSONArray events = new JSONArray(app.getSharedPreferences("session_store", Context.MODE_PRIVATE).getString("events", "[]"));
        // Read from the end, since the stored array may already hold earlier events.
        JSONObject e = events.getJSONObject(events.length() - 1);
        assertEquals("web", e.getString("category"));
        assertEquals("share_click", e.getString("tag"));
        assertEquals(3, e.getLong("value"));
        assertEquals(9, e.getLong("ext_value"));
        assertEquals("wx", e.getJSONObject("ext_json").getString("label"));
    }

    @Test
    public void disableSwipeTurnsTheSwipeBackOff() {
        BrowserActivity swiping = browser(true);
        // With use_swipe on and no bridge call, a swipe across the overlay finishes the activity.
        swipeRight(swiping);
        assertTrue(swiping.isFinishing());

        BrowserActivity a = browser(true);
        navigate(a, "bytedance://disable_swipe");
        swipeRight(a);
        assertFalse(a.isFinishing());
    }

    @Test
    public void closeCurrentPageFinishesAndOtherHostsAreIgnored() {
        BrowserActivity a = browser(false);
        WebView web = BrowserTest.webView(a);
        // Both URLs are consumed (true), but neither closes the page. open loads its decoded url
        // parameter in the same WebView.
        assertTrue(navigate(a, "bytedance://close_current_page_now"));
        assertTrue(navigate(a, "bytedance://open?url=" + Uri.encode(PAGE)));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        navigate(a, "bytedance://close_current_page");
        assertTrue(a.isFinishing());
    }

    private BrowserActivity browser(boolean swipe) {
        // use_swipe decides whether the swipe overlay can finish the page.
        Intent intent = new Intent(app, BrowserActivity.class).setData(Uri.parse(PAGE)).putExtra("use_swipe", swipe);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /** The page navigates to url: the WebViewClient decides, then the main looper runs. */
    private static boolean navigate(BrowserActivity a, String url) {
        WebView web = BrowserTest.webView(a);
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // The main looper is drained so any work the bridge posted has run before the caller
        // inspects results.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Hands one message to the bridge as the page's queue and returns the callback it loads. */
    private static JSONObject call(BrowserActivity a, JSONObject message) throws Exception {
        // The queue is the message array as UTF-8 JSON, Base64 without line breaks, appended after
        // SCENE_FETCHQUEUE&.
        String queue = Base64.encodeToString(new JSONArray().put(message).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        navigate(a, "bytedance://private/setresult/SCENE_FETCHQUEUE&" + queue);
        String js = shadowOf(BrowserTest.webView(a)).getLastLoadedUrl();
        String prefix = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(";
        // The answer is the callback JSON wrapped in the handler call. Cutting off the prefix and
        // the final ) leaves just {...}.
        assertTrue(js, js.startsWith(prefix) && js.endsWith(")"));
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    private static int installed(BrowserActivity a, String pkg) throws Exception {
        // The package name doubles as the callback id. The result is read from __params.installed.
        JSONObject message = new JSONObject().put("__msg_type", "call").put("__callback_id", pkg).put("func", "isAppInstalled")
                .put("params", new JSONObject().put("pkg_name", pkg));
        return call(a, message).getJSONObject("__params").getInt("installed");
    }

    /** A quick finger move to the right across the page. */
    private static void swipeRight(BrowserActivity a) {
        View overlay = a.findViewById(BrowserTest.id("swipe_overlay"));
        // Four events 10 ms apart move x from 20 to 450 while y only drifts from 300 to 310: a
        // fast, mostly horizontal drag to the right.
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 305, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 305, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 450, 310, 0));
    }
}
