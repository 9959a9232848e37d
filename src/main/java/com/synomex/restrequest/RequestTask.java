/*
 * Runs one ServiceRequest over HTTP with OkHttp on an AsyncTask and passes the result to the
 * request's manager callback on the main thread. doInBackground sends the request through fetch
 * and turns the outcome into a ServiceResponse: the body on a 2xx reply, or else an error text.
 * onPostExecute then calls onFailure when the task was cancelled or an error text is set, and
 * onSuccess otherwise. The request is kept in a field because the background step and the
 * main-thread step both need it.
 */
package com.synomex.restrequest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.LogUtility;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a ServiceRequest in the background and reports the outcome to its manager callback on the
 * main thread: onFailure when cancelled or an error text is set, else onSuccess.
 */
public class RequestTask extends AsyncTask<ServiceRequest, String, ServiceResponse> {

    /**
     * Used both for network failures and for non-2xx replies.
     */
    public static final String REQUEST_TIMEDOUT = "Unable to connect server. Please try again.";
    public static final String ERROR_OCCURED_ON_SERVER = "An error occured on server.";
    private final static String CLASSTAG = RequestTask.class.getSimpleName();
    /**
     * Set in doInBackground and read in onPostExecute; an AsyncTask runs only once, so it holds
     * that one request.
     */
    private ServiceRequest serviceRequest;

    @Override
    protected ServiceResponse doInBackground(ServiceRequest... serviceRequests) {
        // Only the first request is used; at least one must be passed.
        serviceRequest = serviceRequests[0];
        ServiceResponse serviceResponse = new ServiceResponse();
        // The UI callback and tag go into the response so the receiver can tell which request it
        // answers.
        serviceResponse.setIuiCallBack(serviceRequest.getIuiCallBack());
        serviceResponse.setServiceRequestTag(serviceRequest.tag);
        LogUtility.printInfoMessage("Request URL = " + serviceRequest.getUrl());
        LogUtility.printInfoMessage("Request Body = " + serviceRequest.getAdditionalHTTPBody());
        try {
            Response response = fetch(serviceRequest);
            // The status code is stored even when the reply is not a success.
            serviceResponse.setResponseCode(response.code());
            // A non-2xx reply is reported with the same connect-failure text as an IOException.
            if (response.isSuccessful()) {
                // The body can be read only once, so it is read here into a String before the
                // response is closed.
                serviceResponse.setResponseString(response.body().string());
            } else {
                serviceResponse.setErrorMsg(REQUEST_TIMEDOUT);
            }
            response.close();
        } catch (IOException e) {
            LogUtility.printErrorMessage(CLASSTAG, e);
            serviceResponse.setErrorMsg(REQUEST_TIMEDOUT);
        } catch (Exception e) {
            LogUtility.printErrorMessage(CLASSTAG, e);
            serviceResponse.setErrorMsg(ERROR_OCCURED_ON_SERVER);
        }
        return serviceResponse;
    }

    @Override
    protected void onPostExecute(ServiceResponse result) {
        // An empty or null error text counts as success, even if the body is empty.
        if (isCancelled() || !TextUtils.isEmpty(result.getErrorMsg())) {
            LogUtility.printErrorMessage(CLASSTAG + ":onPostExecute - " + result.getErrorMsg());
            serviceRequest.getManagerCallback().onFailure(result);
        } else {
            serviceRequest.getManagerCallback().onSuccess(result);
        }
    }

    /**
     * The stored token goes in a "token" header; headers the request carries are added after it.
     */
    private Response fetch(ServiceRequest request) throws IOException {
        // With no content type set on the request, JSON in UTF-8 is used.
        String contentType = TextUtils.isEmpty(request.getContentType()) ? "application/json; charset=utf-8" : request.getContentType();
        Request.Builder requestBuilder = new Request.Builder().url(request.getUrl());
        // Only GET (in any case) is sent without a body; any other method, such as "PUT", is sent
        // as a POST.
        if ("GET".equalsIgnoreCase(request.getHTTPMethod())) {
            requestBuilder.get();
        } else {
            // A null body is sent as an empty string.
            String body = request.getAdditionalHTTPBody() == null ? "" : request.getAdditionalHTTPBody();
            requestBuilder.post(RequestBody.create(MediaType.parse(contentType), body));
        }
        // header() replaces any earlier value, so a "token" header carried by the request
        // overrides this stored token, because it is added after.
        requestBuilder.header("token", new SynomexPref(App.getInstance().getApplicationContext()).getToken());
        for (Map.Entry<String, String> header : request.getHTTPHeaders().entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        // execute() blocks until the reply arrives, which is why this runs in doInBackground; each
        // call builds a new client.
        return new OkHttpClient().newCall(requestBuilder.build()).execute();
    }
}
