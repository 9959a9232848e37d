/*
 * Keeps one Downloader per media id in a static map so that repeated requests for the same message
 * share one DownloadTask and one set of listeners. getInstance validates the message and then
 * reuses or creates the entry; startDownload runs executeTask only when no finish date is
 * recorded, and executeTask bumps the attempt count, saves the start date and launches the task.
 * The Downloader is the task's delegate and passes each progress and finish callback on to weakly
 * held listeners and to one strongly held listener. A map entry is removed only on a successful
 * finish, so a failed download stays reachable for a retry.
 */
package com.synomex.backgroundtask;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IFileProgressUpdateDelegate;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.restrequest.DownloadRequest;
import com.synomex.service.ChatManager;
import com.synomex.utils.SynomexHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Downloader implements IFileProgressUpdateDelegate {

    public static final int DOWNLOAD_COMPLETED = 1;
    public static final int DOWNLOAD_FAILED = 2;
    public static final int DOWNLOAD_CANCELED = 3;

    private static HashMap<String, Downloader> downloaderMap = new HashMap<>();

    private DownloadTask mediaFileDownloadTask;
    private Message mediaMessage;
    private ArrayList<WeakReference<IFileProgressUpdateDelegate>> listeners = new ArrayList<>();
    private IFileProgressUpdateDelegate fileProgressUpdateDelegate;

    private Downloader(Message message) {
        mediaMessage = message;
    }

    private static void checkParameterIsValid(Message message) {
        if (message == null) {
            throw new NullPointerException("Couldn't null message object");
        }

        if (message.getMessageFile() == null) {
            throw new NullPointerException("Couldn't null media message object");
        }

        if (TextUtils.isEmpty(message.getMessageFile().getMediaId())) {
            throw new IllegalArgumentException("Message media Id can't be null or empty");
        }
    }

    /**
     * Returns null when validation fails, because the exception is caught and only printed.
     */
    public static Downloader getInstance(Message message) {
        Downloader downloader = null;
        try {
            checkParameterIsValid(message);

            downloader = getRunningDownloaderRef(message);
            if (downloader == null) {
                downloader = new Downloader(message);
                downloaderMap.put(message.getMessageFile().getMediaId(), downloader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloader;
    }

    /**
     * Does no validation, so the message and its file must be non-null.
     */
    public static Downloader getRunningDownloaderRef(Message message) {
        return downloaderMap.get(message.getMessageFile().getMediaId());
    }

    public void startDownload() {
        // A download is started only while the finish date is 0; DownloadTask sets it on success
        // and resets it to 0 on failure.
        if (mediaMessage.getMessageFile().getDownloadFinishDate() == 0) {
            executeTask();
        }
    }

    private void remove(Message message) {
        downloaderMap.remove(message.getMessageFile().getMediaId());
    }

    public void cancelDownload() {
        if (mediaFileDownloadTask != null && !mediaFileDownloadTask.isCancelled()) {
            // Under AsyncTask rules a cancelled task calls onCancelled instead of onPostExecute,
            // so finish is not passed on and the map entry is kept; clearing the field lets
            // executeTask start a fresh task later.
            mediaFileDownloadTask.cancel(true);
            mediaFileDownloadTask = null;
        }
    }

    public void setListener(IFileProgressUpdateDelegate fileProgressUpdateDelegate) {
        this.fileProgressUpdateDelegate = fileProgressUpdateDelegate;
    }

    public void addListener(IFileProgressUpdateDelegate listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Matches by identity; references whose listener has been collected are skipped but not pruned
     * from the list.
     */
    public void removeListener(IFileProgressUpdateDelegate listener) {
        WeakReference<IFileProgressUpdateDelegate> listenerToRemove = null;
        for (WeakReference<IFileProgressUpdateDelegate> weakReferenceListener : listeners) {
            if (weakReferenceListener.get() != null) {
                if (weakReferenceListener.get() == listener) {
                    listenerToRemove = weakReferenceListener;
                    break;
                }
            }
        }
        if (listenerToRemove != null) listeners.remove(listenerToRemove);
    }

    @Override
    public void progressUpdate(int progress) {
        // The weakly held listeners are notified first and the setListener delegate last.
        for (WeakReference<IFileProgressUpdateDelegate> weakReferenceListener : listeners) {
            if (weakReferenceListener.get() != null) {
                weakReferenceListener.get().progressUpdate(progress);
            }
        }

        if (fileProgressUpdateDelegate != null) {
            fileProgressUpdateDelegate.progressUpdate(progress);
        }
    }

    @Override
    public void finish(Message message, Error error) {

        for (WeakReference<IFileProgressUpdateDelegate> weakReferenceListener : listeners) {
            if (weakReferenceListener.get() != null) {
                weakReferenceListener.get().finish(message, error);
            }
        }

        if (fileProgressUpdateDelegate != null) {
            fileProgressUpdateDelegate.finish(message, error);
        }

        // The entry is removed only on success, so after a failure getInstance keeps returning
        // this instance and its listeners.
        if (error == null && message != null) {
            remove(message);
        }

        // Clearing the task reference lets the next startDownload create a new task.
        mediaFileDownloadTask = null;
    }

    private void sendMediaMessageClientEvent(Message message) {
        ChatManager.getInstance(App.getInstance().getApplicationContext()).sendMessage(message);
    }

    private void executeTask() {
        // Guards against starting a second task while one is still held.
        if (mediaFileDownloadTask == null) {
            DownloadRequest request = new DownloadRequest();
            request.setUrl(AppConstant.REST_URLS.MEDIA_BASE_URL + File.separator + AppConstant.REST_URLS.DOWNLOAD_CHAT_MEDIA);
            request.setMessageType(mediaMessage.getType());
            request.setMessage(mediaMessage);

            // The attempt count and start date are saved before the task starts, so an attempt is
            // counted even if the task fails at once.
            mediaMessage.getMessageFile().setDownloadAttempts(mediaMessage.getMessageFile().getDownloadAttempts() + 1);
            mediaMessage.getMessageFile().setDownloadStartDate(SynomexHelper.getCurrentDateTimeInMS());
            mediaMessage.getMessageFile().updateDownloadAttemptAndStartDateIntoDB();

            mediaFileDownloadTask = new DownloadTask(this);

            // Since Honeycomb plain execute runs tasks one after another, so the thread pool is
            // used to let several downloads run in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mediaFileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            else
                mediaFileDownloadTask.execute(request);
        }
    }

    public boolean isRunningTask() {
        return mediaFileDownloadTask != null && !mediaFileDownloadTask.isCancelled();
    }
}
