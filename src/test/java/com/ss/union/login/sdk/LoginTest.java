/*
 * Runs every login path through GameSdk.login and the MobileActivity screens: SMS code, password
 * with the captcha dialog, guest, automatic login by stored login id, and logout. Each test plays
 * the user's side through LoginScreens and checks the StatusCallback result and the SpipeData
 * state. Where persistence matters, TestSdk.init reloads everything from storage. The captcha and
 * wrong-password behaviour comes from answers set through TestSdk.standin before the screens reach
 * them.
 */
package com.ss.union.login.sdk;

import static com.ss.union.login.sdk.LoginScreens.click;
import static com.ss.union.login.sdk.LoginScreens.deliver;
import static com.ss.union.login.sdk.LoginScreens.elapse;
import static com.ss.union.login.sdk.LoginScreens.find;
import static com.ss.union.login.sdk.LoginScreens.newMobile;
import static com.ss.union.login.sdk.LoginScreens.nextToast;
import static com.ss.union.login.sdk.LoginScreens.open;
import static com.ss.union.login.sdk.LoginScreens.screen;
import static com.ss.union.login.sdk.LoginScreens.string;
import static com.ss.union.login.sdk.LoginScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.MobileLoginFragment;
import com.ss.union.login.sdk.fragment.SmsCaptchaLoginFragment;
import com.ss.union.sdk.common.stats.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** Login from GameSdk.login and the screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A plain FragmentActivity standing as the game, which starts MobileActivity for a result.
     */
    private Activity game;

    @Before
    public void setUp() {
        TestSdk.init();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void smsCodeLogin() {
        String mobile = newMobile();
        LoginScreens.Result cb = new LoginScreens.Result();
        GameSdk.getInstance().login(game, 2, cb);
        MobileActivity screen = open(game);
        click(screen(screen, LoginSelectFragment.class), "mobile_login_rl");

        // an empty number is refused on the screen and sends nothing
        SmsCaptchaLoginFragment sms = screen(screen, SmsCaptchaLoginFragment.class);
        type(sms, "tt_sms_login_phone_input", "");
        int toasts = ShadowToast.shownToastCount();
        // The send view is clicked with an empty number; the screen must refuse it before any
        // request goes out.
        click(sms, "tt_sms_login_resend_btn_rl");
        assertEquals(string("error_mobile_empty"), nextToast(toasts));
        TestSdk.settle(300);
        // The resend button is still enabled after 300 ms, which shows no countdown started.
        assertTrue("countdown started", find(sms.getView(), "tt_sms_login_resend_btn").isEnabled());
        // Exactly one toast, the empty-number one, so nothing else reported a failed request.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        LoginScreens.smsLoginOn(screen, mobile);
        deliver(game, screen);
        cb.assertSuccess(12);
        // The token's lifetime must be positive and at most 7200.
        assertTrue("expires in " + cb.expiresIn, cb.expiresIn > 0 && cb.expiresIn <= 7200);
        assertEquals(mobile, SpipeData.instance().getMobile());

        // A fresh init restores the session from storage, so the login is persisted and not only
        // held in memory.
        TestSdk.init();
        SpipeData restored = SpipeData.instance();
        assertTrue(restored.isLogin());
        assertEquals(cb.openId, restored.getOpenId());
        assertEquals(cb.userId, String.valueOf(restored.getUserId()));
        assertEquals(12, restored.getUidType());
    }

    @Test
    public void passwordLoginWithTheCaptchaDialog() {
        String mobile = newMobile();
        // Registers a password for the new number, so the password screen has an account to log in
        // to.
        TestSdk.standin("password", "mobile=" + mobile + "&password=secret77");
        LoginScreens.Result cb = new LoginScreens.Result();
        GameSdk.getInstance().login(game, 2, cb);
        final MobileActivity screen = open(game);
        click(screen(screen, LoginSelectFragment.class), "mobile_login_rl");
        // The password login is reached from the SMS screen's switch view.
        click(screen(screen, SmsCaptchaLoginFragment.class), "tt_sms_login_by_mobile");
        MobileLoginFragment password = screen(screen, MobileLoginFragment.class);
        type(password, "mobile_input", mobile);

        // three wrong passwords show the server's error; the stand-in then asks for a captcha
        for (int i = 0; i < 3; i++) {
            type(password, "password_input", "wrong" + i);
            int toasts = ShadowToast.shownToastCount();
            click(password, "login_btn");
            // Each wrong password shows the server's message as a toast.
            assertEquals("wrong password", nextToast(toasts));
        }
        // No captcha after three failures; it is only asked for on the next attempt.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("captcha"));
        type(password, "password_input", "secret77");
        click(password, "login_btn");
        // The fourth attempt, with the right password, opens the captcha dialog instead of logging
        // in at once.
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentByTag("captcha") != null;
            }
        });
        View captcha = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("captcha")).getDialog()
                .getWindow().getDecorView();
        // Reads the captcha answer for this device and pulls out the value of "text"; a body such
        // as {"text":"ab12"} becomes ab12.
        String text = TestSdk.standin("captcha?device_id=" + SessionStore.getDeviceId(), null)
                .replaceAll(".*\"text\"\\s*:\\s*\"(\\w+)\".*", "$1");
        ((android.widget.EditText) find(captcha, "captcha_edit")).setText(text);
        // Confirming the captcha sends the login again, which now succeeds.
        click(captcha, "ok");

        deliver(game, screen);
        cb.assertSuccess(12);
        assertEquals(cb.openId, SpipeData.instance().getOpenId());
    }

    @Test
    public void captchaChangeAfterARotation() {
        final String mobile = newMobile();
        GameSdk.getInstance().login(game, 2, new LoginScreens.Result());
        final MobileActivity first = open(game);
        click(screen(first, LoginSelectFragment.class), "mobile_login_rl");
        SmsCaptchaLoginFragment sms = screen(first, SmsCaptchaLoginFragment.class);
        type(sms, "tt_sms_login_phone_input", mobile);
        // a second send while the first code is live needs a captcha
        LoginScreens.sendAndEnterCode(sms, mobile, "tt_sms_login_resend_btn_rl", "tt_sms_login_code_input");
        // Moves time 61 s on, so the resend button is usable again while the first code is still
        // valid.
        elapse(61000);
        click(sms, "tt_sms_login_resend_btn_rl");
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return first.getSupportFragmentManager().findFragmentByTag("captcha") != null;
            }
        });

        // the dialog comes back after the rotation; its change button must not crash the screen
        MobileActivity screen = LoginScreens.recreate(first);
        // The dialog fragment survives the rotation under the same tag, but now belongs to the new
        // activity.
        DialogFragment captcha = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("captcha");
        // The change button must still work after the rotation, which needs the dialog to reach
        // the new screen.
        click(captcha.getDialog().getWindow().getDecorView(), "change_btn");
        assertTrue(captcha.getDialog().isShowing());
    }

    @Test
    public void guestLoginAfterTheBindTips() {
        LoginScreens.Result cb = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, cb);
        // No callback yet: guest login only reports once the bind tips are answered.
        assertEquals(0, cb.calls);
        click(LoginScreens.current(screen), "visitor_bind_NO");
        deliver(game, screen);
        cb.assertSuccess(14);
        assertTrue(SpipeData.instance().isVisitorLogin());
        assertEquals(cb.openId, SpipeData.instance().getOpenId());
    }

    @Test
    public void backOnTheBindTipsKeepsTheGuestLoggedIn() {
        LoginScreens.Result cb = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, cb);
        // Back on the bind tips also finishes the login as a guest.
        screen.onBackPressed();
        deliver(game, screen);
        cb.assertSuccess(14);
    }

    @Test
    public void autoLoginByLoginIdAndFallbackWhenRejected() {
        LoginScreens.Result first = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, first);
        click(LoginScreens.current(screen), "visitor_bind_NO");
        deliver(game, screen);

        // the stored account logs in by login id after the auto-login screen's delay
        LoginScreens.Result cb = new LoginScreens.Result();
        GameSdk.getInstance().login(game, 2, cb);
        screen = open(game);
        // A stored account makes login start on AutoLoginFragment instead of the login choice.
        screen(screen, AutoLoginFragment.class);
        // The auto-login screen fires after a 1.5 s delayed post, so fake time has to be advanced.
        elapse(1500);
        deliver(game, screen);
        cb.assertSuccess(14);
        assertEquals(first.openId, cb.openId);

        // a login id the stand-in does not know: toast, session cleared, SMS login
        String openId = SpipeData.instance().getOpenId();
        // Overwrites the stored login id in that user's preferences with one that will be refused.
        SpipeData.instance().getSharedPreferences(RuntimeEnvironment.getApplication(), openId, SpipeData.SETTING_SP)
                .edit().putString("login_id", "expired0000").commit();
        // The next init loads the new login id; the assertion confirms it was picked up.
        TestSdk.init();
        assertEquals("expired0000", SpipeData.instance().getLogin_id());
        LoginScreens.Result rejected = new LoginScreens.Result();
        GameSdk.getInstance().login(game, 2, rejected);
        screen = open(game);
        screen(screen, AutoLoginFragment.class);
        // After the delay the refused login id clears the session and the flow falls back to the
        // SMS screen.
        elapse(1500);
        screen(screen, SmsCaptchaLoginFragment.class);
        assertFalse(SpipeData.instance().isLogin());
        // The screen stays open on SMS login, so the game is not sent a result yet.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logoutLastsAfterARestart() {
        LoginScreens.Result cb = new LoginScreens.Result();
        MobileActivity screen = LoginScreens.guestLogin(game, cb);
        click(LoginScreens.current(screen), "visitor_bind_NO");
        deliver(game, screen);
        assertTrue(SpipeData.instance().isLogin());

        // heard[0] is the event code and heard[1] whether it succeeded; both stay 0 until the
        // listener runs.
        final int[] heard = new int[2];
        SpipeData.AccountListener listener = new SpipeData.AccountListener() {
            public void onAccountEvent(int what, boolean success, int arg, Map<String, String> params) {
                heard[0] = what;
                heard[1] = success ? 1 : 0;
            }
        };
        SpipeData.instance().addAccountListener(listener);
        SpipeData.instance().logout();
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Logout reports on the listener asynchronously, and a code other than 0 means it
                // has answered.
                return heard[0] != 0;
            }
        });
        assertEquals(SpipeData.MSG_LOGOUT_OK, heard[0]);
        assertEquals(1, heard[1]);
        assertFalse(SpipeData.instance().isLogin());

        // After a new init the session stays logged out and the access token is empty, so the
        // logout was persisted.
        TestSdk.init();
        assertFalse(SpipeData.instance().isLogin());
        assertEquals("", SpipeData.instance().getAccessToken());
    }
}
