package com.synomex.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImagePresenter;
import com.synomex.constant.AppConstant;
import com.synomex.model.Message;
import com.synomex.model.SearchResult;
import com.synomex.utils.MessageThumbUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

/**
 * Search row of a shared file ("files" SearchResult): its thumbnail or file-type icon, its name,
 * and the chat it was shared in with the date.
 */
public class ChatMediaView extends ItemView {

    private ImageView icon;
    private TextView fileNameView;
    private TextView detailView;

    public ChatMediaView(Context context) {
        super(context);
        initView(inflate(context, R.layout.favourite_item_layout));
    }

    @Override
    public void initView(View root) {
        icon = (ImageView) root.findViewById(R.id.profile_pic_img_view);
        fileNameView = (TextView) root.findViewById(R.id.profile_name_text_view);
        detailView = (TextView) root.findViewById(R.id.profile_status_text_view);
        View joinButton = root.findViewById(R.id.joinButton);
        if (joinButton != null) {
            joinButton.setVisibility(GONE);
        }
    }

    @Override
    public void bindData(Object object) {
        if (!(object instanceof SearchResult) || ((SearchResult) object).getSource() == null
                || ((SearchResult) object).getSource().getMediaMetadata() == null) {
            return;
        }
        SearchResult searchResult = (SearchResult) object;
        SearchResult.Source source = searchResult.getSource();
        String fileName = source.getMediaMetadata().getFileName();
        String chatName = "";
        if (source.getUserInfo() != null) {
            chatName = source.getUserInfo().getName();
        } else if (source.getGroup() != null) {
            chatName = source.getGroup().name;
        }
        fileNameView.setText(fileName);
        detailView.setText(String.format("%s  %s", chatName, SynomexHelper.convertSimpleDayFormat(source.getCreatedDate())));

        // Images and videos show their thumbnail; other files (types 5 and 7) their type icon.
        Message message = buildMessageObjectFromSearchResult(searchResult);
        if (message.type != AppConstant.MessageType.TYPE_FILE && message.type != AppConstant.MessageType.TYPE_AUDIO) {
            int size = Utility.convertDpToPixel(getResources().getDimension(R.dimen.image_size), getContext());
            new AsyncImagePresenter(icon, size).loadChatImages(icon, message, size);
        } else {
            icon.setImageResource(MessageThumbUtility.getThumResIDForFileName(fileName));
        }
    }
}
