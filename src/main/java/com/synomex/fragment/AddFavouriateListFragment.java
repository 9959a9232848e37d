/*
 * Lets the user search a sectioned, indexable list that combines all users and all groups.
 * onCreate sets the window to pan for the keyboard, retains the instance and sets the title
 * through the host CommonActivity. onCreateView builds the IndexableRecyclerView and an adapter
 * that reports filter results back to this fragment. onActivityCreated then loads the data,
 * sections it and shows the empty view if there is nothing to show. Typing in the search view
 * filters the adapter and hides the index while a query is active; the Done item closes the
 * activity.
 */
package com.synomex.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.TextView;

import com.synomex.AppTrackerActivity;
import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.adapter.AddFavouriateListAdapter;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.Group;
import com.synomex.model.UserInfo;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import com.synomex.widgets.IndexableRecyclerView;

import java.util.ArrayList;

/**
 * Shows a searchable, sectioned list of contacts and groups to pick favourites from.
 */
public class AddFavouriateListFragment extends BaseFragment implements SearchView.OnQueryTextListener, RecyclerItemClickListener.OnItemClickListener, Filter.FilterListener {
    public static final String TAG = AddFavouriateListFragment.class.getSimpleName();
    private AddFavouriateListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    public IndexableRecyclerView mRecyclerView;
    /**
     * Raw users followed by groups, before sectioning. It survives recreation because the instance
     * is retained.
     */
    public ArrayList<UserInfo> contactList = new ArrayList<>();
    private TextView txtEmptyView;
    int orientation;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Captured before the view exists. setupRecycleView reads it again, since a retained
        // instance skips onCreate when the activity is recreated.
        orientation = getResources().getConfiguration().orientation;
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Relies on the fragment already being attached to a CommonActivity; any other host makes
        // the cast throw.
        setToolbarTitle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // Assumes onCreateView has already run, because mRecyclerView is only assigned in
        // setupRecycleView.
        mRecyclerView.setOrientation(orientation);
        mRecyclerView.invalidate();
    }

    public static AddFavouriateListFragment pushFragment(Context context, boolean addtobackstack) {
        AddFavouriateListFragment f = new AddFavouriateListFragment();
        // Commits the transaction into R.id.container under TAG and returns the instance, whose
        // view does not exist yet.
        SynomexHelper.fragmentTransaction(TAG, R.id.container, f, context, addtobackstack);
        return f;
    }


    public void setToolbarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(getString(R.string.select_contact_title));
    }


    private void setupRecycleView(View view) {
        mRecyclerView = (IndexableRecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setFastScrollEnabled(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // A new adapter is built for each view, so onDidLoadData has to fill it again even when
        // contactList was kept.
        mAdapter = new AddFavouriateListAdapter(getActivity());
        mAdapter.setFilterListener(this);
        mAdapter.setSection(true);
        mRecyclerView.setAdapter(mAdapter);
        orientation = getResources().getConfiguration().orientation;
        mRecyclerView.setOrientation(orientation);
    }


    /**
     * Returns null until onCreateView has run, which is why the callers check it.
     */
    protected AddFavouriateListAdapter getAdapter() {
        return mAdapter;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_favouriate_list_fragment, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onDidLoadData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((AppTrackerActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.done_item_menu, menu);
        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchMenuItem.setVisible(true);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.hint_search));
            setSearchCompatViewHintAndTextColor(searchView);
            searchView.setOnQueryTextListener(this);
            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            LogUtility.saveEventClickInfo(TAG + " , onMenuItemActionExpand(), " + item.getTitle());
                            // Returning true lets the search view expand and collapse; returning
                            // false would block it.
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            LogUtility.saveEventClickInfo(TAG + " , onMenuItemActionCollapse(), " + item.getTitle());
                            return true;
                        }
                    });
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Done closes the whole host activity, and the item is still passed on to super.
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled = false;
        // Before the adapter exists, or for null text, nothing is filtered and false is returned.
        if (newText != null && mAdapter != null) {
            mAdapter.getFilter().filter(newText);
            // handle indexable visibility
            mRecyclerView.showIndexable(TextUtils.isEmpty(newText));
            handled = true;
        }
        return handled;
    }


    public void initView(View view) {
        setupRecycleView(view);
        // Must be found before onActivityCreated, because onDidLoadData ends by calling
        // onFilterComplete, which uses it.
        txtEmptyView = (TextView) view.findViewById(R.id.emptyElement);

    }

    @Override
    public void onItemClick(View childView, int position) {

    }

    @Override
    public void onItemLongPress(View childView, int position) {

    }

    @Override
    public void onOtherViewClick(View childView, int position) {

    }


    public void onDidLoadData() {
        // The list is only queried when it is empty, so a retained instance reuses its earlier
        // list. If the query found nothing, it simply runs again.
        if (contactList.isEmpty()) {
            contactList = UserInfo.getAllUserDetails();
            contactList.addAll(Group.getAllGroupsDetails(getActivity()));
        }
        if (getAdapter() != null && contactList != null) {
            // The adapter receives the sectioned version of the list, built with no extra
            // argument, not the raw users and groups.
            getAdapter().addListItem(SelectPeopleFragment.getAllUserInfoWithSection(contactList, null));
        }
        // The first load does not go through the filter, so the empty view is updated here by
        // hand; a null adapter counts as 0.
        onFilterComplete((getAdapter() == null ? 0 : getAdapter().getItemCount()));
    }


    @Override
    public void onFilterComplete(int count) {
        // Any count of zero or less shows the empty view. For example, a query that matches
        // nothing gives 0 and shows it, while 5 matches give GONE.
        txtEmptyView.setVisibility((count <= 0 ? View.VISIBLE : View.GONE));
        txtEmptyView.setText(R.string.no_record_found);
    }
}
