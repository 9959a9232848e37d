/*
 * Shows one image full screen: a chat media file, a user's profile photo or a group's profile
 * photo, with the mode fixed by the arguments read in onCreate. When the activity is created it
 * either decodes a local file or shows a dimmed thumbnail placeholder while an ImageDownloaderTask
 * fetches the photo and reports back through the download callbacks. The edit menu item starts a
 * CameraManager capture or pick, and onActivityResult chains the result through crop, a copy into
 * "Profile Pictures" and a ProfileUploader upload. Upload callbacks, which may arrive off the main
 * thread, update local records and post view changes through uiHandler. The path fields, the
 * decoded bitmap and the progress bar are shared across these flows.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.AppTrackerActivity;
import com.synomex.R;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.backgroundtask.ProfileUploader;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IFileDownloadCallback;
import com.synomex.delegate.IUICallBack;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.DownloadRequest;
import com.synomex.restrequest.ImageDownloaderTask;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.service.UserManager;
import com.synomex.utils.CameraManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MailUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Implements the download, UI and upload callback interfaces so that one instance receives events
 * from both the downloader task and the uploader.
 */
public class UserProfilePhotoFragment extends BaseFragment
        implements IUICallBack, IFileDownloadCallback, BaseFragment.OnUploadListener {
    /**
     * Used as the fragment transaction tag in pushFragment and as a prefix in log messages.
     */
    public static final String TAG = UserProfilePhotoFragment.class.getSimpleName();
    /**
     * Only this argument key is a constant; the other keys are literals that must match between
     * the createProfilePhotoBundleData overloads and onCreate.
     */
    public static final String EXTRA_PROFILE_PHOTO_URI = "profilePhotoUri";

    private TouchImageView fullProfilePicView;
    private TextView captionTv;
    CameraManager cameraManager;
    /**
     * Holds the last bitmap decoded by showFullProfilePhoto so that onDestroyView can recycle it.
     */
    Bitmap bitmap = null;

    private String caption, photoUri, targetId, phNumber, name;
    private ProgressBar progressBar;
    /**
     * Source URL for the placeholder image shown by loadDefaultImage while a download runs.
     */
    private String profileThumbURL;
    /**
     * An empty key means there is no server copy to fetch, so the progress bar is hidden instead
     * of starting a download.
     */
    private String profileKey = null;
    ImageDownloaderTask imageDownloaderTask;
    private ProfileUploader profileUploader;
    private boolean isGroup, isPublic;
    /**
     * A non-empty value switches the fragment into chat media mode (see isChatMedia), which hides
     * the edit item and shares by media id.
     */
    private String mediaId;
    /**
     * Bound to the looper of the thread that constructs the fragment; upload callbacks post their
     * view changes through it.
     */
    final Handler uiHandler = new Handler();
    private Uri mImageCaptureUri;
    SynomexPref pref;

    private RelativeLayout bottomViewLayout;
    private TextView messageInfo;
    private TextView targetNameTv;
    /**
     * Stays 0 when the argument is absent, and the bottom info bar is shown only for positive
     * values.
     */
    private long messageTime = 0;

    UserManager userManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives activity recreation, so onCreate does not run again and
        // the fields keep their values while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // getArguments() must be non-null, so the fragment has to be created with a bundle such as
        // one from createProfilePhotoBundleData.
        photoUri = getArguments().getString(EXTRA_PROFILE_PHOTO_URI);
        targetId = getArguments().getString("extra_user_id");
        phNumber = getArguments().getString("extra_phone_number");
        isGroup = getArguments().getBoolean("extra_is_group");
        name = getArguments().getString("extra_user_name");
        profileKey = getArguments().getString("extra_profile_key");
        profileThumbURL = getArguments().getString("extra_profile_thumb_url");
        isPublic = getArguments().getBoolean("extra_is_public");
        mediaId = getArguments().getString("extra_media_Id");
        // containsKey is needed because only the longer overloads put messageTime and caption, and
        // the short one leaves them out.
        messageTime = getArguments().containsKey("messageTime") ? getArguments().getLong("messageTime") : 0;
        caption = getArguments().containsKey("caption") ? getArguments().getString("caption") : null;
        // Read by checkUserIsCurrentUser to compare the stored user id with targetId.
        pref = new SynomexPref(getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_photo_layout, container, false);
        // initView must run before onResume and onActivityCreated, because both touch these view
        // fields.
        initView(view);
        return view;
    }

    private void initView(View view) {
        fullProfilePicView = view.findViewById(R.id.full_user_profile_image_view);
        progressBar = view.findViewById(R.id.progress_bar_view);
        bottomViewLayout = view.findViewById(R.id.bottomViewLayout);
        messageInfo = view.findViewById(R.id.messageInfo);
        captionTv = view.findViewById(R.id.captionTv);
        targetNameTv = view.findViewById(R.id.targetNameTv);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppTrackerActivity) getActivity()).invalidate();
        // These views are refreshed from the fields on every resume.
        setupMessageInfoView();
        setupCaptionView();
        setupTargetNameIfGroup();
    }

    private void setupMessageInfoView() {
        // For example, messageTime 0 gives GONE, although the text is still set.
        bottomViewLayout.setVisibility(messageTime > 0 ? View.VISIBLE : View.GONE);
        messageInfo.setText(name + " , " + SynomexHelper.convertSimpleDayFormatForFiles(messageTime));
    }

    private void setupCaptionView() {
        // A null or empty caption hides the view.
        captionTv.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        captionTv.setText(caption);
    }

    private void setupTargetNameIfGroup() {
        targetNameTv.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        // The group name is looked up in the local database by targetId.
        targetNameTv.setText(isGroup ? Group.getGroupNameFromDB(App.getInstance().getApplicationContext(), targetId) : "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The CameraManager obtained here is reused by the edit menu action and by
        // onActivityResult.
        cameraManager = CameraManager.getInstance(this);
        initializeUserManager();
        // After setTitle, name holds the profile-photo resource string when the photo is the
        // current user's own, and later download requests and the placeholder receive that value.
        setTitle();
        if (isChatMedia()) {
            showMediaView();
        } else {
            if (isGroup) {
                setGroupProfilePhoto(photoUri, targetId);
            } else {
                setProfilePhoto(photoUri, targetId);
            }
        }
    }

    private void setTitle() {
        // The user's own profile photo, outside chat media, gets a generic title instead of the
        // person's name.
        if (checkUserIsCurrentUser() && !isChatMedia())
            name = getResources().getString(R.string.profile_photo);

        name = name == null ? "" : name;
        // The host must be ViewContactActivity or UserProfileActivity; any other host throws
        // ClassCastException on the cast.
        if (getActivity() instanceof ViewContactActivity)
            ((ViewContactActivity) getActivity()).setToolbarTitle(name);
        else
            ((UserProfileActivity) getActivity()).setToolbarTitle(name);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // recycle frees the pixel memory, and the null reset keeps later code from reusing a
        // recycled bitmap.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void showMediaView() {
        // When the file is missing, the dialog button navigates back and dismisses itself, and the
        // return skips decoding.
        if (!FileUtility.isFileExist(photoUri)) {
            Utility.showAlertMessageDialogAppCompact(getActivity(), R.string.alert_media_file_does_not_exist,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().onBackPressed();
                            dialogInterface.dismiss();
                        }
                    });
            return;
        }
        showFullProfilePhoto(photoUri);
    }

    private void initializeUserManager() {
        userManager = UserManager.getInstance(getActivity());
    }

    /**
     * A null userId does nothing. A missing local file shows the placeholder and downloads when
     * there is a profileKey. A present file is refetched only when its update date is later than
     * its download date: an update at 10:05 and a download at 10:00 give compareTo > 0, so the
     * photo is downloaded again. Equal, missing or unparseable dates show the local file.
     */
    private void setProfilePhoto(String photoUri, final String userId) {
        if (userId == null) {
            return;
        }
        if (photoUri == null || !FileUtility.isFileExist(photoUri)) {
            loadDefaultImage();
            if (TextUtils.isEmpty(profileKey))
                progressBar.setVisibility(View.GONE);
            else
                downloadImageFromServer();
            return;
        }
        String photoUpdatedDateString;
        String photoDownloadDateString;
        // The current user's dates come from AuthenticatedUser, and other users' dates come from
        // the local user database.
        if (checkUserIsCurrentUser()) {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            photoUpdatedDateString = authenticatedUser.getProfilePhotoUpdateDate();
            photoDownloadDateString = authenticatedUser.getProfilePhotoDownloadDate();
        } else {
            photoUpdatedDateString = User.getUserPhotoUpdateDateFromLocalDB(App.getInstance().getApplicationContext(), userId);
            photoDownloadDateString = User.getUserPhotoDownloadDateFromLocalDB(App.getInstance().getApplicationContext(), userId);
        }

        if (!TextUtils.isEmpty(photoUpdatedDateString) && !TextUtils.isEmpty(photoDownloadDateString)) {
            Date photoUpdatedDate = Utility.convertUTCDateToLocalDateTime(photoUpdatedDateString);
            Date photoDownloadDateDate = Utility.convertUTCDateToLocalDateTime(photoDownloadDateString);
            if (photoUpdatedDate != null && photoDownloadDateDate != null) {
                if (photoUpdatedDate.compareTo(photoDownloadDateDate) > 0) {
                    LogUtility.printInfoMessage("photoUpdatedDate is greater than photoDownloadDateDate");
                    loadDefaultImage();
                    downloadImageFromServer();
                    return;
                }
            }
        }
        showFullProfilePhoto(photoUri);
    }

    /**
     * Decodes at half the screen size in each dimension; a 1080x1920 screen gives a 540x960
     * target. Out-of-memory errors and other exceptions are swallowed, which leaves the view
     * unchanged.
     */
    private void showFullProfilePhoto(String photoUri) {
        try {
            DisplayMetrics metrics = Utility.getDisplayMetrics(getActivity());
            final int PROFILE_IMAGE_WIDTH = metrics.widthPixels / 2;
            final int PROFILE_IMAGE_HEIGHT = metrics.heightPixels / 2;
            bitmap = ScalingUtility.decodeFile(photoUri, PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT);
            // A null decode keeps whatever image is already shown, such as the placeholder.
            if (bitmap != null) {
                fullProfilePicView.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike setProfilePhoto, this only checks whether the file exists and does no update-date
     * staleness check.
     */
    private void setGroupProfilePhoto(String photoUri, String groupId) {
        if (groupId == null) {
            return;
        }
        if (photoUri == null || !FileUtility.isFileExist(photoUri)) {
            loadDefaultImage();
            if (TextUtils.isEmpty(profileKey))
                progressBar.setVisibility(View.GONE);
            else
                downloadImageFromServer();
            return;
        }
        showFullProfilePhoto(photoUri);
    }

    /**
     * Dims the placeholder to 0.8 and shows the progress bar; callers then either hide the bar at
     * once (no profileKey) or start a download whose callbacks clear it.
     */
    private void loadDefaultImage() {
        final AsyncImageLoader mImageLoader = new AsyncImageLoader(getAppContext());
        mImageLoader.displayImage(profileThumbURL, name, fullProfilePicView);
        fullProfilePicView.setAlpha(0.8f);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The task receives the image view and this fragment as its callback.
     */
    private void downloadImageFromServer() {
        DownloadRequest downloadRequest;
        if (isGroup) {
            downloadRequest = buildGroupProfileDownloadRequest();
        } else {
            downloadRequest = buildUserProfileDownloadRequest();
        }
        imageDownloaderTask = new ImageDownloaderTask(fullProfilePicView, this);
        // On API 11 and above, the thread pool executor lets this task run alongside other
        // AsyncTasks instead of queuing on the serial default.
        if (Build.VERSION.SDK_INT >= 11) {
            imageDownloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadRequest);
        } else {
            imageDownloaderTask.execute(downloadRequest);
        }
    }

    /**
     * Matches the group request except for setUserId, and uses the current name field as the file
     * name.
     */
    private DownloadRequest buildUserProfileDownloadRequest() {
        DownloadRequest request = new DownloadRequest();
        request.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator + AppConstant.REST_URLS.DOWNLOAD_CHAT_MEDIA);
        request.setLocalFilePath(Utility.getRootDirPath());
        request.setFileName(name);
        request.setUserId(targetId);
        request.setProfileKey(profileKey);
        return request;
    }

    private DownloadRequest buildGroupProfileDownloadRequest() {
        DownloadRequest request = new DownloadRequest();
        request.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator + AppConstant.REST_URLS.DOWNLOAD_CHAT_MEDIA);
        request.setLocalFilePath(Utility.getRootDirPath());
        request.setFileName(name);
        request.setGroupId(targetId);
        request.setProfileKey(profileKey);
        return request;
    }

    @Override

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_photo_menu, menu);
        if (isChatMedia()) {
            menu.findItem(R.id.action_edit).setVisible(false);
        } else {
            if (checkUserIsCurrentUser() || isGroup) {
                menu.findItem(R.id.action_edit).setVisible(true);
            } else {
                menu.findItem(R.id.action_edit).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        boolean status = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Starts capture or pick; results come back to onActivityResult with codes 100 or
                // 103, and the crop result comes back with 106.
                cameraManager.captureImageInitialization(getActivity(), this);
                break;
            case R.id.action_share:
                actionToSharePhoto();
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }

    /**
     * Chat media is shared by media id. Otherwise the path comes from the local database, and
     * nothing is shared when targetId is empty or no path is found.
     */
    private void actionToSharePhoto() {
        if (isChatMedia()) {
            MailUtility.shareChatMediaPhoto(getActivity(), mediaId);
        } else {
            if (TextUtils.isEmpty(targetId))
                return;

            String path = null;
            if (isGroup) {
                path = getGroupProfilePhotoPath();
            } else {
                path = getUserProfilePhotoPath();
            }

            if (!TextUtils.isEmpty(path)) {
                MailUtility.shareUserProfilePhoto(getActivity(), path);
            }
        }
    }

    /**
     * The database path is preferred, and a null one falls back to photoUri. An empty result
     * becomes null so that the caller skips sharing; a null database path with an empty photoUri
     * returns null.
     */
    private String getUserProfilePhotoPath() {
        String imagePath = User.getProfilePhotoUriFromLocalDB(getActivity(), targetId);

        if (imagePath == null) {
            imagePath = photoUri;
        }

        if (TextUtils.isEmpty(imagePath)) {
            imagePath = null;
        }

        return imagePath;
    }

    private String getGroupProfilePhotoPath() {
        String imagePath = Group.getGroupProfilePhotoUriFromLocalDB(getActivity(), targetId);

        if (imagePath == null) {
            imagePath = photoUri;
        }

        if (TextUtils.isEmpty(imagePath)) {
            imagePath = null;
        }

        return imagePath;
    }

    /**
     * Returns false for an empty targetId; otherwise it does a null-tolerant equality check
     * against the stored user id.
     */
    private boolean checkUserIsCurrentUser() {
        if (!TextUtils.isEmpty(targetId)) {
            return (TextUtils.equals(pref.getUserId(), targetId));
        }
        return false;
    }

    /**
     * The bundle built here has no messageTime or caption, so the bottom bar and the caption stay
     * hidden. The fragment is placed into R.id.container under TAG.
     */
    public static UserProfilePhotoFragment pushFragment(Context act, String photoUri, String targetId,
                                                        String name, String profileKey, String profileThumbURL, boolean isGroup,
                                                        boolean isPublic, String mediaId) {
        UserProfilePhotoFragment fragment = new UserProfilePhotoFragment();
        Bundle b = createProfilePhotoBundleData(photoUri, targetId, name, profileKey, profileThumbURL, isGroup, isPublic, mediaId);
        fragment.setArguments(b);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, act, true);
        return fragment;
    }

    /**
     * The three overloads build the same base keys; the second adds messageTime and the third also
     * adds caption, and every key must match what onCreate reads.
     */
    public static Bundle createProfilePhotoBundleData(String photoUri, String targetId,
                                                      String name, String profileKey, String profileThumbURL,
                                                      boolean isGroup, boolean isPublic, String mediaId) {
        Bundle b = new Bundle();
        b.putString(EXTRA_PROFILE_PHOTO_URI, photoUri);
        b.putString("extra_user_id", targetId);
        b.putString("extra_user_name", name);
        b.putString("extra_profile_key", profileKey);
        b.putString("extra_profile_thumb_url", profileThumbURL);
        b.putBoolean("extra_is_group", isGroup);
        b.putBoolean("extra_is_public", isPublic);
        b.putString("extra_media_Id", mediaId);
        return b;
    }

    public static Bundle createProfilePhotoBundleData(String photoUri, String targetId,
                                                      String name, String profileKey, String profileThumbURL,
                                                      boolean isGroup, boolean isPublic, String mediaId, long messageTime) {
        Bundle b = new Bundle();
        b.putString(EXTRA_PROFILE_PHOTO_URI, photoUri);
        b.putString("extra_user_id", targetId);
        b.putString("extra_user_name", name);
        b.putString("extra_profile_key", profileKey);
        b.putString("extra_profile_thumb_url", profileThumbURL);
        b.putBoolean("extra_is_group", isGroup);
        b.putBoolean("extra_is_public", isPublic);
        b.putString("extra_media_Id", mediaId);
        b.putLong("messageTime", messageTime);
        return b;
    }

    public static Bundle createProfilePhotoBundleData(String photoUri, String targetId,
                                                      String name, String profileKey, String profileThumbURL,
                                                      boolean isGroup, boolean isPublic, String mediaId, long messageTime, String caption) {
        Bundle b = new Bundle();
        b.putString(EXTRA_PROFILE_PHOTO_URI, photoUri);
        b.putString("extra_user_id", targetId);
        b.putString("extra_user_name", name);
        b.putString("extra_profile_key", profileKey);
        b.putString("extra_profile_thumb_url", profileThumbURL);
        b.putBoolean("extra_is_group", isGroup);
        b.putBoolean("extra_is_public", isPublic);
        b.putString("extra_media_Id", mediaId);
        b.putLong("messageTime", messageTime);
        b.putString("caption", caption);
        return b;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for all request codes.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // After a camera capture the image sits at the output URI that CameraManager chose, so
            // it is read back from there before cropping.
            case 100:
                try {
                    mImageCaptureUri = cameraManager.getOutputUri();
                    // For groups, the crop output file is named after the name field.
                    if (isGroup) {
                        cameraManager.setFileName(name);
                    }
                    // do crop
                    cameraManager.doCrop(isGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 103:
                // Null data means nothing was picked; the picked URI becomes the crop source.
                if (data != null) {
                    try {
                        mImageCaptureUri = data.getData();
                        cameraManager.setOutputUri(mImageCaptureUri);
                        if (isGroup) {
                            cameraManager.setFileName(name);
                        }
                        cameraManager.doCrop(isGroup);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 106:
                // The crop result must carry a "return-data" Uri and a "cropped-image-path"
                // string. The network check comes before the preview, so when offline only a
                // message is shown.
                String thumbPhotoPath;
                try {
                    // if no image was returned from the crop
                    if (data == null) {
                        return;
                    }
                    Bundle extras = data.getExtras();
                    if (extras == null) {
                        return;
                    }
                    try {
                        Uri thumb = extras.getParcelable("return-data");
                        thumbPhotoPath = extras.getString("cropped-image-path");
                        if (!Utility.isNetworkAvailable(getAppContext())) {
                            Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
                            return;
                        }
                        if (thumb == null) {
                            Utility.showMessage(getAppContext(), R.string.picture_load_failed);
                            return;
                        }
                        // Dims the preview to 0.4 and disables clicks during the upload;
                        // updatePhotoUI, updateUI or showDefaultImage restores them.
                        fullProfilePicView.setAlpha((float) 0.4);
                        fullProfilePicView.setImageURI(thumb);
                        fullProfilePicView.setClickable(false);
                        showProgressBar(true);
                        boolean isMoved = false;
                        // newPath and storageDir name the same file; if the copy fails, the
                        // original cropped path is uploaded instead.
                        String newPath = Utility.getRootDirPath() + File.separator + "Profile Pictures" + File.separator + FileUtility.getFileName(thumbPhotoPath);
                        try {
                            File storageDir = new File(Utility.getRootDirPath() + File.separator + "Profile Pictures",
                                    FileUtility.getFileName(thumbPhotoPath));
                            isMoved = moveFile(new File(thumbPhotoPath), storageDir);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (isGroup) {
                            updateGroupProfilePhoto(isMoved ? newPath : thumbPhotoPath);
                        } else {
                            updateProfilePhoto(isMoved ? newPath : thumbPhotoPath);
                        }
                    } catch (Exception e) {
                        LogUtility.printErrorMessage(TAG, e);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Copies the bytes with transferTo and leaves the source file in place. Returns true only if
     * opening and transferring complete without an exception; close failures in finally propagate
     * as IOException.
     */
    private boolean moveFile(java.io.File file, java.io.File newFile) throws IOException {
        // Destination directory must exist
        boolean isMoved = false;
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(newFile).getChannel();
            inputChannel = new FileInputStream(file).getChannel();
            // Transfer bytes from in to out
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            isMoved = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            isMoved = false;
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
        return isMoved;
    }

    private void showProgressBar(boolean isDisplay)
    {
        progressBar.setVisibility((isDisplay) ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on uiHandler and resets the view to the default contact picture at full opacity with
     * clicks enabled.
     */
    public void updateUI() {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                showProgressBar(false);
                fullProfilePicView.setImageResource(R.drawable.ic_contact_picture);
                fullProfilePicView.setAlpha(1.0f);
                fullProfilePicView.setClickable(true);
            }
        });
    }

    @Override
    public void onDownloadedFilePath(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            photoUri = filePath;
        }
    }

    @Override
    public void onDownloadCompleted() {
        // The isVisible guard skips view changes when the fragment is no longer shown, such as
        // after the user left before the download finished.
        if (isVisible()) {
            progressBar.setVisibility(View.GONE);
            fullProfilePicView.setAlpha(1.0f);
        }
    }

    @Override
    public void onDownloadFailed() {
        // On failure the placeholder stays dimmed at 0.8.
        if (isVisible()) {
            Utility.showMessage(getAppContext(), R.string.failed_to_download_profile);
            progressBar.setVisibility(View.GONE);
            fullProfilePicView.setAlpha(0.8f);
        }
    }

    @Override
    public void onSuccess() {
        LogUtility.printInfoMessage(TAG + ": onUploadSuccess");
        if (isGroup) {
            processUpdateGroupProfile();
        } else {
            processUpdateUserProfile();
        }
    }

    /**
     * Derives the cropped file path from the group's name and sets imageUpdateDate to the current
     * UTC time only when it is null. It then persists the path and date and refreshes the view.
     * getGroupInfo must find the group.
     */
    private void processUpdateGroupProfile() {
        Group group = Group.getGroupInfo(targetId);
        final String path = CameraManager.setUpCroppedFile(group.name).getAbsolutePath();
        group.profilePicPath = path;
        if (group.imageUpdateDate == null) {
            group.imageUpdateDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        group.updateGroupProfilePictureDateAndPath();
        final String profileThumbURL = group.groupProfileThumbURL;
        updatePhotoUI(path, profileThumbURL);
    }

    private void processUpdateUserProfile() {
        // The same timestamp is stored as both the download date and the update date, so the
        // staleness check in setProfilePhoto sees equal dates and shows the local file.
        final String path = CameraManager.setUpCroppedFile("me").getAbsolutePath();
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        final String lastDownloadDate = Utility.convertToUTCTimeZone(
                SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        AuthenticatedUser.updateAuthenticateUserPhotoAndDownloadDate(getAppContext(),
                authenticatedUser.getUserId(), path, lastDownloadDate);
        authenticatedUser.saveProfilePhotoUpdateDate(lastDownloadDate);
        updatePhotoUI(path, authenticatedUser.getProfileThumbURL());
    }

    /**
     * Only when visible, it posts to uiHandler to refresh the cached bitmap for the thumbnail URL,
     * restore opacity and clicks, and decode the full image.
     */
    private void updatePhotoUI(final String photoPath,
                               final String profileThumbURL) {
        if (isVisible()) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    showProgressBar(false);
                    UserProfileFragment.updateBitMapInCache(profileThumbURL,
                            photoPath, fullProfilePicView);
                    fullProfilePicView.setAlpha(1.0f);
                    fullProfilePicView.setClickable(true);
                    showFullProfilePhoto(photoPath);
                }
            });
        }
    }

    @Override
    public void onFailure() {
        LogUtility.printInfoMessage(TAG + ": onUploadFailed");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showDefaultImage();
            }
        });
    }

    protected void showDefaultImage() {
        showProgressBar(false);
        fullProfilePicView.setAlpha(1.0f);
        fullProfilePicView.setImageResource(R.drawable.ic_contact_picture);
        fullProfilePicView.setClickable(true);
    }

    /**
     * Builds a Group that carries only the id and name from this fragment's fields.
     */
    private Group createNewGroupObject() {
        Group group = new Group();
        group.groupId = targetId;
        group.name = name;
        return group;
    }

    /**
     * Chat media mode is any non-empty mediaId.
     */
    private boolean isChatMedia() {
        return !TextUtils.isEmpty(mediaId);
    }

    @Override
    public void onUploadFinish(ServiceRequest serviceRequest, com.synomex.model.Error error) {
        if (!isVisible())
            return;

        if (error != null && serviceRequest.getGroupId() != null) {
            Utility.showMessage(getAppContext(), getString(R.string.group_icon_update_failed));
        } else if (error != null && serviceRequest.getUserId() != null) {
            Utility.showMessage(getAppContext(), getString(R.string.failed_update_profile));
        }
    }

    /**
     * Uses the shared profile uploader; if an upload is already running, this request is dropped.
     * Otherwise it sets the path and a fresh random key, registers this fragment as listener and
     * UI callback, and starts the upload. Exceptions are swallowed.
     */
    private void updateProfilePhoto(String path) {
        try {
            profileUploader = ProfileUploader.getProfilePhotoUploaderInstance();
            if (!profileUploader.isRunningTask()) {
                profileUploader.setFilePath(path);
                profileUploader.setKey(Utility.getRandomUUID());
                profileUploader.addListener(this);
                profileUploader.setUiCallBack(this);
                profileUploader.startUpload();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as updateProfilePhoto, but the uploader is obtained for the group record looked up
     * by targetId.
     */
    private void updateGroupProfilePhoto(String path) {
        try {
            Group group = Group.getGroupInfo(targetId);
            profileUploader = ProfileUploader.getInstance(group);
            if (!profileUploader.isRunningTask()) {
                profileUploader.setFilePath(path);
                profileUploader.setKey(Utility.getRandomUUID());
                profileUploader.addListener(this);
                profileUploader.setUiCallBack(this);
                profileUploader.startUpload();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
