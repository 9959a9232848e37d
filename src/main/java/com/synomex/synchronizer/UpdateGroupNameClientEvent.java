/*
 * Renames a group. It builds the common group request for a name-change activity with no member,
 * adds the new name and a serverEvent, and stores the name locally once parseResponse runs.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.constant.AppConstant;
import com.synomex.model.Group;
import com.synomex.service.GroupManager;

import org.json.JSONObject;

/**
 * Renames a group: "updateGroupV2" with a name-change activity (type 3) for the members.
 */
public class UpdateGroupNameClientEvent extends SocketClientEventRequest {

    private Group group;

    public UpdateGroupNameClientEvent(Context context, Group group) {
        super(context);
        this.group = group;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        try {
            // The null member is passed because a rename concerns the group as a whole, not one
            // member.
            object = GroupManager.getInstance().makeCommonJSONRequestForGroup(AppConstant.ActivityType.ACTIVITY_TYPE_GROUP_NAME_CHANGED, group, null);
            object.put("groupName", group.name);
            object.put("serverEvent", AppConstant.ChatIO.EVENT_GROUP_UPDATED);
        } catch (Exception ex) {
            ex.printStackTrace();
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {
        return AppConstant.ChatIO.EVENT_UPDATE_GROUP;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        // The stored name comes from the Group object this request was made with, not from the
        // server's reply.
        Group.updateGroupName(group.groupId, group.name);
    }
}
