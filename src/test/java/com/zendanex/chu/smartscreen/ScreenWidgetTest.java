/*
 * Exercises ScreenWidget as the launcher and the notification shade use it: widgets are rendered
 * through Robolectric's AppWidgetManager shadow, their views clicked, and the started activities,
 * toasts, keyguard state and stored "detect_on" checked. setUp starts a fresh process through
 * Phone.newProcess, hands the application to App.initContext, stores detect_on 0 and creates one
 * widget, so its first render shows OFF. Taps on the switch are told apart by timing: tests tap,
 * then waitForTaps sleeps past the double-tap window and idles the looper so the delayed
 * single-tap handling runs. SleepingPowerManager records the time passed to PowerManager.goToSleep
 * so the screen-off button can be checked.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget and the notification's buttons, as the launcher and the shade send them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenWidgetTest.SleepingPowerManager.class)
public class ScreenWidgetTest {

    /** The phone's power manager, which records the hidden goToSleep call. */
    @Implements(PowerManager.class)
    public static class SleepingPowerManager extends ShadowPowerManager {
        /**
         * Zero until goToSleep is reached; static so the test reads it without holding the shadow
         * instance.
         */
        static long sleptAt;

        /**
         * Stands in for the hidden PowerManager.goToSleep(long) under Robolectric.
         */
        @Implementation
        protected void goToSleep(long time) {
            sleptAt = time;
        }
    }

    private AppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
        App.initContext(Phone.app());
        widgets = AppWidgetManager.getInstance(Phone.app());
        // Stored before createWidget so the first render is the OFF state asserted below.
        Phone.prefs().edit().putInt("detect_on", 0).commit();
        // createWidget runs the provider's update for a new id; tap and getViewFor render this id.
        widgetId = shadowOf(widgets).createWidget(ScreenWidget.class, R.layout.xscreen_widget);
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private void tap(int id) {
        // getViewFor inflates the widget's current RemoteViews, so the click fires the
        // PendingIntent set on that view.
        shadowOf(widgets).getViewFor(widgetId).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After the 400 ms double-tap window. */
    private static void waitForTaps() throws InterruptedException {
        // 1000 ms is well past the 400 ms window, and the idle then runs what was posted for the
        // single tap.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view) {
        // getCreatedFromResId gives the resource the drawable came from, so icons compare by
        // R.mipmap ids.
        return shadowOf(((ImageView) view.findViewById(R.id.widget_switch)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void updateShowsStateAndOneTapOpensLauncherSwitch() throws Exception {
        assertEquals("OFF", text(shadowOf(widgets).getViewFor(widgetId), R.id.appwidget_text));
        assertEquals(R.mipmap.ic_launcher, icon(shadowOf(widgets).getViewFor(widgetId)));
        Phone.prefs().edit().putInt("detect_on", 1).commit();
        // Called directly so the widget redraws from the new preference without a broadcast.
        ScreenWidget.syncAppWidgets(Phone.app());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ON", text(shadowOf(widgets).getViewFor(widgetId), R.id.appwidget_text));
        assertEquals(R.mipmap.ic_launcher2, icon(shadowOf(widgets).getViewFor(widgetId)));

        tap(R.id.widget_switch);
        // One tap followed by the wait counts as a single tap, which opens MainActivity with
        // SWITCH_ACTION.
        waitForTaps();
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(App.SWITCH_ACTION, started.getAction());
    }

    @Test
    public void doubleTapLocksThroughDeviceAdminOnly() throws Exception {
        Phone.prefs().edit().putInt("detect_on", 1).commit();
        tap(R.id.widget_switch);
        tap(R.id.widget_switch);
        waitForTaps();
        // Without an active admin the double tap only shows the device-admin message and leaves
        // detection on.
        assertEquals(Phone.app().getString(R.string.device_admin_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Phone.prefs().getInt("detect_on", -1));

        // Makes ScreenListener the active device admin, so the next double tap can lock.
        shadowOf((DevicePolicyManager) Phone.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(Phone.app(), ScreenListener.class));
        tap(R.id.widget_switch);
        tap(R.id.widget_switch);
        waitForTaps();
        assertTrue(((KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertEquals(0, Phone.prefs().getInt("detect_on", -1));
        // No activity started, so the two taps were not also handled as a single tap.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void screenOffButtonPutsScreenToSleep() {
        tap(R.id.screen_switch);
        // Non-zero only if the button's intent reached goToSleep.
        assertNotEquals(0, SleepingPowerManager.sleptAt);
    }

    @Test
    public void textOpensSettingsForThatWidget() {
        // A second widget exists, so the id in the started Intent shows settings opened for the
        // tapped widget.
        shadowOf(widgets).createWidget(ScreenWidget.class, R.layout.xscreen_widget);
        tap(R.id.appwidget_text);
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(WidgetConfigure.class.getName(), started.getComponent().getClassName());
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void notificationSettingsButtonOpensChannelSettings() {
        Intent started = notificationSettings();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        // The channel id is the service's JOB_ID written as a string.
        assertEquals(String.valueOf(TiltDetectService.JOB_ID), started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(Phone.app().getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Android 7.0 opens the app's notification settings, as a new task of its own.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 24 and put back in finally, so later tests see the real level even
        // if the broadcast throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            started = notificationSettings();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // On 7.0 the package travels under the literal "app_package" extra.
        assertEquals(Phone.app().getPackageName(), started.getStringExtra("app_package"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** What the button's PendingIntent sends: Robolectric keeps that Intent by reference, and
     * linkNotification goes on to set another action on the same object. */
    private static Intent notificationSettings() {
        // An explicit broadcast to ScreenWidget with OFFNOTIFY_ACTION, as the notification's
        // button sends it.
        Phone.app().sendBroadcast(new Intent(Phone.app(), ScreenWidget.class).setAction(App.OFFNOTIFY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the activity from the queue, so each call sees only what
        // its own broadcast started.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }
}
