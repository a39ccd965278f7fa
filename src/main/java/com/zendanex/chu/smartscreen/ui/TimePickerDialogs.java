package com.zendanex.chu.smartscreen.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;

public class TimePickerDialogs {

    /**
     * A time picker at hourOfDay:minute whose OK hands the time to listener; it shows on the
     * context of the dialog that is the listener.
     */
    public static TimePickerDialog newInstance(TimePickerDialog.OnTimeSetListener listener,
                                               int hourOfDay, int minute, boolean is24HourView) {
        return new TimePickerDialog(((Dialog) listener).getContext(), listener, hourOfDay, minute,
                is24HourView);
    }
}
