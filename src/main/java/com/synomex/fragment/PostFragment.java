/*
 * Shows a contact's or group's posts as a newest-first list, loading them from the local database
 * in pages of ten and asking the server for more when the local store runs short. Database loads
 * run on ChatManager.dbQueue and hand off to the UI thread, which rebinds
 * PostNoteRecyclerViewAdapter from messageArrayList. ChatManager callbacks and a broadcast
 * receiver keep the list current by adding, replacing or removing entries, while postMessagesMap
 * indexes the same messages by id. The overflow menu's email and clear actions go through
 * UserCommunicationActivity and are enabled only while posts exist.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.FrameLayout;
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

public class PostFragment extends BaseFragment implements View.OnClickListener, ChatManager.IDidNotePostChangedListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "PostFragment";
    /**
     * Step added to limit on every local load, so the first load asks for 10 rows, the next for
     * 20, and so on.
     */
    private static final int POST_MESSAGE_LIMIT = 10;
    RecyclerView mRecyclerView;
    LinearLayoutManager linearLayoutManager;
    PostNoteRecyclerViewAdapter mAdapter;
    private FloatingActionButton fabCreateNewPostOrNote;
    private FrameLayout frameLayout;
    private CardView cardViewNoPostOrNote;
    private SwipeRefreshLayout swipeLayout;
    private LoadEarlierMessageAsyncTask loadTask;
    private MenuItem emailPostMenuItem;
    private MenuItem clearPostMenuItem;
    private String targetPhoneNumber;
    /**
     * Current rows in display order; loadData replaces this reference with a fresh list, so keep
     * no long-lived alias to it.
     */
    private ArrayList<Message> messageArrayList = new ArrayList<>();
    /**
     * Index by message id over the same Message objects, used by updateOrAddMessage to tell a
     * changed post from a new one.
     */
    private HashMap<String, Message> postMessagesMap = new HashMap<>();
    private UserInfo contact;
    private String userId;
    private String groupId;
    /**
     * Running row cap for the local query; it starts at 0 and only grows, and onRefresh compares
     * the loaded size against it.
     */
    private int limit;

    public PostFragment() {
        loadTask = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these fields, including limit and the loaded list, across
        // configuration changes while the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here, since loadBundleData reads from it without a
        // check.
        loadBundleData(getArguments());
        // Registered on the application context and removed in onDestroy, so the receiver lives as
        // long as this fragment instance.
        getActivity().getApplicationContext().registerReceiver(postUpdateReceiver, new IntentFilter("${applicationId}.POST_COMMENT_LIKE_ADDED"));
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
        // Runs after onCreateView, so initView has already bound mRecyclerView before the adapter
        // and layout manager are attached.
        setupRecycleView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment starts receiving post add, update and delete callbacks only once its menu
        // is built; onDestroy clears the registration.
        ChatManager.getInstance(getAppContext()).setDidPostChangedListener(this);
        menu.clear();
        SubMenu itemSubMenu = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, Menu.NONE, "More Option");
        itemSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemSubMenu.getItem().setIcon(R.drawable.ic_more_vert_white_24dp);
        itemSubMenu.clear();
        itemSubMenu.add(0, R.id.menu_clear_chat, Menu.NONE, R.string.menu_clear_post);
        itemSubMenu.add(0, R.id.menu_email_chat, Menu.NONE, R.string.menu_email_post);
        emailPostMenuItem = itemSubMenu.findItem(R.id.menu_email_chat);
        clearPostMenuItem = itemSubMenu.findItem(R.id.menu_clear_chat);
        // Menu items exist only from this point, so the enable check is repeated here rather than
        // relying on earlier calls.
        enableOrDisableMenuItem();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every invalidateOptionsMenu, which onDidAddNewMessage triggers, so the items
        // track the current list size.
        enableOrDisableMenuItem();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            case R.id.menu_email_chat:
                ((UserCommunicationActivity) getActivity()).processEmailChat(getActivity(), 8);
                break;
            case R.id.menu_clear_chat:
                ((UserCommunicationActivity) getActivity()).setTargetFragment(PostFragment.this);
                ((UserCommunicationActivity) getActivity()).processClearPost(getActivity());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void enableOrDisableMenuItem() {
        try {
            // Both items are enabled only while at least one post is loaded and disabled when the
            // list is empty or null.
            boolean isDisable = (messageArrayList != null && !messageArrayList.isEmpty());
            if (emailPostMenuItem != null) {
                emailPostMenuItem.setEnabled(isDisable);
            }
            if (clearPostMenuItem != null) {
                clearPostMenuItem.setEnabled(isDisable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initView(View view) {
        frameLayout = (FrameLayout) view.findViewById(R.id.frame_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.post_note_recyclerView);
        cardViewNoPostOrNote = (CardView) view.findViewById(R.id.cardViewNoPostOrNote);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        setupSwipeRefresh();
        fabCreateNewPostOrNote = (FloatingActionButton) view.findViewById(R.id.fabButtonNew);
        fabCreateNewPostOrNote.setOnClickListener(this);
        TextView textView = ((TextView) view.findViewById(R.id.buttonNew));
        textView.setText(Utility.getUnderlineSpanString(getResources().getString(R.string.title_new_post)));
        // The underlined text and the floating button share the same onClick branch, so both open
        // the new-post screen.
        view.findViewById(R.id.buttonNew).setOnClickListener(this);
    }

    private void setupSwipeRefresh() {
        // Makes sure no refresh spinner is left showing from an earlier state when the layout is
        // set up.
        stopSwipeRefreshing();
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void stopSwipeRefreshing() {
        // Callers may run before initView or after the views are gone, so a missing layout is
        // skipped.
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
                // Pull to refresh only works while the first row is fully visible and the list is
                // not being scrolled down, so a downward swipe mid-list scrolls instead of refreshing.
                swipeLayout.setEnabled(linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 && dy <= 0);
            }
        });
    }

    private void setupRecycleView() {
        mRecyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created only here, so methods that use mAdapter rely on onActivityCreated
        // having run.
        mAdapter = new PostNoteRecyclerViewAdapter(getActivity(), true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new PostNoteRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Reads the row from the adapter rather than messageArrayList, because the adapter
                // can hold a row that is not in the list.
                Message message = mAdapter.getItem(position);
                UserCommunicationActivity.openPostOrNoteWindow(getActivity(), message);
            }
        });
        setListScrollListener();
    }

    private void setRecyclerViewAdapter() {
        // With no posts, the adapter is cleared and given one post-type Message that carries only
        // the contact, placed at position 0; the empty card stays hidden in both branches.
        if (messageArrayList.isEmpty()) {
            cardViewNoPostOrNote.setVisibility(View.GONE);
            Message message = new Message();
            message.type = AppConstant.MessageType.TYPE_POST;
            message.userInfo = contact;
            mAdapter.deleteAllItem();
            mAdapter.addItem(message, 0);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            cardViewNoPostOrNote.setVisibility(View.GONE);
            // Indexes the freshly loaded rows by id before binding, so later callbacks can find
            // them; ids already present keep their existing entry.
            addMessagesToMap();
            mAdapter.addListItem(messageArrayList);
        }
        enableOrDisableMenuItem();
    }

    private void addMessagesToMap() {
        for (Message message : messageArrayList) {
            // The first Message seen for an id is kept, so a reload does not overwrite an entry
            // that callbacks already refer to.
            if (!postMessagesMap.containsKey(message.getMessageId())) {
                postMessagesMap.put(message.getMessageId(), message);
            }
        }
    }

    private void loadBundleData(Bundle input) {
        contact = (UserInfo) input.getParcelable("extra_user_details");
        if (contact != null) {
            targetPhoneNumber = contact.getPhoneNumber();
            groupId = contact.getGroupId();
            userId = contact.getUserId();
        }
        // Must run after the ids are read, because it overwrites userId with groupId for group
        // conversations.
        assignGroupIdToUserId();
    }

    private void assignGroupIdToUserId() {
        if (isGroup()) {
            userId = groupId;
        }
    }

    public boolean isGroup() {
        return TextUtils.isEmpty(groupId) ? false : true;
    }

    private String getMessageTarget() {
        String target = (!TextUtils.isEmpty(userId)) ? userId : targetPhoneNumber;
        // Prefers userId, which is the group id for groups, then the stored phone number, and
        // finally reads the number straight from contact.
        return TextUtils.isEmpty(target) ? contact.phoneNumber : target;
    }

    private void loadData() {
        // Raising the cap before the query means each call reloads all earlier rows plus ten more,
        // e.g. 10 then 20, not only the next ten.
        limit += POST_MESSAGE_LIMIT;
        messageArrayList = UserCommunicationActivity.loadNoteOrPostFromLocalDB(getActivity(), getMessageTarget(), isGroup(), 8, limit);
    }

    public void refreshList() {
        // Loads only when nothing is shown yet, so repeated calls do not reload or grow limit.
        if (messageArrayList == null || messageArrayList.isEmpty()) {
            ChatManager.dbQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    // The queued work may run after the fragment is detached, in which case there
                    // is no activity to post results to.
                    if (activity == null) {
                        return;
                    }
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
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + "New post");
                Utility.launchPostOrNoteWindow(getActivity(), contact, NewPostOrNoteMessageFragment.NEW_POST);
                break;

        }
    }

    @Override
    public void onDidAddNewMessage(final Message message) {
        // A new post takes the same path as an update; updateOrAddMessage decides whether to
        // insert or replace it.
        onDidUpdateMessage(message);
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilding the menu re-runs onPrepareOptionsMenu, which enables email and
                    // clear now that a post exists.
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onDidUpdateMessage(final Message message) {
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // List and adapter changes are posted to the UI thread because they touch
                    // views; the unread count is then reset to 0 for this target.
                    updateOrAddMessage(message);
                    RecentChatMessage.updateMessageUnreadCountV2(getAppContext(), 0, userId);
                }
            });
        }
    }

    @Override
    public void onDidDeleteMessage(Message message) {
        try {
            if (message != null && message.isPostType()) {
                // List.remove matches by equals, while the map is cleared by id, so both stores
                // drop the post.
                messageArrayList.remove(message);
                postMessagesMap.remove(message.getMessageId());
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
            postMessagesMap.clear();
            refreshAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            ChatManager.getInstance(getAppContext()).setDidPostChangedListener(null);
            if (postUpdateReceiver != null) {
                getActivity().getApplicationContext().unregisterReceiver(postUpdateReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    private void updateOrAddMessage(Message message) {
        if (message != null && message.isPostType()) {
            // A known id replaces its entry; an unknown id is enriched with sender details and
            // prepended.
            if (postMessagesMap.containsKey(message.getMessageId())) {
                Message existingMessageObj = postMessagesMap.get(message.getMessageId());
                if (existingMessageObj != null && existingMessageObj.isPostType()) {
                    // An adapter miss (-1) appends the message; otherwise the list slot one before
                    // the adapter position is overwritten.
                    int position = (int) mAdapter.getPositionForMessage(existingMessageObj);
                    if (position == -1) {
                        messageArrayList.add(message);
                    } else if (messageArrayList.size() > 0) {
                        messageArrayList.set(position - 1, message);
                    }
                }
            } else {
                // A sender found locally supplies the display name and thumbnail; otherwise the
                // message keeps its own values.
                UserInfo userInfo = UserInfo.getUserInfoByTarget(message.getSender());
                if (userInfo != null) {
                    message.setDisplayName(userInfo.name);
                    message.setProfileThumbUrl(userInfo.profileThumbURL);
                }
                messageArrayList.add(0, message);
                postMessagesMap.put(message.getMessageId(), message);
            }
        }
        refreshAdapter();
    }

    public void refreshAdapter() {
        if (isVisible()) {
            // Only lists of two or more rows are sorted and pushed straight to the adapter; empty
            // and single-row lists go through setRecyclerViewAdapter, which also handles the empty
            // placeholder.
            if (mAdapter != null && !messageArrayList.isEmpty() && messageArrayList.size() != 1) {
                reOrderPostMessage();
                mAdapter.addListItem(messageArrayList);
            } else {
                setRecyclerViewAdapter();
            }
            // Called after either branch so the RecyclerView redraws every row.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void clearAllPostOrNoteMessages() {
        // Local state is cleared only when the database delete reports success; on failure the
        // list stays as it is.
        if (Message.deleteAllMessages(getMessageTarget(), isGroup(), 8)) {
            // Resets the conversation's recent-message entry now that its posts are gone.
            Message.assignLastMessageToRecentMessage(getMessageTarget(), isGroup());
            messageArrayList.clear();
            setRecyclerViewAdapter();
            UserCommunicationActivity.broadcastIntentPostOrNoteDeleted(getActivity(), 8);
        }
    }

    private void reOrderPostMessage() {
        Collections.sort(messageArrayList, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                // Sorts newest first by sortDate: with values 5 and 3, compare returns -1, so 5
                // comes first; equal dates keep their order because the sort is stable.
                return lhs.sortDate > rhs.sortDate ? -1 : (lhs.sortDate < rhs.sortDate) ? 1 : 0;
            }
        });
    }

    @Override
    public void onRefresh() {
        ChatManager.dbQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // With nothing loaded locally, pulling to refresh goes straight to the server;
                // otherwise one more local page is tried first.
                if (messageArrayList == null || messageArrayList.isEmpty()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMessagesFromServer();
                        }
                    });
                } else {
                    loadData();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRecyclerViewAdapter();
                            // A result shorter than the cap means the local store ran out, e.g.
                            // limit 20 but 14 rows, so the server is asked for more; a full page
                            // of 20 just stops the spinner.
                            if (messageArrayList.size() != limit) {
                                getMessagesFromServer();
                            } else {
                                stopSwipeRefreshing();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        // An in-flight server load is dropped when the fragment pauses, and clearing loadTask lets
        // the next refresh start a new one.
        cancelLoadMoreTask();
        super.onPause();
    }

    private void cancelLoadMoreTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private boolean isRunningTask() {
        // A cancelled task counts as not running, so a new load can replace it.
        return (loadTask != null && !loadTask.isCancelled());
    }

    private void getMessagesFromServer() {
        // show message
        if (!Utility.isNetworkAvailable(getAppContext())) {
            Utility.showMessage(getAppContext(), getAppContext().getString(R.string.network_connection_unavailable));
            stopSwipeRefreshing();
        } else if (!isRunningTask()) {
            int totalMsgCount = Message.getTotalMessageCountForUser(getAppContext(), getMessageTarget(), isGroup());
            // The total stored count lets the task decide what to fetch next; 2 is passed for
            // group conversations and 1 otherwise.
            loadTask = new LoadEarlierMessageAsyncTask(getActivity(), totalMsgCount, isGroup() ? 2 : 1,
                    new ChatManager.ILoadMoreMessageListener() {
                        @Override
                        public void onDidLoadError(com.synomex.model.Error error) {
                            // Results that arrive after the fragment is hidden are ignored,
                            // including clearing loadTask.
                            if (isVisible()) {
                                Utility.showMessage(getAppContext(), R.string.err_occurred_msg);
                                stopSwipeRefreshing();
                                loadTask = null;
                            }
                        }

                        @Override
                        public void onDidLoadSuccess(ArrayList<Message> messages) {
                            if (isVisible()) {
                                // A non-null result reloads the local store with one more page, so
                                // newly saved rows appear; a null result is reported as no more
                                // posts.
                                if (messages != null) {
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
                                    Utility.showMessage(getAppContext(), R.string.no_more_posts_to_load);
                                    stopSwipeRefreshing();
                                }
                                loadTask = null;
                            }
                        }
                    });

            // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared thread, so
            // the thread pool lets this load run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMessageTarget());
            } else {
                loadTask.execute(getMessageTarget());
            }
        }
    }

    /**
     * Process broadcast event
     */
    private BroadcastReceiver postUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and reloads one page more than before, then refreshAdapter
            // rebinds only if the fragment is visible.
            loadData();
            refreshAdapter();
        }
    };
}
