/*
 * Tracks screen power and lock state from system broadcasts and drives the tilt detector service
 * from them. The class is the app's device-admin receiver, and once registListener runs it is also
 * a dynamically registered singleton for screen and unlock events. onReceive writes the shared
 * static fields wasScreenOn, wasScreenLock and timestamp, which getState, howLongOn and
 * howLongSleep read back. Unlocking or booting re-enables detection and reschedules the automatic
 * alarms. ErrorDetect counts screen-offs while locked and can pause detection, and isUserAbsent
 * asks the keyguard whether a user is present.
 */
package com.zendanex.chu.smartscreen;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;

import com.zendanex.chu.smartscreen.utils.AlarmHelper;
import com.zendanex.chu.smartscreen.utils.LockScreenHelper;
import com.zendanex.chu.smartscreen.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

public class ScreenListener extends DeviceAdminReceiver implements Const {
    private static final String TAG = "ScreenListener";
    protected static final String ACTION_KICK = "com.zendanex.chu.smartscreen.KICKDETECTOR";
    protected static final String ACTION_SERVICE = "com.zendanex.chu.smartscreen.ACTION_SERVICE";
    /**
     * Screen state: -1 until first known, 0 off, 1 on; written by onReceive and by getInstance
     * through getState.
     */
    private static int wasScreenOn = -1;
    /**
     * 1 when the latest check found the device locked, 0 when unlocked, -1 before any check;
     * ErrorDetect counts only while it is 1.
     */
    public static int wasScreenLock = -1;
    private static long timestamp = System.currentTimeMillis();
    private static final int requestCode = 1;
    /**
     * Heartbeat PendingIntent for ACTION_KICK, built once by getPendingIntent and reused by
     * cancelIntent.
     */
    private static PendingIntent pendingIntent;

    private static ScreenListener screenListener;
    ErrorDetect errorDetect = ErrorDetect.getInstance();

    /**
     * Creates the singleton on first use; every call also refreshes wasScreenOn from the system
     * and restarts timestamp, so howLongOn and howLongSleep measure from this call.
     */
    public static ScreenListener getInstance(Context context) {
        if (screenListener == null) {
            screenListener = new ScreenListener();
        }
        wasScreenOn = getState(context);
        timestamp = System.currentTimeMillis();
        return screenListener;
    }

    /**
     * onReceive passes the application context here because a context handed to a manifest
     * receiver may not register receivers.
     */
    public void onEnabled(Context context, Intent intent) {
        registListener(context);
    }

    /**
     * Counts screen-offs that happen while locked, in three sliding windows; its counters are
     * static, so every getInstance caller shares them.
     */
    public static class ErrorDetect {
        private static ErrorDetect errorDetect;
        private static int countScreenOnless = -1;
        private static int countScreenOnless2 = -1;
        private static int countScreenOnless3 = -1;
        private static final double screenOnlessLimit = 30000.0;
        private static final double screenOnlessLimit2 = 60000.0;
        private static final double screenOnlessLimit3 = 180000.0;
        private static final int countOnlessLimit = 3;
        private static final int countOnlessLimit2 = 5;
        private static final int countOnlessLimit3 = countOnlessLimit2 + 2;
        private static long lastScreenOnless, lastScreenOnless2, lastScreenOnless3;

        static ErrorDetect getInstance() {
            if (errorDetect == null) {
                errorDetect = new ErrorDetect();
            }
            return errorDetect;
        }

        void reset() {
            lastScreenOnless = lastScreenOnless2 = lastScreenOnless3 = 0;
            countScreenOnless = countScreenOnless2 = countScreenOnless3 = -1;
        }

