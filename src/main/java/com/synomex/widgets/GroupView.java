/*
 * Fills the inherited name, status and icon views from a Group, given either directly or through a
 * SearchResult's source, and clears them for anything else.
 */
package com.synomex.widgets;

import android.content.Context;

import com.synomex.model.Group;
import com.synomex.model.SearchResult;

/**
 * Search row of a group: picture, name and member names. Binds a Group or a "Groups"
 * SearchResult.
 */
public class GroupView extends ContactView {

    public GroupView(Context context) {
        super(context);
    }

    @Override
    public void bindData(Object object) {
        Group group = null;
        if (object instanceof Group) {
            group = (Group) object;
        } else if (object instanceof SearchResult && ((SearchResult) object).getSource() != null) {
            group = ((SearchResult) object).getSource().getGroup();
        }
        // Any other object, or a result without a source or group, blanks all three views so
        // nothing from an earlier binding stays.
        if (group == null) {
            nameView.setText("");
            statusView.setText("");
            icon.setImageDrawable(null);
            return;
        }
        nameView.setText(group.name);
        // The status line shows the group's member names in place of a status.
        statusView.setText(group.getGroupMemberNameList());
        asyncImageLoader.displayImage(group.groupProfileThumbURL, group.name, icon);
    }
}
