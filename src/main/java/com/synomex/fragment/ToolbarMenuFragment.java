/*
 * Lists toolbar menu entries in a ListView and opens the one tapped. When the activity is created,
 * setListAdapter rebuilds one list: first a fixed entry built in code, then the entries
 * ToolbarMenuDAO returns. It hands that same list to a ToolbarMenuAdapter, which draws each row
 * with a localized label and an icon from AsyncImageLoaderUrl. A tap on the fixed entry starts
 * RecentMentionsCompatActivity. Any other entry opens WebAppActivity if the network is up, on a
 * URL built from the entry's redirect function and the current user's ids.
 */
package com.synomex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.RecentMentionsCompatActivity;
import com.synomex.WebAppActivity;
import com.synomex.backgroundtask.AsyncImageLoaderUrl;
import com.synomex.dao.ToolbarMenuDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.ToolbarMenu;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;

public class ToolbarMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    public static final String TAG = ToolbarMenuFragment.class.getSimpleName();
    /**
     * Toolbar id given to the fixed entry; onItemClick compares each tapped entry's id against it
     * to send that entry to the mentions screen instead of a web page.
     */
    public static String DEFAULT_TOOL_BAR_MENU_ID = "1234567890";

    /**
     * Key passed to Utility.getAppUrl to get the base URL that an entry's redirect function is
     * appended to.
     */
    private static final int TOOL_BAR_WEB_REDIRECT = 11;

    /**
     * Filled by setListAdapter and passed by reference to the adapter, so the adapter reads
     * whatever this list holds.
     */
    private ArrayList<ToolbarMenu> mToolbarMenuList = new ArrayList<>();
    private ToolbarMenuAdapter toolbarMenuAdapter;
    private ListView toolbarMenuListView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The instance is retained across configuration changes, so this list survives them;
        // setListAdapter clears it before refilling, which keeps entries from doubling when
        // onActivityCreated runs again.
        setRetainInstance( true );
        setHasOptionsMenu( true );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.favorite_list_layout, container, false );
        // initView must run here, before onActivityCreated, because setListAdapter uses the list
        // view it finds.
        initView( view );
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        setListAdapter();
        setToolbarTitle();
    }

    /**
     * Casts the host activity to CommonActivity, so this fragment only works inside such an
     * activity.
     */
    public void setToolbarTitle() {
        ( (CommonActivity) getActivity() ).setToolbarTitle( getResources().getString( R.string.toolbarMenu_frgament_title ) );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView( View view ) {
        toolbarMenuListView = (ListView) view.findViewById( R.id.favouriteList );
        toolbarMenuListView.setOnItemClickListener( this );
    }

    /**
     * Setting fixed add on menus
     */
    private void loadToolbarMenus() {
        // The fixed entry uses a drawable resource icon, the same string for label and name, and
        // DEFAULT_TOOL_BAR_MENU_ID as its id.
        ToolbarMenu toolbarMenu = new ToolbarMenu();
        toolbarMenu.setToolbarId( DEFAULT_TOOL_BAR_MENU_ID );
        toolbarMenu.setLabel( getResources().getString( R.string.action_for_you ) );
        toolbarMenu.setName( getResources().getString( R.string.action_for_you ) );
        toolbarMenu.setResIcon( R.drawable.ic_menu_for_you );
        mToolbarMenuList.add( toolbarMenu );
    }

    private void setListAdapter() {
        // Clearing first leaves exactly the fixed entry followed by the stored entries, so the
        // fixed entry is always at position 0.
        mToolbarMenuList.clear();
        loadToolbarMenus();
        // then the web apps the server listed (stored by GetUserSynoMexIntegrationsV2Rest)
        mToolbarMenuList.addAll( ToolbarMenuDAO.getAllToolbarMenuList( getActivity() ) );
        // loadToolbarMenus always adds one entry, so the GONE branch is not reached.
        if ( !mToolbarMenuList.isEmpty() ) {
            toolbarMenuListView.setVisibility( View.VISIBLE );
            // Each call builds a new adapter around the same list object.
            toolbarMenuAdapter = new ToolbarMenuAdapter( getActivity(), mToolbarMenuList );
            toolbarMenuListView.setAdapter( toolbarMenuAdapter );
        } else {
            toolbarMenuListView.setVisibility( View.GONE );
        }
    }


    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long which ) {

        // The position is used directly as an index into the shared list, since the adapter reads
        // that list by index.
        ToolbarMenu toolbarMenu = (ToolbarMenu) toolbarMenuAdapter.getItem( position );
        LogUtility.saveEventClickInfo( TAG +
            ", onItemClick(), " +
            ( toolbarMenu == null ? "toolbarmenu object is null" : toolbarMenu.getName() ) );

        // Any exception thrown while routing the tap is caught here and only printed.
        try {
            // The fixed entry opens with no network check; every other entry needs a connection
            // and otherwise only shows a message.
            if ( toolbarMenu.getToolbarId().equals( DEFAULT_TOOL_BAR_MENU_ID ) ) {
                startActivity( new Intent( getActivity(), RecentMentionsCompatActivity.class ) );
            } else if ( !Utility.isNetworkAvailable( getActivity() ) ) {
                Utility.showMessage( getActivity(), R.string.network_connection_unavailable );
            } else {
                WebAppActivity.loadWebPageForURL(
                        getActivity(),
                        getRedirectAppFunction( toolbarMenu.getRedirectAppFunction() ),
                        toolbarMenu.getIntegrationID(),
                        Utility.getLocalizedString( getActivity(), toolbarMenu.getLabel() ) );
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the web URL by appending the redirect function to the base URL for
     * TOOL_BAR_WEB_REDIRECT, with every ":userID" and ":organizationID" replaced by the current
     * user's ids. It returns "" when the function is empty, there is no current user, or either id
     * is empty. Example: function "/apps/:userID/org/:organizationID" with user id "u7" and org id
     * "o3" gives the base URL followed by "/apps/u7/org/o3".
     */
    private String getRedirectAppFunction( String redirectAppFunction ) {
        AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        return !TextUtils.isEmpty( redirectAppFunction )
                && ( authUser != null )
                ? ( ( !TextUtils.isEmpty( authUser.getUserId() )
                && !TextUtils.isEmpty( authUser.getOrgID() ) )
                ? ( Utility.getAppUrl( TOOL_BAR_WEB_REDIRECT ) +
                redirectAppFunction.replace( ":userID", authUser.getUserId() ).
                    replace( ":organizationID", authUser.getOrgID() ) )
                : "" ) : "";
    }

    /**
     * Creates this fragment and shows it in the container.
     */
    public static ToolbarMenuFragment pushFragment( Context context, boolean addToBackStack ) {
        // Commits the new fragment into R.id.container under TAG.
        ToolbarMenuFragment fragment = new ToolbarMenuFragment();
        SynomexHelper.fragmentTransaction( TAG, R.id.container, fragment, context, addToBackStack );
        return fragment;
    }

    /**
     * The Adapter of ToolbarMenuAdapter. Providing the view for List iteam
     */
    public class ToolbarMenuAdapter extends BaseAdapter {
        private Context context;
        private AsyncImageLoaderUrl asyncImageLoader;
        private ArrayList<ToolbarMenu> toolbarMenuList;

        /**
         * This constructor starts with an empty list of its own, while the two-argument one uses
         * the caller's list, here the fragment's.
         */
        public ToolbarMenuAdapter( Context context ) {
            this.context = context;
            toolbarMenuList = new ArrayList<>();
            asyncImageLoader = new AsyncImageLoaderUrl( context );
        }

        public ToolbarMenuAdapter( Context context, ArrayList<ToolbarMenu> toolbarMenuList ) {
            this.context = context;
            this.toolbarMenuList = toolbarMenuList;
            asyncImageLoader = new AsyncImageLoaderUrl( context );
        }

        /**
         * Adds to the backing list, which is also the fragment's list when the two-argument
         * constructor was used, then redraws the rows.
         */
        public void addItem( ToolbarMenu menu ) {
            toolbarMenuList.add( menu );
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return toolbarMenuList.size();
        }

        @Override
        public Object getItem( int position ) {
            return toolbarMenuList.get( position );
        }

        @Override
        public long getItemId( int position ) {
            // Ids are just positions, so they change when the list changes.
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            ToolbarMenuViewHolder holder;

            // Rows are recycled: a row is inflated and its views cached in a holder only when
            // convertView is null; otherwise the holder stored in the tag is reused, so each bind
            // below must set both the text and the icon.
            if ( convertView == null ) {
                holder = new ToolbarMenuViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate( R.layout.mentions_list_item, parent, false );
                holder.icon = (ImageView) convertView.findViewById( R.id.profile_pic );

                //centering the imageview depending its size
                holder.icon.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                holder.text = (TextView) convertView.findViewById( R.id.profile_name );
                holder.text.setTypeface( TypefaceUtils.getRobotoMediumTypeface( context ) );
                convertView.setTag( holder );
            } else {
                holder = (ToolbarMenuViewHolder) convertView.getTag();
            }

            final ToolbarMenu menuItem = (ToolbarMenu) getItem( position );

            // A null or empty label gives empty row text without calling the localizer.
            final String localizedLabel = TextUtils.isEmpty( menuItem.getLabel() ) ? "" :
                Utility.getLocalizedString(getActivity(), menuItem.getLabel() );

            holder.text.setText( localizedLabel );
            // The icon is requested on every bind because a recycled row's ImageView may still
            // show another entry's icon.
            asyncImageLoader.displayImage( menuItem.getIcon(), menuItem.getToolbarId(), localizedLabel, holder.icon );

            return convertView;
        }

        public void addAllItem( ArrayList<ToolbarMenu> toolbarMenulist ) {
            // Replaces the contents in place rather than swapping the list reference, so anyone
            // holding the same list sees the change.
            toolbarMenuList.clear();
            toolbarMenuList.addAll( toolbarMenulist );
            notifyDataSetChanged();
        }

        public class ToolbarMenuViewHolder {
            ImageView icon;
            TextView text;
        }
    }
}
