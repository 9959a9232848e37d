/*
 * Holds the chat wallpaper Uri the user picked and turns it into a Bitmap for a caller-supplied
 * callback. The Uri is set first and then process resolves it to a file path and decodes it. Other
 * methods build the "Wallpaper" folder under the app media directory and drop the current user's
 * stored ChatBG to restore the default look. The Uri lives in a singleton, so it persists across
 * screens until clearAllFields resets it.
 */
package com.synomex.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.synomex.App;
import com.synomex.dao.ChatBGDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.ChatBG;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.UriUtility;
import com.synomex.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChatBGManager {

    /**
     * Lazily created singleton; getInstance is synchronized, so only one instance is created.
     */
    static ChatBGManager mInstance = null;
    private Uri mWallpaperUri;
    private OnChatBGCallback mOnChatBGCallback;

    /**
     * @param onChatBGCallback
     *            the onChatBGCallback to set
     */
    public void setOnChatBGCallback(OnChatBGCallback onChatBGCallback) {
        this.mOnChatBGCallback = onChatBGCallback;
    }

    private ChatBGManager() {
    }

    /**
     * @return {@link ChatBGManager}
     */
    public static synchronized ChatBGManager getInstance() {
        if (mInstance == null) {
            mInstance = new ChatBGManager();
        }
        return mInstance;
    }
    
    /**
     * Only the wallpaper Uri is reset; the stored callback is kept.
     */
    public void clearAllFields() {
        mWallpaperUri = null;
    }
    
    public interface OnChatBGCallback {
        public void setChatBGBitmap(Bitmap chatBGBitmap);
    }

    /**
     * Decodes the selected wallpaper and hands the bitmap to the callback.
     * 
     * @param context
     * @param callback
     */
    public void process(Context context, OnChatBGCallback callback) {
        // Nothing happens, and the callback is not called, when no Uri was set or the Uri has no
        // file path.
        if (mWallpaperUri != null) {
            File wallPaperFile = getFile();
            if (wallPaperFile != null) {
                try {
                    // context must be an Activity; any other Context throws ClassCastException,
                    // which the generic catch below absorbs.
                    DisplayMetrics displayMetrics = Utility.getDisplayMetrics((Activity) context);
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;
                    // The bitmap comes from the file path alone, so the screen size read above
                    // does not change the decoded size.
                    Bitmap bitmap = ScalingUtility.decodeFile(wallPaperFile.getAbsolutePath());

                    if (bitmap != null && callback != null) {
                        // The callback passed in as an argument receives the bitmap, not the one
                        // stored by setOnChatBGCallback.
                        callback.setChatBGBitmap(bitmap);
                    }
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * @param uri
     * @param dstFilePath
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void copyFileToSandbox(Uri uri, String dstFilePath) throws FileNotFoundException, IOException {
        InputStream inputStream = App.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
        if (!TextUtils.isEmpty(dstFilePath) && uri != null) {
            OutputStream outputStream = new FileOutputStream(dstFilePath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            inputStream.close();
            outputStream.close();
        }
    }

    public Uri getWallpaperUri() {
        return mWallpaperUri;
    }

    /**
     * @param wallpaperUri
     */
    public void setWallpaperUri(Uri wallpaperUri) {
        this.mWallpaperUri = wallpaperUri;
    }
    
    /**
     * @return the file behind the wallpaper uri, or null if it has no path
     */
    private File getFile() {
        File file = null;
        // UriUtility.getPath can give null for a Uri without a file path, and in that case no File
        // is created.
        String filePath = UriUtility.getPath(App.getInstance().getApplicationContext(), mWallpaperUri);
        if (filePath == null) {
            return null;
        }
        
        file = new File(filePath);
        return file;
    }
    
    /**
     * @return absolute path of the wallpaper directory, or null on failure
     */
    public String getFileStorePath() {
        String fileStorePath = null;
        try {
            File mediaStoreDirPath = getWallPaperDirPath();
            // getWallPaperDirPath returns null when a directory cannot be made, so this throws and
            // the method returns null.
            fileStorePath = mediaStoreDirPath.getAbsolutePath();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileStorePath;
    }

    /**
     * @return wallpaper directory path
     */
    public File getWallPaperDirPath() {
        File wallPaperFile = null;
        File mediaStorageDir = Utility.getMediaDirPath();
        // The media directory is made first, then its "Wallpaper" subfolder. If either step fails,
        // null is returned.
        if (Utility.makeDirectory(mediaStorageDir)) {
            File wallpaperDir = new File(mediaStorageDir, "Wallpaper");
            if (Utility.makeDirectory(wallpaperDir)) {
                wallPaperFile = new File(wallpaperDir.getPath() + File.separator);
            }
        }
        return wallPaperFile;
    }
    
    /**
     * Restores the default chat background by removing the current user's stored one.
     */
    public void setDefaultChatBG() {
        ChatBGDAO chatBGDAO = new ChatBGDAO(App.getInstance().getApplicationContext());
        // Requires a logged-in user, since the lookup is keyed by the current user's id. When no
        // ChatBG is stored for that id, nothing is removed.
        String userId = AuthenticatedUser.currentUser().getUserId();
        ChatBG chatBG = chatBGDAO.getChatBGInfo(userId);
        if (chatBG != null) {
            chatBG.remove(App.getInstance().getApplicationContext());
        }
    }
  
    private class ChatBGTask extends AsyncTask<Uri, Integer, String> {

        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(Uri... params) {
            String fileUploadPath = null;
            try {
                copyFileToSandbox(params[0], getFileStorePath());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return fileUploadPath;
            } catch (IOException e) {
                e.printStackTrace();
                return fileUploadPath;
            }
            fileUploadPath = getFileStorePath();
            return fileUploadPath;
        }

        /**
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {

            clearAllFields();

        }
    }
}
