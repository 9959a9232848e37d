package com.synomex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toolbar;

import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.fragment.ChatMessageFragment;
import com.synomex.fragment.NewPostOrNoteMessageFragment;
import com.synomex.fragment.NoteFragment;
import com.synomex.fragment.PostFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.NonSwipableViewPager;

import java.util.ArrayList;

/**
 * The conversation screen: the chat, and the posts and notes of the conversation unless the build
 * hides them, as pages of a pager that swipes only while the chat allows it. Its fragments are
 * platform fragments that drive the platform action bar, so the screen's toolbar is a platform
 * Toolbar set as that action bar.
 */
public class UserCommunicationActivity extends BaseActivity {

    private static final String STATE_CAPTURED_IMAGE_URI = "capturedImageURI";
    private static final int REQUEST_CODE_CAMERA = 100;

    private final ArrayList<IRotationChangeCallback> rotationChangeCallbacks = new ArrayList<IRotationChangeCallback>();
    private Toolbar chatToolbar;
    private NonSwipableViewPager viewPager;
    private SectionPagerAdapter sectionPagerAdapter;
    private Uri capturedImageURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_user_communication);
        if (savedInstanceState != null) {
            capturedImageURI = savedInstanceState.getParcelable(STATE_CAPTURED_IMAGE_URI);
        }
        setupActionBar();
        initDrawer();
        // Up goes back to the previous screen; the drawer still opens with a swipe.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        setupViewPager(extras);
        if (savedInstanceState == null && sectionPagerAdapter.getCount() > 1
                && !new SynomexPref(this).isBooleanValue("isOnBoardingChat")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isChatScreenOnBoarding", true);
            OnboardingScreenActivity.startActivity(this, bundle);
        }
    }

    private void setupActionBar() {
        chatToolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(chatToolbar);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setCustomView(R.layout.action_bar_custon_view);
        // The action bar's own up button leads back; the custom view's icon would double it.
        View navigationIcon = actionBar.getCustomView().findViewById(R.id.navigationIcon);
        if (navigationIcon != null) {
            navigationIcon.setVisibility(View.GONE);
        }
        ThemeUtils.changedActionBarBgColorByTheme(this, actionBar, authUser, BuildConfig.APP_DEFAULT_THEME);
    }

    private void setupViewPager(Bundle extras) {
        viewPager = (NonSwipableViewPager) findViewById(R.id.pager);
        sectionPagerAdapter = new SectionPagerAdapter(getFragmentManager());
        sectionPagerAdapter.addFragment(ChatMessageFragment.newInstance(extras));
        if (!BuildConfig.IS_HIDE_POST) {
            Fragment postFragment = new PostFragment();
            postFragment.setArguments(extras);
            sectionPagerAdapter.addFragment(postFragment);
        }
        if (!BuildConfig.IS_HIDE_NOTE) {
            Fragment noteFragment = new NoteFragment();
            noteFragment.setArguments(extras);
            sectionPagerAdapter.addFragment(noteFragment);
        }
        viewPager.setOffscreenPageLimit(sectionPagerAdapter.getCount());
        viewPager.setAdapter(sectionPagerAdapter);
    }

    /**
     * The platform toolbar's menu is built here from the activity and its fragments, as the
     * platform action bar would do it; AppCompat only rebuilds menus of its own action bar.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        if (chatToolbar != null) {
            Menu menu = chatToolbar.getMenu();
            menu.clear();
            if (onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
                onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = sectionPagerAdapter == null ? null : sectionPagerAdapter.getCurrentPrimaryItem();
        if (fragment instanceof ChatMessageFragment && ((ChatMessageFragment) fragment).isChatAttachViewOpen()) {
            ((ChatMessageFragment) fragment).hideChatAttachView();
        } else if (fragment instanceof ChatMessageFragment && ((ChatMessageFragment) fragment).isIntegrationViewOpen()) {
            ((ChatMessageFragment) fragment).hideIntegrationView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IRotationChangeCallback callback : new ArrayList<IRotationChangeCallback>(rotationChangeCallbacks)) {
            callback.onRotationChange(newConfig.orientation);
        }
    }

    public void addRotationChangeCallback(IRotationChangeCallback callback) {
        if (!rotationChangeCallbacks.contains(callback)) {
            rotationChangeCallbacks.add(callback);
        }
    }

    public void removeRotationChangeCallback(IRotationChangeCallback callback) {
        rotationChangeCallbacks.remove(callback);
    }

    /**
     * Keeps the output of the last camera capture that a fragment starts, so it survives the
     * recreation of this screen while the camera app is in front.
     */
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (requestCode == REQUEST_CODE_CAMERA && intent != null) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                capturedImageURI = output;
            }
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    public Uri getCapturedImageURI() {
        return capturedImageURI;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAPTURED_IMAGE_URI, capturedImageURI);
    }

    public NonSwipableViewPager getViewPager() {
        return viewPager;
    }

    /**
     * 0 is the chat page.
     */
    public void switchFragment(int index) {
        viewPager.setCurrentItem(index);
    }

    public void launchForwardActionActivity(ArrayList<Integer> msgRowIds) {
        Intent intent = new Intent(this, ForwardActionActivity.class);
        intent.putIntegerArrayListExtra("extra_forward_msg_id", msgRowIds);
        startActivity(intent);
    }

    /**
     * The bundle needs "extra_user_details" (UserInfo); "extra_unread_msg_count",
     * "extra_search_query", "extra_sort_date" and "extra_messageId" are optional.
     */
    public static void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, UserCommunicationActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void openPostOrNoteWindow(Activity activity, Message message) {
        openPostOrNoteWindow(activity, message, true);
    }

    /**
     * A note opens in the note editor, read-only with an edit button when isEditVisible is true;
     * a post opens with its comments and likes.
     */
    public static void openPostOrNoteWindow(Activity activity, Message message, boolean isEditVisible) {
        String targetDate = SynomexHelper.convertSimpleDayFormat(message.getSortDate());
        String date = SynomexHelper.convertSimpleDayFormat(message.getServerReceivedDate());
        Bundle bundle = new Bundle();
        bundle.putString("extra_message_id", message.getMessageId());
        bundle.putString("extra_sender_id", message.getSender());
        bundle.putString("extra_target_id", message.getTarget());
        bundle.putString("extra_message_content", message.getMessageText().getMsgData());
        bundle.putInt("extra_message_type", message.getType());
        bundle.putInt("extra_chat_type", message.getChatType());
        bundle.putString("extra_message_received_date", date == null ? targetDate : date);
        bundle.putLong("extra_message_score", message.messageScore);
        bundle.putInt("extra_message_added_action", message.addedAction);
        if (message.getType() == AppConstant.MessageType.TYPE_NOTE) {
            bundle.putInt("extra_type", NewPostOrNoteMessageFragment.EDIT_NOTE);
            bundle.putBoolean("isEditVisible", isEditVisible);
        }
        UpdatePostOrNoteMessageCompActivity.startActivity(activity, bundle);
    }

    /**
     * The newest messages of the given content type (8 post, 9 note) in this conversation, at most
     * limit of them.
     */
    public static ArrayList<Message> loadNoteOrPostFromLocalDB(Context context, String target, boolean isGroup, int type, int limit) {
        ArrayList<Message> messages = new ArrayList<Message>();
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null || target == null) {
            return messages;
        }
        String orgId = Utility.getValidString(user.getOrgID()).toString();
        String typeArg = Integer.toString(type);
        String selection;
        String[] selectionArgs;
        String common = " AND ChatMessage.orgID =? AND (isMessageDelete is null OR isMessageDelete = ?) AND type =?";
        if (isGroup) {
            selection = "target =?" + common;
            selectionArgs = new String[]{target, orgId, Boolean.toString(false), typeArg};
        } else {
            String userId = user.getUserId();
            selection = "((sender =? AND target =?) OR (sender =? AND target =?))" + common;
            selectionArgs = new String[]{userId, target, target, userId, orgId, Boolean.toString(false), typeArg};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Tables.ChatMessageTableModel.CONTENT_URI_JOIN, null,
                    selection, selectionArgs, "sortDate DESC LIMIT " + limit);
            while (cursor != null && cursor.moveToNext()) {
                Message message = Message.getMessageFromCursorV2(context, cursor);
                if (message != null) {
                    messages.add(message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Tells the open chat that every post (8) or note (9) of the conversation was deleted.
     */
    public static void broadcastIntentPostOrNoteDeleted(Context context, int type) {
        Intent intent = new Intent("${applicationId}.ALL_POST_OR_NOTE_DELETED");
        intent.putExtra("messageType", type);
        context.sendBroadcast(intent);
    }

    /**
     * Pages platform fragments (the support pager adapters take support fragments only). The
     * primary page alone shows its menu.
     */
    public static class SectionPagerAdapter extends PagerAdapter {

        private final FragmentManager fragmentManager;
        private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private FragmentTransaction transaction;
        private Fragment currentPrimaryItem;

        public SectionPagerAdapter(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            String tag = "section:" + container.getId() + ":" + position;
            // A retained fragment of an earlier instance of the screen takes the new one's place.
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.attach(fragment);
                fragments.set(position, fragment);
            } else {
                fragment = fragments.get(position);
                transaction.add(container.getId(), fragment, tag);
            }
            if (fragment != currentPrimaryItem) {
                fragment.setMenuVisibility(false);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.detach((Fragment) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if (fragment != currentPrimaryItem) {
                if (currentPrimaryItem != null) {
                    currentPrimaryItem.setMenuVisibility(false);
                }
                fragment.setMenuVisibility(true);
                currentPrimaryItem = fragment;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }

        public Fragment getCurrentPrimaryItem() {
            return currentPrimaryItem;
        }
    }
}
