/*
 * Binds a list of chat messages to list rows, choosing one of twelve view types from each
 * message's type and whether the current user sent it. getView reuses or inflates a row, caches
 * its views in a ViewHolder, fills text, media, file, audio, activity or unread-count content, and
 * wires clicks to upload, download, cancel, open and play actions. It then shows a day header when
 * the row starts a new calendar day. Transfer progress comes back through listeners set on the
 * per-message Uploader and Downloader, and the holder's boundMessage lets those callbacks skip
 * rows that now show another message. Audio state is shared across rows through lastPlayedHolder
 * and lastPlayedMessage, so starting one clip resets the previous one.
 */
package com.synomex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.WebActivity;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.backgroundtask.AsyncImagePresenter;
import com.synomex.backgroundtask.Downloader;
import com.synomex.backgroundtask.Uploader;
import com.synomex.broadcastreceiver.MessageFileStatusChangedReceiver;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IAudioPlayerDelegate;
import com.synomex.delegate.IFileProgressUpdateDelegate;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.fragment.UserProfilePhotoFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.model.MessageFile;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AudioPlayerManager;
import com.synomex.service.ChatManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MessageThumbUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.MapAppView;
import com.synomex.widgets.PostOrNoteView;
import com.synomex.widgets.ReactionLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter implements Filterable {

	/**
	 * View type ids must stay in the range 0 to TOTAL_VIEW_ITEM_COUNT - 1, because the list keeps
	 * a separate recycle pool per id. getItemViewType returns one of these or -1, and the list
	 * does not recycle -1 rows.
	 */
	private static final int CHAT_MESSAGE_SENDER_VIEW_TYPE = 0;
	private static final int CHAT_MESSAGE_RECEIVER_VIEW_TYPE = 1;
	private static final int CHAT_IMAGE_SENDER_VIEW_TYPE = 2;
	private static final int CHAT_IMAGE_RECEIVER_VIEW_TYPE = 3;
	private static final int MAP_SENDER_VIEW_TYPE = 4;
	private static final int MAP_RECEIVER_VIEW_TYPE = 5;
	private static final int SECTION_VIEW_TYPE = 6;
	private static final int CHAT_FILE_SENDER_VIEW_TYPE = 7;
	private static final int CHAT_FILE_RECEIVER_VIEW_TYPE = 8;
	private static final int CHAT_AUD_SENDER_VIEW_TYPE = 9;
	private static final int CHAT_AUD_RECEIVER_VIEW_TYPE = 10;
	private static final int SECTION_UNREAD_COUNT_VIEW_TYPE = 11;

	/**
	 * Must equal the number of view type ids above, 0 through 11, because getViewTypeCount reports
	 * it.
	 */
	private static final int TOTAL_VIEW_ITEM_COUNT = 12;

	private LayoutInflater inflater;
	private Context mContext;
	private List<Message> messages;
	private IMessageResendDelegate iMessageDelegate;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Set by each loadImages call. Download finish callbacks use it to reload a finished image
	 * into their own row's photo view.
	 */
	private AsyncImagePresenter presenter;
	/**
	 * Id of the message whose row gets a highlight. It is compared by isSearchMessageFound and is
	 * null or empty when nothing is searched.
	 */
	private String searchMsgId;
	/**
	 * Row holder and message of the clip last started from a play button.
	 * updatePreviousPlayedItem, resetCurrentPlaying and stopCurrentPlayingAudioFile act on this
	 * pair.
	 */
	private ViewHolder lastPlayedHolder = null;
	private Message lastPlayedMessage = null;

	/**
	 * States returned by getPinnedHeaderState for the list's floating day header.
	 */
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * Lower-cased text from the last filter call. When it is non-empty, setMessageContentToView
	 * highlights it in plain text rows instead of rendering them as HTML.
	 */
	private String searchedText;
	/**
	 * Created on first use in getFilter and reused afterwards.
	 */
	Filter mFilter;

	/**
	 * Tag values kept on play buttons and seek bars. A tag names the action the next tap would
	 * take, so ACTION_TAG_PAUSE on a button means its clip is playing.
	 */
	public static final String ACTION_TAG_PAUSE = "pause";
	public static final String ACTION_TAG_PLAY = "play";

	/**
	 * The list is stored by reference, so the add, delete and sort methods below change the
	 * caller's list in place. A null list gives a count of 0.
	 */
	public MessageAdapter(Context context, List<Message> messageList) {
		mContext = context;
		messages = messageList;
		inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public void setIMessageDelegate(IMessageResendDelegate delegate) {
		this.iMessageDelegate = delegate;
	}

	public void setSearchMsgId(String searchMsgId) {
		this.searchMsgId = searchMsgId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Plain, post, note and map-app messages share the chat message layouts. Image and video share
	 * the image layouts, and location, file and audio each have their own pair. Sender or receiver
	 * is decided by comparing the sender id with the stored user id, and TextUtils.equals also
	 * treats two nulls as equal. Activity messages become the section row. Any other type becomes
	 * the unread-count row when hasUnreadCount is set, otherwise -1.
	 */
	@Override
	public int getItemViewType(int position) {
		Message message = (Message) getItem(position);
		SynomexPref pref = new SynomexPref(mContext);

		// Messages sent by the current user use the sender layouts
		switch (message.getType()) {
		case AppConstant.MessageType.TYPE_MESSAGE:
		case AppConstant.MessageType.TYPE_POST:
		case AppConstant.MessageType.TYPE_NOTE:
		case AppConstant.MessageType.TYPE_MAP_APP:
			if (TextUtils.equals(message.getSender(), pref.getUserId())) {
				return CHAT_MESSAGE_SENDER_VIEW_TYPE;
			} else {
				return CHAT_MESSAGE_RECEIVER_VIEW_TYPE;
			}
		case AppConstant.MessageType.TYPE_IMAGE:
		case AppConstant.MessageType.TYPE_VIDEO:
			if (TextUtils.equals(message.getSender(), pref.getUserId())) {
				return CHAT_IMAGE_SENDER_VIEW_TYPE;
			} else {
				return CHAT_IMAGE_RECEIVER_VIEW_TYPE;
			}
		case AppConstant.MessageType.TYPE_LOCATION:
			return TextUtils.equals(message.getSender(), pref.getUserId()) ? MAP_SENDER_VIEW_TYPE
					: MAP_RECEIVER_VIEW_TYPE;
		case AppConstant.MessageType.TYPE_ACTIVTY:
			return SECTION_VIEW_TYPE;

		case AppConstant.MessageType.TYPE_FILE:
			if (TextUtils.equals(message.getSender(), pref.getUserId())) {
				return CHAT_FILE_SENDER_VIEW_TYPE;
			} else {
				return CHAT_FILE_RECEIVER_VIEW_TYPE;
			}
		case AppConstant.MessageType.TYPE_AUDIO:
			if (TextUtils.equals(message.getSender(), pref.getUserId())) {
				return CHAT_AUD_SENDER_VIEW_TYPE;
			} else {
				return CHAT_AUD_RECEIVER_VIEW_TYPE;
			}
		default:
			return message.hasUnreadCount ? SECTION_UNREAD_COUNT_VIEW_TYPE : -1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TOTAL_VIEW_ITEM_COUNT;
	}

	/**
	 * Builds the day label for a section header. It prefers the server received date and falls
	 * back to the sort date when the received date formats to an empty string.
	 * configurePinnedHeader uses the same label, so the inline and pinned headers agree.
	 */
	public String getSectionDateFormat(Message message) {

		String lastMessageTimeSection = SynomexHelper
				.convertSimpleDayFormatSectionDate(message.getSortDate());
		String serverReceivedDateSection = SynomexHelper
				.convertSimpleDayFormatSectionDate(message
						.getServerReceivedDate());
		serverReceivedDateSection = TextUtils.isEmpty(serverReceivedDateSection) ? lastMessageTimeSection
				: serverReceivedDateSection;

		return serverReceivedDateSection;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final Message message = messages.get(position);

		// Sender rows show the local sort time. Receiver rows show the server received time,
		// falling back to the sort time when it formats to null or empty.
		String lastMessageTime = SynomexHelper.calculateDateTime(message
				.getSortDate());
		String serverReceivedDate = SynomexHelper.calculateDateTime(message
				.getServerReceivedDate());
		serverReceivedDate = (serverReceivedDate == null || serverReceivedDate
				.isEmpty()) ? lastMessageTime : serverReceivedDate;

		// The day label is computed for every row, but bindSectionHeader shows it only when
		// isNewDateSection is true.
		String serverReceivedDateSection = getSectionDateFormat(message);

		// Pixel size for image thumbnails, computed once per call and passed to loadImages.
		final int size = getImageSize();

		// Each case inflates its layout only when convertView is null and stores a ViewHolder as
		// its tag. A recycled view of the same type reuses that holder, so every case must reset
		// each piece of state it sets, not only set it in the true case.
		switch (getItemViewType(position)) {
		case CHAT_MESSAGE_SENDER_VIEW_TYPE:

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.chat_message_row_sender,
						null, true);
				holder = new ViewHolder();
				// With the left chat layout direction, the sender layout just inflated is replaced
				// by the receiver layout with a blue bubble. The user's own text messages then
				// appear on the left side.
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					convertView = inflater.inflate(R.layout.chat_message_row_receiver,
							null, true);
					holder.chatRowItemLayout = (RelativeLayout) convertView
							.findViewById(R.id.chatRowItemLayout);
					holder.chatRowItemLayout.setBackgroundResource(R.drawable.bubble_blue);
				}
				holder.messageContent = (TextView) convertView
						.findViewById(R.id.chatContent);
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.reactionLayout = (ReactionLayout) convertView
						.findViewById(R.id.reactionView);
				holder.likeEmoji = (ImageView) convertView
						.findViewById(R.id.likeEmoji);
				holder.seperator = convertView.findViewById(R.id.seperator);
				holder.resendButton = (ImageButton) convertView
						.findViewById(R.id.resend_button);
				holder.chatMsgLayout = (LinearLayout) convertView
						.findViewById(R.id.chatLayout);
				holder.msgViaEmail = (TextView) convertView
						.findViewById(R.id.via_email);
				// Post/note and map-app views are built in code and appended to the message layout
				// once per holder. bindViewByMessageType then shows at most one of them per bind.
				holder.postOrNoteView = new PostOrNoteView(mContext);
				holder.mapAppView = new MapAppView(mContext);
				holder.chatMsgLayout.addView(holder.postOrNoteView);
				holder.chatMsgLayout.addView(holder.mapAppView);
				holder.noteUpdateByName = (TextView) convertView
						.findViewById(R.id.noteUpdateByName);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// true selects the wider sender minimum widths in setMessageViaEmailView.
			setMessageViaEmailView(holder, message.isMail(), true);
			setMessageContentToView(holder, message);
			setNoteUpdateByNameVisibility(holder, message);

			holder.messageTime.setText(lastMessageTime);
			// Status icon for delivery state, drawn to the left of the time text.
			int resId = SynomexHelper.getMessageStatusResID(message);

			Drawable dr = mContext.getResources().getDrawable(resId);
			holder.messageTime.setCompoundDrawablesWithIntrinsicBounds(dr,
					null, null, null);
			// Clears the two-line limit and ellipsis a post or note may have left on this recycled
			// row. bindViewByMessageType runs after this and reapplies the limit for those types,
			// so the order of these calls matters.
			holder.messageContent.setMaxLines(Integer.MAX_VALUE);
			holder.messageContent.setMinLines(0);
			holder.messageContent.setEllipsize(null);
			holder.bindViewByMessageType(message);
			holder.bindReactionView(message);
			holder.showLikeEmoji(message);
			setHighlightColorForRootView(convertView, message);
			break;

		case CHAT_MESSAGE_RECEIVER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_message_row_receiver, null, true);
				holder = new ViewHolder();
				holder.displayName = (TextView) convertView
						.findViewById(R.id.displayName);
				holder.messageContent = (TextView) convertView
						.findViewById(R.id.chatContent);
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.reactionLayout = (ReactionLayout) convertView
						.findViewById(R.id.reactionView);
				holder.seperator = convertView.findViewById(R.id.seperator);
				holder.chatMsgLayout = (LinearLayout) convertView
						.findViewById(R.id.chatLayout);
				holder.msgViaEmail = (TextView) convertView
						.findViewById(R.id.via_email);
				holder.likeEmoji = (ImageView) convertView
						.findViewById(R.id.likeEmoji);
				holder.postOrNoteView = new PostOrNoteView(mContext);
				holder.mapAppView = new MapAppView(mContext);
				holder.chatMsgLayout.addView(holder.postOrNoteView);
				holder.chatMsgLayout.addView(holder.mapAppView);
				holder.noteUpdateByName = (TextView) convertView
						.findViewById(R.id.noteUpdateByName);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			setMessageViaEmailView(holder, message.isMail(), false);
			setMessageContentToView(holder, message);
			setNoteUpdateByNameVisibility(holder, message);

			holder.messageTime.setText(serverReceivedDate);
			// Shows displayName, then senderUsername when that is empty, then an empty string.
			holder.displayName
					.setText(TextUtils.isEmpty(message.displayName) ? (TextUtils
							.isEmpty(message.senderUsername) ? ""
							: message.senderUsername) : message
							.displayName);
			// Chat type 1 hides the sender name. Every other chat type shows it.
			holder.displayName
					.setVisibility(message.chatType == 1 ? View.GONE
							: View.VISIBLE);

			holder.messageContent.setMaxLines(Integer.MAX_VALUE);
			holder.messageContent.setMinLines(0);
			holder.messageContent.setEllipsize(null);
			holder.bindViewByMessageType(message);
			holder.bindReactionView(message);
			holder.showLikeEmoji(message);
			setHighlightColorForRootView(convertView, message);
			break;
		case CHAT_IMAGE_SENDER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_image_row_sender, null, true);
				holder = new ViewHolder();
				// Left-direction variant of the sender image layout. Its view ids match those read
				// below.
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					convertView = inflater.inflate(
							R.layout.chat_image_row_sender_lft, null, true);
				}
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.deliveredStatus = (TextView) convertView
						.findViewById(R.id.deliveredStatus);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				holder.progressView = convertView
						.findViewById(R.id.progress_bar_view);
				holder.progressBar = (ProgressWheel) holder.progressView
						.findViewById(R.id.progressBar);
				holder.cancelButton = (ImageView) holder.progressView
						.findViewById(R.id.cancelButton);
				holder.uploadOrDownloadButton = (ImageView) convertView
						.findViewById(R.id.uploadOrDownload_button);
				holder.photoFrameLayout = (FrameLayout) convertView
						.findViewById(R.id.upload_photo_layout);
				holder.videoIconAndTime = (TextView) convertView
						.findViewById(R.id.videoIconAndTime);

				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.fileCaption = (TextView) convertView
						.findViewById(R.id.file_caption);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.messageTime.setText(lastMessageTime);
			resId = SynomexHelper.getMessageStatusResID(message);
			Drawable img = mContext.getResources().getDrawable(resId);
			holder.deliveredStatus.setCompoundDrawablesWithIntrinsicBounds(
					null, null, img, null);
			holder.deliveredStatus.setVisibility(View.VISIBLE);

			// The label starts visible only for videos. For images, setFileNameAndSize below makes
			// it visible again and replaces the duration with the file size, so it must run after
			// these lines.
			holder.videoIconAndTime
					.setVisibility(message.getType() == AppConstant.MessageType.TYPE_VIDEO ? View.VISIBLE
							: View.GONE);
			// Assumes every image and video message carries a MessageFile.
			holder.videoIconAndTime.setText(Utility.getDuration(message
					.getMessageFile().getDuration()));

			setFileNameAndSize(holder, message);
			setFileCaption(holder, message);
			// Sets the upload controls, may start an upload, and attaches the uploader's listener.
			// cancelUploadMediaTask runs afterwards so the cancel button targets either the upload
			// or, for files already uploaded, the download.
			handleHideAndShowUploadControl(holder, message);

			// Click listeners are set again on every bind so they capture this bind's holder and
			// message rather than those of an earlier message shown in the same recycled row.
			holder.uploadOrDownloadButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnUploadButton(holder, message);
						}
					});

			holder.photoFrameLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnSenderRowItem(holder, message);
						}
					});
			cancelUploadMediaTask(holder, message);
			// Starts an asynchronous image load into photoView and replaces the adapter's
			// presenter field.
			loadImages(holder, message, size);
			break;

		case CHAT_IMAGE_RECEIVER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_image_row_receiver, null, true);
				holder = new ViewHolder();
				holder.displayName = (TextView) convertView
						.findViewById(R.id.displayName);
				holder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				holder.downloadButton = (ImageView) convertView
						.findViewById(R.id.download_button);
				holder.progressView = convertView
						.findViewById(R.id.progress_bar_view);
				holder.progressBar = (ProgressWheel) holder.progressView
						.findViewById(R.id.progressBar);
				holder.cancelButton = (ImageView) holder.progressView
						.findViewById(R.id.cancelButton);
				holder.photoFrameLayout = (FrameLayout) convertView
						.findViewById(R.id.download_photo_layout);
				holder.videoIconAndTime = (TextView) convertView
						.findViewById(R.id.videoIconAndTime);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.fileCaption = (TextView) convertView
						.findViewById(R.id.file_caption);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.messageTime.setText(serverReceivedDate);
			// The receiver image layout's user name view is always hidden. Only displayName is
			// used.
			holder.userName.setVisibility(View.GONE);

			holder.displayName
					.setText(TextUtils.isEmpty(message.displayName) ? (TextUtils
							.isEmpty(message.senderUsername) ? ""
							: message.senderUsername) : message
							.displayName);

			holder.displayName
					.setVisibility(message.chatType == 1 ? View.GONE
							: View.VISIBLE);

			holder.videoIconAndTime
					.setVisibility(message.getType() == AppConstant.MessageType.TYPE_VIDEO ? View.VISIBLE
							: View.GONE);
			holder.videoIconAndTime.setText(Utility.getDuration(message
					.getMessageFile().getDuration()));

			setFileNameAndSize(holder, message);
			setFileCaption(holder, message);
			// Decides whether the download button, the progress wheel or neither shows, and
			// attaches the downloader's listener.
			handleHideAndShowDownloadControl(holder, message);
			holder.downloadButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnDownloadButton(holder, message);
						}
					});

			holder.photoFrameLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							performActionOnReceiverRowItem(holder, message);
						}
					});
			// The cancel button on receiver rows always targets the download task.
			cancelDownloadMediaTask(holder, message);
			loadImages(holder, message, size);
			break;

		case MAP_SENDER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_map_row_sender,
						null, true);
				holder = new ViewHolder();
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.deliveredStatus = (TextView) convertView
						.findViewById(R.id.deliveredStatus);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Map rows show a fixed map picture. Sender rows show the delivery status view and
			// receiver rows hide it.
			holder.messageTime.setText(lastMessageTime);
			holder.deliveredStatus.setVisibility(View.VISIBLE);
			holder.photoView.setImageResource(R.drawable.map);
			break;

		case MAP_RECEIVER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_map_row_receiver,
						null, true);
				holder = new ViewHolder();
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.deliveredStatus = (TextView) convertView
						.findViewById(R.id.deliveredStatus);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.messageTime.setText(lastMessageTime);
			holder.deliveredStatus.setVisibility(View.GONE);
			holder.photoView.setImageResource(R.drawable.map);
			break;

		case SECTION_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_section_row_view,
						null, true);
				holder = new ViewHolder();
				holder.messageContent = (TextView) convertView
						.findViewById(R.id.section_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The text is set only when getMessageText is non-null.
			if (message.getMessageText() != null)
				holder.messageContent.setText(message.getMessageText()
						.getMsgData());
			break;

		case SECTION_UNREAD_COUNT_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_unread_count_row_view, null, true);
				holder = new ViewHolder();
				holder.messageContent = (TextView) convertView
						.findViewById(R.id.section_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The typeface is set on every bind, because holders for this row type do not call
			// setTextTypeFace.
			holder.messageContent.setTypeface(TypefaceUtils
					.getRobotoMediumTypeface(mContext));
			if (message.getMessageText() != null) {
				holder.messageContent.setText(message.getMessageText()
						.getMsgData());
			}

			break;

		case CHAT_FILE_SENDER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_file_row_sender,
						null, true);
				holder = new ViewHolder();
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					convertView = inflater.inflate(R.layout.chat_file_row_sender_lft,
							null, true);
				}
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.deliveredStatus = (TextView) convertView
						.findViewById(R.id.deliveredStatus);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				holder.progressView = convertView
						.findViewById(R.id.progress_bar_view);
				holder.progressBar = (ProgressWheel) holder.progressView
						.findViewById(R.id.progressBar);
				holder.cancelButton = (ImageView) holder.progressView
						.findViewById(R.id.cancelButton);
				holder.uploadOrDownloadButton = (ImageView) convertView
						.findViewById(R.id.uploadOrDownload_button);
				holder.photoFrameLayout = (FrameLayout) convertView
						.findViewById(R.id.upload_photo_layout);
				holder.videoIconAndTime = (TextView) convertView
						.findViewById(R.id.videoIconAndTime);

				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.messageTime.setText(lastMessageTime);
			resId = SynomexHelper.getMessageStatusResID(message);
			img = mContext.getResources().getDrawable(resId);
			holder.deliveredStatus.setCompoundDrawablesWithIntrinsicBounds(
					null, null, img, null);
			holder.deliveredStatus.setVisibility(View.VISIBLE);
			// In file rows the type is always TYPE_FILE, so this test hides the label.
			// setFileNameAndSize then shows it again with the readable file size.
			holder.videoIconAndTime
					.setVisibility(message.getType() == AppConstant.MessageType.TYPE_VIDEO
							|| message.getType() == AppConstant.MessageType.TYPE_AUDIO ? View.VISIBLE
							: View.GONE);
			holder.videoIconAndTime.setText(Utility.getDuration(message
					.getMessageFile().getDuration()));
			setFileNameAndSize(holder, message);

			handleHideAndShowUploadControl(holder, message);
			holder.uploadOrDownloadButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnUploadButton(holder, message);
						}
					});

			holder.photoFrameLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnSenderRowItem(holder, message);
						}
					});
			cancelUploadMediaTask(holder, message);
			// The icon is chosen from the local path when one is set, else from the remote file
			// name, through getFileNameFromMessageFile.
			holder.photoView
					.setImageResource(MessageThumbUtility
							.getThumResIDForFileName(getFileNameFromMessageFile(message
									.getMessageFile())));
			break;

		case CHAT_FILE_RECEIVER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_file_row_receiver,
						null, true);
				holder = new ViewHolder();
				holder.displayName = (TextView) convertView
						.findViewById(R.id.displayName);
				holder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				holder.downloadButton = (ImageView) convertView
						.findViewById(R.id.download_button);
				holder.progressView = convertView
						.findViewById(R.id.progress_bar_view);
				holder.progressBar = (ProgressWheel) holder.progressView
						.findViewById(R.id.progressBar);
				holder.cancelButton = (ImageView) holder.progressView
						.findViewById(R.id.cancelButton);
				holder.photoFrameLayout = (FrameLayout) convertView
						.findViewById(R.id.download_photo_layout);
				holder.videoIconAndTime = (TextView) convertView
						.findViewById(R.id.videoIconAndTime);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.messageTime.setText(serverReceivedDate);
			holder.userName.setVisibility(View.GONE);
			holder.displayName
					.setText(TextUtils.isEmpty(message.displayName) ? (TextUtils
							.isEmpty(message.senderUsername) ? ""
							: message.senderUsername) : message
							.displayName);

			holder.displayName
					.setVisibility(message.chatType == 1 ? View.GONE
							: View.VISIBLE);

			holder.videoIconAndTime
					.setVisibility(message.getType() == AppConstant.MessageType.TYPE_VIDEO
							|| message.getType() == AppConstant.MessageType.TYPE_AUDIO ? View.VISIBLE
							: View.GONE);
			holder.videoIconAndTime.setText(Utility.getDuration(message
					.getMessageFile().getDuration()));
			setFileNameAndSize(holder, message);

			handleHideAndShowDownloadControl(holder, message);
			holder.downloadButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnDownloadButton(holder, message);
						}
					});

			holder.photoFrameLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnReceiverRowItem(holder, message);
						}
					});
			cancelDownloadMediaTask(holder, message);
			// Receiver file rows choose the icon from the remote file name only, because a
			// received file may have no local path yet.
			holder.photoView
					.setImageResource(MessageThumbUtility
							.getThumResIDForFileName(message.getMessageFile()
									.getFileName()));
			break;

		case CHAT_AUD_SENDER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_audio_file_row_sender, null, true);
				holder = new ViewHolder();
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					convertView = inflater.inflate(
							R.layout.chat_audio_file_row_sender_lft, null, true);
				}
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.deliveredStatus = (TextView) convertView
						.findViewById(R.id.deliveredStatus);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				holder.progressView = convertView
						.findViewById(R.id.progress_bar_view);
				holder.progressBar = (ProgressWheel) holder.progressView
						.findViewById(R.id.progressBar);
				holder.cancelButton = (ImageView) holder.progressView
						.findViewById(R.id.cancelButton);
				holder.uploadOrDownloadButton = (ImageView) convertView
						.findViewById(R.id.uploadOrDownload_button);
				holder.photoFrameLayout = (FrameLayout) convertView
						.findViewById(R.id.upload_photo_layout);
				holder.videoIconAndTime = (TextView) convertView
						.findViewById(R.id.videoIconAndTime);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.playPauseButton = (ImageButton) convertView
						.findViewById(R.id.playPauseButton);
				holder.seekBarPlayer = (SeekBar) convertView
						.findViewById(R.id.seekBarPlayer);

				// A newly created play button is tagged ACTION_TAG_PLAY, meaning idle. Later binds
				// keep whatever tag the last play or pause set.
				holder.playPauseButton.setTag(ACTION_TAG_PLAY);
				holder.setTextTypeFace(mContext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.messageTime.setText(lastMessageTime);

			resId = SynomexHelper.getMessageStatusResID(message);
			dr = mContext.getResources().getDrawable(resId);
			holder.messageTime.setCompoundDrawablesWithIntrinsicBounds(dr,
					null, null, null);

			holder.videoIconAndTime
					.setVisibility(message.getType() == AppConstant.MessageType.TYPE_VIDEO
							|| message.getType() == AppConstant.MessageType.TYPE_AUDIO ? View.VISIBLE
							: View.GONE);
			// Shows the saved playback position once playback has moved, otherwise the full
			// duration. A position of 0 shows getDuration of the file duration; a position of
			// 12000 shows getDuration(12000).
			holder.videoIconAndTime
					.setText(message.getCurrentPlayingPosition() == 0 ? Utility
							.getDuration(message.getMessageFile().getDuration())
							: Utility.getDuration(message
									.getCurrentPlayingPosition()));

			// Sets the seek bar range and progress before the controls below may disable the bar.
			setSeekBarValues(holder, message);

			setFileNameAndSize(holder, message);

			handleHideAndShowUploadControl(holder, message);
			holder.uploadOrDownloadButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnUploadButton(holder, message);
						}
					});

			holder.photoFrameLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnSenderRowItem(holder, message);
						}
					});
			cancelUploadMediaTask(holder, message);
			holder.photoView.setImageDrawable(mContext.getResources()
					.getDrawable(
							MessageThumbUtility
									.getThumResIDForFileName(getFileNameFromMessageFile(message
											.getMessageFile()))));

			// Play and seek listeners are attached last, after the upload controls have enabled or
			// disabled the player for this bind.
			onPlayPauseClickHandler(holder, message);
			onSeekChangedListener(holder, message);
			break;

		case CHAT_AUD_RECEIVER_VIEW_TYPE:

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_audio_file_row_receiver, null, true);
				holder = new ViewHolder();
				holder.displayName = (TextView) convertView
						.findViewById(R.id.displayName);
				holder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				holder.messageTime = (TextView) convertView
						.findViewById(R.id.dateTimeChatScreen);
				holder.photoView = (ImageView) convertView
						.findViewById(R.id.photo_view);
				holder.downloadButton = (ImageView) convertView
						.findViewById(R.id.download_button);
				holder.progressView = convertView
						.findViewById(R.id.progress_bar_view);
				holder.progressBar = (ProgressWheel) holder.progressView
						.findViewById(R.id.progressBar);
				holder.cancelButton = (ImageView) holder.progressView
						.findViewById(R.id.cancelButton);
				holder.photoFrameLayout = (FrameLayout) convertView
						.findViewById(R.id.download_photo_layout);
				holder.videoIconAndTime = (TextView) convertView
						.findViewById(R.id.videoIconAndTime);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.setTextTypeFace(mContext);
				holder.playPauseButton = (ImageButton) convertView
						.findViewById(R.id.playPauseButton);
				holder.seekBarPlayer = (SeekBar) convertView
						.findViewById(R.id.seekBarPlayer);
				holder.playPauseButton.setTag(ACTION_TAG_PLAY);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.messageTime.setText(serverReceivedDate);
			holder.userName.setVisibility(View.GONE);
			holder.displayName
					.setText(TextUtils.isEmpty(message.displayName) ? (TextUtils
							.isEmpty(message.senderUsername) ? ""
							: message.senderUsername) : message
							.displayName);

			holder.displayName
					.setVisibility(message.chatType == 1 ? View.GONE
							: View.VISIBLE);
			holder.videoIconAndTime
					.setVisibility(message.getType() == AppConstant.MessageType.TYPE_VIDEO
							|| message.getType() == AppConstant.MessageType.TYPE_AUDIO ? View.VISIBLE
							: View.GONE);

			// Before the download finishes, the label shows the size: from the local file when a
			// path is set, else the server-reported content size. After the download it shows the
			// position or the full duration, as sender rows do.
			holder.videoIconAndTime
					.setText(message.getMessageFile().getDownloadFinishDate() > 0 ? message
							.getCurrentPlayingPosition() == 0 ? Utility
							.getDuration(message.getMessageFile().getDuration())
							: Utility.getDuration(message
									.getCurrentPlayingPosition())
							: FileUtility
									.readableFileSize(TextUtils.isEmpty(message
											.getMessageFile().getPath()) ? message
											.getMessageFile().getContentSize()
											: FileUtility
													.getFileSize(message
															.getMessageFile()
															.getPath())));

			setSeekBarValues(holder, message);

			setFileNameAndSize(holder, message);
			handleHideAndShowDownloadControl(holder, message);
			holder.downloadButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnDownloadButton(holder, message);
						}
					});

			holder.photoFrameLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performActionOnReceiverRowItem(holder, message);
						}
					});
			cancelDownloadMediaTask(holder, message);
			holder.photoView.setImageDrawable(mContext.getResources()
					.getDrawable(
							MessageThumbUtility
									.getThumResIDForFileName(message
											.getMessageFile().getFileName())));

			onPlayPauseClickHandler(holder, message);
			onSeekChangedListener(holder, message);
			break;
		// Rows with an unrecognised type get an empty View when none is passed in.
		default:
			if (convertView == null) {
				convertView = new View(mContext);
			}
			break;
		}

		// Runs for every row type. bindSectionHeader does nothing when the row's layout has no
		// txtSectionHeaderDate view.
		boolean isSectionDate = isNewDateSection(position);
		bindSectionHeader(convertView, serverReceivedDateSection, isSectionDate);
		return convertView;
	}

	/**
	 * Turns swiping of the hosting UserCommunicationActivity's view pager on or off so that
	 * dragging a seek bar does not change pages. Other contexts are ignored, and exceptions are
	 * only logged.
	 */
	private void enabledOrDiabledViewPagerSwipe(boolean enabled) {
		try {
			if (mContext instanceof UserCommunicationActivity) {
				((UserCommunicationActivity) mContext).getViewPager()
						.setEnabledSwipe(enabled);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses playback while the user drags and resumes it on release if it was playing. The seek
	 * bar's action_tag_play_pause tag records that. Touch start sets PAUSE, then switches to PLAY
	 * only if the player was playing and was paused. On release the player and message move to the
	 * dragged position, and play resumes only when the tag says PLAY.
	 */
	private void onSeekChangedListener(final ViewHolder holder,
			final Message message) {

		if (holder.seekBarPlayer != null) {
			holder.seekBarPlayer
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						// Progress changes during the drag are ignored. The position is applied
						// only when the drag ends.
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							try {
								enabledOrDiabledViewPagerSwipe(false);
								seekBar.setTag(R.id.action_tag_play_pause,
										ACTION_TAG_PAUSE);
								AudioPlayerManager audioPlayerManager = AudioPlayerManager
										.getInstance(message);
								if (audioPlayerManager.isPlaying()) {
									onPause(audioPlayerManager, holder);
									seekBar.setTag(R.id.action_tag_play_pause,
											ACTION_TAG_PLAY);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

							try {
								enabledOrDiabledViewPagerSwipe(true);
								// Progress uses the units of the max set by setSeekBarValues or
								// onPlayStarted and is passed unchanged to seekTo.
								int currentPosition = seekBar.getProgress();
								AudioPlayerManager
										.getInstance(message)
										.seekTo(currentPosition);
								message.setCurrentPlayingPosition(currentPosition);

								if (seekBar
										.getTag(R.id.action_tag_play_pause)
										.toString()
										.equalsIgnoreCase(ACTION_TAG_PLAY)) {
									onPlay(AudioPlayerManager
											.getInstance(message), holder);
									seekBar.setTag(R.id.action_tag_play_pause,
											ACTION_TAG_PAUSE);
								}
							} catch (Exception e) {
								e.printStackTrace();

							}
						}
					});
		}

	}

	private void setProfileImageIfAudioFile(ViewHolder viewHolder,
			Message message) {
		if (message != null && message.getType() == AppConstant.MessageType.TYPE_AUDIO) {

			asyncImageLoader = new AsyncImageLoader(App.getInstance()
					.getApplicationContext());
			asyncImageLoader.displayImage(message.getProfileThumbUrl(),
					Utility.getValidString(message.getDisplayName()).toString(),
					viewHolder.photoView);

		} else {
			viewHolder.photoView.setImageDrawable(mContext.getResources()
					.getDrawable(
							MessageThumbUtility.getThumResIDForFileName(message
									.getMessageFile().getFileName())));
		}
	}

	/**
	 * On each tap the player's listener is pointed at this row first, so progress reaches the
	 * right views. A different previously played clip is then reset. Finally the player toggles.
	 * Only starting playback records this row as last played, so a later tap on another row can
	 * reset it.
	 */
	private void onPlayPauseClickHandler(final ViewHolder holder,
			final Message message) {

		holder.playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePlayPauseButtonV2(holder, message);
				updatePreviousPlayedItem(message);
				AudioPlayerManager audioPlayerManager = AudioPlayerManager
						.getInstance(message);
				if (audioPlayerManager.isPlaying()) {
					onPause(audioPlayerManager, holder);
				} else {
					onPlay(audioPlayerManager, holder);
					lastPlayedHolder = holder;
					lastPlayedMessage = message;
				}
			}

		});
	}

	/**
	 * Max is the file duration when positive, else 100 as a placeholder range. Progress is the
	 * saved playing position, 0 when none is saved.
	 */
	private void setSeekBarValues(ViewHolder viewHolder, Message message) {

		if (viewHolder.seekBarPlayer != null) {
			viewHolder.seekBarPlayer
					.setMax(message.getMessageFile().getDuration() > 0 ? (int) message
							.getMessageFile().getDuration() : 100);
			viewHolder.seekBarPlayer
					.setProgress(message.getCurrentPlayingPosition() == 0 ? 0
							: message.getCurrentPlayingPosition());

		}

	}

	/**
	 * The icon and tag change together, so the tag always names the next action; the seek listener
	 * and updatePreviousPlayedItem read it.
	 */
	private void onPlay(AudioPlayerManager audioPlayerManager, ViewHolder holder) {
		audioPlayerManager.play();
		holder.playPauseButton
				.setImageResource(R.drawable.ic_pause_black_24dp);
		holder.playPauseButton.setTag(ACTION_TAG_PAUSE);
	}

	/**
	 * Mirror of onPlay: pauses, shows the play icon and tags the button ACTION_TAG_PLAY.
	 */
	private void onPause(AudioPlayerManager audioPlayerManager, ViewHolder holder) {
		audioPlayerManager.pause();
		holder.playPauseButton
				.setImageResource(R.drawable.ic_play_arrow_black_24dp);
		holder.playPauseButton.setTag(ACTION_TAG_PLAY);
	}

	/**
	 * Acts only when a clip was played before and it is a different message from the one tapped.
	 * The old row's icon goes back to play. If its tag still said PAUSE, meaning it was playing,
	 * its seek bar and saved position go back to zero and its label shows the full duration read
	 * from the local file. The old player is paused in every case that reaches this block.
	 */
	private void updatePreviousPlayedItem(Message message) {
		if (lastPlayedHolder != null
				&& !TextUtils.equals(message.getMessageId(), lastPlayedMessage.getMessageId())) {
			lastPlayedHolder.playPauseButton
					.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			if (lastPlayedHolder.playPauseButton.getTag().toString()
					.equalsIgnoreCase(ACTION_TAG_PAUSE)) {
				lastPlayedHolder.seekBarPlayer.setProgress(0);
				lastPlayedHolder.videoIconAndTime.setText(Utility
						.getDuration(SynomexHelper.getVideoOrAudioDurationV3(
								App.getInstance().getApplicationContext(), Uri
										.fromFile(new File(lastPlayedMessage
												.getMessageFile().getPath())),
								lastPlayedMessage.getType())));

				AudioPlayerManager.getInstance(lastPlayedMessage).seekTo(0);
				lastPlayedMessage.setCurrentPlayingPosition(0);
			}
			AudioPlayerManager.getInstance(lastPlayedMessage).pause();
		}
	}

	/**
	 * Points the message's player listener at this holder. Progress moves the seek bar and label
	 * and saves the position in the message. A start sets the seek bar max to the total duration.
	 * Finish resets the seek bar, icon and saved position and shows the file's full duration
	 * again. Exceptions are logged.
	 */
	private void handlePlayPauseButtonV2(final ViewHolder viewHolder,
			final Message message) {

		try {

			AudioPlayerManager audioPlayerManager = AudioPlayerManager
					.getInstance(message);
			if (audioPlayerManager != null) {
				audioPlayerManager.setListener(new IAudioPlayerDelegate() {

					@Override
					public void progressUpdate(int progress) {
						viewHolder.seekBarPlayer.setProgress(progress);
						viewHolder.videoIconAndTime.setText(Utility
								.getDuration(progress));
						message.setCurrentPlayingPosition(progress);
					}

					@Override
					public void onPlayStarted(int curPosition, int totalDuration) {
						viewHolder.seekBarPlayer.setMax(totalDuration);
						message.setCurrentPlayingPosition(curPosition);
					}

					@Override
					public void finish(Message msg) {
						viewHolder.seekBarPlayer.setProgress(0);
						viewHolder.playPauseButton
								.setImageResource(R.drawable.ic_play_arrow_black_24dp);

						long duration = SynomexHelper
								.getVideoOrAudioDurationV2(mContext, Uri
										.fromFile(new File(msg.getMessageFile()
												.getPath())), msg.getType());
						viewHolder.videoIconAndTime.setText(Utility
								.getDuration(duration));
						msg.setCurrentPlayingPosition(0);
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Returns the local path when it is set, else the remote file name, or null for a null file.
	 */
	private String getFileNameFromMessageFile(MessageFile messageFile) {

		return (messageFile != null ? (TextUtils.isEmpty(messageFile.getPath()) ? messageFile
				.getFileName() : messageFile.getPath()) : null);

	}

	/**
	 * Footer under posts and notes. A note with an updater name shows the created-by text when
	 * updatedBy is empty, otherwise the last-edit-by text, each filled with that name. Every post
	 * shows the text from getAddedActionMsg. All other messages hide the footer, which also clears
	 * it on recycled rows.
	 */
	private void setNoteUpdateByNameVisibility(ViewHolder holder, Message message) {
		if (message.getType() == AppConstant.MessageType.TYPE_NOTE
				&& !TextUtils.isEmpty(message.getUpdatedByName())) {
			holder.noteUpdateByName.setVisibility(View.VISIBLE);
			holder.noteUpdateByName.setText(String
					.format(mContext
							.getResources()
							.getString(
									Utility.isEmpty(message.getUpdatedBy()) ? R.string.note_create_by
											: R.string.note_last_edit_by),
							message.getUpdatedByName()));
		} else if (message.getType() == AppConstant.MessageType.TYPE_POST) {
			holder.noteUpdateByName.setVisibility(View.VISIBLE);
			holder.noteUpdateByName.setText(getAddedActionMsg(message));
		} else {
			holder.noteUpdateByName.setVisibility(View.GONE);
		}

	}

	/**
	 * The caption shows the file title, and it is hidden for a null file or an empty title.
	 * Exceptions, such as a layout without a caption view, are logged.
	 */
	private void setFileCaption(ViewHolder holder, Message message) {
		try {
			MessageFile messageFile = message.messageFile;
			if (messageFile != null && !Utility.isEmpty(messageFile.getTitle())) {
				holder.fileCaption.setVisibility(View.VISIBLE);
				holder.fileCaption.setText(Utility.getValidString(messageFile
						.getTitle()));
			} else {
				holder.fileCaption.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the post footer text from the added action: 1 uses the like string, 2 the comment
	 * string, and any other value the created-by string, each formatted with the updater's name.
	 */
	private String getAddedActionMsg(Message message) {

		Resources resources = mContext.getResources();
		String actionMsg = "";
		switch (message.getAddedAction()) {
		case 1:
			actionMsg = String.format(resources.getString(R.string.post_added_like_xx),message.getUpdatedByName());
			break;
		case 2:
			actionMsg = String.format(resources.getString(R.string.post_added_comment_xx),message.getUpdatedByName());
			break;
		default:
			actionMsg = String.format(resources.getString(R.string.post_created_by_xx),message.getUpdatedByName());
			break;
		}
		return actionMsg;
	}

	/**
	 * The name comes from the local path, falling back to the remote file name. The size comes
	 * from the local file when a path is set, else from the server content size. Video labels get
	 * a camera icon; file and image labels show the readable size with no icon. Audio and other
	 * types leave the label to their callers.
	 */
	private void setFileNameAndSize(ViewHolder holder, Message message) {
		String fileName = FileUtility.getFileName(message.getMessageFile()
				.getPath());
		fileName = TextUtils.isEmpty(fileName) ? message.getMessageFile()
				.getFileName() : fileName;
		holder.fileName.setText(TextUtils.isEmpty(fileName) ? "" : fileName);

		long filesize = 0;
		if (TextUtils.isEmpty(message.getMessageFile().getPath())) {
			filesize = message.getMessageFile().getContentSize();
		} else {
			filesize = FileUtility.getFileSize(message.getMessageFile()
					.getPath());
		}

		switch (message.getType()) {
		case AppConstant.MessageType.TYPE_VIDEO:
			holder.videoIconAndTime
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_camera_video,
							0,
							0,
							0);

			break;
		case AppConstant.MessageType.TYPE_FILE:
			holder.videoIconAndTime
					.setVisibility(View.VISIBLE);
			holder.videoIconAndTime
					.setText(FileUtility.readableFileSize(filesize));
			holder.videoIconAndTime
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							null,
							null);
			break;
		case AppConstant.MessageType.TYPE_IMAGE:
			holder.videoIconAndTime
					.setVisibility(View.VISIBLE);
			holder.videoIconAndTime
					.setText(FileUtility.readableFileSize(filesize));
			holder.videoIconAndTime
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							null,
							null);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the bubble's minimum width, converted through Utility.getPixelDimenstionToDp: 135 or 80
	 * for senders and 126 or 60 for receivers, the larger value when the message came by mail. The
	 * label is INVISIBLE rather than GONE when not mail, so it still takes up its space.
	 */
	private void setMessageViaEmailView(ViewHolder holder, boolean isMail,
			boolean sender) {
		if (holder.msgViaEmail != null) {
			int width = 0;
			if (sender) {
				width = isMail ? 135 : 80;
			} else {
				width = isMail ? 126 : 60;
			}
			holder.chatMsgLayout.setMinimumWidth(Utility
					.getPixelDimenstionToDp(mContext, width));
			holder.msgViaEmail.setVisibility(isMail ? View.VISIBLE
					: View.INVISIBLE);

		}
	}

	/**
	 * Messages with an action type get clickable spans and link movement. Notes and posts show
	 * HTML of their text truncated to 200. Other messages render as HTML, or with the search text
	 * highlighted when a search is active. The movement method is cleared first so a recycled row
	 * does not keep link handling.
	 */
	private void setMessageContentToView(ViewHolder holder, Message message) {
		String msgContent = Utility
				.getValidString(message.getMessageText().getMsgData())
				.toString();
		holder.messageContent.setMovementMethod(null);
		if (message.getActionTypeID() > 0) {
			holder.messageContent.setText(Utility.getClickableSpannableString(
					mContext, message));
			holder.messageContent.setMovementMethod(LinkMovementMethod
					.getInstance());
		} else if (message.isNoteType() || message.isPostType()) {
			holder.messageContent.setText(Utility.fromHtml(Utility.truncate(
					msgContent, 200)));
		} else if (TextUtils.isEmpty(searchedText)) {
			Utility.setTextViewHTML(mContext, holder.messageContent, msgContent);
		} else {
			Utility.highlitText(searchedText, msgContent, holder.messageContent);
		}
	}

	/**
	 * The play button is also hidden when disabled. Null checks are needed because only audio rows
	 * have these views.
	 */
	private void setAudioPlayerEnanbledOrDisabled(ViewHolder viewHolder,
			boolean value) {
		if (viewHolder.playPauseButton != null) {
			viewHolder.playPauseButton.setEnabled(value);
			viewHolder.playPauseButton
					.setVisibility(value ? View.VISIBLE : View.GONE);
		}
		if (viewHolder.seekBarPlayer != null) {
			viewHolder.seekBarPlayer.setEnabled(value);
		}
	}

	/**
	 * Chooses the sender row's media controls from the file's state. If the file was uploaded but
	 * is missing locally, the row switches to download controls and shows the content size.
	 * Otherwise, with the upload icon: uploaded hides the button and progress and enables audio; a
	 * running upload shows progress; a failed upload shows the retry button. A file neither
	 * uploaded nor uploading starts uploading directly from this bind.
	 */
	private void handleHideAndShowUploadControl(final ViewHolder holder,
			final Message message) {

		// Records which message this holder shows now. Transfer callbacks compare against it
		// because the holder may be rebound while a transfer runs.
		holder.boundMessage = message;
		boolean is_uploaded = message.getMessageFile().getUploadDate() > 0;
		boolean is_failedUpload = message.getMessageFile()
				.getLastUploadError() > 0;
		Uploader uploader = Uploader.getInstance(message);
		if (is_uploaded
				&& !FileUtility.isFileExist(message.getMessageFile().getPath())) {
			handleHideAndShowDownloadControlForSender(holder, message);
			holder.videoIconAndTime.setText(FileUtility
					.readableFileSize(message.getMessageFile()
							.getContentSize()));
		} else {
			holder.uploadOrDownloadButton
					.setImageResource(R.drawable.ic_media_upload);
			if (is_uploaded) {
				holder.progressView.setVisibility(View.GONE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);
				setAudioPlayerEnanbledOrDisabled(holder, true);
			} else if (uploader != null && uploader.isRunningTask()) {
				holder.progressView.setVisibility(View.VISIBLE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			} else if (is_failedUpload || is_uploaded) {
				holder.progressView.setVisibility(View.GONE);
				holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			} else {
				processToUploadFile(holder, message);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			}
		}

		// A new listener is set on every bind so callbacks capture this bind's holder and message.
		if (uploader != null) {
			uploader.setListener(new IFileProgressUpdateDelegate() {

				@Override
				public void progressUpdate(int progress) {
					if (holder.boundMessage == message)
						holder.progressBar.setProgress(progress);
				}

				@Override
				public void finish(Message msg, com.synomex.model.Error error) {

					// The message fields are updated even when the row now shows another message,
					// so the next bind sees the right state. Only the view changes below are
					// skipped.
					if (message.getMessageFile() != null) {
						message.getMessageFile().setLastUploadError(
								msg.getMessageFile().getLastUploadError());
						message.getMessageFile().setUploadDate(
								msg.getMessageFile().getUploadDate());
						// Stamps the current time as the download finish date, so the uploaded
						// local file counts as available.
						message.getMessageFile().setDownloadFinishDate(
								SynomexHelper.getCurrentDateTimeInMS());
						Uri uri = Uri.fromFile(new File(message
								.getMessageFile().getPath()));
						String mimeType = FileUtility.getMimeType(uri);
						// Durations are read only for video or audio MIME types, and the label is
						// updated only if this row still shows the message.
						if (FileUtility.isVideoFile(mimeType)
								|| FileUtility.isAudioFile(mimeType)) {
							message.getMessageFile().setDuration(
									SynomexHelper.getVideoOrAudioDurationV2(
											mContext, uri, message.getType()));
							if (holder.boundMessage == message)
								holder.videoIconAndTime.setText(Utility
									.getDuration(message.getMessageFile()
											.getDuration()));
						}
					}
					if (holder.boundMessage != message) {
						return;
					}
					holder.progressView.setVisibility(View.GONE);
					// On error the button stays visible for a retry and audio stays disabled. On
					// success both controls hide and audio is enabled.
					holder.uploadOrDownloadButton.setVisibility(error != null ? View.VISIBLE
							: View.GONE);

					setAudioPlayerEnanbledOrDisabled(holder, error == null ? true
							: false);
				}
			});
		}
	}

	/**
	 * The file counts as present when its download finish date is positive or it belongs to a file
	 * bucket, which opens in a web page instead. Otherwise the progress wheel shows while the
	 * downloader runs, and the download button shows when it does not.
	 */
	private void handleHideAndShowDownloadControl(final ViewHolder holder,
			final Message message) {
		holder.boundMessage = message;

		boolean is_downloaded = message.getMessageFile()
				.getDownloadFinishDate() > 0;
		boolean is_failed_download = message.getMessageFile()
				.getDownloadAbortAttempt() > 0;
		Downloader downloader = Downloader.getInstance(message);

		if (!is_downloaded && !isFileBucketMessage(message)) {

			if (downloader != null && downloader.isRunningTask()) {
				holder.progressView.setVisibility(View.VISIBLE);
				holder.downloadButton.setVisibility(View.GONE);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			} else {
				holder.progressView.setVisibility(View.GONE);
				holder.downloadButton.setVisibility(View.VISIBLE);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			}
		} else {
			holder.progressView.setVisibility(View.GONE);
			holder.downloadButton.setVisibility(View.GONE);
			setAudioPlayerEnanbledOrDisabled(holder, true);
		}

		if (downloader != null) {
			downloader.setListener(new IFileProgressUpdateDelegate() {

				@Override
				public void progressUpdate(int progress) {
					LogUtility.printDebugMessage("DownloadTask:: Progress : "
							+ progress);

					if (holder.boundMessage == message)
						holder.progressBar.setProgress(progress);
				}

				@Override
				public void finish(Message msg, com.synomex.model.Error error) {

					try {
						// On success the finished message's path, attempt count, finish date and
						// error are copied into this message. On failure the abort attempt count
						// becomes the finished message's count plus one, and its error is copied.
						if (error == null) {
							message.getMessageFile().setPath(
									msg.getMessageFile().getPath());
							message.getMessageFile().setDownloadAbortAttempt(
									msg.getMessageFile()
											.getDownloadAbortAttempt());
							message.getMessageFile().setDownloadFinishDate(
									msg.getMessageFile()
											.getDownloadFinishDate());
							message.getMessageFile().setLastDownloadError(
									msg.getMessageFile().getLastDownloadError());
							Uri uri = Uri.fromFile(new File(message
									.getMessageFile().getPath()));
							String mimeType = FileUtility.getMimeType(uri);
							if (FileUtility.isVideoFile(mimeType)
									|| FileUtility.isAudioFile(mimeType)) {
								message.getMessageFile().setDuration(
										SynomexHelper
												.getVideoOrAudioDurationV2(
														mContext, uri, message
																.getType()));
								if (holder.boundMessage == message)
									holder.videoIconAndTime.setText(Utility
										.getDuration(message.getMessageFile()
												.getDuration()));
							}
						} else {
							message.getMessageFile().setDownloadAbortAttempt(
									msg.getMessageFile()
											.getDownloadAbortAttempt() + 1);
							message.getMessageFile().setLastDownloadError(
									msg.getMessageFile().getLastDownloadError());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (holder.boundMessage != message) {
						return;
					}
					holder.progressView.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(error != null ? View.VISIBLE
							: View.GONE);

					setAudioPlayerEnanbledOrDisabled(holder, error == null ? true
							: false);
					// After an image download finishes, reloads the image into this row with the
					// adapter's latest presenter.
					if (presenter != null && mContext != null && message != null
							&& message.getType() == AppConstant.MessageType.TYPE_IMAGE) {

						presenter.loadChatImages(holder.photoView, message,
								getImageSize());
					}
				}
			});

		}
	}

	/**
	 * Counterpart of handleHideAndShowDownloadControl for sender rows whose uploaded file is
	 * missing locally. It reuses the combined button with the download icon. It does not set
	 * boundMessage itself, because handleHideAndShowUploadControl sets it before calling here.
	 */
	private void handleHideAndShowDownloadControlForSender(
			final ViewHolder holder, final Message message) {

		boolean is_downloaded = message.getMessageFile()
				.getDownloadFinishDate() > 0;
		boolean is_failed_download = message.getMessageFile()
				.getDownloadAbortAttempt() > 0;
		Downloader downloader = Downloader.getInstance(message);
		holder.uploadOrDownloadButton
				.setImageResource(R.drawable.ic_media_download);

		if (!is_downloaded && !isFileBucketMessage(message)) {

			if (downloader != null && downloader.isRunningTask()) {
				holder.progressView.setVisibility(View.VISIBLE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			} else {
				holder.progressView.setVisibility(View.GONE);
				holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);
				setAudioPlayerEnanbledOrDisabled(holder, false);
			}
		} else {
			holder.progressView.setVisibility(View.GONE);
			holder.uploadOrDownloadButton.setVisibility(View.GONE);
			setAudioPlayerEnanbledOrDisabled(holder, true);
		}

		if (downloader != null) {
			downloader.setListener(new IFileProgressUpdateDelegate() {

				@Override
				public void progressUpdate(int progress) {
					LogUtility.printDebugMessage("DownloadTask:: Progress : "
							+ progress);

					if (holder.boundMessage == message)
						holder.progressBar.setProgress(progress);
				}

				@Override
				public void finish(Message msg, com.synomex.model.Error error) {

					try {
						if (error == null) {
							message.getMessageFile().setPath(
									msg.getMessageFile().getPath());
							message.getMessageFile().setDownloadAbortAttempt(
									msg.getMessageFile()
											.getDownloadAbortAttempt());
							message.getMessageFile().setDownloadFinishDate(
									msg.getMessageFile()
											.getDownloadFinishDate());
							message.getMessageFile().setLastDownloadError(
									msg.getMessageFile().getLastDownloadError());
							Uri uri = Uri.fromFile(new File(message
									.getMessageFile().getPath()));
							String mimeType = FileUtility.getMimeType(uri);
							if (FileUtility.isVideoFile(mimeType)
									|| FileUtility.isAudioFile(mimeType)) {
								message.getMessageFile().setDuration(
										SynomexHelper
												.getVideoOrAudioDurationV2(
														mContext, uri, message
																.getType()));
								if (holder.boundMessage == message)
									holder.videoIconAndTime.setText(Utility
										.getDuration(message.getMessageFile()
												.getDuration()));
							}
						} else {
							message.getMessageFile().setDownloadAbortAttempt(
									msg.getMessageFile()
											.getDownloadAbortAttempt() + 1);
							message.getMessageFile().setLastDownloadError(
									msg.getMessageFile().getLastDownloadError());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (holder.boundMessage != message) {
						return;
					}
					holder.progressView.setVisibility(View.GONE);
					holder.uploadOrDownloadButton
							.setVisibility(error != null ? View.VISIBLE
									: View.GONE);

					setAudioPlayerEnanbledOrDisabled(holder, error == null ? true
							: false);
					if (presenter != null && mContext != null && message != null
							&& message.getType() == AppConstant.MessageType.TYPE_IMAGE) {
						
						presenter.loadChatImages(holder.photoView, message,
						       getImageSize());
					}

				}
			});

		}
	}

	/**
	 * Opens the media when its download has finished, otherwise takes the download button path.
	 * Exceptions are logged.
	 */
	protected void performActionOnReceiverRowItem(ViewHolder holder,
			Message message) {
		try {
			if (message.getMessageFile() != null
					&& message.getMessageFile().getDownloadFinishDate() > 0)
				launchFullMediaView(mContext, message, false);
			else
				performActionOnDownloadButton(holder, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets displayName on the message passed in: the 'you' label for the current user, or the
	 * sender's display name in chat type 1. Images open the profile photo screen, which needs an
	 * Activity context. Audio opens an external chooser only when showDefaultShowAction is true.
	 * Video and file open a chooser. A missing local file shows an alert, and other types do
	 * nothing.
	 */
	public static void launchFullMediaView(Context context, Message message,
			boolean showDefaultShowAction) {

		if (Utility.isCurrentUser(message.sender)) {
			message.displayName = Utility.getResString(R.string.label_you);
		} else {
			if (message.getChatType() == 1) {
				message.displayName = User.getDisplayName(context,
						message.sender);
			}
		}

		switch (message.getType()) {
		case AppConstant.MessageType.TYPE_IMAGE:
			// Picks the conversation id from sender, target and chat type, and passes it with the
			// local path and media id.
			String targetId = RecentChatMessage.decideUser(
					message.sender, message.target,
					message.chatType);
			Bundle dataBundle = UserProfilePhotoFragment
					.createProfilePhotoBundleData(message.getMessageFile()
							.getPath(), targetId, message.displayName,
							null, null, false, false, message.getMessageFile()
									.getMediaId());
			UserProfileActivity.launchUserProfileActivity((Activity) context,
					dataBundle);
			break;
		case AppConstant.MessageType.TYPE_AUDIO:

			// Audio opens in an external player only when asked to
			if (!showDefaultShowAction) {
				return;
			}

			if (!FileUtility.isFileExist(message.getMessageFile().getPath())) {
				Utility.showAlertMessage(context,
						R.string.alert_media_file_does_not_exist);
			} else {
				Utility.showChooseVideoMediaIntent(context, message
						.getMessageFile().getPath());
			}
			break;
		case AppConstant.MessageType.TYPE_VIDEO:
		case AppConstant.MessageType.TYPE_FILE:
			if (!FileUtility.isFileExist(message.getMessageFile().getPath())) {
				Utility.showAlertMessage(context,
						R.string.alert_media_file_does_not_exist);
			} else {
				Utility.showChooseVideoMediaIntent(context, message
						.getMessageFile().getPath());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Defaults showDefaultShowAction to true, so audio also opens in an external player.
	 */
	public static void launchFullMediaView(Context context, Message message) {
		launchFullMediaView(context, message, true);
	}

	/**
	 * Sender tap: an uploaded file opens when present and is downloaded when missing. A file not
	 * yet uploaded takes the upload button path.
	 */
	protected void performActionOnSenderRowItem(final ViewHolder holder,
			final Message message) {

		if (message.getMessageFile().getUploadDate() > 0) {
			if (!FileUtility.isFileExist(message.getMessageFile().getPath())) {
				performActionOnDownloadButton(holder, message);
			} else {
				launchFullMediaView(mContext, message, false);
			}
		} else {
			performActionOnUploadButton(holder, message);
		}
	}

	/**
	 * Checks run in order: no network shows a message; a file once downloaded but now missing
	 * shows an alert; an uploaded file is downloaded; anything else is uploaded.
	 */
	protected void performActionOnUploadButton(ViewHolder holder,
			Message message) {
		if (!Utility.isNetworkAvailable(App.getInstance()
				.getApplicationContext())) {
			Utility.showMessage(App.getInstance().getApplicationContext(),
					R.string.network_connection_not_available);
		} else if (message.getMessageFile().getDownloadFinishDate() > 0
				&& !FileUtility.isFileExist(message.getMessageFile().getPath())) {
			Utility.showAlertMessage(mContext,
					R.string.alert_media_file_does_not_exist);
		} else if (message.getMessageFile().getUploadDate() > 0) {
			performActionOnDownloadButton(holder, message);
		} else {
			processToUploadFile(holder, message);
		}
	}

	/**
	 * Starts only when an uploader exists and is idle, so repeated taps or binds do not start a
	 * second upload. Progress is reset to 0 and shown before starting.
	 */
	private void processToUploadFile(ViewHolder holder, Message message) {
		try {
			Uploader uploader = Uploader.getInstance(message);
			if (uploader != null && !uploader.isRunningTask()) {
				holder.progressBar.setProgress(0);
				holder.progressView.setVisibility(View.VISIBLE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);
				uploader.startUpload();
			}
		} catch (Exception ex) {
			LogUtility.printErrorMessage("MessageAdapter", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * The same idle guard applies to downloads. Receiver rows hide their download button. Sender
	 * rows have only the combined button, so the wheel spins and that button hides.
	 */
	private void startToDownloadFile(ViewHolder holder, Message message) {
		try {
			Downloader downloader = Downloader.getInstance(message);
			if (downloader != null && !downloader.isRunningTask()) {
				holder.progressBar.setProgress(0);
				holder.progressView.setVisibility(View.VISIBLE);

				if (holder.downloadButton != null)
					holder.downloadButton.setVisibility(View.GONE);
				else if (holder.uploadOrDownloadButton != null) {
					holder.progressBar.spin();
					holder.uploadOrDownloadButton.setVisibility(View.GONE);
				}
				downloader.startDownload();
			}
		} catch (Exception ex) {
			LogUtility.printErrorMessage("MessageAdapter", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * File bucket messages open the drive's web view. Other messages start a normal download, and
	 * both paths need network.
	 */
	protected void performActionOnDownloadButton(ViewHolder holder,
			Message message) {
		if (!Utility.isNetworkAvailable(App.getInstance()
				.getApplicationContext())) {
			Utility.showMessage(App.getInstance().getApplicationContext(),
					R.string.network_connection_not_available);
		} else {
			if (isFileBucketMessage(message)) {
				downloadDriveTypeFile(message);
			} else {
				startToDownloadFile(holder, message);
			}
		}
	}

	/**
	 * A message is a file bucket message when ChatManager maps its bucket type to a non-empty
	 * drive type.
	 */
	private boolean isFileBucketMessage(Message message) {
		return !TextUtils.isEmpty(ChatManager.getInstance(mContext)
				.getDriveTypeByFileBucket(message.getFileBucketType())) ? true
				: false;
	}

	public void addListItem(List<Message> moreMessages) {
		messages.addAll(moreMessages);
		this.notifyDataSetChanged();
	}

	public void addListItem(Message message) {
		messages.add(message);
		this.notifyDataSetChanged();
	}

	/**
	 * Prepends the new messages and then sorts the whole list by Message's natural order, so their
	 * input order does not matter.
	 */
	public void addListItemsToTop(List<Message> moreMessages) {
		messages.addAll(0, moreMessages);
		Collections.sort(messages);
		this.notifyDataSetChanged();
	}

	/**
	 * Sort date of the first message, or 0 for a null or empty list.
	 */
	public long getTopMostSortDate() {
		return messages != null && !messages.isEmpty() ? messages.get(0)
				.sortDate : 0;
	}

	/**
	 * Returns -1 for a null message or an empty list; otherwise indexOf, which is also -1 when the
	 * message is absent.
	 */
	public long getPositionForMessage(Message message) {
		return message != null && messages.size() != 0 ? messages
				.indexOf(message) : -1;
	}

	public List<Message> getAllMessages() {
		return messages;
	}

	/**
	 * Removes the message only if present, but always tries to stop its playback.
	 */
	public void deleteMessage(Message message) {

		if (getCount() > 0 && messages.contains(message)) {
			messages.remove(message);
			this.notifyDataSetChanged();
		}
		stopPlayingDeletedFile(message);
	}

	/**
	 * Sorts without notifying the list, so callers must call notifyDataSetChanged to redraw.
	 */
	public void reOrderMessageList() {
		Collections.sort(messages);
	}

	@Override
	public boolean isEnabled(int position) {
		// Activity and unread-count rows do not react to clicks.
		Message message = (Message) getItem(position);
		return (message.type == AppConstant.MessageType.TYPE_ACTIVTY || (message.hasUnreadCount)) ? false
				: super.isEnabled(position);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			// Keeps the list as is; only the search text is stored for highlighting
			FilterResults results = new FilterResults();
			// Stored lower-cased, and the result values are the full, unchanged list.
			searchedText = prefix.toString().toLowerCase();
			results.values = messages;
			results.count = messages.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Sets the same list again and redraws every row so highlights follow the new search
			// text.
			messages = (ArrayList<Message>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Caches a row's views. Each layout fills only the fields it has and leaves the rest null,
	 * which is why helpers test fields for null.
	 */
	public static class ViewHolder {

		TextView displayName;
		TextView userName;
		TextView messageContent;
		TextView messageTime;
		ImageView photoView;
		ImageView downloadButton;
		ImageView uploadOrDownloadButton;
		ImageView cancelButton;
		FrameLayout photoFrameLayout;
		SeekBar seekBarPlayer;
		ImageButton playPauseButton;

		TextView deliveredStatus;
		TextView videoIconAndTime;
		TextView msgViaEmail;
		TextView dateSectionHeader;
		TextView txtSectionHeaderDate;
		View progressView;
		ProgressWheel progressBar;
		ReactionLayout reactionLayout;

		/**
		 * Created on the thread that builds the holder and given to the broadcast receiver in
		 * registerRecieverForMediaFileStatus. Each message it handles starts an asynchronous image
		 * load into photoView at the image_size dimension.
		 */
		@SuppressLint("HandlerLeak")
		final Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {

				final int size = (int) Utility.convertDpToPixel(App
						.getInstance().getApplicationContext().getResources()
						.getDimension(R.dimen.image_size), App.getInstance()
						.getApplicationContext());

				AsyncImagePresenter presenter = new AsyncImagePresenter(
						photoView, size);
				presenter.executeOnExecutor(
						AsyncImagePresenter.THREAD_POOL_EXECUTOR, message);

				int imagesCompleted = msg.what;
			}
		};

		Message message;
		/**
		 * The message this holder was last bound to for transfer controls. Transfer listeners
		 * compare against it before touching views.
		 */
		Message boundMessage;
		MessageFileStatusChangedReceiver fileStatusChangedReceiver;

		/**
		 * Applies the medium Roboto typeface to whichever of these views the layout has.
		 */
		public void setTextTypeFace(Context mContext) {

			setTypeFace(mContext, displayName);
			setTypeFace(mContext, userName);
			setTypeFace(mContext, fileName);
			setTypeFace(mContext, videoIconAndTime);
			setTypeFace(mContext, msgViaEmail);
			setTypeFace(mContext, noteUpdateByName);
			setTypeFace(mContext, fileCaption);
		}

		private void setTypeFace(Context context,
				@Nullable TextView textViewFont) {
			if (textViewFont != null)
				textViewFont.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
		}

		TextView fileName;
		TextView noteUpdateByName;
		TextView fileCaption;
		RelativeLayout chatRowItemLayout;
		LinearLayout chatMsgLayout;
		PostOrNoteView postOrNoteView;
		MapAppView mapAppView;
		View seperator;
		ImageView likeEmoji;
		ImageButton resendButton;

		/**
		 * Registers on the application context, so it must be paired with
		 * unRegisterRecieverForMediaFileStatus.
		 */
		public void registerRecieverForMediaFileStatus() {
			fileStatusChangedReceiver = new MessageFileStatusChangedReceiver(
					uiHandler);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("${applicationId}.ACTION_REMOTE_MEDIA_COPY_STATUS");
			App.getInstance().getApplicationContext()
					.registerReceiver(fileStatusChangedReceiver, intentFilter);
		}

		public void unRegisterRecieverForMediaFileStatus() {
			if (fileStatusChangedReceiver != null) {
				App.getInstance().getApplicationContext()
						.unregisterReceiver(fileStatusChangedReceiver);
			}
		}

		/**
		 * Posts, notes and map-app messages hide reactions. All other types bind reactions
		 * together with the separator.
		 */
		public void bindReactionView(Message message) {
			if (reactionLayout != null) {
				switch (message.getType()) {
				case AppConstant.MessageType.TYPE_POST:
				case AppConstant.MessageType.TYPE_NOTE:
				case AppConstant.MessageType.TYPE_MAP_APP:
					reactionLayout.setVisibility(View.GONE);
					break;
				default:
					reactionLayout.bindView(message, seperator);
					break;
				}
			}
		}

		/**
		 * Hides the like emoji for every message.
		 */
		public void showLikeEmoji(Message message) {
			likeEmoji.setVisibility(View.GONE);
		}

		private void hideAllBottomView() {

			if (mapAppView != null) {
				mapAppView.setVisibility(View.GONE);
			}

			if (postOrNoteView != null)
				postOrNoteView.setVisibility(View.GONE);

			if (seperator != null) {
				seperator.setVisibility(View.GONE);
			}
		}

		/**
		 * Hides both extra views and the separator first, so a recycled row does not keep them,
		 * then shows the one that matches the type.
		 */
		public void bindViewByMessageType(Message message) {

			hideAllBottomView();
			switch (message.getType()) {
			case AppConstant.MessageType.TYPE_POST:
			case AppConstant.MessageType.TYPE_NOTE:
				bindPostOrNoteView(message);
				break;
			case AppConstant.MessageType.TYPE_MAP_APP:
				bindMapAppView(message);
				break;

			default:
				break;
			}
		}

		/**
		 * Shows the separator and map-app view only for map-app messages, with multi-line text.
		 */
		public void bindMapAppView(Message message) {
			if (mapAppView != null) {
				if (message.isMapAppType()) {
					messageContent.setSingleLine(false);
					seperator.setVisibility(View.VISIBLE);
					mapAppView.setVisibility(View.VISIBLE);
					mapAppView.bindView(message);
				} else {
					seperator.setVisibility(View.GONE);
					mapAppView.setVisibility(View.GONE);
				}
			}
		}

		public void bindPostOrNoteView(Message message) {

			if (postOrNoteView != null) {
				if (message.isNoteType() || message.isPostType()) {
					// Limits the preview to two lines with an end ellipsis. getView resets these
					// limits before the next bind.
					messageContent.setSingleLine(false);
					messageContent.setEllipsize(TextUtils.TruncateAt.END);
					messageContent.setMaxLines(2);
					messageContent.setLines(2);
					messageContent.setVerticalScrollBarEnabled(false);
					messageContent.setMovementMethod(null);
					seperator.setVisibility(View.VISIBLE);
					postOrNoteView.setVisibility(View.VISIBLE);
					postOrNoteView.bindView(message);
				} else {
					seperator.setVisibility(View.GONE);
					postOrNoteView.setVisibility(View.GONE);
				}
			}
		}
	}

	public interface HasMorePagesListener {

		void mayHaveMorePages();

		void noMorePages();
	}

	/**
	 * Creates a presenter for each bind and stores it in the field that download callbacks reuse.
	 */
	private void loadImages(ViewHolder holder, Message message, int size) {

		presenter = new AsyncImagePresenter(holder.photoView, size);
		presenter.loadChatImages(holder.photoView, message, size);
	}

	/**
	 * Pixel size for chat images, derived from the image_size_250 dimension through
	 * Utility.convertDpToPixel.
	 */
	private int getImageSize() {
		return (int) Utility.convertDpToPixel(mContext.getResources()
				.getDimension(R.dimen.image_size_250), mContext);
	}

	/**
	 * Cancelling works only while the downloader runs. It resets progress, hides the wheel and
	 * shows whichever download button the row has.
	 */
	private void cancelDownloadMediaTask(final ViewHolder holder,
			final Message message) {
		holder.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Downloader downloader = Downloader.getInstance(message);
				if (downloader != null && downloader.isRunningTask()) {
					downloader.cancelDownload();
					holder.progressBar.setProgress(0);
					holder.progressView.setVisibility(View.GONE);
					if (holder.downloadButton != null) {
						holder.downloadButton.setVisibility(View.VISIBLE);
					}
					if (holder.uploadOrDownloadButton != null) {
						holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);
					}

				}

			}
		});
	}

	/**
	 * Uploaded files use the download cancel path. Otherwise, cancelling an active upload resets
	 * the row, stores 2003 as the last upload error and saves the file record. The next bind then
	 * sees an error above 0 and shows the retry button.
	 */
	private void cancelUploadMediaTask(final ViewHolder holder,
			final Message message) {

		if (message.getMessageFile().getUploadDate() > 0) {
			cancelDownloadMediaTask(holder, message);
		} else {
			holder.cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Uploader uploader = Uploader.getInstance(message);
					if (uploader != null && uploader.isRunningTask()) {
						uploader.cancelUpload();
						holder.progressBar.setProgress(0);
						holder.progressView.setVisibility(View.GONE);
						holder.uploadOrDownloadButton
								.setVisibility(View.VISIBLE);
						if (message.getMessageFile() != null) {
							message.getMessageFile().setLastUploadError(2003);
							message.getMessageFile().update(
									App.getInstance().getApplicationContext());
						}
					}
				}
			});
		}
	}

	/**
	 * With no delegate, or in a group, this is true only when neither server received date nor
	 * sync time is set. In other chats it is true only when neither delivery nor read date is set
	 * and the delegate's last seen is later than the sort date. With last seen 1000, a sort date
	 * of 900 keeps it true and 1000 makes it false.
	 */
	public boolean canShowResendButton(Message message) {
		boolean canShow = false;
		if (iMessageDelegate == null) {
			if ((message.getServerReceivedDate() == 0)
					&& (message.getSyncDateTime() == 0)) {
				canShow = true;
			} else {
				canShow = false;
			}
		} else if (iMessageDelegate.isGroup()) {
			if ((message.getServerReceivedDate() == 0)
					&& (message.getSyncDateTime() == 0)) {
				canShow = true;
			} else {
				canShow = false;
			}
		} else {

			if ((message.getDeliveryDate() == 0)
					&& (message.getReadDate() == 0)) {
				canShow = true;
			} else {
				canShow = false;
			}

			if (iMessageDelegate.getLastSeen() <= message.getSortDate()) {
				canShow = false;
			}
		}
		return canShow;

	}

	/**
	 * A tap resends through the delegate when there is network and shows a message otherwise.
	 * Without a delegate the tap does nothing.
	 */
	public void resendMessage(ViewHolder holder, final Message message) {
		holder.resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (iMessageDelegate != null) {
					if (Utility.isNetworkAvailable(mContext)) {
						iMessageDelegate.resend(message);
					} else {
						Utility.showMessage(mContext,
								R.string.network_connection_not_available);
					}
				}
			}
		});
	}

	/**
	 * Compares the day of year and the year of this sort date with those of the previous message,
	 * in the default time zone. Position 0 is compared with time 0. For example, 23:59 and 00:01
	 * the next day differ in DAY_OF_YEAR and start a new section. The same day of year in
	 * different years differs by year.
	 */
	public boolean isNewDateSection(int position) {
		long whenThis = ((Message) getItem(position)).getSortDate();

		long whenPrev = ((position - 1) >= 0 ? ((Message) getItem(position - 1))
				.getSortDate() : 0);

		Calendar calThis = Calendar.getInstance();
		calThis.setTimeInMillis(whenThis);
		Calendar calPrev = Calendar.getInstance();
		calPrev.setTimeInMillis(whenPrev);
		int dayThis = calThis.get(Calendar.DAY_OF_YEAR);
		int dayPrev = calPrev.get(Calendar.DAY_OF_YEAR);

		return dayThis != dayPrev
				|| calThis.get(Calendar.YEAR) != calPrev.get(Calendar.YEAR);
	}

	/**
	 * Shows the date text when the row starts a new day and hides it otherwise, which also clears
	 * it on recycled rows.
	 */
	protected void bindSectionHeader(View convertView, String formattedDate,
			boolean isNewDateSection) {

		if (convertView != null) {
			TextView lSectionTitle = (TextView) convertView
					.findViewById(R.id.txtSectionHeaderDate);

			if (lSectionTitle != null) {
				if (isNewDateSection) {
					lSectionTitle.setText(formattedDate);
					lSectionTitle.setVisibility(View.VISIBLE);
				} else {
					lSectionTitle.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Scans forward from position, inclusive, to the first row that starts a day. If that row is
	 * the next one, the header is pushed up; otherwise it is visible. With rows 3 to 5 on one day
	 * and row 6 starting another, position 5 gives PUSHED_UP and 4 gives VISIBLE. The cost grows
	 * with the distance to the next section.
	 */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || getCount() == 0) {
			return PINNED_HEADER_GONE;
		}
		int nextSectionPosition = -1;
		for (int i = position; i < getCount(); i++) {
			if (isNewDateSection(i)) {
				nextSectionPosition = i;
				break;
			}
		}
		return (nextSectionPosition != -1 && position == (nextSectionPosition - 1)) ? PINNED_HEADER_PUSHED_UP
				: PINNED_HEADER_VISIBLE;
	}

	/**
	 * Writes the day label of the message at this position into the header, which must be a
	 * TextView.
	 */
	public void configurePinnedHeader(View header, int position, int alpha) {

		Message message = (Message) getItem(position);

		if (message != null && header != null) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSectionDateFormat(message));
			lSectionHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when no search id is set.
	 */
	private boolean isSearchMessageFound(Message message) {
		return TextUtils.isEmpty(searchMsgId) ? false : searchMsgId
				.equals(message.getMessageId());
	}

	/**
	 * The searched message gets a faint translucent black background. Other rows get the theme's
	 * activated background indicator, which also clears the highlight on recycled rows.
	 */
	private void setHighlightColorForRootView(View convertView, Message message) {
		if (convertView != null) {

			if (isSearchMessageFound(message)) {
				convertView.findViewById(R.id.chatRootLayout)
						.setBackgroundColor(0x10000000);
			} else {
				TypedValue outValue = new TypedValue();
				mContext.getTheme().resolveAttribute(
						android.R.attr.activatedBackgroundIndicator, outValue,
						true);
				convertView.findViewById(R.id.chatRootLayout)
						.setBackgroundResource(outValue.resourceId);
			}
		}
	}

	/**
	 * Reads an inline JSON table of drive settings and opens the built view link in WebActivity
	 * with a fixed title. Bucket types 1, 2 and 3 each map to one key of that table, and any other
	 * type opens nothing. mContext must be an Activity. Exceptions are logged.
	 */
	private void downloadDriveTypeFile(Message message) {
		try {

			String configFileDataJsonObj = "{\"googledrive\":{\"_id\":\"5593e50dbf730202e5aaf4eb\",\"label\":\"Google Drive\",\"viewLink\":\"https://drive.google.com/file/d\",\"oauthUrl\":\"authGoogleDrive\"},\"onedrive\":{\"_id\":\"5593e83cbf730202e5aaf4fb\",\"label\":\"OneDrive\",\"viewLink\":\"https://onedrive.live.com/redir?resid=\",\"oauthUrl\":\"authOneDrive\"},\"dropbox\":{\"_id\":\"55a68a08a83f80f6b6d5c925\",\"label\":\"Dropbox\",\"viewLink\":\"https://www.dropbox.com/home/\",\"oauthUrl\":\"authDropbox\"},\"nomadesk\":{\"_id\":\"56bd918cefd226110debf17f\",\"label\":\"Nomadesk\",\"viewLink\":\"https://mynomadesk.com\",\"validateApi\":\"validateNomadeskApiKey\"}}";
			JSONObject jsonObject = new JSONObject(configFileDataJsonObj);
			if (jsonObject != null) {
				switch (message.getFileBucketType()) {
				case 1:
					WebActivity.loadWebPageForURL(
							getDriveTypeUrlForDownload(jsonObject, message
									.getMessageFile().getMediaId(),
									"googledrive"), "Google Drive",
							(Activity) mContext);
					break;
				case 2:
					WebActivity.loadWebPageForURL(
							getDriveTypeUrlForDownload(jsonObject, message
									.getMessageFile().getMediaId(), "onedrive"),
							"OneDrive", (Activity) mContext);
					break;
				case 3:
					WebActivity
							.loadWebPageForURL(
									getDriveTypeUrlForDownload(jsonObject,
											message.getMessageFile()
													.getMediaId(), "dropbox"),
									"Dropbox", (Activity) mContext);
					break;
				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends the media id to the drive's viewLink: for the first key as a path segment followed
	 * by /view, for the other two directly. It returns an empty string when the drive entry is
	 * absent and viewLink unchanged for other keys.
	 */
	private String getDriveTypeUrlForDownload(JSONObject jsonObject,
			String mediaID, String driveType) throws JSONException {

		JSONObject driveJS = (JSONObject) Utility.getJsonObjectValue(
				jsonObject, driveType);

		String fileViewLink = "";
		if (driveJS != null) {
			fileViewLink = (String) Utility.getJsonObjectValue(driveJS,
					"viewLink");
			if (fileViewLink != null) {
				if (driveType.equals("googledrive")) {
					fileViewLink = fileViewLink + "/" + mediaID + "/view";
				} else if (driveType.equals("onedrive")) {
					fileViewLink = fileViewLink + mediaID;
				} else if (driveType.equals("dropbox")) {
					fileViewLink = fileViewLink + mediaID;
				}
			}
		}
		return fileViewLink;
	}

	/**
	 * Returns the last played row to its start: seek bar at 0, label showing the full duration
	 * read from the local file, play icon and tag, saved position 0. The player then seeks to 0
	 * and pauses. Exceptions are logged.
	 */
	public void resetCurrentPlaying() {
		try {

			if (lastPlayedHolder != null && lastPlayedMessage != null) {
				lastPlayedHolder.seekBarPlayer.setProgress(0);
				lastPlayedHolder.videoIconAndTime.setText(Utility
						.getDuration(SynomexHelper
								.getVideoOrAudioDurationV3(
										App.getInstance()
												.getApplicationContext(),
										Uri.fromFile(new File(
												lastPlayedMessage
														.getMessageFile()
														.getPath())),
										lastPlayedMessage.getType())));
				lastPlayedHolder.playPauseButton
						.setImageResource(R.drawable.ic_play_arrow_black_24dp);
				AudioPlayerManager audioPlayerManager = AudioPlayerManager
						.getInstance(lastPlayedMessage);
				lastPlayedHolder.playPauseButton.setTag(ACTION_TAG_PLAY);
				lastPlayedMessage.setCurrentPlayingPosition(0);
				audioPlayerManager.seekTo(0);
				audioPlayerManager.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and removes the message's player only while it is playing. Exceptions are logged.
	 */
	public void stopPlayingDeletedFile(Message message) {
		try {
			if (AudioPlayerManager.getInstance(message).isPlaying()) {
				AudioPlayerManager.getInstance(message).stop();
				AudioPlayerManager.getInstance(message).remove(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the player of the last played message, if any. Exceptions are logged.
	 */
	public void stopCurrentPlayingAudioFile() {

		try {
			if (lastPlayedMessage != null) {
				AudioPlayerManager audioPlayerManager = AudioPlayerManager
						.getInstance(lastPlayedMessage);
				audioPlayerManager.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
