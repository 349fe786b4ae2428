/*
 * A singleton that drives the in-app payment flow through a chain of dialogs and two background
 * tasks. pay checks the request, first asks for a login when a non-visitor user has no token, and
 * then runs UnifiedOrderTask, which shows a cancelable loading dialog, fetches prepay data and
 * opens the channel-selection dialog. Methods 1 and 2 open the safety-check dialog directly, while
 * 5 and 6 first open a top-up or card dialog whose confirm opens it; once that dialog is shown, a
 * CreateOrderTask builds the order and calls createSession to start the matching SSPaySession.
 * init must run before getInstance.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.AsyncTaskUtils;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.pay.Session.AliPaySession;
import com.ss.union.sdk.pay.Session.BalanceWithCodePaySession;
import com.ss.union.sdk.pay.Session.PayOrder;
import com.ss.union.sdk.pay.Session.QqPaySession;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.UnsupportedPayMethodException;
import com.ss.union.sdk.pay.Session.WebPaySession;
import com.ss.union.sdk.pay.Session.WechatPaySession;
import com.ss.union.sdk.pay.Session.WxPaySession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager serves as the listener for the alert, channel and safety dialogs, passing itself to
 * their constructors, so each user action comes back to one of the overridden methods below.
 */
public final class PayManager implements PayAlertDialog.AlertDialogListener, PayChannelDialog.ChannelDialogListener,
        PayEnvMonitorDialog.EnvMonitorListener {
    /**
     * Set only by init; getInstance throws until then.
     */
    private static PayManager instance;
    private String appId;
    private String appSecret;
    /**
     * Weak so the singleton does not pin the context; onTrackEvent drops events once the context
     * has been collected.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Both card listeners are built in the constructor and differ only in which dialog they
     * dismiss and which method number the safety dialog gets.
     */
    private PayCardDialog.CardDialogListener passwordListener;
    private PayCardDialog.CardDialogListener balanceListener;
    private String accessToken;
    private WeakReference<AlertDialog> loadingDialogRef;
    private WeakReference<PayAlertDialog> cancelWindowRef;
    private WeakReference<PayChannelDialog> selectWindowRef; // 支付方式选择窗口
    /**
     * Stored by onMonitorShow and later handed to BalanceWithCodePaySession by
     * createSessionInternal.
     */
    private PayRequestData payRequestData;
    private WeakReference<PayCardDialog> passwordWindowRef; // 密码输入窗口
    private WeakReference<PayTopupDialog> balanceWindowRef; // 充值窗口
    /**
     * The latest task of each kind is kept so onMonitorCancel and the loading dialog's cancel
     * listener can stop it.
     */
    private CreateOrderTask createOrderTask; // 生成订单号任务
    private UnifiedOrderTask unifiedOrderTask; // 预下单任务
    /**
     * Passed to PayTopupDialog as its choice of top-up amounts.
     */
    private List<Integer> presetAmounts = new ArrayList<>(); // 充值预置金额


    /**
     * Replaced each time a safety dialog is shown; onMonitorShow hands the current dialog to
     * CreateOrderTask, which dismisses it when done.
     */
    private WeakReference<PayEnvMonitorDialog> safetyWindowRef; // 安全监测窗口

    /**
     * The caller's callback for the current pay call; notifyResult reports to it once and then
     * clears it.
     */
    private SSPayCallback payCallback;
    /**
     * The active session, set by createSessionInternal and read by handlePayResult.
     */
    private SSPaySession paySession;

    /**
     * Later calls are ignored once an instance exists, even if they pass a different context or
     * app id.
     */
    public static void init(Context context, String appId, String appSecret) {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager(context, appId, appSecret);
                }
            }
        }
    }

    @Override
    public void onTrackEvent(String eventType, String eventTypeValue, int errorCode) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        JSONObject extra = new JSONObject();
        try {
            if(!TextUtils.isEmpty(eventTypeValue)) {
                extra.put("event_type_value", eventTypeValue);
            }

            if(errorCode != 0) {
                extra.put("error_code", errorCode);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        SessionStore.record(context, "PaySDK", eventType, extra);
    }

    /**
     * Writes the same record shape as onTrackEvent but takes the context from the caller, so it
     * works even after contextRef has been collected, and uses logTag as the event name.
     */
    public void logEvent(Context context, String logTag, String eventType, int errno) {
        if (context == null) {
            return;
        }

        JSONObject extra = new JSONObject();
        try {
            if(!TextUtils.isEmpty(eventType)) {
                extra.put("event_type_value", eventType);
            }

            if(errno != 0) {
                extra.put("error_code", errno);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SessionStore.record(context, "PaySDK", logTag, extra);
    }

    /**
     * Throws IllegalArgumentException rather than creating an instance, so init must have been
     * called first.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("SSPayManager is not init!");
        }
        return instance;
    }

    /**
     * Fills six preset top-up amounts and builds the two card-dialog listeners before storing the
     * context and credentials.
     */
    private PayManager(Context context, String appId, String appSecret) {
        presetAmounts.add(10);
        presetAmounts.add(20);
        presetAmounts.add(30);
        presetAmounts.add(50);
        presetAmounts.add(100);
        presetAmounts.add(300);
        // Card dialog (method 6): cancelling goes back to channel selection, and confirming opens
        // the safety dialog with method 6, which in turn triggers onMonitorShow.
        passwordListener = new PayCardDialog.CardDialogListener() {
            @Override
            public void onPayDialogCancel(Activity activity, PayRequestData payRequestData) {
                if (passwordWindowRef != null && passwordWindowRef.get() != null) {
                    passwordWindowRef.get().dismiss();
                }
                showSelectWindow(activity, payRequestData);
            }

            @Override
            public void onConfirm(Activity activity, PayRequestData payRequestData) {
                if (passwordWindowRef != null && passwordWindowRef.get() != null) {
                    passwordWindowRef.get().dismiss();
                }
                PayEnvMonitorDialog window = new PayEnvMonitorDialog(activity, 6, payRequestData,
                        PayManager.this);
                safetyWindowRef = new WeakReference<>(window);
                window.show();
            }
        };

        // Top-up dialog (method 5): the same flow as the card listener, but it dismisses the
        // balance window and uses method 5.
        balanceListener = new PayCardDialog.CardDialogListener() {
            @Override
            public void onPayDialogCancel(Activity activity, PayRequestData payRequestData) {
                if (balanceWindowRef != null && balanceWindowRef.get() != null) {
                    balanceWindowRef.get().dismiss();
                }
                showSelectWindow(activity, payRequestData);
            }

            @Override
            public void onConfirm(Activity activity, PayRequestData payRequestData) {
                if (balanceWindowRef != null && balanceWindowRef.get() != null) {
                    balanceWindowRef.get().dismiss();
                }
                PayEnvMonitorDialog window = new PayEnvMonitorDialog(activity, 5, payRequestData, PayManager.this);
                safetyWindowRef = new WeakReference<>(window);
                window.show();
            }
        };

        this.contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Never returns null; an unset token reads as an empty string.
     */
    public String getAccessToken() {
        if (accessToken == null) {
            return "";
        } else {
            return accessToken;
        }
    }

    /**
     * A null token is stored as empty, which pay's TextUtils.isEmpty check treats the same as
     * having no token; the log shows only whether a value was given.
     */
    public void setAccessToken(String accessToken) {
        Log.e("snssdk", "setAccessToken: " + (accessToken == null ? "null" : "***"));
        if(accessToken==null){
            this.accessToken = "";
        }else {
            this.accessToken = accessToken;
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * payCallback is set first so the early failures below reach the caller. The checks run in
     * order, and the first failure is reported with its code: 102 when not initialized, 103 for
     * bad arguments, 104 for an already completed request, and 105 for an overlong subject.
     */
    public void pay(final Activity activity, final PayRequestData payRequestData, final SSPayCallback ssPayCallback) {
        payCallback = ssPayCallback;
        Logger.d("record_response", "account handle pay, act:" + activity + " payRequestData:" + payRequestData + " ssPayCallback:" + ssPayCallback);
        if (instance == null) {
            notifyResult(102, getStringById(activity, ResourcesId.inst().getId("string", "pay_result_no_init")));
            return;
        }
        // With a null callback the 103 result is tracked but goes nowhere, because payCallback was
        // just set to that null.
        if (activity == null || payRequestData == null || !payRequestData.isValid() || ssPayCallback == null) {
            onTrackEvent("pay_fail", "frontend_error", 103);
            notifyResult(103, getStringById(activity, ResourcesId.inst().getId("string", "pay_result_param_empty")));
            return;
        }
        if (payRequestData.isPayCompleted()) {
            notifyResult(104, getStringById(activity, ResourcesId.inst().getId("string", "pay_result_trade_too_long")));
            return ;
        }
        if(payRequestData.isSubjectTooLong()) {
            onTrackEvent("pay_fail", "frontend_error", 105);
            notifyResult(105, getStringById(activity, ResourcesId.inst().getId("string", "pay_result_subject_too_long")));
            return ;
        }

        // A non-visitor user without a token must log in first. Success continues with the same
        // activity and request; cancel and exception report -2 straight to the caller's callback
        // and clear payCallback.
        if (!SpipeData.instance().isVisitorLogin()&&TextUtils.isEmpty(accessToken)) {
            onTrackEvent("pay_fail", "frontend_error", 1);
            String str = getStringById(activity, ResourcesId.inst().getId("string", "pay_result_auth_fail"));
            UIUtils.displayToast(contextRef.get(), str);
            StatusCallback loginStatusCallback = new StatusCallback() {
                @Override
                public void onSuccess(String userId, long expiresIn, String openId, int uidType) {
                    Log.e("snssdk", "onSuccess: "+userId );
                    SessionStore.setUserInfo(SpipeData.instance().getUidType(), openId);
                    startUnifiedOrder(activity, payRequestData);
                }

                @Override
                public void onCancel() {
                    UIUtils.displayToast(contextRef.get(), "由于登录过程中断,导致支付失败");
                    ssPayCallback.onPayResult(-2, "由于登录过程中断,导致支付失败");
                    payCallback = null;
                }

                @Override
                public void onException(Exception e) {
                    String str = contextRef.get().getResources().getString(ResourcesId.inst().getId("string", "pay_result_login_fail"));
                    UIUtils.displayToast(contextRef.get(), str);
                    ssPayCallback.onPayResult(-2, str);
                    payCallback = null;
                }
            };
            SpipeData.instance().saveLoginStatus(contextRef.get(), SpipeData.instance().getOpenId(), false);
            GameSdk.getInstance().login(activity, 2, loginStatusCallback);
            return;
        }
        startUnifiedOrder(activity, payRequestData);
    }

    /**
     * A new task per call; the field keeps the latest so the loading dialog's cancel listener can
     * stop it.
     */
    private void startUnifiedOrder(Activity activity, PayRequestData payRequestData) {
        unifiedOrderTask = new UnifiedOrderTask(activity);
        // 加载支付定单
        AsyncTaskUtils.executeAsyncTask(unifiedOrderTask, payRequestData);
    }


    /**
     * Clearing the callback after the first report makes later notifyResult calls do nothing until
     * the next pay call sets a new one.
     */
    private void notifyResult(int result, String description) {
        if (payCallback != null) {
            payCallback.onPayResult(result, description);
            payCallback = null;
        }
    }

    /**
     * Shown from UnifiedOrderTask.onPreExecute. Cancelling this loading dialog stops the
     * unfinished task and reports -1; the later steps dismiss it and clear this listener. The
     * cancel message is read from the application context when the dialog is built.
     */
    private void showCancelDialog(Activity activity) {
        final String cancelMessage = getStringById(contextRef.get().getApplicationContext(), ResourcesId.inst().getId("string", "pay_result_cancle"));
        AlertDialog.Builder builder = BaseAppData.getInstance().createDialogBuilder(activity);
        builder.setMessage(ResourcesId.inst().getId("string", "pay_alert_content"));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (unifiedOrderTask != null && unifiedOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
                    unifiedOrderTask.cancel(true);
                }
                onTrackEvent("cancel_unified_order", null, 0);
                notifyResult(-1, cancelMessage);
            }
        });
        AlertDialog dialog = builder.create();
        loadingDialogRef = new WeakReference<AlertDialog>(dialog);
        if (loadingDialogRef.get() != null) {
            loadingDialogRef.get().show();
        }
    }

    /**
     * The package-level entry that CreateOrderTask uses; it returns the new session, or null.
     */
    SSPaySession createSession(Activity activity, String payOrderData, SSPayCallback callback)
            throws UnsupportedPayMethodException {
        return createSessionInternal(activity, payOrderData, callback);
    }

    /**
     * Only pay types 1, 2, 4, 5 and 6 are accepted; any other type throws. Type 1 picks
     * BalanceWithCodePaySession when the order has a balance code, and WxPaySession otherwise. The
     * other types need a non-null activity, else null is returned: payType 3 throws, while payType
     * 2 with a null activity returns null.
     */
    private SSPaySession createSessionInternal(Activity activity, String payOrderData, SSPayCallback callback)
            throws UnsupportedPayMethodException {
        // Cleared first so a failed or unmatched creation leaves no old session for
        // handlePayResult to deliver to.
        paySession = null;
        int onlyWayToGo = 0;
        PayOrder order = PayOrder.parse(payOrderData);
        if (order.payType == 2
                || order.payType == 1
                || order.payType == 4
                || order.payType == 5
                || order.payType == 6) {
            onlyWayToGo = order.payType;
        } else {
            throw new UnsupportedPayMethodException();
        }
        if (onlyWayToGo == 1) {
            if (!TextUtils.isEmpty(order.balanceCode)) {
                paySession = new BalanceWithCodePaySession(activity, order, callback, payRequestData);
            } else {
                paySession = new WxPaySession(activity, order, callback);
            }
        } else if (onlyWayToGo == 2 && activity != null) {
            paySession = new AliPaySession(activity, order, callback);
        } else if (onlyWayToGo == 4 && activity != null) {
            paySession = new WebPaySession(activity, order, callback);
        } else if (onlyWayToGo == 6 && activity != null) {
            paySession = new WechatPaySession(activity, order, callback);
        } else if (onlyWayToGo == 5 && activity != null) {
            paySession = new QqPaySession(activity, order, callback);
        }
        return paySession;
    }

    private SSPaySession getSession() {
        return paySession;
    }

    /**
     * Compared by identity, so an older session ending late does not clear a newer one.
     */
    public void onSessionEnd(SSPaySession current) {
        if (current == paySession) {
            paySession = null;
            Logger.d("PaySession", "end session");
        }
    }

    @Override
    public void onConfirm(Activity activity, int method, PayRequestData payRequestData) {
        if (selectWindowRef != null && selectWindowRef.get() != null) {
            selectWindowRef.get().dismiss();
        }
        // Methods 1 and 2 skip the intermediate dialogs and go straight to the safety check.
        if (isSafetyCheckRequired(method)) {
            PayEnvMonitorDialog window = new PayEnvMonitorDialog(activity, method, payRequestData,
                    PayManager.this);
            safetyWindowRef = new WeakReference<>(window);
            onTrackEvent("safety_check_window", "window_show", 0);
            window.show();
            return;
        }

        // Method 5 opens the top-up dialog and 6 the card dialog; any other method shows nothing
        // further.
        switch (method) {
            case 5: {
                PayTopupDialog balanceWindow = new PayTopupDialog(activity, payRequestData, balanceListener, presetAmounts);
                balanceWindowRef = new WeakReference<>(balanceWindow);
                balanceWindow.show();
                break;
            }
            case 6: {
                PayCardDialog pswIput = new PayCardDialog(activity, payRequestData, passwordListener);
                passwordWindowRef = new WeakReference<>(pswIput);
                pswIput.show();
            }
        }
    }

    private boolean isSafetyCheckRequired(int method) {
        return method == 2 || method == 1;
    }

    @Override
    public void onPayDialogCancel(Activity activity, PayRequestData payRequestData) {
        final PayAlertDialog window = new PayAlertDialog(activity, this, payRequestData);
        cancelWindowRef = new WeakReference<>(window);
        onTrackEvent("cancel_payment_window", "window_show", 0);
        window.show();
    }

    @Override
    public void onCancelled(Activity activity) {
        if (cancelWindowRef != null && cancelWindowRef.get() != null) {
            if (activity != null) {
                cancelWindowRef.get().dismiss();
                onTrackEvent("cancel_payment_window", "cancel_btn_click", 0);
                notifyResult(-1, getStringById(activity.getApplication(), ResourcesId.inst().getId("string", "pay_result_cancle")));
            }
        }
    }

    @Override
    public void onContinue(Activity activity, PayRequestData payRequestData) {
        if (cancelWindowRef != null && cancelWindowRef.get() != null) {
            cancelWindowRef.get().dismiss();
        }
        onTrackEvent("cancel_payment_window", "continue_btn_click", 0);
        showSelectWindow(activity, payRequestData);
    }

    @Override
    public void onMonitorShow(Activity activity, int method, PayRequestData payRequestData) {
        onTrackEvent("safety_check_success", null, 0);
        this.payRequestData = payRequestData;
        // The callback goes to the task directly, so the task reports to the caller without
        // clearing payCallback.
        createOrderTask = new CreateOrderTask(activity, payCallback, safetyWindowRef.get());

        payRequestData.setWay(method);
        AsyncTaskUtils.executeAsyncTask(createOrderTask, payRequestData);
    }

    @Override
    public void onMonitorCancel(Activity activity) {
        onTrackEvent("safety_check_canceled", null, 0);
        if (createOrderTask != null
                && createOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
            createOrderTask.cancel(true);
        }
        if (safetyWindowRef != null && safetyWindowRef.get() != null) {
            if (activity != null) {
                safetyWindowRef.get().dismiss();
                notifyResult(-1, getStringById(activity, ResourcesId.inst().getId("string", "pay_result_cancle")));
            }
        }
    }

    /**
     * Shows the channel dialog before dismissing the loading dialog, and detaches the loading
     * dialog's cancel listener so the unified-order cancel no longer fires.
     */
    private void showSelectWindow(Activity activity, PayRequestData payRequestData) {
        if (payRequestData == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        final PayChannelDialog dialog = new PayChannelDialog(activity, payRequestData, this);
        selectWindowRef = new WeakReference<>(dialog);
        dialog.show();
        if (loadingDialogRef != null && loadingDialogRef.get() != null) {
            loadingDialogRef.get().dismiss();
            loadingDialogRef.get().setOnCancelListener(null);
        }
    }

    /**
     * A public, mutable set filled once in the static initializer; LinkedHashSet keeps insertion
     * order.
     */
    public final static Set<String> trustedPackages = new LinkedHashSet<String>();

    static {
        trustedPackages.add("com.ss.android.article.news");
        trustedPackages.add("com.ss.android.essay.joke");
    }


    /**
     * Returns an empty string for a null context, which happens often here because activities come
     * from weak references.
     */
    public static String getStringById(Context context, int resId) {
        if (context != null) {
            return context.getResources().getString(resId);
        } else {
            return "";
        }
    }

    /**
     * Returns true only when the intent carries pay_result and a session is active to take it; any
     * exception while reading or delivering is swallowed, and the result is then false.
     */
    public boolean handlePayResult(Intent data) {
        boolean result = false;
        if (data != null && data.hasExtra("pay_result")) {
            try {
                Bundle extras = data.getExtras();
                String payResult = extras.getString("pay_result");
                SSPaySession session = getInstance().getSession();
                if (session != null) {
                    session.onResult(payResult);
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * An inner class, so it uses the manager's tracking, loading dialog and notifyResult directly.
     */
    final class UnifiedOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {
        private WeakReference<Activity> activityRef;

        UnifiedOrderTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on the UI thread before the request, so the cancelable loading dialog is up while
         * the network call runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                showCancelDialog(activityRef.get());
            }
        }

        @Override
        protected PayRequestData doInBackground(PayRequestData... params) {
            onTrackEvent("call_unified_order", null, 0);
            if (params != null && params.length == 1) {
                PayRequestData data = params[0];
                if (!data.isValid()) {
                    onTrackEvent("pay_fail", "unified_order_error", 103);
                    data.setErrorCode(103);
                    return data;
                }
                try {
                    UrlBuilder builder = new UrlBuilder("https://api.pay-service.example/pay/sdk/unified_order/");
                    // The user type is always sent, and visitors get an extra uid parameter.
                    builder.addParam("user_type", SpipeData.instance().getUidType());
                    if(SpipeData.instance().isVisitorLogin())
                        builder.addParam("uid",7);
                    // the URL is built before the order parameters are added, so those go only into the POST body
                    String url = builder.build();
                    data.addUnifiedOrderParams(builder);
                    String response = NetworkUtils.executePost(-1, url, builder.getParamList());
                    if (StringUtils.isEmpty(response)) {
                        onTrackEvent("pay_fail", "unified_order_error", 106);
                        data.setErrorCode(106);
                        return data;
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    // On success only the nested data object is handed to parsePrepayResponse.
                    if ("success".equals(jsonObject.optString("message"))) {
                        jsonObject = jsonObject.optJSONObject("data");
                        data.parsePrepayResponse(jsonObject);
                    } else {
                        Logger.d("UnifiedOrderTask", "get Unified order error: " + response);
                        jsonObject = jsonObject.optJSONObject("data");
                        // A missing data object sets 106 before parseErrorResponse runs on that
                        // null, and then the resulting code is tracked.
                        if (jsonObject == null) {
                            data.setErrorCode(106);
                        }
                        data.parseErrorResponse(jsonObject);
                        onTrackEvent("pay_fail", "unified_order_error", data.getErrorCode());
                    }
                } catch (Exception e) {
                    // Any exception, from the network or from JSON, ends as 107, which is shown
                    // with the unified-order time-out string.
                    onTrackEvent("pay_fail", "unified_order_time_out", 0);
                    data.setErrorCode(107);
                }
                // A task cancelled during the request, through the loading dialog, drops its
                // result.
                if (isCancelled()) {
                    return null;
                }
                return data;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PayRequestData payRequestData) {
            super.onPostExecute(payRequestData);
            if (isCancelled()) {
                return;
            }

            // A null result, caused by bad task parameters, reports 103 and removes the loading
            // dialog together with its cancel listener.
            if (payRequestData == null) {
                String message = getStringById(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_param_empty"));
                notifyResult(103, message);
                if (loadingDialogRef != null && loadingDialogRef.get() != null) {
                    loadingDialogRef.get().dismiss();
                    loadingDialogRef.get().setOnCancelListener(null);
                }
            } else if (payRequestData.hasErrorCode()) {
                // 预下单失败
                switch (payRequestData.getErrorCode()) {
                    // Codes not listed keep whatever description the request already carries.
                    case 107:
                        payRequestData.setDescription(getStringById(activityRef.get(),
                                ResourcesId.inst().getId("string", "pay_result_unified_order_timeout")));
                        break;
                    case 1:
                        payRequestData.setDescription(getStringById(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_auth_fail")));
                        break;
                    case 103:
                        payRequestData.setDescription(getStringById(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_param_empty")));
                        break;
                    case 106:
                        payRequestData.setDescription(getStringById(activityRef.get(), ResourcesId.inst().getId("string", "pay_result_request_error")));
                        break;
                }
                // Every failure goes through notifyResult, so it reaches the caller once, and the
                // loading dialog is then removed.
                notifyResult(payRequestData.getErrorCode(), payRequestData.getDescription());
                if (loadingDialogRef != null && loadingDialogRef.get() != null) {
                    loadingDialogRef.get().dismiss();
                    loadingDialogRef.get().setOnCancelListener(null);
                }
            } else {
                try {
                    // 展示支付方式选择对话框
                    onTrackEvent("select_pay_window", "window_show", 0);
                    // An exception while showing the channel dialog reports -2 and removes the
                    // loading dialog, which showSelectWindow would otherwise have done.
                    showSelectWindow(activityRef.get(), payRequestData);
                } catch (Exception e) {
                    notifyResult(-2, getStringById(activityRef.get(), ResourcesId.inst().getId("string", "error_pay")));
                    if (loadingDialogRef != null && loadingDialogRef.get() != null) {
                        loadingDialogRef.get().dismiss();
                        loadingDialogRef.get().setOnCancelListener(null);
                    }
                }
            }

        }
    }

}
