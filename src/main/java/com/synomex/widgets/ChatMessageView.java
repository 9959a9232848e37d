package com.synomex.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.GlobalSearchActivity;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.SearchResult;
import com.synomex.utils.SynomexHelper;

/**
 * Search row of a chat message ("chatmessages" SearchResult): the chat's picture, its name with
 * the message date, and the message text. A tap opens the result's dialog in global search.
 */
public class ChatMessageView extends ItemView {

    private ImageView icon;
    private TextView titleView;
    private TextView messageView;
    private AsyncImageLoader asyncImageLoader;

    public ChatMessageView(Context context) {
        super(context);
        initView(inflate(context, R.layout.favourite_item_layout));
    }

    @Override
    public void initView(View root) {
        icon = (ImageView) root.findViewById(R.id.profile_pic_img_view);
        titleView = (TextView) root.findViewById(R.id.profile_name_text_view);
        messageView = (TextView) root.findViewById(R.id.profile_status_text_view);
        View joinButton = root.findViewById(R.id.joinButton);
        if (joinButton != null) {
            joinButton.setVisibility(GONE);
        }
        asyncImageLoader = new AsyncImageLoader(getContext());
    }

    @Override
    public void bindData(Object object) {
        if (!(object instanceof SearchResult) || ((SearchResult) object).getSource() == null) {
            return;
        }
        SearchResult.Source source = ((SearchResult) object).getSource();
        String name = "";
        String thumb = null;
        if (source.getUserInfo() != null) {
            name = source.getUserInfo().getName();
            thumb = source.getUserInfo().getProfileThumbURL();
        } else if (source.getGroup() != null) {
            name = source.getGroup().name;
            thumb = source.getGroup().groupProfileThumbURL;
        }
        titleView.setText(String.format("%s  %s", name, SynomexHelper.convertSimpleDayFormat(source.getCreatedDate())));
        messageView.setText(source.getMessageText());
        asyncImageLoader.displayImage(thumb, name, icon);
        final Object result = object;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // a tapped result offers copy, share and forward
                if (getContext() instanceof GlobalSearchActivity) {
                    ((GlobalSearchActivity) getContext()).showMessageDialogFragment(result);
                }
            }
        });
    }
}
