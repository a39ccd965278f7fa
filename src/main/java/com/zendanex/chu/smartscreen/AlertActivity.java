/*
 * Shows one dialog from onCreate. Its yes button hands this activity to PermissionChecker, which
 * opens the overlay-permission settings. Every way the dialog closes, including either button,
 * ends in onDismiss, which finishes the activity.
 */
package com.zendanex.chu.smartscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zendanex.chu.smartscreen.utils.PermissionChecker;

/**
 * Opened when the dimmer is asked for without the overlay permission: explains it, leads to the
 * permission settings, then closes.
 */
public class AlertActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dismiss listener goes on the dialog that show() returns. The no button has no
        // listener of its own and only closes the dialog, which still reaches onDismiss.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.draw_overlay_msg)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .show()
                .setOnDismissListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionChecker.requestDrawOverlayPermission(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
