package com.synomex.broadcastreceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.synomex.App;
import com.synomex.DashboardActivity;
import com.synomex.Foreground;
import com.synomex.R;

import java.lang.ref.WeakReference;

/**
 * Tells the user, while the app is in the foreground, that the role (and with it the app's
 * settings) changed. Confirming restarts the app from its launcher so every screen reloads.
 */
public class UserRoleChangeReceiver extends BroadcastReceiver {

    // Created with the receiver in App.onCreate, so the manager sees every activity resume.
    private final DialogManager dialogManager = DialogManager.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Foreground.get().isForeground() && !dialogManager.isShowingDialog()) {
            dialogManager.showAlertDialog(context, R.string.label_app_config_change);
        }
    }

    /**
     * One shared alert at a time, shown over the activity in front. The receivers only hold the
     * application context, so the manager follows the resumed activity itself.
     */
    public static class DialogManager implements Application.ActivityLifecycleCallbacks {

        private static DialogManager sInstance;
        private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
        private AlertDialog dialog;
        private WeakReference<Activity> dialogActivity = new WeakReference<>(null);

        public static synchronized DialogManager getInstance() {
            if (sInstance == null) {
                sInstance = new DialogManager();
                App.getInstance().registerActivityLifecycleCallbacks(sInstance);
            }
            return sInstance;
        }

        public boolean isShowingDialog() {
            return dialog != null && dialog.isShowing();
        }

        /**
         * The alert's OK restarts the app from its launcher screen.
         */
        public void showAlertDialog(final Context ctx, int messageResId) {
            showAlertDialog(ctx.getString(messageResId), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Context appContext = ctx.getApplicationContext();
                    Intent intent = new Intent(appContext, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appContext.startActivity(intent);
                }
            });
        }

        /**
         * Shows a message that can only be closed through its OK button. Nothing is shown when no
         * activity is in front. Returns whether the alert is up.
         */
        boolean showAlertDialog(CharSequence message, DialogInterface.OnClickListener onOk) {
            Activity activity = resumedActivity.get();
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            if (isShowingDialog()) {
                dialog.dismiss();
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.label_ok, onOk)
                    .create();
            dialog.show();
            dialogActivity = new WeakReference<>(activity);
            return true;
        }

        Activity getResumedActivity() {
            return resumedActivity.get();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (resumedActivity.get() == activity) {
                resumedActivity = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (dialogActivity.get() == activity) {
                dialog = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
