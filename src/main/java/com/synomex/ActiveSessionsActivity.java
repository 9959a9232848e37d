/*
 * Shows the signed-in user's sessions on all devices and lets the user end the sessions on other
 * devices. On create it fires a fetch. The reply arrives in onFinish and is parsed into
 * currentSession (the entry for this device's id) and mActiveSessionList (all other entries),
 * which loadAllActiveSessions then draws. While the screen is open, broadcasts add or remove
 * single sessions, and terminate actions fire further socket events whose results either rebuild
 * the whole layout or drop one row. mActiveSessionList, activeSessionsMap (keyed by timestamp) and
 * the child views of allSessionLayout are kept in step, and removal by index depends on the layout
 * order that loadAllActiveSessions produces.
 */
package com.synomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.ActiveSession;
import com.synomex.synchronizer.GetUserActiveSessionsClientEvent;
import com.synomex.synchronizer.TerminateAllSessionsClientEvent;
import com.synomex.synchronizer.TerminateSessionClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.ErrorView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSessionsActivity extends BaseCompatActivity implements IWebSocketClientEvent {

    /**
     * Type codes passed to addTextViewLayout; each one picks the styling and decides whether a
     * click handler is attached.
     */
    public static final int NON_CLICKABLE_TEXTVIEW = 1;
    public static final int TERMINATE_ALL_SESSION_TEXTVIEW = 2;
    public static final int SESSION_TITLE_TEXTVIEW = 3;

    /**
     * Sessions of other devices, keyed by timestamp. It is rebuilt on every full redraw and is
     * used to skip duplicate broadcasts and to find the session that a removal broadcast refers
     * to. It is null until the first successful fetch.
     */
    HashMap<String, ActiveSession> activeSessionsMap;
    Toolbar toolbar;
    LinearLayout allSessionLayout;
    /**
     * Session whose device id equals this device's id. If the server reply has no such entry it
     * stays as it was, and while it is null loadAllActiveSessions shows an error instead of the
     * list.
     */
    ActiveSession currentSession;
    /**
     * Sessions of other devices, sorted before drawing, so their order matches the order of the
     * session rows in allSessionLayout.
     */
    ArrayList<ActiveSession> mActiveSessionList;

    private ProgressWheel progressWheel;
    private ErrorView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_session);

        // Toolbar and views are set up before the request because callAPIGetUserActiveSessions
        // uses errorView and the loading wheel straight away.
        setupToolbar();

        initView();

        callAPIGetUserActiveSessions();

        // Registered here and unregistered in onDestroy, so live updates are received only while
        // this activity exists.
        registerBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(sessionReceiver);
    }

    private void initView() {
        allSessionLayout = (LinearLayout)findViewById(R.id.allSessionLayout);
        progressWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        errorView = (ErrorView) findViewById(R.id.error_view);
    }

    /**
     * The null check makes this a no-op if the layout has no wheel.
     */
    private void showLoadingBar(boolean isShow){
        if (progressWheel != null) {
            progressWheel.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private void registerBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        // These action strings are compared literally with intent.getAction() in sessionReceiver,
        // so senders must use exactly the same values.
        filter.addAction("${applicationId}.ADD_SESSION");
        filter.addAction("${applicationId}.TERMINATE_SESSION");
        registerReceiver(sessionReceiver, filter);
    }

    /**
     * Handles live session changes. It ignores the intent when the activity is no longer live,
     * when there are no extras or when the "session" extra is empty. For ADD_SESSION the extra is
     * parsed as session JSON; for TERMINATE_SESSION the same extra is passed on as a timestamp
     * key.
     */
    public BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (Utility.isActivityLive(ActiveSessionsActivity.this)) {
                if (extras != null) {
                    String sessionJson = extras.getString("session");
                    if (!TextUtils.isEmpty(sessionJson)) {
                        if (intent.getAction().equals("${applicationId}.ADD_SESSION")) {
                            addNewActiveSession(sessionJson);
                        }
                        else if (intent.getAction().equals("${applicationId}.TERMINATE_SESSION")) {
                            removeActiveSession(sessionJson);
                        }
                    }
                }
            }
        }
    };

    /**
     * Hides any earlier error, then either shows an offline error with a retry button or fires the
     * fetch. The reply comes back through this activity's onFinish, and the event is given the
     * main looper.
     */
    private void callAPIGetUserActiveSessions() {
        try {
            errorView.setVisibility(View.GONE);
            if (!Utility.isNetworkAvailable(this)) {
                configErrorView("",
                        getResources().getString(R.string.network_connection_unavailable),
                        true, R.drawable.error_view_cloud, false);
            } else {
                GetUserActiveSessionsClientEvent clientEvent = new GetUserActiveSessionsClientEvent(this);
                clientEvent.setListener(this);
                clientEvent.setLooper(Looper.getMainLooper());
                clientEvent.fire();
                // The wheel is shown after firing and is hidden either in the success runnable in
                // onFinish or by configErrorView.
                showLoadingBar(true);
            }

        } catch (Exception e) {
            LogUtility.printErrorMessage(SettingCompatActivity.class.getSimpleName(), e);
            Utility.showMessage(this, e.getMessage());
        }

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.label_active_session));
        setColorizeToolbar(toolbar);
    }

    /**
     * Reads the "data" array and splits it by device id. The entry whose deviceID equals this
     * device's id becomes currentSession, and every other parsed entry is returned. Entries that
     * fail to parse are skipped, and a JSONException ends the loop and returns what was gathered
     * so far. Example: entries for devices X (this one), Y and Z give currentSession X and the
     * list [Y, Z].
     */
    private ArrayList<ActiveSession> parseActiveSessionResponse(JSONObject response) {
        ArrayList<ActiveSession> activeSessionArrList = new ArrayList<>();
        try
        {
            JSONArray activeSessionJSONArr = (JSONArray) Utility.getJsonObjectValue(response, "data");
            if (activeSessionJSONArr != null) {
                for (int i = 0; i < activeSessionJSONArr.length(); i++) {
                    JSONObject activeSessionObj = activeSessionJSONArr.getJSONObject(i);
                    if (activeSessionObj != null) {
                        ActiveSession activeSessionModel = parseActiveSessionJSONObject(activeSessionObj);
                        if (activeSessionModel != null) {
                            String curDeviceId = Utility.getDeviceId(this);

                            if (curDeviceId.equals(activeSessionModel.getDeviceID())) {
                                // If several entries match this device, the last one wins; this is
                                // the only place currentSession is assigned.
                                currentSession = activeSessionModel;
                            } else {
                                activeSessionArrList.add(activeSessionModel);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return activeSessionArrList;
    }

    /**
     * Builds one ActiveSession from a JSON object. Any exception, including a field that is not a
     * String, makes it return null, so callers skip the entry.
     */
    private ActiveSession parseActiveSessionJSONObject(JSONObject jsonData) {

        ActiveSession session = null;
        try
        {
            String timestamp = (String) Utility.getJsonObjectValue(jsonData, "timestamp");
            String userID = (String) Utility.getJsonObjectValue(jsonData, "userID");
            String organizationID = (String) Utility.getJsonObjectValue(jsonData, "organizationID");
            String deviceName = (String) Utility.getJsonObjectValue(jsonData, "deviceName");
            String deviceType = (String) Utility.getJsonObjectValue(jsonData, "deviceType");
            String IP = (String) Utility.getJsonObjectValue(jsonData, "IP");
            String deviceID = (String) Utility.getJsonObjectValue(jsonData, "deviceID");
            String country = null;
            // country stays null unless the key holds a real String other than the literal "null".
            // JSONObject.NULL is not a String, so it is left out as well.
            if (jsonData.has("country")) {
                Object cObj = jsonData.get("country");
                if(cObj != null && cObj instanceof String && !("null".equals(cObj))){
                	country = (String) Utility.getJsonObjectValue(jsonData, "country");
                }
            }
            session = new ActiveSession();

            session.setTimestamp(timestamp);
            session.setUserID(userID);
            session.setOrganizationID(organizationID);
            session.setDeviceName(deviceName);
            session.setDeviceType(deviceType);
            session.setIP(IP);
            session.setDeviceID(deviceID);
            session.setCountry(country);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            session = null;
        }

        return session;
    }

    /**
     * Shared callback for the fetch and the terminate-all events. It runs on the event's thread,
     * so every view change is posted with runOnUiThread. An error shows the error view with a
     * retry button, and a success with a null payload does nothing.
     */
    @Override
    public void onFinish(final com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        if (Utility.isActivityLive(this)) {
            if (error != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        configErrorView("", error.getMsg(), true,
                                R.drawable.error_view_cloud, false);
                    }
                });
            } else {
                if (process != null) {
                    if (socketClientEvent instanceof GetUserActiveSessionsClientEvent) {

                        // A fresh map is created before parsing so that the clear call in
                        // loadAllActiveSessions has an object to act on.
                        activeSessionsMap = new HashMap<>();

                        // Parsing runs on the callback thread; only the drawing is posted to the
                        // UI thread.
                        mActiveSessionList = parseActiveSessionResponse((JSONObject) process);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadAllActiveSessions();

                                showLoadingBar(false);
                            }
                        });
                    } else if (socketClientEvent instanceof TerminateAllSessionsClientEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the other sessions are dropped locally, so the redraw
                                // shows only the current session and the no-other-sessions
                                // message.
                                mActiveSessionList.clear();
                                loadAllActiveSessions();
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Rebuilds the whole list from scratch. The children go in this order: current-session title,
     * current session row, then, only when other sessions exist, the terminate-all link, the
     * explanatory note, the active-sessions title and one row per session. removeActiveSession
     * depends on those five leading views.
     */
    private void loadAllActiveSessions(){
        allSessionLayout.removeAllViews();
        Resources res = getResources();
        // Sorting uses ActiveSession's natural order, so the list and the rows share the same
        // indices.
        Collections.sort(mActiveSessionList);

        // The map is refilled from the list below, keyed by timestamp; if two sessions share a
        // timestamp, only the later one stays in the map.
        activeSessionsMap.clear();

        if (currentSession == null) {
            configErrorView("",
                    res.getString(R.string.err_occurred_msg),
                    true, R.drawable.ic_action_alerts_and_states_warning, false);
        }
        else {
            allSessionLayout.addView(addTextViewLayout(res.getString(R.string.label_current_session), SESSION_TITLE_TEXTVIEW));
            allSessionLayout.addView(addActiveSessionLayout(currentSession, false));
            if(mActiveSessionList != null && mActiveSessionList.size() > 0){
                errorView.setVisibility(View.GONE);
                allSessionLayout.addView(addTextViewLayout(res.getString(R.string.label_terminate_all_sessions), TERMINATE_ALL_SESSION_TEXTVIEW));
                allSessionLayout.addView(addTextViewLayout(res.getString(R.string.label_logout_from_all_devices), NON_CLICKABLE_TEXTVIEW));
                allSessionLayout.addView(addTextViewLayout(res.getString(R.string.label_active_session), SESSION_TITLE_TEXTVIEW));

                for(ActiveSession activeSession:  mActiveSessionList){
                    allSessionLayout.addView(addActiveSessionLayout(activeSession, true));
                    activeSessionsMap.put(activeSession.getTimestamp(), activeSession);
                }
            }else {
                // With no other sessions, the error view serves as the empty state, with an image
                // and no retry button.
                configErrorView(getResources().getString(R.string.label_no_other_active_session),
                        getResources().getString(R.string.msg_log_in_from_other_devices), false,
                        R.drawable.ic_devices_black_48dp, true);
            }
        }
    }

    /**
     * Builds a full-width text row styled by type; only TERMINATE_ALL_SESSION_TEXTVIEW gets a
     * click handler. An unknown type returns plain text with no padding set.
     */
    private TextView addTextViewLayout(String value, int type) {

        final TextView textView = new TextView(this, null);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText(value);

        textView.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getApplicationContext()));

        int padding16dp = (int) getResources().getDimension(R.dimen.activity_horizontal_margin_16);
        int paddingTop = (int) getResources().getDimension(R.dimen.margin_top);

        Resources res = getResources();

        switch (type){
            case NON_CLICKABLE_TEXTVIEW:
                textView.setTextSize(14);
                // ARGB colour string for partly transparent black.
                textView.setTextColor(Color.parseColor("#8C000000"));
                textView.setBackgroundResource(R.drawable.list_pressed_holo_light);
                textView.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
                break;
            case TERMINATE_ALL_SESSION_TEXTVIEW:
                textView.setTextColor(Color.RED);
                TypedValue outValue = new TypedValue();
                // Resolves the theme's selectable background so the link shows touch feedback.
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                textView.setBackgroundResource(outValue.resourceId);
                textView.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtility.saveEventClickInfo("ActiveSessionActivity, onClick(), terminate all other session");
                        // The terminate-all request fires only after the user confirms the dialog.
                        Utility.showAlertMessageDialogAppCompact(ActiveSessionsActivity.this, R.string.app_name, R.string.alert_msg_confirmation_all_session_terminate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtility.saveEventClickInfo("ActiveSessionActivity, terminate all other session dialog onclick(), OK");
                                callAPITerminateAllSessions();
                            }
                        });
                    }
                });
                break;
            case SESSION_TITLE_TEXTVIEW:
                textView.setTextColor(res.getColor(R.color.color_primary));
                // Bottom padding is zero so the title sits directly above the content that follows
                // it.
                textView.setPadding(padding16dp, padding16dp, padding16dp, 0);
                break;
        }

        return textView;
    }

    /**
     * Inflates one session row without attaching it; the caller adds it to allSessionLayout. If
     * the row's device id equals this device's id, it shows "online" in the primary colour and
     * hides the terminate action.
     */
    private View addActiveSessionLayout(ActiveSession activeSession, boolean withTerminateOption) {
        View view = getLayoutInflater().inflate(R.layout.active_session_item, allSessionLayout, false);

        TextView tvSessionName = (TextView) view.findViewById(R.id.tvUsername);
        TextView tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
        TextView tvIp = (TextView) view.findViewById(R.id.tvIp);
        TextView tvTimestamp = (TextView) view.findViewById(R.id.tvTimestamp);
        TextView tvTerminate = (TextView) view.findViewById(R.id.tvTerminateSession);

        tvSessionName.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getApplicationContext()));
        tvDeviceName.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getApplicationContext()));
        tvIp.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getApplicationContext()));
        tvTimestamp.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getApplicationContext()));
        tvTerminate.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getApplicationContext()));

        // An empty timestamp is shown as 0, and a non-numeric one throws NumberFormatException.
        // deviceType, deviceName and deviceId must be non-null because they are dereferenced
        // below.
        long timestamp = TextUtils.isEmpty(activeSession.getTimestamp()) ? 0 : Long.parseLong(activeSession.getTimestamp());
        String deviceType = activeSession.getDeviceType();
        String deviceName = activeSession.getDeviceName();
        String ip = activeSession.getIP();
        String deviceId = activeSession.getDeviceID();
        String country = activeSession.getCountry();
        boolean isCurrentSession = deviceId.equals(Utility.getDeviceId(getApplicationContext()));

        tvSessionName.setText(getActiveSessionName(deviceType));
        // Slashes in the device name become comma separators; for example "Chrome/Windows" is
        // shown as "Chrome, Windows".
        tvDeviceName.setText(deviceName.replace("/", ", "));
        // A null country leaves the IP followed by " - " and nothing after it.
        tvIp.setText(String.format("%s - %s", ip, country == null ? "" : country));
        tvTimestamp.setText(isCurrentSession ? getResources().getString(R.string.online) : String.valueOf(SynomexHelper.convertSimpleDayFormatForRecentActivity(timestamp)));
        tvTimestamp.setTextColor(isCurrentSession ? getResources().getColor(R.color.color_primary) : Color.BLACK);
        tvTerminate.setVisibility(isCurrentSession ? View.GONE : View.VISIBLE);
        tvTimestamp.setAlpha(isCurrentSession ? 1f : 0.54f);

        // The session is stored as the tag so the confirm handler terminates the session this row
        // was built for.
        view.setTag(activeSession);

        view.setClickable(false);
        view.setLongClickable(false);

        tvTerminate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo("ActiveSessionActivity, onClick(), " + tvTerminate.getText().toString());
                Utility.showAlertMessageDialogAppCompact(ActiveSessionsActivity.this, R.string.app_name, R.string.alert_msg_confirmation_this_session_terminate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtility.saveEventClickInfo("ActiveSessionActivity, terminate session dialog onclick(), OK");
                        callAPITerminateSessions((ActiveSession) view.getTag());
                    }
                });
            }
        });

        return view;
    }

    /**
     * Maps the device type codes "1" to "5" to the app name followed by a platform label; for
     * example "2" gives the app name followed by " Android". Any other code gives an empty string,
     * and a null code throws.
     */
    public String getActiveSessionName(String deviceType)
    {
        Resources resources = getResources();

        if (deviceType.equals("1"))
            return String.format("%s %s", resources.getString(R.string.app_name), "Web");
        else if(deviceType.equals("2"))
            return String.format("%s %s", resources.getString(R.string.app_name), "Android");
        else if(deviceType.equals("3"))
            return String.format("%s %s", resources.getString(R.string.app_name), "IOS");
        else if(deviceType.equals("4"))
            return String.format("%s %s", resources.getString(R.string.app_name), "Windows");
        else if(deviceType.equals("5"))
            return String.format("%s %s", resources.getString(R.string.app_name), "Mac");
        else
            return "";
    }

    /**
     * Ends one session using its own listener instead of the activity's onFinish. On success it
     * removes the session from the map and the list, then redraws everything through updateUI. On
     * error it shows the message, but only if the screen is still live.
     */
    private void callAPITerminateSessions(ActiveSession activeSession) {
        try
        {
            TerminateSessionClientEvent event = new TerminateSessionClientEvent(this, activeSession);
            event.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                    if (error != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Utility.isActivityLive(ActiveSessionsActivity.this)) {
                                    Utility.showMessage(ActiveSessionsActivity.this, error.getMsg());
                                }
                            }
                        });
                    }
                    else if(process != null)
                    {
                        // Removing from the list relies on ActiveSession's equals to find the
                        // entry.
                        activeSessionsMap.remove(activeSession.getTimestamp());
                        mActiveSessionList.remove(activeSession);
                        updateUI();
                    }
                }
            });
            event.fire();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The result is handled by this activity's onFinish, in the TerminateAllSessionsClientEvent
     * branch.
     */
    private void callAPITerminateAllSessions() {
        try
        {
            TerminateAllSessionsClientEvent event = new TerminateAllSessionsClientEvent(this);
            event.setListener(this);
            event.fire();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses a pushed session and adds it unless its timestamp is already a key in
     * activeSessionsMap, then redraws, which also re-sorts the list and refills the map. If
     * parsing fails, the list is left unchanged.
     */
    private void addNewActiveSession(String sessionJsonString) {
        try {
            JSONObject jsonObject = new JSONObject(sessionJsonString);
            ActiveSession newActiveSession = parseActiveSessionJSONObject(jsonObject);

            if (newActiveSession != null && !activeSessionsMap.containsKey(newActiveSession.getTimestamp())) {
                mActiveSessionList.add(newActiveSession);
                updateUI();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeActiveSession(String sessionTimestamp) {
        try {
            // the received value is the session's timestamp key
            ActiveSession activeSession = activeSessionsMap.remove(sessionTimestamp);

            if(activeSession != null)
            {
                // The index in the sorted list equals the position among the session rows, because
                // the layout was built from this same list.
                int idx = mActiveSessionList.indexOf(activeSession);

                if (idx != -1) {
                    // Example: with sessions [A, B, C], removing B gives idx 1, so its row is
                    // child 6, after the five header views.
                    mActiveSessionList.remove(activeSession);

                    // remove from layout; five header views precede the session rows
                    allSessionLayout.removeViewAt(idx + 5);

                    // When the last other session is removed, a full redraw replaces the headers
                    // with the empty state; otherwise only the single row is removed.
                    if(mActiveSessionList.size() == 0) {
                        updateUI();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a full redraw to the UI thread, so it can be called from socket callbacks.
     */
    public void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadAllActiveSessions();
            }
        });
    }

    /**
     * Shows the error view and hides the loading wheel. The retry button re-runs the fetch, and
     * each call replaces any earlier retry listener.
     */
    private void configErrorView(String title, String msg, boolean isShowRetryBtn, int errorDrawable, boolean isShowImage) {
        errorView.setVisibility(View.VISIBLE);
        showLoadingBar(false);
        errorView.showImage(isShowImage);
        errorView.setConfig(ErrorView.Config.create().
                image(errorDrawable).
                title(title).
                subtitle(msg).
                retryVisible(isShowRetryBtn).build());
        errorView.setOnRetryListener(new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                callAPIGetUserActiveSessions();
            }
        });
    }

}
