/*
 * Base for the package's payment dialogs: a subclass supplies the layout and title, and onCreate
 * fills in commodity name, price, currency and a consult phone from the PayRequestData. Leaving
 * through the close button or by cancelling the dialog both end in Callback.onPayDialogCancel with
 * the host activity and the same request data. The activity is held weakly, so the callback is
 * skipped once it has been collected, and touches outside the dialog do not cancel it.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.gamecommon.util.MathExtend;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;

import java.lang.ref.WeakReference;

public abstract class BasePayDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Receives the activity and request data whenever the user leaves the dialog without paying,
     * from either the close button or a cancel.
     */
    public interface Callback {
        void onPayDialogCancel(Activity activity, PayRequestData requestData);
    }

    WeakReference<Activity> activityRef;
    PayRequestData requestData;
    Callback callback;
    private TextView titleView;
    private TextView commodityNameView;
    TextView priceView;
    TextView currencyView;
    ImageView closeButton;
    private TextView telephoneView;

    BasePayDialog(Activity activity, PayRequestData requestData, Callback callback) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        activityRef = new WeakReference<>(activity);
        this.requestData = requestData;
        this.callback = callback;
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AdsPayDialog", "onCreate");
        getContext();
        // Returning here skips setContentView, so every view field stays null and nothing is shown
        // or wired.
        if (requestData == null || callback == null) {
            return;
        }
        setContentView(getLayoutId());
        closeButton = findViewById(ResourcesId.inst().getId("id", "close"));
        titleView = findViewById(ResourcesId.inst().getId("id", "title"));
        commodityNameView = findViewById(ResourcesId.inst().getId("id", "commodity_name"));
        priceView = findViewById(ResourcesId.inst().getId("id", "commodity_price"));
        currencyView = findViewById(ResourcesId.inst().getId("id", "currency"));
        titleView.setText(getTitleResId());
        if(!TextUtils.isEmpty(requestData.getCommodityName())){
            commodityNameView.setText(requestData.getCommodityName());
        }else {
            commodityNameView.setText("");
        }
        // priceYuan is total_fee divided by 100 from parsePrepayResponse, so a total_fee of 650
        // arrives here as 6.5 and goes to MathExtend.round with 2 as its second argument; zero or
        // below shows 0.00.
        if (requestData.getPriceYuan() > 0) {
            priceView.setText(MathExtend.round(String.valueOf(requestData.getPriceYuan()), 2));
        } else {
            priceView.setText("0.00");
        }
        // Only the two known currency types get a label; any other value, including the default 0,
        // leaves the currency blank.
        switch (requestData.getCurrencyType()) {
            case PayRequestData.CURRENCY_TYPE_RMB:
                currencyView.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_rmb"));
                break;
            case PayRequestData.CURRENCY_TYPE_US:
                currencyView.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_us"));
                break;
            default:
                currencyView.setText("");
                break;
        }
        closeButton.setOnClickListener(this);
        setOnCancelListener(this);
        telephoneView = findViewById(ResourcesId.inst().getId("id", "telephone"));
        // The text shows the request's phone or falls back to the pay_consult_telephone string,
        // while the tap handler below dials the request's value.
        if (!TextUtils.isEmpty(requestData.getConsultTelephone())) {
            telephoneView.setText(requestData.getConsultTelephone());
        } else {
            telephoneView.setText(ResourcesId.inst().getId("string", "pay_consult_telephone"));
        }
        telephoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from opening the phone screen is swallowed so a tap cannot crash
                // the dialog.
                try {
                    ToolUtils.startPhoneScreen(getContext(), requestData.getConsultTelephone());
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The layout must contain close, title, commodity_name, commodity_price, currency and
     * telephone views, since onCreate uses them without null checks.
     */
    protected abstract int getLayoutId();

    protected abstract int getTitleResId();

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.e("AdsPayDialog", "onCancel: ");
        if (callback != null && activityRef.get() != null) {
            callback.onPayDialogCancel(activityRef.get(), requestData);
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e("AdsPayDialog", "onDetachedFromWindow: ");
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (callback != null && activityRef.get() != null) {
            callback.onPayDialogCancel(activityRef.get(), requestData);
        }
    }

}
