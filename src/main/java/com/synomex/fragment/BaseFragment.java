/*
 * Base class for framework fragments that provides shared action bar, options menu and search view
 * styling, plus simple input checks. The title and subtitle helpers all work on the action bar's
 * custom view and look up its navigationIcon, actionBarTitle and actionBarSubTitle children, so
 * that view must be installed first, for example by setActionBarView. Styling follows the current
 * user's theme id: theme 2 gets light-theme text colors and tinted icons, and other themes get
 * dark-theme text and white icons. onResume invalidates the options menu, so onPrepareOptionsMenu
 * runs again and re-themes the menu icons each time the fragment returns.
 */
package com.synomex.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public abstract class BaseFragment extends Fragment {

	/**
	 * Screen orientation captured in onCreate, as one of the Configuration orientation constants.
	 * Because the instance is retained, onCreate does not run again on rotation, so this keeps the
	 * value from the first creation.
	 */
	public int orientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientation = getResources().getConfiguration().orientation;
		// Setting Menu is Visible in Action Bar
		setHasOptionsMenu(true);
		// Retaining the instance keeps this fragment object and its fields across activity
		// recreation, such as a configuration change.
		setRetainInstance(true);
	}

	/**
	 * Returns the application level app context {@linkplain Context} object.
	 */
	public Context getAppContext() {
		// The application context outlives any activity, so it can be used for resources and
		// messages even while the fragment is detached.
		return App.getInstance().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// The Up/home item acts as the back button; returning true stops the activity from
		// handling the selection further.
		case android.R.id.home:
			getActivity().onBackPressed();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Icons are swapped before the superclass call, so the menu that is shown has the themed
		// drawables.
		changeToMenuItemIcon(menu);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Re-themes the icons of a fixed set of item ids; setMenuIcon skips any id that is not in this
	 * menu.
	 */
	private void changeToMenuItemIcon(Menu menu) {
		if (menu != null) {
			setMenuIcon(menu, R.id.action_search,
					R.drawable.ic_search_white_24dp);
			setMenuIcon(menu, R.id.menu_search,
					R.drawable.ic_search_white_24dp);

			setMenuIcon(menu, R.id.menu_create, R.drawable.ic_add_white_24dp);
			setMenuIcon(menu, R.id.action_full_screen,
					R.drawable.ic_fullscreen_white_24dp);

			setMenuIcon(menu, R.id.action_edit,
					R.drawable.ic_mode_edit_white_24dp);

			setMenuIcon(menu, R.id.action_share, R.drawable.ic_share_white_24dp);
			setMenuIcon(menu, R.id.menu_send, R.drawable.ic_send_white_24dp);
			setMenuIcon(menu, R.id.menu_overflow,
					R.drawable.ic_more_vert_white_24dp);
			setMenuIcon(menu, R.id.action_group_by,
					R.drawable.ic_filter_list_white_24dp);

		}
	}

	public void setMenuIcon(final Menu menu, final int menuItemId,
			final int resId) {
		// Only items that exist and already show an icon are changed, so items shown as text stay
		// as they are. A detached fragment is skipped because the themed drawable needs an
		// activity.
		if (menu.findItem(menuItemId) != null
				&& menu.findItem(menuItemId).getIcon() != null
				&& getActivity() != null) {
			menu.findItem(menuItemId).setIcon(
					ThemeUtils
							.getMenuIconDrawable(getActivity(), resId));
		}
	}

	public void setFavouriteMenuIcon(Menu menu, boolean isFavouriteFile) {
		MenuItem favItem = menu.findItem(R.id.action_favorite);
		setFavouriteMenuItemIcon(favItem, isFavouriteFile);

	}

	/**
	 * Picks the filled star for a favourite and the outlined star otherwise, then tints it.
	 * Example: a favourite gets a yellow filled star in any theme; a non-favourite gets an outline
	 * tinted with the dark-theme text color, or with the light-theme text color when the theme id
	 * is 2.
	 */
	public void setFavouriteMenuItemIcon(MenuItem favItem,
			boolean isFavouriteFile) {
		// Setting color filter to favourite icon in case of isFavourite style
		int resId = 0;
		if (isFavouriteFile) {
			resId = R.drawable.ic_star_white_24dp;
		} else {
			resId = R.drawable.ic_star_border_white_24dp;
		}

		int colorId = 0;
		if (isFavouriteFile) {
			colorId = R.color.color_yellow;
		} else {
			colorId = R.color.primary_text_default_material_dark;
		}

		// theme id 2 is the gray theme
		if (AuthenticatedUser.currentUser().getThemeId() == 2) {
			if(isFavouriteFile){
				colorId = R.color.color_yellow;
			}else{
				colorId = R.color.primary_text_default_material_light;
			}
		}

		// A new tinted drawable is built each call, but it is set only if the item exists and
		// already has an icon.
		Drawable d = ContextCompat.getDrawable(getAppContext(), resId);
		d.setColorFilter(getResources().getColor(colorId),
				PorterDuff.Mode.SRC_ATOP);
		if (favItem != null && favItem.getIcon() != null) {
			favItem.setIcon(d);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Make sure the options menu is refreshed when fragment is attaching to
		// the controller activity.
		getActivity().invalidateOptionsMenu();
	}

	public void hideActionBar() {
		getActivity().getActionBar().hide();
	}

	public void showActionBar() {
		getActivity().getActionBar().show();
	}

	/**
	 * Shows the navigation icon with its click listener and sets the title from a string resource,
	 * then hides the subtitle and lets updateStyle re-tint for the user's theme. Title and
	 * subtitle start in the dark-theme text color, and updateStyle replaces that color for theme
	 * 2.
	 */
	public void setActionBarTitle(final Activity activity,final int titleResId, final int navigationIcon,
			final OnClickListener onClickListener) {

		final ActionBar actionBar = activity.getActionBar();
		// getCustomView is used without a null check, so a custom view must already be set on the
		// action bar.
		View view = actionBar.getCustomView();

		ImageView imageView = (ImageView) view
				.findViewById(R.id.navigationIcon);

		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(navigationIcon);
		imageView.setOnClickListener(onClickListener);

		TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		title.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getActivity()));
		title.setText(titleResId);
		title.setTextColor(getResources().getColor(
				R.color.primary_text_default_material_dark));

		TextView subTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
		subTitle.setTextColor(getResources().getColor(
				R.color.primary_text_default_material_dark));
		subTitle.setVisibility(View.GONE);
		updateStyle(imageView, title, subTitle, navigationIcon);
	}

	/**
	 * For theme 2, tints the icon, title and subtitle with the light-theme text color. For other
	 * themes only the icon is tinted, with -1, which is opaque white as an ARGB int. Null views
	 * are skipped, so callers pass a null icon with navigationIcon -1 to restyle text only, and
	 * that id is never loaded. Any exception is printed and leaves the styling as it was.
	 */
	private void updateStyle(ImageView imageView,final TextView title,final TextView subTitle,
			final int navigationIcon) {
		try {
			int themeId = AuthenticatedUser.currentUser().getThemeId();
			// theme id 2 is the gray theme
			if(themeId==2){
				if (imageView != null) {
					Drawable d = getActivity().getResources()
							.getDrawable(navigationIcon);

					d.setColorFilter(
							getResources().getColor(
									R.color.primary_text_default_material_light),
							PorterDuff.Mode.SRC_ATOP);
					imageView.setImageDrawable(d);
				}

				if (title != null) {
					title.setTextColor(getResources().getColor(
							R.color.primary_text_default_material_light));
				}

				if (subTitle != null) {
					subTitle.setTextColor(getResources().getColor(
							R.color.primary_text_default_material_light));
				}
			}else{
				if (imageView != null) {
					Drawable d = getActivity().getResources()
							.getDrawable(navigationIcon);
					d.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
					imageView.setImageDrawable(d);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same steps as the resource-id overload, but the title text comes from a string.
	 */
	public void setActionBarTitle(Activity activity, String titlestr,
			int navigationIcon, OnClickListener onClickListener) {
		final ActionBar actionBar = activity.getActionBar();
		View view = actionBar.getCustomView();

		ImageView imageView = (ImageView) view
				.findViewById(R.id.navigationIcon);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(navigationIcon);
		imageView.setOnClickListener(onClickListener);

		TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		title.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getActivity()));
		title.setTextColor(getResources().getColor(
				R.color.primary_text_default_material_dark));

		title.setText(titlestr);

		TextView subTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
		subTitle.setTextColor(getResources().getColor(
				R.color.primary_text_default_material_dark));
		subTitle.setVisibility(View.GONE);

		updateStyle(imageView, title, subTitle, navigationIcon);
	}

	/**
	 * Shows the subtitle in the regular typeface; unlike setActionBarSubTitle, it neither checks
	 * for a detached fragment nor applies theme colors.
	 */
	public void setCustomActionBarSubTitle(String subTitleString) {
		final ActionBar actionBar = getActivity().getActionBar();
		View view = actionBar.getCustomView();
		TextView subTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
		subTitle.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getActivity()));
		subTitle.setVisibility(View.VISIBLE);
		subTitle.setText(subTitleString);
	}

	/**
	 * Static helper that sets the navigation icon to the back arrow, makes it press back on the
	 * given activity and sets the title; it applies no theme tint.
	 */
	public static void setActionBar(final Activity activity,final ActionBar actionBar, final int resId) {
		View view = actionBar.getCustomView();

		ImageView imageView = (ImageView) view
				.findViewById(R.id.navigationIcon);

		imageView.setImageResource(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}

		});

		TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		title.setTypeface(TypefaceUtils.getRobotoMediumTypeface(activity));
		title.setText(resId);
	}

	/**
	 * Looks up the activity when clicked, so it presses back on whichever activity hosts the
	 * fragment at that moment.
	 */
	public OnClickListener onBackButtonPressListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().onBackPressed();
		}
	};

	public void setCustomActionBarTitle(int titleResId,
			OnClickListener listener) {
		setActionBarTitle(getActivity(), titleResId,
				R.drawable.abc_ic_ab_back_mtrl_am_alpha, listener);
	}

	/**
	 * Uses the back arrow together with the shared back-press listener.
	 */
	public void setCustomActionBarTitle(int titleResId) {
		setActionBarTitle(getActivity(), titleResId,
				R.drawable.abc_ic_ab_back_mtrl_am_alpha,
				onBackButtonPressListener);
	}

	public void setCustomActionBarTitle(String string) {
		setActionBarTitle(getActivity(), string,
				R.drawable.abc_ic_ab_back_mtrl_am_alpha,
				onBackButtonPressListener);
	}

	/**
	 * GONE frees the icon's layout space, unlike INVISIBLE.
	 */
	public void showOrHideBackButton(boolean status) {
		final ActionBar actionBar = getActivity().getActionBar();

		ImageView navigationIcon = (ImageView) actionBar.getCustomView()
				.findViewById(R.id.navigationIcon);
		navigationIcon.setVisibility(status ? View.VISIBLE : View.GONE);
	}

	/**
	 * Installs the layout that every title and subtitle helper reads, so it has to be called
	 * before them.
	 */
	public void setActionBarView() {
		final android.app.ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(R.layout.action_bar_custon_view);

	}

	/**
	 * Sets the title and hides the subtitle but applies no theme colors, unlike the String
	 * overload.
	 */
	public void setActionBarTitle(int resId) {
		final android.app.ActionBar actionBar = getActivity().getActionBar();
		View view = actionBar.getCustomView();
		TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		TextView subTitle = (TextView) view
				.findViewById(R.id.actionBarSubTitle);
		title.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getActivity()));
		subTitle.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getActivity()));
		title.setText(resId);
		subTitle.setVisibility(View.GONE);
	}

	public void setActionBarTitle(String strTitle) {
		setActionBarTitle(strTitle, false);
	}

	/**
	 * Passes null and -1 to updateStyle, so only the text colors follow the theme.
	 */
	public void setActionBarTitle(String strTitle, boolean isSubTitleVisible) {
		final ActionBar actionBar = getActivity().getActionBar();
		View view = actionBar.getCustomView();
		TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		TextView subTitle = (TextView) view
				.findViewById(R.id.actionBarSubTitle);
		title.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getActivity()));
		subTitle.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getActivity()));
		title.setText(strTitle);
		subTitle.setVisibility(isSubTitleVisible ? View.VISIBLE : View.GONE);
		updateStyle(null, title, subTitle, -1);
	}

	/**
	 * Static variant without theme styling, callable from an activity that has no fragment.
	 */
	public static void setActionBarTitle(Activity activity, String strTitle) {
		final ActionBar actionBar = activity.getActionBar();
		View view = actionBar.getCustomView();
		TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		TextView subTitle = (TextView) view
				.findViewById(R.id.actionBarSubTitle);
		title.setTypeface(TypefaceUtils.getRobotoMediumTypeface(activity));
		subTitle.setTypeface(TypefaceUtils.getRobotoRegularTypeface(activity));
		title.setText(strTitle);
		subTitle.setVisibility(View.GONE);
	}

	public static void enableBackButton(Activity activity) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public static void disableBackButton(Activity activity) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Returns silently when detached; otherwise it shows the subtitle and applies the theme color
	 * to that view alone.
	 */
	public void setActionBarSubTitle(String subTitle) {
		if (getActivity() != null) {
			final ActionBar actionBar = getActivity().getActionBar();
			TextView actionBarSubTitle = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionBarSubTitle);
			actionBarSubTitle.setVisibility(View.VISIBLE);
			actionBarSubTitle.setText(subTitle);
			actionBarSubTitle.setTypeface(TypefaceUtils
					.getRobotoRegularTypeface(getActivity()));
			updateStyle(null, null, actionBarSubTitle, -1);
		}
	}

	public void hideActionBarSubTitle() {
		if (getActivity() != null) {
			final ActionBar actionBar = getActivity().getActionBar();
			TextView actionBarSubTitle = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionBarSubTitle);
			actionBarSubTitle.setVisibility(View.GONE);
		}
	}

	public void setActionBarIcon(Drawable drawable) {
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setIcon(drawable);
	}

	/**
	 * Failures, such as a missing customActionBarLayoutId view, are logged rather than thrown.
	 */
	public void setOnClickListenerForActionBarTitle(OnClickListener listener) {
		try {
			final ActionBar actionBar = getActivity().getActionBar();

			LinearLayout titleLayout = (LinearLayout) actionBar.getCustomView()
					.findViewById(R.id.customActionBarLayoutId);
			titleLayout.setOnClickListener(listener);
		} catch (Exception ex) {
			LogUtility.printErrorMessage(
					BaseFragment.class.getSimpleName(), ex);
		}
	}

	/**
	 * Callback for the end of an upload, given the request and an error object.
	 */
	public interface OnUploadListener {
		public void onUploadFinish(ServiceRequest request, com.synomex.model.Error error);
	}

	/**
	 * restartLoader discards any existing loader with this id and starts a fresh one, while
	 * initLoader reuses an existing loader and its data. Neither call passes an argument bundle.
	 */
	public <T> void initLoader(final boolean canResetLoader, final int loaderId,
			final LoaderManager.LoaderCallbacks<T> loaderCallBack) {
		if (canResetLoader) {
			getLoaderManager().restartLoader(loaderId, null, loaderCallBack);
		} else {
			getLoaderManager().initLoader(loaderId, null, loaderCallBack);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	// This method is written to validate domain.
	public boolean validateDomain(final String domain) {
		// Rejects empty input and names that start or end with a hyphen, showing a message for
		// each; everything else passes. Example: "-corp" and "corp-" fail, while "my-corp" passes.
		boolean status = false;
		if (Utility.isEmpty(domain)) {
			Utility.showMessage(getAppContext(),
					getString(R.string.err_please_enter_domain));
		} else if (domain.startsWith("-") || domain.endsWith("-")) {
			Utility.showMessage(getAppContext(),
					getString(R.string.err_please_enter_valid_domain));
		} else {
			status = true;
		}
		return status;
	}

	// This method is written to validate email address.
	public boolean isVaildMailId(String emailString) {
		boolean status = false;
		if (Utility.isEmpty(emailString)) {
			Utility.showMessage(getAppContext(),
					getString(R.string.err_please_fill_the_email_address));
		} else {
			try {
				Pattern pattern = Pattern
						.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
				status = pattern.matcher(emailString).matches();

				// Input that does not match shows a message and returns false; an exception also
				// leaves the result false.
				if (!status) {
					Utility.showMessage(getAppContext(),
							getString(R.string.err_please_enter_vaild_email_address));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	
	public void setSearchViewHintAndTextColor(View view) {
		// theme id 2 is the gray theme
		boolean isThemeGray = AuthenticatedUser.currentUser().getThemeId() == 2 ? true
				: false;

		// The framework's search text id is looked up by name at runtime; if no matching text view
		// is found, nothing changes.
		int themeId = view.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) view.findViewById(themeId);
		if (textView != null) {
			// Gray theme uses black text with a gray hint; other themes use white for both.
			textView.setTextColor(isThemeGray ? Color.BLACK : Color.WHITE);
			textView.setHintTextColor(isThemeGray ? Color.GRAY : Color.WHITE);
		}
	}
	
	public void setSearchCompatViewHintAndTextColor(View view) {
		// theme id 2 is the gray theme
		boolean isThemeGray = AuthenticatedUser.currentUser().getThemeId() == 2 ? true
				: false;
		// Uses the app's own search_src_text id, the one the support SearchView uses, rather than
		// the framework id.
		SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) view.findViewById(R.id.search_src_text);
        if(searchEditText != null) {
            // Reset the cursor drawable so the cursor follows the text color
            try {
                Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorDrawableField.setAccessible(true);
                cursorDrawableField.set(searchEditText, 0);
            } catch (Exception ignored) {

            }
            // Colors are applied even if the reflective cursor reset failed.
            searchEditText.setTextColor(isThemeGray ? Color.BLACK : Color.WHITE);
            searchEditText.setHintTextColor(isThemeGray ? Color.GRAY : Color.WHITE);
        }
	}
	
	 public void clearSearchViewQuery(View view) {
		 // Clears the text field and hides the keyboard; for a framework SearchView it also resets
		 // the query, and passing false keeps that empty query from being submitted.
		 int searchSrcTextId = view.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		 EditText searchEditText = (EditText) view.findViewById(searchSrcTextId);
		 if(searchEditText != null){
			searchEditText.setText("");
			Utility.hideSoftKeyboard(getAppContext(), searchEditText.getWindowToken());
			if(view instanceof android.widget.SearchView){
				 ((android.widget.SearchView) view).setQuery("", false);
			}
		 }
	 }
	 
	 /**
	  * Size is in scaled pixels, so it follows the user's font-size setting; nothing happens when
	  * the fragment is detached.
	  */
	 public void setActionBarTitleFont(int fontsize){
		 if(getActivity() != null) {
			 View view = getActivity().getActionBar().getCustomView();
			 TextView title = (TextView) view.findViewById(R.id.actionBarTitle);
		     title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
		}
	 }
	 
	 /**
	  * Same as setActionBarTitleFont, applied to the subtitle.
	  */
	 public void setActionBarSubTitleFont(int fontsize){
		 if(getActivity() != null) {
			 View view = getActivity().getActionBar().getCustomView();
			 TextView subTitle = (TextView) view.findViewById(R.id.actionBarSubTitle);
			 subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
		 }
	 }
	 
}
