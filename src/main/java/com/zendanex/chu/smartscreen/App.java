/*
 * Static helpers shared across the app: a process-wide Context, preference access, launcher-icon
 * switching, unit and colour conversion, a TimePicker tweak and torch control. initContext must
 * run first with a non-null Context, because getSharedPreferences, getVersionName,
 * convertDpToPixel and flashLight read the stored static context. Before Android M the torch keeps
 * a Camera in a static field between the on and off calls, so those calls must come in pairs.
 */
package com.zendanex.chu.smartscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.zendanex.chu.smartscreen.utils.Logger;

public class App extends Application {

    public static String ADS_ACTION = "com.zendanex.chu.smartscreen.INTERSTITIAL";
    public static String SWITCH_ACTION = "com.zendanex.chu.smartscreen.SWITCH";
    public static String OFFSCREEN_ACTION = "com.zendanex.chu.smartscreen.OFF";
    public static String OFFNOTIFY_ACTION = "com.zendanex.chu.smartscreen.OFFNOTIFY";
    public static String CONFIGURE_ACTION = "com.zendanex.chu.smartscreen.CONFIGURE";
    public static String LIGHT_ACTION = "com.zendanex.chu.smartscreen.LIGHT";
    /**
     * Set by initContext and read by the static helpers that take no Context argument; null until
     * initContext receives a non-null value.
     */
    private static Context context;
    /**
     * Holds the most recent Activity passed to initContext; other Context kinds leave it
     * unchanged.
     */
    protected static Context context2;
    /**
     * Camera held open while the torch is on before Android M; null when the torch is off.
     */
    private static Camera mcamera;

    /**
     * The ComponentName is built only to read the package name for cls; returns null if the
     * package manager cannot find it.
     */
    public static String getVersionName(Class cls) {
        try {
            ComponentName comp = new ComponentName(context, cls);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return "Version: " + pinfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }

    }

    /**
     * A null argument keeps the earlier context and returns it, so callers can pass null once a
     * context has been stored.
     */
    public static Context initContext(Context _context) {
        if (_context != null) {
            context = _context;
        }
        if (_context instanceof Activity) {
            context2 = _context;
        }
        // Runs on every call, including calls with null, using the stored context.
        WidgetConfigure.checkFirstRun(context);
        return (_context == null) ? context : _context;
    }

    public static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("com.zendanex.chu.smartscreen", Context.MODE_PRIVATE);
    }

    /**
     * Keeps exactly one of two launcher components enabled, chosen by the "detect_on" preference,
     * and records it in "last_icon" so the next call can disable it. Example: detect_on is 1 and
     * last_icon is unset, so the old component is MainActivity and the new one is ".on"; they
     * differ, so ".on" is enabled, MainActivity is disabled, and ".on" is stored.
     */
    public static void syncIcon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.zendanex.chu.smartscreen", Context.MODE_PRIVATE);
        String componentName = "com.zendanex.chu.smartscreen.MainActivity";
        boolean iconEnabled = prefs.getInt("detect_on", 0) == 1;
        PackageManager pm = context.getPackageManager();
        String lastComponentEnabled = prefs.getString("last_icon", "");
        if (TextUtils.isEmpty(lastComponentEnabled)) {
            lastComponentEnabled = componentName;
        }

        if (iconEnabled) {
            componentName = "com.zendanex.chu.smartscreen.on";
        }


        // Nothing changes when the wanted component is already the recorded one. The new component
        // is enabled before the old one is disabled, so the two are never both disabled.
        if (!componentName.equals(lastComponentEnabled)) {
            pm.setComponentEnabledSetting(new ComponentName("com.zendanex.chu.smartscreen", componentName),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName("com.zendanex.chu.smartscreen", lastComponentEnabled),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.i("DEMO", "Removing : " + lastComponentEnabled + " set: " + componentName);
            prefs.edit().putString("last_icon", componentName).apply();

        }
    }

    /**
     * The two decimal digits are read by parseColor as the hex alpha byte over black: 50 gives
     * "#50000000", alpha 0x50 (80). Only values from 0 to 99 give the eight digits parseColor
     * needs.
     */
    public static int getColorInt(int pixel) {
        return Color.parseColor("#" + String.format("%02d", pixel) + "000000");
    }

    /**
     * Uses the density scale and rounds; at density 3.0, 10 dp gives 30 px.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Gives the same scale as dpToPx from densityDpi, but uses the stored context and does not
     * round: at 480 dpi, 10 dp gives 10 × 3 = 30.0.
     */
    public static float convertDpToPixel(float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * From Android O onward, walks the picker's child views by fixed positions and hides the first
     * child found there. id 1 takes child 4 of the first group; any other id goes two levels down
     * through child 2. A missing view or wrong view type is caught and logged, and the picker is
     * left as it was.
     */
    @SuppressLint("PrivateApi")
    public static void hideKeyboardInputInTimePicker(int id, TimePicker picker) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                if (id == 1) {
                    LinearLayout group = (LinearLayout) picker.getChildAt(0);
                    LinearLayout input = (LinearLayout) group.getChildAt(4);
                    input.getChildAt(0).setVisibility(View.GONE);
                } else {
                    LinearLayout group = (LinearLayout) picker.getChildAt(0);
                    LinearLayout input = (LinearLayout) group.getChildAt(2);
                    input = (LinearLayout) input.getChildAt(2);
                    input.getChildAt(0).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.d("App", "Error on hideKeyboardInputInTimePicker, can't hide icon.");
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void flashLight(boolean lightOn) {

        // Uses the first camera id. An empty id list or a torch error raises an exception that the
        // empty catch discards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    String cameraId = camManager.getCameraIdList()[0];
                    if (lightOn)
                        camManager.setTorchMode(cameraId, true);
                    else
                        camManager.setTorchMode(cameraId, false);
                }
            } catch (Exception e) {
            }
        } else {
            // Before M, torch mode is set through camera parameters and takes effect once preview
            // is running. The camera is held while the torch is on and released when it goes off.
            if (mcamera == null) mcamera = Camera.open();
            Camera.Parameters p = mcamera.getParameters();
            if (lightOn) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mcamera.setParameters(p);
            mcamera.startPreview();
            // The preview was started above so that the OFF mode is applied before the camera is
            // closed.
            if (!lightOn) {
                mcamera.release();
                mcamera = null;
            }
        }
    }
}
