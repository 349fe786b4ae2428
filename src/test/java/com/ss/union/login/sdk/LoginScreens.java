/*
 * Shared helpers that play both the game and the user against MobileActivity. The game starts the
 * screen for a result, open builds that screen with a Robolectric controller, the helpers click,
 * type and wait on its fragments, and deliver finishes the lifecycle and hands the result back.
 * Controllers are kept per activity in CONTROLLERS so deliver and recreate can drive the same
 * instance; a screen therefore has to pass through open or recreate before those two are called.
 * Most steps wait through TestSdk.waitFor or settle, because the SDK's answers come back off the
 * main thread.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.fragment.BindTipsFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.SmsCaptchaLoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/** The game's and the person's side of the login screens, shared by the login and account tests. */
final class LoginScreens {

    /**
     * Maps each open screen to the controller that built it. Weak keys let entries for screens no
     * longer referenced be collected when a test never delivers them.
     */
    private static final Map<MobileActivity, ActivityController<MobileActivity>> CONTROLLERS =
            new WeakHashMap<MobileActivity, ActivityController<MobileActivity>>();

    private LoginScreens() {
    }

    /** The MobileActivity the game just started for a result. */
    static MobileActivity open(Activity game) {
        // Peek leaves the started intent queued; deliver later takes it off to route the result
        // back.
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(MobileActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the intent the game sent.
        ActivityController<MobileActivity> controller = Robolectric.buildActivity(MobileActivity.class, started.intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Waits until the screen has finished, then, as the system does, takes it down to destroyed and
     * hands its result to the game.
     */
    static void deliver(Activity game, final MobileActivity screen) {
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // Fails with a NullPointerException if the screen did not come from open or recreate,
        // since there would be no controller to remove.
        CONTROLLERS.remove(screen).pause().stop().destroy();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // Replays the result to the game's onActivityResult with the original request intent, as
        // the system would.
        shadowOf(game).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSdk.settle(50);
    }

    /** Takes the screen through a configuration change (a rotation) and gives the new one. */
    static MobileActivity recreate(MobileActivity screen) {
        // recreate builds a new activity instance, so the old map entry is dropped and the new one
        // recorded.
        ActivityController<MobileActivity> controller = CONTROLLERS.remove(screen).recreate();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Waits for the flow to show a fragment of the type. */
    static <T extends Fragment> T screen(final MobileActivity activity, final Class<T> type) {
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The fragment in fragment_container is the step of the flow currently on screen.
                return type.isInstance(current(activity));
            }
        });
        return type.cast(current(activity));
    }

    static Fragment current(MobileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(id("fragment_container"));
    }

    static int id(String name) {
        // Resource ids are looked up by name at run time, so a renamed resource surfaces as 0.
        return ResourcesId.inst().getId("id", name);
    }

    static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(ResourcesId.inst().getId("string", name));
    }

    static View find(View root, String name) {
        // Id 0 means no resource of that name exists; failing here gives the name instead of a
        // null view later.
        assertNotEquals("no id " + name, 0, id(name));
        View v = root.findViewById(id(name));
        assertNotNull("no view " + name, v);
        return v;
    }

