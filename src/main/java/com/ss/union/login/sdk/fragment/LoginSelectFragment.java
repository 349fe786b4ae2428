/*
 * Offers two ways in, a guest login and a switch to the SMS code screen, and runs the guest login
 * as a chain of server requests whose replies all come back through handleMsg. A guest click first
 * checks whether the device is already bound. An unbound device then fetches session login info,
 * whose access token and openId drive a user info request, and the user info reply completes the
 * login. The loginInfo field carries the session data from the second reply to the third, so those
 * replies must be handled in that order. If the login info or user info step fails, the user is
 * sent to the SMS code screen.
 */
package com.ss.union.login.sdk.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.common.stats.SessionStore;

public class LoginSelectFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    private LinearLayout visitorLayout;
    private LinearLayout mobileLayout;
    /**
     * Set by the login info reply and then filled with the ids from the user info reply; it must
     * be set before a user info success is handled, because that branch writes into it.
     */
    UserInfo loginInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged once per fragment creation, not on every view rebuild, because onCreate runs only
        // when the fragment instance is created.
        eventTracker.onEvent(getActivity(), "init_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "mobile_login_select_fragment"), container, false);
        visitorLayout = (LinearLayout) view.findViewById(ResourcesId.inst().getId("id", "visitor_login_rl"));
        mobileLayout = (LinearLayout) view.findViewById(ResourcesId.inst().getId("id", "mobile_login_rl"));
        customerServiceView = (TextView) view.findViewById(ResourcesId.inst().getId("id", "login_select_fragment_problem"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        visitorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the guest chain. The progress dialog stays up through every following
                // request and is dismissed only when the chain stops: on a bound device, on any
                // failure, or on user info success.
                eventTracker.onEvent(getActivity(), "init_window", "guest_login_btn_click");
                showProgressDialog();
                loginRequester.checkBindStatus(handler);
            }
        });
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "init_window", "tel_login_btn_click");
                // The phone path needs no request here; it opens the SMS code screen with empty
                // arguments.
                pushFragment(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build());
            }
        });
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaResult(String captcha, int captchaType) {

    }

    @Override
    public void handleMsg(Message msg) {
        // Replies can arrive after the fragment has left its activity; without an activity there
        // is nothing to show toasts on or pass to the tracker, so the message is dropped.
        if (null == getActivity()) {
            return;
        }
        if (msg.what == CommonConstants.MSG_OK) {
            if (msg.obj instanceof AccountApi.BindStatusData) {
                boolean hasBind = ((AccountApi.BindStatusData) msg.obj).bound;
                // A bound device ends the chain with a toast and no request; an unbound one moves
                // on to fetch session login info, whose reply comes back here as LoginInfoData.
                if (hasBind) {
                    eventTracker.onEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22);
                    dismissProgressDialog();
                    UIUtils.displayToast(getActivity(), "该设备已经被绑定,请使用绑定的账号进行登录");
                    return;
                } else {
                    loginRequester.fetchSessionLoginInfo(handler);
                }
            }
            // This check is not chained to the one above with else, but a message carries only one
            // payload type, so at most one of these branches runs per message.
            if (msg.obj instanceof AccountApi.LoginInfoData) {
                loginInfo = ((AccountApi.LoginInfoData) msg.obj).loginInfo;
                // Uses the token and openId just received, so this request can only follow a
                // successful login info reply.
                loginRequester.fetchUserInfo(handler, 0L, 14, loginInfo.accessToken, loginInfo.openId, 10);
                return;
            }
            if (msg.obj instanceof AccountApi.UserInfoData) {
                final AccountApi.UserInfoData obj = (AccountApi.UserInfoData) msg.obj;
                dismissProgressDialog();
                // Overwrites the session ids with the ones the user info reply returned, so the
                // data passed on in onLoginSuccess matches the server's view of the user.
                loginInfo.userId = obj.userId;
                loginInfo.openId = obj.openId;
                loginInfo.loginId = obj.loginId;
                onLoginSuccess(obj);
            }

        } else {
            // Every failure, whatever its payload, ends the chain, so the dialog is closed before
            // the type-specific handling below.
            dismissProgressDialog();
            if (msg.obj instanceof AccountApi.BindStatusData) {
                AccountApi.BindStatusData obj = (AccountApi.BindStatusData) msg.obj;
                int errCode = obj.errorCode;
                String errorMsg = obj.errorMessage;
                // Shows the server's code and message when there is a message; otherwise a fixed
                // text is shown and the code is not.
                if (!TextUtils.isEmpty(errorMsg)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errCode + " " + errorMsg);
                } else {
                    UIUtils.displayToast(getActivity(), "服务器发生点小异常,请稍后重试");
                }
                eventTracker.onEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22);
            } else if (msg.obj instanceof AccountApi.LoginInfoData) {
                AccountApi.LoginInfoData obj = (AccountApi.LoginInfoData) msg.obj;
                int errorCode = obj.errorCode;
                String errorMsg = obj.errorMessage;
                if (!TextUtils.isEmpty(errorMsg)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                }
                eventTracker.onEvent(getActivity(), "login_fail", "guest_login_fail", 1L, errorCode);
                // A login info failure does not end on an error screen; it sends the user to SMS
                // login instead. The third event argument, 1 here and 2 below, records which step
                // of the chain failed.
                pushFragment(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build());
            } else if (msg.obj instanceof AccountApi.UserInfoData) {
                AccountApi.UserInfoData obj = (AccountApi.UserInfoData) msg.obj;
                int errorCode = obj.errorCode;
                String errorMsg = obj.errorMessage;
                if (!TextUtils.isEmpty(errorMsg)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + errorCode + " " + errorMsg);
                }
                eventTracker.onEvent(getActivity(), "login_fail", "guest_login_fail", 2L, errorCode);
                pushFragment(ArgumentsBuilder.of(SmsCaptchaLoginFragment.class).build());
            }
        }
    }

    private void onLoginSuccess(AccountApi.UserInfoData obj) {
        // Passes the completed loginInfo on as a user-info-OK message built on this fragment's
        // handler.
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, loginInfo), false);
        eventTracker.onEvent(getActivity(), "login_success", "guest_login_success");
        // Stores 1 when the server reports no play history and 0 otherwise, for example hasPlayed
        // 0 gives 1 and hasPlayed 5 gives 0.
        SessionStore.saveNewUserFlag(getActivity(), obj.hasPlayed == 0 ? 1 : 0);
        // Hands the bind tips screen the ids copied into loginInfo during handleMsg, plus the user
        // type from the reply and a from value of 10.
        pushFragment(ArgumentsBuilder.of(BindTipsFragment.class).put("from", 10).put("login_id", loginInfo.loginId).put("user_id", loginInfo.userId).put("user_type", obj.userType)
                .put("open_id", loginInfo.openId).build());
    }

    @Override
    protected MobileActivity.FlowState createFlowState() {
        return getAccountState();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press; the screen itself does nothing on back.
        return true;
    }
}
