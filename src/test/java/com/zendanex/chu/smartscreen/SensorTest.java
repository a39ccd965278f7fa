/*
 * Feeds made-up accelerometer and magnetometer readings to the listener TiltDetectService
 * registered and checks the results: wake locks, keyguard disabling or locking, torch state,
 * vibration and "detect_on". setUp adds the sensors and resets the service's static detector
 * fields through Phone.setStatic, since statics outlive a test in the same JVM. startFlat starts
 * detection, sends one magnetometer reading and a flat gravity reading as the starting pose, and
 * backdates ScreenListener.timestamp so wakes are not skipped. Tilts split 9.8 m/s² between y and
 * z by the angle, shakes alternate ±22 on y, and face-down sends -9.8 on z while the
 * magnetometer's z flips sign.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;

/** Readings from the accelerometer and magnetometer, delivered to the listener the app registered. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * Fetched after Phone.addSensors so getDefaultSensor finds both sensor types.
     */
    private SensorManager sensorManager;

    @Before
    public void setUp() throws Exception {
        Phone.addSensors();
        sensorManager = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        // The detector's state lives in static fields: back to how a new process starts.
        Phone.setStatic(TiltDetectService.class, "mInitialized2", false);
        Phone.setStatic(TiltDetectService.class, "captureY", 0f);
        Phone.setStatic(TiltDetectService.class, "currentY", -1f);
        Phone.setStatic(TiltDetectService.class, "faceDownSteps", 0);
        Phone.setStatic(TiltDetectService.class, "timestamp", 0L);
        Phone.setStatic(TiltDetectService.class, "keyguardLock", null);
        Phone.setStatic(TiltDetectService.class, "onScreenLock", null);
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private void send(int type, float x, float y, float z) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        // Hands the event to the listeners registered for that sensor; callers assert right after
        // without idling the looper.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build(), sensor);
    }

    private void accel(float x, float y, float z) {
        send(Sensor.TYPE_ACCELEROMETER, x, y, z);
    }

    /** Gravity of a phone whose top is raised by the given degrees. */
    private void tilt(double degrees) {
        double rad = Math.toRadians(degrees);
        // Worked example: 30° gives y = 9.8·sin30 = 4.9 and z ≈ 8.49; -20° gives y ≈ -3.35 and z ≈
        // 9.21.
        accel(0, (float) (9.8 * Math.sin(rad)), (float) (9.8 * Math.cos(rad)));
    }

    private boolean woken() {
        // The most recently created wake lock; null when none was ever created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private void startFlat() throws Exception {
        Phone.startDetection();
        // A magnetometer reading goes first, then flat gravity (z = 9.8) as the pose later
        // readings are compared with.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        accel(0, 0, 9.8f);
        // A wake within 8 s of the screen coming on is skipped: it came on 10 s ago.
        Phone.setStatic(ScreenListener.class, "timestamp", System.currentTimeMillis() - 10000);
    }

    @Test
    public void tiltIntoWakeBandWakesScreen() throws Exception {
        startFlat();
        // 5° stays outside the wake band, so nothing is held yet.
        tilt(5);
        assertFalse(woken());
        tilt(30);
        assertTrue(woken());
        KeyguardManager.KeyguardLock keyguard = (KeyguardManager.KeyguardLock)
                Phone.getStatic(TiltDetectService.class, "keyguardLock");
        // Waking also disabled the keyguard through the lock the service keeps in its static
        // field.
        assertFalse(shadowOf(keyguard).isEnabled());
    }

    @Test
    public void forwardWakeBandEndsAt45Degrees() throws Exception {
        startFlat();
        // -60° is past the 45° end of the forward band, so no wake; -20° lies inside it.
        tilt(-60);
        assertFalse(woken());
        tilt(-20);
        assertTrue(woken());
    }

    @Test
    public void jumpOnAllAxesIsDroppedAsBadSample() throws Exception {
        startFlat();
        // Taken as the baseline, it would leave the tilt below without a dominant y change.
        accel(40, 40, 49.8f);
        tilt(30);
        // The wake shows the spike was discarded and the flat reading stayed the reference.
        assertTrue(woken());
    }

    private void faceDownTwice() {
        // Four face-down gravity readings, with the magnetometer's z going 40, -40, 40 between
        // them.
        accel(0, 0, -9.8f);
        for (int i = 0; i < 3; i++) {
            send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, i % 2 == 0 ? 40 : -40);
            accel(0, 0, -9.8f);
        }
    }

    @Test
    public void faceDownLocksWithDeviceAdmin() throws Exception {
        // An active admin lets face-down lock the device.
        shadowOf((DevicePolicyManager) Phone.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(Phone.app(), ScreenListener.class));
        CameraManager cameras = torchCamera();
        startFlat();
        shakeThrice();
        // The torch is on before face-down, so the test shows locking also turns it off.
        assertTrue(torch(cameras));
        faceDownTwice();
        assertTrue(((KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertEquals(0, Phone.prefs().getInt("detect_on", -1));
        // Face-down locking vibrates for 60 ms.
        assertEquals(60, shadowOf((Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(torch(cameras));

        // After unlocking, three shakes turn the torch on again.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        accel(0, 0, 9.8f);
        shakeThrice();
        assertTrue(torch(cameras));
    }

    @Test
    public void faceDownWithoutDeviceAdminOnUnlockedScreenDoesNotLock() throws Exception {
        startFlat();
        faceDownTwice();
        assertFalse(((KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertEquals(1, Phone.prefs().getInt("detect_on", -1));
    }

    private boolean torch(CameraManager cameras) {
        // Torch state of camera "0", the id torchCamera registered.
        return Shadow.<org.robolectric.shadows.ShadowCameraManager>extract(cameras).getTorchMode("0");
    }

    /** A camera with a torch, and the settings' flashlight box ticked. */
    private CameraManager torchCamera() {
        CameraManager cameras = (CameraManager) Phone.app().getSystemService(Context.CAMERA_SERVICE);
        // A default CameraCharacteristics instance is enough for the shadow to list camera "0".
        shadowOf(cameras).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        Phone.prefs().edit().putInt("flash_ctrl", 1).commit();
        return cameras;
    }

    private void shakeThrice() {
        // y alternates +22, -22, +22 with x and z at zero.
        for (int i = 0; i < 3; i++) accel(0, i % 2 == 0 ? 22 : -22, 0);
    }

    @Test
    public void threeShakesToggleTheTorch() throws Exception {
        CameraManager cameras = torchCamera();
        startFlat();
        // A second flat reading right after startFlat, before shaking.
        accel(0, 0, 9.8f);
        shakeThrice();
        assertTrue(torch(cameras));
        shakeThrice();
        assertFalse(torch(cameras));

        // The settings' flashlight box turned off.
        TiltDetectService.flashCtrl = 0;
        // With flashCtrl 0 the shakes leave the torch off.
        shakeThrice();
        assertFalse(torch(cameras));
    }
}
