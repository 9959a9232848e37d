/*
 * Sends client requests to the server, either as socket events over the shared SocketIOFactory
 * connection or as JSON POSTs to REST endpoints under a base URL, and turns replies or failures
 * into listener calls. Subclasses must call initialize first, since socketIOFactory stays null
 * until then. The socket paths check the connection before doing anything: if it is down they
 * report a disconnect error and ask for a reconnect, and if it is up they emit with an
 * acknowledgement. All REST POSTs go through the two-argument fireAsyncTask, which picks headers
 * by event name; its callers differ in how they consume the body, which is parsed as JSON, copied
 * to a file or written into the database. Helper builders assemble the usual JSON payloads from
 * the current user, organization, device and stored token.
 */
package com.synomex.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.R;
import com.synomex.constant.AppConstant;
import com.synomex.database.SynomexContentProvider;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.socketio.SocketWatcher;
import com.synomex.synchronizer.RefreshTokenV2Task;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import io.socket.client.Ack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the server over the socket IO connection or over REST.
 */
public abstract class SocketManager {
    /**
     * Assigned only by initialize, which must run before isSocketIOConnected or either fireEvent
     * overload is called.
     */
    public SocketIOFactory socketIOFactory;

    public static final String TAG = SocketManager.class.getSimpleName();

    /**
     * Status codes used by getErrorMessage; STATUS_TIMEOUT is also chosen locally when
     * fireAsyncTask catches an IOException.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INVALID_NUMBER = 1000;
    public static final int STATUS_INVALID_OTP = 1001;
    public static final int STATUS_OTP_EXPIRED = 1002;
    public static final int STATUS_INVALID_DEVICE_ID = 1003;
    public static final int STATUS_INVALID_COUNTRY_NAME = 1004;
    public static final int STATUS_USER_ID_NOT_EXIST = 1005;
    public static final int STATUS_INVALID_AUTH_TOKEN = 1008;
    public static final int STATUS_INVALID_PERMANANT_TOKEN = 1010;
    public static final int STATUS_ERROR_SENDING_SMS = 200;
    public static final int STATUS_ERROR_MAKING_CALL = 2001;
    public static final int STATUS_TIMEOUT = 2002;
    public static final int STATUS_EXCEPTION_ERROR = 400;
    public static final int STATUS_PROCESSING_ERROR = 500;
    public static final int STATUS_RECORD_NOT_FOUND_ERROR = 501;

    /**
     * Takes the factory from SocketIOFactory.getInstance; subclasses call this before touching
     * anything that reads socketIOFactory.
     */
    public void initialize() {
        socketIOFactory = SocketIOFactory.getInstance();
    }

    /**
     * Delegates to the factory; both fireEvent overloads use the same check to choose between
     * emitting and reconnecting.
     */
    public boolean isSocketIOConnected() {
        return socketIOFactory.isSocketIOConnected();
    }

    /**
     * Emits an event whose acknowledgement is parsed into listener callbacks. The method is
     * synchronized on this manager, so callers emit one at a time, but the acknowledgement
     * callback runs later, outside the lock.
     */
    synchronized protected void fireEvent(final String event,
                                          final JSONObject object,
                                          final ChatManager.DataListener<JSONObject> listener) {
        KinsisLog.putInfo(TAG + " :: SocketEvent =" + event);

        // The application context is enough to resolve the error string, so no activity is needed.
        Context activity = App.getInstance().getApplicationContext();
        // When disconnected, the listener gets an error at once and nothing is emitted; the caller
        // has to resend after the reconnect requested below.
        if (!socketIOFactory.isSocketIOConnected()) {
            // A null listener only skips the error report; the reconnect is still requested.
            if (listener != null) {
                com.synomex.model.Error error = new com.synomex.model.Error(
                        AppConstant.SOCKET_DISCONNECT_ERR_CODE,
                        activity.getString(R.string.err_no_connection_available_with_server));
                listener.onError(error.createJSONObject());

            }
            KinsisLog.putError(TAG + ":: retry to connect ");
            socketIOFactory.retryConnect();
        } else {
            // With no socket object nothing is emitted and no acknowledgement will arrive, yet the
            // time stamp below is still updated.
            if (socketIOFactory.socket != null) {
                socketIOFactory.socket.emit(event, object, new Ack() {
                    @Override
                    public void call(Object... args) {
                        LogUtility.printInfoMessage(TAG + " : fireEvent :: "
                                + event + " ACKNOWLEDGE CALLBACK");
                        // Only the first acknowledgement argument is read, and it is handed to
                        // Utility.parseResponse together with the listener.
                        Utility.parseResponse(args[0], listener);
                    }
                });
            }

            // Stamps the current time on SocketWatcher after each attempt on a live connection;
            // the disconnected branch skips this.
            SocketWatcher.getInstance().updateLastActiveTime(
                    System.currentTimeMillis());
        }
    }

