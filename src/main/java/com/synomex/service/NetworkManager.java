/*
 * Keeps one process-wide manager that brings up the socket.io connection. connectSocketIO connects
 * only when the factory reports no connection. reconnectSocketIO does this only when a user id is
 * stored and the app is in the foreground. It then starts sync when the network is available, or
 * cycles the existing socket when it is not.
 */
package com.synomex.service;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.Foreground;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.Utility;

public class NetworkManager {

    private static NetworkManager networkManager = null;

    public SocketIOFactory socketIOFactory;

    /** @return Singleton instance of {@link NetworkManager} */
    public static synchronized NetworkManager getInstance() {
        if (networkManager == null) {
            networkManager = new NetworkManager();
        }

        return networkManager;
    }

    /** Private constructor */
    private NetworkManager() {
    }

    /** Method to connect to the socket.io service. */
    public void connectSocketIO() {
        socketIOFactory = SocketIOFactory.getInstance();

        // Calls connect only when the factory reports no live connection.
        if (!socketIOFactory.isSocketIOConnected()) {
            socketIOFactory.connect();
        }
    }

    /**
     * Method used to connect to socket.io service if user id is present in preferences and the mode
     * is foreground.
     */
    public void reconnectSocketIO(Context context) {
        SynomexPref synomexPref = new SynomexPref(context);
        if (! TextUtils.isEmpty(synomexPref.getUserId())) {
            if (!Foreground.get().isBackground()) {
                if (Utility.isNetworkAvailable(context)) {
                    connectSocketIO();
                    App.startSync();
                } else {
                    // Without network, the connection status is updated, and an existing socket is
                    // disconnected and connected again. A null socket is left alone.
                    User.changeConnectionStatus();
                    socketIOFactory = SocketIOFactory.getInstance();
                    if (socketIOFactory.socket != null) {
                        socketIOFactory.socket.disconnect();
                        socketIOFactory.socket.connect();
                    }
                }
            }
        }
    }
}
