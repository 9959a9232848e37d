/*
 * Binds a list of chat Message objects to RecyclerView rows, choosing one of fourteen row kinds
 * from each message's numeric type and from whether its sender is the signed-in user. Binding
 * fills text, times and status icons. For media rows it also wires per-message Uploader,
 * Downloader and AudioPlayerManager instances, whose listeners push progress back into the row
 * only while the holder's boundMessage still matches. A long press starts an ActionMode selection;
 * the checked positions live in a SparseBooleanArray and are reapplied on every bind. The Filter
 * only records the search text used for highlighting, and helpers compute date section headers,
 * pinned-header states and resend eligibility.
 */
package com.synomex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.synomex.backgroundtask.AsyncPdfViewer;
import com.synomex.backgroundtask.Downloader;
import com.synomex.backgroundtask.Uploader;
import com.synomex.broadcastreceiver.MessageFileStatusChangedReceiver;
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

public class MessageAdapterRv extends RecyclerView.Adapter<MessageAdapterRv.ViewHolder>
		implements Filterable {
	/**
	 * Used to inflate views and to resolve resources and the theme. It is cast to
	 * UserCommunicationActivity or Activity when screens are launched, so those paths need an
	 * Activity context.
	 */
	private Context mContext;
	/**
	 * This is the caller's list itself, not a copy. The add, delete and sort methods change it in
	 * place, and publishResults may reassign it.
	 */
	private List<Message> messages;
	/**
	 * Holds the checked rows, keyed by adapter position. Entries are not shifted when items are
	 * inserted or removed, so a selection stays with an index rather than with a message.
	 */
	private SparseBooleanArray sparseBooleanArray;
	/**
	 * The row and message of the last audio started from a play button. They are used to reset
	 * that row when another audio starts, and by resetCurrentPlaying and
	 * stopCurrentPlayingAudioFile.
	 */
	private ViewHolder lastPlayedHolder = null;
	private Message lastPlayedMessage = null;
	private MultiChoiceListener multiChoiceListener;
	/**
	 * Becomes true on the first long press that opens the action mode. While it is set, taps on
	 * media toggle selection instead of opening the file.
	 */
	private boolean isSelectionStarted = false;
	private ActionMode mChoiceActionMode = null;
	/**
	 * Optional. When it is null, canShowResendButton applies the group rule and resend taps do
	 * nothing.
	 */
	private IMessageResendDelegate iMessageDelegate;
	/**
	 * The message id that setHighlightColorForRootView tints as a search hit.
	 */
	private String searchMsgId;
	/**
	 * The lowercased query stored by the filter. When it is non-empty, plain text rows highlight
	 * it.
	 */
	private String searchedText;


	public MultiChoiceListener getMultiChoiceListener() {
		return multiChoiceListener;
	}

	public void setMultiChoiceListener(MultiChoiceListener multiChoiceListener) {
		this.multiChoiceListener = multiChoiceListener;
	}

	public boolean isSelectionStarted() {
		return isSelectionStarted;
	}

	public void setSelectionStarted(boolean selectionStarted) {
		isSelectionStarted = selectionStarted;
	}

	public void setIMessageDelegate(IMessageResendDelegate delegate) {
		this.iMessageDelegate = delegate;
	}

	public void setSearchMsgId(String messageId) {
		searchMsgId = messageId;
	}

	/**
	 * Returns Object, so callers cast it to Message. A position outside the list throws.
	 */
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView can be attached before any data
		// arrives.
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * Maps the message type code and sender ownership to a view-type constant. Code 0 is text, 1
	 * and 2 are image or video, 3 is map, 5 is audio, 6 is section, 7 is file, and 8, 9 and 11 are
	 * post-style rows. Example: a type 5 message whose sender equals the stored user id returns
	 * CHAT_AUD_SENDER_VIEW_TYPE (9); from anyone else it returns 10.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = -1;
		Message message = (Message) getItem(position);

		// A new preference reader is built on every call, and this method runs for every row on
		// each layout pass.
		SynomexPref pref = new SynomexPref(mContext);

		int messageType = message.getType();

		switch (messageType) {
			case 0:
				if(TextUtils.equals(message.getSender(), pref.getUserId())) {
					type = CHAT_MESSAGE_SENDER_VIEW_TYPE;
				} else {
					type = CHAT_MESSAGE_RECEIVER_VIEW_TYPE;
				}
				break;
			case 3:
				if(TextUtils.equals(message.getSender(), pref.getUserId())) {
					type = MAP_SENDER_VIEW_TYPE;
				} else {
					type = MAP_RECEIVER_VIEW_TYPE;
				}
				break;
			case 1:
			case 2:
				if(TextUtils.equals(message.getSender(), pref.getUserId())) {
					type = CHAT_IMAGE_SENDER_VIEW_TYPE;
				} else {
					type = CHAT_IMAGE_RECEIVER_VIEW_TYPE;
				}
				break;
			case 6:
				// Section rows have no sender variant, so they return directly.
				return SECTION_VIEW_TYPE;
			case 7:
				if(TextUtils.equals(message.getSender(), pref.getUserId())) {
					type = CHAT_FILE_SENDER_VIEW_TYPE;
				} else {
					type = CHAT_FILE_RECEIVER_VIEW_TYPE;
				}
				break;
			case 5:
				if(TextUtils.equals(message.getSender(), pref.getUserId())) {
					type = CHAT_AUD_SENDER_VIEW_TYPE;
				} else {
					type = CHAT_AUD_RECEIVER_VIEW_TYPE;
				}
				break;
			case 8:
			case 9:
			case 11:
				if(TextUtils.equals(message.getSender(), pref.getUserId())) {
					type = CHAT_POST_MESSAGE_SENDER_VIEW_TYPE;
				} else {
					type = CHAT_POST_MESSAGE_RECEIVER_VIEW_TYPE;
				}
				break;
			default:
				break;
		}

		// Any code not listed above leaves type at -1. Such a message becomes an unread-count row
		// only when hasUnreadCount is set; otherwise -1 reaches onCreateViewHolder, which builds
		// an empty View for it.
		if(type == -1 && ((Message) getItem(position)).hasUnreadCount) {
			return SECTION_UNREAD_COUNT_VIEW_TYPE;
		}

		return type;
	}

	/**
	 * Formats the section-header date, preferring the server receive date. When that formats to an
	 * empty string, the local sort date is used instead.
	 */
	public String getSectionDateFormat(Message message) {
		String msgDate = SynomexHelper.convertSimpleDayFormatSectionDate(message.getSortDate());
		String serverReceiveDate = SynomexHelper.convertSimpleDayFormatSectionDate(message.getServerReceivedDate());

		msgDate = (TextUtils.isEmpty(serverReceiveDate)) ? msgDate : serverReceiveDate;
		return msgDate;
	}


	/**
	 * These ids are handed to RecyclerView, which pools holders by value. Each must stay distinct
	 * and must match the cases in onCreateViewHolder, onBindViewHolder and the ViewHolder
	 * constructor.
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
	private static final int CHAT_POST_MESSAGE_SENDER_VIEW_TYPE = 12;
	private static final int CHAT_POST_MESSAGE_RECEIVER_VIEW_TYPE = 13;

	private static final int TOTAL_VIEW_ITEM_COUNT = 12;
	private LayoutInflater inflater;

	/**
	 * Created on first use by getFilter and reused after that.
	 */
	Filter mFilter;

	/**
	 * Keeps the list reference as given and starts with no rows selected. The inflater comes from
	 * the given context.
	 */
	public MessageAdapterRv(Context context, List<Message> messages) {
		super();
		this.mContext = context;
		this.messages = messages;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sparseBooleanArray = new SparseBooleanArray();
	}


	/**
	 * Inflates the layout for the view type. When the user has chosen the left chat direction, the
	 * user's own text and post rows reuse the receiver layouts with a blue bubble, and own image,
	 * file and audio rows use the "_lft" layouts. Rows from others always use receiver layouts. An
	 * unknown type gets a blank View, so a holder is always returned.
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		ViewHolder holder = null;
		int layout = -1;

		View rowView = null;
		switch (viewType) {
			case CHAT_MESSAGE_SENDER_VIEW_TYPE:
			case CHAT_POST_MESSAGE_SENDER_VIEW_TYPE:
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					layout = (viewType == CHAT_POST_MESSAGE_SENDER_VIEW_TYPE) ? R.layout.chat_post_message_row_receiver : R.layout.chat_message_row_receiver;
					rowView = inflater.inflate(layout, parent, false);
				} else {
					layout = (viewType == CHAT_POST_MESSAGE_SENDER_VIEW_TYPE) ? R.layout.chat_post_message_row_sender : R.layout.chat_message_row_sender;
					rowView = inflater.inflate(layout, parent, false);
				}
				holder = new ViewHolder(rowView, viewType);
				// The bubble is swapped after the holder is built, and only for the left
				// direction, where the receiver layout would otherwise keep its receiver styling.
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					holder.chatRowItemLayout = (RelativeLayout) rowView.findViewById(R.id.chatRowItemLayout);
					holder.chatRowItemLayout.setBackgroundResource(R.drawable.bubble_blue);
				}
				break;
			case CHAT_MESSAGE_RECEIVER_VIEW_TYPE:
			case CHAT_POST_MESSAGE_RECEIVER_VIEW_TYPE:
				layout = (viewType == CHAT_POST_MESSAGE_RECEIVER_VIEW_TYPE) ? R.layout.chat_post_message_row_receiver : R.layout.chat_message_row_receiver;
				rowView = inflater.inflate(layout, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case CHAT_IMAGE_SENDER_VIEW_TYPE:
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					rowView = inflater.inflate(R.layout.chat_image_row_sender_lft, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.chat_image_row_sender, parent, false);
				}
				holder = new ViewHolder(rowView, viewType);
				break;
			case CHAT_IMAGE_RECEIVER_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_image_row_receiver, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case MAP_SENDER_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_map_row_sender, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case MAP_RECEIVER_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_map_row_receiver, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case SECTION_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_section_row_view, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case CHAT_FILE_SENDER_VIEW_TYPE:
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					rowView = inflater.inflate(R.layout.chat_file_row_sender_lft, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.chat_file_row_sender, parent, false);
				}
				holder = new ViewHolder(rowView, viewType);
				break;
			case CHAT_FILE_RECEIVER_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_file_row_receiver, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case CHAT_AUD_SENDER_VIEW_TYPE:
				if (AuthenticatedUser.currentUser().getChatLayoutDirection() == AuthenticatedUser.CHAT_LAYOUT_LEFT) {
					rowView = inflater.inflate(R.layout.chat_audio_file_row_sender_lft, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.chat_audio_file_row_sender, parent, false);
				}
				holder = new ViewHolder(rowView, viewType);
				break;
			case CHAT_AUD_RECEIVER_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_audio_file_row_receiver, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			case SECTION_UNREAD_COUNT_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.chat_unread_count_row_view, parent, false);
				holder = new ViewHolder(rowView, viewType);
				break;
			default:
				// A bare View matches none of the constructor's cases, so every field of this
				// holder stays null.
				holder = new ViewHolder(new View(mContext), viewType);
				break;

		}
		return holder;

	}

	/**
	 * Rebinds every part of a possibly recycled row from the message at this position. Click
	 * listeners are set again so their closures capture the current holder and message, and the
	 * checked state is restored from the position map. Own rows show the sort-date time, while
	 * other users' rows show the server receive time when it is available.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final Message message = messages.get(position);

		String date = SynomexHelper.calculateDateTime(message.getSortDate());
		String msgDate = SynomexHelper.calculateDateTime(message.getServerReceivedDate());
		// The server time is used when it formats to something; otherwise it falls back to the
		// sort-date time.
		msgDate = (TextUtils.isEmpty(msgDate)) ? date : msgDate;

		String msgDateSection = getSectionDateFormat(message);
		// Computed once per bind and passed to the image loading below.
		int imageSize = getImageSize();
		switch (holder.getItemViewType()) {
			case CHAT_MESSAGE_SENDER_VIEW_TYPE:
			case CHAT_POST_MESSAGE_SENDER_VIEW_TYPE:
				setBubbleSizeIfPostOrNote(holder, message, true);
				setMessageViaEmailView(holder, message.isMail(), true);
				setNoteUpdateByNameVisibility(holder, message);

				setMessageContentToView(holder, message);

				holder.messageTime.setText(date);
				int statusImageResId = SynomexHelper.getMessageStatusResID(message);
				Drawable dr = ContextCompat.getDrawable(mContext, statusImageResId);
				// The status icon from SynomexHelper is drawn to the right of the time text.
				holder.messageTime.setCompoundDrawablesWithIntrinsicBounds(null, null, dr, null);

				// Line limits are reset because bindPostOrNoteView clamps content views to two
				// ellipsized lines. Without this reset, a plain message reusing that holder would
				// be cut short.
				holder.messageContent.setMaxLines(Integer.MAX_VALUE);
				holder.messageContent.setMinLines(0);
				holder.messageContent.setEllipsize(null);
				holder.bindViewByMessageType(message);
				holder.bindReactionView(message);
				holder.showLikeEmoji(message);
				// A search hit gets a fixed tint. Other rows get the theme's activated indicator,
				// which renders the selected state set on the next line.
				setHighlightColorForRootView(holder.itemView, message);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case CHAT_MESSAGE_RECEIVER_VIEW_TYPE:
			case CHAT_POST_MESSAGE_RECEIVER_VIEW_TYPE:
				setBubbleSizeIfPostOrNote(holder, message, false);
				setMessageViaEmailView(holder, message.isMail(), false);
				holder.messageTime.setText(msgDate);
				setNoteUpdateByNameVisibility(holder, message);
				setMessageContentToView(holder, message);

				setDisplayNameVisibility(holder, message);

				holder.messageContent.setMaxLines(Integer.MAX_VALUE);
				holder.messageContent.setMinLines(0);
				holder.messageContent.setEllipsize(null);
				holder.bindViewByMessageType(message);
				holder.bindReactionView(message);
				holder.showLikeEmoji(message);
				setHighlightColorForRootView(holder.itemView, message);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case CHAT_IMAGE_SENDER_VIEW_TYPE:
				holder.messageTime.setText(date);
				statusImageResId = SynomexHelper.getMessageStatusResID(message);
				Drawable drawable = ContextCompat.getDrawable(mContext, statusImageResId);
				holder.deliveredStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				holder.deliveredStatus.setVisibility(View.VISIBLE);

				// Video (type 2) rows show a duration badge and other types hide it. For type 1,
				// setFileNameAndSize then makes the badge visible again with the file size.
				holder.videoIconAndTime.setVisibility(((message.getType() == 2) ? View.VISIBLE : View.GONE));
				holder.videoIconAndTime.setText(Utility.getDuration(message.getMessageFile().getDuration()));
				setFileNameAndSize(holder, message);
				setFileCaption(holder, message);
				// Chooses between the progress wheel, the upload or retry button, and the download
				// controls. It may also start an upload immediately for a file that was never
				// uploaded.
				handleHideAndShowUploadControl(holder, message);

				holder.uploadOrDownloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnUploadButton(holder, message);
					}
				});

				holder.photoFrameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In selection mode a tap on the media toggles the row's selection rather
						// than opening the file.
						if(!isSelectionStarted) {
							performActionOnSenderRowItem(holder, message);
						} else {
							holder.itemView.performClick();
						}
					}
				});

				// A long press on the media is forwarded to the row so it can start selection
				// mode. Returning true stops the frame's own long-press handling.
				holder.photoFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						holder.itemView.performLongClick();

						return true;
					}
				});

				// What the cancel button does depends on whether the upload already finished; see
				// cancelUploadMediaTask.
				cancelUploadMediaTask(holder, message);
				loadImages(holder, message, imageSize);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case CHAT_IMAGE_RECEIVER_VIEW_TYPE:
				holder.messageTime.setText(msgDate);
				// Receiver media rows hide userName and rely on displayName, which is set just
				// below.
				holder.userName.setVisibility(View.GONE);

				setDisplayNameVisibility(holder, message);

				holder.videoIconAndTime.setVisibility(((message.getType() == 2) ? View.VISIBLE : View.GONE));
				holder.videoIconAndTime.setText(Utility.getDuration(message.getMessageFile().getDuration()));
				setFileNameAndSize(holder, message);
				setFileCaption(holder, message);
				handleHideAndShowDownloadControl(holder, message);

				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnDownloadButton(holder, message);


					}
				});

				holder.photoFrameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isSelectionStarted) {
							performActionOnReceiverRowItem(holder, message);
						} else {
							holder.itemView.performClick();
						}
					}
				});

				holder.photoFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						holder.itemView.performLongClick();
						return true;
					}
				});

				cancelDownloadMediaTask(holder, message);
				loadImages(holder, message, imageSize);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));

				break;
			case MAP_SENDER_VIEW_TYPE:
				holder.messageTime.setText(date);
				holder.deliveredStatus.setVisibility(View.VISIBLE);
				// Map rows show a fixed placeholder drawable; no location data is bound here.
				holder.photoView.setImageResource(R.drawable.map);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case MAP_RECEIVER_VIEW_TYPE:
				holder.messageTime.setText(date);
				holder.deliveredStatus.setVisibility(View.GONE);
				holder.photoView.setImageResource(R.drawable.map);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case SECTION_VIEW_TYPE:
				// Section rows carry their label in the message text. A null text leaves the
				// recycled label unchanged.
				if(message.getMessageText() != null) {
					holder.messageContent.setText(message.getMessageText().getMsgData());
				}
				break;
			case CHAT_FILE_SENDER_VIEW_TYPE:

				holder.messageTime.setText(date);
				statusImageResId = SynomexHelper.getMessageStatusResID(message);
				drawable = ContextCompat.getDrawable(mContext, statusImageResId);

				holder.messageTime.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				holder.deliveredStatus.setVisibility(View.GONE);
				setFileNameAndSize(holder, message);
				handleHideAndShowUploadControl(holder, message);
				holder.uploadOrDownloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnUploadButton(holder, message);
					}
				});

				holder.photoFrameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isSelectionStarted) {
							performActionOnSenderRowItem(holder, message);
						} else {
							holder.itemView.performClick();
						}
					}
				});

				holder.photoFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						holder.itemView.performLongClick();
						return true;
					}
				});

				cancelUploadMediaTask(holder, message);
				// The thumbnail icon is chosen from the local path when present, otherwise from
				// the stored file name.
				holder.photoView.setImageResource(MessageThumbUtility.getThumResIDForFileName(getFileNameFromMessageFile(message.getMessageFile())));

				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case CHAT_FILE_RECEIVER_VIEW_TYPE:
				holder.messageTime.setText(msgDate);
				holder.userName.setVisibility(View.GONE);

				setDisplayNameVisibility(holder, message);
				setFileNameAndSize(holder, message);
				handleHideAndShowDownloadControl(holder, message);

				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnDownloadButton(holder, message);

					}
				});

				holder.photoFrameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!isSelectionStarted) {
							performActionOnReceiverRowItem(holder, message);
						} else {
							holder.itemView.performClick();
						}
					}
				});

				holder.photoFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						holder.itemView.performLongClick();
						return true;
					}
				});

				cancelDownloadMediaTask(holder, message);
				holder.photoView.setImageResource(MessageThumbUtility.getThumResIDForFileName(message.getMessageFile().getFileName()));

				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case CHAT_AUD_SENDER_VIEW_TYPE:
				holder.messageTime.setText(date);
				statusImageResId = SynomexHelper.getMessageStatusResID(message);
				drawable = ContextCompat.getDrawable(mContext, statusImageResId);
				holder.messageTime.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				holder.videoIconAndTime.setVisibility(((message.getType() == 2 || message.getType() == 5) ? View.VISIBLE : View.GONE));
				// Shows the saved playback position when it is non-zero and the total duration
				// otherwise, so a row scrolled back into view keeps its elapsed time.
				holder.videoIconAndTime.setText((message.getCurrentPlayingPosition() == 0) ? Utility.getDuration(message.getMessageFile().getDuration()) :
						Utility.getDuration(message.getCurrentPlayingPosition()));
				setSeekBarValues(holder, message);
				setFileNameAndSize(holder, message);

				handleHideAndShowUploadControl(holder, message);
				holder.uploadOrDownloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnUploadButton(holder, message);
					}
				});

				holder.photoFrameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Audio rows ignore selection mode on tap. With launchDefaultPlayer false,
						// a type 5 message opens no viewer, so a tap only matters when the file
						// must be downloaded.
						performActionOnSenderRowItem(holder, message);
					}
				});

				cancelUploadMediaTask(holder, message);
				holder.photoView.setImageDrawable(ContextCompat.getDrawable(mContext, MessageThumbUtility.getThumResIDForFileName(getFileNameFromMessageFile(message.getMessageFile()))));
				// The play/pause and seek listeners are bound again on each bind so they act on
				// this message's player instance.
				onPlayPauseClickHandler(holder, message);
				onSeekChangedListener(holder, message);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case CHAT_AUD_RECEIVER_VIEW_TYPE:
				holder.messageTime.setText(msgDate);
				holder.userName.setVisibility(View.GONE);

				setDisplayNameVisibility(holder, message);
				holder.videoIconAndTime.setVisibility(((message.getType() == 2 || message.getType() == 5) ? View.VISIBLE : View.GONE));
				// Before download (finish date 0), the badge shows the file size: from disk if a
				// path exists, else the reported content size. After download it shows the
				// position or duration, as for own audio.
				holder.videoIconAndTime.setText((message.getMessageFile().getDownloadFinishDate() > 0) ? ((message.getCurrentPlayingPosition() == 0) ? Utility.getDuration(message.getMessageFile().getDuration())
						: Utility.getDuration(message.getCurrentPlayingPosition())) :
						FileUtility.readableFileSize(TextUtils.isEmpty(message.getMessageFile().getPath()) ? message.getMessageFile().getContentSize() :
								FileUtility.getFileSize(message.getMessageFile().getPath())));
				setSeekBarValues(holder, message);
				setFileNameAndSize(holder, message);
				handleHideAndShowDownloadControl(holder, message);
				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnDownloadButton(holder, message);

					}
				});

				holder.photoFrameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performActionOnReceiverRowItem(holder, message);

					}
				});

				cancelDownloadMediaTask(holder, message);
				holder.photoView.setImageDrawable(ContextCompat.getDrawable(mContext, MessageThumbUtility.getThumResIDForFileName(message.getMessageFile().getFileName())));
				onPlayPauseClickHandler(holder, message);
				onSeekChangedListener(holder, message);
				((View)holder.itemView.findViewById(R.id.chatRootLayout)).setSelected(sparseBooleanArray.get(position, false));
				break;
			case SECTION_UNREAD_COUNT_VIEW_TYPE:
				// Unread-count rows use the medium typeface and take their label from the message
				// text.
				holder.messageContent.setTypeface(TypefaceUtils.getRobotoMediumTypeface(mContext));
				if(message.getMessageText() != null) {
					holder.messageContent.setText(message.getMessageText().getMsgData());
				}

			default:
				break;
		}

		// Runs for every row type. bindSectionHeader returns early for holders without a header
		// view, such as section rows.
		boolean isDateSection = isNewDateSection(position);
		bindSectionHeader(holder, msgDateSection, isDateSection);
	}

	/**
	 * Own rows resize the chatLayout view and other users' rows resize chatParentLayout. Post,
	 * note and map-app messages stretch to full width; all others wrap their content. A missing
	 * view leaves the size unchanged, and any exception is printed and ignored.
	 */
	private void setBubbleSizeIfPostOrNote(ViewHolder holder, Message message, boolean isFromSender) {
		try {
			View view = holder.itemView.findViewById(isFromSender ? R.id.chatLayout : R.id.chatParentLayout);
			if (view != null) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = (message.isPostType() || message.isNoteType() || message.isMapAppType()) ? LinearLayout
						.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
				view.setLayoutParams(params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only video messages (type 2) may show the overlay play button, and only when show is true;
	 * all other types always hide it. Holders without the button are skipped.
	 */
	private void setVideoPlayButtonVisibility(ViewHolder holder, Message message, boolean show) {
		try {
			if (holder.videoPlayBtn != null) {
				switch (message.getType()) {
					case 2:
						holder.videoPlayBtn.setVisibility(show ? View.VISIBLE : View.GONE);
						break;
					default:
						holder.videoPlayBtn.setVisibility(View.GONE);
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The label falls back from display name to sender username to an empty string. Both the name
	 * and its container are hidden when chatType is 1 and shown otherwise.
	 */
	private void setDisplayNameVisibility(ViewHolder holder, Message message) {
		holder.displayName.setText(TextUtils.isEmpty(message.displayName) ? (TextUtils.isEmpty(message.senderUsername) ? "" : message.senderUsername) : message.displayName);
		holder.displayName.setVisibility((message.chatType == 1) ? View.GONE : View.VISIBLE);
		holder.contactNameOrPhoneNumberLayoutId.setVisibility((message.chatType != 1) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Turns the hosting pager's swipe off while a seek bar is dragged and back on afterwards, so
	 * the drag is not read as a page swipe. It does nothing unless the context is a
	 * UserCommunicationActivity.
	 */
	private void enabledOrDiabledViewPagerSwipe(boolean isSwipe) {
		try {
			if (mContext instanceof UserCommunicationActivity) {
				((UserCommunicationActivity) mContext).getViewPager().setEnabledSwipe(isSwipe);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The seek bar's tag records whether to resume after a drag. On touch start the tag becomes
	 * pause; if audio is playing, it is paused and the tag flips to play. On release the player
	 * seeks to the bar's progress, the message stores that value, and playback resumes only if the
	 * tag says play. Example: dragging a playing clip to 30000 pauses it, seeks to 30000 and
	 * resumes; dragging a paused clip only seeks.
	 */
	private void onSeekChangedListener(final ViewHolder holder, final Message message) {
		if (holder.seekBarPlayer != null) {
			holder.seekBarPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, int i, boolean b) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					try {
						enabledOrDiabledViewPagerSwipe(false);
						seekBar.setTag(R.id.action_tag_play_pause, ACTION_TAG_PAUSE);
						final AudioPlayerManager playerManager = AudioPlayerManager.getInstance(message);
						if (playerManager.isPlaying()) {
							onPause(playerManager, holder);
							seekBar.setTag(R.id.action_tag_play_pause, ACTION_TAG_PLAY);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						enabledOrDiabledViewPagerSwipe(true);
						int currentPosition = seekBar.getProgress();
						AudioPlayerManager.getInstance(message).seekTo((currentPosition));

						// Saved on the message so a later bind restores the same seek position and
						// time label.
						message.setCurrentPlayingPosition(currentPosition);
						if (seekBar.getTag(R.id.action_tag_play_pause).toString()
								.equalsIgnoreCase(ACTION_TAG_PLAY)) {
							onPlay(AudioPlayerManager.getInstance(message), holder);
							seekBar.setTag(R.id.action_tag_play_pause, ACTION_TAG_PAUSE);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * For audio messages (type 5), loads the profile thumbnail and display name through a new
	 * AsyncImageLoader kept in the field. Other types get the icon chosen from the file name.
	 */
	private void setProfileImageIfAudioFile(ViewHolder holder, Message message) {
		if (message != null && message.getType() == 5) {
			asyncImageLoader = new AsyncImageLoader(App.getInstance().getApplicationContext());
			asyncImageLoader
					.displayImage(message.getProfileThumbUrl(), Utility.getValidString(message.getDisplayName()).toString(), holder.photoView);
		} else {
			holder.photoView.setImageDrawable(ContextCompat.getDrawable(mContext, MessageThumbUtility.getThumResIDForFileName(message.getMessageFile().getFileName())));
		}
	}

	/**
	 * The order matters. The progress listener is attached first, then any other playing row is
	 * reset, and only then is this message toggled. Starting playback records this row as the last
	 * played one; pausing leaves that record unchanged.
	 */
	private void onPlayPauseClickHandler(final ViewHolder holder, final Message message) {
		holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handlePlayPauseButtonV2(holder, message);
				updatePreviousPlayedItem(message);
				AudioPlayerManager playerManager = AudioPlayerManager.getInstance(message);
				if (playerManager.isPlaying()) {
					onPause(playerManager, holder);
				} else {
					onPlay(playerManager, holder);
					lastPlayedHolder = holder;
					lastPlayedMessage = message;
				}
			}
		});
	}

	/**
	 * The maximum is the file duration, or 100 when the duration is zero or negative. The progress
	 * is the saved playing position.
	 */
	private void setSeekBarValues(ViewHolder holder, Message message) {
		if (holder.seekBarPlayer != null) {
			holder.seekBarPlayer.setMax((message.getMessageFile().getDuration() > 0) ? (int) message.getMessageFile().getDuration() : 100);
			holder.seekBarPlayer.setProgress((message.getCurrentPlayingPosition() == 0) ? 0 : message.getCurrentPlayingPosition());
		}
	}

	/**
	 * The button tag mirrors the new state: pause while playing, play while paused.
	 * updatePreviousPlayedItem and resetCurrentPlaying rely on it.
	 */
	private void onPlay(AudioPlayerManager playerManager, ViewHolder holder) {
		playerManager.play();
		holder.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
		holder.playPauseButton.setTag(ACTION_TAG_PAUSE);
	}

	private void onPause(AudioPlayerManager playerManager, ViewHolder holder) {
		playerManager.pause();
		holder
				.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
		holder.playPauseButton.setTag(ACTION_TAG_PLAY);
	}

	public static final String ACTION_TAG_PAUSE = "pause";
	public static final String ACTION_TAG_PLAY = "play";

	/**
	 * Acts only when a message other than the last played one is tapped. The old row's icon is
	 * reset to play. If its tag still says pause, it was playing, so its bar, time label, saved
	 * position and player are rewound to zero. The old player is paused in either case.
	 */
	private void updatePreviousPlayedItem(final Message message) {
		if (lastPlayedHolder != null
				&& !TextUtils.equals(message.getMessageId(), lastPlayedMessage.getMessageId())) {
			lastPlayedHolder.playPauseButton
					.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			if (lastPlayedHolder.playPauseButton.getTag().toString().equalsIgnoreCase(ACTION_TAG_PAUSE)) {
				lastPlayedHolder.seekBarPlayer.setProgress(0);
				// The duration is read again from the file on disk to restore the badge to the
				// full length.
				lastPlayedHolder.videoIconAndTime.setText((Utility.getDuration(SynomexHelper.getVideoOrAudioDurationV3(App.getInstance().getApplicationContext(),
						Uri.fromFile(new File(lastPlayedMessage.getMessageFile().getPath())), lastPlayedMessage.getType()))));
				AudioPlayerManager.getInstance(lastPlayedMessage).seekTo(0);
				lastPlayedMessage.setCurrentPlayingPosition(0);
			}
			AudioPlayerManager.getInstance(lastPlayedMessage).pause();

		}
	}

	/**
	 * Registers a delegate on this message's player. Progress updates move the seek bar, the time
	 * label and the saved position. On finish it rewinds the bar, restores the play icon, reloads
	 * the duration from disk and clears the saved position, using the message the player passes in
	 * rather than the captured one. The captured holder is the one bound when the button was
	 * tapped.
	 */
	private void handlePlayPauseButtonV2(final ViewHolder
			                                     viewHolder, final Message message) {
		try {
			AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance(message);
			if (audioPlayerManager != null) {
				audioPlayerManager.setListener(new IAudioPlayerDelegate() {
					@Override
					public void progressUpdate(int progress) {
						viewHolder.seekBarPlayer.setProgress(progress);
						viewHolder.videoIconAndTime.setText(Utility.getDuration(progress));
						message.setCurrentPlayingPosition(progress);
					}

					@Override
					public void onPlayStarted(int curPosition, int totalDuration) {
						viewHolder.seekBarPlayer.setMax(totalDuration);
						message.setCurrentPlayingPosition(curPosition);
					}

					@Override
					public void finish(Message message) {
						viewHolder.seekBarPlayer.setProgress(0);
						viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
						long duration = SynomexHelper.getVideoOrAudioDurationV2(mContext, Uri.fromFile(new File(message.getMessageFile().getPath())),
								message.getType());
						viewHolder.videoIconAndTime.setText(Utility.getDuration(duration));
						message.setCurrentPlayingPosition(0);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prefers the local path over the stored file name, and returns null when there is no file.
	 */
	private String getFileNameFromMessageFile(MessageFile file) {
		return (file != null) ? (TextUtils.isEmpty(file.getPath()) ? file.getFileName() : file.getPath()) : null;
	}

	/**
	 * Note rows (type 9) with an editor name say "created by" when updatedBy is empty and "last
	 * edited by" otherwise. Post rows (type 8) show the added-action text, and all other rows hide
	 * the label.
	 */
	private void setNoteUpdateByNameVisibility(ViewHolder holder, Message message) {
		if ((message.getType() == 9) && !TextUtils.isEmpty(message
				.getUpdatedByName())) {
			holder.noteUpdateByName.setVisibility(View.VISIBLE);
			holder.noteUpdateByName.setText(String.format(mContext.getResources().getString(Utility
					.isEmpty(message.getUpdatedBy()) ? R.string.note_create_by : R.string.note_last_edit_by), message.getUpdatedByName()));
		} else if (message.getType() == 8) {
			holder.noteUpdateByName.setVisibility(View.VISIBLE);
			holder.noteUpdateByName.setText(getAddedActionMsg(message));
		} else {
			holder.noteUpdateByName.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the file title as a caption when one exists. Exceptions, such as a holder without the
	 * caption view, are printed and ignored.
	 */
	private void setFileCaption(ViewHolder holder, Message message) {
		try {
			MessageFile messageFile = message.messageFile;
			if (messageFile != null && !Utility.isEmpty(messageFile.getTitle())) {
				holder.fileCaption.setVisibility(View.VISIBLE);
				holder.fileCaption.setText(Utility.getValidString(messageFile.getTitle()));
			} else {
				holder.fileCaption.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Added action 1 gives the "liked" text, 2 the "commented" text, and any other value the
	 * "created by" text. Each is filled in with the updater's name.
	 */
	private String getAddedActionMsg(Message message) {
		String addedActionMsg = "";
		Resources resources = mContext.getResources();
		switch (message.getAddedAction()) {
			case 1:
				addedActionMsg = String.format(resources.getString(R.string.post_added_like_xx), message.getUpdatedByName());
				break;
			case 2:
				addedActionMsg = String.format(resources.getString(R.string.post_added_comment_xx), message.getUpdatedByName());
				break;
			default:
				addedActionMsg = String.format(resources.getString(R.string.post_created_by_xx), message.getUpdatedByName());
				break;
		}
		return addedActionMsg;
	}

	/**
	 * Takes the name from the local path, falling back to the stored file name when the path
	 * yields nothing.
	 */
	private String getFileNameFromMessage(Message message) {
		String name = FileUtility.getFileName(message.getMessageFile().getPath());
		return (TextUtils.isEmpty(name)) ? message.getMessageFile().getFileName() : name;
	}

	/**
	 * The size comes from the file on disk when a path exists, otherwise from the content size.
	 * Images show the size in the badge and videos only get the camera icon. Files show size and
	 * uppercase extension, or a PDF page count and preview when on Lollipop or later, the file
	 * exists and the extension is pdf. Other types only get the name.
	 */
	private void setFileNameAndSize(ViewHolder holder, Message message) {
		String fileName = getFileNameFromMessage(message);
		holder.fileName
				.setText(TextUtils.isEmpty(fileName) ? "" : fileName);


		long fileSize = TextUtils.isEmpty(message.getMessageFile().getPath()) ? message
				.getMessageFile().getContentSize() : FileUtility
				.getFileSize(message.getMessageFile().getPath());
		switch (message.getType()) {
			case 1:
				holder.videoIconAndTime.setVisibility(View.VISIBLE);
				holder.videoIconAndTime.setText(FileUtility.readableFileSize(fileSize));
				holder.videoIconAndTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				break;
			case 2:
				holder.videoIconAndTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_video, 0, 0, 0);
				break;
			case 7:
				// The PDF preview is hidden first so a recycled holder does not keep a previous
				// file's page.
				setPdfViewVisibility(holder, false);
				String fileExtension = FileUtility.getExtension(fileName);
				holder.videoIconAndTime.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && FileUtility.isFileExist(message.getMessageFile().getPath()) && !TextUtils.isEmpty(fileExtension) && fileExtension.toLowerCase().equalsIgnoreCase("pdf")) {
					loadPdfThumbnail(holder, message, fileSize, fileExtension);
				} else {
					holder.videoIconAndTime.setText(String.format("%s %s %s",
							FileUtility.readableFileSize(fileSize), Utility.getCenterDotLabel(), fileExtension.toUpperCase()));
				}
				holder.videoIconAndTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				break;
		}
	}

	/**
	 * A pageNumber of -1 means the count is unknown, which gives size and extension only.
	 * Otherwise the count comes first, with "page" for one and "pages" for more, followed by size
	 * and extension separated by the center-dot label. The preview image view and the label are
	 * then handed to AsyncPdfViewer. Exceptions are printed and ignored.
	 */
	public void loadPdfThumbnail(ViewHolder holder, Message message, long fileSize, String fileExtension) {
		try{
			int pageNumber = message.getMessageFile().getNumOfPages();
			if(pageNumber != -1) {
				holder.videoIconAndTime.setText(String.format("%s " + (pageNumber > 1 ? " pages" : " page") + " %s %s %s %s", String.valueOf(pageNumber), Utility.getCenterDotLabel(), FileUtility.readableFileSize(fileSize), Utility.getCenterDotLabel(), fileExtension.toUpperCase()));
			} else {
				holder.videoIconAndTime.setText(String.format("%s %s %s", FileUtility.readableFileSize(fileSize), Utility.getCenterDotLabel(), fileExtension.toUpperCase()));
			}
			AsyncPdfViewer.loadPdfViewerBitmapImage(holder.pdfViewer, holder.videoIconAndTime, message);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the bubble's minimum width: own rows get 135 with the via-email tag or 80 without,
	 * other users' rows get 126 or 60. The value is converted through
	 * Utility.getPixelDimenstionToDp. Rows without the tag view are left untouched.
	 */
	private void setMessageViaEmailView(ViewHolder holder, boolean viaEmail, boolean fromSender) {
		if (holder.msgViaEmail != null) {
			int chatMessageWidth;
			if (fromSender) {
				if (viaEmail) {
					chatMessageWidth = 135;
				} else {
					chatMessageWidth = 80;
				}

			} else {
				if (viaEmail) {
					chatMessageWidth = 126;
				} else {
					chatMessageWidth = 60;
				}
			}
			holder.chatMsgLayout.setMinimumWidth(Utility.getPixelDimenstionToDp(mContext, chatMessageWidth));
			holder.msgViaEmail.setVisibility(viaEmail ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The movement method is cleared first so a recycled row does not keep link handling. Messages
	 * with an action type above 0 get clickable spans with link movement. Notes and posts are cut
	 * to 200 characters and rendered as HTML. Plain text is rendered as HTML, or with the search
	 * text highlighted when a query is set.
	 */
	private void setMessageContentToView(ViewHolder holder, Message message) {
		String msgContent = Utility.getValidString(message.getMessageText().getMsgData()).toString();
		holder.messageContent.setMovementMethod(null);

		if (message.getActionTypeID() > 0) {
			holder.messageContent.setText(Utility.getClickableSpannableString(mContext, message));
			holder.messageContent.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (message.isNoteType() || message.isPostType()) {
			holder.messageContent.setText(Utility.fromHtml(Utility.truncate(msgContent, 200)));
		} else {
			if (TextUtils.isEmpty(searchedText)) {
				Utility.setTextViewHTML(mContext, holder.messageContent, msgContent);
			} else {
				Utility.highlitText(searchedText, msgContent, holder.messageContent);
			}

		}
	}

	/**
	 * Disabling also hides the play button, so audio can be played only after its file is uploaded
	 * or downloaded. The seek bar stays visible but inactive.
	 */
	private void setAudioPlayerEnanbledOrDisabled(ViewHolder holder, boolean status) {
		if (holder.playPauseButton != null) {
			holder.playPauseButton.setEnabled(status);
			holder.playPauseButton.setVisibility(status ? View.VISIBLE : View.GONE);
		}
		if (holder.seekBarPlayer != null) {
			holder.seekBarPlayer.setEnabled(status);
		}
	}

	/**
	 * Records the bound message for later listener checks, then picks a state. If the message was
	 * uploaded but its local file is gone, the row switches to download controls, and file rows
	 * show content size and extension. Otherwise the button gets the upload icon, and: an uploaded
	 * file hides the controls and enables playback; a running upload shows the wheel; a recorded
	 * upload error shows the retry button; anything else starts the upload from this bind.
	 */
	private void handleHideAndShowUploadControl(final ViewHolder holder, final Message message) {
		holder.boundMessage = message;
		boolean isUploaded = (message.getMessageFile().getUploadDate() > 0) ? true : false;
		boolean isFailedUpload = (message.getMessageFile().getLastUploadError() > 0) ? true : false;
		final Uploader uploader = Uploader.getInstance(message);
		if (isUploaded && !FileUtility.isFileExist(message.getMessageFile().getPath())) {
			handleHideAndShowDownloadControlForSender(holder, message);
			String filename = getFileNameFromMessage(message);
			switch (message.getType()) {
				case 7:
					holder.videoIconAndTime.setText(FileUtility.readableFileSize(message
							.getMessageFile().getContentSize())
							+ (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(FileUtility
							.getExtension(filename)) ? (" " + Utility.getCenterDotLabel() + " " + FileUtility
							.getExtension(filename).toUpperCase()) : ""));
					break;
			}
		} else {
			holder.uploadOrDownloadButton
					.setImageResource((message.getType() == 7) ? R.drawable
							.ic_file_bubble_upload : R.drawable.ic_media_upload);
			if (isUploaded) {

				holder.progressView.setVisibility(View.GONE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);

				setAudioPlayerEnanbledOrDisabled(holder, true);
				setVideoPlayButtonVisibility(holder, message, true);

			} else if (uploader != null && uploader.isRunningTask()) {

				holder.progressView.setVisibility(View.VISIBLE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);

				setAudioPlayerEnanbledOrDisabled(holder, false);
				setVideoPlayButtonVisibility(holder, message, false);

			} else if (isFailedUpload || isUploaded) {

				holder.progressView.setVisibility(View.GONE);
				holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);

				setAudioPlayerEnanbledOrDisabled(holder, false);
				setVideoPlayButtonVisibility(holder, message, false);

			} else {

				processToUploadFile(holder, message);
				setAudioPlayerEnanbledOrDisabled(holder, false);
				setVideoPlayButtonVisibility(holder, message, false);
			}
		}

		// A new listener is set on every bind. Each callback updates the views only while
		// holder.boundMessage is still this message, because the holder may have been recycled for
		// another one.
		if (uploader != null) {
			uploader.setListener(new IFileProgressUpdateDelegate() {
				@Override
				public void progressUpdate(int progress) {
					if (holder.boundMessage == message)
						holder.progressBar.setProgress(progress);
				}

				@Override
				public void finish(Message msg, com.synomex.model.Error error) {
					// Copies the upload result into the bound message. It also sets the download
					// finish date to now, so later binds treat the sender's file as present
					// locally. Media files have their duration read from disk.
					if (message.getMessageFile() != null) {
						message.getMessageFile().setLastUploadError(msg.getMessageFile()
								.getLastUploadError());
						message.getMessageFile()
								.setUploadDate(msg.getMessageFile().getUploadDate());
						message.getMessageFile().setDownloadFinishDate(SynomexHelper
								.getCurrentDateTimeInMS());

						Uri fileUri = Uri.fromFile(new File(message.getMessageFile().getPath()));
						String mimeType = FileUtility.getMimeType(fileUri);
						if (FileUtility.isVideoFile(mimeType) || FileUtility.isAudioFile(mimeType)) {

							message.getMessageFile().setDuration(SynomexHelper.getVideoOrAudioDurationV2(mContext, fileUri, message.getType()));
							if (holder.boundMessage == message)
								holder.videoIconAndTime.setText(Utility.getDuration(message.getMessageFile().getDuration()));
						} else if (holder.boundMessage == message) {
							setFileNameAndSize(holder, message);
						}


					}
					// The message fields above are updated even when the holder was recycled; only
					// the view changes stop here.
					if (holder.boundMessage != message) {
						return;
					}
					holder.progressView.setVisibility(View.GONE);
					holder.uploadOrDownloadButton
							.setVisibility(error != null ? View.VISIBLE : View.GONE);
					setAudioPlayerEnanbledOrDisabled(holder, error == null ? true : false);
					setVideoPlayButtonVisibility(holder, message, (error != null) ? false : true);

				}
			});
		}
	}

	/**
	 * Uses the same boundMessage guard. Downloaded messages and those stored in an external file
	 * bucket hide the controls and enable playback. A running download shows the wheel; otherwise
	 * the download button is shown. Unlike uploads, nothing starts automatically from a bind.
	 */
	private void handleHideAndShowDownloadControl(final ViewHolder holder, final Message message) {
		holder.boundMessage = message;
		boolean isDownloaded = (message.getMessageFile().getDownloadFinishDate() > 0 ? true
				: false);
		boolean isFailedDownload = (message.getMessageFile().getDownloadAbortAttempt() > 0)
				? true : false;
		final Downloader downloader = Downloader.getInstance(message);
		if (isDownloaded || isFileBucketMessage(message)) {
			holder.progressView.setVisibility(View.GONE);
			holder.downloadButton.setVisibility(View.GONE);
			setAudioPlayerEnanbledOrDisabled(holder, true);
			setVideoPlayButtonVisibility(holder, message, true);
		} else if (downloader != null && downloader.isRunningTask()) {
			holder.progressView.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.GONE);
			setAudioPlayerEnanbledOrDisabled(holder, false);
			setVideoPlayButtonVisibility(holder, message, false);
		} else {
			holder.progressView.setVisibility(View.GONE);
			holder.downloadButton.setVisibility(View.VISIBLE);
			setAudioPlayerEnanbledOrDisabled(holder, false);
			setVideoPlayButtonVisibility(holder, message, false);
		}

		if (downloader != null) {
			downloader.setListener(new IFileProgressUpdateDelegate() {
				@Override
				public void progressUpdate(int progress) {
					LogUtility.printDebugMessage("DownloadTask:: Progress : " + progress);
					if (holder.boundMessage == message)
						holder.progressBar.setProgress(progress);
				}

				// On success, the path, abort count, finish date and last error are copied from
				// the downloader's message, and the duration or file info is refreshed. On
				// failure, the abort count becomes the downloader's count plus one. Images and
				// videos are then reloaded through the presenter created by the most recent
				// loadImages call.
				@Override
				public void finish(Message msg, com.synomex.model.Error error) {
					try {
						if (error == null) {
							message.getMessageFile().setPath(msg.getMessageFile().getPath());
							message.getMessageFile()
									.setDownloadAbortAttempt(msg.getMessageFile()
											.getDownloadAbortAttempt());
							message.getMessageFile()
									.setDownloadFinishDate(
											msg.getMessageFile().getDownloadFinishDate());
							message.getMessageFile()
									.setLastDownloadError(msg.getMessageFile()
											.getLastDownloadError());
							Uri fileUri = Uri
									.fromFile(new File(message.getMessageFile().getPath()));
							String mimeType = FileUtility.getMimeType(fileUri);
							if (FileUtility.isVideoFile(mimeType) || FileUtility
									.isAudioFile(mimeType)) {
								message.getMessageFile().setDuration(SynomexHelper
										.getVideoOrAudioDurationV2(mContext, fileUri, message.getType()));
								if (holder.boundMessage == message)
									holder.videoIconAndTime.setText(Utility.getDuration(message.getMessageFile().getDuration()));
							} else if (holder.boundMessage == message) {
								setFileNameAndSize(holder, message);
							}
						} else {
							message.getMessageFile()
									.setDownloadAbortAttempt(msg.getMessageFile()
											.getDownloadAbortAttempt() + 1);
							message.getMessageFile()
									.setLastDownloadError(msg.getMessageFile()
											.getLastDownloadError());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (holder.boundMessage != message) {
						return;
					}
					holder.progressView.setVisibility(View.GONE);

					holder.downloadButton.setVisibility(error != null ? View.VISIBLE : View.GONE);
					setAudioPlayerEnanbledOrDisabled(holder, error == null ? true : false);
					setVideoPlayButtonVisibility(holder, message, (error == null) ? true : false);
					if (presenter != null && mContext != null && message != null && (message
							.getType() == 1 || message.getType() == 2)) {
						presenter.loadChatImages(holder.photoView, message, getImageSize());
					}

				}
			});
		}
	}

	/**
	 * Shows download controls on an own row whose uploaded file is missing locally, using
	 * uploadOrDownloadButton with the download icon. It relies on the caller having set
	 * holder.boundMessage, which handleHideAndShowUploadControl does before calling it.
	 */
	private void handleHideAndShowDownloadControlForSender(final ViewHolder holder, final Message message) {
		boolean isDownloaded = (message.getMessageFile().getDownloadFinishDate() > 0 ? true
				: false);
		boolean isFailedDownload = (message.getMessageFile().getDownloadAbortAttempt() > 0)
				? true : false;
		final Downloader downloader = Downloader.getInstance(message);
		holder.uploadOrDownloadButton
				.setImageResource((message.getType() == 7) ? R.drawable
						.ic_file_bubble_download : R.drawable.ic_media_download);
		if (isDownloaded || isFileBucketMessage(message)) {
			holder.progressView.setVisibility(View.GONE);
			holder.uploadOrDownloadButton.setVisibility(View.GONE);
			setAudioPlayerEnanbledOrDisabled(holder, true);
			setVideoPlayButtonVisibility(holder, message, true);
		} else if (downloader != null && downloader.isRunningTask()) {
			holder.progressView.setVisibility(View.VISIBLE);
			holder.uploadOrDownloadButton.setVisibility(View.GONE);
			setAudioPlayerEnanbledOrDisabled(holder, false);
			setVideoPlayButtonVisibility(holder, message, false);
		} else {
			holder.progressView.setVisibility(View.GONE);
			holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);
			setAudioPlayerEnanbledOrDisabled(holder, false);
			setVideoPlayButtonVisibility(holder, message, false);
		}

		if (downloader != null) {
			downloader.setListener(new IFileProgressUpdateDelegate() {
				@Override
				public void progressUpdate(int progress) {
					LogUtility.printDebugMessage("DownloadTask:: Progress : " + progress);
					if (holder.boundMessage == message)
						holder.progressBar.setProgress(progress);
				}

				// Works like the receiver finish handler, but toggles uploadOrDownloadButton
				// instead of downloadButton.
				@Override
				public void finish(Message msg, com.synomex.model.Error error) {
					try {
						if (error == null) {
							message.getMessageFile().setPath(msg.getMessageFile().getPath());
							message.getMessageFile()
									.setDownloadAbortAttempt(msg.getMessageFile()
											.getDownloadAbortAttempt());
							message.getMessageFile()
									.setDownloadFinishDate(
											msg.getMessageFile().getDownloadFinishDate());
							message.getMessageFile()
									.setLastDownloadError(msg.getMessageFile()
											.getLastDownloadError());
							Uri fileUri = Uri
									.fromFile(new File(message.getMessageFile().getPath()));
							String mimeType = FileUtility.getMimeType(fileUri);
							if (FileUtility.isVideoFile(mimeType) || FileUtility
									.isAudioFile(mimeType)) {
								message.getMessageFile().setDuration(SynomexHelper
										.getVideoOrAudioDurationV2(mContext, fileUri, message.getType()));
								if (holder.boundMessage == message)
									holder.videoIconAndTime.setText(Utility.getDuration(message.getMessageFile().getDuration()));
							} else if (holder.boundMessage == message) {
								setFileNameAndSize(holder, message);
							}
						} else {
							message.getMessageFile()
									.setDownloadAbortAttempt(msg.getMessageFile()
											.getDownloadAbortAttempt() + 1);
							message.getMessageFile()
									.setLastDownloadError(msg.getMessageFile()
											.getLastDownloadError());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (holder.boundMessage != message) {
						return;
					}
					holder.progressView.setVisibility(View.GONE);

					holder.uploadOrDownloadButton.setVisibility(error != null ? View.VISIBLE : View.GONE);
					setAudioPlayerEnanbledOrDisabled(holder, error == null ? true : false);
					setVideoPlayButtonVisibility(holder, message, (error == null) ? true : false);
					if (presenter != null && mContext != null && message != null && (message
							.getType() == 1 || message.getType() == 2)) {
						presenter.loadChatImages(holder.photoView, message, getImageSize());
					}

				}
			});
		}
	}

	/**
	 * Opens a downloaded file and starts the download otherwise; the network check happens inside
	 * that call. Exceptions are printed and ignored.
	 */
	protected void performActionOnReceiverRowItem(ViewHolder holder, Message message) {
		try {
			if (message.getMessageFile() != null && message.getMessageFile().getDownloadFinishDate() > 0) {
				launchFullMediaView(mContext, message, false);
			} else {
				performActionOnDownloadButton(holder, message);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shared entry point for opening a media message. It first sets displayName to the "you" label
	 * for own messages, or to the looked-up contact name when chatType is 1. Images (1) open the
	 * profile photo screen with the local path, the partner id from decideUser, the server or sort
	 * date and the title. Videos and files (2, 7) open a chooser when the file exists and alert
	 * otherwise. Audio (5) does the same only when launchDefaultPlayer is true.
	 */
	public static void launchFullMediaView(Context context, Message message, boolean launchDefaultPlayer) {
		if(Utility.isCurrentUser(message.sender)) {
			message.displayName = Utility.getResString(R.string.label_you);
		} else if(message.getChatType() == 1){
			message.displayName = User.getDisplayName(context, message.sender);
		}
		switch (message.getType()) {
			case 1:
				Bundle bndProfUpdate = null;

				String senderOrReceiverId = RecentChatMessage.decideUser(message.sender, message.target, message.chatType);

				long localServerRcvDate = (message.getServerReceivedDate() > 0) ? message
						.getServerReceivedDate() : message.getSortDate();

				bndProfUpdate = UserProfilePhotoFragment
						.createProfilePhotoBundleData(message.getMessageFile().getPath(), senderOrReceiverId, message.displayName,
								null, null, (2 == message
								.chatType), false, message.getMessageFile().getMediaId(),
								localServerRcvDate, message.getMessageFile().getTitle());

				// The context is cast to Activity here, so image messages need an Activity
				// context.
				UserProfileActivity.launchUserProfileActivity((Activity) context,
						bndProfUpdate);
				break;
			case 2:
			case 7:
				if (!FileUtility.isFileExist(message.getMessageFile().getPath())) {
					Utility.showAlertMessage(context, R.string.alert_media_file_does_not_exist);
				} else {
					Utility.showChooseVideoMediaIntent(context, message.getMessageFile().getPath());
				}
				break;
			case 5:
				if (launchDefaultPlayer) {
					if (!FileUtility.isFileExist(message.getMessageFile().getPath())) {
						Utility.showAlertMessage(context, R.string.alert_media_file_does_not_exist);
					} else {
						Utility.showChooseVideoMediaIntent(context, message.getMessageFile().getPath());
					}
				}
				break;
		}
	}

	/**
	 * Defaults launchDefaultPlayer to true, so audio opens in an external player through this
	 * path.
	 */
	public static void launchFullMediaView(Context context, Message message) {
		launchFullMediaView(context, message, true);
	}

	/**
	 * Nothing happens for own media that has not been uploaded. Uploaded media opens when it is
	 * present locally and is downloaded otherwise.
	 */
	protected void performActionOnSenderRowItem(ViewHolder holder, Message message) {
		if (message.getMessageFile().getUploadDate() > 0) {
			if (FileUtility.isFileExist(message.getMessageFile().getPath())) {
				launchFullMediaView(mContext, message, false);
			} else {
				performActionOnDownloadButton(holder, message);
			}
		}
	}


	/**
	 * Checks the network first. A file marked as downloaded but missing on disk shows an alert, an
	 * uploaded file is downloaded, and anything else is uploaded.
	 */
	protected void performActionOnUploadButton(final ViewHolder holder, final Message
			message) {
		if (!Utility.isNetworkAvailable(App.getInstance().getApplicationContext())) {
			Utility.showMessage(App.getInstance().getApplicationContext(), R.string
					.network_connection_not_available);
		} else {
			if (message.getMessageFile().getDownloadFinishDate() > 0 && !FileUtility
					.isFileExist(message.getMessageFile().getPath())) {
				Utility.showAlertMessage(mContext, R.string.alert_media_file_does_not_exist);
			} else if (message.getMessageFile().getUploadDate() > 0) {
				performActionOnDownloadButton(holder, message);
			} else {
				processToUploadFile(holder, message);
			}
		}
	}

	/**
	 * Starts only when an uploader exists and is idle, so repeated taps or binds do not start a
	 * second upload. The wheel is reset to 0 and shown before the upload starts.
	 */
	private void processToUploadFile(final ViewHolder holder, final Message message) {
		try {
			Uploader uploader = Uploader.getInstance(message);
			if (uploader != null && !uploader.isRunningTask()) {
				holder.progressBar.setProgress(0);
				holder.progressView.setVisibility(View.VISIBLE);
				holder.uploadOrDownloadButton.setVisibility(View.GONE);
				uploader.startUpload();
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage("MessageAdapter", e);
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same idle guard. Other users' rows hide their download button. Own rows have no
	 * download button, so the wheel spins and uploadOrDownloadButton is hidden.
	 */
	private void startToDownloadFile(final ViewHolder holder, final Message message) {
		try {

			Downloader downloader = Downloader.getInstance(message);
			if (downloader != null && !downloader.isRunningTask()) {
				holder.progressBar.setProgress(0);
				holder.progressView.setVisibility(View.VISIBLE);
				if(holder.downloadButton != null) {
					holder.downloadButton.setVisibility(View.GONE);
				} else if(holder.uploadOrDownloadButton != null) {
					holder.progressBar.spin();
					holder.uploadOrDownloadButton.setVisibility(View.GONE);
				}

				downloader.startDownload();
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage("MessageAdapter", e);
			e.printStackTrace();
		}
	}


	/**
	 * File-bucket messages open a web page for the external drive instead of downloading through
	 * the app.
	 */
	protected void performActionOnDownloadButton(ViewHolder holder, Message message) {
		if (!Utility.isNetworkAvailable(App.getInstance().getApplicationContext())) {
			Utility.showMessage(App.getInstance().getApplicationContext(), R.string
					.network_connection_not_available);
		} else {
			if (isFileBucketMessage(message)) {
				downloadDriveTypeFile(message);
			} else {
				startToDownloadFile(holder, message);
			}
		}
	}

	/**
	 * A message belongs to a file bucket when ChatManager maps its bucket type to a non-empty
	 * drive type name.
	 */
	private boolean isFileBucketMessage(Message message) {
		return !TextUtils.isEmpty(ChatManager.getInstance(mContext)
				.getDriveTypeByFileBucket(message.getFileBucketType()));
	}

	/**
	 * Appends the items and rebinds every row.
	 */
	public void addListItem(List<Message> items) {
		messages.addAll(items);
		notifyDataSetChanged();
	}

	public void addListItem(Message item) {
		messages.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Inserts at the given position; the full data-set notification after the insert notification
	 * rebinds all rows.
	 */
	public void addListItem(Message item, int position) {
		messages.add(position, item);
		notifyItemInserted(position);
		notifyDataSetChanged();
	}

	/**
	 * Appends the items and re-sorts by Message's natural order, so the new items land wherever
	 * that order places them. Then every row is rebound.
	 */
	public void addListItemsToTop(List<Message> items) {
		messages.addAll(items);
		Collections.sort(messages);
		notifyDataSetChanged();


	}

	/**
	 * Inserts at the front, sorts, then reports an insert of items.size() rows at 0. The
	 * notification matches the list only when sorting keeps the new items at the head.
	 */
	public void addListItemsToTopV2(List<Message> items) {

		messages.addAll(0, items);
		Collections.sort(messages);
		notifyItemRangeInserted(0, items.size());
	}

	/**
	 * Returns the sort date of the first item, or 0 for a null or empty list.
	 */
	public long getTopMostSortDate() {
		if (messages != null && !messages.isEmpty()) {
			return messages.get(0).sortDate;
		}
		return 0;
	}

	/**
	 * Returns -1 for a null message or an empty list. Otherwise it uses indexOf, which matches by
	 * equals and also gives -1 when the message is absent.
	 */
	public long getPositionForMessage(Message message) {
		return (message == null || messages.size() == 0) ? -1 : messages.indexOf(message);
	}

	/**
	 * Returns the live list; any change to it needs a notify call from the caller.
	 */
	public List<Message> getAllMessages() {
		return this.messages;
	}


	public interface HasMorePagesListener {
		void mayHaveMorePages();

		void noMorePages();
	}

	/**
	 * The position is looked up before removal so notifyItemRemoved gets the old index. Audio for
	 * the message is stopped even if it was not in the list, and selection entries are not
	 * shifted.
	 */
	public void deleteMessage(Message message) {
		if (getItemCount() > 0 && messages.contains(message)) {
			int deletedPosition = (int) getPositionForMessage(message);
			messages.remove(message);
			notifyItemRemoved(deletedPosition);
		}
		stopPlayingDeletedFile(message);
	}

	public void reOrderMessageList() {
		// Sorts in place without notifying, so callers must refresh the view themselves.
		Collections.sort(messages);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	/**
	 * Does not remove any rows. Filtering stores the lowercased query in searchedText and returns
	 * the whole list. Publishing puts that list back and rebinds, so setMessageContentToView
	 * highlights the matches.
	 */
	private class ArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			searchedText = prefix.toString().toLowerCase();
			results.values = messages;
			results.count = messages.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// results.values is the adapter's own list, so the adapter keeps the same data; both
			// branches rebind everything.
			messages = (ArrayList<Message>) results.values;

			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each call replaces the shared presenter field. Download finish handlers later reload images
	 * through whichever presenter was created last.
	 */
	private void loadImages(ViewHolder holder, Message message, int imageSize) {
		presenter = new AsyncImagePresenter(holder.photoView, imageSize);
		presenter.loadChatImages(holder.photoView, message, imageSize);
	}

	/**
	 * Pixel size derived from the image_size_250 dimension through Utility.convertDpToPixel. It is
	 * shared by binding and by reloads after a download.
	 */
	private int getImageSize() {
		return (int) Utility
				.convertDpToPixel(mContext.getResources().getDimension(R.dimen.image_size_250), mContext);
	}

	/**
	 * Cancel acts only on a running download. It cancels it, clears and hides the wheel, and shows
	 * whichever of the download or upload/download buttons this holder has.
	 */
	private void cancelDownloadMediaTask(final ViewHolder holder, final Message message) {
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

	private void cancelUploadMediaTask(final ViewHolder holder, final Message message) {
		if (message.getMessageFile().getUploadDate() > 0) {
			// Already uploaded: the cancel button stops a running download instead
			cancelDownloadMediaTask(holder, message);
		} else {
			// For a file not yet uploaded, cancel stops a running upload, resets the wheel and
			// shows the upload button. It also saves error 2003 on the file, so the next bind sees
			// a failed upload and shows the retry button.
			holder.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uploader uploader = Uploader.getInstance(message);
					if (uploader != null && uploader.isRunningTask()) {
						uploader.cancelUpload();
						holder.progressBar.setProgress(0);
						holder.progressView.setVisibility(View.GONE);
						holder.uploadOrDownloadButton.setVisibility(View.VISIBLE);
						if (message.getMessageFile() != null) {
							message.getMessageFile().setLastUploadError(2003);
							message.getMessageFile().update(App.getInstance().getApplicationContext());
						}
					}
				}
			});
		}
	}


	/**
	 * Looks up only the views its view type uses, so fields of other types stay null and helpers
	 * check them before use. The holder is also its row's click and long-click listener for
	 * selection mode.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {

		TextView messageContent;
		TextView messageTime;
		ImageView likeEmoji;
		LinearLayout chatMsgLayout;
		TextView msgViaEmail;
		PostOrNoteView postOrNoteView;
		MapAppView mapAppView;
		ReactionLayout reactionLayout;
		View seperator;
		ImageButton resendButton;
		TextView noteUpdateByName;

		LinearLayout contactNameOrPhoneNumberLayoutId;
		TextView displayName;

		ImageView photoView;
		TextView userName;
		ImageView downloadButton;

		TextView deliveredStatus;

		View progressView;
		ProgressWheel progressBar;
		ImageView cancelButton;
		/**
		 * uploadOrDownloadButton exists only on own media rows, and downloadButton only on other
		 * users' rows.
		 */
		ImageView uploadOrDownloadButton;
		FrameLayout photoFrameLayout;

		TextView videoIconAndTime;
		TextView fileName;
		TextView fileCaption;

		ImageView videoPlayBtn;
		ImageView pdfViewer;
		ImageButton playPauseButton;
		SeekBar seekBarPlayer;
		//Chat section fields
		TextView dateSectionHeader;
		RelativeLayout chatRowItemLayout;

		/**
		 * Set by registerRecieverForMediaFileStatus.
		 */
		MessageFileStatusChangedReceiver fileStatusChangedReceiver;

		/**
		 * Read by uiHandler when it loads an image; it is separate from boundMessage.
		 */
		Message message;
		/**
		 * The last message bound by the upload or download helpers. Async callbacks compare it by
		 * identity to skip views that were recycled for another message.
		 */
		Message boundMessage;

		/**
		 * Bound to the thread that builds the holder. Any message it receives starts an
		 * AsyncImagePresenter on the thread pool for the message field at the image_size
		 * dimension, whatever its what code.
		 */
		@SuppressLint ("HandlerLeak")
		final Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				final int imageSize = (int) Utility
						.convertDpToPixel(App.getInstance().getApplicationContext().getResources()
								.getDimension(R.dimen.image_size), App.getInstance()
								.getApplicationContext());
				AsyncImagePresenter autoPresenter = new AsyncImagePresenter(photoView, imageSize);
				autoPresenter.executeOnExecutor(AsyncImagePresenter.THREAD_POOL_EXECUTOR,
						message);
				switch (msg.what) {
				}

			}
		};

		/**
		 * Text and post rows get a PostOrNoteView and a MapAppView appended to chatLayout; both
		 * stay hidden until bindViewByMessageType shows one. Audio rows start their play button
		 * tag as play, so tag reads never see null. Every row is tagged with its holder, and
		 * section and unread rows get no click listeners.
		 */
		public ViewHolder(View itemView, int viewType) {
			super(itemView);

			switch (viewType) {

				case CHAT_MESSAGE_SENDER_VIEW_TYPE:
				case CHAT_POST_MESSAGE_SENDER_VIEW_TYPE:
					messageContent = (TextView) itemView.findViewById(R.id.chatContent);
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					reactionLayout = (ReactionLayout) itemView.findViewById(R.id.reactionView);
					likeEmoji = (ImageView) itemView.findViewById(R.id.likeEmoji);
					seperator = itemView.findViewById(R.id.seperator);
					resendButton = (ImageButton) itemView.findViewById(R.id.resend_button);
					chatMsgLayout = (LinearLayout) itemView.findViewById(R.id.chatLayout);
					msgViaEmail = (TextView) itemView.findViewById(R.id.via_email);
					postOrNoteView = new PostOrNoteView(mContext);
					mapAppView = new MapAppView(mContext);
					chatMsgLayout.addView(postOrNoteView);
					chatMsgLayout.addView(mapAppView);
					noteUpdateByName = (TextView) itemView.findViewById(R.id.noteUpdateByName);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);

					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case CHAT_MESSAGE_RECEIVER_VIEW_TYPE:
				case CHAT_POST_MESSAGE_RECEIVER_VIEW_TYPE:
					contactNameOrPhoneNumberLayoutId = (LinearLayout) itemView.findViewById(R.id
							.contactNameOrPhoneNumberLayoutId);
					displayName = (TextView) itemView.findViewById(R.id.displayName);
					messageContent = (TextView) itemView.findViewById(R.id.chatContent);
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					reactionLayout = (ReactionLayout) itemView.findViewById(R.id.reactionView);
					seperator = itemView.findViewById(R.id.seperator);

					chatMsgLayout = (LinearLayout) itemView.findViewById(R.id.chatLayout);
					msgViaEmail = (TextView) itemView.findViewById(R.id.via_email);
					likeEmoji = (ImageView) itemView.findViewById(R.id.likeEmoji);
					postOrNoteView = new PostOrNoteView(mContext);
					mapAppView = new MapAppView(mContext);
					chatMsgLayout.addView(postOrNoteView);
					chatMsgLayout.addView(mapAppView);
					noteUpdateByName = (TextView) itemView.findViewById(R.id.noteUpdateByName);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case CHAT_IMAGE_SENDER_VIEW_TYPE:
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					progressView = itemView.findViewById(R.id.progress_bar_view);
					progressBar = (ProgressWheel) progressView.findViewById(R.id.progressBar);
					cancelButton = (ImageView) progressView.findViewById(R.id.cancelButton);
					uploadOrDownloadButton = (ImageView) itemView
							.findViewById(R.id.uploadOrDownload_button);
					photoFrameLayout = (FrameLayout) itemView.findViewById(R.id
							.upload_photo_layout);
					videoIconAndTime = (TextView) itemView.findViewById(R.id.videoIconAndTime);
					fileName = (TextView) itemView.findViewById(R.id.file_name);
					fileCaption = (TextView) itemView.findViewById(R.id.file_caption);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					videoPlayBtn = (ImageView) itemView.findViewById(R.id.video_play_button);
					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case CHAT_IMAGE_RECEIVER_VIEW_TYPE:
					contactNameOrPhoneNumberLayoutId = (LinearLayout) itemView.findViewById(R.id
							.contactNameOrPhoneNumberLayoutId);
					displayName = (TextView) itemView.findViewById(R.id.displayName);
					userName = (TextView) itemView.findViewById(R.id.userName);
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					downloadButton = (ImageView) itemView.findViewById(R.id.download_button);
					progressView = itemView.findViewById(R.id.progress_bar_view);
					progressBar = (ProgressWheel) progressView.findViewById(R.id.progressBar);
					cancelButton = (ImageView) progressView.findViewById(R.id.cancelButton);
					photoFrameLayout = (FrameLayout) itemView.findViewById(R.id
							.download_photo_layout);
					videoIconAndTime = (TextView) itemView.findViewById(R.id.videoIconAndTime);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					fileName = (TextView) itemView.findViewById(R.id.file_name);
					videoPlayBtn = (ImageView) itemView.findViewById(R.id.video_play_button);
					fileCaption = (TextView) itemView.findViewById(R.id.file_caption);
					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case MAP_SENDER_VIEW_TYPE:
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case MAP_RECEIVER_VIEW_TYPE:
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case SECTION_VIEW_TYPE:
					messageContent = (TextView) itemView.findViewById(R.id.section_text);
					itemView.setTag(this);
					break;
				case CHAT_FILE_SENDER_VIEW_TYPE:
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					progressView = itemView.findViewById(R.id.progress_bar_view);
					progressBar = (ProgressWheel) progressView.findViewById(R.id.progressBar);
					cancelButton = (ImageView) progressView.findViewById(R.id.cancelButton);
					uploadOrDownloadButton = (ImageView) itemView
							.findViewById(R.id.uploadOrDownload_button);
					photoFrameLayout = (FrameLayout) itemView.findViewById(R.id
							.upload_photo_layout);
					videoIconAndTime = (TextView) itemView.findViewById(R.id.videoIconAndTime);
					fileName = (TextView) itemView.findViewById(R.id.file_name);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					pdfViewer = (ImageView) itemView.findViewById(R.id.pdfViewer);

					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case CHAT_FILE_RECEIVER_VIEW_TYPE:

					contactNameOrPhoneNumberLayoutId = (LinearLayout) itemView.findViewById(R.id
							.contactNameOrPhoneNumberLayoutId);
					displayName = (TextView) itemView.findViewById(R.id.displayName);
					userName = (TextView) itemView.findViewById(R.id.userName);
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					downloadButton = (ImageView) itemView.findViewById(R.id.download_button);
					progressView = itemView.findViewById(R.id.progress_bar_view);
					progressBar = (ProgressWheel) progressView.findViewById(R.id.progressBar);
					cancelButton = (ImageView) progressView.findViewById(R.id.cancelButton);
					photoFrameLayout = (FrameLayout) itemView.findViewById(R.id
							.download_photo_layout);
					videoIconAndTime = (TextView) itemView.findViewById(R.id.videoIconAndTime);
					fileName = (TextView) itemView.findViewById(R.id.file_name);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					pdfViewer = (ImageView) itemView.findViewById(R.id.pdfViewer);

					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case CHAT_AUD_SENDER_VIEW_TYPE:
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					deliveredStatus = (TextView) itemView.findViewById(R.id.deliveredStatus);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					progressView = itemView.findViewById(R.id.progress_bar_view);
					progressBar = (ProgressWheel) progressView.findViewById(R.id.progressBar);
					cancelButton = (ImageView) progressView.findViewById(R.id.cancelButton);
					uploadOrDownloadButton = (ImageView) itemView
							.findViewById(R.id.uploadOrDownload_button);
					photoFrameLayout = (FrameLayout) itemView.findViewById(R.id
							.upload_photo_layout);
					videoIconAndTime = (TextView) itemView.findViewById(R.id.videoIconAndTime);
					fileName = (TextView) itemView.findViewById(R.id.file_name);
					playPauseButton = (ImageButton) itemView.findViewById(R.id.playPauseButton);
					seekBarPlayer = (SeekBar) itemView.findViewById(R.id.seekBarPlayer);
					playPauseButton.setTag(ACTION_TAG_PLAY);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					setTextTypeFace(mContext);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case CHAT_AUD_RECEIVER_VIEW_TYPE:
					contactNameOrPhoneNumberLayoutId = (LinearLayout) itemView.findViewById(R.id
							.contactNameOrPhoneNumberLayoutId);
					displayName = (TextView) itemView.findViewById(R.id.displayName);
					userName = (TextView) itemView.findViewById(R.id.userName);
					messageTime = (TextView) itemView.findViewById(R.id.dateTimeChatScreen);
					photoView = (ImageView) itemView.findViewById(R.id.photo_view);
					downloadButton = (ImageView) itemView.findViewById(R.id.download_button);
					progressView = itemView.findViewById(R.id.progress_bar_view);
					progressBar = (ProgressWheel) progressView.findViewById(R.id.progressBar);
					cancelButton = (ImageView) progressView.findViewById(R.id.cancelButton);
					photoFrameLayout = (FrameLayout) itemView.findViewById(R.id
							.download_photo_layout);
					videoIconAndTime = (TextView) itemView.findViewById(R.id.videoIconAndTime);
					fileName = (TextView) itemView.findViewById(R.id.file_name);
					setTextTypeFace(mContext);
					playPauseButton = (ImageButton) itemView.findViewById(R.id.playPauseButton);
					seekBarPlayer = (SeekBar) itemView.findViewById(R.id.seekBarPlayer);
					playPauseButton.setTag(ACTION_TAG_PLAY);
					dateSectionHeader = (TextView) itemView.findViewById(R.id.txtSectionHeaderDate);
					onClickListeners(itemView);
					itemView.setTag(this);
					break;
				case SECTION_UNREAD_COUNT_VIEW_TYPE:
					messageContent = (TextView) itemView.findViewById(R.id.section_text);
					itemView.setTag(this);
					break;
			}

		}

		/**
		 * Makes the holder the row's click and long-click listener. The message text forwards taps
		 * to the row only in selection mode and only when no text is selected. A long press starts
		 * selection unless text is selected; while selection is off and a listener exists, the
		 * press is consumed either way.
		 */
		private void onClickListeners(final View itemView) {
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			if (messageContent != null) {
				messageContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isSelectionStarted && (((TextView)v).getSelectionStart() == -1 || ((TextView)v).getSelectionEnd() == -1)) {
							itemView.performClick();
						}
					}
				});
				messageContent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(!isSelectionStarted && multiChoiceListener != null) {
							if(((TextView)v).getSelectionStart() == -1 || ((TextView)v).getSelectionEnd() == -1) {
								itemView.performLongClick();

							}
							return true;
						}
						return false;
					}
				});
			}

		}


		/**
		 * In selection mode, toggles this row by its layout position and reports the change,
		 * passing the position as the id too.
		 */
		@Override
		public void onClick(View v) {
			if (isSelectionStarted && multiChoiceListener != null && mChoiceActionMode != null) {
				boolean isSelected = addOrDeleteSelectedItem(itemView, getLayoutPosition());
				multiChoiceListener
						.onItemCheckedStateChanged(mChoiceActionMode, getLayoutPosition(), getLayoutPosition(), isSelected);
			}
		}

		/**
		 * Toggles the position in the selection map and the root view's selected state, then
		 * returns the new state. Without a chatRootLayout, nothing changes and false is returned.
		 */
		private boolean addOrDeleteSelectedItem(View itemView, int position) {
			boolean selected = false;
			View view = itemView.findViewById(R.id.chatRootLayout);
			if (view != null) {
				if (sparseBooleanArray.get(position, false)) {
					sparseBooleanArray.delete(position);
					view.setSelected(false);
				} else {
					sparseBooleanArray.put(position, true);
					view.setSelected(true);
					selected = true;
				}
			}
			return selected;
		}

		/**
		 * The first long press with a listener set starts the action mode through that listener,
		 * enters selection mode and selects this row. Later long presses return false.
		 */
		@Override
		public boolean onLongClick(View v) {
			if (!isSelectionStarted && multiChoiceListener != null) {

				mChoiceActionMode = v.startActionMode(multiChoiceListener);
				isSelectionStarted = true;

				// startActionMode can return null; in that case the selection flag is already set
				// but no row is selected.
				if (multiChoiceListener != null && mChoiceActionMode != null) {
					boolean isSelected = addOrDeleteSelectedItem(itemView, getLayoutPosition());
					multiChoiceListener
							.onItemCheckedStateChanged(mChoiceActionMode, getLayoutPosition(), getLayoutPosition(), isSelected);
				}
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Applies the medium typeface to every optional label; setTypeFace skips the ones this
		 * view type lacks.
		 */
		public void setTextTypeFace(Context context) {
			setTypeFace(context, displayName);
			setTypeFace(context, userName);
			setTypeFace(context, fileName);
			setTypeFace(context, videoIconAndTime);
			setTypeFace(context, msgViaEmail);
			setTypeFace(context, noteUpdateByName);
			setTypeFace(context, fileCaption);

		}


		private void setTypeFace(Context context, @Nullable TextView tv) {
			if (tv != null) {
				tv.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
			}
		}

		/**
		 * Registers on the application context, so the receiver is not tied to the activity. Each
		 * call creates a new receiver, so calls must be paired with
		 * unRegisterRecieverForMediaFileStatus.
		 */
		public void registerRecieverForMediaFileStatus() {
			fileStatusChangedReceiver = new MessageFileStatusChangedReceiver(uiHandler);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("${applicationId}.ACTION_REMOTE_MEDIA_COPY_STATUS");
			App
					.getInstance().getApplicationContext().registerReceiver(fileStatusChangedReceiver, intentFilter);
		}

		/**
		 * Does nothing when no receiver was registered.
		 */
		public void unRegisterRecieverForMediaFileStatus() {
			if (fileStatusChangedReceiver != null) {
				App.getInstance().getApplicationContext().unregisterReceiver(fileStatusChangedReceiver);
			}
		}

		/**
		 * Reactions are hidden for post, note and map-app types (8, 9, 11). Other types bind
		 * through ReactionLayout together with the separator.
		 */
		public void bindReactionView(Message message) {
			if (reactionLayout != null) {
				switch (message.getType()) {
					case 8:
					case 9:
					case 11:
						reactionLayout.setVisibility(View.GONE);
						break;
					default:
						reactionLayout.bindView(message, seperator);
				}

			}

		}

		public void showLikeEmoji(Message message) {
			// The like emoji is always hidden; the message is not consulted.
			likeEmoji.setVisibility(View.GONE);
		}

		/**
		 * Hides both attached views and the separator before each bind, so a recycled row shows
		 * none of them unless its type needs one.
		 */
		private void hideAllBottomView() {
			if(mapAppView != null) {
				mapAppView.setVisibility(View.GONE);
			}

			if (postOrNoteView != null) {
				postOrNoteView.setVisibility(View.GONE);
			}

			if (seperator != null) {
				seperator.setVisibility(View.GONE);
			}
		}

		/**
		 * Types 8 and 9 bind the post/note view, type 11 binds the map-app view, and other types
		 * keep everything hidden.
		 */
		public void bindViewByMessageType(Message message) {
			hideAllBottomView();
			switch (message.getType()) {
				case 8:
				case 9:
					bindPostOrNoteView(message);
					break;
				case 11:
					bindMapAppView(message);
				default:
					break;
			}
		}

		/**
		 * Map-app messages show the map view under a visible separator, with multiline text.
		 */
		public void bindMapAppView(Message message) {
			if(mapAppView != null) {
				if(message.isMapAppType()) {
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

		/**
		 * Post and note messages clamp the text to two ellipsized lines with no scrolling or
		 * links. onBindViewHolder undoes this for other messages by resetting the max lines, min
		 * lines and ellipsize.
		 */
		public void bindPostOrNoteView(Message message) {
			if (postOrNoteView != null) {
				if (message.isNoteType() || message.isPostType()) {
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

	/**
	 * Extends ActionMode.Callback, so one object both drives the action mode started in
	 * onLongClick and receives each row's check changes.
	 */
	public interface MultiChoiceListener extends ActionMode.Callback {
		/**
		 * Called when an item is checked or unchecked during selection mode.
		 *
		 * @param mode     The {@link ActionMode} providing the selection mode
		 * @param position Adapter position of the item that was checked or unchecked
		 * @param id       Adapter ID of the item that was checked or unchecked
		 * @param checked  <code>true</code> if the item is now checked, <code>false</code> otherwise
		 */
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
		                                      boolean checked);
	}

	/**
	 * Group chats, and adapters without a delegate, hide the button once the server has received
	 * or synced the message. One-to-one chats hide it when the message was delivered or read, or
	 * when the partner's last-seen time is at or before the message's sort date. Example: not
	 * delivered, sort date 1000: last seen 900 hides it, last seen 1200 shows it.
	 */
	public boolean canShowResendButton(Message message) {
		boolean shouldShowResendButton = true;

		if (iMessageDelegate == null) {
			if (message.getServerReceivedDate() != 0 || message.getSyncDateTime() != 0) {
				shouldShowResendButton = false;
			}
		} else if (iMessageDelegate.isGroup()) {
			if (message.getServerReceivedDate() != 0 || message.getSyncDateTime() != 0) {
				shouldShowResendButton = false;
			}
		} else {
			if (message.getDeliveryDate() != 0 || message.getReadDate() != 0) {
				shouldShowResendButton = false;
			} else {
				if (iMessageDelegate.getLastSeen() <= message.getSortDate()) {
					shouldShowResendButton = false;
				}
			}
		}

		return shouldShowResendButton;

	}

	/**
	 * Only sets the button's click listener. A tap resends through the delegate when the network
	 * is available and shows a no-network message otherwise; without a delegate it does nothing.
	 */
	public void resendMessage(ViewHolder holder, Message message) {
		holder.resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iMessageDelegate != null) {
					if (Utility.isNetworkAvailable(mContext)) {
						iMessageDelegate.resend(message);
					} else {
						Utility
								.showMessage(mContext, R.string.network_connection_not_available);
					}
				}
			}
		});

	}


	/**
	 * A row starts a new day when its sort date differs from the previous row's in day of year or
	 * year, in the default time zone. Position 0 is compared with time 0, so it starts a section
	 * unless it falls on that same calendar day. Example: rows at 23:50 and 00:10 the next day
	 * differ, so the second row gets a header.
	 */
	public boolean isNewDateSection(int position) {
		long nWhenThis = ((Message) getItem(position)).getSortDate();// time in millis
		long nWhenPrev = 0;
		int prevPosition = position - 1;
		if (prevPosition >= 0) {
			nWhenPrev = ((Message) getItem(position - 1)).getSortDate();// time in millis
		}
		Calendar calThis = Calendar.getInstance();
		calThis.setTimeInMillis(nWhenThis);
		Calendar calPrev = Calendar.getInstance();
		calPrev.setTimeInMillis(nWhenPrev);
		int nDayThis = calThis.get(Calendar.DAY_OF_YEAR);
		int nDayPrev = calPrev.get(Calendar.DAY_OF_YEAR);
		return nDayThis != nDayPrev ||
				calThis.get(Calendar.YEAR) != calPrev.get(Calendar.YEAR);
	}

	protected void bindSectionHeader(ViewHolder holder, String message,
	                                 boolean displaySectionHeader) {
		// Holders without a header view, such as section rows, are skipped.
		if (holder == null || holder.dateSectionHeader == null) {
			return;
		}
		if (displaySectionHeader) {
			holder.dateSectionHeader.setText(message);
			holder.dateSectionHeader.setVisibility(View.VISIBLE);
		} else {
			holder.dateSectionHeader.setVisibility(View.GONE);
		}
	}


	//======STICKY HEADER IMPLEMENTATION
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;


	/**
	 * Scans forward from position for the next row that starts a day. If that row comes right
	 * after position, the header is pushed up; otherwise it stays visible. Example: position 4
	 * with the day changing at 5 gives PUSHED_UP, while a position 4 that itself starts a day
	 * stops the scan at 4 and gives VISIBLE. Negative positions and an empty list give GONE.
	 */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || getItemCount() == 0) {
			return PINNED_HEADER_GONE;
		}

		// The header should get pushed up if the top item shown
		// is the last item in a section for a particular date.
		int section = -1;
		for (int i = position; i < getItemCount(); ++i) {
			boolean newSection = isNewDateSection(i);
			if (newSection) {
				section = i;
				break;
			}
		}
		if (section != -1 && position == section - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	/**
	 * Writes the section date of the item at position into the header, which must be a TextView. A
	 * null header is ignored.
	 */
	public void configurePinnedHeader(View header, int position, int alpha) {
		Message item = (Message) getItem(position);
		if (item != null) {
			if (header == null) {
				return;
			}
			TextView lSectionHeader = (TextView) header;
			String msgKey = getSectionDateFormat(item);
			lSectionHeader.setText(msgKey);
			lSectionHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false when no search id is set; otherwise it matches by message id.
	 */
	private boolean isSearchMessageFound(Message message) {
		return TextUtils.isEmpty(searchMsgId) ? false : searchMsgId.equals(message.getMessageId());
	}

	/**
	 * Search hits get a fixed translucent background. Other rows get the theme's
	 * activatedBackgroundIndicator, which shows the selected state set during binding. Both paths
	 * need a chatRootLayout in the row.
	 */
	private void setHighlightColorForRootView(View view, Message message) {
		if (view != null) {
			if (isSearchMessageFound(message)) {
				view.findViewById(R.id.chatRootLayout).setBackgroundColor(0x10000000);
			} else {
				TypedValue outValue = new TypedValue();
				mContext.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, outValue, true);
				view.findViewById(R.id.chatRootLayout).setBackgroundResource(outValue.resourceId);
			}
		}
	}

	/**
	 * Parses a fixed JSON table of drive entries. For bucket types 1 to 3 it opens the matching
	 * entry's view link in WebActivity with a title; other bucket types do nothing. Parse and cast
	 * errors are printed and ignored, and the context must be an Activity.
	 */
	private void downloadDriveTypeFile(Message message) {
		try {
			JSONObject jsonObject = new JSONObject("{\"googledrive\":{\"_id\":\"5593e50dbf730202e5aaf4eb\",\"label\":\"Google Drive\",\"viewLink\":\"https://drive.google.com/file/d\",\"oauthUrl\":\"authGoogleDrive\"},\"onedrive\":{\"_id\":\"5593e83cbf730202e5aaf4fb\",\"label\":\"OneDrive\",\"viewLink\":\"https://onedrive.live.com/redir?resid=\",\"oauthUrl\":\"authOneDrive\"},\"dropbox\":{\"_id\":\"55a68a08a83f80f6b6d5c925\",\"label\":\"Dropbox\",\"viewLink\":\"https://www.dropbox.com/home/\",\"oauthUrl\":\"authDropbox\"},\"nomadesk\":{\"_id\":\"56bd918cefd226110debf17f\",\"label\":\"Nomadesk\",\"viewLink\":\"https://mynomadesk.com\",\"validateApi\":\"validateNomadeskApiKey\"}}");
			if(jsonObject != null) {
				switch (message.getFileBucketType()) {
					case 1:
						WebActivity.loadWebPageForURL(getDriveTypeUrlForDownload(jsonObject, message.getMessageFile().getMediaId(), "googledrive"), "Google Drive", ((Activity)mContext));
						break;
					case 2:
						WebActivity.loadWebPageForURL(getDriveTypeUrlForDownload(jsonObject, message.getMessageFile().getMediaId(), "onedrive"), "OneDrive", ((Activity)mContext));
						break;
					case 3:
						WebActivity.loadWebPageForURL(getDriveTypeUrlForDownload(jsonObject, message.getMessageFile().getMediaId(), "dropbox"), "Dropbox", ((Activity)mContext));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the link from the entry's viewLink. For the "googledrive" key the id is appended as
	 * "/id/view"; for the other two keys it is appended directly. Example: an id of abc gives
	 * viewLink + "/abc/view" for that first key. A missing entry yields an empty string.
	 */
	private String getDriveTypeUrlForDownload(JSONObject jsonObject, String mediaID, String driveType)throws JSONException {
		JSONObject driveJS = (JSONObject)Utility.getJsonObjectValue(jsonObject, driveType);
		String fileViewLink = "";
		if(driveJS != null) {
			fileViewLink = (String) Utility.getJsonObjectValue(driveJS, "viewLink");
			if(fileViewLink != null) {
				if(driveType.equals("googledrive")) {
					fileViewLink = fileViewLink + "/" + mediaID + "/view";
				} else if(driveType.equals("onedrive")) {
					fileViewLink = fileViewLink + mediaID;
				} else if(driveType.equals("dropbox")) {
					fileViewLink = fileViewLink + mediaID;
				}
			}
		}

		return fileViewLink;
	}

	/**
	 * Rewinds the last played row and its player to zero, restores the play icon and tag, reloads
	 * the full duration label from the file and pauses. Any exception is printed and ignored.
	 */
	public void resetCurrentPlaying() {
		try {
			if (lastPlayedHolder != null && lastPlayedMessage != null) {
				lastPlayedHolder.seekBarPlayer.setProgress(0);
				lastPlayedHolder.videoIconAndTime.setText((Utility.getDuration(SynomexHelper.getVideoOrAudioDurationV3(App.getInstance().getApplicationContext(),
						Uri.fromFile(new File(lastPlayedMessage.getMessageFile().getPath())), lastPlayedMessage.getType()))));
				lastPlayedHolder.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
				AudioPlayerManager playerManager = AudioPlayerManager.getInstance(lastPlayedMessage);
				lastPlayedHolder.playPauseButton.setTag(ACTION_TAG_PLAY);
				lastPlayedMessage.setCurrentPlayingPosition(0);
				playerManager.seekTo(0);
				playerManager.pause();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops and removes the player only while it is playing; a paused player for the deleted
	 * message is left as it is.
	 */
	public void stopPlayingDeletedFile(Message deletedMsg) {
		try {
			if (AudioPlayerManager.getInstance(deletedMsg).isPlaying()) {
				AudioPlayerManager.getInstance(deletedMsg).stop();
				AudioPlayerManager.getInstance(deletedMsg).remove(deletedMsg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops the last started message's player. The row's icon and seek bar are not reset here.
	 */
	public void stopCurrentPlayingAudioFile() {
		try {
			if(lastPlayedMessage != null) {
				AudioPlayerManager playerManager = AudioPlayerManager.getInstance(lastPlayedMessage);
				playerManager.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the selection map only. Rows keep their selected look until rebound, so callers need
	 * to notify the adapter.
	 */
	public void removeAllSelection() {
		sparseBooleanArray.clear();
	}

	/**
	 * Holders without a PDF view are skipped.
	 */
	private void setPdfViewVisibility(ViewHolder holder, boolean show) {
		if (holder.pdfViewer != null) {
			holder.pdfViewer.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The last loader created by setProfileImageIfAudioFile.
	 */
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Set by loadImages on each image bind, and used by download finish handlers to reload images.
	 */
	private AsyncImagePresenter presenter;

}
