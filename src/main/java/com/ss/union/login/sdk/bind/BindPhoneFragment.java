/*
 * Binds a phone number to the current account by SMS code, then returns the resulting account ids
 * to the hosting MobileActivity as its result. onCreate reads the ids to fall back on,
 * onActivityCreated wires validators, buttons and the resend countdown, and the click handlers
 * start requests whose replies all come back through handleMsg. A successful code check runs a
 * fixed chain: authorize, then exchangeAccessToken, then fetchUserInfo, then onBindSuccess. Each
 * step is started only by the previous step's success message, and any failure ends the chain with
 * a toast and a tracking event. The shared currentFlowState carries the mobile number and the
 * countdown timing between these steps.
 */
package com.ss.union.login.sdk.bind;

import android.app.Activity;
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
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.Validator;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.ArgumentsBuilder;
import com.ss.union.login.sdk.app.CountdownTimer;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.SmsCaptchaLoginFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.SdkConfigurator;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.web.AppUtil;

/**
 * 只绑定手机号的页面
 */
public class BindPhoneFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {

	private EditText phoneInput;
	private ImageView phoneClearBtn;
	private EditText codeInput;
	private ImageView codeClearBtn;
	private TextView resendBtn;
	private TextView enterBtn;
	/**
	 * Checks only the phone field, so a code can be requested before the SMS code has been typed
	 * or the agreement ticked.
	 */
	private Validator phoneValidator;

	/**
	 * Checks everything needed to submit: the phone, the code and the agreement checkbox.
	 */
	private Validator formValidator;

	private CountdownTimer countdown;

	/**
	 * Set from the token reply and completed by the user info reply; it stays null until a token
	 * reply has succeeded.
	 */
	private UserInfo loginInfo;
	private TextView bindSmsLink;
	private CheckBox agreeCheckBox;
	private TextView agreementLink;

	/**
	 * Read from the arguments; with no "from" key it is 0, so the back key then does nothing.
	 */
	int from;

