/*
 * Lets the user pick a payment type from a row of icons and reports the choice to a
 * ChannelDialogListener. The constructor cuts the request's allowed ways down to types 1 and 2,
 * keeping 1 only when isChannelAvailable passes. If nothing is left, it falls back to 2, plus 1
 * when available, then sorts the list and sets selectedIndex from the type saved in SpipeData.
 * onCreate builds one item view per type in list order, and onItemSelected moves the marker and
 * the index when an item is tapped. The confirm handler saves the chosen type back to SpipeData,
 * then notifies the listener and sends a tracking event.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Pay types: 1 = WeChat Pay, 2 = Alipay, 4 = UnionPay
public class PayChannelDialog extends BasePayDialog {

    /**
     * Adds to the base callback the confirm and tracking calls that the confirm button makes.
     */
    public interface ChannelDialogListener extends BasePayDialog.Callback {

        /**
         * 确认列表操作
         *
         * @param activity
         */
        void onConfirm(Activity activity, int paytype, PayRequestData data);

        void onTrackEvent(String eventType, String eventTypeValue, int errorCode);
    }

    /**
     * Sorted list of the pay types shown; itemViews and selectedIndex use the same positions.
     */
    private List<Integer> payChannels;
    /**
     * Field initializers run after the base constructor returns, and this one uses the application
     * context of the activity held in activityRef.
     */
    private LayoutInflater inflater = LayoutInflater.from(activityRef.get().getApplicationContext());
    private LinearLayout confirmView;
    /**
     * A position in payChannels, not a pay type. It is -1 when the saved type is not in the list
     * and stays 0 when requestData is null.
     */
    private int selectedIndex;
    private List<View> itemViews;

    /**
     * The type last saved by the confirm handler, used to preselect an item.
     */
    private int userPayWay;

    PayChannelDialog(Activity activity, PayRequestData data, ChannelDialogListener dialogListener) {
        super(activity, data, dialogListener);
        payChannels = new ArrayList<>();
        userPayWay = SpipeData.instance().getUserPayWay();

        try {
            if (requestData != null) {
                List<Integer> types = requestData.getWays();
                // Only 1 and 2 pass this filter, and other values such as 4 are dropped; for
                // example, ways [4, 2, 1] with type 1 available give [2, 1].
                if (!types.isEmpty()) {
                    for (int i = 0; i < types.size(); i++) {
                        int pt = types.get(i);
                        if (pt == 1 || pt == 2) {
                            // 检测本地是否安装微信
                            if (pt == 1) {
                                if (isChannelAvailable(activity, data)) {
                                    payChannels.add(pt);
                                }
                            } else {
                                payChannels.add(pt);
                            }
                        }
                    }
                }
                // Fallback when nothing passed the filter; for example, ways [4] give [2], or [2,
                // 1] when type 1 is available.
                if (payChannels.isEmpty()) { // 默认为支付宝
                    payChannels.add(2);
                    if (isChannelAvailable(activity, requestData)) {
                        payChannels.add(1);
                    }
                }
                // Sorting puts the items in order of type number whatever order the request used,
                // so [2, 1] becomes [1, 2].
                Collections.sort(payChannels);
                // With list [1, 2] and saved type 2, selectedIndex becomes 1; a saved type of 0
                // gives -1.
                selectedIndex = payChannels.indexOf(userPayWay);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        inflater = null;
    }

    @Override
    protected int getLayoutId() {
        return ResourcesId.inst().getId("layout", "pay_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourcesId.inst().getId("string", "pay_dialog_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (payChannels == null) return;

        itemViews = new ArrayList<>();
        LinearLayout container = (LinearLayout) findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_container"));

        for (int i = 0; i < payChannels.size(); i++) {
            Integer ptype = payChannels.get(i);
            // Inflated without a parent; the layout params built below are passed to addView
            // instead.
            View view = inflater.inflate(ResourcesId.inst().getId("layout", "tt_pay_dialog_item_layout"), null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayChannelDialog.this.onItemSelected(v);
                }
            });
            itemViews.add(view);
            LinearLayout.LayoutParams p;
            // The first item gets a 28 dp left margin and later items get 10 dp, all centred
            // vertically.
            if (i == 0) {
                p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.CENTER_VERTICAL;
                p.leftMargin = (int) UIUtils.dip2Px(getContext(), 28);
            } else {
                p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.CENTER_VERTICAL;
                p.leftMargin = (int) UIUtils.dip2Px(getContext(), 10);
            }
            container.addView(view, p);
            // bindItem marks the item for the saved type, which matches the selectedIndex set in
            // the constructor.
            bindItem(view, ptype);
        }

        confirmView = (LinearLayout) findViewById(ResourcesId.inst().getId("id", "tt_pay_confirm"));
        TextView currencyTextView = (TextView) findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_confirm_currency"));
        // Copies the currency and price text from the base dialog's currencyView and priceView
        // onto the confirm button.
        currencyTextView.setText(currencyView.getText());
        TextView priceTextView = (TextView) findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_confirm_price"));
        priceTextView.setText(priceView.getText());
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected index points into payChannels; none selected means the first.
                int paytype = payChannels.get(selectedIndex >= 0 ? selectedIndex : 0);
                // Saving here makes this type the preselected item next time, through userPayWay.
                SpipeData.instance().saveUserPayWay(paytype);
                String action = null;
                // For any type other than 1 or 2 the tracking action stays null.
                if (paytype == 2) {
                    action = "confirm_zhifubao_pay_btn_click";
                } else if (paytype == 1) {
                    action = "confirm_weixin_pay_btn_click";
                }
                // This handler does not dismiss the dialog. Nothing is sent when the callback is
                // not a ChannelDialogListener or the activity is gone.
                if (callback instanceof ChannelDialogListener) {
                    if (activityRef.get() != null) {
                        ((ChannelDialogListener) callback).onConfirm(activityRef.get(), paytype, requestData);
                        ((ChannelDialogListener) callback).onTrackEvent("select_pay_window", action, 0);
                    }
                }
            }
        });
    }

    /**
     * Walks every item so that only the tapped one shows its marker, and stores that item's
     * position as selectedIndex.
     */
    private void onItemSelected(View v) {
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            View selected = view.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_select"));
            if (v == view) {
                this.selectedIndex = i;
                selected.setVisibility(View.VISIBLE);
            } else {
                selected.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Shows the marker when paytype equals the saved type, and sets the icon and label for type 1,
     * 2 or 4; any other value keeps the layout defaults.
     */
    private void bindItem(View view, int paytype) {
        ImageView selected = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_select"));
        ImageView i = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_image"));
        TextView t = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_pay_dialog_item_text"));
        if (userPayWay == paytype) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.INVISIBLE);
        }
        switch (paytype) {
            case 4:
                i.setImageResource(ResourcesId.inst().getId("drawable", "tt_icon_unionpay"));
                t.setText(ResourcesId.inst().getId("string", "pay_dialog_item_union"));
                break;
            case 2:
                i.setImageResource(ResourcesId.inst().getId("drawable", "tt_icon_alipay"));
                t.setText(ResourcesId.inst().getId("string", "pay_dialog_item_alipay"));
                break;
            case 1:
                i.setImageResource(ResourcesId.inst().getId("drawable", "tt_icon_wechatpay"));
                t.setText(ResourcesId.inst().getId("string", "pay_dialog_item_wechat"));
                break;
        }
    }

    /**
     * Type 1 counts as available only when the package named by WECHAT_PACKAGE_NAME is installed
     * and the request's sub way is nonzero.
     */
    private boolean isChannelAvailable(Activity activity, PayRequestData data) {
        final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
        if (!ToolUtils.isInstalledApp(activity, WECHAT_PACKAGE_NAME)) {
            return false;
        }
        return data.getSubWay() != 0;
    }
}
