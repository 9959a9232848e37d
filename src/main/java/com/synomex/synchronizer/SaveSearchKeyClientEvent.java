/*
 * Saves a search string on the server under the "saveSearchKeys" event. The key appears twice: at
 * the top level of the common emit object, and inside a nested emitData object that also names the
 * server event.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.model.AuthenticatedUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchKeyClientEvent extends SocketClientEventRequest {
	
	private String searchString;
	
	public SaveSearchKeyClientEvent(Context context, String searchString) {
		super(context);
		this.searchString = searchString;
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj = new JSONObject();

		try {
			JSONObject	jsonEmitData = new JSONObject();
			jsonEmitData.put("searchKey", searchString);
			jsonEmitData.put("serverEvent", "saveSearchKeys");
			
			JSONArray jArray = new JSONArray();
			jArray.put(AuthenticatedUser.currentUser().getUserId());
			
			jsonObj = constructEmitJSONObject(getContext());

			jsonObj.put("searchKey", searchString);			
			jsonObj.put("emitData", jsonEmitData);			
		
		} catch (JSONException e) {
			// On a JSON error the object built so far is returned, which may still be the empty
			// one created above.
			e.printStackTrace();
		}
		
		return jsonObj;
	}

	@Override
	protected String getEventName() {
        return "saveSearchKeys";
	}
}
