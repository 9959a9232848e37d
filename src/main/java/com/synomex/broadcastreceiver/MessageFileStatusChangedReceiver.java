package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.synomex.model.MessageFileStatusStore;

/**
 * Hands a media copy or download status change to the given handler. The message's what is the
 * broadcast's "status" extra (a MessageFileStatusStore code, complete when absent) and its data
 * holds the broadcast's extras.
 */
public class MessageFileStatusChangedReceiver extends BroadcastReceiver {

    public static final String EXTRA_STATUS = "status";

    private final Handler handler;

    public MessageFileStatusChangedReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || handler == null
                || !MessageFileStatusStore.ACTION_REMOTE_MEDIA_COPY_STATUS.equals(intent.getAction())) {
            return;
        }
        Message message = handler.obtainMessage(
                intent.getIntExtra(EXTRA_STATUS, MessageFileStatusStore.IS_FILE_DOWNLOAD_COMPLETE));
        if (intent.getExtras() != null) {
            message.setData(intent.getExtras());
        }
        handler.sendMessage(message);
    }
}
