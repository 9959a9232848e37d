package com.synomex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.synomex.App;
import com.synomex.BuildConfig;
import com.synomex.Foreground;
import com.synomex.R;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.Message;
import com.synomex.model.User;
import com.synomex.model.UserInfo;
import com.synomex.model.UserFieldTag;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;
import com.synomex.restrequest.RequestTask;
import com.synomex.restrequest.ServiceRequest;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.GetPublicIpFromNetworkServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's shared helpers: JSON readers, the server reply split, sign-in storage, build flavour
 * checks, sandbox folders, dates, network state, and the dialogs, toasts and text spans of the
 * screens.
 */
public final class Utility {

	private static final String TAG = "Utility";
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	private Utility() {
	}

	// region JSON

	/**
	 * The raw value under the key; null when the object or the key is missing or the value is
	 * JSON null.
	 */
	public static Object getJsonObjectValue(JSONObject jsonObject, String key) throws JSONException {
		if (jsonObject == null || key == null || jsonObject.isNull(key)) {
			return null;
		}
		return jsonObject.get(key);
	}

	/**
	 * 0 when missing; numbers sent as text are read too.
	 */
	public static int getJsonObjectIntValue(JSONObject jsonObject, String key) {
		return jsonObject == null || key == null ? 0 : jsonObject.optInt(key, 0);
	}

	/**
	 * false when missing; true, "true" and non-zero numbers are true.
	 */
	public static boolean getJsonObjectBooleanValue(JSONObject jsonObject, String key) {
		Object value = jsonObject == null || key == null ? null : jsonObject.opt(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		} else if (value instanceof String) {
			return "true".equalsIgnoreCase((String) value) || "1".equals(value);
		}
		return false;
	}

