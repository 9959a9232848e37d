/*
 * Shows the signed-in user's recent one-to-one and group conversations in a RecyclerView, fed by a
 * CursorLoader over the recent-message table, and handles taps based on the hosting activity.
 * Under ForwardActionActivity a tap becomes a forward, share, search-message forward, filter pick
 * or command forward, chosen from arguments read once in onCreate. Elsewhere a tap opens the
 * conversation, and a long press opens a context menu for info, leave or delete, clear chat and
 * email export. Broadcast receivers registered in onResume and unregistered in onPause post
 * messages to uiHandler, which reloads the list while the fragment is visible. A search view,
 * shown only when forwarding, filters the adapter as the query changes.
 */
package com.synomex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synomex.BaseActivity;
import com.synomex.CommonActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.GlobalSearchActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.adapter.RecentChatCursorAdapterRecyclerView;
import com.synomex.broadcastreceiver.StatusEventChangedReceiver;
import com.synomex.database.Tables;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.service.GroupManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MailUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The fragment is its own loader callback, search listener and group-operation callback, so cursor
 * loads, query changes and group remove or resign requests all report back to this instance.
 */
public class RecentChatFragment extends SupportBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SearchView.OnQueryTextListener, GroupManager.IGroupOprCallback {

    public static final String TAG = RecentChatFragment.class.getSimpleName();
    /**
     * NewChatMessageEventReceiver compares incoming intent actions against these strings with
     * equals, so a sender must broadcast exactly the same string for a refresh to be posted.
     */
    public static final String ACTION_NEW_CHAT_MESSAGE = "${applicationId}.ACTION_NEW_CHAT_MESSAGE";
    public static final String ACTION_UPDATE_PROFILE = "${applicationId}.ACTION_UPDATE_PROFILE";
    public static final String ACTION_UPDATE_MESSAGE_STATUS = "${applicationId}.ACTION_UPDATE_MESSAGE_STATUS";
    /**
     * The same loader id is passed to initLoader on first setup and on every reload, so all loads
     * go through one loader slot and end in onLoadFinished.
     */
    private static final int RECENT_CHAT_LOADER = 6;

    private RecyclerView recentChatList;

    private View txtEmptyLyt;
    private TextView txtEmptyView;
    private AlertDialog alertDialog;

    /**
     * Message row ids to forward, read from "extra_forward_msg_id"; when the list is non-empty it
     * takes priority over every other forward-mode action on tap.
     */
    private ArrayList<Integer> msgRowIdList;

    private RecentChatCursorAdapterRecyclerView adapter;

    boolean showValidUser;

    /**
     * Text and content type handed to forwardSearchMessage when a chat is tapped in forward mode
     * and no message ids or share request are present.
     */
    private String fwdSearchMsg;
    private int contentType;

    private String groupName;
    private String groupId;

    /**
     * Share payload: text plus either a single Uri or a list of Uris, with type passed through to
     * performShareAction unchanged.
     */
    private String shareText;
    private int type;
    private Uri fileUri;
    private ArrayList<Uri> fileUriList;

    /**
     * Ids for the long-press menu, produced by getMenuItemId from the tapped option's text; -1
     * means the title matched none of them.
     */
    private static final int MENU_CONTACT_OR_GROUP_INFO = 1;
    private static final int MENU_DELETE_AND_EXIT_GROUP = 2;
    private static final int MENU_DELETE_CHAT = 3;
    private static final int MENU_EMAIL_CHAT = 4;

    private boolean isShareWith;
    private boolean isShareWithMultiple;
    /**
     * Stays at -1 unless the arguments carry "extra_action".
     */
    private int action = -1;
    /**
     * what codes posted by NewChatMessageEventReceiver; uiHandler treats all three, and also what
     * 1, as a request to reload the list.
     */
    public static final int MSG_NEW_MESSAGE_EVENT = 10;
    public static final int MSG_UPDATE_PROFILE_EVENT = 20;
    public static final int MSG_MESSAGE_STATUS_EVENT = 30;

    private SearchView searchView;
    private String fwdCommandMsg;
    private boolean isFilterWith;
    /**
     * New receiver instances are created on every onResume and unregistered in onPause, so each
     * resume/pause pair registers and removes exactly one of each.
     */
    private NewChatMessageEventReceiver newChangedReceiver;
    private StatusEventChangedReceiver statusEventChangedReceiver;

