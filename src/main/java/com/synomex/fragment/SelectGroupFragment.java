/*
 * Lists the groups in the current organization that the signed-in user belongs to, lets the user
 * narrow the list with a search view, and passes a tapped group to the hosting forward/share
 * activity. Arguments read in onCreate decide what a tap does. onActivityCreated builds the
 * adapter and fills it synchronously from the group table. Search text goes to the adapter's
 * filter, and when filtering completes the callback posts the empty-state setup to the UI thread.
 * The loader callbacks run the same membership query and pass the cursor through the same
 * cursor-to-map conversion into the adapter.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.synomex.ForwardActionActivity;
import com.synomex.R;
import com.synomex.adapter.SelectGroupAdapter;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Fragment used to select a group from the list of the user's groups
 */
public class SelectGroupFragment extends SupportBaseFragment implements SearchView.OnQueryTextListener, android.support.v7.widget.SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>, Filter.FilterListener {

    /**
     * Serves as the back-stack tag in pushFragment and as the prefix of every click-log entry
     * written here.
     */
    public static final String TAG = SelectGroupFragment.class.getSimpleName();

    /**
     * Set in initView to the same view as listView, typed as IndexableListView so fast scroll and
     * the index bar can be controlled.
     */
    private IndexableListView contactListView;
    private SelectGroupAdapter adapter;
    private TextView emptyView;
    private ListView listView;

    private SwipeRefreshLayout swipeLayout;

    public static final int LOADER_CONTACT_ID = 1;

    /**
     * Filled from the fragment arguments; the click handler checks them in a fixed order to pick
     * one action per tap.
     */
    private String fwdSearchMsg;
    private ArrayList<Integer> msgRowIdList;
    private String groupId;
    private boolean isShareWith;
    private boolean isShareWithMultiple;
    private ArrayList<Uri> fileUriList;
    private Uri fileUri;
    private String shareText;
    private int type;
    private int contentType;

    private boolean isFilterWith;

