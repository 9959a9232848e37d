/*
 * Shows the details screen for one group or broadcast list and lets the user act on it: rename it,
 * change its icon, mark it favourite, clone it, add, remove or hand over members, message the
 * group, and delete or leave it. The Group is resolved in onCreate from arguments or saved state,
 * then onActivityCreated fills the views and, for non-public groups, starts a CursorLoader that
 * feeds the member list. Server work goes through GroupManager, ProfileUploader and a favourite
 * event, and their callbacks post view changes to uiHandler after checking isVisible. Tapping a
 * member opens the nested ListDialogFragment, which sends the chosen action back to this fragment
 * as its target. A broadcast receiver registered in onResume and removed in onPause feeds
 * eventHandler, which can send the user back to MainActivity.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.CloneGroupActivity;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.GroupMemberAdapter;
import com.synomex.adapter.MemberContextInfoAdapter;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.backgroundtask.ProfileUploader;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.database.Tables;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IUICallBack;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.displayer.RoundedBitmapDisplayer;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.User;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.RolePermissions;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.synchronizer.FavouriteClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.CameraManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GroupManager.IGroupOprCallback, IManagerCallBack, AdapterView.OnItemClickListener, BaseFragment.OnUploadListener, IUICallBack, IRotationChangeCallback, IWebSocketClientEvent {
    public static final String TAG = GroupInfoFragment.class.getSimpleName();
    /**
     * Id of the member CursorLoader. The same value is passed when the loader is first started and
     * when it is started again after member changes, so both calls address one loader.
     */
    private static final int GROUP_MEMBER_LOADER = 17;
    /**
     * Type code handed to EditDialogFragment when the rename dialog is opened from the edit
     * button.
     */
    public static final int GROUP_NAME_TYPE = 1;
    /**
     * Created with the fragment object, so it posts to that thread's looper. Every asynchronous
     * callback that touches views goes through it, and onPause clears all of its pending work.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Current group. isFavorite and adminUserId are changed in place here, and the whole object is
     * replaced after an icon upload succeeds. It survives rotation because the instance is
     * retained.
     */
    private Group group;
    private TextView groupNameTextView, createdAtTextView;
    private ListView memberListView;
    private GroupMemberAdapter adapter;
    private static final int ADD_CONTACT_REQUEST = 1;
    /**
     * Member last sent to the system add-contact screen; set together with selUserPhoneNumber when
     * that screen is launched.
     */
    private String selUserId;
    private String selUserPhoneNumber;
    /**
     * Only the most recently shown dialog is kept. Showing another overwrites this reference, so
     * dismissProgressDialog reaches only the latest one.
     */
    private ProgressDialog progressDialog;
    private Button buttonDel, buttonMessage;
    /**
     * Copied from group.groupId in onActivityCreated. The loader query, server requests, the
     * favourite event and eventHandler all use this copy.
     */
    private String groupId;
    private ImageView groupIcon;
    /**
     * Set to true once the thumbnail bitmap is found in the app memory cache. It decides whether
     * tapping the icon opens the photo viewer or starts a new capture.
     */
    private boolean isGroupIconExist;
    /**
     * Whether non-guest users see the message button. It comes from the arguments or the saved
     * state, and defaults to false when the key is absent.
     */
    private boolean canShowMessageButton;
    private CameraManager cameraManager;
    /**
     * Last image Uri from the camera or gallery, recorded before cropping starts.
     */
    private Uri mImageCaptureUri;
    /**
     * Uploader started for the current icon change. This fragment registers itself on it both as
     * upload listener and as UI callback.
     */
    private ProfileUploader profileUploader;
    public static final String ACTION_NAVIGATE_TO_RECENT_CHAT = "${applicationId}.ACTION_NAVIGATE_TO_RECENT_CHAT";
    /**
     * A new instance is made on each onResume and unregistered in onPause.
     */
    private GroupUpdateEventReceiver mGroupUpdateEventReceiver;
    /**
     * Message code that eventHandler handles. onPause removes any queued copies of it, along with
     * code 101.
     */
    public static final int MSG_NAVIGATE_TO_RECENT_CHAT = 100;
    private LinearLayout layout;
    /**
     * Orientation recorded at creation and on each configuration change; it drives the button
     * layout.
     */
    private int currentOrientation;
    /**
     * Layout params of the message button, read again on each orientation change.
     */
    private LinearLayout.LayoutParams lp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so onCreate does not run again for them and
        // group and the other fields are not rebuilt on rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        currentOrientation = getResources().getConfiguration().orientation;
        // Saved state wins over the arguments. In both cases an absent key gives false for the
        // message button.
        if (savedInstanceState != null) {
            canShowMessageButton = savedInstanceState.containsKey("extra_can_show_msg_button") ? savedInstanceState.getBoolean("extra_can_show_msg_button") : false;
            group = savedInstanceState.getParcelable("extra_group_details");
        } else {
            canShowMessageButton = getArguments().containsKey("extra_can_show_msg_button") ? getArguments().getBoolean("extra_can_show_msg_button") : false;
            group = getArguments().getParcelable("extra_group_details");
            // The pushFragment overloads that take only an id pass no parcel, so the group is read
            // from local storage by that key. If nothing is found it stays null, and
            // onActivityCreated then closes the host activity.
            if (group == null && getArguments().containsKey("extra_group_unikey"))
                group = Group.getGroupInfo(getArguments().getString("extra_group_unikey"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_info_layout, container, false);
        initView(view);
        // This must follow initView, because handleLandscapeMode reads buttonMessage and layout,
        // which initView looks up.
        handleLandscapeMode(currentOrientation);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_view_contact_info, menu);
        // A null group shows the item as not favourite.
        setFavouriteMenuIcon(menu, group == null ? false : group.isFavorite);
        // Cloning is offered only to users who are neither guests nor restricted, and never for
        // broadcast lists. With no group loaded, the item shows for such users.
        if (!AuthenticatedUser.currentUser().isGuestUser() && !AuthenticatedUser.currentUser().isRestrictedUser() && (group == null || !group.isPublic))
            menu.findItem(R.id.action_clone_group).setVisible(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Saved values override the ones read in onCreate. Absent keys leave the current values.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            canShowMessageButton = savedInstanceState.getBoolean("extra_can_show_msg_button", canShowMessageButton);
            if (savedInstanceState.containsKey("extra_group_details"))
                group = savedInstanceState.getParcelable("extra_group_details");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handeld = true;
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            case R.id.action_favorite:
                // The flag and the menu icon are flipped before the request is sent. Type 0 is
                // sent to unfavourite and type 1 to favourite.
                if (group.isFavorite) {
                    group.isFavorite = false;
                    setFavouriteMenuItemIcon(item, group.isFavorite);
                    callFavouriteWebApi(0);
                } else {
                    group.isFavorite = true;
                    setFavouriteMenuItemIcon(item, group.isFavorite);
                    callFavouriteWebApi(1);
                }
                break;
            case R.id.action_clone_group:
                // Opens the clone screen with this group's id. The item is visible only under the
                // rules in onCreateOptionsMenu.
                CloneGroupActivity.startActivity(getActivity(), group.groupId);
                break;
            default:
                // Any id not handled here goes to the base class, and its answer is returned.
                handeld = super.onOptionsItemSelected(item);
                break;
        }
        return handeld;
    }

    /**
     * Builds and fires a favourite event for groupId with the given type, with this fragment as
     * its IWebSocketClientEvent listener. Any exception while building or firing is logged and its
     * message is shown to the user rather than thrown.
     */
    private void callFavouriteWebApi(int type) {
        try {
            FavouriteClientEvent eventHandler = new FavouriteClientEvent(getActivity(), groupId, type, 1);
            eventHandler.setListener(this);
            eventHandler.fire();
        } catch (Exception e) {
            LogUtility.printErrorMessage(GroupInfoFragment.class.getSimpleName(), e);
            Utility.showMessage(getActivity(), e.getMessage());
        }
    }

    /**
     * Looks up and styles the views each time the view is created. The edit button starts
     * invisible, and both it and the icon click are wired only when RolePermissions allows
     * editing, so without that permission tapping the icon does nothing.
     */
    private void initView(View view) {
        groupNameTextView = (TextView) view.findViewById(R.id.group_name_tv);
        createdAtTextView = (TextView) view.findViewById(R.id.group_created_at_tv);
        memberListView = (ListView) view.findViewById(R.id.participant_group_list);
        groupIcon = (ImageView) view.findViewById(R.id.group_iv_icon);
        groupNameTextView.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getAppContext()));
        createdAtTextView.setAlpha(0.5F);
        createdAtTextView.setTypeface(Typeface.DEFAULT);
        // The member list sits inside another view, so this listener decides which of them scrolls
        // while a finger is down.
        memberListView.setOnTouchListener(listViewOnTouchListener);
        memberListView.setOnItemClickListener(this);
        TextView addNewMemberView = (TextView) view.findViewById(R.id.add_participant_view);
        addNewMemberView.setOnClickListener(this);
        buttonDel = (Button) view.findViewById(R.id.delete_group_button);
        buttonDel.setOnClickListener(this);
        buttonMessage = (Button) view.findViewById(R.id.buttonMessage);
        layout = (LinearLayout) view.findViewById(R.id.button_layout);
        ImageButton buttonEdit = (ImageButton) view.findViewById(R.id.edit_button);
        buttonEdit.setVisibility(View.INVISIBLE);
        if (canEditGroup()) {
            buttonEdit.setVisibility(View.VISIBLE);
            buttonEdit.setOnClickListener(this);
            (groupIcon).setOnClickListener(this);
        }
        ThemeUtils.changedButtonStyle(buttonDel);
        // The message button is only styled here. Its click listener is attached later, in
        // showMessageButton.
        ThemeUtils.changedButtonStyle((Button) view.findViewById(R.id.buttonMessage));
        changeTextColorByTheme(view);
    }

    private void changeTextColorByTheme(View view) {
        // Colors the participants label and the count with the current user's secondary theme
        // color.
        int textColor = ContextCompat.getColor(getActivity(), ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser()));
        ((TextView) view.findViewById(R.id.participants_tv)).setTextColor(textColor);
        ((TextView) view.findViewById(R.id.participants_count_tv)).setTextColor(textColor);
    }

    private void setListAdapter() {
        // Starts with no cursor, and onLoadFinished swaps the loaded cursor in. Only non-public
        // groups get an adapter, which is why the loader callbacks check it for null.
        adapter = new GroupMemberAdapter(getActivity(), null, true);
        memberListView.setAdapter(adapter);
    }

    private void setAddMemberControlVisibility(boolean isVisible) {
        // getView is null before onCreateView returns and after the view is destroyed. The check
        // stops late callbacks from failing.
        if (getView() != null) {
            getView().findViewById(R.id.add_participant_view).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets both the visibility and the click listener, so the message button responds only after
     * this has run.
     */
    private void showMessageButton(boolean isVisible) {
        if (getView() != null) {
            getView().findViewById(R.id.buttonMessage).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.buttonMessage).setOnClickListener(this);
        }
    }

    private void setDeleteButtonText(int resId) {
        buttonDel.setText(resId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before any early exit, so onActivityResult can always use it.
        cameraManager = new CameraManager(this);
        // If the group could not be resolved, the host activity is closed and nothing else is set
        // up.
        if (group == null) {
            getActivity().finish();
        } else {
            groupId = group.groupId;
            setGroupInfoToView();
            setGroupIcon();
            setToolbarTitle();
            // Broadcast lists hide the member section and start no adapter or loader. Regular
            // groups load their members, and only admins see the add control. Admins get delete
            // wording on the button, others get leave wording.
            if (group.isPublic) {
                hideMemberListUI();
                setDeleteButtonText(group.isGroupAdmin() ? R.string.delete_broadcast_list : R.string.leave_broadcast);
            } else {
                setDeleteButtonText(group.isGroupAdmin() ? R.string.delete_and_exit_group : R.string.leave_group);
                setListAdapter();
                setAddMemberControlVisibility(group.isGroupAdmin());
                getLoaderManager().initLoader(GROUP_MEMBER_LOADER, null, this);
            }
            // For guests the delete button is removed and the message button keeps its layout
            // visibility. All other users have it shown or hidden according to
            // canShowMessageButton.
            if (AuthenticatedUser.currentUser().isGuestUser())
                buttonDel.setVisibility(View.GONE);
            else
                showMessageButton(canShowMessageButton);
        }
    }

    /**
     * Casts the host to ViewContactActivity, so this fragment must live in that activity. Any
     * other host throws ClassCastException.
     */
    public void setToolbarTitle() {
        if (group.isPublic)
            ((ViewContactActivity) getActivity()).setToolbarTitle(getAppContext().getResources().getString(R.string.broadcast_info));
        else
            ((ViewContactActivity) getActivity()).setToolbarTitle(getAppContext().getResources().getString(R.string.menu_group_info));
    }

    private void hideMemberListUI() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.custom_group_participants_widget).setVisibility(View.GONE);
        }
    }

    /**
     * Starts the asynchronous icon load, then checks the memory cache for the thumbnail.
     * isGroupIconExist is only ever set to true in this class, so once an icon is found it stays
     * true for this instance. Exceptions are printed and ignored.
     */
    private void setGroupIcon() {
        try {
            setGroupProfileToView(getAppContext(), group, groupIcon);
            Bitmap bitmap = App.getInstance().addOrGetBitmapFromMemCache(group.groupProfileThumbURL);
            if (bitmap != null) {
                isGroupIconExist = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing for a null group. A missing name is passed to the loader as an empty string.
     */
    private void setGroupProfileToView(Context context, Group group, ImageView imageView) {
        if (group != null) {
            String displayName = Utility.isEmpty(group.name) ? "" : group.name;
            AsyncImageLoader loader = new AsyncImageLoader(context);
            loader.displayImage(group.groupProfileThumbURL, displayName, imageView);
        }
    }

    /**
     * Passes only the group id, so onCreate looks the group up locally and the message button flag
     * defaults to false.
     */
    public static GroupInfoFragment pushFragment(Context context, String groupId, boolean isBackstack) {
        GroupInfoFragment groupFragment = new GroupInfoFragment();
        Bundle args = new Bundle();
        args.putString("extra_group_unikey", groupId);
        groupFragment.setArguments(args);
        // Each pushFragment variant replaces the container content through SynomexHelper,
        // optionally adding it to the back stack, and returns the new instance.
        SynomexHelper.fragmentTransaction(TAG, R.id.container, groupFragment, context, isBackstack);
        return groupFragment;
    }

    /**
     * Same as the id-only variant, but it also says whether the message button may show.
     */
    public static GroupInfoFragment pushFragment(Context context, String groupId, boolean canShowMsgButton, boolean isBackstack) {
        GroupInfoFragment groupFragment = new GroupInfoFragment();
        Bundle args = new Bundle();
        args.putString("extra_group_unikey", groupId);
        args.putBoolean("extra_can_show_msg_button", canShowMsgButton);
        groupFragment.setArguments(args);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, groupFragment, context, isBackstack);
        return groupFragment;
    }

    /**
     * Passes the whole Group as a parcel, so onCreate skips the storage lookup.
     */
    public static GroupInfoFragment pushFragment(Context context, Group group, boolean canShowMsgButton, boolean isBackstack) {
        GroupInfoFragment groupFragment = new GroupInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_group_details", group);
        args.putBoolean("extra_can_show_msg_button", canShowMsgButton);
        groupFragment.setArguments(args);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, groupFragment, context, isBackstack);
        return groupFragment;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.buttonMessage:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Button message");
                // Describes the group as a UserInfo carrying its name, id and allowed transmission
                // types, opens the conversation for it, then closes this host.
                UserInfo groupInfo = new UserInfo();
                groupInfo.name = group.name;
                groupInfo.groupId = group.groupId;
                groupInfo.allowedTransmissionMediumType = group.allowTransmissionType;
                Bundle newBundle = new Bundle();
                newBundle.putParcelable("extra_user_details", groupInfo);
                UserCommunicationActivity.startActivity(getActivity(), newBundle);
                getActivity().finish();
                break;

            case R.id.add_participant_view:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Add participant view");
                openAddSingleMemberFragment();
                break;

            case R.id.group_iv_icon:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Group icon");
                handleOnGroupIconClick();
                break;

            case R.id.edit_button:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), EDIT GROUP IMAGE");
                // The title depends on whether this is a broadcast. The dialog gets the name
                // currently shown and has this fragment set as its target.
                String title = getString(group.isPublic ? R.string.edit_broadcast_name_screen_title : R.string.edit_group_name_screen_title);
                BaseFragment fragDialog = EditDialogFragment.newInstance(title, groupNameTextView.getText().toString(), GROUP_NAME_TYPE);
                fragDialog.setTargetFragment(this, 0);
                SynomexHelper.fragmentTransaction(EditDialogFragment.TAG, R.id.container, fragDialog, getActivity(), true);
                break;

            case R.id.delete_group_button:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), DELETE AND EXIT GROUP");
                // The confirmation text comes from getAlertMsgResIdForGroup and is formatted with
                // the displayed name. Confirming runs deleteGroupListener.
                Utility.showAlertMessageDialogAppCompact(getActivity(), String.format(getResources().getString(getAlertMsgResIdForGroup(group)),
                        groupNameTextView.getText().toString()), deleteGroupListener);
                break;

            default:
                break;
        }
    }

    /**
     * With a cached icon, opens the profile photo screen using the group's picture path, key and
     * thumbnail. Without one, starts image capture, whose result returns through onActivityResult.
     */
    private void handleOnGroupIconClick() {
        if (isGroupIconExist) {
            Bundle args = UserProfilePhotoFragment.createProfilePhotoBundleData(group.profilePicPath, groupId, group.name,
                    group.groupProfileKey, group.groupProfileThumbURL, true, group.isPublic, null);
            UserProfileActivity.launchUserProfileActivity(getActivity(), args);
        } else {
            cameraManager.captureImageInitialization(getActivity(), this);
        }
    }

    private void setGroupInfoToView() {
        SynomexPref mBeepsPref = new SynomexPref(getActivity());
        String adminUserName;
        // The admin is shown as the label_you text when adminUserId equals the user id saved in
        // preferences. A null adminUserId goes to the display-name lookup instead.
        if (group.adminUserId != null && group.adminUserId.equals(mBeepsPref.getUserId())) {
            adminUserName = Utility.getResString(R.string.label_you);
        } else {
            adminUserName = User.getDisplayName(getActivity(), group.adminUserId);
        }
        groupNameTextView.setText(TextUtils.isEmpty(group.name) ? "" : group.name);
        // created_on_xx receives the admin name, or an empty string, and the creation time
        // converted from UTC to local time.
        createdAtTextView.setText(String.format(getString(R.string.created_on_xx),
                TextUtils.isEmpty(adminUserName) ? "" : adminUserName,
                SynomexHelper.showGroupCreatedTime(Utility.convertUTCDateToLocalDate(group.createdAt))));
    }

    /**
     * Called from the member dialog. Builds a request group holding one member and asks for
     * confirmation. Only after confirming is the removal sent, and its result comes back through
     * the IGroupOprCallback methods.
     */
    public void removeGroupMember(Member member) {
        final Group group = createGroupObject(member);
        Utility.showAlertMessageDialogAppCompact(getActivity(), String.format(getString(R.string.remove_xx_from_xx_group), member.name, group.name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GroupManager.getInstance().removeGroupMembers(group, GroupInfoFragment.this);
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a Group used only for the request, separate from the group field. It carries groupId,
     * the name currently shown (an empty string if blank) and just the given member.
     */
    private Group createGroupObject(Member members) {
        Group group = new Group();
        group.groupId = groupId;
        group.name = TextUtils.isEmpty(groupNameTextView.getText().toString()) ? "" : groupNameTextView.getText().toString();
        group.groupMembers = new ArrayList<Member>();
        group.groupMembers.add(members);
        return group;
    }

    /**
     * List variant. The members are copied into a fresh list, so later changes to the argument do
     * not reach the request.
     */
    private Group createGroupObject(ArrayList<Member> members) {
        Group group = new Group();
        group.groupId = groupId;
        group.name = TextUtils.isEmpty(groupNameTextView.getText().toString()) ? "" : groupNameTextView.getText().toString();
        group.groupMembers = new ArrayList<Member>();
        group.groupMembers.addAll(members);
        return group;
    }

    /**
     * Without a network only a message is shown. Otherwise a progress dialog stays up until the
     * add result arrives, and a member built from the user's id, phone and display name is sent.
     */
    public void addNewParticipant(UserInfo user) {
        if (!Utility.isNetworkAvailable(getAppContext())) {
            Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
        } else {
            showProgressDialog();
            Member member = new Member();
            member.userId = user.userId;
            member.groupId = groupId;
            member.phoneNumber = user.phoneNumber;
            member.name = user.getDisplayName(-1);
            Group group = createGroupObject(member);
            GroupManager.getInstance().addGroupMember(group, this);
        }
    }

    /**
     * A null or empty selection does nothing, not even show a message. A list of three users
     * becomes one request with three members, sent through addDeleteGroupMember with true.
     */
    public void addNewParticipant(ArrayList<UserInfo> selMembers) {
        if (!Utility.isNetworkAvailable(getAppContext())) {
            Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
        } else if (selMembers != null && !selMembers.isEmpty()) {
            showProgressDialog();
            if (selMembers != null) {
                ArrayList<Member> dataSet = new ArrayList<>();

                for (UserInfo user : selMembers) {
                    Member member = new Member();
                    member.userId = user.userId;
                    member.groupId = groupId;
                    member.phoneNumber = user.phoneNumber;
                    member.name = user.getDisplayName(-1);
                    dataSet.add(member);
                }
                Group group = createGroupObject(dataSet);
                GroupManager.getInstance().addDeleteGroupMember(group, true, this);
            }
        }
    }

    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait_a_moment));
        // Before Lollipop the dialog window gets a transparent background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    /**
     * Handles a dialog that was never shown or is already closed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Selects the active members of this group: rows whose groupRefId matches, whose isDelete
        // equals the text false and whose deletedDate is zero. For groupId g1 the arguments are g1
        // and false.
        String selection = "groupRefId =? AND isDelete =? AND deletedDate = 0";
        String[] selectionArgs = {String.valueOf(groupId), Boolean.toString(false)};
        CursorLoader cursorLoader = new CursorLoader(getActivity(), Tables.GroupMemberTableModel.CONTENT_URI_GET_MEMBER_DETAILS, null, selection, selectionArgs, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Ignored when there is no adapter, as for broadcast lists. The loader owns the cursor, so
        // it is swapped in rather than changed, and the old cursor is left for the loader to
        // close.
        if (adapter != null) {
            adapter.swapCursor(cursor);
            showGroupMemberCount();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor reference before the loader closes it.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Shows the row count padded with spaces, so four members give " 4 ". A count of zero leaves
     * the label as it was.
     */
    private void showGroupMemberCount() {
        int count = adapter.getCount();
        if (count > 0) {
            ((TextView) getView().findViewById(R.id.participants_count_tv)).setText(String.format(" %s ", String.valueOf(count)));
        }
    }

    @Override
    public void onRequestResponseSuccess(GroupManager.GroupOperations operation) {
        // Member changes refresh the list on the handler, but only if the fragment is still
        // visible. Removing the group or leaving a broadcast sends the user to MainActivity.
        switch (operation) {
            case ADD_GROUP_MEMBER:
            case REMOVE_GROUP_MEMBER:
            case ADD_REMOVE_GROUP_MEMBER:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            dismissProgressDialog();
                            // Calls BaseFragment.initLoader with true for the member loader, then
                            // notifies the adapter so the list redraws.
                            initLoader(true, GROUP_MEMBER_LOADER, GroupInfoFragment.this);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                adapter.notifyDataSetInvalidated();
                            }
                        }
                    }
                });
                break;
            case REMOVE_GROUP:
            case LEAVE_BROADCAST:
                navigateToMainActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Posted to uiHandler, and skipped if the fragment is hidden or its activity is gone.
     */
    private void navigateToMainActivity() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible() && getActivity() != null) {
                    MainActivity.launchMainActivity(getActivity());
                }
            }
        });
    }

    @Override
    public void onRequestFailed(GroupManager.GroupOperations operation) {
        // Member failures only close the progress dialog and show no message. Delete or leave
        // failures show failed_delete_group.
        switch (operation) {
            case ADD_GROUP_MEMBER:
            case REMOVE_GROUP_MEMBER:
            case ADD_REMOVE_GROUP_MEMBER:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            dismissProgressDialog();
                        }
                    }
                });
                break;
            case REMOVE_GROUP:
            case LEAVE_BROADCAST:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            Utility.showMessage(getAppContext(), R.string.failed_delete_group);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Checks the network first, then the socket connection. With no socket it asks GroupManager to
     * reconnect and reports a server error, so the user has to try again. The old name is captured
     * before the request so that onError can put it back.
     */
    public void updateGroupName(final int type, final String groupName) {
        if (!Utility.isNetworkAvailable(getAppContext())) {
            Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
        } else if (!GroupManager.getInstance().isSocketIOConnected()) {
            GroupManager.getInstance().retryConnect();
            Utility.showMessage(getAppContext(), R.string.error_msg_server_connection_error);
        } else {
            final String oldName = groupNameTextView.getText().toString();
            GroupManager.getInstance().updateGroupName(groupId, groupName, new ChatManager.DataListener<JSONObject>() {

                @Override
                public void onSuccess(JSONObject obj) {
                    LogUtility.printInfoMessage(TAG + ":updateGroupName :: onSuccess");
                    // On success the stored group is renamed first, then the view, and then a
                    // profile broadcast carries the new name.
                    Group.updateGroupName(groupId, groupName);
                    updateGroupNameUI(groupName);
                    Utility.updateProfileBroadcastReceiver(groupId, groupName);
                }

                @Override
                public void onError(JSONObject obj) {
                    LogUtility.printInfoMessage(TAG + ":updateGroupName :: onError");
                    updateGroupNameUI(oldName);
                    Utility.showMessage(getAppContext(), R.string.failed_update_group);
                }
            });
        }
    }

    /**
     * The text change is posted to uiHandler and dropped if the fragment is no longer visible.
     */
    protected void updateGroupNameUI(final String groupName) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    groupNameTextView.setText(groupName);
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Cancellations and unknown request codes are
        // ignored, and any exception is printed.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    // photo taken with the camera
                    case 100:
                        // The camera and gallery paths both name the crop output after the group
                        // and start cropping. The cropped image comes back under code 106.
                        mImageCaptureUri = cameraManager.getOutputUri();
                        cameraManager.setFileName(group.name);
                        cameraManager.doCrop(true);
                        break;
                    // photo picked from the gallery
                    case 103:
                        if (data != null) {
                            mImageCaptureUri = data.getData();
                            cameraManager.setOutputUri(mImageCaptureUri);
                            cameraManager.setFileName(group.name);
                            cameraManager.doCrop(true);
                        }
                        break;
                    // cropped photo
                    case 106:
                        if (data != null) {
                            final Bundle extras = data.getExtras();
                            if (extras != null) {
                                // The crop result carries the thumbnail Uri, the cropped file path
                                // and the bitmap as separate extras. A missing Uri counts as a
                                // failed picture load.
                                final Uri thumbnail = (Uri) extras.getParcelable("return-data");
                                String groupThumbIconPath = extras.getString("cropped-image-path");
                                if (!Utility.isNetworkAvailable(getAppContext())) {
                                    Utility.showMessage(getAppContext(), R.string.network_connection_not_available);
                                } else if (thumbnail == null) {
                                    Utility.showMessage(getAppContext(), getAppContext().getString(R.string.picture_load_failed));
                                } else {
                                    // The icon is dimmed to 0.4 and made unclickable while the
                                    // upload runs. Success and failure handling set alpha back to
                                    // 1.0 and make it clickable again.
                                    groupIcon.setAlpha(0.4F);
                                    groupIcon.setClickable(false);
                                    final Bitmap photo = extras.getParcelable("data");
                                    groupIcon.setImageBitmap(photo);
                                    RoundedBitmapDisplayer bitamp =
                                            new RoundedBitmapDisplayer(4);
                                    bitamp.display(photo, groupIcon);
                                    updateGroupProfilePhoto(groupThumbIconPath);
                                }
                            }
                        } else {
                            Utility.showMessage(getAppContext(), getAppContext().getString(R.string.picture_load_failed));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(ServiceResponse res) {
        // Upload success reported through OnUploadListener. It works out the cropped file path
        // from the group name, stores the date and path, refreshes the cache and reloads the icon.
        // Nothing happens if group is null.
        if (group != null) {
            Utility.showMessage(getAppContext(), getAppContext().getString(R.string.group_icon_updated));
            String croppedPath = CameraManager.setUpCroppedFile(group.name).getAbsolutePath();
            processGroupProfileUpdatedResponse(getActivity(), croppedPath, res, group, groupIcon);
            setGroupIcon();
        }
    }

    /**
     * Static so other screens can reuse it. The server's imageUpdateDate is used when present;
     * otherwise the current time in UTC is formatted as year-month-day, a T, the time with
     * milliseconds and a Z suffix. The date and path are stored before the memory cache entry
     * under the group id is updated.
     */
    public static void processGroupProfileUpdatedResponse(Activity activity, String croppedPath, ServiceResponse res,
                                                          Group group, ImageView groupIcon) {
        group.imageUpdateDate = getGroupProfileUpdatedImageDate(res);
        group.profilePicPath = croppedPath;
        if (group.imageUpdateDate == null) {
            group.imageUpdateDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }

        group.updateGroupProfilePictureDateAndPath();
        if (activity != null && activity instanceof Activity) {
            UserProfileFragment.updateBitMapInCache(group.groupId, croppedPath, groupIcon);
            groupIcon.setAlpha(1.0F);
            groupIcon.setClickable(true);
        }
    }

    /**
     * Variant for when there is no server response. It always stamps the current UTC time and
     * updates the cache under both the group id and the thumbnail URL.
     */
    public static void processGroupProfileUpdatedResponse(Activity activity, Group group, ImageView groupIcon) {
        String croppedPath = CameraManager.setUpCroppedFile(group.name).getAbsolutePath();
        group.profilePicPath = croppedPath;
        group.imageUpdateDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        group.updateGroupProfilePictureDateAndPath();
        if (activity != null && activity instanceof Activity) {
            UserProfileFragment.updateBitMapInCache(group.groupId, croppedPath, groupIcon);
            UserProfileFragment.updateBitMapInCache(group.groupProfileThumbURL, croppedPath, groupIcon);
            groupIcon.setAlpha(1.0F);
            groupIcon.setClickable(true);
        }
    }

    /**
     * Returns null when the body is not valid JSON. The value is cast to String, so a value of
     * another type throws ClassCastException, which is not caught here.
     */
    public static String getGroupProfileUpdatedImageDate(ServiceResponse res) {
        String groupProfileUpdateImageDate = null;
        try {
            JSONObject response = new JSONObject(res.getResponseString());
            groupProfileUpdateImageDate = (String) Utility.getJsonObjectValue(response, "imageUpdateDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupProfileUpdateImageDate;
    }

    @Override
    public void onFailure(ServiceResponse res) {
        // Reports the failure, lets the icon be tapped again and shows the default contact
        // picture.
        Utility.showMessage(getAppContext(), getString(R.string.group_icon_update_failed));
        groupIcon.setAlpha(1.0F);
        groupIcon.setClickable(true);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), (BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)));
        RoundedBitmapDisplayer bitamp =
                new RoundedBitmapDisplayer(4);
        bitamp.display(drawable.getBitmap(), groupIcon);
    }

    /**
     * Opens AddGroupMemberFragment for this group, with this fragment as its target.
     */
    private void openAddMemberFragment() {
        AddGroupMemberFragment fragment = AddGroupMemberFragment.newInstance(groupId, group.name);
        fragment.setTargetFragment(this, 0);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, getActivity(), true);
    }

    /**
     * Used by the add-participant control. Opens SelectPeopleFragment for this group, with this
     * fragment as its target.
     */
    private void openAddSingleMemberFragment() {
        SelectPeopleFragment fragment = SelectPeopleFragment.newInstance(groupId, group.name);
        fragment.setTargetFragment(this, 0);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, getActivity(), true);
    }

    /**
     * Opens the system insert-contact screen with the name and phone already filled in. The
     * finishActivityOnSaveCompleted extra asks the contacts app to return after saving, and the
     * result arrives with ADD_CONTACT_REQUEST.
     */
    public void launchAddToContactScreen(UserInfo user) {
        Intent intent;
        selUserId = user.userId;
        selUserPhoneNumber = user.phoneNumber;
        intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, user.name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, user.phoneNumber);
        startActivityForResult(intent, ADD_CONTACT_REQUEST);
    }

    /**
     * Loads the member record for this group and user first, then asks for confirmation.
     * Confirming shows a progress dialog that updateUI closes.
     */
    public void transferGroupOwnershipToOtherMember(UserInfo user) {
        final Member member = Member.getGroupMember(getAppContext(), groupId, user.userId);
        Utility.showAlertMessageDialogAppCompact(getActivity(),
                String.format(getAppContext().getString(R.string.are_you_sure_to_transfer_xx_ownership_to_xx), group.name, user.name),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = ProgressDialog.show(getActivity(), "", getAppContext().getString(R.string.please_wait_a_moment));
                        callTansferOwnerShip(groupId, member);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * On success the new admin id is set on the in-memory group and in storage before updateUI
     * checks the admin-only controls again. On error only updateUI(false) runs.
     */
    protected void callTansferOwnerShip(final String groupId, final Member member) {
        GroupManager.getInstance().transferOwnerShip(groupId, member, new ChatManager.DataListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject obj) {
                group.adminUserId = member.userId;
                Group.updateGroupAdminUserId(groupId, group.adminUserId);
                updateUI(true);

            }

            @Override
            public void onError(JSONObject obj) {
                updateUI(false);
            }
        });
    }

    /**
     * After a transfer the current user may no longer be admin, so the add control and the delete
     * button wording are worked out again from group.isGroupAdmin, and the member list is loaded
     * again.
     */
    protected void updateUI(final boolean isSuccess) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    dismissProgressDialog();
                    if (!isSuccess) {
                        Utility.showMessage(getAppContext(), getAppContext().getString(R.string.failed_to_transfer_ownership));
                    } else {
                        setAddMemberControlVisibility(group.isGroupAdmin());
                        setDeleteButtonText(group.isGroupAdmin() ? R.string.delete_and_exit_group : R.string.leave_group);
                        initLoader(true, GROUP_MEMBER_LOADER, GroupInfoFragment.this);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Shows the member action menu with this fragment as its target, so the menu's actions can
     * call back here.
     */
    private void showDialogFragment(UserInfo user, String groupId) {
        FragmentManager fm = getFragmentManager();
        ListDialogFragment dialogFragment = ListDialogFragment.newInstance(user, groupId);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(fm, "dialog");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each item is a cursor row. If getUserInfoFromCursor gives nothing or no id, the fields
        // are read straight from the memberId, userPhone, userName and groupProfileThumbURL
        // columns.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        if (cursor != null) {
            UserInfo user = UserInfo.getUserInfoFromCursor(cursor);
            if (user == null || user.userId == null) {
                if (user == null) {
                    user = new UserInfo();
                }
                user.userId = cursor.getString(cursor.getColumnIndex("memberId"));
                user.phoneNumber = cursor.getString(cursor.getColumnIndex("userPhone"));
                user.name = cursor.getString(cursor.getColumnIndex("userName"));
                user.profileThumbURL = cursor.getString(cursor.getColumnIndex("groupProfileThumbURL"));
            }
            // Tapping your own row does nothing. The user's isGroupAdmin is set to whether the
            // current user runs the group, and ListDialogFragment reads it to decide whether to
            // offer remove and transfer.
            if (!Utility.isCurrentUser(user.userId)) {
                user.isGroupAdmin = Utility.isCurrentUser(group.adminUserId);
                showDialogFragment(user, groupId);
                LogUtility.saveEventClickInfo(TAG + ", onItemClick()");
            }
        }
    }

    private boolean canEditGroup() {
        return RolePermissions.canEditGroup();
    }

    /**
     * Four outcomes: broadcast or group, admin or not. An admin of a group gets
     * delete_and_exit_group_alert_msg, and a non-admin of a broadcast gets
     * leave_xx_broadcast_alert_msg.
     */
    public static int getAlertMsgResIdForGroup(Group group) {
        int msgResId;
        if (group.isPublic)
            msgResId = group.isGroupAdmin() ? R.string.delete_and_exit_broadcast_alert_msg : R.string.leave_xx_broadcast_alert_msg;
        else
            msgResId = group.isGroupAdmin() ? R.string.delete_and_exit_group_alert_msg : R.string.leave_xx_group_alert_msg;

        return msgResId;
    }

    /**
     * Only one upload runs at a time, so if the uploader already has a running task the new photo
     * is reported as failed. Otherwise the path, a random key and both listeners are set before
     * startUpload. Any exception also ends in onFailure.
     */
    private void updateGroupProfilePhoto(String filePath) {
        try {
            profileUploader = ProfileUploader.getInstance(group);
            if (!profileUploader.isRunningTask()) {
                profileUploader.setFilePath(filePath);
                profileUploader.setKey(Utility.getRandomUUID());
                profileUploader.addListener(this);
                profileUploader.setUiCallBack(this);
                profileUploader.startUpload();
            } else {
                onFailure();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onFailure();
        }
    }

    @Override
    public void onUploadFinish(ServiceRequest request, com.synomex.model.Error error) {
        // Only reports errors. Success is handled in the onSuccess callbacks.
        if (error != null) {
            Utility.showMessage(getAppContext(), getAppContext().getResources().
                    getString(group != null && group.isPublic ? R.string.broadcast_icon_update_failed : R.string.group_icon_update_failed));
        }
    }

    /**
     * UI-callback success. Reloads the group from storage by id and replaces the field, so the
     * icon is drawn again from fresh data. It is skipped when the fragment is hidden, when groupId
     * is unset, or when the lookup finds nothing.
     */
    @Override
    public void onSuccess() {
        if (isVisible() && groupId != null) {
            final Group updatedGroup = Group.getGroupInfo(groupId);
            if (updatedGroup != null) {
                group = updatedGroup;
                try {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showMessage(getAppContext(), getString(group.isPublic ? R.string.broadcast_icon_updated : R.string.group_icon_updated));
                            processUpdateGroupProfileResponse(group, groupIcon);
                            setGroupIcon();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtility.printErrorMessage(TAG, e);
                }
            }
        }
    }

    /**
     * Also called directly by updateGroupProfilePhoto. Shows the failure, lets the icon be tapped
     * again and redraws the cached thumbnail, or the default picture if none is cached.
     */
    @Override
    public void onFailure() {
        try {
            if (isVisible()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showMessage(getAppContext(), getString(R.string.group_icon_update_failed));
                        groupIcon.setAlpha(1.0F);
                        groupIcon.setClickable(true);
                        Bitmap bitmap = App.getInstance().getBitmapFromMemCache(group.groupProfileThumbURL);
                        if (bitmap == null) {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), (BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)));
                            RoundedBitmapDisplayer bitmapDisplayer = new RoundedBitmapDisplayer(4);
                            bitmapDisplayer.display(drawable.getBitmap(), groupIcon);
                        } else
                            groupIcon.setImageBitmap(bitmap);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }

    }

    /**
     * Updates the cache entry under the thumbnail URL with the cropped file named after the group,
     * then lets the icon be tapped again.
     */
    public static void processUpdateGroupProfileResponse(Group group, ImageView groupIcon) {
        String croppedPath = CameraManager.setUpCroppedFile(group.name).getAbsolutePath();
        UserProfileFragment.updateBitMapInCache(group.groupProfileThumbURL, croppedPath, groupIcon);
        groupIcon.setAlpha(1.0F);
        groupIcon.setClickable(true);
    }

    /**
     * One row of the member action menu: the action to run and its label.
     */
    public static class MemberContextInfo {
        public MemberContextType type;
        public String text;

        public MemberContextInfo(MemberContextType message, String text) {
            this.type = message;
            this.text = text;
        }

        /**
         * Actions the menu can carry. getListItems decides which ones appear for a given member.
         */
        public enum MemberContextType {
            MESSAGE, CALL, VIEW, ADD_TO_CONTACT, REMOVE_MEMBER, TRANSFER_OWNER_SHIP, CLONE_GROUP
        }
    }

    /**
     * Admins delete the group and everyone else resigns from it. Results arrive through the
     * IGroupOprCallback methods.
     */
    private DialogInterface.OnClickListener deleteGroupListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (group.isGroupAdmin()) {
                GroupManager.getInstance().removeGroup(group.groupId, GroupInfoFragment.this);
            } else {
                GroupManager.getInstance().resignFromGroup(group.groupId, GroupInfoFragment.this);
            }
        }
    };

    /**
     * While a finger is down on the list, the parent is told not to intercept, so the list scrolls
     * instead of the enclosing view. Lifting the finger hands control back. The event is still
     * passed to the list's own onTouchEvent, and returning true marks it as consumed.
     */
    private View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            view.onTouchEvent(motionEvent);
            return true;
        }
    };

    @Override
    public void onPause() {
        // Drops all posted runnables and queued event messages so none of them runs after pause.
        // It then unregisters the receiver that onResume registered, so the two calls must stay
        // paired.
        uiHandler.removeCallbacksAndMessages(null);
        eventHandler.removeMessages(MSG_NAVIGATE_TO_RECENT_CHAT);
        eventHandler.removeMessages(101);
        super.onPause();
        getActivity().unregisterReceiver(mGroupUpdateEventReceiver);
    }

    @Override
    public void onResume() {
        // After the base resume, the host, cast to ViewContactActivity, gets an empty toolbar
        // subtitle and is refreshed.
        super.onResume();
        ((ViewContactActivity) getActivity()).setToolbarSubTitle("");
        ((ViewContactActivity) getActivity()).invalidate();
        // A new receiver feeding eventHandler is registered for two actions on every resume.
        mGroupUpdateEventReceiver = new GroupUpdateEventReceiver(eventHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NAVIGATE_TO_RECENT_CHAT);
        intentFilter.addAction("${applicationId}.ACTION_CLOSED_WINDOW");
        getActivity().registerReceiver(mGroupUpdateEventReceiver, intentFilter);
    }

    /**
     * Created with the fragment. It receives the messages sent by GroupUpdateEventReceiver.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NAVIGATE_TO_RECENT_CHAT:
                    // Shows the no-longer-a-member alert when groupId is set and the message
                    // carries an object that is either not a String or a String equal to groupId.
                    // A String naming another group is ignored. Dismissing the alert goes to
                    // MainActivity, and its wording depends on group.isPublic.
                    if (groupId != null && msg.obj != null && (!(msg.obj instanceof String) || ((String) msg.obj != null && (groupId == null || ((String) msg.obj).equals(groupId))))) {
                        Utility.showAlertMessage(getActivity(), group.isPublic ? R.string.no_longer_member_this_broadcast : R.string.no_longer_member_this_group, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.launchMainActivity(getActivity());
                            }
                        });
                    }
                    break;

                // Code 101 goes to MainActivity without asking.
                case 101:
                    MainActivity.launchMainActivity(getActivity());
                    break;
            }
        }
    };

    /**
     * Completion of the favourite event. Nothing is done with the result.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process,
                         WebSocketClientEvent eventHandler) {
    }

    @Override
    public void onRotationChange(int orientation) {
        // Applies the custom action bar layout and title again. Any failure, such as a missing
        // action bar, is printed and ignored.
        try {
            getActivity().getActionBar().setCustomView(R.layout.action_bar_layout);
            setCustomActionBarTitle(group.isPublic ? R.string.broadcast_info : R.string.menu_group_info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the host handles configuration changes itself. It updates the action
        // bar, records the new orientation and lays the buttons out again.
        super.onConfigurationChanged(newConfig);
        onRotationChange(newConfig.orientation);
        currentOrientation = newConfig.orientation;
        handleLandscapeMode(currentOrientation);
    }

    /**
     * Landscape puts the buttons side by side with margins 2, 4, 8, 4; portrait stacks them with
     * 8, 0, 8, 8. setMargins takes pixels, so these values are not scaled by screen density.
     * initView must have run first.
     */
    public void handleLandscapeMode(int newConfig) {
        lp = (LinearLayout.LayoutParams) buttonMessage.getLayoutParams();
        if (newConfig == Configuration.ORIENTATION_LANDSCAPE) {
            lp.setMargins(2, 4, 8, 4);
            buttonMessage.setLayoutParams(lp);
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            lp.setMargins(8, 0, 8, 8);
            buttonMessage.setLayoutParams(lp);
            layout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * class for showing list as dialog
     */
    public static class ListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
        /**
         * List view that shows the member actions.
         */
        ListView mylist;
        /**
         * The member this menu acts on. It is read from the arguments in onActivityCreated,
         * together with groupId.
         */
        private UserInfo userInfo;
        private String groupId;

        /**
         * Stores the member and the group id as arguments, so they survive when the dialog is
         * recreated.
         */
        public static ListDialogFragment newInstance(UserInfo user, String groupId) {
            ListDialogFragment fragment = new ListDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable("extra_user_details", user);
            args.putString("extra_group_unikey", groupId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.list_content, container, false);
            mylist = (ListView) v.findViewById(android.R.id.list);
            // The no-title feature must be requested before the dialog's content is set, which
            // DialogFragment does after onCreateView, so it is requested here.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The arguments are read here, after the list view exists, and then the menu is built
            // and bound.
            userInfo = getArguments().getParcelable("extra_user_details");
            groupId = getArguments().getString("extra_group_unikey");
            ArrayList<MemberContextInfo> cntxMenu = getListItems(userInfo);
            if (cntxMenu != null) {
                MemberContextInfoAdapter adapter = new MemberContextInfoAdapter(getActivity(), cntxMenu);
                mylist.setAdapter(adapter);
                mylist.setOnItemClickListener(this);
            }
        }

        /**
         * Message and View are always present, and Call only when there is a phone number. Remove
         * and Transfer need the current user to be neither guest nor restricted and
         * user.isGroupAdmin to be true, which the caller sets when the current user is admin.
         * Transfer also needs the chosen member to be neither guest nor restricted. An admin
         * tapping a full member with a phone number gets five rows.
         */
        private ArrayList<MemberContextInfo> getListItems(UserInfo user) {
            final ArrayList<MemberContextInfo> values = new ArrayList<MemberContextInfo>();
            String name = user.getDisplayName(-1);
            values.add(new MemberContextInfo(MemberContextInfo.MemberContextType.MESSAGE, String.format(getString(R.string.message_xx), name)));
            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                values.add(new MemberContextInfo(MemberContextInfo.MemberContextType.CALL, String.format(getString(R.string.call_xx), name)));
            }
            values.add(new MemberContextInfo(MemberContextInfo.MemberContextType.VIEW, String.format(getString(R.string.view_xx), name)));
            if (!AuthenticatedUser.currentUser().isGuestUser() && !AuthenticatedUser.currentUser().isRestrictedUser() && user.isGroupAdmin) {
                values.add(new MemberContextInfo(MemberContextInfo.MemberContextType.REMOVE_MEMBER, String.format(getString(R.string.remove_xx_from_group), name)));
                if (!user.isGuestUser() && !user.isRestrictedUser()) {
                    values.add(new MemberContextInfo(MemberContextInfo.MemberContextType.TRANSFER_OWNER_SHIP, getString(R.string.transfer_group_ownership_to_xx)));
                }
            }
            return values;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the menu before acting, so the screens the action opens are not covered by
            // it.
            dismiss();
            MemberContextInfo cntxInfo = (MemberContextInfo) parent.getAdapter().getItem(position);
            if (cntxInfo != null) {
                onContextSelectedItem(cntxInfo);
            }
        }

        /**
         * Every action is skipped when no user was passed. Actions that change the group go
         * through the target fragment, and only when it is a GroupInfoFragment.
         */
        public void onContextSelectedItem(MemberContextInfo cntxInfo) {
            if (userInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", userInfo);
                Fragment targetFragment = getTargetFragment();
                LogUtility.saveEventClickInfo(GroupInfoFragment.TAG + ", onContextSelectedItem()");
                switch (cntxInfo.type) {
                    case MESSAGE:
                        // Pops two entries off the host's back stack, then opens the conversation
                        // with the member.
                        getActivity().getFragmentManager().popBackStack();
                        getActivity().getFragmentManager().popBackStack();
                        UserCommunicationActivity.startActivity(getActivity(), bundle);
                        break;

                    case CALL:
                        if (userInfo.phoneNumber != null) {
                            Utility.makeCall(getActivity(), userInfo.phoneNumber);
                        }
                        break;

                    case VIEW:
                        ContactInfoFragment.pushFragment(getActivity(), bundle, true);
                        break;

                    case ADD_TO_CONTACT:
                        if (targetFragment != null && targetFragment instanceof GroupInfoFragment) {
                            ((GroupInfoFragment) targetFragment).launchAddToContactScreen(userInfo);
                        }

                        break;

                    case REMOVE_MEMBER:
                        if (targetFragment != null && targetFragment instanceof GroupInfoFragment) {
                            // Builds the member from the dialog's own group id and the user's
                            // display name. removeGroupMember then asks for confirmation.
                            Member member = new Member();
                            member.userId = userInfo.userId;
                            member.groupId = groupId;
                            member.name = userInfo.getDisplayName(-1);
                            ((GroupInfoFragment) targetFragment).removeGroupMember(member);
                        }

                        break;

                    case TRANSFER_OWNER_SHIP:
                        if (targetFragment != null && targetFragment instanceof GroupInfoFragment) {
                            ((GroupInfoFragment) targetFragment).transferGroupOwnershipToOtherMember(userInfo);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends a broadcast with the caller's action and the member parcelled under the key Member, so
     * receivers must read that exact key.
     */
    public static void sendBroadcastAddOrRemoveGroupMember(Context context, String action, Member member){
        Intent broadcastIntent = new Intent(action);
        Bundle extras = new Bundle();
        extras.putParcelable("Member", member);
        broadcastIntent.putExtras(extras);
        context.sendBroadcast(broadcastIntent);
    }
}
