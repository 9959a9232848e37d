/*
 * Holds one chat's background image bytes, keyed by chat and org IDs, and persists itself through
 * a ChatBGDAO built around the current object. A rowId of -1 marks a record not yet stored, so
 * save inserts it and keeps the returned row ID; later saves then update it.
 */
package com.synomex.model.dto;

import android.content.Context;

import com.synomex.dao.ChatBGDAO;
import com.synomex.utils.LogUtility;

public class ChatBG {
	private int rowId=-1;
	private String chatId;
	private String orgId;
	private byte[] chatBGImageData;
	
	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}	
	
	public byte[] getChatBGImageData() {
		return chatBGImageData;
	}

	public void setChatBGImageData(byte[] chatBGImageData) {
		this.chatBGImageData = chatBGImageData;
	}

	public void save(Context con) {
		try {
			ChatBGDAO chatBGDAO = new ChatBGDAO(con, this);
			if(null != chatBGDAO) {								
					// After an insert, rowId holds whatever ChatBGDAO.save returned, so the next
					// call takes the update branch unless that value is -1.
					if(this.rowId==-1)
						this.rowId = chatBGDAO.save();					
					else
						chatBGDAO.update();					
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(
					ChatBG.class.getSimpleName(), e);
		}
	}

	public boolean remove(Context con) {
		boolean isRemoved = false;
		try {
			ChatBGDAO chatBGDAO = new ChatBGDAO(con, this);
			// Returns false both when the DAO reports no removal and when any exception is thrown,
			// because the flag keeps its initial value.
			isRemoved = chatBGDAO.remove();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isRemoved;
	}
}
