/*
 * Turns typing and online status broadcasts into messages on the handler passed in, picking the
 * message's what from the intent action. Other actions are ignored.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Hands typing (what 1) and online (what 2) status changes to the given handler, with the
 * broadcast's extras ("targetId") as the message data.
 */
public class StatusEventChangedReceiver extends BroadcastReceiver {

    public static final int MSG_SHOW_TYPING = 1;
    public static final int MSG_SHOW_ONLINE = 2;

    private final Handler handler;

    public StatusEventChangedReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an action or a handler there is nothing to dispatch.
        if (intent == null || intent.getAction() == null || handler == null) {
            return;
        }
        int what;
        if (intent.getAction().equals("${applicationId}.ACTION_SHOW_TYPING_STATUS")) {
            what = MSG_SHOW_TYPING;
        } else if (intent.getAction().equals("${applicationId}.ACTION_SHOW_ONLINE_STATUS")) {
            what = MSG_SHOW_ONLINE;
        } else {
            // Any other action sends nothing.
            return;
        }
        // Obtained from the handler, so the message is already targeted at it and comes from the
        // message pool.
        Message message = handler.obtainMessage(what);
        // Broadcasts with no extras still send a message, just without data.
        if (intent.getExtras() != null) {
            message.setData(intent.getExtras());
        }
        handler.sendMessage(message);
    }
}
