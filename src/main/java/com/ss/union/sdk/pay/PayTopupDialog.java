/*
 * Extends the card dialog with a set of face-value tiles, one per entry in amounts. Confirming
 * requires a chosen amount as well as the card number and password. Each tile carries its amount
 * as a tag, and tapping one stores the amount with setTopup, disabling that tile and enabling the
 * rest, so the disabled tile marks the current choice. onClick fully replaces the parent handler
 * and checks the tag first, then the confirm view, then the close button.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.sdk.common.ui.view.WrapLineFlowLayout;

import java.util.List;

public class PayTopupDialog extends PayCardDialog {

    private LayoutInflater inflater;

    private View topupContainer;

    private WrapLineFlowLayout amountFlowLayout;

    private List<Integer> amounts;

    /**
     * amounts must be non-null because onCreate iterates it. With an empty list no tiles appear,
     * and confirm can pass only if the request already holds a positive top-up.
     */
    public PayTopupDialog(Activity activity, PayRequestData data, CardDialogListener listener, List<Integer> amounts) {
        super(activity, data, listener);
        inflater = LayoutInflater.from(activity);
        this.amounts = amounts;
    }

    @Override
    protected int getLayoutId() {
        return ResourcesId.inst().getId("layout", "pay_topup_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourcesId.inst().getId("string", "pay_topup_dialog_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topupContainer = findViewById(ResourcesId.inst().getId("id", "topup"));
        amountFlowLayout = (WrapLineFlowLayout) topupContainer.findViewById(ResourcesId.inst().getId("id", "topup_line_wraplineflow"));
        // Each tile is inflated against the flow layout to get its layout params but is not
        // attached there; it is added below with wrap-content size.
        for (Integer amount : amounts) {
            TextView itemView = (TextView) inflater.inflate(ResourcesId.inst().getId("layout", "pay_topup_item_layout"),
                    amountFlowLayout, false);
            itemView.setOnClickListener(this);
            itemView.setTag(amount);
            itemView.setText(String.valueOf(amount));
            amountFlowLayout.addView(itemView, WrapLineFlowLayout.LayoutParams.WRAP_CONTENT,
                    WrapLineFlowLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs inside the parent's onCreate through initViews, after the base method has cleared
        // the hint, so this hint is the one that stays.
        cardNumberInput.setHint(ResourcesId.inst().getId("string", "pay_input_card_number_hint"));
    }

    @Override
    public void onClick(View v) {
        // Only the amount tiles carry a tag here, so the tag check tells them apart from the
        // confirm and close views, which fall through to the id checks.
        if (v.getTag() != null) { // 选择面值
            Integer amount = (Integer) v.getTag();
            requestData.setTopup(amount.intValue());
            final int childCount = amountFlowLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = amountFlowLayout.getChildAt(i);
                // For example, tapping the 50 tile stores 50 and disables that tile; tapping 100
                // next re-enables 50 and disables 100.
                if (child == v) {
                    child.setEnabled(false);
                    continue;
                }
                child.setEnabled(true);
            }
        } else if (v.getId() == confirmView.getId()) {
            Integer amount = requestData.getTopup();
            String cardNumber = cardNumberInput.getEditableText().toString();
            String password = passwordInput.getEditableText().toString();

            // A missing amount, card number or password keeps the dialog open and shows a toast.
            if (amount <= 0 || TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(password)) {
                UIUtils.displayToast(getContext(), ResourcesId.inst().getId("string", "pay_topup_input_empty"));
                return;
            }
            dismiss();
            requestData.setCard(cardNumber, password);
            // 回调
            if (callback != null && callback instanceof CardDialogListener) {
                if (activityRef.get() != null) {
                    ((CardDialogListener) callback).onConfirm(activityRef.get(), requestData);
                }
            }

        } else if (v.getId() == closeButton.getId()) {
            // closeButton is inherited. Because super.onClick is never called here, the close path
            // is handled in this class: it dismisses the dialog, then reports onPayDialogCancel if
            // the activity is still there.
            dismiss();
            if (callback != null && activityRef.get() != null) {
                callback.onPayDialogCancel(activityRef.get(), requestData);
            }
        }
    }

}
