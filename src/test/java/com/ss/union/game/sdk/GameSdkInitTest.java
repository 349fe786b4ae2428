package com.ss.union.game.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.BaseAppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSdkInitTest {

    @Test
    public void initBuildsTheSdkWithGameAppDataAndNobodyLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        GameSdk.init(app, System.getProperty("standin.clientId"), System.getProperty("standin.payKey"));
        GameSdk sdk = GameSdk.getInstance();
        GameSdk.init(app, "other", "other");
        assertSame(sdk, GameSdk.getInstance());
        assertTrue(BaseAppData.getInstance() instanceof GameAppData);
        assertFalse(SpipeData.instance().isLogin());
    }
}
