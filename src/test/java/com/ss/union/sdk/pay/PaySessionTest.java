/*
 * Checks that the pay sessions of the two providers turn their answers into SSPayCallback codes.
 * For WeChat, a web page result is delivered through GameSdk.onActivityResult; for Alipay,
 * AliPaySession.onResult parses a resultStatus string. Each result is recorded in results as "code
 * message", so a test can assert the whole sequence at once.
 */
package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.sdk.pay.Session.AliPaySession;
import com.ss.union.sdk.pay.Session.PayOrder;
import com.ss.union.sdk.pay.Session.WechatPaySession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pay results behind the RSA order check: the provider sessions' answers reach the game's callback. */
@RunWith(RobolectricTestRunner.class)
public class PaySessionTest {

    private Activity game;
    private final List<String> results = new ArrayList<String>();
    private final SSPayCallback callback = new SSPayCallback() {
        public void onPayResult(int code, String message) {
            results.add(code + " " + message);
        }
    };

    @Before
    public void setUp() {
        TestSdk.init();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void wechatPageResultThroughGameSdkOnActivityResult() throws Exception {
        // A create-order answer with pay type 6 and a web pay URL; createSession turns it into a
        // WechatPaySession.
        String order = "{\"message\":\"success\",\"data\":{\"pay_type\":6,\"out_trade_no\":\"t1\","
                + "\"web_pay_url\":\"https://i.gameservice.example/game_pay/h5/?prepay_id=p1\"}}";
        // Each pass opens a new session: page result 0 becomes code 0, and -2 becomes code -1 with
        // the raw value as message.
        for (String pageResult : new String[]{"0", "-2"}) {
            assertTrue(PayManager.getInstance().createSession(game, order, callback) instanceof WechatPaySession);
            // the page finishes with RESULT_CANCELED even when paid; the game forwards its result
            GameSdk.getInstance().onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("pay_result", pageResult));
        }
        // one result per session: a second delivery finds no session
        assertEquals(false, PayManager.getInstance().handlePayResult(new Intent().putExtra("pay_result", "0")));
        assertEquals(Arrays.asList("0 0", "-1 -2"), results);
    }

    @Test
    public void alipayResultStatusMapping() {
        for (String status : new String[]{"9000", "6001", "4000"}) {
            new AliPaySession(game, new PayOrder(), callback).onResult("resultStatus={" + status + "};memo={};result={}");
        }
        // 9000 gives 0, 6001 gives -1 and any other status, here 4000, is expected to give -2,
        // each with the raw status as message.
        assertEquals(Arrays.asList("0 9000", "-1 6001", "-2 4000"), results);
    }
}
