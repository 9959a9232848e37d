/*
 * Requests an app URL for a message and returns the raw OkHttp Response directly to the caller
 * instead of using a listener. Any exception is logged, and fireTask then returns null.
 */
package com.synomex.synchronizer;

import android.content.Context;

import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

public class GetMessageAppUrlForMBAppsV2 extends RESTClientRequest{

    private String messageId;

    public GetMessageAppUrlForMBAppsV2(Context context, String messageId) {
        super(context);
        this.messageId = messageId;
    }

    @Override
    protected JSONObject buildPayload() {
        try {
            JSONObject jsonObject = constructEmitJSONObject(context);
            jsonObject.put("messageId", messageId);

            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.buildPayload();
    }

    /**
     * Callers must handle a null result, and, as OkHttp requires, must close a returned Response
     * once they have read its body.
     */
    public Response fireTask (){
        try {
            return fireAsyncTask(getEventName(), buildPayload());
        }catch (IOException ex){
            KinsisLog.sendExceptionLog("GetMessageAppUrlForMBAppsV2 :: fireTask : IOException = " +ex.getMessage());
            ex.printStackTrace();
            LogUtility.printErrorMessage(TAG,ex);
        }catch (Exception e){
            KinsisLog.sendExceptionLog("GetMessageAppUrlForMBAppsV2 :: fireTask : Exception = " +e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getEventName() {
        return "getAppUrlForMyBeepsAppsV2";
    }

}
