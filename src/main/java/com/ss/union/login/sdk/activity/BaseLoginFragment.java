/*
 * Base class for the login screens that MobileActivity hosts. It finds the shared title views,
 * re-themes them when night mode changes, and offers progress and captcha dialogs, keyboard
 * helpers, clear-button wiring and navigation through the host activity. handleMsg drives a
 * three-step login chain: authorization data leads to exchangeAccessToken, token data leads to
 * fetchUserInfo, and user info leads to onLoginSuccess, which saves state and finishes the
 * activity with result extras. Errors that need a captcha show or refresh one CaptchaDialog; other
 * errors are logged as events and shown as a toast. onActivityCreated must run before any request,
 * since it creates loginRequester and handler.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.gamecommon.fragment.BaseFragment;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.MobileCache;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.ThemeHelper;
import com.ss.union.login.sdk.captcha.CaptchaDialog;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.article.base.web.AppUtil;
import com.ss.union.sdk.common.stats.SessionStore;

public abstract class BaseLoginFragment extends BaseFragment implements WeakHandler.IHandler {
    protected TextView titleView;
    protected View titleBar;
    private TextView backView;
    protected TextView customerServiceView;

    protected EventTracker eventTracker = new EventTracker("SDK_GAME");
    /**
     * Set from the subclass's createFlowState in onActivityCreated; its pending flag is cleared on
     * the first onResume.
     */
    protected MobileActivity.FlowState currentFlowState;
    protected AccountApi loginRequester;
    private View rootView;
    protected boolean nightMode;
    /**
     * One dialog is reused across captcha errors until dismissCaptchaDialog closes it and sets
     * this back to null.
     */
    private CaptchaDialog captchaDialog;
    protected WeakHandler handler;
    /**
     * Makes showKeyboardOnFocus run at most once until onActivityCreated resets it for a pending
     * flow state.
     */
    private boolean focusRequested = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != view) {
            // Each id is looked up by name, so any of these can be null when a layout lacks it;
            // applyTheme and the back handler check for that.
            rootView = view.findViewById(ResourcesId.inst().getId("id", "root_view"));
            titleBar = view.findViewById(ResourcesId.inst().getId("id", "title_bar"));
            titleView = (TextView) view.findViewById(ResourcesId.inst().getId("id", "title"));
            backView = (TextView) view.findViewById(ResourcesId.inst().getId("id", "back"));
        }
        // customerServiceView is never assigned in this class, so the text is set only if a
        // subclass assigned the view before this runs and a customer number is known.
        if (null != customerServiceView && !TextUtils.isEmpty(SpipeData.instance().getCustomer_tel())) {
            customerServiceView.setText(String.format("客服QQ号:%s", SpipeData.instance().getCustomer_tel()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        currentFlowState = createFlowState();
        // pending is set by pushFragmentWithState on the state handed to the next screen, so a
        // screen reached that way may request keyboard focus again.
        if (currentFlowState != null && currentFlowState.pending) {
            focusRequested = false;
        }
        // Both objects must exist before the subclass starts any request, because replies come
        // back through handler to handleMsg.
        loginRequester = new AccountApi(getActivity());
        handler = new WeakHandler(this);

        if (null != backView) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions are caught, so a click after the fragment has lost its activity
                    // does nothing instead of crashing.
                    try {
                        hideKeyboard(backView);
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // nightMode starts false and is reset in onDestroyView. A new view is therefore re-themed
        // on resume only when night mode is on; the day look comes from the layout itself.
        boolean newNightMode = BaseAppData.getInstance().isNightMode();
        if (nightMode != newNightMode) {
            nightMode = newNightMode;
            applyTheme();
        }
        if (null != currentFlowState) {
            // Cleared after the first resume, so a later onActivityCreated with this same state
            // object does not reset focusRequested again.
            currentFlowState.pending = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        nightMode = false;
        // Closed and dropped with the view, so the next showProgressDialog builds a new dialog.
        dismissProgressDialog();
        progressDialog = null;
        super.onDestroyView();
    }

    private ProgressDialog progressDialog;

    /**
     * Builds the dialog once and reuses it, reading night mode only at creation. It can return
     * null if building the dialog throws, because every Throwable is swallowed.
     */
    protected ProgressDialog showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = AppUtil.createProgressDialog(getActivity(), BaseAppData.getInstance().isNightMode());
                progressDialog.setCanceledOnTouchOutside(false);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                progressDialog.setContentView(ResourcesId.inst().getId("layout", "progress_dialog_layout"));
            }
        } catch (Throwable ignored) {

        }
        return progressDialog;
    }

    /**
     * Safe to call when no dialog exists or it is already hidden; dismiss errors are swallowed.
     */
    protected void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * ThemeHelper.themed picks the night or day resource for each id. The subclass hook runs last,
     * so it sees the base views already switched.
     */
    private void applyTheme() {
        Resources res = getResources();
        if (null != rootView)
            rootView.setBackgroundResource(ThemeHelper.themed(ResourcesId.inst().getId("color", "login_mask_bg"), nightMode));
        if (null != titleBar)
            titleBar.setBackgroundResource(ThemeHelper.themed(ResourcesId.inst().getId("drawable", "bg_titlebar"), nightMode));
        if (null != titleView)
            titleView.setTextColor(res.getColor(ThemeHelper.themed(ResourcesId.inst().getId("color", "title_text_color"), nightMode)));

        if (null != backView) {
            backView.setCompoundDrawablesWithIntrinsicBounds(ThemeHelper.themed(ResourcesId.inst().getId("drawable", "btn_back"), nightMode),
                    0, 0, 0);
        }

        onThemeChanged();
    }

    /**
     * Called after the base views are re-themed, so a subclass can restyle its own views.
     */
    protected abstract void onThemeChanged();

    /**
     * Gets the user's captcha answer and the apiCode of the request that asked for it; the dialog
     * is dismissed right after.
     */
    protected abstract void onCaptchaResult(String captchaResult, int apiCode);

    /**
     * The returned state is kept in currentFlowState; returning the object that the previous
     * screen passed to pushFragmentWithState makes focus handling restart.
     */
    protected abstract MobileActivity.FlowState createFlowState();

    /**
     * view must be non-null; its window token tells the input method which window to hide.
     */
    protected void hideKeyboard(View view) {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Wraps any existing focus listener and still calls it. Showing the keyboard and requestFocus
     * are both posted, so they run on a later pass of the message loop.
     */
    protected void showKeyboardOnFocus(final View view) {
        if (focusRequested) {
            return;
        }

        final View.OnFocusChangeListener currentListener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && isViewValid()) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                if (currentListener != null) {
                    currentListener.onFocusChange(v, hasFocus);
                }
            }
        });
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
            }
        });

        focusRequested = true;
    }

    /**
     * Returns the host activity's shared state object, so values survive screen swaps; null when
     * the host is not a MobileActivity.
     */
    protected MobileActivity.FlowState getAccountState() {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            return ((MobileActivity) getActivity()).accountState;
        }

        return null;
    }

    /**
     * Same as getAccountState, for the activity's SMS state.
     */
    protected MobileActivity.FlowState getSmsState() {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            return ((MobileActivity) getActivity()).smsState;
        }

        return null;
    }

    /**
     * The host's showFragment does an animated replace of the container.
     */
    protected void pushFragment(Fragment replacement) {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            ((MobileActivity) getActivity()).showFragment(replacement);
        }
    }

    /**
     * Closes the progress dialog first. It then calls replaceFragment with popAndReplace true; in
     * MobileActivity that pops the back stack when it has entries, otherwise it replaces.
     */
    protected void pushFragmentWithState(Fragment replacement, MobileActivity.FlowState nextState) {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            dismissProgressDialog();
            if (nextState != null) {
                nextState.pending = true;
            }
            ((MobileActivity) getActivity()).replaceFragment(replacement, true);
        }
    }

    protected void dismissCaptchaDialog() {
        if (captchaDialog != null) {
            captchaDialog.dismiss();
            captchaDialog = null;
        }
    }

    /**
     * The hint colour is set again whenever the text becomes empty, using night mode as it is at
     * that moment; res must be non-null.
     */
    protected void bindHintColor(final EditText editText, final Resources res) {
        if (editText == null) {
            return;
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() == 0) {
                    editText.setHintTextColor(res.getColor(ThemeHelper.themed(ResourcesId.inst().getId("color", "edit_hint_color"), BaseAppData.getInstance().isNightMode())));
                }
            }
        });
    }

    /**
     * The clear button shows only while the field is focused and non-empty. It is synced once now,
     * then on focus changes and text changes. Example: focused with "abc" shows it; a click sets
     * "", afterTextChanged runs, and it hides.
     */
    protected void bindClearButton(final EditText editText, final View clearView) {
        if (editText == null || clearView == null) {
            return;
        }
        updateClearVisibility(clearView, editText.getText(), editText.hasFocus());

        final View.OnFocusChangeListener currentListener = editText.getOnFocusChangeListener();
        // The earlier focus listener is kept and still called, so wrappers such as
        // showKeyboardOnFocus can stack.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (editText == v) {
                    if (hasFocus == true) {
                        updateClearVisibility(clearView, editText.getText(), editText.hasFocus());
                    } else {
                        clearView.setVisibility(View.GONE);
                    }
                }

                if (currentListener != null) {
                    currentListener.onFocusChange(v, hasFocus);
                }
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearVisibility(clearView, s, editText.hasFocus());
            }
        });
    }

    /**
     * Visible only when focused and the text length is above zero; an unfocused field or empty
     * text hides the button.
     */
    private static void updateClearVisibility(View clearView, Editable s, boolean focused) {
        if (focused) {
            if (s.toString().length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        } else {
            clearView.setVisibility(View.GONE);
        }
    }

    /**
     * True only while the view is valid, the fragment is attached, and obj is an
     * AccountApi.ApiResult; subclasses can use it before casting a reply.
     */
    protected final boolean isMessageValid(Message message) {
        return isViewValid() && getActivity() != null && message != null && message.obj instanceof AccountApi.ApiResult;
    }

    @Override
    public void handleMsg(Message msg) {
        // Replies that arrive after the view is gone or the fragment is detached are dropped.
        if (!isViewValid() || msg.obj == null || getActivity() == null) {
            return;
        }

        if (msg.what == CommonConstants.MSG_OK) {
            if (msg.obj instanceof AccountApi.AuthorizeData) {
                AccountApi.AuthorizeData authorizeData = (AccountApi.AuthorizeData) msg.obj;
                // Step one done: the authorization code is exchanged for a token, and the reply
                // comes back here.
                loginRequester.exchangeAccessToken(handler, authorizeData.type, authorizeData.code);
            } else if (msg.obj instanceof AccountApi.TokenData) {
                AccountApi.TokenData tokenData = (AccountApi.TokenData) msg.obj;
                // Keeps the token step's login info so step three can add ids to it.
                userInfo = tokenData.loginInfo;
                // The reply carries UserInfoData, which the next branch merges into userInfo.
                loginRequester.fetchUserInfo(handler, userInfo.userId, 12, userInfo.accessToken, userInfo.openId, tokenData.loginType);
            } else if (msg.obj instanceof AccountApi.UserInfoData) {
                AccountApi.UserInfoData userInfoData = (AccountApi.UserInfoData) msg.obj;
                // Needs userInfo from an earlier TokenData reply in this same fragment.
                userInfo.userId = userInfoData.userId;
                userInfo.openId = userInfoData.openId;
                userInfo.loginId = userInfoData.loginId;
                onLoginSuccess(userInfoData.loginType, userInfo, userInfoData.hasPlayed);
            } else if (msg.obj instanceof AccountApi.CaptchaData) {
                if (captchaDialog != null) {
                    AccountApi.CaptchaData captchaData = (AccountApi.CaptchaData) msg.obj;
                    // Reply to onChangeCaptcha below: the open dialog gets the new captcha with an
                    // empty message.
                    captchaDialog.updateCaptcha(captchaData.newCaptcha, "");
                }
            }
        } else if (msg.what == CommonConstants.MSG_ERROR) {
            if (msg.obj instanceof AccountApi.ApiResult) {
                final AccountApi.ApiResult apiResult = (AccountApi.ApiResult) msg.obj;
                // A captcha error creates the dialog once and later only refreshes it with the new
                // captcha and the error text.
                if (apiResult.requiresCaptcha()) {
                    if (captchaDialog == null) {
                        captchaDialog = CaptchaDialog.newInstance(apiResult.captcha, apiResult.apiCode, new CaptchaDialog.CaptchaListener() {
                            @Override
                            public void onCaptchaResult(String captchaCode, int scenario) {
                                BaseLoginFragment.this.onCaptchaResult(captchaCode, scenario);
                                dismissCaptchaDialog();
                            }

                            @Override
                            public void onChangeCaptcha() {
                                // The reply arrives as CaptchaData under MSG_OK and refreshes the
                                // dialog above.
                                loginRequester.fetchCaptcha(handler, apiResult.apiCode);
                            }
                        });
                    } else {
                        captchaDialog.updateCaptcha(apiResult.captcha, apiResult.errorMessage);
                    }

                    // The tag check stops the same dialog fragment from being added twice while it
                    // is already showing.
                    if (null == getActivity().getSupportFragmentManager().findFragmentByTag("captcha")) {
                        captchaDialog.show(getActivity().getSupportFragmentManager(), "captcha");
                    }

                    loginRequester.showErrorToast(apiResult);
                } else {
                    // The numbers 2L, 3L and 4L tag the failed step (authorize, token, user info).
                    // loginType 2 and 9 match FLOW_LOGIN and FLOW_LOGIN_SMS_CODE in MobileActivity
                    // and choose the account or authcode event; other types send only the toast.
                    if (msg.obj instanceof AccountApi.AuthorizeData) {
                        int loginType = ((AccountApi.AuthorizeData) msg.obj).type;
                        if (loginType == 2) {
                            eventTracker.onEvent(getActivity(), "login_fail", "account_login_fail", 2L, ((AccountApi.AuthorizeData) msg.obj).errorCode);
                        } else if (loginType == 9) {
                            eventTracker.onEvent(getActivity(), "login_fail", "authcode_login_fail", 2L, ((AccountApi.AuthorizeData) msg.obj).errorCode);
                        }
                    }

                    if (msg.obj instanceof AccountApi.TokenData) {
                        AccountApi.TokenData tokenData = (AccountApi.TokenData) msg.obj;
                        int loginType = tokenData.loginType;
                        if (loginType == 2) {
                            eventTracker.onEvent(getActivity(), "login_fail", "account_login_fail", 3L, tokenData.errorCode);
                        } else if (loginType == 9) {
                            eventTracker.onEvent(getActivity(), "login_fail", "authcode_login_fail", 3L, tokenData.errorCode);
                        }
                        // Sent for every token failure, whatever the login type.
                        eventTracker.onEvent(getActivity(), "login_fail", "code_to_token_fail", tokenData.errorCode);
                    }

                    if (msg.obj instanceof AccountApi.UserInfoData) {
                        AccountApi.UserInfoData userInfoData = (AccountApi.UserInfoData) msg.obj;
                        int loginType = userInfoData.loginType;
                        if (loginType == 2) {
                            eventTracker.onEvent(getActivity(), "login_fail", "account_login_fail", 4L, userInfoData.errorCode);
                        } else if (loginType == 9) {
                            eventTracker.onEvent(getActivity(), "login_fail", "authcode_login_fail", 4L, userInfoData.errorCode);
                        }
                    }

                    loginRequester.showErrorToast(apiResult);
                    // A failed captcha refresh keeps the dialog open; any other non-captcha error
                    // closes it.
                    if (!(apiResult instanceof AccountApi.CaptchaData)) {
                        dismissCaptchaDialog();
                    }
                }
            }
        }
    }

    /**
     * Filled at the token step and completed at the user info step; onLoginSuccess receives it.
     */
    private UserInfo userInfo;

    /**
     * Sends a success event for types 2 and 9, pushes the user into SpipeData as a
     * MSG_USER_INFO_OK message, saves the login state, and finishes with RESULT_OK and the id
     * extras.
     */
    private void onLoginSuccess(int loginType, UserInfo userInfo, int isRegister) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (2 == loginType) {
            eventTracker.onEvent(activity, "login_success", "account_login_success");
        } else if (loginType == 9) {
            eventTracker.onEvent(activity, "login_success", "authcode_login_success");
        }
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, userInfo), false);
        // Maps hasPlayed: 0 gives 1, and any other value gives 0.
        SessionStore.saveLoginState(getActivity(), isRegister == 0 ? 1 : 0);
        Intent intent = new Intent();
        // Extras use MobileActivity keys: uid as a Long, uidType as an Integer, loginId and openId
        // as strings; each falls back to "" when userInfo is null.
        intent.putExtra(MobileActivity.BUNDLE_UID, userInfo == null ? "" : Long.valueOf(userInfo.userId))
                .putExtra(MobileActivity.BUNDLE_REAL_TOKEN, userInfo == null ? "" : userInfo.loginId)
                .putExtra(MobileActivity.BUNDLE_UID_TYPE, userInfo == null ? "" : Integer.valueOf(userInfo.uidType))
                .putExtra(MobileActivity.BUNDLE_OPEN_ID, userInfo == null ? "" : userInfo.openId);

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Stores the number in both MobileCache and SpipeData.
     */
    protected void saveMobile(String mobile) {
        MobileCache.getInstance().setMobile(mobile);
        SpipeData.instance().setMobile(mobile);
    }

    /**
     * Masks the middle four digits of the first run of eleven digits. Example: "12345678901"
     * becomes "123****8901"; shorter strings are returned unchanged.
     */
    protected String maskMobile(String mobile) {
        return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }


    /**
     * Posted to the parent so the hit rect is read after layout. Negative left and top and
     * positive right and bottom grow the area; for example -20, -20, 20, 20 adds 20 px on every
     * side. setTouchDelegate replaces any earlier delegate on that parent.
     */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        final View parent = (View) view.getParent();
        if (parent != null) {
            parent.post(new Runnable() {
                public void run() {
                    Rect rect = new Rect();
                    view.getHitRect(rect);
                    rect.left += left;
                    rect.top += top;
                    rect.right += right;
                    rect.bottom += bottom;
                    TouchDelegate touchDelegate = new TouchDelegate(rect, view);
                    parent.setTouchDelegate(touchDelegate);
                }
            });
        }
    }
}
