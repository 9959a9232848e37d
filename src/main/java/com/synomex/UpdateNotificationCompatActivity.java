/*
 * Lets the user edit their notification preferences and send them to the server. onCreate takes a
 * clone of the NotificationManager's setting as the working copy in notificationSetting, builds
 * the views and starts a server fetch while a loading wheel hides the content. When the fetch
 * finishes, the callback builds the people and group adapters, parses the returned settings,
 * rebuilds the clone and fills the switches, spinners and labels from it. User edits change only
 * the clone. The Done item, which stays disabled until loading ends, sends the clone; on success
 * the clone is saved, the tone preference is stored and the activity closes.
 */
package com.synomex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.synomex.adapter.NotificationAdapter;
import com.synomex.dao.NotificationSettingsDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.NotificationManager;
import com.synomex.model.NotificationSetting;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.GetUserNotificationsV2ClientEvent;
import com.synomex.synchronizer.UpdateNotificationSettingsClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateNotificationCompatActivity extends BaseCompatActivity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Labels for the email-digest spinner. A spinner position p is stored as digest interval p +
     * 1.
     */
    String arrDaily[];
    /**
     * Labels for the reply-email spinner. A position p is stored as a reply time of (p + 1) * 5
     * minutes.
     */
    String arrTime[];
    /**
     * Labels for the snooze dialog. snoozeFor indexes this array, and the value stored in the
     * setting is that index + 1.
     */
    String snoozeForArrlist[];
    /**
     * Six selection adapters for the people and group pickers of the desktop, mobile and email
     * channels. The three people adapters share peopleObjectList and the three group adapters
     * share groupObjectList. All six stay null until the fetch callback runs
     * initializeAllAdapters.
     */
    NotificationAdapter desktopAdapterSpinnerPeople, desktopAdapterSpinnerGroup, mobileAdapterSpinnerPeople, mobileAdapterSpinnerGroup, emailAdapterSpinnerPeople, emailadapterSpinnergrp;
    NotificationManager notificationManager;
    private LinearLayout linearLayoutNotification, linearLayoutMobileNotification, linearLayoutEmailDigest,
            linearLayoutEmails, linearLayoutReplyEmailNotification;
    private Toolbar mToolbar;
    private TextView spAllGroups, spAllMembersForYou, tvSnoozeHeader, tvSnooze, spEmailAllGroups, spEmailAllMembers,
            spMobileAllGroups, spMobileAllMembers, tvDesktopAdvanceSetting, tvMobileAdvanceSetting, tvEmailAdvanceSetting,
            tvEmailHideAdvanceSetting, tvMobileHideAdvanceSetting, tvDesktopHideAdvanceSetting;
    private Spinner spEmailDigest, spReplyEmail;
    private Switch swNotification, swDesktopNotification, swMobilePushNotification, swEmailNotification,
            swEmailDigestNotification, swReplyEmailNotification;
    /**
     * Backing list shared by the three people adapters. Entries are appended, never cleared, each
     * time initializeAllAdapters runs.
     */
    private ArrayList<Object> peopleObjectList = new ArrayList<>();
    private ArrayList<Object> groupObjectList = new ArrayList<>();
    /**
     * Zero-based index into snoozeForArrlist for the snooze option currently chosen. It is read as
     * the preselected row when the snooze dialog opens.
     */
    private int snoozeFor = 0;
    private int digestInterval = 0;
    private int replyTime = 0;
    private MenuItem menuItemDone;
    /**
     * Whether Done may be enabled. setViewState sets it, and onPrepareOptionsMenu reapplies it, so
     * the state holds even if the menu is built after loading ends.
     */
    boolean flagDoneStatus = false;
    /**
     * Working copy of the settings. All UI edits go here, and it is what Done sends and, on
     * success, saves.
     */
    NotificationSetting notificationSetting;
    SynomexPref pref;

    /**
     * Listens for clicks rather than checked changes, so only a user tap updates the model.
     * setChecked calls made while filling or syncing the UI do not reach this listener and do not
     * write the setting back.
     */
    private View.OnClickListener onSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View buttonView) {
            // Stays false if the view is not a Switch. All six registered views are Switches.
            boolean isChecked = false;
            if (buttonView instanceof Switch) {
                isChecked = ((Switch) buttonView).isChecked();
            }
            switch (buttonView.getId()) {
                case R.id.sw_notification:
                    LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onCheckedChanged(), Notification setting checkbox");
                    // The master flag is stored first, then the three channel switches are redrawn
                    // to match it.
                    notificationSetting.setIsNotification(isChecked);
                    updateUiAllOtherSetting(isChecked);
                    break;
                case R.id.sw_notification_desktop:
                    LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onCheckedChanged(), Notification desktop setting checkbox");
                    setDesktopSettingState(isChecked);
                    break;
                case R.id.sw_mobile_push_notification:
                    LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onCheckedChanged(), Notification mobile setting checkbox");
                    setMobilePushSettingState(isChecked);
                    break;
                case R.id.sw_email_notification:
                    LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onCheckedChanged(), Notification email setting checkbox");
                    setEmailSettingState(isChecked);
                    break;
                case R.id.sw_email_digest_notification:
                    LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onCheckedChanged(), Notification email digest setting checkbox");
                    notificationSetting.setIsEmailDigest(isChecked);
                    break;
                case R.id.sw_reply_email_notification:
                    LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onCheckedChanged(), Notification reply email setting checkbox");
                    notificationSetting.setIsEmailReply(isChecked);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters. The layout must be set before any findViewById. The clone should exist
        // before any switch can be tapped. The fetch comes last because its callback and
        // setViewState use views that initView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_layout);
        arrDaily = getResources().getStringArray(R.array.snooze_daily_array_list);
        arrTime = getResources().getStringArray(R.array.time_array_list);
        snoozeForArrlist = getResources().getStringArray(R.array.mute_notifications_list);
        pref = new SynomexPref(this);
        createCloneObject();
        setupToolbar();
        initView();
        setDefaultNotificationTone();
        callApiGetUserNotificationsV2();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_item_menu, menu);
        // Kept so that setViewState can enable Done directly once loading finishes.
        menuItemDone = menu.findItem(R.id.menu_done);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reapplied each time the menu is prepared, so Done stays disabled while the fetch is
        // running.
        menu.findItem(R.id.menu_done).setEnabled(flagDoneStatus);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onOptionsItemSelected(), "
                + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            case R.id.menu_done:
                try {
                    // Starts the asynchronous save. The activity closes only from that call's
                    // success callback, not here.
                    updateNotificationApiCall();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored tone preference. The tone choice is written back only after a successful
     * save, in updateNotificationSound.
     */
    private void setDefaultNotificationTone() {
        Switch swNotificationTone = (Switch) findViewById(R.id.sw_notification_tone);
        swNotificationTone.setChecked(pref.isNotificationSoundEnabled());
    }

    /**
     * Fills the UI from a stored setting. The local variable shadows the field, so the values come
     * from the manager's setting, not from the working clone. The switches are set with
     * setChecked, which does not trigger onSwitchClickListener.
     */
    private void setUpAllNotificationStatus() {
        NotificationSetting notificationSetting = notificationManager.getNotificationSetting();
        if (notificationSetting != null) {
            // Turns the stored one-based snooze value into an array index. For example, snooze 3
            // gives index 2, and 0 or a negative value gives 0. The stored value must not exceed
            // snoozeForArrlist.length.
            snoozeFor = notificationSetting.getSnooze() > 0 ? (notificationSetting.getSnooze() - 1) : 0;
            tvSnoozeHeader.setText(String.format(getResources().getString(R.string.snoozed_for_hours_xx),
                    snoozeForArrlist[snoozeFor]));
            swNotification.setChecked(notificationSetting.isNotification());
            swDesktopNotification.setChecked(notificationSetting.isDesktop());
            desktopAdapterSpinnerPeople.setSelectedItemList(notificationSetting.getDesktopSettingsUsersList());
            desktopAdapterSpinnerGroup.setSelectedItemList(notificationSetting.getDesktopSettingsGroupsList());
            swMobilePushNotification.setChecked(notificationSetting.isPush());
            mobileAdapterSpinnerPeople.setSelectedItemList(notificationSetting.getPushSettingsUsersList());
            mobileAdapterSpinnerGroup.setSelectedItemList(notificationSetting.getPushSettingsGroupsList());
            swEmailNotification.setChecked(notificationSetting.isEmail());
            emailAdapterSpinnerPeople.setSelectedItemList(notificationSetting.getEmailSettingsUsersList());
            // Only the email people and group labels are refreshed from the loaded lists here.
            setSelectedItemForPeople(emailAdapterSpinnerPeople.getSelectedItemList(), spEmailAllMembers);
            emailadapterSpinnergrp.setSelectedItemList(notificationSetting.getEmailSettingsGroupsList());
            setSelectedItemForGroup(emailadapterSpinnergrp.getSelectedItemList(), spEmailAllGroups);
            swEmailDigestNotification.setChecked(notificationSetting.isEmailDigest());
            // The stored digest interval is one-based. For example, an interval of 2 selects
            // position 1, and 0 or a value above the option count falls back to position 0.
            int emailDigestIndex = (notificationSetting.getDigestInterval() > 0
                    && notificationSetting.getDigestInterval() <= spEmailDigest.getAdapter().getCount()) ?
                    (notificationSetting.getDigestInterval() - 1) : 0;
            spEmailDigest.setSelection(emailDigestIndex);
            // Reply time is stored in minutes, in steps of 5
            int replyEmailIndex = (notificationSetting.getReplyTime() / 5) - 1;
            spReplyEmail.setSelection((replyEmailIndex < 0 || replyEmailIndex >= spReplyEmail.getAdapter().getCount())
                    ? 0 : replyEmailIndex);
            swReplyEmailNotification.setChecked(notificationSetting.isEmailReply());
        }
    }

    /**
     * Used both at start and after the server response is parsed. Each call replaces the working
     * copy with a fresh clone of whatever the manager holds. If anything throws, the trace is
     * printed and the previous clone, or null on the first call, is kept.
     */
    private void createCloneObject() {
        try {
            notificationManager = NotificationManager.getInstance(this);
            // A sign-in in this process has not loaded the stored (or default) settings yet.
            if (notificationManager.getNotificationSetting() == null) {
                notificationManager.loadNotificationSettings();
            }
            // Cloning keeps UI edits off the manager's shared setting until Done succeeds and save
            // runs.
            notificationSetting = (NotificationSetting) notificationManager.getNotificationSetting().clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initView() {
        //Linear Layout
        linearLayoutNotification = (LinearLayout) findViewById(R.id.linear_layout_notification);
        linearLayoutMobileNotification = (LinearLayout) findViewById(R.id.linear_layout_mobilenotification);
        linearLayoutEmailDigest = (LinearLayout) findViewById(R.id.linear_layout_spinneremaildigest);
        linearLayoutEmails = (LinearLayout) findViewById(R.id.linear_layout_emails);

        //Spinners
        spAllMembersForYou = (TextView) findViewById(R.id.sp_all_members_for_you);
        spAllGroups = (TextView) findViewById(R.id.sp_all_groups);
        spMobileAllMembers = (TextView) findViewById(R.id.sp_mobile_all_members_for_you);
        spMobileAllGroups = (TextView) findViewById(R.id.sp_mobile_all_groups);
        spEmailAllMembers = (TextView) findViewById(R.id.sp_onetoone_email);
        spEmailAllGroups = (TextView) findViewById(R.id.sp_group_email);
        spEmailDigest = (Spinner) findViewById(R.id.sp_email_digest);
        spReplyEmail = (Spinner) findViewById(R.id.sp_reply_email);

        // Both spinners use dialog_spinner_item with text view id spinner_text. spinnerSize looks
        // up that same id when it resizes a selected row.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                R.layout.dialog_spinner_item, R.id.spinner_text, arrDaily);
        spEmailDigest.setAdapter(dataAdapter);

        ArrayAdapter<String> dataAdapterspinneremailreply = new ArrayAdapter<>(this,
                R.layout.dialog_spinner_item, R.id.spinner_text, arrTime);
        spReplyEmail.setAdapter(dataAdapterspinneremailreply);

        spAllMembersForYou.setOnClickListener(this);
        spAllGroups.setOnClickListener(this);
        spMobileAllMembers.setOnClickListener(this);
        spMobileAllGroups.setOnClickListener(this);
        spEmailAllMembers.setOnClickListener(this);
        spEmailAllGroups.setOnClickListener(this);
        // Spinner selections go to onItemSelected, which turns the position into the stored value.
        spEmailDigest.setOnItemSelectedListener(this);
        spReplyEmail.setOnItemSelectedListener(this);

        //Switches
        swNotification = (Switch) findViewById(R.id.sw_notification);
        swDesktopNotification = (Switch) findViewById(R.id.sw_notification_desktop);
        swMobilePushNotification = (Switch) findViewById(R.id.sw_mobile_push_notification);
        swEmailNotification = (Switch) findViewById(R.id.sw_email_notification);
        swEmailDigestNotification = (Switch) findViewById(R.id.sw_email_digest_notification);
        swReplyEmailNotification = (Switch) findViewById(R.id.sw_reply_email_notification);
        swNotification.setOnClickListener(onSwitchClickListener);
        swDesktopNotification.setOnClickListener(onSwitchClickListener);
        swMobilePushNotification.setOnClickListener(onSwitchClickListener);
        swEmailNotification.setOnClickListener(onSwitchClickListener);
        swEmailDigestNotification.setOnClickListener(onSwitchClickListener);
        swReplyEmailNotification.setOnClickListener(onSwitchClickListener);

        //Text View
        tvSnoozeHeader = (TextView) findViewById(R.id.tv_snooze);
        tvSnooze = (TextView) findViewById(R.id.tv_txtsnooze);
        tvDesktopAdvanceSetting = (TextView) findViewById(R.id.desktop_show_advance_setting);
        tvMobileAdvanceSetting = (TextView) findViewById(R.id.mobile_show_advance_setting);
        tvEmailAdvanceSetting = (TextView) findViewById(R.id.email_show_advance_setting);
        tvDesktopHideAdvanceSetting = (TextView) findViewById(R.id.desktop_hide_advance_setting);
        tvMobileHideAdvanceSetting = (TextView) findViewById(R.id.mobile_hide_advance_setting);
        tvEmailHideAdvanceSetting = (TextView) findViewById(R.id.email_hide_advance_setting);
        int colorTheme = ContextCompat.getColor(this,
                ThemeUtils.getTextColorByTheme(AuthenticatedUser.currentUser()));
        tvDesktopAdvanceSetting.setTextColor(colorTheme);
        tvMobileAdvanceSetting.setTextColor(colorTheme);
        tvEmailAdvanceSetting.setTextColor(colorTheme);
        tvDesktopHideAdvanceSetting.setTextColor(colorTheme);
        tvMobileHideAdvanceSetting.setTextColor(colorTheme);
        tvEmailHideAdvanceSetting.setTextColor(colorTheme);
        // A placeholder header shown until setUpAllNotificationStatus replaces it with the loaded
        // snooze value.
        tvSnoozeHeader.setText(String.format(getResources().getString(R.string.snoozed_for_hours_xx),
                getResources().getString(R.string.label_8_hours)));

        //Click listener
        tvSnooze.setOnClickListener(this);
        tvDesktopAdvanceSetting.setOnClickListener(this);
        tvMobileAdvanceSetting.setOnClickListener(this);
        tvEmailAdvanceSetting.setOnClickListener(this);
        tvDesktopHideAdvanceSetting.setOnClickListener(this);
        tvMobileHideAdvanceSetting.setOnClickListener(this);
        tvEmailHideAdvanceSetting.setOnClickListener(this);
        Switch swNotificationTone = (Switch) findViewById(R.id.sw_notification_tone);
        // The listener only sets the state the switch already has, and stores nothing. The tone
        // value is read from the switch at save time.
        swNotificationTone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
            }
        });
    }

    /**
     * Reads the tone switch and writes it both to the authenticated user record and to the local
     * preference. If authUser is null, neither is updated.
     */
    private void updateNotificationSound() {
        boolean isNotificationTone = ((Switch) findViewById(R.id.sw_notification_tone)).isChecked();
        if (authUser != null) {
            authUser.setNotificationSoundOn(isNotificationTone ? 1 : 0);
            authUser.update(this);
            pref.setNotificaionSoundPref(isNotificationTone);
        }
    }

    /**
     * Called from the fetch callback before the error check, so the adapters exist even when the
     * fetch fails. Each call appends to the shared backing lists.
     */
    private void initializeAllAdapters() {
        ArrayList<UserInfo> userInfo = UserInfo.getAllUserDetails();
        if (userInfo != null) {
            peopleObjectList.addAll(userInfo);
            // The three people adapters share one list instance, so they show the same entries.
            // Each adapter keeps its own selection.
            desktopAdapterSpinnerPeople = new NotificationAdapter(this, peopleObjectList);
            mobileAdapterSpinnerPeople = new NotificationAdapter(this, peopleObjectList);
            emailAdapterSpinnerPeople = new NotificationAdapter(this, peopleObjectList);

        }
        ArrayList<Group> groupSet = null;
        // getAllGroups is wrapped because it can throw. On failure groupSet stays null and the
        // three group adapters are not created.
        try {
            groupSet = new ArrayList<>(Group.getAllGroups(getApplicationContext()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (groupSet != null) {
            groupObjectList.addAll(groupSet);
            desktopAdapterSpinnerGroup = new NotificationAdapter(this, groupObjectList);
            mobileAdapterSpinnerGroup = new NotificationAdapter(this, groupObjectList);
            emailadapterSpinnergrp = new NotificationAdapter(this, groupObjectList);
        }
    }

    /**
     * Shows an empty title and an up arrow when the layout has a toolbar. Without one, nothing is
     * set.
     */
    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setColorizeToolbar(mToolbar);
        }
    }

    /**
     * Unlike the desktop and mobile handlers, this one is not gated by the master notification
     * flag.
     */
    private void setEmailSettingState(boolean isChecked) {
        showOrHideAdvanceSetting(linearLayoutEmails, tvEmailAdvanceSetting, isChecked);
        updateUiOtherEmailSetting(isChecked);
    }

    /**
     * While the master flag is off, nothing is stored and the advanced-setting link is left
     * unchanged, although the switch itself still shows the tap.
     */
    private void setDesktopSettingState(boolean isChecked) {
        if (notificationSetting.isNotification()) {
            showOrHideAdvanceSetting(linearLayoutNotification, tvDesktopAdvanceSetting, isChecked);
            notificationSetting.setIsDesktop(isChecked);
        }
    }

    private void setMobilePushSettingState(boolean isChecked) {
        if (notificationSetting.isNotification()) {
            showOrHideAdvanceSetting(linearLayoutMobileNotification, tvMobileAdvanceSetting, isChecked);
            notificationSetting.setIsPush(isChecked);
        }
    }

    /**
     * Turning email on redraws the digest and reply switches from their stored flags. Turning it
     * off leaves those switches and flags as they are.
     */
    private void updateUiOtherEmailSetting(boolean isChecked) {
        if (isChecked) {
            swEmailDigestNotification.setChecked(notificationSetting.isEmailDigest());
            swReplyEmailNotification.setChecked(notificationSetting.isEmailReply());
        }
        notificationSetting.setIsEmail(isChecked);
    }

    /**
     * Turning the master off unchecks all three channel switches but keeps their stored flags. For
     * example, with isDesktop true, master off shows desktop unchecked; master on again shows it
     * checked.
     */
    private void updateUiAllOtherSetting(boolean isChecked) {
        swDesktopNotification.setChecked(isChecked ? notificationSetting.isDesktop() : isChecked);
        swMobilePushNotification.setChecked(isChecked ? notificationSetting.isPush() : isChecked);
        swEmailNotification.setChecked(isChecked ? notificationSetting.isEmail() : isChecked);
    }

    /**
     * On, it shows only the "show advanced" link and leaves the panel as it was. Off, it hides
     * both the link and the panel.
     */
    private void showOrHideAdvanceSetting(LinearLayout layout, TextView tv, boolean isChecked) {
        if (isChecked) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_email_digest:
                // Inverse of the digest mapping in setUpAllNotificationStatus. Position 0 is
                // stored as interval 1.
                digestInterval = position + 1;
                spinnerSize(view);
                notificationSetting.setDigestInterval(digestInterval);
                LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onItemSelected()"
                        + digestInterval);
                break;
            case R.id.sp_reply_email:
                // Inverse of the reply mapping. For example, position 2 is stored as (2 + 1) * 5 =
                // 15 minutes.
                replyTime = (position + 1) * 5;
                spinnerSize(view);
                notificationSetting.setReplyTime(replyTime);
                LogUtility.saveEventClickInfo("UpdateNotificationCompatActivity, onItemSelected()"
                        + replyTime);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sets the selected row's text to 14 sp, the unit used by TextView.setTextSize(float). The
     * view can be null, so that case returns early.
     */
    public void spinnerSize(View view) {
        if (view == null) {
            return;
        }
        TextView v = (TextView) view.findViewById(R.id.spinner_text);
        v.setTextSize(14);
    }

    /**
     * Routes taps on the snooze text, the show/hide advanced-setting links and the six pickers.
     * Each picker passes its own adapter and its view, and the view's id later picks which setting
     * the choice is written to.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_txtsnooze:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), snooze");
                showSnoozeNotificationDialog();
                break;
            case R.id.desktop_show_advance_setting:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), desktop show advance setting");
                toggleShowAdvanceSetting(linearLayoutNotification, tvDesktopAdvanceSetting);
                break;
            case R.id.sp_all_members_for_you:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), spinner all members for you");
                showUserSelectionDialog(desktopAdapterSpinnerPeople, v);
                break;
            case R.id.sp_all_groups:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), spinner all groups for you");
                showUserSelectionDialog(desktopAdapterSpinnerGroup, v);
                break;
            case R.id.desktop_hide_advance_setting:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), desktop hide advance setting");
                toggleHideAdvanceSetting(linearLayoutNotification, tvDesktopAdvanceSetting);
                break;
            case R.id.mobile_show_advance_setting:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), mobile show advance setting");
                toggleShowAdvanceSetting(linearLayoutMobileNotification, tvMobileAdvanceSetting);
                break;
            case R.id.sp_mobile_all_members_for_you:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), spinner mobile all members for you");
                showUserSelectionDialog(mobileAdapterSpinnerPeople, v);
                break;
            case R.id.sp_mobile_all_groups:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), spinner mobile all members for you");
                showUserSelectionDialog(mobileAdapterSpinnerGroup, v);
                break;
            case R.id.mobile_hide_advance_setting:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), mobile show advance setting");
                toggleHideAdvanceSetting(linearLayoutMobileNotification, tvMobileAdvanceSetting);
                break;
            case R.id.email_show_advance_setting:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), email show advance setting");
                toggleShowAdvanceSetting(linearLayoutEmails, tvEmailAdvanceSetting);
                break;
            case R.id.sp_onetoone_email:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), one to one email");
                showUserSelectionDialog(emailAdapterSpinnerPeople, v);
                break;
            case R.id.sp_group_email:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), group email");
                showUserSelectionDialog(emailadapterSpinnergrp, v);
                break;
            case R.id.email_hide_advance_setting:
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity, onClick(), email show advance setting");
                toggleHideAdvanceSetting(linearLayoutEmails, tvEmailAdvanceSetting);
                break;
        }
    }

    /**
     * Hides the panel and shows the given text view. Callers pass the "show advanced" link, so
     * that link comes back.
     */
    private void toggleHideAdvanceSetting(LinearLayout linearLayoutHide, TextView textViewShowAdvanceSetting) {
        linearLayoutHide.setVisibility(View.GONE);
        textViewShowAdvanceSetting.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the panel and hides the given text view. Callers pass the "show advanced" link, not
     * the hide link that the parameter name suggests.
     */
    private void toggleShowAdvanceSetting(LinearLayout linearLayoutShow, TextView textViewHideAdvanceSetting) {
        linearLayoutShow.setVisibility(View.VISIBLE);
        textViewHideAdvanceSetting.setVisibility(View.GONE);
    }

    private void showSnoozeNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateNotificationCompatActivity.this, 0);
        builder.setCancelable(true);
        builder.setTitle(R.string.label_snooze_for);
        // Tapping a row updates snoozeFor at once. The header and stored snooze change only on OK,
        // so Cancel leaves them as they were while snoozeFor keeps the last tapped row.
        builder.setSingleChoiceItems(snoozeForArrlist, snoozeFor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectItem) {
                snoozeFor = selectItem;
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity,Snooze for dialog onClick(), " + snoozeFor);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity,Snooze for dialog onClick(), cancel");
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                tvSnoozeHeader.setText(String.format(getString(R.string.snoozed_for_hours_xx),
                        snoozeForArrlist[snoozeFor]));
                // Stores the one-based value. For example, index 0 is stored as snooze 1, matching
                // the minus 1 in setUpAllNotificationStatus.
                notificationSetting.setSnooze(snoozeFor + 1);
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity,Snooze for dialog onClick(), OK");
            }
        });
        builder.create().show();
    }

    private void showUserSelectionDialog(final NotificationAdapter adapter, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateNotificationCompatActivity.this, 0);
        builder.setCancelable(true);
        if (adapter != null) {
            // The item listener does nothing itself. The selected list is read from the adapter
            // when OK is pressed.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity,userSelection dialog onClick(), cancel");
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The adapter's selected list is passed to the setting setters as is. The tapped
                // view's id decides which of the six setter pairs runs.
                ArrayList<Object> list = adapter.getSelectedItemList();
                LogUtility.saveEventClickInfo("UpdateNotificationCompactActivity,userSelection dialog onClick(), Ok");
                switch (view.getId()) {
                    case R.id.sp_all_members_for_you:
                        setSelectedItemForPeople(list, spAllMembersForYou);
                        notificationSetting.setDesktopSettingUsers(list);
                        break;
                    case R.id.sp_all_groups:
                        setSelectedItemForGroup(list, spAllGroups);
                        notificationSetting.setDesktopSettingGroups(list);
                        break;
                    case R.id.sp_mobile_all_members_for_you:
                        setSelectedItemForPeople(list, spMobileAllMembers);
                        notificationSetting.setPushSettingsUsers(list);
                        break;
                    case R.id.sp_mobile_all_groups:
                        setSelectedItemForGroup(list, spMobileAllGroups);
                        notificationSetting.setPushSettingsGroups(list);
                        break;
                    case R.id.sp_onetoone_email:
                        setSelectedItemForPeople(list, spEmailAllMembers);
                        notificationSetting.setEmailSettingsUsers(list);
                        break;
                    case R.id.sp_group_email:
                        setSelectedItemForGroup(list, spEmailAllGroups);
                        notificationSetting.setEmailSettingsGroups(list);
                        break;
                }
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Summarises a people selection. One entry shows that user's name, none shows the all-members
     * label, and for example three shows users_selected formatted with 3. Entries must be
     * UserInfo.
     */
    private void setSelectedItemForPeople(ArrayList<Object> list, TextView tv) {
        if (list.size() == 1) {
            UserInfo info = (UserInfo) list.get(0);
            tv.setText(info.getName());
        } else if (list.isEmpty()) {
            tv.setText(R.string.all_members);
        } else {
            tv.setText(String.format(getString(R.string.users_selected), list.size()));
        }
    }

    /**
     * Same summary rule for groups. One shows the group name, none shows the all-groups label, and
     * more show groups_selected with the count. Entries must be Group.
     */
    private void setSelectedItemForGroup(ArrayList<Object> list, TextView tv) {
        if (list.size() == 1) {
            Group group = (Group) list.get(0);
            tv.setText(group.name);
        } else if (list.isEmpty()) {
            tv.setText(R.string.all_groups);
        } else {
            tv.setText(String.format(getString(R.string.groups_selected), list.size()));
        }
    }

    /**
     * Sends the working clone. If it is null, nothing is sent. Exceptions from building or firing
     * the request are printed, and the activity stays open.
     */
    public void updateNotificationApiCall() {
        try {
            if (notificationSetting != null) {// proceed with api
                UpdateNotificationSettingsClientEvent notificationSettingsClientEvent
                        = new UpdateNotificationSettingsClientEvent(getApplicationContext(), notificationSetting);
                // The callback runs on the main looper, so it may touch views, show messages and
                // finish the activity.
                notificationSettingsClientEvent.setLooper(Looper.getMainLooper());
                notificationSettingsClientEvent.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                        // On error the message is shown and the activity stays open with the edits
                        // kept. If both error and process are null, nothing happens.
                        if (error != null) {
                            Utility.showMessage(getApplicationContext(), error.getMsg());
                        } else if (process != null) {
                            try {
                                // Saves the clone before finishing, so the local settings change
                                // only after the server has accepted the update.
                                notificationSetting.save(UpdateNotificationCompatActivity.this);
                                updateNotificationSound();
                                finish();
                                Utility.showMessage(getApplicationContext(), R.string.msg_updated_notification_setting);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                notificationSettingsClientEvent.fire();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the loading state, then fetches the user's notification settings. The callback always
     * builds the adapters and clears the loading state, whether or not there is an error.
     */
    private void callApiGetUserNotificationsV2() {
        setViewState(true);
        GetUserNotificationsV2ClientEvent getUserNotificationsV2ClientEvent = new GetUserNotificationsV2ClientEvent(this);
        getUserNotificationsV2ClientEvent.setLooper(Looper.getMainLooper());
        getUserNotificationsV2ClientEvent.setListener(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                try {
                    initializeAllAdapters();
                    setViewState(false);
                    if (error != null) {
                        Utility.showMessage(UpdateNotificationCompatActivity.this, error.getMsg());
                    } else {
                        JSONObject jsonObject = (JSONObject) process;
                        // Only the notificationSettings object is used. If it is missing, the UI
                        // keeps the defaults from initView.
                        jsonObject = (JSONObject) Utility.getJsonObjectValue(jsonObject, "notificationSettings");
                        if (jsonObject != null) {
                            NotificationSettingsDAO.parseNotificationSettings(App.getInstance().getApplicationContext(), jsonObject);
                            // The clone is rebuilt after parsing so the working copy reflects the
                            // manager's current setting before the UI is filled.
                            createCloneObject();
                            setUpAllNotificationStatus();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        getUserNotificationsV2ClientEvent.fire();
    }

    /**
     * True shows the wheel, hides the content and disables Done. False does the reverse. INVISIBLE
     * is used for the content rather than GONE. Exceptions from missing views are printed and
     * ignored.
     */
    private void setViewState(boolean isViewState) {
        try {
            findViewById(R.id.loading_wheel).setVisibility(isViewState ? View.VISIBLE : View.GONE);
            findViewById(R.id.contentLayout).setVisibility(isViewState ? View.INVISIBLE : View.VISIBLE);
            flagDoneStatus = !isViewState;
            if (menuItemDone != null) {
                menuItemDone.setEnabled(isViewState ? false : true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
