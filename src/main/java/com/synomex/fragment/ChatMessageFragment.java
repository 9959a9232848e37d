/*
 * Runs one chat screen, either one-to-one or group. It reads the conversation from the chat
 * content provider into MessageAdapterRv, sends typed text, mentions, integration commands, voice
 * recordings and picked files through ChatManager, and keeps the action bar title and subtitle in
 * step with status broadcasts. Every message on screen is registered in addedMessages by id, which
 * the loaders and addNewChatMessage consult to skip duplicates, while recentMsgObj tracks the
 * newest message for the recent-chat list. Callbacks from ChatManager, broadcast receivers and
 * async tasks reach the views by posting to uiHandler. Order is essential: onCreate reads the
 * arguments and runs the first query before any view exists, so onCreateView replays
 * onQueryComplete with the stored token and cursor, and onResume attaches the chat manager and
 * receivers that onPause and onDestroy detach again.
 */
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
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.synomex.App;
import com.synomex.MainActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Member;
import com.synomex.service.AudioRecordingManager;
import com.synomex.utils.FileUtility;
import java.io.File;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SubMenu;
import android.view.inputmethod.EditorInfo;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.synomex.FilesActivity;
import com.synomex.GlobalSearchActivity;
import com.synomex.delegate.EndlessRecyclerOnScrollListener;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.method.TextKeyListener;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import com.synomex.WebAppActivity;
import com.synomex.emoji.EmojiconGridView;
import com.synomex.emoji.model.Emojicon;
import com.synomex.widgets.CustomLinearLayoutManager;
import com.synomex.widgets.DividerItemDecoration;
import io.socket.client.Ack;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.synomex.model.MessageFile;
import com.synomex.utils.MessageFileUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.UriUtility;
import com.synomex.widgets.ProgressDialogManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.support.v7.widget.LinearLayoutManager;
import com.synomex.backgroundtask.AsyncImagePresenter;
import com.synomex.delegate.EndlessTopRecyclerOnScrollListener;
import com.synomex.model.MessageText;
import com.synomex.model.User;
import com.synomex.model.UserChatStatusStore;
import com.synomex.synchronizer.GetUserLastSeenV2Task;
import com.synomex.synchronizer.WebSocketClientEvent;
import android.app.AlertDialog;
import android.os.Build;
import android.util.Log;
import com.synomex.database.Tables;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.UploadFileActivity;
import com.synomex.WebActivity;
import com.synomex.dao.ChatBGDAO;
import com.synomex.model.dto.ChatBG;
import com.synomex.model.dto.Integration;
import com.synomex.widgets.NonSwipableViewPager;
import java.io.ByteArrayInputStream;
import android.os.SystemClock;
import android.view.animation.TranslateAnimation;

/**
 * Serves as the listener for its own widgets and for several collaborators at once. Socket events
 * are forwarded to ChatManager in onHandleEvent, and ChatManager.OnChatListener callbacks feed new
 * and updated messages into uiHandler. AsyncQueryListener delivers cursors to onQueryComplete, a
 * SwipeRefreshLayout pull calls onRefresh, and the adapter calls resend through
 * IMessageResendDelegate.
 */
