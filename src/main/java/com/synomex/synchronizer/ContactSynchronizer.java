/*
 * Runs contact synchronisation as a small state machine held in one lazily created instance.
 * forceSync picks an entry point by ExecutionMode. HEAVY and MEDIUM go through startLoadContacts,
 * which fetches the server contact list when none has been loaded yet (state 2) and then uploads
 * new device contacts (state 3). LIGHT uploads an empty list with the last sync date. Every step
 * shares currentState and eMode, and both go back to 0 and IDLE when a run ends, which lifts the
 * in-progress guard.
 */
package com.synomex.synchronizer;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.backgroundtask.ContactSynchronizerTask;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.service.ContactManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSynchronizer extends SynchronizerBase {

	private static ContactSynchronizer contactSynchronizer;

	// 0 = idle, 1 = address book sync, 2 = get contacts, 3 = sync contacts
	private int currentState = 0;
	
	/**
	 * Mode of the run in progress. Later steps, such as the one after getContacts, read it again
	 * to choose between device contacts and an empty list.
	 */
	private ExecutionMode eMode = ExecutionMode.IDLE;

	private ContactSynchronizer() {
		super();
	}

	public static synchronized ContactSynchronizer getInstance() {

		if (contactSynchronizer == null) {
			contactSynchronizer = new ContactSynchronizer();
		}

		return contactSynchronizer;
	}

	@Override
	public void sync(ExecutionMode mode) {
		// isNeedToSync always returns true, so sync behaves like forceSync.
		if (isNeedToSync()) {
			forceSync(mode);
		}
	}

	@Override
	public void forceSync(ExecutionMode mode) {
		// A call made while a run is active (currentState not 0) is ignored, mode included.
		if (!isSyncInProgress()) {
			switch (mode) {
			case HEAVY:
				eMode = ExecutionMode.HEAVY;
				startFullSync();
				break;
			case MEDIUM:
				eMode = ExecutionMode.MEDIUM;
				startLoadContacts();
				break;
			case LIGHT:
				eMode = ExecutionMode.LIGHT;
				startLightSync(mode);
				break;
			case IDLE:
			default:
				eMode = ExecutionMode.IDLE;
				break;
			}
		}
	}

	private void startLightSync(ExecutionMode mode) {
		super.notifyListnersSyncStarted();
		startSyncContacts(mode);
	}

	private void startFullSync() {
		super.notifyListnersSyncStarted();
		startAdressBookSync();
	}

	@Override
	public boolean isNeedToSync() {
		// we saved last synctime in local, we pass same to server every time.
		// If same date is pass to server, there will be 0 update.

		return true;
	}

	@Override
	public String lastSyncDate() {

		AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();

		long lastSyncContactDate = authenticatedUser.getContactSyncTime();
		long lastLoadContactDate = authenticatedUser.getLoadContactTime();

		// Prefers the last contact-sync time, then the last full load time, otherwise null. For
		// example, a sync time of 0 and a load time above 0 yield the load time formatted as a UTC
		// string.
		return lastSyncContactDate > 0 ? Utility.convertToUTCTimeZone(
				lastSyncContactDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : lastLoadContactDate > 0 ? Utility.convertToUTCTimeZone(
				lastLoadContactDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : null;
	}

	@Override
	public boolean isSyncInProgress() {
		return currentState != 0;
	}

	@Override
	public int totalNumberOfSyncStep() {
		return 4;
	}

	private void startAdressBookSync() {
		currentState = 1;
		super.notifyListnersSyncStateChanged();
		startLoadContacts();
	}

	private void startLoadContacts() {

		// A load time of 0 or less means the full list was never saved, so the server copy is
		// fetched first; otherwise the run goes straight to state 3.
		if (AuthenticatedUser.currentUser().getLoadContactTime() <= 0) {
			currentState = 2;
			super.notifyListnersSyncStateChanged();
			callGetContact();
		} else {
			startSyncContacts(eMode);
		}
	}

	private void startSyncContacts(ExecutionMode mode) {
		currentState = 3;
		super.notifyListnersSyncStateChanged();
		List<UserInfo> contacts;
		// LIGHT sends no device contacts; the other modes send whatever
		// ContactManager.getNewContact returns.
		if (mode == ExecutionMode.LIGHT) {
			contacts = new ArrayList<UserInfo>();
		} else {
			contacts = ContactManager.getNewContact();
		}
		// When there is no stored date, "0" is sent in its place.
		callSyncContact(contacts, TextUtils.isEmpty(lastSyncDate()) ? "0" : lastSyncDate());
	}

	private void callGetContact() {

		// With no current user the run ends at once, so the state does not stay non-zero and block
		// later syncs.
		if (!Utility.isCurrentUserExist()) {
			currentState = 0;
			eMode = ExecutionMode.IDLE;
			notifyListnersSyncFinished();
			return;
		}

		final ContactManager contactManager = ContactManager.getInstance();
		contactManager.getContactsFromServer(new ChatManager.DataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject obj) {

				contactManager.cancelTimer();
				
				LogUtility.printInfoMessage("GetContact() =======> success");
				// The load time is saved only when the save succeeded, so a failed save makes the
				// next run fetch the full list again.
				boolean isContactSaved = contactManager.parseAndSaveUserContact(obj, "users");
				if (isContactSaved) {
					AuthenticatedUser.currentUser().saveLoadContactTime(SynomexHelper.getCurrentDateTimeInMS());
				}
				startSyncContacts(eMode);
			}

			@Override
			public void onError(JSONObject obj) {

				contactManager.cancelTimer();
			
				try {
					LogUtility.printInfoMessage("GetContact() =======> fail");
					if (obj != null) {
						int statusCode = obj.getInt("statusCode");
						// A timeout ends the whole run. Any other error, or a status that can't be
						// read, still moves on to the contact sync.
						if (statusCode == STATUS_TIMEOUT) {
							currentState = 0;
							eMode = ExecutionMode.IDLE;
							notifyListnersSyncFinished();
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					// Ignoring exception
				}
				startSyncContacts(eMode);

			}
		});

	}

	private void callSyncContact(final List<UserInfo> contacts, final String date) {

		final ContactManager contactManager = ContactManager.getInstance();

		contactManager.sendContactList(contactManager.createJSONArray(contacts), date, new ChatManager.DataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject obj) {
				
				LogUtility.printInfoMessage("SyncContact() =====> success");

				contactManager.cancelTimer();
				try {
					String serverDate = (String) Utility
							.getJsonObjectValue(obj, "serverDate");
					long serverDateInMs = Utility.convertUTCDateToLocalDate(serverDate);					

					boolean isSaveContact = contactManager.parseAndSaveUserContact(obj, "contacts");
					
					contactManager.parseAndDeleteUsersFromContact(obj, "deletedObjects");
					
					// The sync time is saved only when contacts were saved. It uses
					// serverDateInMs, or the device's current time when that value is 0, and
					// lastSyncDate returns it for the next run.
					if (isSaveContact) {
						AuthenticatedUser
								.currentUser()
								.saveSyncContactTime(
										(serverDateInMs == 0 ? SynomexHelper
												.getCurrentDateTimeInMS()
												: serverDateInMs));
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					LogUtility.printErrorMessage("ContactSynchronize", ex);
					KinsisLog.sendExceptionLog("ChangePasswordClientEvent :: onSuccess : Exception = "+ex.getMessage());
				}
				// The state is reset before listeners are notified, so a forceSync issued from a
				// listener callback can start a new run.
				currentState = 0;
				eMode = ExecutionMode.IDLE;
				notifyListnersSyncFinished();
			}

			@Override
			public void onError(JSONObject obj) {
				if (obj != null)
					KinsisLog.putError("ContactSynchronize :: onError :"+obj.toString());
				LogUtility.printInfoMessage("SyncContact() =====> fail");
				contactManager.cancelTimer();
				try {
					if (obj != null) {
						int statusCode = obj.getInt("statusCode");
						// Status 1101 triggers a token refresh. If the refresh returns a result,
						// the same contacts and date are sent again; otherwise the run finishes.
						if (statusCode == 1101) {
							refreshTokenV2(
									App.getInstance().getApplicationContext(),
									new IWebSocketClientEvent() {

										@Override
										public void onFinish(com.synomex.model.Error error,
												Object process,
												WebSocketClientEvent socketClientEvent) {
											if (process != null) {
												callSyncContact(contacts, date);
											} else {
												currentState = 0;
												eMode = ExecutionMode.IDLE;
												notifyListnersSyncFinished();
											}

										}
									});
							// Returning here keeps the run active until the refresh callback
							// either retries or finishes it.
							return;
						}
					}
				} catch (JSONException e) {
				 	e.printStackTrace();
				 	  KinsisLog.sendExceptionLog("ChangePasswordClientEvent :: onError : JSONException = "+e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					 KinsisLog.sendExceptionLog("ChangePasswordClientEvent :: onError : Exception = "+e.getMessage());
				}
				// Reached for every error other than status 1101, including a null error object.
				currentState = 0;
				eMode = ExecutionMode.IDLE;
				notifyListnersSyncFinished();
			}
		});

	}

	@Override
	public int getCurrentStep() {
		
		return currentState;
	}
	
	
	public ExecutionMode getMode()
	{
		return eMode;
	}

	public void startContactSyncTask(ExecutionMode mode) {
		// Without a network connection the task is not started and no listener is notified.
		if (Utility.isNetworkAvailable(App.getInstance().getApplicationContext())) {
			
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
			// executor lets this task run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ContactSynchronizerTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, mode);
			} else {
				new ContactSynchronizerTask().execute(mode);		
			}
		}
		
	}
		
}
