/*
 * Parent activity that applies the signed-in user's theme and status bar colour on creation, marks
 * the socket connection active on resume, and records the last active time once the app leaves the
 * foreground. It also provides helpers for toolbar tinting, menu icons and starting group or
 * broadcast creation through CommonActivity.
 */
package com.synomex;

import android.content.ComponentCallbacks2;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.synomex.model.AuthenticatedUser;
import com.synomex.socketio.SocketWatcher;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.ToolbarColorizeHelper;
import com.synomex.utils.Utility;

public class BaseCompatActivity extends AppCompatActivity implements ComponentCallbacks2
{
	private static final String					CLASSTAG						= BaseCompatActivity.class.getSimpleName();
	public AuthenticatedUser					authUser;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		authUser = AuthenticatedUser.currentUser();
		if (authUser != null)
		{
			// The theme is set before subclasses inflate their layouts so that their views pick it
			// up; with no user, the manifest theme stays.
			setTheme(ThemeUtils.getTheme(authUser.getThemeId(), true));
		}
		// Passing 0 selects the theme's colorPrimaryDark.
		setStatusBarColor(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppTrackerActivity.updateSocketConnectionState(true);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Checked after pausing: the time is stored only when no screen of the app is in the
		// foreground, so moving between screens does not count.
		if (!Utility.isAppOnForeground(App.getInstance().getApplicationContext())) {
			LogUtility.printInfoMessage("Application went to background");
			SocketWatcher.getInstance().updateLastActiveTime(System.currentTimeMillis());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				supportFinishAfterTransition();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only on API 21 and above. 0 uses colorPrimaryDark resolved from the current theme and any
	 * other value is used directly, except when Utility.isRoofingSouthwest is true, where a colour
	 * derived from "#3c3c3c" is used. Exceptions are ignored.
	 */
	public void setStatusBarColor(int statusBarColor)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			TypedValue typedValue = new TypedValue();
			Theme theme = getTheme();
			theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
			try
			{
				if (Utility.isRoofingSouthwest())
				{
					getWindow().setStatusBarColor(Utility.changeColorToPrimaryHSB("#3c3c3c"));
				}
				else
					getWindow().setStatusBarColor(statusBarColor == 0 ? typedValue.data : statusBarColor);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void setColorizeToolbar(Toolbar toolbar)
	{
		if (authUser == null)
		{
			authUser = AuthenticatedUser.currentUser();
		}

		// Theme 2 gets black toolbar icons and every other theme gets white. The current user must
		// not be null here.
		if (authUser.getThemeId() == 2)
		{
			ToolbarColorizeHelper.colorizeToolbar(toolbar, Color.BLACK, this);
		}
		else
		{
			ToolbarColorizeHelper.colorizeToolbar(toolbar, Color.WHITE, this);
		}
	}

	public void launchCreateBroadcastScreen()
	{
		CommonActivity.startActivity(this, CommonActivity.FragmentType.CREATE_BROADCAST);
	}

	public void launchCreateGroupScreen()
	{
		CommonActivity.startActivity(this, CommonActivity.FragmentType.CREATE_GROUP);
	}

	public void invalidate()
	{
		getSupportActionBar().invalidateOptionsMenu();
	}

	public void hideFileFilterView()
	{
		final View view = findViewById(android.R.id.text1);
		if (view != null)
		{
			// Posting with a 0 ms delay hides the view after the current message on the main queue
			// finishes.
			view.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					view.setVisibility(View.GONE);
				}
			}, 0);
		}
	}

	public void setMenuIcon(Menu menu, int menuId, int styleId)
	{
		// Replaces the icon only for an item that exists and already has an icon.
		if (menu.findItem(menuId) != null && menu.findItem(menuId).getIcon() != null)
		{
			menu.findItem(menuId).setIcon(ThemeUtils.getMenuIconDrawable(this, styleId));
		}
	}

	@Override
	public void onTrimMemory(int level) {
		try {
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			KinsisLog.sendExceptionLog("BaseCompactActivity :: onTrimMemmory : Exception = " + ex.getMessage());
		}
	}
}
