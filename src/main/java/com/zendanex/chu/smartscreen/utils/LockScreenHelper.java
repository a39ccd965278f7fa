/*
 * True when KeyguardManager reports the keyguard as not locked at the moment of the call.
 */
package com.zendanex.chu.smartscreen.utils;

import android.app.KeyguardManager;
import android.content.Context;

public class LockScreenHelper {

    public static boolean isScreenUnlocked(Context context) {
        return !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
