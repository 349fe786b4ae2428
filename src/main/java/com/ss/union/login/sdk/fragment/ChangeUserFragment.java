/*
 * Shows the stored login account as a masked phone number or a visitor label, with a drop-down
 * popup listing every saved account. From it the user can pick, delete or leave an account, or
 * continue with the current one. Accounts are built from the user IDs in SpipeData and each user's
 * preferences file. The popup is sized in the first layout pass to fill the panel below the
 * current-user row, and onActivityCreated fills the list. Deletions in the adapter report back
 * through a static WeakHandler: message 1000 means no account is left and 1001 carries the account
 * now shown.
 */
package com.ss.union.login.sdk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.ArgumentsBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.BaseAppData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ChangeUserFragment extends BaseLoginFragment implements BackHandlerHelper.FragmentBackHandler, WeakHandler.IHandler {
    public static final String TAG = ChangeUserFragment.class.getSimpleName();
    private TextView currentUserPhone;
    private ImageView currentUserIcon;
    private TextView nextButton;
    private ListView userListView;
    private ImageView arrowIcon;
    private LinearLayout currentUserLayout;
    private LinearLayout loginPanel;
    private String mobile;
    /**
     * Static so the static nested adapter can post to it. Each onCreate replaces it, so messages
     * reach the fragment created most recently.
     */
    private static WeakHandler adapterHandler;
    PopupWindow popupWindow;
    View popupContent;
    View footerView;
    LayoutInflater inflater;
    /**
     * Both sizes stay 0 until the first global layout pass fills them in, just before
     * createPopupWindow.
     */
    int popupWidth;
    int popupHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, so the header shows the account that was current when the fragment was
        // created.
        mobile = SpipeData.instance().getMobile();
        adapterHandler = new WeakHandler(this);
        eventTracker.onEvent(getActivity(), "change_auto_login_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = inflater.inflate(ResourcesId.inst().getId("layout", "change_user_fragment"), container, false);
        // Inflated without a parent because it becomes the popup's content view, not part of this
        // fragment's view tree.
        popupContent = inflater.inflate(ResourcesId.inst().getId("layout", "username_listview"), null);
        currentUserIcon = (ImageView) root.findViewById(ResourcesId.inst().getId("id", "current_user_iv"));
        currentUserPhone = (TextView) root.findViewById(ResourcesId.inst().getId("id", "current_user_phone"));
        customerServiceView = (TextView) root.findViewById(ResourcesId.inst().getId("id", "login_select_fragment_problem"));
        setCurrentUser(mobile, SpipeData.instance().isVisitorLogin());
        nextButton = (TextView) root.findViewById(ResourcesId.inst().getId("id", "next_btn"));
        footerView = inflater.inflate(ResourcesId.inst().getId("layout", "change_user_foot_layout"), null);
        userListView = (ListView) popupContent.findViewById(ResourcesId.inst().getId("id", "user_list_view"));
        arrowIcon = (ImageView) root.findViewById(ResourcesId.inst().getId("id", "change_user_iv"));
        currentUserLayout = (LinearLayout) root.findViewById(ResourcesId.inst().getId("id", "current_user_rl"));
        loginPanel = (LinearLayout) root.findViewById(ResourcesId.inst().getId("id", "login_panel_ll"));
        // Measured sizes are 0 before layout, so the popup is built on the first layout pass. For
        // example, a panel height of 1200 and a row bottom of 300 give popupHeight 900. The
        // listener removes itself so the popup is built only once.
        currentUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                popupWidth = currentUserLayout.getMeasuredWidth();
                int bottom = currentUserLayout.getBottom();
                int height = loginPanel.getHeight();
                popupHeight = height - bottom;
                Log.e(TAG, "onGlobalLayout: " + height + "  --- " + bottom);
                createPopupWindow();
                // removeOnGlobalLayoutListener exists from API 16. Older versions only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    currentUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        return root;
    }

    void createPopupWindow() {
        // Outside-touchable and focusable, so a tap outside or back closes the popup, and the
        // dismiss listener turns the arrow back down.
        popupWindow = new PopupWindow(popupContent);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowIcon.setImageResource(ResourcesId.inst().getId("drawable", "down_arrow"));
            }
        });
        // Keeps the soft keyboard from interacting with the list popup.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    /**
     * Called once from onActivityCreated. The list is not rebuilt when an account is picked, only
     * when the adapter itself removes one.
     */
    private void setupUserList() {
        if (getActivity() == null) {
            return;
        }
        final List<AccountInfo> accountInfoList = loadAccounts();
        final UserListAdapter adapter = new UserListAdapter(getActivity(), accountInfoList,
                getActivity().getLayoutInflater());

        // The footer is added before setAdapter and sits after all accounts. Item positions 0..n-1
        // therefore match the adapter's list, and the footer handles its own clicks.
        userListView.addFooterView(footerView);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "change_auto_login_window", "other_account_login_btn_click");
                pushFragment(ArgumentsBuilder.of(LoginSelectFragment.class).build());
                dismissPopup();
            }
        });
        userListView.setAdapter(adapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountInfo accountInfo = adapter.getAccount(position);
                if (accountInfo != null) {
                    String mobile = accountInfo.getMobile();
                    String uId = accountInfo.getUserId();
                    boolean visitor = accountInfo.isVisitor();
                    if(getActivity() == null){
                        return;
                    }
                    Context context = getActivity().getApplicationContext();
                    // Makes the picked user's data current in SpipeData before the header is
                    // redrawn. The next button later reads that state.
                    SpipeData.instance().loadData(context, uId);
                    setCurrentUser(mobile, visitor);
                    dismissPopup();
                }
            }
        });

    }

    /**
     * A non-visitor number is masked. A visitor with no number gets the fixed visitor label, and a
     * visitor with a number shows it as is. The null check lets the handler call this before or
     * after the views exist.
     */
    public void setCurrentUser(String mobile, boolean isVisitor) {
        if (!isVisitor) {
            mobile = maskMobile(mobile);
        } else {
            if (TextUtils.isEmpty(mobile)) {
                mobile = "游客账号";
            }
        }
        if (currentUserPhone != null) {
            currentUserPhone.setText(mobile);
            currentUserIcon.setImageResource(isVisitor ? ResourcesId.inst().getId("drawable", "visitor_icon")
                    : ResourcesId.inst().getId("drawable", "phone_icon"));
        }
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated: ");
        setupUserList();
        nextButton.setSelected(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // Read at click time, so the events reflect any account picked in the popup since
                // the fragment opened.
                boolean visitorLogin = SpipeData.instance().isVisitorLogin();
                eventTracker.onEvent(getActivity(), "change_auto_login_window", visitorLogin ? "guest_login_btn_click" : "account_login_btn_click");
                eventTracker.onEvent(getActivity(), "call_login", "");
                pushFragment(ArgumentsBuilder.of(AutoLoginFragment.class).build());
            }
        });

        currentUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow flips up even when popupWindow is still null because layout has not
                // run; in that case nothing opens.
                arrowIcon.setImageResource(ResourcesId.inst().getId("drawable", "up_arrow"));
                if (popupWindow != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    popupWindow.showAsDropDown(v);
                }
                // From API 24 the popup is placed at screen coordinates one dip below the row. For
                // example, a row at y=400 with height 120 at 3 px per dip opens at y=523.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (popupWindow != null) {
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        int x = location[0];
                        int y = location[1];
                        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, (int) (y + v.getHeight() + UIUtils.dip2Px(getActivity(), 1f)));
                    }
                }
            }
        });
    }

    /**
     * Copies the user ID set, so the order follows the set's iteration. With no IDs it returns an
     * immutable empty list. Otherwise it builds a mutable list that the adapter later removes
     * from.
     */
    public List<AccountInfo> loadAccounts() {
        List<AccountInfo> accountInfoList = new ArrayList<>();
        List<String> uIdList = new ArrayList<>(SpipeData.instance().getUserIDs());
        if (uIdList.isEmpty()) {
            return Collections.emptyList();
        }
        for (String uId : uIdList) {
            SharedPreferences sp = SpipeData.instance().getSharedPreferences(SpipeData.instance().getContext(), uId, "com.ss.spipe_setting");
            String token = sp.getString("access_token", "");
            String mobile = sp.getString("mobile", "");
            int uidType = sp.getInt("uid_type", 0);
            // uid_type 12 gets a masked number, and 14 marks a visitor. A missing number stays ""
            // and any other type is shown unmasked.
            if (uidType == 12 && !TextUtils.isEmpty(mobile)) {
                mobile = maskMobile(mobile);
            }
            accountInfoList.add(new AccountInfo(mobile, uId, token, uidType == 14));
        }
        return accountInfoList;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected void onCaptchaResult(String result, int scenario) {

    }

    @Override
    protected MobileActivity.FlowState createFlowState() {
        return getAccountState();
    }

    /**
     * 1000 comes from deleting the last account and opens the login choice screen. 1001 carries
     * the first remaining account after another deletion.
     */
    @Override
    public void handleMsg(Message msg) {
        super.handleMsg(msg);
        if (msg.what == 1000) {
            pushFragment(ArgumentsBuilder.of(LoginSelectFragment.class).build());
            dismissPopup();
        } else if (msg.what == 1001) {
            AccountInfo accountInfo = (AccountInfo) msg.obj;
            if (accountInfo != null) {
                setCurrentUser(accountInfo.mobile, accountInfo.visitor);
            }
        }
    }


    /**
     * Shares the list returned by loadAccounts. Each deletion changes both that list and the
     * stored user IDs, then refreshes the rows.
     */
    static class UserListAdapter extends BaseAdapter {
        private List<AccountInfo> accounts;

        private Context context;
        private LayoutInflater inflater;


        public UserListAdapter(Context context, List<AccountInfo> accounts,
                               LayoutInflater inflater) {
            super();
            this.accounts = accounts;
            this.inflater = inflater;
            this.context = context;
        }

        public int getCount() {
            return accounts != null ? accounts.size() : 0;
        }

        public AccountInfo getAccount(int position) {
            return accounts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through the ViewHolder tag. The delete listener is bound again on each
         * call, so a reused row deletes the account at its current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView != null) {
                vh = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(ResourcesId.inst().getId("layout", "username_item"), parent, false);
                vh = new ViewHolder();
                vh.iconView = (ImageView) convertView.findViewById(ResourcesId.inst().getId("id", "icon_account_iv"));
                vh.phoneText = (TextView) convertView.findViewById(ResourcesId.inst().getId("id", "user_del_tv"));
                vh.deleteIcon = (ImageView) convertView.findViewById(ResourcesId.inst().getId("id", "del_user_iv"));
                convertView.setTag(vh);
            }

            AccountInfo account = accounts.get(position);
            if (account.isVisitor()) {
                vh.iconView.setImageResource(ResourcesId.inst().getId("drawable", "visitor_icon"));
                vh.phoneText.setText("游客账号");
            } else {
                vh.iconView.setImageResource(ResourcesId.inst().getId("drawable", "phone_icon"));
                vh.phoneText.setText(account.getMobile());
            }
            vh.deleteIcon.setImageResource(ResourcesId.inst().getId("drawable", "close"));
            vh.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(position);
                }
            });
            return convertView;
        }

        /**
         * Nothing is removed until the positive button is pressed; the negative button only closes
         * the dialog.
         */
        private void confirmDelete(final int position) {
            BaseAppData.getInstance().createDialogBuilder(context)
                    .setMessage(ResourcesId.inst().getId("string", "sdk_change_user_del_msg"))
                    .setPositiveButton(ResourcesId.inst().getId("string", "label_ok"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeAccount(position);
                        }
                    }).setNegativeButton(ResourcesId.inst().getId("string", "label_cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }

        private void removeAccount(int position) {
            // Removes the ID from the stored set first. Any exception here is caught, and the list
            // change below still goes ahead.
            try {
                Set<String> ids = SpipeData.instance().getUserIDs();
                ids.remove(accounts.get(position).getUserId());
                SpipeData.instance().refreshUserIDs(ids);
            } catch (Exception e) {
            }

            // The last account empties the list, ends the session and clears the saved login user;
            // the fragment then moves to the login choice screen.
            if (accounts.size() == 1) {
                accounts.remove(position);
                SpipeData.instance().invalidateSession();
                SpipeData.instance().saveHasLoginUser(context, "");
                Message message = Message.obtain();
                message.what = 1000;
                adapterHandler.sendMessage(message);

            } else {
                // Even when a non-current account is deleted, the first remaining one becomes
                // current. For example, deleting B from [A,B,C] leaves [A,C], loads A and shows A
                // in the header.
                removeAccountLocal(position);
                AccountInfo info = switchToFirstAccount();
                Message message = Message.obtain();
                message.what = 1001;
                message.obj = info;
                adapterHandler.sendMessage(message);
            }
            notifyDataSetChanged();
        }

        private AccountInfo switchToFirstAccount() {
            AccountInfo firstAccount = accounts.get(0);
            SpipeData.instance().loadData(context, firstAccount.getUserId());
            SpipeData.instance().saveHasLoginUser(context, firstAccount.getUserId());
            return firstAccount;
        }

        /**
         * Removing the current account (the one matching getMOpenID) ends the whole session and
         * clears the saved login user. Any other account only has its own session ended.
         */
        private void removeAccountLocal(int position) {
            AccountInfo account = accounts.remove(position);
            if (account != null && account.getUserId() != null
                    && account.getUserId().equals(SpipeData.instance().getMOpenID(context))) {
                SpipeData.instance().invalidateSession();
                SpipeData.instance().saveHasLoginUser(context, "");
            } else {
                SpipeData.instance().invalidateSession(account.getUserId());
            }
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        private class ViewHolder {
            ImageView iconView;
            TextView phoneText;
            ImageView deleteIcon;
        }

    }

    /**
     * Holds one saved account for a list row. equals compares only the mobile text and the visitor
     * flag, not the user ID, and falls back to identity for other types.
     */
    static class AccountInfo {


        String mobile;
        String userId;
        String token;
        boolean visitor;

        public AccountInfo(String mobile, String userId, String token, boolean visitor) {
            this.mobile = mobile;
            this.userId = userId;
            this.token = token;
            this.visitor = visitor;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || !(object instanceof AccountInfo)) {
                return super.equals(object);
            }
            AccountInfo target = (AccountInfo) object;
            if (!this.getMobile().equals(target.mobile) || this.isVisitor() != target.isVisitor()) {
                return false;
            }
            return true;
        }

        public String getUserId() {
            return userId;
        }

        public String getMobile() {
            return mobile;
        }

        public boolean isVisitor() {
            return visitor;
        }
    }


}
