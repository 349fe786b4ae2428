/*
 * Collects a card number and a password in a dialog built on BasePayDialog, checks that both are
 * filled, and writes them into the PayRequestData before handing it to a CardDialogListener.
 * onCreate finds the two input rows and labels them, then calls the initViews hook, which sets the
 * input types and finds the confirm view. Subclasses extend that hook and this onClick. Clicks on
 * anything but the confirm view go to the base class handler.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;

public class PayCardDialog extends BasePayDialog {

    /**
     * This is a Callback subtype, and the confirm step fires only when the base dialog's callback
     * implements it.
     */
    protected interface CardDialogListener extends Callback {

        void onConfirm(Activity activity, PayRequestData data);
    }

    protected TextView cardNumberLabel;
    protected TextView passwordLabel;

    protected EditText cardNumberInput;
    protected EditText passwordInput;

    protected TextView confirmView;

    private View numberContainer;
    private View passwordContainer;

    public PayCardDialog(Activity activity, PayRequestData data, CardDialogListener listener) {
        super(activity, data, listener);
    }

    @Override
    protected int getLayoutId() {
        return ResourcesId.inst().getId("layout", "pay_card_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourcesId.inst().getId("string", "pay_card_dialog_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows are looked up after super.onCreate, which these lookups rely on to have put the
        // layout in place.
        numberContainer = findViewById(ResourcesId.inst().getId("id", "number"));
        // Both rows use the same child ids, so each label and input is searched inside its own
        // container; a dialog-wide search would return the same view for both rows.
        cardNumberLabel = (TextView) numberContainer.findViewById(ResourcesId.inst().getId("id", "input_label"));
        cardNumberInput = (EditText) numberContainer.findViewById(ResourcesId.inst().getId("id", "input"));

        passwordContainer = findViewById(ResourcesId.inst().getId("id", "password"));
        passwordLabel = (TextView) passwordContainer.findViewById(ResourcesId.inst().getId("id", "input_label"));
        passwordInput = (EditText) passwordContainer.findViewById(ResourcesId.inst().getId("id", "input"));

        cardNumberLabel.setText(ResourcesId.inst().getId("string", "pay_input_card_number_label"));
        passwordLabel.setText(ResourcesId.inst().getId("string", "pay_input_card_password_label"));

        initViews();

        // confirmView is assigned only inside initViews, so an override that skips super.initViews
        // leaves it null here.
        confirmView.setOnClickListener(this);
    }

    /**
     * Called once from onCreate after the input views exist. The empty hints clear any hint from
     * the layout, and the password field accepts digits only and masks them.
     */
    protected void initViews() {
        cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberInput.setHint("");

        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordInput.setHint("");

        confirmView = (TextView) findViewById(ResourcesId.inst().getId("id", "confirm_tv"));
    }

    @Override
    public void onClick(View v) {
        if (confirmView.getId() == v.getId()) {
            String cardNumber = cardNumberInput.getEditableText().toString();
            String password = passwordInput.getEditableText().toString();
            // If either field is empty, a toast is shown, the dialog stays open and nothing is
            // sent.
            if (TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(password)) {
                UIUtils.displayToast(getContext(), ResourcesId.inst().getId("string", "pay_card_input_empty"));
                return;
            }
            // The dialog is closed and the card data is written before the listener runs, so the
            // listener receives a filled request.
            dismiss();
            requestData.setCard(cardNumber, password);
            // 回调
            if (callback != null && callback instanceof CardDialogListener) {
                if (activityRef.get() != null) {
                    ((CardDialogListener) callback).onConfirm(activityRef.get(), requestData);
                }
            }
        } else {
            super.onClick(v);
        }
    }

}
