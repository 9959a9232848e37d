/*
 * Provides one shared search service with three paths. The socket path sends a "search" event,
 * waits up to 20 seconds for the acknowledgement, and passes the result to a registered listener.
 * The local path filters the users and groups loaded at construction by name. The HTTP path fills
 * a JSON query template chosen by a request tag and runs it on a GlobalSearchTask. The paths share
 * searchTerms, and the socket path also relies on searchRequestId and isWaitingForAck to drop late
 * replies. Static helpers split typed operator prefixes such as "from:" or "in:" out of the search
 * box text.
 */
package com.synomex.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IManagerCallBack;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.HasOperatorModel;
import com.synomex.model.SearchHistory;
import com.synomex.model.UserInfo;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.GlobalSearchTask;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.utils.DynamicQuerySearch;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchManager extends SocketManager {
	private static SearchManager searchManager;
	/**
	 * Placeholders such as search_string, org_Id, emit_user and sender_Id are plain substrings.
	 * String.replace swaps every occurrence, so a template must not contain these words anywhere
	 * else.
	 */
	private static final String SEARCH_REQUEST_BODY_FOR_AUTH = "{\"min_score\":0.5,\"query\":{\"filtered\":{\"query\":{\"multi_match\":{\"query\":\"search_string\",\"type\":\"best_fields\",\"fields\":[\"messageText.bigram\",\"filename\"]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"or\":[{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]}]}}},\"sort\":[{\"_score\":{\"order\":\"desc\"}},{\"createdDate\":{\"order\":\"desc\"}}],\"highlight\":{\"fields\":{\"messageText\":{},\"filename\":{}}}}";
	/**
	 * Matches messageText only and filters by organization and emitUsers. Results sort newest
	 * first, then by score.
	 */
	private static final String  SEARCH_REQUEST_BODY_FOR_ME   = "{\"query\":{\"filtered\":{\"query\":{\"match\":{\"messageText\":\"search_string\"}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"highlight\":{\"fields\":{\"messageText\":{}}}}";
	/**
	 * Has no text query, so replacing search_string has no effect. It filters purely on
	 * organization, emitUsers and sender.
	 */
	private static final String  SEARCH_REQUEST_BODY_FOR_USER = "{\"query\":{\"filtered\":{\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]}}},\"sort\":[{\"_score\":{\"order\":\"desc\"}},{\"createdDate\":{\"order\":\"desc\"}}]}";
	/**
	 * Same filter as the user template, but both user terms must hold and only hits that have a
	 * filename are kept.
	 */
	private static final String  SEARCH_REQUEST_BODY_FOR_USER_FILES = "{\"query\":{\"filtered\":{\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"and\":[{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]},{\"exists\":{\"field\":\"filename\"}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}]}";
	/**
	 * Filters on targetID instead of users. The target_Id placeholder is filled from the request's
	 * senderId.
	 */
	private static final String  SEARCH_REQUEST_BODY_FOR_GROUP_FILES = "{\"query\":{\"filtered\":{\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"targetID\":\"target_Id\"}},{\"exists\":{\"field\":\"filename\"}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}]}";
	/**
	 * Requires both a text match and a boosted prefix match, restricted to targetType 2. It
	 * buckets hits per day, then per targetID, with up to 50 top hits in each bucket.
	 */
	public static final String SEARCH_REQUEST_BODY_FOR_MENTION = "{\"size\":50,\"query\":{\"filtered\":{\"query\":{\"bool\":{\"must\":[{\"match\":{\"messageText\":\"search_string\"}},{\"prefix\":{\"messageText\":{\"value\":\"initial_string\",\"boost\":10}}}]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"targetType\":2}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"aggs\":{\"groups_datewise\":{\"date_histogram\":{\"field\":\"createdDate\",\"interval\":\"day\",\"format\":\"yyyy-MM-dd\",\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"groups\":{\"terms\":{\"field\":\"targetID\",\"size\":50},\"aggs\":{\"tops\":{\"top_hits\":{\"size\":50,\"highlight\":{\"fields\":{\"messageText\":{}}}}}}}}}}}";
	/**
	 * Same as the mention template but with only the prefix clause, and top hits in each bucket
	 * sorted by date.
	 */
	public static final String SEARCH_REQUEST_BODY_FOR_MENTION_FOR_ONE_WORD = "{\"size\":50,\"query\":{\"filtered\":{\"query\":{\"bool\":{\"must\":[{\"prefix\":{\"messageText\":{\"value\":\"initial_string\",\"boost\":10}}}]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"targetType\":2}}]}}},\"sort\":[{\"createdDate\":{\"order\":\"desc\"}},{\"_score\":{\"order\":\"desc\"}}],\"aggs\":{\"groups_datewise\":{\"date_histogram\":{\"field\":\"createdDate\",\"interval\":\"day\",\"format\":\"yyyy-MM-dd\",\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"groups\":{\"terms\":{\"field\":\"targetID\",\"size\":50},\"aggs\":{\"tops\":{\"top_hits\":{\"size\":50,\"highlight\":{\"fields\":{\"messageText\":{}}},\"sort\":{\"createdDate\":{\"order\":\"desc\"}}}}}}}}}}";

	/**
	 * Last text passed to any of the three search entry points. createQueryFieldJSON reads it.
	 */
	private String searchTerms;

	public static interface WebSocketClientEventListener {

		/**
		 * Receives (error, null) on a server error, (null, response) on success, and (null, null)
		 * when the 20-second timeout fires.
		 */
		public void onReceiveAcknowledge(Object error, Object response);
	}

	public IManagerCallBack getCallback() {
		// buildSearchRequest attaches this callback to every HTTP search request, so it must be
		// set before executeSearchTask.
		return mCallback;
	}

	public void setCallback(IManagerCallBack callback) {
		this.mCallback = callback;
	}

	private WebSocketClientEventListener webSocketClientEventListener;
	public WebSocketClientEventListener getWebSocketClientEventListener() {
		return webSocketClientEventListener;
	}

	public boolean isWaitingForAck() {
		// True from the moment fireGlobalSearchApi sends its event until an acknowledgement or the
		// timeout clears it. While true, new socket searches are refused.
		return isWaitingForAck;
	}

	public String getSearchTerms() {
		return searchTerms;
	}

	private boolean isWaitingForAck;
	/**
	 * Generation counter for socket searches. An acknowledgement whose captured id no longer
	 * equals this value is ignored.
	 */
	private int searchRequestId;

	/**
	 * Tags that select a body template in buildJSONStringBodyRequest. A tag outside 1 to 6 keeps
	 * the default body, and its sender_Id placeholder is never replaced.
	 */
	public static final int SEARCH_FOR_AUTH       = 1;
	public static final int SEARCH_FOR_USER       = 2;
	public static final int SEARCH_FOR_ME         = 3;
	public static final int SEARCH_FOR_USER_FILES = 4;
	public static final int SEARCH_FOR_GROUP_FILES= 5;
	public static final int SEARCH_FOR_ELASTIC    = 6;


	public void setWebSocketClientEventListener(WebSocketClientEventListener webSocketClientEventListener) {
		this.webSocketClientEventListener = webSocketClientEventListener;
	}
	
	private AuthenticatedUser authenticatedUser;
	/**
	 * The user snapshot, user list and group set are loaded once here, and nothing in this class
	 * reloads them. The singleton only sees data present when it was first created.
	 */
	public SearchManager() {
		super.initialize();
		authenticatedUser  = AuthenticatedUser.currentUser();
		allUsers           = UserInfo.getAllUserDetails();
		loadGroupData();
	}

	private ArrayList<UserInfo> allUsers;
	
	private void loadGroupData(){
		try{
			// On failure the exception is printed and allGroups stays null. The group search then
			// returns null, and searchDataFromLocalDB skips it.
			allGroups  = Group.getAllGroups(App.getInstance().getApplicationContext());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static SearchManager getInstance() {
		// Created lazily on the first call; later calls return the same instance.
		if (searchManager == null)
			searchManager = new SearchManager();

		return searchManager;
	}

	@Override
	public boolean isSocketIOConnected() {
		// Always reports the socket as not connected for this manager.
		return false;
	}
	private GlobalSearchTask requestTask;
	private IManagerCallBack mCallback;

	public boolean fireGlobalSearchApi(final String searchText,
			final Handler uiHandler) {
		// Returns false without sending while a previous socket search is still waiting. Otherwise
		// it returns true, even when building the request throws a JSONException, because that
		// exception is caught first.
		try {
		if(isWaitingForAck())
			return false;
		this.searchTerms = searchText;
		// The id is captured for this request. Example: request 3 times out and the counter
		// becomes 4, so a late reply for 3 fails the equality check and is dropped.
		final int requestId = ++searchRequestId;
		JSONObject jsonObject = buildGlobalSearchApiRequest(searchText);

		fireEvent("search", jsonObject, new Ack() {

			@Override
			public void call(Object... args) {


				Utility.parseResponse(args[0], new ChatManager.DataListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						if (requestId != searchRequestId)
							return;
						// Cancels the pending timeout so it cannot fire after a reply has already
						// been delivered.
						uiHandler.removeCallbacks(timerRunnable);
						isWaitingForAck = false;
						if (webSocketClientEventListener != null)
							webSocketClientEventListener.onReceiveAcknowledge(null, response);
					}

					@Override
					public void onError(JSONObject data) {
						if (requestId != searchRequestId)
							return;
						uiHandler.removeCallbacks(timerRunnable);
						isWaitingForAck = false;
						if (webSocketClientEventListener != null)
							webSocketClientEventListener.onReceiveAcknowledge(data, null);
					}
				});
				}
		});

			isWaitingForAck = true;
			// Schedule the timeout that stops waiting for the server's acknowledgement.
			uiHandler.postDelayed(timerRunnable, 20000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Bumps the counter so any acknowledgement still in flight for the timed-out request
			// is ignored. It then clears the waiting flag so a new search can start.
			searchRequestId++;
			isWaitingForAck = false;
			if (webSocketClientEventListener != null)
				webSocketClientEventListener.onReceiveAcknowledge(null, null);

			Utility.showMessage(App.getInstance().getApplicationContext(), "Connection timeout, please try again later.");
		}
	};

	private JSONObject buildGlobalSearchApiRequest(String searchText)
			throws JSONException {

		// Starts from the base class's authentication payload and adds only the search text.
		JSONObject jsonObject = buildAuthJsonObject(App.getInstance().getApplicationContext());
		jsonObject.put("searchText", searchText);
		return jsonObject;
	}

	/**
	 * Returns users first, then groups, in one mixed list. If anything throws, it returns the list
	 * built so far, which is empty when nothing was added.
	 */
	public ArrayList<Object> searchDataFromLocalDB(String searchText){
		ArrayList<Object> objectArrayList       = new ArrayList<>();
		try{
			this.searchTerms = searchText;

			ArrayList<UserInfo> matchedUserArrayList = getUserListForMatchSearchText(searchText);
			if(matchedUserArrayList != null )
				objectArrayList.addAll(matchedUserArrayList);
			ArrayList<Group>matchedGroupArrayList = getGroupListForMatchSearchText(searchText);
			if(matchedGroupArrayList != null )
				objectArrayList.addAll(matchedGroupArrayList);

		}catch(Exception ex){
			LogUtility.printErrorMessage(TAG + " : searchDataFromLocalDB  EXCEPTION = " + ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return objectArrayList;
	}

	private Set<Group>allGroups;
	/**
	 * Lowercases the names but not searchText, so callers must pass lowercase text: "Al" never
	 * matches "alice". Returns null when no users were loaded and an empty list when none match. A
	 * null searchText makes contains throw; the exception is caught, and the list built so far is
	 * returned.
	 */
	public ArrayList<UserInfo> getUserListForMatchSearchText(String searchText){
		ArrayList<UserInfo>matchUserArrayList = null;
		try{
			if(allUsers != null){
				matchUserArrayList = new ArrayList<>();
				for (UserInfo info : allUsers) {
					if( info != null && info.name != null && info.getName().toLowerCase().contains(searchText)){
						matchUserArrayList.add(info);
					}
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
		return matchUserArrayList;
	}

	/**
	 * Applies the same rules as the user filter to group names. It returns null when the group
	 * load failed.
	 */
	public ArrayList<Group> getGroupListForMatchSearchText(String searchText){
		ArrayList<Group>matchGroupArrayList = null;
		try{
			if(allGroups != null){
				matchGroupArrayList = new ArrayList<>();
				for (Group info : allGroups) {
					if( info != null && info.name != null && info.name.toLowerCase().contains(searchText)){
						matchGroupArrayList.add(info);
					}
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
		return matchGroupArrayList;
	}

	/**
	 * this method would execute to fetch data from server by given value.
	 * @param searchRequest - hold all info for search request.
	 * */
	public void executeSearchTask(Context context,SearchRequest searchRequest){
		// Empty search text is rejected unless isSearchForSelUser is set. A null request is
		// ignored silently.
		if(authenticatedUser == null)
			throw new NullPointerException("Authenticate user object is null");
		if(searchRequest != null){
			if(TextUtils.isEmpty(searchRequest.getSearchText()) && !searchRequest.isSearchForSelUser())
				throw new NullPointerException("Search value is null or empty");
			this.searchTerms = searchRequest.getSearchText();
			ServiceRequest request = buildSearchRequest(context,searchRequest);
			requestTask = new GlobalSearchTask();
			// On API 11 and above the task runs on the shared thread pool, so several searches may
			// run at once. requestTask keeps only the latest one.
			if (Build.VERSION.SDK_INT >= 11)
				requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new ServiceRequest[] { request });
			else
				requestTask.execute(new ServiceRequest[] { request });
		}
	}
	/**this method used to cancel search task*/
	public void cancelSearchTask(){
		// Only the most recently started task can be cancelled. cancel(true) allows the running
		// thread to be interrupted, and the reference is then dropped.
		if(requestTask == null || requestTask.isCancelled())
			return;
		requestTask.cancel(true);
		requestTask = null;
	}
	/**
	 * this method would build search request
	 * @param request - hold all info for search request.
	 * */
	private ServiceRequest buildSearchRequest(Context context,SearchRequest request) {
		request.setUrl(buildURL(context));
		request.setHTTPMethod("POST");
		request.setContentType("application/json");
		request.setManagerCallback(mCallback);
		// The body depends on request.tag, so the tag must be set through the SearchRequest(int)
		// constructor.
		request.setAdditionalHTTPBody(buildJSONStringBodyRequest(request));
		request.addHTTPHeader("token".toLowerCase(),new SynomexPref(App.getInstance().getApplicationContext()).getToken());
		return request;
	}

	private String buildURL(Context context) {
		// The result size is fixed at 50 in the query string for every tag.
		return AppConstant.SocketFactory.ELASTIC_SEARCH_DOMAIN_URL+"/_search?size=50&pretty=true";
	}
	
	private String buildJSONStringBodyRequest(SearchRequest request) {
		// Default body, used for SEARCH_FOR_AUTH and for any unmatched tag. It matches hits that
		// were either emitted to or sent by the user.
		String requestBody = "{\"min_score\":0.5,\"query\":{\"filtered\":{\"query\":{\"multi_match\":{\"query\":\"search_string\",\"type\":\"best_fields\",\"fields\":[\"messageText.bigram\",\"filename\"]}},\"filter\":{\"and\":[{\"term\":{\"organizationID\":\"org_Id\"}},{\"or\":[{\"term\":{\"emitUsers\":\"emit_user\"}},{\"term\":{\"senderUserID\":\"sender_Id\"}}]}]}}},\"sort\":[{\"_score\":{\"order\":\"desc\"}},{\"createdDate\":{\"order\":\"desc\"}}],\"highlight\":{\"fields\":{\"messageText\":{},\"filename\":{}}}}";

		switch (request.tag) {
		case SEARCH_FOR_ME:
			requestBody = SEARCH_REQUEST_BODY_FOR_ME;
			break;
		case SEARCH_FOR_USER:
			requestBody = SEARCH_REQUEST_BODY_FOR_USER;
			requestBody = requestBody.replace("sender_Id", escapeJsonString(request.getSenderId()));
			break;
		case SEARCH_FOR_USER_FILES:
			requestBody = SEARCH_REQUEST_BODY_FOR_USER_FILES;
			requestBody = requestBody.replace("sender_Id", escapeJsonString(request.getSenderId()));
			break;
		case SEARCH_FOR_GROUP_FILES:
			requestBody = SEARCH_REQUEST_BODY_FOR_GROUP_FILES;
			// For group files, the request's senderId field carries the group's target id.
			requestBody = requestBody.replace("target_Id", escapeJsonString(request.getSenderId()));
			break;
		case SEARCH_FOR_AUTH:
			requestBody = requestBody.replace("sender_Id", escapeJsonString(request.getSenderId()));
			break;

		case SEARCH_FOR_ELASTIC:
			// Returns early, so none of the placeholder replacements below are applied to the
			// dynamic query.
			return DynamicQuerySearch.buildQueryToElasticSearch(request);

		}
		 
		// The user's search text is inserted last. If a user searches for the word "org_Id", it
		// stays as typed rather than being rewritten by an earlier replacement.
		requestBody = requestBody.replace("org_Id", escapeJsonString(request.getOrgId()));
		requestBody = requestBody.replace("emit_user", escapeJsonString(request.getEmitUser()));
		requestBody = requestBody.replace("search_string", escapeJsonString(request.getSearchText()));
		return requestBody;
	}

	private static String escapeJsonString(String value) {
		if (value == null)
			return null;
		// quote wraps the value in quotes and escapes it. The outer quotes are stripped because
		// the templates already supply them. Example: a"b becomes "a\"b", which is returned as
		// a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Carries the template parameters. The tag passed to the constructor selects the template, and
	 * the empty URL is overwritten by buildSearchRequest.
	 */
	public static class SearchRequest extends ServiceRequest
	{
		String searchText;
		String senderId;
		String emitUser;
		String orgId;
		Map<String,ArrayList<Object>>selectedObjectList;
		Object selectedObject;
		/**
		 * Lets executeSearchTask accept an empty search text, for example when listing a selected
		 * user's messages.
		 */
		boolean isSearchForSelUser;

		public SearchRequest() {
		}

		public Map<String, ArrayList<Object>> getSelectedObjectList() {
			return selectedObjectList;
		}

		public void setSelectedObjectList(Map<String, ArrayList<Object>> selectedObjectList) {
			this.selectedObjectList = selectedObjectList;
		}

		public Object getSelectedObject() {
			return selectedObject;
		}

		public void setSelectedObject(Object selectedObject) {
			this.selectedObject = selectedObject;
		}

		public  SearchRequest(int tag){
			super("",tag);
		}

		public String getOrgId() {
			return orgId;
		}

		public void setOrgId(String orgId) {
			this.orgId = orgId;
		}

		public String getEmitUser() {
			return emitUser;
		}

		public void setEmitUser(String emitUser) {
			this.emitUser = emitUser;
		}

		public String getSenderId() {
			return senderId;
		}

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}

		public String getSearchText() {
			return searchText;
		}

		public void setSearchText(String searchText) {
			this.searchText = searchText;
		}

		public boolean isSearchForSelUser() {
			return isSearchForSelUser;
		}
		public void setSearchForSelUser(boolean searchForSelUser) {
			isSearchForSelUser = searchForSelUser;
		}
	}
	
	/**builds the search JSON request for the current search terms*/
	public JSONObject createSearchJSONRequest() throws JSONException {
		// Builds the same shape as the default HTTP template, but as JSON objects. It reads the
		// user captured at construction, so that user must not be null.
		JSONObject searchJSON 	= new JSONObject();
		JSONObject queryJSON 	= null;
		JSONArray  sortJSONArray = null;
		
		JSONObject highlightJSON = null;
		
		searchJSON.put("min_score", 0.5);
		queryJSON = createQueryFieldJSON();
		searchJSON.put("query", queryJSON);
		sortJSONArray = createSortFieldJSONArray();
		searchJSON.put("sort", sortJSONArray);
		highlightJSON = createHighlightFieldJSON();
		searchJSON.put("highlight", highlightJSON);
		return searchJSON;
	}
	
	private JSONObject createQueryFieldJSON() throws JSONException {
		JSONObject queryJSON 	= new JSONObject();
		JSONObject filteredJSON = new JSONObject();

		JSONObject queryMatchJSON = new JSONObject();
		JSONObject matchMessageBigramJSON = new JSONObject();
		JSONObject termJSON = null;
		// If searchTerms is null, JSONObject.put removes the key, leaving an empty match object.
		matchMessageBigramJSON.put("messageText.bigram", searchTerms);

		queryMatchJSON.put("match", matchMessageBigramJSON);

		JSONObject filterANDJSON = new JSONObject();

		JSONArray andJSONArray = new JSONArray();
		termJSON      		 = getTermJSON("organizationID",authenticatedUser.getOrgID());
		andJSONArray.put(termJSON);

		// A hit passes when the current user is either among its emitUsers or is its sender. It
		// must also match the organization term added above.
		JSONObject orJSON = new JSONObject();
		JSONArray  orJSONArray = new JSONArray();
		termJSON      		= getTermJSON("emitUsers", authenticatedUser.getUserId());
		orJSONArray.put(termJSON);

		termJSON      		= getTermJSON("senderUserID",authenticatedUser.getUserId());
		orJSONArray.put(termJSON);

		orJSON.put("or", orJSONArray);

		andJSONArray.put(orJSON);
		
		filterANDJSON.put("and", andJSONArray);
		
		filteredJSON.put("query", queryMatchJSON);
		filteredJSON.put("filter", filterANDJSON);
		queryJSON.put("filtered", filteredJSON);
		
		return queryJSON;
	}
	
	private JSONObject getTermJSON(String key,String value) throws JSONException{
		JSONObject termJSON 	= new JSONObject();
		JSONObject orgJSON 	= new JSONObject();
		orgJSON.put(key, value);
		termJSON.put("term", orgJSON);
		return termJSON;
	}
	
	private JSONArray createSortFieldJSONArray() throws JSONException {
		JSONArray sortJSONArray = new JSONArray();
		// One order object is shared by both sort entries; they serialize identically.
		JSONObject orderJSON = new JSONObject();
		orderJSON.put("order", "desc");
		
		JSONObject _scoreJSON = new JSONObject();
		_scoreJSON.put("_score", orderJSON);
		
		JSONObject createdDateJSON = new JSONObject();
		createdDateJSON.put("createdDate", orderJSON);
		
		// Score is placed first, so date only breaks ties between equal scores.
		sortJSONArray.put(_scoreJSON);
		sortJSONArray.put(createdDateJSON);
		
		return sortJSONArray;
	}
	
	private JSONObject createHighlightFieldJSON() throws JSONException {
		JSONObject highlightJSON = new JSONObject();
		JSONObject fieldsJSON = new JSONObject();
		JSONObject messageTextJSON = new JSONObject();
		
		// Only messageText is highlighted, unlike the default template, which also highlights
		// filename.
		fieldsJSON.put("messageText", messageTextJSON);
		highlightJSON.put("fields", fieldsJSON);
		
		return highlightJSON;
	}
	public static String getStringFromObject(Object object) {
		// Other object types fall through to a String cast. A non-String object throws
		// ClassCastException, and null returns null.
		if (object instanceof UserInfo) {
			return ((UserInfo) object).getName();
		} else if (object instanceof Group) {
			return ((Group) object).name;
		}else if (object instanceof HasOperatorModel) {
			return ((HasOperatorModel) object).getHasText();
		}else if (object instanceof SearchHistory) {
			return ((SearchHistory) object).getSearchText();
		} else {
			String spanString = (String) object;
			return spanString;
		}
	}

	public static String getUserNameFromSearch(CharSequence charSequence){
		CharSequence   lastChar = "";
		if( charSequence != null)
			lastChar = charSequence.toString();
		else
			return "";
		int fromIndex = -1;


		// Operators are checked in the order from, to, in, has, and only the first kind found is
		// used. Example: for "from:ann in:dev", lastIndexOf("from:") is 0 and 0+5 = 5, so the
		// result is "ann in:dev". Blank text and text without an operator come back unchanged.
		if(charSequence != null && charSequence.toString().trim().length()>0 )
		{
			if( charSequence.toString().contains("from:")){
				fromIndex = getLastIndex(charSequence.toString(),"from:");
			}else if(charSequence.toString().contains("to:")){
				fromIndex =  getLastIndex(charSequence.toString(),"to:");
			}else if( charSequence.toString().contains("in:")){
				fromIndex = getLastIndex(charSequence.toString(),"in:");
			}else if( charSequence.toString().contains("has:")){
				fromIndex = getLastIndex(charSequence.toString(),"has:");
			}

			if(fromIndex != -1)
				lastChar = charSequence.toString().substring(fromIndex,charSequence.toString().length());

		}
		return lastChar.toString();
	}

	public static int getLastIndex(String s,String opr){
		// Returns the index just past the last occurrence, or -1 when absent. Example: in "a
		// from:b", "from:" starts at 2, and 2+5 = 7.
		int fromIndex = s.toString().lastIndexOf(opr);
		if(fromIndex != -1)
			fromIndex = fromIndex+opr.length();
		return fromIndex;
	}


	public static String getOperatorFromString(String spinnerSelectedItem)
	{
		// Maps the operator found in the text to the suggestion category label. Text with no
		// operator maps to search history, and a null argument throws.
		if(spinnerSelectedItem.contains("from:") || spinnerSelectedItem.contains("to:") ){
			return "Members";
		}else if(spinnerSelectedItem.contains("in:")){
			return "Groups";
		}else if(spinnerSelectedItem.contains("has:")){
			return "Has";
		}
		return "Search History";
	}

	public static String getOperatorText(String original)
	{
		// Uses the same precedence as getUserNameFromSearch and returns the operator token itself,
		// or an empty string when none is present.
		if(original.contains("from:"))
			return "from:";
		else if(original.contains("to:"))
			return "to:";
		else if(original.contains("in:"))
			return "in:";
		else if(original.contains("has:"))
			return "has:";
		else
			return "";
	}
}
