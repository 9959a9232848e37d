/*
 * Abstract base for list item views. Subclasses supply bindData and initView, and they can inflate
 * their layout straight into this RelativeLayout. It also provides two shared helpers: one picks
 * an icon for a search collection name, and the other rebuilds a chat Message from a search hit.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.synomex.R;
import com.synomex.model.Message;
import com.synomex.model.MessageFile;
import com.synomex.model.MessageText;
import com.synomex.model.SearchResult;
import com.synomex.utils.Utility;

public abstract class ItemView extends RelativeLayout {
    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemView(Context context) {
        super(context);
    }

    public abstract void bindData(Object object);

    public abstract void initView(View root);

    public View inflate(Context context, int resLayoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(resLayoutId, this, true);
    }

    /**
     * Names are matched case-insensitively. Null or unrecognised names return -1, so callers must
     * check for that before using the value as a drawable.
     */
    public int getResourceId(String collectionName) {
        int resId = -1;
        if (collectionName != null) {
            if (collectionName.equalsIgnoreCase("ChatMessageArchive")) {
                resId = R.drawable.ic_chat_message;
            } else if (collectionName.equalsIgnoreCase("ChatMedia")) {
                resId = R.drawable.ic_image;
            } else if (collectionName.equalsIgnoreCase("InboxMail")) {
                resId = R.drawable.ic_mail_message;
            }
        }
        return resId;
    }

    /**
     * Missing media metadata makes a text message. Otherwise the hit becomes a file message, with
     * its upload date converted from UTC to local time. Exactly one of the text and file parts is
     * non-null when passed to createMessageObject.
     */
    public Message buildMessageObjectFromSearchResult(SearchResult searchResult) {
        SearchResult.Source source = searchResult.getSource();
        SearchResult.MediaMetadata mediaMetadata = searchResult.getSource().getMediaMetadata();
        MessageText messageText = null;
        MessageFile messageFile = null;
        if (mediaMetadata == null) {
            messageText = new MessageText(searchResult.getId(), source.getMessageText());
        } else {
            messageFile = new MessageFile();
            messageFile.setUploadDate(Utility.convertUTCDateToLocalDate(mediaMetadata.getUploadDate()));
            messageFile.setFileName(mediaMetadata.getFileName());
            messageFile.setContentSize(mediaMetadata.getSize());
            messageFile.setMediaId(mediaMetadata.getMediaID());
            messageFile.setMessageId(searchResult.getId());
            messageFile.setThumbnail(mediaMetadata.getThumbnail());
        }

        Message message = Message.createMessageObject(source.getSenderUserID(), source.getTargetID(), source.getContentType(), messageText, messageFile);
        message.setCreationDateTime(source.getCreatedDate());
        message.setChatType(source.getTargetType());

        return message;
    }
}
