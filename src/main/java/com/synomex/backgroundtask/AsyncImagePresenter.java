/*
 * Loads thumbnails for chat messages off the UI thread and shows them in an ImageView.
 * loadChatImages serves a bitmap from the app memory cache when it can. Otherwise it shows a
 * placeholder wrapped in an AsyncDrawable that points back to a new task, so a recycled view can
 * find and cancel stale work. The task's doInBackground gets a bitmap in one of three ways: from
 * the stored thumbnail, from the local media file, or by downloading a small thumbnail that is
 * then saved as Base64 on the message file. It caches the result under the message id, and
 * onPostExecute sets it only if the view is still alive.
 */
package com.synomex.backgroundtask;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.utils.FileUtility;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImagePresenter extends
        AsyncTask<Message, Void, Bitmap> {
    private static final String TAG = AsyncImagePresenter.class.getSimpleName();
    /**
     * Held weakly so a pending task does not keep a view alive. It wraps null when built by
     * downloadThumbImage, which makes onPostExecute skip the view.
     */
    private WeakReference<ImageView> weakImageView;
    private int imageSize;
    /**
     * Id of the message this task loads, set at the start of doInBackground. cancelPotentialWork
     * compares it to tell whether a view's pending task is for the same message.
     */
    private long _id;

    public AsyncImagePresenter(ImageView imageView, int imageSize) {
        this.imageSize = imageSize;
        // Use a WeakReference to ensure the ImageView can be garbage collected
        weakImageView = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Message... params) {
        _id = params[0].id;
        Bitmap bitmap = App.getInstance().getBitmapFromMemCache(String.valueOf(params[0].id));
        if (bitmap == null) {
            try {
                // File and audio messages are drawn from the stored thumbnail value only; no media
                // file decode or download is tried for them.
                if (params[0].isFileType() || params[0].isAudioType()) {
                    bitmap = ScalingUtility.createBitmapByThumbnail(params[0].getMessageFile().getThumbnail());
                } else {
                    bitmap = getOrDownloadMediaThumb(params[0]);
                }
                // Only non-null results are cached, so a failed load is tried again the next time
                // the message is bound.
                if (bitmap != null) {
                    App.getInstance().addBitmapToMemoryCache(String.valueOf(params[0].id), bitmap);
                }
            } catch (Exception e) {
                // A failure returns whatever bitmap was obtained so far, which is null when the
                // load itself failed.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap value) {
        // A null result leaves the placeholder in place.
        if (value != null) {
            if (weakImageView != null && weakImageView.get() != null) { // check null)
                ImageView imageView = weakImageView.get();
                imageView.setImageBitmap(value);
            }
        }
    }

    private Bitmap getOrDownloadMediaThumb(Message message) {
        Bitmap bitmap = null;
        String filePath = message.getMessageFile().getThumbnail();
        // An existing local media file wins. Otherwise only a thumbnail value starting with
        // "thumb" is treated as a server file name to download; anything else yields null.
        if (FileUtility.isFileExist(message.getMessageFile().getPath())) {
            bitmap = getBitmap(message, imageSize);
        } else if (TextUtils.isEmpty(filePath) || !filePath.startsWith("thumb")) {
            return null;
        } else {
            // The URL joins the image base, the signed-in user's organisation id, the small size
            // folder and the thumbnail file name.
            String urlString = AppConstant.IMAGE_RELATIVE_URL + AuthenticatedUser.currentUser().getOrgID() + "/small/" + message.getMessageFile().getThumbnail();
            downloadMediaThumb(urlString, message);
            // On success downloadMediaThumb has replaced the thumbnail with Base64 image data, so
            // this decodes the fresh data. On failure the thumbnail still holds the file name.
            bitmap = ScalingUtility.createBitmapByThumbnail(message.getMessageFile().getThumbnail());
        }
        return bitmap;
    }

    /**
     * Decodes a preview from the local media file by message type. Type 1 is decoded from the file
     * scaled by imageSize, type 2 gets a video frame thumbnail, and any other type returns null.
     * Errors, OutOfMemoryError included, are printed and give null.
     */
    public static Bitmap getBitmap(Message message, int imageSize) {
        Bitmap bitmap = null;
        try {
            switch (message.getType()) {
                case 1:
                    String ImageFullPath = message.getMessageFile().getPath();
                    bitmap = ScalingUtility.decodeFile(ImageFullPath, imageSize);
                    break;
                case 2:
                    // The micro thumbnail kind is used until the media is uploaded, then the
                    // larger mini kind.
                    int kind = MediaStore.Images.Thumbnails.MICRO_KIND;

                    if (message.getMessageFile().isMediaUploaded())
                        kind = MediaStore.Images.Thumbnails.MINI_KIND;

                    bitmap = ThumbnailUtils
                            .createVideoThumbnail(
                                    message.getMessageFile().getPath(),
                                    kind);
                    break;

                default:
                    break;
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Binds a message thumbnail to a possibly recycled view. If the view still carries a task for
     * message 7 and message 7 is bound again, cancelPotentialWork returns false and nothing
     * restarts. If message 8 is bound instead, the old task is cancelled and a new one starts.
     */
    public void loadChatImages(ImageView imgViewPlaceHolder, Message messageForm, int imageSize) {
        Bitmap bitmap = App.getInstance().getBitmapFromMemCache(String.valueOf(messageForm.id));
        if (bitmap != null) {
            // Even on a cache hit, a pending task for another message is cancelled, or it could
            // later overwrite this bitmap.
            AsyncImagePresenter.cancelPotentialWork(messageForm.getId(), imgViewPlaceHolder);
            imgViewPlaceHolder.setImageBitmap(bitmap);
        } else if (AsyncImagePresenter.cancelPotentialWork(messageForm.getId(), imgViewPlaceHolder)) {
            // A non-empty thumbnail that does not start with "thumb" is decoded as an immediate
            // placeholder. A server file name or an empty value falls back to the bundled
            // placeholder drawable.
            if (!TextUtils.isEmpty(messageForm.getMessageFile().getThumbnail()) && !messageForm.getMessageFile().getThumbnail().startsWith("thumb")) {
                bitmap = ScalingUtility.createBitmapByThumbnail(messageForm.getMessageFile().getThumbnail());
            } else {
                bitmap = BitmapFactory.decodeResource(App.getInstance().getApplicationContext().getResources(), R.drawable.placeholder_thumbnail);
            }
            final AsyncImagePresenter task = new AsyncImagePresenter(imgViewPlaceHolder, imageSize);
            // The drawable holds the task, so later calls on the same view can find it through
            // getBitmapWorkerTask.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(App.getInstance().getApplicationContext().getResources(), bitmap, task);
            if (asyncDrawable instanceof BitmapDrawable) {
                imgViewPlaceHolder.setImageDrawable(asyncDrawable);
            }
            try {
                // The thread pool executor lets several rows load in parallel instead of one after
                // another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageForm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Placeholder drawable that links an ImageView to the task filling it. The task is held weakly
     * so the drawable does not keep it alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<AsyncImagePresenter> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, AsyncImagePresenter bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<AsyncImagePresenter>(bitmapWorkerTask);
        }

        public AsyncImagePresenter getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Runs the loader with no view, only for its side effects. The bitmap goes into the memory
     * cache, and for thumbnails that are server names the downloaded data is saved on the message
     * file. The size comes from the image_size_250 dimension.
     */
    public static void downloadThumbImage(Message message) {
        int imgSize = (int) App.getInstance().getResources().getDimension(R.dimen.image_size_250);
        final AsyncImagePresenter task = new AsyncImagePresenter(null, imgSize);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the caller should start a new task. That is the case when no task is
     * attached to the view, or when the attached one is for another id (or has _id -1) and has
     * just been cancelled. Returns false when the attached task already loads this id.
     */
    private static boolean cancelPotentialWork(long id, ImageView imageView) {
        final AsyncImagePresenter bitmapWorkerTask = getBitmapWorkerTask(imageView);
        boolean isCancelTask = true;
        if (bitmapWorkerTask != null) {
            final long _id = bitmapWorkerTask._id;
            if (_id == -1 || _id != id) {
                bitmapWorkerTask.cancel(true);
            } else {
                isCancelTask = false;
            }
        }
        return isCancelTask;
    }

    private static AsyncImagePresenter getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Opens a GET connection that follows redirects and allows no user interaction. Above SDK 13
     * it asks for the connection to close and turns off keep-alive through a process-wide system
     * property. Any failure after the URL is built is logged and rethrown as a plain IOException.
     */
    @SuppressLint("DefaultLocale")
    private HttpURLConnection OpenHttpConnection(String urlStr)
            throws IOException {
        KinsisLog.putInfo(TAG + " :: " + "OpenHttpConnection : " + "Request URL: " + urlStr);
        URL url;
        URLConnection conn;
        url = new URL(urlStr);
        conn = url.openConnection();
        Utility.getHttpOrHttpsURLConnection(url);
        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");

            // Disable persistent connections
            if (Build.VERSION.SDK_INT > 13) {
                httpConn.setRequestProperty("Connection", "close");
                System.setProperty("http.keepAlive", "false");
            }
            httpConn.connect();
            return httpConn;
        } catch (final Exception ex) {
            KinsisLog.sendExceptionLog(TAG + " :: " + "OpenHttpConnection : " + "Exception = " + ex.getMessage());
            throw new IOException("Error connecting");
        }
    }

    /**
     * Buffers the whole response body, stores it Base64-encoded (DEFAULT flags, so with line
     * breaks) as the message file's thumbnail and persists the file record. Returns that string.
     * On a non-200 reply or an error before encoding it returns null and leaves the message
     * unchanged.
     */
    private String downloadMediaThumb(String url, Message message) {
        InputStream in = null;
        String mediaFilePath = null;
        ByteArrayOutputStream bytesOut = null;
        HttpURLConnection mHttpURLConnection = null;
        try {
            // open connection
            mHttpURLConnection = OpenHttpConnection(url);
            int responseCode = mHttpURLConnection.getResponseCode();
            LogUtility.printDebugMessage(TAG + ":downloadMediaThumb : " + url);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogUtility.printErrorMessage(TAG + ":downloadMediaThumb : " + "can't connect to server :: response code: " + responseCode);
                return null;
            }
            in = mHttpURLConnection.getInputStream();
            // Reads in 1 KB chunks until end of stream; the full image sits in memory before
            // encoding.
            byte[] buffer = new byte[1024];
            int totalByteWrite = 0;
            bytesOut = new ByteArrayOutputStream();

            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                bytesOut.write(buffer, 0, bytesRead);
                totalByteWrite += bytesRead;
            }
            mediaFilePath = Base64.encodeToString(bytesOut.toByteArray(), Base64.DEFAULT);
            message.getMessageFile().setThumbnail(mediaFilePath);
            message.getMessageFile().update(App.getInstance().getApplicationContext());
        } catch (final IOException e) {
            KinsisLog.sendExceptionLog(TAG + " :: " + "downloadMediaThumb : " + "IOException = " + e.getMessage());
            e.printStackTrace();
        } catch (final Exception e) {
            KinsisLog.sendExceptionLog(TAG + " :: " + "downloadMediaThumb : " + "Exception = " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Streams are closed and the connection disconnected on every path, including the
            // early non-200 return.
            try {
                if (in != null)
                    in.close();
                if (bytesOut != null) {
                    bytesOut.close();
                }
            } catch (final IOException e) {
                KinsisLog.sendExceptionLog(TAG + " :: " + "downloadMediaThumb : " + "IOException = " + e.getMessage());
            }
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        }
        return mediaFilePath;
    }
}
