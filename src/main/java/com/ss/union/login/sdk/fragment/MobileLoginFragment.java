/*
 * Runs login with a mobile number and password, and links to the SMS code screen for forgotten
 * passwords, registration and code-based login. The starting number comes from the arguments or
 * the mobile cache. It is moved into the shared flow state, written into the input when the view
 * state is restored, and written back to the flow state on pause. This keeps the number when
 * another screen is pushed. A login click validates the inputs and sends the request. handleMsg
 * turns a password success into an authorize request, and shows a dialog for failures that carry
 * alert text. Replies it does not handle itself go to the base class, which may ask for a captcha
 * that onCaptchaResult then uses to retry the same login.
 */
package com.ss.union.login.sdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.Validator;
import com.ss.union.login.sdk.MobileCache;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.ArgumentsBuilder;
import com.ss.union.sdk.SdkConfigurator;
import com.ss.union.sdk.article.base.BaseAppData;

public class MobileLoginFragment extends BaseLoginFragment {
    /**
     * The device's own number, set by MobileActivity before the screen is shown.
     */
    public static String localMobile = "";
    private TextView titleDesc;
    private TextView loginBtn;
    private TextView forgetBtn;
    private RelativeLayout forgetLayout;
    private TextView registerBtn;
    private EditText passwordInput;
    private ImageView clearPassword;
    private EditText mobileInput;
    private ImageView clearMobile;
    private View mobileFrame;
    private View passwordFrame;
    private TextView directLoginBtn;