    /**
     * Row callbacks for the RecyclerView; each looks up the row's cursor through the adapter by
     * position and rebuilds a UserInfo from its columns.
     */
    private RecyclerItemClickListener.OnItemClickListener onItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (adapter != null) {
                Cursor cursor = adapter.getItem(position);
                if (cursor != null) {
                    try {
                        final Cursor oldCursor = cursor;
                        final UserInfo userInfo = UserInfo.getUserInfoFromCursor(oldCursor);
                        // For group rows, group id, name, picture, public flag and mute fields
                        // overwrite the UserInfo before it is passed on, so the target describes
                        // the group rather than the user columns.
                        setGroupIdAndNameIfIsGroup(userInfo, oldCursor);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("extra_user_details", userInfo);
                        // Forward mode picks the first matching case in this order: message ids to
                        // forward, share, search-message forward, filter pick, command forward;
                        // with none of them set the tap does nothing.
                        if ((getActivity() instanceof ForwardActionActivity)) {
                            if (msgRowIdList != null && !msgRowIdList.isEmpty()) {
                                // The confirmation text is the forward_dialog_message format
                                // filled with the target's name; forwarding happens only if the
                                // user confirms.
                                String msg = String.format(getResources()
                                        .getString(R.string.forward_dialog_message), userInfo.name);
                                Utility.showAlertMessageDialogAppCompact(getActivity(), msg,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Groups are addressed by groupId and individuals by
                                                // userId, with the boolean telling forwardMedia
                                                // which kind it got; the activity then returns the
                                                // chosen target as its result.
                                                ChatManager.getInstance(getAppContext()).forwardMedia(msgRowIdList,
                                                        userInfo.isGroup() ? userInfo.groupId : userInfo.userId, userInfo.isGroup());
                                                ((ForwardActionActivity) getActivity()).setActivityResult(getActivity(), userInfo);
                                            }
                                        });
                            } else if (isShareWith) {
                                // Set Activity result to system for sharing media to another app
                                if (isShareWithMultiple) {
                                    ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUriList, type);
                                } else {
                                    ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUri, type);
                                }
                            } else if (fwdSearchMsg != null) {
                                ((ForwardActionActivity) getActivity()).forwardSearchMessage(fwdSearchMsg,
                                        contentType, userInfo);

                            } else if (isFilterWith && getActivity() instanceof ForwardActionActivity) {
                                // Set activity result to work filter by feature
                                Intent intent = new Intent();
                                // Returns the chosen chat to the calling screen under
                                // "extra_file_filter_by" with RESULT_OK and closes the picker.
                                intent.putExtra("extra_file_filter_by", userInfo);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();

                            } else if (fwdCommandMsg != null) {
                                ((ForwardActionActivity) getActivity()).forwardCommandMessage(fwdCommandMsg, userInfo);
                            }

                        } else {
                            // Outside forward mode the row's unreadCount column is passed to the
                            // conversation screen together with the user details.
                            bundle.putInt("extra_unread_msg_count",
                                    oldCursor.getInt(oldCursor.getColumnIndex("unreadCount")));

                            UserCommunicationActivity.startActivity(getActivity(), bundle);
                            LogUtility.saveEventClickInfo(TAG + ",onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
                        }
                    } catch (Exception e) {
                        // Any exception from cursor reads, dialogs or navigation is printed and
                        // the tap is dropped.
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onItemLongPress(View view, int position) {
            LogUtility.saveEventClickInfo(TAG + ",onItemLongClick(), " + position);
            // context menu was invoked only during ui comm
            if (!(getActivity() instanceof ForwardActionActivity)) {
                try {
                    Cursor cursor = adapter.getItem(position);
                    openCustomContextMenuDialog(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onOtherViewClick(View view, int position) {
            if (adapter != null) {
                Cursor cursor = adapter.getItem(position);
                if (cursor != null) {
                    final Cursor oldCursor = cursor;
                    try {
                        final UserInfo userInfo = UserInfo.getUserInfoFromCursor(oldCursor);
                        setGroupIdAndNameIfIsGroup(userInfo, oldCursor);
                        if (userInfo != null) {
                            PhotoViewAppCompatFragment.showPhotoViewDialog(getActivity(), userInfo, oldCursor.getInt(
                                    oldCursor.getColumnIndex("unreadCount")));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Runs on the thread that creates the fragment; each recognised what triggers refreshAdapter,
     * and other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                case MSG_NEW_MESSAGE_EVENT:
                case MSG_UPDATE_PROFILE_EVENT:
                case MSG_MESSAGE_STATUS_EVENT:
                    // Refresh adapter
                    refreshAdapter();
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the adapter, the argument-derived fields and the handler
        // across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // A stored verification date of zero means none was saved yet, so the current time is
        // recorded; once it is non-zero, later creations leave it alone.
        if (AuthenticatedUser.currentUser().getProfileVarificationDate() == 0) {
            AuthenticatedUser.currentUser().saveProfileVarificationDate(SynomexHelper.getCurrentDateTimeInMS());
        }

        // read the arguments passed to this fragment
        if (getArguments() != null) {
            loadBundleData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_chat_list_layout, container, false);
        this.initView(view);
        return view;
    }

    private void loadBundleData() {
        Bundle bundle = getArguments();
        // Each field takes the argument when its key exists and a fixed default otherwise; for
        // example a bundle holding only "extra_is_share_with"=true gives isShareWith true, groupId
        // "", type -1 and fwdSearchMsg null.
        fwdSearchMsg = bundle.containsKey("extra_fwd_msg") ? bundle.getString("extra_fwd_msg") : null;
        contentType = bundle.containsKey("extra_content_type") ? bundle.getInt("extra_content_type") : 0;
        showValidUser = bundle.containsKey("extra_show_valid_user") ? bundle.getBoolean("extra_show_valid_user") : false;
        msgRowIdList = bundle.containsKey("extra_forward_msg_id") ? bundle.getIntegerArrayList("extra_forward_msg_id") : null;
        groupId = bundle.containsKey("extra_group_unikey") ? bundle.getString("extra_group_unikey") : "";
        groupName = bundle.containsKey("extra_group_name") ? bundle.getString("extra_group_name") : "";
        isShareWith = bundle.containsKey("extra_is_share_with") ? bundle.getBoolean("extra_is_share_with") : false;
        isShareWithMultiple = bundle.containsKey("extra_share_with_multiple") ?
                bundle.getBoolean("extra_share_with_multiple") : false;
        // The list and the single Uri are read from the same key; isShareWithMultiple later
        // decides which of the two performShareAction receives.
        fileUriList = bundle.containsKey("extra_share_file_path") ? bundle
                .getParcelableArrayList("extra_share_file_path") : null;
        fileUri = bundle.containsKey("extra_share_file_path") ? (Uri) bundle.getParcelable("extra_share_file_path") : null;
        type = bundle.containsKey("extra_share_file_type") ? bundle.getInt("extra_share_file_type") : -1;
        shareText = bundle.containsKey("extra_share_text_message") ? bundle
                .getString("extra_share_text_message") : "";
        // Keeps the field's initial -1 when the key is absent.
        action = bundle.containsKey("extra_action") ? bundle.getInt("extra_action")
                : action;
        isFilterWith = bundle.containsKey("extra_is_filter_with") ? bundle.getBoolean("extra_is_filter_with") : false;
        fwdCommandMsg = bundle.containsKey("extra_fwd_command_msg") ? bundle.getString("extra_fwd_command_msg") : null;
    }

    @Override
    public void initView(View view) {
        // Only looks up views; the adapter and loader are attached later, in onActivityCreated.
        recentChatList = (RecyclerView) view.findViewById(R.id.recentChatList);
        txtEmptyLyt = view.findViewById(R.id.txtEmptyLyt);
        txtEmptyView = (TextView) view.findViewById(R.id.emptyElement);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup waits until here because the layout manager, the adapter and the loader all need
        // getActivity().
        setupRecyclerView();
    }

    /**
     * Setting the data into adapter
     */
    private void setupRecyclerView() {
        recentChatList.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        recentChatList.setLayoutManager(mLayoutManager);
        recentChatList.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts with a null cursor; rows appear once onLoadFinished swaps in the
        // loaded cursor.
        adapter = new RecentChatCursorAdapterRecyclerView(getActivity(), null);

        adapter.setItemClickListener(onItemClickListener);

        recentChatList.setAdapter(adapter);
        // The adapter is its own FilterQueryProvider, so getFilter().filter(text) from the search
        // view runs the adapter's own query for that text.
        adapter.setFilterQueryProvider(adapter);

        // First setup passes false; the reloads in deleteChat and refreshAdapter pass true for the
        // same loader id.
        initLoader(false, RECENT_CHAT_LOADER, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // Pending refresh messages are dropped before the receivers are removed, so no queued
        // reload runs while paused; unregisterReceiver requires each receiver to be registered,
        // which the matching onResume provides.
        removeAllCallback();
        super.onPause();
        getActivity().unregisterReceiver(statusEventChangedReceiver);
        getActivity().unregisterReceiver(newChangedReceiver);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            // Collapses an open search view on stop, so the fragment comes back with the search
            // closed.
            if (searchView != null) {
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means broadcasts refresh the list only while
        // the fragment is resumed.
        registerStatusEventChangedReceiver();
        registerNewChatMessageReceiver();
    }

    private void registerNewChatMessageReceiver() {
        //start listen for a new message coming to refresh recent chat view
        newChangedReceiver = new NewChatMessageEventReceiver(uiHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_CHAT_MESSAGE);
        filter.addAction(ACTION_UPDATE_PROFILE);
        filter.addAction(ACTION_UPDATE_MESSAGE_STATUS);
        getActivity().registerReceiver(newChangedReceiver, filter);
    }

    private void registerStatusEventChangedReceiver() {
        //start listen for typing status changes to refresh recent chat view
        statusEventChangedReceiver = new StatusEventChangedReceiver(uiHandler);
        // Typing-status broadcasts go to the shared StatusEventChangedReceiver, which is given the
        // same handler.
        IntentFilter filter = new IntentFilter("${applicationId}.ACTION_SHOW_TYPING_STATUS");
        getActivity().registerReceiver(statusEventChangedReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
        // Use the local search view only when forwarding
        if ((getActivity() instanceof ForwardActionActivity)) {

            // In forward mode the inline search view filters this list and the global search and
            // overflow items are hidden; otherwise those two are shown and the inline search is
            // hidden.
            searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            searchView.setQueryHint(getString(R.string.hint_search));
            setSearchCompatViewHintAndTextColor(searchView);
            searchView.setOnQueryTextListener(this);
            setMenuListenersForSearchView(menu);

            menu.findItem(R.id.menu_overflow).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.menu_search).setVisible(true);
        } else {
            menu.findItem(R.id.menu_overflow).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.menu_search).setVisible(false);
        }
        // Calls MenuBuilder's setOptionalIconsVisible(true) by reflection so overflow items show
        // their icons; the class-name check skips other menu classes, and any failure is only
        // logged, leaving the menu usable.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (IllegalAccessException e) {
                LogUtility.printDebugMessage(TAG + "onMenuOpened(MenuBuilder" + menu + ")");
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setMenuListenersForSearchView(final Menu menu) {
        // Collapsing the search item clears the adapter filter with an empty query, which brings
        // back the full list.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionExpand(), " + item.getTitle());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtility.saveEventClickInfo(TAG + ",onMenuItemActionCollapse(), " + item.getTitle());
                adapter.getFilter().filter("");
                return true;
            }
        });
    }

    public static final SupportBaseFragment newInstance(Context context) {
        return new RecentChatFragment();
    }

    /**
     * The bundle becomes the fragment's arguments, which onCreate reads through loadBundleData.
     */
    public static final SupportBaseFragment newInstance(Context context, Bundle bundle) {
        RecentChatFragment fragment = new RecentChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ",onOptionsItemSelected()," + Utility.getOptionMenuTitle(item, false));
        // action_search opens the global search screen and menu_overflow opens the SHOW_FOR_YOU
        // screen in CommonActivity; every item, handled or not, is reported as consumed by
        // returning true.
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(getActivity(), GlobalSearchActivity.class));
                break;

            case R.id.menu_overflow:
                CommonActivity.startActivity(getActivity(), CommonActivity.FragmentType.SHOW_FOR_YOU);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are limited to the signed-in user's organization, and rows whose userId is the
        // user's own are excluded.
        AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        // SQL evaluates AND before OR, so the deleted-user clause reads as deletedDate = 0 OR
        // (deletedDate IS NULL AND group-name test): a row with deletedDate 0 passes whatever its
        // group name, while a null deletedDate passes only when the group-name test holds.
        String selection = "organizationId =? AND ChatMessageViewRecent.userId !=? AND (User.deletedDate =0 OR User.deletedDate is null  AND (Groups.groupName IS NOT NULL OR Groups.groupName!= '')) ";
        String[] selectionArg = {authUser.getOrgID(), authUser.getUserId()};

        // The null projection returns every column, which the click and menu code read by name
        // (unreadCount, chatType, groupId and the group columns); rows come newest first by
        // sortDate.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), Tables.RecentMessageTableModel.CONTENT_URI,
                null, selection,
                selectionArg, "sortDate desc");

        return cursorLoader;

    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            // Replaces the adapter's data with the fresh result before the empty-state checks
            // below look at it.
            adapter.changeCursor(cursor);
            if ((getActivity() instanceof ForwardActionActivity)) {
                if (txtEmptyView != null && recentChatList != null) {
                    txtEmptyLyt.setVisibility(View.VISIBLE);
                } else {
                    txtEmptyLyt.setVisibility(View.GONE);
                }
            }
            // This check runs last, so the empty layout ends up shown only when the adapter has no
            // rows and the list exists, whatever the forward-mode block above set.
            if (adapter.isEmpty() && recentChatList != null) {
                txtEmptyLyt.setVisibility(View.VISIBLE);
            } else {
                txtEmptyLyt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's data is going away, so the adapter drops its cursor and stops reading from
        // it.
        LogUtility.printInfoMessage(TAG + ":: onLoaderReset");
        try {
            if (adapter != null) {
                adapter.changeCursor(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }

    /**
     * Same rule as the RecyclerView long press; returns true only when the menu was opened, so in
     * forward mode the event is left unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                   int position, long which) {
        LogUtility.saveEventClickInfo(TAG + ",onItemLongClick(), " + position);
        // context menu was invoked only during ui comm
        if (!(getActivity() instanceof ForwardActionActivity)) {
            Cursor cursor = adapter.getItem(position);
            openCustomContextMenuDialog(cursor);
            return true;
        }
        return false;
    }

    /**
     * Follows the same forward-mode order and conversation launch as the RecyclerView row
     * listener, starting from the AdapterView's own adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long which) {
        Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
        try {
            if (cursor != null) {
                final Cursor oldCursor = cursor;
                final UserInfo userInfo = UserInfo.getUserInfoFromCursor(oldCursor);
                setGroupIdAndNameIfIsGroup(userInfo, oldCursor);

                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", userInfo);
                if ((getActivity() instanceof ForwardActionActivity)) {
                    if (msgRowIdList != null && !msgRowIdList.isEmpty()) {
                        String msg = String.format(getResources()
                                .getString(R.string.forward_dialog_message), userInfo.name);
                        Utility.showAlertMessageDialogAppCompact(getActivity(), msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ChatManager.getInstance(getAppContext()).forwardMedia(msgRowIdList,
                                                userInfo.isGroup() ? userInfo.groupId : userInfo.userId, userInfo.isGroup());
                                        ((ForwardActionActivity) getActivity()).setActivityResult(getActivity(), userInfo);
                                    }
                                });
                    } else if (isShareWith) {
                        // Set Activity result to system for sharing media to another app
                        if (isShareWithMultiple) {
                            ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUriList, type);
                        } else {
                            ForwardActionActivity.performShareAction(getActivity(), userInfo, shareText, fileUri, type);
                        }
                    } else if (fwdSearchMsg != null) {
                        ((ForwardActionActivity) getActivity()).forwardSearchMessage(fwdSearchMsg,
                                contentType, userInfo);

                    } else if (isFilterWith && getActivity() instanceof ForwardActionActivity) {
                        // Set activity result to work filter by feature
                        Intent intent = new Intent();
                        intent.putExtra("extra_file_filter_by", userInfo);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();

                    } else if (fwdCommandMsg != null) {
                        ((ForwardActionActivity) getActivity()).forwardCommandMessage(fwdCommandMsg, userInfo);
                    }
                } else {
                    bundle.putInt("extra_unread_msg_count",
                            oldCursor.getInt(oldCursor.getColumnIndex("unreadCount")));

                    UserCommunicationActivity.startActivity(getActivity(), bundle);
                    LogUtility.saveEventClickInfo(TAG + ",onItemClick(), " + (userInfo == null ? "userInfo object is null" : ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param userInfo
     * @param oldCursor
     */
    private void setGroupIdAndNameIfIsGroup(final UserInfo userInfo, final Cursor oldCursor) {
        if (TextUtils.equals(oldCursor.getString(oldCursor.getColumnIndex("chatType")),
                "group")) {

            userInfo.groupId = oldCursor.getString(oldCursor.getColumnIndex("groupId"));
            userInfo.name = oldCursor.getString(oldCursor.getColumnIndex("groupName"));

            userInfo.allowedTransmissionMediumType = oldCursor.getString(oldCursor.getColumnIndex("allowedTransmissionMediumTypes"));
            userInfo.profileThumbURL = oldCursor.getString(oldCursor.getColumnIndex("groupProfileThumbURL"));
            userInfo.profileKey = oldCursor.getString(oldCursor.getColumnIndex("groupProfileKey"));
            userInfo.photoUri = oldCursor.getString(oldCursor.getColumnIndex("groupProfilePic"));
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a stored
            // "1" or a null reads as false.
            userInfo.isPublic = Boolean.parseBoolean(oldCursor.getString(oldCursor.getColumnIndex("isPublic")));
            userInfo.startMuteTime = oldCursor.getLong(oldCursor.getColumnIndex("startMuteTime"));
            userInfo.muteForTimeType = oldCursor.getInt(oldCursor.getColumnIndex("muteForTimeType"));
        } else {
            userInfo.photoUri = oldCursor.getString(oldCursor.getColumnIndex("photoUri"));
        }
    }

    /**
     * @param cursor
     */
    public void openCustomContextMenuDialog(final Cursor cursor) {
        // A null cursor opens nothing.
        if (cursor != null) {
            try {
                final ArrayAdapter<String> adapter = getContextMenuOptionsAdapter(cursor);
                // Get Details of user
                cursor.getString(cursor.getColumnIndex("userId"));
                final String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                // Here a row counts as a group when its groupId column is non-empty, not by the
                // chatType test used inside setGroupIdAndNameIfIsGroup.
                final boolean isGroup = !TextUtils.isEmpty(groupId);
                final UserInfo userInfo = UserInfo.getUserInfoFromCursor(cursor);
                if (isGroup) {
                    setGroupIdAndNameIfIsGroup(userInfo, cursor);
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String menuItem = (String) adapter.getItem(which);
                                handleContextMenuClickEvent(userInfo, getMenuItemId(menuItem));
                            }
                        });

                // The dialog is kept in alertDialog and closes when the user taps outside it.
                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return the menu id for the given menu title, or -1
     */
    private int getMenuItemId(String menuItem) {

        // Titles are matched case-insensitively against the current string resources; all four
        // leave and delete titles map to MENU_DELETE_AND_EXIT_GROUP because deleteAndExitGroup
        // decides between remove and resign itself, and an unmatched or null title gives -1.
        int selectedMenuItemId = -1;
        if (menuItem != null) {

            if (menuItem.equalsIgnoreCase(getString(R.string.delete_and_exit_group))
                    || menuItem.equalsIgnoreCase(getString(R.string.leave_group))
                    || menuItem.equalsIgnoreCase(getString(R.string.delete_broadcast_list))
                    || menuItem.equalsIgnoreCase(getString(R.string.leave_broadcast))) {
                selectedMenuItemId = MENU_DELETE_AND_EXIT_GROUP;

            } else if (menuItem.equalsIgnoreCase(getString(R.string.menu_group_info))
                    || menuItem.equalsIgnoreCase(getString(R.string.menu_contact_info))) {
                selectedMenuItemId = MENU_CONTACT_OR_GROUP_INFO;

            } else if (menuItem.equalsIgnoreCase(getString(R.string.menu_delete_chat))) {
                selectedMenuItemId = MENU_DELETE_CHAT;

            } else if (menuItem.equalsIgnoreCase(getString(R.string.email_conversation))) {
                selectedMenuItemId = MENU_EMAIL_CHAT;
            }
        }


        return selectedMenuItemId;
    }

    /**
     * @param userInfo
     * @param menuItemId
     */
    private void handleContextMenuClickEvent(final UserInfo userInfo, final int menuItemId) {

        // A null user or an id of -1 does nothing.
        if (userInfo != null && menuItemId != -1) {
            LogUtility.saveEventClickInfo(TAG + ",handleContextMenuClickEvent(), " + menuItemId);

            switch (menuItemId) {

                case MENU_CONTACT_OR_GROUP_INFO:

                    // Both branches open the same info screen; a non-group row with an empty
                    // userId opens nothing.
                    if (userInfo.isGroup()) {
                        launchGroupInfoScreen(userInfo);
                    } else if (!TextUtils.isEmpty(userInfo.getUserId())) {
                        launchGroupInfoScreen(userInfo);
                    }
                    break;
                case MENU_DELETE_AND_EXIT_GROUP:
                    // Whether this removes the group or resigns from it is decided inside
                    // deleteAndExitGroup from the group's admin flag.
                    deleteAndExitGroup(userInfo.getGroupId());
                    break;
                case MENU_DELETE_CHAT:
                    // For group rows the value from getUserId is passed as the target, together
                    // with isGroup true.
                    deleteChat(userInfo.getUserId(), userInfo.isGroup());
                    break;
                case MENU_EMAIL_CHAT:
                    showAttachmentAlertDialog(getActivity(), R.string.alert_attach_media, userInfo);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * @param itemId
     */
    private void handleContextMenuClickEvent(final Cursor cursor, final int itemId) {
        // This variant reads its ids straight from the cursor row; only MENU_CONTACT_OR_GROUP_INFO
        // builds a UserInfo, and only group rows get their group fields filled in.
        if (cursor != null && itemId != -1) {

            final String targetUserID = cursor.getString(cursor.getColumnIndex("userId"));
            final String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
            final boolean isGroup = !TextUtils.isEmpty(groupId);
            LogUtility.saveEventClickInfo(TAG + ",handleContextMenuClickEvent(), " + itemId);
            switch (itemId) {
                case MENU_DELETE_AND_EXIT_GROUP:
                    deleteAndExitGroup(groupId);
                    break;

                case MENU_CONTACT_OR_GROUP_INFO:
                    final UserInfo userInfo = UserInfo.getUserInfoFromCursor(cursor);

                    if (isGroup) {
                        setGroupIdAndNameIfIsGroup(userInfo, cursor);
                        launchGroupInfoScreen(userInfo);
                    } else if (!TextUtils.isEmpty(targetUserID)) {
                        launchGroupInfoScreen(userInfo);
                    }
                    break;

                case MENU_DELETE_CHAT:
                    deleteChat(targetUserID, isGroup);
                    break;

                case MENU_EMAIL_CHAT:
                    showAttachmentAlertDialog(getActivity(), R.string.alert_attach_media, cursor);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * @param cursor
     */
    private ArrayAdapter<String> getContextMenuOptionsAdapter(final Cursor cursor) {
        // Examples: a public group where the user is admin and not a guest lists group info,
        // delete_broadcast_list and email_conversation; the same group seen by a guest lists only
        // group info and email; a one-to-one chat lists contact info, delete chat and email.
        final String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
        ArrayList<String> menuArrayList = new ArrayList<String>();

        if (!TextUtils.isEmpty(groupId)) {
            menuArrayList.add(getString(R.string.menu_group_info));

            int groupMenuId;
            // The result is used without a null check; if it is null, the exception that follows
            // is caught in openCustomContextMenuDialog and no menu appears.
            Group group = Group.getGroupInfo(groupId);

            if (group.isGroupAdmin()) {
                groupMenuId = R.string.delete_and_exit_group;
            } else {
                groupMenuId = R.string.leave_group;
            }

            // Public groups swap the leave or delete title for the broadcast-list titles, keeping
            // the admin versus member split chosen above.
            if (group.isPublic) {
                if (group.isGroupAdmin())
                    groupMenuId = R.string.delete_broadcast_list;
                else
                    groupMenuId = R.string.leave_broadcast;
            }

            //Do not allow guest users to delete and exit from group
            if (shouldShowLeaveOrExitOption()) {
                menuArrayList.add(getString(groupMenuId));
            }

        } else {
            menuArrayList.add(getString(R.string.menu_contact_info));

            menuArrayList.add(getString(R.string.menu_delete_chat));
        }
        menuArrayList.add(getString(R.string.email_conversation));
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, menuArrayList);
        return stringArrayAdapter;
    }

    /**
     * @return true unless the current user is a guest user
     */
    private boolean shouldShowLeaveOrExitOption() {
        return !(AuthenticatedUser.currentUser().isGuestUser());
    }

    /**
     * @param userInfo
     */
    private void launchGroupInfoScreen(UserInfo userInfo) {
        // The cast requires the host activity to be a BaseActivity, which then opens the contact
        // or group info screen from the bundle.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", userInfo);
        ((BaseActivity) getActivity()).launchViewContactActivity(bundle);
    }

    /**
     * @param targetUserID, UserID or GroupID
     * @param isGroup       true if the chat is a group chat, otherwise false
     */
    private void deleteChat(final String targetUserID, final boolean isGroup) {

        // Nothing is deleted until the user confirms the alert_clear_chat dialog.
        Utility.showAlertMessageDialogAppCompact(getActivity(), R.string.alert_clear_chat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtility.saveEventClickInfo(TAG + ",onClick(), OK");
                // All messages with the target are removed and its unread count is reset to 0; the
                // loader then reloads so the row shows the cleared chat.
                com.synomex.model.Message.deleteAllMessages(targetUserID, isGroup);

                RecentChatMessage.updateMessageUnreadCountV2(getAppContext(), 0, targetUserID);
                // Get the fresh data after clear chat
                initLoader(true, RECENT_CHAT_LOADER, RecentChatFragment.this);
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns silently when the cursor is null or yields no UserInfo; otherwise it fills in the
     * group fields and shows the same two-button choice as the UserInfo overload.
     */
    public void showAttachmentAlertDialog(final Context context, int messageId, final Cursor cursor) {
        if (cursor != null) {
            final UserInfo userInfo = UserInfo.getUserInfoFromCursor(cursor);
            if (userInfo != null) {
                setGroupIdAndNameIfIsGroup(userInfo, cursor);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                builder.setCancelable(true);
                builder.setMessage(messageId);
                // The neutral button exports without media and the positive button with media; an
                // IOException from MailUtility is printed, and the dialog closes either way.
                builder.setNeutralButton(R.string.without_media, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            LogUtility.saveEventClickInfo(TAG + ",showAttachmentAlertDialog() : onClick(), " + getActivity().getResources().getString(R.string.without_media));
                            MailUtility.sendChatMessageWithOrWithoutMedia(getActivity(), userInfo, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setPositiveButton(R.string.attach_media, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            LogUtility.saveEventClickInfo(TAG + ",showAttachmentAlertDialog() : onClick(), " + getActivity().getResources().getString(R.string.attach_media));
                            MailUtility.sendChatMessageWithOrWithoutMedia(getActivity(), userInfo, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Works like the cursor overload but starts from a UserInfo that has already been built, with
     * no null checks before the dialog is shown.
     */
    public void showAttachmentAlertDialog(final Context context, int messageId, final UserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(true);
        builder.setMessage(messageId);
        builder.setNeutralButton(R.string.without_media, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    LogUtility.saveEventClickInfo(TAG + ",showAttachmentAlertDialog() : onClick(), " + getActivity().getResources().getString(R.string.without_media));
                    MailUtility.sendChatMessageWithOrWithoutMedia(getActivity(), userInfo, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setPositiveButton(R.string.attach_media, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    LogUtility.saveEventClickInfo(TAG + ",showAttachmentAlertDialog() : onClick(), " + getActivity().getResources().getString(R.string.attach_media));
                    MailUtility.sendChatMessageWithOrWithoutMedia(getActivity(), userInfo, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * @param groupId
     */
    private void deleteAndExitGroup(final String groupId) {
        // Admin status is read when the dialog is built and captured in isAdmin, so the confirm
        // button acts on the status at that moment.
        final Group group = Group.getGroupInfo(groupId);
        final boolean isAdmin = group.isGroupAdmin();

        // GroupInfoFragment.getAlertMsgResIdForGroup chooses the alert text resource for this
        // group, and the group name is filled into it.
        Utility.showAlertMessageDialogAppCompact(getActivity(), String.format(getResources()
                        .getString(GroupInfoFragment.getAlertMsgResIdForGroup(group)), group.name),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtility.saveEventClickInfo(TAG + ",deleteAndExitGroup() : onClick(), " + (String.valueOf(group) == null ? "Group object is null" : ""));
                        // Check for admin or normal user
                        if (isAdmin) {
                            // The request reports back through this fragment's IGroupOprCallback
                            // methods.
                            GroupManager.getInstance().removeGroup(groupId, RecentChatFragment.this);
                        } else {
                            GroupManager.getInstance().resignFromGroup(groupId, RecentChatFragment.this);
                        }

                        dialog.dismiss();
                    }
                });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null query leaves the current filter in place; any other text, including an empty
        // string, filters again.
        if (newText == null) {
            return false;
        } else {
            adapter.getFilter().filter(newText);
            return true;
        }
    }

    @Override
    public void onRequestResponseSuccess(GroupManager.GroupOperations operation) {

    }

    @Override
    public void onRequestFailed(GroupManager.GroupOperations operation) {

    }

    private void refreshAdapter() {
        // Reloads only when there is an adapter and the fragment is visible; events that arrive
        // while it is hidden do nothing here and are not replayed later.
        if (adapter != null && isVisible()) {
            initLoader(true, RECENT_CHAT_LOADER, RecentChatFragment.this);
        }
    }

    private void removeAllCallback() {
        // The final removeCallbacksAndMessages(null) clears every pending message and runnable on
        // the handler, including any what values not listed above.
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(MSG_NEW_MESSAGE_EVENT);
        uiHandler.removeMessages(MSG_UPDATE_PROFILE_EVENT);
        uiHandler.removeMessages(MSG_MESSAGE_STATUS_EVENT);
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Forwards new message, profile update and message status broadcasts to the handler.
     */
    public static class NewChatMessageEventReceiver extends BroadcastReceiver {
        public Handler handler;

        public NewChatMessageEventReceiver(Handler handler) {
            super();
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Removing a pending message with the same what before sending a new one merges
                // bursts: three new-message broadcasts before the handler runs leave one
                // MSG_NEW_MESSAGE_EVENT queued, and so one reload.
                if (action.equals(ACTION_NEW_CHAT_MESSAGE)) {
                    this.handler.removeMessages(MSG_NEW_MESSAGE_EVENT);
                    this.handler.sendEmptyMessage(MSG_NEW_MESSAGE_EVENT);
                } else if (action.equals(ACTION_UPDATE_PROFILE)) {
                    this.handler.removeMessages(MSG_UPDATE_PROFILE_EVENT);
                    this.handler.sendEmptyMessage(MSG_UPDATE_PROFILE_EVENT);
                } else if (action.equals(ACTION_UPDATE_MESSAGE_STATUS)) {
                    this.handler.removeMessages(MSG_MESSAGE_STATUS_EVENT);
                    this.handler.sendEmptyMessage(MSG_MESSAGE_STATUS_EVENT);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onConfigurationChanged(android.content
     * .res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation in the base class's orientation field.
        orientation = newConfig.orientation;
    }

    /**
     * @return true if the current user is an admin or a moderator
     */
    private boolean canShowInviteTeamCardWidget() {
        return AuthenticatedUser.currentUser().isAdminUser()
                || AuthenticatedUser.currentUser().isModeratorUser();
    }
}
