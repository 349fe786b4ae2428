/*
 * Finishes an order the server already settled from the balance: doPay shows the balance code in a
 * prompt while an activity is still alive, then delivers the code as the result, which
 * handleResult reports as success.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.pay.PayPromptDialog;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

/**
 * Pay type 1 with a balance code: the server settled the order from the balance. The code is
 * shown in a prompt and reported as the success message.
 */
public class BalanceWithCodePaySession extends AbstractPaySession {

    /**
     * Held weakly so the session does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef;
    private String subject;

    public BalanceWithCodePaySession(Activity activity, PayOrder payInfo, SSPayCallback callback, PayRequestData requestData) {
        super(payInfo, callback);
        activityRef = new WeakReference<Activity>(activity);
        // Without request data the prompt's subject is empty.
        subject = requestData != null ? requestData.getSubject() : "";
    }

    @Override
    protected void doPay() {
        // The prompt is skipped for a gone or finishing activity, but the result is still
        // delivered, so the game hears of the payment either way.
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            new PayPromptDialog(activity, activity.getString(ResourcesId.inst().getId("string", "pay_balance_code_prompt"),
                    subject, payInfo.balanceCode)).show();
        }
        // Runs on the main thread; the prompt stays up until its button dismisses it.
        onResult(payInfo.balanceCode);
    }

    @Override
    protected void handleResult(String result, SSPayCallback callback) {
        // createSession picks this session only for a non-empty code, so the code means paid.
        callback.onPayResult(0, result);
    }
}
