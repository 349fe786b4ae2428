/*
 * Entry point that builds one GameSdk singleton, registers it with BaseSdk, and forwards payment,
 * activity-result and page lifecycle calls. Construction sets up PayManager, restores a logged-in
 * user's token and stats identity, and starts GamePlayTimeRecorder when GameAppData enables it. A
 * payment first passes an identity check, which may open the certification screen and continue
 * from its callback. It then passes a login check, which may log the user in first, and only then
 * reaches PayManager with the user's open id recorded in SessionStore.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.BaseSdk;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.identity.IdentityVerifyFragment;
import com.ss.union.sdk.SdkConfigurator;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.common.stats.SessionStore;
import com.ss.union.sdk.pay.PayManager;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

/**
 * 游戏SDK入口，负责初始化、支付及页面生命周期上报
 */
public class GameSdk extends BaseSdk {

    /**
     * Only the first call builds the instance; later calls are ignored even when they pass
     * different arguments.
     */
    public static void init(Context context, String clientId, String payKey) {
        if (instance == null) {
            synchronized (GameSdk.class) {
                if (instance == null) {
                    instance = new GameSdk(context, clientId, payKey);
                    initSdkName(context);
                }
            }
        }
    }

    public static void init(Context context, String clientId, String payKey, SdkType env) {
        if (instance == null) {
            synchronized (GameSdk.class) {
                if (instance == null) {
                    instance = new GameSdk(context, clientId, payKey, env);
                    initSdkName(context);
                }
            }
        }
    }

    /**
     * Registers the instance with BaseSdk even when context is null. If the sdk_name resource
     * lookup fails, the default name stays.
     */
    private static void initSdkName(Context context) {
        BaseSdk.setInstance(instance);
        if (context == null) {
            return;
        }
        try {
            sdkName = context.getResources().getString(SdkConfigurator.getStringId("sdk_name"));
        } catch (Throwable t) {
        }
    }


    public static GameSdk getInstance() {
        if (instance == null) {
            // Calling this before init fails at once with IllegalArgumentException.
            throw new IllegalArgumentException("GameSdk not init");
        }
        return instance;
    }


    @Override
    public String getSdkName() {
        return sdkName;
    }

    @Override
    public int getSdkId() {
        return 336;
    }


    private static String sdkName = "GameSdk";


    protected GameSdk(Context context, String clientId, String payKey) {
        super(context, clientId);
        initAccount(context, clientId, payKey);
    }

    protected GameSdk(Context context, String clientId, String payKey, SdkType sdkType) {
        super(context, clientId, sdkType);
        initAccount(context, clientId, payKey);
    }

    private void initAccount(Context context, String clientId, String payKey) {
        if (Logger.debug()) {
            // The pay key is logged only as *** or null, and only when Logger.debug() is true.
            Logger.d("record_response", "account request init, context:" + context + " clientId:" + clientId + " payKey:" + (payKey == null ? null : "***"));
        }
        //初始化 PayManager
        PayManager.init(context, clientId, payKey);
        // Runs after PayManager.init because it sets the access token on PayManager.getInstance().
        initLoginState();
        // Play time is recorded only when the GameAppData flag allows it.
        if (GameAppData.getInstance().isPlayTimeRecordEnabled()) {
            GamePlayTimeRecorder.startRecording(context);
        }
    }


    @Override
    protected BaseAppData createHelper() {
        return new GameAppData(this);
    }


    static private GameSdk instance;

    /**
     * 初始化时如果已经登录，恢复支付和统计所需的用户信息
     */
    private void initLoginState() {
        //保存用户的access_token
        SpipeData spipeData = SpipeData.instance();
        // Only a logged-in user has a token and open id to restore; otherwise doPay sets the stats
        // identity once a payment has logged in.
        if (spipeData.isLogin()) {
            Log.e("snssdk", "initGameSdk: " + spipeData.getUserId());
            PayManager.getInstance().setAccessToken(spipeData.getAccessToken());
            SessionStore.setUserInfo(spipeData.getUidType(), spipeData.getOpenId());
        }
    }

    public void pay(final Activity activity, final PayRequestData data, final SSPayCallback callback) {
        final SpipeData spipeData = SpipeData.instance();
        // When verification is required, the payment resumes later from the certification
        // callback, so nothing more happens here.
        if (needVerifyThenPay(activity, data, callback)) {
            return;
        }
        payAfterLogin(activity, data, callback, spipeData);
    }

    private boolean needVerifyThenPay(final Activity activity, final PayRequestData data, final SSPayCallback callback) {
        SpipeData spipeData = SpipeData.instance();
        // The callback is set before the certification screen opens, so it is in place to receive
        // that screen's result.
        if (spipeData.needUserVerifyCardID()) {
            setCertificationCallback(new CertificationCallback() {
                @Override
                public void onResult(int result, String errorInfo) {
                    // Closing the screen blocks payment only when verification is mandatory, which
                    // reports code 2. Any other result, including a close when verification is not
                    // mandatory, goes on to payment.
                    if (result == IdentityVerifyFragment.RESULT_CLOSE && SpipeData.instance().needUserMustVerifyCardID()) {
                        if (callback != null) {
                            callback.onPayResult(2, "根据国家相关法律规定,您必须进行实名认证之后才能继续进行支付");
                        }
                    } else {
                        payAfterLogin(activity, data, callback, SpipeData.instance());
                    }
                    // Cleared after one result, so a later certification does not restart this
                    // payment.
                    setCertificationCallback(null);
                }
            });
            MobileActivity.startCertification(activity, MobileActivity.FLOW_CERTIFICATION);
            return true;
        }
        return false;
    }

    private void payAfterLogin(final Activity activity, final PayRequestData data, final SSPayCallback callback, final SpipeData spipeData) {
        if (spipeData.isLogin()) {
            doPay(spipeData.getOpenId(), activity, data, callback);
        } else {
            //未登陆，需要先登陆
            onEvent("SDK_GAME", "pay_result", 1, 0, true, null);
            // A user who is not logged in gets a pay_result event logged and login first. Success
            // pays with the open id read after login, cancel reports -1 and failure reports -2,
            // both only when activity is not null.
            StatusCallback statusCallback = new StatusCallback() {
                @Override
                public void onSuccess(String userId, long expiresIn, String refreshToken, int platform) {
                    doPay(spipeData.getOpenId(), activity, data, callback);
                }

                @Override
                public void onCancel() {
                    if (activity != null) {
                        if (callback != null) {
                            callback.onPayResult(-1, "由于登录过程中断,导致支付失败");
                        }
                    }
                }

                @Override
                public void onException(Exception e) {
                    if (activity != null) {
                        String tips = activity.getResources().getString(ResourcesId.inst().getId("string", "pay_result_login_fail"));
                        if (callback != null) {
                            callback.onPayResult(-2, tips);
                        }
                    }
                }
            };
            Log.e("snssdk", "handlePay: " + statusCallback);
            login(activity, 2, statusCallback);
        }
    }

    private void doPay(String openId, Activity activity, PayRequestData data, SSPayCallback callback) {
        // The stats identity is set to the paying user before the payment starts.
        SessionStore.setUserInfo(SpipeData.instance().getUidType(), openId);
        PayManager.getInstance().pay(activity, data, callback);
    }

    public void reportResume(Activity activity) {
        if (activity != null) {
            SessionStore.onResume(activity);
        }
    }

    public void reportPause(Activity activity) {
        if (activity != null) {
            SessionStore.onPause(activity);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PayManager sees the result first; only results it does not handle reach BaseSdk.
        if (!PayManager.getInstance().handlePayResult(data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }




}
