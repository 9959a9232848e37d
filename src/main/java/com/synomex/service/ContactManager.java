/*
 * Wraps the contact-related socket events and the local contact table. Request methods build a
 * JSON payload, either the inherited auth object from buildAuthJsonObject or a token object, and
 * send it through the inherited fireEvent or fireAsyncTask. Replies reach a
 * ChatManager.DataListener. Server user arrays are turned into ContentProviderOperations by
 * Utility.parseUserDataFromJsonObject and applied in one batch. sendContactList also arms a
 * 20-second timeout held in the shared timer field, which startTimer and cancelTimer replace and
 * clear.
 */
package com.synomex.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager extends SocketManager  implements IManagerCallBack {

    public static final String TAG = ContactManager.class.getSimpleName();
    /**
     * Holds the one pending timeout; startTimer cancels any earlier one before storing a new
     * Timer, so at most one is scheduled per instance.
     */
    private Timer timer;

    public ContactManager(){
        // Runs the inherited initialize before any event is fired; retryConnect and
        // isSocketIOConnected read the inherited socketIOFactory.
        super.initialize();
    }
    static ContactManager contactManager;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ContactManager getInstance() {
        if(contactManager == null){
            contactManager = new ContactManager();
        }
        return contactManager;
    }
    /**
     * A JSONException while building the sync payload is logged and the listener is never called.
     */
    public void getContactsFromServer(ChatManager.DataListener<JSONObject> dataListener) {
        try {
            JSONObject jsonObject = makeJSONForContactsSync();
            fireAsyncTask("syncPeopleV2", jsonObject,dataListener);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtility.printErrorMessage("ContactManager", e);
        }
    }
    private JSONObject makeJSONForContactsSync() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("organizationID",AuthenticatedUser.currentUser().getOrgID());
        jsonObject.put("userId",AuthenticatedUser.currentUser().getUserId());
        jsonObject.put("deviceType","mobile");
        // sinceDate is the user's last contact sync time converted to UTC and formatted as
        // ISO-8601 with milliseconds and a literal Z suffix.
        jsonObject.put("sinceDate", Utility.convertToUTCTimeZone(AuthenticatedUser.currentUser().getContactSyncTime(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        return jsonObject;
    }
    /**
     * Nests one contact object under "contact" in the auth payload; the acknowledgement's first
     * argument goes to Utility.parseResponse, which hands the result to the listener.
     */
    public void addNewContact(UserInfo userInfo, final ChatManager.DataListener<JSONObject> dataListener) {
        try {
            JSONObject jsonObject = buildAuthJsonObject(App.getInstance().getApplicationContext());
            JSONObject jsonContact = getContactJSONObject(userInfo);
            jsonObject.put("contact", jsonContact);
            fireEvent("user:add_contact", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    LogUtility.printInfoMessage(TAG+" : fireEvent :: user:add_contact ACKNOWLEDGE CALLBACK");
                    Utility.parseResponse(args[0],dataListener);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The date string is sent unchanged as sinceDate, unlike the sync request, which formats its
     * own date.
     */
    public void sendContactList(JSONArray contactArray, String date, final ChatManager.DataListener<JSONObject> dataListener) {
        try {
            JSONObject jsonObject = buildAuthJsonObject(App.getInstance().getApplicationContext());
            jsonObject.put("sinceDate", date);
            jsonObject.put("contacts", contactArray);
            fireEvent("user:send_contact_list", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    LogUtility.printInfoMessage(TAG+" : fireEvent :: user:send_contact_list ACKNOWLEDGE CALLBACK");
                    Utility.parseResponse(args[0],dataListener);
                }
            });
            // Armed after fireEvent returns, so the listener gets onError with statusCode 2002 if
            // cancelTimer does not run within 20 seconds.
            startTimer(dataListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void retryConnect() {
        socketIOFactory.retryConnect();
    }
    @Override
    public boolean isSocketIOConnected() {
        return socketIOFactory.isSocketIOConnected();
    }

    /**
     * Authenticates with the stored token from SynomexPref rather than the auth object and sends
     * the "contactUpdate" event.
     */
    public void getProfileImage(String mobileNumber, String contactId, ChatManager.DataListener<JSONObject> dataListener) {
        try {
            JSONObject jsonObject = createJsonObject(mobileNumber,contactId);
            fireEvent("contactUpdate", jsonObject,dataListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private JSONObject createJsonObject(String phoneNumber, String contactId) throws JSONException {
        SynomexPref synomexPref = new SynomexPref(App.getInstance().getApplicationContext());
        String token = synomexPref.getToken();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", token);
        jsonObject.put("mNumber", phoneNumber);
        jsonObject.put("userId", contactId);
        return jsonObject;
    }
    @Override
    public void onSuccess(ServiceResponse result) {

    }

    @Override
    public void onFailure(ServiceResponse result) {

    }

    /**
     * Adds one entry per contact; a JSONException leaves the loop, so the entries built before it
     * are returned.
     */
    public JSONArray createJSONArray(List<UserInfo> result) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (UserInfo contact : result) {
                JSONObject jsonObject = getContactJSONObject(contact);
                jsonArray.put(jsonObject);
                LogUtility.printInfoMessage(jsonObject.toString());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Single-contact variant; a JSONException returns an empty array.
     */
    public JSONArray createJSONArray(UserInfo contact) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = getContactJSONObject(contact);
            jsonArray.put(jsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonArray;
    }


    /**
     * The number goes under both mNumber and addressBookPhone. The name prefers addressBookName,
     * so with addressBookName "" and getName() "Sam" the name sent is "Sam".
     */
    public JSONObject getContactJSONObject(UserInfo contact) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String phoneNumber = contact.getPhoneNumber();
        jsonObject.put("mNumber", phoneNumber);
        jsonObject.put("name", TextUtils.isEmpty(contact.addressBookName) ? contact.getName() : contact.addressBookName);
        jsonObject.put("addressBookPhone", phoneNumber);
        return jsonObject;
    }

    /**
     * Parses the user entries stored under the given key and broadcasts a user reload
     * when the list is not empty.
     */
    public boolean parseAndSaveUserContact(JSONObject obj, String key) {
        // Stays false when the array is empty or when getJSONArray throws because the key is
        // missing or not an array.
        boolean success = false;
        try {
            Context context = App.getInstance().getApplicationContext();
            JSONArray jsonArray = obj.getJSONArray(key);
            if (jsonArray != null && jsonArray.length() != 0) {
                LogUtility.printInfoMessage("parseAndSaveUserContact ===> key :: " + key + " AND Json Length :: " + jsonArray.length());
                // Create a batch operation
                ArrayList<ContentProviderOperation> oprs = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Skips null entries so that getJSONObject does not throw and abandon the
                    // whole batch.
                    if (jsonArray.isNull(i)) {
                        continue;
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
						Utility.parseUserDataFromJsonObject(jsonObject, oprs);
                    }
                }
				// All operations are collected first and applied together; the reload broadcast is
				// sent only after the rows are written.
				Utility.applyBatch(oprs);
				App.getInstance().getApplicationContext().sendBroadcast(new Intent("${applicationId}.ACTION_LOAD_USER"));
				success = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Each array entry is read as a user id string and deleted locally. Every path returns false,
     * so the result does not tell whether anything was removed.
     */
    public boolean parseAndDeleteUsersFromContact(JSONObject obj, String key) {
        try {
            Context context = App.getInstance().getApplicationContext();
            JSONArray jsonArray = obj.getJSONArray(key);
            if (jsonArray != null && jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String userId = jsonArray.getString(i);
                    UserInfo.removeUserForID(context, userId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes one user object through the same batch path; JSONException propagates to the caller
     * instead of being caught.
     */
    public void saveUserContact(Context context, JSONObject jsonObject) throws JSONException {
        ArrayList<ContentProviderOperation> oprs = new ArrayList<>();
        // Create a batch operation
        Utility.parseUserDataFromJsonObject(jsonObject, oprs);
        Utility.applyBatch(oprs);
    }

    /**
     * A null phNumber or userId is left out of the payload. A JSONException is printed, and any
     * other exception is dropped without logging.
     */
    public void getContactDetails(String phNumber, String userId, ChatManager.DataListener<JSONObject> dataListener) {
        try {
            JSONObject jsonObject = buildAuthJsonObject(App.getInstance().getApplicationContext());
            if (phNumber != null) {
                jsonObject.put("mNumber", phNumber);
            }
            if (userId != null) {
                jsonObject.put("userId", userId);
            }
            fireEvent("user:get_user_details", jsonObject,dataListener);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
        }
    }

    /**
     * The payload is the same for both actions; only the event name chosen from isBlocked differs.
     */
    public void blockOrUnblockUserContact(String userId, boolean isBlocked, ChatManager.DataListener<JSONObject> dataListener) {
        try {
            JSONObject jsonObject = buildAuthJsonObject(App.getInstance().getApplicationContext());
            if (userId != null) {
                jsonObject.put("userId", userId);
            }
            if (isBlocked) {
                fireEvent("user:block_user", jsonObject,dataListener);
            } else {
                fireEvent("user:unblock_user", jsonObject,dataListener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects every column of rows where both userId and personId are null, converts each through
     * UserInfo.getContact, and closes the cursor in finally. Any exception is printed and the
     * contacts gathered so far are returned.
     */
    public static List<UserInfo> getNewContact() {
        List<UserInfo> contacts = new ArrayList<>();
        Context context = App.getInstance().getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String strQuery = "userId is null AND personId is null";
        Cursor cursor = null;
        try {
            cursor = cr.query(Tables.UserTableModel.CONTENT_URI, null, strQuery, null, null);
            ArrayList<ContentValues> contentValues = SynomexHelper.getContentValueFromCursor(cursor, true);
            for (ContentValues contentValue : contentValues) {
                UserInfo contact = UserInfo.getContact(contentValue);
                contacts.add(contact);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }
    public void startTimer(final ChatManager.DataListener<JSONObject> dataListener){
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject jsonObj = new JSONObject();
                try {
                    // The error object carries only statusCode 2002.
                    jsonObj.put("statusCode", 2002);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataListener.onError(jsonObj);
            }
        }, 20000);

    }
    /**
     * Does nothing when no timer is pending; nulling the field lets startTimer create a fresh
     * Timer.
     */
    public void cancelTimer(){
        if(timer!=null){
        timer.cancel();
        timer = null;
    }
    }
}
