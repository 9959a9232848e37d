/*
 * Shows one contact's details, starting from the contact passed in the fragment arguments under
 * "extra_user_details". Name and e-mail are filled at once. A cursor loader then reads that user's
 * row from the user table to fill status, phone, designation, block state and photo. The detail
 * sections start hidden in onActivityCreated and are revealed only when a matching row arrives.
 * Blocking and unblocking change the local database and the button label before the server
 * replies, and revert on error. A receiver registered in onResume and unregistered in onPause
 * posts message 101 to eventHandler, which relaunches the main activity for a guest contact.
 */
package com.synomex.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.AppTrackerActivity;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.ContactGroupsAdapter;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.broadcastreceiver.GroupUpdateEventReceiver;
import com.synomex.dao.UserFieldTagDAO;
import com.synomex.database.Tables;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.User;
import com.synomex.model.UserFieldTag;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.service.ContactManager;
import com.synomex.service.SocketManager;
import com.synomex.synchronizer.FavouriteClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MailUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.CustomHeaderWithTextView;
import com.synomex.widgets.UserFieldTagLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, IWebSocketClientEvent {
    /**
     * Loader id handed to initLoader in onActivityCreated; onCreateLoader ignores the id and
     * always builds the same query.
     */
    private static final int CONTACT_INFO_LOADER = 7;

    public static final String TAG = ContactInfoFragment.class.getSimpleName();

    private ListView groupsListView;

    private ImageView profilePic;

    private TextView statusText, lastSeenText, phoneNumberText, profileNameText;

    private UserInfo contact;

    private ContactGroupsAdapter groupsAdapter;

    private Button buttonChatMessage, buttonBlock;

    /**
     * Set from the "photoUri" column in onLoadFinished and passed to UserProfilePhotoFragment when
     * the picture is tapped, so it is null until the first load finishes.
     */
    public String photoUri;

    /**
     * A new receiver is created in each onResume, and onPause unregisters that same instance, so
     * the two calls must stay paired.
     */
    private GroupUpdateEventReceiver updateEventReceiver;

    /**
     * Receives messages from GroupUpdateEventReceiver; only what == 101 is acted on, and every
     * message is also passed to the superclass.
     */
    final Handler eventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    if (ContactInfoFragment.this.contact != null) {
                        // Only a guest contact causes the main activity to be relaunched; for any
                        // other contact the message has no effect.
                        if (ContactInfoFragment.this.contact.isGuestUser())
                            MainActivity.launchMainActivity(ContactInfoFragment.this.getActivity());
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private LinearLayout phoneLayout, statusLayout, mediaLayout, userFieldTagLayout;

    private CustomHeaderWithTextView designationLayout;

    private RelativeLayout allMediaLayout, makeCallLayout;

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps contact and photoUri across configuration changes, while
        // the views are rebuilt in onCreateView each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The arguments must be non-null and hold the contact parcelable, as pushFragment
        // arranges; later code dereferences contact, often without a null check.
        contact = getArguments().getParcelable("extra_user_details");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_info_layout, container, false);
        initView(view);
        return view;
    }

    /**
     * Initialize view elements.
     *
     * @param view view
     */
    private void initView(View view) {
        // Looks up the widgets and routes clicks to this fragment's onClick, which dispatches on
        // the clicked view's id.
        phoneLayout = (LinearLayout) view.findViewById(R.id.custom_phone_widget);
        statusLayout = (LinearLayout) view.findViewById(R.id.custom_status_widget);
        mediaLayout = (LinearLayout) view.findViewById(R.id.custom_media_widget);
        designationLayout = (CustomHeaderWithTextView) view.findViewById(R.id.custom_designation_widget);

        designationLayout.setHeader(getString(R.string.designation));

        makeCallLayout = (RelativeLayout) view.findViewById(R.id.make_call_layout);
        makeCallLayout.setOnClickListener(this);

        allMediaLayout = (RelativeLayout) view.findViewById(R.id.all_media_layout);
        allMediaLayout.setOnClickListener(this);

        phoneNumberText = (TextView) view.findViewById(R.id.phone_number_text_view);

        profileNameText = (TextView) view.findViewById(R.id.profile_name_textview);

        lastSeenText = (TextView) view.findViewById(R.id.last_seen_time);

        statusText = (TextView) view.findViewById(R.id.status_textview);

        profilePic = (ImageView) view.findViewById(R.id.profile_pic_img_view);
        profilePic.setOnClickListener(this);

        groupsListView = (ListView) view.findViewById(R.id.group_contact_list);

        buttonBlock = (Button) view.findViewById(R.id.buttonBlock);
        buttonChatMessage = (Button) view.findViewById(R.id.buttonMessage);
        userFieldTagLayout = (LinearLayout) view.findViewById(R.id.userFieldTagLayout);

        buttonBlock.setOnClickListener(this);
        buttonChatMessage.setOnClickListener(this);

        // Block and unblock both send contact.userId, so the button is hidden when there is none.
        if (contact.userId == null) {
            buttonBlock.setVisibility(View.GONE);
        }

        ((ImageView) view.findViewById(R.id.linkedImImageButton)).setOnClickListener(this);

        profileNameText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getAppContext()));
        statusText.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
        lastSeenText.setTypeface(Typeface.DEFAULT);
        TextView currentStatusTitle = (TextView) view.findViewById(R.id.current_status_title);
        // The status title takes the theme's secondary colour for the signed-in user.
        currentStatusTitle.setTextColor(getResources().getColor(ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser())));
        ThemeUtils.changedButtonStyle(buttonChatMessage);
    }

    /**
     * Runs before the loader starts, so sections stay hidden if no row is ever found for the
     * contact.
     */
    private void hideControls() {
        phoneLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        mediaLayout.setVisibility(View.GONE);
        designationLayout.setVisibility(View.GONE);
    }

    /**
     * Called only from onLoadFinished, which may hide the designation and phone sections again
     * when their values are empty.
     */
    private void showControls() {
        phoneLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        designationLayout.setVisibility(View.VISIBLE);

        // The all media section stays hidden
        mediaLayout.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: hideControls must run before initLoader, or a fast load could be followed
        // by a call that hides everything again.
        super.onActivityCreated(savedInstanceState);
        setToolbarTitle();
        setProfileNameText();
        setListAdapter();
        hideControls();
        // Tag views are added asynchronously and may appear after the loader's data.
        addUserFieldTagList();

        // Starts the user-row query with this fragment as the loader callbacks.
        initLoader(true, CONTACT_INFO_LOADER, this);
    }

    /****
     * Set the contact info title in tool bar
     */
    public void setToolbarTitle() {
        ((ViewContactActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.menu_contact_info));
    }

    /**
     * Queries the contact's field tags on ChatManager.dbQueue, then touches views only inside
     * runOnUiThread, because views may only be changed on the UI thread.
     */
    private void addUserFieldTagList() {
        ChatManager.dbQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<UserFieldTag> userTagArrayList = UserFieldTagDAO.getAllUserFieldTagForUser(getActivity(), contact.getUserId(), 1);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result hides the whole tag section; otherwise each
                            // tag with an organisation field tag gets its own view, and the others
                            // are skipped.
                            if (userTagArrayList != null && !userTagArrayList.isEmpty()){
                                userFieldTagLayout.setVisibility(View.VISIBLE);
                                for (UserFieldTag userTag : userTagArrayList) {
                                    if (userTag != null && userTag.getOrgFieldTag() != null) {
                                        View userFieldTagView = UserFieldTagLayout.getUserFieldTagLayout(getActivity(), userFieldTagLayout, userTag, null);
                                        // Each tag view gets a transparent background so the
                                        // container's background shows through.
                                        userFieldTagView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                        userFieldTagLayout.addView(userFieldTagView);
                                    }
                                }
                            } else {
                                userFieldTagLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Any failure in the query or in posting to the UI thread is printed and
                    // swallowed, leaving the tag section in its current state.
                    ex.printStackTrace();
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is tied to eventHandler so its broadcasts reach handleMessage.
        updateEventReceiver = new GroupUpdateEventReceiver(eventHandler);
        getActivity().registerReceiver(updateEventReceiver, new IntentFilter("${applicationId}.ACTION_CLOSED_WINDOW"));
        ((AppTrackerActivity) getActivity()).invalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the instance registered in onResume; the registration and this call must
        // stay in step.
        getActivity().unregisterReceiver(updateEventReceiver);
    }

    /*
     * Set the groups list adapter.
     */
    private void setListAdapter() {
        // The adapter starts with a null cursor.
        groupsAdapter = new ContactGroupsAdapter(getActivity(), null, true);
        groupsListView.setAdapter(groupsAdapter);
    }

    /**
     * Set the contact's display name and e-mail address
     */
    private void setProfileNameText() {
        if (contact != null) {
            // Uses contact.getDisplayName(-1) for the name.
            profileNameText.setText(contact.getDisplayName(-1));
            // lastSeenText shows the e-mail address here; removeUnderlines is applied to the text
            // just set.
            lastSeenText.setText(Utility.getValidString(contact.emailAddress));
            Utility.removeUnderlines(lastSeenText.getText());
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_view_contact_info, menu);
        // The favourite state comes from User.isFavorite for the user id, not from the parcelled
        // contact's flag.
        boolean isFavorite = User.isFavorite(getActivity(), contact.getUserId());
        setFavouriteMenuIcon(menu, isFavorite);
        MenuItem cloneItem = menu.findItem(R.id.action_clone_group);
        // The shared menu resource includes a group-cloning item, which does not apply to a single
        // contact.
        cloneItem.setVisible(false);// hide the "Clone this group" item
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isSelected = true;
        // Every selection is logged with its title before it is dispatched.
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        switch (item.getItemId()) {
            case R.id.action_invite:
                MailUtility.inviteFriend(getActivity());
                break;
            case R.id.action_favorite:
                // The stored state decides the direction. If the contact is a favourite, the flag
                // becomes false and 0 is sent; otherwise it becomes true and 1 is sent. The icon
                // changes before the server replies.
                if (User.isFavorite(getActivity(), contact.getUserId())) {
                    contact.setIsFavorite(false);
                    setFavouriteMenuItemIcon(item, contact.isFavorite());
                    callFavouriteWebApi(0);
                } else {
                    contact.setIsFavorite(true);
                    setFavouriteMenuItemIcon(item, contact.isFavorite());
                    callFavouriteWebApi(1);
                }
                break;

            default:
                // Unhandled ids fall through to the superclass, whose result becomes the return
                // value.
                isSelected = super.onOptionsItemSelected(item);
                break;
        }

        return isSelected;
    }

    /**
     * Call favourite webApi
     *
     * @param isFavourite
     */
    private void callFavouriteWebApi(int isFavourite) {
        // Sends 1 to mark the contact as a favourite or 0 to unmark it; onFinish is registered as
        // the listener. An exception while building or firing the event is logged and its message
        // is shown to the user.
        try {
            FavouriteClientEvent clientEvent = new FavouriteClientEvent(getActivity(), contact.getUserId(), isFavourite, 0);
            clientEvent.setListener(this);
            clientEvent.fire();
        } catch (Exception e) {
            LogUtility.printErrorMessage(ContactInfoFragment.class.getSimpleName(), e);
            Utility.showMessage(getActivity(), e.getMessage());
        }
    }

    /**
     * This method creates and pushes ContactInfoFragment
     *
     * @param pushBackStack pushed to backStack . true for pushing to back stack
     */
    public static ContactInfoFragment pushFragment(Context context, Bundle bundle, boolean pushBackStack) {
        // The bundle must hold the contact under "extra_user_details" for onCreate; the fragment
        // is placed in R.id.container under TAG.
        ContactInfoFragment fragment = new ContactInfoFragment();
        fragment.setArguments(bundle);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, pushBackStack);
        return fragment;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBlock:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Button block");
                // The label decides the action. A label equal to "Block", compared
                // case-insensitively, asks for confirmation before blocking; any other label, such
                // as the unblock text, unblocks at once without a dialog.
                if (buttonBlock.getText().toString().equalsIgnoreCase("Block")) {
                    showBlockUserAlertDialog();
                } else {
                    blockOrUnblockUserContact(false);
                }
                break;

            case R.id.profile_pic_img_view:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Profile pic image view");
                openUserProfilePhotoView();
                break;

            case R.id.buttonMessage:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Button message");
                // Opens the communication screen with the same contact under the same key, then
                // calls onBackPressed so this info screen is left.
                Bundle newBundle = new Bundle();
                newBundle.putParcelable("extra_user_details", contact);
                UserCommunicationActivity.startActivity(getActivity(), newBundle);
                getActivity().onBackPressed();
                break;

            case R.id.all_media_layout:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), All media");
                MediaFragment.newInstance(getActivity());
                break;

            case R.id.make_call_layout:
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Make call");
                // The phone number is passed to makeCall as it is, even if null or empty.
                if (contact != null)
                    Utility.makeCall(getActivity(), contact.phoneNumber);
                break; 
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every column of the user-table rows whose userId equals the contact's, with no
        // sort order.
        String selection = "userId =?";
        String[] selArguments = new String[]{contact.userId};
        CursorLoader cursorLoader = new CursorLoader(getActivity(), Tables.UserTableModel.CONTENT_URI, null, selection, selArguments, null);
        return cursorLoader;
    }

    /*
     * (non-Javadoc)
     * @see android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;
        try {
            // Only the first row is used; an empty or null cursor leaves every detail section
            // hidden.
            if (cursor != null && cursor.moveToFirst()) {

                String lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String phNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String phNo = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String designation = cursor.getString(cursor.getColumnIndex("adressBookContactName"));
                // The flag is stored as text: Boolean.parseBoolean gives true only for "true" in
                // any case, so "1" or null count as not blocked.
                boolean isBlocked = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isBlocked")));

                photoUri = cursor.getString(cursor.getColumnIndex("photoUri"));

                // The stored time is converted from UTC to local time before formatting.
                lastSeen = SynomexHelper.getLastSeenMessageTime(Utility.convertUTCDateToLocalDate(lastSeen));

                statusText.setText(status);
                phoneNumberText.setText(phNumber);
                designationLayout.setText(designation);

                // Sections are shown first, then designation and phone are hidden again when
                // empty, e.g. an empty phone number hides the call row.
                showControls();
                if (TextUtils.isEmpty(designation)){
                    designationLayout.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(phNo)){
                    phoneLayout.setVisibility(View.GONE);
                }

                // Only the blocked case changes the label; for an unblocked user the label is left
                // as it is.
                if (isBlocked) {
                    buttonBlock.setText(R.string.unblock);
                }

                String name;
                // An empty name is passed as "" to the image loader, along with the thumbnail URL
                // and the target view.
                name = (Utility.isEmpty(contact.name)) ? "" : contact.name;
                AsyncImageLoader imageLoader = new AsyncImageLoader(getAppContext());
                imageLoader.displayImage(contact.getProfileThumbURL(),
                        name,
                        profilePic);
            }
        } catch (Exception ex){
            // A missing column or a parse failure is printed and swallowed, and views set before
            // the failure keep their new values.
            ex.printStackTrace();
        }
        // The cursor is not closed here: the loader owns it and closes it when it is replaced or
        // reset.
    }

    /*
     * (non-Javadoc)
     * @see android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * display alert dialog to block user
     */
    private void showBlockUserAlertDialog() {
        // Confirming the dialog blocks the user; the button index passed to the listener is
        // ignored.
        Utility.showAlertMessageDialog(getActivity(), R.string.block_user_alert_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockOrUnblockUserContact(true);
            }
        });
    }


    /***
     * Block/ unblock user
     *
     * @param blocked true-block, false -unblock
     */
    public void blockOrUnblockUserContact(final boolean blocked) {
        // Two preconditions are checked first: network access and a connected socket. With no
        // socket connection, a reconnect is requested and the user must tap again.
        if (!Utility.isNetworkAvailable(getAppContext())) {
            Utility.showMessage(getAppContext(), R.string.you_need_to_have_network_access_to_block_unlock_a_user);
            return;
        }

        if (!ContactManager.getInstance().isSocketIOConnected()) {
            Utility.showMessage(getAppContext(), R.string.error_msg_server_connection_error);
            ContactManager.getInstance().retryConnect();
            return;
        }

        // The local database and the button label change before the server replies. onSuccess does
        // nothing, and onError restores the previous state and shows the mapped status message.
        User.updateUserBlockInLocalDB(getAppContext(), contact.userId, blocked);
        // The label now names the opposite action, e.g. after blocking it reads unblock.
        buttonBlock.setText(blocked ? R.string.unblock : R.string.block);
        ContactManager.getInstance().blockOrUnblockUserContact(contact.userId, blocked, new ChatManager.DataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onError(JSONObject errorObject) {
                // Reverts the database with !blocked. The label is reverted through
                // buttonBlock.post so the text change runs on the UI thread.
                User.updateUserBlockInLocalDB(getAppContext(), contact.userId, !blocked);
                buttonBlock.post(new Runnable() {
                    @Override
                    public void run() {
                        buttonBlock.setText(blocked ? R.string.block : R.string.unblock);
                    }
                });
                try {
                    // Maps the server's statusCode to a message. If that key is missing, the
                    // JSONException is printed and no message is shown, but the state has already
                    // been reverted.
                    int statusCode = errorObject.getInt("statusCode");
                    Utility.showMessage(getAppContext(), SocketManager.getErrorMessage(statusCode));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /***
     * Open user profile photo in full screen
     */
    private void openUserProfilePhotoView(){
        // The title falls back to the phone number when the name is empty; the viewer opens only
        // if the thumbnail URL counts as a profile picture.
        String name = contact.name;
        if (TextUtils.isEmpty(name))
            name = contact.phoneNumber;
        if (User.hasProfilePic(contact.getProfileThumbURL()))
            UserProfilePhotoFragment.pushFragment(getActivity(), photoUri, contact.getUserId(), name, contact.getProfileKey(), contact.getProfileThumbURL(), false, false, null);
    }

    /**
     * Completion callback of the favourite event; the result is ignored because the flag and icon
     * were already changed before the request.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent clientEvent) {

    }
}
