/*
 * Uploads client event logs as a "putLogs" request. The logs are either a JSON object passed to
 * the constructor or, when none was passed, whatever KinsisLog reads from its file. fire checks
 * the network and the listener, builds the payload on the calling thread, then queues only the
 * send on ChatManager.kinsisLogQueue with this object as the callback. On a response,
 * parseResponse deletes the file at Utility.getKinsisLogFilePath() only when the logs came from
 * the file, so caller-supplied logs never remove it.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.R;
import com.synomex.service.ChatManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.File;

import org.json.JSONObject;

public class KinsisPutLogClientEvent extends RESTClientRequest {
    /**
     * Caller-supplied logs. Null means buildPayload reads the logs from KinsisLog, and
     * parseResponse may delete the log file.
     */
    private JSONObject jsonObject;

    public KinsisPutLogClientEvent(Context context) {
        super(context);
    }
    public KinsisPutLogClientEvent(Context context, JSONObject JSONObject) { super(context); jsonObject = JSONObject;}

    @Override
    protected JSONObject buildPayload() {
        JSONObject jsonObject = null;
        try {

            // Typed as Object so the supplied JSONObject and the file reader's result can both
            // become the "ed" value.
            Object eventLogs = this.jsonObject;
            if (eventLogs == null) {
                eventLogs = KinsisLog.getKinsisLogFromFile();
            }
            jsonObject = new JSONObject();
            jsonObject.put("ed", eventLogs);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure reading the log file is rethrown to the caller. Any other failure while
            // building falls back to the base payload, which then carries no "ed" entry.
            if (this.jsonObject == null) throw new RuntimeException(e);
            jsonObject = super.buildPayload();
        }
        return jsonObject;
    }

    @Override
    protected String getEventName() {
        return "putLogs";
    }

    @Override
    public void fire() {
        // Without a network, the request reports error 2001 with the localized message and sends
        // nothing.
        if(Utility.isNetworkAvailable(context)){
            // A missing listener is reported as error -1 through onError before any payload is
            // built.
            if(getListener() == null){
                com.synomex.model.Error error = new com.synomex.model.Error(-1, "Web socket should not be null");
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
                return;
            }

            try{
                // buildPayload runs here on the caller's thread, so a file-read failure it
                // rethrows lands in the catch below as error 520.
                final JSONObject jsonObject = buildPayload();
                ChatManager.kinsisLogQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        fireAsyncTask(getEventName(), jsonObject, KinsisPutLogClientEvent.this);
                    }
                });

            } catch (Exception e) {
                LogUtility.printErrorMessage(ResetDefaultPasswordClientEvent.class.getSimpleName(), e);
                com.synomex.model.Error error = new com.synomex.model.Error(520, e.getMessage());
                onError(error.createJSONObject());
                KinsisLog.sendExceptionLog("KinsisPutLogClientEvent :: fire : Exception = " + e.getMessage());
            }} else {
            com.synomex.model.Error error = new com.synomex.model.Error(2001, context.getResources().getString(R.string.network_connection_unavailable));
            onError(error.createJSONObject());
        }
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        try {
            File file = Utility.getKinsisLogFilePath();
            boolean isDeleted = false;
            // The file is deleted only when no JSONObject was supplied. isDeleted stays false
            // otherwise, or when the path is null.
            if (file != null && this.jsonObject == null) isDeleted = file.delete();
            LogUtility.printInfoMessage(TAG + " : file deleted :: " + isDeleted + " :: " + rootJSON.toString());
        } catch (Exception e) {
           // Exceptions here are logged and reported to KinsisLog only; the listener hears nothing
           // more.
           KinsisLog.sendExceptionLog("KinsisPutLogClientEvent :: parseResponse : Exception =" + e.getMessage());
            e.printStackTrace();
        }
    }

}
