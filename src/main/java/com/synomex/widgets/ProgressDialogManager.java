package com.synomex.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import com.synomex.R;

/**
 * A lazily created single instance. The dialog reference is static, so at most one dialog is
 * tracked at a time.
 */
public class ProgressDialogManager {

    private static ProgressDialogManager dialogManager;

    private static ProgressDialog progressDialog;

    public static ProgressDialogManager getInstance() {
        if (dialogManager == null) {
            dialogManager = new ProgressDialogManager();
        }
        return dialogManager;
    }

    /**
     * Show progress dialog (cancelable)
     *
     * @param mContext
     * @param msg
     */
    public void showProgressDialog(Context mContext, String msg) {
        showProgressDialog(mContext, msg, true);

    }

    /**
     * Show progress dialog
     *
     * @param mContext
     * @param msg
     * @param isCancelable
     */
    public void showProgressDialog(Context mContext, String msg,
                                   boolean isCancelable) {
        // A null context shows nothing.
        if (mContext != null) {
            // Each call creates a new dialog and replaces the stored reference. A dialog still
            // tracked from an earlier call is dismissed first.
            dismissProgressDialog();
            progressDialog = new ProgressDialog(mContext, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (Build.VERSION.SDK_INT < 21) {
                // Below API 21 the window background is made fully transparent (ARGB 0).
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            progressDialog.setCancelable(isCancelable);
            // One flag controls both back-button cancel and outside-touch cancel.
            progressDialog.setCanceledOnTouchOutside(isCancelable);
            progressDialog.show();
        }
    }

    /**
     * Check progress dialog showing or not.
     *
     * @return
     */
    public boolean isShowingProgressDialog() {
        return progressDialog == null ? false : progressDialog.isShowing();
    }

    /**
     * Dismiss Progress dialog
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes isShowingProgressDialog return false and makes repeated
            // dismiss calls do nothing.
            progressDialog = null;
        }
    }


    private ProgressDialogManager() {

    }

    public static class ModifiedProgressDialog extends ProgressDialog {
        public ModifiedProgressDialog(Context context) {
            super(context);
        }

        @Override
        public void show() {
            // The indeterminate drawable is replaced only after super.show() has run.
            super.show();
            setIndeterminateDrawable(getContext().getResources()
                    .getDrawable(R.drawable.circle_progress_background));
        }
    }

}
