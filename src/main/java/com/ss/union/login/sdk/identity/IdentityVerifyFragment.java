/*
 * Collects a name and an ID card number, checks the card with IdCardValidator and posts both to
 * the server on a new thread. Results come back as handler messages: MSG_OK saves the verification
 * flags, sets result 100 and finishes the activity, and any other code shows a failure toast. The
 * close button sends RESULT_CLOSE through the same handler. That message and back both open a
 * ConfirmPayDialog, whose cancel finishes with result 102 and whose continue only closes it. The
 * progress dialog opened on submit is closed in every handleMsg branch.
 */
package com.ss.union.login.sdk.identity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.ApiUrls;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.IdCardValidator;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.ConfirmPayDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IdentityVerifyFragment extends BaseLoginFragment implements View.OnClickListener,BackHandlerHelper.FragmentBackHandler,ConfirmPayDialog.Listener {
   /**
    * Used as activity result codes. RESULT_CLOSE is also a handler what code, so it must differ
    * from MSG_OK and MSG_ERROR.
    */
   public static int RESULT_VERIFIED = 100;
   public static int RESULT_CLOSE = 102;
    private EditText nameInput;
    private EditText cardIdInput;
    private TextView verifyButton;
    private TextView cardIdError;
    private ImageView closeButton;
    private WeakReference<ConfirmPayDialog> confirmDialogRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTracker.onEvent(getActivity(),"name_window","window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourcesId.inst().getId("layout", "card_id_virify_fragmeng"), null, false);
        cardIdError = (TextView) rootView.findViewById(ResourcesId.inst().getId("id", "card_id_verify_input_error"));
        nameInput = (EditText) rootView.findViewById(ResourcesId.inst().getId("id", "name_input"));
        cardIdInput = (EditText) rootView.findViewById(ResourcesId.inst().getId("id", "card_id_input"));
        verifyButton = (TextView) rootView.findViewById(ResourcesId.inst().getId("id", "card_id_verify"));
        closeButton = (ImageView) rootView.findViewById(ResourcesId.inst().getId("id", "close_card_verify_iv"));
        verifyButton.setSelected(true);
        verifyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected void onCaptchaResult(String result, int scenario) {

    }

    @Override
    protected MobileActivity.FlowState createFlowState() {
        // Returns null, so this screen supplies no flow state.
        return null;
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id, because one listener serves both buttons.
        if(v.getId() == ResourcesId.inst().getId("id", "card_id_verify")){
            eventTracker.onEvent(getActivity(),"name_window", "verify_btn_click");
            submitVerification();
        }else if(v.getId() == ResourcesId.inst().getId("id", "close_card_verify_iv")){
            if (getActivity() == null) {
                return ;
            }

            sendResult(RESULT_CLOSE);

        }
    }
    /**
     * Posts the code to the inherited handler instead of acting here. The worker thread's result
     * and the close click therefore both reach handleMsg.
     */
    public void sendResult(int what){
        handler.obtainMessage(what).sendToTarget();
    }



    /**
     * An empty name or a card the validator rejects shows the shared error label. An exception
     * from the validator also counts as a reject. The request goes out only when both pass; an
     * empty name blocks it whatever the card number is.
     */
    private void submitVerification() {
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            cardIdError.setVisibility(View.VISIBLE);
        } else {
            cardIdError.setVisibility(View.INVISIBLE);
        }
        String cardId = cardIdInput.getText().toString();
        boolean isPass = false;
        try {
            isPass = IdCardValidator.isValid(cardId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(name) || !isPass) {
            cardIdError.setVisibility(View.VISIBLE);
        } else {
            verifyOnServer(name, cardId);
            // The progress dialog opens after the thread starts; handleMsg closes it whichever
            // code comes back.
            showProgressDialog();
            cardIdError.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void handleMsg(Message msg) {
        // Messages that arrive after the view is gone or the fragment is detached are dropped
        // without any effect.
        if (!isViewValid() || getActivity() == null) {
            return;
        }

        if (msg.what == CommonConstants.MSG_OK) {
            eventTracker.onEvent(getActivity(), "identity_verification_success", null);
            SpipeData.instance().saveUserVerifyCardID(false);
            SpipeData.instance().saveUserNeedVerifyCardID(false);
            getActivity().setResult(RESULT_VERIFIED);
            dismissProgressDialog();
            getActivity().finish();
        } else if(msg.what == RESULT_CLOSE){
            eventTracker.onEvent(getActivity(), "name_window", "close_window_click");
            dismissProgressDialog();
            showConfirmDialog();
        }else {
            UIUtils.displayToast(getActivity(), "认证失败，请稍后重试");
            eventTracker.onEvent(getActivity(), "identity_verification_fail", null);
            dismissProgressDialog();
        }
    }
    /**
     * Builds a new dialog on each call, so the weak reference always points at the newest one.
     */
    private void showConfirmDialog() {
        if (getActivity() == null) {
            return;
        }
        ConfirmPayDialog dialog = new ConfirmPayDialog(getActivity(), this);
        // Kept weakly. It is dismissed from onPayCanceled, onContinue and onDestroyView.
        confirmDialogRef = new WeakReference<ConfirmPayDialog>(dialog);
        dialog.show();
    }

    /**
     * Runs on a new thread. The token is sent only when non-empty. Only a JSON reply whose
     * "message" is exactly "success" posts 10. An empty reply, any other message or an exception
     * posts 11.
     */
    private void verifyOnServer(final String name, final String cardId) {
        Runnable verifyRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    NameValuePair idCardNo = new BasicNameValuePair("id_no", cardId);

                    NameValuePair idCardName = new BasicNameValuePair("id_name", name);

                    // The open ID, user type and token are read on the worker thread at send time,
                    // not when the button was pressed.
                    NameValuePair openId = new BasicNameValuePair("open_id", SpipeData.instance().getOpenId());

                    NameValuePair uidTypeParam = new BasicNameValuePair("user_type", String.valueOf(SpipeData.instance().getUidType()));

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(idCardNo);
                    params.add(idCardName);
                    params.add(uidTypeParam);
                    params.add(openId);

                    String token = SpipeData.instance().getAccessToken();
                    if (!TextUtils.isEmpty(token)) {
                        params.add(new BasicNameValuePair("token", token));
                    }
                    String response = NetworkUtils.executePost(0, ApiUrls.VERIFY_ID_CARD_URL, params);
                    if (!StringUtils.isEmpty(response)) {
                        JSONObject jo = new JSONObject(response);

                        String message = jo.optString("message");

                        if ("success".equals(message)) {
                            sendResult(CommonConstants.MSG_OK);
                            return;
                        }
                    }
                    sendResult(CommonConstants.MSG_ERROR);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult(CommonConstants.MSG_ERROR);
                }
            }
        };
        new Thread(verifyRunnable).start();
    }

    @Override
    public void onPayCanceled(Activity activity) {

        if(getActivity() == null){
            return ;
        }
        // The dialog is closed before finish so it does not stay attached to a finishing activity.
        if (confirmDialogRef != null && confirmDialogRef.get() != null) {
            confirmDialogRef.get().dismiss();
        }
        getActivity().setResult(RESULT_CLOSE);
        getActivity().finish();
    }

    @Override
    public void onContinue(Activity activity, PayRequestData payData) {
        if (confirmDialogRef != null && confirmDialogRef.get() != null) {
            confirmDialogRef.get().dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (confirmDialogRef != null && confirmDialogRef.get() != null) {
            confirmDialogRef.get().dismiss();
            confirmDialogRef.clear();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (getActivity() != null) {
            showConfirmDialog();
            return true;
        } else {
            return false;
        }
    }
}
