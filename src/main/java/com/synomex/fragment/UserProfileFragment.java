/*
 * Shows the signed-in user's profile (name, status, phone, designation, web link, email, photo and
 * organisation field tags) and lets the user edit parts of it. Values are copied from
 * AuthenticatedUser into fields by loadUserProfileData, then bound to views. Name, status and
 * email edits open EditDialogFragment with this fragment as target, and updateProfile sends the
 * change through UserManager. On success the change is written to the local store, and view
 * updates are posted through uiHandler. Photo changes flow from CameraManager's capture and crop
 * results in onActivityResult into a shared ProfileUploader, whose onSuccess and onFailure
 * callbacks restore the picture. onActivityCreated must run before any click, since it sets
 * cameraManager, pref and userManager.
 */
package com.synomex.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.UserProfileActivity;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.backgroundtask.ProfileUploader;
import com.synomex.dao.UserFieldTagDAO;
import com.synomex.delegate.IUICallBack;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.User;
import com.synomex.model.UserFieldTag;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.service.ChatManager;
import com.synomex.service.UserManager;
import com.synomex.utils.CameraManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.CustomTextViewWithImage;
import com.synomex.widgets.UserFieldTagLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IUICallBack and OnUploadListener so ProfileUploader can report back to this fragment,
 * which updateProfilePhoto registers as both listener and callback.
 */
