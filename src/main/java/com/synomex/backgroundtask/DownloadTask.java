/*
 * Downloads one message's media file with an HTTP GET on a background thread, saves it to a local
 * file and records the outcome on the message's file record. doInBackground hands the request to
 * downloadMedia, which opens the connection through OpenHttpConnection, streams the body into a
 * file created by Utility while publishing percentage progress, then stores the path and finish
 * date and refreshes the cached bitmap. The errorCode field links the two threads: downloadMedia
 * sets it on failure and onPostExecute writes it into the file record. The delegate is held
 * weakly, and progress and the final result reach it only while it is still reachable.
 */
package com.synomex.backgroundtask;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.delegate.IFileProgressUpdateDelegate;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.DownloadRequest;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.utils.FileUtility;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.PdfFileUtility;
import com.synomex.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<DownloadRequest, Integer, ServiceResponse> {

    private static final String TAG = DownloadTask.class.getSimpleName();
    private WeakReference<IFileProgressUpdateDelegate> fileProgressUpdateDelegate;
    /**
     * Stays -1 unless downloadMedia sets it at the non-200 or exception branch, so a cancelled
     * download or a failed file creation records -1 as the last download error.
     */
    private int errorCode = -1;

    public DownloadTask(IFileProgressUpdateDelegate fileProgressUpdateDelegate) {
        this.fileProgressUpdateDelegate = new WeakReference<>(fileProgressUpdateDelegate);
    }

    @Override
    protected ServiceResponse doInBackground(DownloadRequest... params) {
        return downloadMedia(params[0]);
    }

    @Override
    protected void onPostExecute(ServiceResponse result) {
        super.onPostExecute(result);
        Error error = null;
        try {
            Message message = result.getMessage();
            // Any of the three counts as failure; a failed file creation keeps response code 200
            // but has an error message, so it still lands here.
            if (isCancelled() || !TextUtils.isEmpty(result.getErrorMsg()) || result.getResponseCode() != 200) {
                try {
                    // A finish date of 0 is what Downloader.startDownload checks before starting,
                    // so resetting it here lets the same message be downloaded again.
                    message.getMessageFile().setDownloadFinishDate(0);
                    message.getMessageFile().setLastDownloadError(errorCode);
                    message.getMessageFile().setDownloadAbortAttempt(message.getMessageFile().getDownloadAbortAttempt() + 1);
                    // Errors while saving the failure state are swallowed so that the delegate
                    // below is still told the download finished.
                    message.getMessageFile().update(App.getInstance().getApplicationContext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                result.setMessage(message);
                error = new Error(result.getResponseCode(), result.getErrorMsg());
                KinsisLog.putError(TAG + " :: onPostExecute : downloadMedia failed error : " + result.getErrorMsg());
            }

            if (fileProgressUpdateDelegate.get() != null) {
                fileProgressUpdateDelegate.get().finish(result.getMessage(), error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // A null first value is skipped so that no progress update is delivered without a number.
        if (fileProgressUpdateDelegate != null && values[0] != null) {
            IFileProgressUpdateDelegate delegate = fileProgressUpdateDelegate.get();
            if (delegate != null) {
                delegate.progressUpdate(values[0]);
            }
        }
    }

    private ServiceResponse downloadMedia(DownloadRequest request) {

        InputStream in = null;
        FileOutputStream outputStream = null;
        Message message = request.getMessage();
        ServiceResponse serviceResponse = new ServiceResponse();
        HttpURLConnection httpConn = null;
        try {
            serviceResponse.setMessage(message);
            httpConn = OpenHttpConnection(request.getUrl(), request);
            int responseCode = httpConn.getResponseCode();
            serviceResponse.setResponseCode(responseCode);
            LogUtility.printDebugMessage(TAG + ":downloadMedia : " + request.getUrl());
            if (responseCode != 200) {
                LogUtility.printErrorMessage(TAG + ":downloadMedia : can't connect to server : " + responseCode);
                KinsisLog.putError(TAG + " :: downloadMedia : can't connect to server : " + responseCode);
                errorCode = responseCode;
                serviceResponse.setErrorMsg(httpConn.getResponseMessage());
                serviceResponse.setResponseCode(errorCode);
                return serviceResponse;
            }

            in = httpConn.getInputStream();
            int fileLength = httpConn.getContentLength();
            // HttpURLConnection reports -1 when the server sends no length, so the size stored on
            // the message's file record is used as the progress denominator instead.
            if (fileLength == -1) {
                fileLength = serviceResponse.getMessage().getMessageFile().getContentSize();
            }

            File newFile = Utility.createDownloadFileByContentType(request.getMessageType(), request.getMessage().getMessageFile().getFileName());
            if (newFile == null) {
                serviceResponse.setErrorMsg("Unable to create download file");
                return serviceResponse;
            }
            outputStream = new FileOutputStream(newFile);

            byte data[] = new byte[1024];
            int totalByteWrite = 0;
            int count;

            // The read happens before the cancel check, so a chunk read after cancellation is not
            // written.
            while ((count = in.read(data)) != -1 && !isCancelled()) {
                totalByteWrite += count;
                publishProgress(getProgressUpdate(totalByteWrite, fileLength));
                outputStream.write(data, 0, count);
            }
            outputStream.flush();

            // After a cancel the message keeps its old path and finish date, and onPostExecute
            // then records the failure.
            if (isCancelled()) {
                serviceResponse.setErrorMsg("Task Cancelled");
                return serviceResponse;
            }

            // The returned message replaces the local one, so the path, date and update calls
            // below apply to that object.
            message = PdfFileUtility.AssingThumbnailAndPagesIfFileIsPdf(message, FileUtility.getFileName(newFile.getAbsolutePath()));
            message.getMessageFile().setPath(newFile.getAbsolutePath());
            message.getMessageFile().setDownloadFinishDate(SynomexHelper.getCurrentDateTimeInMS());
            message.getMessageFile().setLastDownloadError(0);
            message.getMessageFile().update(App.getInstance().getApplicationContext());

            // Both the file record and the message itself are saved, because each has its own
            // update call.
            message.update(App.getInstance().getApplicationContext());

            updateBitmapInCacheForMediaMessage(message);

            serviceResponse.setMessage(message);
        } catch (Exception e) {
            // Any exception is mapped to 400, including the IOException rethrown by
            // OpenHttpConnection and the NullPointerException raised for an empty media id.
            errorCode = 400;
            serviceResponse.setErrorMsg(e.getMessage());
            serviceResponse.setResponseCode(400);
            LogUtility.printErrorMessage(TAG + ":download media failed:: Exception - " + e.getMessage());
            e.printStackTrace();
            KinsisLog.sendExceptionLog(TAG + " :: download media failed : Exception = " + e.getMessage());
        } finally {
            // Close failures are ignored, and disconnect sits outside this try so that it runs
            // even if a close throws.
            try {
                if (in != null) {
                    in.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException io) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return serviceResponse;
    }

    @SuppressLint("DefaultLocale")
    private HttpURLConnection OpenHttpConnection(String urlString, DownloadRequest request) throws IOException {
        KinsisLog.putInfo(TAG + " :: OpenHttpConnection : Request URL = " + urlString);
        URL url = new URL(urlString);
        url.openConnection();
        HttpURLConnection httpConn = Utility.getHttpOrHttpsURLConnection(url);

        // The media id is checked after the connection object is made but before connect, so an
        // empty id fails before any request is sent.
        if (TextUtils.isEmpty(request.getMessage().getMessageFile().getMediaId())) {
            throw new NullPointerException("media id can not be null or empty");
        }

        try {
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            // The stored session token, the media type and the media id are sent as request
            // headers; the GET request has no query string.
            httpConn.setRequestProperty("token".toLowerCase(), new SynomexPref(App.getInstance().getApplicationContext()).getToken());
            httpConn.setRequestProperty("downloadmediatype", "chatmedia");
            httpConn.setRequestProperty("mediaID", request.getMessage().getMessageFile().getMediaId());

            // The keepAlive system property applies to the whole process, so later
            // HttpURLConnection use also stops reusing connections.
            if (Build.VERSION.SDK_INT > 13) {
                httpConn.setRequestProperty("Connection", "close");
                System.setProperty("http.keepAlive", "false"); // JUST not reusing connection
            }

            httpConn.connect();

        } catch (Exception ex) {
            KinsisLog.sendExceptionLog(TAG + " :: OpenHttpConnection : Exception = " + ex.getMessage());
            // The original exception text goes only to the log; the caller sees a generic
            // IOException, which downloadMedia turns into a 400 result.
            throw new IOException("Error connecting");
        }
        return httpConn;
    }

    /**
     * Percentage rounded to the nearest whole number, e.g. 512000 of 1024000 bytes gives 0.5 * 100
     * = 50.
     */
    private int getProgressUpdate(long byteUploaded, long fileLength) {
        return Math.round(((float) byteUploaded / fileLength) * 100);
    }

    /**
     * Rebuilds the memory-cache entry, keyed by the message id string, so the thumbnail reflects
     * the downloaded file; audio and file messages are left out, and any old entry is removed
     * before the new bitmap, sized from the image_size dimension converted to pixels, is added.
     */
    private void updateBitmapInCacheForMediaMessage(Message message) {
        //Save bitmap in cache
        Bitmap bitmap = App.getInstance().getBitmapFromMemCache(String.valueOf(message.getId()));
        if (message.isAudioType() || message.isFileType()) return;
        if (bitmap != null) {
            App.getInstance().removeBitmapToMemoryCache(String.valueOf(message.getId()));
        }
        int size = (int) Utility.convertDpToPixel(App.getInstance().getResources().getDimension(R.dimen.image_size), App.getInstance().getApplicationContext());
        bitmap = AsyncImagePresenter.getBitmap(message, size);
        if (bitmap != null) {
            App.getInstance().addBitmapToMemoryCache(String.valueOf(message.getId()), bitmap);
        }
    }
}
