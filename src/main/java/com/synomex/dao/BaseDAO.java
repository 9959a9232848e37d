package com.synomex.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Superclass of the DAOs: holds the context through which they reach the content provider.
 */
public abstract class BaseDAO {

    private final Context context;

    public BaseDAO(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** Inserts the held object; returns its new row id. */
    public abstract int save() throws Exception;

    public abstract void update() throws Exception;

    public abstract boolean remove() throws Exception;
}
