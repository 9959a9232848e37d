package com.synomex.broadcastreceiver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.synomex.Foreground;

/**
 * Sent when the server names a newer required app version. While the app is in front, an alert
 * that cannot be dismissed asks for the update; its OK opens the store page and closes the app.
 */
public class ForceAppUpgradeReceiver extends BroadcastReceiver {

    private static final String MESSAGE = "A newer version of this app is required. Please update it to continue.";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final UserRoleChangeReceiver.DialogManager dialogManager = UserRoleChangeReceiver.DialogManager.getInstance();
        if (!Foreground.get().isForeground() || dialogManager.isShowingDialog()) {
            return;
        }
        dialogManager.showAlertDialog(MESSAGE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context appContext = context.getApplicationContext();
                Intent store = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appContext.getPackageName()));
                store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    appContext.startActivity(store);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                Activity activity = dialogManager.getResumedActivity();
                if (activity != null) {
                    activity.finishAffinity();
                }
            }
        });
    }
}
