package com.synomex.delegate;

import android.content.Context;

/**
 * A model that writes itself to the local database.
 */
public interface ICacheable {

    int save(Context context);
}
