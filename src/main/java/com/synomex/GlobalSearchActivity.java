/*
 * Runs a global search screen: a token input offers suggestions from saved search history,
 * members, groups and "has" operators, each keystroke looks up matching people in the local
 * database and lists them above the results, and the search action sends a query through
 * SearchManager. In onCreate the views, pager and listeners are set up first, then history, users
 * and groups load on ChatManager.dbQueue and are handed back to the UI thread, server search keys
 * are requested, and a mode passed in the intent can start a search at once. Results arrive in
 * onSuccess, are parsed from a hits array into the static searchList, sorted by creation time and
 * shown by pager fragments that copy searchList and filter it by type. searchMode comes from the
 * intent, is reset to IDLE by typing or set from "has:" tokens, and decides which tabs the pager
 * builds. Saved keys come back through onFinish and a broadcast receiver and are merged into the
 * history suggestions.
 */
package com.synomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.adapter.SearchResultAdapter;
import com.synomex.adapter.SearchSuggestionAdapter;
import com.synomex.dao.SearchHistoryDAO;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.MessageDialogFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.HasOperatorModel;
import com.synomex.model.SearchHistory;
import com.synomex.model.SearchResult;
import com.synomex.model.UserInfo;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.service.ChatManager;
import com.synomex.service.SearchManager;
import com.synomex.synchronizer.GetSearchKeysClientEvent;
import com.synomex.synchronizer.SaveSearchKeyClientEvent;
import com.synomex.synchronizer.SocketClientEventRequest;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.DynamicQuerySearch;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.ContactView;
import com.synomex.widgets.GroupView;
import com.synomex.widgets.ItemView;
import com.synomex.widgets.SearchSuggetionCompletionView;
import com.synomex.widgets.SlidingTabLayout;
import com.synomex.widgets.TokenCompleteView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes three kinds of callbacks: IManagerCallBack delivers search results to onSuccess and
 * onFailure, IWebSocketClientEvent delivers the search-keys response to onFinish, and
 * TokenListener is told when a token enters or leaves the input.
 */
public class GlobalSearchActivity extends BaseCompatActivity implements IManagerCallBack, IWebSocketClientEvent, TokenCompleteView.TokenListener {

    public static final String TAG = GlobalSearchActivity.class.getSimpleName();

    /**
     * Section keys of searchSuggestionMap; because that map is a LinkedHashMap filled in this
     * order in onCreate, the suggestion adapter receives history first, then members, groups and
     * the "has" operators.
     */
    public static final String KEY_SEARCH_HISTORY = "Search History";
    public static final String KEY_USERS = "Members";
    public static final String KEY_GROUPS = "Groups";
    public static final String KEY_HAS = "Has";
    /**
     * Filled from SearchHistoryDAO on dbQueue and assigned on the UI thread, then reloaded in
     * updateUi after server keys are stored; addAllSearchHistoryToMap reads it to fill
     * searchHistoryMap.
     */
    ArrayList<Object> searchHistoryList;

    private TextView showMoreContactText;
    /**
     * Whether the contact list shows every match or only the first MAX_COUNT; flipped by the
     * show-more label and set back to false on every local lookup.
     */
    private boolean isExpanded;
    /**
     * Matches from the local database for the current text, replaced by each SEARCH_LOCAL_DB
     * message; the show-more label and its count read this list.
     */
    private ArrayList<Object> searchPeopleList = new ArrayList<Object>();
    private ArrayList<Object> usersList = new ArrayList<Object>();

    /**
     * Set just before the code writes the input text itself, so the next onTextChanged skips the
     * local lookup and clears the flag again; only that one text change is skipped.
     */
    private boolean hasSelectUser;
    /**
     * Last text typed by the user; canDoSearch needs it longer than one character, request
     * builders use it as search text and search saves it as a key.
     */
    private String query = "";
    /**
     * Static so the static nested fragment classes can read it in onResume or onActivityCreated;
     * parseSearchResponse fills it and cleanup, the cancel button and onDestroy empty it.
     */
    private static ArrayList<Object> searchList = new ArrayList<Object>();
    /**
     * Number of contacts shown while collapsed; with 5 matches, 2 rows appear and the label offers
     * 5 - 2 = 3 more.
     */
    private final int MAX_COUNT = 2;

    private ViewPager pager;
    private SlidingTabLayout slidingTabLayout;

    private RelativeLayout dismissDialog;
    private RelativeLayout cancelButton;

    private SectionPagerAdapter pageAdapter;

    private SearchResultAdapter adapter;

    private UserInfo chatInfo;
    /**
     * Starts as IDLE, may be replaced from the intent, is reset to IDLE when the user types, and
     * can become FILES or MESSAGES through setSearchMode; SectionPagerAdapter and
     * setPagerVisibility both read it.
     */
    private SEARCH_MODE searchMode = SEARCH_MODE.IDLE;
    private ProgressWheel progressWheel;
    /**
     * Holds a single fragment: each fragment registers itself in onActivityCreated, so the one
     * created last receives progress and result callbacks.
     */
    private OnSearchListener searchListener;
    private LinearLayout contactLayout, contactParentLayout;

    SearchUsersAdapter usersAdapter;
    /**
     * Keyed by search text, so a second entry with the same text replaces the first; the broadcast
     * receiver rebuilds the history section from its values.
     */
    Map<String, Object> searchHistoryMap = new HashMap<>();
    Map<String, ArrayList<Object>> searchSuggestionMap = new LinkedHashMap<>();
    /**
     * Built on each search action: token values grouped by the tag string of their token view,
     * plus free text segments under the empty key; setSearchMode and createElasticSearch read it.
     */
    Map<String, ArrayList<Object>> queryMap = new LinkedHashMap<>();
    SearchSuggetionCompletionView searchInput;
    SearchSuggestionAdapter searchSuggestionAdapter;

