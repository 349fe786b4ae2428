/*
 * Shows a brief auto-login screen for the account stored in SpipeData and, 1.5 seconds after the
 * activity is created, requests that account's login info through loginRequester using the stored
 * uid type and login id. handleMsg takes the reply: on MSG_OK it records the user and finishes the
 * host MobileActivity with RESULT_OK and the user's ids, and on an error it shows a toast and
 * pushes SmsCaptchaLoginFragment. Tapping the change-user view or pressing back removes the
 * pending request, so only a screen the user leaves alone logs in by itself.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountApi;
import com.ss.union.login.sdk.app.ArgumentsBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindPhoneFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.web.AppUtil;

public class AutoLoginFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    public static final String TAG = AutoLoginFragment.class.getSimpleName();
    /**
     * Captured once in onCreate; decides the change-user label and whether the bind tips are
     * shown.
     */
    boolean isVisitor;

    private TextView changeUserView;
    private TextView bindTipsView;
    private String openId;
    private String mobile;

    /**
     * Posted with a delay in onActivityCreated and removed on click or back, so the request runs
     * only if neither happens first.
     */
    final Runnable autoLoginRunnable = new Runnable() {
        @Override
        public void run() {
            loginRequester.fetchLoginInfoById(handler, SpipeData.instance().getUidType(),
                    SpipeData.instance().getLogin_id());
        }
    };

    /**
     * Set only when a MSG_OK reply carries login info; its openId, userId and uidType fill the
     * result intent.
     */
    UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreateView formats the user text from mobile and chooses the labels
        // from isVisitor.
        openId = SpipeData.instance().getOpenId();
        mobile = SpipeData.instance().getMobile();
        isVisitor = SpipeData.instance().isVisitorLogin();
        eventTracker.onEvent(getActivity(),
                isVisitor ? "guest_auto_login_window" : "account_auto_login_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_auto_login"), container, false);
        changeUserView = (TextView) dialog.findViewById(ResourcesId.inst().getId("id", "auto_change_user_tv"));
        // Visitors get the bind label, account users the switch label.
        changeUserView.setText(isVisitor ? "绑定账号" : "切换账号");
        // The tips line only appears for visitors, matching the bind action of the same view.
        bindTipsView = dialog.findViewById(ResourcesId.inst().getId("id", "auto_bind_tips_tv"));
        bindTipsView.setVisibility(isVisitor ? View.VISIBLE : View.GONE);
        TextView userTv = dialog.findViewById(ResourcesId.inst().getId("id", "auto_user_tv"));
        if (SpipeData.instance().isVisitorLogin()) {
            userTv.setText(String.format(getActivity().getString(
                    ResourcesId.inst().getId("string", "sdk_login_visitor_auto")), mobile));
        } else {
            // The stored field itself is replaced by its masked form, so the click handler later
            // passes this masked value as the mobile argument.
            mobile = maskMobile(mobile);
            userTv.setText(String.format(getActivity().getString(
                    ResourcesId.inst().getId("string", "sdk_login_mobile_auto")), mobile));
        }
        changeUserView.setSelected(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the delayed auto-login so it cannot finish the activity after the user
                // has chosen another screen.
                handler.removeCallbacks(autoLoginRunnable);
                // Visitors go to phone binding and others to account switching; both receive the
                // open id and mobile read in onCreate.
                if (SpipeData.instance().isVisitorLogin()) {
                    eventTracker.onEvent(getActivity(), "guest_auto_login_window", "binding_tel_btn_click");
                    pushFragment(ArgumentsBuilder.of(BindPhoneFragment.class).put("open_id", openId)
                            .put("mobile", mobile).build());
                } else {
                    eventTracker.onEvent(getActivity(), "account_auto_login_window", "change_login_btn_click");
                    pushFragment(ArgumentsBuilder.of(ChangeUserFragment.class).put("open_id", openId)
                            .put("mobile", mobile).build());
                }
            }
        });
        // log in automatically unless the user reacts within the delay
        handler.postDelayed(autoLoginRunnable, 1500);
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaResult(String captcha, int captchaType) {
    }

    @Override
    protected MobileActivity.FlowState createFlowState() {
        return getAccountState();
    }

    @Override
    public void handleMsg(Message msg) {
        // Ignores replies that arrive after the fragment has lost its activity, which the toasts
        // and the MobileActivity cast below need.
        if (getActivity() == null) {
            return;
        }
        // Reread from SpipeData rather than using the field, so the event names follow the current
        // login state.
        boolean isVisitor = SpipeData.instance().isVisitorLogin();
        if (msg.what == CommonConstants.MSG_OK) {
            // Success is only acted on when the reply carries LoginInfoByIdData; any other object
            // is ignored.
            if (msg.obj instanceof AccountApi.LoginInfoByIdData) {
                eventTracker.onEvent(getActivity(), "login_success",
                        isVisitor ? "guest_auto_login_success" : "accunt_auto_login_success");
                userInfo = ((AccountApi.LoginInfoByIdData) msg.obj).loginInfo;
                // Records the logged-in openId before the activity is finished with the result.
                SpipeData.instance().saveHasLoginUser(getActivity().getApplicationContext(), userInfo.openId);
                Intent intent = new Intent();
                intent.putExtra("login_id", SpipeData.instance().getLogin_id()).putExtra("user_id", userInfo.userId)
                        .putExtra("user_type", userInfo.uidType).putExtra("open_id", userInfo.openId);
                // The cast requires the fragment to be hosted by MobileActivity.
                MobileActivity activity = (MobileActivity) getActivity();
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else if (msg.obj instanceof AccountApi.LoginInfoByIdData) {
            AccountApi.LoginInfoByIdData data = (AccountApi.LoginInfoByIdData) msg.obj;
            int errorCode = data.errorCode;
            String errMessage = data.errorMessage;
            // Code 1 is treated as an expired login: the session is invalidated, then the same
            // event and SMS login push below still run.
            if (errorCode == 1) {
                UIUtils.displayToast(getActivity(), "用户登录已过期,请重新登录");
                SpipeData.instance().invalidateSession();
            } else if (!TextUtils.isEmpty(errMessage)) {
                UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errMessage);
            } else {
                // With no server message the text comes from AppUtil.getErrorStringId, so code 42
                // with an empty message shows "errorCode:42 " plus that resource string.
                String message = getResources().getString(AppUtil.getErrorStringId(errorCode));
                UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + message);
            }
            eventTracker.onEvent(getActivity(), "login_fail",
                    isVisitor ? "guest_auto_login_fail" : "accunt_auto_login_fail", errorCode);
            // Every handled error ends on the SMS captcha login screen, given token_expired set to
            // 1000.
            pushFragment(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class)
                    .put("token_expired", 1000).build());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (handler != null) {
            handler.removeCallbacks(autoLoginRunnable);
        }
        return true;
    }

}
