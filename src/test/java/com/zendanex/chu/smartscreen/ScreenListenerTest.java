/*
 * Drives ScreenListener through real broadcasts in Robolectric and checks what it leaves behind:
 * the stored "detect_on" value, the vibration length, widget-update broadcasts and the alarms set
 * with AlarmManager. Each test starts after Phone.startDetection in setUp and is undone by
 * Phone.stop in tearDown. send posts a broadcast and then idles the main looper, so receivers have
 * run before any assertion reads state. countAlarms and assertHeartbeatIn10s find alarms by the
 * action of the Intent saved in each alarm's PendingIntent. The last test calls ErrorDetect
 * directly and backdates its static timestamps through Phone.setStatic.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Screen broadcasts reaching ScreenListener, which the detection service registered. */
@RunWith(RobolectricTestRunner.class)
public class ScreenListenerTest {
    /**
     * Fetched after detection starts, so its shadow lists the alarms set by the code under test in
     * this test.
     */
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Phone.startDetection();
        alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static void send(String action) {
        Phone.app().sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper; without this idle the receivers would not
        // yet have run when the caller checks prefs or alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int countAlarms(String action) {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose saved Intent has this action are counted, so two Filt_Start alarms
            // give 2 and any other action gives 0.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) count++;
        }
        return count;
    }

    private void assertHeartbeatIn10s() {
        // peekNextScheduledAlarm gives the alarm due first, so this expects the heartbeat to be
        // the soonest alarm set.
        ShadowAlarmManager.ScheduledAlarm heartbeat = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(ScreenListener.ACTION_KICK, shadowOf(heartbeat.operation).getSavedIntent().getAction());
        long ahead = heartbeat.triggerAtTime - System.currentTimeMillis();
        // The window (9000, 10000] allows up to one second between setting the alarm and this
        // check; exactly 10000 ms ahead passes, 9000 fails.
        assertTrue(ahead > 9000 && ahead <= 10000);
    }

    @Test
    public void unlockInAutoModeTurnsDetectionOnAndSetsDimmerAlarmsAgain() {
        // Detection off and auto mode on, so only the unlock can turn detection back on.
        Phone.prefs().edit().putInt("detect_on", 0).putBoolean("key_auto", true).commit();
        // Drops earlier broadcasts so the widget-update search below sees only those sent for this
        // unlock.
        shadowOf(Phone.app()).clearBroadcastIntents();
        send(Intent.ACTION_USER_PRESENT);
        assertEquals(1, Phone.prefs().getInt("detect_on", -1));
        assertEquals(16, shadowOf((Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        boolean widgetsAsked = false;
        for (Intent sent : shadowOf(Phone.app()).getBroadcastIntents()) {
            widgetsAsked |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction());
        }
        assertTrue(widgetsAsked);
        // One start and one stop alarm each, so setting them again on unlock must not leave a
        // second copy.
        assertEquals(1, countAlarms("Filt_Start"));
        assertEquals(1, countAlarms("Filt_Stop"));
    }

    @Test
    public void screenOffSetsHeartbeatAndABurstWhileLockedTurnsDetectionOff() {
        send(Intent.ACTION_SCREEN_OFF);
        assertHeartbeatIn10s();

        // From here on the keyguard reports locked while the screen-offs arrive.
        shadowOf((KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        for (int i = 0; i < 3; i++) send(Intent.ACTION_SCREEN_OFF);
        // Three locked screen-offs after the first unlocked one leave detection on; the fourth,
        // next, turns it off.
        assertEquals(1, Phone.prefs().getInt("detect_on", -1));
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, Phone.prefs().getInt("detect_on", -1));
    }

    @Test
    public void heartbeatReloadsTheDetector() throws Exception {
        // Selects a package that is not installed yet.
        Phone.prefs().edit().putString("sel_packages", "com.example.late").commit();
        TiltDetectService.reloadPending = false;
        // Installed after the selection is stored, so only a reload done after this point can list
        // it.
        Phone.install("com.example.late", "Late");
        // Sends the PendingIntent of the earliest alarm, as AlarmManager would when it fires.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the service's task on the test thread so the reload is done before the assertion.
        TiltDetectService.mTask.run();
        assertTrue(TiltDetectService.onScreenApps.containsKey("com.example.late"));
    }

    @Test
    public void enablingDeviceAdminRegistersTheListener() throws Exception {
        Phone.newProcess();
        TiltDetectService.context = null; // the service never ran in this process
        // An explicit broadcast to ScreenListener, the form the system uses for the device-admin
        // enabled action.
        Phone.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setClass(Phone.app(), ScreenListener.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is ready from the admin broadcast alone, without the service having run.
        assertTrue(ScreenListener.isReady());

        // The next screen-off sets the heartbeat 10 s ahead.
        send(Intent.ACTION_SCREEN_OFF);
        assertHeartbeatIn10s();
        // Exactly one heartbeat alarm is pending after the screen-off.
        assertEquals(1, countAlarms(ScreenListener.ACTION_KICK));
    }

    @Test
    public void errorDetectCountsScreenOffsInThreeWindows() throws Exception {
        ScreenListener.ErrorDetect detect = ScreenListener.ErrorDetect.getInstance();
        // Cleared before each run so earlier checks do not count toward this one.
        detect.reset();
        ScreenListener.wasScreenLock = 0;
        // With wasScreenLock 0, eight checks in a row never report.
        for (int i = 0; i < 8; i++) assertFalse(detect.check());
        ScreenListener.wasScreenLock = 1;
        detect.reset();
        for (int i = 0; i < 3; i++) assertFalse(detect.check());
        assertTrue(detect.check()); // 4th within 30 s

        // After an event more than 180 s ago, each window starts again at the new run: the 30 s
        // window fires on its 4th event, the 60 s window on the 6th and the 180 s window on the 8th.
        detect.reset();
        // 181000 ms is just past the 180 s longest window, so every window treats the next check
        // as starting a new run.
        long stale = System.currentTimeMillis() - 181000;
        for (String last : new String[]{"lastScreenOnless", "lastScreenOnless2", "lastScreenOnless3"}) {
            Phone.setStatic(ScreenListener.ErrorDetect.class, last, stale);
        }
        // Worked run: checks 1 to 8 return true only at 4, 6 and 8.
        for (int i = 1; i <= 8; i++) assertEquals(i == 4 || i == 6 || i == 8, detect.check());
    }
}
