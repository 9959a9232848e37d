package com.synomex.fragment;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.synomex.App;
import com.synomex.FilesActivity;
import com.synomex.GlobalSearchActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.broadcastreceiver.StatusEventChangedReceiver;
import com.synomex.delegate.EndlessRecyclerOnScrollListener;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Group;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.CameraManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.CircleProgressBar;
import java.util.List;

public class ChatMessageFragment extends BaseFragment implements View.OnClickListener,
        SocketIOFactory.SocketIOListener, IDrawerCallBack, SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, IWebSocketClientEvent, IRotationChangeCallback,
        ChatManager.OnChatListener,
        NotifyingAsyncQueryHandler.AsyncQueryListener, SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {
    private String userId;
    private String targetPhoneNumber;
    private RecyclerView chatMsgList;
    // messageSendParentId
    private View messageEditTextBar;
    // msg_edit_text
    private EditText messageEditText;
    private ImageButton buttonSend;
    private ImageButton buttonBeeps;
    private FrameLayout frameLayout;
    private LinearLayout childLayout;
    private ImageButton buttonEmoji;
    private boolean isActivityResumed = true;
    private String targetUserName;
    private Cursor cursor;
    private ChatManager chatManager;
    private MessageAdapterRv messageAdapter;
    private UserInfo contact;
    private Group group;
    private boolean isMemberNoLonger = false;

    private SwipeRefreshLayout swipeLayout;
    private ImageButton buttonScrollBottom;
    private FrameLayout scrollBottomView;
    private int unReadMsgCountScrollBubble = 0;
    private TextView msgScrollUnReadCount;
    private CameraManager cameraManager;
    private int mTotalMessageCount;
    /**
     * Check if the currently active page is "INTEGRATION" page
     */
    private boolean isIntegrationViewOpen;
    private TextView floatingHeader;
    private com.synomex.model.Message recentMsgObj;
    private com.synomex.model.Message prevRecentMsgObj;
    private CircleProgressBar circleProgressBar;
    private FrameLayout chatAttachView;

    private MenuItem emailChatMenuItem;
    private MenuItem clearChatMenuItem;

    // List of integrations install in user's profile
    private List<String> integrationsList;
    private RecentChatFragment.NewChatMessageEventReceiver newChangedReceiver;
    private StatusEventChangedReceiver statusEventChangedReceiver;
    private GroupUpdateEventReceiver groupUpdateEventReceiver;

    // Sends the message when Enter is pressed
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the Enter key-down is consumed, which keeps it from inserting a newline. Every
            // other key and the Enter key-up pass through to the EditText.
            boolean isSendOnEnter = false;
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                sendMessage();
                isSendOnEnter = true;
            }
            return isSendOnEnter;
        }
    };
    /**
     * Picks the first non-empty value in this order: userId, then targetPhoneNumber, then
     * contact.phoneNumber. contact must be set whenever the first two are both empty.
     */
    private String getMessageTarget() {
        String target = !TextUtils.isEmpty(userId) ? userId : targetPhoneNumber;
        return TextUtils.isEmpty(target) ? contact.phoneNumber : target;
    }


    private void showChatHeaderSubTitle() {
        // For groups the subtitle depends on whether the group is public. Message 4 is posted 1500
        // ms later. For a contact the status is shown with a "#" prefix, or the subtitle is hidden
        // when there is no status.
        if(isGroup()) {
            int msgResId = group != null && group.isPublic ? R.string.tap_here_for_broadcast_info_msg : R.string.tap_here_for_group_info_msg;
            setActionBarSubTitle(String.format(getString(msgResId)));
            uiHandler.sendEmptyMessageDelayed(4, 1500);
        } else {
            if(!Utility.isEmpty(contact.getStatus())) {
                setActionBarSubTitle("#"+Utility.getValidString(contact.getStatus()).toString());
                uiHandler.sendEmptyMessage(3);
            } else {
                hideActionBarSubTitle();
                uiHandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * The round initials drawable is set first, so the bar always has an icon. Its colour is
     * derived from the name, so the same name always gets the same colour. It is replaced only
     * when the thumbnail is already in the memory cache; this method never loads it from
     * elsewhere.
     */
    private void showUserProfileIcon() {
        TextDrawable drawable = TextDrawable.builder().beginConfig().width(128).height(128).endConfig().round()
                .build(TextDrawable.getTwoCharFromString(getChatUserName()).toUpperCase(),
                        ColorGenerator.MY_BEEPS_COLOR.getColor(getChatUserName()));
        setActionBarIcon(drawable);

        String thumbUrl = contact.getProfileThumbURL();

        if (!TextUtils.isEmpty(thumbUrl)) {
            Bitmap memCacheBitmap = App.getInstance().getBitmapFromMemCache(thumbUrl);
            if (memCacheBitmap == null) {
                setActionBarIcon(drawable);
            } else {
                if(memCacheBitmap != null) {
                    Bitmap resizedBitmap = Utility.getCircleBitmap(memCacheBitmap);
                    if(resizedBitmap != null) memCacheBitmap = resizedBitmap;
                    Drawable drawableFromBitmap = new BitmapDrawable(getResources(), memCacheBitmap);
                    if (drawableFromBitmap != null) {
                        setActionBarIcon(drawableFromBitmap);
                    }
                }
            }
        }
    }

    /**
     * Check if any of the known integrations is installed
     * @return true if integration exists
     */
    private boolean isIntegrationInstalled() {
        return integrationsList.contains("55a68a08a83f80f6b6d5c925")
                || integrationsList.contains("5593e83cbf730202e5aaf4fb")
                || integrationsList.contains("5593e50dbf730202e5aaf4eb");
    }

    /**
     * The final call with null removes every pending message and posted Runnable on uiHandler,
     * including any what-codes not listed above.
     */
    private void removeAllCallback() {
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(3);
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(7);
        uiHandler.removeMessages(8);
        uiHandler.removeMessages(102);
        uiHandler.removeMessages(20);
        uiHandler.removeMessages(9);
        uiHandler.removeMessages(101);
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        updateRecentChatFragment();
        isActivityResumed = false;
        chatManager.setChatFragmentVisible(false);
        closedCursor();
        cancelLoadMoreTask();
        removeAllCallback();
        cancelLoadMoreFromDB();
        hideEmojiPopup();
        Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());
        resetTypingStatus();
        super.onPause();
        unregisterBroadcastReceiver();
    }

    /**
     * Writes the recent-chat entry only when the last message id differs from prevRecentMsgObj, so
     * an unchanged chat is not rewritten. Nothing is written once the user is no longer a member.
     * Errors are swallowed so onPause always continues.
     */
    private void updateRecentChatFragment() {
        try {
            if (recentMsgObj != null && !isMemberNoLonger) {
                if (prevRecentMsgObj == null || !prevRecentMsgObj.getMessageId().equals(recentMsgObj.getMessageId())) {
                    RecentChatMessage.updateRecentChatMessage(recentMsgObj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        chatManager.setActiveChatRoomId("");
        chatManager.setOnChatListener(null);
        ChatManager.chatMsgQueue.cleanupQueue();
        ChatManager.dbQueue.cleanupQueue();
        stopSwipeRefreshing();
        if (messageAdapter != null)
            messageAdapter.stopCurrentPlayingAudioFile();
        cancelLoadGroupAsync();
        cancelMarkAllReadMessagesAsync();
        super.onDestroy();
        // The rotation callback is removed after super.onDestroy(). That works because onDetach
        // has not run yet, so getActivity() still returns the host.
        if (getActivity() instanceof UserCommunicationActivity) {
            UserCommunicationActivity activity = (UserCommunicationActivity) getActivity();
            activity.removeRotationChangeCallback(this);
        }
        unregisterReceiver();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * The catch keeps onDestroy from failing on it.
     */
    private void unregisterReceiver() {
        try {
            if(postAddCommentOrLikeReceiver != null) getActivity().unregisterReceiver(postAddCommentOrLikeReceiver);
            if(groupMemberAddOrRemoveReceiver != null) getActivity().unregisterReceiver(groupMemberAddOrRemoveReceiver);
            if(allPostOrNoteDeletedReceiver != null) getActivity().unregisterReceiver(allPostOrNoteDeletedReceiver);
            if(updateUserOrGroupProfile != null) getActivity().unregisterReceiver(updateUserOrGroupProfile);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field makes repeated calls harmless.
     */
    private void closedCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Registers four receivers that are released only in unregisterReceiver() from onDestroy, not
     * in onPause. The action strings hold the literal text "${applicationId}", since Java does not
     * substitute it, so a broadcast matches only if it is sent with that exact string.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("${applicationId}.GROUP_MEMBER_ADDED");
        intentFilter.addAction("${applicationId}.GROUP_MEMBER_REMOVED");
        intentFilter.addAction("${applicationId}.USER_STATUS_CHANGED");
        getActivity().registerReceiver(groupMemberAddOrRemoveReceiver, intentFilter);

        IntentFilter postCommentLikeFilter = new IntentFilter();
        postCommentLikeFilter.addAction("${applicationId}.POST_COMMENT_LIKE_ADDED");
        postCommentLikeFilter.addAction("${applicationId}.NOTE_UPDATED");
        getActivity().registerReceiver(postAddCommentOrLikeReceiver, postCommentLikeFilter);

        getActivity().registerReceiver(allPostOrNoteDeletedReceiver, new IntentFilter("${applicationId}.ALL_POST_OR_NOTE_DELETED"));
        getActivity().registerReceiver(updateUserOrGroupProfile, new IntentFilter("${applicationId}.UPDATE_CHAT_PROFILE"));
    }

    /**
     * Releases the receivers scoped to onPause. Each one must be registered again before the next
     * pause, or the unregister call throws.
     */
    private void unregisterBroadcastReceiver() {
        if (statusEventChangedReceiver != null)
            getActivity().unregisterReceiver(statusEventChangedReceiver);
        if (newChangedReceiver != null)
            getActivity().unregisterReceiver(newChangedReceiver);
        if (groupUpdateEventReceiver != null)
            getActivity().unregisterReceiver(groupUpdateEventReceiver);
    }
    public void setActionBarTitle() {
        String title = getChatUserName();
        setActionBarTitle(title);
        setActionBarTitleFont(16);
        setActionBarSubTitleFont(10);
        setOnClickListenerForActionBarTitle(this);
    }

    public void setActionBarTitle(boolean isSubTitleVisible) {
        String title = getChatUserName();
        setActionBarTitle(title, isSubTitleVisible);
        setOnClickListenerForActionBarTitle(this);
    }

    /**
     * Returns "" when contact is null. Otherwise it stores contact.name into targetUserName as a
     * side effect and falls back to targetPhoneNumber when the name is empty.
     */
    private String getChatUserName() {
        String displayName = "";
        if (contact == null) {
            return displayName;
        } else {
            targetUserName = contact.name;
        }
        if (!TextUtils.isEmpty(targetUserName))
            displayName = targetUserName;
        else if (!TextUtils.isEmpty(targetPhoneNumber))
            displayName = targetPhoneNumber;
        return displayName;
    }

    private void initializeChatManager() {
        chatManager = ChatManager.getInstance(getActivity());
    }

    private void setupChatManager() {
        chatManager.setActiveChatRoomId(userId);
        chatManager.setSocketIOListener(this);
        chatManager.setOnChatListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only this
        // overflow menu is shown. Both mute items start hidden, and setMuteMenu shows the right
        // one for groups. The email and clear items are kept so their enabled state can change
        // later.
        menu.clear();
        SubMenu popupMenuView = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, Menu.NONE, "More Option");
        popupMenuView.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        popupMenuView.getItem().setIcon(R.drawable.ic_more_vert_white_24dp);
        popupMenuView.clear();
        popupMenuView.add(0, R.id.menu_clear_chat, 0, R.string.clear_chat);
        popupMenuView.add(0, R.id.menu_email_chat, 0, R.string.email_conversation);
        popupMenuView.add(0, R.id.menu_mute, 0, R.string.menu_mute);
        popupMenuView.add(0, R.id.menu_cancel_mute, 0, R.string.menu_cancel_mute);
        popupMenuView.add(0, R.id.action_chat, 0, "Messages");
        popupMenuView.findItem(R.id.menu_mute).setVisible(false);
        popupMenuView.findItem(R.id.menu_cancel_mute).setVisible(false);
        emailChatMenuItem = popupMenuView.findItem(R.id.menu_email_chat);
        clearChatMenuItem = popupMenuView.findItem(R.id.menu_clear_chat);
        setMuteMenu(menu);
        setChatMessageMenu(menu);
        enableOrDisableMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo("ChatMessageFragment, onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.menu_email_chat:
                ((UserCommunicationActivity) getActivity()).processEmailChat(getActivity());
                break;
            case R.id.menu_wallpaper:
                cameraManager.launchWallpaperGalleryIntent();
                break;
            case R.id.menu_clear_chat:
                ((UserCommunicationActivity) getActivity()).processClearChat(getActivity());
                // Resetting the total to 0 makes shouldShowLoadMoreButton() return false after the
                // chat is cleared.
                mTotalMessageCount = 0;
                break;
            case R.id.menu_mute:
                showMuteNotificationDialog();
                break;
            case R.id.menu_cancel_mute:
                unmuteNotificationForGroup();
                break;
            case R.id.action_files:
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", contact);
                bundle.putBoolean("isFromSharedFile", true);
                FilesActivity.startActivity(getActivity(), bundle);
                break;
            case R.id.action_chat:
                GlobalSearchActivity.startActivity(getActivity(), GlobalSearchActivity.SEARCH_MODE.MESSAGES, contact);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        setMuteMenu(menu);
        setChatMessageMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    private void initUI(View view) {
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        chatMsgList = (RecyclerView) view.findViewById(R.id.chat_msg_list);
        buttonScrollBottom = (ImageButton) view.findViewById(R.id.buttonScrollBottom);

        msgScrollUnReadCount = (TextView) view.findViewById(R.id.msg_scroll_unread_count_text_view);
        scrollBottomView = (FrameLayout) view.findViewById(R.id.scrollBottomView);
        buttonScrollBottom.setOnClickListener(this);

        setupSwipeRefresh();


        messageEditTextBar = view.findViewById(R.id.messageSendParentId);
        messageEditText = (EditText) view.findViewById(R.id.msg_edit_text);
        // Keeps the soft keyboard from switching to a fullscreen edit view in landscape.
        messageEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        buttonSend = (ImageButton) view.findViewById(R.id.buttonSendMessage);
        buttonBeeps = (ImageButton) view.findViewById(R.id.buttonBeeps);
        frameLayout = (FrameLayout) view.findViewById(R.id.beepsContainer);
        buttonEmoji = (ImageButton) view.findViewById(R.id.emoji_btn);
        chatAttachView = (FrameLayout) view.findViewById(R.id.uploadFrameView);
        // The colour is ARGB, a light grey that is slightly translucent.
        chatAttachView.setBackgroundColor(0xEEF0F0F0);
        childLayout = (LinearLayout) view.findViewById(R.id.childLayout);

        circleProgressBar = (CircleProgressBar) view.findViewById(R.id.progressWithArrow);
        messageEditText.setOnKeyListener(onKeyListener);
        messageEditText.addTextChangedListener(textChangedWatcher);
        buttonSend.setOnClickListener(this);
        buttonSend.setImageResource(R.drawable.ic_action_attachment_2);
        buttonSend.setTag("attach");
        buttonBeeps.setOnClickListener(this);
        buttonEmoji.setOnClickListener(this);
        showOrHideSynomexButton();
        initChatView(getArguments());
        setupMentionsPanelView(view);
        floatingHeader = (TextView)view.findViewById(R.id.txtHeaderDate);
        initMicrophoneUI(view);
    }

    private void setupSwipeRefresh() {

        // Default SwipeRefresh is false
        swipeLayout.setRefreshing(false);
        // Set the scheme - it should be done only Once.
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The disable is posted rather than applied directly, so it runs after the pending layout
        // work. Pull-to-refresh stays off until setSwipeToRefresh() enables it.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setEnabled(false);
            }
        });
    }

    public void configurePinnedHeader(int position) {
        // Skips negative positions and position == item count. For example, with 10 items,
        // position 10 is ignored.
        if (position >= 0 && messageAdapter != null && messageAdapter.getItemCount() !=0 && messageAdapter.getItemCount() !=position) {
            com.synomex.model.Message prevMsgObj = (com.synomex.model.Message) messageAdapter.getItem(position);
            if (prevMsgObj != null) {
                floatingHeader.setText(messageAdapter.getSectionDateFormat(prevMsgObj));
            }
        }
    }

    /**
     * Pull-to-refresh is enabled whenever the first visible position is 0. Anywhere else it is
     * disabled, so a downward drag inside the list scrolls instead of refreshing.
     */
    private void setSwipeToRefresh() {
        int topRowVerticalPosition = EndlessRecyclerOnScrollListener.getFirstVisiblePosition(chatMsgList);
        int childCount = chatMsgList.getChildCount();
        if (topRowVerticalPosition == 0 && childCount > 0&& !isIntegrationViewOpen) {
            swipeLayout.setEnabled(true);
            swipeLayout.setOnRefreshListener(this);
        } else if (topRowVerticalPosition == 0) {
            swipeLayout.setEnabled(true);
            swipeLayout.setOnRefreshListener(this);
        } else {
            swipeLayout.setEnabled(false);
        }
    }


    /**
     * Hiding the button also resets the unread bubble count to 0. Showing it keeps the current
     * count.
     */
    private void showOrHideScrollDownButton(boolean show) {
        try {
            if (scrollBottomView != null) {
                scrollBottomView.setVisibility(show ? View.VISIBLE : View.GONE);
                unReadMsgCountScrollBubble = show ? unReadMsgCountScrollBubble : 0;
                showOrHideBubbleOnScrollButtonView(unReadMsgCountScrollBubble);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void showOrHideBubbleOnScrollButtonView(int msgUnReadCount) {
        try {
            // A count of 0 hides the bubble instead of showing "0".
            msgScrollUnReadCount.setVisibility(msgUnReadCount != 0 ? View.VISIBLE : View.GONE);
            msgScrollUnReadCount.setText(String.valueOf(msgUnReadCount));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * True only when the stored total exceeds what the adapter holds and at least one item is
     * loaded. For example, total 120 with 50 loaded gives true, while 50 with 50 loaded or 0
     * loaded gives false.
     */
    private boolean shouldShowLoadMoreButton() {
        return (mTotalMessageCount - messageAdapter.getItemCount()) > 0
                && messageAdapter.getItemCount() > 0;
    }
    /**
     * Both items are enabled only when the adapter holds at least one message. The null checks
     * cover calls made before the menu or the adapter exists.
     */
    private void enableOrDisableMenuItem() {
        try {
                if(emailChatMenuItem != null)
                    emailChatMenuItem.setEnabled(messageAdapter != null && messageAdapter.getAllMessages()!= null && !messageAdapter.getAllMessages().isEmpty() );
                if(clearChatMenuItem != null)
                    clearChatMenuItem.setEnabled(messageAdapter != null && messageAdapter.getAllMessages()!= null && !messageAdapter.getAllMessages().isEmpty() );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setChatMessageMenu(Menu menu) {
        MenuItem actionChat = menu.findItem(R.id.action_chat);
        if(actionChat != null) {
            if(isGroup()) {
                actionChat.setVisible(false);
            }else{
                actionChat.setVisible(false);
            }
        }
    }
    /**
     * Applies only to groups; for one-to-one chats the items keep their current visibility.
     * Exceptions are caught because the mute items may be absent from the given menu.
     */
    private void setMuteMenu(Menu menu) {
        try {
            if (isGroup()) {
                if (Group.isMuteForInterval(contact.muteForTimeType, contact.startMuteTime)) {
                    menu.findItem(R.id.menu_mute).setVisible(false);
                    menu.findItem(R.id.menu_cancel_mute).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_mute).setVisible(true);
                    menu.findItem(R.id.menu_cancel_mute).setVisible(false);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call adds another observer to the adapter, so call it once per adapter instance. The
     * observer keeps the email and clear items in step with whether any messages remain.
     */
    private void updateOptionMenu() {
        messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                enableOrDisableMenuItem();
            }
        });
    }
}
