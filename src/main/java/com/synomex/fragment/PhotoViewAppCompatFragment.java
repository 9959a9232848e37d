/*
 * Shows a contact's or group's name and profile photo in a title-less dialog. Buttons lead to the
 * contact info screen and the conversation, and tapping the photo opens the full profile photo.
 * The contact and unread count are set before showing and survive recreation through saved state.
 * The photo is filled in steps: first the cached thumbnail if there is one, then either a local
 * full photo decoded in the background or, if there is no such file but there is a profile key, a
 * download in which this fragment receives the callbacks. When the download finishes, a broadcast
 * is sent and the new path is stored on the contact.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.backgroundtask.DispatchQueue;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IFileDownloadCallback;
import com.synomex.emoji.EmojiconTextView;
import com.synomex.model.UserInfo;
import com.synomex.restrequest.DownloadRequest;
import com.synomex.restrequest.ImageDownloaderTask;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;

import java.io.File;

/**
 * @Comment Used to show user profile picture , initiate and view conversation thread quickly
 */

public class PhotoViewAppCompatFragment extends DialogFragment implements IFileDownloadCallback {
    /**
     * Used as the fragment manager tag and as the prefix of logged events.
     */
    public static final String TAG = PhotoViewAppCompatFragment.class.getSimpleName();
    //UI
    private ImageView profilePicture;
    private EmojiconTextView nameTv;
    private ImageButton buttonInfo, buttonMessage;
    //data members
    private UserInfo contactInfo;
    /**
     * Passed to the conversation screen when the message button is clicked.
     */
    private int unreadCount;
    //other
    private ImageDownloaderTask imageDownloaderTask;

