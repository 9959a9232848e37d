package com.synomex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.synomex.R;
import com.synomex.constant.AppConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the camera, gallery and file pickers for a screen (a fragment, which gets the result
 * in onActivityResult) and crops profile pictures. Request codes: 100 photo, 103 gallery picture,
 * 104 wallpaper picture, 105 video, 107 file or audio, 106 crop result (extras "return-data" Uri and
 * "cropped-image-path").
 */
public class CameraManager {

    private static final int REQUEST_GALLERY = 103;
    private static final int REQUEST_WALLPAPER = 104;
    private static final int REQUEST_CROP = 106;
    private static final int REQUEST_FILE = 107;
    private static final int CROP_SIZE = 512;

    private Fragment fragment;
    private Uri outputUri;
    private String fileName;

    public CameraManager(Fragment fragment) {
        this.fragment = fragment;
    }

    public static CameraManager getInstance(Fragment fragment) {
        return new CameraManager(fragment);
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    /** Name of the cropped group picture (doCrop(true)). */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Lets the user take a profile picture with the camera or choose one from the gallery.
     */
    public void captureImageInitialization(Activity activity, Fragment fragment) {
        if (fragment != null) {
            this.fragment = fragment;
        }
        String[] choices = {activity.getString(R.string.take_photo), activity.getString(R.string.choose_from_gallery)};
        new AlertDialog.Builder(activity).setTitle(R.string.profile_photo)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            launchCameraFromFragment(AppConstant.MessageType.TYPE_IMAGE, 100);
                        } else {
                            launchGalleryIntent();
                        }
                    }
                }).show();
    }

    public void launchCameraFromFragment(int mediaType, int requestCode) {
        launchCapture(MediaStore.ACTION_IMAGE_CAPTURE, getOutputMediaFile(mediaType, ".jpg", null), requestCode);
    }

    public void launchVideoFromFragment(int mediaType, int requestCode) {
        launchCapture(MediaStore.ACTION_VIDEO_CAPTURE, getOutputMediaFile(mediaType, ".mp4", null), requestCode);
    }

    private void launchCapture(String action, File output, int requestCode) {
        outputUri = output == null ? null : Uri.fromFile(output);
        Intent intent = new Intent(action);
        if (outputUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }
        start(intent, requestCode);
    }

    /** A picture or video from the gallery (103). */
    public void launchGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, REQUEST_GALLERY);
    }

    /** A picture for the chat background (104). */
    public void launchWallpaperGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, REQUEST_WALLPAPER);
    }

    /** An audio file (107). */
    public void launchAudioIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, REQUEST_FILE);
    }

    /** Any file (107). */
    public void launchFileBrowserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, REQUEST_FILE);
    }

    private void start(Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Utility.showMessage(fragment.getActivity(), R.string.err_occurred_msg);
        }
    }

    /**
     * Cuts the middle square out of the picture at the output Uri, saves it as the cropped
     * picture ("me", or the name set for a group) and hands it to the fragment as a crop result
     * (106).
     */
    public void doCrop(boolean isGroup) {
        final File cropped = setUpCroppedFile(isGroup && !Utility.isEmpty(fileName) ? fileName : "me");
        boolean saved = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = fragment.getActivity().getContentResolver().openInputStream(outputUri);
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture != null) {
                int size = Math.min(picture.getWidth(), picture.getHeight());
                Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2, (picture.getHeight() - size) / 2, size, size);
                Bitmap scaled = Bitmap.createScaledBitmap(square, Math.min(size, CROP_SIZE), Math.min(size, CROP_SIZE), true);
                out = new FileOutputStream(cropped);
                saved = scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage("CameraManager", e);
        } finally {
            FileUtility.closeQuietly(in);
            FileUtility.closeQuietly(out);
        }
        if (!saved) {
            Utility.showMessage(fragment.getActivity(), R.string.picture_load_failed);
            return;
        }
        final Intent data = new Intent();
        data.putExtra("return-data", Uri.fromFile(cropped));
        data.putExtra("cropped-image-path", cropped.getAbsolutePath());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    fragment.onActivityResult(REQUEST_CROP, Activity.RESULT_OK, data);
                }
            }
        });
    }

    /** The cropped profile picture kept under this name ("me" for the user's own). */
    public static File setUpCroppedFile(String name) {
        File dir = new File(Utility.getRootDirPath(), "Cropped");
        Utility.makeDirectory(dir);
        return new File(dir, Utility.getValidString(name).replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg");
    }

    public static File getGroupProfileCroppedFile(String groupName) {
        return setUpCroppedFile(groupName);
    }

    /**
     * A new file for a capture or recording of the content type (1 image, 2 video, 5 audio) in
     * the app's media folder; named by the time when no name is given.
     */
    public static File getOutputMediaFile(int mediaType, String extension, String fileName) {
        File dir = Utility.getMediaTypeDir(mediaType);
        String name = Utility.isEmpty(fileName)
                ? (mediaType == AppConstant.MessageType.TYPE_VIDEO ? "VID-" : "IMG-")
                + SynomexHelper.covertMilliSecForFileName(System.currentTimeMillis()) : fileName;
        return new File(dir, name.endsWith(extension) ? name : name + extension);
    }

    public static File getRecordingAudioFile(String fileName) {
        return getOutputMediaFile(AppConstant.MessageType.TYPE_AUDIO, ".m4a", fileName);
    }
}
