/*
 * Holds the text body of one chat message and writes it to the chat-message-text table. Rows are
 * keyed either by the text id (chatMessageTextId) or by the parent message's row id
 * (chatMessageRowId). save, update and updateChatMessageId write directly through a
 * ContentResolver, while newInsert, newUpdate and updateMessageId build ContentProviderOperations
 * for a batch. update tries an update by text id and falls back to save when no such row exists,
 * so it acts as an upsert.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.utils.LogUtility;

public class MessageText implements ICacheable{
	private String msgData;
	private long messageRowId;
    private String messageId;
	public static final String TAG = "MessageText";

	public  MessageText() {
	}

	public long getMessageRowId() {
		return messageRowId;
	}

	public void setMessageRowId(long messageRowId) {
		this.messageRowId = messageRowId;
	}

	public String getMsgData() {
		return msgData;
	}

	public void setMsgData(String msgData) {
		this.msgData = msgData;
	}

    public String getMessageId(){
        return this.messageId;
    }

    public void setMessageId(String messageId){
        this.messageId = messageId;
    }

	// Only text-carrying message types get a MessageText
	public static MessageText createMessageTextObject(int type,String messageID,String msgData) {
		// Returns null for every other type, so callers must null-check before saving. The row id
		// is not set here and stays 0.
		MessageText text = null;
		switch (type) {
		case AppConstant.MessageType.TYPE_MESSAGE:
		case AppConstant.MessageType.TYPE_ACTIVTY:
		case AppConstant.MessageType.TYPE_POST:
		case AppConstant.MessageType.TYPE_NOTE:
		case AppConstant.MessageType.TYPE_MAP_APP:
			text = new MessageText(messageID,msgData);
			break;
		default:
			break;
		}
		return text;

	}

	public MessageText(String msgData) {
		this.msgData = msgData;
	}

    public MessageText(String messageId,String msgData) {
        this.messageId = messageId;
        this.msgData = msgData;
    }

    /**
     * Returns -1 whatever happens. The URI from insert is not read, so callers cannot get the new
     * row id from this method.
     */
    public int save(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            ContentValues args = getContentValues();
            cResolver.insert(Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI, args);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
        return -1;
    }

	/**
	 * messageRowId is a long that stays 0 unless setMessageRowId was called first.
	 */
	private ContentValues getContentValues() {
		ContentValues args = new ContentValues();
		args.put("chatMessageRowId",
				messageRowId);
		args.put("chatMessageTextId", messageId);
		args.put("message_content",
				msgData);
		return args;
	}

	/**
	 * chatMessageRowId is taken from the result of operation 0 in the same batch, and this
	 * object's messageRowId is ignored. The batch's first operation must therefore insert the
	 * parent chat message. Yielding is allowed, so the provider may let other database work
	 * through during a long batch.
	 */
	public ContentProviderOperation newInsert() {
		return ContentProviderOperation.newInsert(
				Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI)
				.withValueBackReference(
						"chatMessageRowId",
						0)
				.withValue(
						"chatMessageTextId",
						messageId)
				.withValue(
						"message_content",
						msgData).withYieldAllowed(true).build();
	}

	/**
	 * Changes only message_content of the row with this text id; the row-id column is not touched.
	 */
	public ContentProviderOperation newUpdate() {
		return ContentProviderOperation
				.newUpdate(Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI)
				.withSelection(
						"chatMessageTextId =?",
						new String[] { messageId })
				.withValue(
						"message_content",
						msgData).withYieldAllowed(true).build();
	}

    public void update(Context context) {
        try {
            // Empty text skips the write entirely, so update cannot clear a stored body.
            if (!TextUtils.isEmpty(msgData)) {
                ContentResolver cResolver = context.getContentResolver();
                String selection = "chatMessageTextId =?";
                String[] selectionArgs = { messageId };
                ContentValues args = new ContentValues();
                args.put("message_content",
                        msgData);
                int updateId = cResolver.update(
                        Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI, args,
                        selection, selectionArgs);
                // save runs only when the update touched no row and isExist finds no row with this
                // text id. Exceptions inside save are caught there.
                if (updateId <= 0 && !isExist(context)) {
                    save(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }

	/**
	 * Batch form of updateChatMessageId. It sets chatMessageTextId on the row found by
	 * chatMessageRowId, so messageRowId must be set beforehand.
	 */
	public ContentProviderOperation updateMessageId() {
		String where = "chatMessageRowId =?";
		ContentValues args = new ContentValues();
		String[] selectionArgs = { Long.toString(messageRowId) };
		args.put("chatMessageTextId", messageId);
		return ContentProviderOperation
				.newUpdate(Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI)
				.withSelection(where, selectionArgs).withValues(args).build();
	}

    public void updateChatMessageId(Context context){
        try {
            ContentResolver cResolver = context.getContentResolver();
            String where = "chatMessageRowId =?";
            String[] selectionArgs = {Long.toString(messageRowId)};
            ContentValues args = new ContentValues();
            args.put("chatMessageTextId", messageId);
            int id = cResolver.update(Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI,
                    args, where, selectionArgs);
            // The logged id is the number of rows updated, not a row id.
            LogUtility.printDebugMessage(TAG + ":: updateChatMessageId :: ID:" + Integer.toString(id) + "Message Row ID:" + messageRowId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }


	/**
	 * CursorLoader.loadInBackground runs the query on the calling thread, so this blocks like a
	 * direct query. The cursor is closed in finally, and any exception gives false.
	 */
	private boolean isExist(Context context) {
		boolean isExist = false;
		Cursor cursor = null;
		try {
			String selection = "chatMessageTextId =?";
			String[] selectionArgs = { messageId };
			CursorLoader cursorLoader = new CursorLoader(context,
					Tables.ChatMessageTableModel.ChatMessageText.CONTENT_URI, null,
					selection, selectionArgs, null);
			cursor = cursorLoader.loadInBackground();
			if (cursor != null && cursor.moveToFirst()) {
				isExist = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

}