	/**
	 * The value as text; "" when missing.
	 */
	public static String getStringObjectValue(JSONObject jsonObject, String key) {
		Object value = jsonObject == null || key == null || jsonObject.isNull(key) ? null : jsonObject.opt(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * Hands a server reply (a JSONObject or its text) to the listener: statusCode 0 to onSuccess,
	 * any other code (or none) to onError. A reply that is no JSON object goes to onError as
	 * error -1.
	 */
	public static void parseResponse(Object response, ChatManager.DataListener<JSONObject> listener) {
		JSONObject json = null;
		try {
			if (response instanceof JSONObject) {
				json = (JSONObject) response;
			} else if (response != null) {
				Object value = new JSONTokener(response.toString()).nextValue();
				if (value instanceof JSONObject) {
					json = (JSONObject) value;
				}
			}
		} catch (JSONException e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		if (listener == null) {
			return;
		}
		if (json == null) {
			listener.onError(new Error(-1, getResString(R.string.err_occurred_msg)).createJSONObject());
		} else if (json.has("statusCode") && json.optInt("statusCode", -1) == 0) {
			listener.onSuccess(json);
		} else {
			listener.onError(json);
		}
	}

	// endregion

	// region sign-in

	/**
	 * Remembers the signed-in organization (its id) as the current one.
	 */
	public static void setSubdomainInPref(Context context, Organization organization) {
		if (organization != null) {
			new SynomexPref(context).setCurrentOrg(organization.getId());
		}
	}

	/**
	 * Fills the active AuthenticatedUser row from the user object of a sign-in reply (id, name,
	 * role, permissions, ...), with its organization and the server date as authentication date,
	 * and stores the user id as current and last signed-in user.
	 */
	public static void processAuthToken(JSONObject userJson, String orgId, long serverDate) throws JSONException {
		Context context = App.getInstance().getApplicationContext();
		AuthenticatedUser user = AuthenticatedUser.currentUser();
		if (user == null) {
			AuthenticatedUser.createNewAndDeactivateAll();
			user = AuthenticatedUser.currentUser();
		}
		user.parseAuthenticateUserDataFromJsonObject(userJson);
		user.setOrgID(orgId);
		user.update(context);
		user.saveAuthenticationDate(serverDate);

		SynomexPref pref = new SynomexPref(context);
		pref.setUserId(getValidString(user.getUserId()));
		pref.setLastLoggedInUserId(getValidString(user.getUserId()));
		// The user's own row (group member lists join on it) and profile field tags.
		parseUserDataFromJsonObject(userJson, null);
		UserFieldTag.updateOrAddUserFieldTagValues(context, user.getUserId(), userJson);
	}

	/**
	 * Stores the token and secret key of a sign-in, refresh or register reply: from its
	 * "tokenData" object, else from the reply itself. Missing values leave the stored ones.
	 */
	public static void parseTokenDataObject(JSONObject rootJSON) {
		if (rootJSON == null) {
			return;
		}
		JSONObject tokenData = rootJSON.optJSONObject("tokenData");
		JSONObject source = tokenData != null ? tokenData : rootJSON;
		SynomexPref pref = new SynomexPref(App.getInstance().getApplicationContext());
		String token = getStringObjectValue(source, "token");
		if (!isEmpty(token)) {
			pref.setToken(token);
		}
		String secretKey = getStringObjectValue(source, "secretKey");
		if (!isEmpty(secretKey)) {
			pref.setSecretKey(secretKey);
		}
	}

	/**
	 * Inserts or updates the User row of a person object of the server (long keys). With a batch
	 * the operation is added to it (the caller applies it); without one it is written now.
	 */
	public static void parseUserDataFromJsonObject(JSONObject json, ArrayList<ContentProviderOperation> operations) throws JSONException {
		User user = new User();
		user.userId = (String) getJsonObjectValue(json, json.has("userID") ? "userID" : "userId");
		if (isEmpty(user.userId)) {
			return;
		}
		user.userName = (String) getJsonObjectValue(json, "name");
		user.emailAddress = (String) getJsonObjectValue(json, "email");
		// Empty texts are stored as null: the phone number and person id columns are UNIQUE.
		user.phoneNumber = emptyToNull((String) getJsonObjectValue(json, "mNumber"));
		user.status = (String) getJsonObjectValue(json, "status");
		user.lastSeen = (String) getJsonObjectValue(json, "lastSeen");
		user.updatedOn = getStringObjectValue(json, "updatedOn");
		user.profilePhotoUpdatedDate = (String) getJsonObjectValue(json, "profilePhotoUpdateDate");
		user.isBlocked = getJsonObjectBooleanValue(json, "isBlocked");
		user.isOnline = getJsonObjectBooleanValue(json, "isOnline");
		user.deletedDate = getJsonObjectBooleanValue(json, "isDelete") ? System.currentTimeMillis() : 0;
		user.setPersonId(emptyToNull((String) getJsonObjectValue(json, "personID")));
		user.setRoleId(getJsonObjectIntValue(json, "roleType"));
		user.setUserType(json.has("userType") ? getJsonObjectIntValue(json, "userType") : AppConstant.UserType.NORMAL);
		user.setProfileKey((String) getJsonObjectValue(json, "photoID"));
		user.setProfileThumbURL((String) getJsonObjectValue(json, "profileThumb"));
		user.setDesignation((String) getJsonObjectValue(json, "designation"));
		user.setIsFavorite(getJsonObjectBooleanValue(json, "IsFavorite"));
		user.setLastSeenPrivacy(json.has("lastSeenPrivacy") ? getJsonObjectIntValue(json, "lastSeenPrivacy") : AuthenticatedUser.LAST_SEEN_PRIVACY_ACTIVE);
		Object transmissionTypes = getJsonObjectValue(json, "alllowTransmissionTypes");
		user.setAllowedTransmissionMediumsType(transmissionTypes == null ? null : transmissionTypes.toString());
		saveUser(user, operations);
	}

	/**
	 * As parseUserDataFromJsonObject, for the short keys of the bulk sync (c id, a name, b email,
	 * d status, e role, f thumbnail, l last seen, q user type, s last-seen privacy).
	 */
	public static void parseUserDataFromJsonObjectSN(JSONObject json, ArrayList<ContentProviderOperation> operations) throws JSONException {
		User user = new User();
		user.userId = (String) getJsonObjectValue(json, "c");
		if (isEmpty(user.userId)) {
			return;
		}
		user.userName = (String) getJsonObjectValue(json, "a");
		user.emailAddress = (String) getJsonObjectValue(json, "b");
		user.status = (String) getJsonObjectValue(json, "d");
		user.lastSeen = (String) getJsonObjectValue(json, "l");
		user.setRoleId(getJsonObjectIntValue(json, "e"));
		user.setProfileThumbURL((String) getJsonObjectValue(json, "f"));
		user.setUserType(json.has("q") ? getJsonObjectIntValue(json, "q") : AppConstant.UserType.NORMAL);
		user.setLastSeenPrivacy(json.has("s") ? getJsonObjectIntValue(json, "s") : AuthenticatedUser.LAST_SEEN_PRIVACY_ACTIVE);
		saveUser(user, operations);
	}

	private static String emptyToNull(String text) {
		return isEmpty(text) ? null : text;
	}

	private static void saveUser(User user, ArrayList<ContentProviderOperation> operations) {
		AuthenticatedUser authUser = AuthenticatedUser.currentUser();
		user.setOrgId(authUser == null ? null : authUser.getOrgID());
		ContentProviderOperation operation = user.getInsertOrUpdateOperation();
		if (operations != null) {
			operations.add(operation);
		} else {
			applyBatch(new ArrayList<ContentProviderOperation>(Collections.singletonList(operation)));
		}
	}

	public static boolean isCurrentUserExist() {
		AuthenticatedUser user = AuthenticatedUser.currentUser();
		return user != null && !isEmpty(user.getUserId());
	}

	public static boolean isCurrentUser(String userId) {
		AuthenticatedUser user = AuthenticatedUser.currentUser();
		return user != null && userId != null && userId.equals(user.getUserId());
	}

	// endregion

	// region requests and network

	/**
	 * Runs the REST request in the background; its manager callback gets the result.
	 */
	public static void executeRequestTask(ServiceRequest request) {
		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Looks up this device's public address; the listener gets it as a String, or an error.
	 */
	public static void getPublicIp(IWebSocketClientEvent listener) {
		GetPublicIpFromNetworkServer event = new GetPublicIpFromNetworkServer();
		event.setListener(listener);
		event.fire();
	}

	public static HttpURLConnection getHttpOrHttpsURLConnection(URL url) throws IOException {
		// openConnection gives an HttpsURLConnection for https URLs.
		return (HttpURLConnection) url.openConnection();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * The Wi-Fi address of this device, else the first other one ("" when there is none).
	 */
	public static String getWifiIP(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager == null || wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			return getMobileIP();
		}
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	/**
	 * The first IPv4 address of this device that is not the loopback one; "" when there is none.
	 */
	public static String getMobileIP() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		return "";
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * Whether the server asks for a newer version ("cVer") than this one.
	 */
	public static boolean isAppForceUpgrade(Context context) {
		String required = new SynomexPref(context).getAppForceUpgradeVersionName();
		return !isEmpty(required) && compareVersions(required, getVersionName(context)) > 0;
	}

	private static int compareVersions(String first, String second) {
		String[] a = first.trim().split("\\.");
		String[] b = second.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? leadingNumber(a[i]) : 0;
			int y = i < b.length ? leadingNumber(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int leadingNumber(String part) {
		Matcher matcher = Pattern.compile("^\\d+").matcher(part);
		return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
	}

	public static void sendBroadcastForceAppUpgrade(Context context) {
		context.sendBroadcast(new Intent(AppConstant.BroadCastReceiver.FORCE_APP_UPGRADE_RECEIVER));
	}

	/**
	 * Base URL of the integration app for a message content type, as the sync stored it; null
	 * when none is known.
	 */
	public static String getAppUrl(int contentType) {
		return new SynomexPref(App.getInstance().getApplicationContext()).getValue("contentType_" + contentType);
	}

	public static void resetLastIntegrationSyncDate(Context context) {
		new SynomexPref(context).setLastIntegrationSyncDate(-1);
	}

	public static void updateProfileBroadcastReceiver(String targetId, String name) {
		Intent intent = new Intent(AppConstant.BroadCastReceiver.LOCAL_UPDATE_CHAT_PROFILE);
		intent.putExtra("extra_user_id", targetId);
		intent.putExtra("extra_user_name", name);
		App.getInstance().getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Whether one of the app's screens is showing (see Foreground).
	 */
	public static boolean isAppOnForeground(Context context) {
		return Foreground.get().isForeground();
	}

	// endregion

	// region build flavours

	public static boolean isGWCC() {
		return "GWCC".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	public static boolean isOPMConnect() {
		return "OPMConnect".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	public static boolean isHokuApps() {
		return "HokuApps".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	public static boolean isPartiStaff() {
		return "PartiStaff".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	public static boolean isRoofingSouthwest() {
		return "RoofingSouthwest".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	public static boolean isSynomexApp() {
		return "Synomex".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	// endregion

	// region database

	/**
	 * Applies the operations in one batch on the app's provider; failures are logged.
	 */
	public static void applyBatch(ArrayList<ContentProviderOperation> operations) {
		if (operations == null || operations.isEmpty()) {
			return;
		}
		try {
			App.getInstance().getApplicationContext().getContentResolver().applyBatch(BuildConfig.AUTHORITY, operations);
		} catch (Exception e) {
			LogUtility.printErrorMessage(TAG, e);
		}
	}

	public static boolean isCursorEmpty(Cursor cursor) {
		return cursor == null || cursor.getCount() == 0;
	}

	// endregion

	// region sandbox files

	/**
	 * The app's own storage: the external files folder, else the internal one.
	 */
	public static String getRootDirPath() {
		Context context = App.getInstance().getApplicationContext();
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		return root.getAbsolutePath();
	}

	private static File getSandboxDir(String name) {
		File dir = new File(getRootDirPath(), name);
		makeDirectory(dir);
		return dir;
	}

	/** The web pages copied from the assets' "webapp" folder and the ones the server sends. */
	public static File getHtmlDirFromSandbox() {
		return getSandboxDir(AppConstant.FOLDER_NAME_WEB_HTML);
	}

	public static File getChatBackgroundDirFromSandbox() {
		return getSandboxDir(AppConstant.FOLDER_NAME_CHAT_BG);
	}

	public static File getMediaDirPath() {
		return new File(getRootDirPath(), AppConstant.FOLDER_NAME_MEDIA);
	}

	/**
	 * Folder of the media of a message content type (1 image, 2 video, 5 audio, others files).
	 */
	static File getMediaTypeDir(int contentType) {
		String name;
		switch (contentType) {
			case AppConstant.MessageType.TYPE_IMAGE:
				name = AppConstant.FOLDER_NAME_IMAGE;
				break;
			case AppConstant.MessageType.TYPE_VIDEO:
				name = AppConstant.FOLDER_NAME_VIDEO;
				break;
			case AppConstant.MessageType.TYPE_AUDIO:
				name = AppConstant.FOLDER_NAME_AUDIO;
				break;
			default:
				name = AppConstant.FOLDER_NAME_FILES;
				break;
		}
		File dir = new File(getMediaDirPath(), name);
		makeDirectory(dir);
		return dir;
	}

	/**
	 * Where a downloaded attachment is kept; null when the folder cannot be made.
	 */
	public static File createDownloadFileByContentType(int contentType, String fileName) {
		File dir = getMediaTypeDir(contentType);
		if (!dir.isDirectory()) {
			return null;
		}
		return new File(dir, new File(isEmpty(fileName) ? getRandomUUID() : fileName).getName());
	}

	/**
	 * A downloaded profile picture: "Profile Pictures/<name>.jpg" under the given folder; null
	 * when the folder cannot be made.
	 */
	public static File createProfilePhotoPath(String localDirPath, String fileName) {
		File dir = new File(localDirPath, AppConstant.FOLDER_NAME_PROFILE_PICTURE);
		if (!makeDirectory(dir)) {
			return null;
		}
		String name = new File(fileName).getName();
		return new File(dir, FileUtility.getExtension(name).isEmpty() ? name + ".jpg" : name);
	}

	/**
	 * The cached small profile picture of a user or group: the file the image loaders download its
	 * thumbnail key to.
	 */
	public static File getProfileThumbPath(String targetId) {
		return generateLocalFilePathForThumbnail(targetId);
	}

	/**
	 * The cached thumbnail of an image address or key (the same key gives the same file).
	 */
	public static File generateLocalFilePathForThumbnail(String key) {
		String name = UUID.nameUUIDFromBytes(getValidString(key).getBytes()).toString();
		return new File(getSandboxDir("Thumbnails"), name);
	}

	public static void deleteProfileThumbFile(String key) {
		if (!isEmpty(key)) {
			File file = generateLocalFilePathForThumbnail(key);
			if (file.exists() && !file.delete()) {
				LogUtility.printErrorMessage(TAG + ": could not delete " + file);
			}
		}
	}

	/** The bulk sync reply, written by copyStreamToFile and read by the content provider. */
	public static File getSyncMessageFilePath() {
		return new File(getSandboxDir("sync"), "syncMessages.json");
	}

	public static File getKinsisLogFilePath() {
		return new File(getSandboxDir("logs"), "kinsisLog.txt");
	}

	public static File getClickEventLogFilePath() {
		return new File(getSandboxDir("logs"), "clickEvents.txt");
	}

	public static boolean makeDirectory(File dir) {
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	/**
	 * Writes the stream into the bulk sync file; false when that fails.
	 */
	public static boolean copyStreamToFile(InputStream inputStream) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(getSyncMessageFilePath());
			copy(inputStream, out);
			return true;
		} catch (IOException e) {
			LogUtility.printErrorMessage(TAG, e);
			return false;
		} finally {
			FileUtility.closeQuietly(out);
			FileUtility.closeQuietly(inputStream);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Unpacks a zip stream into the folder.
	 */
	public static void writeZipAndExctractFileToLocal(InputStream inputStream, String destDirPath) {
		ZipInputStream zip = new ZipInputStream(inputStream);
		try {
			File destDir = new File(destDirPath);
			String destRoot = destDir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(destRoot)) {
					continue;
				}
				if (entry.isDirectory()) {
					makeDirectory(target);
				} else {
					makeDirectory(target.getParentFile());
					OutputStream out = new FileOutputStream(target);
					try {
						copy(zip, out);
					} finally {
						FileUtility.closeQuietly(out);
					}
				}
			}
		} catch (IOException e) {
			LogUtility.printErrorMessage(TAG, e);
		} finally {
			FileUtility.closeQuietly(zip);
		}
	}

	/**
	 * Copies an asset folder (with its sub-folders) into the sandbox, replacing older copies.
	 */
	public static void copyAssetDirToSandbox(Context context, String assetDir, String destPath) {
		copyAssets(context.getAssets(), assetDir, new File(destPath), true);
	}

	/**
	 * Copies the chat backgrounds of the assets into the sandbox; the ones there already stay.
	 */
	public static void copyAssetChatBGDirToSandbox(Context context, String assetDir, String destPath) {
		copyAssets(context.getAssets(), assetDir, new File(destPath), false);
	}

	private static void copyAssets(AssetManager assets, String assetPath, File dest, boolean replace) {
		try {
			String[] children = assets.list(assetPath);
			if (children != null && children.length > 0) {
				makeDirectory(dest);
				for (String child : children) {
					copyAssets(assets, assetPath + "/" + child, new File(dest, child), replace);
				}
			} else if (replace || !dest.exists()) {
				InputStream in = assets.open(assetPath);
				OutputStream out = new FileOutputStream(dest);
				try {
					copy(in, out);
				} finally {
					FileUtility.closeQuietly(in);
					FileUtility.closeQuietly(out);
				}
			}
		} catch (IOException e) {
			LogUtility.printErrorMessage(TAG + ": asset " + assetPath, e);
		}
	}

	/**
	 * The text of an asset file; null when it cannot be read.
	 */
	public static String loadJSONFromAsset(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			LogUtility.printErrorMessage(TAG, e);
			return null;
		} finally {
			FileUtility.closeQuietly(in);
		}
	}

	// endregion

	// region dates

	/**
	 * The time as UTC text ("2024-01-01T00:00:00.000Z").
	 */
	public static String convertToUTCTimeZone(long timeInMs) {
		return convertToUTCTimeZone(timeInMs, AppConstant.UTC_DATE_FORMAT);
	}

	public static String convertToUTCTimeZone(long timeInMs, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeInMs));
	}

	public static String getUTCFormatedDate(long timeInMs, String pattern) {
		return convertToUTCTimeZone(timeInMs, pattern);
	}

	/**
	 * Milliseconds of a UTC date text; 0 when it is empty or no date.
	 */
	public static long convertUTCDateToLocalDate(String utcDate) {
		Date date = convertUTCDateToLocalDateTime(utcDate);
		return date == null ? 0 : date.getTime();
	}

	public static long convertUTCDateToLocalDate(String utcDate, String pattern) {
		Date date = parseUTC(utcDate, pattern);
		return date == null ? 0 : date.getTime();
	}

	/**
	 * The Date of a UTC date text, with or without milliseconds; null when it is empty or no date.
	 */
	public static Date convertUTCDateToLocalDateTime(String utcDate) {
		Date date = parseUTC(utcDate, AppConstant.UTC_DATE_FORMAT);
		return date != null ? date : parseUTC(utcDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	private static Date parseUTC(String utcDate, String pattern) {
		if (isEmpty(utcDate)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(utcDate);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getFormattedDate(String pattern, long timeInMs) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeInMs));
	}

	/**
	 * A play time as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String getDuration(long durationMs) {
		long seconds = Math.max(0, durationMs) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	// endregion

	// region text

	public static String getResString(int resId) {
		return App.getInstance().getString(resId);
	}

	/**
	 * The app string named by the key, else the key itself.
	 */
	public static String getLocalizedString(Context context, String key) {
		if (isEmpty(key)) {
			return key;
		}
		int id = context.getResources().getIdentifier(key, "string", R.class.getPackage().getName());
		return id == 0 ? key : context.getString(id);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static String getValidString(String text) {
		return text == null ? "" : text;
	}

	public static String truncate(String text) {
		return truncate(text, AppConstant.DEFAULT_MESSAGE_SIZE);
	}

	/**
	 * At most maxLength characters, ending in "..." when cut.
	 */
	public static String truncate(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
	}

	public static String getCenterDotLabel() {
		return "\u00B7";
	}

	public static String getRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * At least 8 characters with a capital, a small letter, a digit and a sign.
	 */
	public static boolean isStrongPassword(String password) {
		return password != null && password.length() >= 8
				&& password.matches(".*[A-Z].*") && password.matches(".*[a-z].*")
				&& password.matches(".*\\d.*") && password.matches(".*[^A-Za-z0-9].*");
	}

	public static boolean isValidEmail(String email) {
		return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Title of a menu item, for the click log.
	 */
	public static String getOptionMenuTitle(MenuItem item, boolean isAppCompat) {
		return item == null || item.getTitle() == null ? "" : item.getTitle().toString();
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		String text = getValidString(html);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
	}

	/**
	 * The HTML as one line of plain styled text.
	 */
	public static CharSequence getTextFromHTML(Context context, String html) {
		return fromHtml(getValidString(html).replaceAll("(?i)<br\\s*/?>|<p>|</p>", " ")).toString().trim();
	}

	public static void setTextViewHTML(Context context, TextView textView, String html) {
		textView.setText(fromHtml(html));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The message text with the label of its assistant action as a link that runs the action.
	 */
	public static SpannableString getClickableSpannableString(final Context context, final Message message) {
		String text = message.getMessageText() == null ? "" : getValidString(message.getMessageText().getMsgData());
		String action = message.getJarvisActionTypeMsg(context, message.getActionTypeID());
		String separator = text.isEmpty() || action.isEmpty() ? "" : "\n";
		SpannableString spannable = new SpannableString(text + separator + action);
		if (!action.isEmpty()) {
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					message.handleClickByActionTypeID(context, message.getActionTypeID());
				}
			}, spannable.length() - action.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	public static SpannableString getUnderlineSpanString(String text) {
		SpannableString spannable = new SpannableString(getValidString(text));
		spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
		return spannable;
	}

	/**
	 * Keeps the links of the (spannable) text but draws them without underline.
	 */
	public static void removeUnderlines(CharSequence text) {
		if (!(text instanceof Spannable)) {
			return;
		}
		Spannable spannable = (Spannable) text;
		for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new URLSpan(span.getURL()) {
				@Override
				public void updateDrawState(TextPaint paint) {
					super.updateDrawState(paint);
					paint.setUnderlineText(false);
				}
			}, start, end, 0);
		}
	}

	/**
	 * Shows the text with every occurrence of the searched words (any case) highlighted.
	 */
	public static void highlitText(String searched, String text, TextView textView) {
		SpannableStringBuilder builder = new SpannableStringBuilder(fromHtml(text));
		if (!isEmpty(searched)) {
			String plain = builder.toString().toLowerCase(Locale.getDefault());
			String word = searched.toLowerCase(Locale.getDefault());
			int index = plain.indexOf(word);
			while (index >= 0) {
				builder.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = plain.indexOf(word, index + word.length());
			}
		}
		textView.setText(builder);
	}

	public static void setEditFilters(EditText editText) {
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstant.MAX_CHAR)});
	}

	// endregion

	// region bitmaps and sizes

	/** PNG bytes of the bitmap; empty for none. */
	public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** PNG bytes of the bitmap, for a BLOB column; null for none. */
	public static byte[] getBytes(Bitmap bitmap) {
		return bitmap == null ? null : convertBitmapToByteArray(bitmap);
	}

	/** Base64 of the PNG bytes; null for none. */
	public static String getBase64Data(Bitmap bitmap) {
		return bitmap == null ? null : Base64.encodeToString(convertBitmapToByteArray(bitmap), Base64.DEFAULT);
	}

	/** The bitmap of a Base64 picture; null for none. */
	public static Bitmap getBitmap(String base64) {
		return ScalingUtility.createBitmapByThumbnail(base64);
	}

	/**
	 * A square thumbnail of an image (type 1) or of the first frame of a video (type 2).
	 */
	public static Bitmap getBitmapThumbnailFromFilePath(String filePath, int type, int size) {
		if (type == AppConstant.MessageType.TYPE_VIDEO) {
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, size, size);
		}
		return ScalingUtility.decodeFile(filePath, size, size, ScalingUtility.ScalingLogic.CROP);
	}

	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Turns the bitmap upright as the photo file's EXIF orientation says.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, File file) {
		int degrees = 0;
		try {
			int orientation = new ExifInterface(file.getAbsolutePath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			LogUtility.printErrorMessage(TAG, e);
		}
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The drawable tinted with a colour resource.
	 */
	public static Drawable getColorDrawable(Activity activity, int drawableResId, int colorResId) {
		Drawable drawable = ContextCompat.getDrawable(activity, drawableResId);
		if (drawable != null) {
			drawable = drawable.mutate();
			drawable.setColorFilter(ContextCompat.getColor(activity, colorResId), PorterDuff.Mode.SRC_IN);
		}
		return drawable;
	}

	public static int convertDpToPixel(float dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int convertPixelsToDp(int px, Context context) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Pixels of a size given in dp.
	 */
	public static int getPixelDimenstionToDp(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int getActionBarSize(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		int size = array.getDimensionPixelSize(0, 0);
		array.recycle();
		return size;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * The colour with its brightness lowered, for the status bar above a toolbar of that colour.
	 */
	public static int changeColorToPrimaryHSB(String hexColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(Color.parseColor(hexColor), hsv);
		hsv[2] *= 0.8f;
		return Color.HSVToColor(hsv);
	}

	// endregion

	// region screens

	public static boolean isActivityLive(Activity activity) {
		return activity != null && !activity.isFinishing()
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
	}

	public static boolean isFragmentLive(Fragment fragment) {
		return fragment != null && fragment.isAdded() && isActivityLive(fragment.getActivity());
	}

	/**
	 * Opens the editor of a new post (type 1) or note (type 2), for the given person or group or
	 * for recipients chosen later (null).
	 */
	public static void launchPostOrNoteWindow(Activity activity, UserInfo userInfo, int type) {
		Bundle bundle = new Bundle();
		bundle.putInt("extra_type", type);
		bundle.putBoolean("isEditVisible", false);
		if (userInfo != null) {
			bundle.putParcelable("extra_user_details", userInfo);
		}
		UpdatePostOrNoteMessageCompActivity.startActivity(activity, bundle);
	}

	public static void makeCall(Activity activity, String phoneNumber) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getValidString(phoneNumber))));
		} catch (ActivityNotFoundException e) {
			showMessage(activity, R.string.status_error_making_call);
		}
	}

	public static void showChooseVideoMediaIntent(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			showMessage(context, R.string.err_occurred_msg);
		}
	}

	public static void cancelNotification(Context context) {
		android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancelAll();
		}
	}

	public static void vibrateDevice(Context context, long durationMs) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(durationMs);
		}
	}

	public static void hideSoftKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	public static void showSoftKeyboard(Activity activity, IBinder windowToken) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (imm != null && focus != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void toggleSoftKeyboard(Context context, int showFlags, int hideFlags) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(showFlags, hideFlags);
		}
	}

	/**
	 * Tints the close button of the search box: black on the grey theme (2), white on the others.
	 */
	public static void setSearchViewAppCompactCloseBtnByTheme(SearchView searchView) {
		ImageView closeButton = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
		AuthenticatedUser user = AuthenticatedUser.currentUser();
		if (closeButton != null) {
			closeButton.setColorFilter(user != null && user.getThemeId() == 2 ? Color.BLACK : Color.WHITE);
		}
	}

	public static void setSpinnerAdapter(Activity activity, Spinner spinner, ArrayList<String> values) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	// endregion

	// region toasts and dialogs

	/**
	 * A toast; may be called from any thread.
	 */
	public static void showMessage(Context context, final String message) {
		if (context == null || isEmpty(message)) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showMessage(Context context, int resId) {
		if (context != null) {
			showMessage(context, context.getString(resId));
		}
	}

	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	public static void showErrorMessage(Context context, Error error) {
		if (error != null && !isEmpty(error.getMsg())) {
			showMessage(context, error.getMsg());
		} else {
			showMessage(context, R.string.err_occurred_msg);
		}
	}

	/**
	 * A message with an OK button; a toast where there is no screen to show it on.
	 */
	public static void showAlertMessage(Context context, String message) {
		if (!(context instanceof Activity) || !isActivityLive((Activity) context)) {
			showMessage(context, message);
			return;
		}
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showAlertMessage(Context context, int messageResId) {
		showAlertMessage(context, context.getString(messageResId));
	}

	public static void showAlertMessage(Activity activity, int messageResId, boolean cancelable, DialogInterface.OnClickListener okListener) {
		if (isActivityLive(activity)) {
			new AlertDialog.Builder(activity).setMessage(messageResId).setCancelable(cancelable)
					.setPositiveButton(android.R.string.ok, okListener).show();
		}
	}

	public static void showAlertMessage(Activity activity, int messageResId, int buttonResId, DialogInterface.OnClickListener listener) {
		if (isActivityLive(activity)) {
			new AlertDialog.Builder(activity).setMessage(messageResId).setCancelable(false)
					.setPositiveButton(buttonResId, listener).show();
		}
	}

	/**
	 * A question with OK and Cancel.
	 */
	public static void showAlertMessageDialog(Activity activity, String message, DialogInterface.OnClickListener okListener) {
		showAlertMessageDialog(activity, message, okListener, null);
	}

	public static void showAlertMessageDialog(Activity activity, int messageResId, DialogInterface.OnClickListener okListener) {
		showAlertMessageDialog(activity, activity.getString(messageResId), okListener, null);
	}

	public static void showAlertMessageDialog(Activity activity, String message, DialogInterface.OnClickListener okListener,
											  DialogInterface.OnClickListener cancelListener) {
		if (isActivityLive(activity)) {
			new AlertDialog.Builder(activity).setMessage(message)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel, cancelListener).show();
		}
	}

	/**
	 * A question with OK and Cancel in the AppCompat style.
	 */
	public static void showAlertMessageDialogAppCompact(Activity activity, String message, DialogInterface.OnClickListener okListener) {
		if (isActivityLive(activity)) {
			new android.support.v7.app.AlertDialog.Builder(activity).setMessage(message)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	public static void showAlertMessageDialogAppCompact(Activity activity, int messageResId, DialogInterface.OnClickListener okListener) {
		showAlertMessageDialogAppCompact(activity, activity.getString(messageResId), okListener);
	}

	public static void showAlertMessageDialogAppCompact(Activity activity, int titleResId, int messageResId, DialogInterface.OnClickListener okListener) {
		if (isActivityLive(activity)) {
			new android.support.v7.app.AlertDialog.Builder(activity).setTitle(titleResId).setMessage(messageResId)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Tells that a page's certificate is not valid; the page is not loaded.
	 */
	public static void showAlertDialogOnReceiveError(Activity activity, final SslErrorHandler handler) {
		if (!isActivityLive(activity)) {
			handler.cancel();
			return;
		}
		new AlertDialog.Builder(activity).setMessage(R.string.err_occurred_msg).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				}).show();
	}

	/**
	 * A dialog around an input view, with OK and Cancel.
	 */
	public static void showEditTextInputDialog(Activity activity, View promptsView, DialogInterface.OnClickListener okListener) {
		if (isActivityLive(activity)) {
			new AlertDialog.Builder(activity).setView(promptsView)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	public static void showDatePicker(Activity activity, DatePickerDialog.OnDateSetListener listener) {
		Calendar calendar = Calendar.getInstance();
		new DatePickerDialog(activity, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	// endregion
}
