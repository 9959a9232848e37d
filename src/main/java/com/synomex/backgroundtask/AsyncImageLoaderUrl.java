/*
 * Shows images in ImageViews, taking them from the app's memory cache or else downloading the URL
 * to a local thumbnail file on a background task and letting App decode and cache it. While work
 * is pending, the view holds a placeholder drawable that weakly references its task, so a reused
 * view can find and cancel stale work. A finished task sets its bitmap only if the view still
 * shows that task's placeholder. Downloads from tasks created by one loader run one at a time
 * because downloadProfileThumb is synchronized on that loader. A shared list makes each URL fade
 * in only on its first display.
 */
package com.synomex.backgroundtask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.synomex.App;
import com.synomex.R;
import com.synomex.displayer.FadeInBitmapDisplayer;
import com.synomex.displayer.RoundedBitmapDisplayer;
import com.synomex.utils.FileUtility;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AsyncImageLoaderUrl {

	/**
	 * Used as the prefix of the debug and error messages in downloadProfileThumb.
	 */
	private final static String TAG = AsyncImageLoaderUrl.class.getSimpleName();
	private Context context;
	/**
	 * Static, so it is shared by every loader instance; removeBitmapFromCache uses it to record
	 * which URLs have been seen in this process.
	 */
	static ArrayList<String> cacheImageUrl = new ArrayList<String>();
	/**
	 * Synchronized because tasks from any loader add to it; a URL in this list is shown without
	 * the fade-in animation.
	 */
	private static final List<String> allDisplayedImages = Collections.synchronizedList(new LinkedList<String>());

	// Constructor Method
	public AsyncImageLoaderUrl(Context context) {
		this.context = context;
	}

	/**
	 * Compares the label case-insensitively against localized strings and returns the matching
	 * drawable id, or -1 when no label matches.
	 */
	private int getToolbarMenuResourceId(String toolbarMenuItemName) {
		int resourceid = -1;
		Resources resources = App.getInstance().getApplicationContext().getResources();
		if (toolbarMenuItemName.equalsIgnoreCase(resources.getString(R.string.my_leads_label))) {
			resourceid = R.drawable.ic_geo_lead;
		} else if (toolbarMenuItemName.equalsIgnoreCase(resources.getString(R.string.your_ticket_label))) {
			resourceid = R.drawable.ic_your_ticket;
		} else if (toolbarMenuItemName.equalsIgnoreCase(App.getInstance().getApplicationContext().getString(R.string.action_for_you))) {
			resourceid = R.drawable.ic_menu_for_you;
		}

		return resourceid;
	}

	// displayImage method is used to display image by given url and placehoder
	public void displayImage(String data, String uniqueData, ImageView imageView) {
		final int defaultResId = R.drawable.in_empty_img;
		// The cache is keyed by uniqueData rather than by the URL; on a hit the bitmap is set at
		// once and no task starts.
		Bitmap bitmap = App.getInstance().getBitmapFromMemCache(uniqueData);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, null);
			// The placeholder wraps the task so getBitmapWorkerTask can later find it through
			// imageView.getDrawable().
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), defaultResId), task);
			imageView.setImageDrawable(asyncDrawable);
			// Parameter order matters: doInBackground reads the URL from params[0] and the cache
			// and file key from params[1].
			task.execute(data, uniqueData);
		}
	}

	// displayImage method is used to display image by given url and placehoder
	public void displayImage(String data, String uniqueData, ImageView imageView, int defaultResId) {
		// Same flow as the overload above, except that the caller chooses the placeholder
		// resource.
		Bitmap bitmap = App.getInstance().getBitmapFromMemCache(uniqueData);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, null);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), defaultResId), task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(data, uniqueData);
		}
	}

	/**
	 * Evicts the key only the first time a URL is seen in this process and records that URL. For
	 * example, the first call with URL u evicts uniqueData and adds u; later calls with u find it
	 * and leave the cache alone.
	 */
	private void removeBitmapFromCache(String data, String uniqueData) {
		if (cacheImageUrl == null) {
			cacheImageUrl = new ArrayList<String>();
		}
		int position = cacheImageUrl.indexOf(data);
		if (position != -1) {
			String oldUrl = cacheImageUrl.get(position);
			if (oldUrl != null && !oldUrl.equalsIgnoreCase(data)) {
				App.getInstance().removeBitmapToMemoryCache(uniqueData);
			}
		} else {
			App.getInstance().removeBitmapToMemoryCache(uniqueData);
			cacheImageUrl.add(data);
		}
	}

	// displayImage method is used to display image by given url, with the menu name's initials as placeholder
	public void displayImage(String data, String uniqueData, String menuName, ImageView imageView) {
		// The "for you" menu always gets a fixed icon, and nothing is downloaded.
		if (menuName.equalsIgnoreCase(App.getInstance().getApplicationContext().getString(R.string.action_for_you))) {
			imageView.setImageResource(R.drawable.ic_menu_for_you);
		} else {
			
			// Runs before the lookup, so the first request for a URL in this process always misses
			// the memory cache and reloads from disk or the network.
			removeBitmapFromCache(data, uniqueData);
			Bitmap bitmap = App.getInstance().getBitmapFromMemCache(uniqueData);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, imageView)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, null);
				// The placeholder is a round drawable showing the menu name's first two
				// characters, upper-cased.
				TextDrawable.Builder builder = TextDrawable.builder().round().builder();
				builder.set(TextDrawable.getTwoCharFromString(menuName).toUpperCase());
				AsyncShapeDrawable asyncShapeDrawable = new AsyncShapeDrawable(task, builder);
				imageView.setImageDrawable(asyncShapeDrawable);
				task.execute(data, uniqueData);
			}
		}
	}

	/**
	 * Returns true when the caller should start a new task. A task holding the same URL
	 * (case-insensitive) is kept and false is returned. A task for a different URL is cancelled.
	 * Because data is set only when doInBackground starts, a task that is still queued has null
	 * data and is cancelled even for the same URL.
	 */
	private static boolean cancelPotentialWork(String data, ImageView imageView) {
		boolean cancelPotentialWork = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.data;
			if (bitmapData != null && bitmapData.equalsIgnoreCase(data)) {
				cancelPotentialWork = false;
			} else {
				bitmapWorkerTask.cancel(true);
			}
		}
		return cancelPotentialWork;
	}

	/**
	 * Returns null for a null view, for a view whose drawable is not one of the two placeholder
	 * types, or when the task has been collected.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable remoteDrawable = imageView.getDrawable();
			if (remoteDrawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) remoteDrawable;
				return asyncDrawable.getBitmapWorkerTask();
			} else if (remoteDrawable instanceof AsyncShapeDrawable) {
				final AsyncShapeDrawable asyncDrawable = (AsyncShapeDrawable) remoteDrawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Holds the task only weakly, so the placeholder does not keep a finished or cancelled task
	 * alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	static class AsyncShapeDrawable extends TextDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncShapeDrawable(BitmapWorkerTask bitmapWorkerTask, TextDrawable.Builder builder) {
			super(builder);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		/**
		 * Builds a round text drawable whose colour is chosen from the key.
		 */
		public TextDrawable getDrawable(String key) {
			return builder().round().build(key, ColorGenerator.MY_BEEPS_COLOR.getColor(key));
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * An inner class so that it can call the enclosing loader's download methods.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * Written on the background thread in doInBackground and read on the UI thread by
		 * cancelPotentialWork.
		 */
		public String data;
		private RoundedBitmapDisplayer displayer;
		private List<String> displayedImages = allDisplayedImages;

		public BitmapWorkerTask(ImageView imageView, RoundedBitmapDisplayer displayer) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.displayer = displayer;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			data = params[0];
			Bitmap bitmap = null;
			try {
				// An empty or null URL yields a null result, so the placeholder stays.
				if (!TextUtils.isEmpty(data)) {
					String uniqueKey = params[1];
					// The file name comes from uniqueKey, so a thumbnail left by an earlier run is
					// reused without any network access.
					File thumbFile = Utility.generateLocalFilePathForThumbnail(uniqueKey);

					boolean isFileExist = FileUtility.isFileExist(thumbFile);
					// Short-circuit: the download runs only when the file is absent, and App then
					// loads the bitmap by key from the file.
					if (isFileExist || downloadProfileThumb(data, thumbFile) != null) {
						bitmap = App.getInstance().addOrGetBitmapFromMemCache(uniqueKey);
					} else {
						// Removes any file left after a failed download so that the next request
						// downloads again instead of reusing it.
						if (thumbFile != null && thumbFile.exists()) {
							thumbFile.delete();
						}
					}
				}
			} catch (Exception e) {
				// Any failure is swallowed and produces a null bitmap.
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A cancelled task must not touch the view, which may now belong to a different item.
			if (isCancelled()) {
				result = null;
			}

			if (imageViewReference != null && result != null) {
				final ImageView imageView = imageViewReference.get();
				// Matches this task only while the view still shows this task's placeholder. Once
				// a bitmap is set, this lookup returns null for any later task.
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

				if ((this == bitmapWorkerTask) && imageView != null) {
					imageView.setImageBitmap(result);
					boolean firstDisplay = !displayedImages.contains(data);
					if (firstDisplay) {
						// Fades in over 50 ms on the first display of each URL.
						FadeInBitmapDisplayer.animate(imageView, 50);
						displayedImages.add(data);
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------
	// Method for open connectivity

	@SuppressLint("DefaultLocale")
	private HttpURLConnection OpenHttpConnection(String urlString) throws IOException {
		KinsisLog.putInfo("AsyncImageLoaderUrl :: OpenHttpConnection : Request URL: "+urlString);
		
		HttpURLConnection httpConn = null;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		Utility.getHttpOrHttpsURLConnection(url);
		
		try {
			httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			// On API levels above 13, keep-alive is turned off both for this request and for the
			// whole process through the system property.
			if (Build.VERSION.SDK_INT > 13) {
				httpConn.setRequestProperty("Connection", "close");
				System.setProperty("http.keepAlive", "false");
			}
			httpConn.connect();
		} catch (Exception ex) {

			KinsisLog.sendExceptionLog("AsyncImageLoaderUrl :: OpenHttpConnection : Exception = "+ex.getMessage());
			// Any failure, including a URL that is not HTTP(S) failing the cast, becomes a generic
			// IOException; the original message is only logged.
			throw new IOException("Error connecting");
		}
		return httpConn;
	}

	// ----------------------------------------------------------------------------------------

	private synchronized String downloadProfileThumb(String urlString, File tmpFile) {
		// A null target file returns null without opening a connection.
		if (tmpFile == null) {
			return null;
		}
		String localThumbPath = null;
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		InputStream in = null;
		try {
			try {
				
				conn = OpenHttpConnection(urlString);
				LogUtility.printDebugMessage(TAG + ":downloadProfileThumb : " + urlString);
				int responseCode = conn.getResponseCode();
				// Only status 200 is accepted; any other code returns null and no file is written.
				if (responseCode != 200) {
					LogUtility.printErrorMessage(TAG + ":downloadProfileThumb : can't connect to server :: response code: " + responseCode);
					KinsisLog.putError("AsyncImageLoaderUrl :: downloadProfileThumb : can't connect to server :: response code: " + responseCode);
					return localThumbPath;
				}
				
				in = conn.getInputStream();
				// 32768 bytes is used both as the output buffer size and as the read chunk size in
				// copyStream.
				if (writeBitmapToFile(in, tmpFile, 32768)) {
					localThumbPath = tmpFile.getAbsolutePath();
				}
			} catch (IOException ex) {

				KinsisLog.sendExceptionLog("AsyncImageLoaderUrl :: downloadProfileThumb : IOException = "+ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				KinsisLog.sendExceptionLog("AsyncImageLoaderUrl :: downloadProfileThumb : Exception: "+ex.getMessage());
				ex.printStackTrace();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				KinsisLog.sendExceptionLog("AsyncImageLoaderUrl :: downloadProfileThumb : IOException = "+ex.getMessage());
			}
			if (conn != null) {
				// Runs on every path, including the early return on a bad status code.
				conn.disconnect();
			}
		}
		return localThumbPath;
	}

	/**
	 * Reads chunks until end of stream, writes each one and then flushes. Returns true only if no
	 * exception happened, and a read or write failure returns false instead of throwing.
	 */
	private boolean copyStream(InputStream is, OutputStream os, int maxBytes) throws IOException {
		boolean response = false;
		int bytesRead = 0;
		int len = is.available();
		byte[] buf = new byte[maxBytes];

		try {

			while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
				os.write(buf, 0, bytesRead);
				len += bytesRead;
			}
			os.flush();

			response = true;

		} catch (Exception e) {

			KinsisLog.sendExceptionLog("AsyncImageLoaderUrl :: copyStream : Exception = "+e.getMessage());
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * An exception from opening the file propagates to downloadProfileThumb, which catches it. In
	 * every case the stream is closed, and the file is deleted unless the copy succeeded, so no
	 * partial thumbnail is left behind.
	 */
	private boolean writeBitmapToFile(InputStream inputStream, File file, int bufferSize) throws Exception {
		boolean response = false;
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file), bufferSize);

			response = copyStream(inputStream, os, bufferSize);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			if (!response) {
				file.delete();
			}
		}
		return response;
	}

}
