/*
 * Shows a searchable, pull-to-refresh list of contacts, grouped either by the first letter of each
 * name or by an organisation field tag chosen from a dialog. In onCreate the group arguments are
 * read and the contact list is loaded: every contact, or only the contacts outside a given group.
 * Once the activity exists, that list is split into sorted sections and handed to the adapter.
 * Typed queries filter the adapter, and each filter pass resets the empty-view message. A pull
 * starts a contact sync; the synchronizer's finish callback stops the spinner and reloads the
 * data. The nested dialog fetches the available tags and reports the choice through
 * OnDialogItemClickListener, which saves it in preferences and regroups the list.
 */
package com.synomex.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.AppTrackerActivity;
import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.SelectPeopleAdapter;
import com.synomex.dao.UserFieldTagDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.OrgFieldTag;
import com.synomex.model.UserFieldTag;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.ContactSynchronizer;
import com.synomex.synchronizer.GetGroupByTagsClientEvent;
import com.synomex.synchronizer.ISynchronizerStateListner;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableListView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own search-query, pull-to-refresh, synchronizer-state and filter-result listener, so
 * most callbacks arrive on this one object.
 */
public class SelectPeopleFragment extends BaseFragment implements SearchView.OnQueryTextListener
        , SwipeRefreshLayout.OnRefreshListener, ISynchronizerStateListner, Filter.FilterListener {
    /**
     * Used both as the fragment transaction tag and as the prefix of every logged click event.
     */
    public static final String TAG = SelectPeopleFragment.class.getSimpleName();

    /**
     * Static, so one flag is shared by every instance. syncContacts sets it, stopPullToRefresh and
     * onResume (when no sync is running) clear it, and onRefresh refuses to start a second sync
     * while it is set.
     */
    private static boolean isLoading = false;

    /**
     * Per-instance monitor held while syncContacts sets the loading flag and starts the sync.
     */
    private Object lock = new Object();

    private IndexableListView contactListView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * centerEmptyView carries the "no contacts" message when the loaded list is empty; emptyView
     * carries the "no people found" message when a filter leaves no rows.
     */
    private TextView centerEmptyView, emptyView;

    private SelectPeopleAdapter adapter;
    /**
     * Full, unfiltered contact list from the last load. Regrouping builds sections from it, and
     * the subtitle count uses its size rather than the filtered row count.
     */
    private ArrayList<UserInfo> userInfoList;

    // Group related variable
    private String groupId;
    /**
     * Used only in the confirmation text when a contact is added to the group.
     */
    private String groupName;
    private EditText searchEditText;
    /**
     * Assigned in onCreateOptionsMenu and null before that, which is why the group-by bar click
     * checks it before clearing the query.
     */
    private SearchView searchView;
    private ImageButton deleteButton;

    /**
     * Stores the chosen group-by tag id, and each tag's display name under its own tag id, so the
     * label can be rebuilt later from the id alone.
     */
    private SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
    /**
     * Grouping currently applied to the list. Null means grouping by name initial, which is the
     * only mode in which the fast-scroll index is shown.
     */
    private OrgFieldTag curOrgFieldTag;
    private TextView actionGroupBy;

    public SelectPeopleFragment() {
    }


    /**
     * Builds the arguments the same way as newInstance, then commits the fragment into
     * R.id.container under TAG through the helper.
     */
    public static SelectPeopleFragment pushFragment(Context context, String groupId, String groupName) {
        SelectPeopleFragment fragment = new SelectPeopleFragment();
        fragment.setArguments(getBundleDataOfFragment(groupName, groupId));
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, true);
        return fragment;
    }


    public static SelectPeopleFragment newInstance(String groupId, String groupName) {
        SelectPeopleFragment fragment = new SelectPeopleFragment();
        fragment.setArguments(getBundleDataOfFragment(groupName, groupId));
        return fragment;
    }

    /**
     * The two keys written here are the ones loadBundleData reads back; a null id is stored as a
     * null value under its key.
     */
    private static Bundle getBundleDataOfFragment(String groupName, String groupId) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_group_name", groupName);
        bundle.putString("extra_group_unikey", groupId);

        return bundle;
    }


    /**
     * loadBundleData must run before loadUserData, because groupId decides which contact query
     * runs. View-dependent binding waits until onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadBundleData();
        setToolbarTitle();
        loadUserData();
    }

    private void setToolbarTitle() {
        if (getActivity() instanceof CommonActivity)
            ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string
                    .people));
        else if (getActivity() instanceof ViewContactActivity)
            ((ViewContactActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_people));
    }

    /**
     * Shows the size of the full loaded list, or 0 when it is null. Only the refresh path calls
     * it, so the subtitle is set after a completed pull-to-refresh.
     */
    private void setToolbarSubTitle() {
        if (getActivity() instanceof CommonActivity)
            ((CommonActivity) getActivity()).mToolbar.setSubtitle(String.format(getResources().getString(R
                    .string.xx_contacts), userInfoList == null ? 0 : userInfoList.size()));
        else if (getActivity() instanceof ViewContactActivity)
            ((ViewContactActivity) getActivity()).toolbar.setSubtitle(String.format(getResources().getString(R
                    .string.xx_contacts), userInfoList == null ? 0 : userInfoList.size()));
    }

    /**
     * A missing key becomes "", while a null value stored under a key stays null. With no
     * arguments at all, both fields keep their null defaults, which loadUserData treats as "show
     * every contact".
     */
    private void loadBundleData() {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            groupId = bundle.containsKey("extra_group_unikey") ? bundle.getString("extra_group_unikey") : "";
            groupName = bundle.containsKey("extra_group_name") ? bundle.getString("extra_group_name") : "";
        }
    }

    /**
     * initView must run before setListAdapter, which attaches the adapter and listeners to the
     * list view that initView looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_contact_layout, container, false);

        initView(view);
        setListAdapter();
        return view;
    }

    /**
     * Passes the new orientation to the indexable list and invalidates it so the list is redrawn
     * for it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        contactListView.setOrientation(orientation);
        contactListView.invalidate();
    }

    /**
     * Wires the inline search box. The watcher filters on every change, and the delete button
     * empties the text, which fires the watcher again and so restores the unfiltered list.
     */
    private void setupSearchView(View view) {
        //add search edittext textchange listner
        searchEditText = (EditText) view.findViewById(R.id.search_edit_text);
        searchEditText.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
        searchEditText.addTextChangedListener(searchTextWatcher);
        deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchEditText.setHint(R.string.hint_search_contact);

        //set listeners on deleteButton
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo("AddGroupMemberFragment , onClick(), " + "delete button");
                searchEditText.setText("");
                deleteButton.setVisibility(View.GONE);
                // After clearing, the index bar comes back only when grouping by name; tag
                // sections don't use the alphabetical index.
                setFastScrollerVisibility(curOrgFieldTag == null);
            }
        });

    }

    /**
     * Changes visibility only on a transition: shown with empty text hides it, and hidden with
     * non-empty text shows it. Any other case leaves it as it is.
     */
    private void setDeleteButtonVisibility(String searchStr) {
        if (deleteButton.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(searchStr)) {
                deleteButton.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(searchStr)) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For every keystroke: updates the delete button, shows the index only for an empty query in
     * name grouping, then starts an asynchronous adapter filter whose result arrives in
     * onFilterComplete.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setDeleteButtonVisibility(s.toString());
            if (curOrgFieldTag == null) {
                contactListView.showIndexable(TextUtils.isEmpty(s.toString()));
            }
            adapter.getFilter().filter(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            //Empty for override
        }
    };

    /**
     * Label choice: no tag gives the "Name" string; a tag with an empty name falls back to the
     * name saved in preferences under its tag id; otherwise the tag's own name is used. The whole
     * bar is hidden while the adapter has no rows.
     */
    private void setActionGroupByText(OrgFieldTag orgFieldTag) {
        actionGroupBy.setText(orgFieldTag == null
                ? getResources().getString(R.string.name_text) :
                TextUtils.isEmpty(orgFieldTag.getName()) ?
                        pref.getValue(orgFieldTag.getTagId()) : orgFieldTag.getName());

        if (getView() != null)
            getView().findViewById(R.id.action_group_by_layout).setVisibility(adapter.getCount() > 0
                    ? View.VISIBLE : View.GONE);
    }

    /**
     * this method sets fastscrolllistener on listview and also set list adapter on listview
     */
    public void setListAdapter() {
        // Registering the fragment as filter listener is what makes onFilterComplete run after
        // each search pass.
        adapter = new SelectPeopleAdapter(getActivity());
        if (adapter != null) {
            contactListView.setAdapter(adapter);
            adapter.setFilterListener(this);
        }

        contactListView.setOnItemClickListener(onItemClickListener);
        contactListView.setFastScrollEnabled(true);
        contactListView.setOrientation(orientation);
    }

    /**
     * Showing the loading contacts list
     */
    private void loadUserData() {
        // My Contact list
        if (groupId == null) {
            // A null groupId loads every contact. Any other value, "" included, asks for the
            // contacts that are not yet members of that group, for the add-member flow.
            userInfoList = UserInfo.getAllUserDetails();
        } else {
            /**
             * Show list of contacts , which are not part of this group, Available on
             * Group Members Fragment edit group action.
             */
            userInfoList = UserInfo.getUnGroupMemberListForGroup(getAppContext(),
                    groupId);
        }
    }

    /**
     * Reads the currently selected group-by tag and builds the adapter's sections from it, so it
     * needs both the list view and the label view. It runs from onActivityCreated and after each
     * refresh.
     */
    private void bindData() {
        OrgFieldTag orgFieldTag = OrgFieldTag.getOrgFieldTagByTagId(getActivity());
        curOrgFieldTag = orgFieldTag;
        setFastScrollerVisibility(orgFieldTag == null);
        adapter.addListItems(getAllUserInfoWithSection(orgFieldTag));
        setActionGroupByText(orgFieldTag);
    }

    /**
     * The match count is not used; setEmptyView works out the message again from the list and
     * adapter state.
     */
    @Override
    public void onFilterComplete(int count) {
        setEmptyView();
    }

    private void setFastScrollerVisibility(boolean isVisible) {
        contactListView.showIndexable(isVisible);
    }

    /**
     * Reloads from storage before rebinding, so contacts changed by the finished sync appear under
     * the current grouping.
     */
    private void refreshAdapter() {
        loadUserData();

        bindData();
    }


    /**
     * Initializing the empty element view for failed connection
     * and also Initializing pull to refresh layout
     */
    private void initView(View view) {
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        centerEmptyView = (TextView) view.findViewById(R.id.txtEmpty);
        contactListView = (IndexableListView) view.findViewById(R.id.lst_view);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Adding colors to refresh layout
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The bar starts visible; setActionGroupByText hides it later if the adapter turns out
        // empty.
        view.findViewById(R.id.action_group_by_layout).setVisibility(View.VISIBLE);
        actionGroupBy = (TextView) view.findViewById(R.id.tv_action_group_by);
        actionGroupBy.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
        view.findViewById(R.id.action_group_inner_layout).setOnClickListener(actionGroupByClickListener);
        // The red theme gets the red secondary color, and every other theme gets secondary primary
        // 300. The arrow icon below is tinted with the same rule so the text and arrow match.
        actionGroupBy.setTextColor(AuthenticatedUser.currentUser().getThemeId() == AuthenticatedUser.THEME_RED ?
                getResources().getColor(R.color.color_red_secondary)
                : getResources().getColor(R.color.color_secondary_primary_300));
        ((ImageView) view.findViewById(R.id.iv_action_group_by)).setImageDrawable(Utility.getColorDrawable(getActivity(),
                R.drawable.ic_arrow_down_blue, AuthenticatedUser.currentUser().getThemeId() != AuthenticatedUser.THEME_RED ?
                        R.color.color_secondary_primary_300 : R.color.color_red_secondary));

        setOnScrollListnerToListView();
    }

    /**
     * OnScroll listener for disabling swipeRefreshlayout
     */
    private void setOnScrollListnerToListView() {
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Empty method for override
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only while the first row is at the top of the visible
                // range, so pulling down in the middle of the list scrolls it instead of starting
                // a sync.
                if (firstVisibleItem == 0) {
                    // Enable disable SwipeRefreshLayout on scroll of List view
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }
            }
        });
    }

    /**
     * Binding waits until here, after onCreateView has built the views that bindData and
     * setEmptyView touch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindData();
        setEmptyView();
    }

    /**
     * The menu is inflated through the AppTrackerActivity delegate's inflater, and query changes
     * come back to onQueryTextChange.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        ((AppTrackerActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.select_contact_menu, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.hint_search_contact));
        searchView.setOnQueryTextListener(this);
        Utility.setSearchViewAppCompactCloseBtnByTheme(searchView);
        setSearchCompatViewHintAndTextColor(searchView);
        setMenuListenersForSearchView(menu);
        // The menu's group-by item is hidden; grouping is changed through the bar in the layout
        // instead.
        menu.findItem(R.id.action_group_by).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The whole-list check comes first. With no contacts loaded, the centre view says there are
     * none. Otherwise, if the filter leaves the adapter empty, e.g. 10 contacts and the query "zz"
     * matching none, the lower view says no one was found. If neither holds, the last assigned
     * empty view stays.
     */
    private void setEmptyView() {
        if (contactListView != null) {
            if ((userInfoList == null || userInfoList.isEmpty()) && centerEmptyView != null) {
                centerEmptyView.setText(getString(R.string.you_have_no_contacts));
                contactListView.setEmptyView(centerEmptyView);
            } else if (adapter != null && adapter.isEmpty() && emptyView != null) {
                emptyView.setText(getString(R.string.no_people_found));
                contactListView.setEmptyView(emptyView);
            }
        }
    }

    /**
     * Expand and collapse are only logged; returning true lets the search view open and close
     * normally.
     */
    private void setMenuListenersForSearchView(Menu menu) {
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                        return true;
                    }
                });
    }

    /**
     * The search item is consumed with no action, since the SearchView handles the query itself.
     * Only the group-by item opens the dialog, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));

        switch (item.getItemId()) {
            case R.id.action_search:
                break;
            case R.id.action_group_by:
                showSingleChoiceDialog(new OnDialogItemClickListener() {
                    @Override
                    public void setOnItemClickListener(OrgFieldTag orgFieldTag) {
                        // An empty id records "Name" grouping. For a tag, its name is also saved
                        // under its id so setActionGroupByText can show it later. This path
                        // regroups the list but does not change the bar's label.
                        pref.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getTagId());
                        if (orgFieldTag != null)
                            pref.setValue(orgFieldTag.getTagId(), orgFieldTag.getName());
                        updateList(orgFieldTag);
                        LogUtility.saveEventClickInfo(TAG + ", setOnItemClickListener(), "
                                + (orgFieldTag == null ? "orgFieldTag object is null" : orgFieldTag.getName()));
                    }
                });
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * Posts to the UI thread and regroups the list already in memory without reloading it. Nothing
     * happens if the adapter has not been created yet.
     */
    public void updateList(final OrgFieldTag orgFieldTag) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    curOrgFieldTag = orgFieldTag;
                    setFastScrollerVisibility(orgFieldTag == null);
                    adapter.addListItems(getAllUserInfoWithSection(orgFieldTag));
                }
            }
        });
    }


    /**
     * The callback is assigned straight into the dialog's field before show, because the dialog's
     * row click calls it directly.
     */
    private void showSingleChoiceDialog(final OnDialogItemClickListener onItemListener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SingleChoiceDialog fragmentDialog = new SingleChoiceDialog();
                fragmentDialog.mListener = onItemListener;
                fragmentDialog.show(getFragmentManager(), "Dialog");
            }
        });
    }


    /**
     * this method try to sync contacts on background && show loading
     * on pull to refresh
     */
    private void syncContacts() {
        // The flag is set before the network check. With no network, an error message is shown and
        // the refresh stops at once. With network, it stops when synchronizerFinish calls
        // stopPullToRefresh(false).
        synchronized (lock) {
            // On background sync. Show loading on pull to refresh
            isLoading = true;
            if (Utility.isNetworkAvailable(getActivity())) {
                ContactSynchronizer.getInstance().startContactSyncTask(SynchronizerBase.ExecutionMode.LIGHT);
            } else {
                Utility.showMessage(getActivity(), "Server connection error.");
                stopPullToRefresh(true);
            }
        }
    }


    /**
     * Re-registers for sync events on each resume. If a sync is still running, such as one started
     * before a pause, the spinner is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((AppTrackerActivity) getActivity()).invalidate();

        // Add laster for listen Sync task change events
        addContactStateChangeListner();
        ContactSynchronizer contactSynchronizer = ContactSynchronizer.getInstance();
        if (contactSynchronizer.isSyncInProgress()) {
            swipeLayout.setRefreshing(true);
        } else {
            // A sync that ended while no listener was attached leaves the flag set, so clear it.
            isLoading = false;
        }
    }

    /**
     * Unregistering here means finish events are not delivered while paused, so the spinner is
     * stopped by hand and onResume later clears the loading flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeContactStateChangeListner();

        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

    /**
     * this method stop swipeRefreshLayout refresher and also show updated message
     *
     * @param isServerConnectionError - stop refresher with error message on server and
     *                                false for updated contact's message
     */
    private void stopPullToRefresh(final boolean isServerConnectionError) {
        // UI work is posted to the UI thread. Only when the spinner is showing: it is stopped, a
        // success message appears unless this is the offline case, and the data and subtitle are
        // reloaded. If there is no activity, the exception is printed and the flag is still
        // cleared below.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(false);
                        if (!isServerConnectionError) {
                            Utility.showMessage(getAppContext(),
                                    R.string.msg_your_contact_list_has_been_updated);
                        }

                        if (adapter != null) {
                            refreshAdapter();

                            setToolbarSubTitle();
                        }
                    }

                    isLoading = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared right away as well as inside the runnable, so a new pull is accepted even before
        // the posted work runs.
        isLoading = false;
    }

    /**
     * Same behaviour as the inline watcher, with the index shown only for an empty query in name
     * grouping. Returning false when text or adapter is missing leaves the event to the search
     * view.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && adapter != null) {
            contactListView.showIndexable(TextUtils.isEmpty(newText) && curOrgFieldTag == null);
            adapter.getFilter().filter(newText);
            return true;
        }

        return false;
    }

    /**
     * Returns false so the search view does its default submit handling; filtering already happens
     * on every change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Clears the toolbar query first so regrouping is not shown through an old filter. Unlike the
     * menu path, this one also updates the bar's label after regrouping.
     */
    private View.OnClickListener actionGroupByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (searchView != null)
                clearSearchViewQuery(searchView);
            showSingleChoiceDialog(new OnDialogItemClickListener() {
                @Override
                public void setOnItemClickListener(OrgFieldTag orgFieldTag) {
                    pref.setUserFieldTagId(orgFieldTag == null ? "" : orgFieldTag.getTagId());
                    if (orgFieldTag != null)
                        pref.setValue(orgFieldTag.getTagId(), orgFieldTag.getName());
                    updateList(orgFieldTag);
                    setActionGroupByText(orgFieldTag);
                    LogUtility.saveEventClickInfo(TAG + ", onClick(), " + (orgFieldTag == null ?
                            "orgFieldTag object is null" : orgFieldTag.getName()));
                }
            });
        }
    };

    /**
     * For Sync Listener : Add listner when sync task is in progress
     */
    private void addContactStateChangeListner() {
        ContactSynchronizer.getInstance().addStateListner(this);
    }

    private void removeContactStateChangeListner() {
        ContactSynchronizer.getInstance().removeStateListner(this);
    }

    /**
     * method for override
     */
    @Override
    public void synchronizerStart(SynchronizerBase synchronizer) {

    }

    /**
     * A finished sync counts as success, so the "contact list updated" message is shown if the
     * spinner was still running.
     */
    @Override
    public void synchronizerFinish(SynchronizerBase synchronizer) {
        stopPullToRefresh(false);
    }

    @Override
    public void synchronizerStateChange(SynchronizerBase synchronizer) {

    }

    /**
     * Ignores pulls while a sync started from here is still marked as loading, so repeated pulls
     * don't start parallel syncs.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            syncContacts();
        }
    }

    /**
     * this method return all userinfo with section, by default it returns user's name
     *
     * @return - Map<String, ArrayList<UserInfo>>
     */
    public Map<String, ArrayList<UserInfo>> getAllUserInfoWithSection(OrgFieldTag orgFieldTag) {
        // Groups the current userInfoList, which must be non-null because the static method
        // iterates it directly.
        return getAllUserInfoWithSection(userInfoList, orgFieldTag);
    }

    /**
     * this method return all userinfo with section, by default it returns user's name
     *
     * @return - Map<String, ArrayList<UserInfo>>
     */
    public static Map<String, ArrayList<UserInfo>> getAllUserInfoWithSection(ArrayList<UserInfo>
                                                                                     userInfoList, OrgFieldTag orgFieldTag) {
        // Sections are collected in insertion order first; the sorted TreeMap built at the end is
        // what callers receive.
        Map<String, ArrayList<UserInfo>> userInfoMap = new LinkedHashMap<>();

        if (orgFieldTag != null) {
            UserFieldTagDAO userFieldTagDAO = new UserFieldTagDAO(App.getInstance()
                    .getApplicationContext());
            // One lookup loads, for this tag, each user's field value keyed by user id. Users with
            // no entry get a null tag and so the "" section.
            Map<String, UserFieldTag> fieldTagArrayMap = userFieldTagDAO.getAllUserFieldTagByTagIdMap(
                    App.getInstance().getApplicationContext(), orgFieldTag);

            // Iterating all users
            for (UserInfo userInfo : userInfoList) {
                UserFieldTag userFieldTag = fieldTagArrayMap.get(userInfo.getUserId());
                String sectionIndex = getSectionByFieldType(userFieldTag);
                if (userInfoMap.containsKey(sectionIndex)) {
                    ArrayList<UserInfo> userInfos = userInfoMap.get(sectionIndex);
                    userInfos.add(userInfo);
                    userInfoMap.put(sectionIndex, userInfos);
                } else {
                    ArrayList<UserInfo> userInfos = new ArrayList<>();
                    userInfos.add(userInfo);
                    userInfoMap.put(sectionIndex, userInfos);
                }
            }
        } else {
            // Iterating all users
            for (UserInfo user : userInfoList) {
                // Lowercases the first character. For example "Adam" and "alice" both go to "a",
                // while "42 Club" gives "4", which is not a letter and goes to "#", as does an
                // empty name.
                String sectionIndex = (Utility.isEmpty(user.name)) ?
                        "" : String.valueOf(user.name.charAt(0)).toLowerCase();
                // Names not starting with a letter go to the "#" section
                if (TextUtils.isEmpty(sectionIndex) || !Character.isLetter(sectionIndex.charAt(0))) {
                    sectionIndex = "#";
                }
                if (userInfoMap.containsKey(sectionIndex)) {
                    ArrayList<UserInfo> userList = userInfoMap.get(sectionIndex);
                    userList.add(user);
                } else {
                    ArrayList<UserInfo> userInfoArrayList = new ArrayList<UserInfo>();
                    userInfoArrayList.add(user);
                    userInfoMap.put(sectionIndex, userInfoArrayList);
                }
            }
        }

        // Sort the sections with the comparator matching the field type
        TreeMap<String, ArrayList<UserInfo>> treeMap = new TreeMap<String, ArrayList<UserInfo>>(
                (orgFieldTag != null && orgFieldTag.getFieldType() == 2) ? SORT_BY_DATE_FIELD
                        : SORT_BY_NAME_FIELD);
        // Field type 2 holds dates, so its keys are ordered by time; name and text keys use the
        // name comparator.
        treeMap.putAll(userInfoMap);
        return treeMap;
    }


    /**
     * Puts "#" after every other key and "" after "#", and sorts all other keys
     * case-insensitively. For example, keys "b", "", "#", "a" come out as a, b, #, "". Only the
     * sign of the result matters to TreeMap.
     */
    public static final Comparator<Object> SORT_BY_NAME_FIELD = new Comparator<Object>() {
        @Override
        public int compare(final Object o1, final Object o2) {
            int colRes;

            // empty and "#" sections sort last
            if (((String) o1).isEmpty()) {
                colRes = Integer.MAX_VALUE;
            } else if (((String) o2).isEmpty()) {
                colRes = Integer.MIN_VALUE;
            } else if (((String) o1).compareToIgnoreCase("#") == 0) {
                colRes = Integer.MAX_VALUE;
            } else if (((String) o2).compareToIgnoreCase("#") == 0) {
                colRes = Integer.MIN_VALUE;
            } else {
                colRes = ((String) o1).toLowerCase().compareToIgnoreCase(((String) o2).toLowerCase());
            }


            return colRes;
        }
    };

    /**
     * Parses both keys with the same "MMM dd, yyyy" pattern that getSectionByFieldType writes, so
     * sections run from earliest to latest, and an earlier year comes first even when its month
     * name sorts later. Empty keys go last, and if either key fails to parse the comparison falls
     * back to case-insensitive text order.
     */
    public static final Comparator<Object> SORT_BY_DATE_FIELD = new Comparator<Object>() {
        @Override
        public int compare(final Object o1, final Object o2) {
            int colRes;

            // empty sections sort last
            if (((String) o1).isEmpty()) {
                colRes = Integer.MAX_VALUE;
            } else if (((String) o2).isEmpty()) {
                colRes = Integer.MIN_VALUE;
            } else {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                    Date date1;
                    Date date2;
                    date1 = formatter.parse(((String) o1));
                    date2 = formatter.parse(((String) o2));
                    colRes = date1.compareTo(date2);


                } catch (Exception e) {
                    e.printStackTrace();
                    colRes = ((String) o1).compareToIgnoreCase(((String) o2));
                }
            }

            return colRes;
        }
    };

    /**
     * Turns one user's tag value into a section key. Type 1 gives the trimmed, lowercased text, so
     * values that differ only by case or padding share a section. Type 2 converts the stored UTC
     * value to local time and formats it as "MMM dd, yyyy". A missing tag, an empty value or any
     * other type gives "", which sorts last.
     */
    public static String getSectionByFieldType(UserFieldTag userFieldTag) {
        String value = "";
        if (userFieldTag == null) {
            value = "";
        } else {
            switch (userFieldTag.getOrgFieldTag().getFieldType()) {
                case 1:
                    value = TextUtils.isEmpty(userFieldTag.getValue()) ? "" :
                            userFieldTag.getValue().toLowerCase().trim();
                    break;
                case 2:
                    value = TextUtils.isEmpty(userFieldTag.getValue()) ? "" :
                            Utility.getFormattedDate("MMM dd, yyyy",
                                    Utility.convertUTCDateToLocalDate(userFieldTag.getValue()));
                    break;
                default:
                    value = "";
            }
        }

        return value;
    }

    /**
     * Called with null when the dialog's "Name" row is picked, and with the chosen tag otherwise.
     */
    interface OnDialogItemClickListener {
        void setOnItemClickListener(OrgFieldTag orgFieldTag);
    }

    /**
     * Inner (non-static) dialog that requests the tag list as soon as it is created, shows a
     * spinner until the result is handled, and then lists "Name" followed by the tags. Its
     * listener must be set before it is shown.
     */
    public class SingleChoiceDialog extends DialogFragment implements IWebSocketClientEvent {
        private ListView groupByListView;
        private View view;
        private ProgressWheel progressWheel;
        private LinearLayout emptyLayout;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starting web service call
            callGetGroupByTagApi();
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                    .AppCompatAlertDialogStyle);
            // The only button, the positive one, is labelled cancel and just dismisses the dialog
            // without choosing anything.
            builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener()

            {
                public void onClick(DialogInterface dialog, int id) {
                    LogUtility.saveEventClickInfo(TAG + ", onClick(), Group by dialog");
                    dialog.dismiss();
                }
            });

            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            view = inflater.inflate(R.layout.single_choice_dialog_layout, null, false);
            builder.setView(view);
            view.findViewById(R.id.tvTitleDialog).setBackgroundColor(ContextCompat.getColor(getActivity(),
                    ThemeUtils.getPrimaryColor(AuthenticatedUser.currentUser())));
            ((TextView) view.findViewById(R.id.tvTitleDialog)).setTextColor(
                    AuthenticatedUser.currentUser().getThemeId() == AuthenticatedUser.THEME_GRAY ?
                            getResources().getColor(R.color.primary_text_default_material_light) :
                            getResources().getColor(R.color.primary_text_default_material_dark));
            groupByListView = (ListView) view.findViewById(R.id.menu_list);
            progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
            emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);

            // The spinner stays until updateDialogUI hides it on the UI thread.
            showProgressLoading(true);


            groupByListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtility.saveEventClickInfo(TAG + ",  Group by dialog onItemClick(), " + position);
                    // Row 0 is always the synthetic "Name" entry, so it maps to null; every other
                    // row passes its OrgFieldTag.
                    mListener.setOnItemClickListener(
                            position == 0 ? null : (OrgFieldTag) parent.getAdapter().getItem(position));
                    dismiss();
                }
            });


            return builder.create();
        }

        @Override
        public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent
                socketClientEvent) {
            try {
                // The response is expected as a JSONObject whose "data" holds the tag array. Any
                // cast or parse failure is printed and only the Name choice is offered.
                JSONObject jsonObject = (JSONObject) process;
                JSONArray jsonArray = (JSONArray) Utility.getJsonObjectValue(jsonObject, "data");
                if (jsonArray != null) {
                    updateDialogUI(jsonArray);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the response has no "data" array or could not be read, so the dialog
            // still offers name grouping.
            showNameChoiceOnly();
        }

        /**
         * An empty array makes updateDialogUI show just the "Name" row and hide the spinner.
         */
        private void showNameChoiceOnly() {
            try {
                updateDialogUI(new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each entry becomes a tag with its name, _id and fieldType. On the UI thread the list is
         * sorted by OrgFieldTag's natural order, and a "Name" entry with no tag id is put at index
         * 0. For example, two tags from the server give three rows.
         */
        private void updateDialogUI(final JSONArray jsonArray) throws JSONException {
            if (jsonArray != null) {
                final ArrayList<OrgFieldTag> fieldTagList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject != null) {
                        OrgFieldTag orgFieldTagModel = new OrgFieldTag();
                        orgFieldTagModel.setName((String) Utility.getJsonObjectValue(jsonObject, "name"));
                        orgFieldTagModel.setTagId((String) Utility.getJsonObjectValue(jsonObject, "_id"));
                        orgFieldTagModel.setFieldType(Utility.getJsonObjectIntValue(jsonObject, "fieldType"));
                        fieldTagList.add(orgFieldTagModel);
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressLoading(false);
                        if (fieldTagList.size() > 0) {
                            Collections.sort(fieldTagList);
                        }

                        OrgFieldTag orgFieldTag = new OrgFieldTag();

                        orgFieldTag.setName(getAppContext().getString(R.string.name_text));


                        fieldTagList.add(0, orgFieldTag);

                        GroupByListArrayAdapter groupByListArrayAdapter = new GroupByListArrayAdapter(getActivity(), fieldTagList);
                        groupByListView.setAdapter(groupByListArrayAdapter);
                        groupByListView.setVisibility(View.VISIBLE);
                        groupByListView.clearChoices();
                        // Checks the row that matches the saved grouping; getLastSelectionByName
                        // returns 0 when nothing is saved or nothing matches, so "Name" is
                        // checked.
                        groupByListView.setItemChecked(groupByListArrayAdapter.getLastSelectionByName(
                                OrgFieldTag.getOrgFieldTagByTagId(getActivity())), true);
                        view.invalidate();
                    }
                });
            }
        }

        public void showProgressLoading(boolean bShow) {
            progressWheel.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }

        /**
         * The request runs asynchronously, and its result comes to onFinish on the main looper.
         * Any exception while setting it up is logged and its message shown instead of being
         * thrown.
         */
        public void callGetGroupByTagApi() {
            try {
                // When offline, a message is shown, no request is sent and only the Name choice
                // is offered once the dialog views exist.
                if (!Utility.isNetworkAvailable(getAppContext())) {
                    Utility.showMessage(getAppContext(),
                            R.string.network_connection_not_available);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showNameChoiceOnly();
                        }
                    });
                } else {
                    GetGroupByTagsClientEvent getGroupByTagsClientEvent = new GetGroupByTagsClientEvent(
                            getAppContext());
                    getGroupByTagsClientEvent.setListener(this);
                    getGroupByTagsClientEvent.setLooper(Looper.getMainLooper());
                    getGroupByTagsClientEvent.fire();
                }
            } catch (Exception e) {
                LogUtility.printErrorMessage(SelectPeopleFragment.class.getSimpleName(), e);
                Utility.showMessage(getAppContext(), e.getMessage());
            }
        }


        private OnDialogItemClickListener mListener;
    }

    /**
     * The same list object is given to ArrayAdapter and kept here, so the add and remove methods
     * change the rows that both read from.
     */
    public static class GroupByListArrayAdapter extends ArrayAdapter<OrgFieldTag> {
        ArrayList<OrgFieldTag> orgFieldTags;

        public GroupByListArrayAdapter(Context context, ArrayList<OrgFieldTag> objects) {
            super(context, android.R.layout.simple_list_item_single_choice, objects);
            this.orgFieldTags = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Sets the text from getName explicitly because ArrayAdapter's default view would show
            // the item's toString.
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView,
                    parent);
            view.setText(orgFieldTags.get(position).getName());
            return view;
        }

        public void addListItems(ArrayList<OrgFieldTag> orgFieldTags) {
            this.orgFieldTags.addAll(orgFieldTags);
            notifyDataSetChanged();
        }

        public void removeListItems(ArrayList<OrgFieldTag> orgFieldTags) {
            this.orgFieldTags.removeAll(orgFieldTags);
            notifyDataSetChanged();
        }

        @Override
        public OrgFieldTag getItem(int position) {
            return this.orgFieldTags.get(position);
        }

        /**
         * Starts at 1 to skip the "Name" row, whose tag id is never set. A row matches on name or
         * on tag id, both ignoring case, and the first match wins. For example, a saved tag that
         * equals row 2 returns 2; no saved tag or no match returns 0.
         */
        public int getLastSelectionByName(OrgFieldTag orgFieldTagModel) {
            if (orgFieldTagModel != null) {
                for (int i = 1; i < orgFieldTags.size(); i++) {
                    if (orgFieldTags.get(i).getName().equalsIgnoreCase(orgFieldTagModel.getName())
                            || orgFieldTags.get(i).getTagId().equalsIgnoreCase(orgFieldTagModel.getTagId())) {
                        return i;
                    }
                }
                return 0;
            } else {
                return 0;
            }
        }

        @Override
        public int getPosition(OrgFieldTag item) {
            return super.getPosition(item);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getCount() {
            return orgFieldTags.size();
        }
    }

    /**
     * Tapping yourself opens your own profile. With a group id, a tap asks for confirmation before
     * adding the contact to the GroupInfoFragment target, and does nothing if the target is some
     * other fragment. Without a group id, it opens the communication screen for that contact and
     * finishes the host activity.
     */
    private AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    UserInfo user = (UserInfo) adapter.getItem(position);
                    LogUtility.saveEventClickInfo(TAG + ",onItemClick(), "
                            + (user == null ? "userInfo object is null" : ""));
                    if (user != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("extra_user_details", user);

                        AuthenticatedUser authUser = AuthenticatedUser.currentUser();
                        if (authUser.getUserId().equals(user.getUserId())) {
                            UserProfileActivity.launchUserProfileActivity(getActivity(), null);
                        } else {
                            // When Navigate from GroupInfo Fragment, Add participant to group
                            if (!TextUtils.isEmpty(groupId)) {
                                Fragment fragment = getTargetFragment();
                                if (fragment != null && fragment instanceof GroupInfoFragment) {
                                    final String name = user.getDisplayName(-1);
                                    Utility.showAlertMessageDialog(getActivity(), (String.format("Add %s to %s group?", name, groupName))
                                            , new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    LogUtility.saveEventClickInfo(TAG + ",add group : dialog onClick(), " + "OK");
                                                    // The back stack is popped first to return to the
                                                    // group screen, and then the participant is added to
                                                    // the target fragment.
                                                    getActivity().getFragmentManager().popBackStack();
                                                    ((GroupInfoFragment) fragment).addNewParticipant(user);
                                                }
                                            });
                                }
                            } else {
                                // this is simple contact item view
                                UserCommunicationActivity.startActivity(getActivity(), bundle);
                                getActivity().finish();
                            }
                        }
                    }
                }
            };

}
