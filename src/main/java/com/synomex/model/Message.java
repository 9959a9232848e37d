/*
 * Models one chat message and stores it through the app's content provider, with either a
 * MessageText or a MessageFile as its body. getContentValues writes rows with dates and booleans
 * as strings. getMessageFromContentValues and the cursor readers parse those strings back and
 * return null for rows with no sender, a set delete flag, or a body that cannot be built. Static
 * helpers query, count, flag or hard-delete rows by conversation, organization and message id,
 * mostly through the application context and the current AuthenticatedUser. save and the
 * last-message lookups also write or remove RecentChatMessage records, so a conversation's
 * recent-chat entry follows these calls.
 */
package com.synomex.model;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.UserProfileActivity;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.model.dto.Organization;
import com.synomex.model.dto.Reaction;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MessageFileUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sorted by sortDate through compareTo, and equal when messageIds match. Sorting and list lookups
 * therefore depend on those two fields, not on the row id.
 */
public class Message implements ICacheable, Comparable {
	public static final String TAG = Message.class.getSimpleName();

	/**
	 * Delivery states held in msgStatus; isPendingMessage and isReceivedMessage compare against
	 * these values.
	 */
	public static final int MESSAGE_PENDING = 0;
	public static final int MESSAGE_DELIVERED = 1;
	public static final int MESSAGE_RECEIVED = 2;

	/**
	 * Values for chatType. isGroup reports true whenever chatType is CHAT_TYPE_GROUP, whatever the
	 * isGroup flag holds.
	 */
	public static final int CHAT_TYPE_PERSONAL = 1;
	public static final int CHAT_TYPE_GROUP = 2;

	public String messageId;
	public String groupId;
	public String sender;
	public String target;
	public String msgData;
	public String targetPhone;
	public String senderUsername;
	public String clientMessageId;
	/**
	 * Row id in the chat message table. It is -1 on a new instance until save succeeds or a reader
	 * fills it, and isMessageExist tests for exactly that value.
	 */
	public long id = -1;
	public boolean isDelivered;
	public boolean hasUnreadCount;
	public boolean isRead;
	/**
	 * Secondary group marker; isGroup reads it only when chatType is not CHAT_TYPE_GROUP.
	 */
	public boolean isGroup;
	public boolean isMessageDelete;
	public int msgStatus;
	public int type;
	public int chatType;
	public int sourceTransmissionMediumType;
	public int addedAction;
	public int actionTypeID;
	public int isTask;
	public long creationDate;
	public long deliveryNotifiedDate;
	public long syncDate;
	public long readDate;
	/**
	 * Ordering key for compareTo and the stored timeline. Readers fill it from the sortDate
	 * column, and update or newUpdate store serverReceivedDate in its place whenever that is
	 * positive.
	 */
	public long sortDate;
	public long deliveryDate;
	public long serverReceivedDate;
	public long readNotifiedDate;
	public long deleteDate;
	public long deleteNotifiedDate;
	public long updateDate;
	/**
	 * Always part of getContentValues, but updateMessageDeliveryStatus sends it only when it is
	 * positive.
	 */
	public long messageScore;
	public String updatedByName;
	public String displayName;
	public String updatedBy;
	public String msgTargetName;
	private String orgId;
	public String mapAppUrl;
	private String profileThumbUrl;
	private String mentions;
	public String mapAppMessageKey;
	public String clickEvents;
	/**
	 * Parsed form of clickEvents, filled only by setClickEventsToList; it stays null until a
	 * non-empty JSON array has been parsed.
	 */
	public ArrayList<ClickEvents> clickEventList;
	private String cmdName;
	private boolean isMail;
	private boolean isItem;
	private boolean isFavorite;
	private String integrationID;
	private int fileBucketType;
	private String pathQueryMode;
	private String integJsonData;
	private String integAppointmentDate;
	/**
	 * Current playing position for Audio.
	 */
	private int currentPlayingPosition = 0;
	/**
	 * A message carries either a message text or a message file, depending
	 * on its type.
	 */
	public MessageText messageText;
	public MessageFile messageFile;
	public UserInfo userInfo;
	public Reaction reaction;
	public PostComment postComment;
	private SynomexPref pref;

	public int getCurrentPlayingPosition() {
		return currentPlayingPosition;
	}

	public void setCurrentPlayingPosition(int currentPlayingPosition) {
		this.currentPlayingPosition = currentPlayingPosition;
	}

	/**
	 * Ignores the stored mapAppUrl and builds the URL fresh from the content type. The domain
	 * comes from Utility.getAppUrl(type) and the path from getAppPath, so the result is null when
	 * no domain exists for this type.
	 */
	public String getMapAppUrl(Context context) {
		pref = new SynomexPref(context);
		return getAppUrl(getAppPath(isTask), getType());
	}

	public void setMapAppUrl(String mapAppUrl) {
		this.mapAppUrl = mapAppUrl;
	}

	public String getMsgTargetName() {
		return msgTargetName;
	}

	public void setMsgTargetName(String msgTargetName) {
		this.msgTargetName = msgTargetName;
	}

	/**
	 * @return the userInfo
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * @param userInfo
	 *            the userInfo to set
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public boolean isHasUnreadCount() {
		return hasUnreadCount;
	}

	public void setHasUnreadCount(boolean hasUnreadCount) {
		this.hasUnreadCount = hasUnreadCount;
	}

	public int getActionTypeID() {
		return actionTypeID;
	}

	public void setActionTypeID(int actionTypeID) {
		this.actionTypeID = actionTypeID;
	}

	public String getMapAppMessageKey() {
		return mapAppMessageKey;
	}

	public void setMapAppMessageKey(String mapAppMessageKey) {
		this.mapAppMessageKey = mapAppMessageKey;
	}

	public int getIsTask() {
		return isTask;
	}

	public void setIsTask(int isTask) {
		this.isTask = isTask;
	}

	static public enum Type {
		MESSAGE, IMAGE, VIDEO, AUDIO, CONTACT, LOCATION;
	}

	/**
	 * Builds an unsaved message for the current organization, stamped with the current time as
	 * both creation and sort date; AuthenticatedUser.currentUser() must be non-null. Only one body
	 * is expected: save and the operation builders persist the text and fall back to the file only
	 * when the text is null.
	 */
	public static Message createMessageObject(String sender, String target,
			int type, MessageText messageText, MessageFile messageFile) {

		Message message = new Message();
		message.setOrgId(AuthenticatedUser.currentUser().getOrgID());
		message.setSender(sender);
		message.setTarget(target);
		message.setType(type);

		message.setCreationDateTime(System.currentTimeMillis());
		message.setSortDate(message.getCreationDateTime());

		message.setMessageText(messageText);
		message.setMessageFile(messageFile);
		return message;
	}

	/**
	 * Same as the overload above, but with a caller-supplied creation time and no sortDate, which
	 * stays 0. The row readers call this and then set sortDate from the stored column.
	 */
	public static Message createMessageObject(String sender, String target,
			int type, long msgTime, MessageText messageText,
			MessageFile messageFile) {

		Message message = new Message();
		message.setOrgId(AuthenticatedUser.currentUser().getOrgID());
		message.setSender(sender);
		message.setTarget(target);
		message.setType(type);
		message.setCreationDateTime(msgTime);

		message.setMessageText(messageText);
		message.setMessageFile(messageFile);
		return message;
	}

	/**
	 * Builds a group-chat text message from the current user with a fresh random messageId, which
	 * the MessageText shares so both rows carry the same id. Nothing is saved here.
	 */
	public static Message createDummyMessageObject(String target,
			String textmessage) {
		Message message = new Message();
		message.setOrgId(AuthenticatedUser.currentUser().getOrgID());
		message.setTarget(target);
		message.setMessageId(Utility.getRandomUUID());
		message.setCreationDateTime(SynomexHelper.getCurrentDateTimeInMS());
		message.setSender(AuthenticatedUser.currentUser().getUserId());
		message.setType(AppConstant.MessageType.TYPE_MESSAGE);
		message.setChatType(Message.CHAT_TYPE_GROUP);

		MessageText messageText = new MessageText(message.getMessageId(),
				textmessage);
		message.setMessageText(messageText);
		return message;
	}

	public int getAddedAction() {
		return addedAction;
	}

