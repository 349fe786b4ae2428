/*
 * Asks a logged-in user whether to bind a phone number, using ids taken from the fragment
 * arguments or, where a key is absent, from SpipeData. The "not now" button finishes the host
 * MobileActivity with RESULT_OK and those ids, while "yes" pushes BindPhoneFragment with the same
 * ids and from set to 10. Back finishes with the same result only when this fragment itself was
 * opened with from 10.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.ArgumentsBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindPhoneFragment;

public class BindTipsFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler {
    public static final String TAG = BindTipsFragment.class.getSimpleName();
    /**
     * Origin code from the arguments; 0 when absent, and only 10 changes the back behaviour.
     */
    int from;
    private TextView noButton;
    private TextView yesButton;
    String openId;
    /**
     * loginId, openId, userType and userId keep their field defaults (null or 0) when the fragment
     * has no arguments bundle.
     */
    String loginId;
    int userType;
    long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTracker.onEvent(getActivity(), "binding_tel_remind_window", "window_show");
        Bundle bundle = getArguments();
        if (bundle != null) {
            from = bundle.getInt("from");
            // Each lookup falls back to the current SpipeData value, so a caller may pass only the
            // ids it wants to override.
            loginId = bundle.getString("login_id", SpipeData.instance().getLogin_id());
            openId = bundle.getString("open_id", SpipeData.instance().getMOpenID(getActivity()));
            userType = bundle.getInt("user_type", SpipeData.instance().getUidType());
            userId = bundle.getLong("user_id", SpipeData.instance().getUserId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(ResourcesId.inst().getId("layout", "visitor_bind_tips"), container, false);
        noButton = (TextView) dialog.findViewById(ResourcesId.inst().getId("id", "visitor_bind_NO"));
        yesButton = (TextView) dialog.findViewById(ResourcesId.inst().getId("id", "visitor_bind_YES"));
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "binding_tel_remind_window", "not_now_btn_click");
                // Checked after the event is sent, so the click is tracked even when there is no
                // activity left to finish.
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent();
                // Carries the same four extras as finishWithResult, in the same form the
                // auto-login screen returns.
                intent.putExtra("login_id", loginId).putExtra("user_id", userId).putExtra("user_type", userType)
                        .putExtra("open_id", openId);
                MobileActivity activity = (MobileActivity) getActivity();
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "binding_tel_remind_window", "binding_btn_click");
                // from is set to 10 and all four ids are forwarded, so the bind screen works with
                // the same account as this one.
                pushFragment(ArgumentsBuilder.of(BindPhoneFragment.class).put("from", 10)
                        .put("user_id", userId).put("login_id", loginId).put("user_type", userType)
                        .put("open_id", openId).build());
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
    protected MobileActivity.FlowState createFlowState() {
        return getAccountState();
    }

    @Override
    public void handleMsg(Message msg) {
    }

    /**
     * Builds the login result from the fields read in onCreate and finishes the MobileActivity;
     * returns early if the fragment is detached.
     */
    private void finishWithResult() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("login_id", loginId).putExtra("user_id", userId).putExtra("user_type", userType)
                .putExtra("open_id", openId);
        MobileActivity activity = (MobileActivity) getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Returning false for any other origin leaves the back press unconsumed by this fragment.
     */
    @Override
    public boolean onBackPressed() {
        // opened from the bind tips flow: back finishes with the current login result
        if (from == 10) {
            finishWithResult();
            return true;
        }
        return false;
    }
}
