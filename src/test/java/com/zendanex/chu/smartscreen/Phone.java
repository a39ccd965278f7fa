package com.zendanex.chu.smartscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Timer;

/**
 * Test helper: what the phone does around the app (installed apps, sensors, starting the service
 * that the app asked for), and stopping the service's timers after a test.
 */
class Phone {
    static ServiceController<TiltDetectService> controller;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("com.zendanex.chu.smartscreen", Context.MODE_PRIVATE);
    }

    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void addSensors() {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Runs the next service start that the app asked the system for: creates the service once,
     * then hands it the intent.
     */
    static TiltDetectService runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (controller == null) {
            controller = Robolectric.buildService(TiltDetectService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        return controller.startCommand(0, 1).get();
    }

    /** Turns detection on, as the launcher switch does, and runs the service it starts. */
    static TiltDetectService startDetection() throws Exception {
        newProcess();
        App.initContext(app());
        prefs().edit().putInt("detect_on", 1).commit();
        TiltDetectService.checkLoadDetecter(app());
        return runStartedService();
    }

    /** The app keeps its state in static fields: back to how a new process starts. */
    static void newProcess() throws Exception {
        TiltDetectService.checkStep = 0;
        TiltDetectService.runningTask = false;
        TiltDetectService.taskLoad = false;
        TiltDetectService.mRegistered = false;
        TiltDetectService.mView = null;
        TiltDetectService.mView_bg = null;
        App.context2 = null;
        setStatic(ScreenListener.class, "wasScreenOn", -1);
        setStatic(ScreenListener.class, "screenListener", null);
        setStatic(ScreenListener.class, "pendingIntent", null);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Cancels the service's timers so that nothing runs on after the test. */
    static void stop() throws IllegalAccessException {
        if (controller == null) return;
        for (Field field : TiltDetectService.class.getDeclaredFields()) {
            if (field.getType() == Timer.class) {
                field.setAccessible(true);
                Timer timer = (Timer) field.get(controller.get());
                if (timer != null) timer.cancel();
            }
        }
        controller = null;
    }
}
