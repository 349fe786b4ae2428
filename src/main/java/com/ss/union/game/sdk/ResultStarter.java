/*
 * Runs startActivityForResult on behalf of any Activity and returns the result to a Callback.
 * startForResult finds or adds a ResultFragment under a fixed tag, and that fragment starts the
 * intent. When the result arrives, the fragment hands it to the stored callback and removes
 * itself. The next start then adds a new fragment.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * Starts an activity for result from any Activity and hands the result to a callback, through a
 * headless fragment, so the host need not forward onActivityResult.
 */
public class ResultStarter {

    /**
     * The fragment is looked up by this tag, so each activity has at most one of these fragments.
     */
    private static final String TAG = "com.ss.union.game.sdk.ResultStarter";
    /**
     * The fragment handles only results with this request code; results with any other code are
     * passed over.
     */
    private static final int REQUEST_CODE = 0x5253;

    public interface Callback {
        void onResult(int resultCode, Intent data);
    }

    private final Activity activity;

    public ResultStarter(Activity activity) {
        this.activity = activity;
    }

    public void startForResult(Intent intent, Callback callback) {
        if (activity.isFinishing()) {
            // A finishing activity gets no result, so the intent is only started.
            activity.startActivity(intent);
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        // a fragment whose result just arrived is still being removed: drop it first, else this
        // start would go through it and its result would be lost
        fm.executePendingTransactions();
        ResultFragment fragment = (ResultFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            // commitAllowingStateLoss keeps the add from throwing when the activity has already
            // saved its state.
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            // Runs the add right away, so the fragment is attached before startActivityForResult
            // is called on it.
            fm.executePendingTransactions();
        }
        fragment.startForResult(intent, callback);
    }

    /**
     * Headless fragment that keeps the callback until the result arrives. When the system
     * re-creates it, the callback is gone and the result is ignored.
     */
    public static class ResultFragment extends Fragment {

        private Callback callback;

        public ResultFragment() {
        }

        void startForResult(Intent intent, Callback callback) {
            // Only one callback is held, so a second start before the first result comes back
            // replaces the first callback.
            this.callback = callback;
            startActivityForResult(intent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CODE) {
                return;
            }
            Callback cb = callback;
            // The callback is cleared before the fragment is removed, so a result arriving again
            // cannot call it twice.
            callback = null;
            // getFragmentManager is null once the fragment is detached; in that case there is
            // nothing to remove.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (cb != null) {
                cb.onResult(resultCode, data);
            }
        }
    }
}
