/*
 * Fetches the user's custom app integrations. From the reply it stores per-content-type URLs,
 * rewrites the toolbar menus and saves each integration with its commands. Unless this is the
 * first sync, buildPayload adds the locally known app versions and keeps that array. parseResponse
 * later passes its integration ids to a follow-up file-details event, fired only when at least one
 * integration is flagged to load from the client. The static helpers create the request on the
 * main looper and either broadcast an update intent or forward to a caller's listener.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.dao.IntegrationDAO;
import com.synomex.dao.ToolbarMenuDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.dto.Integration;
import com.synomex.pref.SynomexPref;
import com.synomex.service.GetFileMobileDetailsClientEvent;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserSynoMexIntegrationsV2Rest extends RESTClientRequest {

	/**
	 * Set only through the constructor. On first sync no version array is sent and
	 * allCustomAppIntegrationsJSONArr stays null.
	 */
	private boolean isFromFirstSync = false;
	/**
	 * Written by buildPayload and read by parseResponse, so its value depends on buildPayload
	 * having run on this same instance first.
	 */
	private JSONArray allCustomAppIntegrationsJSONArr = null;

	public GetUserSynoMexIntegrationsV2Rest(Context context) {
		super(context);
	}

	public GetUserSynoMexIntegrationsV2Rest(Context context,boolean isFromFirstSync){
		super(context);
		this.isFromFirstSync = isFromFirstSync;
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObject = null;
		try {
			jsonObject = constructEmitJSONObject(context);
			
			if(!isFromFirstSync){
				// Only JSONException triggers the base payload fallback below; other exceptions
				// propagate out of buildPayload.
				allCustomAppIntegrationsJSONArr = IntegrationDAO.buildJSONArrIntegrationAppVer(true);
				jsonObject.put("appVer", allCustomAppIntegrationsJSONArr);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = super.buildPayload();
		}
		return jsonObject;
	}
	
	@Override
	protected String getEventName() {
		return "getUserMyBeepsIntegrationsV2Rest";
	}
	
	/**
	 * Stores the integration urls, updates the toolbar menus and saves the custom app
	 * integrations with their commands.
	 */
	@Override
	protected void parseResponse(JSONObject rootJSON) {
		try{
			JSONArray integartionUrlsJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "integartionUrls");
			if(integartionUrlsJSArr != null){
				SynomexPref synomexPref = new SynomexPref(context);
				for(int i=0; i<integartionUrlsJSArr.length(); i++){
					JSONObject obj = integartionUrlsJSArr.getJSONObject(i);
					int contentType = Utility.getJsonObjectIntValue(obj, "contentType");
					String url = (String) Utility.getJsonObjectValue(obj, "url");
					// Each URL is stored under a key built from its content type: contentType 3
					// gives key "contentType_3". A later entry with the same type overwrites an
					// earlier one.
					synomexPref.setValue("contentType_"+contentType, url);
				}
			}
			JSONArray rightMenuJSArr = (JSONArray) Utility.getJsonObjectValue(rootJSON, "data");
			if(rightMenuJSArr != null){
				ToolbarMenuDAO toolbarMenuDAO = new ToolbarMenuDAO(context);
				// Toolbar menus are rewritten from the whole data array before the integrations
				// are processed one by one.
				toolbarMenuDAO.updateAllToolbarMenus(rightMenuJSArr);
			}
			if(rightMenuJSArr != null)
			{
				boolean isOneLoadFromClient = false ;
				for(int i = 0 ; i < rightMenuJSArr.length() ; i++)
				{
					JSONObject jsonObj = rightMenuJSArr.getJSONObject(i);
					// getString throws when integrationID is missing, and the outer catch then
					// skips all remaining entries. Integrations saved before that point stay
					// saved.
					String integrationID = jsonObj.getString("integrationID");
					int loadFromClient = Utility.getJsonObjectIntValue(jsonObj, "lFC");
					IntegrationDAO integrationDAO = new IntegrationDAO(context, jsonObj);
					Integration integration = integrationDAO.getIntegration();
					if(integration != null)
					{
						integration.setCustomApp(true); // integration is custom App
						integration.setAuthUserId(AuthenticatedUser.currentUser().getUserId());
						// The lFC value is stored as the load-from-client flag, and a value of 1
						// later decides whether the follow-up event fires.
						integration.setLoadFromClient(loadFromClient);
						// parse integration commands 
						List<IntegrationCommand> integrationCommands = new ArrayList<IntegrationCommand>();
						
						JSONArray commands = (JSONArray) Utility.getJsonObjectValue(jsonObj, "commands");
						if (commands != null) {
							
							for (int j = 0; j < commands.length(); j++) {
								JSONObject commandJSON = commands.getJSONObject(j);
								IntegrationCommandDAO integrationCommandDAO = new IntegrationCommandDAO(
										context);
								// Each command is written to the database first and then read back
								// from the DAO. Only commands the DAO returns are attached.
								integrationCommandDAO.updateIntegrationCommandForApps(commandJSON,
										integration.getIntegrationId()); /* update into db */

								IntegrationCommand integrationCommand = integrationCommandDAO
										.getIntegrationCommand();
								if (integrationCommand != null) {
									// Attached commands are tagged with the reply's integrationID
									// string, not the id of the parsed integration object.
									integrationCommand.setIntegrationId(integrationID);
									integrationCommands.add(integrationCommand);
								}
							}
						}
						
						integration.setIntegrationCommands(integrationCommands);
						if(loadFromClient == 1)
							isOneLoadFromClient = true ;
						// Saving happens per entry, so a failure in a later entry leaves earlier
						// integrations stored.
						integration.save(context);
					}
				}
				// fetch file mobile details when at least one integration loads from client
				if(AuthenticatedUser.currentUser() != null && !TextUtils.isEmpty(new SynomexPref(App.getInstance().getApplicationContext()).getUserId())
						&& isOneLoadFromClient){
					GetFileMobileDetailsClientEvent event = new GetFileMobileDetailsClientEvent(getContext(), isFromFirstSync, getAllCustomAppIntegrationsJSONArr(allCustomAppIntegrationsJSONArr));
					event.setListener(new IWebSocketClientEvent() {
						
						// This listener is empty, so the follow-up event's outcome is ignored
						// here.
						@Override
						public void onFinish(com.synomex.model.Error error, Object process,
								WebSocketClientEvent socketClientEvent) {
						}
					});
					event.fire();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			KinsisLog.sendExceptionLog("GetUserSynoMexIntegrationsV2Rest :: parseResponse : Exception ="+e.getMessage());
		}
	}

	/**
	 * @param allCustomAppIntegrationsJSONArr integartionID array
	 * @return non-empty integrationIDs, or null if the given array is null
	 */
	private JSONArray getAllCustomAppIntegrationsJSONArr(JSONArray allCustomAppIntegrationsJSONArr){
		// Collects the intID string of each element. Elements that are not objects, lack intID or
		// hold an empty value are skipped one by one: [{"intID":"a"},{"intID":""},{}] gives ["a"].
		JSONArray jsonArray = null;
		if(allCustomAppIntegrationsJSONArr == null){
			jsonArray = null;
		}else{
			jsonArray = new JSONArray();
			try{
				for(int i = 0; i< allCustomAppIntegrationsJSONArr.length(); i++){
					try{
					String intID = allCustomAppIntegrationsJSONArr.getJSONObject(i).getString("intID");
					if(!TextUtils.isEmpty(intID)){
						jsonArray.put(intID);
					}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * Get Integration ID list of the custom app integrations
	 * @return integtaion id list
	 */
	private JSONArray getBuildIntegrationIDJsonArray(){
		// Returns an empty array, not null, when no integrations are found or the lookup throws.
		JSONArray intIDArry = new JSONArray();
		try{
			IntegrationDAO integrationDAO = new IntegrationDAO(getContext());
			List<Integration> intList = integrationDAO.getAllCustomAppIntegrations(true);
			if(intList != null){
				for(Integration integration : intList){
					intIDArry.put(integration.getIntegrationId());
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return intIDArry;
	}
	

	/**
	 * Retrieve User Right Menu
	 */
	public static void getUserAppIntegrationsFromServer(final Context context, final boolean isFromFirstSync) {
		try {
			// Exceptions during setup or firing are only printed; no listener hears of them.
			GetUserSynoMexIntegrationsV2Rest requestObject = new GetUserSynoMexIntegrationsV2Rest(context, isFromFirstSync);
			requestObject.setLooper(Looper.getMainLooper());
			requestObject.setListener(new IWebSocketClientEvent() {

				@Override
				public void onFinish(com.synomex.model.Error error, Object process,
						WebSocketClientEvent socketClientEvent) {
					// A broadcast goes out only when the result object is non-null, whatever the
					// error argument holds.
					if(process != null){
						context.sendBroadcast(new Intent("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER"));
					}
				}
			});
			requestObject.fire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void getUserAppIntegrationsFromServer(final Context context, final boolean isFromFirstSync, IWebSocketClientEvent iWebSocketClientEvent) {
		try {
			GetUserSynoMexIntegrationsV2Rest requestObject = new GetUserSynoMexIntegrationsV2Rest(context, isFromFirstSync);
			requestObject.setLooper(Looper.getMainLooper());
			// Same setup as the helper above, but the outcome goes to the caller's listener
			// instead of a broadcast.
			requestObject.setListener(iWebSocketClientEvent);
			requestObject.fire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