    /**
     * Takes a raw socket Ack and does its work on ChatManager.unreadCountQueue instead of the
     * calling thread, so the synchronized lock covers only posting the runnable, not the emit.
     */
    synchronized protected void fireEvent(final String event,
                                          final JSONObject object, final Ack listener) {
        ChatManager.unreadCountQueue.postRunnable(new Runnable() {
            public void run() {
                KinsisLog.putInfo(TAG + " :: SocketEvent =" + event);

                // The connection is checked when the queued runnable runs, not when fireEvent was
                // called.
                if (!socketIOFactory.isSocketIOConnected()) {
                    if (listener != null) {
                        Context activity = App.getInstance().getApplicationContext();
                        com.synomex.model.Error error = new com.synomex.model.Error(
                                AppConstant.SOCKET_DISCONNECT_ERR_CODE,
                                activity.getString(R.string.err_no_connection_available_with_server));
                        // A raw Ack has no onError, so the disconnect error goes through call as a
                        // JSON string, and the receiver must tell it apart from a server reply by
                        // its content.
                        listener.call(error.createJSONObject().toString());

                    }
                    KinsisLog.putError(TAG + ":: retry to connect ");
                    socketIOFactory.retryConnect();
                } else {
                    if (socketIOFactory.socket != null) {
                        // The caller's Ack goes straight to the socket, so it receives the
                        // server's arguments unparsed.
                        socketIOFactory.socket.emit(event, object, listener);
                    }
                    SocketWatcher.getInstance().updateLastActiveTime(
                            System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Runs the request on the calling thread, so it must not run on the main thread. A non-2xx
     * reply gives a generic error with code -1. An IOException gives the timeout message. Any
     * other exception is logged and passed to the listener as an error with code -1.
     */
    protected void fireAsyncTask(final String event, final JSONObject object, final ChatManager.DataListener<JSONObject> listener) {
        LogUtility.printInfoMessage(TAG + " : fireEvent :: " + event + " REQUEST ");
        try {
            // The POST itself, with headers chosen by event name, is done by the two-argument
            // overload.
            Response response = fireAsyncTask(event, object);
            if (response.isSuccessful()) {
                // The body is read as a string once; an OkHttp body can be consumed only once.
                Utility.parseResponse(response.body().string(), listener);
            } else {
                // The HTTP status is not passed on; the listener sees only the generic message.
                com.synomex.model.Error error = new com.synomex.model.Error(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                listener.onError(error.createJSONObject());
                KinsisLog.putError("SocketManager :: fireAsyncTask : Failed response = " + response.body().string());
            }
        } catch (IOException e) {
            KinsisLog.putError("SocketManager :: fireAsyncTask : IOException = " + e.getMessage());
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
            if (listener != null) {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, getErrorMessage(SocketManager.STATUS_TIMEOUT));
                listener.onError(error.createJSONObject());
            }
        } catch (Exception e) {
            KinsisLog.putError("SocketManager :: fireAsyncTask : Exception = " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
                listener.onError(error.createJSONObject());
            }
        }
        // Runs after success and after every handled failure, since both catch blocks fall through
        // to it.
        SocketWatcher.getInstance().updateLastActiveTime(System.currentTimeMillis());
    }

    /**
     * Saves a REST reply to a file instead of parsing it: a 2xx body is streamed through
     * Utility.copyStreamToFile, and the listener gets only the status object. Error code 23 is
     * used when the copy returns false, and -1 when there is no stream or an exception occurs; a
     * non-2xx reply sends the status object itself to onError.
     */
    protected void fireAsyncTaskV2(final String event, final JSONObject object, final ChatManager.DataListener<JSONObject> listener) {
        LogUtility.printInfoMessage(TAG + " : fireEvent :: " + event + " REQUEST ");
        try {
            Response response = fireAsyncTask(event, object);
            InputStream isStream = response.body().byteStream();
            JSONObject responseJS = new JSONObject();
            // For example, a 200 reply yields {"statusCode":200} for onSuccess, and a 404 yields
            // {"statusCode":404} for onError.
            responseJS.put("statusCode", response.code());
            if (response.isSuccessful()) {
                if (isStream != null) {
                    boolean isFileWritten = Utility.copyStreamToFile(isStream);
                    if (isFileWritten) {
                        listener.onSuccess(responseJS);
                    } else {
                        com.synomex.model.Error error = new com.synomex.model.Error(23, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                        listener.onError(error.createJSONObject());
                    }
                } else {
                    com.synomex.model.Error error = new com.synomex.model.Error(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                    listener.onError(error.createJSONObject());
                }
            } else {
                listener.onError(responseJS);
                KinsisLog.putError("SocketManager :: fireAsyncTaskV2 : Failed response = " + response.body().string());
            }
        } catch (IOException e) {
            KinsisLog.putError("SocketManager :: fireAsyncTaskV2 : IOException = " + e.getMessage());
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
            if (listener != null) {
                // Here an IOException keeps its own message instead of the timeout text that
                // fireAsyncTask uses.
                com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
                listener.onError(error.createJSONObject());
            }
        } catch (Exception e) {
            KinsisLog.putError("SocketManager :: fireAsyncTaskV2 : Exception = " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
                listener.onError(error.createJSONObject());
            }
        }
        // As in fireAsyncTask, the last-active time is stamped whether the download succeeded or
        // failed.
        SocketWatcher.getInstance().updateLastActiveTime(System.currentTimeMillis());
    }

    /**
     * The successful body goes straight into the database; then the listener hears of the success
     * (with the HTTP status only). Failures are reported through sendExceptionLog, and last-active
     * time is not updated here.
     */
    protected void fireAsyncTaskV3(final String event, final JSONObject object, final ChatManager.DataListener<JSONObject> listener) {
        try {
            Response response = fireAsyncTask(event, object);
            InputStream isStream = response.body().byteStream();
            JSONObject responseJS = new JSONObject();
            // The same status-only object goes to onSuccess or onError, so the listener never sees
            // the body.
            responseJS.put("statusCode", response.code());

            if (response.isSuccessful()) {
                if (isStream != null) {
                    // The response stream is written straight into the database
                    SynomexContentProvider.getInstance().writeDataToDatabaseGcmV2(isStream);
                    // Called only after writeDataToDatabaseGcmV2 returns; if that write throws,
                    // the Exception branch reports the error instead.
                    listener.onSuccess(responseJS);
                } else {
                    com.synomex.model.Error error = new com.synomex.model.Error(-1, App.getInstance().getApplicationContext().getResources().getString(R.string.err_occurred_msg));
                    listener.onError(error.createJSONObject());
                }
            } else {
                listener.onError(responseJS);
                KinsisLog.sendExceptionLog("SocketManager :: fireAsyncTaskV3 : Failed response = " + response.body().string());
            }
        } catch (IOException e) {
            KinsisLog.sendExceptionLog("SocketManager :: fireAsyncTaskV3 : IOException = " + e.getMessage());
            e.printStackTrace();
            LogUtility.printErrorMessage(TAG, e);
            if (listener != null) {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
                listener.onError(error.createJSONObject());
            }
        } catch (Exception e) {
            KinsisLog.sendExceptionLog("SocketManager :: fireAsyncTaskV3 : Exception = " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, e.getMessage());
                listener.onError(error.createJSONObject());
            }
        }
    }

    /**
     * Runs a blocking POST of object as JSON to BASE_URL plus "/" plus event and returns the raw
     * Response, leaving the body to the caller. For example, event "loginV2" posts to
     * BASE_URL/loginV2 with the login headers.
     */
    protected Response fireAsyncTask(final String event, final JSONObject object) throws IOException {
        LogUtility.printInfoMessage(TAG + " : fireEvent :: " + event + " REQUEST ");

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // A new OkHttpClient is built for each request, so no connection pool or client settings
        // are shared between calls.
        OkHttpClient client = new OkHttpClient();
        String url = AppConstant.REST_URLS.BASE_URL + File.separator + event;
        KinsisLog.putInfo("Request URL = " + url);
        RequestBody body = RequestBody.create(JSON, object.toString());

        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

        // Event names are matched ignoring case. The three login-type events get device headers,
        // refreshTokenV2 gets the secret key and token, and every other event gets only the stored
        // token.
        if (event.equalsIgnoreCase("loginV2") || (event.equalsIgnoreCase("updateProfileV2"))
                || event.equalsIgnoreCase("registerAppToken")) {
            // headers() replaces any headers already on the builder, which is harmless here
            // because none were set yet; the header added below is set afterwards.
            requestBuilder.headers(getLoginHeaders(App.getInstance().getApplicationContext()));
        } else if (event.equalsIgnoreCase("refreshTokenV2")) {
            requestBuilder.headers(getRefreshTokenHeaders(App.getInstance().getApplicationContext()));
        } else {
            requestBuilder.header("token".toLowerCase(), new SynomexPref(App.getInstance().getApplicationContext()).getToken());
        }

        requestBuilder.header("gzip", "Accept-Encoding");
        Request request = requestBuilder.build();
        // execute() blocks until the reply arrives and throws IOException on network failure; the
        // callers above catch it.
        return client.newCall(request).execute();
    }

    /**
     * Collects device identity for login-type requests. For example, manufacturer "ab_c", model
     * "X1" and SDK 30 give "abcX1, Android SDK 30", because underscores are stripped after
     * formatting and the two parts are joined with no space.
     */
    private Headers getLoginHeaders(Context activity) {
        String deviceName = String.format("%s%s, Android SDK %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT).replaceAll("_", "");
        String deviceId = Utility.getDeviceId(activity);
        // If no device id is stored, the hardware serial is used unless the platform reports it as
        // unknown, and otherwise a value from Utility.getRandomUUID, which this method does not
        // store.
        if (TextUtils.isEmpty(deviceId)) {
            if (!Build.UNKNOWN.equals(Build.SERIAL))
                deviceId = Build.SERIAL;
            else
                deviceId = Utility.getRandomUUID();
        }
        // timestamp is the current time in milliseconds and bv is the app's version name.
        Headers headerBuild = new Headers.Builder().add("deviceid", deviceId).add("devicetype", String.valueOf(AppConstant.DEVICE_TYPE))
                .add("devicename", deviceName).add("ip", getCurrentIp(activity)).add("timestamp", String.valueOf(SynomexHelper.getCurrentDateTimeInMS())).add("bv", Utility.getVersionName(App.getInstance().getApplicationContext())).build();

        return headerBuild;
    }

    /**
     * Instance alias for getREST, so subclasses can issue a GET through the manager.
     */
    public Response get(final String path) throws IOException {
        return getREST(path);
    }

    /**
     * Blocking GET on the full URL given in path, with no token or device headers; unlike
     * fireAsyncTask, path is not joined to BASE_URL.
     */
    public static Response getREST(final String path) throws IOException {

        OkHttpClient client = new OkHttpClient();
        KinsisLog.putInfo("Request URL = " + path);
        Request.Builder requestBuilder = new Request.Builder().url(path).get();
        requestBuilder.header("gzip", "Accept-Encoding");

        Request request = requestBuilder.build();
        return client.newCall(request).execute();
    }

    /**
     * A stored IP from preferences takes priority. Only when it is empty is the network asked,
     * using the Wi-Fi address on Wi-Fi and the mobile address otherwise, and the looked-up value
     * is not saved.
     */
    private String getCurrentIp(Context activity) {
        String extIP = new SynomexPref(activity).getIp();
        if (!TextUtils.isEmpty(extIP))
            return extIP;

        if (Utility.isWifiNetworkConnected(activity)) {
            extIP = Utility.getWifiIP(activity);
        } else
            extIP = Utility.getMobileIP();

        return extIP;
    }

    /**
     * Headers for the refreshTokenV2 event: the stored secret key and the current token, used in
     * place of the single token header that other events get.
     */
    private Headers getRefreshTokenHeaders(Context activity) {

        SynomexPref pref = new SynomexPref(activity);
        Headers headerBuild = new Headers.Builder()
                .add("secretkey", pref.getSecretKey())
                .add("token", pref.getToken())
                .build();
        return headerBuild;

    }

    /**
     * Minimal payload carrying only the stored token.
     */
    protected JSONObject buildAuthJsonObject(Context activity) throws JSONException {
        SynomexPref pref = new SynomexPref(activity);
        JSONObject object = new JSONObject();
        object.put("token", pref.getToken());
        return object;
    }

    /**
     * Maps a status code to a localized message. Codes with no case, such as STATUS_SUCCESS (0) or
     * STATUS_PROCESSING_ERROR (500), return null, so callers must handle a null message.
     */
    public static String getErrorMessage(int statusCode) {
        Context context = App.getInstance().getApplicationContext();
        String errorMessage = null;
        switch (statusCode) {
            case STATUS_INVALID_NUMBER:
                errorMessage = context.getResources().getString(R.string.status_invalid_phone_number);
                break;
            case STATUS_INVALID_OTP:
                errorMessage = context.getResources().getString(R.string.status_invalid_otp_code);
                break;
            case STATUS_OTP_EXPIRED:
                errorMessage = context.getResources().getString(R.string.status_invalid_otp_expired);
                break;
            case STATUS_INVALID_AUTH_TOKEN:
                errorMessage = context.getResources().getString(R.string.failed_match_otp_code);
                break;
            case STATUS_ERROR_MAKING_CALL:
                errorMessage = context.getResources().getString(R.string.status_error_making_call);
                break;
            case STATUS_ERROR_SENDING_SMS:
                errorMessage = context.getResources().getString(R.string.status_error_sending_sms);
                break;
            case STATUS_INVALID_COUNTRY_NAME:
                errorMessage = context.getResources().getString(R.string.status_invalid_country_name);
                break;
            case STATUS_TIMEOUT:
                errorMessage = context.getResources().getString(R.string.status_error_connection_timeout);
                break;
        }
        return errorMessage;
    }


    /**
     * Wraps a listener in an Ack that reads only the first argument, the same parsing the
     * listener-based fireEvent does, so it can be used with the Ack-based overload.
     */
    public Ack getIOAcknowledge(final ChatManager.DataListener<JSONObject> listener) {
        Ack ackCallback = new Ack() {
            public void call(Object... arg0) {
                Utility.parseResponse(arg0[0], listener);
            }
        };
        return ackCallback;
    }

    /**
     * Envelope for relaying emitData to other users: sender id, target list and device fields,
     * with the organization id taken from Organization.currentOrganization rather than from the
     * user.
     */
    public JSONObject constructEmitJSONObject(Context activity, JSONArray userList, JSONObject emitData) throws JSONException {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        Organization organization = Organization.currentOrganization(activity);
        JSONObject object = new JSONObject();
        object.put("userId", authenticatedUser.getUserId());
        object.put("emitData", emitData);
        object.put("organizationID", organization.getId());
        object.put("emitUsers", userList);
        object.put("deviceType", AppConstant.DEVICE_TYPE);
        object.put("deviceId", Utility.getDeviceId(activity));
        return object;
    }

    /**
     * Common user and device fields plus the stored token.
     */
    public JSONObject constructEmitJSONObject(Context activity) throws JSONException {
        JSONObject object = constructCommonParamJSObj(activity);
        object.put("token", new SynomexPref(activity).getToken());

        return object;
    }

    /**
     * User and device ids are each written twice under differently cased keys (userId/userID,
     * deviceId/deviceID), so the payload carries both spellings; the organization comes from the
     * authenticated user.
     */
    public JSONObject constructCommonParamJSObj(Context activity) throws JSONException {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        JSONObject object = new JSONObject();
        object.put("userId", authenticatedUser.getUserId());
        object.put("organizationID", authenticatedUser.getOrgID());
        object.put("userID", authenticatedUser.getUserId());
        object.put("deviceType", AppConstant.DEVICE_TYPE);
        object.put("deviceId", Utility.getDeviceId(activity));
        object.put("deviceID", Utility.getDeviceId(activity));
        return object;
    }


    /**
     * Same envelope as the JSONObject-data overload, but emitData is an array and the organization
     * id comes from the authenticated user.
     */
    public JSONObject constructEmitJSONObject(Context activity, JSONArray emitUsers, JSONArray emitData) throws JSONException {
        AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
        JSONObject object = new JSONObject();
        object.put("userId", authenticatedUser.getUserId());
        object.put("organizationID", authenticatedUser.getOrgID());
        object.put("deviceType", AppConstant.DEVICE_TYPE);
        object.put("deviceId", Utility.getDeviceId(activity));
        object.put("emitData", emitData);
        object.put("emitUsers", emitUsers);
        return object;
    }


    /**
     * Targets are the listed user ids, or the single groupId only when userList is null. A
     * non-null empty list gives an empty array and ignores groupId, and two nulls also give an
     * empty array.
     */
    public JSONArray constructEmitUser(ArrayList<String> userList,
                                       String groupId) {
        JSONArray array = new JSONArray();
        if (userList != null) {
            for (String id : userList) {
                array.put(id);
            }
        } else if (groupId != null) {
            array.put(groupId);
        }
        return array;
    }

    /**
     * Short-key wire form of a message; constructChatMessageJSONObjForPrev builds the same content
     * with long keys.
     */
    public JSONObject constructChatMessageJSONObj(Message message)
            throws JSONException {
        JSONObject object = new JSONObject();

        object.put("tID", message.getTarget());
        object.put("cT", message.getType());
        object.put("tT", message.getChatType());
        object.put("mID", message.getMessageId());
        // Creation time is sent in UTC in ISO-8601 form with milliseconds and a Z suffix.
        object.put("cD", Utility.convertToUTCTimeZone(message.getCreationDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        // Text is sent only for message, post and note types; any other type has no m key.
        if (message.getType() == AppConstant.MessageType.TYPE_MESSAGE || message.getType() == AppConstant.MessageType.TYPE_POST || message.getType() == AppConstant.MessageType.TYPE_NOTE) {
            object.put("m", message.getMessageText().getMsgData());
        }
        // ph is present only for posts and notes; for other types the key is left out, not set to
        // false.
        if (message.getType() == AppConstant.MessageType.TYPE_POST || message.getType() == AppConstant.MessageType.TYPE_NOTE)
            object.put("ph", true);
        // A file without a media id is left out, so iM appears only together with mediaID.
        if (message.getMessageFile() != null && !TextUtils.isEmpty(message.getMessageFile().getMediaId())) {
            object.put("mediaID", message.getMessageFile().getMediaId());
            object.put("iM", true);
        }
        if (!TextUtils.isEmpty(message.getMentions())) {
            // Mentions are stored as a JSON array string and parsed again here; a malformed string
            // throws JSONException to the caller.
            object.put("mentions", new JSONArray(message.getMentions()));
        }
        return object;
    }

    /**
     * Long-key form of the same message; the text is written under both messageText and message.
     */
    public JSONObject constructChatMessageJSONObjForPrev(Message message)
            throws JSONException {
        JSONObject object = new JSONObject();

        object.put("targetID", message.getTarget());
        object.put("contentType", message.getType());
        object.put("targetType", message.getChatType());
        object.put("messageID", message.getMessageId());
        object.put("createdDate", Utility.convertToUTCTimeZone(message.getCreationDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        if (message.getType() == AppConstant.MessageType.TYPE_MESSAGE || message.getType() == AppConstant.MessageType.TYPE_POST || message.getType() == AppConstant.MessageType.TYPE_NOTE) {
            object.put("messageText", message.getMessageText().getMsgData());
            object.put("message", message.getMessageText().getMsgData());
        }
        if (message.getType() == AppConstant.MessageType.TYPE_POST || message.getType() == AppConstant.MessageType.TYPE_NOTE)
            object.put("parseHtml", true);
        if (message.getMessageFile() != null && !TextUtils.isEmpty(message.getMessageFile().getMediaId())) {
            object.put("mediaID", message.getMessageFile().getMediaId());
            object.put("isMedia", true);
        }
        if (!TextUtils.isEmpty(message.getMentions())) {
            object.put("mentions", new JSONArray(message.getMentions()));
        }
        return object;
    }

    /**
     * Starts a token refresh through the RefreshTokenV2Task instance, setting the listener before
     * fire so the result can reach eventListener. Any exception is only printed, so the caller
     * gets no sign that the refresh failed to start.
     */
    protected void refreshTokenV2(final Context activity, IWebSocketClientEvent eventListener) {
        try {
            RefreshTokenV2Task refreshTokenV2Task = RefreshTokenV2Task.getInstance(activity);
            refreshTokenV2Task.setListener(eventListener);
            refreshTokenV2Task.fire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
