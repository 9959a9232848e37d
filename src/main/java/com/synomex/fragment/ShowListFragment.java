/*
 * Shows a fast-scrolling, indexed list of groups whose kind comes from an int type in the fragment
 * arguments. Type 2 lists the organization's public groups under broadcast titles; any other type
 * lists the private groups the current user belongs to, with group titles only for type 1.
 * onActivityCreated starts a cursor loader, onCreateLoader builds the query, and onLoadFinished
 * turns the cursor into a TreeMap for the adapter and picks the empty view. Search text filters
 * the adapter, and onFilterComplete swaps in a no-match empty view. While resumed, a receiver
 * reloads on ACTION_REFRESH_LIST, and opening a group starts its chat screen and finishes the host
 * activity.
 */
package com.synomex.fragment;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.TextView;

import com.synomex.AppTrackerActivity;
import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.SelectGroupAdapter;
import com.synomex.adapter.ShowListDataAdapter;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.RolePermissions;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Loader callbacks feed the list, query-text callbacks drive the adapter filter, onJoined comes
 * from the adapter's broadcast listener, and onFilterComplete follows each filter run.
 */
public class ShowListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
        ,SearchView.OnQueryTextListener
        , ShowListDataAdapter.OnBroadcastListener
        , Filter.FilterListener{

    private static final String TAG = ShowListFragment.class.getSimpleName();
    private SelectGroupAdapter adapter;

    /**
     * One loader id serves both the first load and every refresh restart, so a restart replaces
     * the same loader.
     */
    public static int CURSOR_ID = 0x252;
    public static final String DATA_TYPE_KEY = "typeOfData";
    private int type;
    private IndexableListView listView;
    private TextView txtEmpty, txtEmptyElement;

    private RefreshListReceiver refreshListReceiver;
    public static final String ACTION_REFRESH_LIST = "${applicationId}.ACTION_REFRESH_LIST";
    /**
     * False while resumed and true after onPause, so a later onActivityCreated passes true to
     * initLoader.
     */
    private boolean canReset;
    /**
     * Last grouped result from the cursor; setEmptyTextView checks it after filtering.
     */
    private TreeMap<String, ArrayList<Group>> groupMap;

    /**
     * The list type travels in the arguments, and the fragment is handed straight to
     * SynomexHelper.fragmentTransaction under TAG in R.id.container.
     */
    public static ShowListFragment pushFragment(Context context, int listTypeData, boolean isBackStackChange){
        ShowListFragment fragment = new ShowListFragment();
        Bundle args = new Bundle();
        args.putInt(DATA_TYPE_KEY, listTypeData);
        fragment.setArguments(args);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, isBackStackChange);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshListReceiver = new RefreshListReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // getInt returns the -1 default when the key is absent, so a missing type logs an error
        // and loads nothing.
        if(args != null && args.getInt(DATA_TYPE_KEY, -1) != -1){
            type = args.getInt(DATA_TYPE_KEY);
            // Type 1 gets the groups title; every other type gets the broadcast title.
            if(type == 1){
                ((CommonActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.navdrawer_item_groups));
            }else{
                ((CommonActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.navdrawer_item_broadcast));
            }

            initLoader(canReset, CURSOR_ID, this);
        }else{
            LogUtility.printErrorMessage(TAG+" : No type received to bind data");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((AppTrackerActivity)getActivity()).delegate.getMenuInflater().inflate(R.menu.show_groups_menu, menu);
        // The create item is forced to always show as a white add icon in the toolbar.
        menu.findItem(R.id.menu_create).setIcon(R.drawable.ic_add_white_24dp);
        menu.findItem(R.id.menu_create).setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        menu.findItem(R.id.action_search).setVisible(true);
        // The fragment handles both query callbacks itself, and expanding or collapsing the item
        // is logged.
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        mSearchView.setOnQueryTextListener(this);
        setMenuListenersForSearchView(menu);
        setSearchCompatViewHintAndTextColor(mSearchView);

        // Type is read again because the menu can be built apart from onActivityCreated; the
        // create item appears only if the user's role allows creating that kind.
        type = getArguments().getInt(DATA_TYPE_KEY);
        if(type == 1){
            mSearchView.setQueryHint(getString(R.string.hint_search_groups));
            menu.findItem(R.id.menu_create).setVisible(RolePermissions.canCreateGroup());
        }else{
            mSearchView.setQueryHint(getString(R.string.hint_search_broadcast));
            menu.findItem(R.id.menu_create).setVisible(RolePermissions.canCreateBroadcast() ? true : false);
        }
    }

    private void setEmpty() {
        // The header empty view is set only once the adapter holds no rows; its text and top icon
        // follow the type.
        if(txtEmpty!=null && adapter !=null && adapter.isEmpty())
        {
            if(type == 1){
                txtEmpty.setText(R.string.label_you_have_no_groups);
                txtEmpty.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_groups), null, null);
            }else{
                txtEmpty.setText(R.string.label_you_have_no_broadcast);
                txtEmpty.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_broadcast_gray), null, null);
            }
            listView.setEmptyView(txtEmpty);

        }
    }

    private void setMenuListenersForSearchView(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG+",onMenuItemActionExpand(), "+item.getTitle());
                // Returning true lets the action view expand or collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG+",onMenuItemActionCollapse(), "+item.getTitle());
                // Collapsing runs the filter with empty text.
                adapter.getFilter().filter("");
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_create:
                openGroupActivity();
                handled = true;
                break;
            default:
                // Items other than create go to the superclass handler.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void openGroupActivity() {
        AppTrackerActivity activity = getActivityInstance();
        if (activity != null) {
            if(type == 1){
                activity.launchCreateGroupScreen();
            }else{
                activity.launchCreateBroadcastScreen();
            }

        }
    }

    private AppTrackerActivity getActivityInstance() {
        // Returns null when the host is not a CommonActivity, and openGroupActivity then does
        // nothing.
        return (getActivity() instanceof CommonActivity) ? (AppTrackerActivity) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_show_list, container, false);
        initView(v);
        return v;
    }

    private void initView(View rootView) {
        listView = (IndexableListView) rootView.findViewById(R.id.listView);
        // Fast scroll works with the list's index, which onQueryTextChange hides while a query is
        // typed.
        listView.setFastScrollEnabled(true);
        txtEmpty = (TextView)rootView.findViewById(R.id.txtEmpty);
        txtEmptyElement = (TextView)rootView.findViewById(R.id.txtEmptyElement);

        adapter = new SelectGroupAdapter(getActivity());
        listView.setAdapter(adapter);
        // Registers this fragment so onFilterComplete can update the empty view after each filter.
        adapter.setFilterListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are Group objects; onItemClicked ignores a null row.
                onItemClicked((Group) parent.getItemAtPosition(position));
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String orgId = AuthenticatedUser.currentUser().getOrgID();
        // Both modes filter by the isPublic flag and the current user's organization id.
        String selection = "isPublic =? " +
                "AND orgID =?";
        Uri uri = Tables.GroupTableModel.CONTENT_URI;
        boolean isPublic = false;
        String[] selectionArgs;
        // Type 2 binds isPublic as the string "true" and needs no membership check.
        if(type == 2){
            isPublic = true;
            selectionArgs = new String[] { Boolean.toString(isPublic), orgId };
        }else{
            // only groups the current user is a member of
            selection += " AND groupId IN " +
                    "(SELECT GroupMember.groupRefId " +
                    "FROM GroupMember " +
                    "WHERE GroupMember.memberId =?)";

            // The third argument binds the current user id into the GroupMember subquery.
            selectionArgs = new String[] { Boolean.toString(isPublic), orgId,
                    AuthenticatedUser.currentUser().getUserId()};
        }

        // A null projection returns all columns, sorted by group name case-insensitively.
        return new CursorLoader(getActivity(),
                uri, null, selection, selectionArgs,
                "LOWER(groupName) Asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            fetchAndBindData(data);
        }
        // setEmpty runs even when the adapter is null, and it checks for that itself.
        setEmpty();

    }

    private void fetchAndBindData(Cursor cursor) {
        try {
            // Any exception while indexing is only printed. The loader owns the cursor and closes it.
            groupMap = Group.getAllGroupsIndexedMapListFromCursor(cursor);
            // The TreeMap keeps its String keys in sorted order for the adapter.
            adapter.addListItems(groupMap);


        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    private void setEmptyTextView() {
        // When groupMap is null or has entries, the no-match text replaces the empty view, so an
        // empty filtered list reads as no results rather than no groups.
        if ((groupMap == null ||  !groupMap.isEmpty()) && listView != null
                && txtEmpty != null && txtEmptyElement!= null) {
            if(type == 1){
                txtEmptyElement.setText(R.string.no_group_found);
            }else{
                txtEmptyElement.setText(R.string.no_public_group_found);
            }

            listView.setEmptyView(txtEmptyElement);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(adapter != null) {
        }
    }

    private void onItemClicked(Group group) {
        if(group == null)
            return;
        // Private groups always open; a public group opens only for its admin or a member who has
        // joined.
        if (!group.isPublic || group.isGroupAdmin()
                || group.hasJoined()) {
            navigateToChatWindow(group);
        }
    }



    public void navigateToChatWindow(Group group) {
        try {
            // Starting the screen requires the fragment to be visible and attached; exceptions are
            // only printed.
            if (isVisible() && getActivity() != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", getUserInfo(group));
                UserCommunicationActivity.startActivity(getActivity(), bundle);
                // Finishing the host activity takes this list off the back stack once the chat
                // screen starts.
                getActivity().finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The chat screen gets the group's name, id and allowed transmission type under the
     * extra_user_details key.
     */
    protected static UserInfo getUserInfo(Group group) {
        UserInfo userInfo = new UserInfo();
        userInfo.name = group.name;
        userInfo.groupId = group.groupId;
        userInfo.allowedTransmissionMediumType = group.allowTransmissionType;
        return userInfo;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            // Returns false, leaving the event unhandled, when there is no text or no adapter yet.
            if (newText == null || adapter == null)
                return false;

            // Empty text shows the alphabet index and any other text hides it, because the index
            // matches only the full sorted list.
            if (TextUtils.isEmpty(newText)) {
                listView.showIndexable(true);
            } else {
                listView.showIndexable(false);
            }
            adapter.getFilter().filter(newText);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the user types.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered here, so refresh broadcasts sent while paused are missed;
        // canReset makes the next load restart.
        canReset = true;
        getActivity().unregisterReceiver(refreshListReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        canReset = false;
        // Registration is paired with the unregister in onPause.
        getActivity().registerReceiver(refreshListReceiver, new IntentFilter(ACTION_REFRESH_LIST));
    }

    /**
     * Any ACTION_REFRESH_LIST broadcast restarts the loader, which runs onCreateLoader's query
     * again.
     */
    class RefreshListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            initLoader(true, CURSOR_ID, ShowListFragment.this);
        }
    }

    @Override
    public void onJoined(Group group) {
        // Joining through the adapter opens that group's chat right away.
        if (group != null) {
            navigateToChatWindow(group);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        setEmptyTextView();
    }
}
