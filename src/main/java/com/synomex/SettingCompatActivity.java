package com.synomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synomex.constant.AppConstant;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Signup.SignupWizard;
import com.synomex.service.ChatManager;
import com.synomex.service.UserManager;
import com.synomex.utils.Utility;

import org.json.JSONObject;

/**
 * The settings list. It returns RESULT_OK (request 2201 of the drawer) when a setting changed.
 */
public class SettingCompatActivity extends BaseCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The entries, in list order.
     */
    private static final int[] ENTRIES = {R.string.title_change_password, R.string.label_notifications_setting,
            R.string.title_chat_background, R.string.label_active_session, R.string.setting_last_seen,
            R.string.invite_friend, R.string.navdrawer_item_feedback, R.string.about, R.string.setting_privacy_policy,
            R.string.setting_terms_of_service, R.string.label_logout};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_settings);
        if (authUser != null) {
            setColorizeToolbar(toolbar);
        }
        String[] titles = new String[ENTRIES.length];
        for (int i = 0; i < ENTRIES.length; i++) {
            titles[i] = getString(ENTRIES[i]);
        }
        ListView listView = (ListView) findViewById(R.id.settings_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (ENTRIES[position]) {
            case R.string.title_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.string.label_notifications_setting:
                startActivity(new Intent(this, UpdateNotificationCompatActivity.class));
                break;
            case R.string.title_chat_background:
                ChatBackgroundSelectionActivity.startActivity(this);
                break;
            case R.string.label_active_session:
                startActivity(new Intent(this, ActiveSessionsActivity.class));
                break;
            case R.string.setting_last_seen:
                showLastSeenPrivacyDialog();
                break;
            case R.string.invite_friend:
                startActivity(new Intent(this, SignupAppCompActivity.class).putExtra("mode", SignupWizard.INVITE_PEOPLE));
                break;
            case R.string.navdrawer_item_feedback:
                // FeedbackFragment titles its host as a CommonActivity.
                CommonActivity.startActivity(this, CommonActivity.FragmentType.SHOW_FEEDBACK);
                break;
            case R.string.about:
                GenericPreferenceDetailsActivity.startActivity(this, GenericPreferenceDetailsActivity.PreferenceType.ABOUT);
                break;
            case R.string.setting_privacy_policy:
                WebActivity.loadWebPageForURL(AppConstant.TermOrPrivacy_URLS.PRIVACY_POLICY_URL, getString(R.string.setting_privacy_policy), this);
                break;
            case R.string.setting_terms_of_service:
                WebActivity.loadWebPageForURL(AppConstant.TermOrPrivacy_URLS.TERMS_OF_SERVICES_URL, getString(R.string.setting_terms_of_service), this);
                break;
            case R.string.label_logout:
                Utility.showAlertMessageDialogAppCompact(this, R.string.alert_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppTrackerActivity.logoutUser();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Others see either when I was last seen, or "away".
     */
    private void showLastSeenPrivacyDialog() {
        final AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null) {
            return;
        }
        String[] choices = {getString(R.string.setting_last_seen_show), getString(R.string.setting_last_seen_hide)};
        int checked = user.isLastSeenPrivacyActive() ? 0 : 1;
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.setting_last_seen)
                .setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateLastSeenPrivacy(user, which == 0 ? AuthenticatedUser.LAST_SEEN_PRIVACY_ACTIVE
                                : AuthenticatedUser.LAST_SEEN_PRIVACY_AWAY);
                    }
                })
                .show();
    }

    private void updateLastSeenPrivacy(final AuthenticatedUser user, final int privacy) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.showMessage(this, R.string.network_connection_unavailable);
            return;
        }
        UserManager.getInstance(this).updateUserLastSeenPrivacy(privacy, new ChatManager.DataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                user.setLastSeenPrivacy(privacy);
                user.update(getApplicationContext());
                setResult(RESULT_OK);
            }

            @Override
            public void onError(JSONObject error) {
                Utility.showMessage(getApplicationContext(), R.string.failed_update_profile);
            }
        });
    }
}