    /**
     * Built in onActivityCreated from the two inputs; the login click is refused unless it passes.
     */
    private Validator validator;
    private String mobile;
    /**
     * Set when register or forget opens another screen, so onResume can log a single return event
     * when this screen comes back.
     */
    private boolean registerPending = false;
    private boolean forgetPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // With arguments present, a missing "mobile" key gives null here and the cache is not
            // consulted; in that case onActivityCreated leaves the flow state's number unchanged.
            mobile = args.getString("mobile");
        } else {
            mobile = MobileCache.getInstance().getLastMobile();
        }
        eventTracker.onEvent(getActivity(), "account_login_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "mobile_login_fragment"), container, false);
        titleDesc = (TextView) view.findViewById(ResourcesId.inst().getId("id", "title_desc"));
        loginBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "login_btn"));
        forgetBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "forget"));
        forgetLayout = (RelativeLayout) view.findViewById(ResourcesId.inst().getId("id", "forget_rl"));
        registerBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "register"));
        passwordInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "password_input"));
        clearPassword = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "clear_password"));
        mobileInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "mobile_input"));
        clearMobile = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "clear_mobile"));
        mobileFrame = view.findViewById(ResourcesId.inst().getId("id", "mobile_frame"));
        passwordFrame = view.findViewById(ResourcesId.inst().getId("id", "password_frame"));
        directLoginBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "direct_login"));

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A non-empty token in the flow state is taken as the number to show and is cleared, so it
        // is applied only once. It also takes priority over the number set in onActivityCreated,
        // which runs before this method.
        if (!TextUtils.isEmpty(currentFlowState.token)) {
            currentFlowState.mobile = currentFlowState.token;
            currentFlowState.token = null;
        }
        mobileInput.setText(currentFlowState.mobile);
        // Puts the cursor after the last character so the user can keep typing or deleting from
        // the end.
        mobileInput.setSelection(mobileInput.getText().length());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        String title = null;
        if (args != null) {
            title = args.getString("bundle_title");
        }
        if (!StringUtils.isEmpty(mobile)) {
            // Only a non-empty number replaces the flow state's number; an empty one keeps
            // whatever a screen sharing the state left there.
            currentFlowState.mobile = mobile;
        }
        // The exact number length comes from an integer resource and is used for both the length
        // rule and the focus choice below.
        int maxLen = getActivity().getResources().getInteger(ResourcesId.inst().getId("integer", "mobile_max_length"));

        // The number must be non-empty and exactly maxLen characters long. The password must be
        // non-empty and contain no Chinese characters.
        validator = Validator.with(getActivity())
                .notEmpty(mobileInput, ResourcesId.inst().getId("string", "error_mobile_empty"))
                .lengthEqual(mobileInput, maxLen, ResourcesId.inst().getId("string", "error_mobile_length"))
                .notEmpty(passwordInput, ResourcesId.inst().getId("string", "error_password_empty"))
                .noChineseChar(passwordInput, ResourcesId.inst().getId("string", "error_password_chinese"));

        // An argument title replaces the default login title; a missing or empty one falls back to
        // the configured string.
        titleView.setText(StringUtils.isEmpty(title) ? getString(SdkConfigurator.getStringId("login_toutiao")) : title);
        titleDesc.setText(SdkConfigurator.getStringId("login_frag_desc"));

        /**
         * 设置手机号EditText
         */
        bindHintColor(mobileInput, getResources());
        bindClearButton(mobileInput, clearMobile);

        /**
         * 设置password EditText
         */
        bindHintColor(passwordInput, getResources());
        bindClearButton(passwordInput, clearPassword);

        // A complete number means only the password is left to enter, so the password field gets
        // focus. For example, with maxLen 11, an 11-character number focuses the password field,
        // and 10 characters or none focuses the number field.
        if (!TextUtils.isEmpty(currentFlowState.mobile) && currentFlowState.mobile.length() == maxLen) {
            showKeyboardOnFocus(passwordInput);
        } else {
            showKeyboardOnFocus(mobileInput);
        }
        loginBtn.setSelected(true);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validator.check()) {
                    eventTracker.onEvent(getActivity(), "account_login_window", "account_login_btn_click");
                    hideKeyboard(mobileInput);
                    currentFlowState.mobile = mobileInput.getText().toString();
                    // The number is stored in the flow state and saved before the request is sent,
                    // so it is kept even if the login fails.
                    saveMobile(currentFlowState.mobile);
                    showProgressDialog();
                    // 登陆
                    loginRequester.loginWithMobilePassword(handler, currentFlowState.mobile, passwordInput.getText().toString(), null);
                }
            }
        });

        forgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "account_login_window", "forget_password_btn_click");
                forgetPending = true;
                hideKeyboard(mobileInput);
                // Forget password opens the SMS screen with no arguments and the account flow
                // state, while register passes the typed number and uses the SMS flow state.
                pushFragmentWithState(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build(), getAccountState());
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "account_login_window", "register_btn_click");
                registerPending = true;
                hideKeyboard(mobileInput);
                pushFragmentWithState(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).put("mobile", mobileInput.getText().toString()).build(), getSmsState());
            }
        });

        directLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "account_login_window", "switch_to_authcode_btn_click");
                // Switches to code login without passing the typed number; that screen reads the
                // number from the SMS flow state instead.
                pushFragmentWithState(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build(), getSmsState());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each flag is cleared once it has been read, so a return from register or forget is
        // logged only once per click.
        if (forgetPending) {
            forgetPending = false;
            eventTracker.onEvent(getActivity(), "forget_psw_back1");
        }

        if (registerPending) {
            registerPending = false;
            eventTracker.onEvent(getActivity(), "register_back1");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the typed number in the flow state while another screen is on top, so it can be
        // shown again when this view's state is restored.
        currentFlowState.mobile = mobileInput.getText().toString();
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaResult(String captcha, int captchaType) {
        // Retries the last password login with the captcha the user solved, reading the number
        // from the flow state and the password as it is now typed.
        loginRequester.loginWithMobilePassword(handler, currentFlowState.mobile, passwordInput.getText().toString(), captcha);
    }

    @Override
    protected MobileActivity.FlowState createFlowState() {
        return getAccountState();
    }

    @Override
    public void handleMsg(Message msg) {
        // Invalid messages are dropped before the dialog is dismissed, so they leave the progress
        // dialog as it was.
        if (!isMessageValid(msg)) {
            return;
        }
        dismissProgressDialog();
        if (msg.obj instanceof AccountApi.MobilePasswordData) {
            AccountApi.MobilePasswordData obj = (AccountApi.MobilePasswordData) msg.obj;
            if (msg.what == CommonConstants.MSG_OK) {
                // A password success is followed by an authorize request with type 2; its reply
                // comes back through this method and is left to the base class.
                loginRequester.authorize(handler, 2);
                return;
            } else {
                eventTracker.onEvent(getActivity(), "login_fail", "account_login_fail", 1L, obj.errorCode);
                // Only failures with alert text get the dialog; other failures, like any other
                // reply type, are handled by the base class.
                if (!StringUtils.isEmpty(obj.alertText)) {
                    showErrorDialog(msg);
                    return;
                }
            }
        }

        super.handleMsg(msg);
    }

    private void showErrorDialog(final Message msg) {
        // OK leads to the SMS code screen with the SMS flow state, for logging in without a
        // password; Cancel only closes the dialog.
        BaseAppData.getInstance().createDialogBuilder(getActivity())
                .setMessage(((AccountApi.MobilePasswordData) msg.obj).alertText)
                .setPositiveButton(ResourcesId.inst().getId("string", "label_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //switch to sms captcha
                        pushFragmentWithState(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build(), getSmsState());
                    }
                })
                .setNegativeButton(ResourcesId.inst().getId("string", "label_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
