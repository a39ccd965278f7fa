/*
 * Opens WidgetConfigure and AlertActivity through Robolectric's activity controller and checks
 * what their controls write and start: preferences, activity results, permission requests,
 * system-settings intents, dialogs and log text. Every test begins with Phone.newProcess and ends
 * with Phone.stop. open fixes the component to WidgetConfigure and runs it through setup, so only
 * the Intent's action and extras differ: ACTION_MAIN from the launcher keeps the screen open for
 * updating, while CONFIGURE_ACTION without a widget id closes it. SystemOnlySecureSettings makes
 * Settings.Secure.putString throw, as for an app lacking WRITE_SECURE_SETTINGS, for the one test
 * that names it in @Config.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendanex.chu.smartscreen.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The settings screen (WidgetConfigure), its app picker, the log and the overlay explanation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static WidgetConfigure open(Intent intent) {
        return Robolectric.buildActivity(WidgetConfigure.class,
                intent.setClass(Phone.app(), WidgetConfigure.class)).setup().get();
    }

    private static WidgetConfigure fromLauncher() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void placingWidgetStoresSettingsRedrawsWidgetAndReloadsDetector() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(Phone.app());
        App.initContext(Phone.app());
        // detect_on 0 when the widget is created, so it first renders OFF; set to 1 next, so the
        // later ON text shows the screen redrew it.
        Phone.prefs().edit().putInt("detect_on", 0).commit();
        int widgetId = shadowOf(widgets).createWidget(ScreenWidget.class, R.layout.xscreen_widget);
        Phone.prefs().edit().putInt("detect_on", 1).commit();
        WidgetConfigure activity = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The first run's defaults are shown: auto mode, priority 3, 30 minutes.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_auto)).isChecked());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.sp_priority)).getSelectedItemPosition());
        assertTrue(((RadioButton) activity.findViewById(R.id.sleeplong_10m)).isChecked());
        assertEquals(activity.getString(R.string.add_widget), text(activity, R.id.add_button));

        activity.findViewById(R.id.rb_manual).performClick();
        ((Spinner) activity.findViewById(R.id.sp_priority)).setSelection(1);
        activity.findViewById(R.id.sleeplong_15m).performClick();
        activity.findViewById(R.id.add_button).performClick();

        assertEquals(0, Phone.prefs().getInt("mode", -1));
        assertEquals(1, Phone.prefs().getInt("priority", -1));
        assertEquals(45, Phone.prefs().getInt("sleep_hlong", -1));
        // The result carries the widget id with RESULT_OK, as the launcher requires before it
        // places a configured widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertEquals("ON", text(shadowOf(widgets).getViewFor(widgetId), R.id.appwidget_text));
        // Saving also started a service.
        assertNotNull(shadowOf(Phone.app()).getNextStartedService());
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensForUpdateAndNoWidgetIdCloses() {
        WidgetConfigure activity = fromLauncher();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.update_widget), text(activity, R.id.add_button));
        // CONFIGURE_ACTION with no EXTRA_APPWIDGET_ID closes the screen at once.
        assertTrue(open(new Intent(App.CONFIGURE_ACTION)).isFinishing());
    }

    /** The phone's secure settings, which only the system may write. */
    @Implements(Settings.Secure.class)
    public static class SystemOnlySecureSettings extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static boolean putString(ContentResolver resolver, String name, String value) {
            throw new SecurityException("writing secure settings needs " + Manifest.permission.WRITE_SECURE_SETTINGS);
        }
    }

    @Test
    @Config(shadows = SystemOnlySecureSettings.class)
    public void boxesAskForPermissionsAndOpenSystemScreens() {
        // Usage-stats access is set to ignored, so the usage box starts unticked and a click opens
        // the system's screen.
        shadowOf((AppOpsManager) Phone.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Phone.app().getPackageName(),
                AppOpsManager.MODE_IGNORED);
        WidgetConfigure activity = fromLauncher();
        CheckBox flashlight = activity.findViewById(R.id.cb_flashlight);
        flashlight.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.FLASHLIGHT, request.requestedPermissions[0]);
        // Clicking the box only requests FLASHLIGHT; nothing is stored until the request is
        // answered.
        assertFalse(Phone.prefs().contains("flash_ctrl"));
        // The user grants it in the system's prompt.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.FLASHLIGHT);
        // Delivers the result with the request's own code and permissions, as the system would
        // after the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(flashlight.isChecked());
        assertEquals(1, Phone.prefs().getInt("flash_ctrl", -1));
        // The static TiltDetectService.flashCtrl is set together with the preference.
        assertEquals(1, TiltDetectService.flashCtrl);

        // Empties the queue so the next reads see only activities started by the box clicks.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.cb_deviceadmin).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.cb_usagestates).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Unticked with the right to write settings: the system's screen takes usage access back.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // The second click unticks the box, and the usage-access screen opens again even with
        // WRITE_SETTINGS granted.
        activity.findViewById(R.id.cb_usagestates).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    private static ListView pickApps(WidgetConfigure activity) {
        activity.findViewById(R.id.btn_sel_apps).performClick();
        // The list lives in the dialog the button just opened.
        return ShadowDialog.getLatestDialog().findViewById(R.id.day_select);
    }

    private static int position(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared as plain label strings.
            if (label.equals(list.getItemAtPosition(i))) return i;
        }
        return -1;
    }

    @Test
    public void appPickerListsLabelsPreChecksStoredChoiceAndSavesIt() {
        Phone.install("com.example.beta", "Beta");
        Phone.install("com.example.alpha", "Alpha");
        // The stored choice names one installed app and one that is not installed.
        Phone.prefs().edit().putString("sel_packages", "com.example.beta,com.example.gone").commit();
        WidgetConfigure activity = fromLauncher();
        // Only the installed app appears; com.example.gone is left out of the summary.
        assertEquals(" + Beta", text(activity, R.id.selected_apps));

        ListView list = pickApps(activity);
        int alpha = position(list, "Alpha");
        int beta = position(list, "Beta");
        // Alpha comes before Beta even though it was installed after it.
        assertTrue(alpha >= 0 && alpha < beta);
        assertFalse(list.isItemChecked(alpha));
        assertTrue(list.isItemChecked(beta));
        list.setItemChecked(alpha, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saved in list order, and the uninstalled package is no longer stored.
        assertEquals("com.example.alpha,com.example.beta", Phone.prefs().getString("sel_packages", null));
        // Each app is a " + " line, joined by "\r\n".
        assertEquals(" + Alpha\r\n + Beta", text(activity, R.id.selected_apps));
        // Reopening the picker pre-checks the newly saved app at the same position.
        assertTrue(pickApps(activity).isItemChecked(alpha));
    }

    @Test
    public void logKeepsLinesWrittenWhileOpenAndLongPressOnCancelShowsThem() {
        Logger.init(Phone.app());
        Logger.i("Test", "kept line");
        // Lines logged after stop must not appear in the log shown below.
        Logger.stop();
        Logger.i("Test", "after stop");
        // A long press on cancel, not a click, opens the log dialog.
        fromLauncher().findViewById(R.id.btn_cancel).performLongClick();
        String log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Each entry appears as the tag, a colon and the message.
        assertTrue(log.contains("Test: kept line"));
        assertFalse(log.contains("after stop"));
    }

    @Test
    public void overlayExplanationLeadsToPermissionSettingsThenCloses() {
        // setup alone makes the activity show its explanation dialog.
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.draw_overlay_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings Intent targets this app through a "package:" URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The activity finishes once it has opened the settings screen.
        assertTrue(activity.isFinishing());
    }
}
