package com.synomex.widgets;

import android.content.Context;
import android.view.View;

import com.synomex.GlobalSearchActivity;
import com.synomex.model.SearchResult;
import com.synomex.utils.SynomexHelper;

/**
 * Search row of a chat message ("chatmessages" SearchResult): the chat's picture, its name with
 * the message date, and the message text. A tap opens the result's dialog in global search.
 */
public class ChatMessageView extends ContactView {

    public ChatMessageView(Context context) {
        super(context);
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
        nameView.setText(String.format("%s  %s", name, SynomexHelper.convertSimpleDayFormat(source.getCreatedDate())));
        statusView.setText(source.getMessageText());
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
