/*
 * Loads profile pictures and file thumbnails into ImageViews without blocking the calling thread.
 * Each display method first asks the App's in-memory bitmap cache; on a miss it cancels any task
 * already bound to the same view for a different key, installs a placeholder drawable that weakly
 * references a new task, and starts that task. BitmapWorkerTask reuses a thumbnail file on disk or
 * downloads it through SocketManager.getREST, then gets the bitmap from the app cache by key.
 * FileThumbnailTask downloads a small image over HttpURLConnection, Base64-encodes it, decodes it
 * with ScalingUtility and caches it. On completion a task sets its bitmap only if the view's
 * current drawable still points back to that same task.
 */
package com.synomex.backgroundtask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.displayer.FadeInBitmapDisplayer;
import com.synomex.displayer.RoundedBitmapDisplayer;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.SocketManager;
import com.synomex.utils.FileUtility;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Response;

public class AsyncImageLoader
{
    /**
     * Path segments placed between the org id and the image id in download URLs; profile downloads
     * use the large one and file thumbnails use the small one.
     */
    public static final String IMAGE_SMALL = "small";
    public static final String IMAGE_LARGE = "large";

    private static final String TAG = AsyncImageLoader.class.getSimpleName();
    /**
     * Keys that have already been faded in, shared by every loader instance and every
     * BitmapWorkerTask. The list is synchronized because tasks from different loaders reach it,
     * and nothing in this class removes entries, so the fade plays at most once per key while the
     * process lives.
     */
    private static final List<String> allDisplayedImages = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Used only to get Resources for decoding the placeholder bitmaps.
     */
    private Context context;

    public AsyncImageLoader(Context context)
    {
        this.context = context;
    }

