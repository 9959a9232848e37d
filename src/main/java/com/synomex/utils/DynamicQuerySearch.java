/*
 * Builds the JSON body of an Elasticsearch query for a message search from the search request's
 * selected objects. Each map key is matched against the tags "from:", "to:", "in:" and "has:" to
 * sort user, group and content-type values into OR lists, while history entries and plain strings
 * become text match clauses. The OR lists are wrapped in AND blocks, each seeded with a term on
 * the current user, and placed into a filter alongside an organization term. The static queryType
 * is reset on each call and may be switched to "filename" by a "has:" value; it then drives both
 * the exists filter and the highlight field. The result is the serialized string, or null if any
 * step throws.
 */
package com.synomex.utils;

import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.HasOperatorModel;
import com.synomex.model.SearchHistory;
import com.synomex.model.UserInfo;
import com.synomex.service.SearchManager;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicQuerySearch {

    /**
     * Shared across all calls. It is reset at the start of buildQueryToElasticSearch and set to
     * "filename" by createHasQueryJSONAObj. It is read afterwards by the exists filter and the
     * highlight template, so it must only be read after the selection loop has run.
     */
    public static String queryType = "messageText";

    public static String buildQueryToElasticSearch(SearchManager.SearchRequest searchRequest) {
        queryType = "messageText";
        searchRequest.getSearchText();
        String query = null;
        Map<String, ArrayList<Object>> queryObjectMap = searchRequest.getSelectedObjectList();

        // If there is no current user, getUserId throws a NullPointerException, which the catch
        // below turns into a null return.
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        try {
            // The from, in and has AND blocks each start with a term requiring the current user in
            // emitUsers. Each array is parsed separately so that they do not share elements. The
            // to block instead requires senderUserID to be the current user, so "to:" narrows to
            // messages this user sent to the chosen targets.
            String emitUsers = "[{\"term\":{\"emitUsers\":\"" + authenticatedUser.getUserId() + "\"}}]";
            JSONArray fromQueryANDObjectJSON = new JSONArray(emitUsers);
            JSONArray toQueryANDObjectJSON = new JSONArray("[{\"term\":{\"senderUserID\":\"" + authenticatedUser.getUserId() + "\"}}]");
            JSONArray inQueryANDObjectJSON = new JSONArray(emitUsers);
            JSONArray hasQueryANDObjectJSON = new JSONArray(emitUsers);

            JSONArray fromQueryORJSONArr = new JSONArray();
            JSONArray toQueryORJSONArr = new JSONArray();
            JSONArray inQueryORJSONArr = new JSONArray();
            JSONArray hasQueryORJSONArr = new JSONArray();
            JSONArray matchTextJSONArr = new JSONArray();

            if (queryObjectMap != null && !queryObjectMap.isEmpty()) {
                for (Map.Entry<String, ArrayList<Object>> entrySet : queryObjectMap.entrySet()) {
                    ArrayList<Object> infoSearchObjectArrayList = entrySet.getValue();
                    for (Object infoSearchObject : infoSearchObjectArrayList) {
                        String userID = getUserIDFromObj(infoSearchObject);
                        if (userID != null) {

                            // Keys are lower-cased and tested with contains, in the order from,
                            // to, in, has, so a key containing more than one tag lands in the
                            // first matching branch. A key with none of the tags is ignored.
                            if (entrySet.getKey().toLowerCase().contains("from:")) {
                                fromQueryORJSONArr.put(createFromQueryJSONObj(userID));
                            } else if (entrySet.getKey().toLowerCase().contains("to:")) {
                                toQueryORJSONArr.put(createToQueryJSONAObj(userID));
                            } else if (entrySet.getKey().toLowerCase().contains("in:")) {
                                inQueryORJSONArr.put(createInQueryJSONObj(userID));
                            } else if (entrySet.getKey().toLowerCase().contains("has:")) {//hasContentType
                                hasQueryORJSONArr.put(createHasQueryJSONAObj(userID));
                            }

                        } else if (infoSearchObject instanceof SearchHistory || infoSearchObject instanceof String) {
                            matchTextJSONArr.put(getMatchPlainText(SearchManager.getStringFromObject(infoSearchObject)));
                        }
                    }

                }
            }

            boolean queryFlag = false;
            JSONArray messageANDFilterQuery = new JSONArray();

            // When there is exactly one text match and no operator filters, only the organization
            // term is added. Otherwise an exists check on queryType comes first, which by now
            // reflects any "has:filename" seen in the loop.
            if(matchTextJSONArr.length() == 1 && fromQueryORJSONArr.length() <= 0 && toQueryORJSONArr.length() <= 0 && inQueryORJSONArr.length() <= 0 && hasQueryORJSONArr.length() <= 0){
                messageANDFilterQuery.put(getTermOrgIdJsonObj()) ;
            }else {
                messageANDFilterQuery.put(getExistsJsonObjByType(queryType));
                messageANDFilterQuery.put(getTermOrgIdJsonObj());
            }
            if (fromQueryORJSONArr.length() > 0) {
                // For example, "from:" with user IDs a and b gives
                // {"and":[{"term":{"emitUsers":me}},{"or":[{"term":{"senderUserID":"a"}},{"term":{"senderUserID":"b"}}]}]}.
                fromQueryANDObjectJSON.put(createJsonObject("or", fromQueryORJSONArr));
                messageANDFilterQuery.put(createJsonObject("and", fromQueryANDObjectJSON));
                queryFlag = true;
            }

            if (toQueryORJSONArr.length() > 0) {
                toQueryANDObjectJSON.put(createJsonObject("or", toQueryORJSONArr));
                messageANDFilterQuery.put(createJsonObject("and", toQueryANDObjectJSON));
                queryFlag = true;
            }

            if (inQueryORJSONArr.length() > 0) {
                inQueryANDObjectJSON.put(createJsonObject("or", inQueryORJSONArr));
                messageANDFilterQuery.put(createJsonObject("and", inQueryANDObjectJSON));
                queryFlag = true;
            }
            if (hasQueryORJSONArr.length() > 0) {
                hasQueryANDObjectJSON.put(createJsonObject("or", hasQueryORJSONArr));
                messageANDFilterQuery.put(createJsonObject("and", hasQueryANDObjectJSON));
                queryFlag = true;
            }

            JSONObject messageFiltered = getFilterJsonObj(messageANDFilterQuery);

            if (matchTextJSONArr.length() > 0) {
                // This branch can only be reached with all four OR lists empty, so
                // fromQueryORJSONArr ends up holding exactly two terms: the current user as
                // sender, or the current user in emitUsers. The resulting "or" is appended to the
                // same array that messageFiltered already wraps, so it still appears when the
                // query is serialized below.
                if (matchTextJSONArr.length() == 1 && !queryFlag) {
                    messageFiltered.put("query", matchTextJSONArr.getJSONObject(0));
                    fromQueryORJSONArr.put(createFromQueryJSONObj(authenticatedUser.getUserId()));
                    fromQueryORJSONArr.put(new JSONObject("{\"term\":{\"emitUsers\":\"" + authenticatedUser.getUserId() + "\"}}"));
                    messageANDFilterQuery.put(createJsonObject("or", fromQueryORJSONArr));

                } else {
                    // Used for two or more text clauses, or for text combined with operator
                    // filters. The match array goes in as the single element of a bool "should"
                    // list.
                    messageFiltered.put("query", getPlainTextSearchQueryForMultiple(matchTextJSONArr));
                }
            }

            // Wraps the filtered query in a fixed template: min_score 0.5, 50 hits, sorted by
            // score and then createdDate, both descending, with highlighting on queryType plus
            // ".bigram".
            JSONObject mainQueryJSONObj = new JSONObject(getMainQueryConstant(queryType));
            mainQueryJSONObj.put("query", createJsonObject("filtered", messageFiltered));
            query = mainQueryJSONObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Returns the value used to build filter terms: a user ID, a group ID, or a content type
     * rendered as a string. Returns null for null input or any other type, which is how the caller
     * routes SearchHistory and String entries to text matching.
     */
    public static String getUserIDFromObj(Object obj) {
        String userID = null;
        if (obj != null) {
            if (obj instanceof UserInfo) {
                userID = ((UserInfo) obj).getUserId();
            } else if (obj instanceof Group) {
                userID = ((Group) obj).groupId;
            } else if (obj instanceof HasOperatorModel) {
                userID = String.valueOf(((HasOperatorModel)obj).getContentType());
            }
        }
        return userID;
    }

    /**
     * Builds a one-element array holding the current user's organization term.
     */
    private static JSONArray createMessageFilterJsonArr() throws JSONException {
        String constantFields = "{\"term\":{\"organizationID\":\"" + AuthenticatedUser.currentUser().getOrgID() + "\"}}";
        String jsonArr = "[" + constantFields + "]";
        return new JSONArray(jsonArr);
    }

    /**
     * existField must already be a JSON object literal; it is placed before the organization term
     * inside the array text before parsing.
     */
    private static JSONArray createMessageFilterJsonArr(String existField) throws JSONException {
        String constantFields = "{\"term\":{\"organizationID\":\"" + AuthenticatedUser.currentUser().getOrgID() + "\"}}";
        String jsonArr = existField + "," + constantFields;
        jsonArr = "[" + jsonArr + "]";
        return new JSONArray(jsonArr);
    }

    private static JSONObject getTermOrgIdJsonObj() throws JSONException {
        String constantFields = "{\"term\":{\"organizationID\":\"" + AuthenticatedUser.currentUser().getOrgID() + "\"}}";
        return new JSONObject(constantFields);
    }

    private static JSONObject getExistsJsonObjByType(String _type) throws JSONException {
        String constantFields = "{\"exists\":{\"field\":\"" + _type + "\"}}";
        return new JSONObject(constantFields);
    }

    private static JSONObject createJsonObject(String key, Object jsonArrFilter) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(key, jsonArrFilter);
        return jsonObject;
    }

    /**
     * "in:" builds the same targetID term as "to:", but it is placed in an AND block seeded with
     * emitUsers rather than senderUserID.
     */
    private static JSONObject createInQueryJSONObj(String userID) throws JSONException {
        return createToQueryJSONAObj(userID);
    }

    private static JSONObject createFromQueryJSONObj(String userID) throws JSONException {
        String constantFields = "{\"term\":{\"senderUserID\":\"" + userID + "\"}}";
        return new JSONObject(constantFields);
    }

    private static JSONObject createToQueryJSONAObj(String userID) throws JSONException {
        String constantFields = "{\"term\":{\"targetID\":\"" + userID + "\"}}";
        return new JSONObject(constantFields);
    }

    /**
     * The value "filename" becomes an exists check and switches the shared queryType. Any other
     * value is inserted unquoted, so it must parse as a JSON literal: "3" gives
     * {"term":{"contentType":3}}. A non-numeric word fails to parse, and buildQueryToElasticSearch
     * then returns null.
     */
    private static JSONObject createHasQueryJSONAObj(String hasValue) throws JSONException {
        String constantFields = "";
        if(hasValue.equals("filename")){
            queryType = "filename";
            constantFields = "{\"exists\":{\"field\":\"" + hasValue + "\"}}";
        }else {
            constantFields = "{\"term\":{\"contentType\":" + hasValue + "}}";
        }
        return new JSONObject(constantFields);
    }

    private static JSONObject getPlainTextSearchQueryForMultiple(JSONArray shouldArrValue) throws JSONException {
        JSONObject jsonObjectBool = new JSONObject();
        JSONObject jsonObjectShould = new JSONObject();
        JSONArray jsonArrayShould = new JSONArray();
        jsonArrayShould.put(shouldArrValue);
        jsonObjectShould.put("should",jsonArrayShould);
        jsonObjectBool.put("bool",jsonObjectShould);
        return jsonObjectBool;
    }

    /**
     * queryKey is concatenated directly into the highlight field name, for example "messageText"
     * becomes "messageText.bigram".
     */
    private static String getMainQueryConstant(String queryKey) {
        return "{" +
                "\"min_score\": 0.5," +
                "\"size\": 50," +
                "\"sort\": [" +
                "{" +
                "\"_score\": {" +
                "\"order\": \"desc\"" +
                "}" +
                "}," +
                "{" +
                "\"createdDate\": {" +
                "\"order\": \"desc\"" +
                "}" +
                "}" +
                "]," +
                "\"highlight\": {" +
                "\"fields\": {\n" +
                "\""+queryKey+".bigram\": {}" +
                "}" +
                "}" +
                "}";
    }

    /**
     * Produces {"filter":{"and":arrObj}}. The array is stored as given, so clauses added to arrObj
     * later still show up in the output.
     */
    private static JSONObject getFilterJsonObj(JSONArray arrObj) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filter", createJsonObject("and", arrObj));
        return jsonObject;
    }

    /**
     * Always targets messageText.bigram, whatever queryType is set to.
     */
    private static JSONObject getMatchPlainText(String searchText) throws JSONException {
        // Built through the JSON API so quotes and backslashes in the search text are escaped
        return new JSONObject().put("match", new JSONObject().put("messageText.bigram", searchText));
    }
}
