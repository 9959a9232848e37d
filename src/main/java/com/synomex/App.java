/*
 * Application object that sets up the app at startup and gives other code a shared entry point
 * through getInstance. onCreate starts the background service, builds a memory cache for profile
 * thumbnails, registers three broadcast receivers, loads commands, emoji, notification settings
 * and app config, sends logs, and copies asset directories to the sandbox. The thumbnail helpers
 * share one LruCache weighed in kilobytes. After an upgrade, registerAppToken may fire a token
 * registration and then a mobile sync. A preference flag set before the sync and cleared only on
 * its success makes later launches retry the sync.
 */
package com.synomex;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.Toast;

import com.synomex.broadcastreceiver.ForceAppUpgradeReceiver;
import com.synomex.broadcastreceiver.ReloadConfigReceiver;
import com.synomex.broadcastreceiver.UserRoleChangeReceiver;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.emoji.EmojiIconManager;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NotificationManager;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.service.ChatManager;
import com.synomex.service.IntegrationManager;
import com.synomex.service.SynomexService;
import com.synomex.synchronizer.MainSynchronizer;
import com.synomex.synchronizer.RegisterAppTokenEvent;
import com.synomex.synchronizer.SyncMobileV5RESTClient;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;

import java.io.File;

public class App extends Application {

	/**
	 * Set by the constructor and again in onCreate; getInstance returns null until the Application
	 * object has been constructed.
	 */
	private static App singleTon;
	/**
	 * Profile thumbnail cache keyed by target id; it is built in onCreate, so the bitmap helpers
	 * below must not run before that.
	 */
	private LruCache<String, Bitmap> mContactImageMemoryCache;
	private LruCache<String, Bitmap> mAddressBookImageCache;
	public static final int APP_ID = 200;

	public static final String TAG = App.class.getSimpleName();
	/**
	 * Initialised to the Application itself at construction; getApplicationContext returns it, so
	 * callers receive this object rather than the base context.
	 */
	private Context mApplicationContext = this;
	private SynomexService mService;
	private AppConfigManager appConfigManager;
	private ChatManager chatManager;
	private IntegrationManager integrationManager;
	private SynomexPref pref;
	private EmojiIconManager emojiIconManager;

	/**
	 * Runs a HEAVY sync through the shared synchronizer, and does nothing when no user is logged
	 * in.
	 */
	public static void startSync() {
		AuthenticatedUser currUser = AuthenticatedUser.currentUser();
		if (currUser != null) {
			MainSynchronizer.sharedInstance().sync(
					SynchronizerBase.ExecutionMode.HEAVY);
		}
	}

	public App() {
		singleTon = this;
	}

	public static synchronized App getInstance() {
		return singleTon;
	}

