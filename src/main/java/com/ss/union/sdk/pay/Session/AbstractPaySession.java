/*
 * Base for payment sessions. start records the pay type, validates the order and then runs the
 * subclass's doPay. onResult hands a channel's raw result to the subclass's handleResult and then
 * tells PayManager the session has ended. A PayErrorException from validation or doPay also ends
 * the session with PayManager before it is rethrown, so a failed start and a delivered result both
 * close the session. The callback is held weakly, so a result that arrives after the caller's
 * callback is collected is only logged.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;
import android.util.Base64;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.pay.PayManager;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

abstract class AbstractPaySession implements SSPaySession {

    protected PayOrder payInfo;
    /**
     * Held weakly so the session does not keep the caller's callback alive; onResult checks that
     * it has not been collected before using it.
     */
    private WeakReference<SSPayCallback> callbackRef;
    protected int payType;

    AbstractPaySession(PayOrder orderInfo, SSPayCallback callback) {
        payInfo = orderInfo;
        callbackRef = new WeakReference<SSPayCallback>(callback);
    }

    @Override
    public final void start(int payType) throws PayErrorException {
        // Stored before validation so subclasses can read it in doPay and when they report success
        // events.
        this.payType = payType;
        try {
            if (!checkParams()) {
                throw new PayErrorException(ResourcesId.inst().getId("string", "error_param"));
            }
            doPay();
        } catch (PayErrorException e) {
            // Ends the session before rethrowing, so PayManager does not keep tracking a session
            // whose payment never started.
            PayManager.getInstance().onSessionEnd(this);
            throw e;
        }
    }

    protected abstract void doPay() throws PayErrorException;

    @Override
    public final void onResult(String data) {
        if (callbackRef != null && callbackRef.get() != null) {
            handleResult(data, callbackRef.get());
        } else {
            if (Logger.debug()) {
                Logger.w("PaySession", "callback is null or destroyed");
            }
        }
        // Runs whether or not the callback was still alive, so any result that reaches onResult
        // ends the session.
        PayManager.getInstance().onSessionEnd(this);
    }

    // Verifies the order signature against the embedded RSA public key
    protected boolean checkParams() {
        // A null order, or an empty sign or orderData, returns false without any verification,
        // which makes start throw the error_param exception.
        if (payInfo != null && !TextUtils.isEmpty(payInfo.sign) && !TextUtils.isEmpty(payInfo.orderData)) {
            return verifySignature("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOZZ7iAkS3oN970+yDONe5TPhPrLHoNOZOjJjackEtgbptdy4PYGBGdeAUAz75TO7YUGESCM+JbyOz1YzkMfKl2HwYdoePEe8qzfk5CPq6VAhYJjDFA/M+BAZ6gppWTjKnwMcHVK4l2qiepKmsw6bwf/kkLTV9l13r6Iq5U+vrmwIDAQAB",
                    payInfo.orderSign, payInfo.orderData);
        }
        return false;
    }

    protected abstract void handleResult(String data, SSPayCallback callback);

    private boolean verifySignature(String pubKey, String sign, String orderData) {
        try {
            // The key text is Base64, decoded to X.509 SubjectPublicKeyInfo bytes for the RSA
            // KeyFactory.
            byte[] buffer = Base64.decode(pubKey.getBytes("utf-8"), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // orderData is encoded with the platform default charset, so the signature must have
            // been made over bytes in that same encoding.
            signature.update(orderData.getBytes());
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
