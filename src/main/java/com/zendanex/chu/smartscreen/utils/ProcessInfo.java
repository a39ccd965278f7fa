/*
 * Holds the label, package, icon and version of one app in public fields. It also offers static
 * checks on usage access, device admin and the foreground app. checkForegroundTask scans the last
 * day of usage events, keeps the newest foreground package, and matches it against a map that it
 * locks while reading.
 */
package com.zendanex.chu.smartscreen.utils;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.text.format.DateUtils;
import android.util.Log;

import com.zendanex.chu.smartscreen.ScreenListener;

import java.util.HashMap;

/**
 * One installed app, and the checks on usage access, device admin and the foreground app.
 */
public class ProcessInfo {
    private static final String TAG = "ProcessInfo";

    public String appname = "";
    public String pname = "";
    public Drawable icon;
    public String versionName = "";
    public int versionCode = 0;

    public ProcessInfo() {
    }

    public ProcessInfo(String pname, String appname) {
        this.pname = pname;
        this.appname = appname;
    }

    public void prettyPrint() {
        Log.d(TAG, appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }

    /**
     * Usage access granted to this app; there is none before Lollipop.
     */
    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT also reads as no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only ScreenListener counts as the admin component; activating any other receiver does
        // not make this true.
        return dpm.isAdminActive(new ComponentName(context, ScreenListener.class));
    }

    /**
     * The package last moved to the foreground within a day, when apps holds it; else null.
     */
    public static String checkForegroundTask(Context context, HashMap<String, ProcessInfo> apps) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Covers the past 24 hours. The loop overwrites pkg at each MOVE_TO_FOREGROUND event, so
        // the last one returned wins.
        UsageEvents events = usm.queryEvents(now - DateUtils.DAY_IN_MILLIS, now);
        // One Event object is reused, and getNextEvent fills it in on each pass of the loop.
        UsageEvents.Event event = new UsageEvents.Event();
        String pkg = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                pkg = event.getPackageName();
            }
        }
        // If no foreground event was found, pkg is null. containsKey(null) is then false unless a
        // null key was stored, so the method returns null.
        synchronized (apps) {
            return apps.containsKey(pkg) ? pkg : null;
        }
    }
}