	public void setAddedAction(int addedAction) {
		this.addedAction = addedAction;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the targetPhone
	 */
	public String getTargetPhone() {
		return targetPhone;
	}

	/**
	 * @param targetPhone
	 *            the targetPhone to set
	 */
	public void setTargetPhone(String targetPhone) {
		this.targetPhone = targetPhone;
	}

	/**
	 * @return the creationTime
	 */
	public long getCreationDateTime() {
		return creationDate;
	}

	/**
	 * @param creationTime
	 *            the creationTime to set
	 */
	public void setCreationDateTime(long creationTime) {
		this.creationDate = creationTime;
	}

	/**
	 * @return the syncDate
	 */
	public long getSyncDateTime() {
		return syncDate;
	}

	/**
	 * @param syncTime
	 *            the syncDate to set
	 */
	public void setSyncDateTime(long syncTime) {
		this.syncDate = syncTime;
	}

	/**
	 * @return the readDate
	 */
	public long getReadDate() {
		return readDate;
	}

	/**
	 * @param readDate
	 *            the readDate to set
	 */
	public void setReadDate(long readDate) {
		this.readDate = readDate;
	}

	public long getSortDate() {
		return sortDate;
	}

	public void setSortDate(long sortDate) {
		this.sortDate = sortDate;
	}

	/**
	 * @return the isRead
	 */
	public boolean isRead() {
		return isRead;
	}

	/**
	 * @param isRead
	 *            the isRead to set
	 */
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId
	 *            the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the messageText
	 */
	public MessageText getMessageText() {
		return messageText;
	}

	/**
	 * @param messageText
	 *            the messageText to set
	 */
	public void setMessageText(MessageText messageText) {
		this.messageText = messageText;
	}

	public MessageFile getMessageFile() {
		return messageFile;
	}

	/**
	 * @param messageFile
	 *            the messageFile to set
	 */
	public void setMessageFile(MessageFile messageFile) {
		this.messageFile = messageFile;
	}

	public String getMessageData() {
		return msgData;
	}

	public void setMessageData(String msgData) {
		this.msgData = msgData;
	}

	/**
	 * @return the sender
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @param sender
	 *            the sender to set
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return the target
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isMessageDelete() {
		return isMessageDelete;
	}
	public void setMessageScore(long  score) {
		this.messageScore = score;
	}

	public String getProfileThumbUrl() {
		return profileThumbUrl;
	}

	public void setProfileThumbUrl(String profileThumbUrl) {
		this.profileThumbUrl = profileThumbUrl;
	}

	public void setMessageDelete(boolean isMessageDelete) {
		this.isMessageDelete = isMessageDelete;
	}

	/**
	 * Returns null when there is no text body. Otherwise it joins the sortDate-based time, the
	 * sender's display name looked up by id, and the text as "time name : text".
	 */
	public String getFomatedMessageData() {
		String result = null;
		if (getMessageText() != null) {

			String senderUsername = User.getDisplayName(App.getInstance()
					.getApplicationContext(), sender);

			result = getFormattedMessageTime() + " " + senderUsername + " : "
					+ getMessageText().getMsgData();
		}
		return result;
	}

	public String getSenderUsername() {
		return senderUsername;
	}

	public void setSenderUsername(String senderUsername) {
		this.senderUsername = senderUsername;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Formats sortDate, not creationDate, so the shown time follows server ordering once update
	 * has replaced sortDate.
	 */
	public String getFormattedMessageTime() {
		return SynomexHelper.getFormattedMessageTime(sortDate);
	}

	/**
	 * @param messageTime
	 *            the messageTime to set
	 */
	public void setMessageTime(long messageTime) {
		// Writes syncDate rather than any creation or sort time, so it changes whether
		// getPendingMessagesQueue still treats the row as unsynced (syncDate = 0).
		this.syncDate = messageTime;
	}

	/**
	 * @return the isDelivered
	 */
	public boolean isDelivered() {
		return isDelivered;
	}

	/**
	 * @param isDelivered
	 *            the isDelivered to set
	 */
	public void setDelivered(boolean isDelivered) {
		this.isDelivered = isDelivered;
	}

	public int getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public boolean isReceivedMessage() {
		return msgStatus == MESSAGE_RECEIVED;
	}

	public boolean isPendingMessage() {
		return msgStatus == MESSAGE_PENDING;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String msgId) {
		this.messageId = msgId;
	}

	/**
	 * chatType wins. A message whose chatType is CHAT_TYPE_GROUP is a group message even after
	 * setGroup(false); any other chatType falls back to the isGroup flag.
	 */
	public boolean isGroup() {
		return chatType == CHAT_TYPE_GROUP ? true : this.isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getServerReceivedDate() {
		return serverReceivedDate;
	}

	public void setServerReceivedDate(long serverReceivedDate) {
		this.serverReceivedDate = serverReceivedDate;
	}

	/**
	 * @return the chatType
	 */
	public int getChatType() {
		return chatType;
	}

	/**
	 * @param chatType
	 *            the chatType to set
	 */
	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	/**
	 * @return the sourceTransmissionMediumType
	 */
	public int getSourceTransmissionMediumType() {
		return sourceTransmissionMediumType;
	}

	/**
	 * @param sourceTransmissionMediumType
	 *            the sourceTransmissionMediumType to set
	 */
	public void setSourceTransmissionMediumType(
			int sourceTransmissionMediumType) {
		this.sourceTransmissionMediumType = sourceTransmissionMediumType;
	}

	/**
	 * @return the clientMessageId
	 */
	public String getClientMessageId() {
		return clientMessageId;
	}

	/**
	 * @param clientMessageId
	 *            the clientMessageId to set
	 */
	public void setClientMessageId(String clientMessageId) {
		this.clientMessageId = clientMessageId;
	}

	/**
	 * @return the updatedBy
	 */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/**
	 * @param updatedBy
	 *            the updatedBy to set
	 */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/**
	 * @return the updatedByName
	 */

	public String getUpdatedByName() {
		return updatedByName;
	}

	/**
	 * @param updatedByName
	 *            the updatedByName to set
	 */
	public void setUpdatedByName(String updatedByName) {
		this.updatedByName = updatedByName;
	}

	public boolean isVideoType() {
		return type == AppConstant.MessageType.TYPE_VIDEO;
	}

	public boolean isImageType() {
		return type == AppConstant.MessageType.TYPE_IMAGE;
	}

	public boolean isFileType() {
		return type == AppConstant.MessageType.TYPE_FILE;
	}

	public boolean isPostType() {
		return type == AppConstant.MessageType.TYPE_POST;
	}

	public boolean isNoteType() {
		return type == AppConstant.MessageType.TYPE_NOTE;
	}

	public boolean isMapAppType() {
		return type == AppConstant.MessageType.TYPE_MAP_APP;
	}

	public boolean isAudioType() {
		return type == AppConstant.MessageType.TYPE_AUDIO;
	}

	public boolean isTextType() {
		return type == AppConstant.MessageType.TYPE_MESSAGE;
	}

	public boolean isSourceTransmissionMediumTypeEmail() {
		return sourceTransmissionMediumType == 1;
	}

	public boolean isSourceTransmissionMediumTypePhone() {
		return sourceTransmissionMediumType == 2;
	}

	public boolean isSourceTransmissionMediumTypeSecureChat() {
		return sourceTransmissionMediumType == 0;
	}

	/**
	 * True only when this message's file mediaId and the argument are both non-empty and equal.
	 * Messages without a file, or with an empty id on either side, never match.
	 */
	public boolean isSameMediaID(String mediaID) {

		boolean result = false;
		if (messageFile != null && !TextUtils.isEmpty(messageFile.getMediaId())
				&& !TextUtils.isEmpty(mediaID)) {
			result = TextUtils.equals(messageFile.getMediaId(), mediaID);
		}
		return result;
	}


	/**
	 * @return the isMail
	 */
	public boolean isMail() {
		return isMail;
	}

	/**
	 * @param isMail
	 *            the isMail to set
	 */
	public void setMail(boolean isMail) {
		this.isMail = isMail;
	}

	/**
	 * @return the isItem
	 */

	public boolean isItem() {
		return isItem;
	}

	/**
	 * @param isItem
	 *            the isItem to set
	 */
	public void setItem(boolean isItem) {
		this.isItem = isItem;
	}

	/**
	 * @return the orgId
	 */
	public String getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId
	 *            the orgId to set
	 */
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}



	/**
	 * @return the isFavorite
	 */
	public boolean isFavorite() {
		return isFavorite;
	}

	/**
	 * @param isFavorite
	 *            the isFavorite to set
	 */
	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	/**
	 * @return the fileBucketType
	 */
	public int getFileBucketType() {
		return fileBucketType;
	}

	/**
	 * @param fileBucketType
	 *            the fileBucketType to set
	 */
	public void setFileBucketType(int fileBucketType) {
		this.fileBucketType = fileBucketType;
	}

	/**
	 * @return the mentions
	 */
	public String getMentions() {
		return mentions;
	}

	/**
	 * @param mentions
	 *            the mentions to set
	 */
	public void setMentions(String mentions) {
		this.mentions = mentions;
	}

	public Reaction getReaction() {
		return reaction;
	}

	public void setReaction(Reaction reaction) {
		this.reaction = reaction;
	}

	public PostComment getPostComment() {
		return postComment;
	}

	public void setPostComment(PostComment postComment) {
		this.postComment = postComment;
	}

	/**
	 * Returns the same path for every isTask value; getMapAppUrl appends it to the domain for the
	 * message type.
	 */
	private String getAppPath(int isTask) {
		return "/apps/task/";
	}

	/**
	 * Appends path to the domain for ContentType, so domain D and "/apps/task/" give D followed by
	 * "/apps/task/". The result is null when either part is null.
	 */
	private String getAppUrl(String path, int ContentType) {
		String appDomainUrl = Utility.getAppUrl(ContentType);
		String url = null;
		if (path != null && appDomainUrl != null) {
			url = appDomainUrl + path;
		}
		return url;
	}


	/**
	 * Returns only the domain for this message's type, without the path that getMapAppUrl appends.
	 */
	public String getAppUrl(Context context) {
		pref = new SynomexPref(context);
		return Utility.getAppUrl(type);
	}

	public String getIntegrationID() {
		return integrationID;
	}

	public void setIntegrationID(String integrationID) {
		this.integrationID = integrationID;
	}

	public String getClickEvents() {
		return clickEvents;
	}

	public void setClickEvents(String clickEvents) {
		this.clickEvents = clickEvents;
	}

	public ArrayList<ClickEvents> getClickEventList() {
		return clickEventList;
	}

	public String getCmdName() {
		return cmdName;
	}

	public void setCmdName(String cmdName) {
		this.cmdName = cmdName;
	}

	public String getPathQueryMode() {
		return pathQueryMode;
	}

	public void setPathQueryMode(String pathQueryMode) {
		this.pathQueryMode = pathQueryMode;
	}

	public String getIntegJsonData() {
		return integJsonData;
	}

	/**
	 * A null argument is ignored and the previous jsonData survives, so readers that pass a null
	 * column leave the field unchanged.
	 */
	public void setIntegJsonData(String integJsonDataStr) {
		if(integJsonDataStr != null) {
			integJsonData = integJsonDataStr;
		}
	}

	public String getIntegAppointmentDate() {
		return integAppointmentDate;
	}

	public void setIntegAppointmentDate(String integAppointmentDate) {
		this.integAppointmentDate = integAppointmentDate;
	}

	/**
	 * Inserts the row and keeps the new row id in id. It then saves the body with that row id and
	 * the messageId, so the child row points back to this one. The recent-chat entry is refreshed
	 * only when ChatManager reports that this message is not in the currently open room. Returns
	 * the row id, or -1 when the insert returns no URI or any step throws.
	 */
	@Override
	public int save(Context context) {
		try {
			ContentResolver cResolver = context.getContentResolver();
			ContentValues args = getContentValues();
			Uri uri = cResolver
					.insert(Tables.ChatMessageTableModel.CONTENT_URI, args);

			if (uri != null) {
				// The returned URI ends in the new row's id, so a URI ending in /42 yields 42. A
				// non-numeric segment throws and the method returns -1.
				int msgID = Integer.valueOf(uri.getLastPathSegment());
				id = msgID;

				if (messageText != null) {
					messageText.setMessageRowId(msgID);
					messageText.setMessageId(messageId);
					messageText.save(context);
				} else if (messageFile != null) {
					messageFile.setMessageRowId(msgID);
					messageFile.setMessageId(messageId);
					messageFile.save(context);
				}

				ChatManager chatManager = ChatManager.getInstance(context);

				if (!chatManager.isSameChatRoom(this))
					RecentChatMessage.updateRecentChatMessage(context, this);
				return msgID;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printErrorMessage(TAG, e);
		}
		return -1;
	}

	/**
	 * Maps the persisted fields to their columns. Dates and booleans go in as strings
	 * (Long.toString, Boolean.toString), which is why the readers parse them with Long.parseLong
	 * and Boolean.parseBoolean. Ints, messageScore and text fields go in as native values.
	 * Changing a format here means changing every reader below. displayName, senderUsername,
	 * profileThumbUrl, msgStatus and pathQueryMode are not written.
	 */
	private ContentValues getContentValues() {
		ContentValues args = new ContentValues();

		args.put("orgID", orgId);
		args.put("messageId", messageId);
		args.put("sender", sender);
		args.put("target", target);
		args.put("type", type);
		args.put("chatMessageType", chatType);
		args.put("creationDate", Long
				.toString(creationDate));
		args.put("syncDate", Long
				.toString(syncDate));
		args.put("serverReceivedDate", Long
				.toString(serverReceivedDate));
		args.put("deliveryDate", Long
				.toString(deliveryDate));
		args.put("deliveryNotifiedDate", Long
				.toString(deliveryNotifiedDate));
		args.put("updateDate", Long
				.toString(updateDate));
		args.put("sortDate", Long
				.toString(sortDate));
		args.put("isRead", Boolean
				.toString(isRead));
		args.put("readDate", Long
				.toString(readDate));
		args.put("readNotifiedDate", Long
				.toString(readNotifiedDate));
		args.put("deleteDate", Long
				.toString(deleteDate));
		args.put("deleteNotifiedDate", Long
				.toString(deleteNotifiedDate));
		args.put("isDelivered", Boolean
				.toString(isDelivered));
		args.put("isMessageDelete", Boolean
				.toString(isMessageDelete));
		args.put("groupId", groupId);
		args.put("sourceTransmissionMediumType",
				sourceTransmissionMediumType);
		args.put("clientMessageId",
				clientMessageId);
		args.put("isMail", Boolean
				.toString(isMail));
		args.put("isItem", Boolean
				.toString(isItem));
		args.put("isFavorite", Boolean
				.toString(isFavorite));
		args.put("messageScore", messageScore);
		args.put("fileBucketType", fileBucketType);
		args.put("mentions", mentions);
		args.put("updatedBy", updatedBy);
		args.put("addedAction", addedAction);

		args.put("actionTypeId", actionTypeID);
		args.put("mapAppMessageKey",
				mapAppMessageKey);

		args.put("isTask", isTask);
		args.put("clickEvents", clickEvents);
		args.put("IntegrationId", integrationID);
		args.put("jsonData", integJsonData);
		args.put("appointmentDate", integAppointmentDate);


		return args;
	}

	/**
	 * Updates the row matching messageId with the full set from getContentValues. That set already
	 * carries the same dates and flags, so the conditional puts below change the row in only two
	 * ways: sortDate becomes serverReceivedDate when both are positive, and pathQMode is written
	 * when non-empty. Zero dates are still sent as "0", so a zero field overwrites the stored
	 * value. Exceptions are logged and swallowed.
	 */
	public void update(Context context) {
		try {
			String selection = "messageId =?";
			String[] selectionArgs = { getMessageId() };

			ContentValues args = getContentValues();
			if (deliveryDate > 0) {
				args.put("deliveryDate",
						Long.toString(deliveryDate));
				args.put("isDelivered",
						Boolean.toString(isDelivered));
			}

			if (syncDate > 0) {
				args.put("syncDate",
						Long.toString(syncDate));
			}

			if (readDate > 0) {
				args.put("isRead",
						Boolean.toString(isRead));
				args.put("readDate",
						Long.toString(readDate));
			}

			if (serverReceivedDate > 0) {
				args.put("serverReceivedDate",
						Long.toString(serverReceivedDate));
			}

			// With sortDate 100 and serverReceivedDate 150 the stored sortDate becomes 150. With
			// serverReceivedDate 0 it stays 100.
			if (sortDate > 0) {
				args.put("sortDate",
						Long.toString(serverReceivedDate > 0 ? serverReceivedDate
								: sortDate));
			}
			if(messageScore > 0) {
				args.put("messageScore",
						messageScore);
			}

			if (deliveryNotifiedDate > 0) {
				args.put("deliveryNotifiedDate",
						Long.toString(deliveryNotifiedDate));
			}

			if (readNotifiedDate > 0) {
				args.put("readNotifiedDate",
						Long.toString(readNotifiedDate));
			}
			if (!TextUtils.isEmpty(pathQueryMode)) {
				args.put("pathQMode",
						pathQueryMode);
			}

			int updatedRowCount = context.getContentResolver().update(
					Tables.ChatMessageTableModel.CONTENT_URI, args, selection,
					selectionArgs);
			// Follow-up work runs only when a row actually matched. Activity-type rows skip both
			// the text update and the count refresh, and only post and note types refresh the
			// recent-chat count.
			if(updatedRowCount > 0 && type != AppConstant.MessageType.TYPE_ACTIVTY) {


				if (messageText != null) {
					messageText.update(context);
				}

				if(isPostType() || isNoteType())
				RecentChatMessage.updateRecentChatMessageCount(context,this);
			}

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
	}

	/**
	 * Writes only the IntegrationId column of rows with this messageId and leaves every other
	 * column as stored; the debug log prints the matched row count.
	 */
	public static void updateIntegrationID(Context context, String messageId, String integrationID) {
		try {
			String selection = "messageId =?";
			String[] selectionArgs = { messageId };
			ContentValues args = new ContentValues();
			args.put("IntegrationId",
					integrationID);
			int id = context.getContentResolver().update(Tables.ChatMessageTableModel.CONTENT_URI, args, selection, selectionArgs);
			LogUtility.printDebugMessage(TAG + ": updateIntegrationID :: id : " + id);

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
	}

	/**
	 * Builds a partial update in which isDelivered follows the date. A date of 0 gives
	 * deliveryDate "0" and isDelivered "false"; any positive date gives "true". Values are strings
	 * to match getContentValues.
	 */
	public static ContentValues buildDeliveryMessageContentValues(
			long deliveredDate) {
		ContentValues args = new ContentValues();
		args.put("deliveryDate", Long.toString(deliveredDate));
		args.put("isDelivered", Boolean.toString(deliveredDate > 0));
		return args;
	}

	/**
	 * Partial update that carries only readDate, as a string; isRead is left untouched.
	 */
	public static ContentValues buildReadMessageContentValues(long readDate) {
		ContentValues args = new ContentValues();
		args.put("readDate", Long.toString(readDate));
		return args;
	}

	/**
	 * Selects the row by its local _id rather than by messageId, which lets it rewrite messageId
	 * as well. It batches that update with the body's own id update so both tables change in one
	 * applyBatch call. Synchronized on this instance. A positive serverReceivedDate becomes the
	 * sortDate too.
	 */
	public synchronized void updateMessageDeliveryStatus(Context context) {
		try {
			ContentValues args = new ContentValues();
			String where = "_id = ?";
			String[] selectionArgs = { Long.toString(getId()) };

			args.put("messageId", getMessageId());
			args.put("creationDate",
					Long.toString(getCreationDateTime()));

			if (getServerReceivedDate() > 0) {
				args.put("serverReceivedDate",
						Long.toString(getServerReceivedDate()));
				args.put("sortDate",
						Long.toString(getServerReceivedDate()));

			}

			// A zero syncDate is replaced by the current time, which takes the row out of the
			// syncDate = 0 set that getPendingMessagesQueue reads.
			args.put("syncDate",
					Long.toString(getSyncDateTime() == 0 ? SynomexHelper
							.getCurrentDateTimeInMS() : getSyncDateTime()));

			if(messageScore > 0) {
				args.put("messageScore", messageScore);
			}

			ArrayList<ContentProviderOperation> oprs = new ArrayList<ContentProviderOperation>();
			oprs.add(ContentProviderOperation
					.newUpdate(Tables.ChatMessageTableModel.CONTENT_URI)
					.withSelection(where, selectionArgs).withValues(args)
					.build());

			// The body operation comes from MessageText.updateMessageId or
			// MessageFile.updateMessageIdAndMediaId; text wins when both are set, as in save.
			if (getMessageText() != null) {
				oprs.add(getMessageText().updateMessageId());
			} else if (getMessageFile() != null) {
				oprs.add(getMessageFile().updateMessageIdAndMediaId());
			}

			// applyBatch takes the provider authority by name, and every operation in oprs must
			// target that provider.
			context.getContentResolver().applyBatch(
					"com.gwcc.database", oprs);

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
	}

	/**
	 * Runs only for messages with a file body. It stamps syncDate with the current time on rows
	 * matching messageId, logs the matched count, and leaves other columns unchanged.
	 */
	public void updateMediaMessageDeliveryStatus(Context context) {
		try {
			if (messageFile != null) {
				ContentValues args = new ContentValues();
				String where = "messageId= ?";
				String selectionArgs[] = new String[] { getMessageId() };
				args.put("syncDate",
						Long.toString(SynomexHelper.getCurrentDateTimeInMS()));

				int id = context.getContentResolver().update(
						Tables.ChatMessageTableModel.CONTENT_URI, args, where,
						selectionArgs);

				LogUtility
						.printDebugMessage(TAG
								+ ":: updateMediaMessageDeliveryStatusByMessageId :: ID:"
								+ Integer.toString(id));
			}

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
	}

	/**
	 * Flags rather than removes: it sets isMessageDelete to "true" on the row with this _id, and
	 * the readers then return null for that row. Returns true when at least one row was updated,
	 * false when none was or an exception occurred.
	 */
	public static boolean deleteMessages(long messageRowID) {
		try {
			ContentValues args = new ContentValues();

			String where = null;
			String selectionArgs[] = null;

			if (messageRowID > 0) {
				where = "_id =?";
				selectionArgs = new String[] { String.valueOf(messageRowID) };
			}

			args.put("isMessageDelete",
					Boolean.toString(true));

			int id = App.getInstance().getApplicationContext()
					.getContentResolver()
					.update(Tables.ChatMessageTableModel.CONTENT_URI, args,
							where, selectionArgs);

			LogUtility.printDebugMessage(TAG + ":: updateMessageDeleted :: ID:"
					+ Integer.toString(id));

			if (id > 0)
				return true;

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		return false;
	}

	/**
	 * Delegates with contentType -1, which adds no type filter.
	 */
	public static boolean deleteAllMessages(String targetID, boolean isGroup) {
		return deleteAllMessages(targetID, isGroup, -1);
	}

	/**
	 * Flags every message of one conversation in the current organization as deleted. A group
	 * conversation matches all rows targeted at the group; a personal one matches rows sent either
	 * way between the current user and targetID. A positive contentType narrows this and is
	 * appended as a literal, so 7 adds " AND type = 7". Returns true when any row was flagged.
	 */
	public static boolean deleteAllMessages(String targetID, boolean isGroup,
			int contentType) {
		try {
			String selection = null;
			String[] selectionArgs = null;
			AuthenticatedUser authenticatedUser = AuthenticatedUser
					.currentUser();
			// The organization id here comes from Organization.currentOrganization, while
			// deleteSelectedUsersChatHistoryFromDB uses the current user's org id.
			Organization orgData = Organization.currentOrganization(App
					.getInstance().getApplicationContext());

			if (isGroup) {
				selection = "target =? AND ChatMessage.orgID =?";

				selectionArgs = new String[] { targetID,
						Utility.getValidString(orgData.getId()).toString() };
			} else {
				selection = "((sender =? AND target =?) OR (sender =? AND target =?))";

				selection += " AND ChatMessage.orgID =?";

				selectionArgs = new String[] { authenticatedUser.getUserId(),
						targetID, targetID, authenticatedUser.getUserId(),
						Utility.getValidString(orgData.getId()).toString() };
			}

			if (contentType > 0) {
				selection += " AND type = " + contentType;
			}

			ContentValues args = new ContentValues();
			args.put("isMessageDelete",
					Boolean.toString(true));

			int id = App.getInstance().getApplicationContext()
					.getContentResolver()
					.update(Tables.ChatMessageTableModel.CONTENT_URI, args,
							selection, selectionArgs);

			LogUtility.printDebugMessage(TAG
					+ ":: deleteAllMessages :: ID:" + Integer.toString(id));
			if (id > 0)
				return true;

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		return false;
	}

	/**
	 * Collects the current user's unsynced outgoing messages (syncDate = 0) in the current
	 * organization, excluding type 6, from the undelivered-message URI. After conversion a message
	 * must also have no delivery date, be a text, post or note message, and not be text starting
	 * with "/". An exception ends the scan and returns what was collected; the cursor is always
	 * closed.
	 */
	public static ArrayList<Message> getPendingMessagesQueue(Context context) {
		ArrayList<Message> messageList = new ArrayList<Message>();
		Cursor cursor = null;
		try {
			String selection = "syncDate = 0 AND type != 6"
					+ " AND ChatMessage.orgID =?"
					+ " AND sender =?";
			String[] selectionArgs = new String[] {
					Utility.getValidString(
							AuthenticatedUser.currentUser().getOrgID())
							.toString(),
					AuthenticatedUser.currentUser().getUserId() };

			cursor = context.getContentResolver().query(
					Tables.ChatMessageTableModel.CONTENT_URI_UNDELIVERED_MESSAGE, null, selection,
					selectionArgs, null);

			if (cursor != null) {
				ArrayList<ContentValues> contentValues = SynomexHelper
						.getContentValueFromCursor(cursor, true);
				for (ContentValues contentValue : contentValues) {
					Message message = getMessageFromContentValues(context,
							contentValue);
					// Skip slash-command texts and already delivered messages
					if (message != null
							&& (message.getMessageText() == null || !message
									.getMessageText().getMsgData()
									.startsWith("/")) &&
							(message.getDeliveryDate() == 0) &&
							(message.isTextType() || message.isPostType()
									|| message.isNoteType())) {
						messageList.add(message);
					}
				}
			}

		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messageList;
	}

	/**
	 * Finds incoming personal messages in the current organization whose delivery or read is
	 * recorded but not yet notified. That means deliveryDate set with deliveryNotifiedDate 0, or
	 * readDate set with readNotifiedDate 0. Rows the reader rejects are left out.
	 */
	public static ArrayList<Message> getAllAboutToNotifiyMessages(Context context) {
		Cursor cursor = null;
		ArrayList<Message> messageList = new ArrayList<Message>();
		try {

			final String deliveryConditions = "(( deliveryDate != 0 AND deliveryNotifiedDate = 0 ) OR"
					+ " ( readDate != 0 AND readNotifiedDate = 0 ))";

			String msgUsersCondition = "sender != ? AND ChatMessage.orgID = ?"
					+ " AND chatMessageType = " + Message.CHAT_TYPE_PERSONAL;

			String selection = deliveryConditions + " AND " + msgUsersCondition;
			String[] selectionArg = new String[] {
					AuthenticatedUser.currentUser().getUserId(),
					AuthenticatedUser.currentUser().getOrgID() };

			cursor = context.getContentResolver().query(
					Tables.ChatMessageTableModel.CONTENT_URI, null, selection,
					selectionArg, null);

			ArrayList<ContentValues> contentValues = SynomexHelper
					.getContentValueFromCursor(cursor, true);

			for (ContentValues contentValue : contentValues) {
				Message message = getMessageFromContentValues(context,
						contentValue);
				if (message != null)
					messageList.add(message);
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messageList;
	}

	/**
	 * Hard-deletes a conversation's rows instead of flagging them. Matching for group and personal
	 * chats is the same as in deleteAllMessages, but the org id comes from the current user.
	 * Returns the deleted row count, 0 when nothing matched, or -1 when anything throws.
	 */
	public static int deleteSelectedUsersChatHistoryFromDB(Context context,
			String targetID, boolean isGroup) {
		try {

			String selection = null;
			String[] selectionArgs = null;

			AuthenticatedUser authenticatedUser = AuthenticatedUser
					.currentUser();

			if (isGroup) {
				selection = "target =? AND ChatMessage.orgID =?";

				selectionArgs = new String[] { targetID,
						Utility.getValidString(authenticatedUser.getOrgID())
								.toString() };

			} else {
				selection = "((sender =? AND target =?) OR (sender =? AND target =?))";

				selection += " AND ChatMessage.orgID =?";

				selectionArgs = new String[] { authenticatedUser.getUserId(),
						targetID, targetID, authenticatedUser.getUserId(),
						Utility.getValidString(authenticatedUser.getOrgID())
								.toString() };
			}

			ContentResolver cResolver = context.getContentResolver();
			int delCount = cResolver.delete(
					Tables.ChatMessageTableModel.CONTENT_URI, selection,
					selectionArgs);

			LogUtility.printDebugMessage(TAG
					+ ": deleteSelectedUsersChatHistoryFromDB :: Del id ::"
					+ delCount);
			return delCount;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printErrorMessage(TAG, e);
		}
		return -1;
	}

	/**
	 * Deletes this message's row by its local _id; returns false when no row was removed or the
	 * delete throws.
	 */
	public boolean delete(Context context) {
		boolean success = true;

		ContentResolver contentResolver = context.getContentResolver();
		String where = "_id =?";
		String selectionArgs[] = { String.valueOf(id) };

		try {
			int deletedId = contentResolver
					.delete(Tables.ChatMessageTableModel.CONTENT_URI, where,
							selectionArgs);
			if (deletedId <= 0) {
				success = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Maps a stored type code to an English label, so 5 gives "Audio" and 8 gives "Post". Codes
	 * without a case give the empty string.
	 */
	public static String getMessageTypeText(int typeInt) {

		String type = "";
		switch (typeInt) {

		case 0:
			type = "Text";
			break;
		case 1:
			type = "Image";
			break;
		case 5:
			type = "Audio";
			break;
		case 2:
			type = "Video";
			break;
		case 3:
			type = "Location";
			break;
		case 4:
			type = "Contact";
			break;
		case 7:
			type = "File";
			break;
		case 8:
			type = "Post";
			break;
		case 9:
			type = "Note";
			break;
		default:
			type = "";
		}
		return type;
	}

	/**
	 * Rebuilds a Message from one row's values. Date columns go through Long.parseLong, so a null
	 * or non-numeric date throws, and getAsInteger on a missing int column unboxes null and throws
	 * too. Returns null for an empty sender, a set delete flag, or a body that cannot be built.
	 * Text-like types (message, activity, post, note, map app) take their body from
	 * message_content. Other types build a MessageFile from the same values, except type -1, which
	 * yields a message with neither body.
	 */
	public static Message getMessageFromContentValues(Context context, ContentValues contentValue) {
		Message message = null;
		MessageText messageText = null;
		MessageFile messageFile = null;

		int id = contentValue.getAsInteger("_id");
		String orgId = contentValue.getAsString("orgID");
		String content = contentValue.getAsString("message_content");
		String sender = contentValue.getAsString("sender");
		String target = contentValue.getAsString("target");
		String messageUUID = contentValue.getAsString("messageId");
		String groupId = contentValue.getAsString("groupId");
		String mentions = contentValue.getAsString("mentions");
		String phoneNumber = contentValue.getAsString("phoneNumber");
		String senderUsername = contentValue.getAsString("name");
		String profileThumbUrl = contentValue.getAsString("profileThumbURL");
		long creationDate = Long.parseLong(contentValue.getAsString("creationDate"));
		int type = contentValue.getAsInteger("type");
		int chatMessageType = contentValue.getAsInteger("chatMessageType");

		int sourceTransmissionMediumType = contentValue.getAsInteger("sourceTransmissionMediumType");
		int fileBucketType = contentValue.getAsInteger("fileBucketType");
		boolean isRead = contentValue.getAsBoolean("isRead");
		boolean isMail = contentValue.getAsBoolean("isMail");
		long readDate = Long.parseLong(contentValue.getAsString("readDate"));
		long synchronizationDate = Long.parseLong(contentValue.getAsString("syncDate"));
		long deliveryDate = Long.parseLong(contentValue.getAsString("deliveryDate"));
		long sortDate = Long.parseLong(contentValue.getAsString("sortDate"));
		long messageScore = contentValue.getAsLong("messageScore");
		long serverReceivedDate = Long.parseLong(
				contentValue.getAsString("serverReceivedDate"));

		// Rows without a server time take their sortDate, so sortDate 500 with serverReceivedDate
		// 0 gives 500. The update paths, which prefer a positive serverReceivedDate, then write
		// the same ordering value back.
		if (serverReceivedDate == 0)
			serverReceivedDate = sortDate;

		boolean isMessageDeleted = Boolean.parseBoolean(
				contentValue.getAsString("isMessageDelete"));

		String updatedBy = contentValue.getAsString("updatedBy");
		int addedAction = contentValue.getAsInteger("addedAction");

		int actionTypeID = contentValue.getAsInteger("actionTypeId");
		String mapAppMessageKey = contentValue.getAsString("mapAppMessageKey");
		int isTask = contentValue.getAsInteger("isTask");
		String clickEvents = contentValue.getAsString("clickEvents");
		String integrationID = contentValue.getAsString("IntegrationId");
		String pathQueryMode = contentValue.getAsString("pathQMode");
		String jsonData = contentValue.getAsString("jsonData");
		String appointmentDate = contentValue.getAsString("appointmentDate");

		// Posts and notes without an editor fall back to the sender for the name only
		String lastEditorId = updatedBy;
		if(TextUtils.isEmpty(updatedBy) &&
				((type == AppConstant.MessageType.TYPE_POST && addedAction == 0) || type == AppConstant.MessageType.TYPE_NOTE))
			lastEditorId = sender;

		// The name is resolved before the sender and delete checks, so the lookup also runs for
		// rows that end up returning null. Here the sender fallback feeds only the lookup, and
		// updatedBy keeps the stored value.
		String updatedByName = getUserNameOfLastEditedNote(context, type,
				lastEditorId);

		if (TextUtils.isEmpty(sender) || isMessageDeleted) {
			return message;
		}

		if (type == AppConstant.MessageType.TYPE_MESSAGE || type == AppConstant.MessageType.TYPE_ACTIVTY
				|| type == AppConstant.MessageType.TYPE_POST
				|| type == AppConstant.MessageType.TYPE_NOTE || type == AppConstant.MessageType.TYPE_MAP_APP) {


			messageText = MessageText.createMessageTextObject(type, messageUUID, content);
			if (messageText != null) {
				messageText.setMessageRowId(id);
			}else {
				return message;
			}

		} else {
			if (type != AppConstant.MessageType.TYPE_MESSAGE && type != -1) {

				messageFile = MessageFile.buildMessageFileObjectFromContentValues(context, contentValue, type);
				if(messageFile == null) {
					return message;
				}
				messageFile.setMessageId(messageUUID);
				messageFile.setMessageRowId(id);
			}
		}

		// displayName prefers the joined name column and falls back to phoneNumber when the name
		// is empty.
		String displayName = senderUsername;
		if(TextUtils.isEmpty(displayName)) {
			displayName = phoneNumber;
		}

		// createMessageObject stamps the current user's org id, which setOrgId below replaces with
		// the row's own orgID.
		message = createMessageObject(sender, target, type, creationDate,
				messageText, messageFile);

		message.setMessageId(messageUUID);
		message.setId(id);
		message.setOrgId(orgId);
		message.setRead(isRead);
		message.setReadDate(readDate);
		message.setSyncDateTime(synchronizationDate);
		message.setRead(isRead);
		message.setDeliveryDate(deliveryDate);
		message.setSortDate(sortDate);
		message.setServerReceivedDate(serverReceivedDate);
		message.setChatType(chatMessageType);
		message.setSourceTransmissionMediumType(sourceTransmissionMediumType);
		message.setMessageScore(messageScore);
		message.setMessageDelete(isMessageDeleted);
		message.setFileBucketType(fileBucketType);
		message.setMentions(mentions);
		message.setProfileThumbUrl(profileThumbUrl);
		message.setDisplayName(displayName);
		message.setMail(isMail);
		message.setUpdatedBy(updatedBy);
		message.setUpdatedByName(updatedByName);
		message.setAddedAction(addedAction);
		message.setActionTypeID(actionTypeID);
		message.setMapAppMessageKey(mapAppMessageKey);
		message.setIsTask(isTask);
		// An empty clickEvents is stored as null, so setClickEventsToList skips parsing and
		// clickEventList stays null.
		if(TextUtils.isEmpty(clickEvents)) {
			clickEvents = null;
		}
		message.setClickEvents(clickEvents);
		message.setClickEventsToList();
		message.setIntegrationID(integrationID);
		message.setPathQueryMode(pathQueryMode);
		message.setIntegJsonData(jsonData);
		message.setIntegAppointmentDate(appointmentDate);

		// For group rows the sender name moves into displayName: senderUsername is blanked
		// whenever displayName is non-empty. A name column of "x" gives displayName "x" and
		// senderUsername "". Personal rows never set senderUsername.
		if (chatMessageType == CHAT_TYPE_GROUP) {
			message.setGroup(true);
			message.setGroupId(groupId);
			message.setDisplayName(displayName);
			if (!TextUtils.isEmpty(displayName)) {
				senderUsername = "";
			}
			message.setSenderUsername(senderUsername);
		}
		return message;
	}

	/**
	 * Cursor counterpart of getMessageFromContentValues with the same null rules. The cursor must
	 * already sit on a row that has every column read here, since a missing column gives index -1
	 * and the read fails. It does not read isMail, clickEvents or pathQMode, so those keep their
	 * defaults. For posts and notes without an editor it writes the sender into updatedBy itself,
	 * not only into the name lookup.
	 */
	public static Message getMessageFromCursor(Context context, Cursor cursor) {
		Message message = null;
		MessageText messageText = null;
		MessageFile messageFile = null;

		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String orgId = cursor.getString(cursor.getColumnIndex("orgID"));
		String content = cursor.getString(cursor.getColumnIndex("message_content"));
		String sender = cursor.getString(cursor.getColumnIndex("sender"));
		String target = cursor.getString(cursor.getColumnIndex("target"));
		String messageUUID = cursor.getString(cursor.getColumnIndex("messageId"));
		String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
		String mentions = cursor.getString(cursor.getColumnIndex("mentions"));
		String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
		String senderUsername = cursor.getString(cursor.getColumnIndex("name"));
		String profileThumbUrl = cursor.getString(cursor.getColumnIndex("profileThumbURL"));
		long creationDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("creationDate")));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int chatMessageType = cursor.getInt(cursor.getColumnIndex("chatMessageType"));
		int sourceTransmissionMediumType = cursor.getInt(cursor.getColumnIndex("sourceTransmissionMediumType"));
		int fileBucketType = cursor.getInt(cursor.getColumnIndex("fileBucketType"));
		boolean isRead = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isRead")));
		long readDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("readDate")));
		long synchronizationDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("syncDate")));
		long deliveryDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("deliveryDate")));
		long sortDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("sortDate")));
		long messageScore = cursor.getLong(cursor.getColumnIndex("messageScore"));
		long serverReceivedDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("serverReceivedDate")));


		if (serverReceivedDate == 0)
			serverReceivedDate = sortDate;

		boolean isMessageDeleted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isMessageDelete")));

		String updatedBy = cursor.getString(cursor.getColumnIndex("updatedBy"));
		int addedActionCode = cursor.getInt(cursor.getColumnIndex("addedAction"));
		int actionTypeID = cursor.getInt(cursor.getColumnIndex("actionTypeId"));
		String mapAppMessageKey = cursor.getString(cursor.getColumnIndex("mapAppMessageKey"));
		int isTask = cursor.getInt(cursor.getColumnIndex("isTask"));
		String integrationID = cursor.getString(cursor.getColumnIndex("IntegrationId"));
		String jsonData = cursor.getString(cursor.getColumnIndex("jsonData"));
		String appointmentDate = cursor.getString(cursor.getColumnIndex("appointmentDate"));

		if(TextUtils.isEmpty(updatedBy) &&
				((type == AppConstant.MessageType.TYPE_POST && addedActionCode == 0) || type == AppConstant.MessageType.TYPE_NOTE))
			updatedBy = sender;

		String updatedByName = getUserNameOfLastEditedNote(context, type,
				updatedBy);

		if (TextUtils.isEmpty(sender) || isMessageDeleted) {
			return message;
		}

		if (type == AppConstant.MessageType.TYPE_MESSAGE || type == AppConstant.MessageType.TYPE_ACTIVTY
				|| type == AppConstant.MessageType.TYPE_POST
				|| type == AppConstant.MessageType.TYPE_NOTE || type == AppConstant.MessageType.TYPE_MAP_APP) {


			messageText = MessageText.createMessageTextObject(type, messageUUID, content);
			if (messageText != null) {
				messageText.setMessageRowId(id);
			}else {
				return message;
			}

		} else {
			if (type != AppConstant.MessageType.TYPE_MESSAGE && type != -1) {

				messageFile = MessageFile.buildMessageFileObjectFromCursor(context, cursor, type);
				if(messageFile == null) {
					return message;
				}
				messageFile.setMessageId(messageUUID);
				messageFile.setMessageRowId(id);
			}
		}

		String displayName = senderUsername;
		if(TextUtils.isEmpty(displayName)) {
			displayName = phoneNumber;
		}

		message = createMessageObject(sender, target, type, creationDate,
				messageText, messageFile);

		message.setMessageId(messageUUID);
		message.setId(id);
		message.setOrgId(orgId);
		message.setRead(isRead);
		message.setReadDate(readDate);
		message.setSyncDateTime(synchronizationDate);
		message.setRead(isRead);
		message.setDeliveryDate(deliveryDate);
		message.setSortDate(sortDate);
		message.setServerReceivedDate(serverReceivedDate);
		message.setChatType(chatMessageType);
		message.setSourceTransmissionMediumType(sourceTransmissionMediumType);
		message.setMessageScore(messageScore);
		message.setMessageDelete(isMessageDeleted);
		message.setFileBucketType(fileBucketType);
		message.setMentions(mentions);
		message.setProfileThumbUrl(profileThumbUrl);
		message.setDisplayName(displayName);
		message.setUpdatedBy(updatedBy);
		message.setUpdatedByName(updatedByName);
		message.setAddedAction(addedActionCode);
		message.setActionTypeID(actionTypeID);
		message.setMapAppMessageKey(mapAppMessageKey);
		message.setIsTask(isTask);
		message.setIntegrationID(integrationID);
		message.setIntegJsonData(jsonData);
		message.setIntegAppointmentDate(appointmentDate);

		if (chatMessageType == CHAT_TYPE_GROUP) {
			message.setGroup(true);
			message.setGroupId(groupId);
			message.setDisplayName(displayName);
			if (!TextUtils.isEmpty(displayName)) {
				senderUsername = "";
			}
			message.setSenderUsername(senderUsername);
		}
		return message;
	}


	/**
	 * Cursor reader used by getLastMessageForUserV2, getMessageListFromCursor and
	 * getAllMessageDataBySelectionV2. phoneNumber is fixed to null, so displayName is the name
	 * column alone and an empty name yields null. Like the ContentValues reader it reads isMail,
	 * clickEvents and pathQMode. Like getMessageFromCursor it stores the sender in updatedBy for
	 * posts and notes without an editor.
	 */
	public static Message getMessageFromCursorV2(Context context, Cursor cursor) {
		Message message = null;
		MessageText messageText = null;
		MessageFile messageFile = null;
		int id = cursor
				.getInt(cursor.getColumnIndex("_id"));
		String orgId = cursor.getString(cursor
				.getColumnIndex("orgID"));
		String content = cursor.getString(cursor
				.getColumnIndex("message_content"));
		String sender = cursor.getString(cursor
				.getColumnIndex("sender"));
		String target = cursor.getString(cursor
				.getColumnIndex("target"));

		String messageUUID = cursor
				.getString(cursor
						.getColumnIndex("messageId"));
		String groupId = cursor.getString(cursor
				.getColumnIndex("groupId"));

		String mentions = cursor.getString(cursor
				.getColumnIndex("mentions"));

		String phoneNumber = null;

		String senderUsername = cursor.getString(cursor.getColumnIndex("name"));

		String profileThumbUrl = cursor.getString(cursor
				.getColumnIndex("profileThumbURL"));

		long creationDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("creationDate")));

		int type = cursor
				.getInt(cursor.getColumnIndex("type"));
		int chatMessageType = cursor.getInt(cursor
				.getColumnIndex("chatMessageType"));

		int sourceTransmissionMediumType = cursor
				.getInt(cursor
						.getColumnIndex("sourceTransmissionMediumType"));
		int fileBucketType = cursor.getInt(cursor.getColumnIndex("fileBucketType"));

		boolean isRead = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndex("isRead")));

