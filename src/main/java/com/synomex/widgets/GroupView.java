package com.synomex.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.Group;
import com.synomex.model.SearchResult;

/**
 * Search row of a group: picture, name and member names. Binds a Group or a "Groups"
 * SearchResult.
 */
public class GroupView extends ItemView {

    private ImageView icon;
    private TextView nameView;
    private TextView membersView;
    private AsyncImageLoader asyncImageLoader;

    public GroupView(Context context) {
        super(context);
        initView(inflate(context, R.layout.favourite_item_layout));
    }

    @Override
    public void initView(View root) {
        icon = (ImageView) root.findViewById(R.id.profile_pic_img_view);
        nameView = (TextView) root.findViewById(R.id.profile_name_text_view);
        membersView = (TextView) root.findViewById(R.id.profile_status_text_view);
        View joinButton = root.findViewById(R.id.joinButton);
        if (joinButton != null) {
            joinButton.setVisibility(GONE);
        }
        asyncImageLoader = new AsyncImageLoader(getContext());
    }

    @Override
    public void bindData(Object object) {
        Group group = null;
        if (object instanceof Group) {
            group = (Group) object;
        } else if (object instanceof SearchResult && ((SearchResult) object).getSource() != null) {
            group = ((SearchResult) object).getSource().getGroup();
        }
        if (group == null) {
            nameView.setText("");
            membersView.setText("");
            icon.setImageDrawable(null);
            return;
        }
        nameView.setText(group.name);
        membersView.setText(group.getGroupMemberNameList());
        asyncImageLoader.displayImage(group.groupProfileThumbURL, group.name, icon);
    }
}
