/*
 * Deletes a group through the "removeGroupV2" event and, when the server replies, removes the
 * group from the local database. The payload tells each member listed locally for the group that
 * it was deleted, with serverEvent "groupDeleted".
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.pref.SynomexPref;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoveGroupClientEvent extends SocketClientEventRequest {

    private String groupId;

    public RemoveGroupClientEvent(Context context, String groupId) {

        super(context);
        this.groupId = groupId;
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject object;
        try {

            // The member ids come from the local member table for this group; they address the
            // deletion notice.
            java.util.ArrayList<String> ids = Member.getGroupMemberIDList(context, groupId);

            JSONArray emitUserArray = constructEmitUser(ids, null);
            JSONObject emitData = new JSONObject();
            emitData.put("groupID", groupId);
            emitData.put("serverEvent", "groupDeleted");
            object = constructEmitJSONObject(context, emitUserArray, emitData);

            SynomexPref prefs = new SynomexPref(context);

            // The token and group id are also set at the top level, outside emitData.
            object.put("token", prefs.getToken());
            object.put("groupID", groupId);

        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the base payload is sent instead, without the group fields.
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {

        super.parseResponse(rootJSON);

        // The application context is used here, not the one held by the request.
        Context context = App.getInstance().getApplicationContext();

        Group.removeGroupFromDB(context, groupId);
    }

    @Override
    protected String getEventName() {
        return "removeGroupV2";
    }
}
