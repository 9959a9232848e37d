/*
 * Outcome of one RequestTask call: the body on success, or else an error text. RequestTask's
 * onPostExecute treats a non-empty errorMsg as failure. The status code is set whenever a reply
 * arrived, even on HTTP failure.
 */
package com.synomex.restrequest;

import com.synomex.delegate.IUICallBack;
import com.synomex.model.Message;

/**
 * Result of a request task: the body, or an error text (non-empty means failure), the response
 * code and the request's tag and context.
 */
public class ServiceResponse {

    private String responseString;
    /**
     * Null or empty means success.
     */
    private String errorMsg;
    /**
     * Stays 0 when no reply was received, such as after an IOException.
     */
    private int responseCode;
    /**
     * Not set by RequestTask; callers that need the message set it themselves.
     */
    private Message message;
    private IUICallBack iuiCallBack;
    /**
     * Copy of the request's tag.
     */
    private int serviceRequestTag;

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setIuiCallBack(IUICallBack iuiCallBack) {
        this.iuiCallBack = iuiCallBack;
    }

    public void setServiceRequestTag(int serviceRequestTag) {
        this.serviceRequestTag = serviceRequestTag;
    }
}
