/*
 * Checks GameSdk.init from outside: that it builds the SDK once with GameAppData and no login,
 * that getInstance fails before it, and that a login stored by an earlier init is picked up by the
 * next one. guestLogin and lastEvent are shared helpers: the first logs in as a guest through the
 * real screens, and the second reads the newest stored stats event.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ss.union.TestSdk;
import com.ss.union.example.ExampleGameActivity;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.pay.PayManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSdkInitTest {

    @org.junit.Before
    public void setUp() {
        // Statics persist between Robolectric tests, so each test starts from an SDK that was
        // never initialized.
        com.ss.union.TestSdk.reset();
    }

    @Test
    public void initBuildsTheSdkWithGameAppDataAndNobodyLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        GameSdk.init(app, System.getProperty("standin.clientId"), System.getProperty("standin.payKey"));
        GameSdk sdk = GameSdk.getInstance();
        // A second init with other ids must give back the same instance, so ids passed later are
        // ignored.
        GameSdk.init(app, "other", "other");
        assertSame(sdk, GameSdk.getInstance());
        assertTrue(BaseAppData.getInstance() instanceof GameAppData);
        assertFalse(SpipeData.instance().isLogin());
    }

    @Test(expected = IllegalArgumentException.class)
    public void getInstanceBeforeInitThrows() {
        GameSdk.getInstance();
    }

    @Test
    public void initWithAStoredLoginGivesPayManagerTheTokenAndSessionStoreTheUser() throws Exception {
        TestSdk.init();
        SpipeData login = guestLogin();
        String token = login.getAccessToken();
        String openId = login.getOpenId();

        // reset forgets only the in-memory singletons; what the first login stored survives, and
        // the fresh init below must restore it.
        TestSdk.reset();
        GameSdk.init(RuntimeEnvironment.getApplication(), TestSdk.CLIENT_ID, TestSdk.PAY_KEY);
        assertEquals(token, PayManager.getInstance().getAccessToken());
        GameSdk.getInstance().onEvent("game", "restart", 0, 0, false, null);
        JSONObject header = lastEvent().getJSONObject("header");
        assertEquals(openId, header.getString("open_id"));
        // The event header must carry the stored user's open id and the uid type the guest login
        // gave.
        assertEquals(14, header.getInt("uid_type"));
    }

    /** A guest login from the select screen, as a person does it from the example game. */
    public static SpipeData guestLogin() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        game.getLoginButton().performClick();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, started).setup().get();
        // A short settle lets the select screen finish setting up before its visitor row is
        // clicked.
        TestSdk.settle(100);
        screen.findViewById(ResourcesId.inst().getId("id", "visitor_login_rl")).performClick();
        // The login answer arrives from the network on another thread, so the main looper is
        // pumped until SpipeData reports a login.
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SpipeData.instance().isLogin();
            }
        });
        return SpipeData.instance();
    }

    /** The newest event SessionStore kept. */
    public static JSONObject lastEvent() throws Exception {
        JSONArray events = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("session_store", Context.MODE_PRIVATE).getString("events", "[]"));
        // With no stored event the array is empty, and index -1 makes getJSONObject throw a
        // JSONException, failing the test.
        return events.getJSONObject(events.length() - 1);
    }
}