	/**
	 * The account ids returned by finishWithResult when the user leaves by the back key instead of
	 * binding.
	 */
	long userId;
	String loginId;
	int userType;
	String openId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventTracker.onEvent(getActivity(), "binding_tel_window", "window_show");
		// Each value falls back to the SpipeData value when its key is absent. With no arguments
		// at all, the fields keep their Java defaults (0 or null).
		Bundle args = getArguments();
		if (args != null) {
			openId = args.getString("open_id", SpipeData.instance().getMOpenID(getActivity()));
			loginId = args.getString("login_id", SpipeData.instance().getLogin_id());
			userType = args.getInt("user_type", SpipeData.instance().getUidType());
			from = args.getInt("from");
			userId = args.getLong("user_id", SpipeData.instance().getUserId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourcesId.inst().getId("layout", "tt_fragment_bind_by_sms_captcha"), container, false);

		phoneInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_phone_input"));
		phoneClearBtn = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_phone_clear"));
		codeInput = (EditText) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_code_input"));
		codeClearBtn = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_code_clear"));
		resendBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_resend_btn"));
		enterBtn = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_sms_bind_enter_btn"));
		bindSmsLink = (TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_bind_to_sms"));
		agreeCheckBox = ((CheckBox) view.findViewById(ResourcesId.inst().getId("id", "tt_bind_agreement_cb")));
		agreementLink = ((TextView) view.findViewById(ResourcesId.inst().getId("id", "tt_bind_user_agreement_link")));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both validators require the phone length to equal this resource value exactly, so a
		// shorter or longer number fails before any request is sent.
		int maxLength = getActivity().getResources().getInteger(ResourcesId.inst().getId("integer", "mobile_max_length"));
		phoneValidator = Validator.with(getActivity()).
				notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty")).
				lengthEqual(phoneInput, maxLength, ResourcesId.inst().getId("string", "error_mobile_length"));

		formValidator = Validator.with(getActivity()).
				notEmpty(phoneInput, ResourcesId.inst().getId("string", "error_mobile_empty")).
				lengthEqual(phoneInput, maxLength, ResourcesId.inst().getId("string", "error_mobile_length")).
				notEmpty(codeInput, ResourcesId.inst().getId("string", "error_code_empty")).
				noChineseChar(codeInput, ResourcesId.inst().getId("string", "error_password_chinese")).
				agree(agreeCheckBox, SdkConfigurator.getStringId("error_user_agreement_disagree"))
		;

		bindHintColor(phoneInput, getResources());
		bindClearButton(phoneInput, phoneClearBtn);
		bindHintColor(codeInput, getResources());
		bindClearButton(codeInput, codeClearBtn);

		// The keyboard is raised only when the flow state has no usable number yet, for example an
		// empty number or one of the wrong length.
		if (TextUtils.isEmpty(currentFlowState.mobile)
				|| currentFlowState.mobile.length() != maxLength) {
			showKeyboardOnFocus(phoneInput);
		}

		phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the phone field requests a code. Returning false lets the
				// system still handle the action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendAuthCode();
				}
				return false;
			}
		});

		bindSmsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventTracker.onEvent(getActivity(), "binding_tel_window", "other_account_login_btn_click");
				pushFragment(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build());
			}
		});
		agreementLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), BrowserActivity.class);

				intent.setData(Uri.parse("http://web.agreement.example/user_agreement/?hideAll=1"));
				intent.putExtra("use_anim", true);
				intent.putExtra("use_swipe", true);
				intent.putExtra("title", getString(SdkConfigurator.getStringId("user_agreement_title")));
				startActivity(intent);
				getActivity().overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_right"),
						ResourcesId.inst().getId("anim", "slide_out_left"));
			}
		});


		enterBtn.setSelected(true);
		enterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (formValidator.check()) {
					eventTracker.onEvent(getActivity(), "binding_tel_window", "binding_btn_click");
					hideKeyboard(phoneInput);
					currentFlowState.mobile = phoneInput.getText().toString();
					showProgressDialog();
					// The progress dialog shown here stays up through the whole handleMsg chain.
					// Only a failure step or the activity finishing ends it.
					loginRequester.loginWithMobileCode(handler, currentFlowState.mobile, codeInput.getText().toString());
				}
			}
		});
		resendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendAuthCode();
			}
		});

		// The countdown is built from the flow state, so a resend window already running is
		// resumed rather than restarted.
		countdown = new CountdownTimer(currentFlowState.timestamp, currentFlowState.retryTime, new CountdownTimer.CountdownListener() {
			@Override
			public void onTick(long seconds) {
				// While seconds remain, the resend button is disabled and shows the count; at zero
				// it is enabled again with its default label.
				if (seconds > 0) {
					resendBtn.setText(getString(ResourcesId.inst().getId("string", "resend_info_time"), seconds));
					resendBtn.setEnabled(false);
				} else {
					resendBtn.setText("发送验证码");
					resendBtn.setEnabled(true);
				}
			}
		});

	}

	/**
	 * Returns the ids read in onCreate, not ids from a new bind. It does nothing if the fragment
	 * is no longer attached.
	 */
	private void finishWithResult() {
		if (getActivity() == null) return;
		Intent intent = new Intent();
		intent.putExtra("user_id", userId)
				.putExtra("login_id", loginId)
				.putExtra("user_type", userType)
				.putExtra("open_id", openId);
		final MobileActivity activity = (MobileActivity) getActivity();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	@Override
	protected void onThemeChanged() {

	}

	private void sendAuthCode() {
		if (phoneValidator.check()) {
			eventTracker.onEvent(getActivity(), "send_authcode", "binding_tel_send");
			String mobile = phoneInput.getText().toString();
			// Sends no captcha; onCaptchaResult repeats this request with the captcha filled in.
			loginRequester.sendSms(handler, mobile, null, 24);
		}
	}

	@Override
	protected void onCaptchaResult(String captcha, int smsType) {
		// The phone is validated again because the field may have changed while the captcha was
		// being entered.
		if (phoneValidator.check()) {
			eventTracker.onEvent(getActivity(), "send_authcode", "binding_tel_send");
			String mobile = phoneInput.getText().toString();
			loginRequester.sendSms(handler, mobile, captcha, 24);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer is created in onActivityCreated, so these null checks cover lifecycle calls
		// that arrive before it exists.
		if (countdown != null) {
			countdown.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (countdown != null) {
			countdown.stop();
		}
	}

	@Override
	protected MobileActivity.FlowState createFlowState() {
		return getAccountState();
	}

	@Override
	public void handleMsg(Message msg) {
		//---发送短信---//
		if (msg.obj instanceof AccountApi.SmsData) {
			AccountApi.SmsData smsData = (AccountApi.SmsData) msg.obj;
			if (msg.what == CommonConstants.MSG_OK) {
				// The flow state's retryTime field holds the server's retry time. Together
				// with timestamp it is what the countdown is built from in
				// onActivityCreated, so both must be stored before restart.
				currentFlowState.retryTime = smsData.retryTime;
				currentFlowState.timestamp = System.currentTimeMillis();
				countdown.restart(currentFlowState.timestamp, currentFlowState.retryTime);
				eventTracker.onEvent(getActivity(), "send_authcode_success", "binding_tel_send_success");
			} else {
				dismissProgressDialog();
				int errorCode = smsData.errorCode;
				// A reply that requires a captcha is handed to the base class, with no toast from
				// this fragment.
				if (smsData.requiresCaptcha()) {
					super.handleMsg(msg);
				} else {
					String errorInfo = smsData.errorMessage ;
					// The server message is preferred; when it is empty, a local string looked up
					// by the error code is shown instead.
					if (!TextUtils.isEmpty(errorInfo)) {
						UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorInfo);
					} else {
						UIUtils.displayToast(getActivity(),
								"errorCode:" + errorCode + " "
										+ getResources().getString(AppUtil.getErrorStringId(errorCode)));
					}
				}
				eventTracker.onEvent(getActivity(), "send_authcode_fail", "binding_tel_send_fail", errorCode);
			}
		}

		//---手机验证---//
		else if (msg.obj instanceof AccountApi.MobileCodeData) {
			AccountApi.MobileCodeData codeData = (AccountApi.MobileCodeData) msg.obj;
			if (msg.what == CommonConstants.MSG_OK) {
				// A correct code only moves the chain forward. The progress dialog stays up for
				// the next request.
				loginRequester.authorize(handler, 4);
			} else {
				dismissProgressDialog();
				final int errorCode = codeData.errorCode;
				String errorInfo = codeData.errorMessage;
				// The step number passed to handleError tells the tracking event which stage
				// failed: 1 for the code check, 2 for authorize, 3 for the token exchange.
				handleError(errorCode, 1L, errorInfo);
			}
		}

		//---授权---//
		else if (msg.obj instanceof AccountApi.AuthorizeData) {
			AccountApi.AuthorizeData authData = (AccountApi.AuthorizeData) msg.obj;
			if (msg.what == CommonConstants.MSG_OK) {
				loginRequester.exchangeAccessToken(handler, authData.type, authData.code);
			} else {
				dismissProgressDialog();
				final int errorCode = authData.errorCode;
				String errorInfo = authData.errorMessage;
				handleError(errorCode, 2L, errorInfo);
			}
		}
		//---token---//
		else if (msg.obj instanceof AccountApi.TokenData) {
			AccountApi.TokenData tokenData = (AccountApi.TokenData) msg.obj;
			if (msg.what == CommonConstants.MSG_OK) {
				loginInfo = tokenData.loginInfo;
				// loginInfo must be stored here, because the user info reply writes its ids into
				// this same object.
				loginRequester.fetchUserInfo(handler, loginInfo.userId, 12, loginInfo.accessToken, loginInfo.openId,
						tokenData.loginType);
			} else {
				dismissProgressDialog();
				final int errorCode = tokenData.errorCode;
				String errorInfo = tokenData.errorMessage;
				handleError(errorCode, 3L, errorInfo);
			}
		}
		//---绑定账号---//
		else if (msg.obj instanceof AccountApi.UserInfoData) {
			AccountApi.UserInfoData userInfo = (AccountApi.UserInfoData) msg.obj;
			if (msg.what == CommonConstants.MSG_OK) {
				// Overwrites the token's ids with those from the user info reply before they are
				// saved and returned.
				loginInfo.userId = userInfo.userId;
				loginInfo.openId = userInfo.openId;
				loginInfo.loginId = userInfo.loginId;
				onBindSuccess();
			} else {
				dismissProgressDialog();
				final int errorCode = userInfo.errorCode;
				String errorInfo = userInfo.errorMessage;
				// Error code 7 gets a fixed message in place of the server text. Any other code
				// falls back to the local string only when the server text is empty.
				if (errorCode == 7) {
					errorInfo = "您所绑定的手机号已注册，请绑定其他手机号或直接登录";
				} else {
					if (TextUtils.isEmpty(errorInfo)) {
						errorInfo = getResources().getString(AppUtil.getErrorStringId(errorCode));
					}
				}
				UIUtils.displayToast(getActivity(),
						"绑定失败, errorCode = " + errorCode + ", " + errorInfo);
				// Step 4 marks a failure at the user info stage.
				eventTracker.onEvent(getActivity(), "binding_tel_fail", "server_error", 4L, errorCode);
			}
		} else {
			super.handleMsg(msg);
		}
	}

	private void onBindSuccess() {
		// Without a token result there is nothing to save or return, so the fragment stays open.
		if (loginInfo != null) {
			eventTracker.onEvent(getActivity(), "binding_tel_success", null);
			String mobile = phoneInput.getText().toString();
			if (!TextUtils.isEmpty(mobile)) {
				// An empty phone field is not saved.
				saveMobile(mobile);
			}
			// Passes the refreshed login to SpipeData before the activity result is set and the
			// activity finishes.
			SpipeData.instance().onUserInfoRefreshed(Message.obtain(this.handler, SpipeData.MSG_USER_INFO_OK, loginInfo), false);

			Intent intent = new Intent();
			intent.putExtra("login_id", loginInfo == null ? "" : loginInfo.loginId)
					.putExtra("user_id", loginInfo == null ? "" : loginInfo.userId)
					.putExtra("user_type", loginInfo == null ? "" : loginInfo.uidType)
					.putExtra("open_id", loginInfo == null ? "" : loginInfo.openId)
					.putExtra("from", 4);
			final MobileActivity activity = (MobileActivity) getActivity();
			if (getActivity() == null) return;
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}

	/**
	 * Shared by the code, authorize and token stages: it shows the server message, or the local
	 * string for the code when that message is empty, then records the failing step.
	 */
	private void handleError(int errorCode, long step, String errorInfo) {
		if (!TextUtils.isEmpty(errorInfo)) {
			UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorInfo);
		} else {
			UIUtils.displayToast(getActivity(),
					"errorCode:" + errorCode + " "
							+ getResources().getString(AppUtil.getErrorStringId(errorCode)));
		}
		eventTracker.onEvent(getActivity(), "binding_tel_fail", "server_error", step, errorCode);
	}


	@Override
	public boolean onBackPressed() {
		// Only the value 10 finishes the activity with the fallback ids. Returning true consumes
		// the back key in every case, so for other values it has no effect.
		switch (from) {
			case 10: {
				finishWithResult();
			}
			break;
		}
		return true;
	}
}
