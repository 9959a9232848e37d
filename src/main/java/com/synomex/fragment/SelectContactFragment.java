/*
 * Shows the user's contacts from the local user table as a searchable list grouped by first
 * letter, and acts on a tapped contact according to the arguments the fragment was created with.
 * onCreate reads the arguments and queries the contacts once into userInfoMap. onActivityCreated
 * hands that map to the adapter, the search view filters the adapter, and each finished filter
 * updates the empty-state text. Pull-to-refresh starts a contact sync through the
 * ContactSynchronizer singleton; the static isLoading flag blocks a second start until the
 * synchronizer's finish callback, heard only between onResume and onPause, stops the spinner.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.SearchView;
import android.widget.TextView;

import com.synomex.ForwardActionActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.adapter.SelectPeopleAdapter;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.ContactSynchronizer;
import com.synomex.synchronizer.ISynchronizerStateListner;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

public class SelectContactFragment extends SupportBaseFragment implements SearchView.OnQueryTextListener,
        android.support.v7.widget.SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener,
        ISynchronizerStateListner, Filter.FilterListener {
    public static final int ACTION_CHAT = 2;
    public static final String TAG = SelectContactFragment.class.getSimpleName();
    public static final int ACTION_CREW = 1;
    private IndexableListView contactListView;

    /**
     * Starts at -1 and keeps that value unless the arguments carry "extra_action".
     */
    private int action = -1;
    private SelectPeopleAdapter adapter;
    /**
     * Maps a section key (a lowercase first letter, or "#") to the users in that section. It is
     * filled once in onCreate and given to the adapter in onActivityCreated. Its order comes from
     * the comparator passed in here.
     */
    private TreeMap<String, ArrayList<UserInfo>> userInfoMap = new TreeMap<String, ArrayList<UserInfo>>(
            SelectPeopleFragment.SORT_BY_NAME_FIELD);
    boolean showValidUser;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Static, so it is shared by every instance of this fragment. While it is true, onRefresh will
     * not start another sync.
     */
    private static boolean isLoading;
    /**
     * Per-instance monitor that serializes the network check and the sync start in syncContacts.
     */
    private Object lock = new Object();
    private TextView emptyView;
    private String fwdSearchMsg;
    /**
     * Row ids of the messages to forward. A non-empty list makes a tap ask to forward them to the
     * tapped contact.
     */
    private ArrayList<Integer> msgRowIdList;
    private int contentType;
    private String groupId;
    private String groupName;
    private boolean isShareWith;
    private boolean isShareWithMultiple;
    private int type;
    private String shareText;
    private Uri fileUri;
    /**
     * fileUri and fileUriList are both read from the same "extra_share_file_path" key. At tap
     * time, isShareWithMultiple decides which one is passed on.
     */
    private ArrayList<Uri> fileUriList;
    private boolean isFilterWith;
    private SearchView Search;
    private android.support.v7.widget.SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be read first, because loadUserData picks its query from groupId.
        loadBundleData();
        loadUserData();
    }

    /**
     * Copies each optional argument into its field, or a default when the key is absent. With no
     * arguments at all, every field keeps its Java default, so groupId and shareText stay null
     * rather than "". The later TextUtils.isEmpty checks treat null and "" the same.
     */
    private void loadBundleData() {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            fwdSearchMsg = bundle.containsKey("extra_fwd_msg") ? bundle
                    .getString("extra_fwd_msg") : null;
            contentType = bundle.containsKey("extra_content_type") ? bundle
                    .getInt("extra_content_type") : 0;
            showValidUser = bundle.containsKey("extra_show_valid_user") ? bundle
                    .getBoolean("extra_show_valid_user") : false;
            msgRowIdList = bundle.containsKey("extra_forward_msg_id") ? bundle
                    .getIntegerArrayList("extra_forward_msg_id") : null;
            groupId = bundle.containsKey("extra_group_unikey") ? bundle
                    .getString("extra_group_unikey") : "";
            groupName = bundle.containsKey("extra_group_name") ? bundle
                    .getString("extra_group_name") : "";
            isShareWith = bundle.containsKey("extra_is_share_with") ? bundle
                    .getBoolean("extra_is_share_with") : false;
            isShareWithMultiple = bundle.containsKey("extra_share_with_multiple") ? bundle
                    .getBoolean("extra_share_with_multiple") : false;
            fileUriList = bundle.containsKey("extra_share_file_path") ? bundle
                    .getParcelableArrayList("extra_share_file_path") : null;
            fileUri = bundle.containsKey("extra_share_file_path") ? (Uri) bundle
                    .getParcelable("extra_share_file_path") : null;
            type = bundle.containsKey("extra_share_file_type") ? bundle
                    .getInt("extra_share_file_type") : -1;
            shareText = bundle.containsKey("extra_share_text_message") ? bundle
                    .getString("extra_share_text_message") : "";
            action = bundle.containsKey("extra_action") ? bundle.getInt("extra_action") : action;
            isFilterWith = bundle.containsKey("extra_is_filter_with") ? bundle
                    .getBoolean("extra_is_filter_with") : false;
        }
    }

    /**
     * Queries the user table and buckets each row into userInfoMap. loadInBackground is called
     * directly, so the query runs on the calling thread, here inside onCreate. Any exception is
     * printed and leaves the map with whatever rows were already added. The cursor is closed in
     * every case.
     */
    private void loadUserData() {
        Cursor cursor = null;
        CursorLoader cursorLoader;
        try {
            String selection;
            String[] selectionArgs;
            Uri uri = Tables.UserTableModel.CONTENT_URI;
            Organization organization = Organization.currentOrganization(getAppContext());
            // A missing organization id becomes "" so the selection argument array never holds
            // null.
            final String orgId = TextUtils.isEmpty(organization.getId()) ? "" : organization
                    .getId();
            // Guests and members use different selections. The argument array must supply exactly
            // one value, in order, for each placeholder of the chosen selection.
            if (AuthenticatedUser.currentUser().isGuestUser()) {
                selection = Tables.UserTableModel.getUserQuerySelectionForGuest();
                selectionArgs = new String[] { orgId, AuthenticatedUser.currentUser().getUserId(),
                        Boolean.toString(false), AuthenticatedUser.currentUser().getUserId() };
            } else {
                selection = Tables.UserTableModel.getUserQuerySelection();
                selectionArgs = new String[] { orgId,
                        AuthenticatedUser.currentUser().getUserId(), String.valueOf(100),
                        Boolean.toString(false), AuthenticatedUser.currentUser().getUserId() };
                // With a group id, the query switches to users who are not yet members of that
                // group. The selection below has three placeholders, matched by orgId, the current
                // user id and groupId.
                if (!TextUtils.isEmpty(groupId)) {
                    uri = Tables.GroupMemberTableModel.CONTENT_URI_GET_UNGROUP_MEMBERS;
                    selection = "deletedDate = 0 AND orgID =? AND userId !=? " + " AND roleId != 100 AND "
                            + Tables.UserTableModel.NO_JARVIS_OR_SUPPORT_USER_CLAUSE
                            + " AND userId NOT IN (SELECT memberId FROM GroupMember WHERE groupRefId =?)";
                    selectionArgs = new String[] { orgId, AuthenticatedUser.currentUser().getUserId(), groupId };
                }
            }
            // Rows are sorted case-insensitively by name, so each bucket's list is filled in that
            // order.
            cursorLoader = new CursorLoader(getActivity(), uri, null, selection, selectionArgs, "LOWER(name) ASC");
            cursor = cursorLoader.loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    UserInfo userInfo = UserInfo.getUserInfoFromCursor(cursor);
                    if (userInfo != null) {
                        // The key is the lowercased first character of the name. For example,
                        // "Bob" gives "b". A name starting with a digit or symbol, such as "42nd",
                        // or an empty name falls through to "#".
                        String firstLetter = Utility.isEmpty(userInfo.name) ? "" : String
                                .valueOf(userInfo.name.charAt(0)).toLowerCase();
                        firstLetter = TextUtils.isEmpty(firstLetter)
                                || !Character.isLetter(firstLetter.charAt(0)) ? "#"
                                : firstLetter;
                        // Adds the user to an existing bucket, or creates the bucket's list on the
                        // first user with that key.
                        if (userInfoMap.containsKey(firstLetter)) {
                            userInfoMap.get(firstLetter).add(userInfo);
                        } else {
                            ArrayList<UserInfo> userInfoList = new ArrayList<UserInfo>();
                            userInfoList.add(userInfo);
                            userInfoMap.put(firstLetter, userInfoList);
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
        View view = inflater.inflate(R.layout.select_contact_layout, container, false);
        initView(view);
        return view;
    }


    @Override
    public void initView(View view) {
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        contactListView = (IndexableListView) view.findViewById(R.id.lst_view);
        // Fast scroll together with the indexable list gives the side letter index, which
        // onQueryTextChange hides while a query is typed.
        contactListView.setFastScrollEnabled(true);
        contactListView.setOrientation(orientation);
        //call swipe layout
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The swipe listener is set above and the scroll listener here; both need swipeLayout and
        // contactListView assigned first.
        setOnScrollListnerToListView();
    }

    private void setOnScrollListnerToListView() {
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Pull-to-refresh is enabled only while the first row is visible. Otherwise a downward
            // drag in the middle of the list would start a refresh instead of scrolling up.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar title is set only when hosted by ForwardActionActivity.
        if (getActivity() instanceof ForwardActionActivity) {
            ((ForwardActionActivity) getActivity()).setToolbarTitle(getResources().getString(
                    R.string.select_contact_title));
        }
        // The adapter is created here rather than in initView, and is then filled with the map
        // that onCreate already built.
        adapter = new SelectPeopleAdapter(getActivity());
        adapter.setFilterListener(this);
        contactListView.setOnItemClickListener(onItemClickListener);
        contactListView.setAdapter(adapter);
        bindDataToList();
        // Must follow bindDataToList, because setEmptyView checks whether the adapter holds items.
        setEmptyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_contact_menu, menu);
        searchView = (android.support.v7.widget.SearchView) MenuItemCompat
                .getActionView(menu.findItem(R.id.action_search));
        // The hint depends on the host: the forward/share screen gets the general search hint, and
        // other hosts get the contact-specific one.
        searchView.setQueryHint(getActivity() instanceof ForwardActionActivity ? getString(R.string.hint_search) :
                getString(R.string.hint_search_contact));
        searchView.setOnQueryTextListener(this);
        setSearchCompatViewHintAndTextColor(searchView);
        setMenuListenersForSearchView(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the current orientation to the list again and redraws it, so the side index lays
        // out for the new configuration.
        contactListView.setOrientation(orientation);
        contactListView.invalidate();
    }

    private void bindDataToList() {
        adapter.addListItems(userInfoMap);
    }

    /**
     * Picks the empty-state text. An empty map means there are no contacts at all. A non-empty map
     * with an empty adapter means the current filter matched nobody. If the adapter has items, the
     * previous empty view is left in place, but the list does not show it.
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

    private void setMenuListenersForSearchView(final Menu menu) {
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        LogUtility.saveEventClickInfo(TAG + "," + "onMenuItemActionExpand(), " + item.getTitle());
                        return true;  // Return true to expand action view
                    }

                    // Collapsing the search clears the filter with "", which restores the full
                    // list and triggers onFilterComplete.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        LogUtility.saveEventClickInfo(TAG + "," + "onMenuItemActionCollapse(), " + item.getTitle());
                        adapter.getFilter().filter("");
                        return true;  // Return true to collapse action view
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + " , onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag is set before the network check, so a failed check must clear it again through
     * stopPullToRefresh.
     */
    private void syncContacts() {
        synchronized (lock) {
            isLoading = true;
            if (!Utility.isNetworkAvailable(getActivity())) {
                Utility.showMessage(getActivity(), R.string.error_msg_server_connection_error);
                // true marks an error, which suppresses the "contact list updated" message.
                stopPullToRefresh(true);
                return;
            }
            // LIGHT mode is requested. Completion is reported through synchronizerFinish, but only
            // while this fragment is registered as a listener.
            ContactSynchronizer.getInstance().startContactSyncTask(SynchronizerBase.ExecutionMode.LIGHT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on resume and removed on pause, so finish events that arrive
        // while paused are missed. That is why the flag check below exists.
        addContactStateChangeListner();
        ContactSynchronizer contactSynchronizer = ContactSynchronizer.getInstance();
        if (contactSynchronizer.isSyncInProgress()) {
            // Shows the spinner again if a sync started earlier is still running.
            swipeLayout.setRefreshing(true);
        } else {
            // A sync that ended while no listener was attached leaves the flag set, so clear it.
            isLoading = false;
        }
    }

    @Override
    public void onPause() {
        if (contactListView != null) {
            // Detaches the empty view while paused. It is set again the next time setEmptyView
            // runs, after a filter completes.
            contactListView.setEmptyView(null);
        }
        super.onPause();
        removeContactStateChangeListner();
        if (swipeLayout != null) {
            // Stops the spinner on pause. isLoading is left unchanged here.
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }


    /**
     * Builds the argument bundle, adds the fragment to R.id.container through the helper, and
     * returns it. Only the three arguments below are set; all others take their defaults.
     */
    public static SelectContactFragment pushFragment(Context context, boolean showValidUser,
                                                     ArrayList<Integer> msgRowIdList, String groupId) {
        SelectContactFragment fragment = new SelectContactFragment();
        fragment.setArguments(createSelectContactFragmentBundle(showValidUser, msgRowIdList, groupId));
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, true);
        return fragment;
    }

    public static Bundle createSelectContactFragmentBundle(boolean showValidUser, ArrayList<Integer> msgRowIdList,
                                                           String groupId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_show_valid_user", showValidUser);
        bundle.putIntegerArrayList("extra_forward_msg_id", msgRowIdList);
        bundle.putString("extra_group_unikey", groupId);
        return bundle;
    }


    /**
     * Chooses one action per tap, checked in order: own profile, forwarding messages, sharing,
     * forwarding a searched message, returning a filter result, and otherwise opening a
     * conversation. Most branches apply only inside ForwardActionActivity. For example, with
     * forward ids in another host, a tap does nothing.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final UserInfo userInfo = (UserInfo) parent.getAdapter().getItem(position);
            if (userInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", userInfo);
                AuthenticatedUser authUser = AuthenticatedUser.currentUser();
                // Tapping one's own entry always opens the profile, even when forwarding or
                // sharing.
                if (authUser.getUserId().equals(userInfo.getUserId())) {
                    UserProfileActivity.launchUserProfileActivity(getActivity(), null);
                } else if (msgRowIdList != null && !msgRowIdList.isEmpty()) {
                    final String message = String.format(getResources().getString(R.string.forward_dialog_message),
                            userInfo.getDisplayName(-1));
                    if (getActivity() instanceof ForwardActionActivity) {
                        // Forwarding happens only after the user confirms the dialog. The chosen
                        // contact is then handed back to the host activity.
                        Utility.showAlertMessageDialogAppCompact(getActivity(), message, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ChatManager.getInstance(getAppContext()).forwardMedia(msgRowIdList, userInfo.userId,
                                                false);
                                        ((ForwardActionActivity) getActivity()).setActivityResult(
                                                getActivity(), userInfo);
                                    }
                                });
                    }
                } else if (isShareWith && getActivity() instanceof ForwardActionActivity) {
                    if (isShareWithMultiple) {
                        ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUriList, type);
                    } else {
                        ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUri, type);
                    }
                } else if (fwdSearchMsg != null && getActivity() instanceof ForwardActionActivity) {
                    ((ForwardActionActivity) getActivity()).forwardSearchMessage(fwdSearchMsg, contentType, userInfo);
                } else if (isFilterWith && getActivity() instanceof ForwardActionActivity) {
                    // In filter mode, the tapped contact is returned to the caller as the result
                    // under "extra_file_filter_by", and the screen closes.
                    Intent intent = new Intent();
                    intent.putExtra("extra_file_filter_by", userInfo);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    // The default path opens communication with the contact, passing the user
                    // under "extra_user_details", and closes this screen.
                    UserCommunicationActivity.startActivity(getActivity(), bundle);
                    getActivity().finish();
                    LogUtility.saveEventClickInfo(TAG + " , " + "onItemClick(), " + (userInfo == null ? "userInfo" +
                            " object is null" : ""));
                }
            }
        }
    };

    /**
     * Posts the spinner stop to the UI thread, because sync callbacks may arrive on another
     * thread. The success message appears only if the spinner was actually showing and the stop is
     * not for an error.
     */
    private void stopPullToRefresh(final boolean isServerConnectionError) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(false);
                        if (!isServerConnectionError) {
                            Utility.showMessage(getAppContext(), R.string.msg_your_contact_list_has_been_updated);
                        }
                    }
                    isLoading = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared right away as well as inside the posted task, so a refresh can start again even
        // before that task runs.
        isLoading = false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean result = false;
        // Before onActivityCreated creates the adapter, typing is ignored and false is returned.
        if (newText != null && adapter != null) {
            // The side letter index shows only for an empty query, because sections are
            // meaningless in filtered results.
            contactListView.showIndexable(TextUtils.isEmpty(newText));
            adapter.getFilter().filter(newText);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Runs after each filter pass, including the "" pass on collapse, to update the empty-state
     * text.
     */
    @Override
    public void onFilterComplete(int count) {
        setEmptyView();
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
     * Only stops the refresh indicator. userInfoMap is not reloaded here, so newly synced contacts
     * appear only when a new fragment queries the table in onCreate.
     */
    @Override
    public void synchronizerFinish(SynchronizerBase synchronizer) {
        stopPullToRefresh(false);
    }

    @Override
    public void synchronizerStateChange(SynchronizerBase synchronizer) {

    }

    /**
     * Ignores pulls while a sync started by any instance is still marked as loading.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            syncContacts();
        }
    }

    /**
     * The context is not used. With no arguments, every argument-backed field keeps its default.
     */
    public static final SupportBaseFragment newInstance(Context context) {
        return new SelectContactFragment();
    }

    /**
     * Uses the given bundle as-is, so callers must use the same "extra_..." keys that
     * loadBundleData reads.
     */
    public static final SupportBaseFragment newInstance(Context context, Bundle bundle) {
        SelectContactFragment fragment = new SelectContactFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
