/*
 * Keeps one shared socket.io client. connect builds the socket with the stored token in its query
 * and binds every name in EVENTS to dispatch, which splits off a trailing Ack and routes the event
 * to the registered listener or to ChatManager. connect, disconnect and destroySocketConnection
 * synchronize on the instance, and a built socket is reused until destroySocketConnection drops
 * it.
 */
package com.synomex.socketio;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Owns the one socket.io connection to AppConstant.SocketFactory.SOCKET_TO_HOST_NEW and hands every
 * pushed event to the registered listener, or to ChatManager.handleEvent when none is registered.
 */
public class SocketIOFactory {

    public interface SocketIOListener {
        /**
         * args never holds the trailing Ack; ack is null when the server asked for none.
         */
        void onHandleEvent(String event, Ack ack, Object... args);
    }

    /**
     * The server events this client listens to.
     */
    private static final String[] EVENTS = {AppConstant.ChatIO.EVENT_GET_NEW_CHAT_MESSAGES,
            AppConstant.ChatIO.EVENT_NEW_ACTIVITY, AppConstant.ChatIO.EVENT_MESSAGE_STATUS_UPDATE,
            AppConstant.ChatIO.EVENT_MESSAGE_STATUS_UPDATE_V2, AppConstant.ChatIO.EVENT_MESSAGE_DELIVERED,
            AppConstant.ChatIO.EVENT_MESSAGE_READ, AppConstant.ChatIO.EVENT_MESSAGE_NOTE_UPDATE,
            AppConstant.ChatIO.EVENT_VIEW_TYPING, "user:ConnectionStatusUpdate",
            AppConstant.ChatIO.EVENT_UPDATE_UNREAD_COUNT_V2, AppConstant.ChatIO.EVENT_UPDATE_UNREAD_COUNT,
            AppConstant.ChatIO.EVENT_GROUP_CREATED, AppConstant.ChatIO.EVENT_GROUP_INVITED,
            AppConstant.ChatIO.EVENT_GROUP_UPDATED, AppConstant.ChatIO.EVENT_GROUP_DELETED,
            AppConstant.ChatIO.EVENT_GROUP_USER_ADDED, AppConstant.ChatIO.EVENT_GROUP_USER_REMOVED,
            AppConstant.ChatIO.EVENT_OWNER_SHIP_TRANSFER, "contactUpdate", "user:contactUpdate",
            AppConstant.ChatIO.EVENT_MESSAGE_POST_LIKES_ADDED, AppConstant.ChatIO.EVENT_MESSAGE_POST_COMMENTS_ADDED,
            "addSession", AppConstant.ChatIO.EVENT_TERMINATE_SESSION, "userRoleChanged", AppConstant.Favourite.EVENT_FAVOURITE_ADD,
            AppConstant.AuthorizationParams.EVENT_SAVE_SEARCH_KEY, AppConstant.SettingsIO.EVENT_RESET_INTEGRATION_CMD_BADGE};

    private static SocketIOFactory instance;

    /**
     * Null before the first connect and after destroySocketConnection.
     */
    public Socket socket;

    /**
     * The url plus query that the current socket was built with; connect compares it with the
     * fresh value to notice a new host or token.
     */
    private String socketAddress;

    /**
     * Held weakly, so a listener that is no longer referenced elsewhere can be collected, and
     * events then fall back to ChatManager; it starts empty, which gives the same fallback.
     */
    private WeakReference<SocketIOListener> listener = new WeakReference<>(null);

    public static synchronized SocketIOFactory getInstance() {
        if (instance == null) {
            instance = new SocketIOFactory();
        }
        return instance;
    }

    public void setListener(SocketIOListener socketIOListener) {
        listener = new WeakReference<>(socketIOListener);
    }

    public boolean isSocketIOConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Builds the socket for the current host and token (the token goes in the handshake query) and
     * connects it; a socket built for another host or token is dropped first.
     */
    public synchronized void connect() {
        try {
            String url = AppConstant.SocketFactory.SOCKET_TO_HOST_NEW;
            // The token is URL-encoded so characters such as & or = cannot break the query; a null
            // token makes encode throw, and the catch below logs it before the socket is touched.
            String query = "token=" + URLEncoder.encode(new SynomexPref(App.getInstance().getApplicationContext()).getToken(), "UTF-8");
            // Example: the socket was built with token=A and the stored token is now B, so the
            // strings differ, the old socket is dropped and the block below builds a new one.
            if (socket != null && !(url + "?" + query).equals(socketAddress)) {
                destroySocketConnection();
            }
            if (socket == null) {
                IO.Options options = new IO.Options();
                options.forceNew = true;
                options.query = query;
                socket = IO.socket(url, options);
                socketAddress = url + "?" + query;
                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        LogUtility.printInfoMessage("SocketIOFactory : connected");
                        SocketWatcher.getInstance().updateLastActiveTime(System.currentTimeMillis());
                    }
                });
                socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        LogUtility.printInfoMessage("SocketIOFactory : disconnected");
                        User.changeConnectionStatus();
                    }
                });
                // One listener per name, each capturing its own event name, since the emitter
                // callback receives only the arguments.
                for (final String event : EVENTS) {
                    socket.on(event, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            dispatch(event, args);
                        }
                    });
                }
            }
            // A socket left over from disconnect() is reconnected as it is, keeping its handlers,
            // instead of being rebuilt.
            if (!socket.connected()) {
                socket.connect();
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage("SocketIOFactory.connect", e);
        }
    }

    /**
     * A trailing Ack argument means the server waits for an acknowledgement; it is passed on apart.
     */
    private void dispatch(String event, Object... args) {
        Ack ack = null;
        // Example: args of ("msg", ack) give that ack and args ("msg"); empty args, or a last
        // argument that is not an Ack, leave ack null and args unchanged.
        if (args.length > 0 && args[args.length - 1] instanceof Ack) {
            ack = (Ack) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        try {
            // Read once into a local, so the weak reference cannot be cleared between the null
            // check and the call.
            SocketIOListener socketIOListener = listener.get();
            if (socketIOListener != null) {
                socketIOListener.onHandleEvent(event, ack, args);
            } else {
                ChatManager.getInstance(App.getInstance().getApplicationContext()).handleEvent(event, ack, args);
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage("SocketIOFactory.dispatch " + event, e);
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Connects when not connected, or anew when the token or host changed (after a login).
     */
    public void retryConnect() {
        connect();
    }

    /**
     * Drops the socket with its listeners, so that the next connect builds a new one (new host or token).
     */
    public synchronized void destroySocketConnection() {
        if (socket != null) {
            socket.disconnect();
            // off() removes every handler so the old socket dispatches nothing more; nulling it
            // makes the next connect build a new socket.
            socket.off();
            socket = null;
        }
    }
}
