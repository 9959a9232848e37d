/*
 * Holds a drawer entry's label, icon value and BaseActivity.DrawerItem kind in public fields set
 * by the constructor.
 */
package com.synomex.model;

import com.synomex.BaseActivity;

/**
 * An entry of the navigation drawer.
 */
public class NavigationDrawerItem {

    public String title;
    public int icon;
    public BaseActivity.DrawerItem type;

    public NavigationDrawerItem(String title, int icon, BaseActivity.DrawerItem type) {
        this.title = title;
        this.icon = icon;
        this.type = type;
    }
}
