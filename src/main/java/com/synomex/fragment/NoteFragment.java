/*
 * Shows a contact's or group's notes in a pull-to-refresh list, fed from a local database and,
 * when that runs short, from the server. The bundle arguments fix the target (user id, group id or
 * phone number). refreshList and onRefresh read from the local store on ChatManager.dbQueue,
 * growing the requested row count by ten each time, then switch to the UI thread to rebuild the
 * adapter. When the local rows run out, a LoadEarlierMessageAsyncTask fetches earlier notes and
 * the local read is repeated on success. ChatManager add, update and delete events keep
 * messageArrayList and noteMessagesMap in step before refreshAdapter redraws, and the email and
 * clear menu actions are enabled only while notes are loaded.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.PostNoteRecyclerViewAdapter;
import com.synomex.backgroundtask.LoadEarlierMessageAsyncTask;
import com.synomex.constant.AppConstant;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class NoteFragment extends BaseFragment implements View.OnClickListener,
        ChatManager.IDidNotePostChangedListener,
        SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "NoteFragment";
    /**
     * Step by which limit grows on each loadData call: the first load asks for 10 rows, the second
     * for 20, the third for 30.
     */
    private static final int NOTE_MESSAGE_LIMIT = 10;
    private RecyclerView mRecyclerView;
    private CardView cardViewNoPostOrNote;
    private PostNoteRecyclerViewAdapter mAdapter;
    /**
     * Notes currently shown. loadData replaces it wholesale, the ChatManager callbacks edit it in
     * place, and refreshAdapter sorts it newest first.
     */
    private ArrayList<Message> messageArrayList = new ArrayList<>();
    /**
     * Message id index used by updateOrAddMessage to tell an edit of a known note from a new one.
     * Entries leave it only on delete events.
     */
    private HashMap<String, Message> noteMessagesMap = new HashMap<>();
    private String groupId;
    /**
     * For a group this ends up holding the group id, so the unread-count reset in
     * onDidUpdateMessage uses the group id too.
     */
    private String userId;
    private String targetPhoneNumber;
    private MenuItem emailChatMenuItem, clearPostMenuItem;
    private FloatingActionButton fabCreateNewPostOrNote;
    /**
     * Running total of rows requested from the local store. It is never reset, so each load
     * returns a longer list from the start rather than the next page on its own.
     */
    private int limit;
    LinearLayoutManager linearLayoutManager;
    private SwipeRefreshLayout swipeLayout;
    private UserInfo contact;
    /**
     * Server fetch in progress, or null. isRunningTask checks it so a second fetch is not started
     * on top of the first.
     */
    private LoadEarlierMessageAsyncTask loadTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded list and limit across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Arguments are read before any view exists, so getMessageTarget and isGroup are ready for
        // the first load. getArguments() must return a bundle here.
        loadBundleData(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_or_note_list, container, false);
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // RecyclerView setup waits until now because the layout manager and adapter are built with
        // getActivity().
        setupRecycleView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The note listener is registered here, so ChatManager events reach this fragment only
        // once its menu has been built. onDestroy removes it.
        ChatManager.getInstance(getAppContext()).setDidNoteChangedListener(this);
        // Clearing first drops any earlier items, so the overflow holds only the two note actions.
        menu.clear();
        SubMenu subMenu = menu.addSubMenu(0, R.id.menu_overflow, 0, "More Option");
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.getItem().setIcon(R.drawable.ic_more_vert_white_24dp);
        subMenu.clear();
        subMenu.add(0, R.id.menu_clear_chat, 0, R.string.menu_clear_note);
        subMenu.add(0, R.id.menu_email_chat, 0, R.string.menu_email_note);
        // The items are kept so enableOrDisableMenuItem can toggle them whenever the list changes.
        emailChatMenuItem = subMenu.findItem(R.id.menu_email_chat);
        clearPostMenuItem = subMenu.findItem(R.id.menu_clear_chat);
        enableOrDisableMenuItem();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        enableOrDisableMenuItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            case R.id.menu_email_chat:
                ((UserCommunicationActivity) getActivity()).processEmailChat(getActivity(), 9);
                break;
            case R.id.menu_clear_chat:
                ((UserCommunicationActivity) getActivity())
                        .setTargetFragment(this);
                ((UserCommunicationActivity) getActivity()).processClearNote(getActivity());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the two note actions as handled. Other ids go to the superclass.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops ChatManager from calling back into a destroyed fragment.
        ChatManager.getInstance(getAppContext()).setDidNoteChangedListener(null);
    }


    /**
     * Both actions are enabled only when at least one note is loaded. Until onCreateOptionsMenu
     * has run the items are null and are skipped.
     */
    private void enableOrDisableMenuItem() {
        try {
            boolean isEnabled = messageArrayList != null && !messageArrayList.isEmpty();
            if (emailChatMenuItem != null) {
                emailChatMenuItem.setEnabled(isEnabled);
            }
            if (clearPostMenuItem != null) {
                clearPostMenuItem.setEnabled(isEnabled);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initView(final View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.post_note_recyclerView);
        cardViewNoPostOrNote = (CardView) view.findViewById(R.id.cardViewNoPostOrNote);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // Swipe setup is done here because it needs swipeLayout, which was assigned just above.
        setupSwipeRefresh();
        fabCreateNewPostOrNote = (FloatingActionButton) view.findViewById(R.id.fabButtonNew);
        fabCreateNewPostOrNote.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.buttonNew)).setText(Utility.getUnderlineSpanString(getResources().getString(R.string.title_new_note)));
        // The underlined text button and the floating button both go to onClick, which opens the
        // same new-note window.
        view.findViewById(R.id.buttonNew).setOnClickListener(this);
    }

    private void setupSwipeRefresh() {
        // Makes sure no refresh spinner shows when the view is first built.
        stopSwipeRefreshing();
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void stopSwipeRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

    private void setListScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is fully visible and the
                // scroll did not move downward (dy <= 0). Any other scroll disables it.
                swipeLayout.setEnabled((linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 && dy <= 0));
            }
        });
    }

    private void setupRecycleView() {
        mRecyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new PostNoteRecyclerViewAdapter(getActivity(), false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new PostNoteRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The position is resolved through the adapter rather than messageArrayList,
                // because with no notes the adapter holds a placeholder row that the list does
                // not.
                Message message = mAdapter.getItem(position);
                UserCommunicationActivity.openPostOrNoteWindow(getActivity(), message);
            }
        });
        // The scroll listener reads linearLayoutManager, so it must be attached after that field
        // is assigned.
        setListScrollListener();
    }

    /**
     * With no notes, the adapter is emptied and given one note-type placeholder Message carrying
     * the contact, while the no-post card stays hidden. Otherwise the notes are indexed into
     * noteMessagesMap and handed to the adapter. Menu state is updated in both cases.
     */
    private void setRecyclerViewAdapter() {
        if (messageArrayList.isEmpty()) {
            cardViewNoPostOrNote.setVisibility(View.GONE);
            Message emptyMessage = new Message();
            emptyMessage.type = AppConstant.MessageType.TYPE_NOTE;
            emptyMessage.userInfo = contact;
            mAdapter.deleteAllItem();
            mAdapter.addItem(emptyMessage, 0);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            cardViewNoPostOrNote.setVisibility(View.GONE);
            addMessagesToMap();
            mAdapter.addListItem(messageArrayList);
        }
        enableOrDisableMenuItem();
    }

    /**
     * Keeps the first Message seen for each id, so a later entry with the same id does not
     * overwrite it. Null entries are skipped.
     */
    private void addMessagesToMap() {
        for (Message message : messageArrayList) {
            if (message != null && !noteMessagesMap.containsKey(message.getMessageId())) {
                noteMessagesMap.put(message.getMessageId(), message);
            }
        }
    }

    /**
     * If the contact extra is absent, the three id fields stay null and only the group check below
     * runs.
     */
    private void loadBundleData(Bundle bundle) {
        contact = bundle.getParcelable("extra_user_details");
        if (contact != null) {
            targetPhoneNumber = contact.getPhoneNumber();
            groupId = contact.getGroupId();
            userId = contact.getUserId();
        }
        assignGroupIdToUserId();
    }

    private void assignGroupIdToUserId() {
        // For a group, userId is overwritten, so every later use of userId, including
        // getMessageTarget, resolves to the group id.
        if (isGroup()) {
            userId = groupId;
        }
    }

    public boolean isGroup() {
        return !TextUtils.isEmpty(groupId);
    }

    private String getMessageTarget() {
        // Picks the first non-empty value among userId, targetPhoneNumber and the contact's
        // phoneNumber field. For example, an empty userId and a phone number of "x" yields "x".
        String userId = (!TextUtils.isEmpty(this.userId)) ? this.userId : this.targetPhoneNumber;
        return TextUtils.isEmpty(userId) ? contact.phoneNumber : userId;
    }


    /**
     * Every shown caller runs this on ChatManager.dbQueue. It raises limit by 10 and then replaces
     * messageArrayList with up to limit rows for the target, so the third call asks for 30.
     */
    private void loadData() {
        limit = limit + NOTE_MESSAGE_LIMIT;
        messageArrayList = UserCommunicationActivity.loadNoteOrPostFromLocalDB(getActivity(),
                getMessageTarget(), isGroup(), 9, limit);
    }


    /**
     * Loads only when nothing is loaded yet, so calls made after a successful load do nothing. The
     * read is queued with an 80 ms delay, and the adapter rebuild runs back on the UI thread.
     */
    public void refreshList() {
        if (messageArrayList == null || messageArrayList.isEmpty()) {
            ChatManager.dbQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    // The fragment may be detached by the time the queued work runs. Returning
                    // early skips both the load and the UI update.
                    if (activity == null) return;
                    loadData();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRecyclerViewAdapter();
                        }
                    });
                }
            }, 80L);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNew:
            case R.id.fabButtonNew:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), New note ");
                // Both new-note buttons open the editor for this contact in new-note mode.
                Utility.launchPostOrNoteWindow(getActivity(), contact, NewPostOrNoteMessageFragment.NEW_NOTE);
                break;

        }
    }

    @Override
    public void onDidAddNewMessage(Message message) {
        // New messages take the same path as edits. The menu is then invalidated so
        // onPrepareOptionsMenu can re-check the enabled state once the list may have stopped being
        // empty.
        onDidUpdateMessage(message);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onDidUpdateMessage(final Message message) {
        // Events that arrive while the fragment is not visible are ignored by this method.
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateOrAddMessage(message);
                    // Showing notes resets the conversation's unread count to zero. The count is
                    // keyed by userId, which is the group id for groups.
                    RecentChatMessage.updateMessageUnreadCountV2(getAppContext(), 0,
                            userId);
                }
            });
        }
    }

    @Override
    public void onDidDeleteMessage(Message message) {
        try {
            // Non-note messages are ignored. ArrayList.remove matches by equals, so the event's
            // instance need not be the one held in the list.
            if (message != null && message.isNoteType()) {
                messageArrayList.remove(message);
                noteMessagesMap.remove(message.getMessageId());
                refreshAdapter();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDidDeleteAllMessages() {
        try {
            messageArrayList.clear();
            noteMessagesMap.clear();
            refreshAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For a known id, the adapter position of the stored copy is looked up. If the adapter lacks
     * it (-1) the message is appended, otherwise it is written into messageArrayList at position -
     * 1. For an unknown id, the message gets the sender's name and thumbnail when the sender is
     * known, then goes to the front of the list and into the index.
     */
    private void updateOrAddMessage(Message message) {
        try {
            if (message != null && message.isNoteType()) {
                if (noteMessagesMap.containsKey(message.getMessageId())) {
                    Message existingMessageObj = noteMessagesMap.get(message.getMessageId());
                    if (existingMessageObj != null && existingMessageObj.isNoteType()) {
                        int position = (int) mAdapter.getPositionForMessage(existingMessageObj);
                        if (position == -1)
                            messageArrayList.add(message);
                        else if (messageArrayList.size() > 0)
                            messageArrayList.set(position - 1, message);
                    }
                } else {
                    UserInfo userInfo = UserInfo.getUserInfoByTarget(message.getSender());
                    if (userInfo != null) {
                        message.setDisplayName(userInfo.name);
                        message.setProfileThumbUrl(userInfo.profileThumbURL);
                    }
                    messageArrayList.add(0, message);
                    noteMessagesMap.put(message.getMessageId(), message);
                }
            }
            // The adapter is refreshed even when the message was ignored.
            refreshAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing while the fragment is not visible. With two or more notes the list is sorted
     * newest first and pushed to the adapter. With zero or one note it goes through
     * setRecyclerViewAdapter, which shows the placeholder when the list is empty.
     */
    public void refreshAdapter() {
        if (isVisible()) {
            if (mAdapter != null && (!messageArrayList.isEmpty()) && messageArrayList.size() != 1) {
                reOrderNoteMessage();
                mAdapter.addListItem(messageArrayList);
            } else {
                setRecyclerViewAdapter();
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    public void clearAllPostOrNoteMessages() {
        // Local rows are deleted first. Only when that reports success are the recent-message
        // entry reassigned, the list cleared, the placeholder shown and the deletion broadcast
        // sent.
        if (Message.deleteAllMessages(getMessageTarget(), isGroup(), 9)) {
            Message.assignLastMessageToRecentMessage(getMessageTarget(), isGroup());
            messageArrayList.clear();
            setRecyclerViewAdapter();
            UserCommunicationActivity.broadcastIntentPostOrNoteDeleted(getActivity(), 9);
        }
    }

    /**
     * Sorts by sortDate, newest first. Equal dates compare as 0, and Collections.sort is stable,
     * so such notes keep their current relative order.
     */
    private void reOrderNoteMessage() {
        Collections.sort(messageArrayList, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return (lhs.sortDate > rhs.sortDate) ? -1 : (lhs.sortDate < rhs.sortDate) ? 1 : 0;
            }
        });
    }

    /**
     * With nothing loaded, the server is asked directly. Otherwise one more local page is read. A
     * count different from limit (for example 14 rows when 20 were asked) means the local store is
     * used up, so earlier notes are fetched from the server. Exactly limit rows means more may
     * remain locally, so the spinner is simply stopped.
     */
    @Override
    public void onRefresh() {
        ChatManager.dbQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (messageArrayList == null || messageArrayList.isEmpty())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMessagesFromServer();
                        }
                    });
                else {
                    loadData();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRecyclerViewAdapter();
                            if (messageArrayList.size() != limit)
                                getMessagesFromServer();
                            else
                                stopSwipeRefreshing();
                        }
                    });
                }
            }
        });
    }

        @Override
        public void onPause() {
            // Cancelling on pause stops a fetch from delivering into a fragment that is leaving
            // the screen. Clearing loadTask lets a later refresh start a new one.
            cancelLoadMoreTask();
            super.onPause();
        }

        private void cancelLoadMoreTask() {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

    /**
     * A cancelled task counts as not running, so a new fetch may start.
     */
    private boolean isRunningTask() {
        return loadTask != null && !loadTask.isCancelled();
    }

        /**
         * Without a network connection, a message is shown and the spinner stops. While a fetch is
         * already running nothing happens, and the spinner keeps turning until that fetch's
         * callback stops it. Otherwise a task starts with the local message count for the target,
         * passing 2 for a group target and 1 otherwise.
         */
        private void getMessagesFromServer() {
            if (!Utility.isNetworkAvailable(getAppContext())) {
                Utility.showMessage(getAppContext(), getAppContext().getString(R.string.network_connection_unavailable));
                stopSwipeRefreshing();
            } else if (!isRunningTask()) {
                int totalMsgCount = Message.getTotalMessageCountForUser(getAppContext(), getMessageTarget(), isGroup());
                loadTask = new LoadEarlierMessageAsyncTask(getActivity(),
                        totalMsgCount, isGroup() ? 2 : 1,
                        new ChatManager.ILoadMoreMessageListener() {
                            @Override
                            public void onDidLoadError(com.synomex.model.Error error) {
                                // Errors and successes are acted on only while the fragment is
                                // visible.
                                if(isVisible()) {
                                    Utility.showMessage(getAppContext(), R.string.err_occurred_msg);
                                    stopSwipeRefreshing();
                                    loadTask = null;
                                }
                            }

                            @Override
                            public void onDidLoadSuccess(ArrayList<Message> newMessages) {
                                if (NoteFragment.this.isVisible()) {
                                    // A non-null result, even an empty one, queues a local reload,
                                    // which also raises limit by 10. A null result shows the
                                    // no-more-notes message instead.
                                    if (newMessages != null) {
                                        ChatManager.dbQueue.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadData();
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setRecyclerViewAdapter();
                                                        stopSwipeRefreshing();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        Utility.showMessage(getAppContext(), R.string.no_more_note_to_load);
                                        stopSwipeRefreshing();
                                    }
                                    loadTask = null;
                                }
                            }
                        });
                // Before Honeycomb, plain execute already ran tasks in parallel. From Honeycomb
                // on, executeOnExecutor keeps this fetch off the serial executor shared by other
                // AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMessageTarget());
                else
                    loadTask.execute(getMessageTarget());
            }
        }

}
