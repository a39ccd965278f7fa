/*
 * Home-screen widget provider that shows whether detection is on and turns taps into actions.
 * updateAppWidget draws each widget from the stored detect_on value and binds three click areas to
 * broadcasts sent back to this provider. onReceive dispatches these by action: switching the
 * screen off, single or double taps on the icon, and opening configuration. It also handles the
 * dimming overlay toggle, opening notification settings and the update broadcast from
 * syncAppWidgets. Screen locking through switchOffScreen needs ScreenListener to be an active
 * device admin.
 */
package com.zendanex.chu.smartscreen;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zendanex.chu.smartscreen.utils.PermissionChecker;

import java.lang.reflect.Method;

public class ScreenWidget extends AppWidgetProvider implements Const {
    /**
     * Window in ms for counting a second tap on the icon; a quarter of it, 100 ms, also separates
     * the two confirmation vibrations.
     */
    final int DOUBLE_CLICK_DELAY = 400;

    /**
     * Reads detect_on from preferences, defaulting to 1, and copies it into both stat and
     * TiltDetectService.detect_on before choosing the icon and label, so the widget shows the
     * persisted value.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xscreen_widget);

        int drawable = -1;
        final String switch_status;
        stat = TiltDetectService.detect_on = App.getSharedPreferences().getInt("detect_on", 1);
        if (TiltDetectService.detect_on == 1) {
            switch_status = "ON";
            drawable = R.mipmap.ic_launcher2;
        } else {
            switch_status = "OFF";
            drawable = R.mipmap.ic_launcher;
        }
        if (drawable > 0) {
            views.setInt(R.id.widget_switch, "setImageResource", drawable);
        }

        Intent intent = new Intent(context, ScreenWidget.class);
        intent.setAction(App.OFFSCREEN_ACTION);
        intent.putExtra("appWidgetId", appWidgetId);

        // All three PendingIntents use request code 0 and are kept apart by their actions.
        // Extras are not part of PendingIntent identity, so the configure intent, whose
        // appWidgetId is read, also carries its widget in its data.
        PendingIntent pending = PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.screen_switch, pending);

        Intent intent2 = new Intent(context, ScreenWidget.class);
        intent2.setAction(App.SWITCH_ACTION);
        intent2.putExtra("appWidgetId", appWidgetId);

        PendingIntent pending2 = PendingIntent
                .getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_switch, pending2);

        views.setTextViewText(R.id.appwidget_text, switch_status);

        Intent intent3 = new Intent(context, ScreenWidget.class);
        intent3.setAction(App.CONFIGURE_ACTION);
        intent3.putExtra("appWidgetId", appWidgetId);
        intent3.setData(Uri.parse(intent3.toUri(Intent.URI_INTENT_SCHEME)));

        PendingIntent pending3 = PendingIntent
                .getBroadcast(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.appwidget_text, pending3);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Last detect_on value read by updateAppWidget.
     */
    protected static int stat;