	/**
	 * 
	 * @param isReloadJsonCmdFromAssets
	 *            reload command at the time of app upgrade
	 */
	public void reloadCommands(boolean isReloadJsonCmdFromAssets) {
		// With false nothing happens; with true the last integration sync date is reset first, so
		// the reset is in place before IntegrationManager reloads the commands.
		if (isReloadJsonCmdFromAssets) {
			// initiate reset lastintegration sync data
			Utility.resetLastIntegrationSyncDate(this);
			// reload command again
			configureCommands();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Foreground.init(this);
		singleTon = this;
		startService(new Intent(this, SynomexService.class));
		/** initial lru cache **/
		if (mContactImageMemoryCache == null) {
			// Guarded so the cache is built only once; the field is null on the first call.
			configureLRUCache();
		}
		// pref must be set before registerAppToken below, which reads the secret key and user id
		// from it.
		pref = new SynomexPref(getApplicationContext());
		registerReceiver(new ReloadConfigReceiver(), new IntentFilter(
				"${applicationId}.RELOAD_APP_CONFIG_RECEIVER"));

		registerReceiver(new UserRoleChangeReceiver(), new IntentFilter(
				"${applicationId}.USER_ROLE_CHANGE_RECEIVER"));

		// receiver to force app upgrade

		registerReceiver(new ForceAppUpgradeReceiver(), new IntentFilter(
				"${applicationId}.FORCE_APP_UPGRADE_RECEIVER"));

		registerAppToken();
		configureCommands();
		configureEmojiIcons();
		configureDefaultNotificationSettings();
		loadAppConfigSettings();
		sendKinsisLogs();
		handleThemeStateChangedAfterUpgrade();
		// copy asset html dir to sandbox
		Utility.copyAssetDirToSandbox(this, "webapp", Utility
				.getHtmlDirFromSandbox().getAbsolutePath());
		// copy asset chat dir to sandbox
		Utility.copyAssetChatBGDirToSandbox(this, "ChatBG", Utility
				.getChatBackgroundDirFromSandbox().getAbsolutePath());
	}

	// For Kinsis logging....
	private void sendKinsisLogs() {
		// Logs are sent only for a logged-in user whose canSendLog is true; exceptions are printed
		// and swallowed so a logging failure cannot stop onCreate.
		try {
			AuthenticatedUser currUser = AuthenticatedUser.currentUser();
			if (currUser != null && currUser.canSendLog()) {
				KinsisLog.callPutLogApi();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so installing MultiDex here lets classes from
		// secondary dex files load during onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onTrimMemory(int level) {
		// clean memory
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
				|| level > ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			freeMemory();
		}
		super.onTrimMemory(level);
	}

	public void freeMemory() {
		// Requests finalization and garbage collection, which are only hints to the runtime; any
		// exception is printed and ignored.
		try {
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * loads the app config settings
	 */
	public void loadAppConfigSettings() {
		appConfigManager = AppConfigManager.getInstance();
		if (appConfigManager != null) {
			appConfigManager.loadAppConfig();
		}
	}

	public void configureCommands() {
		integrationManager = IntegrationManager.getInstance(this);
		if (integrationManager != null) {
			integrationManager.reloadCommands();
		}
	}

	public void configureEmojiIcons() {
		emojiIconManager = EmojiIconManager.getInstance(this);
		if (emojiIconManager != null) {
			emojiIconManager.loadEmojiIcon();
		}
	}

	private void configureDefaultNotificationSettings() {
		NotificationManager manager = NotificationManager.getInstance(this);
		if (manager != null) {
			manager.loadNotificationSettings();
		}
	}

	private void configureLRUCache() {
		// Heap limit in kilobytes: for a 256 MB heap, 268435456 / 1024 = 262144 KB, giving a cache
		// of 32768 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		mContactImageMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are weighed in kilobytes to match cacheSize, e.g. a 128x128 bitmap at 4
				// bytes per pixel is 65536 bytes and counts 64.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is never replaced, and the lookup marks it most recently used.
		// LruCache rejects null keys and values, so the key is checked here and callers must pass
		// a non-null bitmap.
		if (key != null && getBitmapFromMemCache(key) == null) {
			mContactImageMemoryCache.put(key, bitmap);
		}
	}

	public void removeBitmapToMemoryCache(String key) {
		// Removes only when the key is present; a null or unknown key is ignored.
		if (key != null && getBitmapFromMemCache(key) != null) {
			mContactImageMemoryCache.remove(key);
		}
	}

	public boolean isBitMapAvailable(String targetId) {
		Bitmap bitmap = getBitmapFromMemCache(targetId);
		return (bitmap != null);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		// A null key yields null instead of reaching LruCache.get, which throws on null.
		return key == null ? null : mContactImageMemoryCache.get(key);
	}

	@Override
	public void onTerminate() {

		super.onTerminate();

	}

	// appication context
	@Override
	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public SynomexService getService() {
		return mService;
	}

	public Bitmap addOrGetBitmapFromMemCache(String targetID) {
		Bitmap profileBitmap = null;
		// An empty or null id returns null without touching the cache.
		if (!TextUtils.isEmpty(targetID)) {

			profileBitmap = App.getInstance().getBitmapFromMemCache(targetID);
			// On a miss the profile thumbnail file is decoded, cropped to 128x128 and cached. If
			// the file is absent or decoding fails, null is returned and nothing is cached, so the
			// next call tries the disk again.
			if (profileBitmap == null) {
				File profileImg = Utility.getProfileThumbPath(targetID);
				if (profileImg != null && profileImg.exists()) {
					profileBitmap = ScalingUtility.decodeFile(
							profileImg.getAbsolutePath(), 128, 128,
							ScalingUtility.ScalingLogic.CROP);
					if (profileBitmap != null) {
						App.getInstance().addBitmapToMemoryCache(targetID,
								profileBitmap);
					}
				}
			}
		}
		return profileBitmap;
	}

	/**
	 * fetch chat messages from the server after an app upgrade
	 */

	private void fetchMessageDataAfterUpgradeApp() {
		chatManager = ChatManager.getInstance(this);
		if (chatManager != null) {
			chatManager.fetchChatMessageAfterUpgradeApp(this);
		}
	}

	/**
	 * after upgrade App we need to regenrate new generated token from server
	 * and call sync mobile API
	 */

	public void registerAppToken() {
		boolean isSecretKeyEmpty = false;
		boolean isUserId = false;

		/**
		 * check existance of secret key & userId in sharedprefrence
		 **/
		isSecretKeyEmpty = TextUtils.isEmpty(pref.getSecretKey());
		// isUserId is true when a user id is stored in preferences.
		isUserId = (!TextUtils.isEmpty(pref.getUserId()));

		// Nothing happens without a network connection; the upgrade flag stays as it is, so a
		// later launch can try again.
		if (Utility.isNetworkAvailable(App.getInstance()
				.getApplicationContext())) {

			// if secretKey is empty but userId is not empty
			// launch register app api hit the server and store generated secret
			if (isSecretKeyEmpty && isUserId) {
				// means token is empty
				pref.setUpgradeValue(true);
				// The upgrade flag is set first so that, if the sync does not succeed, a later
				// launch takes the retry branch below. This branch relies on currentUser()
				// returning the stored user.
				String userId = AuthenticatedUser.currentUser().getUserId();
				String orgId = AuthenticatedUser.currentUser().getOrgID();
				RegisterAppTokenEvent regEvent = new RegisterAppTokenEvent(
						getApplicationContext(),orgId, userId);
				regEvent.setListener(new IWebSocketClientEvent() {
					@Override
					public void onFinish(com.synomex.model.Error error, Object process,
							WebSocketClientEvent socketClientEvent) {
						// The sync runs after registration whatever error the registration
						// reported.
						syncMobileOnUpgradeApp();
					}
				});
				regEvent.fire();
			}
			// previous sync on upgrade has not completed yet
			else if (pref.isUpgradeValue()) {
				// Reached when a secret key exists or no user id is stored, but the flag from an
				// earlier upgrade is still set.
				Toast.makeText(this, "Reinitiate sync mobile",
						Toast.LENGTH_SHORT).show();
				syncMobileOnUpgradeApp();
			}
		}
	}

	private void syncMobileOnUpgradeApp() {
		SyncMobileV5RESTClient task = new SyncMobileV5RESTClient(App.this
				.getInstance().getApplicationContext());

		// The main looper is handed to the task before firing; the listener shows toasts, which
		// need a looper thread.
		task.setLooper(Looper.getMainLooper());
		task.setListener(new IWebSocketClientEvent() {

			@Override
			public void onFinish(com.synomex.model.Error error, Object process,
					WebSocketClientEvent socketClientEvent) {

				if (error != null) {
					Toast.makeText(App.this, "failed sync mobile v4 on upgrade",
							Toast.LENGTH_SHORT).show();
					// Error code 2001 picks the no-network message and any other code the generic
					// one; the resource id travels as errMessageId in the SYNC_FAILED broadcast,
					// and the upgrade flag stays set for a retry.
					int msgId = (error.getCode() == 2001) ? R.string.network_connection_unavailable
							: R.string.err_occurred_msg;
					App.this
							.getInstance()
							.getApplicationContext()
							.sendBroadcast(
									new Intent("${applicationId}.SYNC_FAILED").putExtra(
											"errMessageId", msgId));

				} else if (process != null) {
					// Only a non-null process counts as success: the flag is cleared and the
					// splash exit broadcast is sent. With both error and process null nothing
					// happens.
					Toast.makeText(App.this,
							"Success syncMobileV4 on upgrade",
							Toast.LENGTH_SHORT).show();
					// on success clear upgrade flag
					pref.setUpgradeValue(false);
					// send exit splash activity now
					App.this
							.getInstance()
							.getApplicationContext()
							.sendBroadcast(
									new Intent("${applicationId}.EVENT_EXIT_SPLASH"));

				}

			}
		});
		task.fire();
	}

	private void handleThemeStateChangedAfterUpgrade() {
		// Any exception from the user lookup or the app checks is printed and swallowed so
		// onCreate continues.
		try {
			AuthenticatedUser user = AuthenticatedUser.currentUser();
			if (user != null) {
				if (Utility.isSynomexApp()) {
				}
				if (!Utility.isHokuApps() && Utility.isOPMConnect()) {
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

}
