/*
 * Turns a create_order answer into plain public fields the pay sessions read; every string field
 * starts empty, so sessions test for emptiness rather than null.
 */
package com.ss.union.sdk.pay.Session;

import org.json.JSONObject;

/**
 * The order answered by create_order. parse() reads the "data" object of the whole answer body;
 * a missing or bad body leaves payType 0 and empty strings.
 */
public class PayOrder {

    /**
     * An absent or non-numeric pay_type leaves 0.
     */
    public int payType;
    public String balanceCode = "";
    public String sign = "";
    public String orderSign = "";
    public String orderData = "";
    public String orderInfo = "";
    public String signType = "";
    public String prepayId = "";
    public String wxRequest = "";
    public String webPayUrl = "";
    public String webPayParams = "";
    public String outTradeNo = "";

    /**
     * Never returns null and throws nothing.
     */
    public static PayOrder parse(String body) {
        PayOrder order = new PayOrder();
        try {
            // Only this line can throw, because the opt calls below never do, so an order is
            // either filled from data or left at its defaults, never half read. A body that is
            // null or not a JSON object, or a data value that is not an object, gives the default
            // order.
            JSONObject data = new JSONObject(body).optJSONObject("data");
            if (data != null) {
                order.payType = data.optInt("pay_type");
                order.balanceCode = data.optString("balance_code", "");
                order.sign = data.optString("sign", "");
                order.orderSign = data.optString("order_sign", "");
                order.orderData = data.optString("order_data", "");
                order.orderInfo = data.optString("order_info", "");
                order.signType = data.optString("sign_type", "");
                order.prepayId = data.optString("prepay_id", "");
                order.wxRequest = data.optString("wx_request", "");
                order.webPayUrl = data.optString("web_pay_url", "");
                order.webPayParams = data.optString("web_pay_params", "");
                order.outTradeNo = data.optString("out_trade_no", "");
            }
        } catch (Exception ignored) {
        }
        return order;
    }
}
