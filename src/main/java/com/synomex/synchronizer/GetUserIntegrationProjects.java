/*
 * Request event that fetches the projects of one integration. It copies the command's integration
 * id, search field and default field onto the common emit payload.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.IntegrationCommand;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

public class GetUserIntegrationProjects extends RESTClientRequest implements ChatManager.DataListener<JSONObject> {

    private IntegrationCommand command;

    /**
     * Context and command are required. super(context) runs before the context check. A null
     * command is rejected here, because buildPayload dereferences it without checking.
     */
    public GetUserIntegrationProjects(Context context,IntegrationCommand command) throws Exception {
        super(context);
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        if (command == null) {
            throw new NullPointerException("Command object is null");
        }
        this.command = command;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = null;
        try {
            jsonObject = constructEmitJSONObject(context);
            jsonObject.put("integrationID", command.getIntegrationId());
            jsonObject.put("searchField", command.getSearchField());
            jsonObject.put("defaultField", command.getDefaultField());
        } catch (Exception e) {
            // On any failure the base payload is used, so none of the command fields reach the
            // server.
            e.printStackTrace();
            jsonObject = super.buildPayload();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "getUserIntegrationProjects";
    }

}
