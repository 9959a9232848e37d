/*
 * Sends one multipart/form-data POST built from a ServiceRequest and returns the server's reply
 * text. The constructor sets up the connection, opens the output stream and, if the request's file
 * exists, writes it as the part "file". Further addFilePart calls append more parts, and finish
 * writes the closing boundary, reads the reply and disconnects. So the order is: constructor, any
 * addFilePart calls, then finish once. Part headers go through the writer and file bytes go
 * straight to outputStream, which is the same stream, so each header must be flushed before its
 * bytes.
 */
package com.synomex.utils;

import com.synomex.restrequest.FileUploader;
import com.synomex.restrequest.ServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data POST to the request's URL, with the request's headers (token, key). The
 * request's own file (getFilePath) goes in the part "file"; more parts can be added.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    /**
     * Random for each upload, so file bytes are unlikely to contain it; the Content-Type header
     * and every part delimiter use it.
     */
    private final String boundary = "===" + UUID.randomUUID() + "===";
    private final HttpURLConnection httpConn;
    private final String charset;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(ServiceRequest request, String charset, int timeout) throws IOException {
        this.charset = charset;
        httpConn = Utility.getHttpOrHttpsURLConnection(new URL(request.getUrl()));
        httpConn.setConnectTimeout(timeout);
        httpConn.setReadTimeout(timeout);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        Hashtable<String, String> headers = request.getHTTPHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are left out.
                if (header.getValue() != null) {
                    httpConn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        // getOutputStream connects, so every request property must already be set above this line.
        outputStream = httpConn.getOutputStream();
        // append does not trigger the PrintWriter's auto-flush, which is why explicit flush calls
        // follow the header text.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        if (FileUtility.isFileExist(request.getFilePath())) {
            // No task is given here, so this part cannot be cancelled mid-stream.
            addFilePart("file", new File(request.getFilePath()), null);
        }
    }

    /**
     * Streams the file as one part; stops with an IOException when the upload task is cancelled.
     */
    public void addFilePart(String fieldName, File uploadFile, FileUploader task) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Pushes the header text through to outputStream before the raw file bytes, which bypass
        // the writer; without it the bytes would land ahead of their header.
        writer.flush();

        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[SynomexHelper.IO_BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Checked once per buffer; closing the writer also closes outputStream, so this
                // instance cannot be used after a cancel.
                if (task != null && task.isCancelled()) {
                    writer.close();
                    httpConn.disconnect();
                    throw new IOException("Task cancelled");
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        // Ends this part's content before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the reply body; an IOException when the server does not
     * answer 200.
     */
    public String finish() throws IOException {
        // The closing delimiter is the boundary with a trailing "--".
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing completes the request body, which must happen before the response code is read.
        writer.close();
        try {
            int status = httpConn.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes; the outer finally still
            // disconnects.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            InputStream in = httpConn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[SynomexHelper.IO_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // Decoded with the charset given to the constructor.
                return body.toString(charset);
            } finally {
                in.close();
            }
        } finally {
            httpConn.disconnect();
        }
    }
}
