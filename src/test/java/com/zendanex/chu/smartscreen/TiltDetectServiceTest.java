/*
 * Robolectric tests for the tilt detection service, built on a simulated device from the Phone
 * helper: each test either starts the service through Phone.startDetection or calls its static
 * methods directly. The assertions cover the foreground notification, the kick alarm, the sensor
 * listener, the map of chosen apps, the screen wake lock and the stored preferences. Several
 * checks read static fields of the service and ScreenListener, so each test sets up a new process
 * and stops it afterwards.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

/** The detection service, started as checkLoadDetecter asks the system to. */
@RunWith(RobolectricTestRunner.class)
public class TiltDetectServiceTest {

    @Before
    public void setUp() throws Exception {
        // A new simulated process comes first, then the app context is registered and sensors are
        // added before any test starts the service.
        Phone.newProcess();
        App.initContext(Phone.app());
        Phone.addSensors();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the phone after each test ends what that test started; the screen-tick test
        // also calls this itself.
        Phone.stop();
    }

    @Test
    public void serviceRunsInForegroundAndFirstTickArmsEverything() throws Exception {
        Phone.install("com.example.reader", "Reader");
        // Only the reader is installed, so the check below, which expects a map size of one, shows
        // that the missing package is left out.
        Phone.prefs().edit().putString("sel_packages", "com.example.reader,com.example.gone").commit();
        TiltDetectService service = Phone.startDetection();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.layout.link_notify, notification.contentView.getLayoutId());
        // Inflating the RemoteViews into a FrameLayout and clicking the logo fires its intent;
        // idling the main looper delivers it, so the next started activity can be read.
        notification.contentView.apply(service, new FrameLayout(service)).findViewById(R.id.logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetConfigure.class.getName(),
                shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        // peekNextScheduledAlarm returns the earliest pending alarm, and its saved intent shows
        // which action will wake the screen listener.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(ScreenListener.ACTION_KICK, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(1, TiltDetectService.onScreenApps.size());
        assertTrue(TiltDetectService.onScreenApps.containsKey("com.example.reader"));
        SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sm).hasListener(TiltDetectService.onSensorEvent));
        assertTrue(ScreenListener.isReady());

        // Asleep for longer than sleep_hlong (30 minutes after the first run): a tick turns detection off.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // 31 × 60000 = 1,860,000 ms back puts the last screen-off one minute past the 30-minute
        // limit.
        Phone.setStatic(ScreenListener.class, "timestamp", System.currentTimeMillis() - 31 * 60000);
        TiltDetectService.mTask.run();
        // The default of -1 tells a missing key apart from the 0 that the tick writes.
        assertEquals(0, Phone.prefs().getInt("detect_on", -1));
    }

    @Test
    public void checkTimerRestartStopsTheTimersItReplaces() throws Exception {
        TiltDetectService service = Phone.startDetection();
        // Both private timers are captured before the restart so they can be probed once they are
        // replaced.
        Timer main = ReflectionHelpers.getField(service, "main_timer");
        Timer screen = ReflectionHelpers.getField(service, "keep_onscr");
        // What the check timer does when the main task has not ticked since the last start.
        service.scheduleTasks();
        // Timer.schedule throws IllegalStateException once a timer is cancelled, so a schedule
        // call that succeeds means the old timer is still alive.
        for (Timer old : new Timer[]{main, screen}) {
            try {
                old.schedule(new TimerTask() { public void run() { } }, 60000);
                fail("still running");
            } catch (IllegalStateException cancelled) {
            }
        }
    }

    @Test
    public void manualModeWithDetectionOffStartsNothing() {
        Phone.prefs().edit().putInt("mode", 0).putInt("detect_on", 0).commit();
        AlarmManager am = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        // An alarm with the listener's pending intent is set first, so an empty queue afterwards
        // shows that checkLoadDetecter cancelled it.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, ScreenListener.getPendingIntent(Phone.app()));
        TiltDetectService.checkLoadDetecter(Phone.app());
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertNull(shadowOf(Phone.app()).getNextStartedService());
    }

    @Test
    public void chosenAppInFrontKeepsScreenOnUntilFourTicksWithout() throws Exception {
        Phone.install("com.example.reader", "Reader");
        Phone.prefs().edit().putString("sel_packages", "com.example.reader").commit();
        Phone.startDetection();
        Phone.stop(); // the test drives the screen ticks itself
        UsageStatsManager usage = (UsageStatsManager) Phone.app().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The reader moves to the front 2 ms before now, so the first tick finds a chosen app in
        // front.
        shadowOf(usage).addEvent("com.example.reader", now - 2, UsageEvents.Event.MOVE_TO_FOREGROUND);
        TiltDetectService.ScreenTask tick = new TiltDetectService.ScreenTask();
        tick.run();
        // The wake lock is private and static, so it is read through the helper.
        PowerManager.WakeLock lock = (PowerManager.WakeLock) Phone.getStatic(TiltDetectService.class, "onScreenLock2");
        assertTrue(lock.isHeld());
        // Another app comes to the front 1 ms later, so from now on each tick sees an app that was
        // not chosen.
        shadowOf(usage).addEvent("com.example.other", now - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Three ticks without the reader in front still keep the lock held; the fourth releases
        // it.
        for (int i = 0; i < 3; i++) tick.run();
        assertTrue(lock.isHeld());
        tick.run();
        assertFalse(lock.isHeld());
    }

    @Test
    public void priorityIndexGivesMainInterval() {
        Phone.prefs().edit().putInt("priority", 0).commit();
        // Index 0 gives 6000 ms; with the key removed, the overload that takes preferences falls
        // back to 50000 ms.
        assertEquals(6000, TiltDetectService.getPriority(Phone.app()));
        Phone.prefs().edit().remove("priority").commit();
        assertEquals(50000, TiltDetectService.getPriority(Phone.prefs()));
    }
}