    /**
     * Sends ACTION_APPWIDGET_UPDATE to this provider with every current widget id, and onReceive
     * answers it by calling onUpdate. Also seeds TiltDetectService.context when it is unset.
     */
    public static void syncAppWidgets(Context context) {
        if (TiltDetectService.context == null) {
            TiltDetectService.context = context;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, ScreenWidget.class);
        int[] appIds = appWidgetManager.getAppWidgetIds(componentName);
        Intent intent = new Intent(TiltDetectService.context, ScreenWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appIds);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        App.initContext(context);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // Clears the tap counter so that a count left from an earlier tap cannot turn the next tap
        // into a double tap.
        App.getSharedPreferences().edit().putInt("click_count", 0).commit();
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Overrides AppWidgetProvider.onReceive without calling the base, so only the actions handled
     * here have any effect, the update broadcast included. The detector is loaded first whenever
     * its task is not running.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        App.initContext(context);
        if (!TiltDetectService.runningTask) {
            TiltDetectService.checkLoadDetecter(context);
        }
        // Taps are counted in preferences. Only the first tap starts a 400 ms timer, and later
        // taps just raise the count. When the timer fires, two or more taps lock the screen with
        // vibration and one tap opens MainActivity; either way the count returns to 0. Example:
        // taps at 0 ms and 250 ms leave a count of 2 at 400 ms, so the screen locks.
        if (App.SWITCH_ACTION.equals(action)) {
            final SharedPreferences pref = App.getSharedPreferences();
            int count = pref.getInt("click_count", 0);
            pref.edit().putInt("click_count", ++count).commit();
            // Created on the thread running onReceive, so handleMessage runs there rather than on
            // the timer thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    int clicks = pref.getInt("click_count", 0);
                    boolean doubleTap = false;
                    if (clicks > 1) {
                        doubleTap = true;
                        switchOffScreen(context, true);
                    }
                    pref.edit().putInt("click_count", 0).commit();
                    if (!doubleTap) {
                        Intent intent2 = new Intent(context, MainActivity.class);
                        intent2.setAction(App.SWITCH_ACTION);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent2);
                    }
                }
            };
            if (count == 1) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                wait(DOUBLE_CLICK_DELAY);
                            }
                            handler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                        }
                    }
                }.start();
            }
        }
        // Calls the hidden goToSleep(long) by reflection with a time just before now. Any
        // exception, or no one-argument goToSleep, falls back to a device-admin lock without
        // vibration.
        if (App.OFFSCREEN_ACTION.equals(action)) {
            try {
                boolean asleep = false;
                Class<?> powerManager = Class.forName("android.os.PowerManager");
                PowerManager mPowerManager = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                for (Method method : powerManager.getDeclaredMethods()) {
                    if (method.getName().equals("goToSleep")) {
                        method.setAccessible(true);
                        if (method.getParameterTypes().length == 1) {
                            method.invoke(mPowerManager, SystemClock.uptimeMillis() - 2);
                            asleep = true;
                        }
                    }
                }
                if (!asleep) switchOffScreen(context, false);
            } catch (Exception e) {
                switchOffScreen(context, false);
            }
        } else if (App.CONFIGURE_ACTION.equals(action)) {
            // Closes the notification shade and other system dialogs before the activity opens.
            // The widget id comes from the extra that updateAppWidget stored under the same key,
            // or INVALID_APPWIDGET_ID if absent.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            int widgetId = intent
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent intent2 = new Intent(context, WidgetConfigure.class);
            intent2.setAction(App.CONFIGURE_ACTION);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent2);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName me = new ComponentName(context, ScreenWidget.class);
            int[] appIds = appWidgetManager.getAppWidgetIds(me);
            // The ids in the broadcast's extras are ignored; the current list is fetched again,
            // and an empty list skips onUpdate.
            if (appIds != null && appIds.length > 0) {
                onUpdate(context, appWidgetManager, appIds);
            }
        } else if (App.LIGHT_ACTION.equals(action)) {
            SharedPreferences pref = App.getSharedPreferences();
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // From API 23 the overlay needs the draw-over-apps permission; without it
            // AlertActivity opens and key_dim stays unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !PermissionChecker.checkDrawOverlayPermission(context)) {
                Intent alertIntent = new Intent(context.getApplicationContext(), AlertActivity.class);
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alertIntent);
                return;
            }
            // The stored key_dim becomes the opposite of whether the overlay is showing now, and
            // the overlay is started or stopped to match.
            boolean dim = TiltDetectService.isOverlay();
            pref.edit().putBoolean("key_dim", !dim).commit();
            if (!dim) {
                TiltDetectService.updateOverlay(new Intent("Filt_Start"));
            } else {
                TiltDetectService.updateOverlay(new Intent("Filt_Stop").putExtra("agent", "notify"));
            }
        }else if (App.OFFNOTIFY_ACTION.equals(action)){
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent intent2 = new Intent();
            // Started from a receiver, so every branch needs a task of its own.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = context.getPackageName();
            // From API 26, the settings page of the channel whose id is TiltDetectService.JOB_ID
            // as text opens. API 25 opens the app's notification page with the public extra, and
            // API 21 to 24 with app_package and app_uid. Older versions open the app details page
            // addressed by a package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent2.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent2.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(TiltDetectService.JOB_ID));
                intent2.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent2.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent2.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(TiltDetectService.JOB_ID));
                intent2.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                intent2.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent2.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent2.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent2.putExtra("app_package", packageName);
                intent2.putExtra("app_uid", context.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.setData(Uri.parse("package:" + packageName));
            } else {
                intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.setData(Uri.parse("package:" + packageName));
            }
            context.startActivity(intent2);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
        }
    }

    /**
     * Locks only when ScreenListener is an active device admin; otherwise a toast shows
     * device_admin_msg. With vibration, detection is also switched off and persisted, and two 60
     * ms pulses start 100 ms apart. Exceptions from locking or vibrating are ignored.
     */
    private void switchOffScreen(final Context context, boolean vibration) {
        SharedPreferences pref = App.getSharedPreferences();
        DevicePolicyManager policy = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName component = new ComponentName(context, ScreenListener.class);
        if (policy.isAdminActive(component)) {
            try {
                policy.lockNow();
                if (vibration) {
                    SharedPreferences.Editor editor = pref.edit();
                    TiltDetectService.detect_on = 0;
                    editor.putInt("detect_on", 0).apply();
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(60L);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(60L);
                        }
                    }, DOUBLE_CLICK_DELAY / 4);
                }
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(context, R.string.device_admin_msg, Toast.LENGTH_SHORT).show();
        }
    }

}
