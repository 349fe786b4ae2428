/*
 * Tracks whether the fragment is resumed, has a view, or is destroyed, and forwards resume, pause,
 * stop and destroy to registered FragmentCallback listeners. The flags are reset in onCreate.
 * Subclasses can check isViewValid or isFragmentResumed before touching views from later work. On
 * destroy the listeners get one last notice and are then dropped.
 */
package com.ss.union.gamecommon.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ss.union.gamecommon.util.WeakContainer;

/**
 * 封装部分常用的Fragment状态与生命周期回调
 */
public abstract class BaseFragment extends Fragment {
    private WeakContainer<FragmentCallback> callbacks = new WeakContainer<FragmentCallback>();

    /**
     * Set in onResume and cleared only in onStop, so it stays true while the fragment is paused
     * but not yet stopped.
     */
    protected boolean resumed;
    protected boolean viewCreated;
    protected boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        viewCreated = false;
        destroyed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds a fixed boolean entry before the superclass saves state; a null bundle is passed on
        // unchanged.
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Null entries from the container are skipped in each of these loops.
        if (!callbacks.isEmpty()) {
            for (FragmentCallback cb : callbacks) {
                if (cb != null) {
                    cb.onResume();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!callbacks.isEmpty()) {
            for (FragmentCallback cb : callbacks) {
                if (cb != null) {
                    cb.onPause();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        if (!callbacks.isEmpty()) {
            for (FragmentCallback cb : callbacks) {
                if (cb != null) {
                    cb.onStop();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
        destroyed = true;
        if (!callbacks.isEmpty()) {
            for (FragmentCallback cb : callbacks) {
                if (cb != null) {
                    cb.onDestroy();
                }
            }
            // Listeners are dropped after the destroy notice, so none receives events after this
            // fragment is destroyed.
            callbacks.clear();
        }
    }

    /**
     * No lifecycle state is replayed, so a listener registered after onResume hears only later
     * events.
     */
    public void registerCallback(FragmentCallback callback) {
        callbacks.add(callback);
    }

    public boolean isFragmentResumed() {
        return resumed;
    }

    public boolean isViewValid() {
        return viewCreated;
    }


}
