/*
 * Shows the current user's chat messages that carry media, narrowed by person, group and file
 * type, and pages through them in a RecyclerView. Arguments read in onCreate, the chat peer from
 * fromChatScreen, tab taps, the people or group picker result and the file-type dialog all write
 * the shared fields senderId, targetId, isGroup, pagerTabIndex and messageType. Each change then
 * calls loadAllMediaMessages, which builds an SQL selection and starts a LoadFileTask. The task
 * queries the content provider off the main thread and turns rows into named Message objects. Only
 * the most recently started task may hand its result to the adapter, and search text then filters
 * what the adapter holds.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.BaseCompatActivity;
import com.synomex.R;
import com.synomex.SelectPeopleOrGroupActivity;
import com.synomex.adapter.FileAdapterRecyclerView;
import com.synomex.adapter.MessageAdapter;
import com.synomex.database.Tables;
import com.synomex.delegate.EndlessRecyclerOnScrollListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.User;
import com.synomex.model.UserInfo;
import com.synomex.service.AppConfigManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for four things: list item clicks that open media, search text changes,
 * clicks on the filter tabs and the clear icon, and the adapter's filter-complete callback.
 */
public class FileTabFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener, View.OnClickListener, Filter.FilterListener {

    /**
     * Used as the prefix of logged click events and as the tag of the fragment transaction in
     * pushFragment.
     */
    public static final String TAG = FileTabFragment.class.getSimpleName();
    /**
     * Pager values, on a different scale from the EVERYONE_TAB constants below;
     * PAGER_TAB_INDEX_JUST_YOU makes the query keep only files the current user sent.
     */
    public static final int PAGER_TAB_INDEX_EVERYONE = 1;
    public static final int PAGER_TAB_INDEX_JUST_YOU = 2;

    /**
     * Argument keys read by loadBundleData; newFragment writes the target, group and pager keys.
     */
    public static final String EXTRA_SENDER = "extra_sender";
    public static final String EXTRA_TARGET = "extra_target";
    public static final String EXTRA_IS_GROUP = "extra_is_group";
    public static final String EXTRA_MESSAGE_TYPE = "extra_messageType";
    public static final String EXTRA_PAGER_TAB_INDEX = "extra_pager_tab_index";
    /**
     * Page size: the first load asks for 10 rows, and each load-more asks for everything shown
     * plus 10 more.
     */
    private static final int MAX_LIMIT = 10;
    /**
     * Result of the last load that was applied; it holds either nothing or one pair with an empty
     * key whose list has the messages. It stays null until a load completes.
     */
    private ArrayList<Pair<String, List<Message>>> fileList;
    private SearchView searchView;
    private ProgressWheel progressWheel;
    private String senderId;
    private String targetId;
    /**
     * -1 means no file-type filter; 1 and 2 match the type column, and 11 to 17 match file-name
     * endings in buildExtraWhereClauseByFileType.
     */
    private int messageType = -1;
    /**
     * txtEmpty reports that the loaded data is empty, while txtEmptyView reports that the search
     * filter left nothing.
     */
    private TextView txtEmpty;
    private TextView txtEmptyView;
    private boolean isGroup;
    private UserInfo userInfo;
    /**
     * Sent to the picker as its "type" extra and read back from the result to decide which filter
     * the pick fills.
     */
    public static final int SELECT_PEOPLE = 0;
    public static final int SELECT_GROUP = 1;
    private int pagerTabIndex;
    private FileAdapterRecyclerView fileAdapter;

    private boolean isFromSharedFiles;

