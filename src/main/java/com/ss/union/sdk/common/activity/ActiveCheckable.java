/*
 * An activity base that tracks whether it is in the foreground. The flag turns true after
 * super.onResume and false after super.onPause, so isActive reports the span between them.
 */
package com.ss.union.sdk.common.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 记录页面是否处于前台（onResume与onPause之间）
 */
public class ActiveCheckable extends FragmentActivity {

    private boolean mActive = false;

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActive = false;
    }

    public boolean isActive() {
        return mActive;
    }
}
