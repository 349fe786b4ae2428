/*
 * WeChat payment session that pays through a bound service named WXPayService, in a package that
 * ToolUtils.isWxSupport chooses from PayManager.trustedPackages. The constructor binds the
 * service. doPay sends the order through a Messenger, or, when the connection is not up yet, sets
 * pendingRequest so that onServiceConnected runs doPay later. The service replies on
 * replyMessenger with message 1, and handleMsg passes the reply's result to finishPay. finishPay
 * delivers the result through onResult, acknowledges it with message 2 and unbinds. handleResult
 * maps "0" to success, "-2" to cancel and anything else to -2.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.pay.PayManager;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WxPaySession extends AbstractPaySession implements WeakHandler.IHandler {

    private WeakReference<Activity> activityRef;
    /**
     * Null until onServiceConnected, and null again after a disconnect or a failed send; doPay and
     * sendResultReceived test it to decide whether the service can be used.
     */
    private Messenger serviceMessenger = null;
    /**
     * WeakHandler dispatches to handleMsg; replyMessenger wraps it so the service can send its
     * replies back to this session.
     */
    private final Handler handler = new WeakHandler(this);
    private final Messenger replyMessenger = new Messenger(handler);
    /**
     * Set by doPay when it runs before the connection exists; onServiceConnected reads it to start
     * the deferred payment.
     */
    private final AtomicBoolean pendingRequest = new AtomicBoolean(false);
    /**
     * True only after a successful bindService and before unbindWxService runs, so the service is
     * unbound at most once.
     */
    private boolean bound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            if (pendingRequest.get()) {
                try {
                    doPay();
                } catch (PayErrorException e) {
                    // start has already returned when this deferred doPay fails, so the error
                    // cannot reach the caller; ending the session is the only report.
                    PayManager.getInstance().onSessionEnd(WxPaySession.this);
                }
            }
        }
    };

    public WxPaySession(Activity activity, PayOrder payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        this.activityRef = new WeakReference<Activity>(activity);
        // Binding starts in the constructor so the connection can be ready, or at least under way,
        // by the time start calls doPay.
        Pair<Boolean, String> result = ToolUtils.isWxSupport(activity, PayManager.trustedPackages, "com.ss.android.newmedia.pay.WXPayService");
        if(result != null && result.first){
            bindWxService(result.second);
        }
    }

    private void bindWxService(String packageName) {
        if (activityRef == null || activityRef.get() == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "com.ss.android.newmedia.pay.WXPayService"));
        // If bindService returns false, bound stays false and unbindWxService skips unbinding.
        bound = activityRef.get().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindWxService() {
        if (bound && activityRef.get() != null) {
            bound = false;
            activityRef.get().unbindService(serviceConnection);
        }
    }

    /**
     * An empty result ends the session without calling the callback. A non-empty one goes through
     * onResult; for example, finishPay("-1", false) from doPay reaches handleResult as -2 without
     * contacting the service. Receipt is acknowledged only when onService is true, meaning the
     * service sent the result, and the service is unbound in every case.
     */
    private void finishPay(String result, boolean onService) {
        if (!TextUtils.isEmpty(result)) {
            onResult(result);
        } else {
            PayManager.getInstance().onSessionEnd(this);
        }
        if (onService) {
            sendResultReceived();
        }
        unbindWxService();
    }

    @Override
    public void handleMsg(Message message) {
        try {
            switch (message.what) {
                // Message 1 carries the service's Bundle with the prepay id and the result; a
                // reply with no prepay id is ignored, and the session stays open.
                case 1:
                    Bundle bundle = (Bundle) message.obj;
                    final String prepayId = bundle.getString("prepayid");
                    final String result = bundle.getString("result");
                    if (!TextUtils.isEmpty(prepayId)) {
                        Logger.d("WXPaySession", "prePayId = " + prepayId + " notify result = " + result);
                        finishPay(result, true);
                    }
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doPay() throws PayErrorException {
        if (serviceMessenger != null) {
            try {
                // A missing prepay id or request ends the session with result "-1", which
                // handleResult reports as -2.
                if (TextUtils.isEmpty(payInfo.prepayId) || TextUtils.isEmpty(payInfo.wxRequest)) {
                    finishPay("-1", false);
                    return;
                }
                // Message 0 is the pay request; replyTo lets the service answer with message 1,
                // which arrives at handleMsg.
                Message msg = Message.obtain(null, 0);
                msg.replyTo = replyMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("prepayid", payInfo.prepayId);
                // The request is XOR-encoded by StringUtils before it is sent; the prepay id is
                // sent as is.
                bundle.putString("request", StringUtils.encryptWithXor(payInfo.wxRequest));
                try {
                    // When available, the base intent of the most recent task is added as an
                    // intent: URI; any failure here is skipped and the request is sent without it.
                    ActivityManager am = (ActivityManager) activityRef.get().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                    ActivityManager.RecentTaskInfo recentTask = tasks != null && tasks.size() > 0 ? tasks.get(0) : null;
                    if (recentTask != null && recentTask.baseIntent != null) {
                        bundle.putString("taskintent", recentTask.baseIntent.toUri(Intent.URI_INTENT_SCHEME));
                    }
                } catch (Exception e) {
                }
                Logger.d("WXPaySession", "prePayId = " + payInfo.prepayId + " request = " + payInfo.wxRequest);
                msg.obj = bundle;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                // A failed send unbinds, drops the messenger and throws error_pay, which start
                // turns into a session end and a rethrow.
                if (serviceMessenger != null) {
                    try {
                        unbindWxService();
                        serviceMessenger = null;
                    } catch (Exception ignored) {
                    }
                }
                throw new PayErrorException(ResourcesId.inst().getId("string", "error_pay"));
            }
        } else {
            // With no connection yet, if isWxSupport again finds a supporting package, the payment
            // is deferred to onServiceConnected; otherwise the session ends with "-1", reported as
            // -2.
            Pair<Boolean, String> result = ToolUtils.isWxSupport(activityRef.get(), PayManager.trustedPackages, "com.ss.android.newmedia.pay.WXPayService");
            if (result.first) {
                // Pay once the service connection is established
                pendingRequest.compareAndSet(false, true);
            } else {
                finishPay("-1", false);
            }
        }
    }

    @Override
    protected void handleResult(String result, SSPayCallback callback) {
        // Maps "0" to 0 and sends a success event, "-2" to -1, and any other value, such as "-1",
        // to -2; the raw string is passed along as the message.
        if ("0".equals(result)) {
            callback.onPayResult(0, result);
            SessionStore.sendEvent(activityRef.get(),"pay_success","weixin_pay_success",payType);
        } else if ("-2".equals(result)) {
            callback.onPayResult(-1, result);
        } else {
            callback.onPayResult(-2, result);
        }
    }

    /**
     * Message 2 tells the service that the result for this prepay id was received. A send failure
     * unbinds and drops the messenger without throwing, because the result has already been
     * delivered.
     */
    private void sendResultReceived() {
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("prepayid", payInfo.prepayId);
                Logger.d("WXPaySession", "sendResultReceived prePayId = " + payInfo.prepayId);
                msg.obj = bundle;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                if (serviceMessenger != null) {
                    try {
                        unbindWxService();
                        serviceMessenger = null;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
