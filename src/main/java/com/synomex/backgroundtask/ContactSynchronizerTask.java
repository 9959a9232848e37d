/*
 * Runs ContactSynchronizer's sync on a background thread with the first ExecutionMode passed,
 * publishing no progress and returning null.
 */
package com.synomex.backgroundtask;

import android.os.AsyncTask;

import com.synomex.synchronizer.ContactSynchronizer;
import com.synomex.synchronizer.SynchronizerBase;

public class ContactSynchronizerTask extends AsyncTask<SynchronizerBase.ExecutionMode, String, String> {
    @Override
    protected String doInBackground(SynchronizerBase.ExecutionMode... params) {
        SynchronizerBase.ExecutionMode mode = params[0];
        ContactSynchronizer.getInstance().sync(mode);
        return null;
    }
}
