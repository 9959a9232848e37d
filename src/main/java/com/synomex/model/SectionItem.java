/*
 * A fixed title row in the favourites list: isSection returns true so the list can tell it apart
 * from contact rows, and it shows its title with no picture.
 */
package com.synomex.model;

import com.synomex.delegate.IFavouriteItem;

/**
 * A section header of the favourites list.
 */
public class SectionItem implements IFavouriteItem {

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return title;
    }

    @Override
    public String getProfileThumbURL() {
        // A header has no picture, so null.
        return null;
    }
}
