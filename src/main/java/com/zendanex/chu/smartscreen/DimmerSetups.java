/*
 * A dialog for the screen dimmer that lets the user set a dim level, a start and stop time, the
 * notification and auto flags, and turn the dimming service on or off. The constructor inflates
 * the layout, wires each control and then fills the controls from the stored values. Both time
 * rows share one picker: the picker's OK button carries a tag string, and onTimeSet reads that tag
 * to decide which pair of keys gets the picked time. Whenever the auto flag is on, any change to
 * it or to a time cancels AlarmHelper's alarms and sets the start and stop alarms again. The dim
 * button starts TiltDetectService with the action "Filt_Start" or sends it "Filt_Stop".
 */
package com.zendanex.chu.smartscreen;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.zendanex.chu.smartscreen.ui.FloatingActionButton;
import com.zendanex.chu.smartscreen.ui.TimePickerDialogs;
import com.zendanex.chu.smartscreen.utils.AlarmHelper;
import com.zendanex.chu.smartscreen.utils.PermissionChecker;

import java.util.Calendar;

/**
 * Dialog for the dimmer: dim level, schedule times, and the notification and auto toggles. Every
 * value is read from and written straight to the "com.zendanex.chu.smartscreen" preferences, so the
 * dialog keeps no state of its own.
 */
