/*
 * Checks that AccountApi.sendSms reports success through a WeakHandler on the main looper, carries
 * the server's retry time, and causes a code to be issued for the number. The receiver copies
 * msg.what and msg.obj into fields. The test polls those fields through TestSdk.waitFor until an
 * answer arrives, then asserts on them.
 */
package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.os.Message;

import com.ss.union.TestSdk;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.WeakHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {

    /**
     * Stays -1 until handleMsg runs, so the check against MSG_OK can only pass after a message has
     * been delivered.
     */
    private int what = -1;
    private Object answer;
    // WeakHandler holds its target weakly: keep it here
    private final WeakHandler.IHandler receiver = new WeakHandler.IHandler() {
        @Override
        public void handleMsg(Message msg) {
            what = msg.what;
            answer = msg.obj;
        }
    };

    @Before
    public void setUp() {
        TestSdk.init();
    }

    @Test
    public void sendSmsGetsTheRetryTimeAndTheCodeTheStandInIssued() {
        // Builds an 11-digit number that starts with 139. %08d left-pads the draw (0 to
        // 99,999,999) to eight digits, so 4521 becomes 00004521, and each run asks for a fresh
        // number.
        String mobile = "139" + String.format("%08d", new Random().nextInt(100000000));
        new AccountApi(RuntimeEnvironment.getApplication()).sendSms(new WeakHandler(Looper.getMainLooper(), receiver), mobile, null, 0);
        // answer is set only by handleMsg, so a non-null value means the reply was delivered; what
        // is read only after that.
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer != null;
            }
        });
        assertEquals(CommonConstants.MSG_OK, what);
        // the stand-in answers 60; the client's own default is 30
        assertEquals(60, ((AccountApi.SmsData) answer).retryTime);
        assertNotNull(TestSdk.smsCode(mobile));
    }
}