public class UserProfileFragment extends BaseFragment implements IUICallBack, BaseFragment.OnUploadListener {
	/**
	 * Type ids travel into EditDialogFragment and come back through updateProfile, whose switch
	 * handles 1, 2 and 3; any other id, including 4, reaches default and does nothing there.
	 */
	public static final int PROFILE_EMAIL_TYPE = 3;
	public static final int PROFILE_LAST_SEEN_PRIVACY_TYPE = 4;
	public static final int PROFILE_NICKNAME_TYPE = 1;
	public static final int PROFILE_STATUS_TYPE = 2;
	public static final String TAG = UserProfileFragment.class.getSimpleName();
	private ImageView userProfilePic;
	private TextView webUrlText;
	private CustomTextViewWithImage editProfileNickname, editProfileStatus, editProfileEmail;
	private ProgressBar progressBar;
	private UserManager userManager;
	private boolean isInitialSetupProfile;
	/**
	 * Copies of the user's profile values from the last loadUserProfileData call; the error
	 * callbacks revert the views to these, and the menu and photo code read the key, URIs and name
	 * from them.
	 */
	private String profileKey, profileName, profileStatus, profilePhotoUri,
			emailId, webUrl, phoneNumber, profileThumbURL, designation;
	private ProfileUploader profileUploader;
	private Uri mImageCaptureUri;
	private SynomexPref pref;
	@SuppressLint("HandlerLeak")
	final Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	private android.view.View.OnClickListener webUrlclickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// webUrl comes from loadUserProfileData; bindUserProfileData hides this view when it
			// is empty, so a click only happens with a non-empty value.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
			startActivity(browserIntent);
		}
	};

	private android.view.View.OnClickListener profilePicListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtility.saveEventClickInfo(TAG + ", onClick(), " + "Profile pic icon");
			// The capture or pick result comes back to onActivityResult on this fragment, which
			// then drives cropping and upload.
			cameraManager.captureImageInitialization(getActivity(), (BaseFragment) UserProfileFragment.this);
		}
	};

	private android.view.View.OnClickListener editProfileClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String title = getString(R.string.edit_profile_nickname_screen_title);
			LogUtility.saveEventClickInfo(TAG + ", onClick(), " + title);
			// The dialog is prefilled with the name currently shown, which is the label_none text
			// when the name was empty at bind time.
			BaseFragment fragment = EditDialogFragment
					.newInstance(title, txtName.getText().toString(), PROFILE_NICKNAME_TYPE);
			// Setting the target lets EditDialogFragment reach this fragment through
			// getTargetFragment once the user confirms.
			fragment.setTargetFragment((BaseFragment) UserProfileFragment.this, 0);
			SynomexHelper.fragmentTransaction(EditDialogFragment.TAG, R.id.container, fragment, getActivity(),
					true);
		}
	};

	private CameraManager cameraManager;
	private View.OnClickListener editEmailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String title = getString(R.string.edit_email_screen_title);
			LogUtility.saveEventClickInfo(TAG + ", onClick(), " + title);
			BaseFragment fragment = EditDialogFragment.newInstance(title, editProfileEmail.getText(),
					PROFILE_EMAIL_TYPE);
			fragment.setTargetFragment((BaseFragment) UserProfileFragment.this, 0);
			SynomexHelper.fragmentTransaction(EditDialogFragment.TAG, R.id.container, fragment, getActivity(), true);
		}
	};

	private ProgressWheel progressWheel;

	private View.OnClickListener editProfileStatusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String title = getString(R.string.edit_profile_status_screen_title);
			LogUtility.saveEventClickInfo(TAG + ", onClick(), " + title);
			BaseFragment fragment = EditDialogFragment.newInstance(title, txtStatus.getText().toString(),
					PROFILE_STATUS_TYPE);
			fragment.setTargetFragment((BaseFragment) UserProfileFragment.this, 0);
			SynomexHelper.fragmentTransaction(EditDialogFragment.TAG, R.id.container, fragment, getActivity(), true);

		}
	};

	private LinearLayout nameLayout;
	private LinearLayout statusLayout;
	private TextView txtName;
	private TextView txtStatus;
	private TextView txtPhone;
	private TextView txtDesignation;
	private LinearLayout userInfoLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the cached profile fields and the uploader reference across
		// configuration changes, while onCreateView still rebuilds the views each time.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Arguments must have been set, as buildUserProfileBundle does; without them
		// getArguments() returns null and this line throws.
		isInitialSetupProfile = getArguments().getBoolean("extra_initial_setup_profile");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_profile_layout, container, false);
		initView(view);
		// Must follow initView, because loading the tag list shows progressWheel and later appends
		// rows to userInfoLayout.
		addUserFieldTagList();
		
		return view;
	}

	private void initView(View view) {
		userProfilePic = (ImageView) view.findViewById(R.id.user_profile_imageview);
		editProfileNickname = (CustomTextViewWithImage) view.findViewById(R.id.edit_user_profile_view);
		editProfileStatus = (CustomTextViewWithImage) view.findViewById(R.id.edit_user_status_view);
		editProfileEmail = (CustomTextViewWithImage) view.findViewById(R.id.edit_user_email_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_view);
		webUrlText = (TextView) view.findViewById(R.id.user_webUrl_text);
		userInfoLayout= (LinearLayout) view.findViewById(R.id.userInfoLayout);
		progressWheel= (ProgressWheel) view.findViewById(R.id.loading_wheel);
		
		// Both the edit icon and the whole row (nameLayout, statusLayout) open the same dialog, so
		// the two paths stay in step.
		editProfileNickname.setEditImageButtonListener(editProfileClickListener);
		editProfileStatus.setEditImageButtonListener(editProfileStatusClickListener);
		editProfileEmail.setEditImageButtonListener(editEmailClickListener);
		editProfileNickname.setTextColor(getResources().getColor(android.R.color.black));
		editProfileStatus.setTextColor(getResources().getColor(android.R.color.black));
		editProfileEmail.setTextColor(getResources().getColor(android.R.color.black));
		userProfilePic.setOnClickListener(profilePicListener);
		webUrlText.setOnClickListener(webUrlclickListener);

		nameLayout = (LinearLayout) view.findViewById(R.id.nameLayout);
		statusLayout = (LinearLayout) view.findViewById(R.id.statusLayout);
		
		 txtName= (TextView) view.findViewById(R.id.name);
		 txtStatus= (TextView) view.findViewById(R.id.status);
		 txtPhone= (TextView) view.findViewById(R.id.phoneNumber);
		 txtDesignation= (TextView) view.findViewById(R.id.designationTextView);
		nameLayout.setOnClickListener(editProfileClickListener);
		statusLayout.setOnClickListener(editProfileStatusClickListener);
		((TextView) view.findViewById(R.id.infoTv)).setTextColor(ContextCompat.getColor(getActivity(), ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser())));

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These three objects are used by the click listeners, updateProfile and
		// updateUserFieldTag, so they are set before any user input can reach those paths.
		cameraManager = CameraManager.getInstance(this);
		pref = new SynomexPref(getAppContext());
		setToolbarTitle();
		initializeUserManager();
		// Runs before the image load because it fills profileThumbURL and profileName, which the
		// next line passes in.
		bindUserProfileData();
		// The thumbnail URL serves as the AsyncImageLoader key, and the name is passed as its text
		// argument.
		setProfileImageToView(getAppContext(), profileThumbURL, userProfilePic, profileName);

	}

	public void setToolbarTitle() {
		((UserProfileActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.profile));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_menu, menu);
		// During initial setup the full-screen and LinkedIn items are hidden and only Next is
		// offered.
		if (isInitialSetupProfile) {
			menu.findItem(R.id.action_full_screen).setVisible(false);
			menu.findItem(R.id.menu_linkdin).setVisible(false);
			menu.findItem(R.id.menu_next).setVisible(true);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
		switch (item.getItemId()) {
			case R.id.menu_next:
				processNext();
				break;


			case R.id.action_full_screen:
				// The full-screen view opens only when User.hasProfilePic accepts the cached
				// thumbnail URL; otherwise the tap is consumed and nothing happens.
				if (User.hasProfilePic(profileThumbURL)) {
					UserProfilePhotoFragment.pushFragment(getActivity(), profilePhotoUri, pref.getUserId(), profileName,
							profileKey, profileThumbURL, false, false, null);

				}
				break;
			case R.id.menu_linkdin:
				break;
			default:
				// Only unhandled items reach the superclass; the handled ones fall through to
				// return true.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	

	private void processNext() {
		// An empty name stops Next with an alert; otherwise the current time in milliseconds is
		// saved as the user's verification date.
		if(TextUtils.isEmpty(txtName.getText().toString())){
			Utility.showAlertMessage(getActivity(), R.string.validation_name_empty);
			return;
		}else{
			//User Verification Date
			AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
			authenticatedUser.saveProfileVarificationDate(SynomexHelper.getCurrentDateTimeInMS());
		}
	
	}

	

/**
 * Used when the profile photo changes: clears the old bitmap from the
 * cache and adds the new bitmap into the cache.
 */
public static void updateBitMapInCache(String Id, String photoUri, ImageView view) {
	// Replaces the cached bitmap for Id. The old entry is removed only when one exists and a view
	// was given. The new file is decoded and cropped to 128 by 128, rotated according to the file,
	// then both cached in memory and written to a file keyed by Id. If decoding returns null,
	// nothing new is stored.
	boolean isBitMapAvailable = App.getInstance().isBitMapAvailable(Id);
	if (isBitMapAvailable) {
		if (view != null)
			App.getInstance().removeBitmapToMemoryCache(Id);
	}
	Bitmap bitmap = ScalingUtility.decodeFile(photoUri, 128,
			128, ScalingUtility.ScalingLogic.CROP);
	if (bitmap != null) {
		File f = new File(photoUri);
		Bitmap newBitmap = Utility.rotateBitmap(bitmap, f);
		App.getInstance().addBitmapToMemoryCache(Id, newBitmap);
		FileUtility.writeDataToFile(Utility.convertBitmapToByteArray(newBitmap), Id);
	}
}

	
	private void setProfileImageToView(Context context, String id, ImageView imageView, String text) {
		// A new loader is built for every call; nothing is kept between calls.
		AsyncImageLoader imageLoader = new AsyncImageLoader(context);
		imageLoader.displayImage(id, text, imageView);
	}

	private void bindUserProfileData() {
		try {
			loadUserProfileData();
				// Each empty or null value is shown as the label_none string rather than a blank
				// line.
				txtName.setText(TextUtils.isEmpty(profileName) ? getString(R.string.label_none) : profileName);
				txtStatus.setText(TextUtils.isEmpty(profileStatus) ? getString(R.string.label_none) : profileStatus);
				txtPhone.setText(TextUtils.isEmpty(phoneNumber) ? getString(R.string.label_none) : phoneNumber);
				txtDesignation.setText(TextUtils.isEmpty(designation) ? getString(R.string.label_none):designation);

				// An empty web URL hides the row. Otherwise the URL is rendered through
				// Html.fromHtml with web auto-linking, and LinkMovementMethod makes the links
				// tappable.
				if (TextUtils.isEmpty(webUrl)) {
					webUrlText.setVisibility(View.GONE);
				} else {
					webUrlText.setTextColor(getResources().getColor(R.color.holo_blue_light));
					webUrlText.setAutoLinkMask(Linkify.WEB_URLS);
					webUrlText.setText(Html.fromHtml(webUrl));
					webUrlText.setMovementMethod(LinkMovementMethod.getInstance());
				}
		} catch (Exception e) {
			// Any exception is only logged, so views after the failing line keep their layout
			// defaults.
			LogUtility.printErrorMessage(TAG, e);
		}
	}

	/**
	 * Always builds the arguments with initial setup false, so the Next menu is never shown on
	 * this path.
	 */
	public static UserProfileFragment pushFragment(Context context, boolean addToBackStack) {
		UserProfileFragment fragment = new UserProfileFragment();
		buildUserProfileBundle(fragment, false);
		SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
		return fragment;
	}

	public static void buildUserProfileBundle(Fragment fragment, boolean isInitialSetupProfile) {
		Bundle args = new Bundle();
		// This key must match the one read in onCreate.
		args.putBoolean("extra_initial_setup_profile", isInitialSetupProfile);
		fragment.setArguments(args);
	}

	private void initializeUserManager() {
		userManager = UserManager.getInstance(getActivity());
	}

	public void updateProfile(final int typeId, final String value) {

		// Guards run in order: no network shows a message; a disconnected socket triggers a
		// reconnect and an error message. In either case the edit is dropped, not queued.
		if (!Utility.isNetworkAvailable(getAppContext())) {
			Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
			return;
		}
		if (!userManager.isSocketIOConnected()) {
			userManager.retryConnect(); // retry socket connect
			Utility.showMessage(getAppContext(), R.string.error_msg_server_connection_error);
			return;
		}
		switch (typeId) {
			case PROFILE_NICKNAME_TYPE:
				updateProfileNickname(value);
				break;
			case PROFILE_STATUS_TYPE:
				updateProfileStatus(value);
				break;
			case PROFILE_EMAIL_TYPE:
				updateProfileEmailId(value);
				break;

			default:
				break;
		}
	}

	private void updateProfileStatus(final String status) {
		// The user id is read now and captured for the local write done later in the success
		// callback.
		final String source = pref.getUserId();

		userManager.updateProfileStatus(status, new ChatManager.DataListener<org.json.JSONObject>() {

			@Override
			public void onSuccess(JSONObject obj) {
				LogUtility.printInfoMessage(TAG + ":updateProfileStatus :: onSuccess");
				AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
				// The store call takes (context, user id, status, nickname, email), with null for
				// the values not being changed; the nickname and email paths put their value in
				// the fourth and fifth slots.
				authenticatedUser.updateAuthenticateUserProfileInLocalDB(getAppContext(), source, status, null, null);
					updateProfileStatusUI(status);

			}

			@Override
			public void onError(JSONObject obj) {
				LogUtility.printInfoMessage(TAG + ":updateProfileStatus :: onError");
				
					// On failure the view reverts to the cached profileStatus, or to an empty
					// string when it is empty or null.
					updateProfileStatusUI(TextUtils.isEmpty(profileStatus) ? "" : profileStatus);
					Utility.showMessage(getAppContext(), R.string.failed_update_profile);
			}
		});
	}

	private void updateProfileNickname(final String nickname) {
		final String source = pref.getUserId();
		userManager.updateProfileNickName(nickname, new ChatManager.DataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject obj) {
				LogUtility.printInfoMessage(TAG + ":updateProfileNickname :: onSuccess");
				AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
				authenticatedUser.updateAuthenticateUserProfileInLocalDB(getAppContext(), source, null, nickname, null);
				
					updateProfileNameUI(nickname);

			}

			@Override
			public void onError(JSONObject obj) {
				LogUtility.printInfoMessage(TAG + ":updateProfileNickname :: onError");
					updateProfileNameUI(TextUtils.isEmpty(profileName) ? "" : profileName);
					Utility.showMessage(getAppContext(), R.string.failed_update_profile);
			}

		});

	}

	private void updateProfileEmailId(final String emailId) {
		final String source = pref.getUserId();
		userManager.updateProfileEmailId(emailId, new ChatManager.DataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject obj) {
				LogUtility.printInfoMessage(TAG + ":updateProfileEmailId :: onSuccess");
				AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
				authenticatedUser.updateAuthenticateUserProfileInLocalDB(getAppContext(), source, null, null, emailId);
				
					updateProfileEmailUI(emailId);

				}

			@Override
			public void onError(JSONObject obj) {
				LogUtility.printInfoMessage(TAG + ":updateProfileEmailId :: onError");
				
					updateProfileEmailUI(TextUtils.isEmpty(UserProfileFragment.this.emailId) ? "" : UserProfileFragment.this.emailId);
					Utility.showMessage(getAppContext(), R.string.failed_update_profile);
				}
	
		});

	}

	private void updateProfileNameUI(final String nickname) {
		// Posted through uiHandler so the view change runs on the handler's thread, whichever
		// thread the listener calls from.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				txtName.setText(nickname);

			}
		});

	}

	private void updateProfileStatusUI(final String status) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				// Updating the status view also saves the status into AuthenticatedUser, so the
				// error path saves the reverted value as well.
				AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
				authenticatedUser.saveStatus(status);
				txtStatus.setText(status);

			}
		});
	}

	private void updateProfileEmailUI(final String emailId) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				editProfileEmail.setText(emailId);

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled or failed result is ignored.
		if (resultCode != android.app.Activity.RESULT_OK) {
			return;
		} else {
			switch (requestCode) {
				// For this code the captured image is already at CameraManager's output URI, so it
				// is read back from there and cropping starts from it.
				case 100:
					try {
						mImageCaptureUri = cameraManager.getOutputUri();
						cameraManager.doCrop(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 103:
					try {
						if (data != null) {
							// For this code the chosen image comes in the intent data; it becomes
							// CameraManager's output URI before cropping so doCrop works on it.
							mImageCaptureUri = data.getData();
							cameraManager.setOutputUri(mImageCaptureUri);
							cameraManager.doCrop(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 106:
					try {
						if (data != null) {
							// For this code the crop result carries a "return-data" Uri and a
							// "cropped-image-path" string; the path is what gets uploaded.
							Bundle extras = data.getExtras();
							if (extras != null) {
								Uri imageUri = null;
								String thumbPhotoPath = null;
								try {
									imageUri = (Uri) extras.getParcelable("return-data");
									thumbPhotoPath = extras.getString("cropped-image-path");
									// Network is checked before any view change, so a failed check
									// leaves the picture untouched; the return leaves
									// onActivityResult altogether.
									if (!Utility.isNetworkAvailable(getAppContext())) {
										Utility.showMessage(getAppContext(),
												R.string.network_connection_not_available);
										return;
									}
									if (imageUri == null) {
										Utility.showMessage(getAppContext(),
												getString(R.string.picture_load_failed));
										return;
									}
									// Fade out profile alpha value
									userProfilePic.setAlpha(0.4f);
									userProfilePic.setImageURI(imageUri);
									userProfilePic.setClickable(false);
									showProgressBar(true);
									updateProfilePhoto(thumbPhotoPath);
								} catch (Exception e) {
									LogUtility.printErrorMessage(TAG, e);
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	}

	private void showProgressBar(boolean show) {
		// GONE rather than INVISIBLE, so the hidden bar takes no layout space.
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only refreshes the cached fields from AuthenticatedUser; views are not touched, so callers
	 * must rebind them.
	 */
	private void loadUserProfileData() {
		AuthenticatedUser authenticatedUser = AuthenticatedUser
				.currentUser();
		profilePhotoUri = authenticatedUser.getPhotoPath();
		profileStatus = authenticatedUser.getStatus();
		profileName = authenticatedUser.getName();
		emailId = authenticatedUser.getEmail();
		webUrl = authenticatedUser.getWebURL();
		phoneNumber = authenticatedUser.getPhone();
		profileKey = authenticatedUser.getProfileKey();
		profileThumbURL = authenticatedUser.getProfileThumbURL();
		designation = authenticatedUser.getDesignation();

	}

	/**
	 * Resets the upload state: hides the bar, reloads the cached fields, and shows the placeholder
	 * picture at full opacity and clickable again.
	 */
	public void updateUI() {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				showProgressBar(false);
				loadUserProfileData();
				userProfilePic.setImageResource(R.drawable.ic_contact_picture);
				userProfilePic.setAlpha(1f);		
				userProfilePic.setClickable(true);
			}
		});
	}

	@Override
	public void onSuccess() {
		LogUtility.printInfoMessage(TAG + ": onUploadSuccess");
		final String path = CameraManager.setUpCroppedFile("me").getAbsolutePath();
		final AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
		String date = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		AuthenticatedUser.updateAuthenticateUserPhotoAndDownloadDate(getAppContext(), authenticatedUser.getUserId(),
				path, date);
		
		authenticatedUser.saveProfilePhotoUpdateDate(date);
		profilePhotoUri = path;
		profileThumbURL = authenticatedUser.getProfileThumbURL();
		if (isVisible()) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					showProgressBar(false);
					// The cache entry for the thumbnail URL is replaced before the loader is asked
					// for that same URL, so the cache already holds the new bitmap by then.
					updateBitMapInCache(authenticatedUser.getProfileThumbURL(), profilePhotoUri, userProfilePic);
					setProfileImageToView(getAppContext(), authenticatedUser.getProfileThumbURL(), userProfilePic,
							authenticatedUser.getName());
					userProfilePic.setAlpha(1f);		
					userProfilePic.setClickable(true);
				}
			});
		}
	}

	@Override
	public void onFailure() {
		// Restores the picture from the memory cache entry for the current thumbnail URL, or the
		// ic_people_picture placeholder when there is none; like onSuccess, this only happens
		// while visible.
		LogUtility.printInfoMessage(TAG + ": onUploadFailed");
		if (isVisible()) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					showProgressBar(false);
					userProfilePic
							.setAlpha(1f);
					Bitmap bitmap = App.getInstance().getBitmapFromMemCache(
							AuthenticatedUser.currentUser().getProfileThumbURL());
					if (bitmap == null) {
						userProfilePic.setImageResource(R.drawable.ic_people_picture);
					} else {
						userProfilePic.setImageBitmap(bitmap);
					}
					userProfilePic.setClickable(true);

				}
			});
		}
	}

	private void updateProfilePhoto(String filePath) {
		try {
			// The uploader is shared. If a task is already running, nothing is started here;
			// otherwise each upload gets a fresh random UUID as its key.
			profileUploader = ProfileUploader.getProfilePhotoUploaderInstance();
			if (!profileUploader.isRunningTask()) {
				profileUploader.setFilePath(filePath);
				profileUploader.setKey(Utility.getRandomUUID());
				profileUploader.addListener((OnUploadListener) this);
				profileUploader.setUiCallBack(this);
				profileUploader.startUpload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUploadFinish(ServiceRequest serviceRequest, com.synomex.model.Error error) {

	}

	
	
	private void addUserFieldTagList() {
		
		// The query runs through ChatManager.dbQueue; rows are added back on the UI thread with
		// runOnUiThread. The loader is hidden only after the rows are added, and only if the
		// fragment is still attached to an activity.
		showLoadingBar(true);
		ChatManager.dbQueue.postRunnable(new Runnable() {

			@Override
			public void run() {
				try {
					final ArrayList<UserFieldTag> userTagArrayList = UserFieldTagDAO.getAllUserFieldTagForUser(
							getActivity(), AuthenticatedUser.currentUser().getUserId(), 1);
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (userTagArrayList != null && !userTagArrayList.isEmpty()) {
									for (UserFieldTag userTag : userTagArrayList) {
										// Null tags and tags without an id are skipped, so each
										// added row has a UserFieldTag with a tag id.
										if (userTag != null && userTag.getTagId() != null) {
											addUserFieldTagLayout(userTag);
										}
									}
								}
								showLoadingBar(false);
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void showLoadingBar(boolean show) {
		progressWheel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing once detached, or when UserFieldTagLayout returns no view for the tag.
	 */
	private void addUserFieldTagLayout(final UserFieldTag userTag) {
		if (getActivity() == null) {
			return;
		}
		View userFieldTagLayout = UserFieldTagLayout.getUserFieldTagLayout(getActivity(), userInfoLayout,
				userTag, userTagLayoutClickListener);
		if (userFieldTagLayout != null) {
			userInfoLayout.addView(userFieldTagLayout);
		}
	}
	
	
	/**
	 * Expects the clicked row's tag to be its UserFieldTag. Field type 1 opens a text dialog
	 * prefilled with the current value; type 2 opens a date picker. Other types, and tags without
	 * an org field tag, are ignored.
	 */
	View.OnClickListener userTagLayoutClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final UserFieldTag userFieldTag=(UserFieldTag) v.getTag();
			if (userFieldTag.getOrgFieldTag() == null) {
				return;
			}
			
			switch (userFieldTag.getOrgFieldTag().getFieldType()) {
			case 1:
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View promptsView = li.inflate(R.layout.input_dailog_layout, null);
				final EditText editTextInput=(EditText) promptsView.findViewById(R.id.etInput);
				TextView tvInputTitle=(TextView) promptsView.findViewById(R.id.tvInputTitle);
				tvInputTitle.setText(userFieldTag.getOrgFieldTag().getName());
				editTextInput.setText(userFieldTag.getValue());
				
				Utility.showEditTextInputDialog(getActivity(), promptsView, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateUserFieldTag(userFieldTag,editTextInput.getText().toString());
					}
				});
				break;
			case 2:
				
				Utility.showDatePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Calendar.getInstance starts at the current time, and only year, month
						// and day are replaced, so the milliseconds keep the current time of day.
						// monthOfYear is zero-based, which matches Calendar.MONTH directly.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DATE, dayOfMonth);
						long milliSeconds= cal.getTimeInMillis();
						updateUserFieldTag(userFieldTag,Utility.convertToUTCTimeZone(milliSeconds,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

						
					}
				});
				break;


			default:
				break;
			}
		}
	};

	private void updateUserFieldTag(final UserFieldTag userFieldTag, final String changedText) {
		// Uses the same network and socket guards as updateProfile; a failed guard drops the edit.
		if (!Utility.isNetworkAvailable(getAppContext())) {
			Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
			return;
		}
		if (!userManager.isSocketIOConnected()) {
			userManager.retryConnect(); // retry socket connect
			Utility.showMessage(getAppContext(), "Server connection error.");
			return;
		}
		
		
		JSONArray jsonArray=getJsonArrayUserFieldTag(userFieldTag,changedText);
		// A null array means building the JSON failed, and no request is sent.
		if(null!=jsonArray){
			userManager.updateUserFieldTag(jsonArray, new ChatManager.DataListener<org.json.JSONObject>() {

				@Override
				public void onSuccess(JSONObject obj) {
					LogUtility.printInfoMessage(TAG + ":updateUserFieldTag :: onSuccess");
					// The server's response object, not the typed text, is written to the local
					// tag store before the row is updated.
					UserFieldTag.updateOrAddUserFieldTagValues(getAppContext(), AuthenticatedUser.currentUser().getUserId(), obj);
					updateUserFieldTagUI(userFieldTag,changedText);
					

				}

				@Override
				public void onError(JSONObject obj) {
					// A failure is only logged; the row keeps its old value and the tag object is
					// not changed.
					LogUtility.printInfoMessage(TAG + ":updateUserFieldTag :: onError");
				}
			});
		}
		
	}
	
	@Override
	public void onResume() {
		// The activity refreshes on every resume, including returns from the edit dialog and the
		// photo screens.
		super.onResume();
		((UserProfileActivity)getActivity()).invalidate();
	}


	/**
	 * Builds a one-element array such as [{"tagID": id, "value": text, "createdOn": ..., "name":
	 * ...}]. Any exception, such as a null org field tag, discards the array and returns null.
	 */
	private JSONArray getJsonArrayUserFieldTag(final UserFieldTag userFieldTag, final String changedText) {
		 JSONArray jsonArray=null;
		 try {
			    jsonArray= new JSONArray();
			    JSONObject jsonTagObject = new JSONObject();
			    jsonTagObject.put("tagID", userFieldTag.getTagId());
			    jsonTagObject.put("value", changedText);
				jsonTagObject.put("createdOn", userFieldTag.getOrgFieldTag().getCreatedOn());
				jsonTagObject.put("name", userFieldTag.getOrgFieldTag().getName());
				jsonArray.put(jsonTagObject);
		 } catch (Exception e) {
			 jsonArray=null;
			e.printStackTrace();
		}
		
		return jsonArray;
	}

	/**
	 * findViewWithTag matches the row whose tag equals this UserFieldTag. Date fields (type 2)
	 * turn the UTC string into local time and show it as "MMM dd, yyyy". Other fields show the
	 * text, or label_none when empty, and rebuild the links.
	 */
	private void updateUserFieldTagUI(final UserFieldTag userFieldTag, final String changedText) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					if(userFieldTag.getOrgFieldTag().getFieldType()==2){
						TextView textview=(TextView) userInfoLayout.findViewWithTag(userFieldTag).findViewById(R.id.valueTextView);
						textview.setText(Utility.getFormattedDate("MMM dd, yyyy",Utility.convertUTCDateToLocalDate(changedText)));
					}else{
						TextView textview=(TextView) userInfoLayout.findViewWithTag(userFieldTag).findViewById(R.id.valueTextView);
						textview.setText(TextUtils.isEmpty(changedText)?App.getInstance().getApplicationContext().getString(R.string.label_none):changedText);
						//Added Link wherever its applicable
						UserFieldTagLayout.addOrRemoveAllLinks((TextView) userInfoLayout.findViewWithTag(userFieldTag).findViewById(R.id.valueTextView), true);
					}
					// Stored on the tag object itself, so the next dialog for this row is
					// prefilled with the new value.
					userFieldTag.setValue(changedText);
				
				}
			});

	}

	

	
}
