/*
 * Shows the home screen either as a sectioned list of favourite contacts and groups plus app
 * integrations that have commands, or, when the app config turns apps off and supplies a load URL,
 * as a web page in an embedded WebView. On each resume it picks one of these modes; in list mode
 * loadData clears and refills the backing lists, and bindData turns them into
 * FavouriteSectionModel sections for the adapter and then sets the header image and empty-state
 * text. A broadcast receiver registered in onResume and unregistered in onPause repeats the reload
 * while the fragment is visible. Search text goes to the adapter's filter, whose result count
 * switches between the list and an empty view.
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

/**
 * The <code>FavoriteFragment</code> is Favorites fragment.
 */
@SuppressWarnings("deprecation")
public class FavoriteFragment extends SupportBaseFragment implements SearchView.OnQueryTextListener, Filter.FilterListener {

    public static final String TAG = FavoriteFragment.class.getSimpleName();


    /**
     * Type codes returned by getObjectType; -1 is used for null or any other object type.
     */
    public static final int FAVOURITE = 0;
    public static final int TOOLBAR_MENU = 1;
    public static final int INTEGRATION_COMMAND = 3;

    @SuppressWarnings("FieldCanBeLocal")
    private ImageView headerImageView;

    /**
     * Stays null when there is no current organization, in which case custom-app section titles
     * are left unprefixed.
     */
    private String mOrgName;

    /**
     * {@code RecyclerView} Favourite recyclerview.
     **/


    private RecyclerView favouriteRecyclerView;

    /**
     * {@code RecyclerView.Adapter} Favourite recyclerView adapter.
     **/
    private FavouriteRecyclerViewDataAdapter adapter;
    /**
     * These lists are only ever appended to by the load methods, so loadData must clear them first
     * or every reload would duplicate entries.
     */
    private ArrayList<IFavouriteItem> mFavoriteItems = new ArrayList<IFavouriteItem>();
    private ArrayList<ToolbarMenu> mToolbarMenuList = new ArrayList<ToolbarMenu>();
    private ArrayList<IntegrationItem> mIntegrationItemList = new ArrayList<IntegrationItem>();

