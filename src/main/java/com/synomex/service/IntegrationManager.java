/*
 * Builds and caches a list of integrations with their commands and parameters, loading it either
 * from a bundled commands.json asset or from the local database. One shared instance holds the
 * cached list, the pending background task and a caller-supplied callback. reloadCommands checks
 * the stored last-sync time. When it is -1, a background task parses the asset, writes
 * integrations, commands and parameters to the database, records the sync time and then rebuilds
 * the list from the database; otherwise the database is read directly. Results go to
 * LoadCommandCallback.onLoadCompleted as null or an Error, and a fixed table maps integration ids
 * to icon drawables.
 */
package com.synomex.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.dao.IntegrationCommandParamDAO;
import com.synomex.dao.IntegrationDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.IntegrationItem;
import com.synomex.model.dto.Integration;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationManager {
    /**
     * Each of these three ids also appears as a key in getIntegrationIconIDs, so an item built for
     * one of them gets the matching drawable.
     */
    public static final String INTEGRATION_GOOGLE_DRIVE_ID = "5593e50dbf730202e5aaf4eb";
    public static final String INTEGRATION_DROPBOX_ID = "55a68a08a83f80f6b6d5c925";
    public static final String INTEGRATION_ONE_DRIVE_ID = "5593e83cbf730202e5aaf4fb";

    /**
     * These sets are public, static and mutable, and nothing in this class reads them.
     * LinkedHashSet keeps insertion order and gives constant-time contains checks for callers
     * matching by id or by command name.
     */
    public static LinkedHashSet<String> skipCmdIntegrationList = new LinkedHashSet<>(Arrays.asList("56b0e7e4e4b0102fef240a4a"));
    public static LinkedHashSet<String> skipCmdNameList = new LinkedHashSet<>(Arrays.asList("Import files"));
    public static LinkedHashSet<String> cmdClickHandlerList = new LinkedHashSet<>(Arrays.asList("View leads"));

    //skip for apps
    public static LinkedHashSet<String> skipIntegrationList = new LinkedHashSet<>(Arrays.asList("56d5af4acddd53239f69b45e"));
    //for show keyboard on load webpage
    public static LinkedHashSet<String> showKeyboardOnWebPageNames = new LinkedHashSet<>(Arrays.asList("login_584fd926baae774a63d7b106"));

    /**
     * Set when the asset task starts and cleared in onPostExecute; isRunningTask reports on this
     * field.
     */
    private LoadIntegrationCommandTask commandTask;
    /**
     * Receives the outcome of every load path except the database path with no current user, which
     * returns without reporting. It must be set before reloadCommands for the caller to hear the
     * result.
     */
    private LoadCommandCallback callback;

    private SynomexPref pref;

    private Context mContext;

    /**
     * Written only in onPostExecute, where it is set to false.
     */
    private boolean isRunning;

    /**
     * The singleton is created with the first context passed to getInstance; later calls return it
     * and ignore their own context.
     */
    static IntegrationManager iManager;

    /**
     * Shared list that the database load clears and refills. getIntegrationItems hands out this
     * same list, so callers see it change on the next reload.
     */
    private ArrayList<IntegrationItem> integrationItems = new ArrayList<IntegrationItem>();

    /**
     * Reported when the current user has no integration id list.
     */
    public static final int ERROR_CODE_EMPTY_DATA = 1001;
    /**
     * Reported when the asset parse returns null or the database load throws.
     */
    public static final int ERROR_CODE_COMMAND_LOAD_FAIL = 1002;

    public LoadCommandCallback getCallback() {
        return callback;
    }

    public void setCallback(LoadCommandCallback callback) {
        this.callback = callback;
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance.
     */
    public synchronized static IntegrationManager getInstance(Context ctx) {
        if (iManager == null) {
            iManager = new IntegrationManager(ctx);
        }
        return iManager;
    }

    private IntegrationManager(Context ctx) {
        mContext = ctx;
        pref = new SynomexPref(mContext);
    }

    public ArrayList<IntegrationItem> getIntegrationItems() {
        return integrationItems;
    }

    /**
     * The -1 check picks the path. Only a successful asset load writes a real time into the
     * preference, so after one success later reloads go straight to the database.
     */
    private void loadIntegrationItem() {
        try {
            // Emptied before either path runs. On the asset path the list stays empty until the
            // task finishes and calls the database load.
            integrationItems.clear();

            long lastSyncTime = pref.getLastIntegrationSyncDate();
            if (lastSyncTime == -1) {
                loadIntegrationCommandFromAssets();
            } else {
                loadIntegrationCommandFromDB();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty-string argument fills the varargs slot and is not read by doInBackground.
     */
    private void loadIntegrationCommandFromAssets() {
        commandTask = new LoadIntegrationCommandTask(mContext);
        // From Honeycomb on, the task is placed on the shared thread-pool executor explicitly;
        // older platforms use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            commandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            commandTask.execute("");
        }
    }

    /**
     * The null check is defensive, since the field is initialized at construction.
     */
    public void clear() {
        if (integrationItems != null) {
            integrationItems.clear();
        }
    }

    /**
     * Runs on the calling thread, which is the main thread when reached from onPostExecute. It
     * rebuilds integrationItems from the stored integrations, commands and parameters, then
     * reports null on success or an Error.
     */
    private void loadIntegrationCommandFromDB() {
        Error error = null;
        try {
            clear();
            // With no signed-in user this returns early, the callback is not called and the list
            // stays empty.
            if (AuthenticatedUser.currentUser() == null) {
                return;
            }
            AuthenticatedUser.currentUser().loadIntegrationList();
            ArrayList<String> list = (ArrayList<String>) AuthenticatedUser.currentUser().getIntegrationsIds();

            // A null id list is reported as ERROR_CODE_EMPTY_DATA and ends the load. An empty list
            // is not caught here: it falls through and reports success with no items.
            if(list==null){
                error = new Error(ERROR_CODE_EMPTY_DATA, mContext.getResources().getString(R.string.empty_integration_msg));
                if (callback != null) {
                    callback.onLoadCompleted(error);
                }
                return;
            }

            IntegrationDAO integrationDAO = new IntegrationDAO(mContext);

            for (String integrationId : list) {
                Integration integration = integrationDAO.getConfiguredIntegrationDetails(integrationId);
                // Integrations with no stored details and custom apps are left out of this list;
                // getAllAppsAndIntegrationList is the path that includes custom apps.
                if (integration != null && !integration.isCustomApp()) {
                    IntegrationItem integrationItem = new IntegrationItem(integration.getIntegrationName());
                    integrationItem.setIntegrationId(integration.getIntegrationId());
                    Integer integrationIconID = getIntegrationIconIDs().get(integration.getIntegrationId());
                    // Ids missing from the icon table get -1, which IntegrationItem users must
                    // treat as having no drawable.
                    int iconID = integrationIconID == null ? -1 : integrationIconID;
                    integrationItem.setIcon(iconID);

                    // A negative stored order is replaced by the current list size. For example,
                    // if two items have already been added, the new item and its Integration both
                    // get order 2. Items skipped for lacking commands do not advance the count.
                    if (integration.getDisplayOrder() < 0) {
                        integrationItem.setDisplayOrder(integrationItems.size());
                        integration.setDisplayOrder(integrationItems.size());
                    } else {
                        integrationItem.setDisplayOrder(integration.getDisplayOrder());
                    }

                    // An integration is added only when it has at least one stored command. One
                    // whose command list is null or empty is dropped from the result.
                    List<IntegrationCommand> commandList = IntegrationCommandDAO.getStoredCommands(mContext, integrationId, false);

                    if (commandList != null && !commandList.isEmpty()) {
                        for (IntegrationCommand command : commandList) {
                            command.setIntegrationItem(integrationItem);

                            // Parameters are looked up by the command's database row id, and each
                            // one is linked back to its command. A null parameter list leaves the
                            // command's params untouched.
                            List<IntegrationCommand.Parameters> parameters = IntegrationCommandParamDAO.getStoredCommandParams(mContext, command.getRowId());
                            if (parameters != null) {
                                for (IntegrationCommand.Parameters param : parameters) {
                                    param.setIntegrationCommand(command);
                                }
                                command.setParams(parameters);
                            }
                        }
                        integrationItem.setCommands(commandList);
                        integrationItems.add(integrationItem);
                    }
                }
            }

            // Sorted with the IntegrationItem.SORT_ASCENDING comparator after all items are
            // collected, so insertion order does not decide the final order.
            Collections.sort(integrationItems, IntegrationItem.SORT_ASCENDING);

        } catch (Exception e) {
            // Any exception during the build is turned into ERROR_CODE_COMMAND_LOAD_FAIL. Items
            // added before the failure stay in integrationItems.
            error = new Error(ERROR_CODE_COMMAND_LOAD_FAIL, mContext.getResources().getString(R.string.err_failed_to_load_integration));
            e.printStackTrace();
        }
        // Reached after both success and the catch, so exactly one report is made unless an early
        // return happened above.
        if (callback != null) {
            callback.onLoadCompleted(error);
        }
    }

    public interface LoadCommandCallback {
        public void onLoadCompleted(Error error);
    }

    /**
     * Inner (non-static) task, so it can reach the manager's pref, callback, commandTask and the
     * database-load method.
     */
    public class LoadIntegrationCommandTask extends AsyncTask<String, Void, ArrayList<IntegrationItem>> {

        /**
         * Shadows the outer manager's context; the asset read, the table clearing and the parse
         * below use the outer manager's mContext or this field as each call shows.
         */
        private Context mContext;

        public LoadIntegrationCommandTask(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected ArrayList<IntegrationItem> doInBackground(String... strings) {
            try {
                String jsonString = Utility.loadJSONFromAsset(mContext, "commands.json");
                if (!TextUtils.isEmpty(jsonString)) {
                    // The existing command and parameter rows are removed only when the asset has
                    // content, and before the parse inserts the new rows, so the tables hold just
                    // the asset's data afterwards.
                    removeAllCommandAndParamDataFromDB();
                    return parseIntegrationCommandJSON(mContext, jsonString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. The list returned by the parse is used only as a success flag;
         * the cached list is rebuilt from the database instead.
         */
        @Override
        protected void onPostExecute(ArrayList<IntegrationItem> integrationItems) {
            super.onPostExecute(integrationItems);
            isRunning = false;
            // Clearing the reference makes isRunningTask return false from here on.
            commandTask = null;
            Error error = null;
            if (integrationItems == null) {
                error = new Error(ERROR_CODE_COMMAND_LOAD_FAIL, mContext.getResources().getString(R.string.err_failed_to_load_integration));
            } else {
                // Stores the current time so the next reloadCommands skips the asset and reads the
                // database.
                pref.setLastIntegrationSyncDate(SynomexHelper.getCurrentDateTimeInMS());
                loadIntegrationCommandFromDB();
            }
            // On success the database load has already reported to the callback.
            if (error != null && callback != null) {
                callback.onLoadCompleted(error);
            }
        }
    }

    /**
     * Parses the integration command JSON and stores the integrations, commands and parameters.
     */
    public static ArrayList<IntegrationItem> parseIntegrationCommandJSON(Context ctx, String jsonString) throws JSONException, Exception {
        JSONArray commandJsonArray = new JSONArray(jsonString);
        ArrayList<IntegrationItem> integrationItems = null;
        if (commandJsonArray != null) {
            integrationItems = new ArrayList<IntegrationItem>();

            for (int i = 0; i < commandJsonArray.length(); i++) {
                JSONObject jsonObj = commandJsonArray.getJSONObject(i);
                // The JSON integrationID is what ends up on the item and on each command, while
                // commands are stored under the id held by the Integration the DAO builds.
                String integrationID = jsonObj.getString("integrationID");
                IntegrationDAO integrationDAO = new IntegrationDAO(ctx, jsonObj);
                Integration integration = integrationDAO.getIntegration();
                // The fixed token in the name is swapped for the app name before the item is
                // built, so both the saved Integration and the item carry the replaced name.
                integration.setIntegrationName(getIntegrationPrefixNameByAppName(integration.getIntegrationName()));

                if (integration != null) {
                    IntegrationItem integrationItem = new IntegrationItem(integration.getIntegrationName());
                    integrationItem.setIntegrationId(integrationID);

                    // Same fallback as the database load. For example, a negative order on the
                    // fourth entry becomes 3, because three items have already been added.
                    if (integration.getDisplayOrder() < 0) {
                        integrationItem.setDisplayOrder(integrationItems.size());
                        integration.setDisplayOrder(integrationItems.size());
                    } else {
                        integrationItem.setDisplayOrder(integration.getDisplayOrder());
                    }


                    List<IntegrationCommand> integrationCommands = new ArrayList<>();

                    JSONArray commands = jsonObj.getJSONArray("commands");

                    for (int j = 0; j < commands.length(); j++) {
                        JSONObject commandJSON = commands.getJSONObject(j);
                        // A new DAO for each command. updateIntegrationCommand writes the row, and
                        // getIntegrationCommand returns the command with the row id that its
                        // parameters are then stored under.
                        IntegrationCommandDAO integrationCommandDAO = new IntegrationCommandDAO(ctx);
                        integrationCommandDAO.updateIntegrationCommand(commandJSON, integration.getIntegrationId());
                        IntegrationCommand integrationCommand = integrationCommandDAO.getIntegrationCommand();
                        if (integrationCommand != null) {
                            integrationCommand.setIntegrationId(integrationID);
                            integrationCommand.setIntegrationItem(integrationItem);

                            List<IntegrationCommand.Parameters> parametersArray = new ArrayList<>();
                            // params is optional. When it is absent, the command still gets an
                            // empty parameter list rather than null.
                            JSONArray paramsArray = (JSONArray) Utility.getJsonObjectValue(commandJSON, "params");
                            if (paramsArray != null) {
                                for (int k = 0; k < paramsArray.length(); k++) {
                                    JSONObject paramJSONObj = paramsArray.getJSONObject(k);
                                    IntegrationCommandParamDAO integrationCommandParamDAO = new IntegrationCommandParamDAO(ctx);
                                    // Each parameter is stored against its command's row id, which
                                    // links the parameter table to the command table.
                                    integrationCommandParamDAO.updateCommandParameter(paramJSONObj, integrationCommand.getRowId());
                                    IntegrationCommand.Parameters parameters = integrationCommandParamDAO.getCommandParamter();
                                    if (parameters != null) {
                                        parameters.setIntegrationCommand(integrationCommand);
                                        parametersArray.add(parameters);
                                    }
                                }
                            }
                            integrationCommand.setParams(parametersArray);
                            integrationCommands.add(integrationCommand);
                        }
                    }

                    integrationItem.setCommands(integrationCommands);
                    integrationItems.add(integrationItem);
                    // The integration is saved after all its commands are built, so the save sees
                    // the full command list.
                    integration.setIntegrationCommands(integrationCommands);
                    integration.save(ctx);
                }
            }

            Collections.sort(integrationItems, IntegrationItem.SORT_ASCENDING);
        }

        // Every JSON entry must yield exactly one item. If, say, five entries produce four items,
        // the whole parse throws instead of returning a partial list.
        if (commandJsonArray != null && integrationItems.size() != commandJsonArray.length()) {
            throw new IndexOutOfBoundsException("IntegrationItem index does not match");
        }

        return integrationItems;
    }


    /**
     * Replaces "SynoMex" in the integration name with the app name.
     */
    public static String getIntegrationPrefixNameByAppName(String name) {
        // Every occurrence of "SynoMex" is replaced, using the application context rather than a
        // caller's context.
        if (name.contains("SynoMex")) {
            name = name.replace("SynoMex", App.getInstance().getApplicationContext().getString(R.string.app_name));
        }
        return name;
    }


    /**
     * The single public way to start a load. Results arrive through the callback, later on the
     * asset path and before this returns on the database path.
     */
    public void reloadCommands() {
        loadIntegrationItem();
    }

    /**
     * True from the moment the asset task is created until its onPostExecute clears the reference,
     * unless it has been cancelled.
     */
    public boolean isRunningTask() {
        if (commandTask != null && !commandTask.isCancelled()) {
            return true;
        }
        return false;
    }

    /**
     * Both tables are cleared before the asset is parsed. Any exception or error is printed and
     * swallowed, so the parse still runs if a clear fails.
     */
    private void removeAllCommandAndParamDataFromDB() {
        try {
            IntegrationCommandDAO integrationCommandDAO = new IntegrationCommandDAO(mContext);
            integrationCommandDAO.removeAll();

            IntegrationCommandParamDAO integrationCommandParamDAO = new IntegrationCommandParamDAO(mContext);
            integrationCommandParamDAO.removeAll();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * find the all app & integration list
     */
    public ArrayList<IntegrationItem> getAllAppsAndIntegrationList() {

        ArrayList<IntegrationItem> integrationItems = new ArrayList<IntegrationItem>();

        try {

            IntegrationDAO integrationDAO = new IntegrationDAO(App.getInstance().getApplicationContext());

            List<Integration> integration = null;

            // Taken together, the four flags send the query to the custom-app list whenever tabs
            // are hidden or the default custom app is set, and to the full list otherwise. For
            // example, showTabs false, showApps true and a non-empty loadUrl makes
            // isOnlyCustomURLShown true, so custom apps are queried.
            boolean isOnlyShowApps = (AppConfigManager.getAppConfig().isShowTabs() && AppConfigManager.getAppConfig().isShowApps() && TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl()));
            boolean isNoAppsOrNoIntegrationsShown = (!AppConfigManager.getAppConfig().isShowApps() && !AppConfigManager.getAppConfig().isShowTabs());
            boolean isOnlyIntegrationsShown = (AppConfigManager.getAppConfig().isShowApps() && TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl()) && !isOnlyShowApps);
            boolean isOnlyCustomURLShown = (!AppConfigManager.getAppConfig().isShowTabs() && AppConfigManager.getAppConfig().isShowApps() && !TextUtils.isEmpty(AppConfigManager.getAppConfig().getLoadUrl()));
            if (isNoAppsOrNoIntegrationsShown || isOnlyIntegrationsShown || isOnlyCustomURLShown || AppConfigManager.getAppConfig().isDefaultCustomApp()) {
                // Needs a current user; with none, the call throws inside the try and the method
                // returns an empty list.
                integration = integrationDAO.getCustomAppIntegrationsForAuthUser(AuthenticatedUser.currentUser().getUserId(), false);
            } else {
                integration = integrationDAO.getIntegrationsForAuthUser(AuthenticatedUser.currentUser().getUserId(), false);
            }


            if (integration != null) {

                for (Integration integrationItm : integration) {

                    // With the default custom app set, only the integration whose id equals the
                    // configured app id is kept; otherwise every non-null integration goes on to
                    // the command check.
                    if (integrationItm != null &&
                            (!AppConfigManager.getAppConfig().isDefaultCustomApp() || integrationItm.getIntegrationId().equals(AppConfigManager.getAppConfig().getAppIntID()))) {
                        IntegrationItem integrationItem = new IntegrationItem(integrationItm.getIntegrationName());
                        integrationItem.setIntegrationId(integrationItm.getIntegrationId());
                        integrationItem.setCustomApp(integrationItm.isCustomApp());
                        integrationItem.setMobileIcon(integrationItm.getMobileIcon());
                        integrationItem.setLabel(integrationItm.getLabel());
                        integrationItem.setSort(integrationItm.getSort());

                        integrationItem.setLoadFromClient(integrationItm.getLoadFromClient());
                        integrationItem.setHideMobileHeader(integrationItm.getHideMobileHeader());

                        Integer integrationIconID = getIntegrationIconIDs().get(integrationItm.getIntegrationId());
                        int iconID = integrationIconID == null ? -1 : integrationIconID;
                        integrationItem.setIcon(iconID);

                        // A negative order becomes the count of items added so far, the same rule
                        // as the other two builders.
                        if (integrationItm.getDisplayOrder() < 0) {
                            integrationItem.setDisplayOrder(integrationItems.size());
                            integrationItm.setDisplayOrder(integrationItems.size());
                        } else {
                            integrationItem.setDisplayOrder(integrationItm.getDisplayOrder());
                        }

                        // Commands are read with the manager's stored context, while the DAO above
                        // uses the application context.
                        List<IntegrationCommand> commandList = IntegrationCommandDAO.getStoredCommands(mContext, integrationItm.getIntegrationId(), false);

                        // As in the database load, integrations with no stored commands are left
                        // out of the result.
                        if (commandList != null && !commandList.isEmpty()) {
                            for (IntegrationCommand command : commandList) {
                                command.setIntegrationItem(integrationItem);

                                List<IntegrationCommand.Parameters> parameters = IntegrationCommandParamDAO.getStoredCommandParams(mContext, command.getRowId());
                                if (parameters != null) {
                                    for (IntegrationCommand.Parameters param : parameters) {
                                        param.setIntegrationCommand(command);
                                    }
                                    command.setParams(parameters);
                                }
                            }
                            integrationItem.setCommands(commandList);
                            integrationItems.add(integrationItem);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return integrationItems;
    }

    /**
     * Builds a new unmodifiable map on every call from an anonymous HashMap subclass, so each
     * lookup in the builders above rebuilds the whole table. Several ids map to the same
     * placeholder drawable, and callers turn a missing id into -1.
     */
    public static Map<String, Integer> getIntegrationIconIDs() {
        return Collections.unmodifiableMap(new HashMap<String, Integer>() {
            {
                put("54e6dc6e9f70795169d11cd2", R.drawable.ic_gtm);
                put("55105ca25e4e7cc09126b449", R.drawable.ic_pivotaltracker);
                put("55105cb35e4e7cc09126b44b", R.drawable.in_jira);
                put("554dc58fb8e19da3ebcd9503", R.drawable.in_git_hub);
                put("55105bc05e4e7cc09126b430", R.drawable.in_beanstalk);
                put("55105c905e4e7cc09126b447", R.drawable.in_boundary);
                put("55105d075e4e7cc09126b455", R.drawable.in_build_kite);
                put("55105ba95e4e7cc09126b42d", R.drawable.in_bugsnag);
                put("55105c7e5e4e7cc09126b445", R.drawable.in_enchant);
                put("55105cf35e4e7cc09126b453", R.drawable.in_go_squared);
                put("55105b305e4e7cc09126b420", R.drawable.in_semaphore);
                put("5566c75bedcc1de73a34e6f2", R.drawable.in_dns_simpe);
                put("5566c1f9edcc1de73a34e6df", R.drawable.in_dploy);
                put("55954c96898f819efa493405", R.drawable.in_empty_img);
                put("55758297edcc1de73a34e764", R.drawable.in_insightly);
                put("556772bcce15596bed07ce6e", R.drawable.in_highrise);
                put("5566ca08edcc1de73a34e6f7", R.drawable.in_gemini);
                put("5565fb82edcc1de73a34e6d6", R.drawable.in_git_lab);
                put("559559e0898f819efa493428", R.drawable.in_teamwork);
                put("5566c65cedcc1de73a34e6ec", R.drawable.in_test_rail);
                put("5566d911edcc1de73a34e701", R.drawable.in_test_lodge);
                put("55105bfa5e4e7cc09126b437", R.drawable.in_support_bee);
                put("55105ccb5e4e7cc09126b44e", R.drawable.in_circle_ci);
                put("554f0de1b8e19da3ebcd9505", R.drawable.in_run_scope);
                put("55105ba25e4e7cc09126b42c", R.drawable.in_code_ship);
                put("55105c145e4e7cc09126b43a", R.drawable.in_copper_egg);
                put("55105c9c5e4e7cc09126b448", R.drawable.in_app_signal);
                put("55757f3aedcc1de73a34e763", R.drawable.in_recurly);
                put("5566c719edcc1de73a34e6f0", R.drawable.in_mandrill);
                put("5566c6aeedcc1de73a34e6ee", R.drawable.in_optimizely);
                put("55105ce25e4e7cc09126b451", R.drawable.in_pager_duty);
                put("555df432edcc1de73a34e6c1", R.drawable.in_airbrake);
                put("55105c2e5e4e7cc09126b43d", R.drawable.in_fresh_desk);
                put("55105b7e5e4e7cc09126b428", R.drawable.in_reamaze);
                put("555dd186edcc1de73a34e6c0", R.drawable.in_redmine);
                put("558ba14c2b5c3382f91d86ac", R.drawable.in_instagram);
                put("55758663edcc1de73a34e765", R.drawable.in_smartsheet);
                put("55ae54cf86b398aacc6b8646", R.drawable.in_trello);
                put("556f3402edcc1de73a34e716", R.drawable.in_visual_studio_online);
                put("55105cea5e4e7cc09126b452", R.drawable.in_snappy);
                put("55759c87edcc1de73a34e766", R.drawable.in_leankit);
                put("55105be85e4e7cc09126b435", R.drawable.in_spm_perfromance_monitoring);
                put("55a0ab5fa8a627e3dbffbd8a", R.drawable.in_bitbucket);
                put("5566da43edcc1de73a34e704", R.drawable.in_get_satisfaction);
                put("55105cfb5e4e7cc09126b454", R.drawable.in_librato);
                put("554b13aeb8e19da3ebcd9502", R.drawable.in_saleforce);
                put("55105c855e4e7cc09126b446", R.drawable.in_help_scout);
                put("55105b905e4e7cc09126b42a", R.drawable.in_data_dog);
                put("5566c12fedcc1de73a34e6dc", R.drawable.in_assembla);
                put("5566c3adedcc1de73a34e6e3", R.drawable.in_postmark);
                put("55243451844eaca418885ff0", R.drawable.in_status_page_dot_io);
                put("55105b175e4e7cc09126b41e", R.drawable.in_kiln);
                put("5582fd98ca4a5371f2201092", R.drawable.in_linkedin);
                put("55105b3b5e4e7cc09126b421", R.drawable.in_pingdom);
                put("55105b485e4e7cc09126b422", R.drawable.in_jenkins);
                put("55105b6d5e4e7cc09126b426", R.drawable.in_team_city);
                put("55105b765e4e7cc09126b427", R.drawable.in_bamboo);
                put("55105b875e4e7cc09126b429", R.drawable.in_honey_badger);
                put("55105b9a5e4e7cc09126b42b", R.drawable.in_groove);
                put("55105bb85e4e7cc09126b42f", R.drawable.in_paper_trail);
                put("55105bc95e4e7cc09126b431", R.drawable.in_server_density);
                put("55105bd85e4e7cc09126b433", R.drawable.in_panopta);
                put("55105bdf5e4e7cc09126b434", R.drawable.in_sirportly);
                put("55105bf35e4e7cc09126b436", R.drawable.in_quandora);
                put("55105c015e4e7cc09126b438", R.drawable.in_intervals);
                put("5566c239edcc1de73a34e6e1", R.drawable.in_firebase);
                put("5566caf0edcc1de73a34e6f9", R.drawable.in_jixee);
                put("5566d759edcc1de73a34e6fb", R.drawable.in_vimeo);
                put("5566d889edcc1de73a34e6ff", R.drawable.in_swiftype);
                put("5593e83cbf730202e5aaf4fb", R.drawable.ic_one_drive);
                put("55105b0d5e4e7cc09126b41d", R.drawable.in_quote_of_the_day);
                put("55105c0b5e4e7cc09126b439", R.drawable.in_agliezen);
                put("55105c1e5e4e7cc09126b43b", R.drawable.in_empty_img);
                put("55105c265e4e7cc09126b43c", R.drawable.in_jit_bit);
                put("55105c4a5e4e7cc09126b43f", R.drawable.in_wordpress);
                put("55105c5d5e4e7cc09126b441", R.drawable.in_logic_monitor);
                put("55105c375e4e7cc09126b43e", R.drawable.in_loader_dot_io);
                put("55105c535e4e7cc09126b440", R.drawable.in_done_done);
                put("55105c645e4e7cc09126b442", R.drawable.in_stash);
                put("55105c765e4e7cc09126b444", R.drawable.in_mango_db);
                put("55105caa5e4e7cc09126b44a", R.drawable.in_magnum_ci);
                put("55105cba5e4e7cc09126b44c", R.drawable.in_code_climate);
                put("55105cc25e4e7cc09126b44d", R.drawable.in_stripe);
                put("55105cd35e4e7cc09126b44f", R.drawable.in_userlike);
                put("55105cdb5e4e7cc09126b450", R.drawable.in_confluence);
                put("55106abb5e4e7cc09126b456", R.drawable.in_appear_dot_in);
                put("55119faac0ef174a4c12f83a", R.drawable.ic_asana);
                put("5523dfa4844eaca418885fec", R.drawable.in_snappy);
                put("55253437844eaca418885ff3", R.drawable.in_raygun);
                put("554074f9ce6cf75eef11eea9", R.drawable.in_feedbin);
                put("5553502aca61be651de1f4b0", R.drawable.in_scout);
                put("5553506eca61be651de1f4b1", R.drawable.in_woopra);
                put("555c7f57edcc1de73a34e6b6", R.drawable.in_victor_ops);
                put("555d98dcedcc1de73a34e6bc", R.drawable.in_code_base);
                put("555f5e3aedcc1de73a34e6c6", R.drawable.in_light_house);
                put("556081deedcc1de73a34e6c8", R.drawable.in_chargify);
                put("5563517aedcc1de73a34e6ca", R.drawable.in_clear_bit);
                put("5563529bedcc1de73a34e6cb", R.drawable.in_relatelq);
                put("5565fbfaedcc1de73a34e6d7", R.drawable.in_iron_dot_io);
                put("5565fc5fedcc1de73a34e6d8", R.drawable.in_keen_io);
                put("5566c183edcc1de73a34e6dd", R.drawable.in_customer_dot_io);
                put("5566c516edcc1de73a34e6e6", R.drawable.in_preact);
                put("5566c7caedcc1de73a34e6f4", R.drawable.in_one_login);
                put("55680addce15596bed07ce75", R.drawable.in_trello);
                put("55680af8ce15596bed07ce76", R.drawable.in_samanage);
                put("556976dbc6879667a415e950", R.drawable.in_uptime_robot);
                put("55697793c6879667a415e953", R.drawable.in_digital_ocean);
                put("556977adc6879667a415e954", R.drawable.in_site_24x7);
                put("55757a93edcc1de73a34e762", R.drawable.in_op_beat);
                put("55105b655e4e7cc09126b425", R.drawable.in_new_relic);
                put("5566d7f2edcc1de73a34e6fd", R.drawable.in_okta);
                put("55680ab5ce15596bed07ce74", R.drawable.in_mango);
                put("5565626cedcc1de73a34e6ce", R.drawable.in_basecamp);
                put("5565fb47edcc1de73a34e6d5", R.drawable.in_sprintly);
                put("5566d9afedcc1de73a34e703", R.drawable.in_timecamp);
                put("5593e50dbf730202e5aaf4eb", R.drawable.ic_google_drive);
                put("5569771cc6879667a415e952", R.drawable.in_charge_bee);
                put("550d18762da321fbae9df6bc", R.drawable.in_giphy);
                put("55891eabace876f9fd9ec061", R.drawable.in_twitter);
                put("556976fac6879667a415e951", R.drawable.in_jive);
                put("555c7f89edcc1de73a34e6b7", R.drawable.in_yo);
                put("555daf6aedcc1de73a34e6be", R.drawable.in_plivo);
                put("55105b515e4e7cc09126b423", R.drawable.in_ops_genie);
                put("55105bd15e4e7cc09126b432", R.drawable.in_desk_dot_com);
                put("55105c6d5e4e7cc09126b443", R.drawable.in_uservoice);
                put("554f07a1b8e19da3ebcd9504", R.drawable.in_sentry);
                put("5567730cce15596bed07ce70", R.drawable.in_fresh_service);
                put("55677355ce15596bed07ce72", R.drawable.in_team_support);
                put("55105bb05e4e7cc09126b42e", R.drawable.in_intercom);
                put("55940258bf730202e5aaf553", R.drawable.in_empty_img);

                put("5627543511aa9a9ac38edfa5", R.drawable.ic_yammer);
                put("55a68a08a83f80f6b6d5c925", R.drawable.ic_dropbox);

                //custom apps
                put("565bf5cbba0e6a1ba3a03a42", R.drawable.in_synomex_translator);
                put("565985d52295d46dda8b07dc", R.drawable.in_synomex_mood);
                put("56b0e7e4e4b0102fef240a4a", R.drawable.in_geo_leads);

                put("56d5af4acddd53239f69b45e", R.drawable.in_empty_img);
                put("5715006b6f7bc018646e2d08", R.drawable.in_empty_img);
                put("5728a2ad5f862eadc0f9c923", R.drawable.in_empty_img);
            }
        });
    }
}
