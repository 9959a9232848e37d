package com.synomex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.synomex.adapter.ViewPagerAdapter;
import com.synomex.fragment.AppsFragment;
import com.synomex.fragment.FileTabFragment;
import com.synomex.fragment.RecentChatFragment;
import com.synomex.fragment.SelectPeopleGroupFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NavigationDrawerItem;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.utils.ThemeUtils;

/**
 * The main screen after login: tabs Recent, People, Files (unless the build hides them) and Apps
 * (when the app config shows them), with the navigation drawer of BaseActivity.
 */
public class MainActivity extends BaseActivity implements BaseActivity.IOnClickDrawerItemListener {

    private static final String ACTION_UPDATE_PAGER_POSITION = "${applicationId}.UPDATE_PAGER_POSITION";
    private static final int REQUEST_CODE_SETTINGS = 2201;

    private ViewPager viewPager;
    private int peopleTab = -1;
    private int filesTab = -1;
    private int appsTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        // The drawer toggle of BaseActivity drives the platform action bar, which this screen does
        // not have, so the toolbar gets its own drawer button.
        mToolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNavigationDrawer();
            }
        });
        if (authUser != null) {
            setColorizeToolbar(mToolbar);
        }
        initDrawer();
        setOnClickDrawerItemListener(this);
        setupViewPager();

        IntentFilter filter = new IntentFilter(ACTION_UPDATE_PAGER_POSITION);
        filter.addAction("${applicationId}.RECENT_ONBOARD_RECEIVER");
        filter.addAction("${applicationId}.CONTACT_ONBOARD_RECEIVER");
        filter.addAction("${applicationId}.FILES_ONBOARD_RECEIVER");
        filter.addAction("${applicationId}.APPS_ONBOARD_RECEIVER");
        registerReceiver(tabReceiver, filter);

        if (savedInstanceState == null) {
            AuthenticatedUser user = AuthenticatedUser.currentUser();
            if (user != null && user.shouldShowSplashScreen()) {
                // The rest of the start waits for the splash to end (onActivityResult).
                startActivityForResult(new Intent(this, SyncSplashScreen.class), SyncSplashScreen.REQUEST_CODE_SYNC_FINISH);
            } else {
                onStartFinished();
            }
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        Bundle bundle = new Bundle();
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        adapter.addFragment(RecentChatFragment.newInstance(this, bundle), getString(R.string.recent_tab));
        peopleTab = adapter.getCount();
        adapter.addFragment(SelectPeopleGroupFragment.newInstance(this, bundle), getString(R.string.people_tab));
        if (!BuildConfig.IS_HIDE_FILE_SECTION) {
            filesTab = adapter.getCount();
            adapter.addFragment(FileTabFragment.newInstance(bundle), getString(R.string.label_files));
        }
        if (AppConfigManager.getAppConfig().isShowAppsTab()) {
            appsTab = adapter.getCount();
            adapter.addFragment(AppsFragment.newInstance(this), getString(R.string.label_apps));
        }
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(adapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
        ThemeUtils.changedTabLayoutBgColorByTheme(this, tabLayout, authUser);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });
        int defaultTab = getTabForDefault(AppConfigManager.getAppConfig().getDefaultTab());
        viewPager.setCurrentItem(defaultTab);
        onTabSelected(defaultTab);
    }

    private void onTabSelected(int position) {
        View fileFilter = findViewById(android.R.id.text1);
        if (fileFilter != null) {
            fileFilter.setVisibility(position == filesTab ? View.VISIBLE : View.GONE);
        }
        Fragment fragment = ((PagerAdapter) viewPager.getAdapter()).getItem(position);
        if (!fragment.isAdded()) {
            return;
        }
        if (fragment instanceof SelectPeopleGroupFragment) {
            ((SelectPeopleGroupFragment) fragment).reloadDataIfNotLoad();
        } else if (fragment instanceof FileTabFragment) {
            ((FileTabFragment) fragment).reloadDataIfNotLoad();
        }
    }

    /**
     * App config numbering of the default tab: 1 apps, 2 recent, 3 contacts, 4 files. Tabs that
     * are not shown fall back to Recent.
     */
    private int getTabForDefault(int defaultTab) {
        int tab = -1;
        switch (defaultTab) {
            case 1:
                tab = appsTab;
                break;
            case 3:
                tab = peopleTab;
                break;
            case 4:
                tab = filesTab;
                break;
            default:
                break;
        }
        return tab < 0 ? 0 : tab;
    }

    private void selectTab(int tab) {
        if (viewPager != null && tab >= 0) {
            viewPager.setCurrentItem(tab);
        }
    }

    private final BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("${applicationId}.CONTACT_ONBOARD_RECEIVER".equals(action)) {
                selectTab(peopleTab);
            } else if ("${applicationId}.FILES_ONBOARD_RECEIVER".equals(action)) {
                selectTab(filesTab);
            } else if ("${applicationId}.APPS_ONBOARD_RECEIVER".equals(action)) {
                selectTab(appsTab);
            } else {
                selectTab(0);
            }
        }
    };

    /**
     * Runs once the start-up sync splash, if any, is over: opens the chat the intent asks for,
     * then the onboarding tour when the server flags this login as onboarding.
     */
    private void onStartFinished() {
        openChatFromIntent(getIntent());
        SynomexPref pref = new SynomexPref(this);
        if (pref.isOnboarding() && !pref.isBooleanValue("isOnBoardingMain")) {
            OnboardingScreenActivity.startActivity(this);
        }
    }

    /**
     * "extra_user_details" (a UserInfo, from launchMainActivity) or "targetId" (a user id) opens
     * that conversation on top of this screen.
     */
    private void openChatFromIntent(Intent intent) {
        UserInfo userInfo = intent.getParcelableExtra("extra_user_details");
        if (userInfo == null && intent.hasExtra("targetId")) {
            userInfo = UserInfo.getUserInfoByTarget(intent.getStringExtra("targetId"));
        }
        intent.removeExtra("extra_user_details");
        intent.removeExtra("targetId");
        if (userInfo != null) {
            selectTab(0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("extra_user_details", userInfo);
            UserCommunicationActivity.startActivity(this, bundle);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openChatFromIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SyncSplashScreen.REQUEST_CODE_SYNC_FINISH) {
            onStartFinished();
        } else if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
            // A setting changed something this screen shows.
            recreate();
        }
    }

    @Override
    public void onClickDrawerItem(NavigationDrawerItem drawerItem) {
        switch (drawerItem.type) {
            case Contacts:
                selectTab(peopleTab);
                break;
            case File:
                if (filesTab >= 0) {
                    selectTab(filesTab);
                } else {
                    CommonActivity.startActivity(this, CommonActivity.FragmentType.SHOW_FILE);
                }
                break;
            case Favorite:
                if (appsTab >= 0) {
                    selectTab(appsTab);
                } else {
                    FavoriteActivity.startActivity(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(tabReceiver);
        super.onDestroy();
    }

    public void launchForwardActionActivity(String command) {
        Intent intent = new Intent(this, ForwardActionActivity.class);
        intent.putExtra("extra_fwd_command_msg", command);
        startActivity(intent);
    }

    /**
     * Brings the existing main screen to the front, closing the screens above it.
     */
    public static void launchMainActivity(Activity activity) {
        activity.startActivity(getLaunchIntent(activity));
    }

    /**
     * As launchMainActivity(Activity); with openChat the conversation with userInfo opens on top.
     */
    public static void launchMainActivity(Activity activity, UserInfo userInfo, boolean openChat) {
        Intent intent = getLaunchIntent(activity);
        if (openChat && userInfo != null) {
            intent.putExtra("extra_user_details", userInfo);
        }
        activity.startActivity(intent);
    }

    private static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Moves the main screen's pager back to the Recent tab.
     */
    public static void sendBroadcastUpdatePagerPosition(Context context) {
        context.sendBroadcast(new Intent(ACTION_UPDATE_PAGER_POSITION));
    }

    /**
     * The tab pager of the main screen, also used by ForwardActionActivity. getItem returns the
     * added instance.
     */
    public static class PagerAdapter extends ViewPagerAdapter {

        public PagerAdapter(FragmentManager manager) {
            super(manager);
        }
    }
}
