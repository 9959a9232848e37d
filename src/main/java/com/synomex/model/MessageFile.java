/*
 * Holds the metadata of one media attachment of a chat message and moves it between memory, the
 * chat message file table behind a content provider, and server JSON. Full rows are written by
 * save, newInsert and update, and read back by the two build methods. Those methods store dates as
 * decimal strings and the upload flag as "true"/"false" text, and parse them back with empty
 * values treated as zero. Smaller update methods change only a few columns, keyed by message row
 * id, message file id or media id. The upload and download helpers bump attempt counters and
 * persist them before a transfer starts.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.synomex.App;
import com.synomex.backgroundtask.MediaFileUploaderAsyncTask;
import com.synomex.constant.AppConstant;
import com.synomex.database.Tables;
import com.synomex.delegate.ICacheable;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.DownloadRequest;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ICacheable through save. Instances are plain mutable holders, so a change made
 * through a setter reaches the database only when one of the write methods below is called.
 */
public class MessageFile implements ICacheable {
    public static final String TAG = "MessageFile";

    /**
     * Row id of the owning chat message. It is written as chatMessageRowId on save and is the
     * WHERE key for update, updateChatMessageIdAndMediaId and updateMessageIdAndMediaId.
     */
    private long messageRowId;
    /**
     * Stored in the chatMessageFileId column and used as the WHERE key by
     * updateLastUploadAttemptMessageDetails.
     */
    private String messageId;
    /**
     * Server-side media key: the WHERE key for the download and upload status updates, and sent as
     * the "key" header by uploadMedia.
     */
    private String mediaId;
    private int viewCount;
    /**
     * Written to downloadAbortAttempt; updateDownloadCompletedOrFailedStatus overwrites it only
     * with a positive count.
     */
    private int downloadAbortAttempt;
    private int downloadAttempts;
    private long downloadFinishDate;
    private long downloadStartDate;
    private long lastViewDate;
    private String fileType;
    private String path;
    private String fileName;
    private int lastDownloadError;
    private String thumbnail;
    private int contentSize;
    private long duration;
    /**
     * Persisted as the text "true" or "false", not as an integer.
     */
    private boolean isNeedToUpload;
    private int lastUploadAttempts;
    private long lastUploadAttemptsDate;
    /**
     * A value above zero is what isMediaUploaded reads as an uploaded file.
     */
    private long uploadDate;
    private int lastUploadError;
    private String title;
    private String comment;
    private String sourceUrl;
    /**
     * Starts at -1. The ContentValues builder also maps a missing numOfPdfPages column to -1.
     */
    private int numOfPages = -1;

    /**
     * Creates a holder with only file type and path set; every other field keeps its Java default,
     * except numOfPages, which stays at -1.
     */
    public static MessageFile createMessageFileObject(String fileType, String path) {
        MessageFile messageFile = new MessageFile();
        messageFile.setFileType(fileType);
        messageFile.setPath(path);
        return messageFile;
    }

    public int getNumOfPages() {
        return numOfPages;
    }

    public void setNumOfPages(int numOfPages) {
        this.numOfPages = numOfPages;
    }

    public long getMessageRowId() {
        return messageRowId;
    }