    /**
     * Which of the three filter tabs is highlighted; changeTabColorByTheme paints it again.
     * EVERYONE_TAB is 0 but PAGER_TAB_INDEX_EVERYONE is 1, so the two fields are never compared.
     */
    public int lastSelectedTab = EVERYONE_TAB;
    public static final int EVERYONE_TAB = 0;
    public static final int BY_YOU_TAB = 1;
    public static final int SHARED_WITH_TAB = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the filter fields, fileList and lastSelectedTab across
        // configuration changes instead of reading the arguments again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Must run before onCreateView, because fromChatScreen there applies the userInfo read
        // here.
        loadBundleData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_tab, container, false);
        initView(view);
        // Runs after initView because it writes to the tab views that setupTextview finds.
        fromChatScreen(userInfo);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads at once only when the configured default tab is 4 or the fragment was opened for
        // shared files; otherwise the first load waits for reloadDataIfNotLoad.
        if (AppConfigManager.getAppConfig().getDefaultTab() == 4 || isFromSharedFiles) {
            // The task's result reaches the main thread only after this method returns, so
            // setupRecyclerView below has created fileAdapter before onPostExecute uses it.
            sortFilesByType(messageType);
        }

        setupRecyclerView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items inflated by the host or by other fragments, so this menu replaces them.
        menu.clear();
        inflater.inflate(R.menu.post_or_note_menu, menu);
        menu.findItem(R.id.menu_next).setVisible(false);
        menu.findItem(R.id.menu_send).setVisible(false);
        setMenuIcon(menu, R.id.action_search, R.drawable.ic_search_white_24dp);
        // The search item must use a SearchView action view; this reference is recreated each time
        // invalidateOptionsMenu rebuilds the menu.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        Utility.setSearchViewAppCompactCloseBtnByTheme(searchView);
        searchView.setQueryHint(getString(R.string.hint_search));
        setSearchCompatViewHintAndTextColor(searchView);
        searchView.setOnQueryTextListener(this);
        setMenuListenersForSearchView(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Hides the next and send items again only while the fragment is attached, visible and
            // not being removed; any exception, such as a missing item, is printed and ignored.
            if (isAdded() && !isDetached() && isVisible() && !isRemoving()) {
                menu.findItem(R.id.menu_next).setVisible(false);
                menu.findItem(R.id.menu_send).setVisible(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setMenuListenersForSearchView(Menu menu) {
        // Both callbacks only log and return true, so the search item still expands and collapses
        // as usual.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat
                .OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                LogUtility.saveEventClickInfo(TAG + "," + "onMenuItemActionExpand()"
                        + ", " + menuItem.getTitle());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                LogUtility.saveEventClickInfo(TAG + "," + "onMenuItemActionCollapse()"
                        + ", " + menuItem.getTitle());
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Theme id 2 gets the light-material text color and a black arrow, and any other theme
        // gets the dark-material color. spinnerTv must already have been found by
        // setFileFilterSpinner.
        if (AuthenticatedUser.currentUser().getThemeId() == 2) {
            spinnerTv.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
            spinnerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_black_24dp, 0);
        } else {
            spinnerTv.setTextColor(getResources().getColor(R.color.primary_text_default_material_dark));
            spinnerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.abc_spinner_mtrl_am_alpha, 0);
        }
    }

    /**
     * Applies the arguments in order, and later steps override earlier ones. Example:
     * newFragment(1, "u1", false) stores "u1" as targetId, and senderId then becomes the current
     * user. With pager index 2 all three fields are cleared again.
     */
    private void loadBundleData() {
        if (getArguments() != null) {

            if (getArguments().containsKey(EXTRA_MESSAGE_TYPE)) {
                messageType = getArguments().getInt(EXTRA_MESSAGE_TYPE);
            }

            // A missing key leaves the field unchanged, so a fresh instance keeps 0.
            pagerTabIndex = getArguments().containsKey(EXTRA_PAGER_TAB_INDEX) ?
                    getArguments().getInt(EXTRA_PAGER_TAB_INDEX) : pagerTabIndex;

            senderId = getArguments().containsKey(EXTRA_SENDER) ? getArguments().getString(EXTRA_SENDER) : null;
            targetId = getArguments().containsKey(EXTRA_TARGET) ? getArguments().getString(EXTRA_TARGET) : null;

            isGroup = getArguments().containsKey(EXTRA_IS_GROUP) ?
                    getArguments().getBoolean(EXTRA_IS_GROUP) : false;

            isFromSharedFiles = getArguments().containsKey("isFromSharedFile") ?
                    getArguments().getBoolean("isFromSharedFile") : false;

            // A one-to-one target without a sender makes the current user the sender, so the query
            // picks the conversation between the two.
            if (targetId != null && senderId == null && !isGroup) {
                senderId = AuthenticatedUser.currentUser().getUserId();
            }

            // The just-you pager ignores any person or group passed in.
            if (pagerTabIndex == PAGER_TAB_INDEX_JUST_YOU) {
                senderId = null;
                targetId = null;
                isGroup = false;
            }
            // Read here but applied later, in fromChatScreen during onCreateView.
            userInfo = getArguments().containsKey("extra_user_details") ?
                    (UserInfo) getArguments().getParcelable("extra_user_details") : null;
        }
    }

    /**
     * Moves a chat peer into the filter fields. Person "p7" gives senderId "p7" and targetId null,
     * so the query lists what p7 sent. Group "g3" gives senderId null and targetId "g3", so the
     * query lists what was posted to g3.
     */
    private void fromChatScreen(UserInfo userInfo) {
        try {
            if (userInfo != null) {
                targetId = userInfo.getTargetId();
                isGroup = userInfo.isGroup();
                // Reads targetId before the next line clears it, so these two lines cannot swap
                // order.
                senderId = isGroup ? null : targetId;
                targetId = isGroup ? targetId : null;
                setSelectedLayoutTab(isGroup ? shareWithLayout : everyoneLayout, isGroup ? tvShareWith : tvEveryone);
                if (isGroup) {
                    tvShareWith.setText(Utility.getValidString(userInfo.name));
                    shareWithClear.setVisibility(View.VISIBLE);
                    // The next Everyone tap reloads without opening the people picker.
                    isEveryOneClickAgain = false;
                } else {
                    tvEveryone.setText(Utility.getValidString(userInfo.name));
                }
            } else {
                setSelectedLayoutTab(everyoneLayout, tvEveryone);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getPagerTabIndex() {
        return pagerTabIndex;
    }

    @Override
    public void initView(View view) {
        // setFileFilterSpinner looks up its text view in the activity's layout, not in this view.
        fileRecyclerView = (RecyclerView) view.findViewById(R.id.fileRecycleView);
        txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
        txtEmptyView = (TextView) view.findViewById(R.id.txtEmptyView);
        progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
        setupTextview(view);
        setFileFilterSpinner();
    }

    private LinearLayoutManager layoutManager;
    private EndlessRecyclerOnScrollListener endLessListener;
    private RecyclerView fileRecyclerView;

    /**
     * Called on each new view; a fileList kept from before is loaded into the new adapter.
     */
    private void setupRecyclerView() {
        fileRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        fileRecyclerView.setLayoutManager(layoutManager);

        fileAdapter = new FileAdapterRecyclerView(getActivity());
        fileAdapter.setFilterListener(this);
        fileRecyclerView.setAdapter(fileAdapter);
        if (fileList != null) {
            fileAdapter.addListItem(fileList);
        }
        setupOnScrollListener();
    }

    private void setupOnScrollListener() {
        // Each load-more queries again from the newest row with a larger LIMIT instead of an
        // offset. With 10 rows shown it asks for 20 and scrolls to position 10. The progress wheel
        // is not shown on this path.
        endLessListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                fetchMediaMessagesFromDB(totalItemsCount + MAX_LIMIT);
                fileRecyclerView.scrollToPosition(totalItemsCount);
            }
        };
        fileRecyclerView.addOnScrollListener(endLessListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions whose item is null; any other item opens the full media view for that
        // message.
        Message message = (Message) parent.getAdapter().getItem(position);
        if (message != null) {
            MessageAdapter.launchFullMediaView(getActivity(), message);
            LogUtility.saveEventClickInfo(TAG + " , " + "onItemClick()" + ", " + message.getMessageId());
        }
    }

    @SuppressWarnings("unused")
    public static FileTabFragment pushFragment(Context context, boolean addToBackstack) {
        FileTabFragment fragment = new FileTabFragment();
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackstack);
        return fragment;
    }

    /**
     * The senderId parameter is stored under EXTRA_TARGET, so loadBundleData treats it as the
     * target and, when it is not a group, fills the sender with the current user.
     */
    public static FileTabFragment newFragment(int pagerTabIndex, String senderId, boolean isGroup) {
        FileTabFragment fileTabFragment = new FileTabFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_PAGER_TAB_INDEX, pagerTabIndex);
        arguments.putString(EXTRA_TARGET, senderId);
        arguments.putBoolean(EXTRA_IS_GROUP, isGroup);
        fileTabFragment.setArguments(arguments);
        return fileTabFragment;
    }

    /**
     * Keeps the rows in cursor order and skips null messages, messages of type -1 and repeated
     * message ids; under the descending sort the first and newest copy wins. An empty cursor gives
     * an empty outer list. An exception inside the loop also gives an empty list, because the pair
     * is added only after the loop ends.
     */
    private ArrayList<Pair<String, List<Message>>> getMediaMessageListV2(Context context, Cursor cursor, boolean
            withCloseCursor) {
        ArrayList<Pair<String, List<Message>>> fileList = null;
        HashMap<String, Message> tmpMessageList = new HashMap<>();
        try {
            fileList = new ArrayList<>();
            List<Message> list = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                Message message;
                do {
                    message = Message.getMediaMessageFromCursorV3(getActivity(), cursor);
                    if (message != null && message.getType()
                            != -1 && !tmpMessageList.keySet().contains(message.getMessageId())) {
                        message.setSenderUsername(getSenderName(message));
                        message.setDisplayName(getTargetName(message));
                        list.add(message);
                        tmpMessageList.put(message.getMessageId(), message);
                    }
                } while (cursor.moveToNext());
                fileList.add(new Pair<>("", list));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor only when the caller asks for it.
            if (cursor != null && withCloseCursor) {
                cursor.close();
            }
        }
        return fileList;
    }

    /**
     * Builds the message list from ContentValues.
     */
    private ArrayList<Pair<String, List<Message>>> getMediaMessageList(Context context,
                                                                       ArrayList<ContentValues> contentValuesArrayList) {
        // Uses the same dedup rule as getMediaMessageListV2 but does not check for type -1; null
        // or empty input returns an empty outer list.
        ArrayList<Pair<String, List<Message>>> fileList = null;
        HashMap<String, Message> tmpMessageList = new HashMap<>();
        try {
            fileList = new ArrayList<>();
            List<Message> list = new ArrayList<>();
            if (contentValuesArrayList != null && !contentValuesArrayList.isEmpty()) {
                for (ContentValues values : contentValuesArrayList) {
                    Message message = Message.getMessageFromContentValues(context, values);
                    if (message != null && !tmpMessageList.keySet().contains(message.getMessageId())) {
                        message.setSenderUsername(getSenderName(message));
                        message.setDisplayName(getTargetName(message));
                        list.add(message);
                        tmpMessageList.put(message.getMessageId(), message);
                    }
                }
            } else {
                return fileList;
            }
            fileList.add(new Pair<String, List<Message>>("", list));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    private String getSenderName(Message message) {
        // The current user is shown with the "you" label; anyone else is looked up by display
        // name.
        return AuthenticatedUser.currentUser().isAuthenticatedUser(message.getSender())
                ? getString(R.string.label_you) :
                User.getDisplayName(getAppContext(), message.getSender());
    }

    private String getTargetName(Message message) {
        // Chat type 2 names the target by group name from the database; otherwise the target is
        // handled like a sender.
        return message.getChatType() == 2 ? Group.getGroupNameFromDB(getAppContext(), message.getTarget()) : AuthenticatedUser.currentUser().isAuthenticatedUser(message.getTarget()) ? getString
                (R.string.label_you) : User.getDisplayName(getAppContext(), message.getTarget());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView, because filtering already runs on every
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (query == null) {
            return false;
        }
        // Filtering works on what the adapter holds, not on the database; onFilterComplete reports
        // the count.
        fileAdapter.getFilter().filter(query);
        return true;
    }

    /**
     * Hides the list and the empty text behind the progress wheel; onPostExecute of the task that
     * wins shows them again.
     */
    private void loadAllMediaMessages(int limit) {
        fileRecyclerView.setVisibility(View.GONE);
        txtEmpty.setVisibility(View.GONE);
        showProgressBar(true);
        fetchMediaMessagesFromDB(limit);
    }

    private void fetchMediaMessagesFromDB(int limit) {
        fetchMediaMessagesFromDB(limit, 0);
    }

    /**
     * Builds one selection from the filter fields. Sender plus group target means sender and
     * target. Sender plus a person target means sender to the current user, or both directions
     * between the two. A sender with no target means anything from that sender. With no sender,
     * just-you means sent by the current user, and a group target means anything posted there.
     * Every other case keeps the default built below.
     */
    private void fetchMediaMessagesFromDB(int limit, long lastItemSortDate) {
        try {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            // ContentResolver.query has no limit argument, so LIMIT is added to the sort order; it
            // works only if the provider puts sortOrder at the end of its SQL.
            String SORT_ORDER = "creationDate Desc LIMIT " + limit;
            String SELECTION_BY_RECENT = "ChatMessage.orgID =? AND mediaId IS NOT NULL";

            String SORT_ORDER_BY_RECENT = SORT_ORDER;
            // Default scope: media the current user sent, one-to-one media sent to them, and any
            // message with chatMessageType 2.
            String selection = SELECTION_BY_RECENT
                    + " AND (sender =? OR (target =? AND chatMessageType = 1) OR chatMessageType = 2)";
            String[] selectionArgs = new String[]{Utility.getValidString(authenticatedUser.getOrgID()).toString(),
                    authenticatedUser.getUserId(), authenticatedUser.getUserId()};
            if (senderId != null) {
                if (isGroup) {
                    // A group sender with an empty target keeps the default selection and its
                    // arguments.
                    if (!TextUtils.isEmpty(targetId)) {
                        selection = SELECTION_BY_RECENT + " AND sender =? AND target =?";
                        selectionArgs = new String[]{authenticatedUser.getOrgID(), senderId, targetId};
                    }
                } else {
                    if (!TextUtils.isEmpty(targetId)) {
                        if (AuthenticatedUser.currentUser().isAuthenticatedUser(targetId)) {
                            selection = SELECTION_BY_RECENT + " AND sender =? AND target =? AND chatMessageType = 1";
                            selectionArgs = new String[]{authenticatedUser.getOrgID(), senderId, targetId};
                        } else {
                            selection = SELECTION_BY_RECENT
                                    + " AND ((sender =? AND target =?) OR (sender =? AND target =?))"
                                    + " AND chatMessageType = 1";
                            selectionArgs = new String[]{authenticatedUser.getOrgID(), senderId,
                                    targetId, targetId, senderId};
                        }
                    } else {
                        selection = SELECTION_BY_RECENT + " AND sender =?";
                        selectionArgs = new String[]{authenticatedUser.getOrgID(), senderId};
                    }
                }
            } else {
                if (pagerTabIndex == PAGER_TAB_INDEX_JUST_YOU) {
                    selection = SELECTION_BY_RECENT + " AND sender =?";
                    selectionArgs = new String[]{authenticatedUser.getOrgID(), authenticatedUser.getUserId()};
                } else {
                    if (isGroup && !TextUtils.isEmpty(targetId)) {
                        selection = SELECTION_BY_RECENT + " AND target =?";
                        selectionArgs = new String[]{authenticatedUser.getOrgID(), targetId};
                    }
                }
            }
            // The type clause is added after the user clauses, so it narrows every branch above.
            if (messageType > -1) {
                selection = buildExtraWhereClauseByFileType(selection, messageType);
            }

            // No caller here passes a sort date, so this step leaves the selection as it is.
            selection = buildExtraWhereClauseByLoadMore(selection, lastItemSortDate);

            LoadFileTask loadFileTask = new LoadFileTask();
            // Set before execute so that onPostExecute of any older task sees it is stale and
            // drops its result, even if the older query finishes last.
            currentLoadTask = loadFileTask;
            // The pool executor lets queries overlap; the currentLoadTask check keeps only the
            // latest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selection, selectionArgs,
                        SORT_ORDER_BY_RECENT);
            } else {
                loadFileTask.execute(selection, selectionArgs, SORT_ORDER_BY_RECENT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String buildExtraWhereClauseByLoadMore(String selection, long lastItemSortDate) {
        StringBuilder stringBuilder = new StringBuilder(selection);
        // Zero or less adds nothing; 500 appends " AND sortDate > 500".
        if (lastItemSortDate > 0) {
            stringBuilder.append(" AND ").append("sortDate").append(" > " + lastItemSortDate);
        }
        return stringBuilder.toString();
    }

    private void showProgressBar(boolean show) {
        if (progressWheel != null) {
            progressWheel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs on the task's background thread. A null cursor gives an empty list, and any exception
     * returns the empty list created first.
     */
    private ArrayList<Pair<String, List<Message>>> loadMediaMessagesBySelection(String selection, String[]
            selectionArgs, String sortOrder) {
        ArrayList<Pair<String, List<Message>>> fileList = null;
        Cursor cursor = null;
        try {
            fileList = new ArrayList<>();
            cursor = getAppContext().getContentResolver().query(
                    Tables.ChatMessageTableModel.CONTENT_URI_MEDIA_MESSAGES,
                    null,
                    selection,
                    selectionArgs,
                    sortOrder);
            System.currentTimeMillis();
            if (cursor != null) {
                // Passing true makes the builder close the cursor, and finally closes it again.
                fileList = getMediaMessageListV2(getAppContext(), cursor, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileList;
    }

    /**
     * Replaces the person and group fields and reloads the first page; the file type and pager
     * index stay as they are.
     */
    public void filterFilesByUser(String senderId, String targetId, boolean isGroup) {
        this.senderId = senderId;
        this.targetId = targetId;
        this.isGroup = isGroup;
        loadAllMediaMessages(MAX_LIMIT);
    }

    /**
     * Keeps the person and group filter and reloads the first page with the new type.
     */
    public void sortFilesByType(int fileType) {
        messageType = fileType;
        loadAllMediaMessages(MAX_LIMIT);
    }

    /**
     * Cases 1 and 2 append the messageType field, which sortFilesByType sets to the same value
     * first. 12 appends " AND (fileName Like '%doc' OR fileName Like '%docx' )". 17 excludes types
     * 1 and 2 and every ending that cases 11 to 16 match. Any other value adds nothing.
     */
    private String buildExtraWhereClauseByFileType(String selection, int fileType) {
        StringBuilder stringBuilder = new StringBuilder(selection);
        switch (fileType) {
            case 1:
            case 2:
                stringBuilder.append(" AND ").append("type = " + messageType);
                break;
            case 11:
                stringBuilder.append(" AND ").append("fileName Like '%txt'");
                break;
            case 12:
                stringBuilder.append(" AND ").append("(").append("fileName Like '%doc'");
                stringBuilder.append(" OR ").append("fileName Like '%docx' )");
                break;
            case 13:
                stringBuilder.append(" AND ").append("fileName Like '%csv'");
                break;
            case 14:
                stringBuilder.append(" AND ").append("fileName Like '%pdf'");
                break;
            case 15:
                stringBuilder.append(" AND ").append("(").append("fileName Like '%ppt'");
                stringBuilder.append(" OR ").append("fileName Like '%pptx' )");
                break;
            case 16:
                stringBuilder.append(" AND ").append("(").append("fileName Like '%xls'");
                stringBuilder.append(" OR ").append("fileName Like '%xlsx' )");
                break;
            case 17:
                stringBuilder.append(" AND ").append("type != 1");
                stringBuilder.append(" AND ").append("type != 2");
                stringBuilder.append(" AND ").append("(").append("fileName NOT Like '%txt'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%doc'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%docx'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%xls'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%xlsx'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%csv'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%pdf'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%ppt'");
                stringBuilder.append(" AND ").append("fileName NOT Like '%pptx')");
                break;
        }
        return stringBuilder.toString();
    }

    public static final int REQUEST_CODE_FOR_FILTER = 101;
    private RelativeLayout shareWithLayout, everyoneLayout, forYouLayout;
    private TextView tvEveryone, tvForYou, tvShareWith;
    private ImageView shareWithClear;

    /**
     * All four views share this fragment's onClick, which tells them apart by id.
     */
    private void setupTextview(View view) {
        tvEveryone = (TextView) view.findViewById(R.id.tvEveryone);
        tvForYou = (TextView) view.findViewById(R.id.tvForYou);
        tvShareWith = (TextView) view.findViewById(R.id.tvShareWith);
        shareWithClear = (ImageView) view.findViewById(R.id.shareWithClear);
        shareWithLayout = (RelativeLayout) view.findViewById(R.id.ShareWithLayout);
        everyoneLayout = (RelativeLayout) view.findViewById(R.id.everyoneLayout);
        forYouLayout = (RelativeLayout) view.findViewById(R.id.forYouLayout);
        shareWithClear.setOnClickListener(this);
        everyoneLayout.setOnClickListener(this);
        shareWithLayout.setOnClickListener(this);
        forYouLayout.setOnClickListener(this);
    }

    /**
     * True makes the next Everyone tap open the people picker; false makes it reload with the
     * stored sender and no group. Every Everyone tap sets it back to true, so a second tap opens
     * the picker.
     */
    private boolean isEveryOneClickAgain = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.everyoneLayout:
                LogUtility.saveEventClickInfo("FileTabFragment, onClick(), everyone");
                setSelectedLayoutTab(everyoneLayout, tvEveryone);
                lastSelectedTab = EVERYONE_TAB;
                pagerTabIndex = PAGER_TAB_INDEX_EVERYONE;
                if (isEveryOneClickAgain) {
                    startActivityForResult(SELECT_PEOPLE);
                } else {
                    // Drops the group target but keeps the person already picked.
                    filterFilesByUser(this.senderId, null, false);
                }
                isEveryOneClickAgain = true;
                break;
            case R.id.forYouLayout:
                LogUtility.saveEventClickInfo("FileTabFragment, onClick(), for you");
                setSelectedLayoutTab(forYouLayout, tvForYou);
                lastSelectedTab = BY_YOU_TAB;
                pagerTabIndex = PAGER_TAB_INDEX_JUST_YOU;

                // The nulls make the query take the just-you branch. The selection is built before
                // filterFilesByUser returns, so restoring the ids afterwards keeps them for later
                // tabs without changing this query.
                String senderIdTmp = this.senderId;
                String targetIdTmp = this.targetId;
                filterFilesByUser(null, null, false);
                this.senderId = senderIdTmp;
                this.targetId = targetIdTmp;
                isEveryOneClickAgain = false;
                break;
            case R.id.ShareWithLayout:
                LogUtility.saveEventClickInfo("FileTabFragment, onClick(), Share with");
                setSelectedLayoutTab(shareWithLayout, tvShareWith);
                lastSelectedTab = SHARED_WITH_TAB;
                pagerTabIndex = PAGER_TAB_INDEX_EVERYONE;
                // The group pick comes back through onActivityResult, which then reloads.
                startActivityForResult(SELECT_GROUP);
                isEveryOneClickAgain = false;
                break;
            case R.id.shareWithClear:
                LogUtility.saveEventClickInfo("FileTabFragment, onClick(), Share with clear");
                setSelectedLayoutTab(shareWithLayout, tvShareWith);
                lastSelectedTab = SHARED_WITH_TAB;
                // Clears only the group; the picked person stays and the stored isGroup flag is
                // passed on.
                clearGroupFilter();
                filterFilesByUser(this.senderId, null, isGroup);
                isEveryOneClickAgain = false;
                break;
        }
        // Every tab tap clears the search, and setQuery fires onQueryTextChange with empty text.
        // invalidateOptionsMenu rebuilds the menu and its SearchView.
        closeAndResetSearchView();
    }

    /**
     * Resets all three tabs to the default background and black text, then gives the chosen tab
     * the primary-color shape and secondary text color. Exceptions are printed, for example if it
     * is called before the views are found.
     */
    public void setSelectedLayoutTab(RelativeLayout selectedLayout, TextView selectedTextView) {
        try {

            int secondaryColor = ContextCompat.getColor(App.getInstance().getApplicationContext(),
                    ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser()));


            everyoneLayout.setBackgroundDrawable(ContextCompat.getDrawable
                    (App.getInstance(), R.drawable.selectable_background_holo_light));

            forYouLayout.setBackgroundDrawable(ContextCompat.getDrawable
                    (App.getInstance(), R.drawable.selectable_background_holo_light));

            shareWithLayout.setBackgroundDrawable(ContextCompat.getDrawable
                    (App.getInstance(), R.drawable.selectable_background_holo_light));

            tvEveryone.setTextColor(Color.BLACK);
            tvForYou.setTextColor(Color.BLACK);
            tvShareWith.setTextColor(Color.BLACK);

            selectedLayout.setBackgroundDrawable(Utility.getColorDrawable(getActivity(), R.drawable
                            .file_tab_selector_shape
                    , ThemeUtils.getPrimaryColor(AuthenticatedUser.currentUser())));
            selectedTextView.setTextColor(secondaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearGroupFilter() {
        // Restores the default label, which getEmptyMessage compares against to stop mentioning a
        // group.
        tvShareWith.setText(R.string.label_share_with);
        shareWithClear.setVisibility(View.GONE);
        targetId = null;
    }

    /**
     * The int overload sends the pick mode and current sender to the picker, and the result
     * returns under REQUEST_CODE_FOR_FILTER.
     */
    public void startActivityForResult(int requestCode) {
        try {
            Intent intent = new Intent(getActivity(), SelectPeopleOrGroupActivity.class);
            intent.putExtra("type", requestCode);
            intent.putExtra("senderId", this.senderId);
            startActivityForResult(intent, REQUEST_CODE_FOR_FILTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent leaves every filter unchanged.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_FOR_FILTER:
                UserInfo selectedUserInfo = data.getParcelableExtra("extra_user_details");
                int type = data.getIntExtra("type", 0);
                // A group id, when present, replaces the user id. A person pick keeps the group
                // flag of the stored target.
                String senderORgroupId = selectedUserInfo.getUserId();
                boolean isGroup = false;
                if (selectedUserInfo.getGroupId() != null) {
                    senderORgroupId = selectedUserInfo.getGroupId();
                    isGroup = selectedUserInfo.isGroup();
                }
                switch (type) {
                    case SELECT_PEOPLE:
                        tvEveryone.setText(selectedUserInfo.name);
                        this.senderId = selectedUserInfo.getUserId();
                        // Example: with group "g3" stored and person "p7" picked, the call becomes
                        // filterFilesByUser("p7", "g3", true), which runs the sender-and-target
                        // query.
                        isGroup = this.isGroup && this.targetId != null;
                        break;
                    case SELECT_GROUP:
                        tvShareWith.setText(selectedUserInfo.name);
                        // The icon shows when an id came back. isGroup stays false unless the
                        // picker set a group id.
                        shareWithClear.setVisibility(senderORgroupId == null ? View.GONE : View.VISIBLE);
                        this.targetId = senderORgroupId;
                        break;
                }
                filterFilesByUser(this.senderId, this.targetId, isGroup);
                break;
        }
    }

    //File type spinner

    private List<String> spinnerList = new ArrayList<>();
    private TextView spinnerTv;

    private void setFileFilterSpinner() {
        // The array order must match the positions that onSelectItem maps, because the dialog
        // lists the same array.
        spinnerList = Arrays.asList(getResources().getStringArray(R.array.file_filter_list));
        spinnerTv = (TextView) getActivity().findViewById(android.R.id.text1);
        spinnerTv.setText(spinnerList.get(0));
        spinnerTv.setClickable(true);
        spinnerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileTypeSortDialog();
            }
        });
    }

    private void showFileTypeSortDialog() {
        FileTypeSortDialog dialog = new FileTypeSortDialog();
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Position 0 removes the type filter, positions 1 and 2 keep types 1 and 2, and positions 3 to
     * 9 map to codes 11 to 17. Other positions change only the label.
     */
    public void onSelectItem(int position) {

        switch (position) {
            case 0:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), -1");
                sortFilesByType(-1);
                break;
            case 1:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 1");
                sortFilesByType(1);
                break;
            case 2:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 2");
                sortFilesByType(2);
                break;
            case 3:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 11");
                sortFilesByType(11);
                break;
            case 4:
                LogUtility.saveEventClickInfo("FileActivity,  onItemSelected(), 12");
                sortFilesByType(12);
                break;
            case 5:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 13");
                sortFilesByType(13);
                break;
            case 6:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 14");
                sortFilesByType(14);
                break;
            case 7:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 15");
                sortFilesByType(15);
                break;
            case 8:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 16");
                sortFilesByType(16);
                break;
            case 9:
                LogUtility.saveEventClickInfo("FileActivity, onItemSelected(), 17");
                sortFilesByType(17);
                break;
        }
        spinnerTv.setText(spinnerList.get(position));
    }

    /**
     * One-shot flag, so reloadDataIfNotLoad starts at most one automatic load per instance.
     */
    private boolean reload;

    private LoadFileTask currentLoadTask;

    /**
     * Always paints the tabs again, but loads only the first time and only if no result has been
     * applied yet.
     */
    public void reloadDataIfNotLoad() {
        try {
            changeTabColorByTheme();
            if (!reload && (fileList == null || fileList.isEmpty())) {
                reload = true;
                loadAllMediaMessages(MAX_LIMIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeTabColorByTheme() {
        // Unknown values fall back to highlighting Everyone.
        switch (lastSelectedTab) {
            case BY_YOU_TAB:
                setSelectedLayoutTab(forYouLayout, tvForYou);
                break;
            case SHARED_WITH_TAB:
                setSelectedLayoutTab(shareWithLayout, tvShareWith);
                break;
            case EVERYONE_TAB:
            default:
                setSelectedLayoutTab(everyoneLayout, tvEveryone);
                break;
        }
    }

    /**
     * Parameters are positional: selection, selection arguments, then the sort order with its
     * LIMIT; the execute calls must keep this order.
     */
    public class LoadFileTask extends AsyncTask<Object, Void, ArrayList<Pair<String, List<Message>>>> {

        @Override
        protected ArrayList<Pair<String, List<Message>>> doInBackground(Object... params) {
            String selection = (String) params[0];
            String[] selectionArgs = (String[]) params[1];
            String SORT_ORDER_BY_RECENT = (String) params[2];

            // Runs the query and the name lookups off the main thread.
            return loadMediaMessagesBySelection(selection, selectionArgs, SORT_ORDER_BY_RECENT);
        }

        @Override
        protected void onPostExecute(ArrayList<Pair<String, List<Message>>> pairs) {
            super.onPostExecute(pairs);
            // A result is dropped when the fragment is hidden or a newer task exists; the wheel
            // then stays until a later task completes.
            if (!isVisible() || this != currentLoadTask) {
                return;
            }

            showProgressBar(false);
            fileRecyclerView.setVisibility(View.VISIBLE);
            fileList = pairs;
            // onPostExecute already runs on the main thread, so runOnUiThread runs this at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fileList != null) {
                        fileAdapter.addListItem(fileList);
                        // Applies the current search text to the new rows, so a reload keeps the
                        // search.
                        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery()
                                .toString()) && !fileAdapter.isEmpty()) {
                            onQueryTextChange(searchView.getQuery().toString());
                        }
                    }
                    txtEmpty.setText(getEmptyMessage());
                    // Judged on the adapter's own content; an empty search result is shown by
                    // onFilterComplete instead.
                    txtEmpty.setVisibility(fileAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Compares tab labels with their defaults. If only the Everyone label holds a picked name, the
     * one-argument message names that person. If both labels differ, the two-argument message uses
     * both. Just-you, or no picks, gives the general message.
     */
    private String getEmptyMessage() {
        if (this.pagerTabIndex == PAGER_TAB_INDEX_EVERYONE) {
            if (!TextUtils.equals(tvEveryone.getText().toString(), getString(R.string.everyone))
                    && !TextUtils.equals(tvShareWith.getText().toString(), getString(R.string.label_share_with))) {
                return String.format(getString(R.string.label_no_file_from_xx_with_xx), tvEveryone.getText().toString
                        (), tvShareWith.getText().toString());
            } else if (!TextUtils.equals(tvEveryone.getText().toString(), getString(R.string.everyone))) {
                return String.format(getString(R.string.label_no_file_with_xx), tvEveryone.getText().toString());
            } else if (!TextUtils.equals(tvShareWith.getText().toString(), getString(R.string.label_share_with))) {
                return String.format(getString(R.string.label_no_file_with_xx), tvShareWith.getText().toString());
            }
        }
        return getString(R.string.label_you_have_no_file);
    }

    @Override
    public void onFilterComplete(int count) {
        txtEmptyView.setText(getEmptyMessage());
        // Zero or a negative count shows the message in the search-specific empty view.
        txtEmptyView.setVisibility((count <= 0) ? View.VISIBLE : View.GONE);
    }

    private void closeAndResetSearchView() {
        try {
            if (searchView != null) {
                // Clears the text without submitting it.
                searchView.setQuery("", false);
                getActivity().invalidateOptionsMenu();
            }
            if (txtEmptyView != null) {
                txtEmptyView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Full-screen list of file types. A tap dismisses it and forwards the position to each
     * FileTabFragment held directly by the activity's support fragment manager.
     */
    public static class FileTypeSortDialog extends DialogFragment implements AdapterView.OnItemClickListener {

        private ListView listView;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The dialog theme follows the current user's theme id.
            int themeRes = ThemeUtils.getTheme(AuthenticatedUser.currentUser().getThemeId(), true);
            setStyle(DialogFragment.STYLE_NO_FRAME, themeRes);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
                savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_dialog_file_type_sort, container, false);
            Toolbar bar = (Toolbar) view.findViewById(R.id.toolbar);
            if (bar != null) {
                bar.setTitle(R.string.navdrawer_item_file);
                bar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
                bar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileTypeSortDialog.this.dismiss();
                    }
                });
                ((BaseCompatActivity) getActivity()).setColorizeToolbar(bar);
            }
            listView = (ListView) view.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Filled here because the list view exists only after onCreateView.
            setupAdapter();
        }

        private void setupAdapter() {
            FileTypeSortAdapter fileTypeSortAdapter = new FileTypeSortAdapter(getActivity());
            fileTypeSortAdapter.addItems(Arrays.asList(getResources().getStringArray(R.array.file_filter_list)));
            listView.setAdapter(fileTypeSortAdapter);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();
            // A null entry fails the instanceof test, so it is skipped.
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FileTabFragment) {
                    ((FileTabFragment) fragment).onSelectItem(position);
                }
            }
        }

        /**
         * Plain string adapter whose item id is the position; getTitle gives an empty string for
         * any position out of range.
         */
        private static class FileTypeSortAdapter extends BaseAdapter {

            private List<String> mItems = new ArrayList<>();
            private Context context;

            public FileTypeSortAdapter(Context context) {
                this.context = context;
            }

            public void clear() {
                mItems.clear();
            }

            public void addItems(List<String> yourObjectList) {
                mItems.addAll(yourObjectList);
            }

            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only if it carries the NON_DROPDOWN tag; otherwise a
                // new simple list row is inflated.
                if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                    convertView = LayoutInflater.from(context).
                            inflate(android.R.layout.simple_list_item_1, parent, false);
                    convertView.setTag("NON_DROPDOWN");
                }
                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                textView.setText(getTitle(position));
                // Text color is fixed to the light-material primary color whatever the theme.
                textView.setTextColor(context.getResources().getColor(R.color.primary_text_default_material_light));
                return convertView;
            }

            private String getTitle(int position) {
                return position >= 0 && position < mItems.size() ? mItems.get(position) : "";
            }
        }

    }

    /**
     * The caller supplies the keys; besides the EXTRA_ keys, loadBundleData reads
     * "isFromSharedFile" and "extra_user_details".
     */
    public static FileTabFragment newInstance(Bundle arguments) {
        FileTabFragment fragment = new FileTabFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

}
