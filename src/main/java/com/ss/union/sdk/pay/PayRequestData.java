/*
 * Holds one payment order as it moves through the flow: the constructor takes the trade number,
 * subject and fee, addUnifiedOrderParams signs them into a request, parsePrepayResponse or
 * parseErrorResponse fills in the reply, and addCreateOrderParams signs the returned prepay id
 * with the chosen way for the next request. The validity checks gate those steps by subject
 * length, fee and way. Both add methods build a key-sorted map, join it as key=value pairs with
 * the app secret appended, hash that with MD5 and put the map, sign and sign type into one JSON
 * content parameter.
 */
package com.ss.union.sdk.pay;

import android.text.TextUtils;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringEncryptUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRequestData {

    /**
     * Only RMB is ever assigned by this class, in parsePrepayResponse.
     */
    public static final int CURRENCY_TYPE_RMB = 1;
    public static final int CURRENCY_TYPE_US = 2;

    private String outTradeNo;
    private String subject;
    private int totalFee;

    private String prepayId;
    private String commodityName;
    private Float priceYuan;
    private int currencyType;
    private int way;
    /**
     * Kept free of duplicates and never cleared, so repeated parses only add values not seen
     * before.
     */
    private List<Integer> ways = new ArrayList<>();
    private int subWay;
    private String consultTelephone;
    private String payUrl;
    private int errorCode = 0;
    private String description = "";
    private String nonceStr;
    private String ttSign;
    private String ttSignType;
    private int topup;
    private String number;
    private String password;

    public PayRequestData(String outTradeNo, String subject, int totalFee) {
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.totalFee = totalFee;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getSubject() {
        return subject;
    }

    public int getTotalFee() {
        return totalFee;
    }

    String getPrepayId() {
        return prepayId;
    }

    String getCommodityName() {
        return commodityName;
    }

    Float getPriceYuan() {
        return priceYuan;
    }

    int getCurrencyType() {
        return currencyType;
    }

    List<Integer> getWays() {
        return ways;
    }

    int getSubWay() {
        return subWay;
    }

    void setWay(int way) {
        this.way = way;
    }

    String getConsultTelephone() {
        return consultTelephone;
    }

    void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    String getPayUrl() {
        return payUrl;
    }

    void setErrorCode(int errorCode) { this.errorCode = errorCode;}

    int getErrorCode() { return errorCode;}

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    int getTopup() {
        return topup;
    }

    void setTopup(int topup) {
        this.topup = topup;
    }

    void setCard(String number, String password) {
        this.number = number;
        this.password = password;
    }

    /**
     * A missing trade number or subject, or a fee of 0 or below, fails.
     */
    boolean isValid() {
        return !TextUtils.isEmpty(outTradeNo) && !TextUtils.isEmpty(subject) && totalFee > 0;
    }

    boolean isPayCompleted() {
        return false;
    }

    boolean isSubjectTooLong() {
        if (subject != null) {
            // Limit is 128 characters: 128 passes, 129 is too long, and a null subject never
            // counts as too long.
            return subject.length() > 128 ? true : false;
        }
        return false;
    }

    boolean isWayValid() {
        // Needs a prepay id from parsePrepayResponse and a way of 1, 2, 4, 5 or 6; way 3 or the
        // default 0 fails.
        return !TextUtils.isEmpty(prepayId) && (way == 2 || way == 1 || way == 4 || way ==5 || way == 6);
    }

    boolean hasErrorCode () {
        // errorCode starts at 0, so only a positive code from parseErrorResponse counts.
        return errorCode > 0 ? true : false;
    }

    void parsePrepayResponse(JSONObject modelData) {
        if (modelData == null) {
            return;
        }
        try {
            prepayId = modelData.optString("prepay_id", "");
            commodityName = modelData.optString("subject", "");
            // total_fee is an integer divided by 100, e.g. 650 becomes 6.5 for display.
            priceYuan = (modelData.optInt("total_fee", 0)) / 100.0f;
            nonceStr = modelData.optString("nonce_str", "");
            currencyType = CURRENCY_TYPE_RMB;
            // If ways is absent or not an array this constructor throws, the catch below swallows
            // it, and sub_way, the sign fields and the phone keep their previous values.
            JSONArray jsonArray = new JSONArray(modelData.optString("ways"));
            int jsonArrayLength = jsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                // Duplicates are dropped, e.g. [1,2,1] adds 1 and 2 once each.
                if (!ways.contains(jsonArray.optInt(i))) {
                    ways.add(jsonArray.optInt(i));
                }
            }
            subWay = modelData.optInt("sub_way", 0);
            ttSign = modelData.optString("tt_sign", "");
            ttSignType = modelData.optString("tt_sign_type", "");
            consultTelephone = modelData.optString("consult_telephone", "");
        } catch (Exception ignored) {
        }
    }

    void parseErrorResponse(JSONObject jsonError) {
        if (jsonError == null) {
            return;
        }
        try {
            errorCode = jsonError.optInt("error_code", 0);
            description = jsonError.optString("description", "");
        }catch (Exception ignored){
        }
    }

    void addUnifiedOrderParams(UrlBuilder urlBuilder) {
        try {
            // TreeMap orders keys alphabetically, so the sign string runs access_token, client_id,
            // out_trade_no, subject, total_fee, then &key= and the app secret.
            TreeMap<String, Object> params = new TreeMap<>();
            params.put("client_id", PayManager.getInstance().getAppId() != null ? PayManager.getInstance().getAppId() : "");
            params.put("access_token", PayManager.getInstance().getAccessToken() != null ? PayManager.getInstance().getAccessToken() : "");
            params.put("out_trade_no", outTradeNo);
            params.put("subject", subject);
            params.put("total_fee", totalFee);
            int i = 0;
            StringBuilder signParamBuilder = new StringBuilder();
            JSONObject contentObject = new JSONObject();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                contentObject.put(param.getKey(), param.getValue());
                signParamBuilder.append(param.getKey()).append("=").append(param.getValue());
                i++;
                // Counting entries puts & between pairs but not after the last one.
                if (i != params.size()) {
                    signParamBuilder.append("&");
                }
            }
            signParamBuilder.append("&key=").append(PayManager.getInstance().getAppSecret());
            String signString = signParamBuilder.toString();
            if (Logger.debug()) { // 只控制字符串拼接操作，可避免release环境下的性能损耗
                // the signing key is left out of the log
                Logger.d("PaySdk", "UnifiedOrder signString = " + signString.substring(0, signString.lastIndexOf("&key=")));
            }
            // The sign covers the secret, but contentObject holds only the map entries, so the
            // secret is not put into content.
            contentObject.put("sign", StringEncryptUtils.encrypt(signString, "MD5"));
            contentObject.put("sign_type", "MD5");
            urlBuilder.addParam("content", contentObject.toString());
            // Any exception is ignored and leaves the builder with whatever was added before it.
            urlBuilder.addParam("biz_id", 10);
        } catch (Exception e) {
        }
    }

    void addCreateOrderParams(UrlBuilder urlBuilder) {
        try {
            TreeMap<String, Object> params = new TreeMap<>();
            params.put("client_id", PayManager.getInstance().getAppId());
            params.put("prepay_id", prepayId);
            // Optional fields join the signed map only when set, so a zero topup or empty card
            // number is left out of both content and sign string.
            if (topup > 0) {
                params.put("topup", String.valueOf(topup));
            }
            if (!TextUtils.isEmpty(number)){
                params.put("number", number);
            }
            if (!TextUtils.isEmpty(password)){
                params.put("password", password);
            }
            int i = 0;
            StringBuilder signParamBuilder = new StringBuilder();
            JSONObject contentObject = new JSONObject();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                contentObject.put(param.getKey(), param.getValue());
                // Every value must be a String for this cast, which is why topup is converted with
                // String.valueOf above.
                signParamBuilder.append(param.getKey()).append("=").append((String) param.getValue());
                i++;
                if (i != params.size()) {
                    signParamBuilder.append("&");
                }
            }
            signParamBuilder.append("&key=").append(PayManager.getInstance().getAppSecret());
            String signString = signParamBuilder.toString();
            if (Logger.debug()) { // 只控制字符串拼接操作，可避免release环境下的性能损耗
                // the signing key is left out of the log
                Logger.d("PaySdk", "CreateOrder signString = " + signString.substring(0, signString.lastIndexOf("&key=")));
            }
            contentObject.put("sign", StringEncryptUtils.encrypt(signString, "MD5"));
            contentObject.put("sign_type", "MD5");
            urlBuilder.addParam("content", contentObject.toString());
            urlBuilder.addParam("way", way);
            urlBuilder.addParam("out_trade_no", outTradeNo);
            urlBuilder.addParam("user_type", SpipeData.instance().getUidType());
            // Way 1 also gets sub_way 1 and trade type MWEB, added outside the signed content.
            if (way == 1) {
                urlBuilder.addParam("sub_way", 1);
                urlBuilder.addParam("trade_type", "MWEB");
            }
        } catch ( Exception ignored){
        }
    }

}
