/*
 * Drives the dimmer dialog through the settings activity that opens it, as a user would. The tests
 * move the level bar, pick times in the nested time pickers, tick the auto box and tap the dim
 * button. Results are checked in shared preferences, in the alarms that Robolectric's AlarmManager
 * records, and in the services the app asked to start. Each test begins from reset static state
 * and the dialog the button has just opened.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/** The dimmer dialog, opened from the settings screen's dimmer button. */
@RunWith(RobolectricTestRunner.class)
public class DimmerSetupsTest {
    private DimmerSetups dimmer;

    @Before
    public void setUp() throws Exception {
        // The app's static state lasts between tests in one run, so it is reset before the
        // activity is built.
        Phone.newProcess();
        WidgetConfigure settings = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), WidgetConfigure.class)).setup().get();
        settings.findViewById(R.id.btn_dimmer).performClick();
        // The cast fails if the button opened anything other than the dimmer dialog.
        dimmer = (DimmerSetups) ShadowDialog.getLatestDialog();
    }

    private void pickTime(int row, int hour, int minute) {
        dimmer.findViewById(row).performClick();
        // Idling runs anything the click posted to the main thread, so the picker exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // OK sends the picked time to the dimmer dialog's listener. The asserts below read that
        // time back from preferences and the text fields.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void levelTimesAndAutoAlarmsAreStored() {
        // Nothing stored: the schedule's own defaults.
        assertEquals("22:00", dimmer.textStartTime.getText().toString());
        assertEquals("06:00", dimmer.textEndTime.getText().toString());
        // Moving the bar stores the level at once, with no separate save step.
        dimmer.seekBar.setProgress(40);
        assertEquals(40, Phone.prefs().getInt("key_dim_value", -1));

        pickTime(R.id.startTime, 23, 15);
        // Example: start 23:15 and stop 06:05 cross midnight, and both fields show two-digit hours
        // and minutes.
        pickTime(R.id.stopTime, 6, 5);
        assertEquals(23, Phone.prefs().getInt("key_start_hour", -1));
        assertEquals(15, Phone.prefs().getInt("key_start_min", -1));
        assertEquals(6, Phone.prefs().getInt("key_stop_hour", -1));
        assertEquals(5, Phone.prefs().getInt("key_stop_min", -1));
        assertEquals("23:15", dimmer.textStartTime.getText().toString());
        assertEquals("06:05", dimmer.textEndTime.getText().toString());

        // Ticking auto schedules one start and one stop alarm. The second tick below cancels both.
        dimmer.cbAuto.performClick();
        assertEquals(2, alarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("alarm", intent.getStringExtra("agent"));
            // Only the hour is checked, because the trigger day depends on whether the run happens
            // before or after 23:00 and 06:00.
            java.util.Calendar at = java.util.Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            if (intent.getAction().equals("Filt_Start")) {
                assertEquals(23, at.get(java.util.Calendar.HOUR_OF_DAY));
            } else {
                assertEquals("Filt_Stop", intent.getAction());
                assertEquals(6, at.get(java.util.Calendar.HOUR_OF_DAY));
            }
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        dimmer.cbAuto.performClick();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void dimButtonAsksForOverlayPermissionThenStartsAndStopsTheDimmer() {
        // Without the permission, the click opens some dialog other than the dimmer one and starts
        // no service.
        ShadowSettings.setCanDrawOverlays(false);
        dimmer.fabDim.performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof DimmerSetups);
        assertNull(shadowOf(Phone.app()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        dimmer.fabDim.performClick();
        assertEquals("Filt_Start", shadowOf(Phone.app()).getNextStartedService().getAction());
        // The same button toggles. The stop intent names setup as its agent, unlike the intents
        // the alarms send.
        dimmer.fabDim.performClick();
        Intent stop = shadowOf(Phone.app()).getNextStartedService();
        assertEquals("Filt_Stop", stop.getAction());
        assertEquals("setup", stop.getStringExtra("agent"));

        dimmer.findViewById(R.id.fab_close).performClick();
        assertFalse(dimmer.isShowing());
    }
}
