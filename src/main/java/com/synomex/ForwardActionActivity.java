/*
 * Receives Android share intents carrying one or several items, plus in-app forward requests, and
 * lets the user pick a recipient from recent-chat, people and group tabs before sending. onCreate
 * turns away users with no stored user id and multi-item shares of more than ten items. It then
 * copies the intent extras into a bundle, adds share flags and the shared text or URIs, and gives
 * that bundle to every tab fragment. The static performShareAction overloads and the forward
 * methods take the chosen recipient, send through ChatManager or MessageFileUtility, open a chat
 * screen and finish the activity.
 */
package com.synomex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.synomex.delegate.OnPageChangeListener;
import com.synomex.delegate.OnTabSelectedListenerImpl;
import com.synomex.delegate.TabLayoutOnPageChangeListenerImpl;
import com.synomex.fragment.RecentChatFragment;
import com.synomex.fragment.SelectGroupFragment;
import com.synomex.fragment.SelectPeopleGroupFragment;
import com.synomex.model.Message;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MessageFileUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;

/**
 * Forward Share Action..
 */
public class ForwardActionActivity extends BaseCompatActivity {

    private static final String TAG = ForwardActionActivity.class.getSimpleName();
    private TabLayout tabLayout;
    /**
     * Index of the tab to open first, read from the "selected_tab" extra; it stays 0, the recent
     * tab, when the key is absent.
     */
    private int position;
    private ViewPager viewPager;
    /**
     * Starts as an empty bundle but is replaced by the intent extras in onCreate and in
     * isCheckMultipleMediaLimit. The same object goes to all three tab fragments, so share keys
     * added before setupViewPagerAdapter reach every tab.
     */
    private Bundle bundle = new Bundle();
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry, and pans the window rather than resizing it if the
        // keyboard is opened later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        SynomexPref authenticatedUser = new SynomexPref(this);
        String userId = authenticatedUser.getUserId();
        // An empty stored user id means nobody is signed in, so the share is refused before any
        // layout is inflated.
        if (TextUtils.isEmpty(userId)) {
            Utility.showMessage(this, R.string.error_msg_not_authenticated);
            finish();
        } else if (isCheckMultipleMediaLimit()) {
            Utility.showMessage(App.getInstance().getApplicationContext(), R.string.error_msg_cannot_shared_more_items);
            finish();
        } else {
            setContentView(R.layout.activity_send_to);
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // The share keys added below are written into the intent's own extras, so they travel
            // alongside whatever the sending app supplied.
            bundle = getIntent().getExtras();

         /* If share intent action is called via image or text */
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                // Text/plain shares put the text in the bundle and set file type 0, which the
                // performShareAction overloads send as a plain text message. Any other MIME type
                // is stored as a stream URI under "extra_share_file_path".
                bundle.putBoolean("extra_is_share_with", true);
                if (type.startsWith("text/plain")) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT); // Handle text being sent
                    bundle.putString("extra_share_text_message", sharedText);
                    bundle.putInt("extra_share_file_type", 0);
                } else {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    bundle.putParcelable("extra_share_file_path", imageUri);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                // Multi-item shares keep the whole URI list under the same "extra_share_file_path"
                // key as single shares; the "extra_share_with_multiple" flag tells them apart.
                bundle.putBoolean("extra_is_share_with", true);
                bundle.putBoolean("extra_share_with_multiple", true);
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                bundle.putParcelableArrayList("extra_share_file_path", imageUris);
            }

            // Covers launches that carry no extras, where the tab index stays at its default.
            if (bundle != null)
                position = bundle.getInt("selected_tab");

            // Both steps look up views, so they must run after setContentView; the toolbar is set
            // up before the tabs.
            setupToolbar();
            initView();
        }
    }

    /**
     * Checking multiple media share limit for a time.
     *
     * @return true if more than 10 items are shared at once
     */
    private boolean isCheckMultipleMediaLimit() {
        // Only ACTION_SEND_MULTIPLE with a non-null MIME type is checked. For example, 11 URIs
        // return true and 10 return false. A missing list or any thrown exception gives false, so
        // the share goes ahead. As a side effect, bundle is set to the intent extras.
        try {
            String action = getIntent().getAction();
            String type = getIntent().getType();
            bundle = getIntent().getExtras();

        /* If share intent action is called multiple photo */
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null && imageUris.size() > 10) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Init view layout.
     */
    private void initView() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Fill gravity spreads the three tabs evenly across the full width.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The adapter is set before setupWithViewPager so the tabs take their titles from the
        // adapter's pages.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListenerImpl(tabLayout, new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MainActivity.PagerAdapter adapter = (MainActivity.PagerAdapter) viewPager.getAdapter();
                Fragment fragment = adapter.getItem(position);
                if (fragment != null && fragment instanceof SelectGroupFragment) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        }));
        tabLayout.setOnTabSelectedListener(new OnTabSelectedListenerImpl(viewPager));
        // A limit of 3 keeps the two hidden tab fragments alive while one is shown, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(3);
        // Opens the tab requested through "selected_tab"; ViewPager clamps an index outside 0..2
        // to the nearest page.
        viewPager.setCurrentItem(position);

        ThemeUtils.changedTabLayoutBgColorByTheme(this, (TabLayout) tabLayout, authUser);

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_send_to);
        setColorizeToolbar(toolbar);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void setToolbarTitle(String Title) {
        toolbar.setTitle(Title);
    }

    private void setupViewPager(ViewPager viewPager) {
        setupViewPagerAdapter(viewPager);
    }

    /**
     * Setup View Pager Adapter.
     *
     * @param viewPager the pager that receives the recent, people and group tabs
     */
    private void setupViewPagerAdapter(ViewPager viewPager) {
        // The order of addFragment calls fixes the tab indices: 0 recent chats, 1 people, 2
        // groups. The "selected_tab" value depends on this order. Each fragment receives the same
        // bundle with the share data.
        MainActivity.PagerAdapter adapter = new MainActivity.PagerAdapter(getSupportFragmentManager());

        Fragment fragment = RecentChatFragment.newInstance(this, bundle);
        adapter.addFragment(fragment, getString(R.string.recent_tab));

        Fragment fragment1 = SelectPeopleGroupFragment.newInstance(ForwardActionActivity.this, bundle);
        adapter.addFragment(fragment1, getString(R.string.people_tab));

        Fragment fragment2 = SelectGroupFragment.newInstance(this, bundle);
        adapter.addFragment(fragment2, getString(R.string.group_tab));

        viewPager.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + " , onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        boolean flag = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen without sending anything.
            case android.R.id.home:
                finish();
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    /**
     * Saves the tab index through SynomexPref; nothing in this activity reads it back.
     */
    public void setLastSelectedTab(int position) {
        SynomexPref synomexPref = new SynomexPref(this);
        synomexPref.setLastSelectedTab(position);
    }

    /**
     * Shows a confirmation dialog naming the recipient. On OK it sends to the group when groupId
     * is non-empty, otherwise to userId. File type 0 sends msg as text; any other value sends the
     * file at imageUri. It then opens MainActivity for that recipient and finishes the calling
     * activity. If any step throws, the error is logged and the remaining steps, including
     * finishing, are skipped.
     */
    public static void performShareAction(final Activity activity, final UserInfo userInfo, final String msg, final Uri imageUri, final int fileTypeExtra) {
        String titleMsgDialog = String.format(activity.getResources().getString(R.string.share_message_dialog), userInfo.name);
        Utility.showAlertMessageDialogAppCompact(activity, titleMsgDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                LogUtility.saveEventClickInfo(TAG + " , performShareAction() onClick(), OK");
                try {
                /* Share Message */
                    boolean isGroup = !TextUtils.isEmpty(userInfo.groupId);
                    String targetId;

                    if (isGroup) {
                        targetId = userInfo.groupId;
                    } else {
                        targetId = userInfo.userId;
                    }

                    if (fileTypeExtra == 0) {
                        ChatManager chatManager = ChatManager.getInstance(activity);
                        chatManager.sendMessage(msg, targetId, isGroup);

                    } else {
                        // Resolves the URI to a file. A file message is built from that file's
                        // name and attached back to the utility before processMediaFile is called.
                        MessageFileUtility fileUtility = new MessageFileUtility(activity, imageUri);
                        String fileName = fileUtility.getFile().getName();
                        Message message = Message.createMessageForFile(activity, fileUtility, fileName, targetId, isGroup);
                        fileUtility.setMessage(message);
                        fileUtility.processMediaFile();
                    }

                    MainActivity.launchMainActivity(activity, userInfo, true);

                    dialog.dismiss();
                    activity.finish();
                } catch (Exception ex) {
                    LogUtility.printErrorMessage(TAG + ":performShareAction", ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Follows the same flow as the single-URI overload, but sends one file message per URI in list
     * order. With a null list and a nonzero file type, nothing is sent, yet MainActivity still
     * opens and the activity still finishes.
     */
    public static void performShareAction(final Activity activity, final UserInfo userInfo, final String msg, final ArrayList<Uri> imageUris, final int fileTypeExtra) {
        String titleMsgDialog = String.format(activity.getResources().getString(R.string.share_message_dialog), userInfo.name);
        Utility.showAlertMessageDialogAppCompact(activity, titleMsgDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                LogUtility.saveEventClickInfo(TAG + " , performShareAction() onClick(), OK");
                try {
                /* Share Message */
                    boolean isGroup = !TextUtils.isEmpty(userInfo.groupId);
                    String targetId;

                    if (isGroup) {
                        targetId = userInfo.groupId;
                    } else {
                        targetId = userInfo.userId;
                    }

                    if (fileTypeExtra == 0) {
                        ChatManager chatManager = ChatManager.getInstance(activity);
                        chatManager.sendMessage(msg, targetId, isGroup);

                    } else if (imageUris != null) {

                        for (Uri imageUri : imageUris) {
                            MessageFileUtility fileUtility = new MessageFileUtility(activity, imageUri);
                            String fileName = fileUtility.getFile().getName();
                            Message message = Message.createMessageForFile(activity, fileUtility, fileName, targetId, isGroup);
                            fileUtility.setMessage(message);
                            fileUtility.processMediaFile();
                        }
                    }

                    MainActivity.launchMainActivity(activity, userInfo, true);

                    dialog.dismiss();
                    activity.finish();
                } catch (Exception ex) {
                    LogUtility.printErrorMessage(TAG + ":performShareAction", ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands the chosen recipient back to the caller under "extra_user_details" with RESULT_OK,
     * then closes the given activity, which need not be this one.
     */
    public void setActivityResult(Activity activity, UserInfo mUserInfo) {
        Intent intent = new Intent();
        intent.putExtra("extra_user_details", mUserInfo);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /* Forwards a searched message after confirmation */
    public void forwardSearchMessage(final String fwdSearchMsg, final int contentType, final UserInfo userInfo) {
        // On OK, the text is sent with its content type, the recipient's conversation opens in
        // UserCommunicationActivity, and this screen finishes. Cancelling leaves the picker open.
        String msgForwardDialog = String.format(getResources().getString(R.string.forward_dialog_message), userInfo.getName());
        Utility.showAlertMessageDialogAppCompact(this, msgForwardDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                LogUtility.saveEventClickInfo(TAG + " , forwardSearchMessage() onClick(), OK");

                ChatManager chatManager = ChatManager.getInstance(ForwardActionActivity.this);
                chatManager.sendMessage(fwdSearchMsg, contentType, userInfo);

                Bundle bundle1 = new Bundle();
                bundle1.putParcelable("extra_user_details", userInfo);
                UserCommunicationActivity.startActivity(ForwardActionActivity.this, bundle1);

                finish();
            }
        });
    }

    public void forwardCommandMessage(String commandMessage, UserInfo userInfo) {
        ChatManager chatManager = ChatManager.getInstance(this);
        // Builds a text message for the recipient's target id and group flag. A null result means
        // nothing can be sent, so the activity only closes. Otherwise the message is sent over
        // REST and the recipient's conversation opens before finishing.
        Message message = chatManager.makeNewMessageObjForText(commandMessage, userInfo.getTargetId(), userInfo.isGroup());
        if (message == null) {
            finish();
        } else {
            chatManager.sendMessageViaREST(message);
            Bundle bundle1 = new Bundle();
            bundle1.putParcelable("extra_user_details", userInfo);
            UserCommunicationActivity.startActivity(this, bundle1);
            finish();
        }
    }

}
