/*
 * Plain holder of one section's header text, its icon as both a resource id and a URL, and its
 * list of items.
 */
package com.synomex.model;

import java.util.ArrayList;

/**
 * One section of the favourites / apps screen: a header with an icon and its items.
 */
public class FavouriteSectionModel {

    private String headerTitle;
    private int iconResourceId;
    private String iconUrl;
    /**
     * Typed as Object, so one section can hold items of different kinds. It is null until set and
     * stored by reference, so later changes to the list show through.
     */
    private ArrayList<Object> allItemsInSection;

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public ArrayList<Object> getAllItemsInSection() {
        return allItemsInSection;
    }

    public void setAllItemsInSection(ArrayList<Object> allItemsInSection) {
        this.allItemsInSection = allItemsInSection;
    }
}
