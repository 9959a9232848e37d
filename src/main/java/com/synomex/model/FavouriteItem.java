/*
 * Wraps a user or a group for the favourite-list item interface, so both show as plain rows with a
 * name and a thumbnail.
 */
package com.synomex.model;

import android.support.annotation.Nullable;

import com.synomex.delegate.IFavouriteItem;

public class FavouriteItem implements IFavouriteItem {
    private Object object;

    public FavouriteItem(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Nullable
    @Override
    public String getDisplayName() {
        // Gives an empty string when the wrapped object is neither a UserInfo nor a Group, null
        // included; the result can still be null if the wrapped name is null.
        String displayName = "";
        if (object instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) object;
            displayName = userInfo.name;
        } else if (object instanceof Group) {
            Group group = (Group) object;
            displayName = group.name;
        }
        return displayName;
    }

    @Nullable
    @Override
    public String getProfileThumbURL() {
        // Users give their thumbnail through a getter and groups through a field; any other type
        // gives an empty string.
        String profileThumbUrl = "";
        if (object instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) object;
            profileThumbUrl = userInfo.getProfileThumbURL();
        } else if (object instanceof Group) {
            Group group = (Group) object;
            profileThumbUrl = group.groupProfileThumbURL;
        }
        return profileThumbUrl;
    }
}
