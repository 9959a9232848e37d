/*
 * A process-wide singleton chat engine built on SocketManager. Outgoing messages are built by
 * newMessage, saved, held in messageQueue and sent on chatMsgQueue; the server's acknowledgement
 * goes to showTick, which stores the server date and score, drops the message from the queue and
 * updates the screens. Incoming socket events enter through handleEvent, which turns the payload
 * into JSON objects and dispatches each by event name; messages go through parseMessage and
 * storeMessage, which inserts a new row or merges the data into the stored one, then to
 * notifyNewMessage or notifyUpdatedMessage. activeChatRoomId and chatFragmentVisible decide
 * whether an incoming message is marked read at once and whether a notification is shown. Listener
 * fields are single slots that may be replaced from another thread, so each use first copies the
 * field into a local.
 */
package com.synomex.service;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.synomex.R;
import com.synomex.backgroundtask.DispatchQueue;
import com.synomex.backgroundtask.Uploader;
import com.synomex.constant.AppConstant;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.dao.PostCommentDAO;
import com.synomex.dao.ReactionDAO;
import com.synomex.database.Tables;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.emoji.EmojiIconManager;
import com.synomex.emoji.model.Emojicon;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.GroupActivity;
import com.synomex.model.Member;
import com.synomex.model.Message;
import com.synomex.model.MessageFile;
import com.synomex.model.MessageText;
import com.synomex.model.PostComment;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.SearchHistory;
import com.synomex.model.User;
import com.synomex.model.UserChatStatusStore;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Reaction;
import com.synomex.model.dto.ReactionDetails;
import com.synomex.pref.SynomexPref;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.synchronizer.GetChatMessagesV5Upgrade;
import com.synomex.synchronizer.GetUserLastSeenV2Task;
import com.synomex.synchronizer.MessageStatusUpdateRestClientEvent;
import com.synomex.synchronizer.NewPostOrNoteClientEvent;
import com.synomex.synchronizer.SendReactionClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The chat engine: builds, stores and sends messages, stores the messages and events the server
 * pushes (the short keys of the bulk format and SocketManager's builders, or the long ChatIO keys),
 * marks ticks from acknowledgements and tells the open screens.
 */
public class ChatManager extends SocketManager {

    /**
     * onError receives the same type as onSuccess; in this class errors arrive as JSON, either
     * from the socket reply or built from an Error.
     */
    public interface DataListener<T> {
        void onSuccess(T data);

        void onError(T error);
    }

    /**
     * The open chat screen; may be called from any thread.
     */
    public interface OnChatListener {
        void onNewChatMessage(Message message);

        void onUpdateChatMessage(Message message);

        void onMarkAllRead();

        void refreshAuthToken();
    }

    public interface IDidNotePostChangedListener {
        void onDidAddNewMessage(Message message);

        void onDidUpdateMessage(Message message);

        void onDidDeleteMessage(Message message);

        void onDidDeleteAllMessages();
    }

    public interface ILoadMoreMessageListener {
        void onDidLoadSuccess(ArrayList<Message> messages);

        void onDidLoadError(com.synomex.model.Error error);
    }

    public interface OnPostListener {
        void onDidCommentsAdded(Message message, PostComment postComment);

        void onDidLikesAdded(Message message);
    }

    /**
     * Named background queues shared process-wide. Here sends run on chatMsgQueue, REST sends and
     * receipts on taskQueue, and the post-upgrade fetch on syncQueue; a queue serves posted work
     * in the order it was posted, so sends leave in the order they were queued.
     */
    public static final DispatchQueue chatMsgQueue = new DispatchQueue("chatMsgQueue");
    public static final DispatchQueue dbQueue = new DispatchQueue("dbQueue");
    public static final DispatchQueue kinsisLogQueue = new DispatchQueue("kinsisLogQueue");
    public static final DispatchQueue resetPwdQueue = new DispatchQueue("resetPwdQueue");
    public static final DispatchQueue storageQueue = new DispatchQueue("storageQueue");
    public static final DispatchQueue syncHtmlQueue = new DispatchQueue("syncHtmlQueue");
    public static final DispatchQueue syncQueue = new DispatchQueue("syncQueue");
    public static final DispatchQueue taskQueue = new DispatchQueue("taskQueue");
    public static final DispatchQueue unreadCountQueue = new DispatchQueue("unreadCountQueue");


    /**
     * Guarded by the synchronized getInstance.
     */
    private static ChatManager instance;

    /**
     * Set by the post/note screen so that it opens with the keypad shown.
     */
    public boolean canOpenKeypad;

    /**
     * The application context, so the singleton holds no Activity.
     */
    private final Context context;
    /**
     * Messages handed to the socket that have been neither acknowledged nor failed; guarded by its
     * own monitor. contains() uses Message.equals.
     */
    private final List<Message> messageQueue = new ArrayList<>();
    /**
     * "" means no chat is open. It is never null, since the setter maps null to "", so the equals
     * calls in handleEventItem can use it directly.
     */
    private String activeChatRoomId = "";
    /**
     * A chat can be active but hidden; isSameChatRoom requires both.
     */
    private boolean chatFragmentVisible;
    /**
     * Each listener slot holds one listener; setting a new one replaces the old one.
     */
    private OnChatListener onChatListener;
    private OnPostListener onPostListener;
    private IDidNotePostChangedListener postChangedListener;
    private IDidNotePostChangedListener noteChangedListener;

    private ChatManager(Context context) {
        this.context = context.getApplicationContext();
        // The constructor runs only from getInstance, so initialize runs once per process.
        initialize();
    }

    /**
     * Synchronized so two first callers cannot build two instances; only the first caller's
     * context is used.
     */
    public static synchronized ChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatManager(context);
        }
        return instance;
    }

    public static void sendBroadcastPeopleGroupUpdate(Context context) {
        // Tells the people and group lists to reload.
        context.sendBroadcast(new Intent("${applicationId}.GROUP_PEOPLE_UPDATE"));
    }

    //region open screens

    public void setActiveChatRoomId(String chatRoomId) {
        activeChatRoomId = chatRoomId == null ? "" : chatRoomId;
    }

    public String getActiveChatRoomId() {
        return activeChatRoomId;
    }

    public void setChatFragmentVisible(boolean visible) {
        chatFragmentVisible = visible;
    }

    /**
     * True when the message belongs to the chat that is open and shown.
     */
    public boolean isSameChatRoom(Message message) {
        // Example: with "U2" active and shown, a 1:1 message from U2 to me matches by sender, and
        // my own message to U2 matches by target. A group message matches only by target, because
        // a group's sender is just one member.
        return chatFragmentVisible && !TextUtils.isEmpty(activeChatRoomId) && message != null
                && (activeChatRoomId.equals(message.getTarget()) || (!message.isGroup() && activeChatRoomId.equals(message.getSender())));
    }

    public void setOnChatListener(OnChatListener listener) {
        onChatListener = listener;
    }

    public void setOnPostListener(OnPostListener listener) {
        onPostListener = listener;
    }

    public void setDidPostChangedListener(IDidNotePostChangedListener listener) {
        postChangedListener = listener;
    }

    public void setDidNoteChangedListener(IDidNotePostChangedListener listener) {
        noteChangedListener = listener;
    }

    public void setSocketIOListener(SocketIOFactory.SocketIOListener listener) {
        socketIOFactory.setListener(listener);
    }

    //endregion

    //region building and sending

    public Message makeNewMessageObjForText(String text, String targetId, boolean isGroup) {
        // Type 0 is a plain text message.
        return newMessage(text, targetId, 0, isGroup);
    }

    public Message buildNewPostOrNoteMessageObj(String text, String targetId, int contentType, boolean isGroup) {
        return newMessage(text, targetId, contentType, isGroup);
    }

    /**
     * An unsaved, unsent message from the current user, or null without a user or target.
     */
    private Message newMessage(String text, String targetId, int type, boolean isGroup) {
        // Null means no signed-in user or no target, so callers must check for null before saving.
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null || TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(targetId)) {
            return null;
        }
        // The same UUID is used for the message and its MessageText, which ties the text to the
        // message.
        String messageId = Utility.getRandomUUID();
        Message message = Message.createMessageObject(user.getUserId(), targetId, type, new MessageText(messageId, text), null);
        message.setMessageId(messageId);
        message.setSenderUsername(user.getName());
        setTarget(message, targetId, isGroup);
        return message;
    }

    private static void setTarget(Message message, String targetId, boolean isGroup) {
        message.setTarget(targetId);
        message.setGroup(isGroup);
        // A 1:1 message has no group id.
        message.setGroupId(isGroup ? targetId : null);
        message.setChatType(isGroup ? Message.CHAT_TYPE_GROUP : Message.CHAT_TYPE_PERSONAL);
    }

    /**
     * The users the server passes the event to: every stored group member, or for a 1:1 chat both
     * the current user and the other person.
     */
    private JSONArray emitUsers(String targetId, boolean isGroup) {
        if (isGroup) {
            return constructEmitUser(Member.getGroupMemberIDList(context, targetId), null);
        }
        return constructEmitUser(new ArrayList<>(Arrays.asList(AuthenticatedUser.currentUser().getUserId(), targetId)), null);
    }

    /**
     * "sendNewChatMessageV2" payload: the common emit fields and token, the message in the short
     * form of constructChatMessageJSONObj, and the users the server passes it to.
     */
    public JSONObject makeSendMessageJSON(Message message) throws JSONException {
        // Common emit fields come first; message keys are copied over them, so a message key with
        // the same name replaces the common one.
        JSONObject object = constructEmitJSONObject(context);
        JSONObject messageJSON = constructChatMessageJSONObj(message);
        // JSONObject.keys() gives an Iterator, so iterable() wraps it for the for-each loop.
        for (String key : iterable(messageJSON)) {
            object.put(key, messageJSON.get(key));
        }
        object.put("emitUsers", emitUsers(message.getTarget(), message.isGroup()));
        return object;
    }

    private static Iterable<String> iterable(final JSONObject object) {
        return new Iterable<String>() {
            @Override
            public java.util.Iterator<String> iterator() {
                return object.keys();
            }
        };
    }

    public void sendChat(Message message, DataListener<JSONObject> listener) {
        try {
            fireEvent(AppConstant.ChatIO.EVENT_CHAT_MESSAGE_V2, makeSendMessageJSON(message), listener);
        } catch (JSONException e) {
            // When the payload cannot be built nothing is sent, and the listener gets an error
            // with code -1.
            listener.onError(new com.synomex.model.Error(-1, e.getMessage()).createJSONObject());
        }
    }

    /**
     * Marks the message sent when the server acknowledges it; a failed send stays pending in the
     * database (syncDate 0) and goes again with the next sync.
     */
    private DataListener<JSONObject> tickListener(final Message message) {
        // Built once per send and bound to that message.
        return new DataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    showTick(message, data);
                } catch (JSONException e) {
                    LogUtility.printErrorMessage("ChatManager.showTick", e);
                }
            }

            @Override
            public void onError(JSONObject error) {
                // Only the in-memory entry is dropped, so addMessageQueue will accept the same
                // message again later; the saved row is left as it is.
                synchronized (messageQueue) {
                    messageQueue.remove(message);
                }
            }
        };
    }

    /**
     * Sends a saved message now over the socket.
     */
    public void sendMessage(final Message message) {
        // Runs on chatMsgQueue so the socket emit happens off the caller's thread, in the order
        // messages were queued.
        chatMsgQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                sendChat(message, tickListener(message));
            }
        });
    }

    public void sendMessage(String text, String targetId, boolean isGroup) {
        Message message = makeNewMessageObjForText(text, targetId, isGroup);
        if (message != null) {
            // Saved before sending so the message keeps its row even if no acknowledgement ever
            // comes; save returns the row id.
            message.setId(message.save(context));
            addMessageQueue(message);
        }
    }

    /**
     * Forwards a found message's text; posts and notes keep their type, anything else goes as text.
     */
    public void sendMessage(String text, int contentType, UserInfo target) {
        // Example: TYPE_POST or TYPE_NOTE keep their type; any other content type, such as a file
        // message, goes as TYPE_MESSAGE carrying only the text.
        Message message = newMessage(text, target.getTargetId(), contentType == AppConstant.MessageType.TYPE_POST || contentType == AppConstant.MessageType.TYPE_NOTE ? contentType : AppConstant.MessageType.TYPE_MESSAGE, target.isGroup());
        if (message != null) {
            message.setId(message.save(context));
            addMessageQueue(message);
        }
    }

    /**
     * Queues a saved message for sending; a message already queued is not sent twice.
     */
    public void addMessageQueue(Message message) {
        // The check and the add are done under one lock, so two threads cannot queue the same
        // message; the send itself runs outside the lock.
        synchronized (messageQueue) {
            if (messageQueue.contains(message)) {
                return;
            }
            messageQueue.add(message);
        }
        sendMessage(message);
    }

    public void clearMessageQueue() {
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    /**
     * "/" commands go over REST; the message is saved first if it is not yet.
     */
    public void sendMessageViaREST(final Message message) {
        // A new message is saved first so the acknowledgement has a row to update.
        if (!message.isMessageExist()) {
            message.setId(message.save(context));
        }
        taskQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same event name and payload as the socket send, but through
                    // fireAsyncTask; the reply goes to the same tick handling.
                    fireAsyncTask(AppConstant.ChatIO.EVENT_CHAT_MESSAGE_V2, makeSendMessageJSON(message), tickListener(message));
                } catch (JSONException e) {
                    LogUtility.printErrorMessage("ChatManager.sendMessageViaREST", e);
                }
            }
        });
    }

    /**
     * Mode 1 sends the onboarding text to the bot without storing it; every mode stamps the bot time.
     */
    public void sendOrReadJarvisMessage(Message message, int mode) {
        // Only mode 1 sends anything, and the message is passed without being saved.
        if (mode == 1 && message != null) {
            sendChat(message, quietListener());
        }
        // The bot time is stamped in every mode, even when nothing was sent.
        new SynomexPref(context).setLastSyncJarvisApiDate(System.currentTimeMillis());
    }

    /**
     * Stores the acknowledged message as sent: server time, score and sync date, then tells the
     * open chat.
     */
    public void showTick(Message message, JSONObject ack) throws JSONException {
        // The acknowledgement holds the message either under "message" or as the object itself.
        JSONObject data = ack.optJSONObject("message") != null ? ack.getJSONObject("message") : ack;
        long now = System.currentTimeMillis();
        long received = date(data, "srDt", "serverReceivedDate");
        // Without a server date in the acknowledgement, the local clock is used.
        message.setServerReceivedDate(received > 0 ? received : now);
        message.setSyncDateTime(now);
        long score = longValue(data, "mScore", "messageScore");
        // A missing score reads as 0 and keeps the score already held.
        if (score > 0) {
            message.setMessageScore(score);
        }
        // The row is written before the message leaves the queue and before the screens are told.
        message.updateMessageDeliveryStatus(context);
        synchronized (messageQueue) {
            messageQueue.remove(message);
        }
        notifyUpdatedMessage(message);
    }

    /**
     * Every message is saved and shown before the server is asked, so they appear at once.
     */
    public void sendNewPostOrNoteMessage(final HashMap<String, Message> messages) {
        for (Message message : messages.values()) {
            message.setId(message.save(context));
            notifyNewMessage(message);
        }
        NewPostOrNoteClientEvent event = new NewPostOrNoteClientEvent(context, messages);
        event.setListener(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                // On error or an unexpected reply nothing is marked sent. On success the one
                // acknowledgement is applied to every message, so all get the same server date.
                if (error == null && process instanceof JSONObject) {
                    for (Message message : messages.values()) {
                        try {
                            showTick(message, (JSONObject) process);
                        } catch (JSONException e) {
                            LogUtility.printErrorMessage("ChatManager.sendNewPostOrNoteMessage", e);
                        }
                    }
                }
            }
        });
        event.fire();
    }

    /**
     * Stores an edited note and sends it to the chat's members as "messageNoteUpdate".
     */
    public void updateNoteMessage(Message message) {
        // The editor is the current user and the edit time is now; the note is stored and shown
        // before it is sent.
        message.setUpdatedBy(AuthenticatedUser.currentUser().getUserId());
        message.setUpdateDate(System.currentTimeMillis());
        message.update(context);
        notifyUpdatedMessage(message);
        try {
            // The note goes in the short message form plus "uBy", then is wrapped by
            // makeMessageActionJSON under emitData.
            JSONObject note = constructChatMessageJSONObj(message);
            note.put("uBy", message.getUpdatedBy());
            fireEvent("messageUpdateV2", makeMessageActionJSON(AppConstant.ChatIO.EVENT_MESSAGE_NOTE_UPDATE, message, note), quietListener());
        } catch (JSONException e) {
            LogUtility.printErrorMessage("ChatManager.updateNoteMessage", e);
        }
    }

    /**
     * Forwards stored messages (text or already uploaded media) to another chat as new messages.
     */
    public void forwardMedia(ArrayList<Integer> messageRowIds, String targetId, boolean isGroup) {
        // Each original gives one new message from the current user to the new target, keeping the
        // original's type.
        for (Message original : Message.getAllMessagesByRowIDList(messageRowIds)) {
            Message message = newMessage(null, targetId, original.getType(), isGroup);
            // Null means no signed-in user or an empty target, which holds for every remaining
            // message too, so the loop stops.
            if (message == null) {
                return;
            }
            MessageFile file = original.getMessageFile();
            if (file != null) {
                // The copy carries the same media id, name, size, thumbnail and upload date, so
                // the new message points at the file already uploaded.
                MessageFile copy = MessageFile.createMessageFileObject(file.getFileType(), file.getPath());
                copy.setMediaId(file.getMediaId());
                copy.setFileName(file.getFileName());
                copy.setContentSize(file.getContentSize());
                copy.setThumbnail(file.getThumbnail());
                copy.setUploadDate(file.getUploadDate());
                // The text that newMessage created is cleared, so the message is a file message
                // only.
                message.setMessageText(null);
                message.setMessageFile(copy);
            } else if (original.getMessageText() != null) {
                // newMessage created an empty text; the original's text is copied into it.
                message.getMessageText().setMsgData(original.getMessageText().getMsgData());
            }
            message.setId(message.save(context));
            addMessageQueue(message);
        }
    }

    /**
     * Tells the server the messages were passed on by e-mail (1) or phone (2); the handler gets
     * what 5 (done) or 6 (failed).
     */
    public void sendMultipleMessagesByOtherTansmission(List<Message> messages, int transmissionType, final Handler handler) {
        try {
            JSONArray messageIds = new JSONArray();
            for (Message message : messages) {
                messageIds.put(message.getMessageId());
            }
            JSONObject object = constructEmitJSONObject(context);
            object.put("messageIDs", messageIds);
            object.put("transmissionMediumType", transmissionType);
            // A new activity id is made for each call.
            object.put("transmissionActivityID", Utility.getRandomUUID());
            object.put("transmissionDate", Utility.convertToUTCTimeZone(System.currentTimeMillis(), AppConstant.UTC_DATE_FORMAT));
            fireEvent("sendMessageByOtherTransmission", object, new DataListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    // 5 means the server took it.
                    handler.sendEmptyMessage(5);
                }

                @Override
                public void onError(JSONObject error) {
                    handler.sendEmptyMessage(6);
                }
            });
        } catch (JSONException e) {
            // A payload that cannot be built reports 6 without sending anything.
            handler.sendEmptyMessage(6);
        }
    }

    public void setTypingStatus(UserInfo contact, boolean isTyping) {
        try {
            JSONObject object = constructEmitJSONObject(context);
            object.put("targetID", contact.getTargetId());
            // The server's target type: 2 for a group, 1 for personal.
            object.put("targetType", contact.isGroup() ? Message.CHAT_TYPE_GROUP : Message.CHAT_TYPE_PERSONAL);
            object.put("typingStatus", isTyping);
            object.put("emitUsers", emitUsers(contact.getTargetId(), contact.isGroup()));
            // Replies are ignored.
            fireEvent(AppConstant.ChatIO.EVENT_SET_TYPING, object, quietListener());
        } catch (JSONException e) {
            LogUtility.printErrorMessage("ChatManager.setTypingStatus", e);
        }
    }

    /**
     * A new listener that ignores both outcomes, for fire-and-forget emits.
     */
    private static DataListener<JSONObject> quietListener() {
        return new DataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
            }

            @Override
            public void onError(JSONObject error) {
            }
        };
    }

    //endregion

    //region unread counts and receipts

    /**
     * The chat is read: received messages are stamped read, the unread count cleared, the server
     * told ("uuc") and the receipts sent.
     */
    public void updateUnreadCountV2(Context ctx, String targetId, int targetType) {
        // The local database is updated first, so the screens show the chat read even if the emit
        // fails.
        Message.markReadAllReceivedMessages(ctx, targetId, targetType == Message.CHAT_TYPE_GROUP);
        RecentChatMessage.updateMessageUnreadCountV2(ctx, 0, targetId);
        try {
            JSONObject object = constructEmitJSONObject(ctx);
            object.put("targetID", targetId);
            object.put("targetType", targetType);
            object.put("emitUsers", emitUsers(targetId, targetType == Message.CHAT_TYPE_GROUP));
            // The acknowledgement is ignored.
            fireEvent(AppConstant.ChatIO.EVENT_UPDATE_UNREAD_COUNT_V2, object, new Ack() {
                @Override
                public void call(Object... args) {
                }
            });
        } catch (JSONException e) {
            LogUtility.printErrorMessage("ChatManager.updateUnreadCountV2", e);
        }
        // Sends receipts, including those for the messages just marked read.
        updateMessageReadDeliveryStatus();
    }

    public void resetGroupUnreadCountRESTClient(String groupId) {
        com.synomex.synchronizer.ResetGroupUnreadCountRESTClient client =
                new com.synomex.synchronizer.ResetGroupUnreadCountRESTClient(context, groupId);
        // The outcome is ignored.
        client.setListener(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
            }
        });
        client.fire();
    }

    /**
     * Sends the delivery and read receipts not yet reported ("messageStatusUpdateV4").
     */
    public void updateMessageReadDeliveryStatus() {
        taskQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The messages whose receipts have not been sent yet.
                ArrayList<Message> messages = Message.getAllAboutToNotifiyMessages(context);
                // Nothing to report means no request.
                if (messages.isEmpty()) {
                    return;
                }
                try {
                    // The event is built from the first message, then given the whole list.
                    MessageStatusUpdateRestClientEvent event = new MessageStatusUpdateRestClientEvent(context, messages.get(0));
                    event.setListMessages(messages);
                    event.setListener(new IWebSocketClientEvent() {
                        @Override
                        public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                        }
                    });
                    event.fire();
                } catch (Exception e) {
                    LogUtility.printErrorMessage("ChatManager.updateMessageReadDeliveryStatus", e);
                }
            }
        });
    }

    public void updateMessageStatus(JSONObject payload, DataListener<JSONObject> listener) {
        fireEvent(AppConstant.ChatIO.EVENT_MESSAGE_STATUS_UPDATE_V2, payload, listener);
    }

    public void updateUserLastSeen(String userId, GetUserLastSeenV2Task.OnLastSeenListener listener) {
        new GetUserLastSeenV2Task(context, userId, listener).executeTask();
    }

    //endregion

    //region reactions, comments

    public JSONObject makeCommonActionsJS(String messageId, String userId, int actionType, int displayOrder) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("messageID", messageId);
        object.put("userId", userId);
        object.put("actionTypeID", actionType);
        // The display order goes under "serverId".
        object.put("serverId", displayOrder);
        return object;
    }

    /**
     * "messageUpdateV2" payload: the emit fields and, under emitData, the action with its server
     * event, which the server passes on to the chat's members.
     */
    public JSONObject makeMessageActionJSON(String serverEvent, Message message, JSONObject action) throws JSONException {
        // Copied through toString so the caller's action object is left unchanged.
        JSONObject emitData = new JSONObject(action.toString());
        emitData.put("serverEvent", serverEvent);
        emitData.put("messageID", message.getMessageId());
        emitData.put("targetID", message.getTarget());
        emitData.put("targetType", message.getChatType());
        // Outer object: the common emit fields, the message id, who gets it, and the action under
        // emitData.
        JSONObject object = constructEmitJSONObject(context);
        object.put("messageID", message.getMessageId());
        object.put("emitUsers", emitUsers(message.getTarget(), message.isGroup()));
        object.put("emitData", emitData);
        return object;
    }

    public JSONObject makePostCommentJSON(Message message) throws JSONException {
        PostComment comment = message.getPostComment();
        // Comments go with display order 0.
        JSONObject action = makeCommonActionsJS(message.getMessageId(), comment.getSenderId(), AppConstant.ActionType.ACTION_TYPE_COMMENT, 0);
        action.put("commentID", comment.getCommentId());
        action.put("commentText", comment.getComment());
        // The comment time is sent as a UTC string.
        action.put("createdOn", Utility.convertToUTCTimeZone(comment.getCreationTime(), AppConstant.UTC_DATE_FORMAT));
        return makeMessageActionJSON(AppConstant.ChatIO.EVENT_MESSAGE_POST_COMMENTS_ADDED, message, action);
    }

    /**
     * Sends the message's reaction and stores it once the server took it.
     */
    public void sendReaction(Message message) {
        // Captured before firing, since the listener runs later.
        final Reaction reaction = message.getReaction();
        SendReactionClientEvent event = new SendReactionClientEvent(context, message);
        event.setListener(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                // Only once the server took it is the reaction stored, by feeding
                // parseNewMessageActionEvent the same shape a pushed reaction has. handleEventItem
                // skips the echo of the user's own reaction for this reason.
                if (error == null) {
                    try {
                        JSONObject action = makeCommonActionsJS(reaction.getMessageId(), reaction.getReactionDetails().getUserId(),
                                AppConstant.ActionType.ACTION_TYPE_REACTION, reaction.getDisplayOrderId());
                        action.put("shortcode", reaction.getReaction());
                        parseNewMessageActionEvent(action, null);
                    } catch (JSONException e) {
                        LogUtility.printErrorMessage("ChatManager.sendReaction", e);
                    }
                }
            }
        });
        event.fire();
    }

    /**
     * Lets the user pick a reaction for the message from the app's emoji set (EmojiIconManager).
     */
    public void showEmojiPopupDialog(View anchor, final Message message) {
        final ArrayList<String> emojis = new ArrayList<>();
        // All emoji categories are flattened into one list; the order follows the map's values.
        for (ArrayList<Emojicon> category : EmojiIconManager.getInstance(context).getEmojiIconMap().values()) {
            for (Emojicon emojicon : category) {
                emojis.add(emojicon.getEmoji());
            }
        }
        // Uses the anchor view's context, which can show a dialog; which is an index into emojis.
        new AlertDialog.Builder(anchor.getContext()).setItems(emojis.toArray(new String[emojis.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Reaction reaction = new Reaction();
                reaction.setMessageId(message.getMessageId());
                reaction.setReaction(emojis.get(which));
                ReactionDetails details = new ReactionDetails();
                // Only the user id is set on the details; the display order keeps its default.
                details.setUserId(AuthenticatedUser.currentUser().getUserId());
                reaction.setReactionDetails(details);
                message.setReaction(reaction);
                sendReaction(message);
            }
        }).show();
    }

    /**
     * Stores one reaction (actionTypeID 1) or comment (2) on a message and tells the screens.
     */
    public void parseNewMessageActionEvent(JSONObject action, Object ack) throws JSONException {
        // Accepts both the long and the short message id key.
        String messageId = str(action, "messageID", "mID");
        // A missing actionTypeID reads as 0, which matches neither case, so the action is ignored.
        int actionType = action.optInt("actionTypeID");
        PostComment comment = null;
        if (actionType == AppConstant.ActionType.ACTION_TYPE_REACTION) {
            new ReactionDAO(context).updateItem(action, messageId);
        } else if (actionType == AppConstant.ActionType.ACTION_TYPE_COMMENT) {
            PostCommentDAO dao = new PostCommentDAO(context);
            dao.updateItem(action, messageId);
            // The DAO holds the comment it just stored; it is read back for the listener.
            comment = dao.getPostComment();
        } else {
            return;
        }
        // Marks the message row with the action type that was added.
        ContentValues values = new ContentValues();
        values.put("addedAction", actionType);
        context.getContentResolver().update(Tables.ChatMessageTableModel.CONTENT_URI, values, "messageId = ?", new String[]{messageId});
        // The message is read after the update, so listeners see the stored state; a message not
        // stored here is not passed to the post listener.
        Message message = Message.getMessageForMessageID(messageId);
        OnPostListener listener = onPostListener;
        if (message != null && listener != null) {
            if (comment != null) {
                listener.onDidCommentsAdded(message, comment);
            } else {
                listener.onDidLikesAdded(message);
            }
        }
        // The broadcast goes out even when the message is not stored locally.
        context.sendBroadcast(new Intent("${applicationId}.POST_COMMENT_LIKE_ADDED").putExtra("messageId", messageId));
    }

    //endregion

    //region incoming messages

    /**
     * Handles one event the server pushed on the socket; the ack, if any, is answered at the end.
     */
    public void handleEvent(String event, Ack ack, Object... args) {
        try {
            // Only the first argument is used.
            Object data = args.length > 0 ? args[0] : null;
            if (data instanceof String) {
                // A string payload is decoded, which can give an object, an array or a plain
                // value.
                data = new JSONTokener((String) data).nextValue();
            }
            // Example: a two-object array gives two items, and a single object becomes a one-item
            // array; entries that are not objects are skipped.
            JSONArray items = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    handleEventItem(event, item);
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining items, but the ack below is still answered.
            LogUtility.printErrorMessage("ChatManager.handleEvent " + event, e);
        }
        // Answered with no arguments, and only after the items were handled.
        if (ack != null) {
            ack.call();
        }
    }

    private void handleEventItem(String event, JSONObject item) throws JSONException {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        // Without a signed-in user the event is dropped, though it is still acked.
        if (user == null) {
            return;
        }
        String me = user.getUserId();
        // Both spellings of the group id key are accepted.
        String groupId = str(item, "groupID", "groupId");
        switch (event) {
            case AppConstant.ChatIO.EVENT_GET_NEW_CHAT_MESSAGES:
            case AppConstant.ChatIO.EVENT_NEW_ACTIVITY:
                // Handled as a pushed message, with no ack and index -1.
                parseNewChatMessageEventResponse(item, null, -1);
                break;
            case AppConstant.ChatIO.EVENT_MESSAGE_NOTE_UPDATE:
                // Does not change the group state; a note not stored yet is inserted, and it is
                // shown as an update either way.
                Message note = storeMessage(item, null, false, new ArrayList<Message>());
                if (note != null) {
                    notifyUpdatedMessage(note);
                    context.sendBroadcast(new Intent("${applicationId}.NOTE_UPDATED").putExtra("messageId", note.getMessageId()));
                }
                break;
            case AppConstant.ChatIO.EVENT_MESSAGE_STATUS_UPDATE:
            case AppConstant.ChatIO.EVENT_MESSAGE_STATUS_UPDATE_V2:
            case AppConstant.ChatIO.EVENT_MESSAGE_DELIVERED:
            case AppConstant.ChatIO.EVENT_MESSAGE_READ:
                updateStoredStatus(item);
                break;
            case AppConstant.ChatIO.EVENT_VIEW_TYPING: {
                String userId = str(item, "userId", "senderUserID");
                // Example: in a group G, typing is kept under G; in a 1:1 chat it is kept under
                // the typer's id. The user's own typing is ignored.
                String targetId = item.optInt("targetType") == Message.CHAT_TYPE_GROUP ? str(item, "targetID") : userId;
                if (targetId != null && !TextUtils.equals(userId, me)) {
                    UserChatStatusStore.setUserTypingStatus(targetId, userId, item.optBoolean("typingStatus"));
                }
                break;
            }
            case "user:ConnectionStatusUpdate":
                // Updated both in memory and in the local contact row.
                UserChatStatusStore.setUserOnlineStatus(str(item, "userId", "userID"), item.optBoolean("isOnline"));
                User.updateUserContactConnectionStatusInLocalDB(context, str(item, "userId", "userID"), item.optBoolean("isOnline"));
                break;
            case AppConstant.ChatIO.EVENT_UPDATE_UNREAD_COUNT_V2:
            case AppConstant.ChatIO.EVENT_UPDATE_UNREAD_COUNT: {
                String reader = str(item, "userId", "userID");
                String targetId = str(item, "targetID");
                // When the current user read the chat elsewhere, its unread count here is cleared.
                if (TextUtils.equals(reader, me)) {
                    RecentChatMessage.updateMessageUnreadCountV2(context, 0, targetId);
                } else if (reader != null) {
                    // Someone else read: the stub carries only the reader as sender and the
                    // personal chat type, and markMessageToRead works from those.
                    Message read = new Message();
                    read.setSender(reader);
                    read.setChatType(Message.CHAT_TYPE_PERSONAL);
                    read.markMessageToRead(context);
                    OnChatListener listener = onChatListener;
                    // Compares with the open chat: for a group the target, for personal the
                    // reader's id. Visibility is not checked here.
                    if (listener != null && activeChatRoomId.equals(item.optInt("targetType") == Message.CHAT_TYPE_GROUP ? targetId : reader)) {
                        listener.onMarkAllRead();
                    }
                }
                break;
            }
            case AppConstant.ChatIO.EVENT_GROUP_DELETED:
                // The group is removed, then a broadcast carries its id to leave that chat.
                Group.removeGroupFromDB(context, groupId);
                context.sendBroadcast(new Intent("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT").putExtra("extra_group_unikey", groupId));
                sendBroadcastPeopleGroupUpdate(context);
                break;
            case AppConstant.ChatIO.EVENT_GROUP_CREATED:
            case AppConstant.ChatIO.EVENT_GROUP_INVITED:
            case AppConstant.ChatIO.EVENT_GROUP_UPDATED:
            case AppConstant.ChatIO.EVENT_GROUP_USER_ADDED:
            case AppConstant.ChatIO.EVENT_GROUP_USER_REMOVED:
            case AppConstant.ChatIO.EVENT_OWNER_SHIP_TRANSFER:
                // Full group data is stored; a change with only a new admin updates the admin;
                // anything else with a group id fetches the group from the server.
                if (item.has("groupName") || item.has("groupMembers")) {
                    Group.processGroupData(item);
                } else if (item.has("newAdminUserID")) {
                    Group.updateGroupAdminUserId(groupId, str(item, "newAdminUserID"));
                } else if (groupId != null) {
                    GroupManager.getInstance().getGroupInfo(groupId);
                }
                sendBroadcastPeopleGroupUpdate(context);
                break;
            case "contactUpdate":
            case "user:contactUpdate": {
                // The contact may sit under "user" or be the item itself.
                JSONObject contact = item.optJSONObject("user") != null ? item.getJSONObject("user") : item;
                Utility.parseUserDataFromJsonObject(contact, null);
                context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
                context.sendBroadcast(new Intent(AppConstant.BroadCastReceiver.LOCAL_USER_STATUS_CHANGED)
                        .putExtra("status", str(contact, "status")).putExtra("userId", str(contact, "userId", "userID")));
                break;
            }
            case AppConstant.ChatIO.EVENT_MESSAGE_POST_LIKES_ADDED:
            case AppConstant.ChatIO.EVENT_MESSAGE_POST_COMMENTS_ADDED:
                // The sender's own reaction is stored when its request succeeds; applying it twice
                // would take it back.
                if (!(item.optInt("actionTypeID") == AppConstant.ActionType.ACTION_TYPE_REACTION && TextUtils.equals(str(item, "userId"), me))) {
                    parseNewMessageActionEvent(item, null);
                }
                break;
            case "addSession":
                context.sendBroadcast(new Intent("${applicationId}.ADD_SESSION").putExtra("session", item.toString()));
                break;
            case AppConstant.ChatIO.EVENT_TERMINATE_SESSION:
                context.sendBroadcast(new Intent("${applicationId}.TERMINATE_SESSION").putExtra("session", str(item, "timestamp")));
                break;
            case AppConstant.Favourite.EVENT_FAVOURITE_ADD:
                // isGroup 1 means a group favourite; anything else is a user.
                if (item.optInt("isGroup") == 1) {
                    Group.updateFavorite(context, str(item, "userTargetID"), item.optInt("IsFavoriteAdded"));
                } else {
                    User.updateFavorite(context, str(item, "userTargetID"), item.optInt("IsFavoriteAdded"));
                }
                sendBroadcastPeopleGroupUpdate(context);
                break;
            case AppConstant.AuthorizationParams.EVENT_SAVE_SEARCH_KEY:
                SearchHistory searchHistory = new SearchHistory();
                searchHistory.setSearchText(str(item, "searchKey"));
                searchHistory.setSearchKeyScore(str(item, "searchKeyScore"));
                searchHistory.addOrUpdateHistoryItem(context);
                context.sendBroadcast(new Intent(AppConstant.BroadCastReceiver.LOCAL_SEARCH_KEY_ADDED)
                        .putExtra("searchText", str(item, "searchKey")).putExtra("searchKeyScore", str(item, "searchKeyScore")));
                break;
            case AppConstant.SettingsIO.EVENT_RESET_INTEGRATION_CMD_BADGE:
                // The single item goes in a one-item array for the batch update.
                IntegrationCommandDAO.updateCmdBadgeCountBatchOperation(context, str(item, AppConstant.ChatIO.INTEGRATION_ID), new JSONArray().put(item));
                break;
            case "userRoleChanged":
                // stores the new role; for this user it tells UserRoleChangeReceiver
                user.updateAuthUserRole(context, str(item, "userId", "userID"), item.optInt("roleType", item.optInt("roleId")));
                break;
            default:
                break;
        }
    }

    /**
     * Delivery and read dates the other side reported for messages sent from here.
     */
    private void updateStoredStatus(JSONObject item) {
        // Reports for messages not stored here are ignored.
        Message message = Message.getMessageForMessageID(str(item, "messageID", "mID"));
        if (message == null) {
            return;
        }
        long delivered = date(item, "deliveredDate", "dDate", "dDt");
        long read = date(item, "readDate", "rDate", "rDt");
        // Only dates above 0 are applied, so a report with only a read date leaves the delivery
        // state as it was.
        if (delivered > 0) {
            message.setDeliveryDate(delivered);
            message.setDelivered(true);
        }
        if (read > 0) {
            message.setReadDate(read);
            message.setRead(true);
        }
        message.update(context);
        notifyUpdatedMessage(message);
    }

    /**
     * Stores a pushed message (or the "message"/"messages" it holds) and shows it.
     */
    public void parseNewChatMessageEventResponse(JSONObject root, Object ack, int index) {
        // Accepts a "messages" array, a single "message", or the message itself.
        JSONArray messages = root.optJSONArray("messages");
        if (messages == null) {
            messages = new JSONArray().put(root.optJSONObject("message") != null ? root.optJSONObject("message") : root);
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            try {
                ArrayList<Message> created = new ArrayList<>();
                // Entries that are not objects, or that parseMessage rejects, are skipped.
                Message message = json == null ? null : storeMessage(json, null, true, created);
                if (message == null) {
                    continue;
                }
                // New rows are shown as new and may notify; rows already stored are shown as
                // updated.
                if (created.contains(message)) {
                    notifyNewMessage(message);
                    showNotificationForUnreadMessage(message, false);
                } else {
                    notifyUpdatedMessage(message);
                }
            } catch (JSONException e) {
                LogUtility.printErrorMessage("ChatManager.parseNewChatMessageEventResponse", e);
            }
        }
        // After the batch, receipts are sent, covering the deliveries just stamped.
        updateMessageReadDeliveryStatus();
    }

    public ArrayList<Message> parseGetChatMessageEventResponse(JSONObject root) throws JSONException {
        ArrayList<Message> list = new ArrayList<>();
        JSONArray messages = root.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            // An entry that is not an object throws, which ends the whole call.
            Message message = storeMessage(messages.getJSONObject(i), null, true, new ArrayList<Message>());
            if (message != null) {
                list.add(message);
            }
        }
        return list;
    }

    public void processChatMessagesDataV2(JSONObject json, ArrayList<Message> unreadMessages) throws JSONException {
        processChatMessagesDataV2(json, unreadMessages, null);
    }

    /**
     * Stores a synced message; new unread ones from others (not group activity) go to unreadMessages.
     */
    public void processChatMessagesDataV2(JSONObject json, ArrayList<Message> unreadMessages, Group group) throws JSONException {
        // Only newly inserted messages are counted, so a message synced twice is not listed as
        // unread again.
        addUnread(storeMessageList(json, group, true), unreadMessages);
    }

    /**
     * As processChatMessagesDataV2, but group activities only get their text: the group is left as
     * it is.
     */
    public void processChatMessagesDataV3(JSONObject json, ArrayList<Message> unreadMessages) throws JSONException {
        addUnread(storeMessageList(json, null, false), unreadMessages);
    }

    private ArrayList<Message> storeMessageList(JSONObject json, Group group, boolean changeGroupState) throws JSONException {
        ArrayList<Message> created = new ArrayList<>();
        storeMessage(json, group, changeGroupState, created);
        return created;
    }

    private static void addUnread(ArrayList<Message> created, ArrayList<Message> unreadMessages) {
        for (Message message : created) {
            // Example: my own sent message, or one already read (read date above 0), is not
            // listed.
            if (message.getType() != AppConstant.MessageType.TYPE_ACTIVTY && message.getReadDate() == 0 && !Utility.isCurrentUser(message.getSender())) {
                unreadMessages.add(message);
            }
        }
    }

    /**
     * Insert operations of one synced message; group activities only get their text.
     */
    public ArrayList<ContentProviderOperation> getMessageProviderOperations(JSONObject json, String adminUserId) throws JSONException {
        // Nothing is saved here; the caller applies the returned operations, or gets null when the
        // message has no id or target.
        Message message = parseMessage(json);
        if (message == null) {
            return null;
        }
        JSONObject activity = jsonObject(json, "aMD", "activityMetaData");
        if (message.getType() == AppConstant.MessageType.TYPE_ACTIVTY && activity != null) {
            // The activity only gets its text; the group is not changed.
            message = GroupActivity.parseActivityMessageOfGroupFromResponse(message, activity, adminUserId);
        }
        return message.buildInsertMessageOperationList();
    }

    /**
     * A lead (map app message) from the server, not stored.
     */
    public Message processLeadsMessage(JSONObject json) {
        // Parsed only; null without a message id or target.
        return parseMessage(json);
    }

    public JSONObject makeContentTypeMessageJSObj(int contentType) throws JSONException {
        JSONObject object = constructEmitJSONObject(context);
        object.put("contentType", contentType);
        return object;
    }

    /**
     * Stores the group the server created (the reply, or its "group").
     */
    public void parseGroupCreatedResponse(JSONObject root) {
        try {
            JSONObject group = root.optJSONObject("group") != null ? root.getJSONObject("group") : root;
            // A reply without groupID stores nothing and sends no broadcast.
            if (group.has("groupID")) {
                Group.processGroupData(group);
                sendBroadcastPeopleGroupUpdate(context);
            }
        } catch (JSONException e) {
            LogUtility.printErrorMessage("ChatManager.parseGroupCreatedResponse", e);
        }
    }

    public void parseUserUpdateProfileResponse(JSONObject response) {
        JSONObject user = response.optJSONObject("user");
        try {
            if (user != null) {
                Utility.parseUserDataFromJsonObject(user, null);
            }
        } catch (JSONException e) {
            LogUtility.printErrorMessage("ChatManager.parseUserUpdateProfileResponse", e);
        }
        // The profile broadcast goes out even when the reply has no user.
        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_PROFILE"));
    }

    /**
     * Reads one message in the short keys (bulk format, SocketManager's builders) or the long ChatIO
     * keys; null without a message id or target.
     */
    private Message parseMessage(JSONObject json) {
        // The short key is tried first. Example: {"a":"M1","tID":"U2","cT":0} gives id M1, target
        // U2 and type 0.
        String messageId = str(json, "a", "mID", "messageID");
        String target = str(json, "tID", "targetID");
        if (messageId == null || target == null) {
            return null;
        }
        // has() is used so a short key with value 0 still wins over the long key.
        int type = json.has("cT") ? json.optInt("cT") : json.optInt("contentType");
        // Without either key the chat counts as personal.
        int chatType = json.has("tT") ? json.optInt("tT") : json.optInt("targetType", Message.CHAT_TYPE_PERSONAL);
        long now = System.currentTimeMillis();
        long created = date(json, "cD", "createdDate");
        long received = date(json, "srDt", "serverReceivedDate");
        long delivered = date(json, "dDt", "deliveredDate", "deliveryDate");
        long read = date(json, "rDt", "readDate");

        Message message = Message.createMessageObject(str(json, "sUID", "senderUserID", "userId"), target, type,
                created > 0 ? created : now, null, null);
        message.setMessageId(messageId);
        setTarget(message, target, chatType == Message.CHAT_TYPE_GROUP);
        String orgId = str(json, "oID", "organizationID");
        if (orgId != null) {
            message.setOrgId(orgId);
        }
        message.setServerReceivedDate(received);
        // Sorted by server date, or by creation date when there is none.
        message.setSortDate(received > 0 ? received : message.getCreationDateTime());
        message.setSyncDateTime(now);
        message.setDeliveryDate(delivered);
        // Delivered and read follow whether the date is above 0.
        message.setDelivered(delivered > 0);
        message.setReadDate(read);
        message.setRead(read > 0);
        message.setSenderUsername(str(json, "sNm", "senderName"));
        message.setMentions(str(json, "mentions"));
        message.setUpdatedBy(str(json, "uBy", "updatedBy"));
        message.setUpdateDate(date(json, "uOn", "updatedOn"));
        // Numbers are read as long and cut to int.
        message.setActionTypeID((int) longValue(json, "aTID", "actionTypeID"));
        message.setAddedAction((int) longValue(json, "aRAct", "addedRecentAction"));
        message.setSourceTransmissionMediumType((int) longValue(json, "sTMT", "sourceTransmissionMediumType"));
        message.setMessageScore(longValue(json, "mScore", "messageScore"));
        message.setMapAppMessageKey(str(json, "mAMKey", "mapAppMessageKey"));
        message.setIntegrationID(str(json, "iID", "integrationID"));

        JSONObject media = jsonObject(json, "mMD", "mediaMetaData");
        // The media id comes from the nested metadata, or else from a top-level "mediaID".
        String mediaId = media != null ? str(media, "mID", "mediaID") : str(json, "mediaID");
        String text = str(json, "m", "messageText", "message");
        // A file takes precedence: a message with both a media id and text keeps only the file. An
        // activity without text still gets an empty text.
        if (mediaId != null) {
            MessageFile file = new MessageFile();
            file.setMediaId(mediaId);
            if (media != null) {
                file.setFileName(str(media, "fNm", "filename"));
                file.setThumbnail(str(media, "thumb", "thumbnail"));
                file.setContentSize((int) longValue(media, "size"));
                file.setFileType(str(media, "mType", "fileType"));
                file.setUploadDate(date(media, "uDt", "uploadDate"));
            }
            message.setMessageFile(file);
        } else if (text != null || type == AppConstant.MessageType.TYPE_ACTIVTY) {
            message.setMessageText(new MessageText(messageId, text == null ? "" : text));
        }
        return message;
    }

    /**
     * Saves a new message (added to created) or updates the stored one; returns it, or null when
     * it is not a message or a group activity drops it.
     */
    private Message storeMessage(JSONObject json, Group group, boolean changeGroupState, ArrayList<Message> created) throws JSONException {
        Message message = parseMessage(json);
        if (message == null) {
            return null;
        }
        Message stored = Message.getMessageForMessageID(message.getMessageId());
        // Known message: only positive dates and changed text are merged in; every other stored
        // field stays.
        if (stored != null) {
            if (message.getDeliveryDate() > 0) {
                stored.setDeliveryDate(message.getDeliveryDate());
                stored.setDelivered(true);
            }
            if (message.getReadDate() > 0) {
                stored.setReadDate(message.getReadDate());
                stored.setRead(true);
            }
            if (message.getServerReceivedDate() > 0) {
                stored.setServerReceivedDate(message.getServerReceivedDate());
                // the server holds it, so it is sent; showTick may have written its sync date after this row was read
                if (stored.getSyncDateTime() == 0) {
                    stored.setSyncDateTime(System.currentTimeMillis());
                }
            }
            // Activity text is not replaced, and text is merged only when both sides have some.
            if (message.getType() != AppConstant.MessageType.TYPE_ACTIVTY && message.getMessageText() != null && stored.getMessageText() != null) {
                stored.getMessageText().setMsgData(message.getMessageText().getMsgData());
                stored.setUpdatedBy(message.getUpdatedBy());
                stored.setUpdateDate(message.getUpdateDate());
            }
            stored.update(context);
            // The stored object is returned and is not added to created, so callers treat it as an
            // update.
            return stored;
        }
        JSONObject activity = jsonObject(json, "aMD", "activityMetaData");
        if (message.getType() == AppConstant.MessageType.TYPE_ACTIVTY && activity != null) {
            // A "0" key marks activity metadata in short keys; only then is the group looked up
            // when none was given.
            boolean shortKeys = activity.has("0");
            Group activityGroup = group != null || !shortKeys ? group : Group.getGroupInfo(message.getTarget());
            if (changeGroupState) {
                message = shortKeys ? GroupActivity.parseAndSaveActivityFromGetChatMessageResponseSN(message, activity, activityGroup)
                        : GroupActivity.parseAndSaveActivityFromGetChatMessageResponse(message, activity);
            } else {
                message = shortKeys ? GroupActivity.parseActivityMessageOfGroupFromResponseSN(message, activity, activityGroup)
                        : GroupActivity.parseActivityMessageOfGroupFromResponse(message, activity);
            }
            // A parser that returns null drops the activity; nothing is saved.
            if (message == null) {
                return null;
            }
        }
        // Messages from others are stamped delivered now, and read now only if their chat is open
        // and shown. Own messages keep the server's dates.
        if (!Utility.isCurrentUser(message.getSender())) {
            long now = System.currentTimeMillis();
            if (message.getDeliveryDate() == 0) {
                message.setDeliveryDate(now);
                message.setDelivered(true);
            }
            if (message.getReadDate() == 0 && isSameChatRoom(message)) {
                message.setReadDate(now);
                message.setRead(true);
            }
        }
        message.setId(message.save(context));
        created.add(message);
        return message;
    }

    private void notifyNewMessage(Message message) {
        OnChatListener listener = onChatListener;
        // New messages reach the chat listener only for the open chat; updates, below, reach it
        // for any chat.
        if (listener != null && isSameChatRoom(message)) {
            listener.onNewChatMessage(message);
        }
        // A post goes to the post listener, a note to the note listener, anything else to neither.
        IDidNotePostChangedListener postOrNote = message.isPostType() ? postChangedListener : message.isNoteType() ? noteChangedListener : null;
        if (postOrNote != null) {
            postOrNote.onDidAddNewMessage(message);
        }
        context.sendBroadcast(new Intent("${applicationId}.ACTION_NEW_CHAT_MESSAGE"));
    }

    private void notifyUpdatedMessage(Message message) {
        OnChatListener listener = onChatListener;
        if (listener != null) {
            listener.onUpdateChatMessage(message);
        }
        IDidNotePostChangedListener postOrNote = message.isPostType() ? postChangedListener : message.isNoteType() ? noteChangedListener : null;
        if (postOrNote != null) {
            postOrNote.onDidUpdateMessage(message);
        }
        context.sendBroadcast(new Intent("${applicationId}.ACTION_UPDATE_MESSAGE_STATUS"));
    }

    /**
     * Notifies a new unread message from someone else, unless its chat is open or muted; silent
     * leaves out sound and vibration, and the tone sounds only while the user's tone setting is on.
     */
    public void showNotificationForUnreadMessage(Message message, boolean silent) {
        // A message that storeMessage marked read because its chat was open is skipped through the
        // read date check.
        if (message == null || message.getType() == AppConstant.MessageType.TYPE_ACTIVTY || message.getReadDate() > 0 || Utility.isCurrentUser(message.getSender())
                || isSameChatRoom(message) || (message.isGroup() && Group.isMuteForGroup(context, message.getTarget()))) {
            return;
        }
        UserInfo sender = UserInfo.getUserInfoByTarget(message.getSender());
        String name = sender != null ? sender.getName() : message.getSenderUsername();
        String text = message.getMessageText() != null ? message.getMessageText().getMsgData() : Message.getMessageTypeText(message.getType());
        // Tapping opens the app's launch screen.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Each notification is posted with id 2, so a new one replaces the previous one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setContentTitle(name)
                .setContentText(Utility.fromHtml(text))
                .setTicker(AppConstant.ChatIO.NEW_INCOMING_MESSAGE_TICKER + name)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (!silent) {
            // Example: with the tone setting off, DEFAULT_ALL minus the sound bit keeps vibration
            // and lights.
            builder.setDefaults(new SynomexPref(context).isNotificationSoundEnabled() ? NotificationCompat.DEFAULT_ALL
                    : NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, builder.build());
    }

    /**
     * Fetches all messages again after an app upgrade.
     */
    public void fetchChatMessageAfterUpgradeApp(final Context ctx) {
        syncQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Fetches again from a fixed start date.
                GetChatMessagesV5Upgrade event = new GetChatMessagesV5Upgrade(ctx, "2015-11-01T00:00:00.000Z", true);
                event.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                    }
                });
                event.fire();
            }
        });
    }

    /**
     * Drive of a file message's bucket (1 Google Drive, 2 OneDrive, 3 Dropbox), "" for the app's own.
     */
    public String getDriveTypeByFileBucket(int fileBucketType) {
        // Any other bucket number is the app's own storage and gives "".
        switch (fileBucketType) {
            case Uploader.TAG_GOOGLE_DRIVE:
                return "googledrive";
            case Uploader.TAG_ONE_DRIVE:
                return "onedrive";
            case Uploader.TAG_DROP_BOX:
                return "dropbox";
            default:
                return "";
        }
    }

    //endregion

    //region JSON helpers: the first key present wins

    private static Object value(JSONObject json, String... keys) {
        // A JSON null counts as absent. Example: {"a":null,"mID":"X"} with keys "a", "mID" gives
        // "X".
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
        }
        return null;
    }

    private static String str(JSONObject json, String... keys) {
        Object value = value(json, keys);
        // Non-string values become their text; for example, 5 gives "5".
        return value == null ? null : value.toString();
    }

    private static JSONObject jsonObject(JSONObject json, String... keys) {
        Object value = value(json, keys);
        // A value that is not an object gives null.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static long longValue(JSONObject json, String... keys) {
        Object value = value(json, keys);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Example: "12" gives 12, while "abc" or a missing key gives 0; the number 1.9 gives
            // 1.
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A UTC date string or a number of ms; 0 when absent.
     */
    private static long date(JSONObject json, String... keys) {
        Object value = value(json, keys);
        if (value instanceof Number) {
            // A number is taken as milliseconds; a string is converted by
            // Utility.convertUTCDateToLocalDate.
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Utility.convertUTCDateToLocalDate(value.toString());
    }

    //endregion
}
