/*
 * Turns group-related broadcasts into messages on the Handler passed to the constructor, so the
 * code owning that handler reacts on its own thread. The navigate-to-recent-chat action sends a
 * message carrying the group id, using the what-code from GroupInfoFragment. The closed-window
 * action sends an empty message with ChatMessageFragment's code.
 */
package com.synomex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.synomex.fragment.ChatMessageFragment;
import com.synomex.fragment.GroupInfoFragment;
import com.synomex.utils.LogUtility;

public class GroupUpdateEventReceiver extends BroadcastReceiver {
    /**
     * Kept between broadcasts: an intent without the group extra reuses the id from the last
     * intent that had one, or null if none has.
     */
    String groupId = null;
    Handler handler;

    public GroupUpdateEventReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtility.printDebugMessage("GroupUpdateEventReceiver :: onReceive :: START");
        if (intent != null) {
            LogUtility.printDebugMessage("GroupUpdateEventReceiver :: onReceive :: intent action : " + intent.getAction());
            if (intent.hasExtra("extra_group_unikey")) {
                groupId = intent.getStringExtra("extra_group_unikey");
            }
            // Actions are compared ignoring case; any other action only logs and, if present,
            // updates groupId.
            if (intent.getAction().equalsIgnoreCase("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT")) {
                Message message = new Message();
                message.what = GroupInfoFragment.MSG_NAVIGATE_TO_RECENT_CHAT;
                message.obj = groupId;
                handler.sendMessage(message);
            } else if (intent.getAction().equalsIgnoreCase("${applicationId}.ACTION_CLOSED_WINDOW")) {
                handler.sendEmptyMessage(ChatMessageFragment.MSG_CLOSED_WINDOW);
            }
        }
    }
}
