package com.synomex.fragment;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import com.synomex.App;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.broadcastreceiver.StatusEventChangedReceiver;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.AudioRecordingManager;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.CameraManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.MentionsPanelView;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ChatMessageFragment extends BaseFragment implements View.OnClickListener,
		SocketIOFactory.SocketIOListener, IDrawerCallBack, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, IWebSocketClientEvent,
		IRotationChangeCallback, ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener, SwipeRefreshLayout.OnRefreshListener,
		IMessageResendDelegate {

	private UserInfo contact;
	private String groupId, userId, emailAddress, targetPhoneNumber, targetUserName;
	private String searchQueryStr, searchMsgId;
	private long searchMsgSortDate;
	private Hashtable<String, com.synomex.model.Message> addedMessages;
	private MessageAdapterRv messageAdapter;
	private ChatManager chatManager;
	private EditText messageEditText;
	private ImageButton buttonBeeps;
	private CameraManager cameraManager;
	private MentionsPanelView mentionsPanelView;
	private Group group;
	private Cursor cursor;
	private List<String> integrationsList;
	private boolean isAutoScrollOn;
	private Chronometer mChronometer;
	private LinearLayout slidingCancelLayout;
	private int unreadMsgCount;

	/**
	 *  Use a set to use to check if user is a group member or not. The reason behind using set because it takes
	 *  constant time to search data in HashSet i.e O(1)
	 */
	private Set<String> grpMemberSet = new HashSet<String>(); // Used to check if user exists in grpMemberList

	private boolean isMemberNoLonger = false;

	int token;
	private RecentChatFragment.NewChatMessageEventReceiver newChangedReceiver;
	private StatusEventChangedReceiver statusEventChangedReceiver;
	private GroupUpdateEventReceiver groupUpdateEventReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so fields such as addedMessages,
		// cursor and token survive rotation and this onCreate does not run again for the new
		// activity.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		if(getActivity() instanceof UserCommunicationActivity){
			UserCommunicationActivity communicationActivity=(UserCommunicationActivity) getActivity();
			communicationActivity.addRotationChangeCallback(this);
		}
		// Created first so it is non-null for every step that follows in onCreate.
		addedMessages = new Hashtable<String, com.synomex.model.Message>();
		initializeChatManager();
		// Arguments are required here, since loadBundleData reads the bundle without a null check.
		loadBundleData(getArguments());
		loadDefaultMessagesFromDB(0);
		registerBroadcastReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_message_layout, container, false);
		initUI(view);
		initMessageAdapter();
		updateOptionMenu();
		initActionContextMenu();
		integrationsList = AuthenticatedUser.currentUser().getIntegrationsIds();
		// emojicon
        initEmojiIconsPopup(getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.drawer_layout));
        // Replays the last query result held in the token and cursor fields into the freshly built
        // view, so a view rebuilt on a retained instance is filled from rows already loaded.
        onQueryComplete(token, null, cursor);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Auto-scroll is switched off again each time the host activity is created.
		isAutoScrollOn = false;
		cameraManager = new CameraManager(this);
		setActionBarTitle();
		showUserProfileIcon();
		enableBackButton(getActivity());
		loadGroupDataAsync();
		updateRecentChatFragment();
	}

	private void initChatView(Bundle bundle) {
		if (getActivity() instanceof UserCommunicationActivity) {
			((UserCommunicationActivity) getActivity()).setDrawableCallBack(this);
		}
		setMessageToCompose();
	}

	private void initMessageAdapter(){
		setupRecycleView();
		messageAdapter.setIMessageDelegate(this);
		messageAdapter.setSearchMsgId(searchMsgId);
	}

	private void showOrHideSynomexButton() {
		if(AuthenticatedUser.currentUser().getIntegrationList() == null ||
				AuthenticatedUser.currentUser().getIntegrationList().size() == 0) {
			buttonBeeps.setVisibility(View.GONE);
		} else {
			buttonBeeps.setVisibility(View.GONE);
		}
	}

	private void setMessageToCompose() {
		if(contact != null && !TextUtils.isEmpty(contact.msgContent)){
			messageEditText.setText(contact.msgContent);
		}
	}
	
	private void loadBundleData(Bundle bundle){
		contact = bundle.getParcelable("extra_user_details");
		if(bundle.containsKey("extra_search_query")){
			searchQueryStr = bundle.getString("extra_search_query");
		}
		if(bundle.containsKey("extra_sort_date")){
			searchMsgSortDate = bundle.getLong("extra_sort_date");
		}
		if(bundle.containsKey("extra_messageId")){
			searchMsgId = bundle.getString("extra_messageId");
		}
		if(contact != null){
			targetPhoneNumber = contact.getPhoneNumber();
			targetUserName = contact.getDisplayName(-1);
			groupId = contact.getGroupId();
			userId = contact.getUserId();
			emailAddress = contact.getEmailAddress();
		}
		if(bundle.containsKey("extra_unread_msg_count")){
			this.unreadMsgCount = bundle.getInt("extra_unread_msg_count");
		}
		// Must run after groupId is copied from contact, because isGroup reads it.
		assignGroupIdToUserId();
	}
	
	private void assignGroupIdToUserId() {
		// For a group chat userId takes the group id, so code keyed on userId, such as the unread
		// count reset in case 102, addresses the group.
		if(isGroup()) {
			userId = groupId;
		}
	}
	
	@Override
	public boolean isGroup(){
		// A chat is a group chat only when groupId is non-empty; null and "" both mean a
		// one-to-one chat.
		return !TextUtils.isEmpty(groupId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		chatManager.setChatFragmentVisible(true);
		Utility.cancelNotification(getActivity()); // Cancel notification also
		if (getActivity() instanceof UserCommunicationActivity) {
			((UserCommunicationActivity) getActivity()).setTargetFragment(this);
		}
		setupChatManager();
		showChatHeaderSubTitle();
		onRotationChange(orientation);
		setUserChatStatus();
		setEditTextOnTouchLister();
		registerStatusEventChangeReceiver();
		registerNewChatMessageReceiver();
		registerGroupUpdateEventReceiver();
		MarkAllReadMessagesDataAsync();
	}
	
	private void setEditTextOnTouchLister() {
		messageEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a fresh press closes the emoji popup and the recording hint; moves and
				// releases are ignored.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideEmojiPopup();
					hideHoldToRecordError();
				}
				// Returning false leaves the event unconsumed, so the EditText still handles focus
				// and cursor placement.
				return false;
			}
		});
	}
	
	private void registerStatusEventChangeReceiver(){
		statusEventChangedReceiver = new StatusEventChangedReceiver(uiHandler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("${applicationId}.ACTION_SHOW_TYPING_STATUS");
		intentFilter.addAction("${applicationId}.ACTION_SHOW_ONLINE_STATUS");
		getActivity().registerReceiver(statusEventChangedReceiver, intentFilter);
	}
	
	private void registerNewChatMessageReceiver(){
		newChangedReceiver = new RecentChatFragment.NewChatMessageEventReceiver(uiHandler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("${applicationId}.ACTION_NEW_CHAT_MESSAGE");
		intentFilter.addAction("${applicationId}.ACTION_UPDATE_PROFILE");
		getActivity().registerReceiver(newChangedReceiver, intentFilter);
	}
	
	private void registerGroupUpdateEventReceiver(){
		groupUpdateEventReceiver = new GroupUpdateEventReceiver(uiHandler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
		intentFilter.addAction("${applicationId}.ACTION_CLOSED_WINDOW");
		getActivity().registerReceiver(groupUpdateEventReceiver, intentFilter);
	}
	
	@SuppressLint("HandlerLeak")
	final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showTypingStatus(msg.getData());
				break;
			case 2:
				showOnlineStatus(msg.getData());
				break;
			case 3:
				updateLastSeen();
			break;
			case 4:
				loadGroupMemberSet();
				showGroupMembersOnChatHeaderSubTitle();
				break;
			case 5:
				Utility.showMessage(App.getInstance().getApplicationContext(), R.string.success_email_transmission);
				break;
			case 6:
				Utility.showMessage(App.getInstance().getApplicationContext(), R.string.failed_email_transmission);
				break;
			case 7:
				com.synomex.model.Message newMessage = (com.synomex.model.Message) msg.obj;
				addNewChatMessage(newMessage);
				break;
			case 8:
				com.synomex.model.Message existingMsg = (com.synomex.model.Message) msg.obj;
				if(isVisible()) {
					updateMessageStatus(existingMsg);
				}
				break;
			case 9:
				if((msg.obj != null) && (msg.obj instanceof String)){
					String commandToFire = (String) msg.obj;
					sendMessage(commandToFire);
				}
				break;
			case 10:
				// Sets up the chat room again only while visible and when no room is active, so an
				// existing room is not set up twice.
				if (isVisible() && TextUtils.isEmpty(chatManager.getActiveChatRoomId())){
					setupChatManager();
				}
				break;
			case 20:
				if (isVisible() && getActivity() != null) {
					String name = getUpdatedUserOrGroupNameFromDB();
					// An empty name from the database keeps the current title.
					targetUserName = TextUtils.isEmpty(name) ? targetUserName: name;
					setActionBarTitle(true);
					showUserProfileIcon();
				}
				break;
			case 100:
				// An obj that is not a String applies to any group chat; a String applies only
				// when it equals this groupId. One-to-one chats never react.
				if (!TextUtils.isEmpty(groupId) && msg.obj != null &&  (!(msg.obj instanceof String) ||
					(((String) msg.obj) != null && ((String) msg.obj).equals(groupId)))){
					//no longer member of this group
					isMemberNoLonger = true;
					// group.isPublic is read below, so group must already be loaded when this
					// message arrives.
					hideMessageBar();
					Utility.showAlertMessage(getActivity(),	(group.isPublic ? R.string.no_longer_member_this_broadcast :
									R.string.no_longer_member_this_group), false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							LogUtility.saveEventClickInfo("ChatMessageFragment, dialog onClick(), OK");
							MainActivity.launchMainActivity(getActivity());
						}
					});
				}
				break;
			case 101:
				// Leaves the screen only for one-to-one chats.
				if (!isGroup()) {
					MainActivity.launchMainActivity(getActivity());
				}
				break;

			case 102:
				// A Message updates that recent chat entry; any other obj resets the unread count
				// to 0 for userId.
				if((msg.obj != null) && (msg.obj instanceof com.synomex.model.Message)) {
					com.synomex.model.Message message = (com.synomex.model.Message) msg.obj;
					updateRecentChatMessage(message);
				} else {
					RecentChatMessage.updateMessageUnreadCountV2(getAppContext(), 0, userId);
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	private Runnable typingRunnable = new Runnable() {
		@Override
		public void run() {
			resetTypingStatus();
		}
	};
	
	public BroadcastReceiver groupMemberAddOrRemoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Utility.isActivityLive(getActivity())) {
					if (intent.getAction().equals("${applicationId}.USER_STATUS_CHANGED")) {
						String status = intent.getStringExtra("status");
						String userId = intent.getStringExtra("userId");
						if (contact != null && userId.equals(contact.getUserId())) {
							contact.setStatus(status);
						}
					}
					else if (intent.getAction().equals("${applicationId}.GROUP_MEMBER_ADDED") ||
							intent.getAction().equals("${applicationId}.GROUP_MEMBER_REMOVED")) {
							final Member groupMember = intent.getParcelableExtra("Member");
							// Membership broadcasts are ignored until the group has been loaded.
							if (group != null && groupMember != null){
								if (mentionsPanelView != null) {
									mentionsPanelView.onBindData(groupId);
								}
								if (intent.getAction().equals("${applicationId}.GROUP_MEMBER_ADDED")) {
									// The set stops a repeated ADDED broadcast from listing the
									// same member twice; list and set are always changed together.
									if (!grpMemberSet.contains(groupMember.userId)) {
										group.groupMembers.add(groupMember); 
										grpMemberSet.add(groupMember.userId);
									}
								}
								else if (intent.getAction().equals("${applicationId}.GROUP_MEMBER_REMOVED")) {
									removeGroupMemberFromList(groupMember);
								}
								showGroupMembersOnChatHeaderSubTitle();
							}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	public BroadcastReceiver postAddCommentOrLikeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Utility.isActivityLive(getActivity())) {
					String messageId = intent.getExtras().getString("messageId");
					if (messageId != null) {
						com.synomex.model.Message message = com.synomex.model.Message.getMessageForMessageID(messageId);
						if (message != null) {
							onUpdateChatMessage(message);
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	public BroadcastReceiver allPostOrNoteDeletedReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		try {
			int messageType = intent.getExtras().getInt("messageType");
			// Runs on the UI thread because the adapter is changed; every cached message of the
			// given type is deleted.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(addedMessages != null && messageAdapter != null){
						for (com.synomex.model.Message message : addedMessages.values()) {
							if (message != null && message.getType() == messageType) {
								messageAdapter.deleteMessage(message);
							}	
						}
					}
				}
			});
		} catch(Exception e){
				e.printStackTrace();
		}
	  }
	};
	
	public BroadcastReceiver updateUserOrGroupProfile = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getExtras() != null) {
					String name = intent.getExtras().getString("extra_user_name");
					String userId = intent.getExtras().getString("extra_user_id");
					if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(name) && isVisible()) {
						// contact.name is overwritten only when isUpdateActionBarTitle accepts the
						// id from the broadcast.
						if (isUpdateActionBarTitle(userId)) {
							contact.name = name;
							setActionBarTitle();
							showChatHeaderSubTitle();
							if (mentionsPanelView != null) {
								mentionsPanelView.onBindData(groupId);
							}
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	File recordingFilePath = null;
	private long touchDonwTime = 0;

	private View.OnTouchListener onTouchMicroPhoneButtonListener = new View.OnTouchListener() {
		float prevX;
		float prevY;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			try {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDonwTime = System.currentTimeMillis();
						startRecording();
						hideHoldToRecordError();
						// The press position is kept so ACTION_MOVE can measure how far the finger
						// has slid.
						prevX = getX(motionEvent);
						prevY = getY(motionEvent);
						if (messageAdapter != null) {
							messageAdapter.resetCurrentPlaying();
						}
						setEditTextFocus(false);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Restores the focus taken away on ACTION_DOWN, on both release and
						// cancel.
						setEditTextFocus(true);
						// a non-null recording file path means a recording is in progress
						if (recordingFilePath != null) {
							// From here touchDonwTime holds the press duration instead of the
							// press timestamp, e.g. pressed at 10000 and released at 10400 gives
							// 400 ms.
							touchDonwTime = System.currentTimeMillis() - touchDonwTime;
							slidingCancelLayout.clearAnimation();
							slideToRight(slidingCancelLayout);
							AudioRecordingManager.getInstance().stopRecording();
							// this condition is used to check whether recording is happened or not
							if (!mChronometer.getText().toString().equalsIgnoreCase("00:00")) {
								sendRecordedAudioFile(recordingFilePath);
							} else {
								String path = null;
								FileUtility.deleteFileFromPath(recordingFilePath != null ? recordingFilePath.getPath() : path);
								if(touchDonwTime <= 500){
									//hold to record minimum time checking
									showHoldToRecordError();
								}
							}
						}
						// Cleared on every release or cancel, so ACTION_MOVE sees no recording in
						// progress until the next press starts one.
						recordingFilePath = null;
						// Swiping is re-enabled on every release or cancel, whether or not a
						// recording ran.
						enableOrDisabledViewpagerSwipe(true);
						break;
					case MotionEvent.ACTION_MOVE:
						float currX = getX(motionEvent);
						// Slide-to-cancel acts only while a recording is in progress; clearing the
						// path makes the following ACTION_UP skip sending.
						if(isSlideToCancel(currX, prevX) && recordingFilePath != null) {
							slidingCancelLayout.clearAnimation();
							AudioRecordingManager.getInstance().stopRecording();
							slideToRight(slidingCancelLayout);
							FileUtility.deleteFileFromPath(recordingFilePath.getPath());
							recordingFilePath = null;
						}
						break;
					}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Returning false leaves the event unconsumed, so the button's own touch handling also
			// runs.
			return false;
		}
	};

	/**
	 * Runs 3000 ms with 1000 ms ticks that do nothing; only onFinish matters, hiding the
	 * hold-to-record hint 3 s after start.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(3000,1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			hideHoldToRecordError();
		}
	};

	private LoadMessageToList loadMessageToList = null;
}
