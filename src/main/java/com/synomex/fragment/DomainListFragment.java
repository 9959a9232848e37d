/*
 * Lists the organizations held in the sign-up profile and, when one is tapped, syncs the app
 * configuration for that organization's subdomain through a client event. onItemClick writes the
 * subdomain into the profile and calls callSyncOsAPI; the result arrives in onFinish, which saves
 * the returned config, clears the cached logo, then either advances to the next step or, when the
 * config enables bypass login, fetches the public IP and logs in with the stored auth key.
 * SyncOSClientEvent and LoginClientEvent both report to the same onFinish, which branches on the
 * event type. The list is disabled while a request is pending, so another row cannot start a
 * second sync.
 */
package com.synomex.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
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

import com.synomex.App;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.dao.AppConfigsDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.service.AppConfigManager;
import com.synomex.synchronizer.LoginClientEvent;
import com.synomex.synchronizer.SyncOSClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DomainListFragment extends BaseSignupFragment implements AdapterView.OnItemClickListener,IWebSocketClientEvent{

    private TextView tvSelectTeam;
    private ListView listView;
    private OrganizationListAdapter adapter;

    public static DomainListFragment newInstance() {
        return new DomainListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "DomainListFragment";

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates here; initView runs from onResume, so the adapter is rebuilt from the
        // profile's current organization list on each resume.
        View view = inflater.inflate(R.layout.domain_list_fragment, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initView(getView());
        // The Next button is hidden because tapping a row is what moves this step forward.
        getCurrentActivity().showOrHideNextButton(false);
    }




    @Override
    public void initView(View rootView) {
        tvSelectTeam = (TextView) rootView.findViewById(R.id.tvSelectTeam);
        tvSelectTeam.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getAppContext()));
        listView = (ListView) rootView.findViewById(R.id.domainList);
        listView.setOnItemClickListener(this);
        adapter = new OrganizationListAdapter(getActivity(),getProfile().getOrganizationJSONArr());
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        try {

            // Each adapter item is the organization JSON object itself, so its subdomain becomes
            // the profile domain used by the sync call.
            JSONObject orgJsonObj = (JSONObject)adapterView.getAdapter().getItem(position);
            if(orgJsonObj != null){
                (getProfile()).getDomain();
                (getProfile()).setDomain((String) Utility.getJsonObjectValue(orgJsonObj, "subdomain"));
                callSyncOsAPI();
            }
            // Logs the tapped subdomain for click tracking.
            LogUtility.saveEventClickInfo(TAG + ", onItemClick(), " + (String) Utility.getJsonObjectValue(orgJsonObj, "subdomain"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void process() {

    }

    @Override
    public boolean validate() {
        // This step neither validates nor processes through these methods; moving forward here
        // comes from onFinish.
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_select_your_team);
    }

    private void callSyncOsAPI(){
        // Without a connection only a message is shown; the list stays enabled and no indicator
        // appears.
        if (!Utility.isNetworkAvailable(getActivity())) {
            Utility.showMessage(getActivity(), getString(R.string.err_no_connection_available_with_server));
            return;
        }
        try{
            getCurrentActivity().showActivityIndicator();
            enableUI(false);
            // The sync is keyed by the profile email and the subdomain set in onItemClick, and
            // reports back to this fragment's onFinish.
            SyncOSClientEvent syncOSClientEvent = new SyncOSClientEvent(getActivity(), getProfile().getEmail(),getProfile().getDomain());
            syncOSClientEvent.setListener(DomainListFragment.this);
            syncOSClientEvent.setLooper(Looper.getMainLooper());
            syncOSClientEvent.fire();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
        // This check comes before any view access, so a late result cannot touch views of a hidden
        // fragment.
        if (!isVisible()) {
            // The UI is no longer visible, so the result is ignored
            LogUtility.printDebugMessage(TAG + " : onFinish UI is not live");
            return;
        }

        // The indicator and list are restored for both outcomes before branching on error and
        // event type.
        getCurrentActivity().hideActivityIndicator();
        enableUI(true);
        // Error Handling
        if (error != null) {
            // Login and sync errors are shown to the user.
            if(event instanceof LoginClientEvent){
                Utility.showErrorMessage(App.getInstance().getApplicationContext(),error);
            }else if(event instanceof SyncOSClientEvent){
                Utility.showErrorMessage(App.getInstance().getApplicationContext(),error);
            }
        }else{
            if(event instanceof LoginClientEvent){
                    // A successful login is handed to the activity, which decides where to go
                    // next.
                    getCurrentActivity().handleLoginResponse(getActivity());
            }else if(event instanceof SyncOSClientEvent){
                try{
                    // The sync payload is saved as app config before the logo cleanup and bypass
                    // check; any exception here is printed and leaves the user on this screen.
                    AppConfigsDAO.addOrUpdateAppConfigItem((JSONObject)process);
                    //Delete the cached logo image and its stored file
                    App.getInstance().removeBitmapToMemoryCache(getAppContext().getString(R.string.app_name));
                    // Both the memory-cache entry and the thumbnail file are keyed by the app
                    // name.
                    File logoJpeg = Utility.generateLocalFilePathForThumbnail(getAppContext().getString(R.string.app_name));
                    if(null != logoJpeg && logoJpeg.exists()){
                        logoJpeg.delete();
                    }
                    //Bypass login logic
                    if(!isHandledByPassLogin()){
                        // Without bypass login the flow moves straight to the next step.
                        getCurrentActivity().makeNextTransistion();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     *
     * Handle bypass login
     */
    private boolean isHandledByPassLogin(){
        // Returns true as soon as the public IP lookup starts, before its result arrives, so the
        // caller skips the normal transition and the outcome is handled in the callback.
        boolean isHandled = false;
        boolean isByPassLogin = AppConfigManager.getAppConfig().isByPassLogin();
        if(isByPassLogin){
            getCurrentActivity().showActivityIndicator();
            enableUI(false);
            Utility.getPublicIp(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                    // Error Handling
                    if (error != null) {
                        // On error the indicator is hidden, the Next button enabled and the list
                        // re-enabled on the UI thread; the getActivity() check covers a fragment
                        // that has been detached.
                        if(getActivity() != null){
                            getCurrentActivity().hideActivityIndicator();
                            getCurrentActivity().enableNextButton(true);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    enableUI(true);
                                }
                            });
                        }
                    } else{
                        // Do actionLogin method call.
                        if(process != null){
                            // Login starts only when the lookup returned a value, and runs on the
                            // UI thread through runOnUiThread.
                            if(getActivity() != null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionLogin();
                                    }
                                });
                            }
                        }
                    }
                }
            });
            isHandled = true;
        }
        return isHandled;
    }

    /**
     *
     * Log in to the selected domain
     */
    private void actionLogin(){
        try{
            getCurrentActivity().showActivityIndicator();
            enableUI(false);
            // Uses the profile email, an empty string as third argument, the selected domain and
            // the auth key from the app config; the result returns to this fragment's onFinish as
            // a LoginClientEvent.
            LoginClientEvent event = new LoginClientEvent(App.getInstance().getApplicationContext(), getProfile().getEmail(), "");
            event.setDomain(getProfile().getDomain());
            event.setAccessToken(AppConfigManager.getAppConfig().getAuthKey());
            event.setListener(this);
            event.setLooper(Looper.getMainLooper());
            event.fire();
        }catch(Exception ex){
            // A failure to start the login is logged and its message shown to the user.
            LogUtility.printErrorMessage(LoginFragment.class.getSimpleName(), ex);
            Utility.showMessage(getActivity(), ex.getMessage());
        }
    }

    private void enableUI(boolean isEnable){
        // Only the list is toggled, which blocks new row taps while a request is pending.
        listView.setEnabled(isEnable);
    }


    /**
     *
     * Adapter for the organization list
     */

    public static class OrganizationListAdapter extends BaseAdapter{

        /**
         * The adapter holds the passed list itself; each item is one organization JSON object.
         */
        private Context mContext;
        private ArrayList<JSONObject> userOrgList;
        private AsyncImageLoader imageLoader;
        public OrganizationListAdapter(Context context,ArrayList<JSONObject> userOrgList){
            mContext = context;
            this.userOrgList = userOrgList;
            // One image loader is created per adapter and shared by all rows.
            imageLoader = new AsyncImageLoader(context);
        }
        @Override
        public int getCount() {
            return userOrgList.size();
        }

        @Override
        public Object getItem(int position) {
            return userOrgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup view) {
            View rowView = convertView;
            OrgViewHolder orgViewHolder = null;
            // Recycled rows reuse the holder stored in the view tag, so view lookups and typeface
            // setup run only when a row is first inflated.
            if(rowView == null){
                rowView = LayoutInflater.from(mContext).inflate(R.layout.domain_list_row_item,view,false);
                orgViewHolder = new OrgViewHolder(rowView);
                rowView.setTag(orgViewHolder);
            }else{
                orgViewHolder = (OrgViewHolder) rowView.getTag();
            }
            JSONObject orgJsonObj = (JSONObject) getItem(position);
            orgViewHolder.bindData(orgJsonObj,imageLoader);
            return rowView;
        }

        public static class OrgViewHolder{
            TextView tvOrgName;
            ImageView ivOrgIcon;
            TextView tvOrgUrl;

            public OrgViewHolder(View rootView){
                tvOrgName = (TextView) rootView.findViewById(R.id.orgName);
                tvOrgUrl = (TextView) rootView.findViewById(R.id.orgUrl);
                ivOrgIcon = (ImageView) rootView.findViewById(R.id.orgProfilePic);
                tvOrgName.setTypeface(TypefaceUtils.getRobotoMediumTypeface(App.getInstance().getApplicationContext()));
                tvOrgUrl.setTypeface(TypefaceUtils.getRobotoRegularTypeface(App.getInstance().getApplicationContext()));
                tvOrgUrl.setAlpha(0.5f);
                // This call replaces the regular typeface set just above, so the URL shows in the
                // default typeface at half opacity.
                tvOrgUrl.setTypeface(Typeface.DEFAULT);

            }
            public void bindData(JSONObject orgJsonObj,AsyncImageLoader imageLoader){
                try {
                    String orgName = (String) Utility.getJsonObjectValue(orgJsonObj, "name");
                    String emialDomain = (String) Utility.getJsonObjectValue(orgJsonObj, "emaildomains");
                    String subDomain = (String) Utility.getJsonObjectValue(orgJsonObj, "subdomain");
                    String orgIcon36 = (String) Utility.getJsonObjectValue(orgJsonObj, "logoThumbnail");
                    String orgId = (String) Utility.getJsonObjectValue(orgJsonObj,"_id");
                    // The shown address is the subdomain plus a fixed host suffix; subdomain
                    // "acme" shows "acme.orghost.example". Because the suffix is always appended,
                    // domainURL is never empty.
                    String domainURL = subDomain + ".orghost.example";
                    this.tvOrgName.setText(TextUtils.isEmpty(orgName) ? "" : orgName);
                    this.tvOrgUrl.setText(TextUtils.isEmpty(domainURL) ? "" : domainURL);
                    // Passes the logoThumbnail value, the organization _id and the default
                    // organization drawable to the shared loader for this row's icon.
                    imageLoader.displayImages(orgIcon36,orgId,R.drawable.ic_orgnization,ivOrgIcon);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }

    }
}
