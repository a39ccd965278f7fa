/*
 * Builds one PendingIntent per action, each with a fixed request code, and hands it to
 * AlarmManager as a daily wake-up alarm. cancelAll rebuilds the same intents so that AlarmManager
 * can match and cancel them. Because the rebuilt PendingIntent is equal to the earlier one,
 * setting an alarm again replaces the earlier alarm rather than adding a second.
 */
package com.zendanex.chu.smartscreen.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zendanex.chu.smartscreen.TiltDetectService;

import java.util.Calendar;

/**
 * Daily alarms that start and stop the screen dimmer: they start TiltDetectService with the
 * action Filt_Start or Filt_Stop and the extra agent=alarm.
 */
public class AlarmHelper {
    /**
     * The request codes keep the start and stop PendingIntents apart. cancelAll must use the same
     * codes and actions to match them.
     */
    private static final int START_CODE = 21;
    private static final int STOP_CODE = 22;

    private final Context context;
    private final AlarmManager alarmManager;

    public AlarmHelper(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setStartAlarm(int hour, int minute) {
        setAlarm(getIntent(START_CODE, "Filt_Start"), hour, minute);
    }

    public void setStopAlarm(int hour, int minute) {
        setAlarm(getIntent(STOP_CODE, "Filt_Stop"), hour, minute);
    }

    public void cancelAll() {
        alarmManager.cancel(getIntent(START_CODE, "Filt_Start"));
        alarmManager.cancel(getIntent(STOP_CODE, "Filt_Stop"));
    }

    private PendingIntent getIntent(int requestCode, String action) {
        Intent intent = new Intent(context, TiltDetectService.class)
                .setAction(action).putExtra("agent", "alarm");
        // From Oreo on, a background app may not start a plain service, so the alarm starts
        // TiltDetectService as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is kept but takes the
        // extras of this intent.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * First at the next hour:minute to come, then every day.
     */
    private void setAlarm(PendingIntent operation, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Example: 06:00 asked for at 23:30 has already passed today, so the first alarm goes off
        // at 06:00 tomorrow. A time exactly equal to now also moves a day ahead.
        if (!at.after(Calendar.getInstance())) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, operation);
    }
}
