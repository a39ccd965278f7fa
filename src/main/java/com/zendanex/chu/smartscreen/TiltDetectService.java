/*
 * Keeps the screen awake while the device is tilted and a selected app is in front, locks it when
 * the device is laid face down, toggles the flashlight on repeated shakes, and shows a full-screen
 * dimming overlay. checkLoadDetecter reads the preferences and starts the service. onCreate posts
 * the notification and calls scheduleTasks, which runs mTask every INTERVAL_MAIN and ScreenTask
 * every INTERVAL_SRCN on Timer threads. The accelerometer and magnetic callbacks in onSensorEvent
 * call fullWakeUp or take the face-down lock path. Nearly all state is static and shared by the
 * timers, the sensor callbacks and the static entry points, so the static context must be set
 * before any screen-lock or notification method runs.
 */
package com.zendanex.chu.smartscreen;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.zendanex.chu.smartscreen.utils.Logger;
import com.zendanex.chu.smartscreen.utils.ProcessInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class is itself the light-sensor listener, registered only while the overlay is shown. The
 * accelerometer and magnetic sensors report to the separate static onSensorEvent instead.
 */
public class TiltDetectService extends JobIntentService implements Const, SensorEventListener {

    /**
     * Repeating task that renews the counted screen lock onScreenLock2 for one INTERVAL_SRCN
     * period at a time, as long as a selected app stays in the foreground.
     */
    static class ScreenTask extends TimerTask {
        String pref = "1";

        public ScreenTask() {
        }

        public ScreenTask(String pref) {
            this.pref = pref;
        }

        @Override
        public void run() {
            // mPaused is derived again on each run, so a change to detect_on takes effect at the
            // next tick without rescheduling.
            mPaused = (detect_on == 0);
            // Stops for good when detection is off, no apps are selected, or the user is marked
            // absent. cancel() ends only this task, so keep_onscr or wake_timer can still take a
            // new ScreenTask later.
            if (mPaused || onScreenApps.isEmpty() || ScreenListener.wasScreenLock == 1) {
                releaseScreenLock(INTERVAL_SRCN);
                cancel();
                return;
            }
            // A non-null result is taken to mean that one of the selected packages is in the
            // foreground.
            String pkg = ProcessInfo.checkForegroundTask(context, onScreenApps);
            if (ScreenListener.wasScreenLock == 0 && pkg != null) {
                // The lock is timed to one period, so it lapses by itself unless the next run
                // renews it. Each hit also resets the miss counter.
                acquireScreenLock(INTERVAL_SRCN);
                mDelayCount = 0;
            } else {
                // Post-increment grace count: misses see 0, 1, 2 and 3, so the fourth miss in a
                // row is the first to release the lock, and every miss after it releases again.
                if (mDelayCount++ > 2) {
                    releaseScreenLock(INTERVAL_SRCN);
                }
            }
        }
    }




    private static final int AUTO = 1;
    private static final String TAG = "TiltDetectService";
    /**
     * Measured in m/s² above the magnitude of gravity. See shakeDetect for a worked sample.
     */
    private static final float SHAKE_THRESHOLD = 11.15F;
    private static final int MANUAL = 0;
    /**
     * A jolt only counts toward a shake if it comes within this many milliseconds of the previous
     * counted jolt.
     */
    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 2000;
    /**
     * mTask forces the sensors to register again once longRun has passed this count.
     */
    private static final long RUNMAX = 20;
    /**
     * Also serves as the foreground notification id, the channel id (as text) and the request code
     * of the service PendingIntent.
     */
    protected static final int JOB_ID = 1010301;

    /**
     * 1 means detection is on. Any other value pauses it. Mirrors the "detect_on" preference,
     * which this class also writes when it turns detection off.
     */
    public static int detect_on;
    /**
     * Minutes. When ScreenListener.howLongSleep() exceeds this value, mTask turns detection off.
     * The default 15 is compared as 900000 ms.
     */
    public static int sleep_hlong = 15;

