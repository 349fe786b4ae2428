/*
 * Two-button confirmation dialog that reports the user's choice to a Listener: the cancel button
 * or a back-key cancel both call onPayCanceled, and the continue button calls onContinue. The
 * buttons do not dismiss the dialog themselves, so closing it is left to the listener. The
 * activity is held weakly and every callback is skipped once it has been collected.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

public class ConfirmPayDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    public interface Listener {
        void onPayCanceled(Activity activity);

        void onContinue(Activity activity, PayRequestData requestData);
    }

    private WeakReference<Activity> activityRef;
    private Listener listener;

    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView continueButton;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null && activityRef.get() != null) {
            listener.onPayCanceled(activityRef.get());
        }
    }

    public ConfirmPayDialog(Activity activity, Listener listener) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no layout is set and no click handling is installed, so the dialog
        // shows nothing.
        if (listener == null) {
            return;
        }
        setContentView(ResourcesId.inst().getId("layout", "common_dialog_layout"));
        titleView = findViewById(ResourcesId.inst().getId("id", "title"));
        contentView = findViewById(ResourcesId.inst().getId("id", "content"));
        cancelButton = findViewById(ResourcesId.inst().getId("id", "button_cancle"));
        continueButton = findViewById(ResourcesId.inst().getId("id", "button_continue"));
        cancelButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id, so the cancel and continue ids in
        // common_dialog_layout must differ for the right callback to fire.
        if (view.getId() == cancelButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onPayCanceled(activityRef.get());
            }
        } else if (view.getId() == continueButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                // Always passes null as the request data, so the listener gets only the activity.
                listener.onContinue(activityRef.get(), null);
            }
        }
    }

}
