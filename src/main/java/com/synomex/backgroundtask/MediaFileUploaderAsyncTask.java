/*
 * Uploads a message's attached file as a chunked octet-stream HTTP POST in the background,
 * reporting percentage progress and handing the outcome to a weakly held delegate. doInBackground
 * builds a client from WebClientDevWrapper.getHttpClient, adds the request headers, and wraps the
 * file entity so its bytes pass through ProgressiveOutputStream, which publishes progress as
 * chunks go out. The body or an error code is collected in a ServiceResponse, and onPostExecute
 * either parses the JSON body in parseMediaResponse or passes an Error to the delegate's finish.
 * httpclient and httpPost are fields so that taskCancel, run from onCancelled, can abort a request
 * that is still in flight.
 */
package com.synomex.backgroundtask;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.delegate.IFileProgressUpdateDelegate;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.User;
import com.synomex.restrequest.FileUploader;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.restrequest.ServiceResponse;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFileUploaderAsyncTask extends
		FileUploader {
	
	private String TAG = MediaFileUploaderAsyncTask.class.getSimpleName();
	private static final String POST_METHOD = "POST";
	public ServiceRequest serviceRequest;
	private HttpClient httpclient = null;
	private HttpResponse response = null;
	private HttpPost httpPost = null;
	private WeakReference<IFileProgressUpdateDelegate> fileProgressUpdateDelegate;
	/**
	 * Response code recorded when the task is found cancelled after the request returns;
	 * EXCEPTION_CODE below covers thrown exceptions and JSON parse failures.
	 */
	private static final int ERROR_CODE = 460;
	private static final int EXCEPTION_CODE = 400;
	private int requestTimeout;
	/**
	 * Sits between the entity and the connection stream: each three-argument write is forwarded,
	 * counted and turned into a published percentage, while a cancelled task flushes and closes
	 * the underlying stream and drops the chunk instead of writing it.
	 */
	class ProgressiveOutputStream extends FilterOutputStream {
		/**
		 * Running total across every chunk of one writeTo call, measured against totalSize, which
		 * is the file length.
		 */
		int totalByteWrite = 0;

		long totalSize = 0;
		
		public ProgressiveOutputStream(final OutputStream out,
				long totalSize) {
			super(out);
			this.totalSize = totalSize;
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (isCancelled()) {
				out.flush();
				out.close();
			} else {
				out.write(b);
				System.out.println("Written " + b.length + " bytes");
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (isCancelled()) {
				out.flush();
				out.close();
			} else {
				out.write(b, off, len);
				System.out.println("Written " + len + " bytes");
				totalByteWrite += len;
				// For example, after 512 bytes of a 2048-byte file getProgressUpdate yields 25,
				// which onProgressUpdate forwards to the delegate.
				publishProgress(getProgressUpdate(totalByteWrite, totalSize));
			}
		}
	}

	/**
	 * The delegate is held through a WeakReference, so each later use checks get() for null before
	 * calling it.
	 */
	public MediaFileUploaderAsyncTask(int timeout,
			IFileProgressUpdateDelegate delegate) {
		super(timeout);
		this.requestTimeout = timeout;
		fileProgressUpdateDelegate = new WeakReference<IFileProgressUpdateDelegate>(
				delegate);
	}

	/**
	 * Only params[0] is used; the response carries the request's Message back so the delegate can
	 * tell which upload finished.
	 */
	@SuppressLint("NewApi")
	@Override
	protected ServiceResponse doInBackground(ServiceRequest... params) {

		ServiceResponse serviceResponse = null;
		serviceRequest = params[0];
		serviceResponse = new ServiceResponse();
		serviceResponse.setMessage(serviceRequest.getMessage());

		if (serviceRequest != null) {

			printRequestDetails();
			try {
				// A new client and connection manager are built for each upload, and the finally
				// block shuts them down again.
				httpclient = WebClientDevWrapper.getHttpClient();
				URL url = new URL(serviceRequest.getUrl());
				// Validates the URL; throws on malformed input
				new URI(url.getProtocol(), url.getHost(),
						url.getPath(), url.getQuery(), null);
				LogUtility.printDebugMessage(TAG + ":file upload url : "
						+ serviceRequest.getUrl());
				KinsisLog.putInfo(TAG
						+ " :: doInBackground : Request URL : "
						+ serviceRequest.getUrl());
				Hashtable<String, String> httpHeaders = serviceRequest
						.getHTTPHeaders();
				httpPost = new HttpPost(serviceRequest.getUrl());
				addRequestHeaders(httpPost, httpHeaders);
				
				FileEntity fileEntity = null;
				// With a null file path no entity is set, so the POST goes out with no body.
				if (serviceRequest.getMessage().getMessageFile().getPath() != null) {

					String filePath = serviceRequest.getMessage().getMessageFile().getPath();
					// writeTo is overridden to slip ProgressiveOutputStream between the entity and
					// the socket stream, passing the file's content length as the total for the
					// percentage.
					fileEntity = new FileEntity(new File(filePath),
							"application/octet-stream") {
						@Override
						public void writeTo(OutputStream outstream)
								throws IOException {
							super.writeTo(new ProgressiveOutputStream(
									outstream, getContentLength()));
						}

						@Override
						public long getContentLength() {
							return super.getContentLength();
						}
					};
					// Chunked transfer encoding sends the body in chunks without a Content-Length
					// header.
					fileEntity.setChunked(true);
					fileEntity.setContentType("application/octet-stream");
					httpPost.setEntity(fileEntity);
				}
				response = httpclient.execute(httpPost);
				
				// Cancellation is checked only after execute returns; the response stream is
				// closed to release the connection, 460 is recorded, and the connection manager is
				// closed down.
				if (isCancelled()) {
					response.getEntity().getContent().close();
					serviceResponse.setErrorMsg("Task cancelled");
					serviceResponse.setResponseCode(ERROR_CODE);
					httpclient.getConnectionManager().closeExpiredConnections();
					httpclient.getConnectionManager().closeIdleConnections(1,
							TimeUnit.SECONDS);
					httpclient.getConnectionManager().shutdown();
				} else {
					StatusLine statusLine = response.getStatusLine();
					// Any status but 200 stores the status code and reason phrase, then throws;
					// the catch below overwrites them, so the response ends up with code 400 and
					// the reason phrase as its message.
					if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
						LogUtility.printDebugMessage(TAG + "Problem : ");
						response.getEntity().getContent().close();
						serviceResponse.setErrorMsg(statusLine
								.getReasonPhrase());
						serviceResponse.setResponseCode(statusLine
								.getStatusCode());
						throw new IOException(statusLine.getReasonPhrase());
					} else {
						LogUtility.printDebugMessage(TAG + "Status Ok : 200");
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The whole body is buffered in memory and turned into a String with the
						// platform default charset.
						response.getEntity().writeTo(out);
						String responseString = out.toString();
						serviceResponse.setResponseString(responseString);
						out.flush();
						out.close();
					}
				}
			} catch (Exception e) {

				// Every failure, including the IOException thrown for a non-200 status, ends here
				// with code 400 and the exception message.
				serviceResponse.setErrorMsg(e.getMessage());
				serviceResponse.setResponseCode(EXCEPTION_CODE);
				LogUtility.printErrorMessage(TAG + "Exception : "
						+ e.getMessage());

			} finally {
				// The field is read once into a local because taskCancel may set it to null;
				// shutting down releases the connections whether the request succeeded, failed or
				// was cancelled.
				HttpClient client = httpclient;
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		}
		return serviceResponse;
	}

	private void printRequestDetails() {
		LogUtility.printInfoMessage("Request URL : "
				+ serviceRequest.getUrl());
		LogUtility.printDebugMessage("Body : "
				+ serviceRequest.getAdditionalHTTPBody());
	}

	/**
	 * Updates the file upload progress
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		LogUtility.printDebugMessage("MediaFileUploader:onProgressUpdate - "
				+ values[0]);
		// The first value is forwarded only while the delegate is still reachable, since the weak
		// reference may have been cleared.
		if (fileProgressUpdateDelegate != null && values[0] != null
				&& fileProgressUpdateDelegate.get() != null) {
			fileProgressUpdateDelegate.get().progressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(ServiceResponse response) {

		// Success needs three things: the task was not cancelled, the body is non-empty, and no
		// error message was set. Otherwise the failure is logged with a JSON description of the
		// file and the delegate gets an Error built from the response code and message.
		if (!isCancelled() && !TextUtils.isEmpty(response.getResponseString())
				&& TextUtils.isEmpty(response.getErrorMsg())) {
			parseMediaResponse(response);
		} else {
			LogUtility.printErrorMessage("MediaFileUploader:onPostExecute - "
					+ response.getErrorMsg());
			KinsisLog.putError(23, TAG
					+ " :: onPostExecute : Media uploader failed error : "
					+ response.getErrorMsg(), getFilenameAndSizeInJSON());
			com.synomex.model.Error responseError = new com.synomex.model.Error(response.getResponseCode(), response.getErrorMsg());
			if (fileProgressUpdateDelegate.get() != null) {
				fileProgressUpdateDelegate.get().finish(response.getMessage(),
						responseError);
			}

		}
	}

	/**
	 * Builds a small JSON description holding the file name, the file size, the target's display
	 * name and the target id. A chatType of 1 takes the user target, and any other value takes the
	 * group. Returns null when there is no request or any step throws.
	 */
	private String getFilenameAndSizeInJSON() {
		String description = null;
		try {
			if (serviceRequest != null) {
				Message message = serviceRequest.getMessage();
				String filepath = message.getMessageFile().getPath();
				File file = new File(filepath);
				String targetId = null;
				if (message.chatType == 1) {
					targetId = message.getTarget();
				} else {
					targetId = message.getGroupId();
				}
				String targetName = message.chatType == 1 ? User
						.getDisplayName(App.getInstance()
								.getApplicationContext(), message.getTarget())
						: Group.getGroupNameFromDB(App.getInstance()
								.getApplicationContext(), message.getGroupId());
				JSONObject obj = new JSONObject();
				obj.put("fn", file.getName());
				obj.put("fs", file.length());
				obj.put("tn", targetName);
				obj.put("tId", targetId);
				description = obj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return description;
	}

	@Override
	protected void onCancelled() {
		taskCancel();
		super.onCancelled();
	}
	
	/**
	 * Aborts the POST, shuts down the connection manager and clears both fields, so a second call
	 * finds nulls and does nothing.
	 */
	public void taskCancel()
	{
		if (httpPost != null) {
			httpPost.abort();
			httpPost = null;
		}
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
		}
	}

	/**
	 * SSLSocketFactory whose sockets all come from a TLS SSLContext. Its trust managers come from
	 * TrustManagerFactory initialised with a null KeyStore, which selects the platform's default
	 * trust store, while the empty store handed to super satisfies the parent constructor.
	 */
	public static class WebClientDevWrapper extends SSLSocketFactory {

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public WebClientDevWrapper(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManagerFactory tmf = null;
			String tmfAlgorithm;

			tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init((KeyStore) null);
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		/**
		 * Configures HTTP/1.1, UTF-8 content, a 120-second connect timeout and a 180-second read
		 * timeout, and registers http on port 80 and https on port 443 through this factory. If
		 * any step throws, it returns a default DefaultHttpClient without these settings.
		 */
		public static HttpClient getHttpClient() {

			DefaultHttpClient client = null;

			try {

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sf = new WebClientDevWrapper(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");

				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(params, 120 * 1000);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(params, 180 * 1000);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);

				client = new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				client = new DefaultHttpClient();
			}

			return client;
		}

		/**
		 * Same factory setup as getHttpClient, returning null instead of a fallback when
		 * construction fails.
		 */
		public static SSLSocketFactory getCustomSSLSocketFactory() {
			SSLSocketFactory sf = null;
			try {

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				sf = new WebClientDevWrapper(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			} catch (Exception e) {
				sf = null;
			}

			return sf;
		}

		public SSLContext getSSLContext() {
			return this.sslContext;
		}

		/**
		 * Returns the SSLContext of a freshly built factory, or null if building it throws.
		 */
		public static SSLContext createSSLContext() {

			SSLContext ctx = null;
			try {

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sf = new WebClientDevWrapper(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				ctx = ((WebClientDevWrapper) sf).getSSLContext();
			} catch (Exception e) {
			}
			return ctx;
		}
	}



	/**
	 * Parse a Media Response (getting a media Id) and notify the delegate
	 * 
	 * @param response
	 */
	private void parseMediaResponse(ServiceResponse response) {

		JSONObject jsonResponse;
		try {
			com.synomex.model.Error error = null;
			jsonResponse = new JSONObject(response.getResponseString());
			// A statusCode of 0 counts as success. For file bucket types 1 to 3, a non-empty
			// mediaID is stored on the message file, and every success stamps the upload time. Any
			// other statusCode builds an Error from the JSON, and the delegate's finish receives a
			// null error on success.
			int statusCode = jsonResponse.getInt("statusCode");
			if (statusCode == 0) {
				Message message = response.getMessage();
				switch (message.getFileBucketType()) {

				case 1:
				case 2:
				case 3:

					String mediaID = (String) Utility.getJsonObjectValue(jsonResponse,
							"mediaID");
					if (!TextUtils.isEmpty(mediaID)) {
						message.getMessageFile().setMediaId(mediaID);
					}
					break;

				}
				message.getMessageFile().setUploadDate(
						SynomexHelper.getCurrentDateTimeInMS());
			} else {
				error = com.synomex.model.Error.createError(jsonResponse);
			}
			if (fileProgressUpdateDelegate.get() != null) {
				fileProgressUpdateDelegate.get().finish(response.getMessage(),
						error);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable JSON, or a missing statusCode, is reported to the delegate as an Error
			// with code 400 and the parser's message.
			if (fileProgressUpdateDelegate.get() != null) {
				fileProgressUpdateDelegate.get().finish(response.getMessage(),
						new com.synomex.model.Error(EXCEPTION_CODE, e.getMessage()));
			}
		}

	}

	/**
	 * Add Request headers to the Http method object
	 * 
	 * @param httpPost
	 * @param headers
	 */
	protected void addRequestHeaders(HttpPost httpPost,
			Hashtable<String, String> headers) {
		// Both name and value are trimmed before being added, and the value is looked up with the
		// trimmed name; a null table adds no headers at all.
		if (headers != null) {

			Enumeration<String> keys = headers.keys();

			while (keys.hasMoreElements()) {
				String headerName = keys.nextElement().trim();
				String headerValue = headers.get(headerName).trim();

				httpPost.addHeader(headerName, headerValue);
			}
			httpPost.addHeader("gzip", "Accept-Encoding");
		}
	}

	/**
	 * Getting the Progress update value
	 * 
	 * @param byteUploaded
	 * @param fileLength
	 * @return the % progress value
	 */
	private int getProgressUpdate(long byteUploaded, long fileLength) {
		// Float division times 100, rounded to the nearest whole number: 1 of 3 bytes gives 33.33,
		// which becomes 33. A zero file length gives 0 when nothing has been written and
		// Integer.MAX_VALUE once bytes have been counted.
		return Math.round((float) byteUploaded / (float) fileLength * 100);

	}

}
