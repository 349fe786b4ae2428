/*
 * Overrides nothing, so starting the payment and mapping its result are exactly WebPaySession's;
 * only the class tells the two apart.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.sdk.pay.SSPayCallback;

/**
 * Pay type 5. Behaves exactly as WebPaySession: the result arrives through
 * PayManager.handlePayResult.
 */
public class QqPaySession extends WebPaySession {

    public QqPaySession(Activity activity, PayOrder info, SSPayCallback callback) {
        super(activity, info, callback);
    }
}
