package com.synomex.delegate;

/**
 * An entry of the favourites list: a section header or an item.
 */
public interface IFavouriteItem {

    boolean isSection();

    String getDisplayName();

    String getProfileThumbURL();
}
