package com.synomex.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.SearchResult;
import com.synomex.model.UserInfo;

/**
 * Search row of a person: picture, name and last-seen time. Binds a UserInfo or a "Contacts"
 * SearchResult. The group and chat-message rows show their own data in the same views.
 */
public class ContactView extends ItemView {

    protected ImageView icon;
    protected TextView nameView;
    protected TextView statusView;
    protected AsyncImageLoader asyncImageLoader;

    public ContactView(Context context) {
        super(context);
        initView(inflate(context, R.layout.favourite_item_layout));
    }

    @Override
    public void initView(View root) {
        icon = (ImageView) root.findViewById(R.id.profile_pic_img_view);
        nameView = (TextView) root.findViewById(R.id.profile_name_text_view);
        statusView = (TextView) root.findViewById(R.id.profile_status_text_view);
        View joinButton = root.findViewById(R.id.joinButton);
        if (joinButton != null) {
            joinButton.setVisibility(GONE);
        }
        asyncImageLoader = new AsyncImageLoader(getContext());
    }

    @Override
    public void bindData(Object object) {
        UserInfo userInfo = null;
        if (object instanceof UserInfo) {
            userInfo = (UserInfo) object;
        } else if (object instanceof SearchResult && ((SearchResult) object).getSource() != null) {
            userInfo = ((SearchResult) object).getSource().getUserInfo();
        }
        if (userInfo == null) {
            nameView.setText("");
            statusView.setText("");
            icon.setImageDrawable(null);
            return;
        }
        nameView.setText(userInfo.getName());
        statusView.setText(userInfo.getLastSeenTime(getContext()));
        asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.getName(), icon);
    }
}