		boolean isMail = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndex("isMail")));



		long readDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("readDate")));


		long synchronizationDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("syncDate")));

		long deliveryDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("deliveryDate")));

		long sortDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("sortDate")));


		long messageScore = cursor.getLong(cursor.getColumnIndex("messageScore"));


		long serverReceivedDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("serverReceivedDate")));
		if (serverReceivedDate == 0)
			serverReceivedDate = sortDate;

		boolean isMessageDeleted = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndex("isMessageDelete")));

		String updatedBy = cursor.getString(cursor
				.getColumnIndex("updatedBy"));

		int addedActionCode = cursor.getInt(cursor
				.getColumnIndex("addedAction"));

		int actionTypeID = cursor.getInt(cursor
				.getColumnIndex("actionTypeId"));

		String mapAppMessageKey = cursor.getString(cursor
				.getColumnIndex("mapAppMessageKey"));

		int isTask = cursor.getInt(cursor.getColumnIndex("isTask"));

		String clickEvents = cursor.getString(cursor.getColumnIndex("clickEvents"));

		String integrationID = cursor.getString(cursor
				.getColumnIndex("IntegrationId"));

		String pathQueryMode = cursor.getString(cursor.getColumnIndex("pathQMode"));
		String jsonData = cursor.getString(cursor.getColumnIndex("jsonData"));
		String appointmentDate = cursor.getString(cursor.getColumnIndex("appointmentDate"));

		if(TextUtils.isEmpty(updatedBy) &&
				((type == AppConstant.MessageType.TYPE_POST && addedActionCode == 0) || type == AppConstant.MessageType.TYPE_NOTE))
			updatedBy = sender;

		String updatedByName = getUserNameOfLastEditedNote(context, type,
				updatedBy);
		if (TextUtils.isEmpty(sender) || isMessageDeleted) {
			return message;
		}

		if (type == AppConstant.MessageType.TYPE_MESSAGE || type == AppConstant.MessageType.TYPE_ACTIVTY
				|| type == AppConstant.MessageType.TYPE_POST
				|| type == AppConstant.MessageType.TYPE_NOTE || type == AppConstant.MessageType.TYPE_MAP_APP) {


			messageText = MessageText.createMessageTextObject(type, messageUUID, content);
			if (messageText != null) {
				messageText.setMessageRowId(id);
			}else {
				return message;
			}

		} else {


			if (type != AppConstant.MessageType.TYPE_MESSAGE && type != -1) {

				messageFile = MessageFile.buildMessageFileObjectFromCursor(context, cursor, type);
				if(messageFile == null) {
					return message;
				}
				messageFile.setMessageId(messageUUID);
				messageFile.setMessageRowId(id);
			}

		}

		String displayName = senderUsername;
		if(TextUtils.isEmpty(displayName)) {
			displayName = phoneNumber;
		}

		message = createMessageObject(sender, target, type, creationDate,
				messageText, messageFile);

		message.setMessageId(messageUUID);
		message.setId(id);
		message.setOrgId(orgId);
		message.setRead(isRead);
		message.setReadDate(readDate);
		message.setSyncDateTime(synchronizationDate);
		message.setRead(isRead);
		message.setDeliveryDate(deliveryDate);
		message.setSortDate(sortDate);
		message.setServerReceivedDate(serverReceivedDate);
		message.setChatType(chatMessageType);
		message.setSourceTransmissionMediumType(sourceTransmissionMediumType);
		message.setMessageScore(messageScore);
		message.setMessageDelete(isMessageDeleted);
		message.setFileBucketType(fileBucketType);
		message.setMentions(mentions);
		message.setProfileThumbUrl(profileThumbUrl);
		message.setDisplayName(displayName);
		message.setMail(isMail);
		message.setUpdatedBy(updatedBy);
		message.setUpdatedByName(updatedByName);
		message.setAddedAction(addedActionCode);
		message.setActionTypeID(actionTypeID);
		message.setMapAppMessageKey(mapAppMessageKey);
		message.setIsTask(isTask);
		if(TextUtils.isEmpty(clickEvents)) {
			clickEvents = null;
		}
		message.setClickEvents(clickEvents);
		message.setClickEventsToList();
		message.setIntegrationID(integrationID);
		message.setPathQueryMode(pathQueryMode);
		message.setIntegJsonData(jsonData);
		message.setIntegAppointmentDate(appointmentDate);

		if (chatMessageType == CHAT_TYPE_GROUP) {
			message.setGroup(true);
			message.setGroupId(groupId);
			message.setDisplayName(displayName);

			if (!TextUtils.isEmpty(displayName)) {
				senderUsername = "";
			}
			message.setSenderUsername(senderUsername);

		}
		return message;
	}

	/**
	 * Same as getMessageFromCursorV2, except that message_content is never read. Text-like types
	 * get a MessageText built from an empty string, so the result carries metadata and any file
	 * body but no text.
	 */
	public static Message getMediaMessageFromCursorV3(Context context, Cursor cursor) {
		Message message = null;
		MessageText messageText = null;
		MessageFile messageFile = null;
		int id = cursor
				.getInt(cursor.getColumnIndex("_id"));
		String orgId = cursor.getString(cursor
				.getColumnIndex("orgID"));

		String sender = cursor.getString(cursor
				.getColumnIndex("sender"));
		String target = cursor.getString(cursor
				.getColumnIndex("target"));

		String messageUUID = cursor
				.getString(cursor
						.getColumnIndex("messageId"));
		String groupId = cursor.getString(cursor
				.getColumnIndex("groupId"));

		String mentions = cursor.getString(cursor
				.getColumnIndex("mentions"));

		String phoneNumber = null;

		String senderUsername = cursor.getString(cursor.getColumnIndex("name"));

		String profileThumbUrl = cursor.getString(cursor
				.getColumnIndex("profileThumbURL"));

		long creationDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("creationDate")));

		int type = cursor
				.getInt(cursor.getColumnIndex("type"));
		int chatMessageType = cursor.getInt(cursor
				.getColumnIndex("chatMessageType"));

		int sourceTransmissionMediumType = cursor
				.getInt(cursor
						.getColumnIndex("sourceTransmissionMediumType"));
		int fileBucketType = cursor.getInt(cursor.getColumnIndex("fileBucketType"));

		boolean isRead = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndex("isRead")));

		boolean isMail = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndex("isMail")));



		long readDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("readDate")));


		long synchronizationDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("syncDate")));

		long deliveryDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("deliveryDate")));

		long sortDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("sortDate")));


		long messageScore = cursor.getLong(cursor.getColumnIndex("messageScore"));


		long serverReceivedDate = Long.parseLong(cursor.getString(cursor
				.getColumnIndex("serverReceivedDate")));
		if (serverReceivedDate == 0)
			serverReceivedDate = sortDate;

		boolean isMessageDeleted = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndex("isMessageDelete")));

		String updatedBy = cursor.getString(cursor
				.getColumnIndex("updatedBy"));

		int addedActionCode = cursor.getInt(cursor
				.getColumnIndex("addedAction"));

		int actionTypeID = cursor.getInt(cursor
				.getColumnIndex("actionTypeId"));

		String mapAppMessageKey = cursor.getString(cursor
				.getColumnIndex("mapAppMessageKey"));

		int isTask = cursor.getInt(cursor.getColumnIndex("isTask"));

		String clickEvents = cursor.getString(cursor.getColumnIndex("clickEvents"));

		String integrationID = cursor.getString(cursor
				.getColumnIndex("IntegrationId"));

		String pathQueryMode = cursor.getString(cursor.getColumnIndex("pathQMode"));
		String jsonData = cursor.getString(cursor.getColumnIndex("jsonData"));
		String appointmentDate = cursor.getString(cursor.getColumnIndex("appointmentDate"));

		if(TextUtils.isEmpty(updatedBy) &&
				((type == AppConstant.MessageType.TYPE_POST && addedActionCode == 0) || type == AppConstant.MessageType.TYPE_NOTE))
			updatedBy = sender;

		String updatedByName = getUserNameOfLastEditedNote(context, type,
				updatedBy);
		if (TextUtils.isEmpty(sender) || isMessageDeleted) {
			return message;
		}

		if (type == AppConstant.MessageType.TYPE_MESSAGE || type == AppConstant.MessageType.TYPE_ACTIVTY
				|| type == AppConstant.MessageType.TYPE_POST
				|| type == AppConstant.MessageType.TYPE_NOTE || type == AppConstant.MessageType.TYPE_MAP_APP) {
			String content = "";
			messageText = MessageText.createMessageTextObject(type, messageUUID, content);
			if (messageText != null) {
				messageText.setMessageRowId(id);
			}else {
				return message;
			}

		} else {


			if (type != AppConstant.MessageType.TYPE_MESSAGE && type != -1) {

				messageFile = MessageFile.buildMessageFileObjectFromCursor(context, cursor, type);
				if(messageFile == null) {
					return message;
				}
				messageFile.setMessageId(messageUUID);
				messageFile.setMessageRowId(id);
			}

		}

		String displayName = senderUsername;
		if(TextUtils.isEmpty(displayName)) {
			displayName = phoneNumber;
		}

		message = createMessageObject(sender, target, type, creationDate,
				messageText, messageFile);

		message.setMessageId(messageUUID);
		message.setId(id);
		message.setOrgId(orgId);
		message.setRead(isRead);
		message.setReadDate(readDate);
		message.setSyncDateTime(synchronizationDate);
		message.setRead(isRead);
		message.setDeliveryDate(deliveryDate);
		message.setSortDate(sortDate);
		message.setServerReceivedDate(serverReceivedDate);
		message.setChatType(chatMessageType);
		message.setSourceTransmissionMediumType(sourceTransmissionMediumType);
		message.setMessageScore(messageScore);
		message.setMessageDelete(isMessageDeleted);
		message.setFileBucketType(fileBucketType);
		message.setMentions(mentions);
		message.setProfileThumbUrl(profileThumbUrl);
		message.setDisplayName(displayName);
		message.setMail(isMail);
		message.setUpdatedBy(updatedBy);
		message.setUpdatedByName(updatedByName);
		message.setAddedAction(addedActionCode);
		message.setActionTypeID(actionTypeID);
		message.setMapAppMessageKey(mapAppMessageKey);
		message.setIsTask(isTask);
		if(TextUtils.isEmpty(clickEvents)) {
			clickEvents = null;
		}
		message.setClickEvents(clickEvents);
		message.setClickEventsToList();
		message.setIntegrationID(integrationID);
		message.setPathQueryMode(pathQueryMode);
		message.setIntegJsonData(jsonData);
		message.setIntegAppointmentDate(appointmentDate);

		if (chatMessageType == CHAT_TYPE_GROUP) {
			message.setGroup(true);
			message.setGroupId(groupId);
			message.setDisplayName(displayName);

			if (!TextUtils.isEmpty(displayName)) {
				senderUsername = "";
			}
			message.setSenderUsername(senderUsername);

		}
		return message;
	}

	/**
	 * Returns a label for the last editor of types 8 and 9, the codes getMessageTypeText calls
	 * "Post" and "Note". It gives the "you" string resource when senderId is the current user, and
	 * that user's display name otherwise. Any other type, or a null senderId, gives "".
	 */
	public static String getUserNameOfLastEditedNote(Context context,
			int messageType, String senderId) {
		return (senderId != null && (messageType == 9 || (messageType == 8))) ?
				(Utility.isCurrentUser(senderId)) ? App.getInstance()
						.getApplicationContext().getResources()
						.getString(R.string.label_you)
						: User.getDisplayName(context, senderId) : "";
	}

	/**
	 * Hard-deletes rows with this messageId and logs the count. Failures are logged locally and
	 * sent through KinsisLog, never thrown.
	 */
	public static void deleteMessageByMessageIdFromLocalStorage(Context context,
			String messageID) {
		try {
			ContentResolver cResolver = context.getContentResolver();
			String where = "messageId= ?";
			String selectionArgs[] = new String[] { messageID };
			int delCount = cResolver.delete(
					Tables.ChatMessageTableModel.CONTENT_URI, where,
					selectionArgs);
			LogUtility.printDebugMessage(TAG
					+ ": deleteMessageByMessageIdFromLocalStorage :: Del id ::"
					+ delCount);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtility.printErrorMessage(TAG, ex);
			KinsisLog
					.sendExceptionLog("Message :: deleteMessageByMessageIdFromLocalStorage : Exception = "
							+ ex.getMessage());
		}
	}

	/**
	 * True once id holds a row id from save or a reader; new instances start at -1.
	 */
	public boolean isMessageExist() {
		if (id == -1)
			return false;
		else
			return true;
	}

	/**
	 * Looks for any row with this messageId, regardless of organization or delete flag. Returns
	 * false on a null cursor or any exception.
	 */
	public boolean isMessageIdExist(Context context) {
		Cursor cursor = null;
		boolean isExist = false;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			String where = "messageId =?";
			String[] selectionArgs = new String[] { messageId };

			cursor = contentResolver
					.query(Tables.ChatMessageTableModel.CONTENT_URI, null,
							where, selectionArgs, null);

			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printInfoMessage(TAG
					+ "::isMessageIdExist:: Exception: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return isExist;
	}

	/**
	 * Saves a type 6 message to the group, using that code for both the MessageText and the
	 * message, with groupName as the text and msgUUID as its id. The org id comes from the stored
	 * group info and becomes null when Group.getGroupInfo finds nothing. It replaces the current
	 * user's org set by createMessageObject.
	 */
	public static void addGroupActivityNotificationMessage(String senderID,
			String targetID, String msgUUID, String groupName) {
		Group groupData = Group.getGroupInfo(targetID);
		MessageText messageText = MessageText.createMessageTextObject(
				6, msgUUID, groupName);
		Message newMessage = Message.createMessageObject(senderID, targetID,
				6, messageText, null);

		newMessage.setMessageId(msgUUID);
		newMessage.setGroup(true);
		newMessage.setGroupId(targetID);
		newMessage.setOrgId(groupData != null ? groupData.orgId : null);
		newMessage.setChatType(Message.CHAT_TYPE_GROUP);
		newMessage.save(App.getInstance().getApplicationContext());

	}

	/**
	 * Delegates with no admin name and no affected user, which is enough for codes 1 to 3. Some
	 * branches of codes 4 to 6 format adminName, and a null there is formatted as the text "null".
	 */
	public static String buildGroupActivityNotificationMessage(
			int activityTypeCode, String currentUserId, String groupName,
			String storedUserName, boolean isPublicGroup) {
		return buildGroupActivityNotificationMessage(activityTypeCode,
				currentUserId, groupName, storedUserName, isPublicGroup, null,
				null);
	}

	/**
	 * Builds the localized text for group activity codes 1 to 6; any other code returns null.
	 * Where the string names the actor, the "you" resource replaces the stored name when
	 * currentUserId is the current user. Public groups get the broadcast variants for codes 1 to
	 * 3. currentUserId must be non-null for code 5, which calls equals on it.
	 */
	public static String buildGroupActivityNotificationMessage(
			int activityTypeCode, String currentUserId, String groupName,
			String storedUserName, boolean isPublicGroup, String adminName,
			String affectedUserId) {
		String message = null;
		switch (activityTypeCode) {
		case 1:
			String userName = null;
			if (Utility.isCurrentUser(currentUserId)) {
				userName = App.getInstance().getApplicationContext()
						.getResources().getString(R.string.label_you);
			} else {
				userName = storedUserName;
			}

			message = String
					.format(App
							.getInstance()
							.getApplicationContext()
							.getResources()
							.getString(
									isPublicGroup ? R.string.xx_created_new_broadcast
											: R.string.xx_created_new_group),
							userName);
			break;
		case 2:
			userName = null;
			if (Utility.isCurrentUser(currentUserId)) {
				userName = App.getInstance().getApplicationContext()
						.getResources().getString(R.string.label_you);
			} else {
				userName = storedUserName;
			}
			message = String
					.format(App
							.getInstance()
							.getApplicationContext()
							.getResources()
							.getString(
									isPublicGroup ? R.string.changed_broadcast_icon
											: R.string.changed_group_icon),
							userName);
			break;
		case 3:
			userName = null;
			if (Utility.isCurrentUser(currentUserId)) {
				userName = App.getInstance().getApplicationContext()
						.getResources().getString(R.string.label_you);
			} else {
				userName = storedUserName;
			}
			message = String
					.format(App
							.getInstance()
							.getApplicationContext()
							.getResources()
							.getString(
									isPublicGroup ? R.string.changed_broadcast_name
											: R.string.changed_group_name),
							userName, groupName);

			break;
		case 4:
			if (Utility.isCurrentUser(currentUserId)) {
				message = String
						.format(App.getInstance().getApplicationContext()
								.getResources()
								.getString(R.string.member_joined), storedUserName);
			} else {
				message = String
						.format(App.getInstance().getApplicationContext()
								.getResources()
								.getString(R.string.member_added),
								adminName, storedUserName);
			}

			break;
		case 5:
			// Code 5 uses the left string when the acting and affected ids are the same. Otherwise
			// it uses the removed string with adminName and storedUserName.
			if (currentUserId.equals(affectedUserId)) {
				message = String
						.format(App.getInstance().getApplicationContext()
								.getResources()
								.getString(R.string.member_left),
								storedUserName);
			} else if (Utility.isCurrentUser(currentUserId)) {
				message = String
						.format(App.getInstance().getApplicationContext()
								.getResources()
								.getString(R.string.member_removed),
								adminName, storedUserName);
			} else {
				message = String
						.format(App.getInstance().getApplicationContext()
								.getResources()
								.getString(R.string.member_removed),
								adminName, storedUserName);
			}
			break;
		case 6:
			userName = null;

			if (Utility.isCurrentUser(currentUserId)) {
				userName = App.getInstance().getApplicationContext()
						.getResources().getString(R.string.label_you);
			} else {
				userName = adminName;
			}
			message = String.format(App.getInstance()
					.getApplicationContext().getResources()
					.getString(R.string.transfer_admin), userName,
					storedUserName);
			break;
		}
		return message;
	}

	/**
	 * Saves the GroupActivity first, then a notification message with the activity's messageId and
	 * an empty group name; JSONException is declared to the caller.
	 */
	public static void addGroupActivityNotificationMessage(String targetId,
			GroupActivity groupActivity) throws JSONException {

		groupActivity.save(App.getInstance().getApplicationContext());
		addGroupActivityNotificationMessage(groupActivity.getSenderID(),
				targetId, groupActivity.getMessageId(), "");
	}

	/**
	 * Same as the overload above, but passes groupName as the notification text.
	 */
	public static void addGroupActivityNotificationMessage(String targetId,
			String groupName, GroupActivity groupActivity) throws JSONException {

		groupActivity.save(App.getInstance().getApplicationContext());
		addGroupActivityNotificationMessage(groupActivity.getSenderID(),
				targetId, groupActivity.getMessageId(), groupName);
	}

	/**
	 * Runs one query per row id and keeps the input order. Ids whose row is missing or rejected by
	 * the reader are dropped, so the result can be shorter than the input.
	 */
	public static ArrayList<Message> getAllMessagesByRowIDList(
			List<Integer> messageRowIDList) {
		ArrayList<Message> messageList = new ArrayList<Message>();
		for (Integer rowID : messageRowIDList) {
			Message messages = getMessageByRowID(rowID);
			if (messages != null)
				messageList.add(messages);
		}
		return messageList;
	}

	/**
	 * Reads through CONTENT_URI_GET_MESSAGE, unlike getMessageForMessageID, which reads
	 * CONTENT_URI. Returns null when no row exists or the reader rejects it.
	 */
	public static Message getMessageByRowID(int id) {
		Message messages = null;
		try {
			String where = "_id =?";
			String[] selectionArgs = new String[] { Integer.toString(id) };
			messages = getMessageDataBySelection(
					Tables.ChatMessageTableModel.CONTENT_URI_GET_MESSAGE,
					where, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printInfoMessage(TAG
					+ "::getMessageByRowID:: Exception: " + e.getMessage());
		}
		return messages;
	}

	/**
	 * Converts only the first matching row, through ContentValues, so the ContentValues reader's
	 * null rules apply. Every exception is swallowed and null is returned.
	 */
	private static Message getMessageDataBySelection(Uri uri, String where,
			String[] selectionArgs) {
		Message message = null;
		Cursor cursor = null;
		try {
			final Context appContext = App.getInstance()
					.getApplicationContext();
			ContentResolver contentResolver = appContext.getContentResolver();
			cursor = contentResolver.query(uri, null, where, selectionArgs,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				ContentValues contentValue = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, contentValue);
				message = getMessageFromContentValues(appContext, contentValue);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;

	}

	/**
	 * Collects the integration JSON of matching rows, newest creationDate first, as string
	 * elements rather than parsed objects. Rows with empty jsonData, or rejected by the reader,
	 * are skipped; an exception ends the scan with what was gathered.
	 */
	private static JSONArray getMessagesJsonArrBySelection(Uri uri, String where,
							  String[] selectionArgs) {
		JSONArray jsonArray = new JSONArray();
		Cursor cursor = null;
		try {
			final Context appContext = App.getInstance()
					.getApplicationContext();
			ContentResolver contentResolver = appContext.getContentResolver();

			final String SORT_ORDER = "creationDate DESC";
			cursor = contentResolver.query(uri, null, where, selectionArgs,
					SORT_ORDER);

			if (cursor != null) {
				final ArrayList<ContentValues> contentValues = SynomexHelper
						.getContentValueFromCursor(cursor, true);

				for (ContentValues contentValue : contentValues) {
					Message message = getMessageFromContentValues(appContext, contentValue);
					if(message != null && !TextUtils.isEmpty(message.getIntegJsonData())) {
						jsonArray.put(message.getIntegJsonData());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return jsonArray;

	}

	/**
	 * Counts message rows that reference filePath and returns true only at two or more, so a
	 * single row gives false. An empty path skips the query and returns false.
	 */
	public static boolean hasMoreRecordForSameFilePath(String filePath) {
		boolean hasMoreRecords = false;
		if(!TextUtils.isEmpty(filePath)) {
			Cursor cursor = null;
			try {
				ContentResolver contentResolver = App.getInstance()
						.getApplicationContext().getContentResolver();
				cursor = contentResolver.query(Tables.ChatMessageTableModel.CONTENT_URI_GET_MESSAGE,
						new String[]{"count(*) AS count"},
						"path = ?",
						new String[]{filePath}, null);

				int recordCount = 0;
				if(cursor != null && cursor.moveToFirst()) {
					recordCount = cursor.getInt(0);
				}

				if(recordCount >= 2) {
					hasMoreRecords = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return hasMoreRecords;
	}

	/**
	 * Finds a conversation's newest usable message by walking rows in descending sortDate until
	 * the reader returns a non-null message. If no row yields one, the conversation's
	 * RecentChatMessage record is deleted as a side effect, so callers such as isOldMessage can
	 * change recent-chat state. Exceptions are swallowed.
	 */
	public static Message getLastMessageForUser(String targetID, boolean isGroup) {
		Message message = null;
		Cursor cursor = null;
		try {

			AuthenticatedUser auth = AuthenticatedUser.currentUser();
			ContentResolver cResolver = App.getInstance()
					.getApplicationContext().getContentResolver();

			String selection = null;
			String[] selectionArgs = null;
			String orgId = " AND ChatMessage.orgID =?";
			selection = "((sender =? AND target =?) OR (sender =? AND target =?))";
			selection += orgId;

			selectionArgs = new String[] { auth.getUserId(), targetID,
					targetID, auth.getUserId(), auth.getOrgID() };
			// The group selection replaces the two-way personal selection built just above.
			if (isGroup) {
				selection = "target =?" + orgId;
				selectionArgs = new String[] { targetID, auth.getOrgID() };
			}
			String sortOrderDec = "sortDate Desc";
			cursor = cResolver.query(
					Tables.ChatMessageTableModel.CONTENT_URI, null,
					selection, selectionArgs, sortOrderDec);

			if (cursor != null ) {

				ArrayList<ContentValues> contentValue = SynomexHelper
						.getContentValueFromCursor(cursor, true);

				for(ContentValues contentValues : contentValue) {
					message = getMessageFromContentValues(App.getInstance()
							.getApplicationContext(), contentValues);
					if(message != null && !message.isMessageDelete()) {
						break;
					}
				}

				// If there is no record in ChatMessage, Delete RecentChatMessage.
				if (contentValue.isEmpty() && cursor.getCount() == 0 || message == null) {
					RecentChatMessage
							.deleteSelectedRecentChatRecordFromDB(
									targetID, isGroup);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Like getLastMessageForUser, but deleted rows are filtered in SQL (isMessageDelete null or
	 * "false"). It reads the join URI and converts only the first row with getMessageFromCursorV2.
	 * If that row yields null the recent-chat record is deleted; when the query returns no rows at
	 * all, nothing is deleted.
	 */
	public static Message getLastMessageForUserV2(String targetID,
			boolean isGroup) {
		Message message = null;
		Cursor cursor = null;
		try {
			String userID = AuthenticatedUser.currentUser().getUserId();
			String orgID = AuthenticatedUser.currentUser().getOrgID();

			String selection = null;
			String[] selectionArgs = null;
			String orgId = " AND ChatMessage.orgID =? AND "
					+ " (isMessageDelete is null" + " OR "
					+ "isMessageDelete = ? )";
			selection = "((sender =? AND target =?) OR (sender =? AND target =?))";
			selection += orgId;

			selectionArgs = new String[] { userID, targetID, targetID, userID,
					Utility.getValidString(orgID).toString(),
					Boolean.toString(false) };
			if (isGroup) {
				selection = "target =?" + orgId;
				selectionArgs = new String[] { targetID,
						Utility.getValidString(orgID).toString(),
						Boolean.toString(false) };
			}
			String sortOrderDec = "sortDate Desc";

			cursor = App
					.getInstance()
					.getApplicationContext()
					.getContentResolver()
					.query(Tables.ChatMessageTableModel.CONTENT_URI_JOIN,
							null, selection, selectionArgs, sortOrderDec);

			if (cursor != null && cursor.moveToFirst()) {

				message = getMessageFromCursorV2(App.getInstance()
						.getApplicationContext(), cursor);

				// If there is no record in ChatMessage, Delete RecentChatMessage.
				if (cursor.getCount() == 0 || message == null) {
					RecentChatMessage
							.deleteSelectedRecentChatRecordFromDB(
									targetID, isGroup);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Converts each row that has a non-null messageId through getMessageFromCursorV2, skipping
	 * nulls and type -1. With isAddedAtZero every message is inserted at index 0, which reverses
	 * cursor order: rows A, B, C give C, B, A. The cursor is closed only when closeCursor is true;
	 * otherwise the caller still owns it. No instance state is used.
	 */
	public ArrayList<Message> getMessageListFromCursor(Cursor cursor,
			boolean closeCursor, boolean isAddedAtZero) {
		ArrayList<Message> messageList = new ArrayList<Message>();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String messageId = cursor
							.getString(cursor
									.getColumnIndex("messageId"));
					if (messageId != null) {
						Message message = getMessageFromCursorV2(
								App.getInstance().getApplicationContext(),
								cursor);
						if (message != null
								&& message.getType() != -1) {
							if (isAddedAtZero) {
								messageList.add(0, message);
							} else {
								messageList.add(message);
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null
					&& closeCursor) {
				cursor.close();
			}
		}
		return messageList;
	}

	/**
	 * Shortcut with bucket type 0 and no title or comment.
	 */
	public static Message createMessageForFile(Activity activity,
			MessageFileUtility util, String fileName, String targetId,
			boolean isGroup) {
		return createMessageForFile(activity, util, fileName, targetId,
				isGroup, 0, null, null);
	}

	/**
	 * Creates and saves a file message from the current user. It returns null when the real file
	 * path or the user id is empty, or when anything throws. The body is marked as needing upload,
	 * with the current time as its attempt date and its own random mediaId; the message gets a
	 * separate random messageId. Group messages carry targetId as groupId, personal ones a null
	 * groupId.
	 */
	public static Message createMessageForFile(Activity activity,
			MessageFileUtility util, String fileName, String targetId,
			boolean isGroup, int bucketType, String messageTitle,
			String messageComment) {

		Message message = null;
		try {

			String userId = SynomexHelper.getCurrentUserID();

			if (!TextUtils.isEmpty(util.getRealFilePath())
					&& !TextUtils.isEmpty(userId)) {
				// The size is read from the original file path, while the body stores the real
				// file path.
				int contentSize = (int) FileUtility.getFileSize(
						util.getOrignalFilePath());
				long duration = SynomexHelper.getVideoOrAudioDurationV2(
						activity, util.getFileUri(),
						util.getFileType());

				MessageFile messageFile = MessageFile
						.createMessageFileObject("",
								util.getRealFilePath());
				messageFile.setContentSize(contentSize);
				messageFile.setSourceUrl(util.getSourceRemoteURL());
				messageFile.setFileName(fileName);
				messageFile.setDuration(duration);
				messageFile.setThumbnail(util.getBase64EncodedBitmap());
				messageFile.setNeedToUpload(true);
				messageFile.setLastUploadAttemptsDate(SynomexHelper
						.getCurrentDateTimeInMS());
				messageFile.setMediaId(Utility.getRandomUUID());
				messageFile.setTitle(messageTitle);
				messageFile.setComment(messageComment);

				message = Message.createMessageObject(userId, targetId,
						util.getFileType(), null, messageFile);
				message.setGroupId(!isGroup ? null : targetId);
				message.setGroup(isGroup);
				message.setChatType(isGroup ? Message.CHAT_TYPE_GROUP
						: Message.CHAT_TYPE_PERSONAL);
				message.setMessageId(Utility.getRandomUUID());
				message.setFileBucketType(bucketType);

				// id ends as save's return value, so -1 here means the insert failed even though a
				// message object is returned.
				int msgRowId = message.save(App.getInstance()
						.getApplicationContext());
				message.setId(msgRowId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return message;
	}

	/**
	 * Returns the _id of the first row with this messageId, or 0 when none matches or the query
	 * fails.
	 */
	public static int getMessageRowIDForMessageId(String messageID) {
		Cursor cursor = null;
		int _id = 0;
		try {
			String where = "messageId =?";
			String[] selectionArgs = new String[] { messageID };

			final Context appContext = App.getInstance()
					.getApplicationContext();
			ContentResolver contentResolver = appContext.getContentResolver();
			cursor = contentResolver.query(
					Tables.ChatMessageTableModel.CONTENT_URI, null, where,
					selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(cursor
						.getColumnIndex("_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printInfoMessage(TAG
					+ "::getMessageForMessageID:: Exception: " + e.getMessage());

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return _id;
	}

	/**
	 * Same reader rules as getMessageDataBySelection over CONTENT_URI; exceptions are also sent
	 * through KinsisLog.
	 */
	public static Message getMessageForMessageID(String messageUUID) {
		Message messages = null;
		try {
			String where = "messageId =?";
			String[] selectionArgs = new String[] { messageUUID };

			messages = getMessageDataBySelection(
					Tables.ChatMessageTableModel.CONTENT_URI, where,
					selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printInfoMessage(TAG
					+ "::getMessageForMessageID:: Exception: " + e.getMessage());
			KinsisLog
					.sendExceptionLog(TAG
							+ " :: getMessageForMessageID : Exception = "
							+ e.getMessage());
		}
		return messages;
	}

	/**
	 * True when a row with this messageId exists between the two users in either direction,
	 * queried through the undelivered-message URI. The cursor is closed on both return paths.
	 */
	public static boolean isMailMsgIdExistInChatMessage(String senderId, String targetId,
			String messageId) {
		String where = "messageId =?"
				+ " AND ((sender =? AND target =?) OR (sender =? AND target =?))";
		String[] selectionArgs = new String[] { messageId, senderId, targetId,
				targetId, senderId };

		ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();

		Cursor cursor = contentResolver.query(Tables.ChatMessageTableModel.CONTENT_URI_UNDELIVERED_MESSAGE, null, where,
				selectionArgs, null);
		if (Utility.isCursorEmpty(cursor)) {
			if (cursor != null)
				cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}
	}

	/**
	 * Compares against the conversation's newest stored message, whose key comes from
	 * RecentChatMessage.decideUser. Returns true only when that message's sortDate is strictly
	 * later, so equal dates count as not old. Inherits getLastMessageForUser's removal of the
	 * recent-chat record when no usable message exists.
	 */
	public boolean isOldMessage() {
		String userID = RecentChatMessage.decideUser(sender, target, chatType);
		Message lastMessage = getLastMessageForUser(userID, isGroup());
		if (lastMessage != null && lastMessage.sortDate > sortDate)
			return true;
		return false;
	}

	/**
	 * Loads the newest undeleted message with getLastMessageForUserV2 and, when there is one,
	 * writes it into RecentChatMessage; returns it or null.
	 */
	public static Message assignLastMessageToRecentMessage(String userID,
			boolean isGroup) {
		Message lastMessage = getLastMessageForUserV2(userID, isGroup);
		if (lastMessage != null) {
			RecentChatMessage.updateRecentChatMessage(App.getInstance()
					.getApplicationContext(), lastMessage);
		}
		return lastMessage;
	}

	/**
	 * Mail forwarding applies only to messages not already marked as mail that are either group
	 * messages or sent by the current user with a messageId.
	 */
	public boolean canSendViaMail() {
		return (!isMail() && ((Utility.isCurrentUser(sender) && !TextUtils
				.isEmpty(messageId)) || isGroup()));
	}

	/**
	 * The message insert goes first in the batch and the body insert second, with text preferred
	 * when both bodies are set.
	 */
	public ArrayList<ContentProviderOperation> buildInsertMessageOperationList() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Inserting Message
		operations.add(newInsert());

		/**
		 * A message carries either a messageText or a messageFile, never both.
		 */
		if (messageText != null)
			operations.add(messageText.newInsert());
		else if (messageFile != null) {
			operations.add(messageFile.newInsert());
		}
		return operations;
	}

	/**
	 * Pairs newUpdate with a text update only when the text has non-empty data; file bodies are
	 * never updated here.
	 */
	public ArrayList<ContentProviderOperation> buildUpdateMessageOperationList() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Update Message
		operations.add(newUpdate());

		if (messageText != null && !TextUtils.isEmpty(messageText.getMsgData()))
			operations.add(messageText.newUpdate());
		return operations;
	}

	/**
	 * Yield is allowed on this operation, so a long batch may release the database at this point.
	 */
	public ContentProviderOperation newInsert() {
		return ContentProviderOperation
				.newInsert(Tables.ChatMessageTableModel.CONTENT_URI)
				.withValues(getContentValues()).withYieldAllowed(true).build();
	}

	/**
	 * Batch counterpart of update, keyed by messageId, with the same rule that a positive
	 * serverReceivedDate replaces sortDate. Unlike update, it never writes pathQMode.
	 */
	public ContentProviderOperation newUpdate() {
		ContentValues args = getContentValues();
		if (deliveryDate > 0) {
			args.put("deliveryDate",
					Long.toString(deliveryDate));
			args.put("isDelivered",
					Boolean.toString(isDelivered));
		}

		if (syncDate > 0) {
			args.put("syncDate",
					Long.toString(syncDate));
		}

		if (readDate > 0) {
			args.put("isRead",
					Boolean.toString(isRead));
			args.put("readDate",
					Long.toString(readDate));
		}

		if (serverReceivedDate > 0) {
			args.put("serverReceivedDate",
					Long.toString(serverReceivedDate));
		}

		if (sortDate > 0) {
			args.put("sortDate",
					Long.toString(serverReceivedDate > 0 ? serverReceivedDate
							: sortDate));
		}
		if (messageScore > 0) {
			args.put("messageScore", messageScore);
		}

		if (deliveryNotifiedDate > 0) {
			args.put("deliveryNotifiedDate",
					Long.toString(deliveryNotifiedDate));
		}

		if (readNotifiedDate > 0) {
			args.put("readNotifiedDate",
					Long.toString(readNotifiedDate));
		}

		return ContentProviderOperation
				.newUpdate(Tables.ChatMessageTableModel.CONTENT_URI)
				.withSelection(
						"messageId =?",
						new String[] { getMessageId() }).withValues(args)
				.withYieldAllowed(true).build();
	}

	/**
	 * Records another upload attempt for the message file.
	 */
	public void updateLastUploadAttempt() {

		// Only file messages with a path count. The body is re-tied to this row and messageId, and
		// its attempt count rises by one, so 2 becomes 3, with the current time as the attempt
		// date.
		if (getMessageFile() != null && getMessageFile().getPath() != null) {
			MessageFile messageFile = getMessageFile();
			messageFile.setMessageRowId(getId());
			messageFile.setMessageId(getMessageId());
			messageFile.setLastUploadAttemptsDate(SynomexHelper
					.getCurrentDateTimeInMS());
			messageFile.setLastUploadAttempts(messageFile
					.getLastUploadAttempts() + 1);
			messageFile.updateLastUploadAttemptMessageDetails(App.getInstance()
					.getApplicationContext());
		}
	}

	/**
	 * Counts type 6 rows targeted at groupId by stepping through every row. The sort order does
	 * not affect the count, and a failure returns what was counted so far.
	 */
	public static int getGroupActivityMessageCount(String groupId) {
		Cursor cursor = null;
		int count = 0;
		try {
			ContentResolver cResolver = App.getInstance()
					.getApplicationContext().getContentResolver();

			String 	selection = "target =? AND type = " + 6;

			String[] selectionArgs = new String[] { groupId };

			String sortOrderDec = "creationDate Desc";

			cursor = cResolver.query(Tables.ChatMessageTableModel.CONTENT_URI,
					null, selection, selectionArgs, sortOrderDec);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					count++;
				} while (cursor.moveToNext());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Equality rests on messageId alone. It is false when either id is null, true when the ids
	 * match, and otherwise Object identity, which is false for distinct instances. The argument
	 * must be a Message, since it is cast without a check.
	 */
	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;

		if (object != null && this != null) {
			Message anotherMessage = (Message) object;
			if (anotherMessage != null) {
					if(anotherMessage.getMessageId() == null || getMessageId() == null) {
						return sameSame;
					}

				if (anotherMessage.getMessageId()
						.equals(getMessageId())) {
					sameSame = true;
				} else {
					sameSame = super.equals(object);
				}
			} else {
				sameSame = super.equals(object);
			}
		}
		return sameSame;
	}

	/**
	 * Counts unread rows in this organization that the current user did not send. For personal
	 * chats userID is the sender and the current user the target. When this message is a group
	 * message, this message's sender is used as sender and userID as target.
	 */
	public int getAllUnReadMessageCountForUser(String userID) {
		Cursor cursor = null;
		int unreadCount = 0;
		try {
			AuthenticatedUser auth = AuthenticatedUser.currentUser();
			ContentResolver cResolver = App.getInstance()
					.getApplicationContext().getContentResolver();

			String selection = null;
			String[] selectionArgs = null;
			String orgId = " AND ChatMessage.orgID =?";
			selection = "(sender =? AND target =?)";
			selection += orgId + " AND readDate = 0";
					selection += " AND sender != ?";
			selectionArgs = new String[] { userID, auth.getUserId(),
					auth.getOrgID() , auth.getUserId() };
			if (isGroup()) {
				selectionArgs = new String[] { getSender(), userID,
						auth.getOrgID() , auth.getUserId() };
			}
			String[] projection = new String[] { "count(*)" + " as "
					+ "COUNT" };
			cursor = cResolver.query(
					Tables.ChatMessageTableModel.CONTENT_URI_MESSAGE_COUNT,
					projection, selection, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {

				unreadCount = cursor.getInt(cursor
						.getColumnIndex("COUNT"));

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unreadCount;

	}

	/**
	 * Newest unread incoming messages across the organization, excluding type 6. limitCount is
	 * appended to the sort order, so 20 gives "sortDate DESC LIMIT 20". May return null when the
	 * lookup fails before the helper runs.
	 */
	public static ArrayList<Message> getAllUnReadMessagesForUser(int limitCount) {
		ArrayList<Message> messages = null;
		try {
			AuthenticatedUser auth = AuthenticatedUser.currentUser();

			String SORT_ORDER =	"sortDate DESC LIMIT " + limitCount;

			String selection = "ChatMessage.orgID = ?"
					+ " AND type != " + 6;
					selection += " AND readDate = 0";
					selection += " AND sender != ?";

			String[] selectionArgs = new String[]{ auth.getOrgID() , auth.getUserId() };

			messages = getAllMessageDataBySelection(
					Tables.ChatMessageTableModel.CONTENT_URI, selection, selectionArgs, SORT_ORDER);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return messages;
	}

	/**
	 * Converts each row through ContentValues and getMessageFromContentValues, dropping rejected
	 * rows; an exception stops the loop and returns what was collected.
	 */
	private static ArrayList<Message> getAllMessageDataBySelection(Uri uri, String where,
			String[] selectionArgs, String sortBy) {
		ArrayList<Message> messages = null;
		Cursor cursor = null;
		try {
			final Context appContext = App.getInstance()
					.getApplicationContext();
			ContentResolver contentResolver = appContext.getContentResolver();

			messages = new ArrayList<Message>();
			cursor = contentResolver.query(uri, null, where, selectionArgs,
					sortBy);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContentValues contentValue = new ContentValues();
					DatabaseUtils
							.cursorRowToContentValues(cursor, contentValue);
					Message message = getMessageFromContentValues(appContext,
							contentValue);
					if (message != null) {
						messages.add(message);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Same as getAllMessageDataBySelection, but each row is read straight from the cursor with
	 * getMessageFromCursorV2.
	 */
	private static ArrayList<Message> getAllMessageDataBySelectionV2(Uri uri, String where,
			String[] selectionArgs, String sortBy) {
		ArrayList<Message> messages = null;
		Cursor cursor = null;
		try {
			final Context appContext = App.getInstance()
					.getApplicationContext();
			ContentResolver contentResolver = appContext.getContentResolver();

			messages = new ArrayList<Message>();
			cursor = contentResolver.query(uri, null, where, selectionArgs,
					sortBy);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					Message message = getMessageFromCursorV2(App.getInstance()
							.getApplicationContext(), cursor);
					if (message != null) {
						messages.add(message);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}


	/**
	 * Same query as getAllUnReadMessagesForUser against the join URI, still converted through
	 * ContentValues.
	 */
	public static ArrayList<Message> getAllUnReadMessagesForUserV2(int limitCount) {
		ArrayList<Message> messages = null;
		try {
			AuthenticatedUser auth = AuthenticatedUser.currentUser();

			String SORT_ORDER = "sortDate DESC LIMIT " + limitCount;

			String selection = "ChatMessage.orgID = ?"
					+ " AND type != " + 6;
			selection += " AND readDate = 0";
			selection += " AND sender != ?";

			String[] selectionArgs = new String[]{ auth.getOrgID() , auth.getUserId() };

			messages = getAllMessageDataBySelection(
					Tables.ChatMessageTableModel.CONTENT_URI_JOIN, selection, selectionArgs, SORT_ORDER);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return messages;
	}

	/**
	 * Deletes the local chat history of each guest user of the group, then broadcasts the
	 * close-window action if the app is in the foreground. The user selection and its three
	 * arguments come from UserTableModel; an empty groupId returns at once.
	 */
	public static void removeAllGuestUsersMessagesOfGroup(String groupId) {
		Cursor cursor = null;
		try {

			if(TextUtils.isEmpty(groupId)) {
				return;
			}

			String where = Tables.UserTableModel.getGuestUsersFromGroupQuerySelection();
			String[] selectionArgs = new String[] {
					AuthenticatedUser.currentUser().getOrgID(),
					String.valueOf(100), groupId };

			ContentResolver cResolver = App.getInstance()
					.getApplicationContext().getContentResolver();

			cursor = cResolver.query(Tables.UserTableModel.CONTENT_URI, null,
					where, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {

				do {
					// Delete all local messages of each guest user of the group
					User user = User.getUserFromCursor(cursor);
					removeAllMessagesForGuestUser(user);
				} while (cursor.moveToNext());

				if (Utility.isAppOnForeground(App.getInstance()
						.getApplicationContext())) {
					// Notify Chat Window to close
					App.getInstance()
							.getApplicationContext()
							.sendBroadcast(
									new Intent("${applicationId}.ACTION_CLOSED_WINDOW"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Only guest users are removed; other users, and null, are ignored.
	 */
	public static void removeAllMessagesForGuestUser(User user) {
		if(user != null && user.isGuestUser()) {
			removeAllMessagesForUser(user);
		}
	}

	public static void removeAllMessagesForUser(User user) {
		if(user != null) {
			removeAllMessagesForUserId(user.userId);
		}
	}

	/**
	 * Removes the recent-chat record first, then hard-deletes the personal history with that user;
	 * an empty id does nothing.
	 */
	public static void removeAllMessagesForUserId(String userId) {
		if(!TextUtils.isEmpty(userId)) {
			RecentChatMessage.deleteSelectedRecentChatRecordFromDB(userId,
					false);
			// Delete Chat History
			Message.deleteSelectedUsersChatHistoryFromDB(App.getInstance()
					.getApplicationContext(), userId, false);
		}
	}

	/**
	 * Hard-deletes every personal chat row in the current organization that the current user sent
	 * or received; group rows stay. Failures are swallowed.
	 */
	public static void removeAllPersonalChatMessagesForAuthUser() {
		try {
			String selection = "(sender =? OR target =?)";
			selection += " AND ChatMessage.orgID =? AND chatMessageType = " + CHAT_TYPE_PERSONAL;

			final String[] selectionArgs = new String[] {
					AuthenticatedUser.currentUser().getUserId(),
					AuthenticatedUser.currentUser().getUserId(),
					AuthenticatedUser.currentUser().getOrgID() };

			App.getInstance()
					.getApplicationContext()
					.getContentResolver()
					.delete(Tables.ChatMessageTableModel.CONTENT_URI,
							selection, selectionArgs);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * check message is before auth date or not
	 */
	public boolean isMessageBeforeAuthDate() {
		// Strict comparison: a message received exactly at the authentication time is not counted
		// as before it.
		return getServerReceivedDate() < AuthenticatedUser.currentUser()
				.getAuthenticationDate();
	}

	/**
	 * check message is before last sync message date or not
	 */
	public boolean isMessageBeforeLastSyncMessageDate() {
		// Inclusive comparison: a date equal to the last sync date counts as before, unlike
		// isMessageBeforeAuthDate.
		return getServerReceivedDate() <= AuthenticatedUser.currentUser()
				.getLastSyncMessageDate();
	}

	/**
	 * Checks whether a stored message with this messageId has already been synchronized.
	 */
	public boolean isAlreadyMessageDelivered() {

		boolean rtnVal = false;
		Cursor cursor = null;
		try {
			// Matches in any organization; a single stored row with this messageId and a positive
			// syncDate is enough.
			String selection = "ChatMessage.syncDate > 0 AND ChatMessage.messageId = ?";

			String[] selArgs = new String[] { messageId };

			cursor = App.getInstance().getApplicationContext().getContentResolver()
					.query(Tables.ChatMessageTableModel.CONTENT_URI, null, selection, selArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				rtnVal = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rtnVal;
	}

	/**
	 * Applies only to personal messages not sent by the current user. It stamps readDate with the
	 * current time and isRead "true" on rows where the current user is sender and this message's
	 * sender is target. Only synced (syncDate != 0), unread rows in this organization are touched.
	 * Returns true when any row changed.
	 */
	public boolean markMessageToRead(Context context) {

		boolean result = false;
		try {
			if (!isGroup() && !Utility.isCurrentUser(sender)) {
				String where = "sender = ? AND target =? AND ChatMessage.orgID = ? AND chatMessageType = "
						+ CHAT_TYPE_PERSONAL;
						where += " AND syncDate != 0";
						where += " AND readDate = 0";
				String[] selectionArgs = { AuthenticatedUser.currentUser()
						.getUserId(), sender,
						AuthenticatedUser.currentUser().getOrgID() };

				ContentValues args = new ContentValues();
				args.put("readDate",
						SynomexHelper.getCurrentDateTimeInMS());
				args.put("isRead", Boolean.toString(true));
				int id = context.getContentResolver().update(
						Tables.ChatMessageTableModel.CONTENT_URI, args, where,
						selectionArgs);
				result = (id > 0) ? true:false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * For a personal chat it marks as read everything userId sent to the current user. For a group
	 * it marks everything in group userId not sent by the current user. Runs as one batch
	 * operation through Utility.applyBatch; failures are swallowed.
	 */
	public static void markReadAllReceivedMessages(Context context, String userId, boolean isGroup) {
		try {
			String where = "sender = ? AND target =? AND ChatMessage.orgID = ? AND chatMessageType = "
					+ CHAT_TYPE_PERSONAL;
			where += " AND readDate = 0";
			String[] selectionArgs = {userId, AuthenticatedUser
					.currentUser().getUserId(),
					AuthenticatedUser.currentUser().getOrgID()};
			if(isGroup) {
				where = "sender !=? AND target =? AND ChatMessage.orgID = ? AND chatMessageType = "
						+ CHAT_TYPE_GROUP;
				where += " AND readDate = 0";
				selectionArgs = new String[] { AuthenticatedUser
						.currentUser().getUserId(), userId,
						AuthenticatedUser.currentUser().getOrgID() };
			}
			ContentValues args = new ContentValues();
			args.put("readDate",
					SynomexHelper.getCurrentDateTimeInMS());
			args.put("isRead", Boolean.toString(true));

			ArrayList<ContentProviderOperation> oprs = new ArrayList<ContentProviderOperation>();
			oprs.add(ContentProviderOperation
					.newUpdate(Tables.ChatMessageTableModel.CONTENT_URI)
					.withSelection(where, selectionArgs)
					.withValues(args).withYieldAllowed(true).build());

			Utility.applyBatch(oprs);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True for post and note messages and false for every other type.
	 */
	public boolean canSkipPostOrNoteTypeMessage() {
		if (isPostType() || isNoteType())
			return true;
		return false;
	}

	/**
	 * Debug text with one field per line. Dates go through convertSimpleDayFormat, and a missing
	 * text or file prints as empty.
	 */
	public String toString() {
		return (new StringBuilder()
				.append("MessageID:" + messageId )
				.append("\n")
				.append("SenderID:" + sender)
				.append("\n")
				.append("TargetID:" + target)
				.append("\n")
				.append("SenderName:" + senderUsername)
				.append("\n")
				.append("MessageText:" + (getMessageText() != null ?
						getMessageText().getMsgData() : ""))
				.append("\n")
				.append("ServerReceivedDate:" + SynomexHelper
						.convertSimpleDayFormat(serverReceivedDate)
				)
				.append("\n")
				.append("SortDate:" + SynomexHelper
						.convertSimpleDayFormat(sortDate)
				)
				.append("\n")
				.append("MediaID:" + (getMessageFile() != null ?
						getMessageFile().getMediaId() : ""))
				.append("\n")
				.append("TargetType:" + chatType)
				.append("\n")
				.append("contentType:" + type)
				.append("\n")
				.append("IsMessageDelete:" + isMessageDelete)
		).toString();
	}

	/**
	 * Maps action codes 1 to 8 to their label resources; any other code gives "".
	 */
	public String getJarvisActionTypeMsg(Context context, int actionType) {
		final Resources resources = context.getResources();
		String message = "";
		String typeAssistantAction = "";
		switch (actionType) {
			case 1:
				typeAssistantAction = resources.getString(R.string.label_create_group);
				message = typeAssistantAction;
				break;
			case 2:
				typeAssistantAction = resources.getString(R.string.label_add_account);
				message = typeAssistantAction;
				break;
			case 3:
				typeAssistantAction = resources.getString(R.string.label_invite_user);
				message = typeAssistantAction;
				break;
			case 4:
				typeAssistantAction = resources.getString(R.string.label_create_public_group);
				message = typeAssistantAction;
				break;
			case 5:
				typeAssistantAction = resources.getString(R.string.label_notifications_setting);
				message = typeAssistantAction;
				break;
			case 6:
				typeAssistantAction = resources.getString(R.string.label_update_profile);
				message = typeAssistantAction;
				break;
			case 7:
				typeAssistantAction = resources.getString(R.string.navdrawer_item_feedback);
				message = typeAssistantAction;
				break;
			case 8:
				typeAssistantAction = resources.getString(R.string.label_logout);
				message = typeAssistantAction;
				break;

		}
		return message;
	}

	/**
	 * Codes 1, 2, 4, 6 and 7 cast context to Activity, so a non-Activity context throws there.
	 * Codes 5 and 8 both start SettingCompatActivity. Code 3 and unknown codes do nothing.
	 */
	public void handleClickByActionTypeID(Context context, int actionType) {

		switch (actionType) {
			case 1:
				CommonActivity.startActivity((Activity) context, CommonActivity.FragmentType.CREATE_GROUP);
				break;
			case 2:
				CommonActivity.startActivity((Activity) context, CommonActivity.FragmentType.SHOW_ADD_INTEGRATION);
				break;
			case 4:
				CommonActivity.startActivity((Activity) context, CommonActivity.FragmentType.CREATE_BROADCAST);
				break;
			case 5:
				// Move to setting activity
				context.startActivity(new Intent(context, SettingCompatActivity.class));
				break;
			case 6:
				UserProfileActivity.launchUserProfileActivity((Activity) context, null);
				break;
			case 7:
				CommonActivity.startActivity((Activity) context, CommonActivity.FragmentType.SHOW_FEEDBACK);
				break;
			case 8:
				context.startActivity(new Intent(context, SettingCompatActivity.class));
				break;

		}
	}

	/**
	 * Counts a conversation's rows whose isMessageDelete equals the given flag as a string, so
	 * rows with a null flag match neither true nor false. Groups match by target, personal chats
	 * in both directions. CursorLoader.loadInBackground runs the query on the calling thread.
	 */
	public static int getTotalMessageCountForUser(Context context, String targetID,
	boolean isGroup, boolean isMessageDeleted) {
		int totalMessage = 0;
		Cursor cursor = null;
		try {

			String userID = AuthenticatedUser
					.currentUser().getUserId();
			String orgID = AuthenticatedUser
					.currentUser().getOrgID();

			String selection = null;
			String[] selectionArgs = null;
			String orgId = " AND ChatMessage.orgID = ? AND isMessageDelete =?";
			if (isGroup) {
				selection = "target =?" + orgId;
				selectionArgs = new String[] { targetID,
						Utility.getValidString(orgID).toString(),
						Boolean.toString(isMessageDeleted) };
			} else {
				selection = "((sender =? AND target =?) OR (sender =? AND target =?))";

				selection += orgId;
				selectionArgs = new String[] { userID, targetID, targetID,
						userID, Utility.getValidString(orgID).toString(),
						Boolean.toString(isMessageDeleted) };
			}

			String[] projection = new String[] { "count(*)" + " AS " + "COUNT" };
			final CursorLoader cursorLoader = new CursorLoader(context,
					Tables.ChatMessageTableModel.CONTENT_URI_MESSAGE_COUNT, projection, selection,
					selectionArgs, null);

			cursor = cursorLoader.loadInBackground();

			if (cursor != null && cursor.moveToFirst()) {
				totalMessage = cursor.getInt(cursor.getColumnIndex("COUNT"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return totalMessage;
	}

	/**
	 * Counts the conversation's rows flagged as not deleted.
	 */
	public static int getTotalMessageCountForUser(Context context, String targetID,
												  boolean isGroup) {
		return getTotalMessageCountForUser(context, targetID, isGroup,  false);
	}


	/**
	 * Newest type 11 messages targeted at the current user, up to limitCount. Group messages are
	 * dropped after conversion, and no organization filter applies.
	 */
	public static ArrayList<Message> getAllAssignedGeoLeadsMessagesList(int limitCount) {
		ArrayList<Message> messages = null;
		Cursor cursor = null;
		try {
			final Context appContext = App.getInstance()
					.getApplicationContext();
			ContentResolver contentResolver = appContext.getContentResolver();

			messages = new ArrayList<Message>();

			final String SORT_ORDER =  "sortDate DESC LIMIT " + limitCount;
			final String selection = "type =? AND target = ?";
			final String[] selectionArgs = {Integer.toString(11),
					AuthenticatedUser.currentUser().getUserId()};


			cursor = contentResolver.query(
					Tables.ChatMessageTableModel.CONTENT_URI, null, selection, selectionArgs, SORT_ORDER);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContentValues contentValue = new ContentValues();
					DatabaseUtils
							.cursorRowToContentValues(cursor, contentValue);
					Message message = getMessageFromContentValues(appContext,
							contentValue);
					if (message != null && !message.isGroup()) {
						messages.add(message);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Parses clickEvents as a JSON array into ClickEvents entries, skipping null elements and
	 * entries the factory rejects. A null string, an empty array or a parse error leaves
	 * clickEventList as it was, so an earlier list is not cleared.
	 */
	public void setClickEventsToList() {
		if(clickEvents != null) {
			try {
				JSONArray clickJSArr = new JSONArray(clickEvents);
				if(clickJSArr != null && clickJSArr.length() > 0) {
					clickEventList = new ArrayList<ClickEvents>();

					for(int i = 0; i < clickJSArr.length(); i++) {
						if(!clickJSArr.isNull(i)) {
							ClickEvents clickEvents = ClickEvents.getClickEventsFromJSObj(clickJSArr.getJSONObject(i));
							if(clickEvents != null) {
								clickEventList.add(clickEvents);
							}
						}
					}

				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Orders ascending by sortDate: 5 against 9 gives -1, and equal dates give 0. messageId plays
	 * no part here, unlike in equals.
	 */
	@Override
	public int compareTo(Object another) {
		int result = 0;
		Message msg = (Message) another;
		if (sortDate > msg.sortDate) {
			result = 1;
		} else if (sortDate < msg.sortDate) {
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the stored sortDate for this messageId in the current organization, or 0 when no row
	 * matches or the query fails.
	 */
	public static long getSortDateForMessageId(Context context, String messageUUID) {
		long sortDate = 0;
		Cursor cursor = null;
		try {
			String where = "messageId =? AND ChatMessage.orgID =?";
			String[] selectionArgs = new String[] { messageUUID,
					AuthenticatedUser.currentUser().getOrgID() };

			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(
					Tables.ChatMessageTableModel.CONTENT_URI, null, where,
					selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor
						.getColumnIndex("sortDate"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printInfoMessage(TAG
					+ "::getSortDateForMessageId:: Exception: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return sortDate;
	}

	/**
	 * Static form of the personal branch of getAllUnReadMessageCountForUser: unread rows sent by
	 * userId to the current user in this organization.
	 */
	public static int getUnreadMessageCountForUser(String userId) {
		Cursor cursor = null;
		int unreadCount = 0;
		try {
			AuthenticatedUser authUser = AuthenticatedUser.currentUser();
			ContentResolver cResolver = App.getInstance()
					.getApplicationContext().getContentResolver();

			String orgId = " AND ChatMessage.orgID =?";
			StringBuffer selection = new StringBuffer();
			selection.append("(")
					.append("sender =? AND ")
					.append("target =?)")
					.append(orgId)
					.append(" AND ")
					.append("readDate = 0")
					.append(" AND ")
					.append("sender != ?");

			String[] selectionArgs = {userId, authUser.getUserId(),
					authUser.getOrgID(), authUser.getUserId()};

			String[] projection = new String[] { "count(*)" + " as "
					+ "COUNT" };
			cursor = cResolver.query(
					Tables.ChatMessageTableModel.CONTENT_URI_MESSAGE_COUNT,
					projection, selection.toString(), selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {

				unreadCount = cursor.getInt(cursor
						.getColumnIndex("COUNT"));

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unreadCount;
	}

	/**
	 * Collects the jsonData strings of type 11 rows with this integration id in the current
	 * organization, newest first; a failure yields an empty array.
	 */
	public static JSONArray getMessagesForIntegrationID(String integrationID) {
		JSONArray jsonArray = new JSONArray();
		try {
			String selection = "IntegrationId =? AND type == 11 AND ChatMessage.orgID =? ";

			String[] selectionArgs = new String[] {
					integrationID,
					AuthenticatedUser.currentUser().getOrgID() };

			jsonArray = getMessagesJsonArrBySelection(
					Tables.ChatMessageTableModel.CONTENT_URI, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtility.printInfoMessage(TAG
					+ "::getMessagesForIntegrationID:: Exception: " + e.getMessage());
		}
		return jsonArray;
	}
}
