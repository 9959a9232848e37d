/*
 * Fetches earlier messages for a target from the server through LoadEarlierMessagesClientEvent,
 * writes the response body into the database through SynomexContentProvider, and then reports
 * success or failure to the listener on the UI thread. The errorCode field passes the outcome from
 * doInBackground to onPostExecute: -1 means success, 520 means no response, a null stream or an
 * exception, and any other value is the HTTP status of an unsuccessful response. The returned list
 * is never filled with messages; it is empty when the body had data and null otherwise, so the
 * messages themselves reach callers only through the database.
 */
package com.synomex.backgroundtask;

import android.content.Context;
import android.os.AsyncTask;

import com.synomex.App;
import com.synomex.R;
import com.synomex.database.SynomexContentProvider;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.LoadEarlierMessagesClientEvent;
import com.synomex.utils.KinsisLog;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

public class LoadEarlierMessageAsyncTask extends AsyncTask<String, Void, ArrayList<Message>> {

    private Context context;
    private ChatManager.ILoadMoreMessageListener listener;
    private int count, targetType;
    private int errorCode = -1;

    public LoadEarlierMessageAsyncTask(Context context, int count, int target, ChatManager.ILoadMoreMessageListener listener) {
        this.context = context;
        this.count = count;
        this.targetType = target;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Message> doInBackground(String... params) {
        ArrayList<Message> list = null;
        Response response = null;
        try {
            LoadEarlierMessagesClientEvent loadEarlierMessagesClientEvent = new LoadEarlierMessagesClientEvent(context, params[0], count ,targetType);
            response = loadEarlierMessagesClientEvent.fireTask();
            if (response != null) {
                if (response.isSuccessful()) {
                    InputStream inputStream = response.body().byteStream();
                    if (inputStream != null) {
                        // A single read tests whether the body holds data; an empty body leaves
                        // the list null and errorCode at -1, so the listener is still told of
                        // success.
                        if (inputStream.read() != -1) {
                            list = new ArrayList<Message>();
                            SynomexContentProvider.getInstance().writeDataToDatabase(inputStream);
                        }
                    } else {
                        errorCode = 520;
                    }
                }else {
                    errorCode = response.code();
                }
            } else {
                errorCode = 520;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 520;
        } finally {
            // The body is closed in every case, including after an exception, to release the
            // response.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<Message> messages) {
        try {
            // Only the 520 cases are logged; an HTTP failure status is not logged here.
            if (errorCode == 520) {
                KinsisLog.sendLoadMoreErrorLog("Exception while loading from server");
            }

            // Every failure, whatever its stored code, reaches the listener as an Error with code
            // 520 and the generic loading-error string.
            if (!isCancelled() && errorCode == -1) {
                if (listener != null) listener.onDidLoadSuccess(messages);
            } else {
                // Falls back to the application context when none was passed, so the error string
                // can still be read.
                context = context == null ? App.getInstance().getApplicationContext() : context;
                Error error = new Error(520, context.getResources().getString(R.string.error_msg_error_loading_messages));
                if (listener != null) listener.onDidLoadError(error);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
