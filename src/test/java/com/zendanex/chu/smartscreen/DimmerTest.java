/*
 * Runs the detection service under Robolectric with a light sensor present and the overlay
 * permission granted. The dimmer is then driven by service intents, by the notification's lights
 * button, by fired alarms and by direct checkDimmer calls. The local clock is moved by swapping
 * the default time zone, and tearDown restores the zone before cancelling the service's timers.
 * Results are read from the service's static overlay state, the overlay view's colour, the
 * notification's icon and stored preferences.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zendanex.chu.smartscreen.utils.AlarmHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** The screen dimmer overlay, its notification button and its daily schedule. */
@RunWith(RobolectricTestRunner.class)
public class DimmerTest {
    /**
     * Saved so that tests calling localTime leave the JVM's default zone as they found it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TiltDetectService service;

    @Before
    public void setUp() throws Exception {
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        // Gives the service a light sensor to listen to; the first test checks that it registers
        // on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ShadowSettings.setCanDrawOverlays(true);
        service = Phone.startDetection();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        Phone.stop();
    }

    /** Moves the local clock to hour:minute by choosing the time zone. */
    private static void localTime(int hour, int minute) {
        // Minutes since midnight UTC, from 0 to 1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Wraps the difference into -720..719 minutes so the offset stays within twelve hours.
        // Example: 23:30 (1410) is wanted at 01:00 UTC (60). 1410-60+720 gives 2070, which mod
        // 1440 is 630, and minus 720 gives -90. The zone is GMT-01:30, where the time is 23:30 of
        // the previous day.
        int offset = Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720;
        // The sign is written on its own because the hours and minutes are formatted from the
        // absolute offset.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private static void startService(String action, String agent) {
        Phone.app().startService(new Intent(Phone.app(), TiltDetectService.class)
                .setAction(action).putExtra("agent", agent));
        // startService only records the intent; runStartedService creates or reuses the service
        // and delivers the intent to it.
        Phone.runStartedService();
    }

    /** The notification's lights button, as the shade shows it. */
    private static ImageView lights() {
        NotificationManager notifications =
                (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the notification's RemoteViews into a throwaway parent so the button can be
        // found and clicked.
        return shadowOf(notifications).getNotification(TiltDetectService.JOB_ID).contentView
                .apply(Phone.app(), new FrameLayout(Phone.app())).findViewById(R.id.lights);
    }

    private static int lightsIcon() {
        // Identifies the icon by the resource id its drawable was created from.
        return shadowOf(lights().getDrawable()).getCreatedFromResId();
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void startTintsOverlayBrightLightPausesItStopRemovesIt() {
        Phone.prefs().edit().putInt("key_dim_value", 50).commit();
        startService("Filt_Start", "setup");
        assertTrue(TiltDetectService.isOverlay());
        // A key_dim_value of 50 becomes alpha 0x50 over black, so the value is read as hex, not as
        // a percentage.
        assertEquals(0x50000000, color(TiltDetectService.mView));
        assertEquals(R.drawable.ic_flight_on, lightsIcon());

        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        assertTrue(shadowOf(sensors).hasListener(service, light));
        // A 100 lux reading counts as bright. The overlay stays, but its colour drops to 0, a
        // toast appears and the light listener is removed.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[]{100, 0, 0}).build(), light);
        assertEquals(0, color(TiltDetectService.mView));
        assertEquals(Phone.app().getString(R.string.dimmer_paused), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(sensors).hasListener(service, light));

        // key_dim is set to true first, so the assert below proves that Filt_Stop clears it rather
        // than it simply being absent.
        Phone.prefs().edit().putBoolean("key_dim", true).commit();
        startService("Filt_Stop", "setup");
        assertFalse(TiltDetectService.isOverlay());
        assertFalse(Phone.prefs().getBoolean("key_dim", true));
        assertEquals(R.drawable.ic_flight_off, lightsIcon());
    }

    private static void tapLights() {
        lights().performClick();
        // The click's handling runs on the main looper, which is idled before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationLightsButtonTogglesDimmerOrExplainsThePermission() {
        // Without the overlay permission, the button starts AlertActivity instead of the overlay.
        ShadowSettings.setCanDrawOverlays(false);
        tapLights();
        assertEquals(AlertActivity.class.getName(),
                shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TiltDetectService.isOverlay());

        ShadowSettings.setCanDrawOverlays(true);
        tapLights();
        assertTrue(TiltDetectService.isOverlay());
        assertTrue(Phone.prefs().getBoolean("key_dim", false));
        tapLights();
        assertFalse(TiltDetectService.isOverlay());
    }

    /**
     * Fires the first scheduled alarm whose intent has this action, as AlarmManager would, then
     * runs the service start it asked for. An action with no scheduled alarm does nothing.
     */
    private static void fire(String action) throws Exception {
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                Phone.runStartedService();
                return;
            }
        }
    }

    @Test
    public void scheduledAlarmsStartAndStopTheDimmerOutsideTheWindowOnly() throws Exception {
        AlarmHelper alarms = new AlarmHelper(Phone.app());
        alarms.setStartAlarm(22, 0);
        alarms.setStopAlarm(6, 0);
        // At 23:30 the 22:00..06:00 window is open, so the start alarm shows the overlay and
        // stores alarm as the agent.
        localTime(23, 30);
        fire("Filt_Start");
        assertTrue(TiltDetectService.isOverlay());
        assertEquals("alarm", Phone.prefs().getString("agent", null));
        fire("Filt_Stop");
        assertTrue(TiltDetectService.isOverlay()); // inside 22:00..06:00

        localTime(6, 30);
        // At 06:30, outside the window, a stop alarm removes an overlay that an alarm started.
        fire("Filt_Stop");
        assertFalse(TiltDetectService.isOverlay());

        startService("Filt_Start", "setup");
        fire("Filt_Stop");
        assertTrue(TiltDetectService.isOverlay()); // not started by an alarm
    }

    @Test
    public void checkDimmerStartsOnlyInsideTheWindowAlsoOverMidnight() {
        // With no times stored, the window these checks expect is 22:00..06:00, and noon falls
        // outside it.
        localTime(12, 0);
        TiltDetectService.checkDimmer();
        assertFalse(TiltDetectService.isOverlay());
        localTime(23, 30);
        TiltDetectService.checkDimmer();
        assertTrue(TiltDetectService.isOverlay());

        startService("Filt_Stop", "setup");
        // 05:00 is past midnight but before the stop hour, so a window that wraps over midnight
        // still counts it as inside.
        localTime(5, 0);
        TiltDetectService.checkDimmer();
        assertTrue(TiltDetectService.isOverlay());

        startService("Filt_Stop", "setup");
        // An 08:00..18:00 window does not wrap, and noon falls inside it.
        Phone.prefs().edit().putInt("key_start_hour", 8).putInt("key_stop_hour", 18).commit();
        localTime(12, 0);
        TiltDetectService.checkDimmer();
        assertTrue(TiltDetectService.isOverlay());
    }

    @Test
    public void dimValueIsReadAsHexAlphaOfBlack() {
        // Example: 5 gives 0x05000000, and 50 would give 0x50000000, an alpha of 80 out of 255
        // rather than 50 percent.
        assertEquals(0x05000000, App.getColorInt(5));
    }
}
