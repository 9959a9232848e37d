/*
 * Downloads a profile image on a background thread and saves it to a local file. It records the
 * saved path and download time on the matching record, then shows the image in an optional
 * ImageView and notifies an optional callback. The String result tells onPostExecute the outcome:
 * null for a non-200 response, a missing target path or cancellation; an empty string after an
 * exception; otherwise the saved absolute path.
 */
package com.synomex.restrequest;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.synomex.App;
import com.synomex.delegate.IFileDownloadCallback;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.message.BasicHeader;

public class ImageDownloaderTask extends AsyncTask<DownloadRequest, Integer, String> {

	private static final String TAG = "ImageDownloaderTask";
	/**
	 * Held weakly so a pending download does not keep the view alive. It stays null when no view
	 * is given.
	 */
	private WeakReference<ImageView> imageViewRef;
	private IFileDownloadCallback callback;

	public ImageDownloaderTask(ImageView imageView, IFileDownloadCallback callback) {
		this.callback = callback;
		if (imageView != null) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}
	}

	@Override
	protected String doInBackground(DownloadRequest... params) {
		return downloadImage(params[0]);
	}

	private String downloadImage(DownloadRequest request) {
		FileOutputStream fos = null;
		InputStream in = null;
		HttpURLConnection httpConn = null;
		try {
			httpConn = OpenHttpConnection(request.getUrl(), request);

			int resposeCode = httpConn.getResponseCode();
			if (resposeCode != HttpURLConnection.HTTP_OK) {
				LogUtility.printErrorMessage(TAG + ":downloadImage : can't connect to server :: response code: "
						+ resposeCode);
				return null;
			}
			in = httpConn.getInputStream();

			// Without both a directory and a file name, the body is never read and null is
			// returned.
			if (request.getLocalFilePath() != null && request.getFileName() != null) {

				File newFile = Utility.createProfilePhotoPath(request.getLocalFilePath(), request.getFileName());
				if (newFile == null) {
					return null;
				}
				fos = new FileOutputStream(newFile);

				byte[] buffer = new byte[1024];
				int byteLength = -1;
				int totalByteWrite = 0;
				// Cancellation is checked after each 1024-byte read. If the task is cancelled, the
				// partial file is deleted below so no truncated image remains.
				while ((byteLength = in.read(buffer)) != -1 && !isCancelled()) {
					fos.write(buffer, 0, byteLength);
					totalByteWrite += byteLength;
				}
				if (isCancelled()) {
					LogUtility.printDebugMessage(TAG + ":: doInBackground: Task cancelled");
					if (FileUtility.isFileExist(newFile)) {
						newFile.delete();
					}
					return null;
				}
				fos.flush();
				String downloadDate = Utility.convertToUTCTimeZone(SynomexHelper.getCurrentDateTimeInMS(),
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				
				AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
				// The signed-in user is checked first, then a group id, then a user id. If none of
				// these match, no record is updated but the path is still returned.
				if( authenticatedUser.isAuthenticatedUser(request.getUserId())){
					AuthenticatedUser.updateAuthenticateUserPhotoAndDownloadDate(App.getInstance()
							.getApplicationContext(), 
							request.getUserId(), newFile.getAbsolutePath(), downloadDate);
				}else if(!TextUtils.isEmpty(request.getGroupId())){ // downloading group profile picture
					Group.updateGroupProfilePictureDateAndPath(request.getGroupId(), downloadDate, newFile.getAbsolutePath());
				}else if(!TextUtils.isEmpty(request.getUserId())){ // downloading user profile picture
					
					User.updateUserContactPhotoPathAndDownloadDate(App.getInstance().getApplicationContext(),
							request.getUserId(),  newFile.getAbsolutePath(), downloadDate );
				}
				 	
				return newFile.getAbsolutePath();
			}
			return null;
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG + ":downloadImage Exception - " + e.getMessage());
			e.printStackTrace();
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
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		// Reached only after the catch above. onPostExecute treats this empty result as a failure.
		return "";
	}

	@SuppressLint("DefaultLocale")
	private HttpURLConnection OpenHttpConnection(String urlString, DownloadRequest request) throws IOException {
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		Utility.getHttpOrHttpsURLConnection(url);

		// This check is outside the try, so its NullPointerException is not wrapped.
		// downloadImage's catch then returns an empty string.
		if (TextUtils.isEmpty(request.getUserId()) && TextUtils.isEmpty(request.getGroupId()) 
				&& TextUtils.isEmpty(request.getSocialProfileId())) {
			throw new NullPointerException("User id can not be null or empty");
		}
		
		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");

			// headers start
			httpConn.setRequestProperty("token".toLowerCase(), new SynomexPref(App.getInstance()
					.getApplicationContext()).getToken());
			httpConn.setRequestProperty("downloadmediatype", "profilemedia");
			httpConn.setRequestProperty("mediaID", request.getProfileKey());
			
			List<BasicHeader> basicHeaders = request.getBasicHeaders();
			if(basicHeaders != null){
				for (BasicHeader basicHeader : basicHeaders) {
					httpConn.setRequestProperty(basicHeader.getName(), basicHeader.getValue());
				}
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				httpConn.setRequestProperty("Connection", "close");
				System.setProperty("http.keepAlive", "false");
			}
			httpConn.connect();
			return httpConn;
		} catch (Exception ex) {
			// Any setup or connect failure, including a non-HTTP URL failing the cast, is rethrown
			// as an IOException without the original cause.
			throw new IOException("Error connecting");
		}
	}

	public int getProgressUpdate(long byteUploaded, long fileLength) {
		// The float cast prevents integer truncation: 512 of 2048 bytes gives 0.25 * 100 = 25. A
		// zero fileLength yields Integer.MAX_VALUE for positive bytes and 0 when both are zero.
		return Math.round((float) byteUploaded / fileLength * 100);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Any non-null result, including the empty string, goes to updateImageView first. Only a
		// non-empty path reports completion and passes the path on.
		if(result == null){
			if(callback != null){
				callback.onDownloadFailed();
			}
		}else{
			updateImageView(result);
			if (callback != null && !TextUtils.isEmpty(result)) {
				callback.onDownloadCompleted();
				callback.onDownloadedFilePath(result);
			}else if(callback != null){
				callback.onDownloadFailed();
			}
		}
	}

	private void updateImageView(final String filePath) {

		if (imageViewRef != null && imageViewRef.get() != null) {
			// The tag is set before decoding, so it changes even if decoding fails.
			imageViewRef.get().setTag(filePath);

			// The image is scaled to fit within 600 by 600. A null bitmap leaves the current image
			// in place.
			Bitmap bitmap = ScalingUtility.decodeFile(filePath, 600, 600, ScalingUtility.ScalingLogic.FIT);
			if (bitmap == null) {
				LogUtility.printDebugMessage("ImageDownloaderTask:updateImageView - drawable is null");
				return;
			}
			imageViewRef.get().setImageBitmap(bitmap);
		}
	}
}