    /**
     * Contact and unread count are held in fields, not fragment arguments, and are carried across
     * recreation through the saved instance state.
     */
    public static void showPhotoViewDialog(FragmentActivity activity, UserInfo userInfo,int totalUnreadMsgCount) {
        PhotoViewAppCompatFragment fragment = new PhotoViewAppCompatFragment();
        // The contact must be non-null, since onViewCreated reads its name and photo fields
        // without a check.
        fragment.setContactInfo(userInfo);
        fragment.setUnreadCount(totalUnreadMsgCount);
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why it is done
        // here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Leaves the screen behind the dialog without dimming.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public UserInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(UserInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog style
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
        // Only after recreation; on first creation the fields come from the setters.
        if (savedInstanceState != null) {
            contactInfo = savedInstanceState.getParcelable("extra_user_details");
            unreadCount = savedInstanceState.getInt("extra_unread_msg_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putParcelable("extra_user_details", contactInfo);
        outState.putInt("extra_unread_msg_count", unreadCount);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Dialog config
        Activity activity = getActivity();
        Rect dialogBounds = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(dialogBounds);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.photo_view_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden while the dialog is shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onViewCreated(view, savedInstanceState);

        //process contact/group detail account details
        nameTv.setText(getContactInfo().getName());

        // Uses the group id for groups and the user id otherwise; a null id skips loading the
        // photo entirely.
        setProfilePhoto(contactInfo.getPhotoUri(), contactInfo.isGroup() ? contactInfo.groupId : contactInfo.userId);
    }

    private void initView(View rootView) {
        buttonMessage = (ImageButton) rootView.findViewById(R.id.buttonMessage);
        buttonInfo = (ImageButton) rootView.findViewById(R.id.buttonInfo);
        nameTv = (EmojiconTextView) rootView.findViewById(R.id.name);
        profilePicture = (ImageView) rootView.findViewById(R.id.profileImage);

        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewContactIntent = new Intent(getActivity(), ViewContactActivity.class);
                // The contact is nested in a Bundle stored under the same key name.
                viewContactIntent.putExtra("extra_user_details", getBundle());
                startActivity(viewContactIntent);
                dismiss();
                // The logged label depends on whether the contact is a group.
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + ((contactInfo != null && contactInfo.isGroup()) ? "Call GroupInfoFragment" : "Call ContactInfoFragment"));
            }
        });

        // on message button click
        buttonMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = getBundle();
                // Only the message path adds the unread count; getBundle returns a new bundle each
                // time, so the info path is not affected.
                bundle.putInt("extra_unread_msg_count", unreadCount);
                UserCommunicationActivity.startActivity(getActivity(), bundle);
                dismiss();
                LogUtility.saveEventClickInfo(TAG + ",onClick() ,  button message");
            }
        });

        // on profile photo click
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full photo only when the thumbnail is in the memory cache; otherwise
                // the tap does nothing.
                if (App.getInstance().getBitmapFromMemCache(contactInfo.getProfileThumbURL()) != null) {
                    Bundle bundle = UserProfilePhotoFragment.createProfilePhotoBundleData(contactInfo.getPhotoUri(), getTargetUserId(), contactInfo.name, contactInfo.getProfileKey(), contactInfo.getProfileThumbURL(), contactInfo.isGroup(), contactInfo.isPublic, /*isNeedToUploadFile*/null);
                    UserProfileActivity.launchUserProfileActivity(getActivity(), bundle);
                    dismiss();
                }
            }
        });

    }

    private void loadDefaultImage() {
        // Shows the thumbnail only when it is already in the memory cache.
        if (App.getInstance().getBitmapFromMemCache(contactInfo.getProfileThumbURL()) != null) {
            AsyncImageLoader asyncImageLoader = new AsyncImageLoader(App.getInstance().getApplicationContext());
            asyncImageLoader.displayImage(contactInfo.getProfileThumbURL(), contactInfo.name, profilePicture);
        }
    }

    private String getTargetUserId() {
        return contactInfo.isGroup() ? contactInfo.getGroupId() : contactInfo.getUserId();
    }

    private void setProfilePhoto(String fileProfilePhotoPath, String id) {
        if (id != null) {
            // The thumbnail is set first, so it stays on screen until a decoded or downloaded
            // photo replaces it. If there is no local file and the profile key is empty, only the
            // thumbnail shows, if it is cached.
            loadDefaultImage();
            if (fileProfilePhotoPath != null && FileUtility.isFileExist(fileProfilePhotoPath)) {
                showFullProfilePhoto(fileProfilePhotoPath);
            } else if (!TextUtils.isEmpty(contactInfo.profileKey)) {
                downloadImageFromServer();
            }
        }
    }

    /**
     * Decodes the local profile photo file in the background and sets it to the image view
     */
    private void showFullProfilePhoto(final String photoPath) {
        try {
            final DisplayMetrics metrics = Utility.getDisplayMetrics(getActivity());
            // Decoding is posted to a DispatchQueue so it does not run on the calling thread.
            DispatchQueue decodeQueue = new DispatchQueue("getDecodedPhoto");
            decodeQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Converts 250 dp to pixels with the display density; for example, density 2.0
                    // gives 500 px, which bounds both sides of the decoded image.
                    int compressProfilePhotoSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics));
                    final Bitmap bitmap = ScalingUtility.decodeFile(photoPath, compressProfilePhotoSize, compressProfilePhotoSize, ScalingUtility.ScalingLogic.FIT);
                    // If the activity is gone or the fragment is no longer visible, the decoded
                    // bitmap is dropped.
                    if (getActivity() != null && isVisible()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed decode leaves the current image in place.
                                if (bitmap != null) {
                                    profilePicture.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadImageFromServer() {
        DownloadRequest downloadRequest = buildProfileDownloadRequest();
        imageDownloaderTask = new ImageDownloaderTask(profilePicture, this);
        // From Honeycomb on, the task runs on the shared thread pool instead of the default serial
        // executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            imageDownloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, /**list of req*/downloadRequest);
        } else {
            imageDownloaderTask.execute(downloadRequest);
        }
    }

    public DownloadRequest buildProfileDownloadRequest() {
        DownloadRequest downloadRequest = new DownloadRequest();
        // Joins the media base URL and the download path with the file separator.
        downloadRequest.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator + AppConstant.REST_URLS.DOWNLOAD_CHAT_MEDIA);
        downloadRequest.setLocalFilePath(Utility.getRootDirPath());
        // The downloaded file is named after the contact.
        downloadRequest.setFileName(contactInfo.name);
        // Sets the group id for groups and the user id otherwise, matching the id chosen in
        // onViewCreated.
        if (contactInfo.isGroup()) {
            downloadRequest.setGroupId(contactInfo.groupId);
        } else {
            downloadRequest.setUserId(contactInfo.getUserId());
        }
        downloadRequest.setProfileKey(contactInfo.getProfileKey());
        return downloadRequest;
    }

    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", contactInfo);
        return bundle;
    }

    /**
     * Called when the file download is completed
     */
    @Override
    public void onDownloadCompleted() {
        // Sent through the application context, so sending does not depend on the fragment still
        // being attached.
        App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
    }

    @Override
    public void onDownloadFailed() {
    }

    @Override
    public void onDownloadedFilePath(String uri) {
        //Update image url to source
        if (!TextUtils.isEmpty(uri)) {
            // A null or empty path is ignored. Otherwise the contact keeps the new path, which a
            // later save of instance state also carries.
            contactInfo.setPhotoUri(uri);
        }
    }
}
