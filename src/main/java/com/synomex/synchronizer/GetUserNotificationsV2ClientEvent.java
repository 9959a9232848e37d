/*
 * Request event for the user's notifications. It sends the common emit payload unchanged and falls
 * back to the base class payload when building it throws.
 */
package com.synomex.synchronizer;

import android.content.Context;

import org.json.JSONObject;

public class GetUserNotificationsV2ClientEvent extends RESTClientRequest {

   public GetUserNotificationsV2ClientEvent(Context context) {
       super(context);
   }

   @Override
   protected JSONObject buildPayload() {
       JSONObject jsonObject = null;
       try {
           jsonObject = constructEmitJSONObject(context);
       } catch (Exception e) {
           e.printStackTrace();
           jsonObject = super.buildPayload();
       }
       return jsonObject;
   }

   @Override
   protected String getEventName() {
       return "getUserNotificationsV2";
   }
}
