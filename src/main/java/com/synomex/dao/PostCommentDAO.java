/*
 * Stores comments on a message through the content resolver at Tables.PostCommentTable.CONTENT_URI
 * and reads them back as PostComment objects. An instance wraps one PostComment. updateItem fills
 * it from JSON, starting from any stored row with the same message and comment ids, and hands it
 * to PostComment.save. save, update and remove act on the wrapped comment, with update and remove
 * matching the local _id. Static helpers list a message's comments in creation order, with sender
 * name and thumbnail URL read from the same rows, and count them.
 */
package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.database.Tables;
import com.synomex.model.PostComment;
import com.synomex.model.UserInfo;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentDAO extends BaseDAO{
	/**
	 * The comment this DAO acts on; the Context-only constructor starts it as an empty PostComment
	 * rather than null.
	 */
	PostComment postComment;
	
	public PostCommentDAO(Context context) {
		super(context);
		postComment = new PostComment();
	}
	
	public PostCommentDAO(Context context,PostComment comment) {
		super(context);
		postComment = comment;
	}
	
	public PostComment getPostComment() {
		return postComment;
	}
	
	
	public void updateItem(JSONObject jsonObject,String messageId) throws JSONException {
		updateItem(jsonObject, messageId, false);
	}
	
	/**
	 * When serverSide is true, the fields come from the positional keys "0" to "3" (comment id,
	 * user id, text, date) instead of named keys.
	 */
	public void updateItem(JSONObject jsonObject,String messageId,boolean serverSide) throws JSONException {
		String comment = (String)Utility.getJsonObjectValue(jsonObject, serverSide?"2":"commentText");
		String userId = (String)Utility.getJsonObjectValue(jsonObject, serverSide?"1":"userId");
		String commentID = (String)Utility.getJsonObjectValue(jsonObject, serverSide?"0":"commentID");
		String dateString = (String)Utility.getJsonObjectValue(jsonObject, serverSide?"3":"createdOn");
		
		long creationTime = Utility.convertUTCDateToLocalDate(dateString);
		
		
		// Loading the stored comment first lets an existing comment keep its row id and other
		// stored fields; this throws NullPointerException when messageId or the comment id is
		// empty.
		postComment = getStoredPostComment(getContext(),messageId, commentID);
		
		if ( postComment == null ){
			postComment = new PostComment();
		}
		
		postComment.setCommentId(commentID);
		postComment.setComment(comment);
		postComment.setSenderId(userId);
		postComment.setMessageId(messageId);
		// Only a positive time is applied; otherwise a stored comment keeps its earlier creation
		// time.
		if(creationTime >0)
			postComment.setCreationTime(creationTime);
		
		// Persisting is handed to PostComment.save with this DAO's context.
		postComment.save(getContext());
		
	}
	
	@Override
	public int save() throws Exception {
		// Stays -1 when nothing is wrapped or the provider returns no URI.
		int rowId = -1;
		
		if(postComment != null){
			Uri uri = getContext().getContentResolver().insert(Tables.PostCommentTable.CONTENT_URI, getContentValue());
			if(uri != null)
				rowId = (int) ContentUris.parseId(uri);
		}
		return rowId;
	}

	@Override
	public void update() throws Exception {
		
		// update and remove match the local _id from getRowId, not commentID.
		if(postComment != null){
			getContext().getContentResolver().update(Tables.PostCommentTable.CONTENT_URI,
					getContentValue(),
					"_id =?",
					new String[]{String.valueOf(postComment.getRowId())});
		}
	}

	@Override
	public boolean remove() throws Exception {
		boolean isDelete = false;
		if(postComment != null){
			int rows = getContext().getContentResolver().delete(Tables.PostCommentTable.CONTENT_URI, 
					"_id =?",
					new String[]{String.valueOf(postComment.getRowId())});
			
			if(rows > 0){
				isDelete = true;
			}
		}
		return isDelete;
	}
	
	private ContentValues getContentValue(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("commentID", postComment.getCommentId());
		contentValues.put("comment", postComment.getComment());
		contentValues.put("messageID", postComment.getMessageId());
		contentValues.put("userID", postComment.getSenderId());
		contentValues.put("creationTime", postComment.getCreationTime());
		
		return contentValues;
	}
	
	/**
	 * Throws NullPointerException for a null or empty id; otherwise returns a possibly empty list
	 * ordered by creationTime ascending. loadInBackground runs the query on the calling thread, so
	 * this call blocks.
	 */
	public static ArrayList<PostComment> getAllStoredPostCommentListForMessageID(Context context,String message_id){
		if(TextUtils.isEmpty(message_id)){
			throw new NullPointerException("message id is null or empty");
		}
		
		CursorLoader cursorLoader = new CursorLoader(context, Tables.PostCommentTable.CONTENT_URI, null, "messageID =?" ,
				new String[]{message_id}, "creationTime asc");
		
		Cursor cursor = cursorLoader.loadInBackground();
		
		return buildPostCommentListFromCursor(cursor);
	}
	
	/**
	 * Closes the cursor in all cases; a read error is printed and the comments built so far are
	 * returned.
	 */
	private static ArrayList<PostComment> buildPostCommentListFromCursor(Cursor cursor){
		ArrayList<PostComment> postCommentList = new ArrayList<PostComment>();
		try{
	   	if(cursor != null) {
	   		if(cursor.moveToFirst()) {
	   			
	   			do{
	   				PostComment postcomment = getPostCommentFromCursor(cursor);
	   				
	   				// The sender's name and profileThumbURL are read from the same row as the
	   				// comment.
	   				UserInfo userInfo = new UserInfo();
					userInfo.name = cursor.getString(cursor.getColumnIndex("name"));		
					userInfo.profileThumbURL = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
	   			
					postcomment.setUserInfo(userInfo);
	   				
	   				postCommentList.add(postcomment);
	   			
	   			}while(cursor.moveToNext());
	   			
	   		}
	   		
	   	}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
	   	return postCommentList;
	}
	
	/**
	 * Returns the first row matching both ids, or null when none match; a null or empty id throws
	 * NullPointerException.
	 */
	public PostComment getStoredPostComment(Context context,String message_id,String comment_id){
		
		if(TextUtils.isEmpty(message_id)){
			throw new NullPointerException("message id is null or empty");
		}
		
		if(TextUtils.isEmpty(comment_id)){
			throw new NullPointerException("comment id is null or empty");
		}
	
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query(Tables.PostCommentTable.CONTENT_URI,  null, 
				"messageID =? AND commentID =?",
				new String[]{message_id,comment_id}, null);
		
		return buildPostCommentFromCursor(cursor);
	}
	
	private PostComment buildPostCommentFromCursor(Cursor cursor){
		PostComment postcomment = null;
		try{
	   	if(cursor != null) {
	   		if(cursor.moveToFirst()){
	   			postcomment = getPostCommentFromCursor(cursor);
	   		}	
	   	}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
	   	return postcomment;
	}
	
	/**
	 * Reads the cursor's current row without moving it; the caller must position the cursor first
	 * and close it afterwards.
	 */
	public  static PostComment getPostCommentFromCursor(Cursor cursor){
		PostComment postComment = new PostComment();
		postComment.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
		postComment.setComment(cursor.getString(cursor.getColumnIndex("comment")));
		postComment.setMessageId(cursor.getString(cursor.getColumnIndex("messageID")));
		postComment.setSenderId(cursor.getString(cursor.getColumnIndex("userID")));
		postComment.setCreationTime(cursor.getLong(cursor.getColumnIndex("creationTime")));
		postComment.setCommentId(cursor.getString(cursor.getColumnIndex("commentID")));
		return postComment;
	}
	
	/**
	 * Takes its resolver from the App instance, so it needs no Context argument; returns 0 for an
	 * empty id, no rows, or any error.
	 */
	public static int getTotalCountOfComment(String message_id) { 
		int comment_count = 0;
		
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		
		Cursor cursor = null;
		try
		{
			if(!TextUtils.isEmpty(message_id)) {
				
				// The projection asks the provider for count(messageID) aliased as COUNT, so a
				// single row carries the total.
				cursor = cr.query(Tables.PostCommentTable.CONTENT_URI,  
						new String[]{"count(messageID) AS COUNT"}, 
						"messageID =?",
						new String[]{message_id}, 
						null);
				
				if(cursor != null&& cursor.moveToFirst()) {
					//get the count
					comment_count = cursor.getInt(cursor.getColumnIndex("COUNT"));
				}
			}
		}catch (Exception e) {
			 e.printStackTrace();
		}finally {
			
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return comment_count;
	}
}
