/*
 * Holds one comment on a message, with its sender, text, author details and creation time. It
 * saves itself to local storage, inserting while rowId is -1 and updating afterwards. compareTo
 * orders comments by creation time, so sorting puts the oldest first.
 */
package com.synomex.model;

import android.content.Context;

import com.synomex.dao.PostCommentDAO;
import com.synomex.utils.LogUtility;

public class PostComment implements Comparable
{
	private long creationTime;
	private String commentId;
	private String messageId;                   // Message Id
	private String senderId;                    // Send By
	private String comment;
	private UserInfo userInfo;
	private long rowId = -1;

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public long getRowId()
	{
		return rowId;
	}

	public void setRowId(long rowId)
	{
		this.rowId = rowId;
	}

	public String getCommentId()
	{
		return commentId;
	}

	public void setCommentId(String commentId)
	{
		this.commentId = commentId;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	/**
	 * A failed insert leaves rowId at -1, so a retry inserts again. Exceptions are logged under
	 * the DAO's class name and are not rethrown.
	 */
	public void save(Context context)
	{
		try
		{
			PostCommentDAO postCommentDAO = new PostCommentDAO(context, this);
			if (postCommentDAO != null)
			{
				if (rowId == -1)
				{
					rowId = postCommentDAO.save();
				}
				else
				{
					postCommentDAO.update();
				}
			}
		}
		catch (Exception e)
		{
			LogUtility.printErrorMessage(PostCommentDAO.class.getSimpleName(), e);
		}
	}

	@Override
	public int compareTo(Object obj)
	{
		// A null argument yields -1, so null ranks after this comment. An argument that is not a
		// PostComment throws ClassCastException at the cast below.
		if (this == null || obj == null)
		{
			return -1;
		}

		if (creationTime > ((PostComment) obj).creationTime)
		{
			return 1;
		}
		else if (creationTime < ((PostComment) obj).creationTime)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}
}
