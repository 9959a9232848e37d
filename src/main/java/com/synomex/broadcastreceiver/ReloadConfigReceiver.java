/*
 * On a config-change broadcast, drops the branding logo from the in-memory bitmap cache and
 * deletes its thumbnail file. It then shows an alert through the shared DialogManager, but only
 * while the app is in the foreground and no dialog from that manager is already showing.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synomex.App;
import com.synomex.Foreground;
import com.synomex.R;
import com.synomex.utils.Utility;

import java.io.File;

/**
 * Receiver that clears the cached branding logo and tells the user when the app config changes
 */

public class ReloadConfigReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        removeBrandingLogoFromCache();
        UserRoleChangeReceiver.DialogManager dialogManager = UserRoleChangeReceiver.DialogManager.getInstance();
        // The isShowingDialog check stops repeated broadcasts from stacking alerts.
        if (Foreground.get().isForeground() && !dialogManager.isShowingDialog()) {
            dialogManager.showAlertDialog(context, R.string.label_app_config_change);
        }
    }

    private void removeBrandingLogoFromCache() {
        // Both the memory-cache entry and the thumbnail file are keyed by the app_name string.
        App.getInstance().removeBitmapToMemoryCache(App.getInstance().getApplicationContext().getString(R.string.app_name));
        File custDevDir = Utility.generateLocalFilePathForThumbnail(App.getInstance().getApplicationContext().getString(R.string.app_name));
        if (custDevDir != null && custDevDir.exists()) {
            custDevDir.delete();
        }
    }
}
