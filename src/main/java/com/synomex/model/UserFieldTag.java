/*
 * Holds one user's value for an org-defined field tag and writes such values to local storage.
 * save inserts through UserFieldTagDAO when the object has no row yet and updates otherwise. The
 * two static methods turn server JSON into ContentProviderOperations: one reads full-name keys
 * under "fieldTags", the other reads short keys under "o" through getContentOperationObj. Both
 * look up stored rows to choose between insert and update, add an org tag insert when that tag is
 * not stored, and apply all operations in one batch at the end.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.synomex.dao.OrgFieldTagDAO;
import com.synomex.dao.UserFieldTagDAO;
import com.synomex.database.Tables;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFieldTag {

	private OrgFieldTag orgFieldTag;
	private String tagId;
	int isAdded;
	private String value;
	/**
	 * -1 means not yet stored; save swaps it for the row id the insert returns, so a second save
	 * updates instead of inserting again.
	 */
	private long rowId = -1;
	private String userId;
	public OrgFieldTag getOrgFieldTag() {
		return orgFieldTag;
	}

	public void setOrgFieldTag(OrgFieldTag orgFieldTag) {
		this.orgFieldTag = orgFieldTag;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getIsAdded() {
		return isAdded;
	}

	public void setIsAdded(int isAdded) {
		this.isAdded = isAdded;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void save(Context context) {
		try {
			UserFieldTagDAO userFieldTagDAO = new UserFieldTagDAO(context, this);
			if (userFieldTagDAO != null) {
				if (rowId == -1) {
					rowId = userFieldTagDAO.save();
				} else {
					userFieldTagDAO.update();
				}
			}
		} catch (Exception ex) {
			// Failures are only logged, so the caller cannot tell whether the save took effect.
			LogUtility.printErrorMessage(UserFieldTag.class.getSimpleName(), ex);
		}
	}

	public static void updateOrAddUserFieldTagValues(Context context, String userId, JSONObject jsonObject) {
		try {
			JSONArray fieldTagsJsonArr = (JSONArray) Utility.getJsonObjectValue(jsonObject, "fieldTags");
			// Missing "fieldTags" or a null user id makes this a no-op.
			if (fieldTagsJsonArr == null || userId == null)
				return;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			UserFieldTagDAO userFieldTagDAO = new UserFieldTagDAO(context);
			OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(context);
			for (int i = 0; i < fieldTagsJsonArr.length(); i++) {
				JSONObject tagFieldJsonObj = fieldTagsJsonArr.getJSONObject(i);
				String value = Utility.getStringObjectValue(tagFieldJsonObj, "value");

				String tagID = Utility.getStringObjectValue(tagFieldJsonObj, "tagID");
				String createdOn = Utility.getStringObjectValue(tagFieldJsonObj, "createdOn");
				String name = Utility.getStringObjectValue(tagFieldJsonObj, "name");
				int isAdded;
				// When "isAdded" is absent the tag counts as added (1).
				if (tagFieldJsonObj.has("isAdded")) {
					isAdded = Utility.getJsonObjectIntValue(tagFieldJsonObj, "isAdded");
				} else
					isAdded = 1;
				// Entries without a tagID are skipped.
				if (tagID != null) {
					// The insert-or-update choice is made against rows already stored, not against
					// operations queued earlier in this loop.
					UserFieldTag userFieldTag = userFieldTagDAO.getStoredUserFieldTag(context, userId, tagID);
					if (userFieldTag == null) {
						ops.add(ContentProviderOperation.newInsert(Tables.UserFieldTagTable.CONTENT_URI).withValue("value", value).withValue("isAdded", isAdded)
								.withValue("userID", userId).withValue("tagId", tagID).build());
					} else {
						ops.add(ContentProviderOperation.newUpdate(Tables.UserFieldTagTable.CONTENT_URI).withValue("value", value).withValue("isAdded", isAdded)
								.withSelection("userID =? AND tagId =? ", new String[] { userId, tagID }).build());
					}
					OrgFieldTag orgFieldTag = orgFieldTagDAO.getStoredOrgFieldTag(context, tagID);
					if (orgFieldTag == null) {
						// The org tag definition is inserted only when missing; an existing one is
						// left unchanged here.
						ops.add(ContentProviderOperation.newInsert(Tables.OrgFieldTagTable.CONTENT_URI).withValue("tagId", tagID).withValue("createdAt", createdOn)
								.withValue("name", name).build());
					}
				}
			}
			// All queued operations go in one batch; any exception thrown earlier in the loop
			// skips it, so nothing from this call is written.
			Utility.applyBatch(ops);
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Short-key format: "0" tag id, "1" value, "2" name, "3" field type, "4" is added
	private static ArrayList<ContentProviderOperation> getContentOperationObj(Context context, JSONObject tagFieldJsonObj, String userId) {
		// Returns null for null input and an empty list when there is no tagID. Any exception
		// is rethrown unchecked, so a partial list is never returned.
		ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>();
		if (tagFieldJsonObj == null)
			providerOperations = null;
		else {
			try {
				// Values are cast straight to String, so a non-string value throws and the catch
				// below rethrows it.
				String value = (String) Utility.getJsonObjectValue(tagFieldJsonObj, "1");
				String tagID = (String) Utility.getJsonObjectValue(tagFieldJsonObj, "0");
				String name = (String) Utility.getJsonObjectValue(tagFieldJsonObj, "2");
				int fieldType;
				if (tagFieldJsonObj.has("3")) {
					fieldType = Utility.getJsonObjectIntValue(tagFieldJsonObj, "3");
				} else
					fieldType = 1;
				int isAdded;
				if (tagFieldJsonObj.has("4")) {
					isAdded = Utility.getJsonObjectIntValue(tagFieldJsonObj, "4");
				} else
					isAdded = 1;
				if (tagID != null) {
					UserFieldTagDAO userFieldTagDAO = new UserFieldTagDAO(context);
					OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(context);
					UserFieldTag userFieldTag = userFieldTagDAO.getStoredUserFieldTag(context, userId, tagID);
					if (userFieldTag == null) {
						providerOperations.add(ContentProviderOperation.newInsert(Tables.UserFieldTagTable.CONTENT_URI).withValue("value", value).withValue("isAdded", isAdded)
								.withValue("userID", userId).withValue("tagId", tagID).build());
					} else {
						providerOperations.add(ContentProviderOperation.newUpdate(Tables.UserFieldTagTable.CONTENT_URI).withValue("value", value).withValue("isAdded", isAdded)
								.withSelection("userID =? AND tagId =? ", new String[] { userId, tagID }).build());
					}
					OrgFieldTag orgFieldTag = orgFieldTagDAO.getStoredOrgFieldTag(context, tagID);
					if (orgFieldTag == null) {
						// This format stores the field type on a new org tag, while the long-key
						// method stores a creation time instead.
						providerOperations.add(ContentProviderOperation.newInsert(Tables.OrgFieldTagTable.CONTENT_URI).withValue("tagId", tagID).withValue("name", name)
								.withValue("fieldType", fieldType).build());
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return providerOperations;
	}



	public static void updateOrAddUserFieldTagValuesSN(Context context, String userId, JSONObject jsonObject) {
		try {
			// "o" may hold an array of tag objects or a single tag object; any other type yields
			// an empty batch.
			Object fieldTagsJsonObj = Utility.getJsonObjectValue(jsonObject, "o");
			if (fieldTagsJsonObj == null || userId == null)
				return;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			if (fieldTagsJsonObj instanceof JSONArray) {
				JSONArray fieldTagsJsonArr = (JSONArray) fieldTagsJsonObj;
				for (int i = 0, iFieldTagsJsonArr = fieldTagsJsonArr.length(); i < iFieldTagsJsonArr; i++) {
					JSONObject tagFieldJsonObj = fieldTagsJsonArr.getJSONObject(i);
					ArrayList<ContentProviderOperation> cpoList = getContentOperationObj(context, tagFieldJsonObj, userId);
					// Entries without a tagID give an empty list and add nothing.
					if (cpoList != null && !cpoList.isEmpty()) {
						ops.addAll(cpoList);
					}
				}
			} else if (fieldTagsJsonObj instanceof JSONObject) {
				ArrayList<ContentProviderOperation> cpoList = getContentOperationObj(context, (JSONObject) fieldTagsJsonObj, userId);
				if (cpoList != null && !cpoList.isEmpty()) {
					ops.addAll(cpoList);
				}
			}
			// A RuntimeException from getContentOperationObj lands in the catch below before this
			// line, so one bad entry drops the whole batch.
			Utility.applyBatch(ops);
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
