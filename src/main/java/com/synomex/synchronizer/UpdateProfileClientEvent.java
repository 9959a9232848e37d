/*
 * Updates one profile field. The value is kept as an Object so that the String and int
 * constructors put a JSON string or number. The update type picks which key carries it, and
 * serverEvent "contactUpdate" is added.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.fragment.UserProfileFragment;

import org.json.JSONObject;

/**
 * Updates one profile field over "updateProfileV2": update type 1 the name, 2 the status, 4 the
 * last-seen privacy.
 */
public class UpdateProfileClientEvent extends SocketClientEventRequest {

    /**
     * Holds either a String (name or status) or an Integer (privacy), depending on the constructor
     * used.
     */
    private Object value;
    private int updateType;

    public UpdateProfileClientEvent(Context context, String value, int updateType) {
        super(context);
        this.value = value;
        this.updateType = updateType;
    }

    public UpdateProfileClientEvent(Context context, int value, int updateType) {
        super(context);
        this.value = value;
        this.updateType = updateType;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        try {
            object = constructEmitJSONObject(context);
            // The nickname type gives "name" and the status type gives "status". Any other type,
            // for example 4, falls through to "lastSeenPrivacy".
            object.put(updateType == UserProfileFragment.PROFILE_NICKNAME_TYPE ? "name" : updateType == UserProfileFragment.PROFILE_STATUS_TYPE ? "status" : "lastSeenPrivacy", value);
            object.put("serverEvent", "contactUpdate");
        } catch (Exception ex) {
            ex.printStackTrace();
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {
        return "updateProfileV2";
    }
}
