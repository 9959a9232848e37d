package com.synomex.broadcastreceiver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.synomex.Foreground;
import com.synomex.R;

/**
 * Sent when the server names a newer required app version. While the app is in front, an alert
 * that cannot be dismissed asks for the update; its OK opens the store page and closes the app.
 */
public class ForceAppUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final UserRoleChangeReceiver.DialogManager dialogManager = UserRoleChangeReceiver.DialogManager.getInstance();
        if (!Foreground.get().isForeground() || dialogManager.isShowingDialog()) {
            return;
        }
        dialogManager.showAlertDialog(context.getString(R.string.msg_app_upgrade_required), new DialogInterface.OnClickListener() {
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
