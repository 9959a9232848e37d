/*
 * Keeps one process-wide copy of the stored app configuration and copies its server and policy
 * URLs into the static fields of AppConstant, which other code reads. The config is loaded lazily
 * from AppConfigsDAO on first access. Each empty URL falls back to a hard-coded default or a
 * string resource. The flag check reports whether the REST and socket URLs are both present.
 */
package com.synomex.service;

import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.dao.AppConfigsDAO;
import com.synomex.model.configs.AppConfigs;
import com.synomex.utils.Utility;

public class AppConfigManager {
    
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
     * create only one instance.
     */
    static AppConfigManager appConfigManager = null;
    private AppConfigs appConfigs;
    
    private AppConfigManager() {
    }
    
    /**
     * @return {@link AppConfigManager}
     */
    public static synchronized AppConfigManager getInstance() {
    	
        if (appConfigManager == null) {
             appConfigManager = new AppConfigManager();
        }
        return appConfigManager;
    }
    
    /**
     * When the DAO has nothing stored, this falls back to an empty AppConfigs and leaves the
     * AppConstant URL fields as they are; only a stored config pushes its URLs out.
     */
    public void loadAppConfig() {
         appConfigs = AppConfigsDAO.getStoredAppConfigs(App.getInstance().getApplicationContext());
        if (appConfigs == null) {
            appConfigs = new AppConfigs();
        } else {
            // appConfigs is assigned before this call, so the getAppConfig calls inside
            // updateAppConfigURLs see a non-null value and do not trigger loadAppConfig again.
            updateAppConfigURLs();
        }
    }
    
    /**
     * Replaces the held config without calling updateAppConfigURLs, so AppConstant keeps the old
     * URLs until that method is run.
     */
    public void setAppConfigs(AppConfigs appConfigs) {
        this.appConfigs = appConfigs;
    }
    
    /**
     * Loads on first use; later calls return the same object until setAppConfigs replaces it.
     */
    public static AppConfigs getAppConfig() {
        if (getInstance().appConfigs == null) {
            getInstance().loadAppConfig();
        }
        return getInstance().appConfigs;
    }
    
    /**
     * @return true when the stored configs contain both the REST and the socket server URL
     */
    public static boolean isAppConfigsApiSuccess() {
        // Returns false when no config is held or when either URL is empty. For example, a REST
        // URL that is set with an empty socket URL gives false, and only both non-empty gives
        // true.
        return getInstance().appConfigs == null || TextUtils.isEmpty(getInstance().appConfigs.getRestSerURL()) ||
                TextUtils.isEmpty(getInstance().appConfigs.getSocketSerURL()) 
                ?false:true;
    }
    
    /**
     * Each AppConstant field takes the config value when it is non-empty and otherwise a fixed
     * default. This runs again whenever it is called, so it can be re-invoked after new configs
     * arrive.
     */
    public static void updateAppConfigURLs() {
        AppConstant.SocketFactory.SOCKET_TO_HOST_NEW = TextUtils.isEmpty(AppConfigManager.getAppConfig().getSocketSerURL()) ?
                "https://socket.chatservice.example" : AppConfigManager.getAppConfig().getSocketSerURL();
   
        AppConstant.SocketFactory.BASE_FILE_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getFileSerURL()) ?
                "https://files.chatservice.example" : AppConfigManager.getAppConfig().getFileSerURL();
      
        AppConstant.SocketFactory.BASE_APPS_FILE_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getAppFileSerURL()) ?
                "https://appfiles.chatservice.example" : AppConfigManager.getAppConfig().getAppFileSerURL();
      
        AppConstant.SocketFactory.INTEGRATION_COMMAND_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getIntegrationSerURL()) ?
                "https://integration.chatservice.example" : AppConfigManager.getAppConfig().getIntegrationSerURL();
      
        AppConstant.SocketFactory.ELASTIC_SEARCH_DOMAIN_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getElasticSearchUrl()) ?
                "https://login.chatservice.example" : AppConfigManager.getAppConfig().getElasticSearchUrl();
      
        AppConstant.REST_URLS.BASE_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getRestSerURL()) ?
                "https://api.chatservice.example" : AppConfigManager.getAppConfig().getRestSerURL();  
            
        // The privacy and terms URLs fall back to app string resources instead of hard-coded
        // hosts.
        AppConstant.TermOrPrivacy_URLS.PRIVACY_POLICY_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getPrivacyPolicyURL()) ?
                Utility.getResString(R.string.private_policy_url) : AppConfigManager.getAppConfig().getPrivacyPolicyURL();
        
        AppConstant.TermOrPrivacy_URLS.TERMS_OF_SERVICES_URL = TextUtils.isEmpty(AppConfigManager.getAppConfig().getTermsOfServiceURL()) ?
                Utility.getResString(R.string.terms_url) : AppConfigManager.getAppConfig().getTermsOfServiceURL();        
    }
    
    private void saveDefaultAppConfigSettings() {
        appConfigs.setSocketSerURL("https://socket.chatservice.example");
        appConfigs.setRestSerURL("https://api.chatservice.example");
        appConfigs.setElasticSearchUrl("https://login.chatservice.example");
        appConfigs.setHost("chatservice.example");
        appConfigs.setIntegrationSerURL("https://integration.chatservice.example");
        appConfigs.setFileSerURL("https://files.chatservice.example");
        appConfigs.setDefaultTab(1);
        appConfigs.setDefaultTheme(1);
        appConfigs.setByPassLogin(0);
        appConfigs.setTermsOfServiceURL(App.getInstance().getApplicationContext().getResources().getString(R.string.terms_url));
        appConfigs.setPrivacyPolicyURL(App.getInstance().getApplicationContext().getResources().getString(R.string.private_policy_url));
        appConfigs.setSearchDomain("https://login.chatservice.example");
        appConfigs.save(App.getInstance().getApplicationContext());
    }
}
