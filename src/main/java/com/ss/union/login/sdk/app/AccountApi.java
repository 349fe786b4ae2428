/*
 * Issues account and login HTTP calls as queued background tasks and reports each outcome to a
 * caller-supplied handler. Each public method creates one request object around a fresh result
 * holder and enqueues it. The shared run method then checks the context and network, lets the
 * subclass build parameters, sends them as GET or POST, reads the JSON envelope and fills the
 * holder. It then posts that same holder back as the message object. Every holder extends
 * ApiResult, which carries the error code, message, captcha and alert text that all requests
 * share.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.QueuedTask;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.ApiUrls;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.web.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountApi {

    /**
     * Holds the application context rather than the one passed in, so a queued request does not
     * keep a screen alive. If get() returns null, requests report OP_ERROR_UNKNOWN and
     * showErrorToast returns without showing anything.
     */
    private WeakReference<Context> contextRef;

    public AccountApi(Context context) {
        // getApplicationContext is called on the argument, so a null context throws here.
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Every public request method only enqueues a task, so the result arrives later through the
     * handler, not as a return value. Here apiCode is copied into the result's apiCode field.
     */
    public void fetchCaptcha(WeakHandler handler, int apiCode) {
        new CaptchaRequest(contextRef.get(), handler, apiCode).enqueue();
    }

    /**
     * type is both sent, after passing through encryptWithXor, and used as the result's apiCode.
     */
    public void sendSms(WeakHandler handler, String mobile, String captcha, int type) {
        new SendSmsRequest(contextRef.get(), handler, mobile, captcha, type).enqueue();
    }

    /**
     * On success the parsed user is in MobilePasswordData.loginInfo. If the server answers with
     * one of the captcha error codes and a captcha, requiresCaptcha on the result becomes true.
     */
    public void loginWithMobilePassword(WeakHandler handler, String phone, String password, String captcha) {
        new MobilePasswordLoginRequest(contextRef.get(), handler, phone, password, captcha).enqueue();
    }

    public void checkBindStatus(WeakHandler handler) {
        new BindStatusRequest(contextRef.get(), handler).enqueue();
    }

    public void fetchSessionLoginInfo(WeakHandler handler) {
        new SessionLoginRequest(contextRef.get(), handler).enqueue();
    }

    public void fetchLoginInfoById(WeakHandler handler, int uidType, String loginId) {
        new LoginInfoByIdRequest(contextRef.get(), handler, uidType, loginId).enqueue();
    }

    public void loginWithMobileCode(WeakHandler handler, String phone, String code) {
        new MobileCodeLoginRequest(contextRef.get(), handler, phone, code).enqueue();
    }

    /**
     * type is only stored on the AuthorizeData. The request parameters come from the SDK client
     * key.
     */
    public void authorize(WeakHandler handler, int type) {
        AuthorizeData data = new AuthorizeData(type);
        new AuthorizeRequest(contextRef.get(), handler, ApiUrls.AUTHORIZE_URL, data).enqueue();
    }

    /**
     * Sends authCode with the client key under the authorization_code grant. parseResponse tags
     * the returned user with uidType 12.
     */
    public void exchangeAccessToken(WeakHandler handler, int loginType, String authCode) {
        new AccessTokenRequest(contextRef.get(), handler, ApiUrls.ACCESS_TOKEN_URL, authCode, new TokenData(loginType)).enqueue();
    }

    public void fetchUserInfo(WeakHandler handler, long userId, int userType, String accessToken, String openId, int loginType) {
        new UserInfoRequest(contextRef.get(), handler, userId, userType, accessToken, openId, loginType).enqueue();
    }

    /**
     * Picks the toast text in priority order: the server description when present, otherwise a
     * string resource chosen by error code. For example, an empty errorMessage with errorCode
     * equal to OP_ERROR_SSL shows error_ssl.
     */
    public void showErrorToast(ApiResult result) {
        if (contextRef.get() == null) {
            return;
        }

        if (!TextUtils.isEmpty(result.errorMessage)) {
            UIUtils.displayToast(contextRef.get(), result.errorMessage);
        } else if (result.errorCode == SpipeData.OP_ERROR_NO_CONNECTION) {
            UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "error_no_network"));
        } else if (result.errorCode == SpipeData.OP_ERROR_SSL) {
            UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "error_ssl"));
        } else {
            UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "error_unknown"));
        }
    }

    /**
     * Template for one HTTP call. run is final, so subclasses supply only parameters, parsing, and
     * transport through the GET or POST base. The apiResult created by the subclass constructor is
     * the same object that gets filled here and delivered in the message.
     */
    private abstract static class AbstractApiRequest<T extends ApiResult> extends QueuedTask {

        /**
         * Protected so that parseResponse overrides can map their own exceptions to error codes
         * with the same context.
         */
        protected WeakReference<Context> contextRef;
        private WeakHandler handler;
        private T apiResult;
        private String apiUrl;

        AbstractApiRequest(Context context, WeakHandler handler, String apiUrl, T apiResult) {
            this.contextRef = new WeakReference<>(context);
            this.handler = handler;
            this.apiResult = apiResult;
            this.apiUrl = apiUrl;
        }

        protected abstract Map<String, String> buildParams(T apiResult);

        protected abstract void parseResponse(JSONObject jsonObject, T apiResult);

        protected abstract String executeRequest(String url, Map<String, String> params) throws Exception;

        /**
         * Catches every Throwable from performRequest, including JSON and transport exceptions,
         * and turns it into an error code. As long as handler is non-null, a message is sent on
         * every path.
         */
        @Override
        public final void run() {
            boolean success = false;
            try {
                success = performRequest();
            } catch (Throwable t) {
                // success stays false here, so the error message is the one sent.
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), t);
            }

            // message 10 reports success, 11 failure; the result travels in obj
            if (handler != null) {
                Message message = handler.obtainMessage(success ? CommonConstants.MSG_OK : CommonConstants.MSG_ERROR);
                message.obj = apiResult;

                handler.sendMessage(message);
            }
        }

        /**
         * Returns true only when the envelope's message field equals "success"; every other path
         * returns false. The checks run in order: a live context, then any network, then a
         * non-empty payload.
         */
        private boolean performRequest() throws Exception {
            JSONObject jsonMessage;
            Context context = contextRef.get();
            if (context == null) {
                apiResult.errorCode = SpipeData.OP_ERROR_UNKNOWN;
                return false;
            }

            // This check runs before sending, so an offline call reports OP_ERROR_NO_CONNECTION
            // without a network attempt. showErrorToast maps that code to error_no_network.
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(contextRef.get());
            if (networkType == NetworkUtils.NetworkType.NONE) {
                apiResult.errorCode = SpipeData.OP_ERROR_NO_CONNECTION;
                return false;
            }

            // The GET and POST bases filter this map: entries with an empty key or value are
            // dropped before sending.
            Map<String, String> params = buildParams(apiResult);
            String payload = executeRequest(this.apiUrl, params);

            if (StringUtils.isEmpty(payload)) {
                apiResult.errorCode = SpipeData.OP_ERROR_UNKNOWN;
                return false;
            }

            // A body that is not JSON, or that lacks a "message" string, throws JSONException
            // here, and run converts it into an error code.
            jsonMessage = new JSONObject(payload);

            String messageName = jsonMessage.getString("message");

            // org.json's getJSONObject throws when "data" is missing or not an object. A success
            // envelope without data therefore ends in run's catch and is reported with the error
            // message.
            if ("success".equals(messageName)) {
                JSONObject jsonData = jsonMessage.getJSONObject("data");
                if (jsonData != null) {
                    parseResponse(jsonData, apiResult);
                }

                return true;
            }

            // For an error envelope, session_expired maps to its own code and returns at once.
            // Other errors copy error_code (keeping the current code when it is absent),
            // description, captcha and alert_text. For example, data
            // {"error_code":1101,"captcha":"X"} makes requiresCaptcha true.
            if ("error".equals(messageName)) {
                JSONObject jsonError = jsonMessage.getJSONObject("data");
                if (jsonError != null) {
                    String errorName = jsonError.optString("name");
                    if ("session_expired".equals(errorName)) {
                        apiResult.errorCode = SpipeData.OP_ERROR_SESSION_EXPIRE;
                        return false;
                    }

                    apiResult.errorCode = jsonError.optInt("error_code", apiResult.errorCode);
                    apiResult.errorMessage = jsonError.optString("description");
                    apiResult.captcha = jsonError.optString("captcha");
                    apiResult.alertText = jsonError.optString("alert_text");
                }
            }

            // Any message value other than success, including error, reaches this log along with
            // the full payload.
            Logger.w("AbsHttpApiThread", "request failed: " + this.apiUrl + " ->\n" + payload);
            return false;
        }
    }

    /**
     * Sends the filtered parameters as a query string appended to the URL. BindStatusRequest is
     * the only request here built on this base.
     */
    private abstract static class AbstractGetRequest<T extends ApiResult> extends AbstractApiRequest<T> {

        AbstractGetRequest(Context context, WeakHandler handler, String apiUrl, T apiResult) {
            super(context, handler, apiUrl, apiResult);
        }

        @Override
        protected final String executeRequest(String url, Map<String, String> params) throws Exception {
            UrlBuilder builder = new UrlBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        builder.addParam(key, value);
                    }
                }
            }

            return NetworkUtils.executeGet(204800, builder.toString());
        }
    }

    /**
     * Sends the filtered parameters as form name-value pairs. Their order follows HashMap
     * iteration, so it is not fixed.
     */
    private abstract static class AbstractPostRequest<T extends ApiResult> extends AbstractApiRequest<T> {

        AbstractPostRequest(Context context, WeakHandler handler, String apiUrl, T apiResult) {
            super(context, handler, apiUrl, apiResult);
        }

        @Override
        protected final String executeRequest(String url, Map<String, String> params) throws Exception {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        nameValuePairs.add(new BasicNameValuePair(key, value));
                    }
                }
            }

            return NetworkUtils.executePost(204800, url, nameValuePairs);
        }
    }

    /**
     * Asks for a new captcha with no parameters. On success the value lands in newCaptcha, which
     * is separate from the captcha field that the error path fills.
     */
    private static class CaptchaRequest extends AbstractPostRequest<CaptchaData> {

        CaptchaRequest(Context context, WeakHandler handler, int apiCode) {
            super(context, handler, ApiUrls.CAPTCHA_URL, new CaptchaData(apiCode));
        }

        @Override
        protected Map<String, String> buildParams(CaptchaData apiResult) {
            return new HashMap<>();
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, CaptchaData apiResult) {
            apiResult.newCaptcha = jsonObject.optString("captcha");
        }
    }

    private static class SendSmsRequest extends AbstractPostRequest<SmsData> {

        SendSmsRequest(Context context, WeakHandler handler, String phone, String captcha, int smsType) {
            super(context, handler, ApiUrls.SEND_SMS_URL, new SmsData(phone, captcha, smsType));
        }

        /**
         * Mobile number and type pass through StringUtils.encryptWithXor and are sent together
         * with mix_mode 1. The captcha is added only when it is non-empty.
         */
        @Override
        protected Map<String, String> buildParams(SmsData apiResult) {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", StringUtils.encryptWithXor(apiResult.mobile));
            if (!TextUtils.isEmpty(apiResult.captchaCode)) {
                params.put("captcha", apiResult.captchaCode);
            }
            params.put("type", StringUtils.encryptWithXor(String.valueOf(apiResult.type)));
            params.put("mix_mode", "1");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, SmsData apiResult) {
            // Falls back to 30 when retry_time is absent, which matches the constructor's default.
            apiResult.retryTime = jsonObject.optInt("retry_time", 30);
        }
    }

    private static class MobilePasswordLoginRequest extends AbstractPostRequest<MobilePasswordData> {

        MobilePasswordLoginRequest(Context context, WeakHandler handler, String phone, String password, String captcha) {
            super(context, handler, ApiUrls.MOBILE_PASSWORD_LOGIN_URL, new MobilePasswordData(phone, password, captcha));
        }

        /**
         * The password also passes through encryptWithXor; scope user_info and from app are fixed
         * values.
         */
        @Override
        protected Map<String, String> buildParams(MobilePasswordData apiResult) {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", StringUtils.encryptWithXor(apiResult.mobile));
            if (!TextUtils.isEmpty(apiResult.captchaCode)) {
                params.put("captcha", apiResult.captchaCode);
            }
            params.put("scope", "user_info");
            params.put("from", "app");
            params.put("mix_mode", "1");
            params.put("password", StringUtils.encryptWithXor(apiResult.password));
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, MobilePasswordData apiResult) {
            // An exception from UserInfo.fromJson is stored in errorCode here, yet performRequest
            // still returns true. The handler then gets the success message with loginInfo unset
            // and errorCode non-zero.
            try {
                apiResult.loginInfo = UserInfo.fromJson(jsonObject);
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    /**
     * The only GET request in this file; it sends no parameters.
     */
    private static class BindStatusRequest extends AbstractGetRequest<BindStatusData> {

        BindStatusRequest(Context context, WeakHandler handler) {
            super(context, handler, ApiUrls.BIND_STATUS_URL, new BindStatusData());
        }

        @Override
        protected Map<String, String> buildParams(BindStatusData apiResult) {
            return new HashMap<>();
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, BindStatusData apiResult) {
            try {
                // Only has_bound equal to 1 gives true; any other value, or a missing field, gives
                // false.
                apiResult.bound = jsonObject.optInt("has_bound", 0) == 1;
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    /**
     * Sends no parameters. The user that comes back is tagged uidType 14.
     */
    private static class SessionLoginRequest extends AbstractPostRequest<LoginInfoData> {

        SessionLoginRequest(Context context, WeakHandler handler) {
            super(context, handler, ApiUrls.SESSION_LOGIN_URL, new LoginInfoData());
        }

        @Override
        protected Map<String, String> buildParams(LoginInfoData apiResult) {
            return new HashMap<>();
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, LoginInfoData apiResult) {
            try {
                apiResult.loginInfo = UserInfo.fromJson(jsonObject);
                apiResult.loginInfo.uidType = 14;
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class LoginInfoByIdRequest extends AbstractPostRequest<LoginInfoByIdData> {

        LoginInfoByIdRequest(Context context, WeakHandler handler, int uidType, String loginId) {
            super(context, handler, ApiUrls.LOGIN_INFO_BY_ID_URL, new LoginInfoByIdData(uidType, loginId));
        }

        /**
         * Only login_id is sent, and the POST base drops it when it is empty. uidType is never
         * sent; it is copied onto the parsed user afterwards.
         */
        @Override
        protected Map<String, String> buildParams(LoginInfoByIdData apiResult) {
            Map<String, String> params = new HashMap<>();
            params.put("login_id", apiResult.loginId);
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, LoginInfoByIdData apiResult) {
            try {
                apiResult.loginInfo = UserInfo.fromJson(jsonObject);
                apiResult.loginInfo.uidType = apiResult.uidType;
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class MobileCodeLoginRequest extends AbstractPostRequest<MobileCodeData> {

        MobileCodeLoginRequest(Context context, WeakHandler handler, String phone, String code) {
            super(context, handler, ApiUrls.MOBILE_CODE_LOGIN_URL, new MobileCodeData(phone, code));
        }

        @Override
        protected Map<String, String> buildParams(MobileCodeData apiResult) {
            // Both mobile and code pass through encryptWithXor before sending.
            Map<String, String> params = new HashMap<>();
            params.put("mobile", StringUtils.encryptWithXor(apiResult.mobile));
            params.put("code", StringUtils.encryptWithXor(apiResult.code));
            params.put("scope", "user_info");
            params.put("from", "app");
            params.put("mix_mode", "1");
            params.put("type", StringUtils.encryptWithXor(""));
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, MobileCodeData apiResult) {
            try {
                // The response's code ends up in authCode, defaulting to "" when absent.
                apiResult.authCode = jsonObject.optString("code", "");
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class AuthorizeRequest extends AbstractPostRequest<AuthorizeData> {

        AuthorizeRequest(Context context, WeakHandler handler, String apiUrl, AuthorizeData apiResult) {
            super(context, handler, apiUrl, apiResult);
        }

        @Override
        protected Map<String, String> buildParams(AuthorizeData apiResult) {
            GameSdk sdk = GameSdk.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("client_key", sdk.getClientKey());
            params.put("response_type", "code");
            params.put("scope", "user_info");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, AuthorizeData apiResult) {
            try {
                apiResult.code = jsonObject.optString("code", "");
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class AccessTokenRequest extends AbstractPostRequest<TokenData> {

        /**
         * Kept on the task because TokenData has no field for the code being exchanged.
         */
        private String authCode;

        AccessTokenRequest(Context context, WeakHandler handler, String apiUrl, String authCode, TokenData apiResult) {
            super(context, handler, apiUrl, apiResult);
            this.authCode = authCode;
        }

        @Override
        protected Map<String, String> buildParams(TokenData apiResult) {
            GameSdk sdk = GameSdk.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("client_key", sdk.getClientKey());
            params.put("code", authCode);
            params.put("grant_type", "authorization_code");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, TokenData apiResult) {
            try {
                apiResult.loginInfo = UserInfo.fromJson(jsonObject);
                apiResult.loginInfo.uidType = 12;
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class UserInfoRequest extends AbstractPostRequest<UserInfoData> {

        UserInfoRequest(Context context, WeakHandler handler, long userId, int userType, String accessToken, String openId, int loginType) {
            super(context, handler, ApiUrls.USER_INFO_URL, new UserInfoData(userId, userType, accessToken, openId, loginType));
        }

        /**
         * Numbers are sent as decimal text. is_bound is "1" only when loginType is 4; for example,
         * loginType 2 sends "0".
         */
        @Override
        protected Map<String, String> buildParams(UserInfoData apiResult) {
            Map<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(apiResult.userId));
            params.put("open_id", String.valueOf(apiResult.openId));
            params.put("access_token", String.valueOf(apiResult.accessToken));
            params.put("user_type", String.valueOf(apiResult.userType));
            params.put("is_bound", apiResult.loginType == 4 ? "1" : "0");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject jsonObject, UserInfoData apiResult) {
            try {
                apiResult.hasPlayed = jsonObject.optInt("has_played", 0);
                apiResult.userId = jsonObject.optLong("user_id", 0);
                apiResult.openId = jsonObject.optString("open_id", "");
                apiResult.loginId = jsonObject.optString("login_id", "");
            } catch (Exception e) {
                apiResult.errorCode = AppUtil.toErrorCode(contextRef.get(), e);
            }
        }
    }

    /**
     * errorCode stays 0 unless a failure path sets it. Each subclass fixes apiCode in its
     * constructor (7, 24, 18, -1, or the passed code), and nothing in this file changes it
     * afterwards.
     */
    public static abstract class ApiResult {
        public int errorCode;
        public int apiCode;
        public String errorMessage;
        public String captcha;
        public String alertText;

        public ApiResult(int apiCode) {
            this.apiCode = apiCode;
        }

        /**
         * True only when errorCode is 1101, 1102 or 1103 and the server sent a non-empty captcha;
         * for example, 1102 with an empty captcha gives false.
         */
        public boolean requiresCaptcha() {
            return (errorCode == 1101 || errorCode == 1102 || errorCode == 1103) && !TextUtils.isEmpty(captcha);
        }
    }

    public static class CaptchaData extends ApiResult {
        public String newCaptcha;

        CaptchaData(int apiCode) {
            super(apiCode);
        }
    }

    public static class SmsData extends ApiResult {
        public String mobile;
        public int retryTime;
        /**
         * The captchaCode and type fields are package-private request inputs, read by buildParams.
         */
        String captchaCode;
        int type;

        /**
         * The SMS type also serves as apiCode. retryTime starts at 30 so it has a value even when
         * no data is parsed.
         */
        public SmsData(String mobile, String captcha, int type) {
            super(type);
            this.mobile = mobile;
            this.captchaCode = captcha;
            this.type = type;
            this.retryTime = 30;
        }
    }

    public static class MobilePasswordData extends ApiResult {
        public String mobile;
        String password;
        String captchaCode;
        UserInfo loginInfo;

        MobilePasswordData(String mobile, String password, String captcha) {
            super(7);
            this.mobile = mobile;
            this.password = password;
            this.captchaCode = captcha;
        }
    }

    public static class BindStatusData extends ApiResult {
        public boolean bound;

        BindStatusData() {
            super(-1);
        }
    }

    public static class LoginInfoData extends ApiResult {
        public UserInfo loginInfo;

        public LoginInfoData() {
            super(-1);
        }
    }

    public static class LoginInfoByIdData extends ApiResult {
        public int uidType;
        public String loginId;
        public UserInfo loginInfo;

        public LoginInfoByIdData(int uidType, String loginId) {
            super(-1);
            this.uidType = uidType;
            this.loginId = loginId;
        }
    }

    public static class MobileCodeData extends ApiResult {
        public String mobile;
        public String authCode;
        String code;

        MobileCodeData(String mobile, String code) {
            super(24);
            this.mobile = mobile;
            this.code = code;
        }
    }

    public static class AuthorizeData extends ApiResult {
        public String code;
        public int type;

        AuthorizeData(int type) {
            super(-1);
            this.type = type;
        }
    }

    public static class TokenData extends ApiResult {
        public int loginType;
        public UserInfo loginInfo;

        TokenData(int loginType) {
            super(-1);
            this.loginType = loginType;
        }
    }

    /**
     * Holds both input and output: userId and openId are sent and then replaced by the response,
     * while accessToken is only sent.
     */
    public static class UserInfoData extends ApiResult {
        public int userType;
        public int loginType;
        public long userId;
        public int hasPlayed;
        public String loginId;
        String accessToken;
        public String openId;

        UserInfoData(long userId, int userType, String accessToken, String openId, int loginType) {
            super(18);
            this.userId = userId;
            this.accessToken = accessToken;
            this.userType = userType;
            this.loginType = loginType;
            this.openId = openId;
        }
    }

}
