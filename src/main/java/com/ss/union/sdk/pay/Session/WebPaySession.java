/*
 * Web payment session. doPay only checks that the Activity is alive and that the order has a web
 * pay URL and parameters, throwing error_param otherwise. The result string that later arrives
 * through onResult is mapped by handleResult to 0 for "success", -1 for "cancel" and -2 for
 * anything else, including null.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.text.TextUtils;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class WebPaySession extends AbstractPaySession {

    private WeakReference<Activity> activityRef;

    public WebPaySession(Activity activity, PayOrder info, SSPayCallback callback) {
        super(info, callback);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected void doPay() throws PayErrorException {
        // Throwing here makes start end the session with PayManager and rethrow to the caller.
        if (activityRef.get() == null || TextUtils.isEmpty(payInfo.webPayUrl) || TextUtils.isEmpty(payInfo.webPayParams)) {
            throw new PayErrorException(ResourcesId.inst().getId("string", "error_param"));
        }
    }

    @Override
    protected void handleResult(String result, SSPayCallback callback) {
        if ("success".equals(result)) {
            callback.onPayResult(0, result);
        } else if ("cancel".equals(result)) {
            callback.onPayResult(-1, result);
        } else {
            callback.onPayResult(-2, result);
        }
    }
}
