// Stand-in for the Sandrios camera library (not served by any registry). A camera is a device, so this plain
// stand-in keeps the builder the app calls and hands the capture to the device's own camera app
// (MediaStore.ACTION_IMAGE_CAPTURE or ACTION_VIDEO_CAPTURE) when one is installed; otherwise nothing starts.
package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

public class SandriosCamera {

    /** Media action of a video capture; any other value captures a photo. */
    private static final int MEDIA_ACTION_VIDEO = 100;

    private final Activity activity;
    private final int requestCode;
    private int mediaAction;

    public SandriosCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        return this;
    }

    public SandriosCamera setMediaAction(int mediaAction) {
        this.mediaAction = mediaAction;
        return this;
    }

    public SandriosCamera enableImageCropping(boolean enableImageCropping) {
        return this;
    }

    public SandriosCamera shouldShowCustomPreview(boolean showCustomPreview) {
        return this;
    }

    public SandriosCamera setIntstructionText(String instructionText) {
        return this;
    }

    public void launchCamera() {
        Intent intent = captureIntent();
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** The result goes to the fragment's onActivityResult. */
    public void launchCamera(Fragment fragment) {
        Intent intent = captureIntent();
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    private Intent captureIntent() {
        Intent intent = new Intent(mediaAction == MEDIA_ACTION_VIDEO
                ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }
}
