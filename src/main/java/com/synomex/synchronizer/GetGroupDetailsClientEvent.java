/*
 * Fetches one group's details and writes them to the local store. The base parsing runs first, and
 * then the "group" object, if present, is saved or updated. A people/group update broadcast
 * follows. A JSONException is logged and swallowed, so it does not reach the listener from here.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.Group;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.KinsisLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupDetailsClientEvent extends RESTClientRequest {
    private String groupId;

    public GetGroupDetailsClientEvent(Context context, String groupId) {
        super(context);
        this.groupId = groupId;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupID", groupId);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    @Override
    protected void parseResponse(final JSONObject rootJSON) {
        super.parseResponse(rootJSON);
        try {
            if (rootJSON.has("group")) {
                JSONObject groupJSObj = rootJSON.getJSONObject("group");

                Group group = GroupManager.parseGroupInfoResponse(groupJSObj);
                // A group marked deleted returns at once, so neither a local write nor the update
                // broadcast happens.
                if(group.isDeleted) return;
                // The groupId lookup decides between update and save, so the same response can be
                // applied twice without creating a duplicate row.
                if (Group.isGroupExist(group.groupId)) {
                    group.update(App.getInstance().getApplicationContext());
                } else {
                    group.save(App.getInstance().getApplicationContext());
                }
            }
            // Also sent when the response has no "group" key.
            ChatManager.sendBroadcastPeopleGroupUpdate(context);
        } catch (JSONException ex) {
            KinsisLog.sendExceptionLog("GetGroupDetailsClientEvent :: parseResponse : JSONException = " +ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected String getEventName() {
        return "getGroupDetailsV2";
    }

}
