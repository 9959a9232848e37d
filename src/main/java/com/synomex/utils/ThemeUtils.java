package com.synomex.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.widget.Button;

import com.synomex.App;
import com.synomex.R;
import com.synomex.model.AuthenticatedUser;

public class ThemeUtils {

    /**
     * Returns a style resource: the MaterialTheme_Base family when isAppCompActivity is true,
     * otherwise the AppTheme family. Every branch, including default, assigns a style, so the
     * initial 0 is never returned. Example: THEME_RED with isAppCompActivity false gives
     * R.style.AppTheme_Red, and with true gives R.style.MaterialTheme_Base_Red.
     */
    @SuppressWarnings("deprecation")
    public static int getTheme(int themeId, boolean isAppCompActivity){
        int selectedThemeId = 0;
        switch (themeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base : R.style.AppTheme;
                break;
            case AuthenticatedUser.THEME_GRAY:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Gray : R.style.AppTheme_Gray;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Dark_Blue : R.style.AppTheme_Dark_Blue;
                break;
            case AuthenticatedUser.THEME_RED:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Red : R.style.AppTheme_Red;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Purple : R.style.AppTheme_Purple;
                break;
            case AuthenticatedUser.THEME_CYNA:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Cyna : R.style.AppTheme_Cyna;
                break;
            case AuthenticatedUser.THEME_GREEN:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Green : R.style.AppTheme_Green;
                break;
            case AuthenticatedUser.THEME_BLUE:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Blue : R.style.AppTheme_Blue;
                break;
            case AuthenticatedUser.THEME_PINK:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Pink : R.style.AppTheme_Pink;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Yellow: R.style.AppTheme_Yellow;
                break;
            case AuthenticatedUser.THEME_DARK:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base_Dark : R.style.AppTheme_Dark;
                break;

            // Unknown theme ids get the same styles as THEME_DEFAULT, unlike getValidThemeId,
            // which maps them to THEME_GRAY.
            default:
                selectedThemeId = isAppCompActivity ? R.style.MaterialTheme_Base : R.style.AppTheme;
                break;
        }
        return selectedThemeId;
    }

