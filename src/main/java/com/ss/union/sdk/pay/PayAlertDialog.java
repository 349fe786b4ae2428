/*
 * Shows a two-button confirmation dialog and passes the user's choice to an AlertDialogListener.
 * The title, the text and the button labels all come from resources looked up through ResourcesId.
 * The host activity is held through a WeakReference, so each listener call first checks that the
 * activity is still there and drops the event if it is not. The cancel button and a back-key
 * cancel both go to onCancelled, while the continue button passes the stored PayRequestData to
 * onContinue. Neither button dismisses the dialog, so closing it is left to the listener.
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

public class PayAlertDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    public interface AlertDialogListener {
        void onContinue(Activity activity, PayRequestData data);

        void onCancelled(Activity activity);
    }

    private WeakReference<Activity> activityRef;
    private AlertDialogListener listener;
    private PayRequestData requestData;

    private TextView titleText;
    private TextView contentText;

    private TextView cancelButton;
    private TextView continueButton;

    public PayAlertDialog(Activity activity, AlertDialogListener listener, PayRequestData data) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.requestData = data;
        // Outside touches are ignored, which leaves the back key and the two buttons as the only
        // ways to react.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no content view is set, so the dialog shows empty and the four view
        // fields stay null.
        if (listener == null)
            return;
        setContentView(ResourcesId.inst().getId("layout", "pay_alert_dialog_layout"));

        titleText = (TextView) findViewById(ResourcesId.inst().getId("id", "title"));
        contentText = (TextView) findViewById(ResourcesId.inst().getId("id", "content"));

        cancelButton = (TextView) findViewById(ResourcesId.inst().getId("id", "button_cancle"));
        continueButton = (TextView) findViewById(ResourcesId.inst().getId("id", "button_continue"));

        titleText.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_title"));
        contentText.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_content"));

        cancelButton.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_cancle"));
        cancelButton.setOnClickListener(this);

        continueButton.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_continue"));
        continueButton.setOnClickListener(this);

        // Routes back-key cancellation through onCancel, so it reports the same way as the cancel
        // button.
        setOnCancelListener(this);

    }

    @Override
    public void onCancel(DialogInterface dialog) {

        if (listener != null && activityRef.get() != null) {
            listener.onCancelled(activityRef.get());
        }
    }

    @Override
    public void onClick(View v) {

        // Both buttons share this listener, so the view id decides which callback runs; any other
        // view is ignored.
        if (v.getId() == cancelButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onCancelled(activityRef.get());
            }
        } else if (v.getId() == continueButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onContinue(activityRef.get(), requestData);
            }
        }

    }
}
