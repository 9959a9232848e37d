/*
 * Stores one ChatBG record (chat id, org ID and image bytes) in the ChatBG table through the
 * content resolver. The DAO holds a single ChatBG: save inserts it, while update and remove find
 * its row by the ChatBG's row id. getChatBGInfo loads a record by chat id and the current user's
 * org ID.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.ChatBG;

public class ChatBGDAO extends BaseDAO {

	public ChatBGDAO(Context context) {
		super(context);
		mChatBG = new ChatBG();
	}
	
	public ChatBGDAO(Context context, ChatBG chatBG) {
		super(context);
		mChatBG = chatBG;
	}
	
	public ChatBG getChatBG() {
		return mChatBG;
	}
	
	/**
	 * Returns null when mChatBG is null.
	 */
	public ContentValues getContentValue() {
		ContentValues values = null;
		
		if(mChatBG != null) {
			values = new ContentValues();
			values.put("chatId", mChatBG.getChatId());
			values.put("orgID",  mChatBG.getOrgId());
			values.put("chatBGImage", mChatBG.getChatBGImageData());
		}
		return values;
	}
	
	@Override
	public int save() {
		int rowId = -1;
		if(mChatBG != null){
		 	ContentResolver resolver = getContext().getContentResolver();
			Uri uri = resolver.insert(Tables.ChatBGTable.CONTENT_URI, getContentValue());
			// If the insert returns no URI, rowId stays -1.
			if(uri != null)
				rowId = (int)ContentUris.parseId(uri);
		}
		return rowId;
	}
	
	
	
	/**
	 * Reads the row the cursor already points at, so the caller must position it first; the cursor
	 * is neither moved nor closed.
	 */
	private ChatBG getChatBGFromCursor(Cursor cursor) {
		ChatBG chatBG = new ChatBG();
		
		chatBG.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
		chatBG.setChatId(cursor.getString(cursor.getColumnIndex("chatId")));
		chatBG.setOrgId(cursor.getString(cursor.getColumnIndex("orgID")));
		chatBG.setChatBGImageData(cursor.getBlob(cursor.getColumnIndex("chatBGImage")));
		
		return chatBG;
	}
	
	public ChatBG getChatBGInfo(String chatID){
		ChatBG currentChatBG = null;
		Cursor cursor = null;
		
		// A null chatID returns null without running a query.
		if(chatID == null) return currentChatBG;
		
		try{
			// The selection arguments fill whereClause in order: chatID first, then the org ID of
			// AuthenticatedUser.currentUser(). Only the first matching row is used.
			CursorLoader cursorLoader = new CursorLoader (getContext(), Tables.ChatBGTable.CONTENT_URI, 
					null, whereClause, new String[] { chatID, AuthenticatedUser.currentUser().getOrgID() }, null);

			cursor = cursorLoader.loadInBackground();

			if(cursor != null) {

				if(cursor.moveToFirst()){
					currentChatBG = getChatBGFromCursor(cursor);
				}
			}

		}catch(Exception e){
			// Any exception is printed and null is returned, and the finally block still closes
			// the cursor.
			e.printStackTrace();
		}finally{

			if(cursor != null) cursor.close();
		}
		
		return currentChatBG;
	}
	
	@Override
	public void update() {
		if(mChatBG != null) {
			ContentResolver resolver = getContext().getContentResolver();
			// Rows are matched by getRowId, so mChatBG must hold the row id, for example one
			// loaded by getChatBGInfo.
			resolver.update(Tables.ChatBGTable.CONTENT_URI, getContentValue(), "_id =? ", new String[] { String.valueOf(mChatBG.getRowId()) });
		}
	}
	
	@Override
	public boolean remove() {
		boolean status = false;
		if(mChatBG != null) {
			ContentResolver resolver = getContext().getContentResolver();
			int rowsDeleted = resolver.delete(Tables.ChatBGTable.CONTENT_URI, "_id =? ", new String[] { String.valueOf(mChatBG.getRowId()) }  );
			
			if(rowsDeleted > 0) status = true;
		}
		return status;
	}
	
	private ChatBG mChatBG;
	/**
	 * The order of the two placeholders must match the argument order in getChatBGInfo.
	 */
	private String whereClause = "chatId =? AND orgID =?";
}
