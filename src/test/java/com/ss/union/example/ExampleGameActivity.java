/*
 * Plays the host game. onCreate inits the SDK and builds a column with login and pay buttons above
 * a result line. The buttons call GameSdk login and pay with callbacks that write their outcome to
 * that line and the log, and the lifecycle and onActivityResult overrides pass their events on to
 * the SDK. Tests drive it under Robolectric and reach the login button through getLoginButton.
 */
package com.ss.union.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

/**
 * The example a game writes: it does the host's part and no more (init, login, pay, resume/pause,
 * and hands activity results back to the SDK). Views are made in code.
 */
public class ExampleGameActivity extends Activity {

    /**
     * Passed to login as the request code; the SDK screen's answer comes back with it to
     * onActivityResult.
     */
    public static final int REQUEST_LOGIN = 1;

    private static final String TAG = "ExampleGame";

    private TextView resultView;
    private Button loginButton;
    private Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init must come first, because onResume, which runs after onCreate, already calls
        // getInstance. A repeated init on recreation keeps the first instance, as GameSdkInitTest
        // checks, and the defaults apply when the test properties are unset.
        GameSdk.init(getApplicationContext(),
                System.getProperty("standin.clientId", "demo_client"),
                System.getProperty("standin.payKey", "demo_pay_key"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        loginButton = new Button(this);
        loginButton.setText("Login");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        payButton = new Button(this);
        payButton.setText("Pay 6.00");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        resultView = new TextView(this);
        root.addView(loginButton);
        root.addView(payButton);
        root.addView(resultView);
        setContentView(root);
    }

    private void login() {
        GameSdk.getInstance().login(this, REQUEST_LOGIN, new StatusCallback() {
            @Override
            public void onSuccess(String userId, long expiresIn, String openId, int uidType) {
                show("login ok: user " + userId + ", open id " + openId + ", type " + uidType + ", expires in " + expiresIn + " s");
            }

            @Override
            public void onCancel() {
                show("login cancelled");
            }

            @Override
            public void onException(Exception e) {
                show("login failed: " + e);
            }
        });
    }

    private void pay() {
        // The time stamp gives every tap a new order id, so repeated payments never share one.
        PayRequestData order = new PayRequestData("order" + System.currentTimeMillis(), "60 gems", 600);
        GameSdk.getInstance().pay(this, order, new SSPayCallback() {
            @Override
            public void onPayResult(int code, String message) {
                show("pay result " + code + ": " + message);
            }
        });
    }

    private void show(String text) {
        Logger.d(TAG, text);
        resultView.setText(text);
    }

    public Button getLoginButton() {
        return loginButton;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSdk.getInstance().reportResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK hears of the pause before the platform's onPause runs, mirroring onResume, where
        // it hears after.
        GameSdk.getInstance().reportPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, so the SDK can pick out its own
        // login request; ExampleRun and GameSdkInitTest find the SDK screen as this activity's
        // started-for-result intent.
        GameSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
