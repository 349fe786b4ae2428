/*
 * Runs the login tap end to end once: it builds the example game, clicks login, builds the SDK
 * screen from the intent the game recorded and prints which screen and fragment appeared.
 */
package com.ss.union.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the example game under Robolectric against the stand-in, taps
 * login and prints the SDK screen and fragment that opened. Its name keeps it out of the default
 * test run; start it with -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void tapLogin() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        game.getLoginButton().performClick();

        // Robolectric only records the started intent, so the screen is built by hand from it.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, started).setup().get();
        // Runs pending main-thread work so the screen's fragment is attached before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(ResourcesId.inst().getId("id", "fragment_container"));
        assertNotNull("no fragment opened", fragment);
        System.out.println("opened " + screen.getClass().getName() + " / " + fragment.getClass().getSimpleName());
    }
}
