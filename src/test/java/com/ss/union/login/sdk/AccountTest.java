/*
 * Runs the account screens end to end: switching between stored accounts, binding a phone to a
 * guest account, and identity verification before payment. Each test logs in through LoginScreens.
 * Every MobileActivity the game starts is taken from open to deliver, so its result reaches the
 * game as it would on a device. Account state is checked through SpipeData after each step, and
 * after a fresh TestSdk.init where the test wants to show it was persisted. The server's answers
 * are set through TestSdk.standin before the screens ask for them.
 */
package com.ss.union.login.sdk;

import static com.ss.union.login.sdk.LoginScreens.click;
import static com.ss.union.login.sdk.LoginScreens.current;
import static com.ss.union.login.sdk.LoginScreens.deliver;
import static com.ss.union.login.sdk.LoginScreens.elapse;
import static com.ss.union.login.sdk.LoginScreens.find;
import static com.ss.union.login.sdk.LoginScreens.newMobile;
import static com.ss.union.login.sdk.LoginScreens.nextToast;
import static com.ss.union.login.sdk.LoginScreens.open;
import static com.ss.union.login.sdk.LoginScreens.screen;
import static com.ss.union.login.sdk.LoginScreens.tick;
import static com.ss.union.login.sdk.LoginScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindPhoneFragment;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.ChangeUserFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.identity.IdentityVerifyFragment;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Account switch, phone bind and identity verification against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A number the verify screen accepts. The refused entry below differs from it only in the last
     * character.
     */
    private static final String VALID_ID = "11010519491231002X";

    /**
     * A plain FragmentActivity in the role of the game, which starts MobileActivity for a result.
     */
    private Activity game;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from a freshly initialised SDK.
        TestSdk.init();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void accountSwitchListsPicksAndDeletes() {
        LoginScreens.Result guest = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, guest);
        // Declining the bind offer finishes the guest login; deliver then returns the result to
        // the game.
        click(current(screen), "visitor_bind_NO");
        deliver(game, screen);

        // a second account, logged in from the change-user screen's "other account" row
        String mobile = newMobile();
        // Starts the change-account flow as the game would; the next open picks up that started
        // activity.
        MobileActivity.startChangeAccount(game, 3);
        screen = open(game);
        // This click drops down the list of stored accounts in a popup window.
        click(screen(screen, ChangeUserFragment.class), "current_user_rl");
        ListView list = accountList();
        // Footer rows are not accounts, so one row means only the guest is stored.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Index 1 is just past the single account row, which is the footer used for logging in
        // another account.
        list.getAdapter().getView(1, null, list).performClick();
        TestSdk.settle(50);
        click(screen(screen, LoginSelectFragment.class), "mobile_login_rl");
        LoginScreens.smsLoginOn(screen, mobile);
        deliver(game, screen);
        String phoneOpenId = SpipeData.instance().getOpenId();
        // 12 is the uid type these tests get after any phone login or bind.
        assertEquals(12, SpipeData.instance().getUidType());

        // both are listed; picking the guest and "next" logs it in again
        MobileActivity.startChangeAccount(game, 3);
        screen = open(game);
        ChangeUserFragment change = screen(screen, ChangeUserFragment.class);
        click(change, "current_user_rl");
        list = accountList();
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        List<String> rows = rows(list);
        // Phone rows show the number masked in the middle. For 13912345678, the first three digits
        // plus **** plus the rest from index 7 give 139****5678.
        assertTrue(rows.toString(), rows.contains(mobile.substring(0, 3) + "****" + mobile.substring(7)));
        // Locates the guest row by its label, because the order of the two rows is not fixed.
        int guestRow = rows.indexOf("游客账号");
        list.performItemClick(list.getAdapter().getView(guestRow, null, list), guestRow, guestRow);
        // Picking a row switches the current account in SpipeData at once, before next is pressed.
        assertEquals(guest.openId, SpipeData.instance().getOpenId());
        click(change, "next_btn");
        screen(screen, AutoLoginFragment.class);
        // The auto-login screen waits 1.5 s on a delayed post, so fake time has to be advanced for
        // it to log in.
        elapse(1500);
        deliver(game, screen);
        assertEquals(guest.openId, shadowOf(screen).getResultIntent().getStringExtra("open_id"));
        assertTrue(SpipeData.instance().isLogin());
        // 14 is the uid type the guest logins in these tests report.
        assertEquals(14, SpipeData.instance().getUidType());

        // deleting the phone account removes it from the list and the stored users
        MobileActivity.startChangeAccount(game, 3);
        screen = open(game);
        click(screen(screen, ChangeUserFragment.class), "current_user_rl");
        list = accountList();
        // With two rows at indices 0 and 1, this is whichever index the guest row does not take.
        int phoneRow = 1 - rows(list).indexOf("游客账号");
        click(list.getAdapter().getView(phoneRow, null, list), "del_user_iv");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deletion happens only after the alert's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSdk.settle(50);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The deleted account's open id is gone from the stored users and the guest is still
        // current.
        assertFalse(SpipeData.instance().getUserIDs().contains(phoneOpenId));
        assertTrue(SpipeData.instance().getUserIDs().contains(guest.openId));
        assertEquals(guest.openId, SpipeData.instance().getOpenId());
    }

    @Test
    public void guestBindsAPhone() {
        LoginScreens.Result cb = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, cb);
        String guestOpenId = SpipeData.instance().getOpenId();
        // Accepting the bind offer leads to BindPhoneFragment instead of finishing the login.
        click(current(screen), "visitor_bind_YES");
        String mobile = newMobile();
        bind(screen(screen, BindPhoneFragment.class), mobile);
        deliver(game, screen);

        // The login callback fires once, after the bind, with the phone uid type.
        cb.assertSuccess(12);
        // Binding keeps the guest's open id, so it is the same account with a phone attached.
        assertEquals(guestOpenId, cb.openId);
        assertEquals(mobile, SpipeData.instance().getMobile());
        // A second init reloads from storage, showing that the mobile number and uid type were
        // persisted.
        TestSdk.init();
        assertEquals(mobile, SpipeData.instance().getMobile());
        assertEquals(12, SpipeData.instance().getUidType());
    }

    @Test
    public void bindingARegisteredPhoneShowsTheError() {
        String registered = newMobile();
        // Registers this number with a password, so the bind request below meets an existing
        // account.
        TestSdk.standin("password", "mobile=" + registered + "&password=secret77");
        MobileActivity screen = LoginScreens.guestLogin(game, new LoginScreens.Result());
        click(current(screen), "visitor_bind_YES");
        // Counted before the action, so that nextToast waits for the toast this bind causes.
        int toasts = ShadowToast.shownToastCount();
        bind(screen(screen, BindPhoneFragment.class), registered);
        String toast = nextToast(toasts);
        // The server's error code is shown in the toast text.
        assertTrue(toast, toast.contains("errorCode = 7"));
        // The failed bind leaves the screen open, and the account keeps the guest uid type.
        assertFalse(screen.isFinishing());
        assertEquals(14, SpipeData.instance().getUidType());
    }

    @Test
    public void identityVerificationBeforePaying() {
        loggedInGuest();
        final List<Integer> payResults = new ArrayList<Integer>();
        // Paying while verification is still due opens the verify screen before any payment step.
        GameSdk.getInstance().pay(game, new PayRequestData("idv" + System.nanoTime(), "礼包", 600), new SSPayCallback() {
            public void onPayResult(int code, String message) {
                payResults.add(code);
            }
        });
        MobileActivity screen = open(game);
        IdentityVerifyFragment verify = screen(screen, IdentityVerifyFragment.class);
        // The inline error view, checked after each entry the screen refuses.
        View error = find(verify.getView(), "card_id_verify_input_error");

        // the stand-in refuses a blank name: the failure toast, and the progress dialog closes
        type(verify, "name_input", " ");
        type(verify, "card_id_input", VALID_ID);
        int shown = ShadowToast.shownToastCount();
        click(verify, "card_id_verify");
        // Taken right after the click, so this is the progress dialog shown while the request
        // runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("认证失败，请稍后重试", nextToast(shown));
        assertFalse(progress.isShowing());

        // an empty name or an invalid number shows the error and sends nothing
        String[][] refused = {{"", VALID_ID}, {"张三", "110105194912310021"}};
        for (String[] entry : refused) {
            type(verify, "name_input", entry[0]);
            type(verify, "card_id_input", entry[1]);
            int toasts = ShadowToast.shownToastCount();
            click(verify, "card_id_verify");
            assertEquals(View.VISIBLE, error.getVisibility());
            // Half a second in which any request would have finished and shown its toast.
            TestSdk.settle(500);
            // The toast count stays unchanged, so no request was sent.
            assertEquals("a request went out", toasts, ShadowToast.shownToastCount());
            assertFalse(screen.isFinishing());
        }

        type(verify, "card_id_input", VALID_ID);
        click(verify, "card_id_verify");
        // A valid name and number pass: the screen finishes with RESULT_VERIFIED.
        deliver(game, screen);
        assertEquals(IdentityVerifyFragment.RESULT_VERIFIED, shadowOf(screen).getResultCode());
        assertFalse(SpipeData.instance().needUserVerifyCardID());
        // the payment goes on: the unified order is answered and the channel dialog opens
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(LoginScreens.id("tt_pay_dialog_container")) != null;
            }
        });
        // The pay callback has not fired yet, since the payment is still open in the dialog.
        assertTrue(payResults.isEmpty());
    }

    @Test
    public void closingMandatoryVerificationFailsThePayment() {
        // Makes verification mandatory for the config the next login fetches.
        TestSdk.standin("config", "need_verify=1");
        try {
            loggedInGuest();
            TestSdk.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The login fetches this setting asynchronously; the payment must not start
                    // before it is known.
                    return SpipeData.instance().needUserMustVerifyCardID();
                }
            });
        } finally {
            // Runs in finally, so need_verify is set back to 0 for later tests even if the wait
            // fails.
            TestSdk.standin("config", "need_verify=0");
        }
        final List<Integer> payResults = new ArrayList<Integer>();
        GameSdk.getInstance().pay(game, new PayRequestData("idv" + System.nanoTime(), "礼包", 600), new SSPayCallback() {
            public void onPayResult(int code, String message) {
                payResults.add(code);
            }
        });
        MobileActivity screen = open(game);
        // Closing mandatory verification first asks for confirmation in a dialog.
        click(screen(screen, IdentityVerifyFragment.class), "close_card_verify_iv");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The dialog's button id is spelt button_cancle, and find looks it up by that exact name.
        click(confirm.getWindow().getDecorView(), "button_cancle");
        deliver(game, screen);
        // Leaving mandatory verification ends the payment with exactly one callback, whose code is
        // 2.
        assertEquals(1, payResults.size());
        assertEquals(2, (int) payResults.get(0));
    }

    /** A guest logged in through the screens, whose verification state the stand-in has answered. */
    private void loggedInGuest() {
        LoginScreens.Result cb = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, cb);
        click(current(screen), "visitor_bind_NO");
        deliver(game, screen);
        cb.assertSuccess(14);
        // The verification state is stored per user under user_verified; tests that pay wait for
        // it so that pay sees the real state.
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SpipeData.instance().getSharedPreferences(RuntimeEnvironment.getApplication(),
                        SpipeData.instance().getOpenId(), SpipeData.SETTING_SP).contains("user_verified");
            }
        });
    }

    /** On the bind screen: the number, send, the code, the agreement and enter. */
    private static void bind(BindPhoneFragment f, String mobile) {
        type(f, "tt_sms_bind_phone_input", mobile);
        LoginScreens.sendAndEnterCode(f, mobile, "tt_sms_bind_resend_btn", "tt_sms_bind_code_input");
        // The agreement box must be ticked before enter, or the bind does not go on.
        tick(f, "tt_bind_agreement_cb");
        click(f, "tt_sms_bind_enter_btn");
    }

    /** The change-user screen's drop-down list. */
    private static ListView accountList() {
        // The latest popup is the drop-down just opened; the wait lets its list lay out before the
        // lookup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TestSdk.settle(50);
        return (ListView) find(popup, "user_list_view");
    }

    /** The text of each account row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Stops before the footer, so only account rows are read.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Each row's text view is user_del_tv, holding either the masked number or the guest
            // label.
            rows.add(((TextView) find(list.getAdapter().getView(i, null, list), "user_del_tv")).getText().toString());
        }
        return rows;
    }
}
