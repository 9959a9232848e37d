package com.synomex.fragment;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.synomex.App;
import com.synomex.R;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.AsyncImagePresenter;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.delegate.EndlessRecyclerOnScrollListener;
import com.synomex.delegate.EndlessTopRecyclerOnScrollListener;
import com.synomex.delegate.IDidDataChangedListener;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.MessageFile;
import com.synomex.model.MessageText;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.User;
import com.synomex.model.UserChatStatusStore;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.synchronizer.GetUserLastSeenV2Task;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ChatMessageFragment extends BaseFragment implements View.OnClickListener, SocketIOFactory.SocketIOListener,
		IDrawerCallBack, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, IWebSocketClientEvent,
		IRotationChangeCallback, ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
		SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {

	private String groupId;

	private String userId, lastSeenMessageTimeString;

	private int unreadMsgCount;
	private EditText messageEditText;

	private MessageAdapterRv messageAdapter;

	private Hashtable<String, com.synomex.model.Message> addedMessages;

	private RecyclerView chatMsgList;

	private int unReadMsgCountScrollBubble = 0;
	private long lastSeenMessageTime;
	private TextView floatingHeader;

	private View messageEditTextBar;

	private FrameLayout scrollBottomView;

	private com.synomex.model.Message recentMsgObj;

	private ChatManager chatManager;

	private UserInfo contact;

	private IDidDataChangedListener didDataChangedListener;

	private int mTotalMessageCount;

	private boolean isRemoveUnreadMessage = false;

	/**
	 * <p>
	 * Returns the list of messages by rowid
	 * </p>
	 * 
	 * @param messagesList
	 *            <br>
	 * @return ArrayList<Integer>
	 *         <p>
	 *         List of MessageText RowId.
	 *         </p>
	 */
	private ArrayList<Integer> getMessageRowIDList(List<com.synomex.model.Message> messagesList) {
		// Null or empty input returns null, not an empty list.
		ArrayList<Integer> selectList = null;
		if (messagesList != null && !messagesList.isEmpty()) {
			selectList = new ArrayList<Integer>();
			for (com.synomex.model.Message message : messagesList) {
				selectList.add((int) message.getId());
			}
		}
		return selectList;
	}

	/**
	 * <p>
	 * To perform the selected message copy opertion.
	 * </p>
	 */
	protected void copySelectedItem(List<com.synomex.model.Message> mlist) {
		Utility.showMessage(getAppContext(), String.format(getString(R.string.xx_message_copied), mlist.size()));
		copyToClipBoard(mlist);
	}

	/**
	 * <p>
	 * Selected messagelist will be retrieved and will be copied to the clip
	 * board,
	 * <p>
	 * 
	 * @param mlist
	 *            <br>
	 */
	private void copyToClipBoard(List<com.synomex.model.Message> mlist) {
		// Failures are only logged. The copied toast was already shown by copySelectedItem.
		try {
			ClipboardManager mClipboardManager = (ClipboardManager) getActivity().getSystemService(
					Context.CLIPBOARD_SERVICE);
			String data = getSelectedMessageText(mlist);
			ClipData clip = ClipData.newPlainText("label", data);
			mClipboardManager.setPrimaryClip(clip);
		} catch (final RuntimeException e) {
			e.printStackTrace();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Returns the string message copied from messagetext table
	 * </p>
	 * 
	 * @param messagesList
	 *            <br>
	 * @return String <p>
	 *         message text
	 *         <p>
	 */
	private String getSelectedMessageText(List<com.synomex.model.Message> messagesList) {

		// One message copies its raw text. Several use the formatted data of each message, one per
		// line.
		boolean multipleMsg = messagesList != null && messagesList.size() > 1;
		StringBuilder sb = new StringBuilder();
		for (com.synomex.model.Message message : messagesList) {
			// Messages without text are skipped, so they add no blank line.
			if (message.getMessageText() != null) {
				sb.append(multipleMsg ? message.getFomatedMessageData() : message.getMessageText().getMsgData());
				sb.append("\n");
			}
		}
		// The trailing newline is dropped. An empty selection yields an empty string.
		if (sb.length() > 0) {
			// last \n should be removed
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * To perform the selected message delete opertion.
	 * </p>
	 */
	protected void deleteSelectedItems(List<com.synomex.model.Message> mlist, String targetID, boolean isGroup) {
		// Any exception ends the loop. Messages already deleted stay deleted, and the confirmation
		// toast is not shown.
		try {
			String selectedFile = null;
			for (com.synomex.model.Message message : mlist) {
				MessageFile messageFile = message.getMessageFile();
				if (messageFile != null)
					selectedFile = message.getMessageFile().getPath();

				// The flag is a field and is not reset here. Once any deleted message sits below
				// the unread marker, the strip is removed after the loop.
				if (!isRemoveUnreadMessage) {
					com.synomex.model.Message unreadMessage = addedMessages.get("1234567890");
					long unreadMessagePosition = messageAdapter.getPositionForMessage(unreadMessage);
					long selectedMessagePosition = messageAdapter.getPositionForMessage(message);
					isRemoveUnreadMessage = unreadMessagePosition < selectedMessagePosition;
				}
				// This is asked before the row is deleted. The file on disk is removed only when
				// this reports no other record for the path.
				boolean hasMoreRecordForSameFilePath = com.synomex.model.Message
						.hasMoreRecordForSameFilePath(selectedFile);
				// remove message from DB
				if (com.synomex.model.Message.deleteMessages(message.getId())) {
					// on successfully deleted from db
					if (!hasMoreRecordForSameFilePath)
						FileUtility.deleteFileFromPath(selectedFile);
					// The map and adapter are updated only after the database delete succeeds. A
					// failed delete leaves the message on screen.
					addedMessages.remove(message.getMessageId());
					messageAdapter.deleteMessage(message);
					// The listener hears only about deleted note and post messages.
					if (didDataChangedListener != null
							&& (message.isNoteType() || message.isPostType())) {
						didDataChangedListener.onDidDeleteMessage(message);
					}
				}
			}
			if (isRemoveUnreadMessage) {
				removeUnreadMessageStripFromList();
			}
		
			// The recent message changes only when a last message is found. Otherwise the previous
			// value is kept.
			com.synomex.model.Message msg = com.synomex.model.Message.assignLastMessageToRecentMessage(targetID, isGroup);
			if (msg != null)
				recentMsgObj = msg;
			// The target's unread count is reset to 0 after any deletion.
			RecentChatMessage.updateMessageUnreadCountV2(getAppContext(), 0, targetID);
			Utility.showMessage(App.getInstance().getApplicationContext(),
					String.format(App.getInstance().getResources().getString(R.string.message_deleted),
							mlist.size()));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * When user sent or received message then this method appends the sent or
	 * received message on chat message list
	 * 
	 * @param message
	 *            <br>
	 */
	private void addNewChatMessage(com.synomex.model.Message message) {
		// A message whose id is already listed is ignored, so repeats are shown once.
		if (message == null || addedMessages.keySet().contains(message.messageId))
			return;
		// A visible scroll-down button means the list is scrolled up. New arrivals then raise the
		// bubble count, and 0 is passed when at the bottom.
		boolean isScrolledUp = scrollBottomView != null && scrollBottomView.getVisibility() == View.VISIBLE;
		if (isScrolledUp)
			unReadMsgCountScrollBubble = unReadMsgCountScrollBubble + 1;
		showOrHideBubbleOnScrollButtonView(isScrolledUp ? unReadMsgCountScrollBubble : 0);
		addMessageToList(message);
		if (isScrolledUp)
			AsyncImagePresenter.downloadThumbImage(message);

	}

	/**
	 * <p>
	 * This method updates the deliver and read status of sent message
	 * </p>
	 * 
	 * @param message
	 *            <br>
	 */
	private synchronized void updateMessageStatus(com.synomex.model.Message message) {

		if (message == null || addedMessages == null || !addedMessages.keySet().contains(message.getMessageId()))
			return;

		long position = messageAdapter.getPositionForMessage(null);
		com.synomex.model.Message messageObj = addedMessages.get(message.messageId);
		messageObj.readDate = message.readDate;
		messageObj.deleteDate = message.deleteDate;
		messageObj.deliveryDate = message.deliveryDate;
		messageObj.readNotifiedDate = message.readNotifiedDate;
		messageObj.deliveryNotifiedDate = message.deliveryNotifiedDate;
		// The server date and score are copied only when positive, so an update without them keeps
		// the stored values.
		if (message.serverReceivedDate > 0)
			messageObj.serverReceivedDate = message.serverReceivedDate;
		if (message.messageScore > 0)
			messageObj.messageScore = message.messageScore;
		// sortDate takes the server received date, not the incoming sortDate, and only when both
		// are positive.
		if (message.sortDate > 0 && message.serverReceivedDate > 0)
			messageObj.sortDate = message.serverReceivedDate;
		// syncDate is set once. The first non-zero value is kept.
		if (message.syncDate > 0 && messageObj.syncDate == 0)
			messageObj.syncDate = message.syncDate;
		if (message.getMessageText() != null && messageObj.getMessageText() != null
				&& messageObj.getMessageText().getMsgData() != null
				&& messageObj.getMessageText().getMsgData().startsWith("/")) {
			messageObj.getMessageText().setMsgData(message.getMessageText().getMsgData());
			position = messageAdapter.getPositionForMessage(messageObj);
		}
		messageObj.updatedBy = message.getUpdatedBy();
		messageObj.updatedByName = com.synomex.model.Message.getUserNameOfLastEditedNote(getActivity(),
				messageObj.getType(), Utility.isEmpty(message.getUpdatedBy()) ? message.sender : message.getUpdatedBy());
		messageObj.addedAction = message.addedAction;
		// For notes the incoming text always replaces the stored text. The list is then reordered,
		// and the incoming object, not the stored one, becomes the recent message.
		if (message.getMessageText() != null && messageObj.getMessageText() != null
				&& messageObj.getMessageText().getMsgData() != null && messageObj.isNoteType()) {
			messageObj.getMessageText().setMsgData(message.getMessageText().getMsgData());
			messageAdapter.reOrderMessageList();
			recentMsgObj = message;
			position = messageAdapter.getPositionForMessage(messageObj);
		} else if (message.getAddedAction() > 0 && (message.isPostType() || message.getType() == 0)) {
			messageAdapter.reOrderMessageList();
			recentMsgObj = message;
		}
		messageAdapter.notifyDataSetChanged();
		// Only a positive position gets an item refresh and the delayed scroll. Position 0 gets
		// only the full refresh above.
		if (position > 0) {
			messageAdapter.notifyItemChanged((int) position);
			// Posting runs the scroll on a later pass of the UI loop, after this refresh.
			chatMsgList.postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollToBottomIfNeed();
				}
			}, 10);
		}
	}

	/**
	 * <p>
	 * Adds the message data to list
	 * </p>
	 * 
	 * @param message
	 *            <br>
	 */
	private void addMessageToList(com.synomex.model.Message message) {
		// The message goes into the map first, so the duplicate check in addNewChatMessage sees
		// it. It is appended at the end of the adapter.
		addedMessages.put(message.messageId, message);
		messageAdapter.addListItem(message, messageAdapter.getItemCount());
		recentMsgObj = message;
		mTotalMessageCount++;
		// Sending a message of one's own clears the unread strip and count.
		if (AuthenticatedUser.currentUser().isAuthenticatedUser(message.getSender())) {
			removeUnreadMessageStripFromList();
			unreadMsgCount = 0;
		}
		scrollToBottomIfNeed(message);
	}

	/**
	 * <p>
	 * It returns the unread count message object to add to adapter
	 * </p>
	 * 
	 * @param msgList
	 *            <br>
	 * @return com.synomex.model.Message
	 */
	private com.synomex.model.Message getUnreadCountMessageObject(List<com.synomex.model.Message> msgList) {
		com.synomex.model.Message msgObj = null;
		try {

			// The marker goes before the first unread message. With 20 loaded and 3 unread the
			// index is 17. An unreadMsgCount of 0, or one above the list size, puts the index out
			// of range. The exception is caught and no marker is returned.
			indexOfUnreadMsg = msgList.size() - unreadMsgCount;
			// If the first unread message already has a read date, no marker is made and
			// unreadMsgCount is left unchanged.
			if (msgList.get(indexOfUnreadMsg).readDate > 0) {
				return null;
			}
			msgObj = new com.synomex.model.Message();
			msgObj.setType(-1);
			// This fixed id is how deleteSelectedItems finds the marker in addedMessages.
			msgObj.messageId = "1234567890";
			// The marker takes the first unread message's sortDate so that it sorts next to that
			// message.
			msgObj.setSortDate(msgList.get(indexOfUnreadMsg).sortDate);
			msgObj.setSender(AuthenticatedUser.currentUser().getUserId());
			msgObj.setHasUnreadCount(true);
			String text;
			// The plural string is used above one message and the singular one otherwise.
			if (unreadMsgCount > 1) {
				text = String.format(getResources().getString(R.string.xx_label_unread_messages), unreadMsgCount);
			} else {
				text = String.format(getResources().getString(R.string.xx_label_unread_message), unreadMsgCount);
			}

			msgObj.setMessageText(MessageText.createMessageTextObject(6, "1234567890", text));
			// The count is cleared once a marker is built, so a later call makes no second marker.
			unreadMsgCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return msgObj;
	}

	private void addOlderMessagesToList(List<com.synomex.model.Message> msgList) {
		messageAdapter.addListItemsToTop(msgList);
	}

	private void hideMessageBar() {
		// messageEditText must be set whenever the bar is set.
		if (messageEditTextBar != null) {
			Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());
			messageEditTextBar.setVisibility(View.GONE);
		}
	}

	private int typingState = 0;

	private void showTypingStatus(Bundle extras) {
		if (extras != null) {
			String roomId = extras.getString("targetId");
			// Typing status is shown only in one-to-one chats whose id matches the event's
			// targetId.
			if (uiHandler != null && !TextUtils.isEmpty(userId) && userId.equals(roomId) && !isGroup()) {
				if (UserChatStatusStore.isUserTyping(userId)) {
					String strTyping = UserChatStatusStore.getUserTypingText(userId);
					showChatStatusOnHeaderView(strTyping);
				} else if (isVisible()) {
					showChatHeaderSubTitle();
				}
			}
		}
	}

	/**
	 * <p>
	 * Get the updated user or group name from database while resume
	 * </p>
	 */
	protected String getUpdatedUserOrGroupNameFromDB() {
		return isGroup() ? Group.getGroupNameFromDB(App.getInstance().getApplicationContext(), groupId) : User
				.getDisplayName(App.getInstance().getApplicationContext(), userId);

	}

	private void showOnlineStatus(Bundle extras) {
		if (extras != null) {
			String roomId = extras.getString("targetId");
			if (uiHandler != null && !TextUtils.isEmpty(userId) && userId.equals(roomId)) {
				if (UserChatStatusStore.isUserOnline(userId)) {
					showChatStatusOnHeaderView(R.string.online);
				} else {
					// Pending messages of this kind are removed first, so repeated calls leave one
					// queued.
					uiHandler.removeMessages(3);
					uiHandler.sendEmptyMessage(3);
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	protected void updateLastSeen() {
		try {

			if (!TextUtils.isEmpty(userId) && !isGroup()) {
				// Contacts of these two kinds always show online, with no last-seen lookup.
				if (isVisible() && (contact.isJarvisUser() || contact.isSupportUser())) {
					setActionBarSubTitle(getString(R.string.online));
				} else {
					// if disable we need to remove current last seen time and
					// have to show away after updating last seen if not failed
					if (contact.isLastSeenPrivacyActive()) {
						if (contact.checkUserNeverLoggedIn()) {
							return;
						}
						// If the stored last seen equals the last fetched value, it is shown
						// without a new request.
						if (!TextUtils.isEmpty(contact.getLastseen())
								&& contact.getLastseen().equals(lastSeenMessageTimeString)) {
							lastSeenMessageTime = com.synomex.utils.Utility.convertUTCDateToLocalDate(contact.getLastseen());
							setActionBarSubTitle(String.format(getString(R.string.last_seen_time),
									SynomexHelper.getLastSeenMessageTime(lastSeenMessageTime)));
							return;
						} else {
							// When offline, the stored last seen is shown, if any, and no request
							// is made.
							if (!com.synomex.utils.Utility.isNetworkAvailable(getAppContext())) {
								if (!TextUtils.isEmpty(contact.getLastseen())) {
									lastSeenMessageTime = Utility
											.convertUTCDateToLocalDate(contact.getLastseen());
									setActionBarSubTitle(String.format(getString(R.string.last_seen_time),
											SynomexHelper.getLastSeenMessageTime(lastSeenMessageTime)));
								}
								return;
							}
						}
					} else {
						// With privacy off, away is shown at once. A request is still made below.
						setActionBarSubTitle(com.synomex.utils.Utility.getResString(R.string.label_away));
					}
					if (isVisible() && !isGroup()) {
						chatManager.updateUserLastSeen(userId, new GetUserLastSeenV2Task.OnLastSeenListener() {

							@Override
							public void onDidUpdateLastSeen(String targetId, String lastSeen) {
								// The reply can arrive after the fragment is hidden or switched to
								// another user, so both are checked.
								if (isVisible() && userId.equals(targetId)) {
									contact.setLastseen(lastSeen);
									lastSeenMessageTimeString = lastSeen;
									lastSeenMessageTime = com.synomex.utils.Utility.convertUTCDateToLocalDate(lastSeen);
									if (contact.isLastSeenPrivacyActive()) {
										setActionBarSubTitle(String.format(getString(R.string.last_seen_time),
												SynomexHelper.getLastSeenMessageTime(lastSeenMessageTime)));
									} else {
										setActionBarSubTitle(com.synomex.utils.Utility.getResString(R.string.label_away));
									}
									ChatManager.sendBroadcastPeopleGroupUpdate(App.getInstance()
											.getApplicationContext());
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showChatStatusOnHeaderView(int message) {
		if (isVisible())
			setActionBarSubTitle(getResources().getString(message));
	}

	private void showChatStatusOnHeaderView(String message) {
		if (isVisible())
			setActionBarSubTitle(message);
	}

	public void startSearch() {
		initActionSearchContextMenu();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	private void setUserChatStatus() {
		if (UserChatStatusStore.isUserTyping(userId))
			uiHandler.sendEmptyMessage(1);
	}

	/**
	 * Creates an instance of this class with required data as extras added to a
	 * bundle
	 */
	public static BaseFragment newInstance(Bundle extras) {
		ChatMessageFragment chat_message_fragment = new ChatMessageFragment();
		chat_message_fragment.setArguments(extras);
		return chat_message_fragment;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, View paramView, int position, long paramLong) {
		com.synomex.model.Message messageObj = (com.synomex.model.Message) adapterView.getAdapter().getItem(position);
		if (messageObj != null) {
			LogUtility.saveEventClickInfo("ChatMessageFragment , onItemClick(), "
					+ (messageObj == null ? "message object is null" : messageObj.getMessageId()));
		}
	}

	/**
	 * To reset the typing status
	 */
	private void resetTypingStatus() {
		String msg = messageEditText.getText().toString().trim();
		if (!com.synomex.utils.Utility.isEmpty(msg) && !UserChatStatusStore.isUserTyping(userId)) {
			typingState = 0;
		}
	}

	@Override
	public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent requestTag) {
	}

	@Override
	public void onRotationChange(int screenOrientation) {
		try {
			// Landscape uses smaller title and subtitle fonts.
			if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setActionBarTitleFont(16);
				setActionBarSubTitleFont(10);
			} else {
				setActionBarTitleFont(12);
				setActionBarSubTitleFont(8);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListAdapter() {

		chatMsgList.setAdapter(messageAdapter);

		setListScrollListener();
	}

	private void setListScrollListener() {
		chatMsgList.addOnScrollListener(new EndlessTopRecyclerOnScrollListener(
				(LinearLayoutManager) chatMsgList.getLayoutManager()) {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				loadMoreMessagesData(page);

			}

			@Override
			public void onScroll(RecyclerView view, int dx, int dy) {
				int firstVisibleItem = EndlessRecyclerOnScrollListener.getFirstVisiblePosition(view);
				int visibleItemCount = view.getChildCount();
				int totalItemCount = EndlessRecyclerOnScrollListener.getItemCount(view);
				// check that list scrolled to bottom
				configurePinnedHeader(firstVisibleItem);
				// The button shows when three or more items lie below the last visible one. With
				// 50 items, first at 40 and 7 visible, 47 <= 47 shows it.
				showOrHideScrollDownButton(visibleItemCount > 0
						&& ((firstVisibleItem + visibleItemCount) <= totalItemCount - 3));

			}

			@Override
			public void onScrollStateChange(RecyclerView view, int scrollState) {
				// The pending hide is cancelled first, so only one hide is ever queued.
				mHandler.removeCallbacks(mRunnable);
				switch (scrollState) {
				case RecyclerView.SCROLL_STATE_IDLE:
					// hide the floating header a second after scrolling stops
					mHandler.postDelayed(mRunnable, 1000);
					break;

				default:
					// The header is shown only if it holds text.
					if (!TextUtils.isEmpty(floatingHeader.getText().toString()))
						floatingHeader.setVisibility(View.VISIBLE);
					break;
				}
			}

		});
	}

	Handler mHandler = new Handler();
	Runnable mRunnable = new Runnable() {
		public void run() {
			floatingHeader.setVisibility(View.GONE);
		}
	};

	int indexOfUnreadMsg;

	/**
	 * <p>
	 * Function to load more data from Db.
	 * </p>
	 * 
	 */
	private void loadMoreMessagesData() {
		// This always loads 100 messages with token 1, above the topmost loaded sort date.
		loadMoreFromDB(100, 1, messageAdapter.getTopMostSortDate());
	}

	/**
	 * <p>
	 * Function to load more data from Db.
	 * </p>
	 * 
	 */
	private void loadMoreMessagesData(int page) {
		// The first page loads 50 messages and later pages load 100.
		int messageLimit = page == 1 ? 50 : 100;
		int operationToken = 1;
		loadMoreFromDB(messageLimit, operationToken, messageAdapter.getTopMostSortDate());
	}

}
