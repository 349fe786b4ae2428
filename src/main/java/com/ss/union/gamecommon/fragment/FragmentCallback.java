/*
 * Lifecycle events that BaseFragment forwards to its registered listeners.
 */
package com.ss.union.gamecommon.fragment;

/**
 * Fragment生命周期回调方法集合
 */
public interface FragmentCallback {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
