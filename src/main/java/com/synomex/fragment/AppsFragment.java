/*
 * Shows an apps screen: sorted favourite contacts and groups in one section, then one section per
 * integration that has commands, or a full-screen web page when app config hides apps and supplies
 * a load URL. The member lists are cleared and refilled by loadData, then turned into sections by
 * bindData on each resume, on matching broadcasts, and after a server integration refresh. Views
 * must be found in initView before setupRecyclerView and any binding, since those use the recycler
 * and header fields. The broadcast receiver is registered in onResume and unregistered in onPause,
 * so each pause matches one earlier resume.
 */
package com.synomex.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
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
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.BaseCompatActivity;
import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.adapter.FavouriteRecyclerViewDataAdapter;
import com.synomex.dao.ToolbarMenuDAO;
import com.synomex.delegate.IFavouriteItem;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.FavouriteItem;
import com.synomex.model.FavouriteSectionModel;
import com.synomex.model.Group;
import com.synomex.model.IntegrationItem;
import com.synomex.model.ToolbarMenu;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Organization;
import com.synomex.service.AppConfigManager;
import com.synomex.service.IntegrationManager;
import com.synomex.synchronizer.GetUserSynoMexIntegrationsV2Rest;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppsFragment extends BaseFragment implements SearchView.OnQueryTextListener, Filter.FilterListener {
    /**
     * Taken from FavoriteFragment's simple name; used as the log prefix and as the fragment
     * transaction tag in pushFragment.
     */
    public static final String TAG = FavoriteFragment.class.getSimpleName();

    /**
     * Row type codes returned by getObjectType; the value 2 is not used by any of them.
     */
    public static final int FAVOURITE = 0;
    public static final int TOOLBAR_MENU = 1;
    public static final int INTEGRATION_COMMAND = 3;

    private FavouriteRecyclerViewDataAdapter adapter;
    private RecyclerView favouriteRecyclerView;
    private TextView emptyView, noFavouritOrAppsTV;
    private ImageView headerImageView;
    private ArrayList<IFavouriteItem> mFavoriteItems = new ArrayList<>();
    private ArrayList<ToolbarMenu> mToolbarMenuList = new ArrayList<>();
    private ArrayList<IntegrationItem> mIntegrationItemList = new ArrayList<>();
    private WebView mWebView;
    private String mOrgName;
    /**
     * Refreshes only while the fragment is visible, so broadcasts arriving while it is hidden
     * leave the lists as they were until the next onResume.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible()) {
                loadData();
                bindData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourite_recycle_view_layout, container, false);
        // initView must come first because setupRecyclerView and getOrgName's later use in section
        // titles rely on fields set here.
        initView(view);
        // Read once per view creation, so a change of current organization shows only after the
        // view is rebuilt.
        getOrgName();
        setupRecyclerView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Same condition as the web-view branch of showOrHideApps: only a hidden apps list with a
        // non-empty load URL shows the page, and then no list data is loaded.
        if (!AppConfigManager.getAppConfig().isShowApps() && !TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl())) {
            setWebView(AppConfigManager.getAppConfig().getLoadUrl());
        } else {
            loadData();
            bindData();
        }

        // Registered on every resume; onPause unregisters it, so the two calls must stay paired.
        registerBroadcastReceiver();

    }

    private void showOrHideApps(boolean showApps) {
        // An empty load URL forces the list even when apps are hidden, so the screen never shows a
        // blank web view.
        if (showApps || TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl())) {
            mWebView.setVisibility(View.GONE);
            headerImageView.setVisibility(View.VISIBLE);
            favouriteRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            headerImageView.setVisibility(View.GONE);
            favouriteRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favouriate_menu, menu);
        // The add action shows only when apps and tabs are both enabled and the default custom app
        // flag is off, the same tab rule that loadData uses for favourites.
        boolean isShowAddAction =
                AppConfigManager.getAppConfig().isShowApps() &&
                        (AppConfigManager.getAppConfig().isShowTabs()
                                && !AppConfigManager.getAppConfig().isDefaultCustomApp());
        setMenuIcon(menu, R.id.action_add, R.drawable.ic_add_white_24dp);

        // Search is always hidden here, yet its listeners are still wired below so the filter
        // works if the item is made visible elsewhere.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(isShowAddAction);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.hint_search));
            setSearchCompatViewHintAndTextColor(searchView);
            searchView.setOnQueryTextListener(this);
            ((BaseCompatActivity) getActivity()).hideFileFilterView();
            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    LogUtility.saveEventClickInfo(TAG + " , onMenuItemActionExpand(), " + item.getTitle());
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    LogUtility.saveEventClickInfo(TAG + " , onMenuItemActionCollapse(), " + item.getTitle());
                    ((BaseCompatActivity) getActivity()).hideFileFilterView();
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, false));
        switch (item.getItemId()) {

            case R.id.action_add:
                // Passes the literal code 13 to CommonActivity; no other handling happens here
                // before the call to super.
                CommonActivity.startActivity(getActivity(), 13);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Listens for three actions; any of them triggers the receiver's reload and rebind.
        intentFilter.addAction("${applicationId}.ACTION_LOAD_USER");
        intentFilter.addAction("${applicationId}.GROUP_PEOPLE_UPDATE");
        intentFilter.addAction("${applicationId}.UPDATE_INTEGRATION_CMD_RECEIVER");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    public void initView(View view) {
        favouriteRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        noFavouritOrAppsTV = (TextView) view.findViewById(R.id.noFavouriteOrAppView);
        headerImageView = (ImageView) view.findViewById(R.id.headerImageView);
        mWebView = (WebView) view.findViewById(R.id.webkitWebView1);
        // Sets the initial layout before onResume decides whether to load the page or the lists.
        showOrHideApps(AppConfigManager.getAppConfig().isShowApps());
    }

    private void loadIntegrationItemList() {
        ArrayList<IntegrationItem> integrationItemList = IntegrationManager.getInstance(getActivity()).getAllAppsAndIntegrationList();
        if (integrationItemList != null && !integrationItemList.isEmpty()) {
            // Appends rather than replaces, so loadData must clear the list before calling this.
            mIntegrationItemList.addAll(integrationItemList);
        }
    }

    private void loadToolbarMenus() {
        ArrayList<ToolbarMenu> toolbarMenuList = ToolbarMenuDAO.getAllToolbarMenuList(getActivity());
        // Not called by loadData, so mToolbarMenuList stays empty after each reload.
        if (toolbarMenuList != null && !toolbarMenuList.isEmpty())
            mToolbarMenuList.addAll(toolbarMenuList);
    }

    private void loadFavoriteData() {
        //Favourite users
        ArrayList<IFavouriteItem> favouriteUserList = UserInfo.getAllFavouriteUser();
        if (favouriteUserList != null && !favouriteUserList.isEmpty()) {
            mFavoriteItems.addAll(favouriteUserList);
        }
        //Favourite groups and broadcasts
        ArrayList<IFavouriteItem> favouriteGroupList = Group.getAllFavouriteGroupOrBroadcast(getActivity());
        if (favouriteGroupList != null && !favouriteGroupList.isEmpty()) {
            mFavoriteItems.addAll(favouriteGroupList);
        }
        //Sorting array list on the basis of display name
        Collections.sort(mFavoriteItems, new Comparator<IFavouriteItem>() {
            @Override
            public int compare(IFavouriteItem lhs, IFavouriteItem rhs) {
                String lhsName = ((FavouriteItem) lhs).getDisplayName() == null ? "" : ((FavouriteItem) lhs).getDisplayName().toLowerCase();
                String rhsName = ((FavouriteItem) rhs).getDisplayName() == null ? "" : ((FavouriteItem) rhs).getDisplayName().toLowerCase();
                return lhsName.compareTo(rhsName);
            }
        });
    }

    private void loadData() {
        // Clearing first keeps repeated reloads from duplicating entries, since every loader uses
        // addAll.
        mFavoriteItems.clear();
        mToolbarMenuList.clear();
        mIntegrationItemList.clear();
        // Favourites are loaded only when tabs are shown and the default custom app flag is off;
        // integrations are always loaded.
        if (AppConfigManager.getAppConfig().isShowTabs() && !AppConfigManager.getAppConfig().isDefaultCustomApp()) {
            loadFavoriteData();
        }
        loadIntegrationItemList();
    }

    private void bindData() {
        // Called after loadData; the adapter receives a freshly built section list each time.
        adapter.addListItems(getSectionWiseData());
        // Runs after getSectionWiseData, so its header visibility setting overrides the one made
        // there.
        setEmptyView();
    }

    private void setEmptyView() {
        // Setting Empty Message
        boolean hideHeaderImageView = false;
        // True only when there are no favourites and no integrations.
        boolean emptyViewVisible =
                ((mFavoriteItems == null || mFavoriteItems.isEmpty()) && (mIntegrationItemList == null || mIntegrationItemList.isEmpty()));

        // The flag is passed as "visible" to setHeaderImageViewVisibility, so the header shows
        // only when integrations exist but favourites do not. With 0 favourites and 2 integrations
        // the flag is true and the header shows; with both empty it is false and the header hides
        // while the message appears.
        if (emptyViewVisible)
            hideHeaderImageView = !emptyViewVisible;
        else
            hideHeaderImageView = (mFavoriteItems == null || mFavoriteItems.isEmpty());

        setHeaderImageViewVisibility(hideHeaderImageView);
        noFavouritOrAppsTV.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        // The no-apps text is used only when both apps and tabs are disabled; otherwise the
        // combined no-favourites-or-apps text is shown.
        if (!(AppConfigManager.getAppConfig().isShowApps() || AppConfigManager.getAppConfig().isShowTabs()))
            noFavouritOrAppsTV.setText(R.string.no_apps);
        else
            noFavouritOrAppsTV.setText(R.string.no_favourite_or_apps);
    }

    private void setupRecyclerView() {
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        favouriteRecyclerView.setHasFixedSize(true);
        // Vertical list layout
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        favouriteRecyclerView.setLayoutManager(manager);
        adapter = new FavouriteRecyclerViewDataAdapter(getActivity());
        // Filter results come back through onFilterComplete, which toggles the empty view.
        adapter.setFilterListener(this);
        // Adding Adapters to RecyclerView
        favouriteRecyclerView.setAdapter(adapter);
    }

    private void setHeaderImageViewVisibility(boolean visibility) {
        // Guarded because getSectionWiseData may call this when views are not yet found.
        if (headerImageView != null) {
            headerImageView.setVisibility(visibility ? View.VISIBLE : View.GONE);
            // Top padding equal to the header height keeps the first row below the header image;
            // without the header the list starts at the top.
            favouriteRecyclerView.setPadding(0, visibility ? (int) getResources().getDimension(R.dimen.header_image_height) : 0, 0, 0);
        }
    }

    public ArrayList<FavouriteSectionModel> getSectionWiseData() {

        ArrayList<FavouriteSectionModel> allSampleData = new ArrayList<FavouriteSectionModel>();
        // The favourites section, when present, is always first, ahead of all integration
        // sections.
        if (mFavoriteItems != null && !mFavoriteItems.isEmpty())
            allSampleData.add(getSectionModelItem(getString(R.string.label_favourite_contacts), R.drawable.ic_star_white_24dp, new ArrayList<Object>(mFavoriteItems)));

        // Provisional: bindData's later setEmptyView call sets the final header state.
        setHeaderImageViewVisibility(mFavoriteItems == null || mFavoriteItems.isEmpty());
        //Creating Multiple section according to integration and its sub-commands
        if (mIntegrationItemList != null && !mIntegrationItemList.isEmpty()) {
            for (IntegrationItem integrationItem : mIntegrationItemList) {
                // Integrations with null or empty command lists produce no section at all.
                if (integrationItem.getCommands() != null && !integrationItem.getCommands().isEmpty()) {
                    ArrayList<Object> commands = new ArrayList<>();
                    // Each section holds just the integration item itself, not its individual
                    // commands.
                    commands.add(integrationItem);
                    FavouriteSectionModel favouriteSectionModel = new FavouriteSectionModel();
                    String title = integrationItem.getTitle();
                    // Custom apps get the organization name prefixed with a space, e.g.
                    // organization "North" and title "Tasks" give "North Tasks"; other
                    // integrations keep their own title.
                    if (integrationItem.isCustomApp()) {
                        if (TextUtils.isEmpty(mOrgName))
                            title = integrationItem.getTitle();
                        else
                            title = mOrgName + " " + integrationItem.getTitle();
                    }
                    favouriteSectionModel.setHeaderTitle(title);
                    favouriteSectionModel.setIconResourceId(integrationItem.getIcon());
                    favouriteSectionModel.setIconUrl(integrationItem.getMobileIcon());
                    favouriteSectionModel.setAllItemsInSection(commands);
                    allSampleData.add(favouriteSectionModel);
                }
            }
        }
        return allSampleData;
    }

    private FavouriteSectionModel getSectionModelItem(String sectionLabel, int iconResourceId, ArrayList<Object> sections) {
        FavouriteSectionModel dm = new FavouriteSectionModel();
        dm.setHeaderTitle(sectionLabel);
        dm.setIconResourceId(iconResourceId);
        dm.setAllItemsInSection(sections);
        return dm;
    }

    /**
     * Creates and commits a FavoriteFragment into R.id.container under TAG.
     */
    public static FavoriteFragment pushFragment(Context activity, boolean addToBackStack) {
        FavoriteFragment favoriteFragment = new FavoriteFragment();
        SynomexHelper.fragmentTransaction(TAG, R.id.container, favoriteFragment, activity, addToBackStack);
        return favoriteFragment;
    }

    /**
     * Ignores the context and returns a new FavoriteFragment.
     */
    public static final SupportBaseFragment newInstance(Context context) {
        FavoriteFragment favoriteFragment = new FavoriteFragment();
        return favoriteFragment;
    }

    /**
     * Checks run in order, so an object that is both an IFavouriteItem and another type gets
     * FAVOURITE. Null or any unmatched type returns -1.
     */
    public static int getObjectType(Object object) {
        int type = -1;
        if (object != null) {
            if (object instanceof IFavouriteItem)
                type = FAVOURITE;
            else if (object instanceof ToolbarMenu)
                type = TOOLBAR_MENU;
            else if (object instanceof IntegrationItem)
                type = INTEGRATION_COMMAND;
        }
        return type;
    }

    /**
     * Getting updated integrations from the server
     */
    private void getUserAppIntegrationsFromServer() {
        try {
            GetUserSynoMexIntegrationsV2Rest getUserSynoMexIntegrationsV2Rest = new GetUserSynoMexIntegrationsV2Rest(getAppContext());
            // Posting the callback to the main looper lets the listener touch views directly.
            getUserSynoMexIntegrationsV2Rest.setLooper(Looper.getMainLooper());
            getUserSynoMexIntegrationsV2Rest.setListener(new IWebSocketClientEvent() {
                // Reloads whether or not an error is reported, and only while the fragment is
                // visible.
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    if (isVisible()) {
                        loadData();
                        bindData();
                    }
                }
            });
            getUserSynoMexIntegrationsV2Rest.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView default; filtering happens as
        // text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean isTextQueryChanged = false;
        // Filtering is asynchronous; results arrive in onFilterComplete.
        if (newText != null && adapter != null) {
            adapter.getFilter().filter(newText);
            isTextQueryChanged = true;
        }
        return isTextQueryChanged;
    }

    @Override
    public void onFilterComplete(int count) {
        // A count of zero or less shows the empty view and hides the list; any positive count does
        // the reverse.
        emptyView.setVisibility(count <= 0 ? View.VISIBLE : View.GONE);
        favouriteRecyclerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void getOrgName() {
        // Leaves mOrgName null when there is no current organization, so custom app titles then
        // stay unprefixed.
        Organization organization = Organization.currentOrganization(App.getInstance().getApplicationContext());
        if (organization != null)
            mOrgName = organization.getName();
    }

    /**
     * Progress updates are received but not acted on.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

    };

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(String mUrl) {
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // File URL access is disabled explicitly only from API 16, where these settings exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.setWebChromeClient(webChromeClient);
        // Hardware layer from API 19, software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.loadUrl(mUrl);
    }

    /**
     * Keeps all navigation inside this WebView and routes SSL errors to a dialog.
     */
    class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtility.printInfoMessage(TAG + ":: URL =" + url);
            // Every link is loaded in the same WebView, and returning true stops the system from
            // opening it elsewhere.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtility.printErrorMessage(TAG + "::onReceivedSslError : ERROR = " + error);
            // Hands the handler to a dialog helper, which decides whether the page load goes on or
            // stops.
            Utility.showAlertDialogOnReceiveError(getActivity(), handler);

        }
    }

}
