/*
 * Static helpers for paths and files: name and extension parsing, existence, size and deletion
 * checks, a human-readable size, and MIME type lookup and classification. It also writes the
 * profile thumbnail and closes streams while logging errors. The path helpers build on
 * getFileName, so extensions are taken only from the last path segment.
 */
package com.synomex.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.synomex.App;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * File and MIME type helpers; all of them take null.
 */
public final class FileUtility {

    /**
     * Lowercase extensions; callers lowercase before looking them up.
     */
    private static final List<String> SUPPORTED_MEDIA_FORMATS = Arrays.asList("mp4", "3gp", "webm", "mkv", "m4v", "ts",
            "m4a", "aac", "mp3", "wav", "ogg", "amr");

    private FileUtility() {
    }

    public static boolean isFileExist(String path) {
        return !Utility.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExist(File file) {
        return file != null && file.exists();
    }

    public static boolean deleteFileFromPath(String path) {
        return isFileExist(path) && new File(path).delete();
    }

    /**
     * Last segment of the path; "" for null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no '/', lastIndexOf gives -1, so the whole string is returned. "a/b/c.txt" gives
        // "c.txt".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Extension without the dot; "" when there is none.
     */
    public static String getExtension(String fileName) {
        // Taking the name first keeps dots in folder names out. For "v1.2/readme", the name is
        // "readme", which has no dot, so the result is "".
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static long getFileSize(String path) {
        return isFileExist(path) ? new File(path).length() : 0;
    }

    /**
     * For example 1536 gives "1.5 KB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The exponent is floor(log base 1024 of size), capped at the TB index. For 5000000, log10
        // 6.70 / 3.01 is 2.23, which becomes 2, so 5000000 / 1048576 prints as "4.8 MB".
        int digitGroups = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        // Content Uris carry no usable extension, so the resolver is asked for the type.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return App.getInstance().getApplicationContext().getContentResolver().getType(uri);
        }
        String extension = getExtension(uri.getPath()).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // If MimeTypeMap does not know the extension, the JDK's name-based guess is used, which
        // may still return null.
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(getFileName(uri.getPath()));
    }

    public static boolean isImageFile(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isVideoFile(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isAudioFile(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /**
     * Whether the file at this path is video or audio that the media player reads, so that its
     * duration can be probed.
     */
    public static boolean havingSupportedVideoFormat(String path) {
        // "clip.MP4" matches after lowercasing; a name with no extension gives "", which is not in
        // the list.
        return SUPPORTED_MEDIA_FORMATS.contains(getExtension(path).toLowerCase());
    }

    /**
     * Writes the data as the profile thumbnail kept under this name (see Utility.getProfileThumbPath).
     */
    public static void writeDataToFile(byte[] data, String name) {
        // A null array or empty name writes nothing and leaves any existing thumbnail as it is.
        if (data == null || Utility.isEmpty(name)) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(Utility.getProfileThumbPath(name));
            out.write(data);
        } catch (IOException e) {
            LogUtility.printErrorMessage("FileUtility", e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Null is skipped and a failing close is logged, not thrown, so it can sit in a finally block
     * after a failed open.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtility.printErrorMessage("FileUtility", e);
            }
        }
    }
}
