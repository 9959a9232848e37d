package com.synomex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.synomex.App;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.delegate.IDidDataChangedListener;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.MessageFile;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.CameraManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MessageFileUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.UriUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.ProgressDialogManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageFragment extends BaseFragment implements View.OnClickListener,
		SocketIOFactory.SocketIOListener, IDrawerCallBack, SearchView.OnQueryTextListener,
		AdapterView.OnItemClickListener, IWebSocketClientEvent, IRotationChangeCallback,
		ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
		SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {

	private ChatManager chatManager;
	private CameraManager cameraManager;
	private RecyclerView chatMsgList;

	private String userId;
	private String groupId;
	private String searchQueryStr;
	private UserInfo contact;
	private Uri mImageUri;

	private FrameLayout scrollBottomView;
	private IDidDataChangedListener didDataChangedListener;
	private View messageEditTextBar;
	private MessageAdapterRv messageAdapter;

	private Window window;

	private int selFileBucketType;

	private boolean isActivityResumed = true;

	private String title;
	private String comment;
	private boolean isAutoScrollOn;

	public void clearChatHistoryFromLocalDB() {

		// The in-memory list is cleared and the listener told only when the database delete
		// succeeds; the adapter is refreshed either way.
		if (com.synomex.model.Message.deleteAllMessages(getMessageTarget(), isGroup())) {
			messageAdapter.getAllMessages().clear();

			if (didDataChangedListener != null) {
				didDataChangedListener.onDidDeleteAllMessages();
			}
		}
		messageAdapter.notifyDataSetChanged();

	}

	public void showAttachmentPopupMenuDialog() {

		final Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.attachment_menu_layout, null);

		// A color of 0 is fully transparent, so only the inflated layout is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		ImageButton galleryImageButton = (ImageButton) view
				.findViewById(R.id.ib_gallery);
		ImageButton cameraImageButton = (ImageButton) view
				.findViewById(R.id.ib_camera);
		ImageButton videoImageButton = (ImageButton) view
				.findViewById(R.id.ib_video);
		ImageButton fileImageButton = (ImageButton) view
				.findViewById(R.id.ib_file);
		ImageButton audioImageButton = (ImageButton) view
				.findViewById(R.id.ib_audio);
		ImageButton backImageButton = (ImageButton) view
				.findViewById(R.id.ib_back);

		((TextView) view.findViewById(R.id.tv_gallery))
				.setTypeface(TypefaceUtils
						.getRobotoRegularTypeface(getAppContext()));
		((TextView) view.findViewById(R.id.tv_camera))
				.setTypeface(TypefaceUtils
						.getRobotoRegularTypeface(getAppContext()));
		((TextView) view.findViewById(R.id.tv_video))
				.setTypeface(TypefaceUtils
						.getRobotoRegularTypeface(getAppContext()));
		((TextView) view.findViewById(R.id.tv_audio))
				.setTypeface(TypefaceUtils
						.getRobotoRegularTypeface(getAppContext()));
		((TextView) view.findViewById(R.id.tv_file))
				.setTypeface(TypefaceUtils
						.getRobotoRegularTypeface(getAppContext()));
		((TextView) view.findViewById(R.id.tv_back))
				.setTypeface(TypefaceUtils
						.getRobotoRegularTypeface(getAppContext()));

		Animation popeup1 = AnimationUtils.loadAnimation(getAppContext(),
				R.anim.popeup);

		Animation popeup2 = AnimationUtils.loadAnimation(getAppContext(),
				R.anim.popeup);

		Animation popeup3 = AnimationUtils.loadAnimation(getAppContext(),
				R.anim.popeup);

		Animation popeup4 = AnimationUtils.loadAnimation(getAppContext(),
				R.anim.popeup);

		Animation popeup5 = AnimationUtils.loadAnimation(getAppContext(),
				R.anim.popeup);

		Animation popeup6 = AnimationUtils.loadAnimation(getAppContext(),
				R.anim.popeup);

		// Staggered start offsets so the buttons pop up one after another
		popeup1.setStartOffset(50);

		// Offsets rise in 30 ms steps from 50 to 200 ms.
		popeup2.setStartOffset(80);

		popeup3.setStartOffset(110);

		popeup4.setStartOffset(140);

		popeup5.setStartOffset(170);

		popeup6.setStartOffset(200);

		// The first four use setAnimation, which runs when the view is drawn; gallery and audio
		// use startAnimation, which starts at once.
		videoImageButton.setAnimation(popeup1);

		backImageButton.setAnimation(popeup2);

		cameraImageButton.setAnimation(popeup3);

		fileImageButton.setAnimation(popeup4);

		galleryImageButton.startAnimation(popeup5);

		audioImageButton.startAnimation(popeup6);

		galleryImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtility
						.saveEventClickInfo("ChatMessageFragment, onClick(), Gallery Image button");
				cameraManager.launchGalleryIntent();
				dialog.dismiss();

			}
		});

		cameraImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtility
						.saveEventClickInfo("ChatMessageFragment, onClick(), Camera Image button");
				// Request code 100 matches the camera case in onActivityResult.
				cameraManager.launchCameraFromFragment(1, 100);
				dialog.dismiss();
			}
		});

		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtility
						.saveEventClickInfo("ChatMessageFragment, onClick(), Back Image button");
				dialog.dismiss();
			}
		});
		videoImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtility
						.saveEventClickInfo("ChatMessageFragment, onClick(), video Image button");
				// Request code 105 matches the video case in onActivityResult.
				cameraManager.launchVideoFromFragment(2, 105);
				dialog.dismiss();
			}
		});

		audioImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtility
						.saveEventClickInfo("ChatMessageFragment, onClick(), Audio Image button");
				cameraManager.launchAudioIntent();

				dialog.dismiss();

			}
		});

		fileImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtility
						.saveEventClickInfo("ChatMessageFragment, onClick(), File Image button");

				cameraManager.launchFileBrowserIntent();
				dialog.dismiss();

			}
		});

		window = dialog.getWindow();

		WindowManager.LayoutParams wlp = window.getAttributes();

		window.getDecorView().setLayoutParams(
				new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT));

		// Full width and bottom gravity pin the menu to the bottom edge; clearing FLAG_DIM_BEHIND
		// leaves the chat behind it undimmed.
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags = wlp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		dialog.setContentView(view);
		// Back or a touch outside closes the menu, as does the back button inside it.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

	}

	private void loadTitleCommentAndImageUri(Intent data) {
		Bundle bundle = data.getExtras();
		mImageUri = (Uri) bundle.getParcelable("imageUri");
		title = bundle.getString("title");
		comment = bundle.getString("comment");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Set before the result code is checked, so it is restored even when the user cancels.
		isActivityResumed = true;

		Bundle bundle = new Bundle();
		// Each case catches its own exceptions, so one failed result leaves no message and does
		// not affect later results.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			case 100:

				try {

					Uri mMediaUri = cameraManager.getOutputUri();
					// Fall back to the URI kept by the activity when the camera manager returns
					// none; if both are null the capture is dropped without a message.
					if (mMediaUri == null) {
						mMediaUri = ((UserCommunicationActivity) getActivity())
								.getCapturedImageURI();
					}

					if (mMediaUri != null) {
						bundle.putParcelable("extra_user_details", contact);
						bundle.putParcelable("imageUri", mMediaUri);
						launchUploadFileActivity(110, bundle);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 103:

				try {

					Uri selectedImageUri = data.getData();
					String mimeType = FileUtility.getMimeType(selectedImageUri);

					bundle.putParcelable("extra_user_details", contact);
					bundle.putParcelable("imageUri", selectedImageUri);
					bundle.putBoolean("isVideo",
							FileUtility.isVideoFile(mimeType));

					// Images and videos go through the upload screen so a title and comment can be
					// added; any other type is sent straight away without them.
					if (FileUtility.isImageFile(mimeType)
							|| FileUtility.isVideoFile(mimeType)) {
						launchUploadFileActivity(111, bundle);
					} else {
						sendMedia(selectedImageUri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 105:

				try {

					Uri videoUri = cameraManager.getOutputUri();

					if (videoUri != null) {
						bundle.putParcelable("extra_user_details", contact);
						bundle.putParcelable("imageUri", videoUri);
						bundle.putBoolean("isVideo", true);
						launchUploadFileActivity(112, bundle);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 107:

				try {

					Uri fileUri = data.getData();
					String mimeType = FileUtility.getMimeType(fileUri);

					bundle.putParcelable("extra_user_details", contact);
					bundle.putParcelable("imageUri", fileUri);
					bundle.putBoolean("isVideo",
							FileUtility.isVideoFile(mimeType));

					// Same split as 103, but non-media files are processed here with the name
					// taken from the resolved path and a null title and comment.
					if (FileUtility.isImageFile(mimeType)
							|| FileUtility.isVideoFile(mimeType)) {
						launchUploadFileActivity(111, bundle);
					} else {

						ProgressDialogManager.getInstance()
								.showProgressDialog(
										getActivity(),
										getResources()
												.getString(
														R.string.label_loading_media),
										false);

						File file = new File(UriUtility.getPath(
								getAppContext(), fileUri));

						final MessageFileUtility messageFileUtility = new MessageFileUtility(
								getAppContext(), fileUri);

						final com.synomex.model.Message msg = com.synomex.model.Message.createMessageForFile(
								getActivity(),
								messageFileUtility, file.getName(),
								isGroup() ? groupId : userId, isGroup(),
								selFileBucketType, null, null);

						messageFileUtility.setMessage(msg);
						messageFileUtility.processMediaFile();
						// The progress dialog shown above is dismissed, and the message is added
						// to the list, only in this copy callback.
						messageFileUtility
								.setiCopySandBoxCallBack(new MessageFileUtility.ICopySandBoxCallBack() {
									@Override
									public void onCompletedCopy(
											boolean isCopyCompleted) {
										ProgressDialogManager.getInstance()
												.dismissProgressDialog();

										addMessageToList(msg);

									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 110: {
				try {
					// Overwrites mImageUri, title and comment from the upload screen's extras; if
					// the result has no extras, the exception is caught below and nothing is sent.
					loadTitleCommentAndImageUri(data);

					File file = new File(UriUtility.getPath(App
							.getInstance().getApplicationContext(), mImageUri));

					if (file != null) {
						// Attachment type 1 goes to the thumbnail and duration helpers; case 112
						// passes 2 for video.
						sendMediaData(file.getAbsolutePath(), file.getName(),
								1, title, comment);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}

			case 111: {
				try {
					loadTitleCommentAndImageUri(data);

					ProgressDialogManager.getInstance().showProgressDialog(
							getActivity(),
							getResources().getString(
									R.string.label_loading_media), false);

					File file = new File(UriUtility.getPath(getAppContext(),
							mImageUri));

					final MessageFileUtility messageFileUtility = new MessageFileUtility(
							getAppContext(), mImageUri);
					final com.synomex.model.Message message = com.synomex.model.Message.createMessageForFile(
							getActivity(), messageFileUtility, file.getName(),
							isGroup() ? groupId : userId, isGroup(),
							selFileBucketType, title, comment);
					messageFileUtility.setMessage(message);
					messageFileUtility.processMediaFile();
					messageFileUtility
							.setiCopySandBoxCallBack(new MessageFileUtility.ICopySandBoxCallBack() {
								@Override
								public void onCompletedCopy(
										boolean isCopyCompleted) {
									ProgressDialogManager.getInstance()
											.dismissProgressDialog();

									addMessageToList(message);

								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			}

			case 112: {

				try {
					loadTitleCommentAndImageUri(data);
					File file = new File(UriUtility.getPath(getAppContext(),
							mImageUri));
					sendMediaData(file.getAbsolutePath(), file.getName(),
							2, title, comment);

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			}
		}
	}

	/**
	 * Used for non-media picks from the gallery; the file name comes from the utility's resolved
	 * file.
	 */
	private void sendMedia(Uri Uri) {
		ProgressDialogManager.getInstance().showProgressDialog(getActivity(),
				getResources().getString(R.string.label_loading), false);

		final MessageFileUtility messageFileUtility = new MessageFileUtility(getAppContext(),
				Uri);

		final com.synomex.model.Message message = com.synomex.model.Message.createMessageForFile(getActivity(),
				messageFileUtility, messageFileUtility.getFile().getName(),
				isGroup() ? groupId : userId, isGroup(), selFileBucketType,
				null, null);

		messageFileUtility.setMessage(message);
		messageFileUtility.processMediaFile();
		messageFileUtility
				.setiCopySandBoxCallBack(new MessageFileUtility.ICopySandBoxCallBack() {
					@Override
					public void onCompletedCopy(boolean isCopyCompleted) {
						ProgressDialogManager.getInstance()
								.dismissProgressDialog();

						addMessageToList(message);

					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Auto-scroll is turned off on rotation and orientation is recorded from the new
		// configuration.
		isAutoScrollOn = false;
		orientation = newConfig.orientation;

	}

	private void sendMediaData(String filepath, String fileName,
			int attchType, String title, String comment) {

		try {
			String sender = SynomexHelper.getCurrentUserID();

			// Nothing is saved or shown when the path or current user ID is empty, or when no
			// thumbnail can be made.
			if (!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(sender)) {

				Bitmap thumbnailBitmap = Utility
						.getBitmapThumbnailFromFilePath(filepath, attchType,
								128);

				if (thumbnailBitmap != null) {

					// The thumbnail is requested at size 128 and stored inline as Base64 text;
					// DEFAULT mode inserts line breaks into the output.
					String thumbnailString = Base64.encodeToString(
							Utility.convertBitmapToByteArray(thumbnailBitmap),
							Base64.DEFAULT);
					long contentSize = FileUtility.getFileSize(filepath);
					long durationInMs = SynomexHelper.getVideoOrAudioDuration(
							getActivity(), filepath, attchType);

					MessageFile messageFile = MessageFile
							.createMessageFileObject("", filepath);
					messageFile.setThumbnail(thumbnailString);
					messageFile.setContentSize((int) contentSize);
					messageFile.setFileName(fileName);
					messageFile.setDuration(durationInMs);
					// Marked for upload with the current time as the last attempt, so the upload
					// step picks it up.
					messageFile.setNeedToUpload(true);
					messageFile
							.setLastUploadAttemptsDate(SynomexHelper.getCurrentDateTimeInMS());
					messageFile.setMediaId(Utility.getRandomUUID());
					messageFile.setTitle(title);
					messageFile.setComment(comment);

					com.synomex.model.Message message = com.synomex.model.Message
							.createMessageObject(sender,
									isGroup() ? groupId : userId, attchType,
									null, messageFile);
					message.setGroupId(isGroup() ? groupId : null);
					message.setGroup(isGroup());
					// Chat type 2 is a group chat and 1 a direct chat; the group ID is set only
					// for groups.
					message.setChatType(isGroup() ? 2 : 1);
					message.setMessageId(Utility.getRandomUUID());
					message.setFileBucketType(selFileBucketType);

					// The row ID returned by save is stored on the message so later updates refer
					// to the same row.
					int msgId = message.save(getAppContext());
					message.setId(msgId);
					addMessageToList(message);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void refreshAuthToken() {
	}

	@Override
	public Bundle getData() {
		Bundle bundle = new Bundle();
		// Uses the same key under which the contact is passed to the upload screen.
		bundle.putParcelable("extra_user_details", contact);
		return bundle;
	}

	private void initActionSearchContextMenu() {

		// The message input is hidden while searching and shown again when the action mode ends.
		if (messageEditTextBar != null) {
			messageEditTextBar.setVisibility(View.GONE);
		}

		getActivity().startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returns false because the menu does not change after creation.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// An empty filter restores the full message list when search closes.
				messageAdapter.getFilter().filter("");
				if (messageEditTextBar != null) {
					messageEditTextBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.chat_message_search_context_menu, menu);
				// The search widget needs the inflated menu, so it is set up after inflation.
				prepareAndInitSearchWidget(menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});

	}

	/**
	 * Prepare And Init Search Widget
	 * 
	 * @param menu
	 */
	private void prepareAndInitSearchWidget(Menu menu) {
		try {

			MenuItem menuItemSearch = menu.findItem(R.id.action_search);
			SearchView searchView = (SearchView) menuItemSearch.getActionView();

			SearchManager searchManager = (SearchManager) getActivity()
					.getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getActivity().getComponentName()));

			searchView.setIconifiedByDefault(false);
			searchView.setSubmitButtonEnabled(false);
			searchView.requestFocus();
			Utility.showKeyboard(getActivity());
			// Submitting the previous query re-applies its filter when search reopens; a null
			// query becomes an empty one.
			searchView.setQuery(searchQueryStr == null ? "" : searchQueryStr,
					true);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							// Both submit and text change filter the list; returning false keeps
							// the SearchView's default handling.
							messageAdapter.getFilter().filter(query);
							return false;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							messageAdapter.getFilter().filter(newText);
							return false;
						}
					});

		} catch (Exception e) {
			// Setup failures, such as a missing search action view, are only logged and leave the
			// menu unsearchable.
			LogUtility
					.printErrorMessage("ChatMessageFragment : prepareAndInitSearchWidget - Exception occured "
							+ e.getMessage());
		}
	}

	private void scrollToBottomIfNeed(com.synomex.model.Message message) {
		// A visible scroll-to-bottom button means the user has scrolled up, so incoming messages
		// leave the position alone; the user's own messages always scroll to the end.
		if (scrollBottomView.getVisibility() == View.GONE
				|| Utility.isCurrentUser(message.getSender())) {
			chatMsgList.scrollToPosition(messageAdapter.getItemCount() - 1);
		}
	}

	/**
	 * Same rule without a message: jump to the end only while the scroll-to-bottom button is
	 * hidden.
	 */
	private void scrollToBottomIfNeed() {
		if (scrollBottomView.getVisibility() == View.GONE) {
			chatMsgList.scrollToPosition(messageAdapter.getItemCount() - 1);
		}
	}

	private void initActionContextMenu() {
		// Multi-select on message items is handled by the listener given to the adapter.
		messageAdapter.setMultiChoiceListener(multiChoiceListener);
	}

	protected void sendMessagesViaEmail(List<com.synomex.model.Message> messagesList) {

		// Transmission type 1 is passed to the chat manager, and results are delivered on the UI
		// handler.
		chatManager.sendMultipleMessagesByOtherTansmission(messagesList,
				1, uiHandler);
	}

	protected void forwardMessage(List<com.synomex.model.Message> messagesList) {

		ArrayList<Integer> messageRowIdList = getMessageRowIDList(messagesList);

		// The forward screen opens only when at least one row ID was found.
		if (messageRowIdList != null && !messageRowIdList.isEmpty()) {
			((UserCommunicationActivity) getActivity())
					.launchForwardActionActivity(messageRowIdList);
		}
	}

}
