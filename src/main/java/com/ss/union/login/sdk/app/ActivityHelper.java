/*
 * Builds and launches activity intents, with an optional request code and slide animation, and
 * finishes activities with an optional relaunch of the app's launch intent. ActivityStarter is a
 * fluent builder: from, then target, optionally requestCode and putExtra, then start. start picks
 * the launcher in order: activity, then fragment, then plain context. When an activity launches
 * with a request code, the result is forwarded to GameSdk.onActivityResult.
 */
package com.ss.union.login.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.ResultStarter;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;

import java.lang.ref.WeakReference;

public final class ActivityHelper {

    public static final class ActivityStarter {

        /**
         * Referents are held weakly, so once they are gone start logs and returns without
         * launching.
         */
        private WeakReference<Activity> activityRef;
        private WeakReference<Fragment> fragmentRef;
        private WeakReference<Context> contextRef;

        private Class<? extends Activity> targetClass;

        private int transitionFlag;
        private int requestCode;

        private Bundle extras = new Bundle();

        public static ActivityStarter from(Activity activity) {
            return new ActivityStarter(activity);
        }

        private ActivityStarter(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public ActivityStarter target(Class<? extends Activity> clazz) {
            this.targetClass = clazz;
            return this;
        }

        /**
         * Zero is rejected because start treats a requestCode of 0 as meaning no result is wanted
         * and launches with plain startActivity.
         */
        public ActivityStarter requestCode(int requestCode) {
            if (requestCode == 0) {
                throw new IllegalArgumentException("not support 0 as requestCode");
            }
            this.requestCode = requestCode;
            return this;
        }

        public ActivityStarter putExtra(String key, int value) {
            extras.putInt(key, value);
            return this;
        }

        /**
         * Runs in this order: resolve a context (if it is null, log and stop), require a target
         * class (if it is missing, log and stop), attach extras only when some were put, then
         * launch.
         */
        public void start() {
            Context context = resolveContext();
            if (context == null) {
                Logger.w("Starter", "Context is null, could not start");
                return;
            }

            boolean targetSet = false;

            Intent intent = new Intent();

            if (targetClass != null) {
                targetSet = true;
                intent.setClass(context, targetClass);
            }

            if (!targetSet) {
                Logger.w("Starter", "lack parameter, could not construct intent");
                return;
            }

            if (!extras.isEmpty()) {
                intent.putExtras(extras);
            }

            if (requestCode == 0) {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().startActivity(intent);
                } else if (fragmentRef != null && fragmentRef.get() != null) {
                    fragmentRef.get().startActivity(intent);
                } else if (contextRef != null && contextRef.get() != null) {
                    //noinspection WrongConstant
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting from a non-activity context requires the FLAG_ACTIVITY_NEW_TASK
                    // added just above.
                    contextRef.get().startActivity(intent);
                }
            } else {
                if (activityRef != null && activityRef.get() != null) {
                    // the result is handed on to the SDK together with the request code
                    new ResultStarter(activityRef.get()).startForResult(intent, new ResultStarter.Callback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            GameSdk.getInstance().onActivityResult(requestCode, resultCode, data);
                        }
                    });
                } else if (fragmentRef != null && fragmentRef.get() != null) {
                    // On the fragment path the result goes to the fragment's own onActivityResult,
                    // not to GameSdk.
                    fragmentRef.get().startActivityForResult(intent, requestCode);
                } else if (contextRef != null && contextRef.get() != null) {
                    // A plain context cannot deliver a result, so the request code is dropped and
                    // the intent is started as a new task.
                    Logger.w("Starter", "Context does not support startActivityForResult");
                    //noinspection WrongConstant
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contextRef.get().startActivity(intent);
                }
            }

            if (transitionFlag == 1) {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().overridePendingTransition(
                            ResourcesId.inst().getId("anim", "slide_in_right"),
                            ResourcesId.inst().getId("anim", "slide_out_left"));
                } else if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                    fragmentRef.get().getActivity().overridePendingTransition(
                            ResourcesId.inst().getId("anim", "slide_in_right"),
                            ResourcesId.inst().getId("anim", "slide_out_left"));

                } else {
                    Logger.w("Starter", "Do not support transition animation.");
                }
            }
        }

        /**
         * Uses the same precedence as the launch branches in start. An activityRef whose referent
         * is gone yields null without falling through to fragment or context.
         */
        private Context resolveContext() {
            if (activityRef != null) {
                return activityRef.get();
            } else if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().getActivity();
            } else if (contextRef != null) {
                return contextRef.get();
            } else {
                return null;
            }
        }
    }

    /**
     * Does nothing for a null or finishing activity. When a relaunch is requested and the activity
     * is the task root, the launch intent is fetched before finish and started after it. The slide
     * animation runs only when no relaunch intent is started.
     */
    public static void finishActivity(Activity activity, boolean isSlideLeft, boolean needRelaunchHomePage) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent launchIntent = null;
        if (needRelaunchHomePage && activity.isTaskRoot()) {
            launchIntent = ToolUtils.getLaunchIntentForPackage(activity, activity.getPackageName());
        }

        activity.finish();

        if (launchIntent != null) {
            activity.startActivity(launchIntent);
        } else {
            if (isSlideLeft) {
                activity.overridePendingTransition(
                        ResourcesId.inst().getId("anim", "slide_in_left"),
                        ResourcesId.inst().getId("anim", "slide_out_right"));

            }
        }
    }
}