public class ChatMessageFragment extends BaseFragment implements View.OnClickListener, SocketIOFactory.SocketIOListener,
        IDrawerCallBack, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, IWebSocketClientEvent,
        IRotationChangeCallback, ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
        SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {
    public static final String TAG = "ChatMessageFragment";
    /**
     * Message id of the synthetic unread-messages strip built in getUnreadCountMessageObject. The
     * lookups and removals in addedMessages repeat the same literal instead of reading this
     * constant, so both must change together.
     */
    public static final String UNREAD_COUNT_MSG_ID = "1234567890";
    /**
     * Tag values for buttonSend. initUI sets the literal "attach", and performSendButtonAction
     * only logs whether the tag equals "send", ignoring case.
     */
    public static final String ACTION_TAG_SEND = "send";
    public static final String ACTION_TAG_ATTACH = "attach";

    /**
     * Java keeps the ${applicationId} text exactly as written, so these actions match only
     * broadcasts sent with this exact string. The receivers registered below use the same literal
     * form in their IntentFilters.
     */
    public static final String ACTION_SHOW_TYPING_STATUS = "${applicationId}.ACTION_SHOW_TYPING_STATUS";
    public static final String ACTION_SHOW_ONLINE_STATUS = "${applicationId}.ACTION_SHOW_ONLINE_STATUS";
    public static final String ACTION_CLOSED_WINDOW = "${applicationId}.ACTION_CLOSED_WINDOW";
    /**
     * Page sizes for the database loaders. 15 matches the step added to limit in
     * loadMoreMessagesFromDB and the unread threshold in loadDefaultMessagesToListV2, while 50 and
     * 100 match the first and later pages chosen in loadMoreMessagesData(int). Those methods use
     * the literals directly.
     */
    private static final int MESSAGE_LIMIT = 15;
    private static final int MESSAGE_LIMIT_LOAD_MORE_FIRST_PAGE = 50;
    private static final int MESSAGE_LIMIT_LOAD_MORE = 100;

    /**
     * Codes for uiHandler.handleMessage, which switches on the same numbers as literals. 1 and 2
     * read typing and online status from the message's Bundle, 3 refreshes last seen, 4 shows
     * group members, 5 and 6 toast the email result, 7 and 8 carry a chat Message in obj, and 9
     * carries a command String to send.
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
    /**
     * 101 returns a one-to-one chat to the main screen. 102 writes a Message in obj to the
     * recent-chat table or, without one, resets the unread count for userId.
     */
    public static final int MSG_CLOSED_WINDOW = 101;
    public static final int MSG_UPDATE_RECENT = 102;


    /**
     * Query tokens: 0 is the first page, loaded in onCreate and replayed in onCreateView, and 1
     * pages older messages. onQueryComplete and LoadMessageToList both branch on these values
     * written as literals.
     */
    private static final int DEFAULT_LOAD_MESSAGE = 0;
    private static final int LOAD_MORE_MESSAGES = 1;
    /**
     * Cursor from the synchronous query in loadMoreMessagesFromDB. It stays open until
     * onQueryComplete hands it to a loader that closes it, or until closedCursor runs in onPause.
     */
    private Cursor cursor;
    /**
     * Set when the query runs with unread messages pending, and cleared once a default page has
     * been bound.
     */
    private boolean shouldCallUnreadApi;
    /**
     * Token of the last loadMoreMessagesFromDB call, kept so onCreateView can replay
     * onQueryComplete for the query that onCreate started before any view existed.
     */
    int token;

    /**
     * Positions in R.array.mute_notifications_list, as chosen in showMuteNotificationDialog.
     * muteNotificationForGroup stores 3 with a start time of zero, and setMuteMenu treats a stored
     * 3 as muted without checking any interval.
     */
    public static final int MUTE_NOTIFICATION_FOR_EIGHT_HOUR = 0;
    public static final int MUTE_NOTIFICATION_FOR_ONE_WEEK = 1;
    public static final int MUTE_NOTIFICATION_FOR_ONE_YEAR = 2;
    public static final int DISABLED_NOTIFICATION = 3;
    /**
     * Request codes 110 to 112 mark the second stage of onActivityResult, when UploadFileActivity
     * returns the previewed file. The pickers come back with the codes given to CameraManager,
     * such as 100 and 105 passed in showAttachmentPopupMenuDialog.
     */
    public static final int SELECT_GALLERY_IMAGE_CODE = 1007;
    public static final int UPLOAD_FROM_IMAGE_CAPTURE = 110;
    public static final int UPLOAD_FROM_GALLERY_CONTENT = 111;
    public static final int UPLOAD_VIDEO_CAPTURE = 112;

    private GroupUpdateEventReceiver groupUpdateEventReceiver;
    private StatusEventChangedReceiver statusEventChangedReceiver;
    /**
     * Receiver for new-message and profile-update broadcasts. It posts into uiHandler, and like
     * the other two activity-level receivers it is registered only between onResume and onPause.
     */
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


    /**
     * lastSeenMessageTime is the local-time form of the last value fetched from the server, and
     * lastSeenMessageTimeString is that raw value. updateLastSeen compares the contact's stored
     * value with the string to skip a new request when nothing has changed.
     */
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
    /**
     * Uri, title and comment returned by UploadFileActivity. loadTitleCommentAndImageUri fills
     * them before each second-stage upload in onActivityResult.
     */
    private Uri mImageUri;
    /**
     * Storage bucket stamped into every file message: 0 for the plain attach path, or 1, 2 or 3
     * set by checkConfigOrUploadFileToServer for the cloud buttons. It keeps its last value until
     * one of those paths changes it.
     */
    private int selFileBucketType;
    /**
     * Number of stored messages for this chat, read from the database by loadTotalMessageCount and
     * raised by one in addMessageToList. shouldShowLoadMoreButton compares it with the adapter
     * size to decide whether the database still holds older rows.
     */
    private int mTotalMessageCount;
    private String emailAddress;
    private String comment;
    private String title;
    private String targetPhoneNumber;
    private String targetUserName;
    /**
     * A non-empty groupId makes this a group chat everywhere, through isGroup. loadBundleData then
     * copies it into userId so both routes address the group.
     */
    private String groupId;
    private Group group;
    /**
     * One-shot search target from the arguments. The first query that sees a positive
     * searchMsgSortDate loads everything from that date on, zeroes the date and sets
     * hasMessageFound.
     */
    private String searchMsgId;
    private long searchMsgSortDate;
    /**
     * recentMsgObj follows the newest message shown or sent. prevRecentMsgObj is the snapshot
     * taken after the first page loads, and updateRecentChatFragment writes recentMsgObj back only
     * when its id differs from the snapshot.
     */
    private com.synomex.model.Message recentMsgObj, prevRecentMsgObj;
    /**
     * Enter on a hardware keyboard sends the text; returning true consumes the key so no newline
     * is inserted.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                sendMessage();
                return true;
            }
            return false;
        }
    };
    private UserInfo contact;
    /**
     * Unread count passed in by the caller. It sizes the first query and places the unread strip,
     * then drops to zero once the strip is built or the user sends a message.
     */
    private int unreadMsgCount;
    /**
     * Ids of known group members. It keeps the member-added broadcast from appending the same
     * member to group.groupMembers twice.
     */
    private Set<String> grpMemberSet = new HashSet<>();
    private boolean isActivityResumed = true, isMentionsOpen;
    /**
     * Index picked in the mute dialog. -1 means no choice has been made and makes
     * muteNotificationForGroup do nothing.
     */
    private int muteFor = -1;
    private boolean isIntegrationViewOpen;
    private List<String> integrationsList;
    /**
     * Every message currently shown, keyed by message id. The cursor loaders and addNewChatMessage
     * skip ids already present, and updateMessageStatus edits the stored instance so the adapter
     * sees the change.
     */
    private Hashtable<String, com.synomex.model.Message> addedMessages;
    /**
     * Maps each mention name to a userId, in insertion order; a repeated name overwrites its
     * earlier userId. sendMessage turns a non-empty map into the message's mentions JSON.
     */
    private HashMap<String, String> mentionsMap = new LinkedHashMap<>();
    private FrameLayout frameLayout;
    private MentionsPanelView mentionsPanelView;
    /**
     * Drives the send button, the mentions panel and the typing indicator from the text field.
     * Example: typing "h" into an empty field flips typingState to STATE_TYPING and sends one
     * typing=true event. Later keys send nothing more until the state returns to STATE_NONE.
     */
    private TextWatcher textChangedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (chatManager != null) {
                hideHoldToRecordError();
                if (isGroup()) {
                    canShowMentions(s, start, before, count);
                }
                // Whitespace-only text does not show the send button, because the check trims
                // first.
                if (s.toString().trim().length() > 0) {
                    updateSendButton(true);
                }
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
     * Typing-indicator states. STATE_TYPING blocks further typing events until the state is
     * cleared.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_TYPING = 1;
    private int typingState = STATE_NONE;
    /**
     * Runs one second after the last keystroke, scheduled by textChangedWatcher; removeAllCallback
     * drops it in onPause.
     */
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            resetTypingStatus();
        }
    };
    private Window window;
    private ActionMode actionMode;
    private String searchQueryStr;
    /**
     * Row limit for loadMoreMessagesFromDB. Each call adds 15, so repeated calls widen the window
     * from the newest message instead of paging by sort date.
     */
    private int limit = 0;
    /**
     * Set by deleteSelectedItems when a deleted message sat below the unread strip. This class
     * never resets it, so once true the strip-removal step runs after every later deletion as
     * well.
     */
    private boolean isRemoveUnreadMessage = false;
    private SwipeRefreshLayout swipeLayout;
    private MenuItem emailChatMenuItem;
    private LoadEarlierMessageAsyncTask loadTask = null;
    private MenuItem clearChatMenuItem;
    /**
     * Set by uiHandler code 100 when the user is no longer in the group. It stops
     * updateRecentChatFragment from writing this chat back to the recent list.
     */
    private boolean isMemberNoLonger = false;
    /**
     * A smaller bottom edge means the list was squeezed, for instance by the soft keyboard. The
     * scroll is posted 10 ms later so it runs after the new layout, and only when the list has
     * items.
     */
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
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
    /**
     * Set by a search-date query so the next default bind scrolls to the top, where the found
     * message is, instead of to the bottom.
     */
    boolean hasMessageFound;
    /**
     * Adapter index of the first unread message, computed before the strip is inserted.
     * loadDefaultMessagesToListV2 scrolls there and then zeroes it.
     */
    int indexOfUnreadMsg;
    private FrameLayout scrollBottomView;
    private TextView msgScrollUnReadCount;
    /**
     * Count of messages that arrived while the list was scrolled up. It is shown in the bubble on
     * the scroll-down button and reset when the button hides.
     */
    private int unReadMsgCountScrollBubble = 0;
    /**
     * Holds the press time on ACTION_DOWN and is reused for the held duration on release.
     */
    private long touchDonwTime = 0;
    private loadGroupDataAsyncTask loadGroupDataAsyncTask = null;
    private MarkAllReadMessagesAsyncTask markAllReadMessagesAsyncTask = null;
    /**
     * Routes a tapped integration command. Names in IntegrationManager.cmdClickHandlerList open
     * GeoLeadAppCompactActivity, commands with parameters (other than help) open a form first, and
     * the rest are sent at once. Each send path goes through uiHandler code 9, which calls
     * sendMessage(String).
     */
    IntegrationCommandsListView.OnCommandClickListener onCommandClickListener = new IntegrationCommandsListView.OnCommandClickListener() {
        @Override
        public void OnCommandClick(IntegrationCommand command) {
            LogUtility.saveEventClickInfo("ChatMessageFragment , OnCommandClick(), " + command.getName());
            hideIntegrationView();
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
                        if (!TextUtils.isEmpty(commandToFire)) {
                            // The keyboard is hidden and the form dismissed before the command is
                            // queued to uiHandler, so the send itself runs on a later pass of the
                            // main loop.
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
    /**
     * Spinner shown while the first page loads. onQueryComplete hides it whatever the result.
     */
    private CircleProgressBar circleProgressBar;
    /**
     * Becomes true on the first call that reaches the server in getMessagesFromServer and is not
     * cleared in this class. Server history is therefore requested at most once per fragment
     * instance.
     */
    private boolean isLoadedFromServer = false;
    /**
     * mHandler and mRunnable hide the floating date header. The scroll listener posts the runnable
     * one second after scrolling stops and removes it when scrolling starts again.
     */
    Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            floatingHeader.setVisibility(View.GONE);
        }
    };
    /**
     * Lets loadDefaultMessagesToListV2 scroll the list only once. onActivityCreated,
     * onConfigurationChanged and the end of action mode put it back to false.
     */
    private boolean isAutoScrollOn;
    /**
     * Backs the contextual action bar for multi-select. nr counts checked rows and messagesList
     * mirrors them; both are reset when the mode is created. onPrepareActionMode shows each action
     * only when it fits the whole selection.
     */
    private MessageAdapterRv.MultiChoiceListener multiChoiceListener = new MessageAdapterRv.MultiChoiceListener() {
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
            // Share and reaction appear only for a single text message (type 0). The return value
            // tells ActionMode whether the menu changed, so it is true just in that case.
            boolean isVisible = false;
            setMenuItemIcon(menu);
            showOrHideCopyMenuItem(menu, messagesList);
            handleSendMessageViaEmailMenuItem(menu, messagesList);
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

        // Copy stays visible only when every selected message has type 0; an empty list leaves it
        // visible.
        private void showOrHideCopyMenuItem(Menu menu, List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() < 0)
                return;
            boolean isVisible = true;
            for (com.synomex.model.Message msg : messagesList) {
                if (msg.getType() != 0) {
                    isVisible = false;
                    break;
                }
            }
            menu.findItem(R.id.action_copy).setVisible(isVisible);
        }

        // The email item is touched only when the contact allows transmission. Then it shows just
        // when every selection can be mailed; otherwise its visibility is left as inflated.
        private void handleSendMessageViaEmailMenuItem(Menu menu, List<com.synomex.model.Message> messagesList) {
            boolean isVisible = false;
            if (contact != null && contact.checkIsAllowedTransmissionForUser()) {
                if (hasSelectMessagesForSenderOnly(messagesList)) {
                    isVisible = true;
                }
                menu.findItem(R.id.menu_item_send_via_email).setVisible(isVisible);
            }
        }

        // Returns true only for a non-empty list in which every message reports canSendViaMail.
        // The first message that cannot be mailed ends the loop with false.
        private boolean hasSelectMessagesForSenderOnly(List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() < 0)
                return false;
            boolean isVisible = false;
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

        // Looks at the first selected message only; the caller reaches here just when nr is 1.
        private boolean hasSelectSingleTextOnly(List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() < 0)
                return false;
            com.synomex.model.Message msg = messagesList.get(0);
            return msg.getType() == 0;
        }

        // Every handled action finishes the mode. Afterwards the selection is cleared and the
        // total count is reloaded from the database, since a delete changes it. Unknown items
        // return false and skip that cleanup.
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
                    // A reaction needs exactly one message; with any other count the mode still
                    // closes.
                    if (messagesList != null && messagesList.size() == 1) {
                        chatManager.showEmojiPopupDialog(getView(), messagesList.get(0));
                    }
                    mode.finish();
                    break;
                default:
                    return false;
            }
            messageAdapter.removeAllSelection();
            messageAdapter.notifyDataSetChanged();
            loadTotalMessageCount();
            return true;
        }

        // Shares the plain text of one selected message; a message without text shares nothing.
        protected void shareMessage(List<com.synomex.model.Message> messagesList) {
            if (messagesList == null || messagesList.size() != 1)
                return;
            com.synomex.model.Message message = messagesList.get(0);
            if (message.getMessageText() != null) {
                MailUtility.shareTextMessage(getActivity(), message.getMessageText().getMsgData(), false);
            }
        }

        // Runs however the mode ends, including the Back key. It re-enables the one-time auto
        // scroll and clears the adapter's selection state.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isAutoScrollOn = false;
            messageAdapter.setSelectionStarted(false);
            messageAdapter.removeAllSelection();
            messageAdapter.notifyDataSetChanged();
        }

        // Keeps nr and messagesList in step with the adapter. The title shows the count, any
        // non-zero count re-runs onPrepareActionMode, and unchecking the last row ends the mode.
        // Example: checking two rows then unchecking one leaves nr at 1 and the title "1".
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
            if (nr >= 1) {
                mode.setTitle(String.valueOf(nr));
            }
            if (nr > 1 || nr == 1) {
                mode.invalidate();

            }
            if (nr == 0) {
                mode.finish();
                messageAdapter.setSelectionStarted(false);
                messageAdapter.removeAllSelection();
            }
        }
    };

    /**
     * Runs off the main thread on each resume. It writes the newest message to the recent list,
     * marks every received message of this chat read in the database, then has ChatManager update
     * read and delivery status.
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
     * Reloads the Group row for groupId off the main thread. If the fragment is still visible, it
     * swaps the row in and refreshes the subtitle.
     */
    private class loadGroupDataAsyncTask extends AsyncTask<Void, Void, Group> {
        @Override
        protected Group doInBackground(Void... params) {

            return Group.getGroupInfo(groupId);
        }

        @Override
        protected void onPostExecute(Group groupUpdated) {
            super.onPostExecute(groupUpdated);
            // The task may finish after the user has left the chat, so a hidden fragment or a
            // missing row leaves the current group untouched.
            if (!isVisible() || groupUpdated == null || isCancelled())
                return;
            group = groupUpdated;
            if (isVisible())
                showChatHeaderSubTitle();
        }
    }

	/**
	 * Order matters. addedMessages and the chat manager must exist, and the arguments must be
	 * read, before the first query, which needs the target ids. setRetainInstance keeps the
	 * instance across configuration changes, and the application-level receivers registered here
	 * stay until onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		if(getActivity() instanceof UserCommunicationActivity){
			UserCommunicationActivity communicationActivity=(UserCommunicationActivity) getActivity();
			communicationActivity.addRotationChangeCallback(this);
		}
		addedMessages = new Hashtable<String, com.synomex.model.Message>();
		initializeChatManager();
		loadBundleData(getArguments());
		// Runs the first query synchronously on the main thread and only stores the cursor, since
		// the list view does not exist yet.
		loadDefaultMessagesFromDB(0);
		registerBroadcastReceiver();
	}

	/**
	 * Builds the views and the adapter. It then replays onQueryComplete with the token and cursor
	 * stored by the query in onCreate, so the first page is bound as soon as the adapter exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_message_layout, container, false);
		initUI(view);
		initMessageAdapter();
		updateOptionMenu();
		initActionContextMenu();
		// isIntegrationInstalled and inflateChatAttachView read this list when the attach button
		// is tapped.
		integrationsList = AuthenticatedUser.currentUser().getIntegrationsIds();
		// emojicon
        initEmojiIconsPopup(getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.drawer_layout));
        onQueryComplete(token, null, cursor);
		return view;
	}
	
	/**
	 * Runs after the view exists: title, icon and background need the activity, and the group row
	 * is refreshed in the background.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isAutoScrollOn = false;
		cameraManager = new CameraManager(this);
		setActionBarTitle();
		showUserProfileIcon();
		enableBackButton(getActivity());
		loadGroupDataAsync();
		updateRecentChatFragment();
		setChatBackground();
	}

	/**
	 * Registers this fragment as the drawer callback and pre-fills any draft from the contact.
	 */
	private void initChatView(Bundle bundle) {
		if (getActivity() instanceof UserCommunicationActivity) {
			((UserCommunicationActivity) getActivity()).setDrawableCallBack(this);
		}
		setMessageToCompose();
	}

	/**
	 * The adapter must exist before updateOptionMenu and initActionContextMenu register on it,
	 * which is why onCreateView calls this first.
	 */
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

	/**
	 * Pre-fills the editor with the contact's draft text; setting the text also fires
	 * textChangedWatcher.
	 */
	private void setMessageToCompose() {
		if(contact != null && !TextUtils.isEmpty(contact.msgContent)){
			messageEditText.setText(contact.msgContent);
		}
	}
	
	/**
	 * Reads the launch extras. extra_user_details is the contact, while the search query, search
	 * date, message id and unread count are optional. assignGroupIdToUserId must run last because
	 * it overwrites the userId just read.
	 */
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
		assignGroupIdToUserId();
	}
	
	/**
	 * For groups, userId becomes the group id, so getMessageTarget, the active room id and status
	 * lookups all address the group.
	 */
	private void assignGroupIdToUserId() {
		if(isGroup()) {
			userId = groupId;
		}
	}
	
	/**
	 * A group chat is exactly one with a non-empty groupId.
	 */
	@Override
	public boolean isGroup(){
		return !TextUtils.isEmpty(groupId);
	}
	
	/**
	 * Attaches this fragment to ChatManager and to the activity-level receivers each time the chat
	 * comes to the front, then marks the chat read in the background. onPause undoes these
	 * attachments.
	 */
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
		// Reapplies the title font sizes for the orientation stored by the base class, which may
		// have changed while paused.
		onRotationChange(orientation);
		setUserChatStatus();
		setEditTextOnTouchLister();
		registerStatusEventChangeReceiver();
		registerNewChatMessageReceiver();
		registerGroupUpdateEventReceiver();
		MarkAllReadMessagesDataAsync();
	}
	
	/**
	 * A tap on the editor closes the emoji popup and the hold-to-record hint. Returning false lets
	 * the EditText still handle the touch.
	 */
	private void setEditTextOnTouchLister() {
		messageEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideEmojiPopup();
					hideHoldToRecordError();
				}
				return false;
			}
		});
	}
	
	/**
	 * Typing and online status broadcasts reach uiHandler through this receiver. It is registered
	 * on the activity here and removed in onPause.
	 */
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
	
	/**
	 * Navigation and closed-window broadcasts also reach uiHandler, through
	 * GroupUpdateEventReceiver.
	 */
	private void registerGroupUpdateEventReceiver(){
		groupUpdateEventReceiver = new GroupUpdateEventReceiver(uiHandler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
		intentFilter.addAction("${applicationId}.ACTION_CLOSED_WINDOW");
		getActivity().registerReceiver(groupUpdateEventReceiver, intentFilter);
	}
	
	/**
	 * Main-thread dispatcher for all background events. The cases use the literal values of the
	 * MSG_* codes; 10, 20 and 100 have no named constant here.
	 */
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
				// Status updates are applied only while the fragment is visible.
				if(isVisible()) {
					updateMessageStatus(existingMsg);
				}
				break;
			case 9:
				if((msg.obj != null) && (msg.obj instanceof String)){
					String commandToFire = (String) msg.obj;
					ChatMessageFragment.this.sendMessage(commandToFire);
				}
				break;
			case 10:
				// Re-attaches the chat manager only when it has no active room and the chat is
				// visible.
				if (isVisible() && TextUtils.isEmpty(chatManager.getActiveChatRoomId())){
					setupChatManager();
				}
				break;
			case 20:
				// Refreshes the title from the database name, keeping the current name when the
				// lookup returns nothing.
				if (isVisible() && getActivity() != null) {
					String name = getUpdatedUserOrGroupNameFromDB();
					targetUserName = TextUtils.isEmpty(name) ? targetUserName: name;
					setActionBarTitle(true);
					showUserProfileIcon();
				}
				break;
			case 100:
				// Handles removal from a group. A non-String obj always applies, while a String
				// must equal this groupId. The message bar is hidden, and the alert's OK button
				// returns to the main screen.
				if (!TextUtils.isEmpty(groupId) && msg.obj != null &&  (!(msg.obj instanceof String) ||
					(((String) msg.obj) != null && ((String) msg.obj).equals(groupId)))){
					//no longer member of this group
					isMemberNoLonger = true;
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
				// Only a one-to-one chat is closed by this event; group chats stay open.
				if (!isGroup()) {
					MainActivity.launchMainActivity(getActivity());
				}
				break;

			case 102:
				// With a Message in obj, the recent-chat row is updated on the database queue.
				// Otherwise the unread count for this chat is reset to zero.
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
	
	/**
	 * Application-level receiver, registered in onCreate. Status changes update the contact, and
	 * member-added or member-removed broadcasts update the group's member list and the subtitle.
	 * Exceptions are only printed, so a malformed broadcast does not crash the chat.
	 */
	public BroadcastReceiver groupMemberAddOrRemoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Utility.isActivityLive(getActivity())) {
					if (intent.getAction().equals("${applicationId}.USER_STATUS_CHANGED")) {
						String status = intent.getStringExtra("status");
						String userId = intent.getStringExtra("userId");
						// userId here is the broadcast extra, which shadows the field of the same
						// name.
						if (contact != null && userId.equals(contact.getUserId())) {
							contact.setStatus(status);
						}
					}
					else if (intent.getAction().equals("${applicationId}.GROUP_MEMBER_ADDED") ||
							intent.getAction().equals("${applicationId}.GROUP_MEMBER_REMOVED")) {
							final Member groupMember = intent.getParcelableExtra("Member");
							if (group != null && groupMember != null){
								if (mentionsPanelView != null) {
									mentionsPanelView.onBindData(groupId);
								}
								if (intent.getAction().equals("${applicationId}.GROUP_MEMBER_ADDED")) {
									// grpMemberSet stops the same member being added twice when a
									// broadcast repeats.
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
	
	/**
	 * A comment, like or note update reloads the message by id from the database. It then goes
	 * through onUpdateChatMessage, so the change reaches the adapter on the main thread via
	 * uiHandler code 8.
	 */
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
	
	/**
	 * Removes from the adapter every shown message whose type matches the broadcast's messageType.
	 * The loop runs on the UI thread because it changes the adapter.
	 */
	public BroadcastReceiver allPostOrNoteDeletedReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		try {
			int messageType = intent.getExtras().getInt("messageType");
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
	
	/**
	 * Applies a new user or group name only when the id matches this chat and the fragment is
	 * visible. The mention list is rebound so the new name appears there too.
	 */
	public BroadcastReceiver updateUserOrGroupProfile = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getExtras() != null) {
					String name = intent.getExtras().getString("extra_user_name");
					String userId = intent.getExtras().getString("extra_user_id");
					if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(name) && isVisible()) {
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
	
	/**
	 * Recording target. startRecording sets it on press; it is cleared on release or when the
	 * slide-to-cancel gesture discards the file.
	 */
	File recordingFilePath = null;

	/**
	 * Hold-to-record microphone. A press starts recording and blocks text input. A release sends
	 * the file if the chronometer moved past 00:00, and a leftward slide past a third of the
	 * screen width stops recording and deletes the file. Returning false leaves the touch for the
	 * view itself.
	 */
	private View.OnTouchListener onTouchMicroPhoneButtonListener = new View.OnTouchListener() {
		float prevX;
		float prevY;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			try {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The press time is taken before recording starts, so the release can tell
						// a short tap from a hold.
						touchDonwTime = System.currentTimeMillis();
						startRecording();
						hideHoldToRecordError();
						prevX = getX(motionEvent);
						prevY = getY(motionEvent);
						if (messageAdapter != null) {
							messageAdapter.resetCurrentPlaying();
						}
						// Blocks text entry while recording by applying a zero-length input
						// filter.
						setEditTextFocus(false);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						setEditTextFocus(true);
						// a non-null recording file path means a recording is in progress
						if (recordingFilePath != null) {
							// Turns the press time into the held duration. Example: pressed at
							// 10,000 ms and released at 10,300 ms gives 300. If nothing was
							// recorded, 300 is within the 500 ms limit and the hold-to-record hint
							// appears.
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
						// Cleared on every release, so the next move or release does not act on a
						// finished recording.
						recordingFilePath = null;
						// Paging is re-enabled after startRecording locked it for the gesture.
						enableOrDisabledViewpagerSwipe(true);
						break;
					case MotionEvent.ACTION_MOVE:
						// The distance is measured from the press point, so only a leftward drag
						// counts toward cancelling.
						float currX = getX(motionEvent);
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

			return false;
		}
	};

	/**
	 * Three-second timer that hides the hold-to-record hint. showHoldToRecordError restarts it,
	 * and onTick does nothing.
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
    /**
     * Picks the chat target: userId (the group id for groups), then the phone number from the
     * arguments, then the contact's phoneNumber field.
     */
    private String getMessageTarget() {
        String target = !TextUtils.isEmpty(userId) ? userId : targetPhoneNumber;
        return TextUtils.isEmpty(target) ? contact.phoneNumber : target;
    }


    /**
     * Group chats show a tap-for-info hint and replace it with member names 1.5 s later via code
     * 4. One-to-one chats show the contact's status, or no subtitle, and then let code 3 fetch the
     * last-seen text.
     */
    private void showChatHeaderSubTitle() {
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
     * Sets an initials avatar at once, built with TextDrawable.getTwoCharFromString and colored by
     * the name. It swaps in the thumbnail only when the thumbnail is already in the memory cache;
     * nothing is downloaded here.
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
        // integrationsList comes from the current user in onCreateView. These are the same three
        // ids that show the cloud buttons in inflateChatAttachView, and any one of them opens the
        // attach panel instead of the plain attachment dialog.
        return integrationsList.contains("55a68a08a83f80f6b6d5c925")
                || integrationsList.contains("5593e83cbf730202e5aaf4fb")
                || integrationsList.contains("5593e50dbf730202e5aaf4eb");
    }

    /**
     * The final removeCallbacksAndMessages(null) also drops posted runnables such as
     * typingRunnable, so nothing queued fires after onPause.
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

    /**
     * Order matters. The recent-chat row is written while recentMsgObj is still current, then the
     * cursor is closed. Pending handler work and loader references are dropped before the keyboard
     * and typing state are cleared, and the activity-level receivers are unregistered last.
     */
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
     * Writes the newest message to the recent-chat list only when its id differs from the snapshot
     * taken at load, and not after the user has left the group. Failures are only printed.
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

    /**
     * Detaches this fragment from the shared ChatManager, clears its two global queues, stops any
     * audio and drops the async task references. It then removes the rotation callback and the
     * application-level receivers registered in onCreate.
     */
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
        if (getActivity() instanceof UserCommunicationActivity) {
            UserCommunicationActivity activity = (UserCommunicationActivity) getActivity();
            activity.removeRotationChangeCallback(this);
        }
        unregisterReceiver();
    }

    /**
     * Unregisters on the application context, matching registerBroadcastReceiver. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, which the catch absorbs.
     */
    private void unregisterReceiver() {
        try {
            if(postAddCommentOrLikeReceiver != null) getActivity().getApplicationContext().unregisterReceiver(postAddCommentOrLikeReceiver);
            if(groupMemberAddOrRemoveReceiver != null) getActivity().getApplicationContext().unregisterReceiver(groupMemberAddOrRemoveReceiver);
            if(allPostOrNoteDeletedReceiver != null) getActivity().getApplicationContext().unregisterReceiver(allPostOrNoteDeletedReceiver);
            if(updateUserOrGroupProfile != null) getActivity().getApplicationContext().unregisterReceiver(updateUserOrGroupProfile);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes and forgets the first-page cursor, so a later onQueryComplete replay sees null.
     */
    private void closedCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * These four receivers use the application context and stay registered from onCreate to
     * onDestroy. Group member changes and note updates therefore arrive even while the chat is
     * paused.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("${applicationId}.GROUP_MEMBER_ADDED");
        intentFilter.addAction("${applicationId}.GROUP_MEMBER_REMOVED");
        intentFilter.addAction("${applicationId}.USER_STATUS_CHANGED");
        getActivity().getApplicationContext().registerReceiver(groupMemberAddOrRemoveReceiver, intentFilter);

        IntentFilter postCommentLikeFilter = new IntentFilter();
        postCommentLikeFilter.addAction("${applicationId}.POST_COMMENT_LIKE_ADDED");
        postCommentLikeFilter.addAction("${applicationId}.NOTE_UPDATED");
        getActivity().getApplicationContext().registerReceiver(postAddCommentOrLikeReceiver, postCommentLikeFilter);

        getActivity().getApplicationContext().registerReceiver(allPostOrNoteDeletedReceiver, new IntentFilter("${applicationId}.ALL_POST_OR_NOTE_DELETED"));
        getActivity().getApplicationContext().registerReceiver(updateUserOrGroupProfile, new IntentFilter("${applicationId}.UPDATE_CHAT_PROFILE"));
    }

    /**
     * Removes the three receivers added in onResume; the fragment must still be attached to an
     * activity when this runs.
     */
    private void unregisterBroadcastReceiver() {
        if (statusEventChangedReceiver != null)
            getActivity().unregisterReceiver(statusEventChangedReceiver);
        if (newChangedReceiver != null)
            getActivity().unregisterReceiver(newChangedReceiver);
        if (groupUpdateEventReceiver != null)
            getActivity().unregisterReceiver(groupUpdateEventReceiver);
    }
    /**
     * Sets the name as the title and wires a tap on the title to onClick, which opens the contact
     * or group profile.
     */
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
     * Refreshes targetUserName from the contact and falls back to the phone number. A missing
     * contact gives an empty title.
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

    /**
     * Makes this chat the active room and routes socket and chat events here. onResume calls it
     * each time, and uiHandler code 10 calls it again when the room id has been cleared.
     */
    private void setupChatManager() {
        chatManager.setActiveChatRoomId(userId);
        chatManager.setSocketIOListener(this);
        chatManager.setOnChatListener(this);
    }

    /**
     * Rebuilds the overflow submenu on each call. The mute items start hidden and setMuteMenu
     * reveals the right one for groups. The email and clear items are kept in fields so
     * enableOrDisableMenuItem can enable them only when messages exist.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        SubMenu popupMenuView = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, Menu.NONE, "More Option");
        popupMenuView.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        popupMenuView.getItem().setIcon(R.drawable.ic_more_vert_white_24dp);
        popupMenuView.clear();
        popupMenuView.add(0, R.id.action_search, 0, R.string.title_menu_search);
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

    /**
     * Each selection is logged first. Email, clear and search are handed to
     * UserCommunicationActivity, which the casts assume hosts this fragment.
     */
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
                // The stored count is reset at once, so shouldShowLoadMoreButton does not expect
                // older rows that were cleared.
                mTotalMessageCount = 0;
                break;
            case R.id.action_search:
                ((UserCommunicationActivity) getActivity()).startSearchChatMessage();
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
    /**
     * Runs before each display, so the mute items reflect changes made by the mute dialog, which
     * invalidates the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        setMuteMenu(menu);
        setChatMessageMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finds and wires the views. setupSwipeRefresh runs before anything can scroll, and
     * initChatView runs after the editor exists because it may set draft text.
     */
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
        messageEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        buttonSend = (ImageButton) view.findViewById(R.id.buttonSendMessage);
        buttonBeeps = (ImageButton) view.findViewById(R.id.buttonBeeps);
        frameLayout = (FrameLayout) view.findViewById(R.id.beepsContainer);
        buttonEmoji = (ImageButton) view.findViewById(R.id.emoji_btn);
        chatAttachView = (FrameLayout) view.findViewById(R.id.uploadFrameView);
        chatAttachView.setBackgroundColor(0xEEF0F0F0);
        childLayout = (LinearLayout) view.findViewById(R.id.childLayout);

        circleProgressBar = (CircleProgressBar) view.findViewById(R.id.progressWithArrow);
        messageEditText.setOnKeyListener(onKeyListener);
        messageEditText.addTextChangedListener(textChangedWatcher);
        buttonSend.setOnClickListener(this);
        // The send button starts as the attach icon; updateSendButton swaps it for the send-now
        // button when text is present.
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

    /**
     * Swipe refresh starts disabled; the disable is posted so it applies after the first layout.
     */
    private void setupSwipeRefresh() {

        // Default SwipeRefresh is false
        swipeLayout.setRefreshing(false);
        // Set the scheme - it should be done only Once.
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setEnabled(false);
            }
        });
    }

    /**
     * Shows the date section of the first visible message in the floating header. A negative
     * position, an empty adapter, or a position equal to the item count is ignored. Example: with
     * 20 items, a position of 20 is skipped.
     */
    public void configurePinnedHeader(int position) {
        if (position >= 0 && messageAdapter != null && messageAdapter.getItemCount() !=0 && messageAdapter.getItemCount() !=position) {
            com.synomex.model.Message prevMsgObj = (com.synomex.model.Message) messageAdapter.getItem(position);
            if (prevMsgObj != null) {
                floatingHeader.setText(messageAdapter.getSectionDateFormat(prevMsgObj));
            }
        }
    }

    /**
     * Swipe refresh is enabled only when the first visible row is position 0, and then this
     * fragment becomes its listener.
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
     * Hiding the button also clears the bubble count, so the next scroll-up starts counting from
     * zero.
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


    /**
     * A zero count hides the bubble; any other count is shown as text.
     */
    private void showOrHideBubbleOnScrollButtonView(int msgUnReadCount) {
        try {
            msgScrollUnReadCount.setVisibility(msgUnReadCount != 0 ? View.VISIBLE : View.GONE);
            msgScrollUnReadCount.setText(String.valueOf(msgUnReadCount));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * True while the database holds more messages than the adapter shows and the adapter is not
     * empty. Example: 120 stored and 65 shown gives true; 65 stored and 65 shown gives false.
     */
    private boolean shouldShowLoadMoreButton() {
        return (mTotalMessageCount - messageAdapter.getItemCount()) > 0
                && messageAdapter.getItemCount() > 0;
    }
    /**
     * Email and clear apply only when messages are present, so both follow whether the adapter
     * list is empty.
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
     * For groups, a stored type 3, or an interval still running per Group.isMuteForInterval, shows
     * Cancel mute; otherwise Mute shows. One-to-one chats leave both items as created.
     */
    private void setMuteMenu(Menu menu) {
        try {
            if (isGroup()) {
                if (contact.muteForTimeType == 3 || Group.isMuteForInterval(contact.muteForTimeType, contact.startMuteTime)) {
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
     * Re-evaluates the email and clear items whenever the adapter reports a full data change.
     * Item-range notifications do not reach onChanged.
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


    /**
     * show group members on chat header subtitle if it is available
     */
    private void showGroupMembersOnChatHeaderSubTitle() {
        try {
            if (getActivity() != null && isVisible() && group != null && !group.isPublic) {
                String subStr = group.getGroupMemberNameList();
                if (!TextUtils.isEmpty(subStr)) {
                    setActionBarSubTitle(subStr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the member ids of a private group to grpMemberSet. Public groups and a missing member
     * list add nothing.
     */
    private void loadGroupMemberSet() {
        if (group != null && !group.isPublic && group.groupMembers != null) {
            for (Member member : group.groupMembers) {
                if (!grpMemberSet.contains(member.userId)) {
                    grpMemberSet.add(member.userId);
                }
            }
        }
    }

    /**
     * set up the message recycler view
     */
    private void setupRecycleView() {
        //content may change the layout size of the RecyclerView
        chatMsgList.setHasFixedSize(false);

        // stackFromEnd keeps a short conversation pinned to the bottom, and the non-reversed
        // layout keeps index 0 as the oldest message.
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(getActivity());
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(false);

        chatMsgList.setLayoutManager(linearLayoutManager);
        chatMsgList.setItemAnimator(new DefaultItemAnimator());
        chatMsgList.addItemDecoration(new DividerItemDecoration((int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.margin_bottom)));
        messageAdapter = new MessageAdapterRv(getActivity(), new ArrayList<>());

        // Sets the adapter and attaches the endless-scroll listener that pages older messages.
        setListAdapter();
        chatMsgList.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    /**
     * populate message list from cursor data
     *
     * @param cursor
     * @param closeCursor
     */
    public ArrayList<com.synomex.model.Message> getMessageListFromCursor(final Cursor cursor, final boolean closeCursor) {
        // The cursor is read newest first (sortDate DESC) and each message is inserted at index 0,
        // so the result runs oldest to newest. Example: rows with sortDate 30, 20, 10 come back as
        // 10, 20, 30. Ids already in addedMessages and messages of type -1 are skipped, and the
        // cursor is closed in finally when asked, even after an error.
        ArrayList<com.synomex.model.Message> messages = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                com.synomex.model.Message message;
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    String messageId = values.getAsString("messageId");
                    if (messageId != null && !addedMessages.keySet().contains(messageId)) {
                        message = com.synomex.model.Message.getMessageFromContentValues(getActivity(), values);
                        if (message != null && message.getType() != -1) {
                            messages.add(0, message);
                            addedMessages.put(message.messageId, message);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * populate message list from cursor data
     *
     * @param cursor
     * @param closeCursor
     */
    public ArrayList<com.synomex.model.Message> getMessageListFromCursorV2(final Cursor cursor, final boolean closeCursor) {
        // Same order and duplicate rules as getMessageListFromCursor. It reads the messageId
        // column directly and builds each message from the cursor row instead of copying the row
        // into ContentValues.
        ArrayList<com.synomex.model.Message> messages = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                com.synomex.model.Message message;
                do {
                    final String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
                    if (messageId != null && !addedMessages.keySet().contains(messageId)) {
                        message = com.synomex.model.Message.getMessageFromCursorV2(getActivity(), cursor);
                        if (message != null && message.getType() != -1) {
                            messages.add(0, message);
                            addedMessages.put(message.messageId, message);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * populate message list from content values
     *
     * @param allValues
     */
    private List<com.synomex.model.Message> populateMessageListFromContentValue(ArrayList<ContentValues> allValues) {
        // Same duplicate and order rules, for rows already copied into ContentValues. An empty or
        // null list re-sets the adapter and returns nothing.
        List<com.synomex.model.Message> messages = new ArrayList<>();
        try {
            if (allValues != null && !allValues.isEmpty()) {
                com.synomex.model.Message message;
                for (ContentValues values : allValues) {
                    String messageId = values.getAsString("messageId");
                    if (messageId != null && !addedMessages.keySet().contains(messageId)) {
                        message = com.synomex.model.Message.getMessageFromContentValues(getActivity(), values);
                        if (message != null && message.getType() != -1) {
                            messages.add(0, message);
                            addedMessages.put(message.messageId, message);
                        }
                    }
                }
            } else {
                chatMsgList.setAdapter(messageAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage("ChatMessageFragment", e);
        }
        return messages;
    }

    /**
     * Sends whatever the editor holds, from the Enter key or the send-now button.
     */
    private void sendMessage() {
        String msgText = messageEditText.getText().toString();
        sendMessage(msgText);
    }

    /**
     * remove unread message strip from adapter list
     */
    private void removeUnreadMessageStripFromList() {
        // Removes the unread strip from both addedMessages and the adapter; it does nothing when
        // no strip was added.
        try {
            if (addedMessages.containsKey("1234567890")) {
                final com.synomex.model.Message existingMsg = addedMessages.get("1234567890");
                if (existingMsg != null) {
                    addedMessages.remove(existingMsg.getMessageId());
                    messageAdapter.deleteMessage(existingMsg);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the message first, clears the editor, and saves the row so the message has its
     * database id before sending. Text starting with "/" goes over REST, a Jarvis contact gets a
     * direct send plus a Jarvis event of type 3, and all other messages join ChatManager's queue.
     * A null message from ChatManager ends the call with nothing shown.
     */
    public void sendMessage(String msgText) {
        com.synomex.model.Message message = chatManager.makeNewMessageObjForText(msgText,
                isGroup() ? groupId : userId, isGroup());
        if (message != null) {
            // Mentions picked from the panel are attached only when the map holds at least one
            // entry.
            if (mentionsMap.size() > 0) {
                message.setMentions(generateMentionsJSONArrayString());
            }

            addMessageToList(message);
            clearMessageEditor();

            int msgId = message.save(getAppContext());
            message.setId(msgId);

            if (msgText.startsWith("/")) {
                chatManager.sendMessageViaREST(message);
            }
            else if (contact.isJarvisUser()) {
                chatManager.sendMessage(message);
                chatManager.sendOrReadJarvisMessage(message, 3);
            } else {
                chatManager.addMessageQueue(message);
            }
        }
    }

    /**
     * Saves and routes a message as sendMessage does, but on a background thread, and it takes the
     * "/" check from the saved message text.
     */
    private void saveSendMessageAsycTaskMethod(final com.synomex.model.Message message) {
        new AsyncTask<com.synomex.model.Message, Void, Void>() {

            @Override
            protected Void doInBackground(com.synomex.model.Message... messages) {
                try {
                    com.synomex.model.Message message = messages[0];
                    int msgId = message.save(getAppContext());
                    message.setId(msgId);
                    String msgStr = "";
                    if (message.getMessageText() != null && !TextUtils.isEmpty(message.getMessageText().getMsgData())) {
                        msgStr = message.getMessageText().getMsgData();
                    }
                    if (!TextUtils.isEmpty(msgStr) && msgStr.startsWith("/")) {
                        chatManager.sendMessageViaREST(message);
                    }
                    else if (contact.isJarvisUser()) {
                        chatManager.sendMessage(message);
                        chatManager.sendOrReadJarvisMessage(message, 3);
                    } else {
                        chatManager.addMessageQueue(message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute(message);
    }

    /**
     * TextKeyListener.clear empties the text and its key meta state. The resulting empty text
     * makes textChangedWatcher reset the typing state and hide the send button.
     */
    private void clearMessageEditor() {
        if (messageEditText.length() > 0) {
            TextKeyListener.clear(messageEditText.getText());
        }
    }

    /**
     * Serializes mentionsMap in insertion order. Example: {"Ann": "u1"} becomes
     * [{"name":"Ann","userId":"u1"}].
     */
    private String generateMentionsJSONArrayString() {
        JSONArray mentionJSArray = new JSONArray();
        try {
            for (Map.Entry<String, String> entry : mentionsMap.entrySet()) {
                JSONObject mentionJSObj = new JSONObject();
                mentionJSObj.put("name", entry.getKey());
                mentionJSObj.put("userId", entry.getValue());
                mentionJSArray.put(mentionJSObj);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return mentionJSArray.toString();
    }

    /**
     * update send button visibility
     *
     * @param isShow
     */
    private void updateSendButton(boolean isShow) {
        // Switches between the send-now button on one side and the microphone plus attach buttons
        // on the other. It changes nothing when send-now already has the requested visibility.
        int visibilityFlag = isShow ? View.VISIBLE : View.GONE;
        if (buttonMessageSendNow.getVisibility() != visibilityFlag) {
            buttonMicroPhone.setVisibility(isShow ? View.GONE : View.VISIBLE);

            buttonMessageSendNow.setVisibility(isShow ? View.VISIBLE : View.GONE);
            buttonSend.setVisibility(!isShow ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * hide the keyboard and show the attach view or the attachment menu
     */
    private void performSendButtonAction() {
        // Hides the keyboard, then opens the animated attach panel when any listed integration is
        // present, or the plain attachment dialog otherwise.
        if (buttonSend != null) {
            Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());

            if (isIntegrationInstalled()) {
                showChatAttachView();
            } else {
                showAttachmentPopupMenuDialog();
            }

            LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), " +
                    buttonSend.getTag().toString().equalsIgnoreCase("send")
            );
        }
    }

    /**
     * Dispatches taps from the action-bar title, the scroll button, the integration button, the
     * emoji button and the two send buttons.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.customActionBarLayoutId: {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", contact);
                if (getActivity() instanceof UserCommunicationActivity) {

                    // When Utility.isGWCC() is true, a one-to-one contact opens the web profile
                    // page; groups, and all contacts otherwise, open the contact view in the
                    // activity.
                    if(Utility.isGWCC() && contact != null && !contact.isGroup()) {
                        //GWCC Contact Profile Page
                        WebAppActivity.loadWebPageForURLProfileViewGWCC(getActivity(), Utility.getResString(R.string.profile),
                                contact,  false, false);
                    }else {
                        ((UserCommunicationActivity) getActivity()).launchViewContactActivity(bundle);
                    }
                }

                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), "
                        + (contact != null && contact.isGroup() ? "Call GroupInfoFragment" : "Call ContactInfoFragment"));
                break;
            }
            case R.id.buttonScrollBottom: {
                scrollToBottom();
                break;
            }
            // Opens the integration command list in frameLayout and disables swipe refresh while
            // it is open; hideIntegrationView closes it again.
            case R.id.buttonBeeps: {
                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), Button b");

                swipeLayout.setEnabled(false);
                Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());
                messageEditText.clearFocus();
                isIntegrationViewOpen = true;
                frameLayout.setVisibility(View.VISIBLE);

                final IntegrationCommandsListView listView = new IntegrationCommandsListView(getActivity(),
                        onCommandClickListener);

                frameLayout.removeAllViews();
                frameLayout.addView(listView);
                listView.setAlpha(0f);
                listView.setVisibility(View.VISIBLE);
                TimeInterpolator sDecelerator = new DecelerateInterpolator();

                // The button's screen position is read now. The panel's own position and size are
                // known only after layout, hence the pre-draw listener.
                final int[] screenLocation = new int[2];
                v.getLocationOnScreen(screenLocation);

                // Before the view is drawn, animate it from the button's position and size
                frameLayout.getViewTreeObserver()
                        .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    public boolean onPreDraw() {
                                        // The listener removes itself first, so the setup runs
                                        // only for the first frame.
                                        frameLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                                        // Get the start location on the window (not in the whole screen).
                                        int[] locationInWindow = new int[2];
                                        frameLayout.getLocationInWindow(locationInWindow);

                                        float deltaX = screenLocation[0] - locationInWindow[0];
                                        float deltaY = screenLocation[1] - locationInWindow[1];
                                        // Starts the panel at the button's size. Example: a 48 px
                                        // button over a 960 px panel gives scaleX 0.05. The scale
                                        // animates back to 1 over 300 ms while the translation
                                        // runs to 0.
                                        float scaleX = (float) buttonBeeps.getWidth()
                                                / frameLayout.getWidth();
                                        float scaleY = (float) buttonBeeps.getHeight()
                                                / frameLayout.getHeight();

                                        frameLayout.setPivotX(0);
                                        frameLayout.setPivotY(0);
                                        frameLayout.setScaleX(scaleX);
                                        frameLayout.setScaleY(scaleY);
                                        frameLayout.setTranslationX(deltaX);
                                        frameLayout.setTranslationY(deltaY);

                                        PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                                        PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                                        ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(frameLayout,
                                                pvhSX, pvhSY);
                                        bounceAnim.setInterpolator(sDecelerator);
                                        bounceAnim.setDuration(300);

                                        PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
                                        PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
                                        ObjectAnimator moveAnim = ObjectAnimator.ofPropertyValuesHolder(frameLayout, pvhTX, pvhTY);
                                        moveAnim.setDuration(300);

                                        bounceAnim.start();
                                        moveAnim.start();

                                        moveAnim.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // The list stays transparent until the move
                                                // finishes, so its items are not seen squashed.
                                                listView.setAlpha(1f);
                                            }
                                        });
                                        return true;
                                    }
                                });
            }
            break;
            // Toggles the emoji popup; a tap while it is showing closes it.
            case R.id.emoji_btn:
                if (popup != null) {
                    if (!popup.isShowing()) {
                        //If keyboard is visible, simply show the emoji popup
                        if (popup.isKeyBoardOpen()) {
                            popup.showAtBottom();
                            EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_keyboard_black_24dp);
                        }
                        //else, open the text keyboard first and immediately after that show the emoji popup
                        else {
                            messageEditText.setFocusableInTouchMode(true);
                            messageEditText.requestFocus();
                            popup.showAtBottomPending();
                            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
                            EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_keyboard_black_24dp);
                        }
                    } else {
                        hideEmojiPopup();
                    }
                }
                break;
            case R.id.buttonSendMessage: {
                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), Send button");
                performSendButtonAction();
            }
            break;
            case R.id.buttonSendMessageNow: {
                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), Send button now");

                sendMessage();
            }
            break;
        }
    }

    private void scrollToBottom() {
        try {
            chatMsgList.scrollToPosition(messageAdapter.getItemCount() - 1);
            showOrHideBubbleOnScrollButtonView(0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * hide the emoji popup, if it is showing
     */
    private void hideEmojiPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }


    private void initEmojiIconsPopup(View v) {
        if (v != null) {
            popup = new EmojiconsPopup(v, getActivity(), true);

            popup.setSizeForSoftKeyboard();

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The icon goes back to the emoji face whenever the popup closes, however it
                    // was closed.
                    EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_insert_emoji_icon_gyay_24dp);
                }
            });

            popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

                @Override
                public void onKeyboardOpen(int keyBoardHeight) {
                }

                @Override
                public void onKeyboardClose() {
                    hideEmojiPopup();
                }
            });

            popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    if (messageEditText == null || emojicon == null) {
                        return;
                    }

                    // Replaces the current selection, or inserts at the cursor when start and end
                    // are equal; min and max handle a selection made backwards. Example: in "hello
                    // world" with 6..11 selected, the emoji replaces "world". A negative start
                    // means there is no cursor, so the emoji is appended.
                    int start = messageEditText.getSelectionStart();
                    int end = messageEditText.getSelectionEnd();
                    if (start < 0) {
                        messageEditText.append(emojicon.getEmoji());
                    } else {
                        messageEditText.getText().replace(Math.min(start, end),
                                Math.max(start, end), emojicon.getEmoji(), 0,
                                emojicon.getEmoji().length());
                    }
                }
            });

            popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

                @Override
                public void onEmojiconBackspaceClicked(View v) {
                    // A synthetic delete key is dispatched so the editor deletes as it would for a
                    // real backspace.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    messageEditText.dispatchKeyEvent(event);
                }
            });
        }
    }







    /**
     * Socket events are handed straight to ChatManager.
     */
    @Override
    public void onHandleEvent(String event, Ack ack, Object... arg2) {
        chatManager.handleEvent(event, ack, arg2);
    }

	/**
	 * The in-memory list is cleared only when the database delete succeeds; the adapter is
	 * refreshed in both cases.
	 */
	public void clearChatHistoryFromLocalDB() {

		if (com.synomex.model.Message.deleteAllMessages(getMessageTarget(), isGroup())) {
			messageAdapter.getAllMessages().clear();

			if (didDataChangedListener != null) {
				didDataChangedListener.onDidDeleteAllMessages();
			}
		}
		messageAdapter.notifyDataSetChanged();

	}

	/**
	 * Shows a bottom-anchored, undimmed dialog with six buttons. Each picker button dismisses the
	 * dialog after launching its intent, and the result returns through onActivityResult.
	 */
	public void showAttachmentPopupMenuDialog() {

		final Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.attachment_menu_layout, null);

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

		popeup2.setStartOffset(80);

		popeup3.setStartOffset(110);

		popeup4.setStartOffset(140);

		popeup5.setStartOffset(170);

		popeup6.setStartOffset(200);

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
				// Request code 100 brings the capture back to the camera branch of
				// onActivityResult.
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
				// Request code 105 brings the recording back to the video branch of
				// onActivityResult.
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

		// Pins the dialog to the bottom of the screen at full width.
		WindowManager.LayoutParams wlp = window.getAttributes();

		window.getDecorView().setLayoutParams(
				new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.WRAP_CONTENT));

		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.gravity = Gravity.BOTTOM;
		// Clears only the FLAG_DIM_BEHIND bit, so the chat stays undimmed behind the dialog; all
		// other flags are kept.
		wlp.flags = wlp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

	}

	/**
	 * Reads the extras returned by UploadFileActivity. The callers catch the exception if data or
	 * its extras are missing.
	 */
	private void loadTitleCommentAndImageUri(Intent data) {
		Bundle bundle = data.getExtras();
		mImageUri = (Uri) bundle.getParcelable("imageUri");
		title = bundle.getString("title");
		comment = bundle.getString("comment");

	}

	/**
	 * Uploads run in two stages. Picker results 100, 103, 105 and 107 either send a non-media file
	 * directly or open UploadFileActivity with 110, 111 or 112, and those codes then build and
	 * send the message. Any result other than RESULT_OK is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Marks the chat as in front again after the picker.
		isActivityResumed = true;

		Bundle bundle = new Bundle();
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			case 100:

				try {

					// CameraManager's output Uri is preferred; the activity's captured Uri is used
					// when it is null.
					Uri mMediaUri = cameraManager.getOutputUri();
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

					// Images and videos go to the preview screen first; any other file is copied
					// and sent at once by sendMedia.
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

					if (FileUtility.isImageFile(mimeType)
							|| FileUtility.isVideoFile(mimeType)) {
						launchUploadFileActivity(111, bundle);
					} else {

						// Non-media files are copied under a progress dialog, and the message is
						// added only when the copy callback fires.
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

			// Camera image after preview: sent with attachment type 1, from the file path resolved
			// from mImageUri.
			case 110: {
				try {
					loadTitleCommentAndImageUri(data);

					File file = new File(UriUtility.getPath(App
							.getInstance().getApplicationContext(), mImageUri));

					if (file != null) {
						sendMediaData(file.getAbsolutePath(), file.getName(),
								1, title, comment);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}

			// Gallery or file media after preview: copied through MessageFileUtility with the
			// user's title and comment, then shown once the copy completes.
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

			// Recorded video after preview: sent with attachment type 2.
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
	 * Copies a non-media file into app storage under a progress dialog and adds its message once
	 * the copy callback fires. The parameter named Uri hides the class name inside this method.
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

	/**
	 * Records the new orientation for onResume and lets the next default bind scroll again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		isAutoScrollOn = false;
		orientation = newConfig.orientation;

	}

	/**
	 * Builds a file message for a local path. A 128 px thumbnail is Base64-encoded, the size and
	 * duration are read, and the file is marked for upload with a fresh media id. Nothing is
	 * created when the path or sender is empty or no thumbnail can be made. The message is saved
	 * before it is shown, so it carries its row id.
	 */
	private void sendMediaData(String filepath, String fileName,
			int attchType, String title, String comment) {

		try {
			String sender = SynomexHelper.getCurrentUserID();

			if (!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(sender)) {

				Bitmap thumbnailBitmap = Utility
						.getBitmapThumbnailFromFilePath(filepath, attchType,
								128);

				if (thumbnailBitmap != null) {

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
					// Marked for upload, with the current time as the last attempt.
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
					// Chat type 2 marks a group and 1 a direct chat, the same values passed to
					// updateUnreadCountV2.
					message.setChatType(isGroup() ? 2 : 1);
					// The message gets its own random id, separate from the file's media id.
					message.setMessageId(Utility.getRandomUUID());
					message.setFileBucketType(selFileBucketType);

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

	/**
	 * Returns the contact under the same key that loadBundleData reads it from.
	 */
	@Override
	public Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("extra_user_details", contact);
		return bundle;
	}

	/**
	 * In-chat search. The message bar hides while the search action mode is open, and closing the
	 * mode clears the adapter filter and shows the bar again.
	 */
	private void initActionSearchContextMenu() {

		if (messageEditTextBar != null) {
			messageEditTextBar.setVisibility(View.GONE);
		}

		getActivity().startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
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
		// Sets up the SearchView and applies searchQueryStr at once, since setQuery is called with
		// submit true. Each change or submit filters the adapter, and failures are only logged.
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
			searchView.setQuery(searchQueryStr == null ? "" : searchQueryStr,
					true);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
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
			LogUtility
					.printErrorMessage("ChatMessageFragment : prepareAndInitSearchWidget - Exception occured "
							+ e.getMessage());
		}
	}

	/**
	 * Scrolls to the new message when the user is already at the bottom (scroll button hidden) or
	 * sent it. A message from someone else while the list is scrolled up leaves the position
	 * alone.
	 */
	private void scrollToBottomIfNeed(com.synomex.model.Message message) {
		if (scrollBottomView.getVisibility() == View.GONE
				|| Utility.isCurrentUser(message.getSender())) {
			chatMsgList.scrollToPosition(messageAdapter.getItemCount() - 1);
		}
	}

	/**
	 * Layout and status changes follow the bottom only when the user has not scrolled up.
	 */
	private void scrollToBottomIfNeed() {
		if (scrollBottomView.getVisibility() == View.GONE) {
			chatMsgList.scrollToPosition(messageAdapter.getItemCount() - 1);
		}
	}

	private void initActionContextMenu() {
		messageAdapter.setMultiChoiceListener(multiChoiceListener);
	}

	/**
	 * Hands the selection to ChatManager together with uiHandler, whose codes 5 and 6 show the
	 * success and failure messages.
	 */
	protected void sendMessagesViaEmail(List<com.synomex.model.Message> messagesList) {

		chatManager.sendMultipleMessagesByOtherTansmission(messagesList,
				1, uiHandler);
	}

	/**
	 * Forwards by database row id; an empty selection launches nothing.
	 */
	protected void forwardMessage(List<com.synomex.model.Message> messagesList) {

		ArrayList<Integer> messageRowIdList = getMessageRowIDList(messagesList);

		if (messageRowIdList != null && !messageRowIdList.isEmpty()) {
			((UserCommunicationActivity) getActivity())
					.launchForwardActionActivity(messageRowIdList);
		}
	}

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
		// Returns null for a null or empty list, otherwise the row ids in selection order.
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
		// The toast counts every selected message, including ones without text that
		// copyToClipBoard leaves out.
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

		// One message copies its raw text; several copy the formatted form of each, one per line.
		// Example: two messages give "A", a newline, then "B". Messages without text are skipped.
		boolean multipleMsg = messagesList != null && messagesList.size() > 1;
		StringBuilder sb = new StringBuilder();
		for (com.synomex.model.Message message : messagesList) {
			if (message.getMessageText() != null) {
				sb.append(multipleMsg ? message.getFomatedMessageData() : message.getMessageText().getMsgData());
				sb.append("\n");
			}
		}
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
		// For each selected message, it decides whether the unread strip must go, deletes the row,
		// and deletes the file only when no other row uses the same path. It then drops the
		// message from addedMessages and the adapter. Afterwards the recent-chat row is recomputed
		// from the database and its unread count is reset.
		try {
			String selectedFile = null;
			for (com.synomex.model.Message message : mlist) {
				MessageFile messageFile = message.getMessageFile();
				selectedFile = messageFile != null ? messageFile.getPath() : null;

				// The strip goes when a deleted message sat below it. Example: with the strip at
				// position 5 and a deleted message at 8, 5 < 8, so the strip is removed after the
				// loop.
				if (!isRemoveUnreadMessage) {
					com.synomex.model.Message unreadMessage = addedMessages.get("1234567890");
					long unreadMessagePosition = messageAdapter.getPositionForMessage(unreadMessage);
					long selectedMessagePosition = messageAdapter.getPositionForMessage(message);
					isRemoveUnreadMessage = unreadMessagePosition < selectedMessagePosition;
				}
				boolean hasMoreRecordForSameFilePath = com.synomex.model.Message
						.hasMoreRecordForSameFilePath(selectedFile);
				// remove message from DB
				if (com.synomex.model.Message.deleteMessages(message.getId())) {
					// on successfully deleted from db
					if (!hasMoreRecordForSameFilePath)
						FileUtility.deleteFileFromPath(selectedFile);
					addedMessages.remove(message.getMessageId());
					messageAdapter.deleteMessage(message);
					// Only note and post deletions are reported to the listener.
					if (didDataChangedListener != null
							&& (message.isNoteType() || message.isPostType())) {
						didDataChangedListener.onDidDeleteMessage(message);
					}
				}
			}
			if (isRemoveUnreadMessage) {
				removeUnreadMessageStripFromList();
			}
		
			// A null result keeps the previous recentMsgObj.
			com.synomex.model.Message msg = com.synomex.model.Message.assignLastMessageToRecentMessage(targetID, isGroup);
			if (msg != null)
				recentMsgObj = msg;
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
		// Ignores null and already-shown messages. While the user is scrolled up, the bubble count
		// rises by one and the thumbnail is fetched now; at the bottom the bubble is cleared.
		if (message == null || addedMessages.keySet().contains(message.messageId))
			return;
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

		// Copies read, delivery and sync fields from a fresh copy onto the instance the adapter
		// holds, then refreshes the list. Non-positive incoming values leave serverReceivedDate
		// and messageScore unchanged, and a "/" command's text is replaced by the incoming text.
		// Notes, and posts or text messages with an added action, reorder the list and become the
		// recent message.
		if (message == null || addedMessages == null || !addedMessages.keySet().contains(message.getMessageId()))
			return;

		long position = messageAdapter.getPositionForMessage(null);
		com.synomex.model.Message messageObj = addedMessages.get(message.messageId);
		messageObj.readDate = message.readDate;
		messageObj.deleteDate = message.deleteDate;
		messageObj.deliveryDate = message.deliveryDate;
		messageObj.readNotifiedDate = message.readNotifiedDate;
		messageObj.deliveryNotifiedDate = message.deliveryNotifiedDate;
		if (message.serverReceivedDate > 0)
			messageObj.serverReceivedDate = message.serverReceivedDate;
		if (message.messageScore > 0)
			messageObj.messageScore = message.messageScore;
		// When both are set, the server's received time becomes the sort key.
		if (message.sortDate > 0 && message.serverReceivedDate > 0)
			messageObj.sortDate = message.serverReceivedDate;
		// syncDate is filled only while the shown message still has zero.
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
		// A positive position from the lookups above also refreshes that single row and, after 10
		// ms, scrolls down if the user is at the bottom.
		if (position > 0) {
			messageAdapter.notifyItemChanged((int) position);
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
		// Appends at the end and records the message as shown and newest. A message sent by the
		// current user also removes the unread strip and zeroes the unread count.
		addedMessages.put(message.messageId, message);
		messageAdapter.addListItem(message, messageAdapter.getItemCount());
		recentMsgObj = message;
		mTotalMessageCount++;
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
		// Builds the unread strip for a list ordered oldest first. Example: 20 messages and 5
		// unread give index 15, and if that message already has a readDate the strip is skipped.
		// The strip takes the first unread message's sortDate and type -1. An index outside the
		// list, as with 25 unread of 20, makes get throw, and the method returns null.
		com.synomex.model.Message msgObj = null;
		try {

			indexOfUnreadMsg = msgList.size() - unreadMsgCount;
			if (msgList.get(indexOfUnreadMsg).readDate > 0) {
				return null;
			}
			msgObj = new com.synomex.model.Message();
			msgObj.setType(-1);
			msgObj.messageId = "1234567890";
			msgObj.setSortDate(msgList.get(indexOfUnreadMsg).sortDate);
			msgObj.setSender(AuthenticatedUser.currentUser().getUserId());
			msgObj.setHasUnreadCount(true);
			String text;
			if (unreadMsgCount > 1) {
				text = String.format(getResources().getString(R.string.xx_label_unread_messages), unreadMsgCount);
			} else {
				text = String.format(getResources().getString(R.string.xx_label_unread_message), unreadMsgCount);
			}

			msgObj.setMessageText(MessageText.createMessageTextObject(6, "1234567890", text));
			// Zeroed so later pages do not build a second strip.
			unreadMsgCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return msgObj;
	}

	/**
	 * Prepends a page through the adapter; the first page uses it too.
	 */
	private void addOlderMessagesToList(List<com.synomex.model.Message> msgList) {
		messageAdapter.addListItemsToTop(msgList);
	}

	/**
	 * Used when the user is no longer a member, so no more messages can be typed.
	 */
	private void hideMessageBar() {
		if (messageEditTextBar != null) {
			Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());
			messageEditTextBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the open one-to-one chat reacts. When the store no longer reports typing, the normal
	 * subtitle comes back.
	 */
	private void showTypingStatus(Bundle extras) {
		if (extras != null) {
			String roomId = extras.getString("targetId");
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
		// Group name or user display name from the database, used by uiHandler code 20.
		return isGroup() ? Group.getGroupNameFromDB(App.getInstance().getApplicationContext(), groupId) : User
				.getDisplayName(App.getInstance().getApplicationContext(), userId);

	}

	/**
	 * When the user is offline, pending code 3 messages are removed first so only one last-seen
	 * refresh is queued.
	 */
	private void showOnlineStatus(Bundle extras) {
		if (extras != null) {
			String roomId = extras.getString("targetId");
			if (uiHandler != null && !TextUtils.isEmpty(userId) && userId.equals(roomId)) {
				if (UserChatStatusStore.isUserOnline(userId)) {
					showChatStatusOnHeaderView(R.string.online);
				} else {
					uiHandler.removeMessages(3);
					uiHandler.sendEmptyMessage(3);
				}
			}
		}
	}

	/**
	 * Builds the last-seen subtitle for one-to-one chats; Jarvis and support contacts read online.
	 * When the contact's isLastSeenPrivacyActive flag is false, the subtitle reads away and a
	 * fetch follows. When it is true, a stored value equal to the last fetch is shown without a
	 * request, offline shows the stored value, and otherwise ChatManager fetches it.
	 */
	@SuppressLint("DefaultLocale")
	protected void updateLastSeen() {
		try {

			if (!TextUtils.isEmpty(userId) && !isGroup()) {
				if (isVisible() && (contact.isJarvisUser() || contact.isSupportUser())) {
					setActionBarSubTitle(getString(R.string.online));
				} else {
					// if disable we need to remove current last seen time and
					// have to show away after updating last seen if not failed
					if (contact.isLastSeenPrivacyActive()) {
						// A contact who never logged in gets no last-seen text.
						if (contact.checkUserNeverLoggedIn()) {
							return;
						}
						if (!TextUtils.isEmpty(contact.getLastseen())
								&& contact.getLastseen().equals(lastSeenMessageTimeString)) {
							lastSeenMessageTime = com.synomex.utils.Utility.convertUTCDateToLocalDate(contact.getLastseen());
							setActionBarSubTitle(String.format(getString(R.string.last_seen_time),
									SynomexHelper.getLastSeenMessageTime(lastSeenMessageTime)));
							return;
						} else {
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
						setActionBarSubTitle(com.synomex.utils.Utility.getResString(R.string.label_away));
					}
					if (isVisible() && !isGroup()) {
						chatManager.updateUserLastSeen(userId, new GetUserLastSeenV2Task.OnLastSeenListener() {

							@Override
							public void onDidUpdateLastSeen(String targetId, String lastSeen) {
								// The answer may arrive after the chat has changed, so it is
								// applied only while visible and for the same user.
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
									// Other screens are told through a broadcast that the
									// contact's data changed.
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

	/**
	 * Restores the typing indicator on resume when the store still reports the user as typing.
	 */
	private void setUserChatStatus() {
		if (UserChatStatusStore.isUserTyping(userId))
			uiHandler.sendEmptyMessage(1);
	}

	/**
	 * Creates an instance of this class with required data as extras added to a
	 * bundle
	 */
	public static BaseFragment newInstance(Bundle extras) {
		// Creates the fragment with its launch extras, which onCreate reads through
		// loadBundleData.
		ChatMessageFragment chat_message_fragment = new ChatMessageFragment();
		chat_message_fragment.setArguments(extras);
		return chat_message_fragment;
	}

	/**
	 * Only logs the tapped message id.
	 */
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
		// Returns the typing state to none only when there is text and UserChatStatusStore does
		// not report userId as typing. The next keystroke then sends a new typing event.
		String msg = messageEditText.getText().toString().trim();
		if (!com.synomex.utils.Utility.isEmpty(msg) && !UserChatStatusStore.isUserTyping(userId)) {
			typingState = 0;
		}
	}

	@Override
	public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent requestTag) {
	}

	/**
	 * Portrait uses title and subtitle sizes of 16 and 10, landscape 12 and 8.
	 */
	@Override
	public void onRotationChange(int screenOrientation) {
		try {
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

	/**
	 * Endless scrolling toward the top: onLoadMore pages older messages, onScroll updates the date
	 * header and the scroll-down button, and the scroll state controls when the header shows.
	 */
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
				// The button shows when the last visible row is at least three rows above the end.
				// Example: 50 items, first visible 30 and 10 visible gives 40 <= 47, so it shows.
				showOrHideScrollDownButton(visibleItemCount > 0
						&& ((firstVisibleItem + visibleItemCount) <= totalItemCount - 3));

			}

			@Override
			public void onScrollStateChange(RecyclerView view, int scrollState) {
				mHandler.removeCallbacks(mRunnable);
				switch (scrollState) {
				case RecyclerView.SCROLL_STATE_IDLE:
					// hide the floating header a second after scrolling stops
					mHandler.postDelayed(mRunnable, 1000);
					break;

				default:
					// The header appears while scrolling only once it holds a date.
					if (!TextUtils.isEmpty(floatingHeader.getText().toString()))
						floatingHeader.setVisibility(View.VISIBLE);
					break;
				}
			}

		});
	}

	/**
	 * <p>
	 * Function to load more data from Db.
	 * </p>
	 * 
	 */
	private void loadMoreMessagesData() {
		// Pages 100 messages older than the topmost shown one; used by pull-to-refresh and after a
		// server load.
		loadMoreFromDB(100, 1, messageAdapter.getTopMostSortDate());
	}

	/**
	 * <p>
	 * Function to load more data from Db.
	 * </p>
	 * 
	 */
	private void loadMoreMessagesData(int page) {
		// The first page loads 50 older messages and each later page 100, all before the topmost
		// shown sortDate.
		int messageLimit = page == 1 ? 50 : 100;
		int operationToken = 1;
		loadMoreFromDB(messageLimit, operationToken, messageAdapter.getTopMostSortDate());
	}


    // Define the callback for what to do when data is complete
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Binds a query result. An empty or null cursor with token 1 asks the server for history,
        // and an empty token 0 result binds nothing. Token 0 binds the first page, updates unread
        // counts, sends a Jarvis read event when needed, and reads the total count 10 ms later.
        if (circleProgressBar != null) {
            circleProgressBar.setVisibility(View.GONE);
        }
        if (cursor == null || !cursor.moveToFirst()) {
            if (token == 1) {
                getMessagesFromServer();
            }
            return;
        }
        switch (token) {

            case 0:
                loadDefaultMessagesToList(cursor);
                chatManager.updateUnreadCountV2(getAppContext(), getMessageTarget(), isGroup() ? 2 : 1);
                shouldCallUnreadApi = false;
                // Send Read Event For Jarvis
                if (contact.isJarvisUser()) {
                    // Jarvis contacts get a read event of type 2 once the first page is bound.
                    chatManager.sendOrReadJarvisMessage(null, 2);
                }
                chatMsgList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTotalMessageCount();
                    }
                }, 10l);

                break;
            case 1:
                bindLoadMoreMessagesToListView(cursor);
                break;
        }

    }

    /**
     * Counts the stored messages for this chat; shouldShowLoadMoreButton relies on this count.
     */
    private void loadTotalMessageCount() {
        this.mTotalMessageCount = getTotalMessageCountForUser();
    }

    /**
     * Adds older rows to the top. An empty page, or a page after which the database holds nothing
     * more, turns to the server for history; otherwise the refresh spinner stops.
     */
    private void bindLoadMoreMessagesToListView(Cursor cursor) {
        final List<com.synomex.model.Message> messages = getMessageListFromCursor(cursor, true);
        if (messages == null || messages.isEmpty()) {
            getMessagesFromServer();
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    messageAdapter.addListItemsToTopV2(messages);
                    if (shouldShowLoadMoreButton()) {
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        }
                    } else {
                        getMessagesFromServer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as bindLoadMoreMessagesToListView, for rows already read by LoadMessageToList. It posts
     * to the UI thread only while the fragment is attached.
     */
    private void bindLoadMoreMessagesToListViewV2(final List<com.synomex.model.Message> messages) {
        try {
            if (messages == null || messages.isEmpty()) {
                getMessagesFromServer();
                return;
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            messageAdapter.addListItemsToTopV2(messages);
                            if (shouldShowLoadMoreButton()) {
                                if (swipeLayout != null) {
                                    swipeLayout.setRefreshing(false);
                                }
                            } else {
                                getMessagesFromServer();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CustomLinearLayoutManager getLinearLayoutManager() {
        return (CustomLinearLayoutManager) chatMsgList.getLayoutManager();
    }

    /**
     * Reads the cursor into messages, closing it, and binds them as the first page.
     */
    private void loadDefaultMessagesToList(Cursor cursor) {
        final List<com.synomex.model.Message> messages = getMessageListFromCursorV2(cursor, true);
        loadDefaultMessagesToListV2(messages);
    }

    /**
     * Binds the first page and scrolls once. With unread messages, the strip is built from the
     * list and inserted at index 0 before binding. Scrolling goes to the top for a search hit, to
     * the bottom without unread messages, or toward the first unread message otherwise.
     */
    private void loadDefaultMessagesToListV2(final List<com.synomex.model.Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        final int unreadMsgCntLocal;
        if (unreadMsgCount > 0) {
            unreadMsgCntLocal = unreadMsgCount;
            com.synomex.model.Message unreadMsg = getUnreadCountMessageObject(messages);
            if (unreadMsg != null) {
                messages.add(0, unreadMsg);
                addedMessages.put(unreadMsg.getMessageId(), unreadMsg);
            }
        } else {
            unreadMsgCntLocal = 0;
        }

        addOlderMessagesToList(messages);

        // The adapter's last item is the newest message. The snapshot lets
        // updateRecentChatFragment skip an unchanged write.
        int positionOfRecentMsg = messageAdapter.getAllMessages().size() - 1;
        if (positionOfRecentMsg != -1) {
            recentMsgObj = messageAdapter.getAllMessages().get(positionOfRecentMsg);
            prevRecentMsgObj = recentMsgObj;
        }

        if (isAutoScrollOn) {
            return;
        }

        // Set before any branch, so later loads during this visit keep the user's scroll position.
        isAutoScrollOn = true;
        if (hasMessageFound) {
            chatMsgList.scrollToPosition(0);
            limit = messages.size();
            hasMessageFound = false;
        } else {
            if (unreadMsgCntLocal == 0) {
                getLinearLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);
            } else {
                // Up to 15 unread messages scroll to the first unread one, a third of the screen
                // from the top; more than 15 scroll to position 0. Example: 5 unread of 20 gives
                // index 15, shown at height/3.
                int unreadMsgCnt = unreadMsgCntLocal > 15 ? 0 : indexOfUnreadMsg;
                getLinearLayoutManager()
                        .scrollToPositionWithOffset(unreadMsgCnt, App.getInstance().getApplicationContext().getResources().getDisplayMetrics().heightPixels / 3);
                indexOfUnreadMsg = 0;

                // Checked after 100 ms so the scroll has settled. 15 or more unread also
                // smooth-scroll to the top, and then the scroll-down button is set with the same
                // three-row rule as onScroll.
                chatMsgList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isLastItem;
                        if (unreadMsgCntLocal >= 15) {
                            chatMsgList.smoothScrollToPosition(0);
                        }
                        int visibleItemCount = chatMsgList.getChildCount();
                        int firstVisibleItem = EndlessRecyclerOnScrollListener.getFirstVisiblePosition(chatMsgList);
                        if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) <= chatMsgList.getAdapter().getItemCount() - 3) {
                            isLastItem = true;
                        } else {
                            isLastItem = false;
                        }
                        showOrHideScrollDownButton(isLastItem);
                    }
                }, 100);
            }
        }
    }

    /**
     * Writes the recent-chat row on ChatManager's database queue 10 ms later, off the main thread.
     */
    private void updateRecentChatMessage(final com.synomex.model.Message message) {
        ChatManager.dbQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    RecentChatMessage.updateRecentChatMessage(message);
                }
            }
        }, 10l);
    }

    private void loadDefaultMessagesFromDB(int token) {
        loadMoreMessagesFromDB(token, 0L);
    }

    /**
     * Queries the chat content provider synchronously and keeps the cursor. limit grows by 15 per
     * call, or equals the unread count when more than 10 are unread on a call with no sort date;
     * example: 40 unread gives LIMIT 40. Token 1 binds through onQueryComplete on the UI thread,
     * while token 0 waits for onCreateView.
     */
    private void loadMoreMessagesFromDB(int token, long lastSortDate) {
        this.token = token;
        String selection;
        String[] selectionArgs = null;
        limit = limit + 15;
        if (unreadMsgCount > 10 && lastSortDate == 0l) {
            limit = unreadMsgCount;
        }
        if (unreadMsgCount > 0) {
            shouldCallUnreadApi = true;
        }
        // Newest first, so getMessageListFromCursor can reverse the rows into display order.
        String SORT_ORDER = "sortDate DESC LIMIT " + limit;
        String userId = AuthenticatedUser.currentUser().getUserId();
        String orgID = AuthenticatedUser.currentUser().getOrgID();
        String secondClause = " AND ChatMessage.orgID =? AND  (isMessageDelete is null OR isMessageDelete = ? )";
        if (isGroup()) {
            selection = "target =?" + secondClause;
            // The argument order must follow the ? placeholders: three for groups, six for direct
            // chats, whose selection matches both directions.
            selectionArgs = new String[]{getMessageTarget(), Utility.getValidString(orgID).toString(), Boolean.toString(false)};

        } else {
            selection = "((sender =? AND target =?) OR (sender =? AND target =?))";

            selection = selection + secondClause;
            selectionArgs = new String[]{userId, getMessageTarget(), getMessageTarget(), userId, Utility.getValidString(orgID).toString(), Boolean.toString(false)};
        }

        // A search hit drops the LIMIT and loads every message from that date on; the date is
        // consumed so later queries page normally.
        if (searchMsgSortDate > 0) {
            SORT_ORDER = "sortDate DESC ";
            selection = selection + " AND " + "sortDate >= " + searchMsgSortDate;
            searchMsgSortDate = 0;
            hasMessageFound = true;
        }
        cursor = getActivity().getContentResolver().query(
                Tables.ChatMessageTableModel.CONTENT_URI_JOIN,
                null,
                selection,
                selectionArgs,
                SORT_ORDER
        );
        // getActivity is null once the fragment has detached, and then the result is not bound.
        if (token == 1 && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onQueryComplete(token, null, cursor);
                }
            });
        }

    }

    /**
     * ChatManager callbacks are forwarded through uiHandler, so adapter changes happen on the main
     * thread that created the handler.
     */
    @Override
    public void onNewChatMessage(com.synomex.model.Message message) {
        Message msg = new Message();
        msg.what = 7;
        msg.obj = message;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onUpdateChatMessage(com.synomex.model.Message message) {
        Message msg = new Message();
        msg.what = 8;
        msg.obj = message;
        uiHandler.sendMessage(msg);
    }

    /**
     * Locally marks direct messages sent by the current user as read when they were synced but not
     * yet read, then redraws.
     */
    @Override
    public void onMarkAllRead() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (com.synomex.model.Message message : messageAdapter.getAllMessages()) {
                    if (!message.isGroup()
                            && Utility.isCurrentUser(message.sender) && message.readDate == 0 && message.syncDate > 0) {
                        message.readDate = SynomexHelper.getCurrentDateTimeInMS();
                    }
                }
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks the server for older history at most once per instance, and not while a task runs or
     * while offline; offline also stops the spinner. The offset is the number of shown messages,
     * or the count of deleted messages when nothing is shown. Success reloads 100 older messages
     * from the database.
     */
    private void getMessagesFromServer() {
        if (!Utility.isNetworkAvailable(getAppContext())) {
            stopSwipeRefreshing();
            return;
        }
        if (isRunningTask() || isLoadedFromServer) {
            return;
        }
        isLoadedFromServer = true;
        Log.d("ChatMessageFragment", "load more message request from server");
        final int count = messageAdapter.getItemCount();
        final int messageType = isGroup() ? 2 : 1;
        loadTask = new LoadEarlierMessageAsyncTask(
                getActivity(),
                count == 0 ? getTotalDeletedMessageCountForUser() : count,
                messageType,
                new ChatManager.ILoadMoreMessageListener() {
                    @Override
                    public void onDidLoadError(com.synomex.model.Error error) {
                        if (isVisible()) {
                            stopSwipeRefreshing();
                            loadTask = null;
                        }
                    }

                    @Override
                    public void onDidLoadSuccess(ArrayList<com.synomex.model.Message> messages) {
                        if (isVisible()) {
                            if (messages != null) {
                                loadMoreMessagesData();
                                int positionOfRecentMsg = messageAdapter.getAllMessages().size() - 1;
                                if (count == 0 && positionOfRecentMsg != -1) {
                                    recentMsgObj = messageAdapter.getAllMessages().get(positionOfRecentMsg);
                                }
                            }
                            stopSwipeRefreshing();
                            loadTask = null;
                        }

                    }
                });
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks, which execute one at
        // a time by default on newer platform versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMessageTarget());
        } else {
            loadTask.execute(getMessageTarget());
        }
    }

    /**
     * Resends with the same routing as sendMessage: "/" commands over REST, Jarvis directly, and
     * everything else through the queue.
     */
    @Override
    public void resend(com.synomex.model.Message message) {

        if (message.getMessageText() != null && message.getMessageText().getMsgData().startsWith("/")) {
            chatManager.sendMessageViaREST(message);
        } else if (contact.isJarvisUser()) {
            chatManager.sendMessage(message);
            chatManager.sendOrReadJarvisMessage(message, 3);
        } else {
            chatManager.addMessageQueue(message);
        }


    }

    /**
     * Returns the later of the last fetched time and the contact's stored value. Example: fetched
     * 1,000 and stored 1,500 gives 1,500.
     */
    @Override
    public long getLastSeen() {
        long lastSeen = lastSeenMessageTime;
        if (!TextUtils.isEmpty(contact.getLastseen())) {
            long eTagLastSeen = Utility.convertUTCDateToLocalDate(contact.getLastseen());
            if (eTagLastSeen >= lastSeen) {
                lastSeen = eTagLastSeen;
            }
        }
        return lastSeen;
    }

    public void hideIntegrationView() {
        isIntegrationViewOpen = false;
        if (frameLayout != null) {
            frameLayout.setVisibility(View.GONE);
        }
    }

    public boolean isIntegrationViewOpen() {
        return isIntegrationViewOpen;
    }

    /**
     * Stored message count for this chat.
     */
    public int getTotalMessageCountForUser() {
        int totalMsgCount = com.synomex.model.Message.getTotalMessageCountForUser(getAppContext(), getMessageTarget(), isGroup());
        return totalMsgCount;
    }

    /**
     * Same count with the extra true argument; getMessagesFromServer uses it as the offset when
     * nothing is shown.
     */
    public int getTotalDeletedMessageCountForUser() {
        int totalMsgCount = com.synomex.model.Message.getTotalMessageCountForUser(getAppContext(), getMessageTarget(), isGroup(), true);
        return totalMsgCount;
    }

    /**
     * Single-choice dialog over the mute periods, preselecting 0. OK applies the last tapped index
     * and refreshes the menu; Cancel changes nothing.
     */
    private void showMuteNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setCancelable(true);
        builder.setTitle(isPublicGroup() ? getString(R.string.mute_broadcast_for) : getString(R.string.mute_group_for));
        muteFor = 0;
        builder.setSingleChoiceItems(R.array.mute_notifications_list, muteFor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                muteFor = i;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                muteNotificationForGroup();
                getActivity().invalidateOptionsMenu();
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Stores the choice on both group and contact, so setMuteMenu, which reads the contact,
     * updates at once. Example: choosing 1 stores the current time as the start; choosing 3 stores
     * 0. The group row is loaded synchronously if it is not loaded yet.
     */
    private void muteNotificationForGroup() {
        if (muteFor != -1) {
            long muteForDurationInMs = 0;
            // Option 3 mutes without a start time
            if (muteFor != 3) {
                muteForDurationInMs = System.currentTimeMillis();
            }

            if (group == null) {
                group = Group.getGroupInfo(groupId);
            }
            group.muteForTimeType = muteFor;
            group.startMuteTime = muteForDurationInMs;
            contact.muteForTimeType = muteFor;
            contact.startMuteTime = muteForDurationInMs;
            group.update(getAppContext());
        }
    }

    /**
     * Cancels the mute in the group row, resets the contact's copy to -1 and 0, and refreshes the
     * menu.
     */
    private void unmuteNotificationForGroup() {
        if (group == null) {
            group = Group.getGroupInfo(groupId);
        }
        group.cancelMute(getAppContext());
        contact.muteForTimeType = -1;
        contact.startMuteTime = 0;
        getActivity().invalidateOptionsMenu();
    }

    private boolean isPublicGroup() {
        return group != null && group.isPublic;
    }
	
	/**
	 * Fills the attach panel after its open animation. Cloud buttons whose integration id is
	 * missing are hidden, rows fade in 30 ms apart, and a touch on the panel background closes it.
	 */
	private void inflateChatAttachView() {
        if (chatAttachView != null) {
            childLayout.setVisibility(View.VISIBLE);

            FloatingActionButton attachButton = (FloatingActionButton) chatAttachView.findViewById(R.id.attachButton);
            FloatingActionButton googleDriveButton = (FloatingActionButton) chatAttachView.findViewById(R.id.googleDriveButton);
            FloatingActionButton oneDriveButton = (FloatingActionButton) chatAttachView.findViewById(R.id.oneDriveButton);
            FloatingActionButton dropBoxButton = (FloatingActionButton) chatAttachView.findViewById(R.id.dropBoxButton);

            LinearLayout attachLayout = (LinearLayout) chatAttachView.findViewById(R.id.attachLayout);
            LinearLayout googleDriveLayout = (LinearLayout) chatAttachView.findViewById(R.id.googleDriveLayout);
            LinearLayout oneDriveLayout = (LinearLayout) chatAttachView.findViewById(R.id.oneDriveLayout);
            LinearLayout dropBoxLayout = (LinearLayout) chatAttachView.findViewById(R.id.dropboxLayout);

            if (!integrationsList.contains("55a68a08a83f80f6b6d5c925")) {
                dropBoxButton.setVisibility(View.GONE);
                dropBoxLayout.setVisibility(View.GONE);
            }

            if (!integrationsList.contains("5593e50dbf730202e5aaf4eb")) {
                googleDriveButton.setVisibility(View.GONE);
                googleDriveLayout.setVisibility(View.GONE);
            }

            if (!integrationsList.contains("5593e83cbf730202e5aaf4fb")) {
                oneDriveButton.setVisibility(View.GONE);
                oneDriveLayout.setVisibility(View.GONE);
            }


            Animation slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(50);
            attachLayout.startAnimation(slideUpAnim);

            slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(80);
            googleDriveLayout.startAnimation(slideUpAnim);

            slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(110);
            oneDriveLayout.startAnimation(slideUpAnim);

            slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(140);
            dropBoxLayout.startAnimation(slideUpAnim);

            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), Attach button");
                    // The plain attach path stores files in bucket 0.
                    selFileBucketType = 0;
                    hideChatAttachView();
                    showAttachmentPopupMenuDialog();
                }
            });
            googleDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), Google Drive button");
                    checkConfigOrUploadFileToServer("5593e50dbf730202e5aaf4eb", 1);
                }
            });
            oneDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), One Drive button");
                    checkConfigOrUploadFileToServer("5593e83cbf730202e5aaf4fb", 2);
                }
            });
            dropBoxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), Drop box button");
                    checkConfigOrUploadFileToServer("55a68a08a83f80f6b6d5c925", 3);
                }
            });

            chatAttachView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideChatAttachView();

                    LogUtility.saveEventClickInfo("ChatMessageFragment, onTouch(), chat attach view");
                    return true;
                }
            });
        }
    }

    /**
     * Without a stored Integration for the id, the setup web page for that service opens. With
     * one, the bucket is remembered and the picker dialog opens. Buckets 1, 2 and 3 match the
     * three cloud buttons.
     */
    private void checkConfigOrUploadFileToServer(String integrationId, int fileBucketType) {
        String title = "", url = "";
        Integration integrationObj = Integration.getIntegrationObj(getAppContext(), integrationId);
        if (integrationObj == null) {
            switch (fileBucketType) {
                case 1:
                    title = "Google Drive";
                    url = Integration.constructIntegrationURL(getAppContext(), "googledrive");
                    break;
                case 2:
                    title = "One Drive";
                    url = Integration.constructIntegrationURL(getAppContext(), "onedrive");
                    break;
                case 3:
                    title = "Dropbox";
                    url = Integration.constructIntegrationURL(getAppContext(), "dropbox");
                    break;
                default:
                    break;
            }
            WebActivity.loadWebPageForURL(url, title, getActivity());
            hideChatAttachView();
        } else {
            hideChatAttachView();
            selFileBucketType = fileBucketType;
            showAttachmentPopupMenuDialog();
        }

    }

    /**
     * Grows the attach panel out of the send button with the same pre-draw technique as the
     * integration panel. Its content stays hidden until the 300 ms move ends and
     * inflateChatAttachView runs.
     */
    private void showChatAttachView() {
        if (chatAttachView != null) {
            chatAttachView.setVisibility(View.VISIBLE);
            childLayout.setVisibility(View.GONE);

            TimeInterpolator sDecelerator = new DecelerateInterpolator();
            final int[] screenLocation = new int[2];
            buttonSend.getLocationOnScreen(screenLocation);
            chatAttachView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            chatAttachView.getViewTreeObserver().removeOnPreDrawListener(this);

                            // Start from the send button's position and size
                            final int[] loc = new int[2];
                            chatAttachView.getLocationInWindow(loc);
                            float transX = screenLocation[0] - loc[0];
                            float transY = screenLocation[1] - loc[1];
                            float scaleX = (float) buttonSend.getWidth() / chatAttachView.getWidth();
                            float scaleY = (float) buttonSend.getHeight() / chatAttachView.getHeight();

                            chatAttachView.setPivotX(0);
                            chatAttachView.setPivotY(0);
                            chatAttachView.setScaleX(scaleX);
                            chatAttachView.setScaleY(scaleY);
                            chatAttachView.setTranslationX(transX);
                            chatAttachView.setTranslationY(transY);

                            // Animate scale and translation to move it into position
                            PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                            PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                            ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(chatAttachView, pvhSX, pvhSY);
                            bounceAnim.setInterpolator(sDecelerator);
                            bounceAnim.setDuration(300);

                            PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
                            PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
                            ObjectAnimator buttonAnim = ObjectAnimator.ofPropertyValuesHolder(chatAttachView, pvhTX, pvhTY);
                            buttonAnim.setDuration(300);

                            bounceAnim.start();
                            buttonAnim.start();

                            buttonAnim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    inflateChatAttachView();
                                }
                            });

                            return true;
                        }
                    }
            );
        }
    }

    public void hideChatAttachView() {
        if (chatAttachView != null) {
            chatAttachView.setVisibility(View.GONE);
        }
    }

    /**
     * True while the attach panel is visible.
     */
    public boolean isChatAttachViewOpen() {
        if (chatAttachView != null && chatAttachView.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the bitmap as the window background; an OutOfMemoryError while wrapping it is caught
     * and printed.
     */
    private void setChatBackground(Bitmap bitmap) {
        try {
            if (getActivity() != null) {
                Drawable d = new BitmapDrawable(getActivity().getResources(), bitmap);
                if (d != null) {
                    getActivity().getWindow().setBackgroundDrawable(d);
                }
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setChatBackground() {
        ChatBGDAO chatBGDAO = new ChatBGDAO(getAppContext());
        // The stored background belongs to the logged-in user, not to this chat.
        ChatBG chatBG = chatBGDAO.getChatBGInfo(AuthenticatedUser.currentUser().getUserId());
        // Image bytes that BitmapFactory cannot decode fall back to the default background. Without
        // stored bytes the picture picked in ChatBackgroundSelectionActivity shows, if there is one.
        if (chatBG != null && chatBG.getChatBGImageData() != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(chatBG.getChatBGImageData());
            Bitmap bitmap = BitmapFactory.decodeStream(bais);
            if (bitmap != null) {
                setChatBackground(bitmap);
            } else {
                setDefaultChatBackground();
            }
        } else if (!TextUtils.isEmpty(AuthenticatedUser.currentUser().getChatBgFilePath())) {
            setChatBackground(BitmapFactory.decodeFile(AuthenticatedUser.currentUser().getChatBgFilePath()));
        } else {
            setDefaultChatBackground();
        }
    }

    /**
     * Falls back to the bundled chat background.
     */
    private void setDefaultChatBackground() {
        if (getActivity() != null) {
            getActivity().getWindow().setBackgroundDrawableResource(R.drawable.chat_background);
        }
    }

    /**
     * Opens the mentions panel only when the last character is '@' with no letter or digit right
     * before it. A scan from the start closes the panel on a comma or semicolon, or on a second
     * '@' when the new one follows neither a space nor another '@'. While the panel is open, later
     * text filters names. Example: "hi @" opens it; "a,@" closes it.
     */
    private boolean canShowMentions(CharSequence text, int start, int before, int count) {
        boolean canShowMentionAt = false;
        boolean canShowMentionStop = false;
        if (!isGroup()) {
            canShowMentionAt = false;
            return canShowMentionAt;
        }
        if (text != null && text.toString().length() > 0) {
            int pos = text.toString().length() - 1;
            // for get recently input character
            if (pos != -1 && text.charAt(pos) == '@') {
                canShowMentionAt = true;
            }
            if (canShowMentionAt && pos != -1) {

                if (pos > 1 && Character.isLetterOrDigit(text.charAt(pos - 1)))
                    return false;
                boolean isSpaceBeforeAt = false;
                if (pos > 1 && text.charAt(pos - 1) == ' ') {
                    isSpaceBeforeAt = true;
                }
                boolean isAtBeforeAt = false;
                if (pos > 0 && text.charAt(pos - 1) == '@') {
                    isAtBeforeAt = true;
                }
                boolean isNewLine = false;
                if (pos > 1 && text.charAt(pos - 1) == '\n') {
                    isNewLine = true;
                }
                int counter = 0;
                for (int i = 0; i <= pos; i++) {

                    char character = text.charAt(i);

                    if (character == '@' && isSpaceBeforeAt || character == '@' && isNewLine) {
                        break;
                    }
                    if (character == '@') {
                        counter++;
                    }
                    if (counter > 1 && !isSpaceBeforeAt && !isAtBeforeAt || character == ',' || character == ';') {
                        canShowMentionStop = true;
                        break;
                    }

                }
            }
            if (canShowMentionAt && canShowMentionStop) {
                isMentionsOpen = false;
                showOrHideMentionsPanelView(isMentionsOpen);
            } else {
                if (!isMentionsOpen) {
                    isMentionsOpen = canShowMentionAt;
                    showOrHideMentionsPanelView(isMentionsOpen);
                } else {
                    searchUserName(text);
                }
            }
        } else {
            isMentionsOpen = canShowMentionAt;
            showOrHideMentionsPanelView(canShowMentionAt);
        }
        return canShowMentionAt;
    }

    private void searchUserName(CharSequence text) {
        if (text != null && text.toString().trim().length() > 0) {
            int pos = text.toString().lastIndexOf("@");
            String nameSearch = text.toString().substring(pos + 1, text.toString().length());
            mentionsPanelView.filterByName(nameSearch);
        }
    }

    private void setupMentionsPanelView(View view) {
        mentionsPanelView = (MentionsPanelView) view.findViewById(R.id.mentionsPanelView);
        mentionsPanelView.onBindData(this.groupId);
        mentionsPanelView.setOnTapListner(new MentionsPanelView.OnTapListener() {
            @Override
            public void onTap(UserInfo userInfo) {
                final StringBuilder sb = new StringBuilder();
                if (userInfo != null) {
                    String oldText = messageEditText.getText().toString();
                    sb.append(oldText);
                    int pos = messageEditText.getSelectionEnd() - 1;
                    int posAt = sb.lastIndexOf("@");
                    if (messageEditText.getText().toString().charAt(pos) == '@') {
                        sb.append(userInfo.name).append(": ");
                    } else if (posAt != -1) {
                        sb.delete(posAt + 1, oldText.length());
                        sb.append(userInfo.name).append(": ");
                    }
                    // The name is recorded so sendMessage can attach the mention when the text is
                    // sent.
                    mentionsMap.put(userInfo.name, userInfo.userId);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isMentionsOpen = false;
                            messageEditText.setText(sb.toString());
                            messageEditText.setSelection(sb.length());
                            mentionsPanelView.resetFilter(groupId);
                            showOrHideMentionsPanelView(false);
                        }
                    });
                }
            }
        });
        mentionsPanelView.setOnFilterListener(new MentionsPanelView.OnFilterListener() {
            @Override
            public void onFilterResult(ArrayList<UserInfo> datas) {
                if (datas == null || datas.isEmpty()) {
                    isMentionsOpen = false;
                    mentionsPanelView.resetFilter(groupId);
                    showOrHideMentionsPanelView(false);
                }
            }
        });
    }

    private void showOrHideMentionsPanelView(boolean isShowOrHide) {
        if (mentionsPanelView != null) {
            mentionsPanelView.show(isShowOrHide);
        }
    }

    /**
     * True while the mentions panel is visible.
     */
    public boolean isMentionPanelShowing() {
        if (mentionsPanelView != null && mentionsPanelView.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the first member with the same userId. The loop stops right after the removal, so
     * the for-each does not step through the changed list.
     */
    private void removeGroupMemberFromList(Member exitingMember) {
        int index = 0;
        for (Member m : group.groupMembers) {
            if (TextUtils.equals(m.userId, exitingMember.userId)) {
                group.groupMembers.remove(index);
                break;
            }
            index++;
        }
    }

    /**
     * Matches a profile broadcast against this chat: the group id for groups, the user id
     * otherwise.
     */
    private boolean isUpdateActionBarTitle(String otherId) {
        if (isGroup()) {
            return TextUtils.equals(contact.groupId, otherId);
        } else {
            return TextUtils.equals(contact.userId, otherId);
        }
    }

    /**
     * Stops the refresh spinner and clears its animation; before the view exists it does nothing.
     */
    private void stopSwipeRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

    /**
     * Pull-to-refresh pages 100 older messages from the database; the server is asked when the
     * database has nothing more.
     */
    @Override
    public void onRefresh() {
        loadMoreMessagesData();
    }

    /**
     * A task counts as running from creation until a callback clears loadTask, unless it was
     * cancelled.
     */
    private boolean isRunningTask() {
        if (loadTask != null && !loadTask.isCancelled()) {
            return true;
        } else {
            return false;
        }
    }

    private void cancelLoadMoreTask() {
        loadTask = null;
    }

    /**
     * Opens UploadFileActivity for a result; the request code selects the second-stage branch in
     * onActivityResult.
     */
    public void launchUploadFileActivity(int requestCode, Bundle arguments) {
        try {
            Intent intent = new Intent(getActivity(), UploadFileActivity.class);
            intent.putExtras(arguments);
            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only group chats reset their unread count on the server.
     */
    private void resetGroupUnreadCount() {
        if (isGroup()) {
            chatManager.resetGroupUnreadCountRESTClient(getMessageTarget());
        }
    }

    /**
     * A zero-length filter rejects every new character while recording, and an empty filter array
     * lifts the limit. Text already typed stays in the field.
     */
    private void setEditTextFocus(boolean isFocusable) {
        if (isFocusable) {
            messageEditText.setFilters(new InputFilter[] {});
        } else {
            messageEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(0) });
        }
    }
    
    // Pointer index is taken from the action's pointer bits
    private float getX(MotionEvent v) {
        int index = (0xff00 & v.getAction()) >> 8;
        return v.getX(index);
    }

    /**
     * Same pointer index as getX, taken from the action's pointer bits.
     */
    private float getY(MotionEvent v) {
        int index = (0xff00 & v.getAction()) >> 8;
        return v.getY(index);
    }
    
    /**
     * Cancels once the finger has moved left more than a third of the screen width, in pixels.
     * Example: on a 1080 px wide screen the threshold is 360, so a 400 px drag cancels.
     */
    private boolean isSlideToCancel(float x, float startedDraggingX) {
        return dp(startedDraggingX - x) > dp(getResources().getDisplayMetrics().widthPixels / 3);
    }
    
    /**
     * The pager is locked while recording, so the horizontal slide-to-cancel does not switch
     * pages.
     */
    private void enableOrDisabledViewpagerSwipe(boolean enable) {
        if (getActivity() == null) {
        	return;
        }
        if (getActivity() instanceof UserCommunicationActivity) {
            NonSwipableViewPager viewPager = ((UserCommunicationActivity) getActivity()).getViewPager();
            if (viewPager != null) {
                viewPager.setEnabledSwipe(enable);
            }
        }
    }

    /**
     * Rounds up with a factor of 1, so the value stays in pixels. Example: 120.4 becomes 121.
     */
    public static int dp(float value) {
        return (int)Math.ceil(1 * value);
    }
    
    /**
     * Wires the recording controls and the send-now button, which updateSendButton toggles against
     * the microphone.
     */
    private void initMicrophoneUI(View rootView) {
        slidingCancelLayout = (LinearLayout) rootView.findViewById(R.id.sliding_cancel_layout);
        mChronometer = (Chronometer) rootView.findViewById(R.id.chronometer);
        buttonMicroPhone = (ImageView) rootView.findViewById(R.id.buttonMicroPhone);
        buttonMessageSendNow = (ImageButton) rootView.findViewById(R.id.buttonSendMessageNow);
        buttonMicroPhone.setOnTouchListener(onTouchMicroPhoneButtonListener);
        slideTextLayout = (LinearLayout) rootView.findViewById(R.id.slideTextLayout);
        microphoneBlinkIv = (ImageButton) rootView.findViewById(R.id.microphone_animated);
        errHoldToRelease = (TextView) rootView.findViewById(R.id.errHoldToRelease);

        buttonMessageSendNow.setOnClickListener(this);
    }
    /**
     * Creates a file message for the recording and shows it at once; unlike the picker paths, it
     * waits for no copy callback.
     */
    public void sendRecordedAudioFile(File filePath){
        if (filePath != null) {
            MessageFileUtility messageFileUtility = new MessageFileUtility(getAppContext(),
                    Uri.fromFile(filePath));
            com.synomex.model.Message message = com.synomex.model.Message.createMessageForFile(getActivity(),
                    messageFileUtility, filePath.getName(),
                    isGroup() ? groupId : userId, isGroup(),
                    selFileBucketType, null, null);
            messageFileUtility.setMessage(message);
            messageFileUtility.processMediaFile(); // process the media file
            addMessageToList(message);// add message to screen
        }
    }
    /*
    ************ Record Audio Specific stuff *********
     */
    private File getRecordingFileName(){

        // Names the file AUD- plus a timestamp with an .m4a extension, placed in CameraManager's
        // recording directory.
        return CameraManager.getRecordingAudioFile("AUD-" + SynomexHelper.covertMilliSecForFileName(System.currentTimeMillis()) + ".m4a");
    }
    /**
     * Shows the cancel hint, locks paging, picks a new file and starts both the recorder and the
     * chronometer. The release uses the chronometer's text to decide whether anything was
     * recorded.
     */
    private void startRecording(){
        slideToLeft(slidingCancelLayout);
        zoomInOrOut(buttonMicroPhone, true);
        enableOrDisabledViewpagerSwipe(false);
        recordingFilePath=getRecordingFileName();
        AudioRecordingManager.getInstance().startRecording(recordingFilePath.getName());
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }
    /**
     * Clears any running animation first, so a new zoom replaces the one in progress.
     */
    private void zoomInOrOut(View v, boolean isZoomIn) {
        v.clearAnimation();
        Animation zoomAnim = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(),
                isZoomIn ? R.anim.anim_zoom_in : R.anim.anim_zoom_out);
        v.startAnimation(zoomAnim);
    }

    /**
     * Shows the slide-to-cancel layout and starts the blinking microphone.
     */
    public void slideToLeft(View view) {
        slidingCancelLayout.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), R.anim.anim_blinking);
        microphoneBlinkIv.startAnimation(animation);
    }

    /**
     * Stops the chronometer, hides the cancel layout and zooms the microphone back out.
     */
    public void slideToRight(View view) {
        mChronometer.stop();
        slidingCancelLayout.setVisibility(View.GONE);
        microphoneBlinkIv.clearAnimation();

        zoomInOrOut(buttonMicroPhone, false);
    }

    /**
     * Slides the view down into place from one view-height above over 500 ms, and shows the
     * floating date header.
     */
    public void slideToBottom(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(false);
        view.startAnimation(animate);
        floatingHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Forward hides the view and slides it out sideways over 200 ms; backward shows it and slides
     * it back in.
     */
    public void slideToLeftRightAnimation(View view,boolean isForward) {
        view.clearAnimation();
        TranslateAnimation animate = new TranslateAnimation(isForward ? 0 : view.getHeight(),isForward ? view.getHeight(): 0, 0, 0);
        animate.setDuration(200);
        animate.setFillAfter(false);
        view.setVisibility(isForward?View.GONE:View.VISIBLE);
        view.startAnimation(animate);
    }

    /**
     * Slides the view up by its height over 500 ms and hides the floating date header.
     */
    public void slideToTop(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(false);
        view.startAnimation(animate);
        floatingHeader.setVisibility(View.GONE);
    }
    private void hideHoldToRecordError() {
        if (errHoldToRelease != null)
            errHoldToRelease.setVisibility(View.GONE);
    }
    /**
     * Cancels and restarts the timer, so the hint stays three seconds after the latest short tap.
     */
    private void showHoldToRecordError() {
        if (countDownTimer != null && errHoldToRelease != null) {
            countDownTimer.cancel();
            errHoldToRelease.setVisibility(View.VISIBLE);
            countDownTimer.start();
        }
    }
    /*
     *********** Block for Async *************
     */
    private void loadGroupDataAsync() {
        // Loads the group row in the background; a null groupId skips the load.
        try {
            if (null != groupId) {
                loadGroupDataAsyncTask = new loadGroupDataAsyncTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    loadGroupDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    loadGroupDataAsyncTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the reference. The task's onPostExecute still checks visibility before touching the
     * fragment.
     */
    private void cancelLoadGroupAsync() {
        try {
            loadGroupDataAsyncTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new task on each resume marks this chat's messages read.
     */
    private void MarkAllReadMessagesDataAsync() {
        try {
            markAllReadMessagesAsyncTask = new MarkAllReadMessagesAsyncTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                markAllReadMessagesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                markAllReadMessagesAsyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelMarkAllReadMessagesAsync() {
        try {
            markAllReadMessagesAsyncTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts LoadMessageToList on the thread pool with the given page size and the sort date to
     * page below.
     */
    private void loadMoreFromDB(int messageLimit, int token, long topSortDate) {
        try {
            loadMessageToList = new LoadMessageToList(token, topSortDate, messageLimit);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadMessageToList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadMessageToList.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Drops the reference in onPause; onPostExecute checks isVisible before binding.
     */
    private void cancelLoadMoreFromDB() {
        try {
            loadMessageToList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // tokenMode 0 loads the default messages, 1 loads older messages
    private class LoadMessageToList extends AsyncTask<Void, Void, List<com.synomex.model.Message>> {
        /**
         * The defaults give a page of 15 rows with no sort-date bound; the three-argument
         * constructor sets all three fields.
         */
        private int tokenMode = 0;
        private long lastSortDate = 0;
        private int messageLimit=15;

        public LoadMessageToList(int token, long lastSortDate) {
            this.tokenMode = token;
            this.lastSortDate = lastSortDate;
        }

        public LoadMessageToList(int token, long lastSortDate, int messageLimit) {
            this.tokenMode = token;
            this.lastSortDate = lastSortDate;
            this.messageLimit = messageLimit;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs the same selection as loadMoreMessagesFromDB off the main thread, with a fixed
         * LIMIT. Token 1 with a positive lastSortDate adds a strictly-older bound. Example: limit
         * 100 and lastSortDate 5000 return the 100 newest rows with sortDate below 5000.
         */
        @Override
        protected List<com.synomex.model.Message> doInBackground(Void... params) {
            String SORT_ORDER = "sortDate DESC LIMIT " + messageLimit;
            String loggedInUserId = AuthenticatedUser.currentUser().getUserId();
            String selection;
            String[] selectionArgs;
            String loggedInUserOrgId = AuthenticatedUser.currentUser().getOrgID();
            String orgCondition = " AND ChatMessage.orgID =? AND  (isMessageDelete is null OR isMessageDelete = ? )";
            if (isGroup()) {
                selection = "target =?" + orgCondition;
                selectionArgs = new String[] {getMessageTarget(),
                        Utility.getValidString(loggedInUserOrgId).toString(),
                        Boolean.toString(false)};
            } else {
                selection = "((sender =? AND target =?) OR (sender =? AND target =?))";
                selection = selection + orgCondition;
                selectionArgs = new String[] {
                        loggedInUserId, getMessageTarget(), getMessageTarget(),
                        loggedInUserId, Utility.getValidString(loggedInUserOrgId).toString(),
                        Boolean.toString(false)};
            }

            // A pending search date applies here too and is consumed the same way.
            if (searchMsgSortDate > 0){
                SORT_ORDER = "sortDate DESC ";
                selection += " AND sortDate >= " + searchMsgSortDate;
                searchMsgSortDate = 0;
                hasMessageFound = true;
            }

            if (tokenMode == 1 && lastSortDate > 0) {
                selection += " AND sortDate < "
                        + lastSortDate;
            }

            final String where = selection;
            final String[] whereArg = selectionArgs;

            Cursor cursor = getAppContext()
                    .getContentResolver()
                    .query(Tables.ChatMessageTableModel.CONTENT_URI_JOIN, null,
                            where, whereArg,
                            SORT_ORDER);

            // Messages already shown are dropped and the cursor is closed.
            List<com.synomex.model.Message> messages = getMessageListFromCursorV2(cursor, true);
            return messages;
        }

        /**
         * Binds only while visible and not cancelled. Token 0 mirrors the first-page branch of
         * onQueryComplete, and token 1 adds the page to the top or, when the page is empty, asks
         * the server.
         */
        @Override
        protected void onPostExecute(final List<com.synomex.model.Message> message) {
            super.onPostExecute(message);
            if (isVisible() && !isCancelled()) {
                switch (tokenMode) {
                    case 0:
                        loadDefaultMessagesToListV2(message);
                        chatManager.updateUnreadCountV2(
                                getAppContext(), getMessageTarget(),
                                isGroup() ? 2
                                        : 1);
                        shouldCallUnreadApi = false;
                        // process if contact is Jarvis
                        if (contact.isJarvisUser()) {
                            chatManager.sendOrReadJarvisMessage(null, 2);
                        }

                        loadTotalMessageCount();
                        break;

                    case 1:
                        if (message != null && !message.isEmpty())
                            bindLoadMoreMessagesToListViewV2(message);
                        else {
                            if(tokenMode==1)
                            getMessagesFromServer();
                            return;
                        }
                        break;
                }
                loadMessageToList = null;
            }
        }
    }

}
