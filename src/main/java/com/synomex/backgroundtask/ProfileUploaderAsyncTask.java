/*
 * Sends one photo upload in the background with OkHttp and reports the result to a
 * BaseFragment.OnUploadListener. doInBackground keeps the request so both outcomes can hand it
 * back. A failed HTTP status, a non-zero statusCode in the JSON body or any exception turns into
 * an Error. onPostExecute or onCancelled then passes the request and that Error, or null on
 * success, to the listener.
 */
package com.synomex.backgroundtask;

import android.os.AsyncTask;

import com.synomex.fragment.BaseFragment;
import com.synomex.model.Error;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.utils.LogUtility;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Uploads a profile or group photo as the raw body of a POST to the request's URL, with its
 * headers (token, key), then tells the listener on the main thread: a null error means success
 * (HTTP 200 with statusCode 0).
 */
class ProfileUploaderAsyncTask extends AsyncTask<ServiceRequest, Integer, Error> {

    /**
     * Milliseconds, applied separately to the connect, read and write phases.
     */
    private final int timeout;
    private final BaseFragment.OnUploadListener listener;
    /**
     * Set in doInBackground; if the task is cancelled before that runs, onCancelled reports a null
     * request.
     */
    private ServiceRequest request;

    ProfileUploaderAsyncTask(int timeout, BaseFragment.OnUploadListener listener) {
        this.timeout = timeout;
        this.listener = listener;
    }

    @Override
    protected Error doInBackground(ServiceRequest... params) {
        request = params[0];
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
            Request.Builder builder = new Request.Builder().url(request.getUrl())
                    .post(RequestBody.create(MediaType.parse("application/octet-stream"), new File(request.getFilePath())));
            for (Map.Entry<String, String> header : request.getHTTPHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            Response response = client.newCall(builder.build()).execute();
            // Read before the status check so its text is at hand.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                // A non-2xx reply reports the HTTP code and reason phrase.
                return new Error(response.code(), response.message());
            }
            // A body without statusCode gives -1, which counts as failure and returns the whole
            // body as the message.
            int statusCode = new JSONObject(body).optInt("statusCode", -1);
            return statusCode == 0 ? null : new Error(statusCode, body);
        } catch (Exception e) {
            LogUtility.printErrorMessage("ProfileUploaderAsyncTask", e);
            // Any exception, including a missing file or a body that isn't JSON, is reported as
            // code 400 with the exception's message.
            return new Error(400, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Error error) {
        listener.onUploadFinish(request, error);
    }

    @Override
    protected void onCancelled() {
        listener.onUploadFinish(request, new Error(460, "Task cancelled"));
    }
}
