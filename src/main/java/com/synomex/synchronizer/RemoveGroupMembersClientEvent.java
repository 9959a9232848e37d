/*
 * Removes members from a group through the "removeMembersFromGroupV2" event. GroupManager builds
 * the payload from the given group, and the removal is mirrored in the local database when the
 * reply arrives.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.service.GroupManager;

import org.json.JSONObject;

public class RemoveGroupMembersClientEvent extends SocketClientEventRequest {

    private Group group;

    public RemoveGroupMembersClientEvent(Context context, Group group) {

        super(context);
        this.group = group;
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject object;
        try {

            object = GroupManager.getInstance().createRemoveGroupMembersJsonObject(group);

        } catch (Exception ex) {
            ex.printStackTrace();
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {

        super.parseResponse(rootJSON);

        // Local rows change only when the reply has a "groupMembers" key. Each member in
        // group.groupMembers is then removed, whatever the reply lists.
        if (rootJSON.has("groupMembers")) {

            for (Member member : group.groupMembers) {
                group.removeMemberFromGroupInLocalDB(context, member.userId);
            }
        }
    }

    @Override
    protected String getEventName() {

        return "removeMembersFromGroupV2";
    }
}
