package com.zendanex.chu.smartscreen;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zendanex.chu.smartscreen.utils.Logger;
import com.zendanex.chu.smartscreen.utils.ProcessInfo;

import java.util.ArrayList;
import java.util.Set;

public class WidgetConfigure extends Activity {
	private static final String TAG = "WidgetConfigure";
	
	public static final String PREFS_NAME = "com.zendanex.chu.smartscreen";
	private static final String PREF_PREFIX_KEY = "appwidget_";
	
	private static final int PERMISSIONS_REQUEST_PACKAGE_USAGE_STATS = 100;
	private static final int PERMISSIONS_REQUEST_DEVICE_ADMIN = 101;
	private static final int PERMISSIONS_CAMERA_REQUEST = 102;
	
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	TextView mSelected_apps;
	SharedPreferences prefs;
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Context context = WidgetConfigure.this;
			
			final int mode;
			// An unchecked group (-1) falls back to mode 1, the same default that onCreate reads.
			switch (((RadioGroup)findViewById(R.id.rg_mode)).getCheckedRadioButtonId()) {
			case R.id.rb_auto:
				mode = 1;
				break;
			case R.id.rb_manual:
				mode = 0;
				break;
			default: mode = 1;
			}
			prefs.edit().putInt("mode", mode).apply();
			
			// Priority is stored as the spinner position, and onCreate restores it by the same
			// index with a default of 3.
			final int priority = ((Spinner)findViewById(R.id.sp_priority)).getSelectedItemPosition();
			prefs.edit().putInt("priority", priority).apply();
			
			int sleep_hlong = 30;	// default 
			// The three buttons store 15, 30 and 45. onCreate checks for exactly these values, so
			// any other stored value leaves no button checked.
			switch (((RadioGroup)findViewById(R.id.rg_sleeplong)).getCheckedRadioButtonId()) {
			case R.id.sleeplong_5m:
				sleep_hlong = 15;
				break;
			case R.id.sleeplong_10m:
				sleep_hlong = 30;
				break;
			case R.id.sleeplong_15m:
				sleep_hlong = 45;
				break;
			}
			// commit writes synchronously, so the last of the three settings is stored before the
			// widget is redrawn and the service reloads.
			prefs.edit().putInt("sleep_hlong", sleep_hlong).commit();

			ScreenWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
			
