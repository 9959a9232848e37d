/*
 * Keeps one synchroniser per event id in a static map, each wrapping one client event that runs in
 * HEAVY mode. getInstance builds the seven default entries on its first call and adds other ids on
 * demand; an id with no matching event yields null. sync and forceSync notify listeners that the
 * sync started and then fire the event. The isRuning flag blocks overlapping fires and is cleared
 * by the listener that fireEvent installs before each fire, which also notifies that the sync
 * finished. Progress is reported as a single step.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.App;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.gcm.GCMManager;
import com.synomex.utils.LogUtility;

import java.util.HashMap;
import java.util.Map;

public class GenericClientEventSynchroniser extends SynchronizerBase {
	
	public static final String CLASSTAG = GenericClientEventSynchroniser.class.getSimpleName();
	public static final String GenericSynchroniserClientEventUpdatePushIdentifier = "UpdatePushIdentifier";
	public static final String GenericSynchroniserClientEventORG = "ORG";
	public static final String GenericSynchroniserClientEventOrgFieldTag = "getTags";
	public static final String GenericSynchroniserClientEventUserIntegrations = "UserIntegrations";
	public static final String GenericSynchroniserClientEventUserIntegrationCommands = "UserIntegrationCommands";

	public static final String GenericSynchroniserClientEventSyncMobileV4 = "syncMobileV4";

	public static final String GenericSynchroniserClientEventSaveClickAnalysis = "SaveClickAnalysis";
	/**
	 * Stays null until the first getInstance call; keys are the event id constants below.
	 */
	static Map<String, GenericClientEventSynchroniser> synchroniserMap;
	/**
	 * True from just before the event fires until its listener's onFinish; isSyncInProgress and
	 * getCurrentStep read it.
	 */
	boolean isRuning;
	WebSocketClientEvent clientEvent;
	ExecutionMode executionMode;
	
	/**
	 * For an id that buildEventSynchronizer does not know, nothing is stored and null is returned,
	 * and every later call for that id tries to build it again.
	 */
	public static GenericClientEventSynchroniser getInstance(String eventID){
		if (synchroniserMap == null){
			synchroniserMap = new HashMap<String, GenericClientEventSynchroniser>();
			buildEventMap(App.getInstance().getApplicationContext());
		}
		GenericClientEventSynchroniser genericClientEventSynchroniser =  synchroniserMap.get(eventID);
		if (genericClientEventSynchroniser == null){
			// Covers ids that are not built by default and defaults whose construction failed
			// during buildEventMap.
			addEvent(App.getInstance().getApplicationContext(), eventID);
			genericClientEventSynchroniser =  synchroniserMap.get(eventID);
		}
		return genericClientEventSynchroniser;
	}
	/***
	 * Private constructor
	 */
	private GenericClientEventSynchroniser(WebSocketClientEvent clientEventP, ExecutionMode executionModeP){
		this.clientEvent = clientEventP;
		this.executionMode = executionModeP;
	}
	/***
	 * adding some default event
	 */
	private static void buildEventMap(Context context){
		// A default whose event constructor throws is left out of the map; getInstance retries it
		// later through addEvent.
		GenericClientEventSynchroniser synchroniser;
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventORG);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventORG, synchroniser);
		}
		
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventUpdatePushIdentifier);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventUpdatePushIdentifier, synchroniser);
		}
		
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventUserIntegrations);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventUserIntegrations, synchroniser);
		}
		
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventUserIntegrationCommands);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventUserIntegrationCommands, synchroniser);
		}
		
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventSyncMobileV4);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventSyncMobileV4, synchroniser);
		}
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventOrgFieldTag);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventOrgFieldTag, synchroniser);
		}
		synchroniser = buildEventSynchronizer(context, GenericSynchroniserClientEventSaveClickAnalysis);
		if(synchroniser != null){
			synchroniserMap.put(GenericSynchroniserClientEventSaveClickAnalysis, synchroniser);
		}
	}
	/***
	 * Builds and registers the synchroniser for the given event id.
	 */
	private static void addEvent(Context context, String eventId){
		GenericClientEventSynchroniser synchroniser = buildEventSynchronizer(context, eventId);
		if(synchroniser != null){
			synchroniserMap.put(eventId, synchroniser);
		}
	}
	
	/**
	 * Returns null for an unknown id or when the event constructor throws. The "syncMobileV4" id
	 * wraps SyncMobileV5RESTClient.
	 */
	private static GenericClientEventSynchroniser buildEventSynchronizer(Context context, String eventId){
		try{
			if(GenericSynchroniserClientEventORG.equals(eventId)){
				return new GenericClientEventSynchroniser(new OrgSyncClientEvent(context), ExecutionMode.HEAVY);
			}else if(GenericSynchroniserClientEventUpdatePushIdentifier.equals(eventId)){
				// The registration id is read here. fireEvent rebuilds this event before each fire,
				// so a changed id reaches the server.
				return new GenericClientEventSynchroniser(new GCMRegistrationIdSyncEvent(context, GCMManager.getRegistrationId(context)), ExecutionMode.HEAVY);
			}else if(GenericSynchroniserClientEventUserIntegrations.equals(eventId)){
				return new GenericClientEventSynchroniser(new UserIntegrationClientEvent(context), ExecutionMode.HEAVY);
			}else if(GenericSynchroniserClientEventUserIntegrationCommands.equals(eventId)){
				return new GenericClientEventSynchroniser(new SyncUserIntegrationCommandsEvent(context), ExecutionMode.HEAVY);
			}else if(GenericSynchroniserClientEventSyncMobileV4.equals(eventId)){
				return new GenericClientEventSynchroniser(new SyncMobileV5RESTClient(context), ExecutionMode.HEAVY);
			}else if(GenericSynchroniserClientEventOrgFieldTag.equals(eventId)){
				return new GenericClientEventSynchroniser(new GetAllTagsClientEvent(context), ExecutionMode.HEAVY);
			}else if(GenericSynchroniserClientEventSaveClickAnalysis.equals(eventId)){
				return new GenericClientEventSynchroniser(new SaveClickAnalysisClientEvent(context), ExecutionMode.HEAVY);
			}
		}catch (Exception e){
			LogUtility.printErrorMessage(CLASSTAG, e);
		}
		return null;
	}
	
	@Override
	public void sync(ExecutionMode executionMode) {
		// forceSync has no such check; it notifies that the sync started even when fireEvent then
		// skips because an event is still running.
		if(isSyncInProgress()){
			return;
		}
		forceSync(executionMode);
	}

	@Override
	public void forceSync(ExecutionMode executionMode) {
		notifyListnersSyncStarted();
		fireEvent();
	}
	
	private void fireEvent(){
		if(!isRuning && clientEvent != null){
			// Only the inner event is taken from the freshly built synchroniser; the map entry and
			// this instance's flag stay as they were.
			if(clientEvent instanceof GCMRegistrationIdSyncEvent){
				GenericClientEventSynchroniser fresh = buildEventSynchronizer(App.getInstance().getApplicationContext(), GenericSynchroniserClientEventUpdatePushIdentifier);
				if(fresh != null){
					clientEvent = fresh.clientEvent;
				}
			}
			// The listener is replaced before each fire. onFinish ignores the error and the
			// response, so success and failure end the sync in the same way.
			clientEvent.listener = new IWebSocketClientEvent() {
				
				@Override
				public void onFinish(com.synomex.model.Error error, Object responseJSON,	WebSocketClientEvent event) {
					isRuning = false;
					notifyListnersSyncFinished();
				}
			};
			// Set before fire, so a finish reported during fire, such as an immediate no-network
			// error, clears it again; set afterwards, it would stay true and block every later
			// sync.
			isRuning = true;
			clientEvent.fire();
		}else{
			LogUtility.printDebugMessage(CLASSTAG + ":fireEvent = sync is running or client event is null");
		}
	}

	@Override
	public boolean isNeedToSync() {
		// Every call to sync fires the event unless one is already running.
		return true;
	}

	@Override
	public String lastSyncDate() {
		// No sync date is tracked for these events.
		return null;
	}

	@Override
	public boolean isSyncInProgress() {
		return isRuning;
	}

	@Override
	public int totalNumberOfSyncStep() {
		return 1;
	}

	@Override
	public int getCurrentStep() {
		// Step 1 of 1 while the event runs, otherwise 0.
		return isRuning ? 1: 0;
	}
	
	
}
