package com.synomex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.synomex.socketio.SocketWatcher;

/**
 * Keeps the process for socket and sync work, and beats the socket heartbeat: the socket is
 * dropped once the app has idled in the background (SocketWatcher).
 */
public class SynomexService extends Service {

    private static final long HEARTBEAT_INTERVAL = 30 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            SocketWatcher.getInstance().disconnectSocketIfNeeded();
            handler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(heartbeat);
        handler.postDelayed(heartbeat, HEARTBEAT_INTERVAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(heartbeat);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