    private String fwdCommandMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadBundleData();
    }

    /**
     * Each absent key falls back to its default, for example groupId "" and type -1. If there are
     * no arguments at all, the fields keep Java defaults instead: groupId stays null and type
     * stays 0.
     */
    private void loadBundleData() {
        if (getArguments() != null) {
            Bundle extras = getArguments();
            fwdSearchMsg = extras.containsKey("extra_fwd_msg") ? extras.getString("extra_fwd_msg") : null;
            contentType = extras.containsKey("extra_content_type") ? extras.getInt("extra_content_type") : 0;
            msgRowIdList = extras.containsKey("extra_forward_msg_id") ? extras.getIntegerArrayList("extra_forward_msg_id") : null;
            groupId = extras.containsKey("extra_group_unikey") ? extras.getString("extra_group_unikey") : "";
            isShareWith = extras.containsKey("extra_is_share_with") ? extras.getBoolean("extra_is_share_with") : false;

            isShareWithMultiple = extras.containsKey("extra_share_with_multiple") ? extras.getBoolean("extra_share_with_multiple") : false;

            // The list here and fileUri below are read from the same key; isShareWithMultiple
            // decides which of the two the click handler passes on.
            fileUriList = extras.containsKey("extra_share_file_path") ? extras.<Uri>getParcelableArrayList("extra_share_file_path") : null;

            fileUri = extras.containsKey("extra_share_file_path") ? (Uri) extras.getParcelable("extra_share_file_path") : null;
            type = extras.containsKey("extra_share_file_type") ? extras.getInt("extra_share_file_type") : -1;

            shareText = extras.containsKey("extra_share_text_message") ? extras.getString("extra_share_text_message") : "";

            isFilterWith = extras.containsKey("extra_is_filter_with") ? extras.getBoolean("extra_is_filter_with") : false;

            fwdCommandMsg = extras.containsKey("extra_fwd_command_msg") ? extras.getString("extra_fwd_command_msg") : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates a layout shared with contact selection; initView then adapts it for groups.
        View v = inflater.inflate(R.layout.select_contact_layout, container, false);
        initView(v);
        return v;
    }

    @Override
    public void initView(View v) {
        emptyView = (TextView) v.findViewById(R.id.emptyElement);
        listView = (ListView)v.findViewById(R.id.lst_view);
        // findViewById matches the view's own id first, so this returns listView itself rather
        // than a child.
        contactListView = (IndexableListView) listView.findViewById(R.id.lst_view);
        contactListView.setFastScrollEnabled(true);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is disabled here; the colour scheme only matters if it is enabled again.
        swipeLayout.setEnabled(false);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        contactListView.setOnItemClickListener(onItemClickListener);
        // The group-by control in the shared layout does not apply to this list, so it is hidden.
        View filterView = v.findViewById(R.id.action_group_by_layout);
        filterView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() instanceof ForwardActionActivity){
            ((ForwardActionActivity)getActivity()).setToolbarTitle(getString(R.string.select_contact_title));
        }
        // The adapter must exist before loadAndBindData runs below. Registering this fragment as
        // filter listener routes each finished filter pass to onFilterComplete.
        adapter = new SelectGroupAdapter(getActivity());
        adapter.setFilterListener(this);
        adapter.setCanShownJoinButton(false);
        contactListView.setAdapter(adapter);

        loadAndBindData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        inflater.inflate(R.menu.search_item_menu, menu);

        // Uses the support SearchView. The fragment implements both SearchView listener
        // interfaces, and registering this one sends typing to onQueryTextChange.
        final android.support.v7.widget.SearchView searchView =
                (android.support.v7.widget.SearchView) menu.findItem(R.id.action_search)
                        .getActionView();
        if(getActivity() instanceof ForwardActionActivity){
            searchView.setQueryHint(getString(R.string.hint_search));
        }else{
            searchView.setQueryHint(getString(R.string.hint_search_contact));
        }

        setSearchCompatViewHintAndTextColor(searchView);
        searchView.setOnQueryTextListener(this);

        setMenuListenersForSearchView(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setMenuListenersForSearchView(Menu menu) {
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionExpand(), " + menuItem.getTitle());
                // Returning true lets the search item expand; the only added work is the log
                // entry.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionCollapse(), " + menuItem.getTitle());
                // Filtering with an empty string brings back the full group list when the search
                // closes.
                adapter.getFilter().filter("");
                return true;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A null or empty organization id becomes "", which still fills the first placeholder.
        Organization currentOrg = Organization.currentOrganization(getAppContext());
        String orgId = TextUtils.isEmpty(currentOrg.getId()) ? "" : currentOrg.getId();
        // The subquery keeps only groups in which the current user appears as a member.
        String selection = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";

        String [] selectionArgs= new String[]{orgId,AuthenticatedUser.currentUser().getUserId()};

        // Guests also need isPublic to equal the string "false", so the arguments are rebuilt with
        // three values to match the three placeholders.
        if (AuthenticatedUser.currentUser().isGuestUser()) {
            selection += " AND isPublic =?";

            selectionArgs = new String[]{
                    orgId,
                    AuthenticatedUser.currentUser().getUserId(),
                    Boolean.toString(false)
            };
        }

        // Null projection returns all columns, ordered by group name.
        CursorLoader cl = new CursorLoader(getActivity(), Tables.GroupTableModel.CONTENT_URI, null,
                selection, selectionArgs,
                "groupName ASC");
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Skips binding once the view has been torn down.
        if (contactListView != null) {
            TreeMap<String, ArrayList<Group>> allGroupList;
            try {
                // Converts the cursor into a TreeMap of group lists, which keeps its keys in
                // sorted order. If conversion throws, the exception is printed and the adapter
                // keeps its earlier items.
                allGroupList = Group.getAllGroupsIndexedMapListFromCursor(cursor);
                adapter.addListItems(allGroupList);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (contactListView != null) {
        }
    }

    /**
     * Runs only from onFilterComplete, so the "no group found" text is attached once a filter pass
     * has finished.
     */
    private void setEmptyView(){
        if(emptyView != null && contactListView != null){
            emptyView.setText(getResources().getString(R.string.no_group_found));
            contactListView.setEmptyView(emptyView);
        }
    }
    /**
     * Creates the fragment with arguments from createSelectContactFragmentBundle, commits it into
     * R.id.container through the helper and returns it.
     */
    public static SelectGroupFragment pushFragment(Context context,boolean showValidUser, ArrayList<Integer> msgRowIdList, String groupId) {
        SelectGroupFragment selectContactFragment = new SelectGroupFragment();
        selectContactFragment.setArguments(createSelectContactFragmentBundle(showValidUser, msgRowIdList, groupId));
        SynomexHelper.fragmentTransaction(TAG, R.id.container, selectContactFragment, context, true);
        return selectContactFragment;
    }

    /**
     * Writes three keys. A non-empty msgRowIdList makes a later tap ask for confirmation and then
     * forward those messages to the chosen group.
     */
    public static Bundle createSelectContactFragmentBundle(boolean showValidUser, ArrayList<Integer> msgRowIdList, String groupId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_show_valid_user", showValidUser);
        bundle.putIntegerArrayList("extra_forward_msg_id", msgRowIdList);
        bundle.putString("extra_group_unikey", groupId);
        return bundle;
    }

    /**
     * Filters the group list as the search text changes
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Returns true only when the query is non-null and the adapter exists, meaning the filter
        // was started.
        boolean isFilterShown = false;
        String query = newText;
        if (null != query && adapter != null) {
            // The index bar shows only while the query is empty: "" shows it, "ab" hides it.
            contactListView.showIndexable(TextUtils.isEmpty(query));
            adapter.getFilter().filter(query);
            isFilterShown = true;
        }
        return isFilterShown;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    @Override
    public void onFilterComplete(int count) {
        // The fragment may already be detached when filtering finishes, so a null activity stops
        // here. The UI change is posted with runOnUiThread.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setEmptyView();
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's item at the tapped position is cast to Group; a null item ends the tap
            // with no action.
            Group obj = (Group) parent.getAdapter().getItem(position);
            if (obj != null) {
                final UserInfo userInfo = getGroupInfo(obj);
                if (getActivity() instanceof ForwardActionActivity) {

                    // Only one branch runs, in this priority: forwarding message rows, sharing,
                    // forwarding search text, returning a filter choice, forwarding a command.
                    if (msgRowIdList != null && !msgRowIdList.isEmpty()) {
                        // Puts the group name into the confirmation text; forwarding happens only
                        // if the user confirms.
                        String text = String.format(getResources().getString(R.string.forward_dialog_message), userInfo.name);
                        Utility.showAlertMessageDialogAppCompact(getActivity(),
                                text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Forwards the selected message rows to the group id, then
                                        // reports the chosen group back through the activity
                                        // result.
                                        ChatManager.getInstance(getAppContext()).forwardMedia(msgRowIdList, userInfo.groupId, true);
                                        ((ForwardActionActivity) getActivity()).setActivityResult(getActivity(), userInfo);
                                    }
                                });
                    } else if (isShareWith) {

                        // Multiple sharing passes the Uri list; single sharing passes the single
                        // Uri read from the same key.
                        if (isShareWithMultiple) {
                            ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUriList, type);
                        } else {
                            ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUri, type);
                        }
                    } else if (fwdSearchMsg != null) {
                        ((ForwardActionActivity) getActivity()).forwardSearchMessage(fwdSearchMsg, contentType, userInfo);
                    } else if (isFilterWith && getActivity() instanceof ForwardActionActivity) {

                        // Returns the chosen group as the filter result with RESULT_OK and closes
                        // the activity, skipping the click log.
                        final Intent intent = new Intent();
                        intent.putExtra("extra_file_filter_by", userInfo);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        return;
                    } else if (fwdCommandMsg != null && getActivity() instanceof ForwardActionActivity) {
                        ((ForwardActionActivity) getActivity()).forwardCommandMessage(fwdCommandMsg, userInfo);
                        return;
                    }
                }
                // Reached after the confirm, share and search-forward branches, and whenever the
                // host is not ForwardActionActivity.
                LogUtility.saveEventClickInfo(TAG + " , onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
            }
        }
    };

    /**
     * Reads the name, id and allowed transmission types from the cursor's current row, so the
     * caller must position the cursor first.
     */
    protected UserInfo getGroupInfo(Cursor cursor) {
        UserInfo userInfo = new UserInfo();
        userInfo.name = cursor.getString(cursor.getColumnIndex("groupName"));
        userInfo.groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        userInfo.allowedTransmissionMediumType = cursor.getString(cursor.getColumnIndex("allowedTransmissionMediumTypes"));
        return userInfo;
    }

    /**
     * Unlike the cursor overload, this one also copies the thumbnail URL.
     */
    protected UserInfo getGroupInfo(Group obj) {
        UserInfo userInfo = new UserInfo();
        userInfo.name = obj.name;
        userInfo.groupId = obj.groupId;
        userInfo.profileThumbURL = obj.groupProfileThumbURL;
        userInfo.allowedTransmissionMediumType = obj.allowTransmissionType;
        return userInfo;
    }

    /**
     * Loads the groups the current user is a member of and binds them to the adapter
     **/
    private void loadAndBindData() {
            // Declared outside the try so the finally block can close it.
            Cursor cursor = null;

            try {
                String selection = "orgID =? AND groupId IN (SELECT GroupMember.groupRefId FROM GroupMember WHERE GroupMember.memberId =?)";

                // Takes the organization id from the authenticated user, while onCreateLoader uses
                // the current organization with an empty fallback.
                String [] selectionArgs= new String[]{AuthenticatedUser.currentUser().getOrgID(),AuthenticatedUser.currentUser().getUserId()};

                if (AuthenticatedUser.currentUser().isGuestUser()) {
                    selection += " AND isPublic =?";

                    selectionArgs = new String[]{
                            AuthenticatedUser.currentUser().getOrgID(),
                            AuthenticatedUser.currentUser().getUserId(),
                            Boolean.toString(false)
                    };
                }

                android.support.v4.content.CursorLoader cl = new android.support.v4.content.CursorLoader(getActivity(), Tables.GroupTableModel.CONTENT_URI, null,
                        selection, selectionArgs,
                        "groupName ASC");

                  // Calling loadInBackground directly runs the query synchronously on the calling
                  // thread, which is the onActivityCreated thread here.
                  cursor = cl.loadInBackground();

            // The cursor is converted into Group lists before the finally block closes it, so the
            // adapter holds those objects and not the cursor.
            TreeMap<String, ArrayList<Group>> allPublicGroupList = Group.getAllGroupsIndexedMapListFromCursor(cursor);
            adapter.addListItems(allPublicGroupList);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Close happens on both success and failure; a null check covers an exception
                // thrown before the query returned.
                if(cursor != null){
                    cursor.close();
                }
            }
    }

    /**
     * The context is not used, and with no arguments the fragment keeps the defaults described in
     * loadBundleData.
     */
    public static final SupportBaseFragment newInstance(Context context) {
        return new SelectGroupFragment();
    }

    /**
     * The bundle is stored unchanged as the arguments; loadBundleData reads it in onCreate.
     */
    public static final SupportBaseFragment newInstance(Context context, Bundle bundle) {
        SupportBaseFragment f = new SelectGroupFragment();

        f.setArguments(bundle);
        return f;
    }

    public void refreshAdapter() {
        // Redraws only when the adapter exists and already has rows; an empty or missing adapter
        // is left alone.
        if(adapter != null && adapter.getCount() > 0){
            adapter.notifyDataSetChanged();
        }
    }
}