    /**
     * Called by each pager fragment; a later call replaces the earlier listener.
     */
    public void setSearchListener(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before any content is added to the window, so it comes ahead
        // of super.onCreate and setContentView; calling it later throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_searchable);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Created here on the main thread, so the callback handles SEARCH_LOCAL_DB there; the text
        // watcher and the dbQueue task below post to this handler, so it must exist before they
        // run.
        uiHandler = new Handler(callback);

        // loadBundleData has to come before setupViewPager, because SectionPagerAdapter reads
        // searchMode to choose its tabs, and initView must come before the setup calls that attach
        // listeners to its views.
        loadBundleData();
        initView();
        setupCompletionView();
        setupViewPager();
        searchTextListener();
        setListAdapter();
        dismissListener();
        cancelListener();
        showMoreListener();

        // Empties the static searchList, which can still hold results left by an earlier instance
        // of this screen.
        cleanup();
        ChatManager.dbQueue.setPriority(Thread.MAX_PRIORITY);
        ChatManager.dbQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> historyList = SearchHistoryDAO.getAllSearchHistory(GlobalSearchActivity.this);

                // This runs on dbQueue. The maps and adapters are updated only after posting back
                // to the UI thread, which also updates the maps elsewhere and owns the views.
                final ArrayList<Object> allUsers = getAllUserList();
                final ArrayList<Object> allGroups = getAllGroups();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Map filling and adapter creation happen together here;
                        // setListHistoryFromLocalDBAdapter hands searchSuggestionMap to the
                        // adapter, so the four sections must be in place first.
                        searchHistoryList = historyList;
                        addAllSearchHistoryToMap();
                        searchSuggestionMap.put(KEY_SEARCH_HISTORY, searchHistoryList);
                        searchSuggestionMap.put(KEY_USERS, allUsers);
                        searchSuggestionMap.put(KEY_GROUPS, allGroups);
                        searchSuggestionMap.put(KEY_HAS, getHasList());
                        setListHistoryFromLocalDBAdapter();
                    }
                });
            }
        });

        // The response reaches onFinish, which stores the keys and refreshes the history
        // suggestions.
        callGetSearchKeysAPI();
        // Placed after the views exist, since a non-IDLE mode writes into searchInput, hides
        // cancelButton and starts a search at once.
        doSearchByMode();

        // Matched by unregisterReceiver in onDestroy.
        registerBroadcastReceiver();

    }

    private void setupCompletionView() {
        // Threshold 1 lets suggestions open after a single typed character, and CommaTokenizer
        // ends a token at each comma.
        searchInput.setThreshold(1);
        searchInput.performBestGuess(false);
        searchInput.setTokenListener(this);

        searchInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    @Override
    public void onTokenAdded(Object token) {
        searchInput.getEditableText().toString();
    }

    @Override
    public void onTokenRemoved(Object token) {
        searchInput.getEditableText().toString();
    }

    /**
     * Listens for the action string exactly as written below; searchKeyAddedReceiver merges the
     * key from each such broadcast into the history suggestions.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("${applicationId}.SEARCH_KEY_ADDED");
        registerReceiver(searchKeyAddedReceiver, intentFilter);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Both extras are optional: without search_mode the screen stays IDLE, and without chat_object
     * chatInfo stays null, so searchForUserFiles and searchForUserMessages then do nothing;
     * startActivity writes the same two keys.
     */
    private void loadBundleData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("search_mode")) {
                searchMode = (SEARCH_MODE) bundle.getSerializable("search_mode");
            }
            if (bundle.containsKey("chat_object")) {
                chatInfo = (UserInfo) bundle.getParcelable("chat_object");
            }
        }
    }

    private void initView() {
        progressWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        cancelButton = (RelativeLayout) findViewById(R.id.custombar_cancel_wrapper);
        dismissDialog = (RelativeLayout) findViewById(R.id.custombar_return_wrapper);
        contactLayout = (LinearLayout) findViewById(R.id.contact_layout);
        contactParentLayout = (LinearLayout) findViewById(R.id.contact_parent_lyt);
        showMoreContactText = (TextView) findViewById(R.id.show_more_contact);
        searchInput = (SearchSuggetionCompletionView) this.findViewById(R.id.custombar_text);
        // The contact area stays hidden until a local lookup finds matches in showContacts.
        showMoreContactText.setVisibility(View.GONE);
        contactParentLayout.setVisibility(View.GONE);
        showMoreContactText.setTextColor(ContextCompat.getColor(this, ThemeUtils.getTextColorByTheme(authUser)));
    }

    /**
     * Runs on the UI thread once searchSuggestionMap holds all four sections; usersAdapter is
     * seeded with history only, while the suggestion adapter receives every section and is
     * filtered by the last text segment straight away.
     */
    private void setListHistoryFromLocalDBAdapter() {
        usersAdapter = new SearchUsersAdapter(this, R.layout.custom_searchable, R.id.rd_header_text,
                new ArrayList<>());
        usersAdapter.addListItemSearchHistory(searchHistoryList);

        searchSuggestionAdapter = new SearchSuggestionAdapter(this);
        searchSuggestionAdapter.addListItems(searchSuggestionMap);

        searchInput.setAdapter(searchSuggestionAdapter);
        setSearchSuggestionAdapterFilter();

    }


    /**
     * Returns the three "has" operator suggestions; setSearchMode later maps their content types
     * to a mode, "9" or "8" to MESSAGES and "filename" to FILES.
     */
    public ArrayList<Object> getHasList() {
        ArrayList<Object> hasArrayList = new ArrayList<>();

        // content type 9: notes
        HasOperatorModel hasOperatorModel = new HasOperatorModel();
        hasOperatorModel.setHasText("Notes");
        hasOperatorModel.setContentType(String.valueOf(9));
        hasArrayList.add(hasOperatorModel);

        // content type 8: posts
        HasOperatorModel hasOperatorModel1 = new HasOperatorModel();
        hasOperatorModel1.setHasText("Post");
        hasOperatorModel1.setContentType(String.valueOf(8));
        hasArrayList.add(hasOperatorModel1);

        // Its content type is the word "filename" instead of a number, which is what setSearchMode
        // checks to switch to FILES.
        HasOperatorModel hasOperatorModel2 = new HasOperatorModel();
        hasOperatorModel2.setHasText("Attachment");
        hasOperatorModel2.setContentType("filename");
        hasArrayList.add(hasOperatorModel2);
        return hasArrayList;
    }


    /**
     * Copies all users into a list of Object so it can sit in searchSuggestionMap beside history
     * and groups.
     */
    public ArrayList<Object> getAllUserList() {
        ArrayList<Object> objects = new ArrayList<>(UserInfo.getAllUserDetails());
        return objects;
    }

    /**
     * Any exception while reading groups is printed and an empty list returned, so the groups
     * section is empty but the other suggestions still load.
     */
    public ArrayList<Object> getAllGroups() {
        ArrayList<Object> groupArrayList = new ArrayList<>();
        try {
            ArrayList<Group> groupSet = new ArrayList<>(Group.getAllGroups(getApplicationContext()));
            if (groupSet != null) {
                groupArrayList.addAll(groupSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupArrayList;
    }

    /**
     * Receives the GetSearchKeysClientEvent response and hands its JSON body to updateUi.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
        updateUi((JSONObject) process);
    }
    /**
     * Stores the server keys through SearchHistoryDAO and reloads the whole history, then on the
     * UI thread refreshes the suggestions only while the popup is open; when it is closed only
     * searchHistoryList changes and the map keeps its previous history section.
     */
    private void updateUi(JSONObject process) {
        try {
            SearchHistoryDAO searchHistoryDAO = new SearchHistoryDAO(GlobalSearchActivity.this);
            searchHistoryDAO.updateItemAllSearchHistory(process);
            searchHistoryList = SearchHistoryDAO.getAllSearchHistory(GlobalSearchActivity.this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((searchSuggestionAdapter != null) && (searchInput.isPopupShowing())) {
                        addAllSearchHistoryToMap();
                        searchSuggestionMap.put(KEY_SEARCH_HISTORY, searchHistoryList);
                        searchSuggestionAdapter.addListItems(searchSuggestionMap);
                        setSearchSuggestionAdapterFilter();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this activity as the listener and asks for replies on the main looper; a failure
     * while building or firing the request is logged and shown to the user as a message.
     */
    private void callGetSearchKeysAPI() {
        try{

            GetSearchKeysClientEvent getSearchKeysClientEvent = new GetSearchKeysClientEvent(this);
            getSearchKeysClientEvent.setListener(this);
            getSearchKeysClientEvent.setLooper(Looper.getMainLooper());
            getSearchKeysClientEvent.fire();

        } catch (Exception e) {
            LogUtility.printErrorMessage(GlobalSearchActivity.class.getSimpleName(), e);
            Utility.showMessage(this, e.getMessage());
        }


    }


    /**
     * Empties both result lists; the static searchList is shared by every instance, so this stops
     * old results from appearing on a fresh screen.
     */
    public void cleanup() {
        searchList.clear();
        searchPeopleList.clear();
    }

    public void showLoadingBar(boolean shown) {
        if (progressWheel != null) {
            progressWheel.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The pager starts hidden and appears only after a search finishes or fails; an offscreen
     * limit of 3 keeps every page's fragment alive while switching tabs.
     */
    private void setupViewPager() {

        pager = (ViewPager) findViewById(R.id.pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        pageAdapter = new SectionPagerAdapter(getSupportFragmentManager());

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(ThemeUtils.getSecondaryColor(authUser));
            }
        });

        pager.setAdapter(pageAdapter);

        slidingTabLayout.setViewPager(pager);
        pager.setOffscreenPageLimit(3);

        setPagerVisibility(false);

        // Converts 4 dp to pixels for the current screen; at a density of 2.0 the margin is 8 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
    }


    private void setListAdapter() {
        adapter = new SearchResultAdapter(this);
    }

    /**
     * Outside IDLE the adapter builds a single page, so the tab strip stays hidden even when the
     * pager is shown; in IDLE the tabs follow the pager.
     */
    private void setPagerVisibility(boolean shown) {
        pager.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (searchMode != SEARCH_MODE.IDLE) {
            slidingTabLayout.setVisibility(View.GONE);
        } else {
            slidingTabLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }


    private void dismissListener() {
        dismissDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ",onClick(), back navigation");
                finish();
            }
        });
    }

    /**
     * Resets the whole screen: clearing the text fires onTextChanged with empty text, which hides
     * this same button, and cancelling the manager's task stops a running search from delivering
     * results.
     */
    private void cancelListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ",onClick(), cancelButtonImage");
                searchInput.setText("");
                query = "";
                searchList.clear();
                SearchManager mgr = SearchManager.getInstance();
                mgr.cancelSearchTask();
                setPagerVisibility(false);
                showContacts(null, false);
                showLoadingBar(false);

                Utility.showKeyboard(GlobalSearchActivity.this);
            }
        });
    }

    /**
     * Toggles the contact list. On collapse showContacts calls handleShowMore itself once more
     * than MAX_COUNT items exist; on expand it adds every row without doing so, so handleShowMore
     * is called here to show the "show less" label.
     */
    private void showMoreListener() {
        showMoreContactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchPeopleList != null && !searchPeopleList.isEmpty()) {
                    if (isExpanded) {
                        isExpanded = false;
                    } else {
                        isExpanded = true;
                    }
                    showContacts(searchPeopleList, isExpanded);
                    if (isExpanded) {
                        handleShowMore();
                    }
                }
            }
        });
    }

    private void hideKeyboard() {
        Utility.hideSoftKeyboard(GlobalSearchActivity.this, searchInput.getWindowToken());
    }

    /**
     * Sends the key to the server; on success the returned searchKey and searchKeyScore are stored
     * as a SearchHistory item, and on error nothing is stored.
     */
    public void saveSearchKeyAPI(String searchString) {
        SocketClientEventRequest request = new SaveSearchKeyClientEvent(GlobalSearchActivity.this, searchString);
        request.setListener(new IWebSocketClientEvent() {
            @Override
            public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent event) {
                // the saved key goes into the local history that the next search screen loads
                if (error == null) {
                    SearchHistory searchHistory = new SearchHistory();
                    searchHistory.setSearchText(((JSONObject) process).optString("searchKey"));
                    searchHistory.setSearchKeyScore(((JSONObject) process).optString("searchKeyScore"));
                    searchHistory.addOrUpdateHistoryItem(GlobalSearchActivity.this);
                }
            }
        });
        request.fire();
    }


    /**
     * Rebuilds queryMap from scratch; tokens are grouped by their view tag, so two "from:" tokens
     * and one "has:" token give {"from:": [a, b], "has:": [c]}.
     */
    public void addAllOperatorToQueryMap(TokenCompleteView.TokenImageSpan[] spans) {
        queryMap.clear();

        for (TokenCompleteView.TokenImageSpan span : spans) {
            putIntoQueryMap(span.view.getTag().toString(), span.getToken());
        }

    }

    /**
     * Appends to the existing list for a key or starts a new one; the LinkedHashMap keeps keys in
     * the order first seen.
     */
    private void putIntoQueryMap(String key, Object value) {
        if (queryMap.containsKey(key)) {
            queryMap.get(key).add(value);
        }
        else {
            ArrayList<Object> newContactList = new ArrayList<>();
            newContactList.add(value);
            queryMap.put(key, newContactList);
        }
    }


    public void closePopWindow() {
        if ((searchInput != null) && (searchInput.isPopupShowing())) {
            searchInput.dismissDropDown();
        }
    }


    /**
     * Looks only at "has:" tokens and stops at the first whose value, as returned by
     * getUserIDFromObj, is a known content type: tokens Post then Attachment give MESSAGES.
     * Without a matching token the mode is left as it was, usually IDLE after typing.
     */
    private void setSearchMode() {
        if (queryMap != null && queryMap.containsKey("has:")) {
            ArrayList<Object> hasOperatorList = queryMap.get("has:");

            for (Object obj : hasOperatorList) {
                String contentType = DynamicQuerySearch.getUserIDFromObj(obj);
                if (!TextUtils.isEmpty(contentType) && contentType.equalsIgnoreCase("filename")) {
                    searchMode = SEARCH_MODE.FILES;
                    break;
                }
                else if (!TextUtils.isEmpty(contentType) && (contentType.equalsIgnoreCase(String.valueOf(9)) || contentType.equalsIgnoreCase(String.valueOf(8))) ) {
                    searchMode = SEARCH_MODE.MESSAGES;
                    break;
                }

            }
        }
    }


    /**
     * Filters the suggestion popup by the last non-blank text segment instead of the whole input.
     */
    private void setSearchSuggestionAdapterFilter() {
        searchSuggestionAdapter.getFilter().filter(getLastSearchTextForFilter());
    }


    /**
     * Splits the input on ",," and keeps the last segment that is not blank, untrimmed:
     * "from:Ann,,rep" gives "rep", "abc,,  " gives "abc", and an empty input gives "".
     */
    private String getLastSearchTextForFilter() {
        String resultStr = "";
        List<String> searchList = Arrays.asList(searchInput.getText().toString().split(",,"));
        for (String searchText : searchList) {
            if (searchText != null && !searchText.trim().toString().isEmpty()) {
                resultStr = searchText;
            }
        }
        return resultStr;
    }

    private void searchTextListener() {

        TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Returns true for every editor action, so the IME action is always consumed, but
                // only IME_ACTION_SEARCH starts a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (canDoSearch()) {
                        addAllOperatorToQueryMap(searchInput.getSpans());
                        // Each non-blank segment of the raw text is added under the empty key,
                        // next to the token groups built just above.
                        List<String> searchList = Arrays.asList(searchInput.getText().toString().split(",,"));
                        for (String searchText : searchList) {
                            if (searchText != null && !searchText.trim().toString().isEmpty()) {
                                putIntoQueryMap("", searchText);
                            }
                        }

                        // setSearchMode reads queryMap, so it must follow the map building;
                        // because queryMap is declared as a Map, the Map overload of
                        // createElasticSearch is chosen over the Object one.
                        setSearchMode();
                        search(createElasticSearch(queryMap));
                        hideKeyboard();
                    }
                }
                return true;
            }
        };
        searchInput.setOnEditorActionListener(searchListener);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Text written by code after a pick: any pending searchRunnable is removed and the
                // flag cleared, so no local lookup runs for this change.
                if (hasSelectUser) {
                    uiHandler.removeCallbacks(searchRunnable);
                    setClearIconVisibility(!TextUtils.isEmpty(s));
                    hasSelectUser = false;
                } else {
                    // Text typed by the user: it becomes the query, the mode returns to IDLE, the
                    // clear button shows and a local contact lookup is queued.
                    if (!"".equals(searchInput.getText().toString())) {
                        query = searchInput.getText().toString();
                        searchMode = SEARCH_MODE.IDLE;
                        setClearIconVisibility(true);
                        searchAllData(query);
                    } else {
                        setClearIconVisibility(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Needs at least two characters: "a" fails, "ab" passes, and a null query fails.
     */
    private boolean canDoSearch() {
        if (query != null && query.length() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Starts from the base request and overrides tag to 3, the sender to an empty string and the
     * search text to the current user's name.
     */
    private SearchManager.SearchRequest createSearchRequestForMe() {
        SearchManager.SearchRequest request = createSearchRequest();
        request.tag = 3;
        request.setSenderId("");
        request.setSearchText(AuthenticatedUser.currentUser().getName());
        return request;
    }

    /**
     * Base request with tag 4, the given user id as sender and the current user's name as text.
     */
    private SearchManager.SearchRequest createSearchRequestForUserFiles(String userId) {
        SearchManager.SearchRequest request = createSearchRequest();
        request.tag = 4;
        request.setSenderId(userId);
        request.setSearchText(AuthenticatedUser.currentUser().getName());
        return request;
    }

    /**
     * Like the user-files request, but with tag 5 and an empty emit user as well, the group id
     * going in as sender.
     */
    private SearchManager.SearchRequest createSearchRequestForGroupFiles(String groupId) {
        SearchManager.SearchRequest request = createSearchRequest();
        request.tag = 5;
        request.setSenderId(groupId);
        request.setEmitUser("");
        request.setSearchText(AuthenticatedUser.currentUser().getName());
        return request;
    }

    /**
     * Base request every other builder here starts from: tag 1, the current user's organisation,
     * sender and emit user, the typed query, and searchForSelUser false.
     */
    private SearchManager.SearchRequest createSearchRequest() {
        SearchManager.SearchRequest request = new SearchManager.SearchRequest();
        request.tag = 1;
        request.setOrgId(AuthenticatedUser.currentUser().getOrgID());
        request.setSenderId(AuthenticatedUser.currentUser().getUserId());
        request.setEmitUser(AuthenticatedUser.currentUser().getUserId());
        request.setSearchText(query);
        request.setSearchForSelUser(false);
        return request;
    }


    private SearchManager.SearchRequest createElasticSearch(Object selectedObjectList) {
        SearchManager.SearchRequest request = new SearchManager.SearchRequest();
        request.tag = 6;
        request.setOrgId(AuthenticatedUser.currentUser().getOrgID());
        request.setSenderId(AuthenticatedUser.currentUser().getUserId());
        request.setEmitUser(AuthenticatedUser.currentUser().getUserId());
        request.setSearchText(query);
        request.setSelectedObject(selectedObjectList);
        request.setSearchForSelUser(false);
        return request;
    }

    /**
     * Carries the whole grouped token map with the typed query under tag 6; search sends it when
     * the search action fires.
     */
    private SearchManager.SearchRequest createElasticSearch(Map<String, ArrayList<Object>> queryMap) {
        SearchManager.SearchRequest request = new SearchManager.SearchRequest();
        request.tag = 6;
        request.setOrgId(AuthenticatedUser.currentUser().getOrgID());
        request.setSenderId(AuthenticatedUser.currentUser().getUserId());
        request.setEmitUser(AuthenticatedUser.currentUser().getUserId());
        request.setSearchText(query);
        request.setSelectedObjectList(queryMap);
        request.setSearchForSelUser(false);
        return request;
    }

    /**
     * Takes the id from a UserInfo or a Group; any other type leaves the id null, and the request
     * is still built with it.
     */
    private SearchManager.SearchRequest createSearchRequest(Object object) {
        String userIdOrGroupID = null;
        if (object instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) object;
            userIdOrGroupID = userInfo.getUserId();
        } else if (object instanceof Group) {
            Group group = (Group) object;
            userIdOrGroupID = group.groupId;
        }
        return createSearchRequest(userIdOrGroupID);
    }

    /**
     * A search on one user or group: tag 2, that id as sender, empty text and searchForSelUser
     * true.
     */
    private SearchManager.SearchRequest createSearchRequest(String id) {
        SearchManager.SearchRequest request = createSearchRequest();
        request.tag = 2;
        request.setSenderId(id);
        request.setSearchText("");
        request.setSearchForSelUser(true);
        return request;
    }

    /**
     * cancelButton also serves as the clear icon in the input bar.
     */
    private void setClearIconVisibility(boolean shown) {
        if (cancelButton != null) {
            cancelButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clears the manager's web socket listener while the screen is paused.
        SearchManager mgr = SearchManager.getInstance();
        mgr.setWebSocketClientEventListener(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a running search and empties the static results before the screen goes away, then
        // drops the receiver registered in onCreate.
        SearchManager mgr = SearchManager.getInstance();
        mgr.cancelSearchTask();
        searchList.clear();
        super.onDestroy();

        if (searchKeyAddedReceiver != null) {
            unregisterReceiver(searchKeyAddedReceiver);
        }

    }

    /**
     * Sets the arrow and label for the current state; collapsed, the label gives the hidden count,
     * so 7 matches give 7 - 2 = 5.
     */
    private void handleShowMore() {
        showMoreContactText.setVisibility(View.VISIBLE);

        Drawable drawable;
        if (isExpanded) {
            drawable = getResources().getDrawable(R.drawable.ic_arrow_drop_up_blue);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_arrow_drop_down_blue);
        }
        showMoreContactText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        showMoreContactText.setText(isExpanded ? getString(R.string.label_show_less_contact)
                : String.format(getString(R.string.label_show_more_contact), (searchPeopleList.size() - MAX_COUNT)));
    }

    private void cancelTask() {
        SearchManager mgr = SearchManager.getInstance();
        mgr.cancelSearchTask();
    }

    /**
     * Without a network connection it only shows a message and returns. Otherwise it closes the
     * popup, saves the query as a key, hides the pager, shows the spinner and cancels the previous
     * task before starting this one, so results arrive later in onSuccess or onFailure.
     */
    private void search(SearchManager.SearchRequest request) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.showMessage(this, R.string.network_connection_not_available);
            return;
        }
        closePopWindow();
        saveSearchKeyAPI(query);
        setPagerVisibility(false);
        showLoadingBar(true);
        cancelTask();

        if (searchListener != null) {
            searchListener.onProgressBarVisibility(true);
        }

        SearchManager mgr = SearchManager.getInstance();
        mgr.setCallback(this);
        mgr.executeSearchTask(this, request);
    }


    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (canDoSearch()) {
                search(createSearchRequest());
            }
        }
    };

    /**
     * Empty text clears the contact rows. Otherwise any queued lookup is removed before a new one
     * is sent, so keystrokes that arrive before the handler runs collapse into one lookup for the
     * latest text.
     */
    private void searchAllData(String query) {
        if (Utility.isEmpty(query)) {
            contactLayout.removeAllViews();
        } else {
            uiHandler.removeMessages(SEARCH_LOCAL_DB);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(SEARCH_LOCAL_DB, query), 0);
        }
    }

    /**
     * Builds a ContactView for a UserInfo or a GroupView for a Group and returns null for any
     * other type; a tap fills the input with the picked name and runs a search on that user or
     * group.
     */
    private ItemView createViewFromObject(final Object object) {
        ItemView view = null;
        String name = "";
        if (object instanceof UserInfo) {
            UserInfo info = (UserInfo) object;
            name = info.getName();
            view = new ContactView(this);
            view.bindData(object);
        } else if (object instanceof Group) {
            Group info = (Group) object;
            name = info.name;
            view = new GroupView(this);
            view.bindData(object);
        }
        final String selectedName = name;

        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uiHandler.removeCallbacks(searchRunnable);
                    // The flag must be set before setText, whose text watcher would otherwise
                    // start a local lookup for the filled-in label.
                    hasSelectUser = true;
                    searchInput.setText(getResources().getString(R.string.label_from_at) + selectedName);
                    searchInput.setSelection(searchInput.getText().length());
                    search(createSearchRequest(object));
                    hideKeyboard();
                }
            });
        }
        return view;
    }


    /**
     * Null or empty input hides the whole contact area. While collapsed the loop stops at the
     * first item after MAX_COUNT rows have been added and shows the show-more label, so 4 matches
     * give 2 rows; items that produce no view are not counted.
     */
    private void showContacts(ArrayList<Object> list, boolean isExpand) {
        contactLayout.removeAllViews();
        if (list == null || list.isEmpty()) {
            contactLayout.setVisibility(View.GONE);
            showMoreContactText.setVisibility(View.GONE);
            contactParentLayout.setVisibility(View.GONE);
            return;
        }

        if (list.size() <= MAX_COUNT) {
            showMoreContactText.setVisibility(View.GONE);
        }
        contactLayout.setVisibility(View.VISIBLE);
        contactParentLayout.setVisibility(View.VISIBLE);
        int s = 1;
        for (int i = 0; i < list.size(); i++) {
            Object object = null;
            object = list.get(i);
            ItemView view = createViewFromObject(object);
            if (s > MAX_COUNT && !isExpand) {
                handleShowMore();
                return;
            }

            if (view != null) {
                contactLayout.addView(view);
                contactLayout.requestLayout();
                s++;
            }
        }
    }

    @Override
    public void onFailure(ServiceResponse result) {
        // Only acts while the activity is alive: the pager reappears with what it held before, and
        // the spinners stop.
        if (Utility.isActivityLive(this)) {
            setPagerVisibility(true);
            showLoadingBar(false);
            hideKeyboard();

            if (searchListener != null) {
                searchListener.onProgressBarVisibility(false);
            }
        }
    }

    private void dismissHistoryPopup() {
        if ((searchInput != null) && (searchInput.isPopupShowing())) {
            searchInput.dismissDropDown();
        }
    }


    /**
     * Closes the popup, then moves through ChatManager.chatMsgQueue back to the UI thread, where
     * parsing, sorting and the pager rebuild happen; a null or empty response leaves the previous
     * searchList in place.
     */
    @Override
    public void onSuccess(final ServiceResponse result) {
        try {
            if (Utility.isActivityLive(this)) {
                dismissHistoryPopup();

                ChatManager.chatMsgQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null && !TextUtils.isEmpty(result.getResponseString())) {
                                    searchList.clear();
                                    parseSearchResponse(result.getResponseString());
                                }

                                setPagerVisibility(true);
                                showLoadingBar(false);
                                hideKeyboard();

                                if (searchListener != null) {
                                    searchListener.onProgressBarVisibility(false);
                                }

                                // newest results first
                                Collections.sort(searchList, new Comparator<Object>() {
                                    @Override
                                    public int compare(Object lhs, Object rhs) {

                                        SearchResult anotherResult = (SearchResult) rhs;

                                        SearchResult result = (SearchResult) lhs;

                                        long timestamp = result.getSource().getCreatedDate();

                                        long timestampNew = anotherResult.getSource().getCreatedDate();

                                        return timestamp < timestampNew ? 1 : timestamp > timestampNew ? -1 : 0;
                                    }
                                });


                                if (searchListener != null) {
                                    searchListener.onSearchResult(searchList);
                                }
                                // A new adapter builds fresh fragments whose onResume or
                                // onActivityCreated copy the updated searchList, and its tabs
                                // follow the current searchMode.
                                pager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                                setPagerCurrentItemViaMode();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPagerCurrentItemViaMode() {
        pager.setCurrentItem(0);
    }

    /**
     * Reads the hits.hits array; each hit becomes a SearchResult whose source fields are copied,
     * HTML message text turned into plain text and createdDate turned into local milliseconds. A
     * hit is kept only if isValidUser passes, and any exception ends parsing while keeping the
     * hits already added.
     */
    private void parseSearchResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject jsonHitsObj = (JSONObject) Utility.getJsonObjectValue(jsonObject, "hits");
            if (jsonHitsObj != null) {
                JSONArray jsonHits = (JSONArray) Utility.getJsonObjectValue(jsonHitsObj, "hits");
                if (jsonHits != null) {

                    for (int i = 0; i < jsonHits.length(); i++) {
                        JSONObject hitObj = jsonHits.getJSONObject(i);
                        SearchResult model = new SearchResult();
                        model.setIndex((String) Utility.getJsonObjectValue(hitObj, "_index"));
                        model.setType((String) Utility.getJsonObjectValue(hitObj, "_type"));
                        model.setId((String) Utility.getJsonObjectValue(hitObj, "_id"));
                        // getDouble throws when _score is absent or not a number, which ends the
                        // parse for this and every later hit.
                        model.setScore(hitObj.getDouble("_score"));

                        JSONObject sourceObj = (JSONObject) Utility.getJsonObjectValue(hitObj, "_source");
                        SearchResult.Source source = new SearchResult.Source();
                        source.setContentType(Utility.getJsonObjectIntValue(sourceObj, "contentType"));
                        source.setMessageID((String) Utility.getJsonObjectValue(sourceObj, "messageID"));
                        source.setTargetID((String) Utility.getJsonObjectValue(sourceObj, "targetID"));
                        source.setSenderUserID((String) Utility.getJsonObjectValue(sourceObj, "senderUserID"));
                        source.setOrganizationID((String) Utility.getJsonObjectValue(sourceObj, "organizationID"));
                        source.setCreatedBy((String) Utility.getJsonObjectValue(sourceObj, "createdBy"));

                        String messageText = (String) Utility.getJsonObjectValue(sourceObj, "messageText");
                        if (TextUtils.isEmpty(messageText)) {
                            messageText = "";
                        } else {
                            messageText = Utility.fromHtml(messageText).toString();
                        }
                        source.setMessageText(messageText);

                        String createdDate = (String) Utility.getJsonObjectValue(sourceObj, "createdDate");
                        long ms = Utility.convertUTCDateToLocalDate(createdDate, "yyyy-MM-dd'T'HH:mm:ss");
                        source.setCreatedDate(ms);

                        // Null entries in emitUsers are skipped, so the stored list can be shorter
                        // than the JSON array.
                        source.setDelete(Boolean.valueOf(Utility.getJsonObjectBooleanValue(sourceObj, "isDelete")));
                        JSONArray emitUsersArray = (JSONArray) Utility.getJsonObjectValue(sourceObj, "emitUsers");
                        if (emitUsersArray != null) {
                            ArrayList<String> emitUsersList = new ArrayList<>();
                            for (int k = 0; k < emitUsersArray.length(); k++) {
                                if (!emitUsersArray.isNull(k)) {
                                    emitUsersList.add(emitUsersArray.getString(k));
                                }
                            }
                            source.setEmitUsers(emitUsersList);
                        }

                        if (isValidUser(source)) {
                            SearchResult.MediaMetadata mediaMetadata = parseMediaMetaData(sourceObj);
                            if (mediaMetadata != null) {
                                // Marking a hit with media metadata as "files" is what lets
                                // FilesFragment pick it out with its "files" filter.
                                model.setType("files");
                                source.setMediaMetadata(mediaMetadata);
                            }
                            model.setSource(source);
                            searchList.add(model);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no mediaMetaData object; mediaType and size fall back to -1 when
     * their keys are missing.
     */
    private SearchResult.MediaMetadata parseMediaMetaData(JSONObject sourceObj) throws JSONException {
        SearchResult.MediaMetadata mediaMetadata = null;
        JSONObject mediaMetaDataObj = (JSONObject) Utility.getJsonObjectValue(sourceObj, "mediaMetaData");
        if (mediaMetaDataObj != null) {
            mediaMetadata = new SearchResult.MediaMetadata();
            mediaMetadata.setFlaged(Boolean.valueOf(Utility.getJsonObjectBooleanValue(mediaMetaDataObj, "isFlaged")));
            mediaMetadata.setMediaID((String) Utility.getJsonObjectValue(mediaMetaDataObj, "mediaID"));
            mediaMetadata.setFileName((String) Utility.getJsonObjectValue(mediaMetaDataObj, "filename"));
            mediaMetadata.setUploadDate((String) Utility.getJsonObjectValue(mediaMetaDataObj, "uploadDate"));
            mediaMetadata.setThumbnail((String) Utility.getJsonObjectValue(mediaMetaDataObj, "thumbnail"));
            mediaMetadata.setMediaType(mediaMetaDataObj.has("mediaType") ? mediaMetaDataObj.getInt("mediaType") : -1);
            mediaMetadata.setSize(mediaMetaDataObj.has("size") ? mediaMetaDataObj.getInt("size") : -1);

        }
        return mediaMetadata;
    }

    /**
     * Valid only when the source has a chat target id that matches a known user or, failing that,
     * a known group; both lookups are stored on the source, even when they return null.
     */
    private boolean isValidUser(SearchResult.Source source) {
        boolean validUser = false;
        String chatTargetId = source.getChatTargetId();
        if (!TextUtils.isEmpty(chatTargetId)) {
            UserInfo info = UserInfo.getUserInfoByTarget(chatTargetId);
            source.setUserInfo(info);
            if (info == null) {
                Group group = Group.getGroupInfo(chatTargetId);
                source.setGroup(group);
                if (group == null) {
                    return validUser;
                }
            }
            validUser = true;
        }
        return validUser;
    }

    /**
     * The object must be a SearchResult, since it is cast before being put into the dialog's
     * arguments.
     */
    public void showMessageDialogFragment(Object object) {
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance();
        Bundle b = new Bundle();
        b.putParcelable("message_result", (SearchResult) object);
        messageDialogFragment.setArguments(b);
        messageDialogFragment.show(fm, "dialog");
    }

    /**
     * IDLE starts no search. Any other mode runs its search right away, then disables the input
     * and hides the clear button so the preset query cannot be edited.
     */
    private void doSearchByMode() {
        if (searchMode != null) {
            switch (searchMode) {
                case MENTIONS:
                    searchForMe();
                    break;
                case MESSAGES:
                    searchForUserMessages();
                    break;
                case FILES:
                    searchForUserFiles();
                    break;
            }
            if (searchMode != SEARCH_MODE.IDLE) {
                searchInput.setEnabled(false);
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    private void searchForMe() {
        try {
            // Set before setText so the text watcher does not treat the label as typed text.
            hasSelectUser = true;
            searchInput.setText("Messages: @me");
            searchInput.setSelection(searchInput.getText().length());
            search(createSearchRequestForMe());
            hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchForUserFiles() {
        try {
            // Needs chatInfo from the intent; a group gets the group-files request and anything
            // else the user-files request.
            if (chatInfo != null) {
                hasSelectUser = true;
                searchInput.setText("Files: @" + chatInfo.getName());
                searchInput.setSelection(searchInput.getText().length());
                hideKeyboard();
                if (chatInfo.isGroup()) {
                    search(createSearchRequestForGroupFiles(chatInfo.getGroupId()));
                } else {
                    search(createSearchRequestForUserFiles(chatInfo.getUserId()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchForUserMessages() {
        try {
            // Searches the messages of the chat passed in; with no chatInfo nothing happens.
            if (chatInfo != null) {
                hasSelectUser = true;
                searchInput.setText(getResources().getString(R.string.label_message_at) + chatInfo.getName());
                searchInput.setSelection(searchInput.getText().length());
                hideKeyboard();
                search(createSearchRequest(chatInfo.getUserId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the two extras loadBundleData reads; chat_object is left out when chatInfo is null.
     */
    public static void startActivity(Context context, SEARCH_MODE searchMode, UserInfo chatInfo) {
        Intent intent = new Intent(context, GlobalSearchActivity.class);
        intent.putExtra("search_mode", searchMode);
        if (chatInfo != null) {
            intent.putExtra("chat_object", chatInfo);
        }
        context.startActivity(intent);
    }

    public static class MoreFragment extends BasePagerFragment {

        public static MoreFragment newInstance() {
            MoreFragment fragment = new MoreFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Registers this fragment for progress and result callbacks; it loads no results of
            // its own.
            GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
            activity.setSearchListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    public static class FilesFragment extends BasePagerFragment {

        public static FilesFragment newInstance() {
            FilesFragment fragment = new FilesFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
            activity.setSearchListener(this);
        }

        @Override
        public void onResume() {
            // Copies the whole shared result list, then narrows it to hits that
            // parseSearchResponse typed as "files".
            getAdapter().addAllObjects(searchList);
            getAdapter().getFilter().filter("files");
            super.onResume();
            setEmptyView();
        }
    }

    public static class MessagesFragment extends BasePagerFragment {

        public static MessagesFragment newInstance() {
            MessagesFragment fragment = new MessagesFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
            activity.setSearchListener(this);
        }

        @Override
        public void onResume() {
            // Copies the shared result list and narrows it with the "chatmessages" filter each
            // time the page resumes.
            getAdapter().addAllObjects(searchList);
            getAdapter().getFilter().filter("chatmessages");
            super.onResume();
        }
    }

    public static class AllResultsFragment extends BasePagerFragment {

        public static AllResultsFragment newInstance() {
            AllResultsFragment fragment = new AllResultsFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
            activity.setSearchListener(this);
            // Copies the shared list unfiltered once, when the fragment is attached.
            getAdapter().addAllObjects(searchList);
        }
    }

    /**
     * Base for every results page: one list, spinner and empty label from fragment_search, with a
     * SearchResultAdapter of its own.
     */
    public static abstract class BasePagerFragment extends Fragment implements OnSearchListener {

        private ListView searchListView;
        private ProgressWheel progressWheel;
        private TextView txtEmptyView;
        private SearchResultAdapter adapter;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search, container, false);
            initView(view);
            return view;
        }


        private void initView(View view) {
            searchListView = (ListView) view.findViewById(R.id.searchListView);
            progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
            txtEmptyView = (TextView) view.findViewById(R.id.txtEmpty);

            adapter = new SearchResultAdapter(getActivity());
            searchListView.setAdapter(adapter);
        }

        public void showLoadingBar(boolean shown) {
            if (progressWheel != null) {
                progressWheel.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Shows the empty label only when the adapter exists and holds no rows.
         */
        public void setEmptyView() {
            if (adapter != null && adapter.isEmpty()) {
                getTxtEmptyView().setVisibility(View.VISIBLE);
            } else {
                getTxtEmptyView().setVisibility(View.GONE);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            setEmptyView();
        }

        public ListView getSearchListView() {
            return searchListView;
        }

        public TextView getTxtEmptyView() {
            return txtEmptyView;
        }

        public SearchResultAdapter getAdapter() {
            return adapter;
        }

        /**
         * Only the shown case acts; hiding the progress does not bring the list back, that waits
         * for onSearchResult.
         */
        @Override
        public void onProgressBarVisibility(boolean shown) {
            /*Hide ListView*/
            if (shown) {
                getSearchListView().setVisibility(View.GONE);
                getTxtEmptyView().setVisibility(View.GONE);

            }
        }

        /**
         * A null list is ignored and an empty one shows the empty label; otherwise the results are
         * added and filtered by page type, messages by "chatmessages", files by "files", and all
         * results unfiltered.
         */
        @Override
        public void onSearchResult(ArrayList<Object> objects) {
            if (objects != null) {
                if (objects.isEmpty()) {
                    getSearchListView().setVisibility(View.GONE);
                    getTxtEmptyView().setVisibility(View.VISIBLE);
                } else {
                    getSearchListView().setVisibility(View.VISIBLE);
                    if (this instanceof MessagesFragment) {
                        getAdapter().addAllObject(objects);
                        getAdapter().getFilter().filter("chatmessages");
                    } else if (this instanceof FilesFragment) {
                        getAdapter().addAllObject(objects);

                        getAdapter().getFilter().filter("files");

                    }else if (this instanceof AllResultsFragment) {
                        getAdapter().addAllObject(objects);
                    }
                }
            }
        }
    }

    /**
     * search calls onProgressBarVisibility(true) before a request, and onSuccess calls
     * onProgressBarVisibility(false) followed by onSearchResult with the sorted list.
     */
    public interface OnSearchListener {
        void onProgressBarVisibility(boolean shown);

        void onSearchResult(ArrayList<Object> objects);
    }

    /**
     * An inner class so it can read searchMode; the fragments and their titles are created once in
     * the constructor, kept as two lists in the same order.
     */
    public class SectionPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        private Bundle bundle;
        private final ArrayList<String> titles = new ArrayList<String>();

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
            initTabTitle();

        }

        private void initTabTitle() {
            // A null mode is treated as IDLE, which gives both the chats and files tabs.
            switch (searchMode != null ? searchMode : SEARCH_MODE.IDLE) {
                case IDLE: {
                    mFragmentTitleList.add(getString(R.string.label_chats));
                    mFragmentList.add(MessagesFragment.newInstance());
                    mFragmentTitleList.add(getString(R.string.label_files));
                    mFragmentList.add(FilesFragment.newInstance());
                }
                break;
                // Messages and mentions share a single chats tab.
                case MESSAGES:
                case MENTIONS: {
                    mFragmentTitleList.add(getString(R.string.label_chats));
                    mFragmentList.add(MessagesFragment.newInstance());
                }
                break;
                case FILES: {
                    mFragmentTitleList.add(getString(R.string.label_files));
                    mFragmentList.add(FilesFragment.newInstance());
                }
                break;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Adds to both lists together so titles stay aligned with their pages.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public enum SEARCH_MODE {
        /**
         * IDLE is the free typing screen; the other values come from startActivity or from
         * setSearchMode.
         */
        IDLE,
        MENTIONS,//searchForMe
        FILES,//searchForUserFiles
        MESSAGES//searchForUserMessages
    }

    /**
     * Adds only SearchHistory items, keyed by their text; the map is not cleared first, so older
     * entries stay unless replaced by the same text.
     */
    public void addAllSearchHistoryToMap() {
        for (Object historyItem : searchHistoryList) {
            if (historyItem instanceof SearchHistory) {
                SearchHistory history = (SearchHistory) historyItem;
                searchHistoryMap.put(history.getSearchText(), historyItem);
            }
        }
    }

    // Adapters

    public  class SearchHistoryAdapter extends ArrayAdapter<SearchHistory>{

        Context context;
        int resource, textViewResourceId;
        ArrayList<SearchHistory> items, tempItems, suggestions;

        /**
         * items is the list handed to the constructor, the one ArrayAdapter itself works on, while
         * tempItems is a copy the filter searches.
         */
        public SearchHistoryAdapter(Context context, int resource, int textViewResourceId, ArrayList<SearchHistory> users) {
            super(context, resource, textViewResourceId, users);
            this.context = context;
            this.resource = resource;
            this.items = users;
            this.textViewResourceId = textViewResourceId;
            tempItems = new ArrayList<>(items);
            suggestions = new ArrayList<>();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchHistory searchHistoryModel = getItem(position );

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_search_item_layout, parent, false);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.rd_header_text);

            tvName.setText(searchHistoryModel.getSearchText());
            return convertView;
        }
        @Override
        public SearchHistory getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Filter getFilter() {
            return historyFilter;
        }

        /**
         * Case-insensitive substring match over tempItems that stops at 5 hits: "Rep" matches
         * "weekly report". A null constraint gives empty results with count 0.
         */
        Filter historyFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results;
                if (constraint != null) {
                    suggestions.clear();
                    for (int i =0; i <tempItems.size() && suggestions.size()<5; i++){
                        if(tempItems.get(i).getSearchText().toLowerCase().contains(constraint.toString().toLowerCase())){
                            suggestions.add(tempItems.get(i));
                        }
                    }
                    results = new FilterResults();
                    results.values = suggestions;
                    results.count = suggestions.size();
                }
                else {
                    results = new FilterResults();
                }
                return results;
            }

            // Rows are replaced only when there is at least one match; with zero matches the
            // previous rows stay.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<SearchHistory> filterList = (ArrayList<SearchHistory>) results.values;
                if (results != null && results.count > 0) {
                    // clear adapter
                    clear();
                    for (SearchHistory historyItem : filterList) {
                        add(historyItem);
                        notifyDataSetChanged();
                    }
                }
            }
        };

        /**
         * Replaces both the shown list and the filter source with the new history.
         */
        public void addListItem(ArrayList<SearchHistory> searchHistories) {
            items.clear();
            tempItems.clear();
            suggestions.clear();

            items.addAll(searchHistories);
            tempItems.addAll(searchHistories);
            notifyDataSetChanged();
        }

        /**
         * Appends to both lists so the new item is shown and can also be filtered.
         */
        public void addListItem(SearchHistory searchHistory) {
            items.add(searchHistory);
            tempItems.add(searchHistory);
            notifyDataSetChanged();
        }
    }

    public  class SearchUsersAdapter extends ArrayAdapter<Object>{

        Context context;
        int resource, textViewResourceId;
        ArrayList<Object> usersOrSearchList, tempItems, suggestions;

        /**
         * Holds SearchHistory and UserInfo items in one list; the constructor copies the starting
         * list into tempItems for filtering.
         */
        public SearchUsersAdapter(Context context, int resource, int textViewResourceId, ArrayList<Object> usersList) {
            super(context, resource, textViewResourceId, usersList);
            this.context = context;
            this.resource = resource;
            this.usersOrSearchList = usersList;
            this.textViewResourceId = textViewResourceId;
            tempItems = new ArrayList<>(usersList);
            suggestions = new ArrayList<>();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = getItem(position );

            String name = "";

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_search_item_layout, parent, false);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.rd_header_text);

            // A UserInfo shows its name and a SearchHistory its text; any other item shows an
            // empty row.
            if(object instanceof  UserInfo){
                name = ((UserInfo) object).getName();
            }else if(object instanceof  SearchHistory){
                name = ((SearchHistory) object).getSearchText();
            }

            tvName.setText(name);
            return convertView;
        }
        @Override
        public Object getItem(int position) {
            return usersOrSearchList.get(position);
        }

        @Override
        public int getCount() {
            return usersOrSearchList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Filter getFilter() {
            return historyFilter;
        }

        /**
         * History text is matched case-insensitively; user names are lowercased and checked for
         * containing the constraint as given. At most 5 items are collected.
         */
        Filter historyFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results;
                if (constraint != null) {
                    suggestions.clear();
                    for (int i =0; i <tempItems.size() && suggestions.size()<5; i++){
                        Object object = tempItems.get(i);
                        String name = "";
                        if(object instanceof  SearchHistory) {
                            if (((SearchHistory) object).getSearchText().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                suggestions.add(tempItems.get(i));
                            }
                        }else if(object instanceof  UserInfo){
                            name = ((UserInfo) object).getName();
                            if(constraint == null || constraint.length() == 0 || name.toLowerCase().contains(constraint)){
                                suggestions.add(tempItems.get(i));
                            }

                        }
                    }
                    results = new FilterResults();
                    results.values = suggestions;
                    results.count = suggestions.size();
                }
                else {
                    results = new FilterResults();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero matches the adapter is invalidated and its rows kept; otherwise they
                // are replaced with the matches.
                ArrayList<Object> filterList = (ArrayList<Object>) results.values;
                if (results != null && results.count == 0) {
                    notifyDataSetInvalidated();
                    notifyDataSetChanged();
                }
                else {
                    clear();
                    addAll(filterList);
                    notifyDataSetChanged();

                }
            }
        };

        /**
         * Replaces both the shown list and the filter source with the given history items.
         */
        public void addListItemSearchHistory(ArrayList<Object> searchHistories) {
            usersOrSearchList.clear();
            tempItems.clear();
            suggestions.clear();

            usersOrSearchList.addAll(searchHistories);
            tempItems.addAll(searchHistories);
            notifyDataSetChanged();
        }
        /**
         * Same replacement, fed with users instead of history.
         */
        public void addLisItemUSers(ArrayList<Object> usersListLocal) {
            usersOrSearchList.clear();
            tempItems.clear();
            suggestions.clear();

            usersOrSearchList.addAll(usersListLocal);
            tempItems.addAll(usersListLocal);
            notifyDataSetChanged();
        }
    }


    private Handler uiHandler;
    /**
     * Message codes handled by callback; SEARCH_LOCAL_DB is sent by searchAllData with the query
     * as its object.
     */
    private static final int SEARCH_LOCAL_DB = 10;
    private static final int EMPTY_SEARCH = 20;


    /**
     * Runs on the main thread. SEARCH_LOCAL_DB collapses the list, queries the local database for
     * the text in the message and redraws the contacts. Every message is reported as handled.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case SEARCH_LOCAL_DB:
                    isExpanded=false;
                    searchPeopleList = SearchManager.getInstance().searchDataFromLocalDB((String) msg.obj);
                    showContacts(searchPeopleList, false);
                    break;
                case EMPTY_SEARCH:
                    if (usersList != null) {
                        usersAdapter.addLisItemUSers(usersList);
                        searchInput.invalidate();
                    }
                    break;
            }
            return true;
        }
    };

    public BroadcastReceiver searchKeyAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the key and its score from the broadcast extras.
            final String searchText = intent.getExtras().getString("searchText");
            final String searchKeyScore = intent.getExtras().getString("searchKeyScore");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SearchHistory searchHistory = new SearchHistory();
                        searchHistory.setSearchText(searchText);
                        searchHistory.setSearchKeyScore(searchKeyScore);

                        // searches with operators are not kept in the history
                        if (searchText != null && !searchText.contains("from:") && !searchText.contains("in:")
                                && !searchText.contains("to:") && !searchText.contains("has:")) {
                            searchHistoryMap.put(searchText.trim(), searchHistory);
                            searchSuggestionMap.put(KEY_SEARCH_HISTORY, new ArrayList<>(searchHistoryMap.values()));

                            // The visible suggestions refresh only while the popup is open;
                            // otherwise the updated map is used the next time the adapter gets it.
                            if ((searchSuggestionAdapter != null) && (searchInput.isPopupShowing())) {
                                searchSuggestionAdapter.addListItems(searchSuggestionMap);
                                setSearchSuggestionAdapterFilter();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


}
