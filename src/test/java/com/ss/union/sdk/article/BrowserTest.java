/*
 * Drives BrowserActivity and GameBrowserActivity under Robolectric. Each test opens a page with an
 * Intent whose data is the URL, then reads the WebView's shadow for the loaded URLs, headers,
 * history and reloads. The login path builds the SDK's MobileActivity from the intent the game
 * started and walks it to the SMS screen. It then completes an SMS login with the code TestSdk
 * reports, so the game browser can show the signed-in user. Views and strings are looked up by
 * name through ResourcesId, which the helpers at the end wrap.
 */
package com.ss.union.sdk.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.ssview.GameBrowserActivity;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.SmsCaptchaLoginFragment;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.browser.BrowserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.Callable;

/** The in-app browser pages, opened by Intent and from the SMS screen's agreement link. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * An http URL, so the browser loads it. The agreement-link test expects this same base with
     * ?hideAll=1 appended.
     */
    private static final String PAGE = "http://agreement.example/user_agreement/";

    /**
     * A plain activity playing the game's part: it is the Intent context and starts the login
     * flow.
     */
    private Activity game;

    @Before
    public void setUp() {
        TestSdk.init();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void httpUrlShowsTitleLoadsPageAndMenuCopiesAndRefreshes() {
        BrowserActivity a = open(BrowserActivity.class, PAGE).get();
        assertEquals(string("ss_title_browser"), text(a, "title"));
        WebView web = webView(a);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The page is requested with this fixed Referer header, not with its own address.
        assertEquals("http://nativeapp.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        // right_text opens the popup menu. menuClick then fires the chosen item through the latest
        // PopupMenu's listener.
        a.findViewById(id("right_text")).performClick();
        menuClick("copylink");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string("toast_copylink_success"), ShadowToast.getTextOfLatestToast());
        menuClick("refresh");
        // The refresh item reloads the current WebView exactly once and does not load a new URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backStepsThroughHistoryThenFinishes() {
        BrowserActivity a = open(BrowserActivity.class, PAGE).get();
        WebView web = webView(a);
        // With two history entries, the first back press goes back inside the WebView and keeps
        // the activity open. The second finds no earlier entry and finishes it.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "next");
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void nonHttpUrlFinishesAtOnce() {
        // An ftp URL makes the activity finish during setup, before anything is shown.
        assertTrue(open(BrowserActivity.class, "ftp://agreement.example/x").get().isFinishing());
    }

    @Test
    public void gameBrowserTitleNamesTheUserAndANewIntentLoadsItsUrl() {
        // A random 139 number again, so each run asks for a code for a fresh number.
        String mobile = "139" + String.format("%08d", new Random().nextInt(100000000));
        Fragment sms = smsScreen();
        ((EditText) sms.getView().findViewById(id("tt_sms_login_phone_input"))).setText(mobile);
        sms.getView().findViewById(id("tt_sms_login_resend_btn_rl")).performClick();
        final String[] code = new String[1];
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Assigns and tests in one step, so code[0] holds the issued code once the wait
                // ends.
                return (code[0] = TestSdk.smsCode(mobile)) != null;
            }
        });
        ((EditText) sms.getView().findViewById(id("tt_sms_login_code_input"))).setText(code[0]);
        ((CheckBox) sms.getView().findViewById(id("tt_sms_login_user_agreement_cb"))).setChecked(true);
        // The flow's activity finishing is taken as the sign that the SMS login completed.
        sms.getView().findViewById(id("tt_sms_login_enter_btn")).performClick();
        final Activity flow = sms.getActivity();
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return flow.isFinishing();
            }
        });

        ActivityController<GameBrowserActivity> c = open(GameBrowserActivity.class, PAGE);
        // Masks the middle four digits: 13912345678 keeps 139 and substring(7), 5678, and shows as
        // 139****5678.
        String shown = mobile.substring(0, 3) + "****" + mobile.substring(7);
        // game_browser_title is a format string filled with the masked number.
        assertEquals(game.getString(id("string", "game_browser_title"), shown), text(c.get(), "title"));
        // The activity is paused before newIntent and resumed after, as Android delivers
        // onNewIntent to a paused activity. The new data URL is then loaded in the same WebView.
        c.pause().newIntent(new Intent(game, GameBrowserActivity.class).setData(Uri.parse(PAGE + "?page=2"))).resume();
        assertEquals(PAGE + "?page=2", shadowOf(webView(c.get())).getLastLoadedUrl());
    }

    @Test
    public void smsScreenAgreementLinkOpensTheBrowser() {
        Fragment sms = smsScreen();
        sms.getView().findViewById(id("tt_sms_login_user_agreement_link")).performClick();
        // The activity is built from that very Intent, so its extras decide the title and the URL.
        Intent started = shadowOf(sms.getActivity()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        assertEquals(string("user_agreement_title"), text(a, "title"));
        // The loaded URL carries hideAll=1 on top of the agreement address.
        assertEquals("http://agreement.example/user_agreement/?hideAll=1", shadowOf(webView(a)).getLastLoadedUrl());
    }

    /** Opens login from the game and goes from the select screen to the SMS screen. */
    private Fragment smsScreen() {
        // The callback does nothing; only the Intent that login starts for a result is used.
        GameSdk.getInstance().login(game, 1, new StatusCallback() {
            public void onSuccess(String userId, long expiresIn, String openId, int uidType) {
            }

            public void onCancel() {
            }

            public void onException(Exception e) {
            }
        });
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        final MobileActivity flow = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        // The select screen is attached asynchronously, so the fragment container is polled rather
        // than read once.
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current(flow) instanceof LoginSelectFragment;
            }
        });
        current(flow).getView().findViewById(id("mobile_login_rl")).performClick();
        TestSdk.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current(flow) instanceof SmsCaptchaLoginFragment;
            }
        });
        return current(flow);
    }

    /**
     * Returns whichever fragment MobileActivity currently shows in fragment_container, or null
     * before one is attached.
     */
    private static Fragment current(MobileActivity flow) {
        return flow.getSupportFragmentManager().findFragmentById(id("fragment_container"));
    }

    /**
     * setup runs create, start and resume, so the WebView has already been asked to load the URL
     * when this returns.
     */
    private <T extends BrowserActivity> ActivityController<T> open(Class<T> page, String url) {
        return Robolectric.buildActivity(page, new Intent(game, page).setData(Uri.parse(url))).setup();
    }

    /**
     * Package-private so DownloadTest and WebJsBridgeTest can reuse it. It reads BrowserFragment's
     * mWebView field directly.
     */
    static WebView webView(BrowserActivity a) {
        return ((BrowserFragment) a.getSupportFragmentManager().findFragmentById(id("browser_fragment"))).mWebView;
    }

    /**
     * Skips showing the menu and hands the item found by id straight to the latest popup's click
     * listener.
     */
    private static void menuClick(String item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id(item)));
    }

    private static String text(Activity a, String name) {
        return ((TextView) a.findViewById(id(name))).getText().toString();
    }

    private static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(id("string", name));
    }

    /**
     * Shorthand for the id resource type. Every lookup goes through ResourcesId by type and name.
     */
    static int id(String name) {
        return id("id", name);
    }

    static int id(String type, String name) {
        return ResourcesId.inst().getId(type, name);
    }
}
