package com.synomex.fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SearchView;
import com.synomex.App;
import com.synomex.R;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.LoadEarlierMessageAsyncTask;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.database.Tables;
import com.synomex.delegate.EndlessRecyclerOnScrollListener;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import com.synomex.widgets.CircleProgressBar;
import com.synomex.widgets.CustomLinearLayoutManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Shows one conversation with a contact or group. Pages come from the local provider, and the
 * server is asked when local rows run out.
 */
public class ChatMessageFragment extends BaseFragment implements View.OnClickListener, SocketIOFactory.SocketIOListener, IDrawerCallBack,
        SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, IWebSocketClientEvent, IRotationChangeCallback,
        ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
        SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {
    private Cursor cursor;
    private String groupId;
    private RecyclerView chatMsgList;
    private ChatManager chatManager;
    private SwipeRefreshLayout swipeLayout;
    private UserInfo contact;
    private Group group;
    private int mTotalMessageCount;
    private MessageAdapterRv messageAdapter;
    private com.synomex.model.Message recentMsgObj, prevRecentMsgObj;
    private long searchMsgSortDate;
    private FrameLayout frameLayout;
    private CircleProgressBar circleProgressBar;
    private Hashtable<String, com.synomex.model.Message> addedMessages;

    private boolean isIntegrationViewOpen;
    private boolean isAutoScrollOn;
    int token;
    int indexOfUnreadMsg;
    private boolean shouldCallUnreadApi;
    private long lastSeenMessageTime;
    private int unreadMsgCount;
    private int limit = 0;
    private boolean isLoadedFromServer = false;


    // Define the callback for what to do when data is complete
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (circleProgressBar != null) {
            circleProgressBar.setVisibility(View.GONE);
        }
        // An empty result on a load-more (token 1) falls back to the server. An empty initial load
        // just hides the progress bar.
        if (cursor == null || !cursor.moveToFirst()) {
            if (token == 1) {
                getMessagesFromServer();
            }
            return;
        }
        // Token 0 is the initial load, which also marks the chat read. Token 1 prepends older
        // messages.
        switch (token) {

            case 0:
                loadDefaultMessagesToList(cursor);
                // Message type is 2 for a group and 1 for a one-to-one chat, the same convention
                // used for the server request.
                chatManager.updateUnreadCountV2(getAppContext(), getMessageTarget(), isGroup() ? 2 : 1);
                shouldCallUnreadApi = false;
                // Send Read Event For Jarvis
                if (contact.isJarvisUser()) {
                    chatManager.sendOrReadJarvisMessage(null, 2);
                }
                // The total-count query is deferred 10 ms on the UI thread so the list binds
                // first.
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

    private void loadTotalMessageCount() {
        this.mTotalMessageCount = getTotalMessageCountForUser();
    }

    /**
     * An empty batch, or no further local pages, triggers a fetch from the server.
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

    private void loadDefaultMessagesToList(Cursor cursor) {
        final List<com.synomex.model.Message> messages = getMessageListFromCursorV2(cursor, true);
        loadDefaultMessagesToListV2(messages);
    }

    private void loadDefaultMessagesToListV2(final List<com.synomex.model.Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        final int unreadMsgCntLocal;
        if (unreadMsgCount > 0) {
            unreadMsgCntLocal = unreadMsgCount;
            com.synomex.model.Message unreadMsg = getUnreadCountMessageObject(messages);
            if (unreadMsg != null) {
                // The unread marker goes to the front of the batch and is tracked by id in
                // addedMessages.
                messages.add(0, unreadMsg);
                addedMessages.put(unreadMsg.getMessageId(), unreadMsg);
            }
        } else {
            unreadMsgCntLocal = 0;
        }

        addOlderMessagesToList(messages);

        // The newest message is the adapter's last item; the size is -1 when the adapter is empty.
        int positionOfRecentMsg = messageAdapter.getAllMessages().size() - 1;
        if (positionOfRecentMsg != -1) {
            recentMsgObj = messageAdapter.getAllMessages().get(positionOfRecentMsg);
            prevRecentMsgObj = recentMsgObj;
        }

        // Only the first bind positions the list; later binds leave the user's scroll as is.
        if (isAutoScrollOn) {
            return;
        }

        isAutoScrollOn = true;
        // After a search load, position 0 is the oldest row fetched, which is the searched
        // message. Setting limit to the batch size makes the next page grow from there. The batch
        // size includes the unread marker if one was added.
        if (hasMessageFound) {
            chatMsgList.scrollToPosition(0);
            limit = messages.size();
            hasMessageFound = false;
        } else {
            if (unreadMsgCntLocal == 0) {
                getLinearLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);
            } else {
                // With more than 15 unread, the jump goes to the top of the list. Otherwise it
                // goes to the unread marker, offset by a third of the screen (1920 px tall gives
                // 640 px). At exactly 15 unread, the delayed step below still smooth-scrolls to 0.
                int unreadMsgCnt = unreadMsgCntLocal > 15 ? 0 : indexOfUnreadMsg;
                getLinearLayoutManager()
                        .scrollToPositionWithOffset(unreadMsgCnt, App.getInstance().getApplicationContext().getResources().getDisplayMetrics().heightPixels / 3);
                // The marker index is consumed once so later binds don't jump back to it.
                indexOfUnreadMsg = 0;

                // The 100 ms delay lets layout settle after the jump, so the child count reflects
                // what is on screen.
                chatMsgList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final boolean isLastItem;
                        if (unreadMsgCntLocal >= 15) {
                            chatMsgList.smoothScrollToPosition(0);
                        }
                        int visibleItemCount = chatMsgList.getChildCount();
                        int firstVisibleItem = EndlessRecyclerOnScrollListener.getFirstVisiblePosition(chatMsgList);
                        // True when the last visible row is at least 3 short of the end. For
                        // example, 50 items with rows 40 to 45 visible gives 46 <= 47, so true.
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

    private void updateRecentChatMessage(final com.synomex.model.Message message) {
        // The database write is queued on dbQueue, off the UI thread; a null message is skipped.
        ChatManager.dbQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    RecentChatMessage.updateRecentChatMessage(message);
                }
            }
        }, 10l);
    }


    boolean hasMessageFound;

    private void loadDefaultMessagesFromDB(int token) {
        loadMoreMessagesFromDB(token, 0L);
    }

    /**
     * Each call widens LIMIT by 15 and re-queries from the newest message, so pages are cumulative
     * (15, 30, 45). On the first load with more than 10 unread, the limit becomes the unread count
     * instead: 25 unread gives 25, then the next page gives 40.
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
        // LIMIT rides on the sort-order string because ContentResolver.query has no separate limit
        // argument.
        String SORT_ORDER = "sortDate DESC LIMIT " + limit;
        String userId = AuthenticatedUser.currentUser().getUserId();
        String orgID = AuthenticatedUser.currentUser().getOrgID();
        // Keeps only the current org's rows and rows whose delete flag is null or the string
        // "false".
        String secondClause = " AND ChatMessage.orgID =? AND  (isMessageDelete is null OR isMessageDelete = ? )";
        if (isGroup()) {
            selection = "target =?" + secondClause;
            selectionArgs = new String[]{getMessageTarget(), Utility.getValidString(orgID).toString(), Boolean.toString(false)};

        } else {
            // A one-to-one chat must match both directions, so the user id and the target appear
            // twice in the arguments.
            selection = "((sender =? AND target =?) OR (sender =? AND target =?))";

            selection = selection + secondClause;
            selectionArgs = new String[]{userId, getMessageTarget(), getMessageTarget(), userId, Utility.getValidString(orgID).toString(), Boolean.toString(false)};
        }

        // Search mode is one-shot. It drops the LIMIT and loads every message from the hit's
        // sortDate onward. It then clears searchMsgSortDate, so the next call pages normally
        // again.
        if (searchMsgSortDate > 0) {
            SORT_ORDER = "sortDate DESC ";
            selection = selection + " AND " + "sortDate >= " + searchMsgSortDate;
            searchMsgSortDate = 0;
            hasMessageFound = true;
        }
        // The query runs synchronously on the calling thread. Only token 1 is routed to
        // onQueryComplete here, on the UI thread; for other tokens the cursor is only stored in
        // the field.
        cursor = getActivity().getContentResolver().query(
                Tables.ChatMessageTableModel.CONTENT_URI_JOIN,
                null,
                selection,
                selectionArgs,
                SORT_ORDER
        );
        if (token == 1 && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onQueryComplete(token, null, cursor);
                }
            });
        }

    }

    /**
     * Handler codes: 7 is a new message and 8 is an update. Posting to uiHandler lets the chat
     * manager call from any thread.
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

    @Override
    public void onMarkAllRead() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (com.synomex.model.Message message : messageAdapter.getAllMessages()) {
                    // Only one-to-one messages sent by the current user that have synced but are
                    // unread get stamped read now.
                    if (!message.isGroup()
                            && Utility.isCurrentUser(message.sender) && message.readDate == 0 && message.syncDate > 0) {
                        message.readDate = SynomexHelper.getCurrentDateTimeInMS();
                    }
                }
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    private LoadEarlierMessageAsyncTask loadTask = null;

    private void getMessagesFromServer() {
        if (!Utility.isNetworkAvailable(getAppContext())) {
            stopSwipeRefreshing();
            return;
        }
        if (isRunningTask() || isLoadedFromServer) {
            return;
        }
        // Set before the request starts, so repeat calls while it is running or after it return
        // early.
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
                        // Callbacks do nothing once the fragment is no longer visible, including
                        // leaving loadTask set.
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
                                // recentMsgObj is taken from the server result only when the list
                                // started empty.
                                if (count == 0 && positionOfRecentMsg != -1) {
                                    recentMsgObj = messageAdapter.getAllMessages().get(positionOfRecentMsg);
                                }
                            }
                            stopSwipeRefreshing();
                            loadTask = null;
                        }

                    }
                });
        // Since Honeycomb, execute() runs tasks serially; the thread-pool executor lets this load
        // run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMessageTarget());
        } else {
            loadTask.execute(getMessageTarget());
        }
    }

    @Override
    public void resend(com.synomex.model.Message message) {

        // Text starting with "/" goes over REST. Jarvis messages are sent and then reported with
        // type 3. All others are queued.
        if (message.getMessageText() != null && message.getMessageText().getMsgData().startsWith("/")) {
            chatManager.sendMessageViaREST(message);
        } else if (contact.isJarvisUser()) {
            chatManager.sendMessage(message);
            chatManager.sendOrReadJarvisMessage(message, 3);
        } else {
            chatManager.addMessageQueue(message);
        }


    }

    @Override
    public long getLastSeen() {
        // Returns whichever is later: the local last-seen time or the contact's server value.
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

    public int getTotalMessageCountForUser() {
        int totalMsgCount = com.synomex.model.Message.getTotalMessageCountForUser(getAppContext(), getMessageTarget(), isGroup());
        return totalMsgCount;
    }

    public int getTotalDeletedMessageCountForUser() {
        int totalMsgCount = com.synomex.model.Message.getTotalMessageCountForUser(getAppContext(), getMessageTarget(), isGroup(), true);
        return totalMsgCount;
    }


    ////////////////////////////////////////////////////////////////////
    ///////////////////// Mute Notification ///////////////////////////
    ///////////////////////////////////////////////////////////////////

    private int muteFor = -1;

    private void showMuteNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setCancelable(true);
        builder.setTitle(isPublicGroup() ? getString(R.string.mute_broadcast_for) : getString(R.string.mute_group_for));
        // Each time the dialog opens, the first option is preselected; the chosen index is applied
        // only on OK.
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

    private void muteNotificationForGroup() {
        if (muteFor != -1) {
            // startMuteTime holds the moment muting began, not a duration.
            long muteForDurationInMs = 0;
            // Option 3 mutes without a start time
            if (muteFor != 3) {
                muteForDurationInMs = System.currentTimeMillis();
            }

            // The group is loaded lazily from groupId. The contact copy is kept in step so the
            // menu reads the new state.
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

    private void unmuteNotificationForGroup() {
        if (group == null) {
            group = Group.getGroupInfo(groupId);
        }
        group.cancelMute(getAppContext());
        // -1 and 0 are the not-muted values, matching cancelMute.
        contact.muteForTimeType = -1;
        contact.startMuteTime = 0;
        getActivity().invalidateOptionsMenu();
    }

    private boolean isPublicGroup() {
        // False until the group is loaded, so the dialog title falls back to the group wording.
        return group != null && group.isPublic;
    }


}
