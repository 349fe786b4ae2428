package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.SmsCaptchaLoginFragment;
import com.ss.union.login.sdk.identity.IdentityVerifyFragment;
import com.ss.union.sdk.pay.Session.AliPaySession;
import com.ss.union.sdk.pay.Session.PayOrder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Payment from GameSdk.pay and the pay dialogs, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private FragmentActivity game;
    /**
     * Filled by the callback in arrival order; tests compare the whole list, so an unexpected
     * extra result fails them.
     */
    private final List<String> results = new ArrayList<String>();
    private final SSPayCallback callback = new SSPayCallback() {
        public void onPayResult(int code, String message) {
            results.add(code + " " + message);
        }
    };

    @Before
    public void setUp() {
        TestSdk.init();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void loggedInUserPaysUpToTheOrderCheck() throws Exception {
        logIn();
        // 600 is the fee in fen: the dialogs below show it as 6.00 yuan.
        PayRequestData data = new PayRequestData("t" + System.nanoTime(), "60 gems", 600);
        pay(data);

        // the stand-in took the MD5 sign; WeChat is not installed, so only Alipay, price in yuan
        Dialog channels = showing(PayChannelDialog.class);
        ViewGroup list = (ViewGroup) find(channels.getWindow().getDecorView(), "tt_pay_dialog_container");
        assertEquals(1, list.getChildCount());
        assertEquals(string("pay_dialog_item_alipay"), text(list.getChildAt(0), "tt_pay_dialog_item_text"));
        assertEquals("6.00", text(channels.getWindow().getDecorView(), "commodity_price"));
        assertEquals("6.00", text(channels.getWindow().getDecorView(), "tt_pay_dialog_confirm_price"));

        // Counted before the click, so waitForToast waits for a toast shown after it, not one left
        // over.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(find(channels.getWindow().getDecorView(), "tt_pay_confirm").performClick());
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check instanceof PayEnvMonitorDialog);
        assertTrue(check.isShowing());
        // The failed order check shows up as the error_param toast and closes both the check
        // dialog and the channel dialog.
        waitForToast(toasts);
        assertEquals(string("error_param"), ShadowToast.getTextOfLatestToast());
        assertFalse(check.isShowing());
        assertFalse(channels.isShowing());

        // the order was created with way 2 and answered for Alipay; the RSA order check ended the run
        PayOrder order = PayOrder.parse(data.getPayUrl());
        assertEquals(2, order.payType);
        assertEquals(2, new JSONObject(order.orderData).getInt("way"));
        assertTrue(PayManager.getInstance().createSession(game, data.getPayUrl(), callback) instanceof AliPaySession);
        TestSdk.settle(300);
        // No result is expected at all: neither the failed check nor creating a session again
        // reports to the game.
        assertEquals(Collections.<String>emptyList(), results);
    }

    @Test
    public void closingTheChannelDialogAsksToCancelOrContinue() {
        logIn();
        pay(new PayRequestData("t" + System.nanoTime(), "60 gems", 600));
        // Closing the channel dialog does not end the pay; it opens PayAlertDialog, and the
        // channel dialog is shown again after continue.
        click(showing(PayChannelDialog.class), "close");
        Dialog alert = showing(PayAlertDialog.class);
        click(alert, "button_continue");
        assertFalse(alert.isShowing());
        assertEquals(Collections.<String>emptyList(), results);

        click(showing(PayChannelDialog.class), "close");
        // Only this cancel reaches the game, as -1 with the pay_result_cancle text.
        click(showing(PayAlertDialog.class), "button_cancle");
        assertEquals(Arrays.asList("-1 " + string("pay_result_cancle")), results);
    }

    @Test
    public void invalidRequestsAreRefusedWithoutARequest() {
        // Refused on the client with 103 for the empty out trade number, with no login or request.
        PayManager.getInstance().pay(game, new PayRequestData("", "60 gems", 600), callback);
        char[] longSubject = new char[129];
        Arrays.fill(longSubject, 'g');
        PayManager.getInstance().pay(game, new PayRequestData("t" + System.nanoTime(), new String(longSubject), 600), callback);
        assertEquals(Arrays.asList("103 " + string("pay_result_param_empty"), "105 " + string("pay_result_subject_too_long")), results);
        // the unified order shows its loading dialog before it asks the stand-in: none was shown
        assertNull(ShadowDialog.getLatestDialog());
        // Neither refusal started the login or verification screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void theStandInRefusesAWrongSign() throws Exception {
        logIn();
        // the game starts again with another pay key; the account is restored
        TestSdk.reset();
        GameSdk.init(RuntimeEnvironment.getApplication(), TestSdk.CLIENT_ID, "another-pay-key");
        pay(new PayRequestData("t" + System.nanoTime(), "60 gems", 600));
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(Arrays.asList("5 sign wrong"), results);
        // The loading dialog is already dismissed when the error reaches the callback.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void payWithoutLoginOpensLoginAndCancelGivesMinusOne() {
        // No logIn here, so GameSdk.pay opens the login screen instead of the verification card,
        // and the pay helper cannot be used.
        pay(new PayRequestData("t" + System.nanoTime(), "60 gems", 600));
        MobileActivity screen = open();
        screen(screen, LoginSelectFragment.class);
        // Backing out of the login select screen finishes it; only the -1 code is asserted, not
        // the message.
        screen.onBackPressed();
        deliver(screen);
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("-1 "));
    }

    @Test
    public void createOrderErrorWithTheGameCallbackCollected() {
        // a weak callback that was collected: the error (103, no prepay id) is dropped, not thrown
        final CreateOrderTask task = new CreateOrderTask(game, null, null);
        task.execute(new PayRequestData("t" + System.nanoTime(), "60 gems", 600));
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    /** GameSdk.pay; the unverified account is first shown the (optional) verification, which the person leaves. */
    private void pay(PayRequestData data) {
        GameSdk.getInstance().pay(game, data, callback);
        MobileActivity screen = open();
        // Closing the card raises a dialog; pressing its button_cancle lets the screen finish,
        // which deliver waits for.
        click(screen(screen, IdentityVerifyFragment.class).getView(), "close_card_verify_iv");
        click(ShadowDialog.getLatestDialog(), "button_cancle");
        deliver(screen);
    }

    /** SMS code login through the screens, as a person does. */
    private void logIn() {
        final String mobile = "139" + (10000000 + new Random().nextInt(90000000));
        // A one-element array lets the anonymous callback store the open id it receives.
        final String[] openId = new String[1];
        GameSdk.getInstance().login(game, 2, new StatusCallback() {
            public void onSuccess(String userId, long expiresIn, String id, int uidType) {
                openId[0] = id;
            }

            public void onCancel() {
            }

            public void onException(Exception e) {
            }
        });
        MobileActivity screen = open();
        click(screen(screen, LoginSelectFragment.class).getView(), "mobile_login_rl");
        View sms = screen(screen, SmsCaptchaLoginFragment.class).getView();
        ((TextView) find(sms, "tt_sms_login_phone_input")).setText(mobile);
        click(sms, "tt_sms_login_resend_btn_rl");
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSdk.smsCode(mobile) != null;
            }
        });
        ((TextView) find(sms, "tt_sms_login_code_input")).setText(TestSdk.smsCode(mobile));
        ((CompoundButton) find(sms, "tt_sms_login_user_agreement_cb")).setChecked(true);
        click(sms, "tt_sms_login_enter_btn");
        deliver(screen);
        // The open id given to the game's callback must be the one SpipeData now holds.
        assertEquals(SpipeData.instance().getOpenId(), openId[0]);
        // the verification status asked after the login says the new account is not verified yet
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SpipeData.instance().needUserVerifyCardID();
            }
        });
    }

    /** The MobileActivity the game just started for a result. */
    private MobileActivity open() {
        // peek leaves the started intent queued, so deliver can take the same entry later with
        // getNext and answer it.
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        // Built from the started intent, so the screen sees the extras the SDK put there.
        return Robolectric.buildActivity(MobileActivity.class, started.intent).setup().get();
    }

    /** Waits until the screen has finished, then hands its result to the game as the system does. */
    private void deliver(final MobileActivity screen) {
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // receiveResult pairs the game's original request with the screen's result code and intent
        // and calls the game's onActivityResult, as the system would.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSdk.settle(50);
    }

    /**
     * Polls because the fragment in fragment_container may be replaced only after the preceding
     * click has been handled.
     */
    private static <T extends Fragment> T screen(final MobileActivity activity, final Class<T> type) {
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(activity.getSupportFragmentManager().findFragmentById(id("fragment_container")));
            }
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(id("fragment_container")));
    }

    /** Waits for the latest dialog to be a showing one of the type. */
    private static Dialog showing(final Class<? extends Dialog> type) {
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return type.isInstance(d) && d.isShowing();
            }
        });
        // Read again after the wait; this is the dialog the condition saw unless another one was
        // shown in between.
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForToast(final int shownBefore) {
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shownBefore;
            }
        });
    }

    /**
     * Ids and strings are looked up by name through ResourcesId, so the tests follow the SDK's own
     * resource names.
     */
    private static int id(String name) {
        return ResourcesId.inst().getId("id", name);
    }

    private static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(ResourcesId.inst().getId("string", name));
    }

    private static View find(View root, String name) {
        View v = root.findViewById(id(name));
        assertNotNull("no view " + name, v);
        return v;
    }

    private static String text(View root, String name) {
        return ((TextView) find(root, name)).getText().toString();
    }

    private static void click(View root, String name) {
        // performClick returns false when the view has no click listener, so a view that does
        // nothing fails the test with its name.
        assertTrue(name, find(root, name).performClick());
        // Lets the work posted by the click run before the next step looks at the UI.
        TestSdk.settle(50);
    }

    private static void click(Dialog dialog, String name) {
        click(dialog.getWindow().getDecorView(), name);
    }
}
