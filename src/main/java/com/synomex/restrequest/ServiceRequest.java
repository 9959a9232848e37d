/*
 * Describes one HTTP call for RequestTask: URL, method, content type, headers, body, and the two
 * callbacks that receive the result. doRequest hands the object to Utility.executeRequestTask; the
 * task then reads the fields to build the call and reports to managerCallback. The method defaults
 * to POST, and only "GET" sends no body. The file, message, user and group fields carry context
 * for upload tasks and are not used by RequestTask.
 */
package com.synomex.restrequest;

import com.synomex.delegate.IManagerCallBack;
import com.synomex.delegate.IUICallBack;
import com.synomex.model.Message;
import com.synomex.utils.Utility;

import java.util.Hashtable;

/**
 * One HTTP request: URL, method, content type, headers, body and the callbacks that get the
 * result, plus the upload context (file, message, user or group) the upload tasks read.
 */
public class ServiceRequest {

    /**
     * Copied into ServiceResponse so a handler of several requests can tell the replies apart.
     */
    public int tag;
    private String url;
    /**
     * Any value other than "GET" is sent as a POST by RequestTask.
     */
    private String httpMethod = "POST";
    /**
     * Left empty, RequestTask sends JSON in UTF-8.
     */
    private String contentType;
    /**
     * Null is sent as an empty body.
     */
    private String additionalHTTPBody;
    /**
     * A Hashtable does not accept null keys or values, which is why addHTTPHeader filters them
     * out.
     */
    private final Hashtable<String, String> httpHeaders = new Hashtable<>();
    /**
     * Receives onSuccess or onFailure from RequestTask; it must be set before doRequest, since
     * RequestTask calls it without a null check.
     */
    private IManagerCallBack managerCallback;
    private IUICallBack iuiCallBack;
    private Message message;
    private boolean mediaFileUploader;
    private String filePath;
    private String profileKey;
    private String userId;
    private String groupId;

    public ServiceRequest() {
    }

    /**
     * The method stays at the POST default.
     */
    public ServiceRequest(String url, int tag) {
        this.url = url;
        this.tag = tag;
    }

    /**
     * Runs the request on a background task; the result goes to the manager callback.
     */
    public void doRequest() {
        Utility.executeRequestTask(this);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHTTPMethod() {
        return httpMethod;
    }

    public void setHTTPMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAdditionalHTTPBody() {
        return additionalHTTPBody;
    }

    public void setAdditionalHTTPBody(String additionalHTTPBody) {
        this.additionalHTTPBody = additionalHTTPBody;
    }

    public void addHTTPHeader(String key, String value) {
        // A header with a null key or value is dropped silently instead of throwing from the
        // Hashtable.
        if (key != null && value != null) {
            httpHeaders.put(key, value);
        }
    }

    /**
     * Returns the live table, so changes made by the caller affect this request.
     */
    public Hashtable<String, String> getHTTPHeaders() {
        return httpHeaders;
    }

    public IManagerCallBack getManagerCallback() {
        return managerCallback;
    }

    public void setManagerCallback(IManagerCallBack managerCallback) {
        this.managerCallback = managerCallback;
    }

    public IUICallBack getIuiCallBack() {
        return iuiCallBack;
    }

    public void setIuiCallBack(IUICallBack iuiCallBack) {
        this.iuiCallBack = iuiCallBack;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setMediaFileUploader(boolean mediaFileUploader) {
        this.mediaFileUploader = mediaFileUploader;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