    /**
     * Loads the icon and tints it with PorterDuff SRC_ATOP, so the icon's opaque pixels take the
     * colour and its transparent areas stay clear. The gray theme gets the light-material text
     * colour. Every other theme, and the case with no signed-in user, gets the dark-material one.
     */
    public static Drawable getMenuIconDrawable(Activity activity, int menuIcon) {
        AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        int color = R.color.primary_text_default_material_dark;
        if (authUser != null && authUser.getThemeId() == AuthenticatedUser.THEME_GRAY) {
            color = R.color.primary_text_default_material_light;
        }
        Drawable iconDrawable;
        // With no activity, resources come from the App singleton's application context, so the
        // method also works outside an activity.
        if (activity == null) {
            iconDrawable =  App.getInstance().getApplicationContext().getResources().getDrawable(menuIcon);
        } else {
            iconDrawable = activity.getResources().getDrawable(menuIcon);
        }

        // The colour lookup repeats the same activity-or-application choice, so a null activity is
        // never dereferenced here either.
        iconDrawable.setColorFilter(activity == null? App.getInstance().getApplicationContext().getResources().getColor(color) : activity.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        return iconDrawable;
    }

    /**
     * Requires a signed-in user, because the result of currentUser() is dereferenced without a
     * null check.
     */
    public static void changedButtonStyle(Button button){
        changedButtonStyle(button, AuthenticatedUser.currentUser().getThemeId());
    }
    /**
     * Starts from a rounded blue background with white text, which THEME_DEFAULT and unknown ids
     * keep. Gray switches to black text on a gray background. Every other theme changes only the
     * background drawable, and the text stays white. Example: THEME_PINK gives rounded_pink_bg
     * with white text.
     */
    @SuppressWarnings("deprecation")
    public static void changedButtonStyle(Button button, int themeId){
        int curThemeId = themeId;
        int bgResId = R.drawable.rounded_blue_bg;
        int txtColor = Color.WHITE;
        switch (curThemeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                break;
            case AuthenticatedUser.THEME_GRAY:
                txtColor = Color.BLACK;
                bgResId = R.drawable.rounded_gray_bg;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                bgResId =R.drawable.rounded_dark_blue_bg;
                break;
            case AuthenticatedUser.THEME_RED:
                bgResId =R.drawable.rounded_red_bg;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                bgResId =R.drawable.rounded_purple_bg;
                break;
            case AuthenticatedUser.THEME_CYNA:
                bgResId =R.drawable.rounded_cyna_bg;
                break;
            case AuthenticatedUser.THEME_GREEN:
                bgResId =R.drawable.rounded_green_theme_bg;
                break;
            case AuthenticatedUser.THEME_BLUE:
                bgResId =R.drawable.rounded_blue_theme_bg;
                break;
            case AuthenticatedUser.THEME_PINK:
                bgResId =R.drawable.rounded_pink_bg;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                bgResId =R.drawable.rounded_yellow_bg;
                break;
            case AuthenticatedUser.THEME_DARK:
                bgResId =R.drawable.rounded_dark_bg;
                break;
            default:

                break;
        }
        button.setBackgroundResource(bgResId);
        button.setTextColor(txtColor);
    }

    /**
     * Applies the current user's style to the application. With no signed-in user it does nothing,
     * and the existing theme stays in place.
     */
    public static void setTheme(Application curApp, boolean isAppCompActivity){
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        if (authenticatedUser != null) {
            curApp.setTheme(ThemeUtils.getTheme(authenticatedUser.getThemeId(), isAppCompActivity));
        }
    }
    /**
     * Same as the Application overload but for one activity. As with Activity.setTheme in general,
     * it must run before views are inflated for them to pick up the style.
     */
    public static void setTheme(Activity curActivity, boolean isAppCompActivity){
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        if (authenticatedUser != null) {
            curActivity.setTheme(ThemeUtils.getTheme(authenticatedUser.getThemeId(), isAppCompActivity));
        }
    }
    /**
     * The effective theme comes from the passed user, else from the current user. The curThemeId
     * argument is used only when neither is available. Example: curThemeId THEME_RED with a user
     * whose theme is THEME_GRAY paints color_gray_primary.
     */
    @SuppressWarnings("deprecation")
    public static void changedActionBarBgColorByTheme(Context context, ActionBar actionBar, AuthenticatedUser authenticatedUser, int curThemeId){
        if (authenticatedUser == null) {
            authenticatedUser = AuthenticatedUser.currentUser();
        }
        // Replacing the id only when it differs has the same effect as always taking the user's
        // theme.
        if (authenticatedUser!=null && authenticatedUser.getThemeId() != curThemeId){
            curThemeId = authenticatedUser.getThemeId();
        }

        // This stays 0 for unknown theme ids, and the guard below then leaves the action bar
        // untouched.
        int colorResId = 0;
        switch (curThemeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                colorResId = R.color.color_primary;
                break;
            case AuthenticatedUser.THEME_GRAY:
                colorResId = R.color.color_gray_primary;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                colorResId = R.color.color_dark_blue_primary;
                break;
            case AuthenticatedUser.THEME_RED:
                colorResId = R.color.color_red_primary;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                colorResId = R.color.color_purple_primary;
                break;
            case AuthenticatedUser.THEME_CYNA:
                colorResId = R.color.color_cyna_primary;
                break;
            case AuthenticatedUser.THEME_GREEN:
                colorResId = R.color.color_green_primary;
                break;
            case AuthenticatedUser.THEME_BLUE:
                colorResId = R.color.color_blue_primary;
                break;
            case AuthenticatedUser.THEME_PINK:
                colorResId = R.color.color_pink_primary;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                colorResId = R.color.color_yellow_primary;
                break;
            case AuthenticatedUser.THEME_DARK:
                colorResId = R.color.color_dark_primary;
                break;
            default:

                break;
        }

        // The colour resource is loaded as a drawable. Any failure in loading or setting it is
        // printed rather than thrown, so styling never crashes the caller.
        if(actionBar != null && colorResId != 0){
            try {
                actionBar.setBackgroundDrawable(context.getResources().getDrawable(colorResId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tints the toolbar black for theme 2 and white for every other theme, or with no user.
     */
    public static void setColorizeToolbar(Toolbar toolbar, AuthenticatedUser authUser, Activity activity){
        // Falls back to the current user. If there is still no user, the toolbar is tinted white.
        if (authUser == null){
            authUser = AuthenticatedUser.currentUser();
        }
        if (authUser != null && authUser.getThemeId() == AuthenticatedUser.THEME_GRAY){
            ToolbarColorizeHelper.colorizeToolbar(toolbar, Color.BLACK, activity);
        } else {
            ToolbarColorizeHelper.colorizeToolbar(toolbar, Color.WHITE, activity);
        }
    }
    /**
     * Passes the user straight to getPrimaryColor without a currentUser() fallback, so a null user
     * paints the gray primary colour. Exceptions from resource lookup are printed and swallowed.
     */
    @SuppressWarnings("deprecation")
    public static void changedToolbarBgColorByTheme(Context context, Toolbar toolbar, AuthenticatedUser authenticatedUser){
        if (toolbar != null){
            try {
                toolbar.setBackgroundColor(context.getResources().getColor(getPrimaryColor(authenticatedUser)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Does nothing when the user is null, unlike the toolbar method. The background uses
     * getPrimaryColor. Gray uses light-material disabled and default text colours for unselected
     * and selected tabs. Other themes use tab_unselected_color and the dark-material default text
     * colour.
     */
    public static void changedTabLayoutBgColorByTheme(Context context, TabLayout tabLayout, AuthenticatedUser authenticatedUser){
        if (tabLayout != null && authenticatedUser != null){
            tabLayout.setBackgroundColor(context.getResources().getColor(ThemeUtils.getPrimaryColor(authenticatedUser)));
            if (authenticatedUser.getThemeId() == AuthenticatedUser.THEME_GRAY) {
                tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.primary_text_disabled_material_light),
                        ContextCompat.getColor(context, R.color.primary_text_default_material_light));
            } else {
                tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.tab_unselected_color),
                        ContextCompat.getColor(context, R.color.primary_text_default_material_dark));
            }
        }
    }
    /**
     * A null user is treated as the gray theme. An unknown theme id keeps the initial
     * color_primary, the same value THEME_DEFAULT gets. Example: a null user gives
     * color_gray_primary, and THEME_BLUE gives color_blue_primary.
     */
    public static int getPrimaryColor(AuthenticatedUser authenticatedUser){
        int curThemeId = authenticatedUser != null? authenticatedUser.getThemeId() : AuthenticatedUser.THEME_GRAY;
        int colorResId = R.color.color_primary;
        switch (curThemeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                colorResId = R.color.color_primary;
                break;
            case AuthenticatedUser.THEME_GRAY:
                colorResId = R.color.color_gray_primary;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                colorResId = R.color.color_dark_blue_primary;
                break;
            case AuthenticatedUser.THEME_RED:
                colorResId = R.color.color_red_primary;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                colorResId = R.color.color_purple_primary;
                break;
            case AuthenticatedUser.THEME_CYNA:
                colorResId = R.color.color_cyna_primary;
                break;
            case AuthenticatedUser.THEME_GREEN:
                colorResId = R.color.color_green_primary;
                break;
            case AuthenticatedUser.THEME_BLUE:
                colorResId = R.color.color_blue_primary;
                break;
            case AuthenticatedUser.THEME_PINK:
                colorResId = R.color.color_pink_primary;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                colorResId = R.color.color_yellow_primary;
                break;
            case AuthenticatedUser.THEME_DARK:
                colorResId = R.color.color_dark_primary;
                break;
            default:

                break;
        }
        return colorResId;
    }
    /**
     * Mirrors getPrimaryColor with the *_primary_dark_700 variants. A null user maps to the gray
     * variant, and an unknown id keeps color_primary_dark_700.
     */
    public static int getDarkPrimaryColor(AuthenticatedUser authenticatedUser){
        int curThemeId = authenticatedUser != null? authenticatedUser.getThemeId() : AuthenticatedUser.THEME_GRAY;
        int colorResId = R.color.color_primary_dark_700;
        switch (curThemeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                colorResId = R.color.color_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_GRAY:
                colorResId = R.color.color_gray_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                colorResId = R.color.color_dark_blue_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_RED:
                colorResId = R.color.color_red_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                colorResId = R.color.color_purple_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_CYNA:
                colorResId = R.color.color_cyna_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_GREEN:
                colorResId = R.color.color_green_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_BLUE:
                colorResId = R.color.color_blue_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_PINK:
                colorResId = R.color.color_pink_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                colorResId = R.color.color_yellow_primary_dark_700;
                break;
            case AuthenticatedUser.THEME_DARK:
                colorResId = R.color.color_dark_primary_dark_700;
                break;
            default:

                break;
        }
        return colorResId;
    }
    /**
     * THEME_DEFAULT, THEME_GRAY and unknown ids all give color_secondary_primary_300. Every other
     * theme has its own *_secondary colour, and a null user again counts as gray.
     */
    public static int getSecondaryColor(AuthenticatedUser authenticatedUser){
        int curThemeId = authenticatedUser != null? authenticatedUser.getThemeId() : AuthenticatedUser.THEME_GRAY;
        int colorResId = R.color.color_secondary_primary_300;
        switch (curThemeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                colorResId = R.color.color_secondary_primary_300;
                break;
            case AuthenticatedUser.THEME_GRAY:
                colorResId = R.color.color_secondary_primary_300;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                colorResId = R.color.color_dark_blue_secondary;
                break;
            case AuthenticatedUser.THEME_RED:
                colorResId = R.color.color_red_secondary;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                colorResId = R.color.color_purple_secondary;
                break;
            case AuthenticatedUser.THEME_CYNA:
                colorResId = R.color.color_cyna_secondary;
                break;
            case AuthenticatedUser.THEME_GREEN:
                colorResId = R.color.color_green_secondary;
                break;
            case AuthenticatedUser.THEME_BLUE:
                colorResId = R.color.color_blue_secondary;
                break;
            case AuthenticatedUser.THEME_PINK:
                colorResId = R.color.color_pink_secondary;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                colorResId = R.color.color_yellow_secondary;
                break;
            case AuthenticatedUser.THEME_DARK:
                colorResId = R.color.color_dark_secondary;
                break;
            default:

                break;
        }
        return colorResId;
    }
    /**
     * Matches getSecondaryColor except for THEME_DARK_BLUE, which here gives
     * color_secondary_primary_300 instead of color_dark_blue_secondary.
     */
    public static int getTextColorByTheme(AuthenticatedUser authenticatedUser){
        int curThemeId = authenticatedUser != null? authenticatedUser.getThemeId() : AuthenticatedUser.THEME_GRAY;
        int colorResId = R.color.color_secondary_primary_300;
        switch (curThemeId) {
            case AuthenticatedUser.THEME_DEFAULT:
                colorResId = R.color.color_secondary_primary_300;
                break;
            case AuthenticatedUser.THEME_GRAY:
                colorResId = R.color.color_secondary_primary_300;
                break;
            case AuthenticatedUser.THEME_DARK_BLUE:
                colorResId = R.color.color_secondary_primary_300;
                break;
            case AuthenticatedUser.THEME_RED:
                colorResId = R.color.color_red_secondary;
                break;
            case AuthenticatedUser.THEME_PURPLE:
                colorResId = R.color.color_purple_secondary;
                break;
            case AuthenticatedUser.THEME_CYNA:
                colorResId = R.color.color_cyna_secondary;
                break;
            case AuthenticatedUser.THEME_GREEN:
                colorResId = R.color.color_green_secondary;
                break;
            case AuthenticatedUser.THEME_BLUE:
                colorResId = R.color.color_blue_secondary;
                break;
            case AuthenticatedUser.THEME_PINK:
                colorResId = R.color.color_pink_secondary;
                break;
            case AuthenticatedUser.THEME_YELLOW:
                colorResId = R.color.color_yellow_secondary;
                break;
            case AuthenticatedUser.THEME_DARK:
                colorResId = R.color.color_dark_secondary;
                break;
            default:

                break;
        }
        return colorResId;
    }

    /**
     * Returns the id unchanged when it is one of the eleven known theme constants, and THEME_GRAY
     * otherwise. Normalising first changes later lookups. An unknown id passed straight to
     * getTheme gets the default style, but after this method it gets the gray one.
     */
    public static int getValidThemeId(int currentId){
        int themeId = currentId;
        switch(currentId){
            case AuthenticatedUser.THEME_DEFAULT:
            case AuthenticatedUser.THEME_GRAY:
            case AuthenticatedUser.THEME_DARK_BLUE:
            case AuthenticatedUser.THEME_RED:
            case AuthenticatedUser.THEME_PURPLE:
            case AuthenticatedUser.THEME_CYNA:
            case AuthenticatedUser.THEME_GREEN:
            case AuthenticatedUser.THEME_BLUE:
            case AuthenticatedUser.THEME_PINK:
            case AuthenticatedUser.THEME_YELLOW:
            case AuthenticatedUser.THEME_DARK:
                themeId = currentId;
            break;
            default:
                themeId = AuthenticatedUser.THEME_GRAY;
            break;
        }
        return themeId;
    }
}
