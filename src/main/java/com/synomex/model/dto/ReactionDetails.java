/*
 * Links one user to one reaction through the reaction's ID and persists that link through
 * ReactionDetailsDAO. A rowId of -1 marks an unsaved link: save inserts it and keeps the returned
 * ID, and later saves update it. delete asks the DAO to remove the link.
 */
package com.synomex.model.dto;

import android.content.Context;

import com.synomex.dao.ReactionDetailsDAO;
import com.synomex.utils.LogUtility;

public class ReactionDetails {
	private long rowId = -1;
	private int reactionId;
	private String userId;
	
	public long getRowId() {
		return rowId;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	public int getReactionId() {
		return reactionId;
	}
	
	public void setReactionId(int reactionId) {
		this.reactionId = reactionId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void save(Context con) {
		try {
			ReactionDetailsDAO reactionDetailsDAO = new ReactionDetailsDAO(con, this);
			if(null != reactionDetailsDAO) {								
					if(this.rowId==-1)
						this.rowId = reactionDetailsDAO.save();
					else
						reactionDetailsDAO.update();					
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(
					ReactionDetails.class.getSimpleName(), e);
		}
	}	
	
	/**
	 * Failures are logged rather than rethrown, so a caller gets no signal when removal fails.
	 */
	public void delete(Context con) {
		try {
			ReactionDetailsDAO reactionDetailsDAO = new ReactionDetailsDAO(con, this);
			if(null != reactionDetailsDAO) {								
				reactionDetailsDAO.remove();				
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(
					ReactionDetails.class.getSimpleName(), e);
		}
	}

}
