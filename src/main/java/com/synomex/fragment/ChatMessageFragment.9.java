package com.synomex.fragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.synomex.App;
import com.synomex.R;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.database.Tables;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.AudioRecordingManager;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.CameraManager;
import com.synomex.utils.MessageFileUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import java.io.File;
import java.util.List;

/**
 * Chat screen for one contact or one group: loads messages from the local database in pages,
 * records and sends audio, and marks messages read.
 */
public class ChatMessageFragment extends BaseFragment implements
        View.OnClickListener,SocketIOFactory.SocketIOListener,
        IDrawerCallBack,SearchView.OnQueryTextListener,AdapterView.OnItemClickListener,IWebSocketClientEvent,
        IRotationChangeCallback,ChatManager.OnChatListener,NotifyingAsyncQueryHandler.AsyncQueryListener,
        SwipeRefreshLayout.OnRefreshListener,IMessageResendDelegate{
    private LinearLayout slidingCancelLayout;
    private TextView errHoldToRelease,floatingHeader;
    private ImageView buttonMicroPhone;
    private ImageButton microphoneBlinkIv;
    private Chronometer mChronometer;

    private String groupId;
    private String userId;
    private UserInfo contact;
    private Cursor cursor;
    private com.synomex.model.Message recentMsgObj;
    int token;

    private loadGroupDataAsyncTask loadGroupDataAsyncTask = null;
    private MarkAllReadMessagesAsyncTask markAllReadMessagesAsyncTask = null;

    File recordingFilePath = null;
    private Group group;
    private ChatManager chatManager;

    private int selFileBucketType;
    boolean hasMessageFound;
    private boolean shouldCallUnreadApi;

    /**
     * Hides the hold-to-record error 3000 ms after it is shown; the ticks do nothing.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            hideHoldToRecordError();
        }
    };

    private long searchMsgSortDate;
    /**
     * A null file does nothing. The message goes to groupId in a group chat, otherwise to userId.
     */
    public void sendRecordedAudioFile(File filePath){
        if (filePath != null) {
            MessageFileUtility messageFileUtility = new MessageFileUtility(getAppContext(),
                    Uri.fromFile(filePath));
            com.synomex.model.Message message = com.synomex.model.Message.createMessageForFile(getActivity(),
                    messageFileUtility, filePath.getName(),
                    isGroup() ? groupId : userId, isGroup(),
                    selFileBucketType, null, null);
            // The utility gets its message before processing, which is then shown in the list.
            messageFileUtility.setMessage(message);
            messageFileUtility.processMediaFile(); // process the media file
            addMessageToList(message);// add message to screen
        }
    }
    /*
    ************ Record Audio Specific stuff *********
     */
    private File getRecordingFileName(){

        // The name carries the current time, so each recording gets its own .m4a file.
        return CameraManager.getRecordingAudioFile("AUD-" + SynomexHelper.covertMilliSecForFileName(System.currentTimeMillis()) + ".m4a");
    }
    private void startRecording(){
        slideToLeft(slidingCancelLayout);
        zoomInOrOut(buttonMicroPhone, true);
        enableOrDisabledViewpagerSwipe(false);
        recordingFilePath=getRecordingFileName();
        // The recorder gets only the file name, not the full path.
        AudioRecordingManager.getInstance().startRecording(recordingFilePath.getName());
        // Setting the base to now makes the chronometer count from zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }
    private void zoomInOrOut(View v, boolean isZoomIn) {
        v.clearAnimation();
        Animation zoomAnim = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(),
                isZoomIn ? R.anim.anim_zoom_in : R.anim.anim_zoom_out);
        v.startAnimation(zoomAnim);
    }

    public void slideToLeft(View view) {
        slidingCancelLayout.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), R.anim.anim_blinking);
        microphoneBlinkIv.startAnimation(animation);
    }

    public void slideToRight(View view) {
        mChronometer.stop();
        slidingCancelLayout.setVisibility(View.GONE);
        microphoneBlinkIv.clearAnimation();

        zoomInOrOut(buttonMicroPhone, false);
    }

    public void slideToBottom(View view) {
        // Starts one view height above its place and slides down to it.
        TranslateAnimation animate = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(false);
        view.startAnimation(animate);
        floatingHeader.setVisibility(View.VISIBLE);
    }

    public void slideToLeftRightAnimation(View view,boolean isForward) {
        view.clearAnimation();
        // The view's height is used as the horizontal distance: forward slides from 0 to the right
        // by that amount, backward comes back in from it.
        TranslateAnimation animate = new TranslateAnimation(isForward ? 0 : view.getHeight(),isForward ? view.getHeight(): 0, 0, 0);
        animate.setDuration(200);
        animate.setFillAfter(false);
        // Visibility is set before the animation starts, so a forward slide ends with the view
        // gone and a backward slide ends with it shown.
        view.setVisibility(isForward?View.GONE:View.VISIBLE);
        view.startAnimation(animate);
    }

    public void slideToTop(View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(false);
        view.startAnimation(animate);
        floatingHeader.setVisibility(View.GONE);
    }
    private void hideHoldToRecordError() {
        if (errHoldToRelease != null)
            errHoldToRelease.setVisibility(View.GONE);
    }
    private void showHoldToRecordError() {
        if (countDownTimer != null && errHoldToRelease != null) {
            // Cancelling first restarts the countdown, so each new error gets the full 3 seconds.
            countDownTimer.cancel();
            errHoldToRelease.setVisibility(View.VISIBLE);
            countDownTimer.start();
        }
    }
    /*
     *********** Block for Async *************
     */
    private void loadGroupDataAsync() {
        try {
            if (null != groupId) {
                loadGroupDataAsyncTask = new loadGroupDataAsyncTask();
                // From Honeycomb on, the thread pool lets this task run alongside others instead
                // of queuing behind them on the serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    loadGroupDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    loadGroupDataAsyncTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelLoadGroupAsync() {
        try {
            // Only drops the reference; a task already running still reaches onPostExecute, which
            // checks isVisible() and isCancelled().
            loadGroupDataAsyncTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void MarkAllReadMessagesDataAsync() {
        try {
            markAllReadMessagesAsyncTask = new MarkAllReadMessagesAsyncTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                markAllReadMessagesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                markAllReadMessagesAsyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelMarkAllReadMessagesAsync() {
        try {
            markAllReadMessagesAsyncTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMoreFromDB(int messageLimit, int token, long topSortDate) {
        try {
            loadMessageToList = new LoadMessageToList(token, topSortDate, messageLimit);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadMessageToList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadMessageToList.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LoadMessageToList loadMessageToList = null;
    private void cancelLoadMoreFromDB() {
        try {
            loadMessageToList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // tokenMode 0 loads the default messages, 1 loads older messages
    private class LoadMessageToList extends AsyncTask<Void, Void, List<com.synomex.model.Message>> {
        /**
         * Mode 0 loads the latest page and marks the chat read; mode 1 loads the page older than
         * lastSortDate.
         */
        private int tokenMode = 0;
        private long lastSortDate = 0;
        private int messageLimit=15;

        /**
         * Keeps the default limit of 15 messages.
         */
        public LoadMessageToList(int token, long lastSortDate) {
            this.tokenMode = token;
            this.lastSortDate = lastSortDate;
        }

        public LoadMessageToList(int token, long lastSortDate, int messageLimit) {
            this.tokenMode = token;
            this.lastSortDate = lastSortDate;
            this.messageLimit = messageLimit;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<com.synomex.model.Message> doInBackground(Void... params) {
            // The limit rides at the end of the ORDER BY text, so a limit of 15 gives "sortDate
            // DESC LIMIT 15": the newest 15 rows, newest first.
            String SORT_ORDER = "sortDate DESC LIMIT " + messageLimit;
            String loggedInUserId = AuthenticatedUser.currentUser().getUserId();
            String selection;
            String[] selectionArgs;
            String loggedInUserOrgId = AuthenticatedUser.currentUser().getOrgID();
            String orgCondition = " AND ChatMessage.orgID =? AND  (isMessageDelete is null OR isMessageDelete = ? )";
            if (isGroup()) {
                selection = "target =?" + orgCondition;
                // Arguments follow the placeholders in order: target, organisation id, then
                // "false" for isMessageDelete.
                selectionArgs = new String[] {getMessageTarget(),
                        Utility.getValidString(loggedInUserOrgId).toString(),
                        Boolean.toString(false)};
            } else {
                // A one-to-one chat matches messages in both directions between the logged-in user
                // and the target.
                selection = "((sender =? AND target =?) OR (sender =? AND target =?))";
                selection = selection + orgCondition;
                selectionArgs = new String[] {
                        loggedInUserId, getMessageTarget(), getMessageTarget(),
                        loggedInUserId, Utility.getValidString(loggedInUserOrgId).toString(),
                        Boolean.toString(false)};
            }

            // A pending search drops the LIMIT and loads every message from the found one onward,
            // so the found message is in the list. It is reset to 0 so only this one load uses it.
            if (searchMsgSortDate > 0){
                SORT_ORDER = "sortDate DESC ";
                selection += " AND sortDate >= " + searchMsgSortDate;
                searchMsgSortDate = 0;
                hasMessageFound = true;
            }

            // Older-page loads take only rows strictly before the oldest shown sortDate; with no
            // date yet known (0) no bound is added.
            if (tokenMode == 1 && lastSortDate > 0) {
                selection += " AND sortDate < "
                        + lastSortDate;
            }

            final String where = selection;
            final String[] whereArg = selectionArgs;

            Cursor cursor = getAppContext()
                    .getContentResolver()
                    .query(Tables.ChatMessageTableModel.CONTENT_URI_JOIN, null,
                            where, whereArg,
                            SORT_ORDER);

            List<com.synomex.model.Message> messages = getMessageListFromCursorV2(cursor, true);
            return messages;
        }

        @Override
        protected void onPostExecute(final List<com.synomex.model.Message> message) {
            super.onPostExecute(message);
            // Results are dropped when the fragment is not visible or the task was cancelled;
            // loadMessageToList then keeps pointing at this task.
            if (isVisible() && !isCancelled()) {
                switch (tokenMode) {
                    case 0:
                        loadDefaultMessagesToListV2(message);
                        // The last argument is 2 for a group chat and 1 for a one-to-one chat.
                        chatManager.updateUnreadCountV2(
                                getAppContext(), getMessageTarget(),
                                isGroup() ? 2
                                        : 1);
                        shouldCallUnreadApi = false;
                        // process if contact is Jarvis
                        if (contact.isJarvisUser()) {
                            chatManager.sendOrReadJarvisMessage(null, 2);
                        }

                        loadTotalMessageCount();
                        break;

                    case 1:
                        // An empty or null older page falls back to the server and returns before
                        // loadMessageToList is cleared.
                        if (message != null && !message.isEmpty())
                            bindLoadMoreMessagesToListViewV2(message);
                        else {
                            if(tokenMode==1)
                            getMessagesFromServer();
                            return;
                        }
                        break;
                }
                loadMessageToList = null;
            }
        }
    }
    private class MarkAllReadMessagesAsyncTask extends
            AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // The recent-chat entry is updated before the messages are marked read and the
            // read/delivery status is sent.
            if (recentMsgObj != null) {
                RecentChatMessage.updateRecentChatMessage(recentMsgObj);
            }
            com.synomex.model.Message.markReadAllReceivedMessages(getAppContext(),getMessageTarget(), isGroup());
            chatManager.updateMessageReadDeliveryStatus();
            return null;
        }
    }
    private class loadGroupDataAsyncTask extends AsyncTask<Void, Void, Group> {
        @Override
        protected Group doInBackground(Void... params) {
            Group groupUpdated = Group.getGroupInfo(groupId);
            return groupUpdated;
        }

        @Override
        protected void onPostExecute(Group groupUpdated) {
            super.onPostExecute(groupUpdated);
            // A null result leaves the current group unchanged.
            if (isVisible() && null != groupUpdated && !isCancelled()) {
                group = groupUpdated;
                if (isVisible()) {
                    showChatHeaderSubTitle();
                }
            }
        }
    }

}