    public void setMessageRowId(long messageRowId) {
        this.messageRowId = messageRowId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getDownloadAbortAttempt() {
        return downloadAbortAttempt;
    }

    public void setDownloadAbortAttempt(int downloadAbortAttempt) {
        this.downloadAbortAttempt = downloadAbortAttempt;
    }

    public int getDownloadAttempts() {
        return downloadAttempts;
    }

    public void setDownloadAttempts(int downloadAttempts) {
        this.downloadAttempts = downloadAttempts;
    }

    public long getDownloadFinishDate() {
        return downloadFinishDate;
    }

    public void setDownloadFinishDate(long downloadFinishDate) {
        this.downloadFinishDate = downloadFinishDate;
    }

    public long getDownloadStartDate() {
        return downloadStartDate;
    }

    public void setDownloadStartDate(long downloadStartDate) {
        this.downloadStartDate = downloadStartDate;
    }

    public long getLastViewDate() {
        return lastViewDate;
    }

    public void setLastViewDate(long lastViewDate) {
        this.lastViewDate = lastViewDate;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLastDownloadError() {
        return lastDownloadError;
    }

    public void setLastDownloadError(int lastDownloadError) {
        this.lastDownloadError = lastDownloadError;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

    public int getLastUploadAttempts() {
        return lastUploadAttempts;
    }

    public long getLastUploadAttemptsDate() {
        return lastUploadAttemptsDate;
    }

    public long getUploadDate() {
        return uploadDate;
    }

    public int getLastUploadError() {
        return lastUploadError;
    }

    /**
     * Derived from uploadDate alone, not from isNeedToUpload, so the two can disagree for a row
     * that has been only partly updated.
     */
    public boolean isMediaUploaded() {
        return uploadDate > 0;
    }

    public boolean isNeedToUpload() {
        return isNeedToUpload;
    }

    public void setLastUploadAttempts(int lastUploadAttempts) {
        this.lastUploadAttempts = lastUploadAttempts;
    }

    public void setLastUploadAttemptsDate(long lastUploadAttemptsDate) {
        this.lastUploadAttemptsDate = lastUploadAttemptsDate;
    }

    public void setUploadDate(long uploadDate) {
        this.uploadDate = uploadDate;
    }

    public void setLastUploadError(int lastUploadError) {
        this.lastUploadError = lastUploadError;
    }

    public void setNeedToUpload(boolean isNeedToUpload) {
        this.isNeedToUpload = isNeedToUpload;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Inserts one row built from getContentValues plus the parent row id. Any exception is logged
     * and swallowed, and the method returns -1 whether the insert succeeded or not, so callers
     * cannot tell the outcome from the result.
     */
    @Override
    public int save(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            ContentValues args = getContentValues();
            args.put("chatMessageRowId", messageRowId);

            // A non-null Uri means the provider accepted the row; the method only logs that case
            // and does not read an id from it.
            Uri uri = cResolver.insert(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args);
            if (uri != null) {
                LogUtility.printInfoMessage("MessageFile:: Save : Record Added ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
        return -1;
    }

    /**
     * Maps fields to column names. Dates and duration become decimal strings, so downloadStartDate
     * 12345 is stored as "12345". sourceUrl is not included here; only update writes
     * mediaSourceUrl.
     */
    private ContentValues getContentValues() {
        ContentValues args = new ContentValues();
        args.put("chatMessageFileId", messageId);
        args.put("mediaId", mediaId);
        args.put("viewCount", viewCount);
        args.put("downloadAbortAttempt", downloadAbortAttempt);
        args.put("downloadAttempts", downloadAttempts);
        args.put("downloadStartDate", Long.toString(downloadStartDate));
        args.put("downloadFinishDate", Long.toString(downloadFinishDate));
        args.put("lastViewDate", Long.toString(lastViewDate));
        args.put("fileType", fileType);
        args.put("path", path);
        args.put("lastDownloadError", lastDownloadError);
        args.put("thumbnail", thumbnail);
        args.put("fileName", fileName);
        args.put("contentSize", contentSize);
        args.put("mediaDuration", Long.toString(duration));
        // Boolean.toString gives "true" or "false", which Boolean.parseBoolean in the build
        // methods turns back into the same value.
        args.put("isNeedToUpload", Boolean.toString(isNeedToUpload));
        args.put("uploadedDate", Long.toString(uploadDate));
        args.put("lastUploadAttempts", lastUploadAttempts);
        args.put("lastUploadAttemptDate", Long.toString(lastUploadAttemptsDate));
        args.put("lastUploadError", lastUploadError);
        args.put("caption", title);
        args.put("comment", comment);
        // numOfPages is written even when it is still -1.
        args.put("numOfPdfPages", numOfPages);
        return args;
    }


    /**
     * Builds an insert for a batch. chatMessageRowId is taken by back-reference from the result of
     * operation 0, so the parent message insert must be the first operation in the same batch.
     */
    public ContentProviderOperation newInsert() {
        // withYieldAllowed lets the provider yield its transaction after this operation during a
        // long batch.
        return ContentProviderOperation.newInsert(
                Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI)
                .withValueBackReference("chatMessageRowId", 0).withValues(getContentValues())
                .withYieldAllowed(true).build();
    }

    /**
     * Rewrites every column of each file row whose chatMessageRowId matches messageRowId. Unlike
     * getContentValues, it also writes mediaSourceUrl. Errors are logged and swallowed, and -1 is
     * returned in every case.
     */
    public int update(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            ContentValues args = new ContentValues();
            // Rows are matched by parent message row id, so one call changes every file row that
            // shares that message.
            String where = "chatMessageRowId =?";
            String[] selectionArgs = {Long.toString(messageRowId)};
            // The key column is set to its own matched value, so the row stays attached to the
            // same message.
            args.put("chatMessageRowId", messageRowId);
            args.put("chatMessageFileId", messageId);
            args.put("mediaId", mediaId);
            args.put("viewCount", viewCount);
            args.put("downloadAbortAttempt", downloadAbortAttempt);
            args.put("downloadAttempts", downloadAttempts);
            args.put("downloadStartDate", Long.toString(downloadStartDate));
            args.put("downloadFinishDate", Long.toString(downloadFinishDate));
            args.put("lastViewDate", Long.toString(lastViewDate));
            args.put("fileType", fileType);
            args.put("path", path);
            args.put("lastDownloadError", lastDownloadError);
            args.put("thumbnail", thumbnail);
            args.put("fileName", fileName);
            args.put("contentSize", contentSize);
            args.put("mediaDuration", Long.toString(duration));
            args.put("isNeedToUpload", Boolean.toString(isNeedToUpload));
            args.put("uploadedDate", Long.toString(uploadDate));
            args.put("lastUploadAttempts", lastUploadAttempts);
            args.put("lastUploadAttemptDate", Long.toString(lastUploadAttemptsDate));
            args.put("lastUploadError", lastUploadError);
            args.put("mediaSourceUrl", sourceUrl);
            args.put("caption", title);
            args.put("comment", comment);
            args.put("numOfPdfPages", numOfPages);
            cResolver.update(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
        return -1;

    }

    /**
     * Writes only chatMessageFileId and mediaId onto the rows of this message row id and logs how
     * many rows the provider reported changed.
     */
    public void updateChatMessageIdAndMediaId(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            String where = "chatMessageRowId =?";
            String[] selectionArgs = {Long.toString(messageRowId)};
            ContentValues args = new ContentValues();
            args.put("chatMessageFileId", messageId);
            args.put("mediaId", mediaId);

            // The return value is the provider's count of changed rows, not a row id; it is only
            // logged.
            int id = cResolver.update(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args, where, selectionArgs);
            LogUtility.printDebugMessage("MessageFile:: updateMessageFileIdAndMediaId :: ID:" + Integer.toString(id)
                    + "Message Row ID:" + messageRowId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }

    /**
     * Batch form of updateChatMessageIdAndMediaId with the same selection and values. It is built
     * immediately, so later field changes do not reach it.
     */
    public ContentProviderOperation updateMessageIdAndMediaId() {
        String where = "chatMessageRowId =?";
        String[] selectionArgs = {Long.toString(messageRowId)};
        ContentValues args = new ContentValues();
        args.put("chatMessageFileId", messageId);
        args.put("mediaId", mediaId);
        return ContentProviderOperation.newUpdate(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI).withSelection(where, selectionArgs)
                .withValues(args).build();
    }

    /**
     * Persists the upload attempt counter and date. Unlike the other row updates, it selects by
     * chatMessageFileId, so messageId must be set before the call, as uploadMedia does.
     */
    public void updateLastUploadAttemptMessageDetails(Context context) {
        try {
            ContentResolver cResolver = context.getContentResolver();
            String where = "chatMessageFileId =?";
            String[] selectionArgs = {messageId};
            ContentValues args = new ContentValues();
            // The date is stored as a decimal string, matching getContentValues.
            args.put("lastUploadAttemptDate", Long.toString(lastUploadAttemptsDate));
            args.put("lastUploadAttempts", lastUploadAttempts);

            int id = cResolver.update(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args, where, selectionArgs);
            LogUtility.printDebugMessage("MessageFile:: updateLastUploadAttemptMessageDetails :: ID:" + Integer.toString(id)
                    + "Message Row ID:" + messageRowId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }

    /**
     * Static status update for every file row with this mediaId, using the application context. A
     * non-empty uploadDate marks the upload done and clears the upload flag; a positive error code
     * records a failure; otherwise nothing is added to the values.
     */
    public static void updateUploadCompletedOrFailedStatus(String mediaId, String uploadDate, int lastUploadError) {
        try {
            ContentResolver cResolver = App.getInstance().getApplicationContext().getContentResolver();
            String where = "mediaId =?";
            String[] selectionArgs = {mediaId};
            ContentValues args = new ContentValues();

            if (!TextUtils.isEmpty(uploadDate)) {
                // The server date string is converted to a local timestamp and stored as a long
                // here, while the other writers store uploadedDate as a string.
                long timestampServer = Utility.convertUTCDateToLocalDate(uploadDate);
                args.put("uploadedDate", timestampServer);
                args.put("isNeedToUpload", Boolean.toString(false));
            }
            // Zero and negative error codes are not written, so a previous error value is kept.
            if (lastUploadError > 0) {
                args.put("lastUploadError", lastUploadError);
            }

            int id = cResolver.update(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args, where, selectionArgs);
            LogUtility.printDebugMessage("MessageFile:: updateUploadCompletedOrFailedStatus :: ID:" + Integer.toString(id)
                    + "Message Media ID:" + mediaId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }

    }

    /**
     * Rebuilds a MessageFile from a row held in ContentValues and returns null when there is
     * nothing to show for a non-file, non-audio message. Missing counters default to 0 and missing
     * numOfPdfPages to -1. Missing dates parse as 0. messageRowId and messageId are not set here.
     */
    public static MessageFile buildMessageFileObjectFromContentValues(Context context, ContentValues contentValue, int messageType) {
        String mediaID = contentValue.getAsString("mediaId");
        String path = contentValue.getAsString("path");
        String fileType = contentValue.getAsString("fileType");
        String fileName = contentValue.getAsString("fileName");
        Integer contentSize = contentValue.getAsInteger("contentSize");

        // A null duration is read as "0". A non-numeric string would make Long.parseLong throw,
        // and nothing here catches it.
        String strDuration = contentValue.getAsString("mediaDuration");
        if (strDuration == null) strDuration = "0";
        long duration = Long.parseLong(strDuration);

        Integer lastDownloadError = contentValue.getAsInteger("lastDownloadError");
        Integer viewCount = contentValue.getAsInteger("viewCount");
        Integer downloadAbortAttempt = contentValue.getAsInteger("downloadAbortAttempt");
        Integer downloadAttempts = contentValue.getAsInteger("downloadAttempts");
        String strDownloadEndDate = contentValue.getAsString("downloadFinishDate");
        String strDownloadStartDate = contentValue.getAsString("downloadStartDate");
        String strLastViewDate = contentValue.getAsString("lastViewDate");
        // TextUtils.isEmpty covers both null and "", so either becomes timestamp 0 instead of
        // failing to parse.
        if (TextUtils.isEmpty(strDownloadEndDate)) strDownloadEndDate = "0";
        long downloadEndDate = Long.parseLong(strDownloadEndDate);
        if (TextUtils.isEmpty(strDownloadStartDate)) strDownloadStartDate = "0";
        long downloadStartDate = Long.parseLong(strDownloadStartDate);
        if (TextUtils.isEmpty(strLastViewDate)) strLastViewDate = "0";
        long lastViewDate = Long.parseLong(strLastViewDate);
        String thumbnail = contentValue.getAsString("thumbnail");
        String uploadDate = contentValue.getAsString("uploadedDate");
        String lastUploadAttemptsDate = contentValue.getAsString("lastUploadAttemptDate");
        Integer lastUploadAttempts = contentValue.getAsInteger("lastUploadAttempts");
        Integer lastUploadError = contentValue.getAsInteger("lastUploadError");

        if (TextUtils.isEmpty(uploadDate)) uploadDate = "0";
        long uplDate = Long.parseLong(uploadDate);

        if (TextUtils.isEmpty(lastUploadAttemptsDate)) lastUploadAttemptsDate = "0";
        long lstUplAttemDate = Long.parseLong(lastUploadAttemptsDate);

        String strIsNeedToUpload = contentValue.getAsString("isNeedToUpload");

        // parseBoolean gives true only for "true" in any case; null or any other text gives false.
        boolean isNeedToUpload = Boolean.parseBoolean(strIsNeedToUpload);

        String captions = contentValue.getAsString("caption");
        String comment = contentValue.getAsString("comment");
        Integer numOfPages = contentValue.getAsInteger("numOfPdfPages");

        MessageFile messageFile = null;
        // Message types 7 and 5 get a file object even without thumbnail or path
        if (messageType == AppConstant.MessageType.TYPE_FILE || messageType == AppConstant.MessageType.TYPE_AUDIO ||
                !TextUtils.isEmpty(thumbnail) || !TextUtils.isEmpty(path)) {
            // Duration is probed from the file only when a local path exists, the stored duration
            // is 0 or less, and the path has a supported video format. For example, a stored "0"
            // with a matching path is replaced by the value SynomexHelper returns.
            if (!TextUtils.isEmpty(path) && duration <= 0 && FileUtility.havingSupportedVideoFormat(path))
                duration = SynomexHelper.getVideoOrAudioDuration(context, path, messageType);
            messageFile = MessageFile.createMessageFileObject(fileType, path);
            messageFile.setMediaId(mediaID);
            // ContentValues.getAsInteger returns null for a missing or unconvertible value, hence
            // the zero fallbacks.
            messageFile.setContentSize(contentSize == null ? 0 : contentSize);
            messageFile.setDuration(duration);
            messageFile.setFileName(fileName);
            messageFile.setTitle(captions);
            messageFile.setComment(comment);
            // -1 keeps the field's default when the page count column is absent.
            messageFile.setNumOfPages(numOfPages == null ? -1 : numOfPages);
            messageFile.setLastDownloadError(lastDownloadError == null ? 0 : lastDownloadError);
            messageFile.setViewCount(viewCount == null ? 0 : viewCount);
            messageFile.setDownloadAttempts(downloadAttempts == null ? 0 : downloadAttempts);
            messageFile.setDownloadAbortAttempt(downloadAbortAttempt == null ? 0 : downloadAbortAttempt);
            messageFile.setDownloadFinishDate(downloadEndDate);
            messageFile.setDownloadStartDate(downloadStartDate);
            messageFile.setLastViewDate(lastViewDate);
            messageFile.setThumbnail(thumbnail);
            messageFile.setUploadDate(uplDate);
            messageFile.setLastUploadAttempts(lastUploadAttempts == null ? 0 : lastUploadAttempts);
            messageFile.setLastUploadAttemptsDate(lstUplAttemDate);
            messageFile.setNeedToUpload(isNeedToUpload);
            messageFile.setLastUploadError(lastUploadError == null ? 0 : lastUploadError);
        }
        return messageFile;
    }


    /**
     * Cursor twin of the ContentValues builder. The caller must position the cursor on a row; this
     * method neither moves nor closes it. Unlike the other builder, only the file message type
     * gets an object without thumbnail or path, so an audio row with neither yields null here.
     */
    public static MessageFile buildMessageFileObjectFromCursor(Context context, Cursor cursor, int messageType) {
        String mediaID = cursor.getString(cursor.getColumnIndex("mediaId"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        String fileType = cursor.getString(cursor.getColumnIndex("fileType"));
        String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        // Cursor.getInt returns a primitive int, so these Integer locals are never null and the
        // null fallbacks further down always take the stored value.
        Integer contentSize = cursor.getInt(cursor.getColumnIndex("contentSize"));

        // Dates and duration are read as strings because they are stored as decimal text; empty or
        // null strings fall back to "0" below.
        String strDuration = cursor.getString(cursor.getColumnIndex("mediaDuration"));
        if (strDuration == null) strDuration = "0";
        long duration = Long.parseLong(strDuration);

        Integer lastDownloadError = cursor.getInt(cursor.getColumnIndex("lastDownloadError"));
        Integer viewCount = cursor.getInt(cursor.getColumnIndex("viewCount"));
        Integer downloadAbortAttempt = cursor.getInt(cursor.getColumnIndex("downloadAbortAttempt"));
        Integer downloadAttempts = cursor.getInt(cursor.getColumnIndex("downloadAttempts"));
        String strDownloadEndDate = cursor.getString(cursor.getColumnIndex("downloadFinishDate"));
        String strDownloadStartDate = cursor.getString(cursor.getColumnIndex("downloadStartDate"));
        String strLastViewDate = cursor.getString(cursor.getColumnIndex("lastViewDate"));
        if (TextUtils.isEmpty(strDownloadEndDate)) strDownloadEndDate = "0";
        long downloadEndDate = Long.parseLong(strDownloadEndDate);
        if (TextUtils.isEmpty(strDownloadStartDate)) strDownloadStartDate = "0";
        long downloadStartDate = Long.parseLong(strDownloadStartDate);
        if (TextUtils.isEmpty(strLastViewDate)) strLastViewDate = "0";
        long lastViewDate = Long.parseLong(strLastViewDate);
        String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
        String uploadDate = cursor.getString(cursor.getColumnIndex("uploadedDate"));
        String lastUploadAttemptsDate = cursor.getString(cursor.getColumnIndex("lastUploadAttemptDate"));
        Integer lastUploadAttempts = cursor.getInt(cursor.getColumnIndex("lastUploadAttempts"));
        Integer lastUploadError = cursor.getInt(cursor.getColumnIndex("lastUploadError"));

        if (TextUtils.isEmpty(uploadDate)) uploadDate = "0";
        long uplDate = Long.parseLong(uploadDate);

        if (TextUtils.isEmpty(lastUploadAttemptsDate)) lastUploadAttemptsDate = "0";
        long lstUplAttemDate = Long.parseLong(lastUploadAttemptsDate);

        // The column holds "true" or "false" text written by getContentValues or update.
        String strIsNeedToUpload = cursor.getString(cursor.getColumnIndex("isNeedToUpload"));

        boolean isNeedToUpload = Boolean.parseBoolean(strIsNeedToUpload);

        String title = cursor.getString(cursor.getColumnIndex("caption"));
        String comment = cursor.getString(cursor.getColumnIndex("comment"));
        Integer numOfPages = cursor.getInt(cursor.getColumnIndex("numOfPdfPages"));

        MessageFile messageFile = null;
        // Message type 7 gets a file object even without thumbnail or path
        if (messageType == AppConstant.MessageType.TYPE_FILE || !TextUtils.isEmpty(thumbnail) || !TextUtils.isEmpty(path)) {
            if (!TextUtils.isEmpty(path) && duration <= 0 && FileUtility.havingSupportedVideoFormat(path))
                duration = SynomexHelper.getVideoOrAudioDuration(context, path, messageType);
            messageFile = MessageFile.createMessageFileObject(fileType, path);
            messageFile.setMediaId(mediaID);
            messageFile.setContentSize(contentSize == null ? 0 : contentSize);
            messageFile.setDuration(duration);
            messageFile.setFileName(fileName);
            messageFile.setTitle(title);
            messageFile.setComment(comment);
            // Set directly from getInt, without the -1 fallback used by the ContentValues builder.
            messageFile.setNumOfPages(numOfPages);
            messageFile.setLastDownloadError(lastDownloadError == null ? 0 : lastDownloadError);
            messageFile.setViewCount(viewCount == null ? 0 : viewCount);
            messageFile.setDownloadAttempts(downloadAttempts == null ? 0 : downloadAttempts);
            messageFile.setDownloadAbortAttempt(downloadAbortAttempt == null ? 0 : downloadAbortAttempt);
            messageFile.setDownloadFinishDate(downloadEndDate);
            messageFile.setDownloadStartDate(downloadStartDate);
            messageFile.setLastViewDate(lastViewDate);
            messageFile.setThumbnail(thumbnail);
            messageFile.setUploadDate(uplDate);
            messageFile.setLastUploadAttempts(lastUploadAttempts == null ? 0 : lastUploadAttempts);
            messageFile.setLastUploadAttemptsDate(lstUplAttemDate);
            messageFile.setNeedToUpload(isNeedToUpload);
            messageFile.setLastUploadError(lastUploadError == null ? 0 : lastUploadError);

        }
        return messageFile;
    }

    /**
     * Copies media fields from a server chat message JSON object into an existing holder. Only
     * mediaId, fileName, contentSize and uploadDate are always overwritten; thumbnail and the
     * upload flag change only when a thumbnail is present.
     */
    public static void parseMediaDataFromGetChatMessageResponse(MessageFile messageFile, JSONObject mediaMetaDataObj) throws JSONException {
        String mediaID = (String) Utility.getJsonObjectValue(mediaMetaDataObj, "mediaID");
        String fileName = (String) Utility.getJsonObjectValue(mediaMetaDataObj, "filename");
        String thumbnail = (String) Utility.getJsonObjectValue(mediaMetaDataObj, "thumbnail");
        String strUploadedDate = (String) Utility.getJsonObjectValue(mediaMetaDataObj, "uploadDate");
        // getInt throws JSONException when "size" is missing or not numeric, which this method
        // passes on to its caller.
        int contentSize = mediaMetaDataObj.getInt("size");

        messageFile.setMediaId(mediaID);
        messageFile.setFileName(fileName);
        messageFile.setContentSize(contentSize);
        // The server's upload date is converted to a local timestamp and overwrites uploadDate,
        // which isMediaUploaded reads.
        long timestampServer = Utility.convertUTCDateToLocalDate(strUploadedDate);
        messageFile.setUploadDate(timestampServer);
        if (thumbnail != null) {
            //If you get the thumbnail data, that means Media is already uploaded
            messageFile.setNeedToUpload(false);
            messageFile.setThumbnail(thumbnail);
        }
    }

    /**
     * Persists downloadAttempts and downloadStartDate on every row with this mediaId; a holder
     * without mediaId matches no row in the usual case. Errors are logged and swallowed.
     */
    public void updateDownloadAttemptAndStartDateIntoDB() {
        try {
            ContentResolver cResolver = App.getInstance().getApplicationContext().getContentResolver();
            String where = "mediaId =?";
            String[] selectionArgs = {mediaId};
            ContentValues args = new ContentValues();
            args.put("downloadAttempts", downloadAttempts);
            args.put("downloadStartDate", Long.toString(downloadStartDate));
            int id = cResolver.update(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args, where, selectionArgs);
            LogUtility.printDebugMessage("MessageFile:: updateDownloadAttemptAndStartDateIntoDB :: ID:" + Integer.toString(id)
                    + "Message Row ID:" + messageRowId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }
    }

    /**
     * Records the end of a download for every row with this mediaId. A non-empty finish date
     * writes both that date and pathToDB; a positive error code or abort count is written on its
     * own. Zero or negative values leave those columns untouched.
     */
    public static void updateDownloadCompletedOrFailedStatus(String mediaId, String pathToDB, String downloadFinishDate,
                                                             int lastDownloadError, int downloadAbortAttempts) {
        try {
            ContentResolver cResolver = App.getInstance().getApplicationContext().getContentResolver();
            String where = "mediaId =?";
            String[] selectionArgs = {mediaId};
            ContentValues args = new ContentValues();

            // The path is saved only together with a finish date, so a failed download does not
            // replace the stored path.
            if (!TextUtils.isEmpty(downloadFinishDate)) {
                long timestampServer = Utility.convertUTCDateToLocalDate(downloadFinishDate);
                // Stored as a long converted from the server date, while getContentValues stores
                // this column as a string; the build methods read both through getString.
                args.put("downloadFinishDate", timestampServer);
                args.put("path", pathToDB);
            }
            if (lastDownloadError > 0) {
                args.put("lastDownloadError", lastDownloadError);
            }
            if (downloadAbortAttempts > 0) {
                args.put("downloadAbortAttempt", downloadAbortAttempts);
            }

            int id = cResolver.update(Tables.ChatMessageTableModel.ChatMessageFile.CONTENT_URI, args, where, selectionArgs);
            LogUtility.printDebugMessage("MessageFile:: updateDownloadCompletedOrFailedStatus :: ID:" + Integer.toString(id)
                    + "Message Media ID:" + mediaId);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
        }

    }

    /**
     * Sets up a DownloadRequest for the message's media and records the attempt. The message must
     * carry a non-null MessageFile, or the calls that follow throw NullPointerException.
     */
    public static void downloadMediaFileFromServer(ProgressBar progressBarDownloadMedia, Message message) {
        DownloadRequest request = new DownloadRequest();
        String url = AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator + AppConstant.REST_URLS.DOWNLOAD_CHAT_MEDIA;
        request.setUrl(url);
        request.setMessageType(message.getType());
        request.setMessage(message);
        // The counter is increased in memory first, so the DB update two lines below writes the
        // new value; for example, 2 attempts becomes 3.
        message.getMessageFile().setDownloadAttempts(message.getMessageFile().getDownloadAttempts() + 1);
        message.getMessageFile().setDownloadStartDate(SynomexHelper.getCurrentDateTimeInMS());
        // This row update is keyed by mediaId, so the MessageFile must already hold it.
        message.getMessageFile().updateDownloadAttemptAndStartDateIntoDB();
    }

    /**
     * Starts an upload only when the message has a MessageFile with a non-null path. It first
     * records the attempt in the database, then sends a ServiceRequest through
     * MediaFileUploaderAsyncTask. Exceptions are only printed; the caller is not told of them.
     */
    public static void uploadMedia(Message message) {
        try {
            if (message.getMessageFile() != null && message.getMessageFile().getPath() != null) {
                //Save the upload attempt date and attempt count
                MessageFile messageFile = message.getMessageFile();
                // Row id and message id are copied from the message before the attempt is
                // persisted, because updateLastUploadAttemptMessageDetails selects by messageId.
                messageFile.setMessageRowId(message.getId());
                messageFile.setMessageId(message.getMessageId());
                messageFile.setLastUploadAttemptsDate(SynomexHelper.getCurrentDateTimeInMS());
                // The counter is increased before it is saved, so a first upload stores 1.
                messageFile.setLastUploadAttempts(messageFile.getLastUploadAttempts() + 1);
                messageFile.updateLastUploadAttemptMessageDetails(App.getInstance().getApplicationContext());
                SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
                ServiceRequest serviceRequest = new ServiceRequest();
                String addUrl = AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator + AppConstant.REST_URLS.UPLOAD_CHAT_MEDIA;
                serviceRequest.setUrl(addUrl);
                serviceRequest.setMediaFileUploader(true);
                serviceRequest.setMessage(message);
                // The auth token is read from SynomexPref, and the media id goes in the "key"
                // header.
                serviceRequest.addHTTPHeader("token", pref.getToken());
                serviceRequest.addHTTPHeader("key", message.getMessageFile().getMediaId());
                // 300000 is passed as the task's first constructor argument.
                MediaFileUploaderAsyncTask mediaFileUploader = new MediaFileUploaderAsyncTask(300000, null);
                // On Honeycomb and later, AsyncTask.execute runs tasks one at a time on a serial
                // executor; the thread pool executor lets several uploads run at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mediaFileUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ServiceRequest[]{serviceRequest});
                } else {
                    mediaFileUploader.execute(new ServiceRequest[]{serviceRequest});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates directly to uploadMedia, with the same preconditions and error handling.
     */
    public static void startUpload(Message message) {
        uploadMedia(message);
    }

    /**
     * Looks up the local path for a media id in the chat message table, not the file table. It
     * returns null when no row matches, when the first row is of an excluded type, or when the
     * query fails.
     */
    public static String getChatMediaFileUriFromLocalDB(Context context, String mediaId) {
        Cursor cursor = null;
        String whereClause = "mediaId =?";
        String[] selectionArgs = {mediaId};
        String filePath = null;
        try {
            // A null projection returns all columns, so both "type" and "path" can be read from
            // the same cursor.
            cursor = context.getContentResolver().query(Tables.ChatMessageTableModel.CONTENT_URI, null, whereClause, selectionArgs, null);
            // Only the first matching row is examined; further rows with the same mediaId are
            // ignored.
            if (cursor != null && cursor.moveToFirst()) {
                int msgType = cursor.getInt(cursor.getColumnIndex("type"));
                // Message types 0 and 6 carry no media path
                if (msgType != AppConstant.MessageType.TYPE_MESSAGE && msgType != AppConstant.MessageType.TYPE_ACTIVTY) {
                    filePath = cursor.getString(cursor.getColumnIndex("path"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Can still be null for a matching row whose path column is empty.
        return filePath;
    }

}
