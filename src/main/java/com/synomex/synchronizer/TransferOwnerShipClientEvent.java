/*
 * Moves a group's admin role to another member. The payload is the group manager's common group
 * request for an admin-changed activity, plus both admin ids. The local admin is changed only in
 * parseResponse.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.constant.AppConstant;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.service.GroupManager;

import org.json.JSONObject;

/**
 * Hands the group admin role to another member, with an admin-changed activity (type 6).
 */
public class TransferOwnerShipClientEvent extends SocketClientEventRequest {

    private Group group;
    private Member newAdmin;

    public TransferOwnerShipClientEvent(Context context, Group group, Member newAdmin) {
        super(context);
        this.group = group;
        this.newAdmin = newAdmin;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        try {
            object = GroupManager.getInstance().makeCommonJSONRequestForGroup(AppConstant.ActivityType.ACTIVITY_TYPE_ADMIN_CHANDED, group, newAdmin);
            // Old and new ids go side by side, read from this Group object and the chosen Member
            // at build time.
            object.put("adminUserID", group.adminUserId);
            object.put("newAdminUserID", newAdmin.userId);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a throwing put, drops the whole group payload for the base
            // class's default one.
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {
        return AppConstant.ChatIO.EVENT_TRANSFER_OWNER_SHIP;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        // Writes the new admin id by group id and ignores the response JSON.
        Group.updateGroupAdminUserId(group.groupId, newAdmin.userId);
    }
}
