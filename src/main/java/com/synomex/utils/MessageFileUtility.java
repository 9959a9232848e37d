package com.synomex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.synomex.backgroundtask.Uploader;
import com.synomex.constant.AppConstant;
import com.synomex.model.Message;
import com.synomex.model.MessageFile;
import com.synomex.service.ChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that the user picked or shared (by its Uri) on its way into a message: it is copied into
 * the app's media folder, its message gets the copy's size, length and thumbnail, and the upload
 * starts. The copy's path, type and thumbnail are known from the start, so the message can be
 * made before the copy.
 */
public class MessageFileUtility {

    /** Told on the main thread when the copy is done (false when it failed). */
    public interface ICopySandBoxCallBack {
        void onCompletedCopy(boolean isCopyCompleted);
    }

    private static final int THUMB_SIZE = 128;

    private final Context context;
    private final Uri fileUri;
    private final int fileType;
    private final File file;
    private final String orignalFilePath;
    private Message message;
    private ICopySandBoxCallBack iCopySandBoxCallBack;

    public MessageFileUtility(Context context, Uri fileUri) {
        this.context = context.getApplicationContext();
        this.fileUri = fileUri;
        this.fileType = getContentType(FileUtility.getMimeType(fileUri));
        String readablePath = ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())
                ? null : fileUri.getPath();
        if (readablePath == null) {
            String path = UriUtility.queryDataPath(this.context, fileUri);
            readablePath = path != null && new File(path).canRead() ? path : null;
        }
        this.orignalFilePath = readablePath;
        String name = UriUtility.getDisplayName(this.context, fileUri);
        File target = Utility.createDownloadFileByContentType(fileType, name);
        if (target != null && target.exists()) {
            target = new File(target.getParentFile(), System.currentTimeMillis() + "_" + name);
        }
        this.file = target;
    }

    private static int getContentType(String mimeType) {
        if (FileUtility.isImageFile(mimeType)) {
            return AppConstant.MessageType.TYPE_IMAGE;
        } else if (FileUtility.isVideoFile(mimeType)) {
            return AppConstant.MessageType.TYPE_VIDEO;
        } else if (FileUtility.isAudioFile(mimeType)) {
            return AppConstant.MessageType.TYPE_AUDIO;
        }
        return AppConstant.MessageType.TYPE_FILE;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setiCopySandBoxCallBack(ICopySandBoxCallBack iCopySandBoxCallBack) {
        this.iCopySandBoxCallBack = iCopySandBoxCallBack;
    }

    /** The copy in the app's media folder (it exists once processMediaFile is done). */
    public File getFile() {
        return file;
    }

    public String getRealFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    /** The picked file's own path; null when the provider gives none. */
    public String getOrignalFilePath() {
        return orignalFilePath;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /** The message content type: 1 image, 2 video, 5 audio, 7 other file. */
    public int getFileType() {
        return fileType;
    }

    /** The web address the file came from; null for local files. */
    public String getSourceRemoteURL() {
        String scheme = fileUri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) ? fileUri.toString() : null;
    }

    /** Base64 thumbnail of a picked image or video; null for other files or when unreadable. */
    public String getBase64EncodedBitmap() {
        String path = orignalFilePath != null ? orignalFilePath
                : file != null && file.exists() ? file.getAbsolutePath() : null;
        if (path == null || (fileType != AppConstant.MessageType.TYPE_IMAGE && fileType != AppConstant.MessageType.TYPE_VIDEO)) {
            return null;
        }
        Bitmap thumbnail = Utility.getBitmapThumbnailFromFilePath(path, fileType, THUMB_SIZE);
        return thumbnail == null ? null : Base64.encodeToString(Utility.convertBitmapToByteArray(thumbnail), Base64.DEFAULT);
    }

    /**
     * Copies the file in the background, completes the message's file data and starts its
     * upload, then tells the callback.
     */
    public void processMediaFile() {
        ChatManager.storageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                final boolean copied = copyToSandbox();
                if (copied && message != null && message.getMessageFile() != null) {
                    completeMessageFile(message.getMessageFile());
                    // the Uploader sends the message once the file is up, whether or not its row is shown
                    Uploader uploader = Uploader.getInstance(message);
                    if (uploader != null) {
                        uploader.startUpload();
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (iCopySandBoxCallBack != null) {
                            iCopySandBoxCallBack.onCompletedCopy(copied);
                        }
                    }
                });
            }
        });
    }

    private boolean copyToSandbox() {
        if (file == null) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(fileUri);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[SynomexHelper.IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            LogUtility.printErrorMessage("MessageFileUtility", e);
            return false;
        } finally {
            FileUtility.closeQuietly(in);
            FileUtility.closeQuietly(out);
        }
    }

    private void completeMessageFile(MessageFile messageFile) {
        String path = file.getAbsolutePath();
        messageFile.setPath(path);
        messageFile.setContentSize((int) file.length());
        if (messageFile.getDuration() <= 0) {
            messageFile.setDuration(SynomexHelper.getVideoOrAudioDuration(context, path, fileType));
        }
        if (messageFile.getThumbnail() == null) {
            messageFile.setThumbnail(getBase64EncodedBitmap());
        }
        PdfFileUtility.AssingThumbnailAndPagesIfFileIsPdf(message, path);
        messageFile.setMessageRowId(message.getId());
        messageFile.update(context);
    }
}
