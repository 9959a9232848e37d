/*
 * Sends a profile photo change through the "updateProfileV2" event, carrying the photo id and
 * thumbnail with a serverEvent of "contactUpdate". The base SocketClientEventRequest drives
 * sending and replies; this class supplies the payload and the event name.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.service.ChatManager;
import com.synomex.utils.Utility;

import org.json.JSONObject;

public class ProfilePhotoUpdateClientEvent extends SocketClientEventRequest implements ChatManager.DataListener<JSONObject> {

    private String photoId;
    private String profileThumb;

    /**
     * The context is required, and both strings must be non-empty. An empty string is rejected the
     * same way as null, as NullPointerException.
     */
    public ProfilePhotoUpdateClientEvent(Context context,String photoId, String profileThumb) throws Exception {

        super(context);
        if (context == null)
            throw new IllegalArgumentException("Invalid context");
        if (Utility.isEmpty(photoId)) {
            throw new NullPointerException("Photo Id is null");
        }
        if (Utility.isEmpty(profileThumb)) {
            throw new NullPointerException("file path is null");
        }

        this.photoId = photoId;
        this.profileThumb = profileThumb;
    }

    public String getPhotoId() {

        return photoId;
    }

    public String getProfileThumb() {

        return profileThumb;
    }

    @Override
    protected JSONObject buildPayload() {

        JSONObject object;
        try {
            object = constructEmitJSONObject(context);
            object.put("serverEvent", "contactUpdate");
            object.put("photoID", photoId);
            object.put("profileThumb", profileThumb);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the emit object cannot be built or filled, the base payload is sent instead,
            // without the photo fields.
            object = super.buildPayload();
        }
        return object;
    }

    @Override
    protected String getEventName() {

        return "updateProfileV2";
    }
}
