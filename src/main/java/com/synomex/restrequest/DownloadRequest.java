/*
 * A plain holder for one file download: the source URL, where the file is written, and which
 * message, user, group or profile it belongs to.
 */
package com.synomex.restrequest;

import com.synomex.model.Message;

import org.apache.http.message.BasicHeader;

import java.util.List;

/**
 * What a download task fetches (URL and extra headers) and where it saves it, with the message,
 * user, group or profile the file belongs to.
 */
public class DownloadRequest {

    /**
     * Address the file is fetched from.
     */
    private String url;
    /**
     * Where on the device the downloaded file is written.
     */
    private String localFilePath;
    private String fileName;
    private String userId;
    private String groupId;
    /**
     * Key of the profile the file belongs to, when it is a profile picture.
     */
    private String profileKey;
    private String socialProfileId;
    /**
     * The chat message the file belongs to, when the download is for a message.
     */
    private Message message;
    /**
     * Type of that message, as a number in the app's message type numbering.
     */
    private int messageType;
    /**
     * Extra headers sent with the download; this class only returns the list.
     */
    private List<BasicHeader> basicHeaders;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getSocialProfileId() {
        return socialProfileId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public List<BasicHeader> getBasicHeaders() {
        return basicHeaders;
    }
}
