/*
 * Runs a session's sync as an ordered queue of step synchronizers, one at a time. forceSync builds
 * the queue from the logged-in user's state: two initial steps when no contact sync time is
 * stored, otherwise the incremental list. It then pops the head and runs it. Each step's finish,
 * reported through a temporary state listener, starts the next. When the queue is empty, it clears
 * the running flag, notifies listeners and, while onboarding, posts a Jarvis message on the main
 * thread. A generation counter makes finish callbacks from an older run stop advancing once a
 * newer run starts.
 */
package com.synomex.synchronizer;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class MainSynchronizer extends SynchronizerBase {

    /**
     * Created eagerly, so the null check in sharedInstance is only a fallback.
     */
    private static MainSynchronizer instance = new MainSynchronizer();

    public static SynchronizerBase sharedInstance() {

        if(instance == null)
            instance = new MainSynchronizer();
        return instance;
    }

    /**
     * True from forceSync until the queue drains or stopSync runs. isSyncInProgress and
     * getCurrentStep both read it.
     */
    private boolean isRuning;

    /**
     * Bumped by each forceSync. Each step listener captures the value when its step starts and
     * advances the queue only if it is still current.
     */
    private int runGeneration;

    /**
     * Steps still to run, head first. It is null when no user is logged in and after a run ends.
     */
    private List<MainSynchronizerStepData> synchronizerList;

    private static class MainSynchronizerStepData {
        private SynchronizerBase synchroniserObject;
        private ExecutionMode executionMode;

        public SynchronizerBase getSynchroniserObject() {
            return synchroniserObject;
        }

        public void setSynchroniserObject(SynchronizerBase synchroniserObject) {
            this.synchroniserObject = synchroniserObject;
        }

        public ExecutionMode getExecutionMode() {
            return executionMode;
        }

        public void setExecutionMode(ExecutionMode executionMode) {
            this.executionMode = executionMode;
        }
    }

    private void buildSynchronizerList() {
        // Reset first, so with no stored user ID the list stays null and forceSync reports start
        // and then finish at once.
        synchronizerList = null;

        SynomexPref secureChatPref = new SynomexPref(App.getInstance().getApplicationContext());
        String userID = secureChatPref.getUserId();

        if (!TextUtils.isEmpty(userID)){
            AuthenticatedUser user = AuthenticatedUser.currentUser();

            // A positive contact sync time chooses the incremental list. Zero or less gives the
            // initial list: UpdatePushIdentifier, then syncMobileV4.
            if (user.getContactSyncTime() > 0L){
                buildIncrimentalSyncroniserList();
            }else{
                buildInitialSynchroniserList();
            }
        }
    }

    private void buildInitialSynchroniserList() {
        final List<MainSynchronizerStepData> synchroniserList = new ArrayList<MainSynchronizerStepData>();

        MainSynchronizerStepData synchroniserData = new MainSynchronizerStepData();
        synchroniserData.setSynchroniserObject(GenericClientEventSynchroniser.getInstance("UpdatePushIdentifier"));
        synchroniserData.setExecutionMode(ExecutionMode.HEAVY);

        synchroniserList.add(synchroniserData);

        MainSynchronizerStepData synchronizeData = new MainSynchronizerStepData();
        synchronizeData.setSynchroniserObject(GenericClientEventSynchroniser.getInstance("syncMobileV4"));
        synchronizeData.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchronizeData);

        this.synchronizerList = synchroniserList;
    }

    private void buildIncrimentalSyncroniserList() {
        final List<MainSynchronizerStepData> synchroniserList = new ArrayList<MainSynchronizerStepData>();

        MainSynchronizerStepData synchroniserDataUploadIncompleteMessage = new MainSynchronizerStepData();

        //Update Token
        MainSynchronizerStepData synchroniserDataUpdateToken = new MainSynchronizerStepData();
        synchroniserDataUpdateToken.setSynchroniserObject(GenericClientEventSynchroniser.getInstance("UpdatePushIdentifier"));
        synchroniserDataUpdateToken.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchroniserDataUpdateToken);

        // Download Message
        MainSynchronizerStepData synchronizerDataMessage = new MainSynchronizerStepData();
        synchronizerDataMessage.setSynchroniserObject(MessageSynchronizer.getInstance());
        synchronizerDataMessage.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchronizerDataMessage);

        //Load Org data
        MainSynchronizerStepData synchroniserDataOrg = new MainSynchronizerStepData();
        synchroniserDataOrg.setSynchroniserObject(GenericClientEventSynchroniser.getInstance("ORG"));
        synchroniserDataOrg.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchroniserDataOrg);

        //Tags
        MainSynchronizerStepData synchroniserDataTags = new MainSynchronizerStepData();
        synchroniserDataTags.setSynchroniserObject(GenericClientEventSynchroniser.getInstance("getTags"));
        synchroniserDataTags.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchroniserDataTags);

        //UserIntegrations
        MainSynchronizerStepData synchroniserDataUserIntegrations = new MainSynchronizerStepData();
        synchroniserDataUserIntegrations.setSynchroniserObject(GenericClientEventSynchroniser
                .getInstance("UserIntegrations"));
        synchroniserDataUserIntegrations.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchroniserDataUserIntegrations);

        MainSynchronizerStepData synchroniserDataUserIntegrationCommand = new MainSynchronizerStepData();
        synchroniserDataUserIntegrationCommand.setSynchroniserObject(GenericClientEventSynchroniser
                .getInstance("UserIntegrationCommands"));
        synchroniserDataUserIntegrationCommand.setExecutionMode(ExecutionMode.HEAVY);
        synchroniserList.add(synchroniserDataUserIntegrationCommand);

        //Save click analytics if wifi connectivity available and a click log exists
        if(Utility.isWifiNetworkConnected(App.getInstance().getApplicationContext())
                && FileUtility.isFileExist(Utility.getClickEventLogFilePath())){
            MainSynchronizerStepData synchroniserDataClick = new MainSynchronizerStepData();
            synchroniserDataClick.setSynchroniserObject(GenericClientEventSynchroniser
                    .getInstance("SaveClickAnalysis"));
            synchroniserDataClick.setExecutionMode(ExecutionMode.HEAVY);
            synchroniserList.add(synchroniserDataClick);
        }

        this.synchronizerList = synchroniserList;
    }

    @Override
    public boolean isNeedToSync() {
        return true;
    }

    @Override
    public void sync(ExecutionMode executionMode) {

        // The requested mode is ignored; each step runs with the mode stored in its step data,
        // which is HEAVY for every step built here. This call does nothing while a run is in
        // progress.
        if (!this.isSyncInProgress()) {
            forceSync(ExecutionMode.HEAVY);
        }
    }

    @Override
    public void forceSync(ExecutionMode executionMode) {

        // There is no in-progress check here. Calling this during a run starts a new run, and the
        // generation bump stops the old step's callback from advancing anything.
        isRuning = true;
        runGeneration++;
        buildSynchronizerList();

        // Listeners hear the start even when the list is empty, in which case the finish follows
        // right away.
        notifyListnersSyncStarted();

        // step 1 starts...
        startTopSynchronizer();
    }

    private void startTopSynchronizer() {

        if (synchronizerList != null && synchronizerList.size() > 0) {

            MainSynchronizerStepData synchronizer = synchronizerList.get(0);
            // The head is removed before it runs, so a step that finishes inside its own sync call
            // sees only the remaining steps.
            synchronizerList.remove(0);
            runSynchronizer(synchronizer);

        } else {

            synchronizerList = null;

            isRuning = false;

            notifyListnersSyncFinished();

            SynomexPref secureChatPref = new SynomexPref(App.getInstance().getApplicationContext());
            // The Jarvis message is posted to the main looper, so it runs on the main thread after
            // this method returns.
            if(secureChatPref.isOnboarding()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ChatManager chatManager = ChatManager.getInstance(App.getInstance().getApplicationContext());
                        String jarvisUserId = new SynomexPref(App.getInstance().getApplicationContext()).getJarvisUserId();
                        Message messageObj = chatManager.makeNewMessageObjForText("jarvisText", jarvisUserId, false);
                        chatManager.sendOrReadJarvisMessage(messageObj, 1);
                    }
                });
            }

        }
    }

    private void runSynchronizer(final MainSynchronizerStepData synchroniser) {

        if (synchroniser.getSynchroniserObject() != null) {

            final int generation = runGeneration;

            synchroniser.getSynchroniserObject().addStateListner(new ISynchronizerStateListner() {

                @Override
                public void synchronizerStateChange(SynchronizerBase synchronizer) {

                }

                @Override
                public void synchronizerStart(SynchronizerBase synchronizer) {

                }

                @Override
                public void synchronizerFinish(SynchronizerBase synchronizer) {

                    SynchronizerBase sync = synchroniser.getSynchroniserObject();
                    // The listener is removed before advancing, so a later run of the same step
                    // object does not call it again.
                    sync.removeStateListner(this);

                    // Example: run A starts at generation 1, then forceSync starts run B at
                    // generation 2. When A's step finishes, 1 ≠ 2 and it stops, so only B's chain
                    // advances.
                    if (generation == runGeneration) {
                        startTopSynchronizer();
                    }
                }
            });

            synchroniser.getSynchroniserObject().sync(synchroniser.getExecutionMode());
        } else {
            // A step with no synchronizer object is skipped, and the next one starts at once.
            startTopSynchronizer();
        }

    }

    /**
     * Emptying the queue makes the step now in flight the last one; its finish then takes the
     * empty branch and notifies listeners that sync finished.
     */
    public void stopSync() {
        isRuning = false;
        if (synchronizerList != null) {
            synchronizerList.clear();
        }
    }

    @Override
    public String lastSyncDate() {
        return null;
    }

    @Override
    public boolean isSyncInProgress() {
        return isRuning;
    }

    @Override
    public int totalNumberOfSyncStep() {
        // The whole run counts as one step, so progress reads 0 or 1 however many steps are
        // queued.
        return 1;
    }

    @Override
    public int getCurrentStep() {
        return isRuning ? 1 : 0;
    }
}