public class DimmerSetups extends AlertDialog implements Const,
		TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {

    static {
        // Runs once, when the class is loaded and before any dialog is built, so that vector
        // drawables referenced from resources can be used by the dialog's views on older
        // platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected SharedPreferences superPrefs;
	public Context context;
	AppCompatSeekBar seekBar;
	TextView textStartTime;
	TextView textEndTime;
	AppCompatCheckBox cbNoti, cbAuto;
	FloatingActionButton fabDim;

    /**
     * A resId of 0 means the current theme's timePickerDialogTheme attribute is used. Any other
     * value is returned unchanged. The constructor always passes 0.
     */
    static int resolveDialogTheme(Context context, int resId) {
        if (resId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme,
                    outValue, true);
            return outValue.resourceId;
        } else {
            return resId;
        }
    }

	/**
	 * The context must be an Activity, because setupFab casts it to one.
	 */
	public DimmerSetups(Context context) {
		super(context, resolveDialogTheme(context, 0));
		// Window features must be requested before the dialog's content is installed, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		superPrefs = context.getSharedPreferences(
				"com.zendanex.chu.smartscreen", Context.MODE_PRIVATE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.form_dimmer, null);
        setView(v);
		seekBar = v.findViewById(R.id.seekBar);
		textStartTime = v.findViewById(R.id.text_start_time);
		textEndTime = v.findViewById(R.id.text_end_time);
		cbNoti = v.findViewById(R.id.cb_noti);
		cbNoti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckClick("key_noti");
			}
		});
		cbAuto = v.findViewById(R.id.cb_auto);
		cbAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckClick("key_auto");
				// onCheckClick has already flipped the stored flag, so this reads the new value.
				// If auto is now on, the alarms are cleared and set again from the stored times,
				// or from 22:00 and 06:00 when no time is stored. If auto is now off, the alarms
				// are only cancelled. The literals 06 and 00 are octal but equal 6 and 0.
				AlarmHelper alarm = new AlarmHelper(DimmerSetups.this.context);
				if(superPrefs.getBoolean("key_auto", false)) {
					alarm.cancelAll();
					// set schedules
					alarm.setStartAlarm(
							superPrefs.getInt("key_start_hour", 22),
							superPrefs.getInt("key_start_min", 00));
					alarm.setStopAlarm(
							superPrefs.getInt("key_stop_hour", 06),
							superPrefs.getInt("key_stop_min", 00));
				} else {
					alarm.cancelAll();
				}
			}
		});
		v.findViewById(R.id.startTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectStartTime(v);
			}
		});
		v.findViewById(R.id.stopTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectStopTime(v);
			}
		});
		v.findViewById(R.id.fab_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		fabDim = v.findViewById(R.id.fab_dim);
		setupCheckBoxes();
		// setupFab needs the Activity to start the service, and it stores the service's current
		// overlay state before it picks the icon.
		setupFab((Activity) context);
		setupSeekBar();
		setupTime();
	}
	
	/**
	 * Does anything only on API 23 and up, and only when the draw-overlay permission is missing.
	 * Yes hands off to PermissionChecker to request the permission, and No just closes the prompt.
	 */
	protected static void permissionCheck(final Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!PermissionChecker.checkDrawOverlayPermission(context)) {
				// show dialog
				new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.app_name)+" "+
						context.getString(R.string.btn_usage_access).toLowerCase())
					.setMessage(R.string.draw_overlay_msg)
					.setPositiveButton(android.R.string.yes, 
						new DialogInterface.OnClickListener() {
						    @Override
							public void onClick(DialogInterface dialog, int which) {
								PermissionChecker.requestDrawOverlayPermission(context);
							}
						})
					.setNegativeButton(android.R.string.no,
						new OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
					.show();
			}
		}
	}

	/**
	 * Shows stored times as HH:mm, e.g. hour 9 and minute 5 give "09:05". When nothing is stored,
	 * 22:00 and 06:00 are shown.
	 */
	private void setupTime() {
		textStartTime.setText(
				dateFormat(superPrefs.getInt("key_start_hour", 22))+":"+
				dateFormat(superPrefs.getInt("key_start_min", 00)));
		textEndTime.setText(
				dateFormat(superPrefs.getInt("key_stop_hour", 06))+":"+
				dateFormat(superPrefs.getInt("key_stop_min", 00)));
	}

	/**
	 * The null check covers views that are missing from the layout. If a key was stored with a
	 * type other than boolean, getBoolean throws; the exception is printed and the boxes keep
	 * their layout state.
	 */
	private void setupCheckBoxes() {
		if (cbAuto != null && cbNoti != null) {
			try{
				cbNoti.setChecked(superPrefs.getBoolean("key_noti", false));
				cbAuto.setChecked(superPrefs.getBoolean("key_auto", false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void setupSeekBar() {
		// The progress runs from 0 to 89, and 0 is the default when no dim value is stored.
		seekBar.setMax(89);
		seekBar.setProgress(superPrefs.getInt("key_dim_value", 0));
		// The listener is attached after setProgress, so loading the stored value does not write
		// it back.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
					// commit writes synchronously, so every step of a drag saves immediately.
					superPrefs.edit()
							.putInt("key_dim_value", progress)
							.commit();
				}
			});
	}
	
	/**
	 * key_dim is overwritten with TiltDetectService.isOverlay() each time the dialog is built, so
	 * the flag follows the service rather than the last tap. From Lollipop on, the icons are pause
	 * and eye; below that, they are close and tick.
	 */
	private void setupFab(final Activity activity) {
		superPrefs.edit()
				.putBoolean("key_dim", TiltDetectService.isOverlay())
				.commit();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (superPrefs.getBoolean("key_dim", false)) {
				fabDim.setImageResource(R.drawable.ic_pause);
			} else {
                fabDim.setImageResource(R.drawable.ic_eye);
			}
			fabDim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Without the overlay permission, a tap only shows the prompt and leaves
						// key_dim unchanged.
						if(!PermissionChecker.checkDrawOverlayPermission(activity)) {
							permissionCheck(activity);
						} else {
							// The flag is flipped first and then read back, so the icon and the
							// service action always follow the new value.
							superPrefs.edit().putBoolean("key_dim",
									!superPrefs.getBoolean("key_dim", false)).commit();
                            if (superPrefs.getBoolean("key_dim", false)) {
                                fabDim.setImageResource(R.drawable.ic_pause);
								activity.startService(new Intent(
										activity, TiltDetectService.class)
                                        .setAction("Filt_Start"));
                            } else {
                                fabDim.setImageResource(R.drawable.ic_eye);
								stopServiceIntent();
                            }
						}
					} else {
						superPrefs.edit().putBoolean("key_dim",
								!superPrefs.getBoolean("key_dim", false)).commit();
						if (superPrefs.getBoolean("key_dim", false)) {
                            fabDim.setImageResource(R.drawable.ic_pause);
							activity.startService(new Intent(
									activity, TiltDetectService.class)
									.setAction("Filt_Start"));
						} else {
                            fabDim.setImageResource(R.drawable.ic_eye);
							stopServiceIntent();
						}
					}
				}
			});
		}
		else {
			if (superPrefs.getBoolean("key_dim", false)) {
				fabDim.setImageResource(R.drawable.ic_close);
			} else {
				fabDim.setImageResource(R.drawable.tick);
			}
			fabDim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					superPrefs.edit().putBoolean("key_dim",
							!superPrefs.getBoolean("key_dim", false)).commit();
					if (superPrefs.getBoolean("key_dim", false)) {
                        fabDim.setImageResource(R.drawable.ic_close);
						context.startService(new Intent(
								context, TiltDetectService.class)
								.setAction("Filt_Start"));
					} else {
                        fabDim.setImageResource(R.drawable.tick);
						stopServiceIntent();
					}
				}
			});
		}
	}
	
	/**
	 * This flips the stored value without looking at the checkbox. The box and the preference stay
	 * matched only because setupCheckBoxes made them equal at the start.
	 */
	private void onCheckClick(String key) {
		superPrefs.edit()
				.putBoolean(key, !superPrefs.getBoolean(key, false))
				.commit();
	}

	/**
	 * The view must be a FloatingActionButton. Only an Animatable drawable is started; any other
	 * drawable is left as is.
	 */
	private void animate(View v) {
		Drawable drawable = ((FloatingActionButton) v)
				.getDrawable();
		if( drawable instanceof Animatable ) {
			((Animatable)drawable).start();
		}
	}

    /**
     * Holds the most recently shown picker so that onTimeSet can read the tag on its OK button.
     * Each new pick replaces it.
     */
    private TimePickerDialog timePickerDialog;

    public void selectStartTime(View v) {
		startPickerDialog("Select start time");
	}

	public void selectStopTime(View v) {
		startPickerDialog("Select stop time");
	}

	/**
	 * The picker opens at the current time in 24-hour mode. If creating or showing it throws a
	 * RuntimeException, the exception is printed and no picker appears.
	 */
	public void startPickerDialog(final String TAG) {
        Calendar now = Calendar.getInstance();
        try {
            timePickerDialog = TimePickerDialogs.newInstance(this,
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
            timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton only returns buttons after the dialog has been created, which is
                    // why the buttons are set up in onShow.
                    final Button okButton = timePickerDialog.getButton(BUTTON_POSITIVE);
                    final Button cancelButton = timePickerDialog.getButton(BUTTON_NEGATIVE);
                    okButton.setText(R.string.ok);
                    cancelButton.setText(R.string.cancel);
                    // the tag tells onTimeSet which time is being picked
                    okButton.setTag(TAG);
                }
            });
            timePickerDialog.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the negative button cancels the dialog; every other button is ignored.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			cancel();
			break;
		default:
			break;
		}
	}

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // The tag decides which keys are stored. For example, picking 23:15 for the start stores
        // key_start_hour 23 and key_start_min 15, and the text then shows "23:15". A tag that
        // matches neither string stores nothing, but the alarms are still set again and the text
        // refreshed.
        Object TAG = timePickerDialog.getButton(BUTTON_POSITIVE).getTag();
        AlarmHelper alarm = new AlarmHelper(context);
        if (TAG.equals("Select start time")) {
            superPrefs.edit().putInt("key_start_hour", hourOfDay).commit();
            superPrefs.edit().putInt("key_start_min", minute).commit();
        } else if (TAG.equals("Select stop time")) {
            superPrefs.edit().putInt("key_stop_hour", hourOfDay).commit();
            superPrefs.edit().putInt("key_stop_min", minute).commit();
        }
        // Both alarms are set again even when only one time changed; the other one comes from its
        // stored value or its default.
        if (superPrefs.getBoolean("key_auto", false)) {
            alarm.cancelAll();
            // Set schedules
            alarm.setStartAlarm(superPrefs.getInt("key_start_hour", 22),
                    superPrefs.getInt("key_start_min", 00));
            alarm.setStopAlarm(superPrefs.getInt("key_stop_hour", 06),
                    superPrefs.getInt("key_stop_min", 00));
        }
        // Update time texts
        setupTime();
    }

    /**
     * Stopping is requested by sending the service an intent with the action Filt_Stop and the
     * extra agent=setup.
     */
    private void stopServiceIntent() {
        Intent stopIntent = new Intent(context, TiltDetectService.class);
        stopIntent.setAction("Filt_Stop").putExtra("agent", "setup");
        context.startService(stopIntent);
    }

    /**
     * Pads the value to at least two digits, so 5 gives "05" and 12 gives "12". Longer numbers are
     * not cut, and -1 gives "-1". The digits follow the default locale.
     */
    public String dateFormat(int date) {
        return String.format("%02d", date);
    }

    @Override
	public void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

}