			// Reset StateMachine
			TiltDetectService.checkStep = 0;
			TiltDetectService.runningTask = false;
			TiltDetectService.reloadPending = true;
			TiltDetectService.checkLoadDetecter(context);
			
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.wg_configure);
		
		App.initContext(this);
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// The OK result is set only in the add button handler, so every other way out reports
		// cancellation.
		setResult(RESULT_CANCELED);	// If they back, don't add
		
		if (prefs.getBoolean("key_auto", false)) 
			TiltDetectService.checkDimmer();
			
		((TextView)findViewById(R.id.help_func)).setText(
				Html.fromHtml(getString(R.string.help_func1)));

		// Find the widget id from the intent.
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// A launch from the launcher (ACTION_MAIN) has no widget to bind, so id 0 is used. Any
		// other launch must carry a widget id or the activity closes.
		boolean bMainAction = intent.getAction().equals(Intent.ACTION_MAIN);
		if (bMainAction)
			mAppWidgetId = 0;
		else if (extras != null)
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (!bMainAction && (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)) {
			finish();
			return ;
		}

		Button btn_addwg = findViewById(R.id.add_button);
        btn_addwg.setOnClickListener(mOnClickListener);

        // The button reads "update" when the screen is reopened for an existing widget or from the
        // launcher, and "add" otherwise.
        if (intent != null && intent.getAction().equals(App.CONFIGURE_ACTION) 
			|| bMainAction) {
		    btn_addwg.setText(R.string.update_widget);
		} else {
		    btn_addwg.setText(R.string.add_widget);
		}

		int mode = prefs.getInt("mode", 1);
		((RadioButton)findViewById(R.id.rb_auto)).setChecked(mode==1);
		((RadioButton)findViewById(R.id.rb_manual)).setChecked(mode==0);

		int priority = prefs.getInt("priority", 3);
		((Spinner)findViewById(R.id.sp_priority)).setSelection(priority);
		int sleep_hlong = prefs.getInt("sleep_hlong", 30);
		((RadioButton)findViewById(R.id.sleeplong_5m)).setChecked(sleep_hlong==15);
		((RadioButton)findViewById(R.id.sleeplong_10m)).setChecked(sleep_hlong==30);
		((RadioButton)findViewById(R.id.sleeplong_15m)).setChecked(sleep_hlong==45);
			
		final String sel_packages = prefs.getString("sel_packages", "");
		mSelected_apps = findViewById(R.id.selected_apps);
		mSelected_apps.setText(loadPackageNames(sel_packages));
		
		((Button)findViewById(R.id.btn_sel_apps)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DialogAppPicker(WidgetConfigure.this, appPickerListener, prefs.getString("sel_packages", ""), false).show();
			}
		});

		TiltDetectService.flashCtrl = prefs.getInt("flash_ctrl", 0);
		CheckBox cb_flashlight = findViewById(R.id.cb_flashlight);
		// The initial state is set before the listener is attached, so opening the screen does not
		// trigger a permission request.
		cb_flashlight.setChecked(TiltDetectService.flashCtrl == 1);
		cb_flashlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (ContextCompat.checkSelfPermission(WidgetConfigure.this,
						Manifest.permission.FLASHLIGHT) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(WidgetConfigure.this, 
						new String[] { Manifest.permission.FLASHLIGHT }, PERMISSIONS_CAMERA_REQUEST);
				} else {
					prefs.edit().putInt("flash_ctrl", isChecked ? 1 : 0).apply();
					TiltDetectService.flashCtrl = isChecked ? 1 : 0;
				}
			}
		});
		
		CheckBox cb_deviceadm = findViewById(R.id.cb_deviceadmin);
		// The box mirrors the live admin state rather than a stored preference, and it is set
		// before the listener is attached.
		cb_deviceadm.setChecked(ProcessInfo.isAdminActive(WidgetConfigure.this));
		cb_deviceadm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ComponentName mAdminComponent = new ComponentName(
							getApplicationContext(), ScreenListener.class);
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminComponent);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							getString(R.string.device_admin_msg));
					startActivityForResult(intent, PERMISSIONS_REQUEST_DEVICE_ADMIN);
					Toast.makeText(WidgetConfigure.this, 
						String.format(getString(R.string.device_admin_tip), 
						getString(R.string.app_name)), Toast.LENGTH_LONG).show();
				} else {
					final Context context = getApplicationContext();
					if (ProcessInfo.isAdminActive(context)) {
						DevicePolicyManager mDPM = (DevicePolicyManager) 
							context.getSystemService(Context.DEVICE_POLICY_SERVICE);
						ComponentName mAdminComponent = new ComponentName(context, ScreenListener.class);
						mDPM.removeActiveAdmin(mAdminComponent);
					}
				}
			}
		});
		
		CheckBox cb_usage = findViewById(R.id.cb_usagestates);
		cb_usage.setChecked(ProcessInfo.hasPermission(WidgetConfigure.this));
		cb_usage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressWarnings("ResourceType")
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					startActivityForResult(intent, PERMISSIONS_REQUEST_PACKAGE_USAGE_STATS);
					Toast.makeText(WidgetConfigure.this, 
						String.format(getString(R.string.usage_access_tip), 
						getString(R.string.app_name)), Toast.LENGTH_LONG).show();
				} else {
					final Context context = getApplicationContext();
					boolean canWrite = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						canWrite = android.provider.Settings.System.canWrite(context);
					} else if (ContextCompat.checkSelfPermission(context,
							android.Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED)
						canWrite = true;
					if (canWrite) {
						final android.content.ContentResolver cr = getContentResolver();
						final String name = "android:get_usage_stats";
						// Secure settings are the system's own: usage access is then taken back
						// on the system's screen, and onActivityResult shows what was chosen.
						try {
							android.provider.Settings.Secure.putString(cr, name, context.getPackageName());
							android.provider.Settings.Secure.putString(cr, 
								android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, "1");
						} catch (SecurityException e) {
							startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
									PERMISSIONS_REQUEST_PACKAGE_USAGE_STATS);
						}
					}
				}
			}
		});
		
		((Button)findViewById(R.id.btn_cancel)).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Logger.showLog(WidgetConfigure.this);
				return false;
			}
		});
		((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		final Button btnDimmer = findViewById(R.id.btn_dimmer);
		btnDimmer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DimmerSetups dimmer = new DimmerSetups(WidgetConfigure.this);
				dimmer.show();
			}
		});
		
		// setCompoundDrawables draws using the bounds already on the drawable, so they must be set
		// to 24dp first.
		int iconsize = App.dpToPx(this, 24);
		Drawable icon = getResources().getDrawable(
				TiltDetectService.isOverlay() ? 
				R.drawable.ic_flight_on : R.drawable.ic_flight_off);
		icon.setBounds(0, 0, iconsize, iconsize);
		btnDimmer.setCompoundDrawables(icon, null, null, null);
		
		DisplayMetrics dmw = App.getDeviceMetrics(this);
		// On screens shorter than 1280 pixels, the help area is limited to 48dp high.
		if (dmw.heightPixels < 1280) {
			ScrollView help_cont = findViewById(R.id.help_cont);
			android.view.ViewGroup.LayoutParams lparam = help_cont.getLayoutParams();
			lparam.height = App.dpToPx(this, 48);
			help_cont.setLayoutParams(lparam);
		}
	}
	
	@Override 
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// When the request is denied or cancelled (grantResults is empty), the box is unchecked.
    	// When it is granted, flash_ctrl and flashCtrl follow the box, as the listener does.
    	if (requestCode == PERMISSIONS_CAMERA_REQUEST) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				boolean isChecked = ((CheckBox)findViewById(R.id.cb_flashlight)).isChecked();
				prefs.edit().putInt("flash_ctrl", isChecked ? 1 : 0).apply();
				TiltDetectService.flashCtrl = isChecked ? 1 : 0;
            } else {
				CheckBox cb_flashlight = findViewById(R.id.cb_flashlight);
				cb_flashlight.setChecked(false);
			}
		}
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case PERMISSIONS_REQUEST_PACKAGE_USAGE_STATS:
			{
				// The stored value is 2 when usage access is granted and 1 when it is not.
				int remind_status = 2;
				boolean permission = ProcessInfo.hasPermission(WidgetConfigure.this);
				((CheckBox)findViewById(R.id.cb_usagestates)).setChecked(permission);
				if (!permission) {
					remind_status = 1;
					Toast.makeText(this, R.string.usage_access_msg, Toast.LENGTH_SHORT).show();
				}
				prefs.edit().putInt("usage_stats_remind", remind_status).apply();
			}
            break;
        case PERMISSIONS_REQUEST_DEVICE_ADMIN:
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "Enabling Policies now");
			}
			boolean active = ProcessInfo.isAdminActive(WidgetConfigure.this);
			((CheckBox)findViewById(R.id.cb_deviceadmin)).setChecked(active);
			if (!active) 
				Toast.makeText(this, R.string.device_admin_msg, Toast.LENGTH_SHORT).show();
            break;
        }
    }
	
	//////////////////////////////////////////////////////////////////////////
	// First run subroutines
	private static void initPreferences(SharedPreferences preferences) {
		preferences.edit().putInt("mode", 1).apply();
		preferences.edit().putInt("priority", 3).apply();
		preferences.edit().putInt("detect_on", 1).apply();
		preferences.edit().putInt("sleep_hlong", 30).apply();
	}
	
	/**
	 * On first run, and whenever the version name changes, mode, priority, detect_on and
	 * sleep_hlong are reset to their defaults, overwriting the user's choices. Other keys such as
	 * sel_packages and flash_ctrl are kept.
	 */
	public static void checkFirstRun(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		final String versionName = App.getVersionName(MainActivity.class);
		final String prevVersion = preferences.getString("versionname", "");
		if (TextUtils.isEmpty(prevVersion)) {
			initPreferences(preferences);
			preferences.edit().putString("versionname", versionName).apply();
		} else if (!prevVersion.equals(versionName)) {
			initPreferences(preferences);
			preferences.edit().putString("versionname", versionName).apply();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	// Write the prefix to the SharedPreferences object for this widget
	static void saveTitlePref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		// Each widget has its own key. For example, widget 7 uses "appwidget_7".
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.apply();
	}
	
	// Read the prefix from the SharedPreferences object for this widget.
    // If there is no preference saved, get the default from a resource
	static String loadTitlePref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String prefix = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
		if (prefix != null) 
			return prefix;
		else
			return context.getString(R.string.appwidget_text);
	}
	
	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.apply();
	}

	// Fix for getStringSet
	public static Set<String> getStringSet(SharedPreferences preferences, String key, Set<String> defValues) {
		// Below API 11 the set is kept as one comma-joined string, so members must not contain
		// commas. The entries are added into defValues itself, and a missing key adds a single
		// empty string, because "".split(",") yields [""].
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return preferences.getStringSet(key, defValues);
		} else {
			defValues.addAll(java.util.Arrays.asList(preferences.getString(key, "").split(",")));
			return defValues;
		}
	}

	public static SharedPreferences.Editor putStringSet(SharedPreferences preferences, 
			String key, Set<String> values) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return preferences.edit().putStringSet(key, values);
		} else {
			// This is the inverse of the pre-11 branch of getStringSet. For example, {a, b} is
			// stored as "a,b".
			String stringSet = TextUtils.join(",", new ArrayList<String>(values));
			return preferences.edit().putString(key, stringSet);
		}
	}

	// To load the "user friendly" package and apps names
	protected String loadPackageNames(String names) {
		// An empty input is returned unchanged. Packages that are not installed are skipped, so if
		// none are installed the result is "".
		if (TextUtils.isEmpty(names)) {
			// Nothing to do
		} else {
			ArrayList<String> list = new ArrayList<>();
			PackageManager pkgMgr = getPackageManager();
			for (String pkg : names.split(",")) {
				PackageInfo info = null;
				try {
					info = pkgMgr.getPackageInfo(pkg, 0);
					if (info == null) 
						continue;
				} catch (Exception e) {
					continue;
				}
				// Each label becomes one line. For example, "x.a,x.b" with both installed gives "
				// + A\r\n + B".
				list.add(" + " + info.applicationInfo.loadLabel(pkgMgr).toString());
			}

			names = TextUtils.join("\r\n", list);
		}
		
		return names;
	}
	
	private DialogAppPicker.OnAppSetListener appPickerListener = new DialogAppPicker.OnAppSetListener() {
		public void onAppSet(String names) {
			// The raw comma list is saved before names is replaced by the display labels.
			prefs.edit().putString("sel_packages", names).apply();
			names = loadPackageNames(names);
			mSelected_apps.setText(names);
		}
	};

}
