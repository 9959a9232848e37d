/*
 * Base for support-library fragments that sets up a menu and a retained instance, and supplies
 * shared toolbar and search helpers. On each resume it invalidates the options menu unless the
 * host is a FileActivity; onPrepareOptionsMenu then swaps themed icons into the item ids it knows.
 * The action bar title helpers expect a custom view holding actionBarTitle and actionBarSubTitle.
 * initLoader chooses between starting and restarting a loader from a flag.
 */
package com.synomex.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.FileActivity;
import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

import java.lang.reflect.Field;

public abstract class SupportBaseFragment extends Fragment {
	public int orientation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Orientation is recorded once, when the fragment is created.
        orientation = getResources().getConfiguration().orientation;
		setHasOptionsMenu(true);
		// Retaining the instance keeps field values when the activity is recreated.
		setRetainInstance(true);
	}

	public Context getAppContext(){
		return App.getInstance().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void setMenuIcon(Menu menu, int menuId, int icon) {
		// Only items that exist and already have an icon get the themed drawable, so the list
		// below can name ids that a given menu lacks.
		if (menu.findItem(menuId) != null
				&& menu.findItem(menuId).getIcon() != null) {
			menu.findItem(menuId).setIcon(ThemeUtils.getMenuIconDrawable(getActivity(), icon));
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if(!(getActivity() instanceof FileActivity)) {
			// Invalidating the menu makes onPrepareOptionsMenu run again, reapplying the themed
			// icons.
			getActivity().invalidateOptionsMenu();
		}
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Icons are swapped before the superclass runs.
		changeToMenuItemIcon(menu);
		super.onPrepareOptionsMenu(menu);
	}

	private void changeToMenuItemIcon(Menu menu) {
		if (menu != null) {
			setMenuIcon(menu, R.id.action_search, R.drawable.ic_search_white_24dp);
			setMenuIcon(menu, R.id.menu_search, R.drawable.ic_search_white_24dp);
			setMenuIcon(menu, R.id.menu_create, R.drawable.ic_add_white_24dp);
			setMenuIcon(menu, R.id.action_full_screen, R.drawable.ic_fullscreen_white_24dp);
			setMenuIcon(menu, R.id.action_edit, R.drawable.ic_mode_edit_white_24dp);
			setMenuIcon(menu, R.id.action_share, R.drawable.ic_share_white_24dp);
			setMenuIcon(menu, R.id.menu_send, R.drawable.ic_send_white_24dp);
			setMenuIcon(menu, R.id.menu_overflow, R.drawable.ic_more_vert_white_24dp);
			setMenuIcon(menu, R.id.action_group_by, R.drawable.ic_filter_list_white_24dp);

		}
	}

	/**
	 * The title helpers hide the subtitle, and setActionBarSubTitle shows it again.
	 */
	public void setActionBarTitle(int resId) {
		ActionBar ab = getActivity().getActionBar();
		View view = ab.getCustomView();
		TextView actionBarTitle = (TextView) view.findViewById(R.id.actionBarTitle);
		TextView actionBarSubTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
		actionBarTitle.setText(resId);
		actionBarSubTitle.setVisibility(View.GONE);
	}
	public void setActionBarTitle(String strTitle) {
		ActionBar ab = getActivity().getActionBar();
		View view = ab.getCustomView();
		TextView actionBarTitle = (TextView) view.findViewById(R.id.actionBarTitle);
		TextView actionBarSubTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
		actionBarTitle.setText(strTitle);
		actionBarSubTitle.setVisibility(View.GONE);
	}

	public static void enableBackButton(Activity activity){
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public static void disableBackButton(Activity activity){
		activity.getActionBar().setDisplayHomeAsUpEnabled(false);
	}

	public void setActionBarSubTitle(String subTitle) {
		ActionBar ab = getActivity().getActionBar();
		View view = ab.getCustomView();
		TextView actionBarSubTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
		actionBarSubTitle.setVisibility(View.VISIBLE);
		actionBarSubTitle.setText(subTitle);
	}
	public void setActionBarIcon(Drawable icon) {
		ActionBar ab = getActivity().getActionBar();
		ab.setIcon(icon);
	}

	public static void setSearchCompatViewHintAndTextColor(View view) {
		// Gray theme gets black text with a gray hint; every other theme gets white for both.
		boolean isThemeGray = (AuthenticatedUser.currentUser().getThemeId() == AuthenticatedUser.THEME_GRAY)? true:false;
		SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete)
				view.findViewById(R.id.search_src_text);

		if (mSearchSrcTextView!= null) {
			// clear the custom cursor drawable so the default text cursor is used
			try {
				Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
				mCursorDrawableRes.setAccessible(true);
				mCursorDrawableRes.set(mSearchSrcTextView, 0);
			} catch(Exception e) {}

			mSearchSrcTextView.setTextColor(isThemeGray? Color.BLACK: Color.WHITE);
			mSearchSrcTextView.setHintTextColor(isThemeGray? Color.GRAY :Color.WHITE);
		}
	}

	public void clearSearchViewQuery(View view) {
		SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete)
				view.findViewById(R.id.search_src_text);
		if(mSearchSrcTextView != null) {
			mSearchSrcTextView.setText("");
			Utility.hideSoftKeyboard(getAppContext(), mSearchSrcTextView.getWindowToken());
			// The framework SearchView query is also reset, passing false so no submit fires.
			if(view instanceof android.widget.SearchView) {
				((android.widget.SearchView)view).setQuery("", false);
			}
		}
	}

	public abstract void initView(View view);

	public <T> void initLoader(boolean canReset, int LOADER_ID, LoaderManager.LoaderCallbacks<T> loaderCallbacks){
		// restartLoader drops any loader under that id and starts over, while initLoader reuses an
		// existing one and its last data.
		if (canReset) {
			getLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks);
		} else {
			getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
		}

	}

}
