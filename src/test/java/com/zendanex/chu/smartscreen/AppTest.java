/*
 * Robolectric tests of App's start-up. They cover the first-run defaults in preferences and their
 * reset when the package version changes. They also cover the launcher entry that follows the
 * detection setting, and the torch's hold on the camera before Android 6. The camera test swaps in
 * a camera shadow that allows only one open at a time.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String PACKAGE = "com.zendanex.chu.smartscreen";

    @Test
    public void firstRunDefaultsAreKeptUntilTheVersionChanges() {
        App.initContext(Phone.app());
        assertEquals(1, Phone.prefs().getInt("mode", -1));
        assertEquals(3, Phone.prefs().getInt("priority", -1));
        assertEquals(1, Phone.prefs().getInt("detect_on", -1));
        assertEquals(30, Phone.prefs().getInt("sleep_hlong", -1));
        assertEquals("Version: 1.0", Phone.prefs().getString("versionname", null));

        // A changed mode must survive a second initContext while the package version is unchanged.
        Phone.prefs().edit().putInt("mode", 0).commit();
        App.initContext(Phone.app());
        assertEquals(0, Phone.prefs().getInt("mode", -1));

        // Raising versionName to 2.0 in the package manager makes initContext put mode back to its
        // default 1 and store the new label.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionName = "2.0";
        App.initContext(Phone.app());
        assertEquals(1, Phone.prefs().getInt("mode", -1));
        assertEquals("Version: 2.0", Phone.prefs().getString("versionname", null));
    }

    /**
     * Reads the enabled state that the package manager holds for one component of this app.
     */
    private static int state(String component) {
        return Phone.app().getPackageManager().getComponentEnabledSetting(new ComponentName(PACKAGE, component));
    }

    @Test
    public void syncIconSwitchesLauncherEntryWithDetection() {
        String main = PACKAGE + ".MainActivity";
        String on = PACKAGE + ".on";
        Phone.prefs().edit().putInt("detect_on", 1).commit();
        App.syncIcon(Phone.app());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(on));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(main));

        // Already recorded: nothing changes.
        Phone.app().getPackageManager().setComponentEnabledSetting(new ComponentName(PACKAGE, main),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        App.syncIcon(Phone.app());
        // DEFAULT would have been overwritten if syncIcon re-applied the states on every call.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(main));

        Phone.prefs().edit().putInt("detect_on", 0).commit();
        App.syncIcon(Phone.app());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(on));
    }

    /** A phone's camera: one client at a time may hold it. */
    @Implements(Camera.class)
    public static class SingleClientCamera extends ShadowCamera {
        /**
         * Static and shared by every shadowed Camera. open raises it and release lowers it.
         */
        static int held;

        @Implementation
        protected static Camera open() {
            // A second open while the camera is held throws, so code that opened twice without
            // releasing would fail here.
            if (held > 0) throw new RuntimeException("Fail to connect to camera service");
            held++;
            return ShadowCamera.open();
        }

        @Implementation
        protected void release() {
            held--;
            super.release();
        }
    }

    @Test
    @Config(shadows = SingleClientCamera.class)
    public void torchBeforeAndroid6HoldsTheCameraOnlyWhileOn() {
        App.initContext(Phone.app());
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 22 makes flashLight take its pre-Marshmallow camera path. The finally
        // block puts the real value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            App.flashLight(true);
            // A count of 1 while on and 0 after off shows the camera is opened for on and released
            // for off, not kept open.
            assertEquals(1, SingleClientCamera.held);
            App.flashLight(false);
            assertEquals(0, SingleClientCamera.held);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
