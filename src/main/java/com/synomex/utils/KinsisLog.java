/*
 * Builds log records as JSON objects with keys lt (type), ld (text), ot (message ID), bv (device
 * and app version) and ts (current time in milliseconds). The put methods append records as one
 * JSON line each to a local file, via a background queue. The send methods skip the file and fire
 * a put-log client event straight away. Most put methods run only when the current user has
 * logging enabled; the putLogNewMessage overloads skip that check. The two-argument
 * putLogNewMessage also sets the user's canSendLog flag, which a successful upload clears again.
 * getKinsisLogFromFile reads the file back into an array, and the getLogMessage methods format
 * description strings for received, sent and synced messages.
 */
package com.synomex.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.KinsisPutLogClientEvent;
import com.synomex.synchronizer.RefreshTokenV2Task;
import com.synomex.synchronizer.WebSocketClientEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KinsisLog {

    /**
     * Source codes written into the "src=" field of the description strings below.
     */
    public static final int LOG_MSG_FRM_SYNC = 1;
    public static final int LOG_MSG_FRM_EMIT = 2;
    public static final int LOG_MSG_FRM_APN = 3;
    public static final int LOG_MSG_FRM_SENT = 4;

    private static final String TAG = "KinsisLog";

    /**
     * Put methods only queue a file write. Nothing is sent over the network from here.
     */
    public static void putError(String message) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.ERROR, message, null);
        }
    }

    public static void putInfo(String message) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.INFORMATION, message, null);
        }
    }

    public static void putLogMessage(String message) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.LOG_MESSAGE, message, null);
        }
    }

    /**
     * Unlike the two-argument overload, this one writes without enabling canSendLog.
     */
    public static void putLogNewMessage(String message) {
        putLogs(AppConstant.KinsisLogType.LOG_NEW_MESSAGE, message, null);
    }


    public static void putWarning(String message) {
        if (isEnabledLogin())
            putLogs(AppConstant.KinsisLogType.WARNING, message, null);
    }

    public static void putError(String message, String messageId) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.ERROR, message, messageId);
        }
    }

    public static void putInfo(String message, String messageId) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.INFORMATION, message, messageId);
        }
    }

    public static void putLogMessage(String message, String messageId) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.LOG_MESSAGE, message, messageId);
        }
    }

    /**
     * Sets and persists canSendLog before queuing the write.
     */
    public static void putLogNewMessage(String message, String messageId) {
        enableSendLog();
        putLogs(AppConstant.KinsisLogType.LOG_NEW_MESSAGE, message, messageId);
    }

    /**
     * Passes any caller-chosen type code through, under the same logging-enabled check.
     */
    public static void putError(int lt, String message, String messageId) {
        if (isEnabledLogin()) {
            putLogs(lt, message, messageId);
        }
    }

    public static void putWarning(String message, String messageId) {
        if (isEnabledLogin()) {
            putLogs(AppConstant.KinsisLogType.WARNING, message, messageId);
        }
    }


    /**
     * Send methods bypass both the logging-enabled check and the file, firing an upload right
     * away.
     */
    public static void sendExceptionLog(String message) {
        sendKinsisLog(AppConstant.KinsisLogType.ERROR, message);
    }

    public static void sendLoadMoreErrorLog(String message) {
        sendKinsisLog(AppConstant.KinsisLogType.LOG_LOAD_MORE, message);
    }

    public static void sendManualLogoutLog(String message) {
        sendKinsisLog(AppConstant.KinsisLogType.MANUAL_LOGOUT, message);
    }

    public static void sendUserLogoutLog(String message) {
        sendKinsisLog(AppConstant.KinsisLogType.USER_LOGOUT, message);
    }

    /**
     * Null or empty text is dropped without building or sending a record.
     */
    private static void sendKinsisLog(int lt, String message) {
        try {
            if (TextUtils.isEmpty(message)) {
                return;
            }
            JSONObject jObjt = constructLogsJSONObj(lt, message, null);
            if (jObjt != null) {
                callPutLogApi(jObjt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires the upload with a null record object.
     */
    public static void callPutLogApi() {
        callPutLogApi(null);
    }

    private static void callPutLogApi(JSONObject jObjt) {
        try {
            // While the token refresh task is running nothing is fired, and the record is
            // discarded rather than queued.
            if (!RefreshTokenV2Task.getInstance(App.getInstance().getApplicationContext()).isRunning()) {
                Context context = App.getInstance().getApplicationContext();
                KinsisPutLogClientEvent clientEvent = new KinsisPutLogClientEvent(context, jObjt);
                clientEvent.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object response, WebSocketClientEvent clientEvent) {
                        // Only a successful response clears canSendLog; on an error the flag keeps
                        // its value.
                        if (error == null)
                            disableSendLog();
                    }
                });
                clientEvent.fire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a logged-in user. Otherwise it persists the cleared flag through the
     * application context.
     */
    public static void disableSendLog() {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user != null) {
            user.setCanSendLog(false);
            user.update(App.getInstance().getApplicationContext());
        }
    }


    public static void enableSendLog() {
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user != null) {
            user.setCanSendLog(true);
            user.update(App.getInstance().getApplicationContext());
        }
    }


    /**
     * When messageId is null, org.json's put leaves "ot" out of the object. bv joins Build.DEVICE
     * and the app version name with a colon.
     */
    private static JSONObject constructLogsJSONObj(int lt, String message, String messageId) throws JSONException {
        Context context = App.getInstance().getApplicationContext();
        JSONObject jObjt = new JSONObject();
        jObjt.put("lt", lt);
        jObjt.put("ld", message);
        jObjt.put("ot", messageId);
        jObjt.put("bv", Build.DEVICE + ":" + Utility.getVersionName(context));
        jObjt.put("ts", SynomexHelper.getCurrentDateTimeInMS());
        return jObjt;
    }

    /**
     * Returns as soon as the write is queued, so the file may not contain the record yet. JSON
     * errors are printed and the record is lost.
     */
    private static void putLogs(int lt, String message, String messageId) {
        try {
            JSONObject jObjt = constructLogsJSONObj(lt, message, messageId);
            writeKinsisLogInFile(jObjt);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the file in append mode and writes one record per line. getKinsisLogFromFile depends
     * on this line-per-object layout.
     */
    private static void writeLogs(File file, JSONObject jObjt) {
        if (jObjt != null) {
            FileWriter fwp = null;
            BufferedWriter bwp = null;
            try {
                if (!file.exists())
                    file.createNewFile();
                fwp = new FileWriter(file, true);
                bwp = new BufferedWriter(fwp);
                bwp.append(jObjt.toString());
                bwp.newLine();
                bwp.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bwp != null)
                        bwp.close();
                    if (fwp != null)
                        fwp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes run on ChatManager.kinsisLogQueue, so they happen off the caller's thread in posting
     * order. If the log file path is null, the record is skipped.
     */
    private static void writeKinsisLogInFile(final JSONObject jObjt) {
        ChatManager.kinsisLogQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                File file = Utility.getKinsisLogFilePath();
                if (file != null) {
                    writeLogs(file, jObjt);
                }
            }
        });
    }

    /**
     * Checks for a null user before reading the enabled flag, so logging calls made before login
     * become no-ops.
     */
    private static boolean isEnabledLogin() {
        return AuthenticatedUser.currentUser() != null && AuthenticatedUser.currentUser().isEnabledLog();
    }

    /**
     * Reports the flag that enableSendLog and disableSendLog set.
     */
    private static boolean canSendLog() {
        return AuthenticatedUser.currentUser().canSendLog();
    }

    /**
     * A missing file yields an empty array. Lines that fail to parse are skipped, so one damaged
     * line does not lose the rest. The file itself is left unchanged.
     */
    public static JSONArray getKinsisLogFromFile() {

        JSONArray logJSONArray = new JSONArray();

        //If the log file exists, read one JSON object per line
        BufferedReader bufferedReader = null;

        try {
            File kinsisLogsFile = Utility.getKinsisLogFilePath();
            if (FileUtility.isFileExist(kinsisLogsFile)) {
                bufferedReader = new BufferedReader(new FileReader(kinsisLogsFile));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    try {
                        JSONObject jObjt = new JSONObject(line);
                        logJSONArray.put(jObjt);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (FileNotFoundException e) {
            LogUtility.printErrorMessage("KinsisLog : file not found error");
            e.printStackTrace();

        } catch (IOException e) {
            LogUtility.printErrorMessage("KinsisLog : read  init file error");
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();

                } catch (IOException e) {
                    LogUtility.printErrorMessage("KinsisLog : buffer reader close error");
                    e.printStackTrace();
                }
            }
        }
        return logJSONArray;
    }

    /**
     * size is the length of the message data, or 0 when the text or its data is missing or empty;
     * data "hello" gives size=5. The time shown is the moment of logging, converted to UTC.
     */
    private static String getLogMessageFromEmit(Message message) {
        return String.format("Log Messages from EMIT:: src=%d, MessageID=%s, EmitReceivedTime=%s, size=%d",
                LOG_MSG_FRM_EMIT, message.getMessageId(), Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS()), (message.getMessageText() != null && !TextUtils.isEmpty(message.getMessageText().getMsgData())) ? message.getMessageText().getMsgData().length() : 0);
    }

    private static String getLogMessageFromAPN(Message message) {
        return String.format("Log Messages from APN:: src=%d, MessageID=%s, APNReceivedTime=%s, size=%d",
                LOG_MSG_FRM_APN, message.getMessageId(), Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS()), (message.getMessageText() != null && !TextUtils.isEmpty(message.getMessageText().getMsgData())) ? message.getMessageText().getMsgData().length() : 0);
    }

    /**
     * Unlike the receive formats, this one uses the message's creation and server-received dates.
     * A null serverResponse is printed as an empty string.
     */
    private static String getLogMessageFromSent(Message message, String serverResponse) {
        return String.format("Log Messages from Sent:: src=%d, MessageID=%s, sentTime=%s, serverResponse=%s, serverReceiveDate=%s, size=%d",
                LOG_MSG_FRM_SENT, message.getMessageId(), Utility.convertToUTCTimeZone(message.getCreationDateTime()), serverResponse == null ? "" : serverResponse, Utility.convertToUTCTimeZone(message.getServerReceivedDate()), (message.getMessageText() != null && !TextUtils.isEmpty(message.getMessageText().getMsgData())) ? message.getMessageText().getMsgData().length() : 0);
    }

    /**
     * Public and fed preformatted strings by the caller, so it is the only format that takes no
     * Message.
     */
    public static String getLogMessageFromSync(String startParameter, String responseMessageIDs, String syncCallTime) {
        return String.format("Log When Message Sent:: src=%d, SyncParameters=%s, ResponseMessageIDs=%s, SyncCallTime=%s", LOG_MSG_FRM_SYNC, startParameter, responseMessageIDs, syncCallTime);
    }

    /**
     * LOG_MSG_FRM_SYNC and any unknown state fall through the switch and return "". An exception
     * thrown while formatting also yields "", since the assignment never happens.
     */
    public static String getLogMessageDescByState(int stateLogMsg, Message message, String serverResponse) {
        String logMessageDesc = "";
        try {
            switch (stateLogMsg) {
                case KinsisLog.LOG_MSG_FRM_EMIT:
                    logMessageDesc = KinsisLog.getLogMessageFromEmit(message);
                    break;

                case KinsisLog.LOG_MSG_FRM_APN:
                    logMessageDesc = KinsisLog.getLogMessageFromAPN(message);
                    break;

                case KinsisLog.LOG_MSG_FRM_SENT:
                    logMessageDesc = KinsisLog.getLogMessageFromSent(message, serverResponse);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return logMessageDesc;
    }


}
