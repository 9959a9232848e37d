/*
 * Represents one reaction on a message, with its count and display order, saved and deleted
 * through ReactionDAO. It can also report who reacted. getAllReactionForMessageId loads the stored
 * reactions for a message, then, for each one with a positive count, queries the users linked to
 * its row ID through the reaction details user-details URI. Only reactions with at least one
 * matching user are kept.
 */
package com.synomex.model.dto;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.synomex.dao.ReactionDAO;
import com.synomex.database.Tables;
import com.synomex.model.UserInfo;
import com.synomex.utils.LogUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Reaction {
	/**
	 * -1 marks a reaction not yet inserted; save replaces it with the ID returned by
	 * ReactionDAO.save, so later saves update.
	 */
	private long rowId = -1;
	private String reaction;
	private String messageId;
	private int count;
	private int displayOrderId;
	private ReactionDetails reactionDetails;	

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowID) {
		this.rowId = rowID;
	}

	public String getReaction() {
		return reaction;
	}

	public void setReaction(String reaction) {
		this.reaction = reaction;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getDisplayOrderId() {
		return displayOrderId;
	}

	public void setDisplayOrderId(int displayOrderId) {
		this.displayOrderId = displayOrderId;
	}
	
	public void setReactionDetails(ReactionDetails reactionDetails) {
		this.reactionDetails = reactionDetails;
	}

	public ReactionDetails getReactionDetails() {
		return reactionDetails;
	}

	public void save(Context con) {
		try {
			ReactionDAO reactionDAO = new ReactionDAO(con, this);
			if(null != reactionDAO) {								
					if(this.rowId==-1)
						this.rowId = reactionDAO.save();
					else
						reactionDAO.update();					
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(
					Reaction.class.getSimpleName(), e);
		}
	}	
	
	public void delete(Context con) {
		try {
			ReactionDAO reactionDAO = new ReactionDAO(con, this);
			if(null != reactionDAO) {								
				reactionDAO.remove();				
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(
					Reaction.class.getSimpleName(), e);
		}
	}

	/**
	 * Gives the list of reactions corresponding to the particular message
	 * selected
	 * 
	 * @param con
	 *            Application context.
	 * @param msgId
	 *            Message Id for which the reaction list is queried for
	 * @return List of all the reactions for the corresponding message
	 */
	public static HashMap<Reaction, ArrayList<UserInfo>> getAllReactionForMessageId(
			Context con, String msgId) {
		// Returns null when the DAO gives no list at all, but an empty map when the list exists
		// and no reaction qualifies.
		HashMap<Reaction,ArrayList<UserInfo>> reactionUserMap = null;		
		ArrayList<Reaction> reactionArrayList = ReactionDAO.getStoredReactionList(con, msgId);
		if(reactionArrayList != null){
			// LinkedHashMap keeps entries in the DAO's list order, which a plain HashMap would not
			// preserve.
			reactionUserMap = new LinkedHashMap<Reaction, ArrayList<UserInfo>>();
			for (Reaction reaction : reactionArrayList) {
				// Reactions with a count of 0 or less are skipped without any query. Reactions
				// whose query finds no users are also left out, so a positive count alone does not
				// guarantee an entry.
				if(reaction.getCount() > 0) {					
					// The long row ID is narrowed to int because the helper takes an int.
					ArrayList<UserInfo> userInfoArrayList = getUserListForReactionId(con, (int) reaction.getRowId());
					if(userInfoArrayList != null && !userInfoArrayList.isEmpty()) {
						reactionUserMap.put(reaction, userInfoArrayList);
					}
				}				
			}		
		}
		return reactionUserMap;
	}	
	
	/**
	 * Gives the corresponding list of users for the given reaction id
	 * 
	 * @param con
	 *            Application context.
	 * @param reactionRowId
	 *            RowId of the reaction
	 * @return List of all the Users who has reacted to the given message
	 */
	private static ArrayList<UserInfo> getUserListForReactionId(Context con,
			int reactionRowId) {
		// loadInBackground later runs this query synchronously on the calling thread. It selects
		// every User column for rows whose reactionID matches the given row ID.
		CursorLoader loader = new CursorLoader(con,
				Tables.ReactionDetailsTable.CONTENT_URI_USER_DETAILS, new String[] { "User.*" },
				"reactionID =?", new String[] { String.valueOf(reactionRowId) }, null);
		Cursor cursor = null;
		ArrayList<UserInfo> userInfoArrayList = new ArrayList<UserInfo>();
		try {
			cursor = loader.loadInBackground();
			if (cursor != null && cursor.moveToFirst()) {
				do {					
					userInfoArrayList.add(UserInfo.getUserInfoFromCursor(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			// Any failure is printed, and the users read before it are still returned. The cursor
			// is closed in finally either way, and the result is never null.
			ex.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return userInfoArrayList;
	}
}
