/*
 * Keeps an in-memory, process-wide map from message id to a download status code, reached through
 * a lazily created singleton. Each static setter overwrites whatever status an id had. Each static
 * query compares the stored code with one constant, so at most one query is true for an id.
 * Nothing is persisted: statuses last until resetStatusStore runs on the instance or the process
 * ends.
 */
package com.synomex.model;

import java.util.HashMap;

public class MessageFileStatusStore {

	public static final String ACTION_REMOTE_MEDIA_COPY_STATUS = "${applicationId}.ACTION_REMOTE_MEDIA_COPY_STATUS";

	static MessageFileStatusStore messageFileStatus;
	public final static int IS_FILE_DOWNLOAD_STARTED = 1;
	public final static int IS_FILE_DOWNLOAD_COMPLETE = 2;
	public final static int IS_FILE_DOWNLOAD_FAILED = 3;
	public final static int IS_FILE_DOWNLOAD_IN_PROGRESS = 4;

	HashMap<String, Integer> statusStore;

	public MessageFileStatusStore() {
		super();
		statusStore = new HashMap<String, Integer>();
	}

	public static synchronized MessageFileStatusStore getInstance() {
		if (messageFileStatus == null) {
			messageFileStatus = new MessageFileStatusStore();
		}
		return messageFileStatus;
	}

	public static void setFileDownloadComplete(String messageId) {
		getInstance().statusStore.put(messageId, IS_FILE_DOWNLOAD_COMPLETE);
	}
	public static void setFileDownloadStarted(String messageId) {
		getInstance().statusStore.put(messageId, IS_FILE_DOWNLOAD_STARTED);
	}

	public static void setFileDownloadFailed(String messageId) {
		getInstance().statusStore.put(messageId, IS_FILE_DOWNLOAD_FAILED);
	}

	/**
	 * This is an instance method, so call it on getInstance() to clear the shared map. An object
	 * made with the public constructor has its own separate map.
	 */
	public void resetStatusStore() {
		statusStore.clear();
	}

	public static boolean isFileDownloadStarted(String messageId) {
		// containsKey is checked first because get returns null for an unknown id. Comparing that
		// null with an int constant would unbox it and throw.
		return getInstance().statusStore.containsKey(messageId) && getInstance().statusStore.get(messageId) == IS_FILE_DOWNLOAD_STARTED;
	}

	public static boolean isFileDownloadCompleted(String messageId) {
		return getInstance().statusStore.containsKey(messageId) && getInstance().statusStore.get(messageId) == IS_FILE_DOWNLOAD_COMPLETE;
	}

	public static boolean isFileDownloadFailed(String messageId) {
		return getInstance().statusStore.containsKey(messageId) && getInstance().statusStore.get(messageId) == IS_FILE_DOWNLOAD_FAILED;
	}

	public static boolean isFileDownloadInProgress(String messageId) {
		return getInstance().statusStore.containsKey(messageId) && getInstance().statusStore.get(messageId) == IS_FILE_DOWNLOAD_IN_PROGRESS;
	}

}