    static void click(View root, String name) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // the test.
        assertTrue(name, find(root, name).performClick());
        // Gives the work the click started a short time to run before the next step.
        TestSdk.settle(50);
    }

    static void click(Fragment f, String name) {
        click(f.getView(), name);
    }

    /** Ticks a check box (it has no click listener of its own). */
    static void tick(Fragment f, String name) {
        CompoundButton box = (CompoundButton) find(f.getView(), name);
        // performClick toggles the box, so it must be unchecked beforehand or the assertion fails.
        box.performClick();
        assertTrue(name, box.isChecked());
    }

    static void type(Fragment f, String name, String text) {
        ((TextView) find(f.getView(), name)).setText(text);
    }

    /** A mobile number no other test uses. */
    static String newMobile() {
        // "139" plus eight digits from 10000000 to 99999999. If nextInt gives 23456789, the result
        // is 139 followed by 33456789, an 11-digit number.
        return "139" + (10000000 + new Random().nextInt(90000000));
    }

    /** Waits for a new toast and gives its text. */
    static String nextToast(final int shownBefore) {
        // The caller passes the count read before its action, so an earlier toast cannot satisfy
        // the wait.
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shownBefore;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets fake time pass on the main looper (delayed posts such as the auto login's 1.5 s). */
    static void elapse(long millis) {
        // Moves the paused main looper's clock and runs whatever comes due, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends the SMS code from the screen's send view and types the code the stand-in issued. */
    static void sendAndEnterCode(Fragment f, final String mobile, String sendView, String codeView) {
        click(f, sendView);
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // TestSdk keeps the code issued for each number; it stays null until the send
                // request has been handled.
                return TestSdk.smsCode(mobile) != null;
            }
        });
        type(f, codeView, TestSdk.smsCode(mobile));
    }

    /** login(activity, 2, cb), then the phone button, the number, send, the code, the agreement and enter. */
    static MobileActivity smsLogin(Activity game, String mobile, StatusCallback cb) {
        // login with mode 2 and a callback, as a game would call it; the screen it starts is
        // picked up by open.
        GameSdk.getInstance().login(game, 2, cb);
        MobileActivity screen = open(game);
        click(screen(screen, LoginSelectFragment.class), "mobile_login_rl");
        smsLoginOn(screen, mobile);
        return screen;
    }

    /** On the SMS screen: the number, send, the code, the agreement and enter. */
    static void smsLoginOn(MobileActivity screen, String mobile) {
        SmsCaptchaLoginFragment sms = screen(screen, SmsCaptchaLoginFragment.class);
        type(sms, "tt_sms_login_phone_input", mobile);
        sendAndEnterCode(sms, mobile, "tt_sms_login_resend_btn_rl", "tt_sms_login_code_input");
        tick(sms, "tt_sms_login_user_agreement_cb");
        click(sms, "tt_sms_login_enter_btn");
    }

    /** login(activity, 2, cb), then the guest button: stops on the bind tips screen. */
    static MobileActivity guestLogin(Activity game, StatusCallback cb) {
        GameSdk.getInstance().login(game, 2, cb);
        MobileActivity screen = open(game);
        // Picks the guest login; the flow then stops on BindTipsFragment, and the callback is not
        // called yet.
        click(screen(screen, LoginSelectFragment.class), "visitor_login_rl");
        screen(screen, BindTipsFragment.class);
        return screen;
    }

    /** A game's StatusCallback that keeps what it heard. */
    static class Result implements StatusCallback {
        String userId;
        String openId;
        long expiresIn;
        /**
         * -1 until onSuccess runs, so a missing success shows as a wrong uid type.
         */
        int uidType = -1;
        /**
         * Counts every callback of any kind; assertSuccess requires exactly one.
         */
        int calls;
        boolean cancelled;
        Exception error;

        public void onSuccess(String userId, long expiresIn, String openId, int uidType) {
            calls++;
            this.userId = userId;
            this.expiresIn = expiresIn;
            this.openId = openId;
            this.uidType = uidType;
        }

        public void onCancel() {
            calls++;
            cancelled = true;
        }

        public void onException(Exception e) {
            calls++;
            error = e;
        }

        /** Exactly one onSuccess with this uid type. */
        void assertSuccess(int expectedUidType) {
            assertEquals("calls", 1, calls);
            assertEquals(null, error);
            assertEquals(false, cancelled);
            assertEquals(expectedUidType, uidType);
            // An open id must be 32 lowercase hex characters.
            assertTrue(openId, openId.matches("[0-9a-f]{32}"));
            // A user id must parse as a long above 10000000.
            assertTrue(userId, Long.parseLong(userId) > 10000000L);
        }
    }
}
