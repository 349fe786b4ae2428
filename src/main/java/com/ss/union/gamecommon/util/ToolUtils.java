/*
 * Queries the package manager and activity manager about the current process and other installed
 * apps, and opens the phone dialer. isWxSupport builds on isInstalledApp(String): it keeps only
 * installed packages, then checks that the named service resolves in each of them.
 */
package com.ss.union.gamecommon.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Pair;

import java.util.List;
import java.util.Set;

public class ToolUtils {

    private static final String TAG = "ToolUtils";

    private ToolUtils() {
    }

    /**
     * Whether the current process is the ":push" message process. Unknown gives false.
     */
    public static boolean isMessageProcess(Context context) {
        // Looks for the entry whose pid is this process's pid; an exception, a null process list
        // or no matching entry all give false.
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info != null && info.pid == pid) {
                    return info.processName != null && info.processName.endsWith(":push");
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "isMessageProcess: " + e);
        }
        return false;
    }

    public static Intent getLaunchIntentForPackage(Context context, String packageName) {
        // The package manager returns null when the package is missing or has no launcher
        // activity.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static boolean isInstalledApp(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, and that becomes
            // false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstalledApp(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // True when at least one activity can handle the intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    /**
     * The first installed package of packages that has the service serviceClass. Never null:
     * (false, null) when there is none.
     */
    public static Pair<Boolean, String> isWxSupport(Context context, Set<String> packages, String serviceClass) {
        if (context != null && packages != null) {
            PackageManager pm = context.getPackageManager();
            // When more than one package qualifies, the result depends on the set's iteration
            // order; a null or empty set gives (false, null).
            for (String pkg : packages) {
                if (!isInstalledApp(context, pkg)) {
                    continue;
                }
                Intent intent = new Intent();
                // The component is explicit, so only that exact service class in that package can
                // resolve.
                intent.setComponent(new ComponentName(pkg, serviceClass));
                if (pm.resolveService(intent, 0) != null) {
                    return new Pair<Boolean, String>(true, pkg);
                }
            }
        }
        return new Pair<Boolean, String>(false, null);
    }

    public static void startPhoneScreen(Context context, String phone) {
        if (context == null || StringUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // NEW_TASK lets a context that is not an Activity, such as the application context, start
        // the dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
