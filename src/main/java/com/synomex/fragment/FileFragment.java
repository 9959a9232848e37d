/*
 * Shows chat messages that carry media, read from the local chat message content provider,
 * narrowed by sender, target, group and file type. Fragment arguments fill those filter fields in
 * onCreate, and onActivityCreated starts the first load. Each load builds an SQL selection in
 * fetchMediaMessagesFromDB and runs it off the main thread in LoadFileTask. There, rows are
 * deduplicated into a single pair of messages and passed to the FileAdapter. Scrolling near the
 * end re-queries with a larger LIMIT. filterFilesByUser and sortFilesByType reset to the first
 * page, and only the most recently started task may update the views.
 */
package com.synomex.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.adapter.FileAdapter;
import com.synomex.adapter.MessageAdapter;
import com.synomex.database.Tables;
import com.synomex.delegate.EndlessListViewScrollListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.User;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    public static final String TAG = FileFragment.class.getSimpleName();
    public static final String EXTRA_PAGER_TAB_INDEX = "extra_pager_tab_index";
    /**
     * Page size. A fresh load asks for 20 rows, and each load-more asks for the rows already shown
     * plus 20.
     */
    private static final int MAX_LIMIT = 20;
    public static final String EXTRA_SENDER = "extra_sender";
    public static final String EXTRA_TARGET = "extra_target";
    public static final String EXTRA_IS_GROUP = "extra_is_group";
    public static final String EXTRA_MESSAGE_TYPE = "extra_messageType";

    private ProgressWheel progressWheel;
    private ListView fileListview;
    private TextView txtEmpty;
    private FileAdapter fileAdapter;
    private int pagerTabIndex;
    private String senderId;
    private String targetId;
    private boolean isGroup;
    private EndlessListViewScrollListener endLessListener;
    /**
     * Holds the result last applied by LoadFileTask: one pair whose list holds every message of
     * that query, newest first.
     */
    private ArrayList<Pair<String, List<Message>>> fileList;
    /**
     * -1 means no file-type filter. fetchMediaMessagesFromDB adds a type clause only for values
     * above -1.
     */
    private int messageType = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes preserves the filter fields and
        // currentLoadTask.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Filters must be set here, before onActivityCreated issues the first query.
        loadBundleData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_layout, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load with the type taken from the arguments. It runs before the adapter
        // exists, but the adapter is touched only in onPostExecute, which is posted to the main
        // thread after this method returns.
        sortFilesByType(messageType);
        setListAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Missing keys give a null sender and target and isGroup false, while pagerTabIndex keeps its
     * value (0 on a new instance). Example: newFragment(1, "u42", false) leaves the sender empty,
     * so the current user becomes the sender, giving a two-way query between that user and u42.
     */
    private void loadBundleData() {
        if (getArguments() != null) {
            if (getArguments().containsKey(EXTRA_MESSAGE_TYPE)) {
                messageType = getArguments().getInt(EXTRA_MESSAGE_TYPE);
            }
            pagerTabIndex = getArguments().containsKey(EXTRA_PAGER_TAB_INDEX) ? getArguments().getInt(EXTRA_PAGER_TAB_INDEX) : pagerTabIndex;
            senderId = getArguments().containsKey(EXTRA_SENDER) ? getArguments().getString(EXTRA_SENDER) : null;
            targetId = getArguments().containsKey(EXTRA_TARGET) ? getArguments().getString(EXTRA_TARGET) : null;
            isGroup = getArguments().containsKey(EXTRA_IS_GROUP) ? getArguments().getBoolean(EXTRA_IS_GROUP) : false;
            // With only a one-to-one target known, the logged-in user becomes the sender so the
            // conversation branch in fetchMediaMessagesFromDB applies.
            if (targetId != null && senderId == null && !isGroup) {
                senderId = AuthenticatedUser.currentUser().getUserId();
            }

            // Tab 2 discards any passed filters so the query falls to the branch that lists only
            // media the current user sent.
            if (pagerTabIndex == 2) {
                senderId = null;
                targetId = null;
                isGroup = false;
            }
        }
    }

    public int getPagerTabIndex() {
        return pagerTabIndex;
    }

    @Override
    public void initView(View view) {
        fileListview = (ListView) view.findViewById(R.id.fileListView);
        txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
        progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
        fileListview.setOnItemClickListener(this);
        // The scroll listener needs fileListview, so it is attached once the view is inflated.
        setupOnScrollListener();
    }


    /**
     * A new adapter is created each time the activity is created. Loads feed it only through
     * addListItem.
     */
    private void setListAdapter() {
        fileAdapter = new FileAdapter(getActivity());
        fileListview.setAdapter(fileAdapter);

    }

    private void setupOnScrollListener() {
        endLessListener = new EndlessListViewScrollListener() {
            @Override
            public void onLoadMore(int totalItemsCount) {
                fetchMediaMessagesFromDB(totalItemsCount + MAX_LIMIT);
                fileListview.setSelection(totalItemsCount);
            }
        };
        fileListview.setOnScrollListener(endLessListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are cast to Message, and a null item is ignored.
        Object object = parent.getAdapter().getItem(position);
        Message message = (Message) object;
        if (message != null) {
            MessageAdapter.launchFullMediaView(getActivity(), message);
            LogUtility.saveEventClickInfo(TAG + " , onItemClick(), " + message.getMessageId());
        }
    }

    /**
     * Push instance of FileFragment
     */
    public static FileFragment pushFragment(Context context, boolean shouldAddToBackStack) {
        // No arguments are set, so there are no filters and tab index 0. The query uses the
        // default branch: the user's own media, one-to-one media sent to them, and all rows with
        // chatMessageType 2.
        FileFragment instance = new FileFragment();
        SynomexHelper.fragmentTransaction(TAG, R.id.container, instance, context, shouldAddToBackStack);
        return instance;
    }

    /**
     * Create a new instance of FileFragment for the given pager tab,
     * target and group flag.
     */
    public static FileFragment newFragment(int index, String targetId, boolean isGroup) {
        // No sender is stored. For a non-group target, loadBundleData fills in the current user as
        // sender.
        FileFragment fragment = new FileFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_PAGER_TAB_INDEX, index);
        args.putString(EXTRA_TARGET, targetId);
        args.putBoolean(EXTRA_IS_GROUP, isGroup);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Converts rows to Message objects, skipping nulls and repeated message ids. The first copy is
     * kept, and under the descending sort that is the first row returned. Example: ids A, B, A
     * give [A, B]. Null or empty input yields an empty list. Otherwise the list holds one pair. An
     * exception before that pair is added leaves the empty list.
     */
    private ArrayList<Pair<String, List<Message>>> getMediaMessageList(Context context, ArrayList<ContentValues> contentValuesList) {
        ArrayList<Pair<String, List<Message>>> fileList = null;
        HashMap<String, Message> distinctMessageMap = new HashMap<>();
        try {
            fileList = new ArrayList<>();
            List<Message> messagesList = new ArrayList<>();
            if (contentValuesList != null && !contentValuesList.isEmpty()) {
                for (ContentValues values : contentValuesList) {
                    Message messages = Message.getMessageFromContentValues(context, values);
                    if (messages != null && !distinctMessageMap.keySet().contains(messages.getMessageId())) {
                        messages.setSenderUsername(getSenderName(messages));
                        messages.setDisplayName(getTargetName(messages));
                        messagesList.add(messages);
                        distinctMessageMap.put(messages.getMessageId(), messages);
                    }
                }
                fileList.add(new Pair<>("", messagesList));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    private String getSenderName(Message messages) {
        // Shows the "you" label when the logged-in user sent the message. Otherwise it looks up
        // the sender's display name.
        return AuthenticatedUser.currentUser().isAuthenticatedUser(messages.getSender()) ? getString(R.string.label_you) : User.getDisplayName(getAppContext(), messages.getSender());
    }

    private String getTargetName(Message messages) {
        // Chat type 2 resolves the target as a group name. Other types resolve it as a user, or
        // the "you" label for the logged-in user.
        return messages.getChatType() == 2 ? Group.getGroupNameFromDB(getAppContext(), messages.getTarget()) : (AuthenticatedUser.currentUser().isAuthenticatedUser(messages.getTarget()) ? getString(R.string.label_you) : User.getDisplayName(getAppContext(), messages.getTarget()));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Any non-null text, including an empty string, goes to the adapter's filter and counts as
     * handled.
     */
    @Override
    public boolean onQueryTextChange(String value) {
        boolean isConsumed = false;
        if (value != null) {
            fileAdapter.getFilter().filter(value);
            isConsumed = true;
        }
        return isConsumed;
    }

    /**
     * Hides the old rows and the empty text while a fresh query runs. onPostExecute makes the list
     * visible again.
     */
    private void loadAllMediaMessages(int loadSize) {
        fileListview.setVisibility(View.GONE);
        txtEmpty.setVisibility(View.GONE);
        showProgressBar(true);
        fetchMediaMessagesFromDB(loadSize);
    }

    private void fetchMediaMessagesFromDB(int loadSize) {
        try {
            AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
            // The LIMIT rides on the ORDER BY string because ContentResolver.query takes no limit
            // argument. Example: loadSize 40 gives "creationDate Desc LIMIT 40".
            String sortOrder = "creationDate Desc LIMIT " + loadSize;

            // Every query is restricted to the user's organisation and to messages carrying media
            String mediaClause = "ChatMessage.orgID =? AND mediaId IS NOT NULL";

            String selection = mediaClause + " AND (sender =? OR (target =? AND chatMessageType = 1) OR chatMessageType = 2)";

            // Values bind to the "?" marks in order: organisation, then the user id for sender,
            // then the user id for target.
            String[] selectionArgs = {Utility.getValidString(authenticatedUser.getOrgID()).toString(),
                    authenticatedUser.getUserId(),
                    authenticatedUser.getUserId()};

            // Each branch replaces both selection and arguments together, so the placeholder count
            // and the values stay matched. A group with an empty target, or no sender and no group
            // target off tab 2, keeps the default query.
            if (senderId != null) {
                if (isGroup) {
                    if (!TextUtils.isEmpty(targetId)) {
                        selection = mediaClause + " AND sender =? AND target =?";
                        selectionArgs = new String[]{
                                authenticatedUser.getOrgID(),
                                senderId,
                                targetId};
                    }

                } else {
                    if (!TextUtils.isEmpty(targetId)) {
                        // When the target is the logged-in user, only one-to-one media from the
                        // sender to that user is listed.
                        if (AuthenticatedUser.currentUser().isAuthenticatedUser(targetId)) {
                            selection = mediaClause + " AND sender =? AND target =? AND chatMessageType = 1";
                            selectionArgs = new String[]{authenticatedUser.getOrgID(),
                                    senderId, targetId};
                        } else {
                            // Both directions of the conversation. Example: sender me and target
                            // u42 match me→u42 or u42→me, so the ids are bound twice in swapped
                            // order.
                            selection = mediaClause + " AND ((sender =? AND target =?) OR (sender =? AND target =?)) AND chatMessageType = 1";
                            selectionArgs = new String[]{authenticatedUser.getOrgID(),
                                    senderId, targetId, targetId, senderId};
                        }

                    } else {
                        selection = mediaClause + " AND sender =?";
                        selectionArgs = new String[]{authenticatedUser.getOrgID(), senderId};
                    }
                }
            } else if (pagerTabIndex == 2) {
                selection = mediaClause + " AND sender =?";
                selectionArgs = new String[]{authenticatedUser.getOrgID(), authenticatedUser.getUserId()};
            } else {
                if (isGroup && !TextUtils.isEmpty(targetId)) {
                    selection = mediaClause + " AND target =?";
                    selectionArgs = new String[]{authenticatedUser.getOrgID(), targetId};
                }
            }

            // Added after the branch choice, so the type clause narrows whichever selection was
            // picked.
            if (messageType > -1) {
                selection = buildExtraWhereClauseByFileType(selection, messageType);
            }

            LoadFileTask loadFileTask = new LoadFileTask();
            // Recorded before execution so onPostExecute can drop results from earlier tasks.
            currentLoadTask = loadFileTask;
            // The thread pool lets tasks overlap, so an older task may finish last. The
            // currentLoadTask check covers that. The three values must stay in the order
            // doInBackground reads them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selection, selectionArgs, sortOrder);
            } else {
                loadFileTask.execute(selection, selectionArgs, sortOrder);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressBar(boolean isShow) {
        if (progressWheel != null) {
            progressWheel.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Runs on the background thread and requests every column. The cursor is closed in all cases.
     * A null cursor or an exception while reading it returns the empty list created first.
     */
    private ArrayList<Pair<String, List<Message>>> loadMediaMessagesBySelection(String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        ArrayList<Pair<String, List<Message>>> fileList = null;
        try {
            fileList = new ArrayList<>();
            cursor = getAppContext().getContentResolver()
                    .query(Tables.ChatMessageTableModel.CONTENT_URI,
                            null, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                ArrayList<ContentValues> contentValuesList = SynomexHelper.getContentValueFromCursor(cursor, false);
                fileList = getMediaMessageList(getAppContext(), contentValuesList);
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
     * Replaces all three user filters but keeps the file type, then reloads from the first page.
     */
    public void filterFilesByUser(String senderId, String targetId, boolean isGroup) {
        this.senderId = senderId;
        this.targetId = targetId;
        this.isGroup = isGroup;
        loadAllMediaMessages(MAX_LIMIT);
    }

    /**
     * Sets the file-type filter and reloads the first page. Row order stays newest first.
     */
    public void sortFilesByType(int messageType) {
        this.messageType = messageType;
        loadAllMediaMessages(MAX_LIMIT);
    }

    /**
     * Builds the message shown to the user when there are no files
     */
    private String getEmptyMessage() {
        // Only tab 1 builds a named message. If another user is the sender, the text names that
        // sender, plus the target when there is one. A target that is the current user gets a user
        // name, and any other target is looked up as a group. Otherwise the text names the target
        // as a group or a user per isGroup. Example: tab 1 with sender = me and user target u42
        // gives the "no file with" text for u42's name.
        return pagerTabIndex == 1 ?
                (!TextUtils.isEmpty(senderId) && !Utility.isCurrentUser(senderId) ?
                        (!TextUtils.isEmpty(targetId) ? String.format(getString(R.string.label_no_file_from_xx_with_xx), User.getDisplayName(getActivity(), senderId), Utility.isCurrentUser(targetId) ? User.getDisplayName(getActivity(), targetId) : Group.getGroupNameFromDB(getActivity(), targetId)) : String.format(getString(R.string.label_no_file_with_xx), User.getDisplayName(getActivity(), senderId)))
                        : String.format(getString(R.string.label_no_file_with_xx),
                        isGroup ? Group.getGroupNameFromDB(getActivity(), targetId) : User.getDisplayName(getActivity(), targetId)))
                : getString(R.string.label_you_have_no_file);
    }

    /**
     * Appends one AND clause to the selection. Types 1 and 2 compare the type column with the
     * messageType field. The other known codes match fileName endings with LIKE. An unknown code
     * returns the selection unchanged.
     */
    private String buildExtraWhereClauseByFileType(String selection, int fileType) {
        StringBuilder sb = new StringBuilder(selection);
        String ext = "fileName Like ";
        String notExt = "fileName NOT Like ";
        switch (fileType) {
            case 1:
            case 2:
                sb.append(" AND ").append("type = " + messageType);
                break;
            // The parentheses keep the OR from escaping the earlier AND conditions. Example: 12
            // appends " AND (fileName Like '%doc' OR fileName Like '%docx' )".
            case 12:
                sb.append(" AND ").append("(").append(ext).append("'%doc'");
                sb.append(" OR ").append(ext).append("'%docx' )");
                break;
            case 13:
                sb.append(" AND ").append(ext).append("'%csv'");
                break;
            case 14:
                sb.append(" AND ").append(ext).append("'%pdf'");
                break;
            case 15:
                sb.append(" AND ").append("(").append(ext).append("'%ppt'");
                sb.append(" OR ").append(ext).append("'%pptx' )");
                break;
            case 16:
                sb.append(" AND ").append("(").append(ext).append("'%xls'");
                sb.append(" OR ").append(ext).append("'%xlsx' )");
                break;
            case 11:
                sb.append(" AND ").append(ext).append("'%txt'");
                break;
            case 17:
                // Anything that is neither image, video nor one of the known document types
                sb.append(" AND ").append("type != 1")
                        .append(" AND ").append("type != 2")
                        .append(" AND ").append("(").append(notExt).append("'%txt'")
                        .append(" AND ").append(notExt).append("'%doc'")
                        .append(" AND ").append(notExt).append("'%docx'")
                        .append(" AND ").append(notExt).append("'%xls'")
                        .append(" AND ").append(notExt).append("'%xlsx'")
                        .append(" AND ").append(notExt).append("'%csv'")
                        .append(" AND ").append(notExt).append("'%pdf'")
                        .append(" AND ").append(notExt).append("'%ppt'")
                        .append(" AND ").append(notExt).append("'%pptx')");
                break;
        }
        return sb.toString();
    }

    /**
     * The most recently started load. It is written and compared only on the main thread.
     */
    private LoadFileTask currentLoadTask;

    /**
     * An inner class, so it can call the fragment's query and view methods. The background step
     * returns the grouped messages to onPostExecute.
     */
    public class LoadFileTask extends AsyncTask<Object, Void, ArrayList<Pair<String, List<Message>>>> {

        @Override
        protected ArrayList<Pair<String, List<Message>>> doInBackground(Object... params) {
            // The casts depend on the order of arguments passed in fetchMediaMessagesFromDB.
            String selection = (String) params[0];
            String[] selectionArgs = (String[]) params[1];
            String sortOrder = (String) params[2];
            return loadMediaMessagesBySelection(selection, selectionArgs, sortOrder);
        }

        @Override
        protected void onPostExecute(final ArrayList<Pair<String, List<Message>>> result) {
            super.onPostExecute(result);
            // Results from superseded tasks, or results that arrive while the fragment is not
            // visible, are dropped without touching any view.
            if (isVisible() && this == currentLoadTask) {
                showProgressBar(false);
                fileListview.setVisibility(View.VISIBLE);
                fileList = result;
                // onPostExecute already runs on the main thread, so runOnUiThread executes this
                // block immediately.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileList != null) {
                            fileAdapter.addListItem(fileList);
                        }
                        // The empty view is set only after adding leaves the adapter empty. Its
                        // text reflects the filters in effect at that point.
                        if (fileAdapter.isEmpty()) {
                            txtEmpty.setText(getEmptyMessage());
                            fileListview.setEmptyView(txtEmpty);
                        }
                    }
                });
            }
        }
    }
}
