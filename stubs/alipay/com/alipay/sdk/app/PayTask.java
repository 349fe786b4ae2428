/*
 * Stand-in for the Alipay client library's com.alipay.sdk.app.PayTask (the provider's pay SDK),
 * which cannot be had here. It is on the compile and test class path only and is not shipped.
 * It always answers unpaid (6001, cancelled): it shows nothing, starts no activity, uses no
 * network, and nothing makes it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String UNPAID = "resultStatus={6001};memo={canceled};result={}";

    /**
     * The activity is ignored here; Alipay's PayTask uses it to show its pay page.
     */
    public PayTask(Activity activity) {
    }

    /**
     * Called on a worker thread. Returns the cancelled answer at once.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return UNPAID;
    }
}
