package com.synomex.fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.synomex.GeoLeadAppCompactActivity;
import com.synomex.R;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.LoadEarlierMessageAsyncTask;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.broadcastreceiver.StatusEventChangedReceiver;
import com.synomex.delegate.IDidDataChangedListener;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.emoji.EmojiconsPopup;
import com.synomex.model.Group;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.IntegrationItem;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.CameraManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MailUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.CircleProgressBar;
import com.synomex.widgets.IntegrationCommandsListView;
import com.synomex.widgets.MentionsPanelView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Chat screen for one contact or group. It holds the message list, the composer, typing status and
 * a multi-select action mode over messages.
 */
public class ChatMessageFragment extends BaseFragment implements View.OnClickListener, SocketIOFactory.SocketIOListener,
        IDrawerCallBack, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, IWebSocketClientEvent,
        IRotationChangeCallback, ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
        SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {
    public static final String TAG = "ChatMessageFragment";
    public static final String UNREAD_COUNT_MSG_ID = "1234567890";
    public static final String ACTION_TAG_SEND = "send";
    public static final String ACTION_TAG_ATTACH = "attach";

    public static final String ACTION_SHOW_TYPING_STATUS = "${applicationId}.ACTION_SHOW_TYPING_STATUS";
    public static final String ACTION_SHOW_ONLINE_STATUS = "${applicationId}.ACTION_SHOW_ONLINE_STATUS";
    public static final String ACTION_CLOSED_WINDOW = "${applicationId}.ACTION_CLOSED_WINDOW";
    private static final int MESSAGE_LIMIT = 15;
    private static final int MESSAGE_LIMIT_LOAD_MORE_FIRST_PAGE = 50;
    private static final int MESSAGE_LIMIT_LOAD_MORE = 100;

    /**
     * These are msg.what values for the UI handler. Each must stay distinct because they all share
     * one handler.
     */
    public static final int MSG_SHOW_TYPING = 1;
    public static final int MSG_SHOW_ONLINE = 2;
    public static final int MSG_SHOW_LAST_SEEN = 3;
    public static final int MSG_SHOW_GROUP_MEMBER_LIST = 4;
    public static final int MSG_SUCCESS_EMAIL_TRANSMISSION = 5;
    public static final int MSG_FAILED_EMAIL_TRANSMISSION = 6;
    public static final int MSG_NEW_MESSAGE_EVENT = 7;
    public static final int MSG_UPDATE_MESSAGE_EVENT = 8;
    public static final int MSG_COMMAND_TO_FIRE = 9;
    public static final int MSG_CLOSED_WINDOW = 101;
    public static final int MSG_UPDATE_RECENT = 102;


    private static final int DEFAULT_LOAD_MESSAGE = 0;
    private static final int LOAD_MORE_MESSAGES = 1;
    private Cursor cursor;
    private boolean shouldCallUnreadApi;
    int token;

    public static final int MUTE_NOTIFICATION_FOR_EIGHT_HOUR = 0;
    public static final int MUTE_NOTIFICATION_FOR_ONE_WEEK = 1;
    public static final int MUTE_NOTIFICATION_FOR_ONE_YEAR = 2;
    public static final int DISABLED_NOTIFICATION = 3;
    public static final int SELECT_GALLERY_IMAGE_CODE = 1007;
    public static final int UPLOAD_FROM_IMAGE_CAPTURE = 110;
    public static final int UPLOAD_FROM_GALLERY_CONTENT = 111;
    public static final int UPLOAD_VIDEO_CAPTURE = 112;

    private GroupUpdateEventReceiver groupUpdateEventReceiver;
    private StatusEventChangedReceiver statusEventChangedReceiver;
    private RecentChatFragment.NewChatMessageEventReceiver newChangedReceiver;
    private View messageEditTextBar;
    private RecyclerView chatMsgList;
    private MessageAdapterRv messageAdapter;
    private ChatManager chatManager;
    private CameraManager cameraManager;

    private EditText messageEditText;
    private IDidDataChangedListener didDataChangedListener;


    private ImageButton buttonSend, buttonBeeps;
    private ImageButton buttonScrollBottom;
    private ImageButton buttonEmoji;
    private ImageButton microphoneBlinkIv;
    private EmojiconsPopup popup;


    private long lastSeenMessageTime;
    private String lastSeenMessageTimeString;
    private ImageButton buttonMessageSendNow;
    private ImageView buttonMicroPhone;
    private FrameLayout chatAttachView;
    private LinearLayout childLayout;
    private LinearLayout slideTextLayout;
    private LinearLayout slidingCancelLayout;
    private TextView errHoldToRelease;
    private TextView floatingHeader;
    private Chronometer mChronometer;
    private Uri mImageUri;
    private int selFileBucketType;
    private int mTotalMessageCount;
    private String emailAddress;
    private String comment;
    private String title;
    private String targetPhoneNumber;
    private String targetUserName;
    private String groupId;
    private Group group;
    private String searchMsgId;
    private long searchMsgSortDate;
    private com.synomex.model.Message recentMsgObj, prevRecentMsgObj;
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter sends, so one press sends one message. Returning true
            // keeps the EditText from also handling that key-down.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                sendMessage();
                return true;
            }
            return false;
        }
    };
    private UserInfo contact;
    private int unreadMsgCount;
    /**
     * Kept as a set so each member appears only once.
     */
    private Set<String> grpMemberSet = new HashSet<>();
    private boolean isActivityResumed = true, isMentionsOpen;
    private int muteFor = -1;
    private boolean isIntegrationViewOpen;
    private List<String> integrationsList;
    /**
     * Hashtable accepts neither null keys nor null values.
     */
    private Hashtable<String, com.synomex.model.Message> addedMessages;
    /**
     * LinkedHashMap keeps mentions in the order they were added, which a plain HashMap would not.
     */
    private HashMap<String, String> mentionsMap = new LinkedHashMap<>();
    private FrameLayout frameLayout;
    private MentionsPanelView mentionsPanelView;
    private TextWatcher textChangedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing happens until chatManager is set, so typing before setup sends no status.
            if (chatManager != null) {
                hideHoldToRecordError();
                if (isGroup()) {
                    canShowMentions(s, start, before, count);
                }
                if (s.toString().trim().length() > 0) {
                    updateSendButton(true);
                }
                // Typing-on is sent only on the change from STATE_NONE, so one burst of keystrokes
                // sends one status rather than one per key. Whitespace-only text matches neither
                // branch, so the state and the send button stay as they were.
                if (s.toString().trim().length() > 0 && typingState == STATE_NONE) {
                    typingState = STATE_TYPING;
                    chatManager.setTypingStatus(contact, true);
                } else if (TextUtils.isEmpty(s)) {
                    typingState = STATE_NONE;
                    updateSendButton(false);
                }
                // Typing status is reset one second after the last keystroke
                uiHandler.removeCallbacks(typingRunnable);
                uiHandler.postDelayed(typingRunnable, 1000);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * STATE_TYPING means typing-on was already sent. STATE_NONE means the next non-blank text
     * sends it again.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_TYPING = 1;
    private int typingState = STATE_NONE;
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            resetTypingStatus();
        }
    };
    private Window window;
    private ActionMode actionMode;
    private String searchQueryStr;
    private int limit = 0;
    private boolean isRemoveUnreadMessage = false;
    private SwipeRefreshLayout swipeLayout;
    private MenuItem emailChatMenuItem;
    private LoadEarlierMessageAsyncTask loadTask = null;
    private MenuItem clearChatMenuItem;
    private boolean isMemberNoLonger = false;
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A smaller bottom edge means the view got shorter, as when the soft keyboard opens.
            // The scroll waits 10 ms so the list has its new size, and it is skipped when the list
            // is empty.
            if (bottom < oldBottom) {
                chatMsgList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (chatMsgList.getAdapter().getItemCount() > 0) {
                            scrollToBottomIfNeed();
                        }
                    }
                }, 10);
            }
        }
    };
    private String userId;
    boolean hasMessageFound;
    int indexOfUnreadMsg;
    private FrameLayout scrollBottomView;
    private TextView msgScrollUnReadCount;
    private int unReadMsgCountScrollBubble = 0;
    private long touchDonwTime = 0;
    private loadGroupDataAsyncTask loadGroupDataAsyncTask = null;
    private MarkAllReadMessagesAsyncTask markAllReadMessagesAsyncTask = null;
    IntegrationCommandsListView.OnCommandClickListener onCommandClickListener = new IntegrationCommandsListView.OnCommandClickListener() {
        @Override
        public void OnCommandClick(IntegrationCommand command) {
            LogUtility.saveEventClickInfo("ChatMessageFragment , OnCommandClick(), " + command.getName());
            hideIntegrationView();
            // Commands take one of three routes. Names in cmdClickHandlerList open
            // GeoLeadAppCompactActivity and send nothing. A non-help command with parameters opens
            // a dialog to fill them first. Anything else is sent as its raw command text.
            if (IntegrationManager.cmdClickHandlerList.contains(command.getName())) {
                Intent intent = new Intent(getActivity(), GeoLeadAppCompactActivity.class);
                startActivity(intent);
            } else if (!(command.getCommand().contains("help")) && (command.getParams() != null && command.getParams().size() != 0)) {
                final IntegrationCmdParamFragment fragment = new IntegrationCmdParamFragment();
                fragment.setFullScreen(true);
                fragment.setIntegrationCommand(command);
                fragment.setCommandListener(new IntegrationCmdParamFragment.CommandListener() {

                    @Override
                    public void fireCommand(IntegrationCommand command) {
                        LogUtility.saveEventClickInfo("ChatMessageFragment ,fireCommand(), " + command.getName());
                        String commandToFire = command.getFormattedCommand();
                        // An empty formatted command keeps the dialog open and sends nothing.
                        if (!TextUtils.isEmpty(commandToFire)) {
                            Utility.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken());
                            fragment.dismiss();
                            // Message here is android.os.Message for the UI handler. The chat
                            // model type is always written out in full as
                            // com.synomex.model.Message so the two do not clash.
                            Message msg = new Message();
                            msg.obj = commandToFire;
                            msg.what = MSG_COMMAND_TO_FIRE;
                            uiHandler.sendMessage(msg);
                        }
                    }
                });
                fragment.show(getFragmentManager(), IntegrationCmdParamFragment.TAG);
            } else {
                Message msg = new Message();
                msg.obj = command.getCommand();
                msg.what = MSG_COMMAND_TO_FIRE;
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void OnIntegrationItemClick(IntegrationItem integrationItem) {

        }
    };
    private CircleProgressBar circleProgressBar;
    private boolean isLoadedFromServer = false;
    Handler mHandler = new Handler();
    /**
     * Hides the floating header when posted on mHandler.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            floatingHeader.setVisibility(View.GONE);
        }
    };
    private boolean isAutoScrollOn;
    private MessageAdapterRv.MultiChoiceListener multiChoiceListener = new MessageAdapterRv.MultiChoiceListener() {
        // Holds the selection state for the current action mode and is reset in
        // onCreateActionMode.
        List<com.synomex.model.Message> messagesList;
        MessageAdapterRv adapter;
        int nr = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            nr = 0;
            actionMode = mode;
            adapter = messageAdapter;
            messagesList = new ArrayList<>();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            setMenuItemIcon(menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean isVisible = false;
            setMenuItemIcon(menu);
            showOrHideCopyMenuItem(menu, messagesList);
            handleSendMessageViaEmailMenuItem(menu, messagesList);
            // Share and reaction show only when exactly one text message (type 0) is selected. The
            // return value is true only in that case.
            if (nr == 1 && hasSelectSingleTextOnly(messagesList)) {
                isVisible = true;
                menu.findItem(R.id.menu_item_share).setVisible(isVisible);
                menu.findItem(R.id.action_reaction).setVisible(isVisible);
            } else {
                menu.findItem(R.id.action_reaction).setVisible(isVisible);
                menu.findItem(R.id.menu_item_share).setVisible(isVisible);
            }
            return isVisible;
        }

        private void setMenuItemIcon(Menu menu) {
            setMenuIcon(menu, R.id.action_delete, R.drawable.ic_delete_white_24dp);
            setMenuIcon(menu, R.id.action_copy, R.drawable.ic_content_copy_white_24dp);
            setMenuIcon(menu, R.id.action_forward, R.drawable.ic_arrow_forward_white_24dp);
            setMenuIcon(menu, R.id.menu_item_share, R.drawable.ic_share_white_24dp);
            setMenuIcon(menu, R.id.menu_item_send_via_email, R.drawable.ic_action_email);
            setMenuIcon(menu, R.id.action_reaction, R.drawable.ic_emoji_reaction);
        }

        private void showOrHideCopyMenuItem(Menu menu, List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() < 0)
                return;
            boolean isVisible = true;
            for (com.synomex.model.Message msg : messagesList) {
                // Copy stays visible only while every selected message is type 0. An empty
                // selection leaves it visible.
                if (msg.getType() != 0) {
                    isVisible = false;
                    break;
                }
            }
            menu.findItem(R.id.action_copy).setVisible(isVisible);
        }

        private void handleSendMessageViaEmailMenuItem(Menu menu, List<com.synomex.model.Message> messagesList) {
            boolean isVisible = false;
            // The email item's visibility changes only when the contact allows transmission.
            // Otherwise it keeps whatever state the menu already had.
            if (contact != null && contact.checkIsAllowedTransmissionForUser()) {
                if (hasSelectMessagesForSenderOnly(messagesList)) {
                    isVisible = true;
                }
                menu.findItem(R.id.menu_item_send_via_email).setVisible(isVisible);
            }
        }

        private boolean hasSelectMessagesForSenderOnly(List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() < 0)
                return false;
            boolean isVisible = false;
            // Every selected message must allow sending by mail. A single one that does not hides
            // the item, and an empty selection returns false.
            for (com.synomex.model.Message selectedMessage : messagesList) {
                if (selectedMessage.canSendViaMail()) {
                    isVisible = true;
                } else {
                    isVisible = false;
                    break;
                }
            }
            return isVisible;
        }

        private boolean hasSelectSingleTextOnly(List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() < 0)
                return false;
            com.synomex.model.Message msg = messagesList.get(0);
            return msg.getType() == 0;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            LogUtility.saveEventClickInfo("ChatMessageFragment, onActionItemClicked(), " + item.getTitle());
            switch (item.getItemId()) {
                case R.id.action_delete:
                    deleteSelectedItems(messagesList, getMessageTarget(), isGroup());
                    mode.finish();
                    break;
                case R.id.action_forward:
                    forwardMessage(messagesList);
                    actionMode = mode;
                    mode.finish();
                    break;
                case R.id.action_copy:
                    copySelectedItem(messagesList);
                    mode.finish();
                    break;
                case R.id.menu_item_share:
                    shareMessage(messagesList);
                    mode.finish();
                    break;
                case R.id.menu_item_send_via_email:
                    sendMessagesViaEmail(messagesList);
                    mode.finish();
                    break;
                case R.id.action_reaction:
                    // Reaction needs exactly one selected message. Otherwise the mode just closes.
                    if (messagesList != null && messagesList.size() == 1) {
                        chatManager.showEmojiPopupDialog(getView(), messagesList.get(0));
                    }
                    mode.finish();
                    break;
                // Unknown items return false before the selection is cleared and the count
                // reloaded.
                default:
                    return false;
            }
            // Runs after every handled action. The total count is reloaded because delete can
            // change it.
            messageAdapter.removeAllSelection();
            messageAdapter.notifyDataSetChanged();
            loadTotalMessageCount();
            return true;
        }

        protected void shareMessage(List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() != 1)
                return;
            com.synomex.model.Message message = messagesList.get(0);
            if (message.getMessageText() != null) {
                MailUtility.shareTextMessage(getActivity(), message.getMessageText().getMsgData(), false);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isAutoScrollOn = false;
            messageAdapter.setSelectionStarted(false);
            messageAdapter.removeAllSelection();
            messageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            com.synomex.model.Message msg = (com.synomex.model.Message) adapter.getItem(position);
            if (checked) {
                nr++;
                messagesList.add(msg);
            } else {
                nr--;
                messagesList.remove(msg);
            }
            // nr counts the checked rows and matches the size of messagesList. The title shows it,
            // so selecting three rows shows "3".
            if (nr >= 1) {
                mode.setTitle(String.valueOf(nr));
            }
            // invalidate makes onPrepareActionMode run again, so copy, share, email and reaction
            // visibility follow the new selection.
            if (nr > 1 || nr == 1) {
                mode.invalidate();

            }
            // Unchecking the last row closes the action mode and clears the adapter selection.
            if (nr == 0) {
                mode.finish();
                messageAdapter.setSelectionStarted(false);
                messageAdapter.removeAllSelection();
            }
        }
    };

    /**
     * Runs the database writes in the background. It saves the recent-chat entry first when one
     * exists, then marks every received message for this chat as read, then updates read and
     * delivery status.
     */
    private class MarkAllReadMessagesAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (recentMsgObj != null) {
                RecentChatMessage.updateRecentChatMessage(recentMsgObj);
            }
            com.synomex.model.Message.markReadAllReceivedMessages(getAppContext(), getMessageTarget(), isGroup());
            chatManager.updateMessageReadDeliveryStatus();

            return null;
        }
    }

    /**
     * Loads the group by groupId off the UI thread. The result is dropped when the fragment is
     * hidden, the lookup returns null or the task was cancelled. Otherwise it replaces group and
     * refreshes the header subtitle.
     */
    private class loadGroupDataAsyncTask extends AsyncTask<Void, Void, Group> {
        @Override
        protected Group doInBackground(Void... params) {

            return Group.getGroupInfo(groupId);
        }

        @Override
        protected void onPostExecute(Group groupUpdated) {
            super.onPostExecute(groupUpdated);
            if (!isVisible() || groupUpdated == null || isCancelled())
                return;
            group = groupUpdated;
            if (isVisible())
                showChatHeaderSubTitle();
        }
    }

}
