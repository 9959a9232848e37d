package com.synomex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of a picked file into a path on this device.
 */
public final class UriUtility {

    private UriUtility() {
    }

    /**
     * A file Uri gives its own path; a content Uri the file behind its "_data" column when that is
     * readable. Otherwise (documents and other providers) the content is copied into the app's
     * media folder under its display name and the copy's path is returned. Null when the Uri
     * cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String dataPath = queryDataPath(context, uri);
        if (dataPath != null && new File(dataPath).canRead()) {
            return dataPath;
        }
        String name = getDisplayName(context, uri);
        File dir = new File(Utility.getMediaDirPath(), "Picked");
        if (!Utility.makeDirectory(dir)) {
            return null;
        }
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[SynomexHelper.IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtility.printErrorMessage("UriUtility", e);
            return null;
        } finally {
            FileUtility.closeQuietly(in);
            FileUtility.closeQuietly(out);
        }
    }

    /** The "_data" column of a media Uri; null when there is none. */
    static String queryDataPath(Context context, Uri uri) {
        return queryString(context, uri, MediaStore.MediaColumns.DATA);
    }

    static String getDisplayName(Context context, Uri uri) {
        String name = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                ? queryString(context, uri, OpenableColumns.DISPLAY_NAME) : null;
        if (Utility.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (Utility.isEmpty(name)) {
            name = "file";
        }
        return new File(name).getName();
    }

    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage("UriUtility", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
