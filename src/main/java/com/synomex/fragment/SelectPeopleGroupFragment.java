/*
 * Lets the user pick a contact, a group or a public group from one filterable, sectioned list,
 * then acts on the pick according to the hosting activity and the arguments it was given. onCreate
 * reads the arguments and loads the list for the current state, and onActivityCreated binds it to
 * the adapter. The overflow popup or menu switches state, reloads the list and rebinds. Typing
 * filters the adapter, whose completion callback updates the empty-state views. Pull-to-refresh
 * starts a contact sync, and the sync-finished callback reloads the list. Receivers and the sync
 * listener are registered in onResume and removed in onPause.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.BaseCompatActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.SelectPeopleAdapterRecyclerView;
import com.synomex.adapter.ShowListDataAdapter;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.OrgFieldTag;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.ContactSynchronizer;
import com.synomex.synchronizer.ISynchronizerStateListner;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;

public class SelectPeopleGroupFragment extends SupportBaseFragment implements SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener, ISynchronizerStateListner, Filter.FilterListener,
        ShowListDataAdapter.OnBroadcastListener {

    public static final String TAG = SelectPeopleFragment.class.getSimpleName();

    /**
     * Created in setupRecyclerViewAdapter. Every path that fills or filters the list goes through
     * it, and it calls back into onFilterComplete and onJoined.
     */
    private SelectPeopleAdapterRecyclerView adapter;

    private TextView txtEmpty;

    /**
     * Indexable list that can show or hide its fast-scroll index. The index is hidden while a
     * search is active or while people are grouped by an org field tag.
     */
    private IndexableRecyclerView contactListView;

    /**
     * Per-instance monitor held by syncContacts while it sets the shared loading flag and starts a
     * sync.
     */
    private Object lock = new Object();

    private EditText searchEditText;

    private ImageButton deleteButton;

    private TextView emptyView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set while reloadDataIfNotLoad has a reload posted, so a second call before it runs posts
     * nothing more.
     */
    private boolean reload = false;
    private TextView actionGroupBy;

    /**
     * Static, so the flag is shared by every instance of this fragment: while any instance has a
     * contact sync running, onRefresh on all of them is ignored. It is set in syncContacts and
     * cleared in stopPullToRefresh, or in onResume when no sync is running.
     */
    private static boolean isLoading;
    /**
     * Source list for the current state, before any filtering. The empty-view logic compares it
     * with the adapter's filtered contents.
     */
    private ArrayList<UserInfo> userInfoList;

    private static final int STATE_PEOPLE = 1;
    private static final int STATE_GROUPS = 2;
    private static final int STATE_PUBLIC_GROUPS = 3;
    /**
     * Selects which list loadUserData, updateList and the popup load: 1 is people, 2 is groups, 3
     * is public groups. Starts as people, so onCreate loads contacts.
     */
    private int currentState = STATE_PEOPLE;
    private Menu menu;
    /**
     * Icon resource handed to setMenuIcon by onOptionsItemSelected. It is zero until
     * onCreateOptionsMenu gives it the people icon.
     */
    private int resId;

    private boolean isShareWith;
    private boolean isShareWithMultiple;
    private String shareText;
    private Uri fileUri;
    private ArrayList<Uri> fileUriList;
    private int type;
    /**
     * Stays -1 unless the arguments carry "extra_action".
     */
    private int action = -1;
    private String fwdSearchMsg;
    private String fwdCommandMsg;
    private int contentType;
    private ArrayList<Integer> msgRowIdList;
    private String groupId;
    private String groupName;
    private SearchView searchView;
    private SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
    /**
     * Org field tag whose sections are shown, or null when the list is not grouped by a tag.
     * changeActionByTag compares its id with the stored preference.
     */
    private OrgFieldTag curOrgFieldTag;
    boolean showValidUser;
    private boolean isFilterWith;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments and data are loaded before any view exists, so bindData in onActivityCreated
        // has a list to show.
        super.onCreate(savedInstanceState);
        loadBundleData();
        loadUserData();
    }

    /**
     * Menu icons, each a state icon with a drop-down arrow drawn to its right. They stay null
     * until onCreateOptionsMenu calls createAllBitmap.
     */
    Bitmap peopleBitmap = null;
    Bitmap groupsBitmap = null;
    Bitmap publicGroupsBitmap = null;

    private void createAllBitmap() {
        // The gray theme gets black icons with a black arrow. Any other theme gets white icons
        // with the spinner arrow.
        if (AuthenticatedUser.currentUser().getThemeId() == AuthenticatedUser.THEME_GRAY) {
            peopleBitmap = combineTwoImages(R.drawable.ic_account_circle_black_24dp, R.drawable.ic_arrow_down_black_24dp);
            groupsBitmap = combineTwoImages(R.drawable.ic_group_black_24dp, R.drawable.ic_arrow_down_black_24dp);
            publicGroupsBitmap = combineTwoImages(R.drawable.ic_broadcast_normal, R.drawable.ic_arrow_down_black_24dp);

        } else {
            peopleBitmap = combineTwoImages(R.drawable.ic_people_white_24dp, R.drawable.abc_spinner_mtrl_am_alpha);
            groupsBitmap = combineTwoImages(R.drawable.ic_group_white_24dp, R.drawable.abc_spinner_mtrl_am_alpha);
            publicGroupsBitmap = combineTwoImages(R.drawable.ic_broadcast_white_24dp, R.drawable.abc_spinner_mtrl_am_alpha);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_contact_layout_rv, container, false);
        // Order matters: initView finds the list view that the search watcher and adapter setup
        // then use.
        initView(view);
        setupSearchView(view);
        setupRecyclerViewAdapter();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores into the orientation field that setupRecyclerViewAdapter also passes to the list,
        // so the index layout follows rotation.
        orientation = newConfig.orientation;
        contactListView.setOrientation(orientation);
        contactListView.invalidate();
    }

    private void loadBundleData() {
        // Each key falls back to a default when absent: null for messages, false for flags, "" for
        // strings, -1 for the file type.
        if (getArguments() != null) {
            Bundle bundle = getArguments();

            fwdSearchMsg = bundle.containsKey("extra_fwd_msg") ? bundle.getString("extra_fwd_msg") : null;
            contentType = bundle.containsKey("extra_content_type") ? bundle.getInt("extra_content_type") : 0;
            showValidUser = bundle.containsKey("extra_show_valid_user") ? bundle.getBoolean("extra_show_valid_user") : false;
            msgRowIdList = bundle.containsKey("extra_forward_msg_id") ? bundle.getIntegerArrayList("extra_forward_msg_id") : null;
            groupId = bundle.containsKey("extra_group_unikey") ? bundle.getString("extra_group_unikey") : "";
            groupName = bundle.containsKey("extra_group_name") ? bundle.getString("extra_group_name") : "";
            isShareWith = bundle.containsKey("extra_is_share_with") ? bundle.getBoolean("extra_is_share_with") : false;
            isShareWithMultiple = bundle.containsKey("extra_share_with_multiple") ? bundle.getBoolean("extra_share_with_multiple") : false;
            // The same key is read both as a list and as a single Uri. onItemClick uses the list
            // when isShareWithMultiple is set and the single Uri otherwise.
            fileUriList = bundle.containsKey("extra_share_file_path") ? bundle.getParcelableArrayList("extra_share_file_path") : null;
            fileUri = bundle.containsKey("extra_share_file_path") ? (Uri) bundle.getParcelable("extra_share_file_path") : null;
            type = bundle.containsKey("extra_share_file_type") ? bundle.getInt("extra_share_file_type") : -1;
            shareText = bundle.containsKey("extra_share_text_message") ? bundle.getString("extra_share_text_message") : "";
            action = bundle.containsKey("extra_action") ? bundle.getInt("extra_action") : action;
            isFilterWith = bundle.containsKey("extra_is_filter_with") ? bundle.getBoolean("extra_is_filter_with") : false;
            fwdCommandMsg = bundle.containsKey("extra_fwd_command_msg") ? bundle.getString("extra_fwd_command_msg") : null;
        }
    }

    private void setupSearchView(View view) {
        searchEditText = (EditText) view.findViewById(R.id.search_edit_text);
        searchEditText.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
        searchEditText.addTextChangedListener(searchTextWatcher);
        deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
        // Keeps the software keyboard from taking over the screen with a full-screen edit box in
        // landscape.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchEditText.setHint(R.string.hint_search_contact);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo("SelectPeopleGroupFragment , onClick(), delete button");
                // Clearing the text fires the watcher, which refilters with an empty query and
                // shows the index again.
                searchEditText.setText("");
                deleteButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Drives the in-layout search box. The fast-scroll index is shown only for an empty query, and
     * each change refilters the adapter. Filtering finishes in onFilterComplete, which updates the
     * empty views.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setDeleteButtonVisibility(s.toString());
            contactListView.showIndexable(TextUtils.isEmpty(s.toString()));
            adapter.getFilter().filter(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void setDeleteButtonVisibility(final String searchStr) {
        // Changes visibility only on a transition. Typing "a" into an empty box shows the button,
        // and later letters leave it alone. Deleting back to "" hides it.
        if (deleteButton.getVisibility() == View.VISIBLE) { // previous search value was not empty
            if (TextUtils.isEmpty(searchStr))
                deleteButton.setVisibility(View.GONE);
        } else { // previous search value was empty
            if (!TextUtils.isEmpty(searchStr))
                deleteButton.setVisibility(View.VISIBLE);
        }
    }

    public void setupRecyclerViewAdapter() {
        // Fixed size is declared because row changes never resize the list view itself.
        contactListView.setHasFixedSize(true);
        contactListView.setFastScrollEnabled(true);
        contactListView.setOrientation(orientation);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        contactListView.setLayoutManager(mLayoutManager);
        adapter = new SelectPeopleAdapterRecyclerView(getActivity());
        if (adapter != null) {
            contactListView.setAdapter(adapter);
            // Routes filter completion to onFilterComplete and adapter broadcasts to onJoined.
            adapter.setFilterListener(this);
            adapter.setListener(this);
            // Turns on section headers, which getAllUserInfoWithSection supplies as entries.
            adapter.setSection(true);
            adapter.setItemClickListener(onItemClickListener);
        }
    }

    /**
     * loading userinfo list from data base before for the interface gets loaded
     */
    private void loadUserData() {
        // Any state outside 1 to 3 leaves userInfoList unchanged.
        switch (currentState) {
            case STATE_PEOPLE:
                userInfoList = UserInfo.getAllUserDetails();
                break;

            case STATE_GROUPS:
                userInfoList = Group.getAllGroupOrBroadcast(getActivity(), false);
                break;

            case STATE_PUBLIC_GROUPS:
                userInfoList = Group.getAllGroupOrBroadcast(getActivity(), true);
                break;

            default:
                break;
        }
    }

    private void bindData() {
        if (adapter != null) {
            // The tag is re-read on each bind, so a group-by choice saved elsewhere is picked up.
            OrgFieldTag orgFieldTag = OrgFieldTag.getOrgFieldTagByTagId(getActivity());
            curOrgFieldTag = orgFieldTag;
            // The index is hidden only for people grouped by a tag. Groups and public groups
            // always keep it.
            setFastScrollerVisibility(currentState != STATE_PEOPLE || curOrgFieldTag == null);
            if (userInfoList != null)
                adapter.addListItems(SelectPeopleFragment.getAllUserInfoWithSection(userInfoList,
                        currentState == STATE_PEOPLE ? orgFieldTag : null));

            setEmptyView();
            setActionGroupByText(orgFieldTag);
        }
    }

    private void setEmptyView() {
        // Both views are hidden first, so at most one ends up visible.
        emptyView.setVisibility(View.GONE);
        txtEmpty.setVisibility(View.GONE);
        if (contactListView != null && adapter != null) {
            // No data at all shows the "you have no ..." text in txtEmpty. Data that the filter
            // has emptied shows the "no ... found" text in emptyView instead. For example, 10
            // contacts with a query matching none gives no_people_found.
            if (userInfoList == null || userInfoList.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                txtEmpty.setText(getErrorMessage(currentState, true));
                txtEmpty.setVisibility(View.VISIBLE);
            } else if (adapter.isEmpty()) {
                txtEmpty.setVisibility(View.GONE);
                emptyView.setText(getErrorMessage(currentState, false));
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // Runs after every adapter filter pass, so the empty message follows the query.
        setEmptyView();
    }

    private void setFastScrollerVisibility(boolean visibility) {
        contactListView.showIndexable(visibility);
    }

    /**
     * Refresh adapter
     */
    private void refreshAdapter() {
        // Reloads from storage for the current state before rebinding, unlike
        // updateList(OrgFieldTag), which re-sections the list it already holds.
        loadUserData();
        bindData();
    }

    @Override
    public void initView(View view) {
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        contactListView = (IndexableRecyclerView) view.findViewById(R.id.lst_view);
        txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // This fragment's onRefresh starts a contact sync.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The group-by bar applies only to people. setActionGroupByText later also hides it when
        // the list is empty.
        view.findViewById(R.id.action_group_by_layout).setVisibility(currentState == STATE_PEOPLE ? View.VISIBLE : View.GONE);
        actionGroupBy = (TextView) view.findViewById(R.id.tv_action_group_by);
        actionGroupBy.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
        // Opens the group-by dialog through actionGroupByClickListener.
        view.findViewById(R.id.action_group_inner_layout).setOnClickListener(actionGroupByClickListener);
        actionGroupBy.setTextColor(getResources().getColor(ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser())));
        ImageView iv_action_group_by = (ImageView) view.findViewById(R.id.iv_action_group_by);
        iv_action_group_by.setImageDrawable(Utility.getColorDrawable(getActivity(), R.drawable.ic_arrow_down_blue,
                ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser())));
        setOnScrollListenerToListView();
    }

    private void setOnScrollListenerToListView() {
        contactListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is allowed only for people, and only while the first row is
                // fully visible. A pull in the middle of the list therefore scrolls instead of
                // starting a sync.
                final int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if (currentState != STATE_PEOPLE ) {
                    swipeLayout.setEnabled(false);
                } else if (firstVisibleItem == 0) {
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds the list loaded in onCreate now that the views exist.
        bindData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_contact_menu, menu);
        this.menu = menu;
        // Defaults the icon and the state only when they are unset, so state chosen earlier
        // survives a menu rebuild.
        resId = resId == 0 ? R.drawable.ic_people_white_24dp : resId;
        currentState = currentState == 0 ? STATE_PEOPLE : currentState;
        // The state switcher is hidden inside ForwardActionActivity, so forwarding and sharing use
        // only the current state's list.
        menu.findItem(R.id.action_menu_group).setVisible(!(getActivity() instanceof ForwardActionActivity));
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        Utility.setSearchViewAppCompactCloseBtnByTheme(searchView);
        searchView.setQueryHint(getString(R.string.hint_search));
        setSearchCompatViewHintAndTextColor(searchView);
        searchView.setOnQueryTextListener(this);
        setMenuListenersForSearchView(menu);
        // The bitmaps must exist before customMenuView uses them.
        createAllBitmap();
        customMenuView(menu, getBitmapFromState(currentState));
        super.onCreateOptionsMenu(menu, inflater);
    }

    private Bitmap getBitmapFromState(int curState) {
        // Maps a state to its icon. Any unknown state falls back to the people icon.
        Bitmap bmp;
        switch (curState) {
            case STATE_PEOPLE:
                bmp = peopleBitmap;
                break;
            case STATE_GROUPS:
                bmp = groupsBitmap;
                break;
            case STATE_PUBLIC_GROUPS:
                bmp = publicGroupsBitmap;
                break;
            default:
                bmp = peopleBitmap;
        }
        return bmp;
    }

    private void customMenuView(Menu menu, Bitmap bitmap) {
        MenuItem item = menu.findItem(R.id.action_menu_group);
        // A new action view is inflated on each call, so the click listener below is attached
        // again each time the icon changes.
        item.setActionView(R.layout.custom_menu_view);
        ImageButton btn = (ImageButton) MenuItemCompat.getActionView(item);
        btn.setImageBitmap(bitmap);
        MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected(), action group menu");
                showGroupMenuPopup(v);
            }
        });
    }

    public void showGroupMenuPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        // Lets a press-and-drag on the button open the popup and select in one gesture.
        v.setOnTouchListener(popup.getDragToOpenListener());
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.action_menu_group, popup.getMenu());

        // Guest users cannot switch to public groups.
        if (AuthenticatedUser.currentUser().isGuestUser()) {
            popup.getMenu().findItem(R.id.action_public_group).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected(), " + Utility.getOptionMenuTitle(menuItem, false));
                // Each choice loads its list, sets the state, rebinds, and swaps the icon bitmap
                // on the menu button. Item ids not listed change nothing before the bar's
                // visibility is reset.
                switch (menuItem.getItemId()) {
                    case R.id.action_contacts:
                        userInfoList = UserInfo.getAllUserDetails();
                        currentState = STATE_PEOPLE;
                        bindData();
                        resId = R.drawable.ic_people_white_24dp;
                        customMenuView(menu, peopleBitmap);
                        break;

                    case R.id.action_groups:
                        userInfoList = Group.getAllGroupOrBroadcast(getActivity(), false);
                        currentState = STATE_GROUPS;
                        bindData();
                        resId = R.drawable.ic_group_white_24dp;
                        customMenuView(menu, groupsBitmap);
                        break;

                    case R.id.action_public_group:
                        userInfoList = Group.getAllGroupOrBroadcast(getActivity(), true);
                        currentState = STATE_PUBLIC_GROUPS;
                        bindData();
                        resId = R.drawable.ic_broadcast_white_24dp;
                        customMenuView(menu, publicGroupsBitmap);
                        break;
                }
                // The group-by bar is looked up through the activity's view tree and shown only
                // for people.
                getActivity().findViewById(R.id.action_group_by_layout).setVisibility(
                        currentState == STATE_PEOPLE ? View.VISIBLE : View.GONE);
                return false;
            }
        });
        popup.show();
    }

    private void setMenuListenersForSearchView(Menu menu) {
        ((BaseCompatActivity) getActivity()).hideFileFilterView();
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                // Returning true lets the search item expand and collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                ((BaseCompatActivity) getActivity()).hideFileFilterView();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, false));
        // Same state switching as the popup, but the icon is set from resId through setMenuIcon.
        // The group-by and search items are consumed with no action, and unknown items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_contacts:
                userInfoList = UserInfo.getAllUserDetails();
                currentState = STATE_PEOPLE;
                bindData();
                resId = R.drawable.ic_people_white_24dp;
                setMenuIcon(menu, R.id.action_menu_group, resId);
                break;

            case R.id.action_groups:
                userInfoList = Group.getAllGroupOrBroadcast(getActivity(), false);
                currentState = STATE_GROUPS;
                bindData();
                resId = R.drawable.ic_group_white_24dp;
                setMenuIcon(menu, R.id.action_menu_group, resId);
                break;

            case R.id.action_public_group:
                userInfoList = Group.getAllGroupOrBroadcast(getActivity(), true);
                currentState = STATE_PUBLIC_GROUPS;
                bindData();
                resId = R.drawable.ic_broadcast_white_24dp;
                setMenuIcon(menu, R.id.action_menu_group, resId);
                break;

            case R.id.action_group_by:
                break;

            case R.id.action_search:
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        getActivity().findViewById(R.id.action_group_by_layout).setVisibility(
                currentState == STATE_PEOPLE ? View.VISIBLE : View.GONE);
        return true;
    }

    public void updateList(final OrgFieldTag orgFieldTag) {
        // Posted to the UI thread, since callers such as the group-by dialog or changeActionByTag
        // may run elsewhere.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    curOrgFieldTag = orgFieldTag;
                    // Here the index is hidden whenever a tag is set, whatever the state.
                    setFastScrollerVisibility(orgFieldTag == null ? true : false);
                    // Re-sections the list already held rather than reloading it.
                    adapter.addListItems(SelectPeopleFragment.getAllUserInfoWithSection(userInfoList,
                            currentState == STATE_PEOPLE ? orgFieldTag : null));
                }
            }
        });
    }

    private void syncContacts() {
        synchronized (lock) {
            // Do not allow multiple threads
            isLoading = true;

            if (Utility.isNetworkAvailable(getActivity())) {
                ContactSynchronizer contactSynchronizer = ContactSynchronizer.getInstance();
                // Completion arrives through synchronizerFinish, since this fragment is a
                // registered state listener while resumed.
                contactSynchronizer.startContactSyncTask(SynchronizerBase.ExecutionMode.LIGHT);
            } else {
                Utility.showMessage(getActivity(), "Server connection error.");
                // With no network, the spinner stops and the "updated" message is skipped.
                stopPullToRefresh(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before checking progress, so a sync already running still calls back into
        // this fragment.
        addContactStateChangeListner();

        ContactSynchronizer contactSynchronizer = ContactSynchronizer.getInstance();
        // A sync running when this fragment resumes, possibly started by another instance, keeps
        // the spinner showing. Otherwise the shared flag is cleared, so a pull can start a new
        // sync.
        if (contactSynchronizer.isSyncInProgress())
            swipeLayout.setRefreshing(true);
        else
            isLoading = false;

        registerBroadcastReceiver();
        // Picks up a group-by choice saved while this fragment was paused.
        changeActionByTag();

    }

    private void registerBroadcastReceiver() {
        // All three actions go to the same receiver, which reloads the list for the current state.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("${applicationId}.GROUP_PEOPLE_UPDATE");
        intentFilter.addAction("${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT");
        intentFilter.addAction("${applicationId}.ACTION_UPDATE_PROFILE");
        getActivity().registerReceiver(peopleGroupUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume.
        removeContactStateChangeListner();
        // Unregistering a receiver that is not registered throws on Android, so the failure is
        // caught and logged.
        try {
            if (peopleGroupUpdateReceiver != null)
                getActivity().unregisterReceiver(peopleGroupUpdateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (swipeLayout != null) {
            // The spinner is reset so it does not stay on screen. onResume turns it back on if the
            // sync is still running.
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stop pull to refresh animation
     */
    private void stopPullToRefresh(final boolean isServerConnectionError) {
        try {
            // Posted to the UI thread, since the sync callback may arrive off it. Only a spinner
            // that is still showing leads to the "updated" message and a reload.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(false);
                        if (!isServerConnectionError)
                            Utility.showMessage(getAppContext(), R.string.msg_your_contact_list_has_been_updated);

                        if (adapter != null) {
                            refreshAdapter();
                        }
                    }
                    isLoading = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also cleared right away, before the posted task runs, so a new pull is accepted even if
        // the post failed.
        isLoading = false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returns false when the query or adapter is null, so the SearchView handles it.
        if (newText != null && adapter != null) {
            // The index shows only for an empty query and when people are not grouped by a tag.
            // For example, "" in groups shows it, and "" in people grouped by a tag hides it.
            contactListView.showIndexable(TextUtils.isEmpty(newText)
                    && !(currentState == STATE_PEOPLE && curOrgFieldTag != null) ? true : false);
            adapter.getFilter().filter(newText);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView apply its default submit behavior. Filtering already
        // happens on each change.
        return false;
    }

    @Override
    public void onRefresh() {
        // Ignored while any instance's sync is running. The flag is static.
        if (!isLoading) {
            syncContacts();
        }
    }

    /**
     * Gives the message for each state. hasEmptyList picks "you have no ..." over "no ... found".
     * An unknown state returns 0.
     */
    public int getErrorMessage(int state, boolean hasEmptyList) {
        int ErrorMsg = 0;
        switch (state) {
            case STATE_PEOPLE:
                if (hasEmptyList)
                    ErrorMsg = R.string.you_have_no_contacts;
                else
                    ErrorMsg = R.string.no_people_found;
                break;
            case STATE_GROUPS:
                if (hasEmptyList)
                    ErrorMsg = R.string.label_you_have_no_groups;
                else
                    ErrorMsg = R.string.no_group_found;
                break;
            case STATE_PUBLIC_GROUPS:
                if (hasEmptyList)
                    ErrorMsg = R.string.label_you_have_no_broadcast;
                else
                    ErrorMsg = R.string.no_public_group_found;
                break;
        }
        return ErrorMsg;
    }

    /* (non-Javadoc)
     * @see com.synomex.synchronizer.ISynchronizerStateListner#synchronizerStart(com.synomex.synchronizer.SynchronizerBase)
     */
    @Override
    public void synchronizerStart(SynchronizerBase synchronizer) {
    }

    /* (non-Javadoc)
     * @see com.synomex.synchronizer.ISynchronizerStateListner#synchronizerFinish(com.synomex.synchronizer.SynchronizerBase)
     */
    @Override
    public void synchronizerFinish(SynchronizerBase synchronizer) {
        // Always reports success, so the "updated" message shows if the spinner was still running.
        stopPullToRefresh(false);
    }

    /* (non-Javadoc)
     * @see com.synomex.synchronizer.ISynchronizerStateListner#synchronizerStateChange(com.synomex.synchronizer.SynchronizerBase)
     */
    @Override
    public void synchronizerStateChange(SynchronizerBase synchronizer) {
    }

    private void addContactStateChangeListner() {
        ContactSynchronizer contactSynchronizer = ContactSynchronizer.getInstance();
        // The synchronizer is shared, so it calls back every fragment registered with it.
        contactSynchronizer.addStateListner(this);
    }

    private void removeContactStateChangeListner() {
        ContactSynchronizer contactSynchronizer = ContactSynchronizer.getInstance();
        contactSynchronizer.removeStateListner(this);
    }

    public static final SupportBaseFragment newInstance(Context mContext) {
        // Gives a fragment with no arguments, so loadBundleData keeps every default.
        return new SelectPeopleGroupFragment();
    }

    public static final SupportBaseFragment newInstance(Context mContext, Bundle bundle) {
        SupportBaseFragment fragment = new SelectPeopleGroupFragment();
        // The bundle is read by loadBundleData in onCreate.
        fragment.setArguments(bundle);
        return fragment;
    }

    public void reloadDataIfNotLoad() {
        try {
            // Loads only when the list is missing or empty and no reload is pending. A populated
            // list is left alone.
            if (!reload) {
                if (userInfoList == null || userInfoList.isEmpty()) {
                    reload = true;
                    // A Handler made here posts to the calling thread's looper. With zero delay,
                    // the reload runs after the current message rather than inside it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshAdapter();
                            reload = false;
                        }
                    }, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void reloadDataForceFully() {
        try {
            // Reloads and rebinds whatever the current contents.
            refreshAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void changeActionByTag() {
        try {
            // The tag in use is compared with the stored choice, ignoring case. A null tag counts
            // as "", which matches the "" stored when no tag is chosen, so nothing changes then.
            if (!getCurrentUserFieldTagId().equalsIgnoreCase(pref.getUserFieldTagId())) {
                OrgFieldTag orgFieldTag = OrgFieldTag.getOrgFieldTagByTagId(App.getInstance().getApplicationContext());
                curOrgFieldTag = orgFieldTag;
                setActionGroupByText(orgFieldTag);
                updateList(orgFieldTag);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getCurrentUserFieldTagId() {
        return curOrgFieldTag == null ? "" : curOrgFieldTag.getTagId();
    }

    private void setActionGroupByText(OrgFieldTag orgFieldTag) {
        // The label shows the name text when there is no tag. With a tag, it shows the tag's name,
        // or the name stored under its id when the tag has none.
        actionGroupBy.setText(orgFieldTag == null ? getResources().getString(R.string.name_text) : TextUtils.isEmpty(orgFieldTag.getName()) ?
                pref.getValue(orgFieldTag.getTagId()) : orgFieldTag.getName());
        if (getView() != null) {
            // Checked against getView because this can run before the view exists or after it is
            // gone.
            getView().findViewById(R.id.action_group_by_layout).setVisibility((adapter.getItemCount() > 0 &&
                    currentState == STATE_PEOPLE) ? View.VISIBLE : View.GONE);
        }
    }

    private RecyclerItemClickListener.OnItemClickListener onItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View childView, int position) {
            final UserInfo userInfo = (UserInfo) adapter.getItem(position);
            LogUtility.saveEventClickInfo(TAG + ",onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));

            // Public groups the user neither administers nor has joined ignore the tap.
            if (userInfo != null && (!userInfo.isPublic || userInfo.isGroupAdmin ||
                    userInfo.hasJoined)) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", userInfo);
                hideKeyboard();
                AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                // The checks run in order and the first match wins: own profile, then chat in
                // MainActivity, then the forwarding, sharing and filter flows of
                // ForwardActionActivity.
                if (authenticatedUser.getUserId().equals(userInfo.getUserId())) {
                    UserProfileActivity.launchUserProfileActivity(getActivity(), null);
                } else if (getActivity() instanceof MainActivity) {
                    UserCommunicationActivity.startActivity(getActivity(), bundle);
                } else if (msgRowIdList != null && !msgRowIdList.isEmpty()) {
                    String msg = String.format(getResources().getString(R.string.forward_dialog_message), userInfo.getDisplayName(-1));
                    if (getActivity() instanceof ForwardActionActivity) {
                        Utility.showAlertMessageDialogAppCompact(getActivity(), msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatManager.getInstance(getAppContext()).forwardMedia(msgRowIdList, userInfo.userId, false);
                                ((ForwardActionActivity) getActivity()).setActivityResult(getActivity(), userInfo);
                            }
                        });
                    }
                } else if (isShareWith && getActivity() instanceof ForwardActionActivity) {
                    if (isShareWithMultiple)
                        ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUriList, type);
                    else
                        ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUri, type);
                } else if (fwdSearchMsg != null && getActivity() instanceof ForwardActionActivity) {
                    ((ForwardActionActivity) getActivity()).forwardSearchMessage(fwdSearchMsg, contentType, userInfo);
                } else if (isFilterWith && getActivity() instanceof ForwardActionActivity) {
                    // Filter mode returns the picked entry to the caller under
                    // "extra_file_filter_by" and closes.
                    Intent intent = new Intent();
                    intent.putExtra("extra_file_filter_by", userInfo);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else if (fwdCommandMsg != null && getActivity() instanceof ForwardActionActivity) {
                    ((ForwardActionActivity) getActivity()).forwardCommandMessage(fwdCommandMsg, userInfo);
                } else {
                    // With no pending task, a forwarding host just closes.
                    if (getActivity() instanceof ForwardActionActivity)
                        getActivity().finish();
                    LogUtility.saveEventClickInfo(TAG + " , onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
                }
            }
        }

        @Override
        public void onItemLongPress(View view, int position) {
        }

        @Override
        public void onOtherViewClick(View view, int position) {
            // A tap on a row's secondary view, such as its photo, opens the photo dialog when the
            // row holds an entry.
            final UserInfo userInfo = (UserInfo) adapter.getItem(position);
            if (userInfo != null)
                PhotoViewAppCompatFragment.showPhotoViewDialog(getActivity(), userInfo, 0);
        }
    };

    private View.OnClickListener actionGroupByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(searchView != null)
                clearSearchViewQuery(searchView);
            GroupBySingleChoiceDialog.showSingleChoiceDialog(getActivity(), getFragmentManager(), new GroupBySingleChoiceDialog.OnDialogItemClickListener() {
                @Override
                public void setOnItemClickListener(final OrgFieldTag orgFieldTag) {
                    // An empty id is stored for "no tag", which changeActionByTag treats as
                    // matching a null tag.
                    pref.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getTagId());
                    if (orgFieldTag != null)
                        pref.setValue(orgFieldTag.getTagId(), orgFieldTag.getName());

                    setActionGroupByText(orgFieldTag);
                    updateList(orgFieldTag);
                    LogUtility.saveEventClickInfo(TAG + ", onClick(), " + (orgFieldTag == null ? "orgFieldTag object is null" :
                            orgFieldTag.getName()));
                }
            });
        }
    };

    private Bitmap combineTwoImages(int id1, int id2) {
        Bitmap result = null;
        try {
            Bitmap bm1 = BitmapFactory.decodeResource(getResources(), id1);
            Bitmap bm2 = BitmapFactory.decodeResource(getResources(), id2);
            // The images sit side by side. Width is the sum, height is the taller one. A 24x24
            // icon beside a 24x12 arrow gives a 48x24 bitmap, with the arrow at x=24.
            int w = bm1.getWidth() + bm2.getWidth();
            int h = bm1.getHeight() >= bm2.getHeight() ? bm1.getHeight() : bm2.getHeight();
            Bitmap.Config config = bm1.getConfig();
            // A decoded bitmap can report a null config, so ARGB_8888 is used then.
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            result = Bitmap.createBitmap(w, h, config);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bm1, 0f, 0f, null);
            canvas.drawBitmap(bm2, bm1.getWidth(), 0f, null);
        } catch (Exception ex) {
            // Any failure, such as a failed decode, is logged and leaves the result null.
            ex.printStackTrace();
        }
        return result;
    }


    public BroadcastReceiver peopleGroupUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are skipped while the fragment is not visible. refreshAdapter and onResume
            // cover that case.
            if (isVisible())
                updateList();
        }
    };


    /**
     * Reloads the source list for the current state and rebinds, the same steps as refreshAdapter.
     */
    private void updateList() {
        switch (currentState) {
            case STATE_PEOPLE:
                userInfoList = UserInfo.getAllUserDetails();
                break;

            case STATE_GROUPS:
                userInfoList = Group.getAllGroupOrBroadcast(getActivity(), false);
                break;

            case STATE_PUBLIC_GROUPS:
                userInfoList = Group.getAllGroupOrBroadcast(getActivity(), true);
                break;

            default:
                break;
        }
        bindData();
    }

    @Override
    public void onJoined(Group group) {
        // Joining changes only the public group list, so the other states ignore it. The reload
        // runs on the UI thread because the adapter's caller may not.
        if (currentState == STATE_PUBLIC_GROUPS) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userInfoList = Group.getAllGroupOrBroadcast(getActivity(), true);
                    bindData();
                }
            });
        }
    }

    private void hideKeyboard() {
        try {
            Window window = null;
            // Each step may be null, for example when detached or when no view has focus, so each
            // is checked before hiding the keyboard.
            if (getActivity() != null && (window = getActivity().getWindow()) != null && window.getCurrentFocus() != null)
                Utility.hideSoftKeyboard(getAppContext(), window.getCurrentFocus().getWindowToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
