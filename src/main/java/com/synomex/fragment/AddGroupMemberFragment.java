/*
 * Shows a searchable, letter-indexed list of users from the local user table so they can be picked
 * and handed to a group-info screen. onCreate reads the group id and name from the arguments, then
 * loads users synchronously into userInfoMap, grouped by first letter. onActivityCreated wraps
 * that map and the shared selection array in the adapter. Search text drives the adapter's filter,
 * whose completion callback refreshes the empty message. Pull-to-refresh starts a contact sync,
 * and a finished sync reloads the map while the fragment is resumed and listening. Done, as a
 * button or menu item, passes the checked users to a GroupInfoFragment target when a group id is
 * set, then pops the back stack.
 */
package com.synomex.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.SearchView;
import android.widget.TextView;

import com.synomex.AppTrackerActivity;
import com.synomex.R;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.AddGroupMemberAdapter;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.synchronizer.ContactSynchronizer;
import com.synomex.synchronizer.ISynchronizerStateListner;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

public class AddGroupMemberFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        android.support.v7.widget.SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener,
        ISynchronizerStateListner, Filter.FilterListener, AddGroupMemberAdapter.OnSelectPeopleListener {

    public static final String TAG = AddGroupMemberFragment.class.getSimpleName();

    private IndexableListView contactListView;
    private AddGroupMemberAdapter adapter;
    /**
     * Monitor held by syncContacts while it sets isLoading and decides whether to start a sync.
     */
    private Object lock = new Object();
    /**
     * Static, so it is shared by every instance of this fragment; onRefresh refuses to start a
     * sync while it is true, and stopPullToRefesh and onResume clear it.
     */
    private static boolean isLoading;
    private android.support.v7.widget.SearchView searchView;
    private SwipeRefreshLayout swipeLayout;
    private TextView emptyView;
    /**
     * Handed to the adapter when it is constructed in onActivityCreated, so the adapter and this
     * fragment refer to the same selection array.
     */
    private SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
    private Button buttonDone;
    /**
     * Buckets users by section key (a lowercase first letter, or "#") and keeps the keys ordered
     * by the comparator from SelectPeopleFragment; loadUserData fills it and the adapter reads it.
     */
    private TreeMap<String, ArrayList<UserInfo>> userInfoMap = new TreeMap<String, ArrayList<UserInfo>>(
            SelectPeopleFragment.SORT_BY_NAME_FIELD);

    private String groupId;
    private String groupName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be read first, because groupId decides which URI and selection
        // loadUserData queries.
        loadBundleData();
        loadUserData();

    }

    private void loadBundleData() {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // A missing key gives "", and missing arguments leave groupId null; later checks use
            // TextUtils.isEmpty, so both count as no group.
            groupId = bundle.containsKey("extra_group_unikey") ? bundle.getString("extra_group_unikey") : "";
            groupName = bundle.containsKey("extra_group_name") ? bundle.getString("extra_group_name") : "";
        }
    }

    /**
     * Runs the query on the calling thread, because loadInBackground is invoked directly rather
     * than through a LoaderManager. Rows are appended to userInfoMap without clearing it, so a
     * reload must clear the map first, as synchronizerFinish does. Any exception is printed and
     * leaves the map with only the rows read so far, and the finally block always closes the
     * cursor.
     */
    private void loadUserData() {
        Cursor cursor = null;
        try {
            Uri uri = Tables.UserTableModel.CONTENT_URI;
            CursorLoader loader = null;
            final Organization org = Organization.currentOrganization(getAppContext());
            // Falls back to "" when the organization id is empty, so the first selection argument
            // is never null.
            String orgId = TextUtils.isEmpty(org.getId()) ? "" : org.getId();
            String baseQuerySelection = "deletedDate = 0 AND orgID =? AND userId !=? ";
            String selection;
            String[] selectionArgs;
            // The argument arrays are positional and must stay in step with the placeholders of
            // whichever selection is used. Guests get four arguments and others five, and the
            // guest branch ignores groupId.
            if (AuthenticatedUser.currentUser().isGuestUser()) {
                selection = Tables.UserTableModel.getUserQuerySelectionForGuest();

                selectionArgs = new String[] { orgId, AuthenticatedUser.currentUser().getUserId(),
                        Boolean.toString(false), AuthenticatedUser.currentUser().getUserId() };
            } else {
                selection = Tables.UserTableModel.getUserQuerySelection();
                selectionArgs = new String[] { orgId, AuthenticatedUser.currentUser().getUserId(),
                        String.valueOf(100), Boolean.toString(false),
                        AuthenticatedUser.currentUser().getUserId() };
                // With a group id, the URI and selection are replaced by the base clause plus a
                // sub-select that drops existing members. That gives three placeholders:
                // organization, current user, then group id.
                if (!TextUtils.isEmpty(groupId)) {
                    // Only users that are not yet members of this group
                    uri = Tables.GroupMemberTableModel.CONTENT_URI_GET_UNGROUP_MEMBERS;
                    selection = baseQuerySelection + " AND roleId != 100 AND "
                            + Tables.UserTableModel.NO_JARVIS_OR_SUPPORT_USER_CLAUSE
                            + " AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";
                    selectionArgs = new String[] { orgId, AuthenticatedUser.currentUser().getUserId(), groupId };
                }
            }
            // Rows are sorted by lowercased name and appended in cursor order, so each bucket's
            // list ends up in case-insensitive name order.
            loader = new CursorLoader(getActivity(), uri, null, selection, selectionArgs, "LOWER(name) ASC");

            cursor = loader.loadInBackground();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    UserInfo userInf = UserInfo.getUserInfoFromCursor(cursor);
                    if (userInf != null) {
                        // For example, "Alice" gives "a" and "bob" gives "b". A name starting with
                        // "3" or "_", or an empty name, fails the letter test below and goes under
                        // "#".
                        String key = Utility.isEmpty(userInf.name) ? ""
                                : String.valueOf(userInf.name.charAt(0)).toLowerCase();
                        if (TextUtils.isEmpty(key) || !Character.isLetter(key.charAt(0))) {
                            key = "#";
                        }
                        if (userInfoMap.containsKey(key)) {
                            userInfoMap.get(key).add(userInf);
                        } else {
                            ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
                            userList.add(userInf);
                            userInfoMap.put(key, userList);
                        }
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_member_layout, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        buttonDone = (Button) view.findViewById(R.id.buttonDone);
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        contactListView = (IndexableListView) view.findViewById(R.id.lst_view);
        contactListView.setFastScrollEnabled(true);
        // orientation is supplied by BaseFragment; the indexed list needs it to lay out its index
        // bar.
        contactListView.setOrientation(orientation);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        setOnScrollListenerToListView();
        buttonDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performDoneButtonAction();
            }
        });
    }

    private void performDoneButtonAction() {
        // Without a group id the selection is discarded and the screen simply closes.
        if (!TextUtils.isEmpty(groupId)) {
            Fragment fragment = getTargetFragment();
            if (fragment != null && fragment instanceof GroupInfoFragment) {
                ((ViewContactActivity) getActivity()).setToolbarSubTitle("");
                ((GroupInfoFragment) fragment).addNewParticipant(adapter.getCheckedItemList());
            }
        }

        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Pull-to-refresh is enabled only while the first row is at the top. Otherwise a downward
     * swipe mid-list would start a sync instead of scrolling up.
     */
    private void setOnScrollListenerToListView() {
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (firstVisibleItem == 0) {
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }
            }
        });

    }

    /**
     * The adapter is built here, after onCreate has filled userInfoMap and onCreateView has
     * created the list. Until then adapter is null, which onQueryTextChange checks for.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ViewContactActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_people));
        adapter = new AddGroupMemberAdapter(getActivity(), sparseBooleanArray);
        adapter.setFilterListener(this);
        adapter.setOnSelectPeopleListener(this);
        contactListView.setOnItemClickListener(onItemClickListener);
        contactListView.setAdapter(adapter);
        bindDataToList();
        setEmptyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        ((AppTrackerActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.select_contact_menu, menu);
        menu.findItem(R.id.menu_done).setVisible(true);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(R.string.hint_search_contact));
        searchView.setOnQueryTextListener(this);
        setSearchCompatViewHintAndTextColor(searchView);
        setMenuListenersForSearchView(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        contactListView.setOrientation(orientation);
        contactListView.invalidate();
    }

    private void bindDataToList() {
        adapter.addListItems(userInfoMap);
    }



    /**
     * Picks between two messages. "No contacts" is shown when the query returned nobody at all;
     * "no people found" is shown when users exist but the current filter hides all of them. When
     * both have rows, the empty view is left untouched.
     */
    private void setEmptyView() {
        if (contactListView != null && emptyView != null) {
            if (userInfoMap.isEmpty()) {
                emptyView.setText(getString(R.string.you_have_no_contacts));
                contactListView.setEmptyView(emptyView);
            } else if (adapter.isEmpty()) {
                emptyView.setText(getString(R.string.no_people_found));
                contactListView.setEmptyView(emptyView);
            }
        }
    }

    private void showDoneButton(boolean isVisible) {
        buttonDone.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setMenuListenersForSearchView(Menu menu) {
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + "," + "onMenuItemActionExpand(), " + item.getTitle());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + "," + "onMenuItemActionCollapse(), " + item.getTitle());
                // Collapsing the search action clears the filter, so the full list comes back.
                adapter.getFilter().filter("");
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + " , onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
        case R.id.menu_done:
            performDoneButtonAction();
            break;
        // The toggle state is read from the item's current title. Select all flips the title to
        // deselect all and tells the adapter to check everything; the next tap reverses both.
        case R.id.menu_select: {
            boolean isSelect = false;
            if (item.getTitle().equals(getString(R.string.label_select_all))) {
                item.setTitle(R.string.label_deselect_all);
                isSelect = true;
            } else {
                item.setTitle(R.string.label_select_all);
                isSelect = false;
            }
            adapter.updateSelectAll(isSelect);
        }
            break;
        default:
            break;
        }
        // Handled items still fall through to the superclass, and its return value is what is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Hides the index bar while a query is typed, since sections no longer match the filtered
     * rows. Returns false if the text is null or the adapter is not built yet.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        boolean success = true;
        if (newText == null || adapter == null) {
            success = false;
        } else {
            contactListView.showIndexable(TextUtils.isEmpty(newText));
            adapter.getFilter().filter(newText);
        }
        return success;
    }

    @Override
    public void onFilterComplete(int count) {
        setEmptyView();
    }

    /**
     * Only a row for the signed-in user opens the profile screen; any other row just logs the
     * click.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            UserInfo userInfo = (UserInfo) adapter.getAdapter().getItem(position);
            if (userInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", userInfo);
                AuthenticatedUser authUser = AuthenticatedUser.currentUser();
                if (authUser.getUserId().equals(userInfo.getUserId())) {
                    UserProfileActivity.launchUserProfileActivity(getActivity(), null);
                } else {
                    LogUtility.saveEventClickInfo(TAG + " , onItemClick(), "
                            + (userInfo == null ? "userInfo object is null" : ""));
                }
            }
        }
    };

    /**
     * Offline, it shows a connection error and stops the spinner with isServerError set to true,
     * so no "list updated" message appears. Online, isLoading stays true until synchronizerFinish
     * calls stopPullToRefesh.
     */
    private void syncContacts() {
        synchronized (lock) {
            isLoading = true;
            if (Utility.isNetworkAvailable(getActivity())) {
                ContactSynchronizer.getInstance().startContactSyncTask(SynchronizerBase.ExecutionMode.LIGHT);
            } else {
                Utility.showMessage(getActivity(), R.string.error_msg_server_connection_error);
                stopPullToRefesh(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        addContactStateChangeListner();
        ContactSynchronizer synchronizer = ContactSynchronizer.getInstance();
        // Shows the spinner if a sync started earlier is still running. Otherwise it clears the
        // static isLoading flag, which another instance may have left set.
        if (synchronizer.isSyncInProgress()) {
            swipeLayout.setRefreshing(true);
        } else {
            isLoading = false;
        }
        setEmptyView();
        if (getActivity() instanceof ViewContactActivity) {
            ((ViewContactActivity) getActivity()).invalidate();
        }
    }

    @Override
    public void onPause() {
        if (contactListView != null) {
            contactListView.setEmptyView(null);
        }
        super.onPause();
        // Unregistering means finish callbacks, and the reload they trigger, arrive only between
        // onResume and onPause.
        removeContactStateChangeListner();
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

   

    /**
     * The argument keys must match the ones loadBundleData reads.
     */
    public static AddGroupMemberFragment newInstance(String groupId, String groupName) {
        AddGroupMemberFragment addGroupMemberFragment = new AddGroupMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_group_unikey", groupId);
        bundle.putString("extra_group_name", groupName);
        addGroupMemberFragment.setArguments(bundle);

        return addGroupMemberFragment;
    }

    /**
     * Only the group id key is read by this class; the other two keys are not read anywhere in it.
     */
    public static Bundle createSelectContactFragmentBundle(boolean showValidUser,
            ArrayList<Integer> msgRowIdList, String groupId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_show_valid_user", showValidUser);
        bundle.putIntegerArrayList("extra_forward_msg_id", msgRowIdList);
        bundle.putString("extra_group_unikey", groupId);
        return bundle;
    }

    /**
     * Work is posted to the UI thread because the spinner and messages are views. The "updated"
     * message appears only if the spinner was showing and no server error occurred. isLoading is
     * cleared at once and again on the UI thread, and if getActivity() is null, the exception is
     * caught and the flag is still cleared.
     */
    private void stopPullToRefesh(final boolean isServerError) {
        try {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(false);
                        if (!isServerError) {
                            Utility.showMessage(getAppContext(), R.string.msg_your_contact_list_has_been_updated);
                        }
                    }
                    isLoading = false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isLoading = false;
    }

   

   

    private void addContactStateChangeListner() {
        ContactSynchronizer.getInstance().addStateListner(this);
    }

    private void removeContactStateChangeListner() {
        ContactSynchronizer.getInstance().removeStateListner(this);
    }

    @Override
    public void synchronizerStart(SynchronizerBase synchronizer) {
    }

    /**
     * The map must be cleared before reloading because loadUserData only appends. Rebinding then
     * pushes the fresh map into the adapter.
     */
    @Override
    public void synchronizerFinish(SynchronizerBase synchronizer) {
        userInfoMap.clear();
        loadUserData();
        bindDataToList();
        stopPullToRefesh(false);

    }

    @Override
    public void synchronizerStateChange(SynchronizerBase synchronizer) {
    }

    /**
     * The static isLoading flag stops a second swipe from starting another sync while one is
     * pending.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            syncContacts();
        }
    }

    /**
     * Sets the toolbar subtitle from the xx_selected format with the count, or clears it at zero.
     * Failures such as a different host activity are printed and ignored.
     */
    @Override
    public void onSelectPeople(int count) {
        try {
            ((ViewContactActivity) getActivity()).setToolbarSubTitle(count > 0 ? String.format(
                    getString(R.string.xx_selected), count) : "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