        /**
         * A counter starts at -1, so the first counted event leaves it at 0. With limit 3, the
         * fourth locked screen-off, each within 30 s of the previous one, triggers. The 60 s
         * counter fires on the sixth event and clears the 30 s counter too. The 180 s counter
         * fires on the eighth and clears all three. The 30 s counter firing clears only itself.
         */
        boolean check() {
            boolean triggered = false;
            if (wasScreenLock == 1) {
                long timestamp = System.currentTimeMillis();
                // A count advances only while the previous counted event lies within 30 s, or none
                // has been counted yet. An older event starts the window again at its own time,
                // with the count at 0.
                if (lastScreenOnless > 0 && lastScreenOnless < timestamp - screenOnlessLimit) {
                    countScreenOnless = 0;
                    lastScreenOnless = timestamp;
                } else {
                    lastScreenOnless = timestamp;
                    if (++countScreenOnless >= countOnlessLimit) {
                        triggered = true;
                        lastScreenOnless = 0;
                        countScreenOnless = -1;
                    }
                }
                if (lastScreenOnless2 > 0 && lastScreenOnless2 < timestamp - screenOnlessLimit2) {
                    countScreenOnless2 = 0;
                    lastScreenOnless2 = timestamp;
                } else {
                    lastScreenOnless2 = timestamp;
                    if (++countScreenOnless2 >= countOnlessLimit2) {
                        lastScreenOnless = lastScreenOnless2 = 0;
                        countScreenOnless = countScreenOnless2 = -1;
                        triggered = true;
                    }
                }
                if (lastScreenOnless3 > 0 && lastScreenOnless3 < timestamp - screenOnlessLimit3) {
                    countScreenOnless3 = 0;
                    lastScreenOnless3 = timestamp;
                } else {
                    lastScreenOnless3 = timestamp;
                    if (++countScreenOnless3 >= countOnlessLimit3) {
                        reset();
                        triggered = true;
                    }
                }
            }
            return triggered;
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlock and boot share one branch that marks the screen on and unlocked; every other
        // action first refreshes wasScreenLock and is then handled by type.
        String action = intent.getAction();
        App.initContext(context);
        if (Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            final SharedPreferences sharedPreferences = App.getSharedPreferences();
            TiltDetectService.mode = sharedPreferences.getInt("mode", 1);
            if (TiltDetectService.mode == 1) {
                sharedPreferences.edit().putInt("detect_on", 1).apply();
                TiltDetectService.detect_on = 1;
            }

            // When the state was already known, timestamp is kept, so an unlock right after
            // SCREEN_ON does not restart howLongOn.
            if (wasScreenOn == -1) {
                timestamp = System.currentTimeMillis();
            }
            wasScreenOn = 1;
            // The lock flag is cleared before the test below. Vibration therefore happens only
            // for USER_PRESENT in mode 1.
            wasScreenLock = 0;

            // An unlock restarts every ErrorDetect window, so only locked screen-offs with no
            // unlock between them are counted.
            errorDetect.reset();
            startDetector(context, 1);
            ScreenWidget.syncAppWidgets(context);
            if (TiltDetectService.mode == 1
                    && (wasScreenLock == 1 || Intent.ACTION_USER_PRESENT.equals(action))) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(16L);
            }

            // With automatic mode on, existing alarms are cancelled before the start alarm
            // (default 22:00) and the stop alarm (default 06:00) are set from the stored hours and
            // minutes.
            if (sharedPreferences.getBoolean("key_auto", false)) {
                AlarmHelper alarmHelper = new AlarmHelper(context);

                Logger.init(context);
                Logger.i(TAG, "onReceive " + action + " cancelAll");
                Logger.stop();

                alarmHelper.cancelAll();
                alarmHelper.setStartAlarm(sharedPreferences.getInt("key_start_hour", 22),
                        sharedPreferences.getInt("key_start_min", 0));
                alarmHelper.setStopAlarm(sharedPreferences.getInt("key_stop_hour", 6),
                        sharedPreferences.getInt("key_stop_min", 0));
                TiltDetectService.checkDimmer();
            }
        } else {
            try {
                // If the helper throws, wasScreenLock keeps its previous value. DOCK_EVENT has no
                // branch below, so it only refreshes this flag.
                wasScreenLock = (LockScreenHelper.isScreenUnlocked(context) ? 0 : 1);
            } catch (Exception e) {
                Log.i(TAG, "Check interaction warning: " + e.getMessage());
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                wasScreenOn = 1;
                timestamp = System.currentTimeMillis();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                wasScreenOn = 0;
                timestamp = System.currentTimeMillis();
                // A triggered check turns detection off, persists that with commit and pauses the
                // service.
                if (errorDetect.check()) {
                    final SharedPreferences.Editor editor = App.getSharedPreferences().edit();
                    TiltDetectService.detect_on = 0;
                    editor.putInt("detect_on", 0).commit();
                    TiltDetectService.mPaused = true;
                } else {
                    TiltDetectService.pendingWakeUp(10000);
                }
            } else if (ACTION_KICK.equals(action)) {      //heartbeat
                Logger.i(TAG, intent.getAction());
                // Passing -1 makes startDetector leave detect_on unchanged and only make sure the
                // detector is loaded.
                TiltDetectService.reloadPending = true;
                startDetector(context, -1);
            } else if (ACTION_DEVICE_ADMIN_ENABLED.equals(action)) {
                onEnabled(context.getApplicationContext(), intent);
            }
        }
    }

