/*
 * Creates a payment order on a background thread, then hands the server's reply to a payment
 * session on the UI thread. doInBackground checks the single PayRequestData, posts its
 * create-order parameters, and records either the raw success response as the pay URL or an error
 * code, tracking each outcome through PayManager. onPostExecute turns error codes into localized
 * descriptions for the callback, or passes the response to launchPaymentSession, which asks
 * PayManager for a session and starts it with the fee captured earlier. Activity, callback and
 * safety window are held weakly, and the safety window is dismissed on every non-cancelled
 * outcome.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.sdk.pay.Session.PayErrorException;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.UnsupportedPayMethodException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CreateOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {
    /**
     * Held weakly so a pending task does not keep the activity, callback or dialog alive; any
     * get() may return null by the time onPostExecute runs.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<SSPayCallback> callbackRef;
    private WeakReference<PayEnvMonitorDialog> safetyWindowRef;
    /**
     * Written in doInBackground and read later on the UI thread by launchPaymentSession, so it
     * holds a real fee only after a non-null request went through the background step.
     */
    private int totalFee;

    CreateOrderTask(Activity activity, SSPayCallback callback, PayEnvMonitorDialog window) {
        this.activityRef = new WeakReference<>(activity);
        callbackRef = new WeakReference<>(callback);
        safetyWindowRef = new WeakReference<>(window);
    }

    @Override
    protected PayRequestData doInBackground(PayRequestData... params) {
        // Exactly one non-null request is accepted; otherwise null is returned, and onPostExecute
        // reports 103 without a request object to annotate.
        if (params == null || params.length != 1 || params[0] == null) {
            PayManager.getInstance().onTrackEvent("pay_fail", "create_order_error", 103);
            return null;
        }
        PayManager.getInstance().onTrackEvent("call_create_order", null, 0);
        PayRequestData data = params[0];
        totalFee = data.getTotalFee();
        // Clears any code and description left on this object from an earlier use, because
        // hasErrorCode alone decides which branch onPostExecute takes.
        data.setErrorCode(0);
        data.setDescription("");
        // The way is written by PayManager.onMonitorShow through setWay just before this task
        // starts; an invalid way stops here with 103 and no network call.
        if (!data.isWayValid()) {
            PayManager.getInstance().onTrackEvent("pay_fail", "create_order_error", 103);
            data.setErrorCode(103);
            return data;
        }
        try {
            UrlBuilder builder = new UrlBuilder("https://api.pay-service.example/pay/sdk/create_order/");
            data.addCreateOrderParams(builder);
            // 请求预下单，生成支付订单
            String response = NetworkUtils.executePost(-1, builder.getUrl(), builder.getParamList());
            // An empty body ends with code 109, which onPostExecute maps to the request-error
            // string.
            if (StringUtils.isEmpty(response)) {
                PayManager.getInstance().onTrackEvent("pay_fail", "create_order_error", 108);
                data.setErrorCode(109);
            } else {
                // 解析response
                JSONObject jsonObject = new JSONObject(response);
                // On success the whole response text, not one of its fields, becomes the pay URL;
                // launchPaymentSession passes it to PayManager.createSession, where PayOrder.parse
                // reads it.
                if ("success".equals(jsonObject.optString("message"))) {
                    // 成功
                    data.setPayUrl(response);
                } else {
                    Logger.d("payRequestData", "get create order error: " + response);
                    // Failure details come from the nested data object: without it the code is
                    // 108, otherwise parseErrorResponse sets the code that is then tracked.
                    jsonObject = jsonObject.optJSONObject("data");
                    if (jsonObject == null) {
                        PayManager.getInstance().onTrackEvent("pay_fail", "create_order_error", 108);
                        data.setErrorCode(108);
                    } else {
                        data.parseErrorResponse(jsonObject);
                        PayManager.getInstance().onTrackEvent("pay_fail", "create_order_error", data.getErrorCode());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, whether from the network call or from JSON parsing, ends as code
            // 110, which onPostExecute shows with the create-order time-out string.
            Logger.e("GameSdk", "result exception", e);
            PayManager.getInstance().onTrackEvent("create_order_time_out", null, 0);
            data.setErrorCode(110);
        }
        return data;
    }

    @Override
    protected void onPostExecute(PayRequestData data) {
        super.onPostExecute(data);
        // A task cancelled through PayManager.onMonitorCancel reports nothing; that method already
        // sends the cancel result itself.
        if (isCancelled()) {
            return;
        }
        if (data == null) {
            if (callbackRef.get() != null) {
                callbackRef.get().onPayResult(103, PayManager.getStringById(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_param_empty")));
            }
            if (safetyWindowRef != null && safetyWindowRef.get() != null) {
                safetyWindowRef.get().dismiss();
            }
        } else if (data.hasErrorCode()) {
            // Known codes get a localized description; any other code keeps the description from
            // doInBackground, which is empty unless parseErrorResponse set one.
            switch (data.getErrorCode()) {
                case 109: {
                    data.setDescription(PayManager.getStringById(activityRef.get(),
                            ResourcesId.inst().getId("string", "pay_result_request_error")));
                    break;
                }
                case 110: {
                    data.setDescription(PayManager.getStringById(activityRef.get(),
                            ResourcesId.inst().getId("string", "pay_result_create_order_time")));
                    break;
                }
                // Code 108 uses a fixed text rather than a string resource, so it is not
                // localized.
                case 108: {
                    data.setDescription("data数据为空");
                    break;
                }
                case 103: {
                    data.setDescription(PayManager.getStringById(activityRef.get(),
                            ResourcesId.inst().getId("string", "pay_result_param_empty")));
                    break;
                }
                case 1: {
                    data.setDescription(PayManager.getStringById(activityRef.get(),
                            ResourcesId.inst().getId("string", "pay_result_auth_fail")));
                }
            }
            if (callbackRef.get() != null) {
                callbackRef.get().onPayResult(data.getErrorCode(), data.getDescription());
            }
            if (safetyWindowRef != null && safetyWindowRef.get() != null) {
                safetyWindowRef.get().dismiss();
            }
        } else {
            // Success path: the session is created and started first, and only then is the safety
            // window dismissed.
            launchPaymentSession(data.getPayUrl());
            if (safetyWindowRef != null && safetyWindowRef.get() != null) {
                safetyWindowRef.get().dismiss();
            }
        }
    }

    /**
     * Needs a live activity and a non-null response; a null response shows a toast, but the
     * callback is not called.
     */
    private void launchPaymentSession(String orderData) {
        Activity activity = null;
        if (activityRef != null && activityRef.get() != null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            return;
        }
        if (orderData == null) {
            UIUtils.displayToast(activityRef.get(), ResourcesId.inst().getId("string", "error_param"));
            return;
        }
        // Checks cancellation once more right before a session is created, since onPostExecute and
        // this method run after the background work.
        if (isCancelled()) {
            return;
        }
        try {
            PayManager.getInstance().onTrackEvent("call_payment_sdk", null, 0);
            // The callback is passed on to the session, which reports the final result; a null
            // session, returned for a valid type with no matching branch, leaves the flow silent.
            SSPaySession session = PayManager.getInstance().createSession(activity, orderData, callbackRef.get());
            if (session != null) {
                PayManager.getInstance().onTrackEvent("payment_session", null, 0);
                // The fee captured in doInBackground is passed to start, not re-read from the
                // request.
                session.start(totalFee);
            }
        } catch (UnsupportedPayMethodException e) {
            // An unsupported pay type is only tracked; neither the callback nor the user is told.
            PayManager.getInstance().onTrackEvent("pay_fail", "not_supported_payment_method", 0);
        } catch (PayErrorException e) {
            // Only positive error codes produce a toast, and the code itself is passed to
            // displayToast.
            if (e.getErrorCode() > 0) {
                UIUtils.displayToast(activityRef.get(), e.getErrorCode());
            }
        }
    }
}