    private TextView emptyView;
    private TextView noFavouritOrAppsTV;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourite_recycle_view_layout, container, false);
        initView(view);
        getOrgName();
        setupRecyclerView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * The mode test here is the exact negation of the web-view test in showOrHideApps, so the data
     * loaded always matches the views made visible in initView. The receiver is registered on
     * every resume and paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppConfigManager.getAppConfig().isShowApps() || TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl())) {
            loadData();
            bindData();
        } else {
            setWebView(AppConfigManager.getAppConfig().getLoadUrl());
        }
        registerBroadcastReceiver();
    }

    /**
     * The web view is shown only when apps are off and a load URL exists; for example showApps
     * false with an empty URL still shows the list and header.
     */
    private void showOrHideApps(boolean isShowApps) {
        boolean showApps = !isShowApps && !TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl());
        if (showApps) {
            mWebView.setVisibility(View.VISIBLE);
            headerImageView.setVisibility(View.GONE);
            favouriteRecyclerView.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.GONE);
            headerImageView.setVisibility(View.VISIBLE);
            favouriteRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.favouriate_menu, menu);


        // The add action needs all three conditions: apps shown, tabs shown and not the default
        // custom app.
        final boolean isVisibleAdd = AppConfigManager.getAppConfig().isShowApps() && AppConfigManager.getAppConfig().isShowTabs() && !AppConfigManager.getAppConfig().isDefaultCustomApp();

        setMenuIcon(menu, R.id.action_add, R.drawable.ic_add_white_24dp);
        // The search item is hidden, yet its SearchView is still wired below so that filtering
        // works if the item is made visible.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(isVisibleAdd);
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
                CommonActivity.startActivity(getActivity(), 13);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Register Broadcast Receiver.
     */
    private void registerBroadcastReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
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

    /**
     * Broadcast Receiver that reloads the data when users, groups or integration commands change.
     */

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        // Reloads only while the fragment is visible, so broadcasts arriving while it is hidden
        // cause no work.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible()) {
                loadData();
                bindData();
            }
        }
    };

    @Override
    public void initView(View view) {
        favouriteRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (TextView) view.findViewById(R.id.emptyElement);
        noFavouritOrAppsTV = (TextView) view.findViewById(R.id.noFavouriteOrAppView);
        headerImageView = (ImageView) view.findViewById(R.id.headerImageView);
        mWebView = (WebView) view.findViewById(R.id.webkitWebView1);
        // Sets the initial visibility of the web view, header and list from the config before any
        // data is loaded.
        showOrHideApps(AppConfigManager.getAppConfig().isShowApps());

    }

    private void loadIntegrationItemList() {
        ArrayList<IntegrationItem> integrationItemList = IntegrationManager.getInstance(getActivity()).getAllAppsAndIntegrationList();
        if (integrationItemList != null && !integrationItemList.isEmpty()) {
            mIntegrationItemList.addAll(integrationItemList);
        }
    }

    private void loadToolbarMenus() {
        ArrayList<ToolbarMenu> toolbarMenuList = ToolbarMenuDAO.getAllToolbarMenuList(getActivity());
        if (toolbarMenuList != null && !toolbarMenuList.isEmpty()) {
            mToolbarMenuList.addAll(toolbarMenuList);
        }
    }

    /**
     * Users are added before groups, but the sort below fixes the final order, so the load order
     * does not matter.
     */
    private void loadFavoriteData() {

        //Load Users
        ArrayList<IFavouriteItem> favouriteUserList = UserInfo.getAllFavouriteUser();
        if (favouriteUserList != null && !favouriteUserList.isEmpty()) {
            mFavoriteItems.addAll(favouriteUserList);
        }
        //Load Groups and Broadcasts etc.
        ArrayList<IFavouriteItem> favouriteGroupList = Group.getAllFavouriteGroupOrBroadcast(getActivity());
        if (favouriteGroupList != null && !favouriteGroupList.isEmpty()) {
            mFavoriteItems.addAll(favouriteGroupList);
        }

        //Sort Data
        Collections.sort(mFavoriteItems, new Comparator<IFavouriteItem>() {
            @Override
            public int compare(IFavouriteItem lhs, IFavouriteItem rhs) {
                FavouriteItem lhsitem = (FavouriteItem) lhs;
                FavouriteItem rhsitem = (FavouriteItem) rhs;

                String lhsName = lhsitem.getDisplayName() == null ? "" : lhsitem.getDisplayName().toLowerCase();
                String rhsName = rhsitem.getDisplayName() == null ? "" : rhsitem.getDisplayName().toLowerCase();
                return lhsName.compareTo(rhsName);
            }
        });
    }

    /**
     * Favourites are loaded only when tabs are shown and this is not the default custom app;
     * integrations are loaded in every case.
     */
    private void loadData() {
        mFavoriteItems.clear();
        mToolbarMenuList.clear();
        mIntegrationItemList.clear();

        //Load Favorite items.
        if (AppConfigManager.getAppConfig().isShowTabs() && !AppConfigManager.getAppConfig().isDefaultCustomApp()) {
            loadFavoriteData();
        }
        //Load integrations and custom App Commands.
        loadIntegrationItemList();
    }

    /**
     * Depends on setupRecyclerView having created the adapter during onCreateView.
     */
    private void bindData() {
        //load adapter.
        adapter.addListItems(getSectionWiseData());
        setEmptyView();
    }

    /**
     * Runs after getSectionWiseData, so its header decision overrides the one made there. If both
     * lists are empty, the header is hidden and the "no favourites or apps" text is shown;
     * otherwise the header shows only when there are no favourites, e.g. 0 favourites and 2
     * integrations shows the header and hides the text.
     */
    private void setEmptyView() {
        final boolean isVisibleEmptyView = (mFavoriteItems == null || mFavoriteItems.isEmpty()) && (mIntegrationItemList == null || mIntegrationItemList.isEmpty());

        boolean showHeaderImage = true;
        if (isVisibleEmptyView) {
            showHeaderImage = !isVisibleEmptyView;
        } else {
            showHeaderImage = mFavoriteItems == null || mFavoriteItems.isEmpty();
        }
        setHeaderImageViewVisibility(showHeaderImage);

        noFavouritOrAppsTV.setVisibility(isVisibleEmptyView ? View.VISIBLE : View.GONE);
        // The text names favourites and apps when either feature is on, and names apps alone when
        // both are off.
        if (AppConfigManager.getAppConfig().isShowApps() || AppConfigManager.getAppConfig().isShowTabs()) {
            noFavouritOrAppsTV.setText(R.string.no_favourite_or_apps);
        } else {
            noFavouritOrAppsTV.setText(R.string.no_apps);
        }
    }

    /**
     * setup Favourite Recycler view.
     */
    private void setupRecyclerView() {
        favouriteRecyclerView.setHasFixedSize(true);

        //Vertical layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        favouriteRecyclerView.setLayoutManager(layoutManager);

        adapter = new FavouriteRecyclerViewDataAdapter(getActivity());
        // Registers this fragment so onFilterComplete receives the match count of each search.
        adapter.setFilterListener(this);

        favouriteRecyclerView.setAdapter(adapter);
    }

    /**
     * The list is padded at the top by the header image height while the header is shown, and the
     * padding goes back to zero when it is hidden.
     */
    private void setHeaderImageViewVisibility(boolean isVisible) {
        if (headerImageView != null) {
            headerImageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            favouriteRecyclerView.setPadding(0, isVisible ? (int) getResources().getDimension(R.dimen.header_image_height) : 0, 0, 0);
        }
    }

    /**
     * Builds at most one favourites section holding a copy of the favourite list, then one section
     * per integration that has at least one command. Each integration section holds only the
     * integration item itself; integrations with null or empty commands are skipped.
     */
    public ArrayList<FavouriteSectionModel> getSectionWiseData() {
        ArrayList<FavouriteSectionModel> favouriteSectionModels = new ArrayList<>();

        if (mFavoriteItems != null && !mFavoriteItems.isEmpty()) {
            favouriteSectionModels.add(getSectionModelItem(getString(R.string.label_favourite_contacts), R.drawable.ic_star_white_24dp, new ArrayList<Object>(mFavoriteItems)));
        }
        //Show the header image only when no favourite item is available.
        setHeaderImageViewVisibility(mFavoriteItems == null || mFavoriteItems.isEmpty());

        //Add Integration apps command list.
        if (mIntegrationItemList != null && !mIntegrationItemList.isEmpty()) {
            for (IntegrationItem integrationItem : mIntegrationItemList) {
                if (integrationItem.getCommands() != null && !integrationItem.getCommands().isEmpty()) {
                    ArrayList<Object> list = new ArrayList<Object>();
                    list.add(integrationItem);

                    FavouriteSectionModel favouriteSectionModel = new FavouriteSectionModel();
                    String title = integrationItem.getTitle();

                    if (integrationItem.isCustomApp()) {
                        // Custom apps get the organization name as a prefix, e.g. organization
                        // "North" and title "Desk" give "North Desk".
                        title =  (TextUtils.isEmpty(mOrgName)) ? integrationItem.getTitle() : (mOrgName + " " + integrationItem.getTitle());
                    }
                    favouriteSectionModel.setHeaderTitle(title);
                    favouriteSectionModel.setIconResourceId(integrationItem.getIcon());
                    favouriteSectionModel.setIconUrl(integrationItem.getMobileIcon());
                    favouriteSectionModel.setAllItemsInSection(list);
                    favouriteSectionModels.add(favouriteSectionModel);

                }

            }
        }

        return favouriteSectionModels;

    }


    private FavouriteSectionModel getSectionModelItem(String headerTitle, int iconResId, ArrayList<Object> sectionItemList) {
        FavouriteSectionModel favouriteSectionModel = new FavouriteSectionModel();
        favouriteSectionModel.setHeaderTitle(headerTitle);

        favouriteSectionModel.setIconResourceId(iconResId);

        favouriteSectionModel.setAllItemsInSection(sectionItemList);
        return favouriteSectionModel;
    }

    @SuppressLint("CommitTransaction")
    public static FavoriteFragment pushFragment(Context context, boolean addToBackStack) {

        FavoriteFragment fragment = new FavoriteFragment();
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
        return fragment;
    }

    public static final SupportBaseFragment newInstance(Context context) {
        FavoriteFragment fragment = new FavoriteFragment();
        return fragment;
    }

    /**
     * Interfaces are checked in order, so an object that is both an IFavouriteItem and an
     * IntegrationItem is reported as FAVOURITE; null or unmatched objects give -1.
     */
    public static int getObjectType(Object obj) {
        int objType = -1;
        if (obj != null) {
            if (obj instanceof IFavouriteItem) { //Favorites
                objType = FAVOURITE;
            } else if (obj instanceof ToolbarMenu) { //Toolbar Menus
                objType = TOOLBAR_MENU;
            } else if (obj instanceof IntegrationItem) { //Integrations
                objType = INTEGRATION_COMMAND;
            }
        }
        return objType;
    }

    /**
     * Get User APP Integrations from Server.
     */
    private void getUserAppIntegrationsFromServer() {
        try {
            final GetUserSynoMexIntegrationsV2Rest rest = new GetUserSynoMexIntegrationsV2Rest(getAppContext());
            // Delivers the callback on the main thread so loadData and bindData can touch the
            // views.
            rest.setLooper(Looper.getMainLooper());

            rest.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    if (isVisible()) {
                        loadData();
                        bindData();
                    }
                }
            });

            rest.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returns true only when a non-null query was passed to an existing adapter's filter.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        boolean searched = false;
        if (s != null) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
                searched = true;
            }
        }
        return searched;
    }

    /**
     * The results of filtering operation has completed.
     *
     * @param count int count.
     */
    @Override
    public void onFilterComplete(int count) {
        // A count of 0 shows the empty view and hides the list; any positive count does the
        // reverse.
        emptyView.setVisibility(count <= 0 ? View.VISIBLE : View.GONE);
        favouriteRecyclerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void getOrgName() {
        Organization organization = Organization.currentOrganization(getContext());
        if(organization != null){
            mOrgName = organization.getName();
        }
    }

    /**
     * Enables JavaScript and DOM storage, turns off file-URL access on API 16 and above, and uses
     * a hardware layer on API 19 and above, a software layer below that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(String mUrl) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        mWebView.setWebViewClient(new FavoriteFragment.AuthWebViewClient());
        mWebView.setWebChromeClient(webChromeClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.loadUrl(mUrl);
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }


    };

    /**
     * Keeps every link inside the embedded WebView and routes SSL errors to an app dialog.
     */
    class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtility.printInfoMessage(TAG +":: URL =" + url);
            // Loading the URL here and returning true keeps navigation in this WebView instead of
            // opening another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtility.printErrorMessage(TAG+ "::onReceivedSslError : ERROR = " + error);
            // Hands the handler to the dialog helper instead of calling super, so the response to
            // the SSL error is chosen there.
            Utility.showAlertDialogOnReceiveError(getActivity(), handler);
        }

    }
}
