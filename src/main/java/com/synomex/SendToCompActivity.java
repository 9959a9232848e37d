/*
 * Lets the user pick one or more recipients, people or groups, from three tabs (recent chats,
 * people, groups) and then sends a post or note message to each of them. The activity reads the
 * content type and message text from the intent extras, adds three tabs and keeps them in step
 * with a ViewPager whose PagerAdapter holds one fragment per tab. Each fragment shows UserInfo
 * rows in a sectioned, searchable BaseRecycleViewAdapter, and every checkbox change is passed back
 * to onDidItemSelected, which keeps selectedItemMap and shows the Send button only while that map
 * is non-empty. On send, processToSend asks ChatManager to build one message per selected entry
 * and sends them all as one batch.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.adapter.SectionAdapter;
import com.synomex.adapter.SelectPeopleAdapter;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.IDidItemSelectedListener;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.fragment.GroupBySingleChoiceDialog;
import com.synomex.fragment.SelectPeopleFragment;
import com.synomex.fragment.SupportBaseFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.OrgFieldTag;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SendToCompActivity extends BaseCompatActivity implements IDidItemSelectedListener {
    /**
     * Used as the prefix of every event-click log entry, including those written by the nested
     * fragments and the adapter.
     */
    public static final String TAG = "SendToFragment";
    private ViewPager viewPager;
    private Button btnSend;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    /**
     * Read from the "extra_type" int extra; it stays 0 when the extras lack that key.
     */
    private int contentType;
    /**
     * Null when the extras lack "extra_type"; an empty string when the type is present but
     * "extra_messageContent" is not.
     */
    private String messageContent;
    /**
     * Keyed by userId, so a person who is checked on two tabs appears here once and is sent one
     * message.
     */
    private HashMap<String, UserInfo> selectedItemMap = new HashMap<String, UserInfo>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to);
        loadBundle();
        setupToolbar();
        btnSend = (Button) findViewById(R.id.btnSend);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs must exist before setupViewPager runs, because the PagerAdapter takes
        // tabLayout.getTabCount() as its page count. Three tabs here give three pages.
        setupTabLayout(tabLayout);

        // Setup the viewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // With a limit of 3, all three pages stay alive, so each fragment keeps its adapter and
        // checkbox state while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        // Together with the listener set on the next line, this syncs both ways: swiping the pager
        // selects the matching tab, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(onTabSelectedListener);

        btnSend.setBackgroundResource(ThemeUtils.getPrimaryColor(authUser));
        if(authUser.getThemeId() == 2){
            btnSend.setTextColor(Color.BLACK);
        }
    }

    /**
     * Takes a View, which is the shape of a layout onClick handler. finish() runs whatever
     * processToSend did, so when there is no network the screen still closes after the message is
     * shown.
     */
    public void sendPostOrNoteMessage(View view) {
        LogUtility.saveEventClickInfo(TAG + ", " + "sendPostOrNoteMessage(), SEND");
        processToSend();
        finish();
    }

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            LogUtility.saveEventClickInfo(TAG + ", " + "onTabSelected(), " + tab.getText());
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    /**
     * Adding ignores a userId that is already present. Removing happens only when no tab still has
     * that id checked, because the same person can be listed on both the Recent and People tabs,
     * and each adapter keeps its own checks. The adapter records the new state before it calls
     * here, so the tab being unchecked already reports false. Example: U is checked on Recent and
     * on People, and is unchecked on People; Recent still reports true, so U stays selected. The
     * size argument is not used, and a null userInfo only refreshes the button.
     */
    @Override public void onDidItemSelected(final UserInfo userInfo, final boolean isNewSelected, final int size) {
        if (userInfo != null) {
            if (isNewSelected) {
                if (selectedItemMap.get(userInfo.userId) == null) {
                    selectedItemMap.put(userInfo.userId, userInfo);
                }
            } else {
                if (selectedItemMap.get(userInfo.userId) != null && !isCheckedOnAnyTab(userInfo.userId)) {
                    selectedItemMap.remove(userInfo.userId);
                }
            }
        }
        btnSend.setVisibility(selectedItemMap.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Walks every page up to getCount(). getItem returns the stored fragment instances, so this
     * reads their live adapters. RecentFragment and GroupFragment both extend ContactFragment, so
     * all three pages are checked. A page whose view was never created has a null adapter and is
     * skipped.
     */
    private boolean isCheckedOnAnyTab(String userId) {
        PagerAdapter pagerAdapter = ((PagerAdapter) viewPager.getAdapter());
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment frag = pagerAdapter.getItem(i);
            if (frag instanceof ContactFragment && ((ContactFragment) frag).getAdapter() != null
                    && ((ContactFragment) frag).getAdapter().isChecked(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the fragment at the given page to reload its list, but only if it implements
     * IDidDataChangedListener.
     */
    private void loadData(int position) {
        PagerAdapter pagerAdapter = ((PagerAdapter) viewPager.getAdapter());
        Fragment frag = pagerAdapter.getItem(position);
        if (frag != null && frag instanceof IDidDataChangedListener) {
            ((IDidDataChangedListener) frag).onDidLoadData();
        }
    }

    /**
     * The navigation icon is a clear (close) icon, and home-as-up is enabled so that it shows.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_send_to);
        setColorizeToolbar(toolbar);
    }

    private void setupViewPager(ViewPager viewPager) {
        setupViewPagerAdapter(viewPager);
    }

    private void setupTabLayout(TabLayout tabLayout) {
        // The tab order (recent, people, group) must match the order in which
        // setupViewPagerAdapter adds the fragments.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.recent_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.people_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.group_tab));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        if(authUser != null && authUser.getThemeId() == 2) {
            tabLayout
                    .setTabTextColors(getResources().getColor(R.color.primary_text_disabled_material_light), getResources().getColor(R.color.primary_text_default_material_light));
        }
    }

    private void setupViewPagerAdapter(ViewPager viewPager) {
        // getCount() returns this tab count, not the list size. The three addFragment calls must
        // therefore match the three tabs, or getItem would index past the list.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        adapter.addFragment(RecentFragment.newInstance());
        adapter.addFragment(ContactFragment.newInstance());
        adapter.addFragment(GroupFragment.newInstance());
        viewPager.setAdapter(adapter);
    }

    @SuppressLint("NewApi")
    public static void startActivity(Activity packageContext, Bundle bundle) {
        Intent intent = new Intent(packageContext, SendToCompActivity.class);
        intent.putExtras(bundle);
        packageContext.startActivity(intent);
    }

    private void loadBundle() {
        Bundle bundle = getIntent().getExtras();
        // Both fields are set only when "extra_type" is present.
        if (bundle != null && bundle.containsKey("extra_type")) {
            contentType = bundle.getInt("extra_type");
            messageContent = bundle.containsKey("extra_messageContent") ? bundle.getString("extra_messageContent") : "";
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * When offline, this shows a message and sends nothing. Otherwise it builds one message for
     * each selected entry, passing isGroup so ChatManager can tell a group from a person. Null
     * results are skipped, and the messages are keyed by message id. All of them are handed over
     * in a single sendNewPostOrNoteMessage call, and then MainActivity is sent a broadcast to
     * update its pager position. With no selection, an empty map is passed.
     */
    private void processToSend() {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.showMessage(this, R.string.network_connection_unavailable);
        } else {
            HashMap<String, Message> messageHashMap = new HashMap<String, Message>();
            for (Map.Entry<String, UserInfo> entryMap : selectedItemMap.entrySet()) {
                UserInfo userInfo = entryMap.getValue();
                Message message = ChatManager.getInstance(this)
                        .buildNewPostOrNoteMessageObj(messageContent, userInfo.userId, contentType, userInfo.isGroup);
                if (message != null) {
                    messageHashMap.put(message.getMessageId(), message);
                }
            }
            ChatManager.getInstance(this).sendNewPostOrNoteMessage(messageHashMap);
            MainActivity.sendBroadcastUpdatePagerPosition(this);
        }
    }

    /**
     * Reuses the ContactFragment screen, but lists recent chat partners in one unsectioned list
     * with no fast-scroll index.
     */
    public static class RecentFragment extends ContactFragment {
        private ArrayList<UserInfo> recentList = new ArrayList<UserInfo>();

        public static RecentFragment newInstance() {
            RecentFragment fragment = new RecentFragment();
            return fragment;
        }

        @Override public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            return v;
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
        }

            @Override
            public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
            }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            return super.onOptionsItemSelected(item);
        }

        @Override public boolean onQueryTextChange(String newText) {
            return super.onQueryTextChange(newText);
        }

        /**
         * super.initView builds the adapter with sections turned on. This override must run after
         * it to turn off both the index and the section headers. The cast holds because
         * setupRecycleView installs a BaseRecycleViewAdapter.
         */
        @Override public void initView(View view) {
            super.initView(view);
            mRecyclerView.setFastScrollEnabled(false);
            ((BaseRecycleViewAdapter)mRecyclerView.getAdapter()).setSection(false);
        }

        @Override public boolean onQueryTextSubmit(String query) {
            return super.onQueryTextSubmit(query);
        }

        /**
         * Called through ContactFragment.onActivityCreated, which dispatches here. The recent list
         * is fetched only while the cached list is empty, so later loads of the retained fragment
         * reuse it.
         */
        @Override public void onDidLoadData() {
            if (recentList.isEmpty()) {
                recentList = RecentChatMessage.getRecentUserListV2(getAppContext());
            }
            if (getAdapter() != null && recentList != null) {
                getAdapter().addListItem(getAllUserInfoWithSection(recentList));
            }
            onFilterComplete(getAdapter() == null ? 0 : getAdapter().getItemCount());
        }

        /**
         * Puts the whole list under one section with an empty key, so every row belongs to section
         * 0.
         */
        public Map<String, ArrayList<UserInfo>> getAllUserInfoWithSection(ArrayList<UserInfo> userInfoList) {
            Map<String, ArrayList<UserInfo>> userInfoMap = new LinkedHashMap<String, ArrayList<UserInfo>>();
            userInfoMap.put("", userInfoList);
            return userInfoMap;
        }

        /**
         * super shows or hides the empty view and sets the people text. The text set afterwards
         * replaces it, so the order matters.
         */
        @Override public void onFilterComplete(int count) {
            super.onFilterComplete(count);
            if (getTxtEmptyView() != null) {
                getTxtEmptyView().setText(R.string.no_record_found);
            }
        }
    }


    /**
     * Base list screen, also extended by the recent and group tabs. It loads all users, groups
     * them by the chosen org field tag, filters them from the search view, and offers a group-by
     * chooser.
     */
    public static class ContactFragment extends SupportBaseFragment implements SearchView.OnQueryTextListener, IDidDataChangedListener,
            RecyclerItemClickListener.OnItemClickListener, Filter.FilterListener {
        public ArrayList<UserInfo> contactList = new ArrayList<UserInfo>();
        public IndexableRecyclerView mRecyclerView;
        public SearchView searchView;
        /**
         * The current screen orientation, passed on to the IndexableRecyclerView when the view is
         * built and again on each configuration change.
         */
        int orientation;
        private IDidItemSelectedListener listener;
        private RecyclerView.LayoutManager mLayoutManager;
        private BaseRecycleViewAdapter mAdapter;
        private TextView txtEmptyView;
        private TextView actionGroupBy;
        /**
         * The grouping that is currently applied. Null means grouping by name, which shows the
         * name_text label and is the only case in which onDidLoadData turns the fast-scroll index
         * on.
         */
        private OrgFieldTag curOrgFieldTag = null;
        /**
         * Stores the chosen tag id, and maps each tag id to its name so that a label can be
         * restored for a tag that has no name.
         */
        private SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());

        public static ContactFragment newInstance() {
            ContactFragment fragment = new ContactFragment();
            return fragment;
        }

        @Override public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            orientation = getResources().getConfiguration().orientation;
            // A retained instance keeps this fragment object, with its cached lists and current
            // tag, when the activity is recreated.
            setRetainInstance(true);
        }

        @Override public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            orientation = newConfig.orientation;
            mRecyclerView.setOrientation(orientation);
            mRecyclerView.invalidate();
        }

        /**
         * Builds a new adapter each time the view is created. The item-selected listener comes
         * from onAttach, which runs earlier in the lifecycle, so it is already set here. Section
         * headers are on by default, and subclasses may turn them off afterwards.
         */
        private void setupRecycleView(View view) {
            mRecyclerView = (IndexableRecyclerView) view.findViewById(R.id.recyclerView);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setFastScrollEnabled(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new BaseRecycleViewAdapter(getActivity());
            mAdapter.setDidItemSelectedListener(listener);
            mAdapter.setFilterListener(this);
            mAdapter.setSection(true);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setOrientation(orientation);
        }

        protected BaseRecycleViewAdapter getAdapter() {
            return mAdapter;
        }

        protected TextView getTxtEmptyView() {
            return txtEmptyView;
        }

        @Nullable @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_recycle_view_list, container, false);
            initView(v);
            return v;
        }

        @Override public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // This is the first data load for the tab. Because onDidLoadData is virtual, the
            // recent and group subclasses load their own lists here.
            onDidLoadData();
        }

        @Override public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Fails at attach time if the host activity cannot receive selection callbacks, rather
            // than failing later in the adapter.
            try {
                listener = (IDidItemSelectedListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement IDidItemSelectedListener");
            }
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The shared menu is inflated, and its next and send items are hidden, so only the
            // search action is shown here.
            inflater.inflate(R.menu.post_or_note_menu, menu);
            menu.findItem(R.id.menu_next).setVisible(false);
            menu.findItem(R.id.menu_send).setVisible(false);
            searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.hint_search));
                setSearchCompatViewHintAndTextColor(searchView);
                searchView.setOnQueryTextListener(this);
                // The expand and collapse callbacks only log the event, and they return true so
                // the search view can still open and close.
                MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                    @Override public boolean onMenuItemActionExpand(final MenuItem item) {
                        LogUtility.saveEventClickInfo(TAG + " , " + "onMenuItemActionExpand(), " + item.getTitle());
                        return true;
                    }

                    @Override public boolean onMenuItemActionCollapse(final MenuItem item) {
                        LogUtility.saveEventClickInfo(TAG + " , " + "onMenuItemActionCollapse(), " + item.getTitle());
                        return true;
                    }
                });
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the submit to the SearchView's default handling, because
            // filtering already happens on each text change.
            return false;
        }

        /**
         * Each change starts the adapter's filter, which runs asynchronously and reports back
         * through onFilterComplete. The fast-scroll index is shown only for an empty query with no
         * group-by tag. Null text or a missing adapter returns false.
         */
        @Override public boolean onQueryTextChange(String newText) {
            if (newText != null && mAdapter != null) {
                mAdapter.getFilter().filter(newText);
                setFastScrollerVisibility(TextUtils.isEmpty(newText) && !(this instanceof ContactFragment && curOrgFieldTag != null));
                return true;
            } else {
                return false;
            }
        }

        /**
         * Finds the SearchView's inner text field by the search_src_text id, clears it and hides
         * the soft keyboard. The framework SearchView branch also resets its query without
         * submitting.
         */
        @Override public void clearSearchViewQuery(View view) {
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) view.findViewById(R.id.search_src_text);
            if (searchAutoComplete != null) {
                searchAutoComplete.setText("");
                Utility.hideSoftKeyboard(getAppContext(), searchAutoComplete.getWindowToken());
                if (view instanceof android.widget.SearchView) {
                    ((android.widget.SearchView) view).setQuery("", false);
                }
            }
        }

        @Override public void initView(View view) {
            setupRecycleView(view);
            txtEmptyView = (TextView)view.findViewById(R.id.emptyElement);
            // The group-by bar starts out visible only when the target fragment is a
            // ContactFragment. setActionGroupByText later sets it again from the adapter's item
            // count once the view is attached.
            view.findViewById(R.id.action_group_by_layout).setVisibility(getTargetFragment() instanceof ContactFragment ? View.VISIBLE : View.GONE);
            actionGroupBy = (TextView)view.findViewById(R.id.tv_action_group_by);
            actionGroupBy.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
            // Theme 4 uses the red secondary colour for the group-by label, and every other theme
            // uses the secondary primary colour.
            actionGroupBy.setTextColor(AuthenticatedUser.currentUser().getThemeId() == 4 ? getResources().getColor(R.color.color_red_secondary) : getResources().getColor(R.color.color_secondary_primary_300));
            view.findViewById(R.id.action_group_inner_layout).setOnClickListener(actionGroupByClickListener);
        }

        /**
         * Clears any search text first, then opens the single-choice group-by dialog.
         */
        private View.OnClickListener actionGroupByClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (searchView != null) {
                    clearSearchViewQuery(searchView);
                }
                GroupBySingleChoiceDialog.showSingleChoiceDialog(getActivity(), getFragmentManager(), new GroupBySingleChoiceDialog.OnDialogItemClickListener() {
                    @Override public void setOnItemClickListener(final OrgFieldTag orgFieldTag) {
                        // The chosen tag id is stored, or an empty string when the choice is null.
                        // Each named tag also stores its id mapped to its name, so
                        // setActionGroupByText can recover the name later. The label is then
                        // updated and the list is reloaded with the new grouping.
                        pref.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getTagId());
                        // save list item Id ,
                        if (orgFieldTag != null) {
                            pref.setValue(orgFieldTag.getTagId(), orgFieldTag.getName());
                        }
                        setActionGroupByText(orgFieldTag);
                        onDidLoadData(orgFieldTag);
                        LogUtility.saveEventClickInfo(TAG + ", " + "onClick(), " + (orgFieldTag == null ? "orgFieldTag object is null" : orgFieldTag.getName()));
                    }
                });
            }
        };

        /**
         * The label shows name_text for a null tag. For a tag with an empty name it shows the name
         * stored in prefs under the tag id, and otherwise it shows the tag's own name.
         */
        private void setActionGroupByText(OrgFieldTag orgFieldTag) {
            actionGroupBy.setText(orgFieldTag == null ? getResources().getString(R.string.name_text)
                    : TextUtils.isEmpty(orgFieldTag.getName()) ?
                            pref.getValue(orgFieldTag.getTagId()) : orgFieldTag.getName()
            );
            // The bar stays visible only while the adapter has rows. getAdapter() must be non-null
            // whenever the view exists, which setupRecycleView ensures.
            if (getView() != null) {
                getView().findViewById(R.id.action_group_by_layout).setVisibility(getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
            }
        }

        @Override public void onItemClick(final View childView, final int position) {

        }

        @Override public void onItemLongPress(final View childView, final int position) {

        }

        @Override public void onOtherViewClick(final View childView, final int position) {

        }

        /**
         * Requires mRecyclerView, so it must not be called before initView.
         */
        public void setFastScrollerVisibility(boolean visible) {
            mRecyclerView.showIndexable(visible);
        }

        /**
         * Looks up the tag to group by and makes it current before reloading.
         */
        @Override public void onDidLoadData() {
            OrgFieldTag orgFieldTag = OrgFieldTag.getOrgFieldTagByTagId(getActivity());
            curOrgFieldTag = orgFieldTag;
            onDidLoadData(curOrgFieldTag);
        }

        /**
         * The full user list is fetched only while the cache is empty. Each later call only
         * regroups it by the given tag through SelectPeopleFragment.getAllUserInfoWithSection and
         * replaces the adapter data. The fast-scroll index is shown only when no tag is given.
         */
        public void onDidLoadData(OrgFieldTag orgFieldTag) {
            if (contactList.isEmpty()) {
                contactList = UserInfo.getAllUserDetails();
            }
            if (getAdapter() != null && contactList != null) {
                curOrgFieldTag = orgFieldTag;
                getAdapter().addListItem(SelectPeopleFragment.getAllUserInfoWithSection(contactList, orgFieldTag));
            }
            setActionGroupByText(orgFieldTag);
            setFastScrollerVisibility(orgFieldTag == null);
            onFilterComplete(getAdapter() != null ? getAdapter().getItemCount() : 0);
        }

        /**
         * When called from ArrayFilter.publishResults, count is the number of non-empty sections,
         * not rows. For example, a query that matches three people under two letters gives 2, so
         * the empty view is hidden. Zero or less shows it.
         */
        @Override public void onFilterComplete(int count) {
            txtEmptyView.setVisibility((count <= 0) ? View.VISIBLE : View.GONE);
            txtEmptyView.setText(R.string.no_people_found);
        }
    }

    /**
     * Lists groups instead of people. It keeps the inherited section headers and fast-scroll
     * index, and does not group by tag.
     */
    public static class GroupFragment extends ContactFragment {
        private ArrayList<UserInfo> groupList = new ArrayList<UserInfo>();

        public static GroupFragment newInstance() {
            GroupFragment fragment = new GroupFragment();
            return fragment;
        }

        @Override public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            return v;
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
            public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
            }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            LogUtility.saveEventClickInfo(TAG + ", " + "onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
            return super.onOptionsItemSelected(item);
        }

        @Override public boolean onQueryTextChange(String newText) {
            return super.onQueryTextChange(newText);
        }

        @Override public boolean onQueryTextSubmit(String query) {
            return super.onQueryTextSubmit(query);
        }

        /**
         * Groups are fetched only while the cache is empty. They are always sectioned with a null
         * tag, so the group-by choice does not apply here.
         */
        @Override public void onDidLoadData() {
            if (groupList.isEmpty()) {
                groupList = Group.getAllGroupsDetails(getAppContext());
            }
            if (getAdapter() != null && groupList != null) {
                getAdapter().addListItem(SelectPeopleFragment.getAllUserInfoWithSection(groupList, null));
            }
            onFilterComplete(getAdapter() == null ? 0 : getAdapter().getItemCount());
        }

        @Override public void onFilterComplete(int count) {
            // Runs after super so that the group text replaces the people text.
            super.onFilterComplete(count);
            if (getTxtEmptyView() != null) {
                getTxtEmptyView().setText(R.string.no_group_found);
            }
        }
    }

    /**
     * Flattens an ordered map of section keys to UserInfo lists into adapter positions. Rows are
     * numbered through the sections in key order, and each position maps back to a section index
     * and a row within it. Check state is kept by userId, apart from positions, so it survives
     * filtering and rebinding. It also serves as the fast-scroll section indexer.
     */
    private static class BaseRecycleViewAdapter extends RecyclerView.Adapter<BaseRecycleViewAdapter.BaseRecycleViewHolder>
            implements CompoundButton.OnCheckedChangeListener, Filterable, SectionAdapter.SectionIndexer {
        /**
         * The 27 entries of the fast-scroll index, a to z then '#'. getPositionForSection matches
         * them against section keys, so only keys that are exactly these one-character strings can
         * be jumped to.
         */
        public static String sections = "abcdefghijklmnopqrstuvwxyz#";
        /**
         * The data currently shown. addListItem refills it, and the filter replaces it with its
         * results.
         */
        Map<String, ArrayList<UserInfo>> userInfoMap = null;
        private final Object lock = new Object();
        /**
         * A copy of the unfiltered data, taken on the first filter after a load. addListItem
         * clears it so that new data gets a new copy.
         */
        private Map<String, ArrayList<UserInfo>> mOriginalMap = null;
        /**
         * Maps userId to its last checkbox state. A missing entry counts as unchecked.
         */
        private HashMap<String, Boolean> checkedItems = new HashMap<String, Boolean>();
        private Context context;
        private IDidItemSelectedListener listener;
        private AsyncImageLoader imageLoader;
        private boolean isSection;
        private Filter.FilterListener filterListener;

        public BaseRecycleViewAdapter(Context context) {
            this.context = context;
            userInfoMap = new LinkedHashMap<String, ArrayList<UserInfo>>();
            imageLoader = new AsyncImageLoader(context);
        }

        public void setDidItemSelectedListener(IDidItemSelectedListener listener) {
            this.listener = listener;
        }

        public void setFilterListener(Filter.FilterListener filterListener) {
            this.filterListener = filterListener;
        }

        public boolean isSection() {
            return isSection;
        }

        public void setSection(boolean section) {
            isSection = section;
        }


        @Override public BaseRecycleViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View v = LayoutInflater.from(context).inflate(R.layout.multi_choice_participation_list_item, viewGroup, false);
            BaseRecycleViewHolder holder = new BaseRecycleViewHolder(v);
            // The adapter listens to every row's checkbox and finds the row's user from the
            // checkbox tag.
            holder.checkBox.setOnCheckedChangeListener(this);
            return holder;
        }

        @Override public void onBindViewHolder(BaseRecycleViewHolder viewHolder, int position) {
            UserInfo userInfo = (UserInfo) getItem(position);
            // A non-group whose last-seen privacy is not active shows the away label. Any other
            // row shows its status when lastseen is empty, and otherwise its formatted last-seen
            // time.
            String str = !userInfo.isLastSeenPrivacyActive() && !userInfo.isGroup() ? Utility.getResString(R.string.label_away)
                    : (TextUtils.isEmpty(userInfo.getLastseen()) ? userInfo.status : userInfo.getLastSeenTime(context));
            viewHolder.tvDisplayName.setText(Utility.getValidString(userInfo.name));
            viewHolder.tvSubLine.setText(Utility.getValidString(str));
            // The tag must be set before setChecked. A recycled checkbox whose state changes fires
            // onCheckedChanged, which reads the tag, so setting it first makes that callback refer
            // to this row's user. Because the value comes from isChecked, the callback only stores
            // the state it already had.
            viewHolder.checkBox.setTag(userInfo);
            viewHolder.checkBox.setChecked(isChecked(userInfo.userId));
            imageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.name, viewHolder.ivAvatar);
            bindSectionHeader(viewHolder, position, isSectionHeader(position));
        }

        private boolean isChecked(String userId) {
            return checkedItems.get(userId) != null ? checkedItems.get(userId) : false;
        }

        /**
         * The total row count across all sections, found by summing the rows before a section
         * index equal to the section count. Example: sections "a" with 2 rows and "b" with 3 rows
         * give 5.
         */
        @Override public int getItemCount() {
            int mCount = -1;
            if (mCount < 0) {
                mCount = numberOfCellsBeforeSection(numberOfSections());
            }
            return mCount;
        }

        @Override public long getItemId(final int position) {
            return position;
        }

        /**
         * Example with "a" holding 2 rows and "b" holding 3: position 3 falls in section 1, and
         * its row is 3 - 2 = 1, so the second entry of "b" is returned.
         */
        public Object getItem(int position) {
            int section = getSection(position);
            return getRowItem(section, getRowInSection(position));
        }

        public Object getRowItem(int section, int row) {
            // getSections() copies the map keys in their iteration order, so the index of a
            // section matches its position in the LinkedHashMap.
            return userInfoMap.get(getSections().get(section)).get(row);
        }

        protected int getRowInSection(int position) {
            int section = getSection(position);
            int row = position - numberOfCellsBeforeSection(section);
            return row;
        }

        public void addListItem(Map<String, ArrayList<UserInfo>> userInfoMap) {
            // The given map's entries are copied into the adapter's own map, and the filter copy
            // is dropped, so the next search starts from this data.
            this.userInfoMap.clear();
            this.userInfoMap.putAll(userInfoMap);
            mOriginalMap = null;
            notifyDataSetChanged();
        }

        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LogUtility.saveEventClickInfo(TAG + ", " + "onCheckedChanged(), " + isChecked);
            // The state is stored first, so the listener's isCheckedOnAnyTab already sees this
            // change. The checkbox tag must hold the row's UserInfo, which onBindViewHolder sets.
            checkedItems.put(((UserInfo)buttonView.getTag()).userId, isChecked);
            showSelectedItem((UserInfo)buttonView.getTag(), isChecked);
        }

        private void showSelectedItem(final UserInfo userInfo, final boolean selected) {
            if (listener != null)
                listener.onDidItemSelected(userInfo, selected, 0);
        }

        @Override public ArrayList<String> getSections() {
            ArrayList<String> sections = new ArrayList<String>(userInfoMap.keySet());
            return sections;
        }

        public int numberOfSections() {
            return getSections().size();
        }

        /**
         * Adds section sizes until the running total passes the position, then steps back one
         * section. Example with "a" holding 2 and "b" holding 3: for position 2 the totals are 2
         * then 5, the loop stops with section 2, and the result is 1. The position must be below
         * getItemCount().
         */
        protected int getSection(int position) {
            int cellCounter = 0;
            int section = 0;
            while (cellCounter <= position && section <= numberOfSections()) {
                cellCounter += numberOfRows(section);
                section++;
            }
            return section - 1;
        }

        public boolean hasSectionHeaderView(int section) {
            // Any section key, including an empty one, counts as having a header.
            return getSections().get(section) != null;
        }

        protected void bindSectionHeader(BaseRecycleViewHolder holder, int position, boolean displaySectionHeader) {
            if (displaySectionHeader) {
                holder.header.setVisibility(View.VISIBLE);
                String sectionTitle = getSections().get(getSection(position));
                // An empty section title shows the label_others text, and any other title is shown
                // with its first character capitalised.
                holder.header.setText(Utility.isEmpty(sectionTitle) ? context.getResources().getString(R.string.label_others)
                        : SelectPeopleAdapter.getFirstCharacterAsCapital(sectionTitle));
            } else {
                // The header is hidden explicitly because a recycled holder may still show one
                // from an earlier row.
                holder.header.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        // first adapter position of the section matching the index letter
        @Override public int getPositionForSection(int sectionPosition) {
            // Example: index entry 2 is "c". If "c" is the third section and the first two hold 5
            // rows in total, this returns 5. A letter with no section jumps to position 0.
            String sel = String.valueOf(sections.charAt(sectionPosition));
            int section = getSections().indexOf(sel);
            return section != -1 ? numberOfCellsBeforeSection(section) : 0;
        }

        protected int numberOfCellsBeforeSection(int section) {
            int count = 0;
            // Clamping to the map size lets numberOfSections() be passed in to sum every section.
            for (int i = 0; i < Math.min(userInfoMap.size(), section); i++) {
                count += numberOfRows(i);
            }
            return count;
        }

        public int numberOfRows(int section) {
            String key = getSections().get(section);
            ArrayList<UserInfo> userInfos = userInfoMap.get(key);
            // The section index must be in range. Every list in the map is non-empty after
            // filtering and is expected to be non-null.
            return userInfos.size();
        }

        /**
         * Returns the 27 index entries as one-character strings, in the same order as sections.
         */
        @Override public Object[] getIndexSectionList() {
            String[] sectionsArr = new String[sections.length()];
            for (int i = 0; i < sections.length(); i++) {
                sectionsArr[i] = "" + sections.charAt(i);
            }
            return sectionsArr;
        }

        /**
         * Compares the first characters of the two names while ignoring case.
         */
        private Boolean isSameChar(UserInfo prev, UserInfo curr) {
            return (Character.toLowerCase(getChar(prev)) == Character.toLowerCase(getChar(curr))) ? Boolean.TRUE : Boolean.FALSE;
        }

        private char getChar(UserInfo userInfo) {
            // A null or empty name is treated as starting with '#'.
            return !TextUtils.isEmpty(userInfo.name) ? userInfo.name.charAt(0) : '#';
        }

        /**
         * True only when sections are enabled and the position is the first row of its section.
         * With "a" holding 2 and "b" holding 3, that is positions 0 and 2.
         */
        protected boolean isSectionHeader(int position) {
            if (isSection) {
                int section = getSection(position);
                return hasSectionHeaderView(section) && (numberOfCellsBeforeSection(section) == position);
            }
            return false;
        }

        @Override public Filter getFilter() {
            // The filter is created once and reused, so the original-data copy lives in one place.
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }

        private Filter mFilter;

        public class BaseRecycleViewHolder extends RecyclerView.ViewHolder {
            private CheckBox checkBox;
            private TextView header, tvDisplayName, tvSubLine;
            private ImageView ivAvatar;

            public BaseRecycleViewHolder(View view) {
                super(view);
                tvDisplayName = (TextView)view.findViewById(R.id.profile_name_text_view);
                tvSubLine = (TextView)view.findViewById(R.id.profile_status_text_view);
                header = (TextView)view.findViewById(R.id.header);
                ivAvatar = (ImageView)view.findViewById(R.id.profile_pic_img_view);
                checkBox = (CheckBox)view.findViewById(R.id.checkbox);
                // Tapping anywhere on the row toggles the checkbox, so a row tap and a checkbox
                // tap both go through onCheckedChanged.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View v) {
                        checkBox.toggle();
                    }
                });
            }
        }

        private class ArrayFilter extends Filter {
            /**
             * Runs on Filter's worker thread. An empty or null query returns a copy of the
             * original sections. Otherwise it keeps users whose name contains the lowercased query
             * anywhere, ignoring case, under their original section keys and in the same order.
             * Sections with no matches are dropped, and the count is the number of sections kept.
             * Example: "An" keeps "Dan" under "d" and "Anna" under "a", giving a count of 2.
             */
            @Override protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                if (mOriginalMap == null) {
                    // The copy is made under the lock because the worker thread reads the live map
                    // while the UI thread may still be using it.
                    synchronized (lock) {
                        mOriginalMap = new LinkedHashMap<String, ArrayList<UserInfo>>(userInfoMap);
                    }
                }

                if (prefix == null || prefix.length() == 0) {
                    synchronized (lock) {
                        Map<String, ArrayList<UserInfo>> list = new LinkedHashMap<String, ArrayList<UserInfo>>(mOriginalMap);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    String prefixString = prefix.toString().toLowerCase();

                    Map<String, ArrayList<UserInfo>> values = mOriginalMap;
                    int count = values.size();

                    Map<String, ArrayList<UserInfo>> newValues = new LinkedHashMap<String, ArrayList<UserInfo>>(count);

                    for (Map.Entry<String, ArrayList<UserInfo>> entry : values.entrySet()) {
                        ArrayList<UserInfo> contactList = values.get(entry.getKey());
                        UserInfo contact;
                        for (int i = 0; i < contactList.size(); i++) {
                            contact = contactList.get(i);
                            if (!TextUtils.isEmpty(contact.getName()) && contact.getName().toLowerCase().contains(prefixString)) {
                                if (newValues.containsKey(entry.getKey())) {
                                    newValues.get(entry.getKey()).add(contact);
                                } else {
                                    ArrayList<UserInfo> newContactList = new ArrayList<UserInfo>();
                                    newContactList.add(contact);
                                    newValues.put(entry.getKey(), newContactList);
                                }
                            }
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }
                return results;
            }

            /**
             * Runs on the UI thread. It swaps in the filtered map, which both branches of
             * performFiltering build as a LinkedHashMap, so the cast holds. It then reports the
             * section count to the fragment, and filterListener must already be set, which
             * setupRecycleView does.
             */
            @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                BaseRecycleViewAdapter.this.userInfoMap = (LinkedHashMap<String, ArrayList<UserInfo>>)results.values;
                filterListener.onFilterComplete(results.count);
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Implemented by the tab fragments so the activity can ask any page to reload its data.
     */
    private interface IDidDataChangedListener {
        void onDidLoadData();
    }

    /**
     * Returns the pre-built fragment instances in the order they were added, instead of creating
     * new ones. That is why isCheckedOnAnyTab can reach each page's live adapter.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override public int getCount() {
            return mNumOfTabs;
        }
    }
}
