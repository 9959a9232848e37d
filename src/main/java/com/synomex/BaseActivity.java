/*
 * Base activity that builds a left navigation drawer, fills the account header inside it, and
 * sends drawer taps either to new screens or to a listener set by the subclass. A subclass must
 * call initDrawer after setting a layout that contains drawer_layout, and before onPostCreate
 * runs, because initDrawer creates mDrawerToggle and onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected use it. The account header is refilled on every onResume from the current
 * user and organization, and a branding logo is then requested over the network. The clear-history
 * and email actions work on the fragment and the data passed in through setTargetFragment and
 * setDrawableCallBack.
 */
package com.synomex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.synomex.adapter.NavDrawerListAdapter;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.ChatMessageFragment;
import com.synomex.fragment.NoteFragment;
import com.synomex.fragment.PostFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NavigationDrawerItem;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.model.dto.RolePermissions;
import com.synomex.service.AppConfigManager;
import com.synomex.synchronizer.GetUserBrandingRESTClient;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MailUtility;
import com.synomex.utils.TopExceptionHandler;
import com.synomex.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BaseCompatActivity implements View.OnClickListener
{
    /**
     * Supplies the bundle that processEmailChat reads the chat's UserInfo from; it is set through
     * setDrawableCallBack.
     */
    private IDrawerCallBack																																																		iDrawerCallBack;
    /**
     * Fragment whose stored messages clearChatListener deletes; its runtime type decides which
     * clear method is called.
     */
    private Fragment																																																			targetFragment;
    public DrawerLayout																																																			mDrawerLayout;
    public ActionBarDrawerToggle																																																mDrawerToggle;
    private ListView																																																			mDrawerList;
    /**
     * Drawer entries built by initMainViewDrawerList and handed to the adapter at the end of
     * initDrawer.
     */
    private ArrayList<NavigationDrawerItem>																																																		navDrawerItemsForMessageView;
    private NavDrawerListAdapter																																																navigationDrawerAdapter;
    /**
     * Asked to close its floating action button each time the drawer finishes opening.
     */
    private OnFABListener																																																		fabListener;
    private Handler mHandler;
    protected Toolbar mToolbar;

    /**
     * Receives Contacts, File and Favorite taps so the host can switch tabs instead of starting a
     * screen; when it is null those taps only close the drawer.
     */
    private IOnClickDrawerItemListener																																					iOnClickDrawerItemListener;

    /**
     * Type tag stored in each NavigationDrawerItem and switched on by selectItem; values with no
     * case there, such as Separator, About or Default, only close the drawer.
     */
    public enum DrawerItem
    {
        Setting, Separator, Chat, Contacts, New, Groups, Broadcast, Feedback, About, File, Connection, Documents, Default, Favorite
    }

    public interface OnFABListener																																																			{
        public void closeFab();
    }

    public void setFabListener(OnFABListener fabListener)
    {
        this.fabListener = fabListener;
    }

    public interface IOnClickDrawerItemListener																																																{
        void onClickDrawerItem(NavigationDrawerItem drawerItem);
    }

    public void setOnClickDrawerItemListener(IOnClickDrawerItemListener iOnClickDrawerItemListener)																																	{
        this.iOnClickDrawerItemListener = iOnClickDrawerItemListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, and pans the window instead of
        // resizing it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Replaces the process-wide handler for uncaught exceptions, so each subclass instance
        // that is created installs a new handler bound to itself.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        // Created in onCreate, which runs on the main thread, so the handler posts to the main
        // looper.
        mHandler = new Handler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refills the drawer header on each resume so changes to name, email or theme made on
        // other screens show up.
        setupAccountBox();
    }

    /**
     * Builds the entries in the order New, optional Favorite, Contacts, Feedback, Setting, taking
     * title and icon from the same index of two parallel resource arrays; for example, index 3
     * yields the Contacts title and icon. Any exception is only printed, which leaves the list
     * partly built, or null if the arrays fail to load.
     */
    private void initMainViewDrawerList()
    {
        try
        {
            String[] navMenuTitles = getResources().getStringArray(R.array.navigation_drawer_main_item_title);
            TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.navigation_drawer_main_item_icon);
            navDrawerItemsForMessageView = new ArrayList<NavigationDrawerItem>();
            navDrawerItemsForMessageView.add(new NavigationDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1), DrawerItem.New));
            // Favorite is added only when the app config enables the apps tab, so every entry
            // after it moves down one position.
            if (AppConfigManager.getAppConfig().isShowAppsTab())
            {
                navDrawerItemsForMessageView.add(new NavigationDrawerItem(navMenuTitles[9], navMenuIcons.getResourceId(9, -1), DrawerItem.Favorite));
            }
            navDrawerItemsForMessageView.add(new NavigationDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1), DrawerItem.Contacts));
            
            navDrawerItemsForMessageView.add(new NavigationDrawerItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1), DrawerItem.Feedback));
            navDrawerItemsForMessageView.add(new NavigationDrawerItem(navMenuTitles[8], navMenuIcons.getResourceId(8, -1), DrawerItem.Setting));
            // Returns the TypedArray to the system once the icon ids have been copied into the
            // items.
            navMenuIcons.recycle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: the item list is built, the drawer layout is found, and then
     * setupMainNavDrawerItem resolves mDrawerList from that layout before the adapter is attached.
     * The adapter starts with a null list and receives the items only through toggleList at the
     * end.
     */
    public void initDrawer()
    {
        initMainViewDrawerList();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setupMainNavDrawerItem();
        navigationDrawerAdapter = new NavDrawerListAdapter(getApplicationContext(), null);
        mDrawerList.setAdapter(navigationDrawerAdapter);
        // Uses a transparent placeholder for the indicator image and app_name for both the open
        // and close accessibility strings; both callbacks rebuild the options menu once the drawer
        // settles.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, android.R.color.transparent, R.string.app_name, R.string.app_name)
        {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view)
            {
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView)
            {
                if (fabListener != null)
                {
                    fabListener.closeFab();
                }
                invalidateOptionsMenu();
            }
        };
        // Registers the toggle so that drawer slides drive its indicator and the callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, Gravity.LEFT);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        navigationDrawerAdapter.toggleList(navDrawerItemsForMessageView);
    }

    /**
     * Hands the tapped item to the host's listener; does nothing when no listener is registered.
     */
    private void openTabs(NavigationDrawerItem navigationDrawerItem)
    {
        if (iOnClickDrawerItemListener != null)
        {
            iOnClickDrawerItemListener.onClickDrawerItem(navigationDrawerItem);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Reads the item from the adapter at the tapped position, so the position follows the
            // order built in initMainViewDrawerList.
            NavigationDrawerItem navigationDrawerItem = (NavigationDrawerItem) parent.getItemAtPosition(position);
            selectItem(navigationDrawerItem);
        }

        private void selectItem(NavigationDrawerItem navigationDrawerItem)
        {
            // Logs the tap with the item title before acting on it.
            LogUtility.saveEventClickInfo("RecentChatFragment, ,onItemClick(), " + navigationDrawerItem.title);
            switch (navigationDrawerItem.type)
            {
                case Chat:
                    launchMainActivity();
                    break;
                case Contacts:
                    openTabs(navigationDrawerItem);
                    break;
                case Setting:
                    // Settings is opened for a result with request code 2201, so its result comes
                    // back to this activity's onActivityResult.
                    startActivityForResult(new Intent(BaseActivity.this, SettingCompatActivity.class), 2201);
                    break;
                case New:
                    CommonActivity.startActivity(BaseActivity.this, CommonActivity.FragmentType.SHOW_NEW_MESSAGE);
                    break;
                case Groups:
                    CommonActivity.startActivity(BaseActivity.this, CommonActivity.FragmentType.SHOW_GROUP_LIST);
                    break;
                case Broadcast:
                    CommonActivity.startActivity(BaseActivity.this, CommonActivity.FragmentType.SHOW_BROADCAST_LIST);
                    break;
                case Feedback:
                    CommonActivity.startActivity(BaseActivity.this, CommonActivity.FragmentType.SHOW_FEEDBACK);
                    break;
                case File:
                    openTabs(navigationDrawerItem);
                    break;
                case Favorite:
                    openTabs(navigationDrawerItem);
                    break;
                default:
                    break;
            }
            // The drawer closes after every tap, including types that have no case.
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Does nothing when this activity already is a MainActivity, so a call made from the main
     * screen does not open a second copy of it.
     */
    public void launchMainActivity()
    {
        if (!(BaseActivity.this instanceof MainActivity))
        {
            MainActivity.launchMainActivity(this);
        }
    }

    /**
     * Starts a search only when the view with id pager uses a
     * UserCommunicationActivity.SectionPagerAdapter and that adapter's current primary item is a
     * ChatMessageFragment; in every other case it does nothing.
     */
    public void startSearchChatMessage()
    {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null)
        {
            PagerAdapter adapterView = (PagerAdapter) viewPager.getAdapter();
            if (adapterView != null && adapterView instanceof UserCommunicationActivity.SectionPagerAdapter)
            {
                Fragment fragment = ((UserCommunicationActivity.SectionPagerAdapter) adapterView).getCurrentPrimaryItem();
                if (fragment != null && fragment instanceof ChatMessageFragment)
                {
                    ((ChatMessageFragment) fragment).startSearch();
                }
            }
        }
    }

    /**
     * The bundle is passed whole under the key extra_user_details, the same key that
     * processEmailChat uses to read a UserInfo.
     */
    public void launchViewContactActivity(Bundle bundle)
    {
        Intent viewContactIntent = new Intent(this, ViewContactActivity.class);
        viewContactIntent.putExtra("extra_user_details", bundle);
        startActivity(viewContactIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds no items but returns true so the menu is shown; subclasses inflate their own items.
        return true;
    }

    /**
     * Returns only the toggle's answer and never calls super, so the home handling in
     * BaseCompatActivity is not reached from this class, and any item the toggle does not handle
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ActionBarDrawerToggle acts as the up button
        // so we need to check if the click is on this
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /*
     * Toggle the visibility of the Navigation drawer
     */
    public void toggleNavigationDrawer()
    {
        // Opens or closes the left drawer depending on its current state.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        else
        {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Locked closed also blocks the swipe gesture; enableDrawer restores it. Both do nothing
     * before initDrawer has found the layout.
     */
    public void disableDrawer()
    {
        if (mDrawerLayout != null)
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void enableDrawer()
    {
        if (mDrawerLayout != null)
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, and only a later press leaves the screen.
        if (isNavDrawerOpen())
        {
            closeNavDrawer();
        }
        else
        {
            super.onBackPressed();
        }
    }

    protected boolean isNavDrawerOpen()
    {
        // Safe to call before initDrawer, when mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    public void closeNavDrawer()
    {
        if (mDrawerLayout != null)
        {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Shows the entries of more_menu_item_list; index 0 clears the chat, index 1 emails it, and
     * any other index is ignored.
     */
    public void showMoreMenuDialog(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Holo_Dialog_NoFrame);
        builder.setCancelable(true);
        builder.setItems(R.array.more_menu_item_list, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        processClearChat(activity);
                        break;
                    case 1:
                        processEmailChat(activity);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    public void processClearChat(Activity activity)
    {
        // All three clear prompts share clearChatListener and differ only in their message; the
        // listener chooses what to delete from the type of targetFragment.
        Utility.showAlertMessageDialog(activity, R.string.alert_clear_chat, clearChatListener);
    }

    public void processClearPost(Activity activity)
    {
        Utility.showAlertMessageDialog(activity, R.string.alert_clear_post, clearChatListener);
    }

    public void processClearNote(Activity activity)
    {
        Utility.showAlertMessageDialog(activity, R.string.alert_clear_note, clearChatListener);
    }

    /**
     * Runs when the confirmation dialog reports a click and dismisses the dialog first. If
     * targetFragment is null or of another type, nothing is deleted; PostFragment and NoteFragment
     * both call clearAllPostOrNoteMessages.
     */
    private DialogInterface.OnClickListener clearChatListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            if (targetFragment != null && targetFragment instanceof ChatMessageFragment)
            {
                ((ChatMessageFragment) targetFragment).clearChatHistoryFromLocalDB();
            }
            else if (targetFragment != null && targetFragment instanceof PostFragment)
            {
                ((PostFragment) targetFragment).clearAllPostOrNoteMessages();
            }
            else if (targetFragment != null && targetFragment instanceof NoteFragment)
            {
                ((NoteFragment) targetFragment).clearAllPostOrNoteMessages();
            }
        }
    };

    /**
     * Reads the UserInfo stored under extra_user_details in the bundle from iDrawerCallBack and
     * mails that chat with the given message type. Nothing is sent when the bundle or the user is
     * missing, and only IOException is caught. setDrawableCallBack must be called first.
     */
    public void processEmailChat(Activity activity, int messageType)
    {
        try
        {
            Bundle userDetailsBundle = iDrawerCallBack.getData();
            if (userDetailsBundle != null)
            {
                UserInfo userInfo = userDetailsBundle.getParcelable("extra_user_details");
                if (userInfo != null)
                {
                    MailUtility.sendChatMessageWithOrWithoutMedia(activity, userInfo, true, messageType);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void processEmailChat(Activity activity)
    {
        // The menu path passes -1 as the message type.
        processEmailChat(activity, -1);
    }

    public void setDrawableCallBack(IDrawerCallBack drawableCallback)
    {
        iDrawerCallBack = drawableCallback;
    }

    public void setTargetFragment(Fragment fragment)
    {
        targetFragment = fragment;
    }

    /**
     * Finds the list inside the navdrawer container; when the drawer layout is missing,
     * mDrawerList stays unset.
     */
    private void setupMainNavDrawerItem()
    {
        if (mDrawerLayout != null)
        {
            LinearLayout linearLayout = (LinearLayout) mDrawerLayout.findViewById(R.id.navdrawer);
            mDrawerList = (ListView) linearLayout.findViewById(R.id.left_drawer);
        }
    }

    /**
     * Fills the header only when the layout has user_account_view. Both the profile picture and
     * the whole box open the user profile and close the drawer. Names, avatars and theme colours
     * are set only when an authenticated user exists.
     */
    private void setupAccountBox()
    {
        View accountView = (View) findViewById(R.id.user_account_view);
        if (accountView != null)
        {
            ImageView imgProfile = (ImageView) accountView.findViewById(R.id.profile_image);
            ImageView imgOrg = (ImageView) accountView.findViewById(R.id.org_image_view);
            TextView tvName = (TextView) accountView.findViewById(R.id.profile_name_text);
            TextView tvCompany = (TextView) accountView.findViewById(R.id.organization_name_text);
            TextView emailTextView = (TextView) accountView.findViewById(R.id.user_email_textview);
            imgProfile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LogUtility.saveEventClickInfo("RecentChatFragment, onClick(), ProfileImageView");
                    UserProfileActivity.launchUserProfileActivity(BaseActivity.this, null);
                    closeNavDrawer();
                }
            });

            accountView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    LogUtility.saveEventClickInfo("RecentChatFragment, onClick(), Account view");
                    UserProfileActivity.launchUserProfileActivity(BaseActivity.this, null);
                    closeNavDrawer();
                }
            });
            AuthenticatedUser authUser = AuthenticatedUser.currentUser();
            if (authUser != null)
            {
                Organization organization = Organization.currentOrganization(this);
                if (organization != null)
                {
                    tvCompany.setText(organization.getName());
                    // 128 by 128 round avatar whose label is the upper-cased result of
                    // getTwoCharFromString on the organization name, with its colour picked from
                    // that name.
                    TextDrawable textDrawable = TextDrawable.builder().beginConfig().width(128).height(128).endConfig().round().build(TextDrawable.getTwoCharFromString(organization.getName()).toUpperCase(), ColorGenerator.MY_BEEPS_COLOR.getColor(Utility.getValidString(organization.getName())));
                    imgOrg.setImageDrawable(textDrawable);
                }
                // A missing name hides the view and frees its space (GONE), while a missing email
                // keeps its space (INVISIBLE), so the lines below it do not move.
                if (authUser.getName() == null)
                {
                    tvName.setVisibility(View.GONE);
                }
                else
                {
                    tvName.setVisibility(View.VISIBLE);
                    tvName.setText(authUser.getName());
                }

                if(authUser.getEmail() == null)
                {
                    emailTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    emailTextView.setVisibility(View.VISIBLE);
                    emailTextView.setText(authUser.getEmail());
                }

                updateAccountBoxStyle(authUser, accountView, tvName, emailTextView, tvCompany);
                // The profile picture loads asynchronously from the thumbnail URL, with the user
                // name passed along. The branding request that follows can replace the letter
                // avatar set above.
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader(getBaseContext());
                asyncImageLoader.displayImage(authUser.getProfileThumbURL(), authUser.getName(), imgProfile);
                showUserBrandingLogo(imgOrg);
            }
        }
    }

    /**
     * Reacts only to profile_image, with the same action as the listener set in setupAccountBox.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.profile_image:
                LogUtility.saveEventClickInfo("RecentChatFragment, onClick(), Account view");
                UserProfileActivity.launchUserProfileActivity(this, null);
                closeNavDrawer();
                break;
            default:
                break;
        }
    }

    /**
     * Skipped when offline, so the letter avatar stays. On a response it reads
     * organization.logoThumbnail and organization.name from the JSON and loads that logo into
     * imgOrg. A null result does nothing, and parse errors are only printed.
     */
    private void showUserBrandingLogo(final ImageView imgOrg)
    {
        // call web api
        if (Utility.isNetworkAvailable(this))
        {
            GetUserBrandingRESTClient apiInvoker = new GetUserBrandingRESTClient(this);
            apiInvoker.setListener(new IWebSocketClientEvent()
            {
                @Override
                public void onFinish(final com.synomex.model.Error error, final Object obj, WebSocketClientEvent socketClientEvent)
                {
                    if (obj != null)
                    {
                        // Moves the work to the UI thread because imgOrg may only be changed
                        // there.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    JSONObject orgJSObj = (JSONObject) Utility.getJsonObjectValue((JSONObject) obj, "organization");
                                    String thumbLogoURL = (String) Utility.getJsonObjectValue(orgJSObj, "logoThumbnail");
                                    String orgName = (String) Utility.getJsonObjectValue(orgJSObj, "name");
                                    AsyncImageLoader asyncImageLoader = new AsyncImageLoader(getBaseContext());
                                    asyncImageLoader.displayImage(thumbLogoURL, orgName, imgOrg);
                                }
                                catch (JSONException ex)
                                {
                                    ex.printStackTrace();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            // Sends the request; the listener has to be set before this call to receive the
            // result.
            apiInvoker.fire();
        }
    }

    /**
     * Maps the theme id to the header's background and text colour. For example, theme 2 gives a
     * gray background with opaque black text, and theme 4 gives red with opaque white text. Any id
     * that is not listed, including 1, keeps color_primary with white text.
     */
    private void updateAccountBoxStyle(AuthenticatedUser authUser, View accountView, TextView tvName, TextView tvEmail, TextView tvOrgName)
    {
        int bgColor = R.color.color_primary;
        int textColor = 0xFFFFFFFF;
        switch (authUser.getThemeId())
        {
            case 2:
                bgColor = R.color.color_gray_primary;
                textColor = 0xFF000000;
                break;
            case 3:
                bgColor = R.color.color_dark_blue_primary;
                break;
            case 4:
                bgColor = R.color.color_red_primary;
                break;
            case 5:
                bgColor = R.color.color_purple_primary;
                break;
            case 6:
                bgColor = R.color.color_cyna_primary;
                break;
            case 7:
                bgColor = R.color.color_green_primary;
                break;
            case 8:
                bgColor = R.color.color_blue_primary;
                break;
            case 9:
                bgColor = R.color.color_pink_primary;
                break;
            case 10:
                bgColor = R.color.color_yellow_primary;
                break;
            case 11:
                bgColor = R.color.color_dark_primary;
                break;
        }
        accountView.setBackgroundResource(bgColor);
        tvName.setTextColor(textColor);
        tvEmail.setTextColor(textColor);
        tvOrgName.setTextColor(textColor);
    }

    /**
     * True only when the current layout contains a view with id container.
     */
    public boolean isViewContainer()
    {
        boolean isTwoPane = false;
        View containerView = findViewById(R.id.container);
        if (containerView != null)
        {
            isTwoPane = true;
        }
        return isTwoPane;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * Both methods return the negation of RolePermissions.canTakeAction for their action code, so
     * they are true exactly when that call reports false.
     */
    public boolean canCreateGroup()
    {
        return !RolePermissions.canTakeAction(1001);
    }

    public boolean canCreateBroadcast()
    {
        return !RolePermissions.canTakeAction(1002);
    }

    /**
     * Returns the drawer adapter for subclasses; it is null until initDrawer has run.
     */
    public NavDrawerListAdapter getNavigationDrawerAdapter()
    {
        return navigationDrawerAdapter;
    }
}
