/*
 * Adds or removes members through the group manager's add/delete payload. After a response, the
 * local database is updated to match: added members are saved from the response, and removed ones
 * are deleted one by one.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.constant.AppConstant;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.service.GroupManager;

import org.json.JSONObject;

/**
 * Adds (isMemberAdded) or removes the group's listed members in one "updateGroupV3" request.
 */
public class UpdateGroupV3ClientEvent extends SocketClientEventRequest {

    private Group group;
    private boolean isMemberAdded;

    public UpdateGroupV3ClientEvent(Context context, Group group, boolean isMemberAdded) {
        super(context);
        this.group = group;
        this.isMemberAdded = isMemberAdded;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        try {
            // The flag decides whether the manager builds an add or a delete payload for the
            // members held in group.
            object = GroupManager.getInstance().createAddDeleteMemberJSObject(group, isMemberAdded);
        } catch (Exception ex) {
            ex.printStackTrace();
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {
        return AppConstant.ChatIO.EVENT_UPDATE_GROUP_V3;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        if (isMemberAdded) {
            // Added members are saved from the server's reply, so the saved data is what the
            // server returned.
            group.saveMember(context, rootJSON, group);
        } else {
            // The removal ignores the reply: every member listed in group.groupMembers is deleted
            // by user id, so the list must hold only the members being removed.
            for (Member member : group.groupMembers) {
                group.removeMemberFromGroupInLocalDB(context, member.userId);
            }
        }
    }
}
