/*
 * Checks that resuming a game activity makes BaseAppData fetch settings from the config answer set
 * through TestSdk.standin, store them in app_setting prefs and fire tick listeners. It also checks
 * that a second resume soon after applies nothing new, and that an error answer keeps the stored
 * settings. A last test shows that IdCache keeps a re-added id once, at the newest end. The After
 * step restores the default config answer so later tests start from it.
 */
package com.ss.union.sdk.article.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ss.union.TestSdk;
import com.ss.union.example.ExampleGameActivity;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.IdCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** Lifecycle reporting drives the settings fetch into the app_setting prefs, and ticks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The default app settings JSON, put back after every test so one test's answer does not carry
     * into the next.
     */
    private static final String START_APP = "{\"max_notify_count\":5,\"notify_fresh_period\":60,\"intercept_urls\":[],"
            + "\"allow_html_video\":1,\"webview_destroy_mode\":2,\"download_white_list\":[],"
            + "\"send_install_apps_interval\":0,\"send_recent_apps_interval\":0}";

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_setting", Context.MODE_PRIVATE);

    @After
    public void restoreStandin() throws Exception {
        setStandin(START_APP, "1");
    }

    private static void setStandin(String app, String playRecorder) throws Exception {
        // The config answer is form-encoded: app carries the URL-encoded JSON and play_recorder a
        // flag.
        TestSdk.standin("config", "app=" + URLEncoder.encode(app, "UTF-8") + "&play_recorder=" + playRecorder);
    }

    @Test
    public void resumeFetchesTheSettingsOnceWithinTheSpacingAndTicks() throws Exception {
        setStandin("{\"intercept_urls\":[\"market:\"],\"http_referer\":\"http://ref.example/a\"}", "1");
        TestSdk.init();
        // Runs whatever init posted before the tick listener is added.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] ticks = {0};
        BaseAppData.TickListener listener = new BaseAppData.TickListener() {
            @Override
            public void onTick() {
                ticks[0]++;
            }
        };
        BaseAppData.getInstance().addTickListener(listener);

        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fetch completes asynchronously, so http_referer is polled. Once it appears,
                // the other keys from the same answer are checked.
                return "http://ref.example/a".equals(prefs.getString("http_referer", null));
            }
        });
        assertEquals("[\"market:\"]", prefs.getString("intercept_urls", null));
        // play_recorder=1 in the answer is stored as open_game_play_recorder true.
        assertTrue(prefs.getBoolean("open_game_play_recorder", false));
        assertTrue(ticks[0] > 0);

        // A different answer (ref b, recorder 0) follows a quick pause and resume. The prefs still
        // hold ref a and true, so no second fetch was applied within the spacing.
        setStandin("{\"http_referer\":\"http://ref.example/b\"}", "0");
        game.pause().resume();
        TestSdk.settle(1000);
        assertEquals("http://ref.example/a", prefs.getString("http_referer", null));
        assertTrue(prefs.getBoolean("open_game_play_recorder", false));
    }

    @Test
    public void aNotifyIdAddedAgainWithANewTimeIsKeptOnce() {
        IdCache ids = new IdCache(10);
        // Entries are id|time joined by @. Re-adding id 1 with time 40 drops 1|10 and appends the
        // new entry, giving 2|20@3|30@1|40.
        ids.loadIds("1|10@2|20@3|30");
        IdCache.Id again = ids.new Id();
        again.parseString("1|40");
        ids.addId(again);
        assertEquals("2|20@3|30@1|40", ids.saveIds());
    }

    @Test
    public void anErrorAnswerLeavesTheStoredSettings() throws Exception {
        prefs.edit().putString("http_referer", "http://ref.example/kept").putString("intercept_urls", "[\"market:\"]").commit();
        TestSdk.reset();
        // A wrong client name makes the settings request end in MSG_GET_SETTING_ERROR.
        GameSdk.init(RuntimeEnvironment.getApplication(), "not_the_client", TestSdk.PAY_KEY);

        // resumed by hand, so the main looper holds the answer until the test runs it
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).create().get();
        GameSdk.getInstance().reportResume(game);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the error message is queued. This thread has not idled the
        // main looper, so the message is still waiting there.
        while (!BaseAppData.getInstance().handler.hasMessages(CommonConstants.MSG_GET_SETTING_ERROR) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("no error answer", BaseAppData.getInstance().handler.hasMessages(CommonConstants.MSG_GET_SETTING_ERROR));
        // Delivers the error. The referer and the intercept list read afterwards are still the
        // ones written at the start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://ref.example/kept", BaseAppData.getInstance().getHttpReferer());
        assertTrue(BaseAppData.getInstance().isInterceptUrl("market://details"));
        assertEquals("[\"market:\"]", prefs.getString("intercept_urls", null));
    }
}
