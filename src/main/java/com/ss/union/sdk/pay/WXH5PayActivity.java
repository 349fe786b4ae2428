/*
 * Browser page for an H5 payment that, once the user returns to it after leaving, asks the server
 * whether the order was paid and hands the answer back to the caller. onPause arms a flag, the
 * next onResume starts one background check, and the result travels through the WeakHandler to
 * handleMsg, which sets the result and finishes. The order checked is the out_trade_no extra from
 * the starting intent.
 */
package com.ss.union.sdk.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WXH5PayActivity extends BrowserActivity implements WeakHandler.IHandler {

    private boolean shouldCheckPay;
    private String outTradeNo;
    private WeakHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        handler = new WeakHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            outTradeNo = intent.getStringExtra("out_trade_no");
        }
    }

    @Override
    protected void onCreateHook() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after creation finds the flag false, so only a resume that follows a
        // pause starts a check, and clearing it first allows one check per return.
        if (shouldCheckPay) {
            shouldCheckPay = false;
            new Thread(payCheckRunnable).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        shouldCheckPay = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops a pending result message so handleMsg does not run after destruction.
            handler.removeMessages(1);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg != null) {
            boolean payResult = (Boolean) msg.obj;
            Intent intent = new Intent();
            if (payResult) {
                intent.putExtra("pay_result", "0");
            } else {
                intent.putExtra("pay_result", "-2");
            }
            // The result code is RESULT_CANCELED either way; callers read pay_result, which is 0
            // when paid and -2 otherwise.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    private Runnable payCheckRunnable = new Runnable() {
        @Override
        public void run() {
            boolean payResult = false;
            UrlBuilder urlBuilder;
            // An app id of tt selects the test notify endpoint.
            if ("tt".equals(PayManager.getInstance().getAppId())) {
                urlBuilder = new UrlBuilder("https://i.gameservice.example/game_pay/pay_notify_test");
            } else {
                urlBuilder = new UrlBuilder("https://i.gameservice.example/game_pay/pay_notify");
            }
            urlBuilder.addParam("out_trade_no", outTradeNo);
            urlBuilder.addParam("client_id", PayManager.getInstance().getAppId());
            urlBuilder.addParam("way", "1");
            try {
                String result = NetworkUtils.executeGet(100 * 1024, urlBuilder.toString());
                // An empty body records code 2 and then fails to parse below, so it also records
                // code 3; otherwise 3 means malformed JSON, 4 no data field and 1 any other
                // exception.
                if (TextUtils.isEmpty(result)) {
                    PayManager.getInstance().onTrackEvent("pay_fail", "weixin_payment_error", 2);
                }
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.has("data")) {
                    PayManager.getInstance().onTrackEvent("pay_fail", "weixin_payment_error", 4);
                } else {
                    payResult = jsonObject.optBoolean("data", false);
                }
            } catch (JSONException e) {
                PayManager.getInstance().onTrackEvent("pay_fail", "weixin_payment_error", 3);
            } catch (Exception e) {
                PayManager.getInstance().onTrackEvent("pay_fail", "weixin_payment_error", 1);
            }
            // A message is posted even when the check failed, carrying false, so a failed check
            // still ends the page with pay_result -2.
            if (handler != null) {
                Message message = new Message();
                message.obj = payResult;
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    };
}