    protected static TimerTask mTask;
    /**
     * Lock for the tilt path (interval 0). It is not reference counted, so acquiring it again just
     * replaces its timeout.
     */
    private static PowerManager.WakeLock onScreenLock = null;
    /**
     * Lock renewed by ScreenTask (interval > 0). It is reference counted, so it is released before
     * each acquire to keep at most one hold.
     */
    private static PowerManager.WakeLock onScreenLock2 = null;
    private static KeyguardManager.KeyguardLock keyguardLock = null;
    /**
     * Time of the last tilt acquire, used by acquireScreenLock to skip repeated acquires.
     */
    private static long timestamp = 0;
    /**
     * Counts mTask runs toward RUNMAX.
     */
    private static long longRun = 0L;
    protected static boolean mPaused = false;
    /**
     * Set by each mTask run and cleared by handleWork. The chk_run watchdog reads it to see
     * whether the main task has run since the last start.
     */
    protected static boolean runningTask = false;
    /**
     * Set by the preference listener when the app list changes, so that the next mTask run reloads
     * the list on its own thread.
     */
    protected static boolean reloadPending = false;
    public static boolean mRegistered = false;
    /**
     * Whether the accelerometer baseline in mLastX/Y/Z is valid. Clearing it makes the next sample
     * the new baseline.
     */
    public static boolean mInitialized;
    private static boolean mInitialized2;
    /**
     * Previous accelerometer sample. Each accepted sample is compared to it axis by axis.
     */
    private static float mLastX, mLastY, mLastZ;
    /**
     * Previous magnetic-field sample, used the same way by the magnetic branch.
     */
    private static float mLast2X, mLast2Y, mLast2Z;
    /**
     * The sensor types that are registered, in this order.
     */
    private static int[] sensors = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD};
    /**
     * Sensors that registered successfully, keyed by their type number as text. A size below 2
     * switches on the accelerometer-only behaviour.
     */
    private static Hashtable<String, Sensor> mSensors;
    private static SensorManager mSensorManager = null;
    /**
     * Time of the last counted jolt. It also serves as the start of a new shake window.
     */
    private static long mLastShakeTime;
    private static long shakeCount;

    /**
     * Application context shared by all static methods. It must be non-null before
     * acquireScreenLock, fullWakeUp or linkNotification runs.
     */
    protected static Context context;
    /**
     * Becomes true after the first full mTask run. From then on, scheduleTasks no longer runs
     * mTask at once.
     */
    public static boolean taskLoad = false;
    protected static TimerTask screenTask = null;
    /**
     * Seconds, indexed by the "priority" preference. The default index 3 gives 50 s, so
     * INTERVAL_MAIN is 50000 ms. An index outside 0 to 4 throws.
     */
    protected static final int[] priorities = {6, 12, 24, 50, 120};
    /**
     * Phase of the chk_run watchdog. 0 means idle or first tick. Above 0 makes checkLoadDetecter
     * and handleWork hold back.
     */
    protected static int checkStep = 0;
    /**
     * Seconds taken off the screen-off timeout to get INTERVAL_SRCN.
     */
    protected static int FIX = 5;
    /**
     * Main task period in ms. getPriority replaces the start value before any timer is scheduled.
     */
    protected static int INTERVAL_MAIN = 36000;
    /**
     * ScreenTask period and tilt-lock length in ms: 1000 * (15 - 5) = 10000 by default.
     * checkLoadDetecter may replace it with a value based on the system timeout.
     */
    protected static int INTERVAL_SRCN = 1000 * (15 - FIX);
    /**
     * Selected packages mapped to their ProcessInfo. loadOnScreenApps replaces the contents rather
     * than the map, so every reader keeps the same instance.
     */
    protected static HashMap<String, ProcessInfo> onScreenApps = new HashMap<>();

    /**
     * Per-axis accelerometer changes below this value count as zero. registerSensors raises it to
     * 0.18 when fewer than two sensors register.
     */
    protected static float NOISE = 0.12f;
    /**
     * 36. A change at or above this value on all three axes at once is treated as a bad sample,
     * for both sensors.
     */
    protected static float THRESHOLD = 6 * 6;

    /**
     * 1 turns on shake-to-toggle flashlight. Read from "flash_ctrl".
     */
    public static int flashCtrl;
    public static int mode = AUTO;
    protected static int mDelayCount = 0;
    /**
     * Instance preferences, set in onCreate. Static code such as isScheduledOn reaches them
     * through service.
     */
    SharedPreferences prefs;

    /**
     * Runs mTask. Replaced on every scheduleTasks call.
     */
    private Timer main_timer;
    /**
     * Runs ScreenTask. mTask also reschedules a stale ScreenTask onto this timer.
     */
    private Timer keep_onscr;
    /**
     * Timer on which fullWakeUp restarts ScreenTask. It is separate from keep_onscr.
     */
    private static Timer wake_timer;

    /**
     * Dimming views. A non-null mView is what isOverlay treats as the overlay being shown.
     */
    static OverlayView mView, mView_bg;


    static {
        // On Samsung builds the noise floor is lower and FIX is 6, so INTERVAL_SRCN becomes 1000 *
        // (15 - 6) = 9000 ms. THRESHOLD stays at 36.
        if (Build.BRAND.toLowerCase().contains("samsung")) {
            NOISE = 0.08f;
            THRESHOLD = 6 * 6;
            FIX = 6;
            INTERVAL_SRCN = 1000 * (15 - FIX);
        }
    }

    /**
     * True only while a service instance exists and the overlay views have been added.
     */
    protected static boolean isOverlay() {
        return service != null && mView != null;
    }

    /**
     * Set in onCreate. Static helpers reach the instance's prefs and makeOverlay through it.
     */
    private static TiltDetectService service = null;

    /**
     * Entry point used to (re)start detection. In MANUAL mode with detection off it cancels
     * ScreenListener's intent and stops. While the watchdog is active it does nothing. Once mTask
     * has run it only checks whether the task has stalled. Otherwise it registers the sensors and
     * starts the service.
     */
    public static void checkLoadDetecter(Context _context) {
        final SharedPreferences pref = App.getSharedPreferences();
        mode = pref.getInt("mode", AUTO);
        detect_on = pref.getInt("detect_on", 0);
        INTERVAL_MAIN = getPriority(pref);
        mPaused = (detect_on == 0);
        if (mode == MANUAL && mPaused) {
            ScreenListener.cancelIntent(_context);
            Logger.i(TAG, "checkLoadDetecter return withow service");
            return;
        }
        // The chk_run watchdog is in charge of restarting tasks while checkStep is above 0.
        if (checkStep > 0) {
            return;
        }
        if (runningTask) {
            if (detect_on == 1 && mTask != null) {
                // scheduledExecutionTime is the time the last run was due. With INTERVAL_MAIN
                // 50000, a task whose last due time is more than 60000 ms ago is run once here, on
                // the caller's thread.
                double per_last = mTask.scheduledExecutionTime();
                double interval = INTERVAL_MAIN * 1.2;
                if (per_last < (new Date().getTime() - interval)) {
                    mTask.run();
                }
            }
            return;
        }
        // Before the service starts, ScreenTask runs once at once and the sensors are forced to
        // register again by clearing mRegistered.
        if (!mPaused) {
            mRegistered = false;
            new ScreenTask("0").run();
            registerSensors(_context);
        }
        try {
            // The system timeout is in ms. Above 10 s, INTERVAL_SRCN becomes the timeout minus FIX
            // seconds: 30000 gives 25000 (24000 on Samsung). A shorter or missing setting keeps
            // the current value.
            int max_Sec = Settings.System.getInt(
                    _context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            if (max_Sec > 10000)
                INTERVAL_SRCN = max_Sec - (FIX * 1000);
        } catch (Settings.SettingNotFoundException e) {
        }
        try {
            Log.i(TAG, "checkLoadDetecter startForegroundService..");
            // From O on, the service must call startForeground soon after this. onCreate does so
            // with the notification from linkNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                _context.startForegroundService(new Intent(_context,
                        TiltDetectService.class));
            } else
                _context.startService(new Intent(_context,
                        TiltDetectService.class));

        } catch (Exception e) {
            // If starting the service throws, the work goes to JobIntentService instead. The empty
            // Intent has no action, so handleWork skips the overlay step.
            enqueueWork(_context, new Intent());
            Logger.d(TAG, "checkLoadDetecter error: " + e.getMessage() + "\n Enqueue work..");

        }
    }

    /**
     * Takes either a SharedPreferences or a Context. Any other argument fails the Context cast. A
     * Context reads the named preference file, while a SharedPreferences is used as given.
     */
    static int getPriority(Object o) {
        SharedPreferences pref = o instanceof SharedPreferences ? (SharedPreferences) o
                : ((Context) o).getSharedPreferences("com.zendanex.chu.smartscreen", 0);
        return priorities[pref.getInt("priority", 3)] * 1000;
    }

    /**
     * 納入 "planed" 應用程式
     */
    static void loadOnScreenApps(Context _context) {

        // init anyway to clear earlier background tasks
        HashMap<String, ProcessInfo> mPlanedApps = new HashMap<>();

        // Builds the new map aside and swaps it in at the end, so onScreenApps is never left half
        // loaded.
        final SharedPreferences pref = _context.getSharedPreferences(
                "com.zendanex.chu.smartscreen", 0);
        String list = pref.getString("sel_packages", "");

        if (!TextUtils.isEmpty(list)) {
            PackageManager pm = _context.getPackageManager();
            // "sel_packages" holds comma-separated package names. A name listed twice collapses
            // into one key. An empty list leaves the map empty, which stops ScreenTask at its next
            // run.
            for (String packName : list.split(",")) {
                PackageInfo packInfo = null;
                // A package that is not installed makes getPackageInfo throw, and that entry is
                // skipped.
                try {
                    packInfo = pm.getPackageInfo(packName, 0);
                    if (packInfo == null)
                        continue;
                } catch (Exception e) {
                    continue;
                }
                // Stores the package name and the label loaded from PackageManager.
                mPlanedApps.put(packName,
                        new ProcessInfo(packInfo.packageName,
                                packInfo.applicationInfo.loadLabel(pm)
                                        .toString()));
            }
        }
        synchronized (onScreenApps) {
            onScreenApps.clear();
            onScreenApps.putAll(mPlanedApps);
            mPlanedApps.clear();
        }
    }

    /**
     * 釋放螢幕常亮鎖
     */
    public static void releaseScreenLock(long interval) {
        // Any positive interval selects ScreenTask's lock. The value itself is not used. Zero or
        // less selects the tilt lock.
        if (interval > 0) {
            if (onScreenLock2 != null) {
                synchronized (onScreenLock2) {
                    if (onScreenLock2.isHeld()) {
                        // With counting off, one release drops the lock however many acquires are
                        // still outstanding.
                        onScreenLock2.setReferenceCounted(false);
                        onScreenLock2.release();
                    }
                }
            }
            return;
        }
        // Failures from release are swallowed, so callers may call this whether the lock is held
        // or not.
        if (onScreenLock != null) {
            try {
                if (onScreenLock.isHeld())
                    onScreenLock.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * interval 伸展 + 鎖定長亮
     */
    public static void acquireScreenLock(long interval) {
        // Interval 0 is the tilt path. It is skipped when ScreenListener.howLongOn(timestamp)
        // reports a time between 0 and INTERVAL_SRCN - 2000: with 10000 that is under 8000 ms
        // since the last acquire.
        if (interval == 0) {
            long duration = ScreenListener.howLongOn(timestamp);
            if (duration > 0 && duration < (INTERVAL_SRCN - 2000)) {
                return;
            }
            timestamp = System.currentTimeMillis();
        }
        PowerManager pm = null;
        if (interval == 0) {
            if (onScreenLock == null) {
                pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                // Created once. ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
                // ON_AFTER_RELEASE keeps it on briefly after release.
                onScreenLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE
                                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK,
                        TAG + ":");
                onScreenLock.setReferenceCounted(false);
            }

            // Releasing first and then acquiring with a timeout restarts the full INTERVAL_SRCN
            // window on each tilt.
            long styInterval = INTERVAL_SRCN;
            try {
                if (onScreenLock.isHeld())
                    onScreenLock.release();
                onScreenLock.acquire(styInterval);
            } catch (Exception e) {

            }
            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // thread that has one, such as the main thread where the sensor callbacks arrive.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (onScreenLock.isHeld())
                            onScreenLock.release();
                    } catch (Exception e) {
                    }
                }
            }, styInterval);
        } else {
            // Positive interval: ScreenTask's lock, created once with reference counting on.
            if (onScreenLock2 == null) {
                pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                onScreenLock2 = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE
                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK, TAG + "2:");
                onScreenLock2.setReferenceCounted(true);
            }

            // Release before acquire keeps the count at one hold. The hold then lapses after
            // interval ms unless ScreenTask renews it.
            if (onScreenLock2 != null) {
                synchronized (onScreenLock2) {
                    if (onScreenLock2.isHeld())
                        onScreenLock2.release();

                    onScreenLock2.acquire(interval);
                }
            }
        }
    }

    /**
     * 登記加速度及磁場感測器監聽
     */
    protected static void registerSensors(Context _context) {
        // A no-op once registered. Callers that want a fresh registration clear mRegistered first.
        if (mRegistered)
            return;
        mSensorManager = (SensorManager) _context
                .getSystemService(SENSOR_SERVICE);
        if (mSensors == null)
            mSensors = new Hashtable<>();
        // Each available sensor type is tried. A type the device lacks is skipped.
        for (int sensor : sensors) {
            Sensor s = mSensorManager.getDefaultSensor(sensor);
            if (s != null) {
                try {
                    if (mSensorManager
                            .registerListener(
                                    onSensorEvent,
                                    s,
                                    SensorManager.SENSOR_DELAY_NORMAL)) {
                        mSensors.put("" + sensor, s);
                    } else {
                        // On a refused registration it unregisters and tries once more. A sensor
                        // that succeeds only on this retry is not recorded in mSensors.
                        mSensorManager.unregisterListener(onSensorEvent, s);
                        mSensorManager
                                .registerListener(
                                        onSensorEvent,
                                        s,
                                        SensorManager.SENSOR_DELAY_NORMAL);
                    }
                } catch (Exception e) {
                }
            }
        }
        // With fewer than two sensors recorded, the noise floor rises and onSensorEvent uses its
        // accelerometer-only rule.
        if (mSensors.size() < 2) {
            NOISE = 0.18f;
        }
        // Forces a fresh accelerometer baseline, so the first sample after registering cannot
        // count as a tilt.
        mInitialized = false;
        mRegistered = true;
    }

    /**
     * 去除加速度及磁場感測器監聽
     */
    protected static void unregisterSensors(Context _context) {
        // Only sensors recorded in mSensors are unregistered. The magnetic baseline flag
        // mInitialized2 is left as it is.
        if (!mRegistered) return;
        if (mSensors != null) {
            for (int sensor : sensors) {
                Sensor s = mSensors.get("" + sensor);
                if (s != null) {
                    mSensorManager.unregisterListener(onSensorEvent, s);
                    mSensors.remove("" + sensor);
                }
            }
        }
        mInitialized = false;
        mRegistered = false;
    }

    /**
     * Arms an exact RTC_WAKEUP alarm for ScreenListener's PendingIntent, timerLoad ms from now. 0
     * means INTERVAL_MAIN. mTask calls this on every run, so the alarm keeps being pushed back
     * while the timer keeps running.
     */
    protected static void pendingWakeUp(int timerLoad) {
        if (timerLoad == 0) {
            timerLoad = INTERVAL_MAIN;
        }
        if (context == null) {
            context = App.initContext(null);
        }
        PendingIntent task = ScreenListener.getPendingIntent(context);
        AlarmManager am = (AlarmManager) context
                .getSystemService(ALARM_SERVICE);
        // Cancelling first leaves exactly one pending alarm for this PendingIntent.
        am.cancel(task);// kill sub
        //禁啟閒置,自動開動SCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on, setExactAndAllowWhileIdle also fires in Doze. KitKat to L uses setExact.
            // Older versions use set, which is exact there.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + timerLoad, task);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + timerLoad, task);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + timerLoad, task);
        }
    }

    /**
     * 強制喚醒，持續開螢幕
     */
    protected static void fullWakeUp() {
        /** 檢查螢幕
         */
        ScreenListener.getState(context);

        // Applies the tilt lock, which acquireScreenLock skips if one was taken recently.
        acquireScreenLock(0);
        if (screenTask != null) {
            // ScreenTask is restarted on a fresh wake_timer, running at once, when its last due
            // time is older than 20% of INTERVAL_SRCN. With 10000 that is 2000 ms, so a task that
            // last ran 5000 ms ago is restarted.
            double per_last = screenTask.scheduledExecutionTime();
            double interval = INTERVAL_SRCN * .2;
            if (per_last < (new Date().getTime() - interval)) {
                screenTask.cancel();
                if (wake_timer != null) wake_timer.cancel();
                (wake_timer = new Timer()).scheduleAtFixedRate(
                        screenTask = new ScreenTask(),
                        0,
                        INTERVAL_SRCN);
            }
        }
        // The keyguard lock is created once. The face-down path re-enables the keyguard through
        // the same object.
        if (keyguardLock == null) {
            KeyguardManager keyguard = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguard
                    .newKeyguardLock(TAG);
        }
        try {
            keyguardLock.disableKeyguard();
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the static copies in step with preference edits made by other code. main_timer keeps
     * the period it was scheduled with, so a new "priority" only affects stall checks and the next
     * scheduleTasks.
     */
    static SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // Turning detection on or off also refreshes the home-screen widgets.
            if (key.equals("detect_on")) {
                detect_on = pref.getInt(key, 0);
                ScreenWidget.syncAppWidgets(context);
                mPaused = (detect_on == 0);
            }

            if (key.equals("priority")) {
                INTERVAL_MAIN = priorities[pref.getInt(key, 3)] * 1000;
            } else if (key.equals("sel_packages")) {
                // Only a flag is set here. The reload itself happens on the next mTask run.
                reloadPending = true;
            } else if (key.equals("sleep_hlong")) {
                sleep_hlong = pref.getInt("sleep_hlong", 15);
                ScreenWidget.syncAppWidgets(context);
            }
        }
    };

    /**
     * Order matters: service and context must be set before linkNotification, and prefs must be
     * loaded before scheduleTasks, because mTask reads prefs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        service = this;

        context = App.initContext(getApplicationContext());

        Notification statusBarNotification = TiltDetectService.linkNotification();

        // Before O the notification is posted by linkNotification, but the service is not made
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(JOB_ID, statusBarNotification);

        if (mSensorManager == null)
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        prefs = context.getSharedPreferences("com.zendanex.chu.smartscreen", Context.MODE_PRIVATE);
        // The listener is kept in a static field, so it stays reachable while registered.
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChange);

        mode = prefs.getInt("mode", AUTO);
        sleep_hlong = prefs.getInt("sleep_hlong", 15);
        // Unlike checkLoadDetecter, detection defaults to on here when the key is missing.
        detect_on = prefs.getInt("detect_on", 1);
        flashCtrl = prefs.getInt("flash_ctrl", 0);

        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // A configuration change, such as switching night mode, triggers a redraw of the
        // notification.
        registerReceiver(configChangeListener, itFilter);

        scheduleTasks();
    }

    /**
     * Cancels and reposts the notification so its background colour is resolved again. If the
     * static context is still null, it falls back to the receiver's context. Errors are ignored.
     */
    public static BroadcastReceiver configChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                try {
                    if (TiltDetectService.context == null)
                        TiltDetectService.context = context;
                    //重新绘制
                    unlinkNotification();
                    // Update AppWidget Notification
                    linkNotification();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Builds mTask and restarts both timers. The watchdog calls it again when mTask seems stalled,
     * so each call replaces the timers from the previous one.
     */
    void scheduleTasks() {
        if (context == null) {
            context = App.initContext(getApplicationContext());
        }
        // Read before the timers are created, so main_timer uses the current priority.
        INTERVAL_MAIN = getPriority(context);

        loadOnScreenApps(context);
        // Main periodic task: refreshes the alarm and listener registration, applies pause and
        // idle rules, reloads the app list on request, and revives a stalled ScreenTask.
        mTask = new TimerTask() {
            @Override
            public void run() {

                // ScreenListener's registration is repeated on every run.
                ScreenListener.registListener(context);

                // Pushes the backup alarm one period ahead.
                pendingWakeUp(0);

                // Tells the chk_run watchdog that the main task is alive.
                runningTask = true;
                mPaused = (detect_on == 0);
                // In AUTO mode a paused task keeps running so it can resume when detect_on turns
                // back on. Other modes cancel it until scheduleTasks runs again.
                if (mPaused) {
                    if (mode != AUTO) {
                        this.cancel();
                    }
                    return;
                }

                // longRun reaches 21 on the 21st run, so the 22nd run resets it and forces
                // re-registration. At 50000 ms per run that is about every 18 minutes.
                if (longRun > RUNMAX) {
                    longRun = 0;
                    mRegistered = false;
                    // Also clears the "track_err" set.
                    WidgetConfigure.putStringSet(prefs,
                            "track_err", new HashSet<String>()).apply();
                    if (!mPaused)
                        registerSensors(context);
                } else {
                    longRun++;
                }
                // Handles a "sel_packages" change: reloads the map, refreshes widgets and
                // re-registers the sensors.
                if (reloadPending) {
                    mRegistered = false;
                    loadOnScreenApps(context);
                    ScreenWidget.syncAppWidgets(context);
                    if (!mPaused)
                        registerSensors(context);
                    reloadPending = false;
                }

                // Idle cut-off: with sleep_hlong 15, more than 900000 ms reported by howLongSleep
                // turns detection off. mPaused is not changed here, so the pause takes effect at
                // the next run or when the change listener runs.
                if (ScreenListener.howLongSleep() > (sleep_hlong * 60 * 1000)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    detect_on = 0;
                    editor.putInt("detect_on", detect_on).commit();
                }

                // Brings sensor registration in line with mPaused on every run.
                if (mPaused) {
                    unregisterSensors(context);
                } else
                    registerSensors(context);

                // ScreenTask reads this flag to decide whether to stop.
                ScreenListener.wasScreenLock = ScreenListener.isUserAbsent(context) ? 1 : 0;
                // Revives ScreenTask on keep_onscr when apps are selected, the user is present,
                // and the last due time is more than 120% of INTERVAL_SRCN ago (12000 ms for
                // 10000).
                if (!onScreenApps.isEmpty() && ScreenListener.wasScreenLock == 0 && screenTask != null) {
                    double per_last = screenTask.scheduledExecutionTime();
                    double interval = INTERVAL_SRCN * 1.2;
                    if (per_last < (new Date().getTime() - interval)) {
                        screenTask.cancel();
                        // purge drops cancelled tasks from the timer queue before the new task is
                        // added.
                        keep_onscr.purge();
                        keep_onscr.scheduleAtFixedRate(
                                screenTask = new ScreenTask(), 0,
                                INTERVAL_SRCN);
                    }
                }
                taskLoad = true;
            }
        };
        // A repeated call, from the check timer, first stops the timers that it replaces.
        if (keep_onscr != null) keep_onscr.cancel();
        // A cancelled Timer cannot take new tasks, so new timers are created below.
        if (main_timer != null) main_timer.cancel();
        // keep_onscr must exist before the immediate mTask.run below, because mTask may schedule
        // onto it.
        keep_onscr = new Timer();
        main_timer = new Timer();
        // The first timed run comes after half a period, for example 25000 ms into a 50000 ms
        // period.
        main_timer.scheduleAtFixedRate(mTask, INTERVAL_MAIN/2, INTERVAL_MAIN);
        // Only the very first scheduling runs mTask at once. After that, taskLoad stays true.
        if (!taskLoad) {
            mTask.run();
        }
        // ScreenTask starts at once and repeats every INTERVAL_SRCN.
        keep_onscr.scheduleAtFixedRate(screenTask = new ScreenTask(), 0, INTERVAL_SRCN);
    }

    /**
     * Watchdog timer. Each qualifying handleWork call stores a new one here.
     */
    private Timer chk_run;

    /**
     * Shared by onStartCommand and onHandleWork. Returns the start flag the service should use.
     * onHandleWork ignores it.
     */
    private int handleWork(final Intent intent, final int handleId) {
        String overlay = null;
        if (intent != null) {
            overlay = intent.getAction();
        }

        // Only actions starting with "Filt_" reach the overlay. Logger is opened and closed around
        // the one log line.
        if (overlay != null && overlay.startsWith("Filt_")) {
            Logger.init(this);
            Logger.i(TAG, "handleWork " + overlay + " from:" + (intent != null ? intent.getStringExtra("agent") : "") + " isOverlay:" + isOverlay());
            Logger.stop();
            // Below M, the overlay change is posted to the main looper instead of running on the
            // calling thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        makeOverlay(intent);
                    }
                });
            } else {
                makeOverlay(intent);
            }
        }

        // Cleared so the watchdog can tell whether mTask runs after this start.
        runningTask = false;
        mPaused = (detect_on == 0);
        // While paused or while the watchdog is active, no new watchdog starts. MANUAL mode asks
        // not to be restarted.
        if (mPaused || checkStep > 0) {
            if (mode == MANUAL) return START_NOT_STICKY;
        } else {
            // Watchdog running every INTERVAL_MAIN from now. The first tick moves checkStep to 1.
            // Each later tick calls scheduleTasks again until mTask has set runningTask, then
            // cancels itself and resets checkStep.
            checkStep = 0;
            chk_run = new Timer();
            chk_run.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (checkStep > 0) {
                        Log.i(TAG, "Check " + handleId
                                + " runningTask step "
                                + checkStep + " " + runningTask
                                + ", load if not..");

                        if (!runningTask) {
                            try {
                                scheduleTasks();
                            } catch (Exception e) {
                            }
                        } else {
                            chk_run.cancel();
                            checkStep = 0;
                        }
                    } else {
                        Log.i(TAG, "Check " + handleId
                                + " runningTask step "
                                + checkStep + " " + runningTask);
                        checkStep++;
                    }
                }
            }, 0, INTERVAL_MAIN);
            // Sticky, so the system restarts the service after killing it.
            return START_STICKY;
        }
        // Reached only when paused or while the watchdog is active.
        if (mode == MANUAL) return START_NOT_STICKY;
        return START_STICKY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return handleWork(intent, startId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleWork(intent, JOB_ID);
    }

    /**
     * Schedules the work under JOB_ID. JobIntentService then calls onHandleWork on a background
     * thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, TiltDetectService.class, JOB_ID, work);
    }

    /**
     * Builds and posts the ongoing notification with custom views under JOB_ID, and returns it for
     * startForeground. The lights icon shows whether the overlay is shown.
     */
    public static Notification linkNotification() {
        NotificationCompat.Builder mBuilder = null;
        NotificationManager mNotificationManager =
                (NotificationManager) context
                        .getSystemService(NOTIFICATION_SERVICE);

        // Stays 0 (transparent) when no colour is resolved. The background colour is only set on P
        // and later.
        int bgcolor = 0;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.link_notify);

        Intent offNotify = new Intent(context, ScreenWidget.class);
        // offNotify is reused for two actions. Each getBroadcast call takes the action set at that
        // moment, and the distinct request codes 1, 2 and 3 keep the PendingIntents apart.
        PendingIntent offPIntent = PendingIntent.getBroadcast(context,
                1, offNotify.setAction(App.OFFNOTIFY_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Configures dark theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Night mode uses a fixed dark grey. Otherwise the theme's colorBackground is used if
            // it resolves.
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            int nightMode = uiModeManager.getNightMode();
            if (nightMode == UiModeManager.MODE_NIGHT_YES) {
                bgcolor = Color.rgb(0x25, 0x25, 0x25);
            } else {
                TypedValue typedValue = new TypedValue();
                if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true)) {
                    bgcolor = typedValue.data;
                }
            }
            views.setInt(R.id.notify, "setBackgroundColor", bgcolor);
        }
        // Chosen from isOverlay at build time, which is why overlay changes repost the
        // notification.
        views.setImageViewResource(R.id.lights,
                isOverlay() ? R.drawable.ic_flight_on
                        : R.drawable.ic_flight_off);

        PendingIntent configurePIntent, offLights;
        Intent configStickIntent = new Intent(context, ScreenWidget.class);
        // The configure broadcast carries widget id 99.
        configStickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99);
        configurePIntent = PendingIntent.getBroadcast(
                context,
                2, configStickIntent.setAction(
                        App.CONFIGURE_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        offLights = PendingIntent.getBroadcast(context, 3, offNotify
                .setAction(App.LIGHT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.logo, configurePIntent);
        views.setOnClickPendingIntent(R.id.title, configurePIntent);
        views.setOnClickPendingIntent(R.id.lights, offLights);
        views.setOnClickPendingIntent(R.id.settings, offPIntent);
        // Before O, no channel exists and the custom view is set with setContent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(context)
                    .setContent(views);
        } else {
            // The channel id is JOB_ID as text.
            String CHANNEL_ID = String.valueOf(JOB_ID);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name),//名稱
                    //通道不發出聲音
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and is silent, with no sound and no
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//通道鎖定顯示
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            try {
                mNotificationManager.createNotificationChannel(channel);
            } catch (Exception e) {

            }
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).setCustomContentView(views);
        }
        // Ongoing at minimum priority, with a transparent small icon, so the entry stays in place
        // but is barely visible.
        Notification notification = mBuilder
                .setOngoing(true)
                .setSmallIcon(android.R.color.transparent)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory("service")
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setVibrate(null).build();
        mNotificationManager.notify(JOB_ID, notification);
        return notification;
    }

    /**
     * Removes the posted notification and cancels the service PendingIntent with request code
     * JOB_ID. Callers that only want a redraw call linkNotification right after.
     */
    public static void unlinkNotification() {

        Intent pIntent = new Intent(context,
                TiltDetectService.class);
        PendingIntent nPIntent = PendingIntent.getService(
                context,
                JOB_ID, pIntent,
                0);
        NotificationManager nManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(JOB_ID);
        nPIntent.cancel();
    }

    /**
     * Last pitch stored while captureY is 1. The start value -1 never counts as flat in the
     * face-down test.
     */
    private static float currentY = -1f;
    /**
     * Set to 1 by the magnetic branch while roll is in the face-down band. While set, the
     * accelerometer branch computes pitch on every sample and stores it in currentY.
     */
    private static float captureY;

    /**
     * Latest raw samples per sensor. Each branch overwrites its own buffer, so getRotationMatrix
     * always pairs the newest reading of each sensor.
     */
    private static float[] mGData = new float[3];
    private static float[] mMData = new float[3];
    /**
     * 4x4 rotation matrices, one for each branch, filled by getRotationMatrix.
     */
    private static float[] mR = new float[16];
    private static float[] mR2 = new float[16];
    /**
     * Noise floor for magnetic changes, as NOISE is for the accelerometer.
     */
    private static float NOISE_MAG = 0.24f;
    /**
     * With faceDownLimit 2, two qualifying face-down readings trigger the lock path. magErrorLimit
     * plays the same role for magnetic bad samples as accErrorLimit does for the accelerometer.
     */
    private static int faceDownSteps = 0, faceDownLimit = 2, magErrorCount = 0, magErrorLimit = 2;

    private static int chkUSDStep = 0, chkUSDLimit = 16, accErrorCount = 0, accErrorLimit = 2;

    /**
     * Counts jolts in a sliding window. A jolt must come within 2000 ms of the previous counted
     * jolt, and the third counted jolt toggles the flashlight.
     */
    private static void shakeDetect(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long ct = System.currentTimeMillis();
        // A sample arriving more than 2000 ms after the last counted jolt only restarts the
        // window. Its own size is not tested.
        if ((ct - mLastShakeTime) <= MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
            // Size of the acceleration minus gravity. Example: (15, 15, 9.81) gives sqrt(225 + 225
            // + 96.2) ≈ 23.37, minus 9.81 ≈ 13.56, which is above 11.15 and counts.
            double acc = Math.sqrt(Math.pow(x, 2) +
                    Math.pow(y, 2) +
                    Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;
            if (acc > SHAKE_THRESHOLD) {
                mLastShakeTime = ct;
                shakeCount++;

                // Counts of 1, 2 and then 3 means the third jolt passes "> 2".
                if (shakeCount > 2) {
                    if (!flashON) {
                        App.flashLight(true);
                        flashON = true;
                    } else {
                        App.flashLight(false);
                        flashON = false;
                    }
                    shakeCount = 0;
                }

            }
        } else {
            // A gap resets the count and starts a new window at this sample.
            shakeCount = 0;
            mLastShakeTime = ct;
        }

    }

    /**
     * The last state requested from App.flashLight, so each toggle flips it.
     */
    private static boolean flashON = false;

    /**
     * Static listener for the accelerometer and the magnetic sensor. Tilt on the accelerometer
     * wakes the screen. Face-down on the magnetic sensor, confirmed by a flat pitch, locks it.
     */
    static SensorEventListener onSensorEvent = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only an exact 1 runs detection.
            if (detect_on != 1) return;

            int type = 0;
            float[] data = mGData;

            // Other sensor types are ignored, so the shared buffers only ever hold these two kinds
            // of data.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    type = Sensor.TYPE_ACCELEROMETER;
                    data = mGData;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    type = Sensor.TYPE_MAGNETIC_FIELD;
                    data = mMData;
                    break;
                default:
                    return;
            }
            for (int i = 0; i < 3; i++) {
                data[i] = event.values[i];
            }
            float x = data[0];
            float y = data[1];
            float z = data[2];
            if (type == Sensor.TYPE_ACCELEROMETER) {
                // The first sample after (re)initialising only becomes the baseline and the error
                // count starts again.
                if (!mInitialized) {
                    // sensor is used for the first time, initialize the last read values
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                    mInitialized = true;
                    accErrorCount = 0;
                } else {
                    // Changes are measured per sample, because the baseline moves to each accepted
                    // sample.
                    float dx = Math.abs(mLastX - x);
                    float dy = Math.abs(mLastY - y);
                    float dz = Math.abs(mLastZ - z);

                    // A jump of at least THRESHOLD (36) on all three axes at once is dropped as a
                    // bad sample, and the baseline is not updated. accErrorCount is reset only on
                    // re-initialisation, so the fourth dropped sample since then forces a new
                    // baseline.
                    if (dx >= THRESHOLD && dy >= THRESHOLD && dz >= THRESHOLD) {
                        Log.i(TAG, "ACC data error(" + THRESHOLD + "): " + data[0] + ":" + mLastX
                                + " " + data[1] + ":" + mLastY
                                + " " + data[2] + ":" + mLastZ);
                        if (accErrorCount++ > accErrorLimit) {
                            // Re-Sampling Accelerometer in the next sample times.
                            mInitialized = false;
                        }
                        return;
                    }
                    //最低門檻
                    if (dx < NOISE) dx = 0;
                    if (dy < NOISE) dy = 0;
                    if (dz < NOISE) dz = 0;

                    // The baseline moves only after the bad-sample check. A change below the noise
                    // floor still updates it, but counts as zero in the comparisons below.
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                    // The shake check sees only samples that passed the bad-sample filter.
                    if (flashCtrl == 1) shakeDetect(event);

                    // With only one sensor registered, no orientation can be computed, so any
                    // sample whose Y change is the largest wakes the screen.
                    if (mSensors.size() < 2 && dy > dx && dy > dz) {
                        fullWakeUp();
                    } else if (dy > dx && dy > dz || captureY == 1) {
                        float[] orientation = new float[3];
                        SensorManager.getRotationMatrix(mR, null, mGData, mMData);
                        SensorManager.getOrientation(mR, orientation);
                        // Radians are turned into whole degrees and moved into 0 to 359. For
                        // example -0.5 rad gives -28.6, then -28, then 332. Since pitch is within
                        // ±90°, values fall in 0 to 90 or 270 to 359.
                        float pitch = (int) (orientation[1] * 180 / Math.PI) % 360;
                        if (pitch < 0) pitch += 360;

                        // Stores the pitch so the magnetic branch can check whether the device
                        // lies flat.
                        if (captureY == 1) currentY = pitch;
                        // Pitch 12 to 44 and 270 to 348 wake the screen. Near-flat values, 0 to 11
                        // and 349 to 359, do not. For example, 0.3 rad gives 17 and wakes.
                        if (pitch >= 12 && pitch < 45) {
                            fullWakeUp();
                        } else if (pitch >= 270 && pitch <= 348) {
                            fullWakeUp();
                        }
                    }

                }
            } else {
                // The first magnetic sample only becomes the baseline.
                if (!mInitialized2) {
                    // sensor is used for the first time, initialize the last read values
                    mLast2X = x;
                    mLast2Y = y;
                    mLast2Z = z;
                    mInitialized2 = true;
                    magErrorCount = 0;
                } else {
                    float mX = Math.abs(mLast2X - x);
                    float mY = Math.abs(mLast2Y - y);
                    float mZ = Math.abs(mLast2Z - z);

                    // Same bad-sample rule as the accelerometer: the fourth dropped sample since
                    // re-initialising forces a new baseline.
                    if (mX >= THRESHOLD && mY >= THRESHOLD && mZ >= THRESHOLD) {
                        if (magErrorCount++ > magErrorLimit) {
                            // Re-Sampling magnetic field in the next sample times.
                            mInitialized2 = false;
                        }
                        return;
                    }
                    //最低門檻
                    if (mX < NOISE_MAG) mX = 0;
                    // Sub-noise magnetic changes are zeroed before the largest axis is chosen.
                    if (mY < NOISE_MAG) mY = 0;
                    if (mZ < NOISE_MAG) mZ = 0;

                    mLast2X = x;
                    mLast2Y = y;
                    mLast2Z = z;
                    // Roll is only checked when the Z change is the largest.
                    if (mZ > mX && mZ > mY) {
                        float[] orientation = new float[3];
                        SensorManager.getRotationMatrix(mR2, null, mGData, mMData);
                        SensorManager.getOrientation(mR2, orientation);
                        // Roll covers ±180°, so after this step it lies in 0 to 359.
                        float roll = (int) (orientation[2] * 180 / Math.PI) % 360;
                        if (roll < 0) roll += 360;

                        // Roll 170 to 209 is the face-down band. Entering it starts pitch capture.
                        // A step counts only when the last captured pitch is flat (0 to 11 or
                        // above 348).
                        if (roll >= 170 && roll < 210) {
                            captureY = 1;
                            if ((currentY < 12 && currentY >= 0) || currentY > 348) {
                                faceDownSteps++;
                            }
                            // With faceDownLimit at 2, two qualifying readings trigger the lock
                            // path. The step count is reset whether or not the lock happens.
                            if (faceDownSteps >= faceDownLimit) {
                                // Locks directly only when ScreenListener is an active device
                                // admin. Otherwise the lock counts as done only if ScreenListener
                                // already marked the user absent.
                                DevicePolicyManager mDPM = (DevicePolicyManager) context
                                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                                boolean active = mDPM.isAdminActive(new ComponentName(context, ScreenListener.class));
                                if (active) {
                                    mDPM.lockNow();
                                } else {
                                    active = ScreenListener.wasScreenLock == 1;
                                }
                                if (active) {

                                    try {
                                        // Undoes the keyguard disable done by fullWakeUp.
                                        if (keyguardLock != null) {
                                            keyguardLock.reenableKeyguard();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    final SharedPreferences pref = context.getSharedPreferences(
                                            "com.zendanex.chu.smartscreen", 0);
                                    final SharedPreferences.Editor editor = pref.edit();
                                    // Turns detection off. The change listener then sets mPaused
                                    // and refreshes the widgets.
                                    detect_on = 0;
                                    editor.putInt("detect_on", detect_on).apply();

                                    // Two 60 ms pulses, 100 ms apart, confirm the lock.
                                    Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                                    vibrator.vibrate(60);

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                                            vibrator.vibrate(60);
                                        }
                                    }, 100);

                                    // A flashlight turned on by shaking is switched off on lock.
                                    if (flashCtrl == 1) {
                                        if (flashON)
                                            App.flashLight(false);
                                        flashON = false;
                                    }
                                }

                                // The step count is reset whether or not the lock happened.
                                faceDownSteps = 0;
                            }
                        } else if ((roll >= 330 && roll < 360) || (roll >= 0
                                && roll < 30)) {
                            // Roll within 30° of 0 means face up. A partial face-down count of 1
                            // is taken as put-down-and-picked-up, so the screen is woken and the
                            // count cleared.
                            if (faceDownSteps > 0 && faceDownSteps < faceDownLimit) {
                                Log.i(TAG, "MAG : correct \u00dap " + faceDownSteps);
                                faceDownSteps = 0;
                                fullWakeUp();
                            }
                            // Leaving the face-down band ends pitch capture.
                            captureY = 0;
                        } else {
                            captureY = 0;
                        }
                    }


                }
            }
        }
    };

    /**
     * Light-sensor callback, active only between Filt_Start and a pause or stop.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // More than 80 lux pauses the dimmer. The pause also unregisters this listener, so it
        // fires at most once per Filt_Start.
        if (event.values[0] > 80) {
            makeOverlay(new Intent().setAction("Filt_Pause"));
            Toast.makeText(getApplicationContext(), R.string.dimmer_paused, Toast.LENGTH_SHORT).show();
            Logger.i(TAG, getString(R.string.dimmer_paused));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles the three overlay actions: Filt_Start adds or recolours the views, Filt_Stop removes
     * them, and Filt_Pause makes them transparent but keeps them. It relies on prefs, so onCreate
     * must have run.
     */
    protected void makeOverlay(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The views are added only once. A later Filt_Start, for example after a pause, only
        // recolours them.
        if (intent.getAction().equals("Filt_Start")) {
            if (mView == null) {
                mView = new OverlayView(this);
                mView_bg = new OverlayView(this);
                // Window type by version: application overlay from O on, phone window up to Jelly
                // Bean, and toast window between them.
                int overlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ?
                        WindowManager.LayoutParams.TYPE_PHONE :
                        WindowManager.LayoutParams.TYPE_TOAST);

                WindowManager.LayoutParams filter_param = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        overlay,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        PixelFormat.TRANSLUCENT);
                // The background view goes first, so mView is drawn above it. Both windows pass
                // touches through and take no focus.
                window.addView(mView_bg, filter_param);
                window.addView(mView, filter_param);
            }
            // Bright light pauses the dimmer: see onSensorChanged.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
                    SensorManager.SENSOR_DELAY_NORMAL);

            // A dim value of 0 leaves mView with the colour set by its constructor.
            int value = prefs.getInt("key_dim_value", 0);
            String agent = intent.getStringExtra("agent");
            // Records whether an alarm started the overlay. Filt_Stop uses this to decide whether
            // an alarm stop applies.
            if ("alarm".equals(agent)) {
                prefs.edit().putString("agent", "alarm").commit();
            } else {
                prefs.edit().remove("agent").commit();
            }
            // A saved dim value above 0 sets mView's colour through App.getColorInt.
            if (mView != null && value > 0) {
                mView.setBackgroundColor(App.getColorInt(value));
            }
            if (mView_bg != null) {
                mView_bg.setBackgroundColor(
                        getResources().getColor(R.color.overlay_color));
            }
            // Reposted so the lights icon shows the overlay as on.
            unlinkNotification();
            linkNotification();
        } else if (intent.getAction().equals("Filt_Stop")) {
            // An alarm stop is ignored while still inside the scheduled window, or when the
            // overlay was not started by an alarm.
            String agent = intent.getStringExtra("agent");
            if ("alarm".equals(agent)) {
                if (isScheduledOn() || !"alarm".equals(
                        prefs.getString("agent", null))) {
                    Logger.i(TAG, "Skip Filt_Stop alarm..");
                    return;
                }
            }
            // Unregisters this instance from every sensor it listens to, which here is the light
            // sensor.
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }
            prefs.edit().putBoolean("key_dim", false).commit();
            if (mView != null) {
                window.removeView(mView);
            }
            if (mView_bg != null) {
                window.removeView(mView_bg);
            }
            // Clearing the fields makes isOverlay false before the notification is rebuilt.
            mView = null;
            mView_bg = null;
            unlinkNotification();
            linkNotification();
        } else if (intent.getAction().equals("Filt_Pause")) {
            // A pause keeps the windows in place but makes them transparent and stops light
            // sensing.
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }
            if (mView_bg != null) {
                mView_bg.setBackgroundColor(0);
            }
            if (mView != null) {
                mView.setBackgroundColor(0);
            }
        }
        // Closes a Logger opened by handleWork.
        Logger.stop();
    }

    /**
     * Timers and sensors are stopped only when detection is off. While it is on, the timers and
     * the static sensor listener keep running after the service instance is destroyed.
     */
    @Override
    public void onDestroy() {
        // Reads detect_on fresh from the app preferences instead of using the static copy.
        detect_on = App.getSharedPreferences().getInt("detect_on", 0);
        prefs.edit().remove("agent").commit();
        if (detect_on == 0) {
            main_timer.cancel();
            keep_onscr.cancel();
            if (chk_run != null) chk_run.cancel();
            checkStep = 0;
            mTask.cancel();

            mPaused = true;
            runningTask = false;

            // Sensors are unregistered only if an accelerometer baseline had been taken.
            if (mInitialized) {
                unregisterSensors(context);
                mInitialized = false;
                mRegistered = false;
            }
        }
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        // Matches the registration made in onCreate.
        unregisterReceiver(configChangeListener);
        super.onDestroy();
    }


    /**
     * Checks whether now falls inside the dimming window set in prefs, 22:00 to 06:00 by default.
     * Needs a live service. Equal start and stop hours always give false.
     */
    private static boolean isScheduledOn() {
        int startH = service.prefs.getInt("key_start_hour", 22);
        int startM = service.prefs.getInt("key_start_min", 0);

        int stopH = service.prefs.getInt("key_stop_hour", 6);
        int stopM = service.prefs.getInt("key_stop_min", 0);

        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, startH);
        from.set(Calendar.MINUTE, startM);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);

        // now is a copy of from and keeps its time zone, but it is then set to the current time.
        Calendar now = (Calendar) from.clone();
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(System.currentTimeMillis());
        to.set(Calendar.HOUR_OF_DAY, stopH);
        to.set(Calendar.MINUTE, stopM);
        to.set(Calendar.SECOND, 0);
        to.set(Calendar.MILLISECOND, 0);
        // Same-day window: true only strictly between the start and stop times.
        if (startH < stopH) {
            return now.after(from) && now.before(to);
        } else if (startH > stopH) {
            // Overnight window. With the defaults, 23:30 has hour 23 at or above 22 and lies
            // between 22:00 and 23:59, so it is true. 05:00 has hour 5, at or below 6, and lies
            // between 00:00 and 06:00, so it is also true.
            int h = now.get(Calendar.HOUR_OF_DAY);
            if (h >= startH && h < 24) {// 22:00
                Calendar midnight = (Calendar) now.clone();
                midnight.set(Calendar.HOUR_OF_DAY, 23);
                midnight.set(Calendar.MINUTE, 59);
                return now.after(from) && now.before(midnight);

            } else if (h >= 0 && h <= stopH) {// 03:10
                // The early-morning part of the window runs from midnight to the stop time.
                Calendar midnight = (Calendar) now.clone();
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                return now.before(to) && now.after(midnight);
            }
        }
        // Outside both parts of the window, or when the start and stop hours are equal.
        return false;
    }

    /**
     * Forwards to the live instance. Does nothing when the service is not running.
     */
    protected static void updateOverlay(Intent intent) {
        if (service != null) {
            service.makeOverlay(intent);
        }
    }

    /**
     * Starts the overlay if the scheduled window is open and no overlay is shown. There is no
     * "agent" extra, so the stored agent is removed.
     */
    protected static void checkDimmer() {
        if (service != null && mView == null) {
            if (isScheduledOn()) {
                updateOverlay(new Intent("Filt_Start"));
            }
        }
    }

    /**
     * Plain full-screen view whose only content is its background colour. It is an inner class, so
     * it holds a reference to the service.
     */
    public class OverlayView extends View {

        public OverlayView(Context context) {
            super(context);
            this.setBackgroundColor(
                    context.getResources().getColor(R.color.overlay_color));
        }

        /**
         * Has no children, so there is nothing to lay out.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

    }

}
