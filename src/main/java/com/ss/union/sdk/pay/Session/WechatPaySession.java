/*
 * Runs an order through an H5 page: doPay validates the order, opens WXH5PayActivity for a result
 * and passes the returned intent to PayManager.handlePayResult. handleResult then turns the page's
 * string code into the game's int code and, on success, also sends a stats event. The activity is
 * held weakly and looked up again when that event is sent.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.union.game.sdk.ResultStarter;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.pay.PayManager;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.WXH5PayActivity;

import java.lang.ref.WeakReference;

/**
 * Pay type 6: opens the H5 pay page in WXH5PayActivity. Its "pay_result" comes back through
 * PayManager.handlePayResult, so the session gets at most one result.
 */
public class WechatPaySession extends AbstractPaySession {

    private WeakReference<Activity> activityRef;

    public WechatPaySession(Activity activity, PayOrder payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected void doPay() throws PayErrorException {
        Activity activity = activityRef.get();
        // An empty page URL, an empty trade number or an activity already collected fails before
        // anything opens, with the error_param string id as the code.
        if (activity == null || TextUtils.isEmpty(payInfo.webPayUrl) || TextUtils.isEmpty(payInfo.outTradeNo)) {
            throw new PayErrorException(ResourcesId.inst().getId("string", "error_param"));
        }
        Intent intent = new Intent(activity, WXH5PayActivity.class);
        intent.setData(Uri.parse(payInfo.webPayUrl));
        // WXH5PayActivity checks this order with pay_notify when the page comes back
        intent.putExtra("out_trade_no", payInfo.outTradeNo);
        // The substitute intent built in the callback keeps handlePayResult supplied with a
        // pay_result even when the page returns none.
        new ResultStarter(activity).startForResult(intent, new ResultStarter.Callback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // resultCode is ignored: the page always finishes with RESULT_CANCELED. A page left
                // without a result counts as "-2" (cancelled).
                PayManager.getInstance().handlePayResult(data != null && data.hasExtra("pay_result")
                        ? data : new Intent().putExtra("pay_result", "-2"));
            }
        });
    }

    @Override
    protected void handleResult(String result, SSPayCallback callback) {
        // Only "0" counts as success and sends the success event. "-2" maps to canceled (-1) and
        // anything else maps to -2.
        if ("0".equals(result)) {
            callback.onPayResult(0, result);
            // The game is told first; the event gets whatever activity is still reachable, which
            // may be null by then, together with the session's payType.
            SessionStore.sendEvent(activityRef.get(), "pay_success", "weixin_pay_success", payType);
        } else if ("-2".equals(result)) {
            // For example, a page answer of "-2" reaches the game as -1, while "-1" or "abc" reach
            // it as -2.
            callback.onPayResult(-1, result);
        } else {
            callback.onPayResult(-2, result);
        }
    }
}
