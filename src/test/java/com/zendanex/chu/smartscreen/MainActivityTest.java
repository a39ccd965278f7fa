/*
 * Launches MainActivity from a launcher intent. The tests check that each start flips detect_on
 * and that the status text and the switch icon follow the new value. A turn extra sets detection
 * on, and bringing the same activity instance back to the front flips it again.
 */
package com.zendanex.chu.smartscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent fromLauncher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, fromLauncher()).setup().get();
    }

    /**
     * Checks the stored value, the status text and the resource the switch icon was created from,
     * all against one expected state.
     */
    private void assertShows(MainActivity activity, int detectOn, int text, int icon) {
        assertEquals(detectOn, App.getSharedPreferences().getInt("detect_on", -1));
        assertEquals(activity.getString(text),
                ((TextView) activity.findViewById(R.id.detect_status)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.main_switch))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachLauncherStartTogglesDetection() {
        // The first run stores detect_on=1, so the first start turns it off.
        assertShows(launch(), 0, R.string.off_msg, R.mipmap.ic_launcher);
        assertShows(launch(), 1, R.string.on_msg, R.mipmap.ic_launcher2);
    }

    @Test
    public void turnExtraForcesOnOnceAndReopeningTheKeptScreenToggles() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                fromLauncher().putExtra("turn", 1)).setup();
        assertShows(screen.get(), 1, R.string.on_msg, R.mipmap.ic_launcher2);
        // Within the 30 s keep-alive the launcher brings the same screen back.
        screen.pause().stop().restart().resume();
        assertShows(screen.get(), 0, R.string.off_msg, R.mipmap.ic_launcher);
    }
}