    /**
     * Prefers the signed-in user's org id and falls back to params[1] only when the user has none.
     * Example: {"k"} gives the user's id even when it is null; {"k", "42"} gives "42" when the
     * user's id is null and the user's id when it is, say, "7". The currentUser() call is outside
     * the try, so a failure there reaches the caller.
     */
    private String getOrgId(String... params)
    {
        String imageOrgId = AuthenticatedUser.currentUser().getOrgID();
        try
        {
            // This empty branch keeps the user's id unchanged.
            if (params.length == 1 || (imageOrgId == null && params[1] == null))
            {
            }
            else if (imageOrgId == null && params[1] != null)
            {
                imageOrgId = params[1];

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return imageOrgId;
    }

    /**
     * An empty key shows a text drawable built from the name and starts no task. Otherwise a cache
     * hit is shown at once. A miss shows a round placeholder with two upper-cased characters of
     * the name while the task runs. The task receives only the key, so getOrgId always uses the
     * user's org id here.
     */
    public void displayImage(final String imageKey, final String name, final ImageView imageView)
    {
        try
        {
            if (TextUtils.isEmpty(imageKey))
            {
                TextDrawable drawable = TextDrawable.getTextDrawable(name);
                imageView.setImageDrawable(drawable);
            }
            else
            {
                App application = App.getInstance();
                Bitmap bitmap = application.getBitmapFromMemCache(imageKey);
                if (bitmap != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
                else
                {
                    // A false result means this view already has a task for the same key, so the
                    // current placeholder stays and no duplicate download starts.
                    if (cancelPotentialWork(imageKey, imageView))
                    {
                        final BitmapWorkerTask task = new BitmapWorkerTask(imageView, null);
                        TextDrawable.Builder builder = TextDrawable.builder().round().builder();
                        builder.set(TextDrawable.getTwoCharFromString(name).toUpperCase());
                        // The view must hold this drawable so that getBitmapWorkerTask can find
                        // the task later and onPostExecute can confirm it is still current.
                        final AsyncShapeDrawable asyncShapeDrawable = new AsyncShapeDrawable(task, builder);
                        imageView.setImageDrawable(asyncShapeDrawable);
                        task.execute(imageKey);
                    }
                }
            }
        }
        catch (OutOfMemoryError outOFMemory)
        {
            outOFMemory.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only keys that begin with the literal "thumb" are loaded, so "thumb_a" is fetched while "a",
     * "" and null show the placeholder resource directly. orgId becomes params[1], so getOrgId
     * uses it only when the user has no org id.
     */
    public void displayImages(String profileImageKey, String orgId, int placeHolderId, ImageView profileImage)
    {
        App application = App.getInstance();
        Bitmap bitmap = application.getBitmapFromMemCache(profileImageKey);
        if (!TextUtils.isEmpty(profileImageKey) && profileImageKey.startsWith("thumb"))
        {
            if (bitmap != null)
            {
                profileImage.setImageBitmap(bitmap);
            }
            else
            {
                if (cancelPotentialWork(profileImageKey, profileImage))
                {
                    final BitmapWorkerTask task = new BitmapWorkerTask(profileImage, null);
                    final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(context.getResources(), BitmapFactory.decodeResource(
                            context.getResources(), placeHolderId), task);
                    profileImage.setImageDrawable(asyncDrawable);
                    task.execute(profileImageKey, orgId);
                }
            }
        }
        else
        {
            profileImage.setImageResource(placeHolderId);
        }
    }

    /**
     * Chooses the placeholder first: a group that is a broadcast gets ic_broadcast, any other
     * group gets ic_groups, and everything else gets ic_people_picture. Unlike the other overload,
     * there is no empty or "thumb" check. An empty key still starts a task, whose doInBackground
     * returns null, so the placeholder stays.
     */
    public void displayImages(String profileImageKey, boolean isGroup, boolean isBroadcast,
                              ImageView profileImage)
    {
        int placeHolderId;
        if (isGroup)
        {
            if (isBroadcast)
            {
                placeHolderId = R.drawable.ic_broadcast;
            }
            else
            {
                placeHolderId = R.drawable.ic_groups;
            }
        }
        else
        {
            placeHolderId = R.drawable.ic_people_picture;
        }
        App application = App.getInstance();
        Bitmap bitmap = application.getBitmapFromMemCache(profileImageKey);

        if (bitmap != null)
        {
            profileImage.setImageBitmap(bitmap);
        }
        else
        {
            if (cancelPotentialWork(profileImageKey, profileImage))
            {
                final BitmapWorkerTask task = new BitmapWorkerTask(profileImage, null);
                final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(context.getResources(), BitmapFactory.decodeResource(
                        context.getResources(), placeHolderId), task);
                profileImage.setImageDrawable(asyncDrawable);
                task.execute(profileImageKey);
            }
        }
    }

    /**
     * Keys are compared ignoring case, so "ABC" and "abc" count as the same work. data is null
     * until doInBackground starts, so a task that is queued but not yet running is cancelled even
     * when its key matches.
     */
    private static boolean cancelPotentialWork(final String data, final ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            final String bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equalsIgnoreCase(data))
            {
                // With cancel(true), AsyncTask may interrupt the worker thread and will not
                // deliver a result through onPostExecute.
                bitmapWorkerTask.cancel(true);
            }
            else
            {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds the task from the view's current drawable. It returns null for a null view, for any
     * other drawable type (including a plain bitmap set after success) and when the weak reference
     * has been cleared.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(final ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
            else if (drawable instanceof AsyncShapeDrawable)
            {
                final AsyncShapeDrawable asyncDrawable = (AsyncShapeDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * An inner class so that it can call the outer loader's getOrgId and its synchronized
     * downloadProfileThumb. Its params are either [key] or [key, orgId].
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Volatile because it is written on the worker thread and read on the main thread by
         * cancelPotentialWork.
         */
        public volatile String data;
        private final WeakReference<ImageView> imageViewReference;
        private List<String> displayedImages;
        private RoundedBitmapDisplayer displayer;

        public BitmapWorkerTask(ImageView imageView, RoundedBitmapDisplayer displayer)
        {
            displayedImages = allDisplayedImages;
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.displayer = displayer;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Set before any other work so that cancelPotentialWork can recognise same-key work as
            // soon as the task runs.
            data = params[0];
            Bitmap bitmap = null;
            try
            {
                if (!TextUtils.isEmpty(data))
                {
                    String key = data;
                    // The local thumbnail path comes from the key alone, so an existing file for
                    // the key skips the network.
                    File fileToSave = Utility.generateLocalFilePathForThumbnail(key);
                    String imageOrgId = getOrgId(params);
                    // Example: with org id "42" and key "thumb_a", the URL is IMAGE_RELATIVE_URL
                    // followed by "42/large/thumb_a".
                    String url = AppConstant.IMAGE_RELATIVE_URL + imageOrgId + "/" + IMAGE_LARGE + "/" + key;
                    // The || short-circuit downloads only when the file is missing.
                    // downloadProfileThumb returns the saved path, or null on failure. The bitmap
                    // itself is then obtained through the app cache by key.
                    if (FileUtility.isFileExist(fileToSave) || downloadProfileThumb(url, fileToSave) != null)
                    {
                        bitmap = App.getInstance().addOrGetBitmapFromMemCache(key);
                    }
                    else
                    {
                        // Removes any leftover file so that a later call does not take it for a
                        // complete thumbnail and skip the download.
                        if (fileToSave != null && fileToSave.exists())
                        {
                            fileToSave.delete();
                        }
                    }
                }
            }
            catch (OutOfMemoryError outOFMemory)
            {
                outOFMemory.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A result from a cancelled task is discarded.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null)
            {
                ImageView imageView = imageViewReference.get();
                if (imageView != null)
                {
                    BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                    // Change bitmap only if this process is still associated with it
                    if ((BitmapWorkerTask.this == bitmapWorkerTask))
                    {
                        imageView.setImageBitmap(bitmap);
                        // The fade runs only the first time a key is shown by any task. Cache hits
                        // in the display methods set the bitmap directly without a fade.
                        boolean firstDisplay = !displayedImages.contains(data);
                        if (firstDisplay)
                        {
                            FadeInBitmapDisplayer.animate(imageView, 50);
                            displayedImages.add(data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a GET connection that follows redirects and sends Connection: close. On SDK above 13
     * it also sets the JVM-wide http.keepAlive property to false, which affects every
     * HttpURLConnection in the process. openConnection is outside the try, so its IOException
     * passes through unchanged. Failures inside the try, including a ClassCastException for a
     * non-HTTP URL, become IOException("Error connecting").
     */
    @SuppressLint("DefaultLocale")
    private HttpURLConnection OpenHttpConnection(String urlString) throws IOException
    {
        String generated_url_access_token = urlString;
        KinsisLog.putInfo("AsyncImageLoader :: OpenHttpConnection : Request URL = "
            + generated_url_access_token);
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        Utility.getHttpOrHttpsURLConnection(url);
        try
        {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");

            if (Build.VERSION.SDK_INT > 13)
            {
                /* Disable "http.keepAlive". */
                httpConn.setRequestProperty("Connection", "close");
                System.setProperty("http.keepAlive", "false");
            }

            httpConn.connect();

            return (httpConn);
        }
        catch (Exception ex)
        {
            throw new IOException("Error connecting");
        }
    }

    // This for only Profile Image download support
    private synchronized String downloadProfileThumb(String profileURL, File fileToSave)
    {
        String path = null;
        InputStream in = null;
        FileOutputStream fos = null;
        Response response = null;
        int mediaSize;
        try
        {
            // Returning here still runs the finally block, where every resource is still null.
            if (fileToSave == null)
            {
                return null;
            }
            String requestURL = profileURL;
            LogUtility.printDebugMessage(TAG + ":downloadProfileThumb : " + requestURL);
            response = SocketManager.getREST(requestURL);
            int responseCode = response.code();
            // OkHttp treats codes 200 to 299 as successful; any other code is logged and leaves
            // path null.
            if (response.isSuccessful())
            {
                // The same 32 KB size serves as both the BufferedOutputStream buffer and the read
                // chunk in copyStream.
                mediaSize = 32 * 1024; // 32 KB buffer
                in = response.body().byteStream();
                // writeBitmapToFile deletes the file when copying fails, so a false result here
                // leaves no partial file behind.
                if (writeBitmapToFile(in, fileToSave, mediaSize))
                {
                    path = fileToSave.getAbsolutePath();
                }
            }
            else
            {
                LogUtility.printErrorMessage(TAG + ":downloadProfileThumb : " + "can't connect to server :: response code: " + responseCode);
                KinsisLog.putError("AsyncImageLoader :: downloadProfileThumb : can't connect to server :: response code: " + responseCode);
            }
        }
        catch (IOException ex)
        {
            KinsisLog.sendExceptionLog("AsyncImageLoader :: downloadProfileThumb : IOException = " + ex.getMessage());
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            KinsisLog.sendExceptionLog("AsyncImageLoader :: downloadProfileThumb : Exception = " + ex.getMessage());
            ex.printStackTrace();
        }
        finally
        {
            // A close failure is only logged and does not change the returned path.
            try
            {
                if (in != null)
                {
                    in.close();
                }

                if (fos != null)
                {
                    fos.close();
                }

                // Closing the response releases its body and connection, even when the status was
                // not successful.
                if (response != null)
                {
                    response.close();
                }
            }
            catch (IOException e)
            {
                KinsisLog.sendExceptionLog("AsyncImageLoader :: downloadProfileThumb : IOException = " + e.getMessage());
            }
        }
        return path;
    }

    /**
     * File thumbnails use a generic file icon as their placeholder. They are cached under imageKey
     * but downloaded by thumbnailId. The task runs on AsyncImagePresenter.THREAD_POOL_EXECUTOR
     * instead of through execute.
     */
    public void loadFileImages(String imageKey, String thumbnailId, ImageView thumbnail)
    {
        final int placeHolderId = R.drawable.ic_editor_insert_drive_file;
        App application = App.getInstance();
        Bitmap bitmap = application.getBitmapFromMemCache(imageKey);

        if (bitmap != null)
        {
            thumbnail.setImageBitmap(bitmap);
        }
        else
        {
            if (cancelPotentialFileThumbnailWork(imageKey, thumbnail))
            {
                final FileThumbnailTask task = new FileThumbnailTask(thumbnail);
                final AsyncFileDrawable asyncDrawable =
                    new AsyncFileDrawable(context.getResources(), BitmapFactory.decodeResource(
                        context.getResources(), placeHolderId), task);
                thumbnail.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(AsyncImagePresenter.THREAD_POOL_EXECUTOR, imageKey, thumbnailId);
            }
        }
    }

    /**
     * Uses the same rules as cancelPotentialWork but finds only a FileThumbnailTask through
     * AsyncFileDrawable, so profile and file tasks never cancel each other.
     */
    private static boolean cancelPotentialFileThumbnailWork(final String data, final ImageView imageView)
    {
        final FileThumbnailTask fileThumbnailTask = getBitmapWorkerFileTask(imageView);

        if (fileThumbnailTask != null)
        {
            final String bitmapData = fileThumbnailTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equalsIgnoreCase(data))
            {
                fileThumbnailTask.cancel(true);
            }
            else
            {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Params are [imageKey, thumbnailId], and both must be non-empty or the result is null. The
     * download goes through OpenHttpConnection rather than SocketManager, and nothing is written
     * to disk, so the memory cache is the only store.
     */
    class FileThumbnailTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Written on the worker thread and read on the main thread by
         * cancelPotentialFileThumbnailWork.
         */
        public String data;
        private final WeakReference<ImageView> imageViewReference;

        public FileThumbnailTask(ImageView imageView)
        {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params)
        {
            data = params[0];
            Bitmap bitmap = null;
            try
            {
                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(params[1]))
                {
                    // Always uses the user's org id, with no fallback parameter.
                    String imageOrgId = AuthenticatedUser.currentUser().getOrgID();
                    // Example: with org "42" and thumbnailId "t9", this is IMAGE_RELATIVE_URL
                    // followed by "42/small/t9".
                    String generated_url_access_token = AppConstant.IMAGE_RELATIVE_URL + imageOrgId
                        + "/" + IMAGE_SMALL + "/" + params[1];
                    String imageURLData = downloadMediaThumb(generated_url_access_token);

                    bitmap = ScalingUtility.createBitmapByThumbnail(imageURLData);
                    if (bitmap != null)
                    {
                        App application = App.getInstance();
                        // data is non-empty here, so String.valueOf returns the key itself. A
                        // later loadFileImages call with the same imageKey is then a cache hit.
                        application.addBitmapToMemoryCache(String.valueOf(data), bitmap);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (isCancelled())
            {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null)
            {
                ImageView imageView = imageViewReference.get();
                if (imageView != null)
                {
                    FileThumbnailTask fileThumbnailTask = getBitmapWorkerFileTask(imageView);
                    // Change bitmap only if this process is still associated with it
                    if ((this == fileThumbnailTask))
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

        /**
         * Reads the whole body into memory in 1 KB chunks and returns it Base64-encoded with
         * DEFAULT flags, which insert line breaks. Only an exact 200 is accepted, so a 204 or 206
         * yields null. Exceptions also yield null. The early return still runs the finally block,
         * which closes the streams and disconnects.
         */
        private String downloadMediaThumb(String urlString)
        {
            String result = null;
            InputStream input = null;
            ByteArrayOutputStream bAOS = null;
            HttpURLConnection conn = null;
            try
            {
                conn = OpenHttpConnection(urlString);
                int responseCode = conn.getResponseCode();
                if (responseCode == 200)
                {
                    input = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int byteTotal = 0;
                    bAOS = new ByteArrayOutputStream();
                    int byteRead = -1;
                    while ((byteRead = input.read(buffer)) != -1)
                    {
                        bAOS.write(buffer, 0, byteRead);
                        byteTotal += byteRead;
                    }
                    result = Base64.encodeToString(bAOS.toByteArray(), Base64.DEFAULT);
                }
                else
                {
                    LogUtility.printErrorMessage(TAG + ":downloadMediaThumb : " + "can't connect to server :: response code: " + responseCode);
                    return null;
                }
            }
            catch (IOException e)
            {
                KinsisLog.sendExceptionLog("AsyncImageLoader :: downloadMediaThumb : IOException = " + e.getMessage());
                e.printStackTrace();
            }
            catch (Exception e)
            {
                KinsisLog.sendExceptionLog("AsyncImageLoader :: downloadMediaThumb : Exception = " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (input != null)
                    {
                        input.close();
                    }

                    if (bAOS != null)
                    {
                        bAOS.close();
                    }
                }
                catch (IOException e)
                {
                    KinsisLog.sendExceptionLog("AsyncImageLoader :: downloadMediaThumb : IOException = " + e.getMessage());
                }
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
            return result;
        }
    }

    /**
     * The file-task counterpart of getBitmapWorkerTask. It returns null unless the view currently
     * shows an AsyncFileDrawable whose task is still reachable.
     */
    private static FileThumbnailTask getBitmapWorkerFileTask(ImageView fileImageThumb)
    {
        if (fileImageThumb != null)
        {
            final Drawable drawable = fileImageThumb.getDrawable();
            if (drawable instanceof AsyncFileDrawable)
            {
                final AsyncFileDrawable asyncDrawable = (AsyncFileDrawable) drawable;
                return asyncDrawable.getBitmapWorkerFileTask();
            }
        }
        return null;
    }

    /**
     * A placeholder bitmap that also marks which FileThumbnailTask owns the view. The task is held
     * weakly, just as the task holds the view weakly, so neither keeps the other alive.
     */
    static class AsyncFileDrawable extends BitmapDrawable
    {
        private final WeakReference<FileThumbnailTask> fileThumbnailTaskReference;

        public AsyncFileDrawable(Resources res, Bitmap bitmap, FileThumbnailTask fileThumbnailTask)
        {
            super(res, bitmap);
            fileThumbnailTaskReference = new WeakReference<FileThumbnailTask>(fileThumbnailTask);
        }

        public FileThumbnailTask getBitmapWorkerFileTask()
        {
            return fileThumbnailTaskReference.get();
        }
    }

    /**
     * The bitmap placeholder used by both displayImages overloads. It links the view to its
     * BitmapWorkerTask through a weak reference.
     */
    static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The text placeholder used by displayImage. getBitmapWorkerTask recognises it in the same way
     * as AsyncDrawable.
     */
    static class AsyncShapeDrawable extends TextDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncShapeDrawable(BitmapWorkerTask bitmapWorkerTask, TextDrawable.Builder builder)
        {
            super(builder);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        /**
         * Builds a separate round TextDrawable whose colour ColorGenerator picks from the text.
         */
        public TextDrawable getDrawable(String text)
        {
            return builder().round().build(text, ColorGenerator.MY_BEEPS_COLOR.getColor(text));
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Reads chunks of up to mediaSize bytes until read returns -1, writing each one, then flushes.
     * It returns true only when the end of the stream is reached and the flush succeeds; an
     * exception inside the loop is printed and yields false. mediaSize must be positive, because a
     * zero length makes read return 0 every time and the loop never reaches -1.
     */
    private boolean copyStream(InputStream in, OutputStream out, int mediaSize) throws IOException
    {
        boolean result = false;
        int totalMediaSize = 0;
        int input = in.available();
        byte[] buffer = new byte[mediaSize];
        try
        {
            while (true)
            {
                input = in.read(buffer, 0, mediaSize);
                if (input == -1)
                {
                    break;
                }
                out.write(buffer, 0, input);
                totalMediaSize += input;
            }
            out.flush();
            result = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The FileOutputStream creates or truncates the file. Close failures are ignored. An exception
     * from opening the file or from copyStream propagates to the caller, but only after the
     * finally block has run.
     */
    private boolean writeBitmapToFile(InputStream in, File fileToSave, int mediaSize) throws Exception
    {
        boolean result = false;
        OutputStream out = null;
        try
        {
            out =
                new BufferedOutputStream(new FileOutputStream(fileToSave), mediaSize);
            result = copyStream(in, out, mediaSize);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception ex)
                {
                }
            }
            // Deletes the file whenever the copy did not finish, including when an exception was
            // thrown, so FileUtility.isFileExist never later finds a partial thumbnail.
            if (!result)
            {
                fileToSave.delete();
            }
        }
        return result;
    }
}
