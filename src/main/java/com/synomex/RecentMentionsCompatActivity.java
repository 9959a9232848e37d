/*
 * Shows the messages in which the signed-in user was mentioned, fetched from a search service and
 * grouped first by day and then by group. onCreate wires up a toolbar, a filter spinner and a
 * RecyclerView, and then searchMentions starts a RequestTask whose POST body comes from
 * buildRequestBody. onSuccess parses the aggregation buckets into searchMentionsMap (day key to
 * group id to results) and flattens that map into searchMentionsList as Section, Group and
 * SearchResult rows, which the adapter copies. The spinner rebuilds the same flat list from a
 * filtered view of the map. seperatorHideArr, keyed by flat-list position, tells item rows whether
 * to hide their separator. Tapping a row resolves a user or group and opens the chat screen.
 */
package com.synomex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.synomex.delegate.IManagerCallBack;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.SearchResult;
import com.synomex.model.User;
import com.synomex.model.UserInfo;
import com.synomex.restrequest.RequestTask;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ToolbarColorizeHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map.Entry;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the request's IManagerCallBack and as the row click listener; the
 * loading-bar changes in the callbacks are posted with runOnUiThread.
 */
public class RecentMentionsCompatActivity extends BaseCompatActivity implements IManagerCallBack, RecyclerItemClickListener.OnItemClickListener {

