package com.synomex.utils;

import android.app.Activity;
import android.content.Intent;

import com.synomex.fragment.SupportBaseFragment;
import com.sandrios.sandriosCamera.internal.SandriosCamera;
import com.xinlan.imageeditlibrary.picchooser.SelectPictureActivity;

/**
 * <p>
 * This class provides the implementation of Custom Camera Library from sandriosCamera
 * and CustomImage Picker.
 */

public class CustomCameraManager {

    /**
     * Request codes handed to the camera, so onActivityResult can tell which capture returned.
     * Keep them distinct from other request codes in the app.
     */
    public static final int CAPTURE_MEDIA_PHOTO = 368;
    public static final int CAPTURE_MEDIA_VIDEO = 369;
    public static final int CAPTURE_MEDIA_BOTH = 370;

    /**
     * Static helpers only; never instantiated.
     */
    private CustomCameraManager() {

    }

    /**
     * Launch Instance of the Custom Camera for Capturing Photo from the Activity.
     **/
    public static void launchCameraFromActivity(Activity activity, boolean showPicker, String titleToobar,
                                                boolean enablePreview) {
        new SandriosCamera(activity, CAPTURE_MEDIA_PHOTO)
                .setShowPicker(showPicker)
                .setMediaAction(101)
                .enableImageCropping(false)
                .shouldShowCustomPreview(enablePreview)
                .setIntstructionText(titleToobar)
                .launchCamera();
    }

    /**
     * Launch Instance of the Custom Camera for Capturing Photo from the Fragment.
     **/
    public static void launchCameraFromFragment(SupportBaseFragment fragment, boolean showPicker, String titleToobar,
                                                boolean enablePreview) {
        // A detached fragment has no activity to build the camera from, so the launch is skipped
        // silently and no result will arrive.
        if (fragment != null && fragment.getActivity() != null) {
            // Launching through the fragment sends the result to the fragment's onActivityResult,
            // not the activity's.
            new SandriosCamera(fragment.getActivity(), CAPTURE_MEDIA_PHOTO)
                    .setShowPicker(showPicker)
                    .setMediaAction(101)
                    .enableImageCropping(false)
                    .shouldShowCustomPreview(enablePreview)
                    .setIntstructionText(titleToobar)
                    .launchCamera(fragment);
        }
    }

    /**
     * Launch Instance of the Custom Camera for Capturing Video from the Fragment.
     **/
    public static void launchVideoFromFragment(SupportBaseFragment fragment) {
        if (fragment != null && fragment.getActivity() != null) {
            new SandriosCamera(fragment.getActivity(), CAPTURE_MEDIA_VIDEO)
                    .setShowPicker(false)
                    .setMediaAction(100)
                    .enableImageCropping(false)
                    .launchCamera(fragment);
        }
    }

    /**
     * Launch Instance of the Custom Camera for Capturing Video from the Activity.
     **/
    public static void launchVideoFromActivity(Activity activity) {
        new SandriosCamera(activity, CAPTURE_MEDIA_VIDEO)
                .setShowPicker(false)
                .setMediaAction(100)
                .enableImageCropping(false)
                .launchCamera();
    }

    /**
     * Get local File url when video is captured through camera.
     **/
    public static String getFilePathFromIntent(Intent data) {
        // A null result intent yields null, so callers must handle null before using the path.
        if (data == null) {
            return null;
        } else {
            // The key must match the extra name the camera library writes. A missing extra also
            // gives null.
            return data.getStringExtra("com.sandrios.sandriosCamera.camera_video_file_path");
        }
    }

    /**
     * Launch the custom image picker from the fragment.
     *
     * @param requestCode request code passed on to the picker.
     */
    public static void launchCustomImageGallery(SupportBaseFragment fragment, String toolbarTitle, String toolbarColor, int requestCode) {
        // With a null fragment nothing starts, so the caller gets no result for requestCode.
        if (fragment != null) {
            SelectPictureActivity.startActivityForResultImage(fragment, 0, toolbarTitle, toolbarColor, requestCode);
        }
    }

    /**
     * Launch the custom image picker from the activity.
     *
     * @param requestCode request code passed on to the picker.
     */
    public static void launchCustomImageGallery(Activity activity, String toolbarTitle, String toolbarColor, int requestCode) {
        if (activity != null) {
            SelectPictureActivity.startActivityForResultImage(activity, 0, toolbarTitle, toolbarColor, requestCode);
        }
    }

    /**
     * Launch the custom video picker from the fragment.
     *
     * @param requestCode request code passed on to the picker.
     */
    public static void launchCustomVideoGallery(SupportBaseFragment fragment, String toolbarTitle, String toolbarColor, int requestCode) {
        if (fragment != null) {
            // Same launch as the image picker, except the second argument is 1 instead of 0 and
            // the video entry point is used.
            SelectPictureActivity.startActivityForResultVideo(fragment, 1, toolbarTitle, toolbarColor, requestCode);
        }
    }

}
