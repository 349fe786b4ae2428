/*
 * Shows a monitoring dialog for a payment and tells an EnvMonitorListener when it appears and when
 * the user cancels it. show calls onMonitorShow after the base show, for any pay type. onCreate
 * sets the layout and the cancel listener only for types 1 and 2 with a non-empty prepay id. In
 * every other case the dialog has no content and cancelling it reports nothing.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

public class PayEnvMonitorDialog extends Dialog {

    public interface EnvMonitorListener {
        void onMonitorShow(Activity activity, int payType, PayRequestData data);

        void onMonitorCancel(Activity activity);
    }

    private WeakReference<Activity> activityRef;
    private int payType;
    private PayRequestData requestData;

    private EnvMonitorListener listener;

    PayEnvMonitorDialog(Activity activity, int payType, PayRequestData data, EnvMonitorListener listener) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.payType = payType;
        this.requestData = data;
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();

        // Runs after super.show, so on the first show onCreate has already run.
        if (listener != null && activityRef.get() != null) {
            listener.onMonitorShow(activityRef.get(), payType, requestData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayEnvMonitorDialog", "onCreate");
        getContext();
        // Only Alipay (2) and WeChat Pay (1) are monitored
        if (payType != 2 && payType != 1)
            return;
        // requestData must be non-null for types 1 and 2, because its prepay id is read here.
        if (TextUtils.isEmpty(requestData.getPrepayId()))
            return;

        setContentView(ResourcesId.inst().getId("layout", "pay_env_monitor_layout"));

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null && activityRef.get() != null) {
                    listener.onMonitorCancel(activityRef.get());
                }
            }
        });
    }


}