    private static final String TAG = RecentMentionsCompatActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private AuthenticatedUser authenticatedUser;
    private RecyclerView mRecyclerView;
    private RecentMentionsAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Flat list the adapter shows. For each day it holds a Section, then for each group its Group
     * row followed by that group's SearchResult rows. onSuccess and filterMentionsByGroupType
     * build it, and the adapter keeps its own copy made in addItemList.
     */
    private ArrayList<Object> searchMentionsList = new ArrayList<>();
    /**
     * Maps the day string (the yyyy-MM-dd key_as_string of a bucket) to a map from group id to
     * that group's results. The LinkedHashMap keeps days in the order parseResponse inserted them,
     * which follows the newest-first date histogram order requested in the body. The inner maps
     * are plain HashMaps, so the order of groups within a day is not fixed.
     */
    private HashMap<String, HashMap<String, ArrayList<SearchResult>>> searchMentionsMap = new LinkedHashMap<>();
    private RequestTask mRequestTask;
    private ProgressWheel progressWheel;
    private TextView txtEmpty;
    private Spinner spinner;
    /**
     * Stays -1 until the spinner reports its first selection, so the first onItemSelected always
     * runs the filter; onSuccess re-applies the filter only when this is above 0.
     */
    private int lastSelectedItemIndex = -1;
    /**
     * Holds the flat-list positions whose item row hides its separator, which is the last row
     * before each new Section. Positions that are absent read as false in
     * ItemViewHolder.configureView.
     */
    private SparseArray<Boolean> seperatorHideArr = new SparseArray<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_mentions);
        setupToolbar();
        setupSpinner();
        setupRecycleView();
        // Must run before searchMentions, because showLoadingBar and checkIfEmpty read
        // progressWheel and txtEmpty.
        initView();
        // Set before searchMentions, because executeTask throws when this is null and
        // buildRequestBody reads the user's name, org id and user id.
        authenticatedUser = AuthenticatedUser.currentUser();
        searchMentions();
    }

    private void initView() {
        progressWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        txtEmpty = (TextView) findViewById(R.id.txtEmpty);
    }


    /**
     * The null check lets this run before initView has found the wheel; in that case it does
     * nothing.
     */
    private void showLoadingBar(boolean show) {
        if (progressWheel != null) {
            progressWheel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar just passed to setSupportActionBar, so it is not
        // null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_recent_mentions);
        // The clear icon replaces the up arrow, but a tap still arrives as android.R.id.home in
        // onOptionsItemSelected.
        mToolbar.setNavigationIcon(R.drawable.ic_clear_black_24dp);
        ToolbarColorizeHelper.colorizeToolbar(mToolbar, Color.GRAY, this);
    }

    private void setupRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RecentMentionsAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setupSpinner() {
        spinner = (Spinner)findViewById(R.id.spinner);
        // The position of each entry doubles as the filter type: 0 keeps everything, 1 keeps
        // public groups and 2 keeps every group that Group.getGroupInfo resolves.
        final ArrayList<String> values= new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.mentions_filter_list)));
        Utility.setSpinnerAdapter(this,spinner,values);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the position that is already selected skips the rebuild; the event is
                // still logged on every call.
                if(lastSelectedItemIndex != position)
                {
                    lastSelectedItemIndex = position;
                    filterMentionsByGroupType(position);
                }
                LogUtility.saveEventClickInfo(TAG+" , "+",onItemSelected(), "+values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request before the activity is torn down.
        cancelTask();
        super.onDestroy();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG+" , "+",onOptionsItemSelected(), "+Utility.getOptionMenuTitle(item,true));
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Cancels the request before finishing, and the call then falls through to the
                // superclass handler.
                cancelTask();
                supportFinishAfterTransition();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(View childView, int position) {
        Object obj = mAdapter.getItem(position);
        if (obj instanceof SearchResult) {
            final SearchResult result = (SearchResult) obj;
        }
    }

    @Override
    public void onItemLongPress(View childView, int position) {

    }


    /**
     * Shows the empty message only when the adapter has no rows and the loading wheel is not
     * visible. A resourceId of 0 or less keeps the current text, and both callers pass -1.
     */
    private void checkIfEmpty(final int resourceId) {
        if (txtEmpty != null) {
            boolean visible = mAdapter != null && mAdapter.getItemCount() == 0;
            if (progressWheel.getVisibility() == View.VISIBLE) {
                visible = false;
            }
            if (resourceId > 0) {
                txtEmpty.setText(resourceId);
            }
            txtEmpty.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    private void openChatWindow(final UserInfo userInfo,final String msgId,long sortDate) {
        // Counts unread messages by groupId for a group and by userId otherwise, scoped to the
        // current user's organization.
        final int unreadMessageCount=RecentChatMessage.getMessageUnreadCount(this,userInfo.isGroup()?userInfo.groupId:userInfo.userId,
                AuthenticatedUser.currentUser().getOrgID(),userInfo.isGroup());

        // The user details, sort date, unread count and message id are passed to
        // UserCommunicationActivity under the extra_ keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", userInfo);
        bundle.putLong("extra_sort_date", sortDate);
        bundle.putInt("extra_unread_msg_count", unreadMessageCount);
        bundle.putString("extra_messageId", msgId);
        UserCommunicationActivity.startActivity(this, bundle);

    }

    private void cancelTask() {
        // The reference is cleared only when this call cancels the task; a task that is already
        // cancelled stays referenced. cancel(true) may interrupt the task's worker thread.
        if (mRequestTask != null && !mRequestTask.isCancelled()) {
            mRequestTask.cancel(true);
            mRequestTask = null;
        }
    }

    private void searchMentions() {

        // Without a network only a message is shown. No request starts and the wheel stays hidden.
        if (!Utility.isNetworkAvailable(this)) {
            Utility.showMessage(this, R.string.network_connection_not_available);
        } else {
            // Any earlier request is cancelled first, so only one task reports back to this
            // activity.
            cancelTask();
            showLoadingBar(true);
            // runOnUiThread runs the runnable at once when it is called on the main thread, as it
            // is from onCreate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeTask();
                }
            });
        }
    }

    public void executeTask() {

        // Fails fast when no user is signed in, before any request is built.
        if (authenticatedUser == null) {
            throw new NullPointerException("Authenticate user object is null");
        }

        ServiceRequest serviceRequest = buildRequest();

        mRequestTask = new RequestTask();

        // run on multiple cores
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serviceRequest);
        } else {
            mRequestTask.execute(serviceRequest);
        }
    }


    private String buildURL() {

        // The base URL comes from the synomex.outside.url system property, with the built-in
        // address as the default. The _search path and its size and pretty parameters are
        // appended.
        return System.getProperty("synomex.outside.url", "https://login.service.example") + "/_search?size=100&pretty=true";
    }

    // Escapes a value so it can be placed inside a JSON string literal
    private static String escapeJsonValue(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
        // control characters. The outer quotes are then cut off because the template already
        // supplies them. For example, a"b is quoted as "a\"b" and returned as a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Fills one of two JSON query templates by plain String.replace of the placeholder words
     * search_string, initial_string, org_Id and emit_user; String.replace swaps every occurrence.
     * Both templates filter hits to the user's organization, to emitUsers containing the user's id
     * and to targetType 2. They sort by createdDate and then by score, both descending, and bucket
     * the hits by day (newest first) and then by targetID, with up to 50 highlighted top hits per
     * group.
     */
    private String buildRequestBody() {
        String body = "{\"size\":50,\"query\":{\"filtered\":{\"query\":{\"bool\":{\"must\":[{\"match\":{\"messageText\":\"search_string\"}},{\"prefix\":{\"messageText\":{\"value\":\"initial_string\",\"boost\":10}}}]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"targetType\":2}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"aggs\":{\"groups_datewise\":{\"date_histogram\":{\"field\":\"createdDate\",\"interval\":\"day\",\"format\":\"yyyy-MM-dd\",\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"groups\":{\"terms\":{\"field\":\"targetID\",\"size\":50},\"aggs\":{\"tops\":{\"top_hits\":{\"size\":50,\"highlight\":{\"fields\":{\"messageText\":{}}}}}}}}}}}";

        String initalSearchStr = "";
        // The lowercased name is split on single spaces. For example, "Ana Lee" gives [ana, lee],
        // so initalSearchStr becomes @ana.
        String[] splitName = authenticatedUser.getName().toLowerCase().split(" ");
        if(splitName != null) {
            initalSearchStr = String.format("@%s",splitName[0]);
        }

        // With more than one word, search_string becomes the full name as stored (not lowercased),
        // so a hit must match the name and also gets the boosted @first-name prefix clause. For
        // example, Ana Lee yields a match on Ana Lee plus a prefix on @ana.
        if(splitName != null && splitName.length > 1)
        {
            body = body.replace("search_string",escapeJsonValue(authenticatedUser.getName()));
        }
        else
        {
            // With a single word the whole template is swapped for one that has no match clause,
            // leaving only the boosted prefix. This template's top_hits also sort each group's
            // hits by createdDate, newest first.
            body = "{\"size\":50,\"query\":{\"filtered\":{\"query\":{\"bool\":{\"must\":[{\"prefix\":{\"messageText\":{\"value\":\"initial_string\",\"boost\":10}}}]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"targetType\":2}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"aggs\":{\"groups_datewise\":{\"date_histogram\":{\"field\":\"createdDate\",\"interval\":\"day\",\"format\":\"yyyy-MM-dd\",\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"groups\":{\"terms\":{\"field\":\"targetID\",\"size\":50},\"aggs\":{\"tops\":{\"top_hits\":{\"size\":50,\"highlight\":{\"fields\":{\"messageText\":{}}},\"sort\":{\"createdDate\":{\"order\":\"desc\"}}}}}}}}}}";
        }
        // These replacements run after the template choice, so they fill whichever body is in use.
        // Each value is escaped so that quotes or backslashes in a name or id keep the JSON valid.
        body = body.replace("initial_string",escapeJsonValue(initalSearchStr));
        body = body.replace("org_Id",escapeJsonValue(authenticatedUser.getOrgID()));
        body = body.replace("emit_user",escapeJsonValue(authenticatedUser.getUserId()));


        return body;
    }

    public ServiceRequest buildRequest() {

        // Builds a JSON POST aimed at buildURL, with this activity as the callback that receives
        // onSuccess or onFailure.
        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.setUrl(buildURL());
        serviceRequest.setHTTPMethod("POST");
        serviceRequest.setContentType("application/json");
        serviceRequest.setManagerCallback(this);
        serviceRequest.setAdditionalHTTPBody(buildRequestBody());

        return serviceRequest;
    }

    @Override
    public void onFailure(final ServiceResponse result) {

        // Only hides the wheel. Rows already shown stay, and the empty text is not re-checked.
        if (Utility.isActivityLive(this)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showLoadingBar(false);
                }
            });
        }
    }

    @Override
    public void onSuccess(final ServiceResponse result) {

        // Nothing is parsed or shown when Utility.isActivityLive reports the activity as no longer
        // live.
        if (Utility.isActivityLive(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingBar(false);
                }
            });
            // A null or empty response skips parsing and leaves searchMentionsMap as it was, so
            // the flattening below works on the existing map.
            if (result != null && !TextUtils.isEmpty(result.getResponseString())) {
                parseResponse(result.getResponseString());
            }

            Iterator<Entry<String, ArrayList<SearchResult>>> it;
            Iterator<Entry<String, HashMap<String, ArrayList<SearchResult>>>> iterator = searchMentionsMap.entrySet().iterator();

            while (iterator.hasNext())
            {
                Entry<String, HashMap<String, ArrayList<SearchResult>>> entry = iterator.next();
                // Before every Section except the first, the last row already added (the final
                // result of the previous day) is marked, so the row just above a day header draws
                // no separator.
                if(searchMentionsList.size() > 0)
                {
                    seperatorHideArr.put(searchMentionsList.size()-1,true);
                }
                searchMentionsList.add(new Section(entry.getKey()));
                HashMap<String, ArrayList<SearchResult>> dataMap = entry.getValue();
                it = dataMap.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, ArrayList<SearchResult>> pairs = it.next();
                    ArrayList<SearchResult> sortResult = pairs.getValue();
                    // Sorts each group's list in place inside the map, so
                    // filterMentionsByGroupType, which does not sort, later sees newest-first
                    // order too.
                    Collections.sort(sortResult,new Comparator<SearchResult>()
                    {
                        @Override
                        public int compare(SearchResult lhs, SearchResult rhs) {

                            // Compares explicitly instead of subtracting, because casting a long
                            // difference to int can overflow. For example, timestamps 100 and 200
                            // compare as 1, which puts 200 first.
                            long timestamp = lhs.getSource().getCreatedDate();
                            long timestampNew = rhs.getSource().getCreatedDate();
                            return (timestamp < timestampNew ? 1 : (timestamp > timestampNew ? -1 : 0));
                        }
                    });
                    // The Group row comes before its results, so getItemViewType renders it as a
                    // title.
                    searchMentionsList.add(Group.getGroupInfo(pairs.getKey()));
                    searchMentionsList.addAll(sortResult);
                }
            }

            if(mAdapter != null)
            {
                // The adapter copies the list and rebinds every row; the empty text is then
                // re-checked with its current wording.
                mAdapter.addItemList(searchMentionsList);
                checkIfEmpty(-1);
            }
            // Apply a filter chosen in the spinner before the response arrived.
            if (lastSelectedItemIndex > 0) {
                // Filter type 0 shows the full list just built, so only higher types need a second
                // pass.
                filterMentionsByGroupType(lastSelectedItemIndex);
            }
        }
    }

    /**
     * Walks aggregations.groups_datewise.buckets. For each day bucket, key_as_string becomes the
     * outer key and groups.buckets supplies the inner map of targetID to parsed top hits. If a day
     * bucket has no groups object or no groups.buckets array, the method returns, and days added
     * before it stay in the map. A JSONException is only printed and likewise leaves any days
     * already added.
     */
    private void parseResponse(final String responseStr) {
        try {
            JSONObject searchResJson = new JSONObject(responseStr);

            JSONObject aggJSObj = (JSONObject) Utility.getJsonObjectValue(searchResJson, "aggregations");

            if(aggJSObj != null)
            {
                JSONObject groupDateWiseObj = (JSONObject) Utility.getJsonObjectValue(aggJSObj,"groups_datewise");
                if(groupDateWiseObj != null)
                {
                    JSONArray bucketOfGroupDateWiseJSArr = (JSONArray) Utility.getJsonObjectValue(groupDateWiseObj,"buckets");
                    if(bucketOfGroupDateWiseJSArr !=null)
                    {
                        // Days are taken in response order, which the body asks to be newest
                        // first.
                        for (int j=0;j<bucketOfGroupDateWiseJSArr.length();j++)
                        {
                            JSONObject bucketJSObj = bucketOfGroupDateWiseJSArr.getJSONObject(j);
                            String dateString = (String) Utility.getJsonObjectValue(bucketJSObj,"key_as_string");

                            JSONObject groupsJSObj = (JSONObject) Utility.getJsonObjectValue(bucketJSObj,"groups");
                            if(groupsJSObj == null)
                            {
                                return;
                            }

                            JSONArray bucketJSArr = (JSONArray) Utility.getJsonObjectValue(groupsJSObj,"buckets");
                            if(bucketJSArr == null)
                            {
                                return;
                            }

                            HashMap<String,ArrayList<SearchResult>> groupBucketsMap = new HashMap<>();
                            for (int i=0;i<bucketJSArr.length();i++)
                            {
                                JSONObject jsonObject = bucketJSArr.getJSONObject(i);
                                String groupKey= (String) Utility.getJsonObjectValue(jsonObject,"key");

                                JSONObject topsJSObj = (JSONObject) Utility.getJsonObjectValue(jsonObject,"tops");
                                if(topsJSObj != null)
                                {
                                    ArrayList<SearchResult> searchResultArrayList = parseHitsJSONObject(topsJSObj);
                                    // A group is dropped when it has no hits or when
                                    // Group.getGroupNameFromDB returns an empty name for it.
                                    if(!searchResultArrayList.isEmpty() && !TextUtils.isEmpty(Group.getGroupNameFromDB(this,groupKey)))
                                    {
                                        groupBucketsMap.put(groupKey,searchResultArrayList);
                                    }
                                }
                            }
                            // A day whose groups were all dropped is left out, so no header
                            // appears without rows beneath it.
                            if(!groupBucketsMap.isEmpty())
                            {
                                searchMentionsMap.put(dateString,groupBucketsMap);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads tops.hits.hits into SearchResult objects, each holding its index, type, id and a
     * Source built from _source. A missing hits object or array yields an empty list, which
     * parseResponse treats as a group with no results.
     */
    private ArrayList<SearchResult> parseHitsJSONObject(JSONObject topsJSObj) throws JSONException {
        JSONObject hitsJSON = (JSONObject) Utility.getJsonObjectValue(topsJSObj,"hits");

        ArrayList<SearchResult> resultList = new ArrayList<>();
        if(hitsJSON != null)
        {
            JSONArray hitsArray = (JSONArray) Utility.getJsonObjectValue(hitsJSON, "hits");
            if(hitsArray !=null)
            {
                for (int i=0;i<hitsArray.length();i++)
                {
                    JSONObject jsonObject = hitsArray.getJSONObject(i);

                    SearchResult searchResult = new SearchResult();
                    searchResult.setIndex((String) Utility.getJsonObjectValue(jsonObject,"_index"));
                    searchResult.setType((String) Utility.getJsonObjectValue(jsonObject,"_type"));
                    searchResult.setId((String) Utility.getJsonObjectValue(jsonObject, "_id"));

                    JSONObject sourceJSON = (JSONObject) Utility.getJsonObjectValue(jsonObject, "_source");
                    SearchResult.Source source = new SearchResult.Source();
                    source.setMessageText((String) Utility.getJsonObjectValue(sourceJSON, "messageText"));
                    source.setMessageID((String) Utility.getJsonObjectValue(sourceJSON, "messageID"));
                    source.setTargetID((String) Utility.getJsonObjectValue(sourceJSON, "targetID"));
                    source.setSenderUserID((String) Utility.getJsonObjectValue(sourceJSON, "senderUserID"));
                    source.setOrganizationID((String) Utility.getJsonObjectValue(sourceJSON, "organizationID"));
                    source.setCreatedBy((String)Utility.getJsonObjectValue(sourceJSON, "createdBy"));
                    // The createdDate string is read with the pattern yyyy-MM-dd'T'HH:mm:ss
                    // through Utility.convertUTCDateToLocalDate into milliseconds. The comparator
                    // in onSuccess and the time label in ItemViewHolder both use this value.
                    String createdDate = (String)Utility.getJsonObjectValue(sourceJSON, "createdDate");
                    long createdDateMs = Utility.convertUTCDateToLocalDate(createdDate,"yyyy-MM-dd'T'HH:mm:ss");
                    source.setCreatedDate(createdDateMs);
                    source.setDelete(Utility.getJsonObjectBooleanValue(sourceJSON, "isDelete"));
                    // Null entries in emitUsers are skipped; when the array is absent,
                    // setEmitUsers is not called.
                    JSONArray jsonArray = (JSONArray) Utility.getJsonObjectValue(sourceJSON, "emitUsers");
                    if (jsonArray != null) {
                        ArrayList<String> emitUsers = new ArrayList<>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            if (!jsonArray.isNull(j)) {
                                emitUsers.add(jsonArray.getString(j));
                            }
                        }
                        source.setEmitUsers(emitUsers);
                    }
                    searchResult.setSource(source);
                    resultList.add(searchResult);
                }
            }
        }
        return resultList;
    }


    /**
     * A day header row. name holds the yyyy-MM-dd key from the response, which SectionViewHolder
     * turns into a label.
     */
    public class Section {
        int firstPosition;
        String name;

        public Section(String name) {
            this.name = name;
        }

        public int getFirstPosition() {
            return firstPosition;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * filter search mentions as per group type
     * group type =
     * 0-ALL
     * 1-PUBLIC
     */
    private void filterMentionsByGroupType(final int filterType) {

        // Builds the map to show, then flattens it the same way as onSuccess.
        HashMap<String, HashMap<String, ArrayList<SearchResult>>> filterMentionsMap = null;

        if(filterType == 0)
        {
            // Type 0 copies the outer map, so the flattening reads a snapshot rather than the
            // field.
            filterMentionsMap = new LinkedHashMap<>(searchMentionsMap);
        }
        else
        {
            filterMentionsMap = getMentionsFilterHashMap(searchMentionsMap,filterType);
        }

        if(filterMentionsMap != null)
        {
            // Both are cleared because every flat position is recomputed; unlike onSuccess, this
            // path starts the list from empty.
            searchMentionsList.clear();
            seperatorHideArr.clear();

            Iterator<Entry<String, ArrayList<SearchResult>>> it;
            Iterator<Entry<String, HashMap<String, ArrayList<SearchResult>>>> iterator = filterMentionsMap.entrySet().iterator();

            while (iterator.hasNext())
            {
                Entry<String, HashMap<String, ArrayList<SearchResult>>> entry = iterator.next();
                if(searchMentionsList.size() > 0)
                {
                    // Applies the same rule as in onSuccess: the row before each later day header
                    // hides its separator.
                    seperatorHideArr.put(searchMentionsList.size()-1,true);
                }
                searchMentionsList.add(new Section(entry.getKey()));
                HashMap<String, ArrayList<SearchResult>> dataMap = entry.getValue();
                it = dataMap.entrySet().iterator();
                while (it.hasNext())
                {
                    Entry<String, ArrayList<SearchResult>> pairs = it.next();
                    ArrayList<SearchResult> sortResult = pairs.getValue();
                    searchMentionsList.add(Group.getGroupInfo(pairs.getKey()));
                    // There is no sort here; the lists were already sorted in place when onSuccess
                    // first flattened them.
                    searchMentionsList.addAll(sortResult);
                }
            }

            // Before the response arrives the map is empty, so this shows no rows, and
            // checkIfEmpty keeps the empty text hidden while the wheel is visible.
            if(mAdapter != null)
            {
                mAdapter.addItemList(searchMentionsList);
                checkIfEmpty(-1);
            }
        }
    }

    /**
     * Type 1 keeps groups whose Group.isPublic is set, and type 2 keeps every group that
     * Group.getGroupInfo finds; any other type keeps none. A day left with no groups is dropped.
     * The kept result lists are the same list objects as in the source map.
     */
    private HashMap<String, HashMap<String, ArrayList<SearchResult>>> getMentionsFilterHashMap(final HashMap<String, HashMap<String, ArrayList<SearchResult>>> searchMentionsMap,
                                                                                               final int groupType) {

        HashMap<String, HashMap<String, ArrayList<SearchResult>>> filterMentionsMap = new LinkedHashMap<>();

        for (Entry<String, HashMap<String, ArrayList<SearchResult>>> entry : searchMentionsMap.entrySet())
        {
            HashMap<String, ArrayList<SearchResult>> filterDataMap = new HashMap<>();
            for (Entry<String, ArrayList<SearchResult>> data : entry.getValue().entrySet())
            {
                Group group=Group.getGroupInfo(data.getKey());
                if(group != null)
                {
                    if(groupType == 1 && group.isPublic)
                    {
                        filterDataMap.put(data.getKey(),data.getValue());
                    }
                    else if(groupType==2)
                    {
                        filterDataMap.put(data.getKey(),data.getValue());
                    }

                }
            }

            if(!filterDataMap.isEmpty())
            {
                filterMentionsMap.put(entry.getKey(),filterDataMap);
            }

        }

        return  filterMentionsMap;
    }


    private void handleOnClick(final UserInfo userInfo, final String id, boolean isGroup) {
        // A null userInfo does nothing, and a deleted user is not opened for a one-to-one chat. A
        // group is opened even when it is flagged as deleted.
        if (userInfo != null) {
            if (!isGroup && userInfo.isDeleted()) {
                return;
            }
            long sortDate = 0;
            // With a message id, the sort date comes from Message.getSortDateForMessageId; without
            // one it stays 0. Either way the value is sent on as extra_sort_date.
            if (!TextUtils.isEmpty(id)) {
                sortDate = Message.getSortDateForMessageId(this, id);
            }
            openChatWindow(userInfo,id, sortDate);
        }
    }

    /**
     * A common type that lets the adapter call configureView on any row; each subclass checks or
     * casts obj to its own row type.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {


        public BaseViewHolder(View itemView) {
            super(itemView);

        }

        public abstract void configureView(BaseViewHolder holder, Object obj, final int position);

    }

    /**
     * Shows the flat list with three view types chosen by item class: Group rows use the title
     * layout, Section rows use the day header layout, and everything else uses the search result
     * layout.
     */
    private class RecentMentionsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private Context context;
        private ArrayList<Object> mentionsList;
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_TITLE = 2;

        public RecentMentionsAdapter(Context context) {
            this.context = context;
            mentionsList = new ArrayList<>();

        }


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (viewType) {
                case TYPE_ITEM:
                    viewHolder = new ItemViewHolder(inflater.inflate(R.layout.search_row_item, parent, false));
                    break;
                case TYPE_HEADER:
                    viewHolder = new SectionViewHolder(inflater.inflate(R.layout.item_mention_section_header, parent, false));
                    break;
                case TYPE_TITLE:
                    viewHolder = new TitleViewHolder(inflater.inflate(R.layout.item_title_view, parent, false));
                    break;
                default:
                    viewHolder = new ItemViewHolder(inflater.inflate(R.layout.search_row_item, parent, false));

            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, final int position) {
            // After binding, the shared clickListener is attached. Each clickable view is tagged
            // with its holder so that onClick can read the holder's current position.
            viewHolder.configureView(viewHolder,getItem(position),position);
            if(viewHolder instanceof ItemViewHolder)
            {
                ItemViewHolder itemHolder = (ItemViewHolder)viewHolder;
                itemHolder.displayTextView.setOnClickListener(clickListener);
                itemHolder.displayTextView.setTag(itemHolder);
                itemHolder.messageTextView.setOnClickListener(clickListener);
                itemHolder.messageTextView.setTag(itemHolder);
            }
            else if(viewHolder instanceof TitleViewHolder)
            {
                TitleViewHolder titleHolder = (TitleViewHolder)viewHolder;
                titleHolder.tvTitle.setOnClickListener(clickListener);
                titleHolder.tvTitle.setTag(titleHolder);
            }

        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            // The Group check comes first, and any object that is neither a Group nor a Section is
            // treated as a result row.
            if (obj instanceof Group) {
                return TYPE_TITLE;
            } else if (obj instanceof Section) {
                return TYPE_HEADER;

            }
            return TYPE_ITEM;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return mentionsList.size();
        }

        public Object getItem(int position) {
            return mentionsList.get(position);
        }

        /**
         * Copies the given objects, so later changes to searchMentionsList reach the adapter only
         * through the next call; notifyDataSetChanged then rebinds every row.
         */
        public void addItemList(ArrayList<Object> objects)
        {
            mentionsList.clear();
            mentionsList.addAll(objects);
            notifyDataSetChanged();
        }


        /**
         * Dispatches on view id. The sender's name opens a one-to-one chat with the sender; the
         * group title opens that group's chat; the message text opens the hit's target group at
         * that message id.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemViewHolder itemHolder;
                TitleViewHolder titleHolder;
                int position;
                switch (v.getId())
                {
                    case R.id.displayName:
                        itemHolder = (ItemViewHolder) v.getTag();
                        // The position is read when the tap happens, so a row that was rebound
                        // after the listener was set still maps to its current item.
                        position = itemHolder.getPosition();
                        SearchResult searchResult = (SearchResult)getItem(position);
                        UserInfo userInfo=UserInfo.getUserInfoByTarget(searchResult.getSource().getSenderUserID());
                        handleOnClick(userInfo, null ,false);
                        LogUtility.saveEventClickInfo(TAG+":RecentMentionsAdapter"+" ,  "+"onClick(), displayName");
                        break;

                    case R.id.tv_title:
                        titleHolder = (TitleViewHolder) v.getTag();
                        position = titleHolder.getPosition();
                        Group group = (Group)getItem(position);
                        UserInfo info = new UserInfo();
                        info.groupId = group.groupId;
                        info.name = group.name;
                        info.profileThumbURL = group.groupProfileThumbURL;
                        handleOnClick(info, null, true);
                        LogUtility.saveEventClickInfo(TAG+":RecentMentionsAdapter"+" ,  "+"onClick(), tv_title");
                        break;

                    case R.id.lastChatMessage:
                        itemHolder = (ItemViewHolder) v.getTag();
                        position = itemHolder.getPosition();
                        SearchResult result = (SearchResult)getItem(position);
                        Group group1 = Group.getGroupInfo(result.getSource().getTargetID());
                        // When the target group cannot be resolved nothing opens, although the tap
                        // is still logged.
                        if (group1 != null) {
                            UserInfo userInfo1 = new UserInfo();
                            userInfo1.groupId = group1.groupId;
                            userInfo1.name = group1.name;
                            userInfo1.profileThumbURL = group1.groupProfileThumbURL;
                            handleOnClick(userInfo1, result.getId(), true);
                        }
                        LogUtility.saveEventClickInfo(TAG+":RecentMentionsAdapter"+" ,  "+"onClick(), lastChatMessage");
                        break;
                }
            }
        };
    }

    @Override
    public void onOtherViewClick(View childView, int position) {

    }

    /**
     * A result row showing the sender, time, highlighted message text and an optional separator;
     * configureView stores the bound SearchResult for setMessageToTextView.
     */
    private class ItemViewHolder extends BaseViewHolder {
        RelativeLayout relativeLayout;
        TextView displayTextView;
        TextView timeTextView;
        TextView messageTextView;
        ImageView icon;
        SearchResult searchResult;
        View seperator;

        public ItemViewHolder(View itemView) {
            super(itemView);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.chatMessageArchiveLayout);
            displayTextView = (TextView) itemView.findViewById(R.id.displayName);
            messageTextView = (TextView) itemView.findViewById(R.id.lastChatMessage);
            messageTextView.setClickable(true);
            timeTextView = (TextView) itemView.findViewById(R.id.timestamp);
            icon = (ImageView) findViewById(R.id.profilePic);
            seperator = itemView.findViewById(R.id.seperator);
            displayTextView.setTypeface(TypefaceUtils.getRobotoMediumTypeface(App.getInstance().getApplicationContext()));
            messageTextView.setTypeface(TypefaceUtils.getRobotoRegularTypeface(App.getInstance().getApplicationContext()));
            timeTextView.setTypeface(TypefaceUtils.getRobotoRegularTypeface(App.getInstance().getApplicationContext()));
            // The name and time are drawn at half opacity and the message at 0.87, so the message
            // stands out.
            displayTextView.setAlpha(0.5f);
            messageTextView.setAlpha(0.87f);
            messageTextView.setTypeface(Typeface.DEFAULT);
            timeTextView.setAlpha(0.5f);
            timeTextView.setTypeface(Typeface.DEFAULT);

        }

        @Override
        public void configureView(BaseViewHolder holder, Object obj, final int position) {

            searchResult = (SearchResult)obj;

            String senderName = User.getDisplayName(App.getInstance().getApplicationContext(), searchResult.getSource().getSenderUserID());


            timeTextView.setText(SynomexHelper.calculateDateTime(searchResult.getSource().getCreatedDate()));
            displayTextView.setText(String.format("%s", Utility.getValidString(senderName)));
            // The sender's user id is stored as the tag here, but onBindViewHolder replaces that
            // tag with the holder after configureView returns.
            displayTextView.setTag(searchResult.getSource().getSenderUserID());

            setMessageToTextView();
            // SparseArray.get returns null for positions that were never marked; that reads as
            // false, so the separator shows.
            boolean hideSeperator =  seperatorHideArr.get(position) != null ? seperatorHideArr.get(position) : false;
            seperator.setVisibility(hideSeperator ? View.GONE : View.VISIBLE);


        }

        private void setMessageToTextView() {

            final String messageText = searchResult.getSource().getMessageText();
            // Highlights occurrences of the current user's full name within the message text
            // through Utility.highlitText.
            Utility.highlitText(AuthenticatedUser.currentUser().getName(),
                    messageText, messageTextView);

        }
    }

    private class SectionViewHolder extends BaseViewHolder {
        TextView tvSectionTitle;

        public SectionViewHolder(View itemView) {
            super(itemView);
            tvSectionTitle = (TextView) itemView.findViewById(R.id.title_section);
        }

        @Override
        public void configureView(BaseViewHolder holder, Object obj, final int position) {
            if (obj instanceof Section) {
                Section section = (Section) obj;
                // Turns the day key into milliseconds before formatting it as a mentions day
                // label.
                long dateTime = parseLocalDay(section.getName());
                tvSectionTitle.setText(SynomexHelper.convertSimpleDayFormatForMentions(dateTime));
            }
        }

        private long parseLocalDay(String day) {
            try {
                // Parses the day as midnight in the device's default time zone. If parsing fails,
                // the same string goes through Utility.convertUTCDateToLocalDate with the same
                // pattern.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day).getTime();
            } catch (ParseException e) {
                return Utility.convertUTCDateToLocalDate(day, "yyyy-MM-dd");
            }
        }
    }

    /**
     * A group title row. The text goes through Utility.getValidString, and clicks are handled by
     * the adapter's clickListener under the tv_title id.
     */
    private class TitleViewHolder extends BaseViewHolder {
        TextView tvTitle;

        public TitleViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        }

        @Override
        public void configureView(BaseViewHolder holder, Object obj, final int position) {
            if (obj instanceof Group) {
                Group group = (Group) obj;
                tvTitle.setText(Utility.getValidString(group.name));
            }
        }
    }
}
