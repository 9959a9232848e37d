/*
 * Requests the file list for custom-app integrations from the "getFileMobileDetails" REST endpoint
 * and stores each listed file in the sandbox HTML directory. It overrides the base request's
 * payload, event name, transport and response hooks, and fire refuses to send without a network.
 * Each file is downloaded on ChatManager.syncHtmlQueue. Zip files are extracted, image files are
 * copied byte for byte, and anything else is saved as text. isInsideDir checks every target path
 * before writing.
 */
package com.synomex.service;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.R;
import com.synomex.dao.IntegrationDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.Integration;
import com.synomex.synchronizer.RESTClientRequest;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFileMobileDetailsClientEvent extends RESTClientRequest {
    /**
     * Chooses the source of the integration ids: the local DAO when true, otherwise the array
     * passed to the constructor.
     */
    private boolean isFromFirstSync;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private JSONArray allCustomAppIntegrationsJSONArr = null;

    public GetFileMobileDetailsClientEvent(Context context, boolean isFromFirstSync) {
        super(context);
        this.isFromFirstSync = isFromFirstSync;
    }

    public GetFileMobileDetailsClientEvent(Context context, boolean isFromFirstSync, JSONArray allCustomAppIntegrationsJSONArr) {
        super(context);
        this.isFromFirstSync = isFromFirstSync;
        this.allCustomAppIntegrationsJSONArr = allCustomAppIntegrationsJSONArr;
    }

    @Override
    protected JSONObject buildPayload() {
        JSONObject object;
        // Sends arrIntID, userID and isZip = 1; any exception replaces the whole payload with the
        // base class's buildPayload result.
        try {
            object = new JSONObject();
            object.put("arrIntID", buildIntegrationIDJsonArray());
            object.put("userID", AuthenticatedUser.currentUser().getUserId());
            object.put("isZip", 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            object = super.buildPayload();
        }
        return object;
    }


    @Override
    protected String getEventName() {
        return "getFileMobileDetails";
    }


    @Override
    public void fire() {
        // Without a network, an Error with code -1 and the localized message is passed to onError
        // as JSON and nothing is sent.
        if (!Utility.isNetworkAvailable(context)) {
            try {
                com.synomex.model.Error error = new com.synomex.model.Error(-1, getContext().getString(R.string.network_connection_unavailable));
                LogUtility.printErrorMessage(getClass().getSimpleName() + " = " + error.toString());
                onError(error.createJSONObject());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            super.fire();
        }
    }

    @Override
    protected Response fireAsyncTask(String event, JSONObject jsonObject) throws IOException {
        LogUtility.printInfoMessage(TAG + " : fireEvent :: " + event + " REQUEST ");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        String url = Utility.getAppUrl(11) + "/api/" + event;

        KinsisLog.putInfo("Request URL = " + url);

        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);
        Request request = requestBuilder.build();
        return client.newCall(request).execute();
    }

    /**
     * When not a first sync, the constructor array is returned as is. If it is null, Android's
     * JSONObject.put removes arrIntID from the payload instead of sending null.
     */
    private JSONArray buildIntegrationIDJsonArray() {
        JSONArray intIDArry;
        if (!(isFromFirstSync)) {
            intIDArry = allCustomAppIntegrationsJSONArr;
        } else {
            intIDArry = new JSONArray();
            IntegrationDAO integrationDAO = new IntegrationDAO(getContext());
            // In this branch isFromFirstSync is true, so the DAO is always called with false.
            List<Integration> intList = integrationDAO.getAllCustomAppIntegrations(!isFromFirstSync);
            // A null list leaves an empty id array in the payload.
            if (intList != null) {
                for (Integration integration : intList) {
                    intIDArry.put(integration.getIntegrationId());
                }
            }
        }

        return intIDArry;
    }

    @Override
    protected void parseResponse(JSONObject rootJSON) {
        try {
            // A failed cast or any other exception stops the remaining entries; the downloads
            // already queued still run.
            JSONArray fileList = (JSONArray) Utility.getJsonObjectValue(rootJSON, "filesList");
            if (fileList != null) {
                for (int j = 0; j < fileList.length(); j++) {
                    JSONObject fileObj = fileList.getJSONObject(j);
                    if (fileObj != null) {
                        String fName = (String) Utility.getJsonObjectValue(fileObj, "fNm");
                        String fUrl = (String) Utility.getJsonObjectValue(fileObj, "fUrl");
                        downloadHTMLFile(fUrl, fName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            KinsisLog.putError("GetFileMobileDetailsClientEvent :: parseResponse : Exception = " + ex.getMessage());
        }
    }

    private void downloadHTMLFile(final String url, final String fileName) {
        // Queued on ChatManager.syncHtmlQueue, so the download and the file write run off the
        // response thread, and get(url) there is the inherited request helper.
        ChatManager.syncHtmlQueue.postRunnable(new Runnable() {

            @Override
            public void run() {
                try {
                    Response response = get(url);
                    if (response.isSuccessful()) {
                        // Only the spellings listed match: "a.zip" and "a.ZIP" are extracted,
                        // while "a.Zip" falls through to the text branch.
                        if (!TextUtils.isEmpty(fileName) && (fileName.endsWith(".zip") || fileName.endsWith(".ZIP"))) {
                            Utility.writeZipAndExctractFileToLocal(response.body().byteStream(),
                                    Utility.getHtmlDirFromSandbox().getAbsolutePath());
                        } else if (!TextUtils.isEmpty(fileName) && (fileName.endsWith(".PNG") || fileName.endsWith(".png") || fileName.endsWith(".JPG") || fileName.endsWith(".jpg")
                                || fileName.endsWith(".GIF") || fileName.endsWith(".gif") || fileName.endsWith(".TIF") || fileName.endsWith(".tif")
                                || fileName.endsWith(".JPEG") || fileName.endsWith(".jpeg"))) {
                            writeBitmapToFile(response.body().byteStream(), fileName);
                        } else {
                            // The whole body is read into a String before writing, so it is meant
                            // for text files.
                            saveHTMLFileToSandbox(response.body().string(), fileName);
                        }
                    } else {
                        // Unsuccessful responses are only closed; no file is written or removed.
                        response.body().close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    KinsisLog.putError("GetFileMobileDetailsClientEvent :: downloadHTMLFile : IOException = " + ex.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    KinsisLog.putError("GetFileMobileDetailsClientEvent :: downloadHTMLFile : Exception = " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Copies the stream in 1024-byte chunks. A null stream, a missing directory or a target
     * outside it writes nothing and returns without an error.
     */
    private void writeBitmapToFile(InputStream in, String fileName) throws Exception {
        FileOutputStream fos = null;
        File outFile = null;
        try {
            if (in != null) {
                File dir = Utility.getHtmlDirFromSandbox();
                if (dir == null) {
                    return;
                }
                File outputFile = new File(dir + File.separator + fileName);
                // Rejects names such as "../x.png" that would resolve outside the HTML directory.
                if (!isInsideDir(dir, outputFile)) {
                    return;
                }

                // The old file is deleted and recreated, so no earlier content survives a shorter
                // write.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                outputFile.createNewFile();
                fos = new FileOutputStream(outputFile);
                outFile = outputFile;

                byte data[] = new byte[1024];
                int count;
                int totalByteWrite = 0;
                while ((count = in.read(data)) != -1) {
                    fos.write(data, 0, count);
                    totalByteWrite += count;
                }
                fos.flush();
            }
        } catch (Exception ex) {
            // A partly written file is removed and the exception is passed on; the input stream is
            // closed in every case.
            ex.printStackTrace();
            if (outFile != null && outFile.exists()) {
                outFile.delete();
            }
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * An empty body writes nothing. Unlike writeBitmapToFile, failures are logged through
     * sendExceptionLog and not rethrown.
     */
    private void saveHTMLFileToSandbox(String html, String fileName) {
        try {
            if (!TextUtils.isEmpty(html)) {
                File file = Utility.getHtmlDirFromSandbox();
                if (file == null) {
                    return;
                }
                File hbHTMLFile = new File(file + File.separator + fileName);
                if (!isInsideDir(file, hbHTMLFile)) {
                    return;
                }
                if (hbHTMLFile.exists()) {
                    hbHTMLFile.delete();
                }
                hbHTMLFile.createNewFile();
                FileWriter fw = new FileWriter(hbHTMLFile, false);
                BufferedWriter bw = new BufferedWriter(fw);
                try {
                    bw.append(html);
                    bw.flush();
                } finally {
                    // Closing the BufferedWriter also closes the FileWriter it wraps.
                    bw.close();
                    fw.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("GetFileMobileDetailsClientEvent :: saveHTMLFileToSandbox : Exception = " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog("GetFileMobileDetailsClientEvent :: saveHTMLFileToSandbox : Exception = " + ex.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as /a/html2/x from matching the base /a/html.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }


}
