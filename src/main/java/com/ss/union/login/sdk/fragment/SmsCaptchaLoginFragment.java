/*
 * Logs in with a mobile number and an SMS code, and also lets the user open the password screen,
 * return to the login choice screen or open the user agreement. Sending a code checks only the
 * number, but logging in also checks the code and the agreement checkbox. A successful send stores
 * the retry delay and send time in the shared flow state and restarts the countdown that controls
 * the resend button. The countdown runs only while the screen is resumed. handleMsg handles code
 * login and SMS send replies. Captcha demands and all other replies go to the base class, and a
 * solved captcha comes back through onCaptchaResult to resend the code.
 */
package com.ss.union.login.sdk.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.Validator;
import com.ss.union.login.sdk.MobileCache;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.ArgumentsBuilder;
import com.ss.union.login.sdk.app.CountdownTimer;
import com.ss.union.sdk.SdkConfigurator;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.web.AppUtil;

public class SmsCaptchaLoginFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    private EditText phoneInput;
    private ImageView clearPhone;
    private EditText codeInput;
    private ImageView clearCode;
    private ImageView backBtn;
    private TextView resendBtn;
    private RelativeLayout resendLayout;
    private TextView enterBtn;
    private TextView byMobileBtn;
    private CheckBox agreementCheck;
    private TextView agreementLink;

    /**
     * Also checks the code field and the agreement checkbox; phoneValidator below checks only the
     * number and is used for sending a code.
     */
    private Validator loginValidator;
    private Validator phoneValidator;
    /**
     * Created in onActivityCreated and restarted by each successful send; it drives the resend
     * button's text and enabled state.
     */
    private CountdownTimer countdownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "tt_fragment_login_by_sms_captcha"), container, false);
        phoneInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_phone_input"));
        clearPhone = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_phone_clear"));
        codeInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_code_input"));
        clearCode = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_code_clear"));
        backBtn = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "iv_back_login_select"));
        resendBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_resend_btn"));
        resendLayout = (RelativeLayout) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_resend_btn_rl"));
        enterBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_enter_btn"));
        byMobileBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_by_mobile"));
        expandTouchArea(backBtn, 100, 100, 100, 100);
        agreementCheck = (CheckBox) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_user_agreement_cb"));
        agreementLink = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_login_user_agreement_link"));
        return view;
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        int expiredState = -1;
        if (args != null) {
            // A missing key reads as 0, while no arguments at all logs -1, so the event tells the
            // two cases apart.
            expiredState = args.getInt("token_expired", 0);
        }
        eventTracker.onEvent(getActivity(), "authcode_login_window", "window_show", expiredState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int maxLen = getActivity().getResources().getInteger(ResourcesId.inst().getId("integer", "mobile_max_length"));

        phoneValidator = Validator.with(getActivity())
                .notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(phoneInput, maxLen, ResourcesId.inst().getId("string", "error_mobile_length"));

        loginValidator = Validator.with(getActivity())
                .notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(phoneInput, maxLen, ResourcesId.inst().getId("string", "error_mobile_length"))
                .notEmpty(codeInput, ResourcesId.inst().getId("string", "error_code_empty"))
                .noChineseChar(codeInput, ResourcesId.inst().getId("string", "error_password_chinese"))
                .agree(agreementCheck, SdkConfigurator.getStringId("error_user_agreement_disagree"));

        /**
         * 设置手机号EditText
         */
        bindHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, clearPhone);

        /**
         * 设置验证码EditText
         */
        bindHintColor(codeInput, getResources());
        bindClearButton(codeInput, clearCode);

        // With a complete number already in the flow state, only the code is left to enter, so the
        // code field gets focus; otherwise the number field does.
        if (!TextUtils.isEmpty(currentFlowState.mobile) && currentFlowState.mobile.length() == maxLen) {
            showKeyboardOnFocus(codeInput);
        } else {
            showKeyboardOnFocus(phoneInput);
        }
        enterBtn.setSelected(true);

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action on the number field sends a code; returning false
                // lets the keyboard's default done behaviour run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendSmsCode();
                }
                return false;
            }
        });

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginValidator.check()) {
                    eventTracker.onEvent(getActivity(), "authcode_login_window", "authcode_login_btn_click");
                    hideKeyboard(phoneInput);
                    // Unlike sendSmsCode, logging in does not save the number to the cache; it is
                    // kept only in the flow state.
                    currentFlowState.mobile = phoneInput.getText().toString();
                    showProgressDialog();
                    loginRequester.loginWithMobileCode(handler, currentFlowState.mobile, codeInput.getText().toString());
                }
            }
        });

        byMobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "authcode_login_window", "account_login_btn_click");
                // Passes the typed number as "mobile", which the password screen reads in its
                // onCreate and uses as its starting number.
                pushFragment(ArgumentsBuilder.of(MobileLoginFragment.class).put("mobile", phoneInput.getText().toString()).build());
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "authcode_login_window", "jump_to_init_window");
                // Going back pushes a new login choice screen instead of popping this one.
                pushFragment(ArgumentsBuilder.of(LoginSelectFragment.class).build());
            }
        });

        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse("http://agreement.example/user_agreement/?hideAll=1"));
                intent.putExtra("use_anim", true);
                intent.putExtra("use_swipe", true);
                intent.putExtra("title", getString(SdkConfigurator.getStringId("user_agreement_title")));
                startActivity(intent);
                getActivity().overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_right"), ResourcesId.inst().getId("anim", "slide_out_left"));
            }
        });

        // Seeded from the flow state's timestamp and retryTime. A successful send stores retryTime
        // there, so the countdown carries across screens that share the state.
        countdownTimer = new CountdownTimer(currentFlowState.timestamp, currentFlowState.retryTime, new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(long restSeconds) {
                // For example, restSeconds 42 shows the formatted remaining time and keeps the
                // button disabled; once it reaches 0 or less the button is enabled with its send
                // label.
                if (restSeconds > 0) {
                    resendBtn.setText(getString(ResourcesId.inst().getId("string", "resend_info_time"), restSeconds));
                    resendBtn.setEnabled(false);
                } else {
                    resendBtn.setText("发送验证码");
                    resendBtn.setEnabled(true);
                }
            }
        });
    }

    private void sendSmsCode() {
        // Does nothing unless the number passes the length and non-empty checks. The request's
        // null captcha marks a first try, and onCaptchaResult repeats it with a captcha.
        if (phoneValidator.check()) {
            eventTracker.onEvent(getActivity(), "send_authcode", "authcode_login_send");
            String mobile = phoneInput.getText().toString();
            saveMobile(mobile);
            loginRequester.sendSms(handler, mobile, null, 24);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked because the timer exists only after onActivityCreated has run.
        if (countdownTimer != null)
            countdownTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (countdownTimer != null) {
            // Stopping on pause and starting on resume keeps the timer from updating the button
            // while the screen is not showing.
            countdownTimer.stop();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A pending token is taken as the number and cleared so it is applied once. An empty
        // number then falls back to the last number saved in the cache.
        if (!TextUtils.isEmpty(currentFlowState.token)) {
            currentFlowState.mobile = currentFlowState.token;
            currentFlowState.token = null;
        }
        if (TextUtils.isEmpty(currentFlowState.mobile)) {
            phoneInput.setText(MobileCache.getInstance().getLastMobile());
        } else {
            phoneInput.setText(currentFlowState.mobile);
        }
        phoneInput.setSelection(phoneInput.getText().length());
    }

    @Override
    protected void onCaptchaResult(String captcha, int captchaType) {
        // Resends the code to the number as it is now typed, this time with the captcha the user
        // solved.
        loginRequester.sendSms(handler, phoneInput.getText().toString(), captcha, 24);
    }

    @Override
    protected MobileActivity.FlowState createFlowState() {
        return getAccountState();
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.obj instanceof AccountApi.MobileCodeData) {
            dismissProgressDialog();
            AccountApi.MobileCodeData obj = (AccountApi.MobileCodeData) msg.obj;
            if (msg.what == CommonConstants.MSG_OK) {
                // A code login success is followed by an authorize request with type 9; that reply
                // falls through to the base class below.
                loginRequester.authorize(handler, 9);
            } else {
                int errorCode = obj.errorCode;
                String errorMsg = obj.errorMessage;
                eventTracker.onEvent(getActivity(), "login_fail", "authcode_login_fail", 1L, errorCode);
                if (!TextUtils.isEmpty(errorMsg)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                } else {
                    // Without a server message, the error code is mapped to a local string
                    // resource so the toast still explains the failure.
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + getResources().getString(AppUtil.getErrorStringId(errorCode)));
                }
            }
        } else if (msg.obj instanceof AccountApi.SmsData) {
            AccountApi.SmsData obj = (AccountApi.SmsData) msg.obj;
            if (msg.what == CommonConstants.MSG_OK) {
                // The retry delay and send time go into the shared flow state before the timer
                // restarts, so another screen built from the same state starts its countdown from
                // this send.
                currentFlowState.retryTime = obj.retryTime;
                currentFlowState.timestamp = System.currentTimeMillis();
                countdownTimer.restart(currentFlowState.timestamp, currentFlowState.retryTime);
                eventTracker.onEvent(getActivity(), "send_authcode_success", "authcode_login_send_success");
            } else {
                dismissProgressDialog();
                int errorCode = obj.errorCode;
                // Sends that need a captcha are left to the base class and show no toast or
                // failure event here.
                if (obj.requiresCaptcha()) {
                    super.handleMsg(msg);
                    return;
                }
                String errorMsg = obj.errorMessage;
                if (!TextUtils.isEmpty(errorMsg)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                } else {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + getResources().getString(AppUtil.getErrorStringId(errorCode)));
                }
                eventTracker.onEvent(getActivity(), "send_authcode_fail", "authcode_login_send_fail", errorCode);
            }
        } else {
            super.handleMsg(msg);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press; leaving this screen is done through the back icon,
        // which opens the login choice screen.
        return true;
    }
}
