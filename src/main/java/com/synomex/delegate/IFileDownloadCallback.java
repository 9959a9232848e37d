package com.synomex.delegate;

/**
 * Result of a file download.
 */
public interface IFileDownloadCallback {

    void onDownloadCompleted();

    void onDownloadFailed();

    void onDownloadedFilePath(String filePath);
}
