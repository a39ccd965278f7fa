/*
 * A launcher screen that turns tilt detection on or off. onCreate ends at once for a
 * configure-action intent; otherwise it reminds the user about usage access at most twice and
 * checks the dimmer when auto is on. Each onStart works out the detection state, stores it as
 * detect_on, asks TiltDetectService to load the detector and shows a matching icon and text. One
 * second later the task moves to the back, and thirty seconds after that the activity finishes.
 * The static isLaunched flag lets a restart cancel those pending steps.
 */
package com.zendanex.chu.smartscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zendanex.chu.smartscreen.utils.ProcessInfo;

public class MainActivity extends AppCompatActivity {

    /**
     * This is the wait, in milliseconds, between moving the task to the back and finishing.
     */
    public static int PENDING_STIME = 30 * 1000; // 30 sec

    private Intent mIntent;
    protected SharedPreferences prefs;

    private Handler mHandler = new Handler();

    private Runnable turnPendding = new Runnable() {
        @Override
        public void run() {
            // This is set before the wait starts, so an onStart during the next 30 seconds knows
            // that callbacks are pending.
            isLaunched = true;
            moveTaskToBack(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    isLaunched = false;
                }
            }, PENDING_STIME);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.initContext(this);

        mIntent = getIntent();
        if (mIntent != null) {
            if(App.CONFIGURE_ACTION.equals(mIntent.getAction())) {
                moveTaskToBack(true);
                finish();
                return;
            }
        }

        prefs = getSharedPreferences("com.zendanex.chu.smartscreen", Context.MODE_PRIVATE);

        // Counts the reminders shown. The first toast is short, the second long, and after that
        // none is shown; the count only rises while the permission is missing.
        int intent_count = prefs.getInt("usage_stats_remind", 0);

        if(intent_count < 2) {
            if (!ProcessInfo.hasPermission(this)) {
                Toast.makeText(this, R.string.usage_access_msg,
                        intent_count == 1 ?
                        Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                        .show();
                prefs.edit()
                        .putInt("usage_stats_remind", ++intent_count)
                        .commit();
            }
        }
        if(prefs.getBoolean("key_auto", false)) TiltDetectService.checkDimmer();
    }

    /**
     * Being static, the flag outlives any single instance of the activity within the process.
     */
    static private boolean isLaunched = false;

    @Override
    protected void onStart() {
        super.onStart();

        int state;

        // The extra turn=1 forces detection on, once: a later start of the same screen flips the
        // stored state (1 to 0, 0 to 1); taskLoad only matters for values other than 0 and 1.
        if (mIntent != null && mIntent.getIntExtra("turn",0) == 1) {
            state = 1;
            mIntent.removeExtra("turn");
        } else {
            state = prefs.getInt("detect_on", 0);

            state = TiltDetectService.taskLoad ?
                    state == 1 ? 0:1 : state == 0 ? 1:0;
        }

        TiltDetectService.runningTask = false;

        // apply updates the in-memory value at once, so detect_on already holds the new state when
        // checkLoadDetecter runs.
        prefs.edit().putInt("detect_on", state).apply();

        TiltDetectService.checkLoadDetecter(this);

        ImageView img = findViewById(R.id.main_switch);
        if(state == 1) img.setImageResource(R.mipmap.ic_launcher2);
        else img.setImageResource(R.mipmap.ic_launcher);

        TextView txt = findViewById(R.id.detect_status);
        if(state == 1) txt.setText(R.string.on_msg);
        else txt.setText(R.string.off_msg);

        // A restart within the window drops the pending turnPendding and finish before turnPendding
        // is reposted below.
        if(isLaunched) mHandler.removeCallbacksAndMessages(null);

        // Schedules the move to the back one second after each start.
        mHandler.postDelayed(turnPendding, 1000);
    }
}
