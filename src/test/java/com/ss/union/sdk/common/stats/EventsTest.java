/*
 * Checks, under Robolectric, that a guest login, a game's own onEvent call and a pay attempt each
 * leave an event in the session_store shared preferences. It also checks that every such event
 * carries a header with the device id, the client key, the logged-in open id and uid type 14. The
 * test drives the SDK in a fixed order (init, guest login, event, pay), then reads the stored JSON
 * array once. It finds each event in that array by category and tag with find.
 */
package com.ss.union.sdk.common.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ss.union.TestSdk;
import com.ss.union.example.ExampleGameActivity;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.GameSdkInitTest;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.PayManager;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game, login screen and pay events reach SessionStore with their header. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void gameLoginAndPayEventsCarryTheHeader() throws Exception {
        TestSdk.init();
        SpipeData user = GameSdkInitTest.guestLogin();
        GameSdk.getInstance().onEvent("game", "level_up", 3, 0, false, null);
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // The assertion below expects error_code 103 on the pay_fail event for this request; the
        // callback's own result is not checked.
        PayManager.getInstance().pay(game, new PayRequestData("order" + System.nanoTime(), "", 600), new SSPayCallback() {
            @Override
            public void onPayResult(int code, String message) {
            }
        });

        // An absent key parses as an empty array, so a missing event fails in find with its
        // category and tag, not in parsing.
        JSONArray events = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("session_store", Context.MODE_PRIVATE).getString("events", "[]"));
        assertEquals("guest_login_success", find(events, "SDK_GAME", "login_success").getJSONObject("ext_json").getString("label"));
        assertEquals(3, find(events, "game", "level_up").getLong("value"));
        assertEquals(103, find(events, "PaySDK", "pay_fail").getJSONObject("ext_json").getInt("error_code"));
        assertFalse(SessionStore.getDeviceId().isEmpty());
        for (String[] e : new String[][]{{"SDK_GAME", "login_success"}, {"game", "level_up"}, {"PaySDK", "pay_fail"}}) {
            JSONObject header = find(events, e[0], e[1]).getJSONObject("header");
            assertEquals(SessionStore.getDeviceId(), header.getString("device_id"));
            assertEquals(TestSdk.CLIENT_ID, header.getString("client_key"));
            assertEquals(user.getOpenId(), header.getString("open_id"));
            assertEquals(14, header.getInt("uid_type"));
        }
    }

    private static JSONObject find(JSONArray events, String category, String tag) throws Exception {
        JSONObject found = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // If several events share category and tag, the last one in the array wins; if none
            // matches, the assertion fails with "category/tag" as its message.
            if (category.equals(e.getString("category")) && tag.equals(e.getString("tag"))) {
                found = e;
            }
        }
        assertNotNull(category + "/" + tag, found);
        return found;
    }
}
