/*
 * Rebuilds the SDK from nothing for each test and talks to a local test server. reset stops a
 * running play-time recorder and nulls every static listed in SINGLETONS, and init adds a fresh
 * device id and a real GameSdk.init. waitFor and settle pump the main looper so answers posted by
 * worker threads get delivered, and standin and smsCode issue control calls under the server's
 * /_standin/ path.
 */
package com.ss.union;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.ss.union.game.sdk.GamePlayTimeRecorder;
import com.ss.union.game.sdk.GameSdk;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Test helper: a fresh SDK per test (Robolectric keeps static fields between tests), the
 * stand-in's control calls, and waiting for the worker threads' answers on the main looper.
 */
public final class TestSdk {

    /**
     * Read from system properties once, when the class loads; each is null if the build does not
     * set it, and init passes it on as is.
     */
    public static final String CLIENT_ID = System.getProperty("standin.clientId");
    public static final String PAY_KEY = System.getProperty("standin.payKey");

    /**
     * Pairs of class name and static field name that reset sets to null; a name that stops
     * matching a declared field makes every reset fail, so this list must follow any rename.
     */
    private static final String[][] SINGLETONS = {
            {"com.ss.union.game.sdk.GameSdk", "instance"},
            {"com.ss.union.login.sdk.BaseSdk", "sInstance"},
            {"com.ss.union.login.sdk.app.SpipeData", "mInstance"},
            {"com.ss.union.login.sdk.MobileCache", "sInstance"},
            {"com.ss.union.login.sdk.UserAccountManager", "sInstance"},
            {"com.ss.union.gamecommon.util.ResourcesId", "sInstance"},
            {"com.ss.union.sdk.pay.PayManager", "instance"},
            {"com.ss.union.sdk.article.base.BaseAppData", "instance"},
            {"com.ss.union.sdk.article.base.ActiveStateTracker", "instance"},
            {"com.ss.union.game.sdk.GamePeriodManager", "instance"},
            {"com.ss.union.game.sdk.GamePlayTimeRecorder", "instance"},
            {"com.ss.union.sdk.common.stats.PeriodStoreProvider", "store"},
            {"com.ss.union.sdk.common.info.AppEnvironment", "instance"},
            {"com.ss.union.sdk.common.location.LocationHelper", "instance"},
            {"com.ss.union.sdk.common.stats.SessionStore", "appContext"},
            {"com.ss.union.sdk.common.stats.SessionStore", "deviceId"},
            {"com.ss.union.sdk.common.stats.SessionStore", "sessionId"},
    };

    private TestSdk() {
    }

    /** Forgets every singleton, gives the device a new id, and inits the SDK as a game does. */
    public static GameSdk init() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        // A random id, "dev" followed by 32 hex digits, so each init looks like a new device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + UUID.randomUUID().toString().replace("-", ""));
        GameSdk.init(app, CLIENT_ID, PAY_KEY);
        return GameSdk.getInstance();
    }

    public static void reset() {
        try {
            // a play-time recorder an earlier init started would run on into the next test
            Field recorder = GamePlayTimeRecorder.class.getDeclaredField("instance");
            recorder.setAccessible(true);
            // The recorder has to be stopped before its field is nulled below; once the field is
            // null, nothing here can reach the recorder.
            if (recorder.get(null) != null) {
                ((GamePlayTimeRecorder) recorder.get(null)).stopRecording();
            }
            for (String[] s : SINGLETONS) {
                setStatic(s[0], s[1], null);
            }
            // These three get fixed start values instead of null; for the boolean and int fields,
            // a null would make Field.set throw IllegalArgumentException.
            setStatic("com.ss.union.sdk.article.base.BaseAppData", "initialized", false);
            setStatic("com.ss.union.sdk.common.stats.SessionStore", "openId", "");
            setStatic("com.ss.union.sdk.common.stats.SessionStore", "uidType", 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (network answers come from worker threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // Gives up after 10 seconds and checks every 20 ms; each round first runs every task
        // queued on the main looper, which is how results posted from worker threads arrive.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
            // One last check after the deadline; its failure is an AssertionError, which the catch
            // below does not intercept because it is an Error, not an Exception.
            assertTrue("timed out waiting", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A control call to the stand-in (GET without a body, else a form POST); null on 404. */
    public static String standin(String pathAndQuery, String form) {
        try {
            // pathAndQuery is appended as given, so query values must already be URL-encoded.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/_standin/" + pathAndQuery).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Checked before reading because getInputStream throws for error statuses, so any
            // other error status ends in an AssertionError.
            if (c.getResponseCode() == 404) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The SMS code the stand-in issued for a mobile. */
    public static String smsCode(String mobile) {
        String json = standin("sms?mobile=" + mobile, null);
        // The regex keeps only the digits of the "code" field, so a body {"code":"123456"} gives
        // "123456"; with no such field the body comes back unchanged.
        return json == null ? null : json.replaceAll(".*\"code\"\\s*:\\s*\"(\\d+)\".*", "$1");
    }
}
