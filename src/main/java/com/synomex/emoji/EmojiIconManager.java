/*
 * Keeps a process-wide, category-keyed map of emoji icons. On first run it seeds the database from
 * the bundled emoji.json asset on a background AsyncTask, records the sync time in SynomexPref,
 * and then reads the map back from the database. Later runs read straight from the database.
 * Callers use the singleton's loadEmojiIcon, then getEmojiIconMap or getEmojiIconByCategory.
 */
package com.synomex.emoji;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.synomex.R;
import com.synomex.emoji.model.Emojicon;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiIconManager {

	public static final int ERROR_CODE_EMPTY_DATA = 2001;
	public static final int ERROR_CODE_EMOJI_ICON_LOAD_FAIL = 2002;
	private static EmojiIconManager sInstance;
	private static final Object LOCK = new Object();

	/**
	 * Static, so both the list and the map are shared by the whole process, not only by the
	 * singleton.
	 */
	private static ArrayList<Emojicon> mEmojiIconArrayList = new ArrayList<Emojicon>();
	private static HashMap<String, ArrayList<Emojicon>> mEmojiIconMap = new HashMap<String, ArrayList<Emojicon>>();

	private SynomexPref pref;
	private Context mContext;
	private LoadEmojiIconTask emojiIconTask;

	/**
	 * Holding the application context rather than the caller's context keeps the singleton from
	 * retaining an Activity.
	 */
	private EmojiIconManager(Context context) {
		mContext = context.getApplicationContext();
		pref = new SynomexPref(mContext);
	}

	/**
	 * Double-checked creation. The lock is taken only when no instance exists yet, and the context
	 * is used only by the first call.
	 */
	public static EmojiIconManager getInstance(Context context) {

		if (sInstance == null) {
			synchronized (LOCK) {
				if (sInstance == null) {
					sInstance = new EmojiIconManager(context);
				}
			}
		}

		return sInstance;
	}

	public HashMap<String, ArrayList<Emojicon>> getEmojiIconMap() {
		return mEmojiIconMap;
	}

	/**
	 * A stored sync date of -1 means the asset has never been imported, so that path runs. After a
	 * successful import, onPostExecute stores a real date and later calls take the database
	 * branch.
	 */
	public void loadEmojiIcon() {
		// Clearing first means the map is empty while the asset task runs. Callers see no icons
		// until loadEmojiIconFromDB replaces the map reference.
		mEmojiIconMap.clear();
		if (pref.getLastEmojiIconSyncDate() == -1) {
			this.loadEmojiIconFromAssets();
		} else {
			this.loadEmojiIconFromDB();
		}

	}

	private void loadEmojiIconFromAssets() {
		emojiIconTask = new LoadEmojiIconTask(mContext);
		// From Honeycomb on, execute() runs tasks serially, so the thread pool executor lets this
		// load run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			emojiIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			emojiIconTask.execute("");
		}
	}

	private void loadEmojiIconFromDB() {
		try {
			// This assigns a new map rather than filling the existing one. Any reference taken
			// earlier from getEmojiIconMap keeps its old contents.
			mEmojiIconMap = Emojicon.getAllEmojiIconList(mContext);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isRunningTask() {

		// This is false once the task has finished or been cancelled.
		return emojiIconTask != null && !emojiIconTask.isCancelled()
				&& emojiIconTask.getStatus() != AsyncTask.Status.FINISHED;

	}

	private class LoadEmojiIconTask extends
			AsyncTask<String, Void, ArrayList<Emojicon>> {
		private Context context;

		public LoadEmojiIconTask(Context context) {

			this.context = context;

		}

		@Override
		protected ArrayList<Emojicon> doInBackground(String... params) {
			// This stays null when the asset is empty or parsing throws, and onPostExecute reads
			// null as failure.
			ArrayList<Emojicon> emojiconArrayList = null;
			try {
				String emojiIconList = Utility.loadJSONFromAsset(mContext,
						"emoji.json");
				if (!TextUtils.isEmpty(emojiIconList)) {
					// Existing rows are removed before parsing, which saves each icon again. A
					// failure partway can leave the table partly filled.
					Emojicon.removeAll(mContext);
					mEmojiIconArrayList = parseEmojiIconJSONObj(mContext,
							emojiIconList);
					emojiconArrayList = mEmojiIconArrayList;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return emojiconArrayList;
		}

		@Override
		protected void onPostExecute(ArrayList<Emojicon> result) {
			super.onPostExecute(result);
			if (result == null) {
				new com.synomex.model.Error(
						ERROR_CODE_EMOJI_ICON_LOAD_FAIL,
						mContext.getResources().getString(
								R.string.err_failed_to_load_emoji_icon));

			} else {
				// Records the import time so the next loadEmojiIcon reads from the database.
				pref.setLastEmojiIconSyncDate(SynomexHelper.getCurrentDateTimeInMS());
				loadEmojiIconFromDB();
			}
		}
	}

	/**
	 * Builds one Emojicon per array element and saves each as soon as it is created. A missing
	 * "shortcode" or "category" key makes getString throw, which stops the loop.
	 */
	public ArrayList<Emojicon> parseEmojiIconJSONObj(Context context,
			String emojiIconJsonString) throws JSONException, Exception {
		JSONArray jsArrEmojiIcon = new JSONArray(emojiIconJsonString);
		ArrayList<Emojicon> emojiconArrayList = null;
		if (jsArrEmojiIcon != null) {
			emojiconArrayList = new ArrayList<Emojicon>();
			for (int i = 0; i < jsArrEmojiIcon.length(); i++) {
				JSONObject jsonObj = jsArrEmojiIcon.getJSONObject(i);
				String shortcode = jsonObj.getString("shortcode");
				String category = jsonObj.getString("category");

				Emojicon emojicon = new Emojicon(shortcode, category);

				emojiconArrayList.add(emojicon);
				emojicon.save(context);
			}

		}

		return emojiconArrayList;
	}

	/**
	 * Returns the emoji icons of the given category.
	 * 
	 * @param catName
	 * @return
	 */
	public Emojicon[] getEmojiIconByCategory(String catName) {

		HashMap<String, ArrayList<Emojicon>> mEmojiMap = getEmojiIconMap();
		// Starts as an empty list, so an unknown category or a null map yields a zero-length array
		// rather than null.
		ArrayList<Emojicon> categoryEmojis = new ArrayList<Emojicon>();
		if (mEmojiMap != null && mEmojiMap.get(catName) != null) {
			categoryEmojis = mEmojiMap.get(catName);
		}
		// converting arraylist to normal array of Emojicon
		Emojicon[] emojicons = new Emojicon[categoryEmojis.size()];
		emojicons = categoryEmojis.toArray(emojicons);
		return emojicons;
	}
}
