/*
 * Alipay payment session. doPay runs the Alipay PayTask on a background thread and posts the raw
 * result string to a main-looper Handler, which passes it to onResult. handleResult then extracts
 * the resultStatus code from that string and maps it to 0 for success, -1 for cancel or -2 for
 * anything else. It logs a matching event and then calls the caller's callback. Failures on the
 * worker thread post an empty string, so the session still ends through onResult.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.pay.PayManager;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class AliPaySession extends AbstractPaySession {

    private WeakReference<Activity> activityRef;
    private Handler handler;

    public AliPaySession(Activity activity, PayOrder payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        // Bound to the main looper, so onResult and with it the caller's callback run on the UI
        // thread rather than the worker thread.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message data) {
                String msg = (String) data.obj;
                // Only non-null results are forwarded; an empty string still reaches onResult and
                // is reported as -2.
                if (msg != null) {
                    onResult(msg);
                }
            }
        };
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected void doPay() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // If the Activity has been collected, error code 1 is logged and an empty result
                // is posted, which handleResult maps to -2.
                if (activityRef.get() == null) {
                    PayManager.getInstance().logEvent(activityRef.get(),"pay_fail","zfb_payment_error",1);
                    Message.obtain(handler, 0, "").sendToTarget();
                    return;
                }
                // Inside this try, sign and sign_type are appended to the order string in quoted
                // form, e.g. orderInfo&sign="abc"&sign_type="RSA", and the call's second argument
                // asks Alipay to show its loading indicator.
                try {
                    //构造PayTask 对象
                    PayTask alipay = new PayTask(activityRef.get());
                    //调用支付接口，获取支付结果
                    String result = alipay.pay(String.format("%s&sign=\"%s\"&sign_type=\"%s\"",
                            payInfo.orderInfo, payInfo.sign, payInfo.signType), true);
                    if (Logger.debug()) {
                        Logger.d("AliPay", "result = " + result);
                    }
                    // An empty result is logged as error code 2 but is still posted, so
                    // handleResult reports it as -2.
                    if(TextUtils.isEmpty(result)){
                        PayManager.getInstance().logEvent(activityRef.get(),"pay_fail","zfb_payment_error",2);
                    }
                    Message.obtain(handler, 0, result).sendToTarget();
                } catch (Exception e) {
                    // Any exception from PayTask becomes an empty result, so the session still
                    // ends.
                    Message.obtain(handler, 0, "").sendToTarget();
                }
            }
        }).start();
    }

    @Override
    protected void handleResult(String result, SSPayCallback callback) {
        int ret;
        String resultStatus = parseResultStatus(result);
        // "9000" maps to 0 and "6001" to -1; any other code, or an empty one when no
        // resultStatus={...} is found, gives -2 and logs error code 5.
        if (!TextUtils.isEmpty(resultStatus)) {
            String success = "9000";
            String canceled = "6001";
            if (canceled.equals(resultStatus)) {
                ret = -1;
                PayManager.getInstance().logEvent(activityRef.get(),"pay_fail","payment_canceled",-1);
            } else if (success.equals(resultStatus)) {
                ret = 0;
                SessionStore.sendEvent(activityRef.get(),"pay_success","zfb_pay_success",payType);
            } else {
                ret = -2;
                PayManager.getInstance().logEvent(activityRef.get(),"pay_fail","zfb_payment_error",5);
            }
        } else {
            ret = -2;
            PayManager.getInstance().logEvent(activityRef.get(),"pay_fail","zfb_payment_error",5);
        }
        // resultStatus is passed as the message, so the callback sees the raw code, e.g. "9000",
        // or an empty string.
        callback.onPayResult(ret, resultStatus);
    }

    /**
     * For "resultStatus={9000};memo={}" this returns "9000".
     */
    private String parseResultStatus(String result) {
        String resultStatus = "";
        resultStatus = extract(result, "resultStatus={", "}");
        return resultStatus;
    }

    /**
     * Returns the text between the first start marker and the next end marker after it. A null
     * input makes indexOf throw, and the catch returns null, which handleResult treats as empty.
     */
    private String extract(String resultString, String start, String end) {
        String ret = resultString;

        try {
            // s points just past the start marker: with "resultStatus={" (14 characters) at the
            // front of the text, s is 14.
            int s = resultString.indexOf(start) + start.length();

            if (end != null) {
                int e = resultString.indexOf(end, s);
                // If end is not found, e is -1 and substring throws, so the catch returns the
                // whole input unchanged.
                ret = resultString.substring(s, e);
            } else {
                ret = resultString.substring(s);
            }
        } catch (Exception e) {
        }

        return ret;
    }
}
