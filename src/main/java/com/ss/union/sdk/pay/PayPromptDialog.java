/*
 * Shows a message with a single confirm button that dismisses the dialog. onCreate loads the
 * prompt layout, hides the divider, resizes the confirm button to 140 by 38 dp, and fills in the
 * message and the button label.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;

import java.lang.ref.WeakReference;

public class PayPromptDialog extends Dialog implements View.OnClickListener {

    private WeakReference<Activity> activityRef;

    private TextView messageView;
    private TextView confirmView;
    private View dividerView;
    private String message;

    public PayPromptDialog(Activity activity, String message) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.message = message;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesId.inst().getId("layout", "pay_prompt_dialog_layout"));

        // The view with id content shows the message.
        messageView = (TextView) findViewById(ResourcesId.inst().getId("id", "content"));
        confirmView = (TextView) findViewById(ResourcesId.inst().getId("id", "confirm"));
        dividerView = findViewById(ResourcesId.inst().getId("id", "divider"));
        dividerView.setVisibility(View.GONE);

        // The cast needs the confirm view's parent to be a LinearLayout, or a ClassCastException
        // is thrown. The dp sizes are turned into pixels by UIUtils.dip2Px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirmView.getLayoutParams();
        params.height = (int) UIUtils.dip2Px(getContext(), 38);
        params.width = (int) UIUtils.dip2Px(getContext(), 140);
        confirmView.setLayoutParams(params);

        messageView.setText(message);
        confirmView.setOnClickListener(this);

        confirmView.setText(ResourcesId.inst().getId("string", "pay_prompt_confirm"));
    }

    /**
     * Only the confirm view registers this listener, so a click closes the dialog and no other
     * callback follows.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

}
