/*
 * Paints a toolbar's title and subtitle in one colour and applies a single SRC_ATOP filter to the
 * navigation icon, the overflow icon and each menu item's icon. Only items present at call time
 * are tinted, and a null toolbar is ignored.
 */
package com.synomex.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints the title, navigation icon, overflow icon and menu icons of a toolbar with one colour.
 */
public final class ToolbarColorizeHelper {

    private ToolbarColorizeHelper() {
    }

    public static void colorizeToolbar(Toolbar toolbar, int color, Activity activity) {
        if (toolbar == null) {
            return;
        }
        // SRC_ATOP keeps each icon's transparency and replaces its colour.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        tint(toolbar.getNavigationIcon(), colorFilter);
        tint(toolbar.getOverflowIcon(), colorFilter);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tint(item.getIcon(), colorFilter);
        }
    }

    private static void tint(Drawable drawable, PorterDuffColorFilter colorFilter) {
        if (drawable != null) {
            // mutate keeps the filter off other users of the same drawable resource.
            drawable.mutate().setColorFilter(colorFilter);
        }
    }
}