    /**
     * Prefers App.context2 over the given context when it is set. detect_on is written to the
     * field and to preferences only in mode 1 and only when it is 0 or more; checkLoadDetecter
     * runs in every case.
     */
    private void startDetector(Context context, int detect_on) {
        if (App.context2 != null) {
            context = App.context2;
        }
        SharedPreferences sharedPreferences = App.getSharedPreferences();
        if (sharedPreferences.getInt("mode", 1)
                == 1 && detect_on >= 0) {
            TiltDetectService.detect_on = detect_on;
            sharedPreferences.edit().putInt("detect_on", detect_on).commit();
        }
        TiltDetectService.checkLoadDetecter(context);
    }

    /**
     * Registers only while no singleton exists. getInstance creates one, so a second call, or any
     * earlier getInstance call, skips registration. Screen on/off broadcasts reach only receivers
     * registered this way.
     */
    public static void registListener(Context context) {
        if (screenListener == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_BOOT_COMPLETED);
            filter.addAction(Intent.ACTION_DOCK_EVENT);
            filter.addAction(ACTION_DEVICE_ADMIN_ENABLED);
            filter.addAction(ACTION_KICK);
            context.registerReceiver(getInstance(context), filter);
        }
    }

    /**
     * Once cached, the PendingIntent is returned as is and the context of later calls is ignored.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ScreenListener.class).setAction(ACTION_KICK);
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    public static void cancelIntent(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent == null) {
            pendingIntent = getPendingIntent(context);
        }
        am.cancel(pendingIntent);
    }

    public static boolean isReady() {
        return screenListener != null;
    }

    @TargetApi(14)
    public static int getState(Context context) {
        // Queries the system when the state is unknown, and otherwise at random: nextInt(11)
        // yields 0 to 10, and 0, 3, 6 and 9 pass, so about 4 calls in 11 re-query while the rest
        // return the cached value.
        if (wasScreenOn < 0 || (new Random().nextInt(11) % 3 == 0)) {
            // From API 20 the screen counts as on if any display is in a state other than
            // STATE_OFF, so a dozing display counts as on; earlier versions ask
            // PowerManager.isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Display[] displays = ((DisplayManager) context
                        .getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
                for (Display display : displays) {
                    if (display.getState() != Display.STATE_OFF) {
                        return 1;
                    }
                }
            } else if (((PowerManager) context
                    .getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                return 1;
            }
            return 0;
        } else {
            return wasScreenOn;
        }
    }

    /**
     * Returns milliseconds since time, or since the last state change when time is 0, and -1
     * unless the screen is on. Example: timestamp 1000, now 6000, time 0 gives 5000.
     */
    public static long howLongOn(long time) {
        if (time == 0) {
            time = timestamp;
        }

        return (wasScreenOn == 1 ? System.currentTimeMillis() - time : -1);
    }

    public static long howLongSleep() {
        return (wasScreenOn == 0 ? System.currentTimeMillis() - timestamp : -1);
    }

    /**
     * Starts from whether the keyguard restricts input, and below API 14 returns that as is. When
     * no secure lock is set, from API 20 the answer becomes whether the device is not interactive.
     * If that call throws, the keyguard answer stays.
     */
    @TargetApi(16)
    public static boolean isUserAbsent(Context context) {
        boolean status = ((KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return status;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (isLockScreenDisabled(context)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "No screen lock on android 3.0 - 4.1: User-presence will not be detected! "
                        + "Please switch to 'Swipe'");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                try {
                    status = !pm.isInteractive();
                } catch (Exception e) {
                }
            }
        }
        return status;
    }

    /**
     * Check if the 'None' setting (Swipe) is chosen
     *
     * @param context - to reach the keyguard and the lock pattern utils
     * @return boolean - if the 'None' setting is selected
     */
    private static boolean isLockScreenDisabled(Context context) {
        // Before API 23, hidden LockPatternUtils is queried by reflection. An exception thrown by
        // the call itself counts as disabled, and any other failure counts as not disabled. From
        // API 23, any device without a secure lock counts as disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Object lockPatternUtils = lockPatternUtilsClass.getConstructor(Context.class).newInstance(context);
                Method method = lockPatternUtilsClass.getMethod("isLockScreenDisabled");
                try {
                    return Boolean.valueOf(String.valueOf(method.invoke(lockPatternUtils)));
                } catch (InvocationTargetException ite) {
                    Log.i(TAG, "Expected exception with screen lock type equals 'None': \n"
                            + ite.getLocalizedMessage());
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error detecting whether screen lock is disabled: \n" + e.getMessage());
                return false;
            }
        } else {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return !km.isDeviceSecure();
        }
    }

}
