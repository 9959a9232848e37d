/*
 * Shows a searchable grid of integrations, and tapping one opens a web page built from that
 * integration. onCreateView wires the grid and button, and onActivityCreated sets the title and
 * attaches the adapter. The search menu feeds typed text to the adapter's filter, and collapsing
 * the search action resets it.
 */
package com.synomex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.synomex.AppTrackerActivity;
import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.WebActivity;
import com.synomex.adapter.IntegrationsGridAdapter;
import com.synomex.model.dto.Integration;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;

public class AddIntegrationsFragment extends BaseFragment implements SearchView.OnQueryTextListener{

    /**
     * Created lazily by getSharedInstance; pushFragment creates its own fresh instance instead of
     * using this one.
     */
    private static AddIntegrationsFragment sharedInstance = null;
    public static final String TAG = AddIntegrationsFragment.class.getSimpleName();
    private GridView gridView;
    private IntegrationsGridAdapter adapter;
    private Button btnAddAccopunt;
    private SearchView searchView;

    public static AddIntegrationsFragment getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AddIntegrationsFragment();
        }
        return sharedInstance;
    }

    /**
     * Creates and attaches an argument bundle on first use, so later calls add entries to the same
     * bundle.
     */
    public void addValue(String key, String value) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putString(key, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_integration_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolbarTitle();
        initAdapter();
    }

    public void setToolbarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.label_add_account));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        ((AppTrackerActivity) getActivity()).delegate.getMenuInflater().inflate(R.menu.search_item_menu, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.hint_search_integration));
            setSearchCompatViewHintAndTextColor(searchView);
        searchView.setOnQueryTextListener(this);
        setMenuListenersForSearchView(menu);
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
                // Collapsing the search action clears the filter so every integration shows again.
                adapter.getFilter().filter("");
                return true;
            }
        });
    }

    private void initViews(View rootView){
        gridView = (GridView) rootView.findViewById(R.id.integrationGrid);
        gridView.setOnItemClickListener(onIntegrationClickListener);
        // AUTO_FIT lets the grid choose its column count from the available width.
        gridView.setNumColumns(GridView.AUTO_FIT);
        btnAddAccopunt = (Button) rootView.findViewById(R.id.btnAddAccopunt);
        btnAddAccopunt.setOnClickListener(addAccoubntClickListener);
    }

    /**
     * Runs from onActivityCreated; the search callbacks call adapter without a null check.
     */
    private void initAdapter() {
        adapter = new IntegrationsGridAdapter(getActivity());
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    View.OnClickListener addAccoubntClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Builds a non-OAuth URL from the integration id first. For OAuth integrations it replaces
     * that with a URL built from the integration's index. The click is logged either way, with the
     * name or a note that the item was null.
     */
    AdapterView.OnItemClickListener onIntegrationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         Integration   integration = adapter.getItem(position);
            if(integration!=null)
            {
                String URL = Integration.constructIntegrationNonAuthURL(getAppContext(),integration.getIntegrationId());
                if(integration.isOauth()){
                    URL = Integration.constructIntegrationURL(getAppContext(),integration.getIndex());
                }
                WebActivity.loadWebPageForURL(URL, integration.getIntegrationName(),getActivity());
            }
            LogUtility.saveEventClickInfo(TAG + " , onItemClick(), "
                    + (integration == null ? "integration object is null" : integration.getIntegrationName()));
        }
    };

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returns false only for null text; any other text, including "", is passed to the filter.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        boolean success = true;
        if (newText == null) {
            success = false;
        } else {
            adapter.getFilter().filter(newText);
        }
        return success;
    }

    /**
     * Builds a new instance, not the shared one, and places it in R.id.container through the
     * helper, optionally adding it to the back stack.
     */
    public static AddIntegrationsFragment pushFragment(Context context,
                                                                final boolean addToBackStack) {
        AddIntegrationsFragment fragment = new AddIntegrationsFragment();
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context,
                addToBackStack);
        return fragment;
    }
}
