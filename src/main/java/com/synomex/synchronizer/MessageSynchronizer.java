/*
 * Singleton that sends queued outgoing chat messages one at a time and then fetches newer messages
 * from the server. sync or forceSync notifies listeners, reads the pending queue and walks it with
 * getTopMessage. getTopMessage sends one message, waits for its callback, removes it and recurses.
 * When the queue runs out, ChatManager's queue is cleared and getChatMessagesFromServer posts a
 * GetChatMessagesV5 event to ChatManager.syncQueue; its onFinish notifies listeners that the sync
 * ended. processMessageResponse holds paging rules based on the stored last sync date and
 * lastPrevMessageId.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSynchronizer extends SynchronizerBase {

    /**
     * Created lazily in the synchronized getInstance, so only one instance exists per process.
     */
    static MessageSynchronizer messageSynchronizer;
    /**
     * ID of the latest message from the previous full page. processMessageResponse compares it
     * with the current page to stop paging.
     */
    static String lastPrevMessageId = "";

    public static synchronized MessageSynchronizer getInstance() {
        if (messageSynchronizer == null) {
            messageSynchronizer = new MessageSynchronizer();
        }
        return messageSynchronizer;

    }
    /**
     * isNeedToSync always returns true, so sync always goes on to forceSync.
     */
    @Override
    public void sync(SynchronizerBase.ExecutionMode mode) {
        if (isNeedToSync()) {
            forceSync(mode);
        }
    }

    @Override
    public void forceSync(SynchronizerBase.ExecutionMode mode) {
        // isSyncInProgress always returns false, so every call starts a run, even while one is
        // running. Both switch branches start a light sync.
        if (!isSyncInProgress()) {
            switch (mode) {
                case LIGHT:
                    startLightSync(mode);
                    break;
                default:
                    startLightSync(mode);
                    break;
            }
        }
    }

    private void startLightSync(SynchronizerBase.ExecutionMode mode) {
        // sendPendingMessages also sends sync-started, so listeners get it twice in each run.
        super.notifyListnersSyncStarted();
        sendPendingMessagesToServer();
    }
    private void sendPendingMessagesToServer() {
        notifyListnersSyncStateChanged();
        sendPendingMessages();
    }
    @Override
    public boolean isNeedToSync() {
        return true;
    }

    @Override
    public String lastSyncDate() {
        return null;
    }

    @Override
    public boolean isSyncInProgress() {
        return false;
    }

    @Override
    public int totalNumberOfSyncStep() {
        return 0;
    }

    @Override
    public int getCurrentStep() {
        return 0;
    }

    /**
     * Sends are strictly one at a time: the next send starts only from the previous send's
     * callback, after that message is removed through the iterator. Success and error both move
     * on, so a failed message is not retried in this pass.
     */
    private void getTopMessage(final Iterator<Message> iterator) {
        if (iterator != null) {
            try {
                if (iterator.hasNext()) {
                    // Locks the iterator only while the next element is taken; the send itself
                    // completes later, in a callback.
                    synchronized (iterator) {
                        final Message message = iterator.next();
                        final Context context = App.getInstance().getApplicationContext();
                        ChatManager.getInstance(context).sendChat(message, new ChatManager.DataListener<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject obj) {
                                try {
                                    ChatManager.getInstance(context).showTick(message, obj);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    LogUtility.printErrorMessage("MessageSynchronize.onSuccess", ex);
                                } catch (Exception ex1) {
                                    ex1.printStackTrace();
                                    LogUtility.printErrorMessage("MessageSynchronize.onSuccess", ex1);
                                } finally {
                                    iterator.remove();
                                    getTopMessage(iterator);
                                }
                            }

                            @Override
                            public void onError(final JSONObject obj) {
                                try {
                                    final JSONObject errorObj = (JSONObject) Utility.getJsonObjectValue(obj, "errorMessage");
                                    if (errorObj != null) {
                                        int code = Utility.getJsonObjectIntValue(errorObj, "code");
                                        // Code 11000 with an "op" object is treated as delivered:
                                        // showTick receives the op data instead of a success
                                        // response.
                                        if (code == 11000) {
                                            JSONObject opJsObj = (JSONObject) Utility.getJsonObjectValue(errorObj, "op");
                                            if (opJsObj != null) {
                                                ChatManager.getInstance(context).showTick(message, opJsObj);
                                            }
                                        }
                                    }
                                    // Every error is logged against the message, whether or not it
                                    // had code 11000.
                                    KinsisLog.putLogMessage(KinsisLog.getLogMessageDescByState(KinsisLog.LOG_MSG_FRM_SENT, message, obj.toString()));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    LogUtility.printErrorMessage("MessageSynchronize.onError", ex);
                                } catch (Exception ex) {
                                    LogUtility.printErrorMessage("MessageSynchronize.onError", ex);
                                } finally {
                                    iterator.remove();
                                    getTopMessage(iterator);
                                }
                            }
                        });
                    }
                } else {
                    // The pending queue is exhausted, so ChatManager's message queue is cleared
                    // before fetching.
                    ChatManager.getInstance(App.getInstance().getApplicationContext()).clearMessageQueue();
                    getChatMessagesFromServer(70);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtility.printErrorMessage("MessageSynchronize", ex);
            }
        }
    }

    private synchronized void sendPendingMessages() {
        // Send from Local Database
        notifyListnersSyncStarted();
        final Context context = App.getInstance().getApplicationContext();
        // A null or empty pending list skips sending and goes straight to the fetch.
        List<Message> list = Message.getPendingMessagesQueue(context);
        if (list != null && !list.isEmpty()) {
            final Iterator<Message> iterator = list.iterator();
            getTopMessage(iterator);

        } else {
            getChatMessagesFromServer(70);
        }
    }


    /**
     * The since-date is the stored last sync date when it is positive, otherwise the
     * authentication date, formatted as UTC with milliseconds.
     */
    private synchronized void getChatMessagesFromServer(int msgCount) {
        final Context context = App.getInstance().getApplicationContext();
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        Long lastSyncDate = user.getLastSyncMessageDate();
        if (lastSyncDate > 0) {
            lastSyncDate = user.getLastSyncMessageDate();
        } else {
            lastSyncDate = user.getAuthenticationDate();
        }
        final String sinceDateString = Utility.convertToUTCTimeZone(lastSyncDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The fetch runs on syncQueue. Its listener sends sync-finished whether the event failed
        // or not.
        ChatManager.syncQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                GetChatMessagesV5 getChatMessagesV5Event = new GetChatMessagesV5(context, sinceDateString, false);
                getChatMessagesV5Event.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(Error error, Object process, WebSocketClientEvent socketClientEvent) {
                        notifyListnersSyncFinished();
                    }

                });
                getChatMessagesV5Event.fire();

            }
        });
    }

    /**
     * Skips saving when there is no current user.
     */
    private void updateLastSyncMessageTime(long date) {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user != null) {
            user.saveLastSyncMessageDate(date);
        }
    }


    /**
     * Sorts the list in place by ascending update date and returns the last element, which is the
     * latest. For update dates 5, 9, 7, the order becomes 5, 7, 9 and the message dated 9 is
     * returned. The list must not be empty.
     */
    private Message getLastUpdatedDateMessage(ArrayList<Message> list) {
        Collections.sort(list, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return lhs.getUpdateDate() > rhs.getUpdateDate() ? 1 : (lhs.getUpdateDate() < rhs.getUpdateDate()) ? -1 : 0;
            }
        });
        return list.get(list.size() - 1);
    }

    /**
     * A full page (size equal to msgCount) means more messages may be waiting. If its latest
     * message ID matches the previous page, paging stops. Otherwise the ID is recorded and the
     * sync time saved, and another page is fetched. A short page saves the time and finishes. A
     * server date of 0 falls back to the message's server-received date on full pages and to the
     * current time on short ones.
     */
    private void processMessageResponse(int msgCount, JSONObject obj) {
        try {
            LogUtility.printInfoMessage("MessageSynchronize :: processMessageResponse: RESPONSE -" + obj.toString());
            String serverDate = (String) Utility.getJsonObjectValue(obj, "serverDate");
            long serverDateInMS =  Utility.convertUTCDateToLocalDate(serverDate);
            ArrayList<Message> list = ChatManager.getInstance(App.getInstance().getApplicationContext()).parseGetChatMessageEventResponse(obj);
            if (list != null && list.size() == msgCount) {
                Message msg = getLastUpdatedDateMessage(list);
                if (lastPrevMessageId.equals(msg.getMessageId())) { //Currently to avoid looping
                    if (serverDateInMS == 0) {
                        serverDateInMS = msg.getServerReceivedDate();
                    }
                    updateLastSyncMessageTime(serverDateInMS);
                    notifyListnersSyncFinished();
                } else {
                    lastPrevMessageId = msg.getMessageId();
                    if (serverDateInMS == 0) {
                        serverDateInMS = msg.getServerReceivedDate();
                    }
                    updateLastSyncMessageTime(serverDateInMS);
                    getChatMessagesFromServer(70);
                }
            } else {
                if (serverDateInMS == 0) {
                    serverDateInMS = SynomexHelper.getCurrentDateTimeInMS();
                }
                updateLastSyncMessageTime(serverDateInMS);
                notifyListnersSyncFinished();

            }
        } catch (Exception ex) {
            // A failure ends the sync without saving a new sync time, so the next fetch starts
            // from the old date.
            ex.printStackTrace();
            notifyListnersSyncFinished();
            LogUtility.printErrorMessage("MessageSynchronizer", ex);

        }

    }
}
