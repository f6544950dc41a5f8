/*
 * Holds the SDK's shared device state. It has one static context, set by getInstance(Context),
 * that every preference, package and connectivity call uses. Simple values go through
 * FPPreferences. The server record for each app key is a pipe-joined string in its own file, which
 * resetAppKey clears and getStoredValue reads by field index. Registration calls the save, reset
 * and delete methods, and popups use the display helpers.
 */
package com.belnovex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored device state and small helpers of the SDK. getInstance(Context) binds the context that
 * the other calls use.
 */
public class FPUtility {
	public static FPUtility instance;
	/**
	 * Null until getInstance(Context) runs; any call that reaches it before then throws
	 * NullPointerException.
	 */
	public static Context context;

	// Keys of state that only this class names.
	private static final String SECRET_KEY = "sk";
	private static final String COMPLETED_PERMISSION = "cp";
	private static final String PENDING_STATE = "ps";
	/**
	 * Prefixed to a campaign's m_idx, so m_idx "100" is stored under "shown_100".
	 */
	private static final String SHOWN_PREFIX = "shown_";
	// The server record is kept apart from the app's preference files, so a wipe of those leaves it.
	private static final String REGISTER_FILE = "fp_register";

	public static FPUtility getInstance() {
		if (instance == null) {
			instance = new FPUtility();
		}
		return instance;
	}

	public static FPUtility getInstance(Context context) {
		// Keeps the application context, not the caller's, so the static field does not hold an
		// activity.
		FPUtility.context = context.getApplicationContext();
		return getInstance();
	}

	public static FPUtility with(Context context) {
		return getInstance(context);
	}

	private FPPreferences preferences() {
		return FPPreferences.getInstance(context);
	}

	/**
	 * False, after telling the listener code and message, when value is empty.
	 */
	public boolean checkParameter(String value, String code, String message,
		NetworkUtility.ObjectListener listener) {
		// TextUtils.isEmpty is true for both null and "", and either one is refused.
		if (!TextUtils.isEmpty(value)) {
			return true;
		}
		if (listener != null) {
			listener.onError(code, message);
		}
		return false;
	}

	public String getAppVersionName() {
		try {
			String name = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// versionName may be null, and a null is turned into "".
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A code for this device's model.
	 */
	public int getDeviceCode() {
		// Depends only on manufacturer and model, so devices of the same model get the same code;
		// the code can be negative.
		return (Build.MANUFACTURER + " " + Build.MODEL).hashCode();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as offline, and every send then
		// fails at once.
		return info != null && info.isConnected();
	}

	/**
	 * The state stored by BelnoVexManager.setPushEnable, enabled until then.
	 */
	public boolean isPushEnabled() {
		// Reads pr, then dpr, and returns true when neither key is stored.
		String key = preferences().contains(FPConstants.getInstance().pr()) ?
			FPConstants.getInstance().pr() : FPConstants.getInstance().dpr();
		return preferences().getBoolean(key, true);
	}

	public String getToken() {
		return preferences().getString(FPConstants.getInstance().tn());
	}

	public String getAppKey() {
		return preferences().getString(FPConstants.getInstance().ak());
	}

	public String getStoredTokenId() {
		// Reads ti when present, otherwise dti.
		return preferences().contains(FPConstants.getInstance().ti()) ?
			preferences().getString(FPConstants.getInstance().ti()) :
			preferences().getString(FPConstants.getInstance().dti());
	}

	/**
	 * The stored token id, else the push number of the server record for appKey.
	 */
	public String getTokenId(String appKey) {
		String tokenId = getStoredTokenId();
		// With no stored ti or dti, this returns field 4 of the record, for example "1" from
		// "token-1|…|pkg|app-key|1".
		return TextUtils.isEmpty(tokenId) ? getStoredValue(appKey, FPConstants.getInstance().xix(), 4) : tokenId;
	}

	private SharedPreferences registerRecords() {
		return context.getSharedPreferences(REGISTER_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the server record for appKey: token, time, package name, AppKey and push number.
	 */
	public void setServerRegister(String appKey, String pushNumber, String token) {
		// Fields go in the order token, time, package, app key, push number; getStoredValue reads
		// them by position, so this order must not change.
		String record = TextUtils.join("|", new Object[] {token, System.currentTimeMillis(),
			getPackageName(), appKey, pushNumber});
		// commit writes synchronously, so the record can be read right after this call.
		registerRecords().edit().putString(appKey, record).commit();
	}

	/**
	 * Field index of the server record for appKey, or "" when there is none; key names the field.
	 */
	public String getStoredValue(String appKey, String key, int index) {
		// A limit of -1 keeps trailing empty fields so positions stay aligned; a missing record
		// splits to [""], so index 4 gives "".
		String[] fields = registerRecords().getString(appKey, "").split("\\|", -1);
		String value = index < fields.length ? fields[index] : "";
		FPLogger.d("getStoredValue", key + " : " + value);
		return value;
	}

	public void saveTimeZone(int timeZoneOffset) {
		preferences().put(FPConstants.getInstance().tz(), timeZoneOffset);
	}

	public void saveDeviceCode(int deviceCode) {
		preferences().put(FPConstants.getInstance().cc(), deviceCode);
	}

	public void saveAppVersionCode(int appVersionCode) {
		preferences().put(FPConstants.getInstance().avc(), appVersionCode);
	}

	/**
	 * Forgets the stored AppKey and the server record kept for it.
	 */
	public void resetAppKey(String appKey) {
		preferences().remove(FPConstants.getInstance().ak());
		// The record is stored under the app key itself, so the same key is needed to remove it.
		registerRecords().edit().remove(appKey).commit();
	}

	public void resetSecretKey() {
		preferences().remove(SECRET_KEY);
	}

	public void resetCompletedPermission() {
		preferences().remove(COMPLETED_PERMISSION);
	}

	public void clearPendingState() {
		preferences().remove(PENDING_STATE);
	}

	/**
	 * Removes the device values that registration stores and compares, and the saved date.
	 */
	public void deleteDevicePreference() {
		FPConstants c = FPConstants.getInstance();
		// The app key, the push state keys and the register file are not in this list, so they
		// survive.
		for (String key : new String[] {c.ti(), c.dti(), c.tn(), c.tz(), c.dtz(), c.cc(), c.dcc(),
			c.fpv(), c.dfpv(), c.avn(), c.davn(), c.avc(), c.davc(), c.sv(), c.dsv(), c.cd()}) {
			preferences().remove(key);
		}
	}

	/**
	 * Every argument of a popup, by its key.
	 */
	public JSONObject toJson(Bundle bundle) {
		JSONObject json = new JSONObject();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				try {
					// JSONObject.wrap converts each Bundle value; a key that still fails is logged
					// and left out, not thrown.
					json.put(key, JSONObject.wrap(bundle.get(key)));
				} catch (JSONException e) {
					FPLogger.d("toJson", key + " : " + e);
				}
			}
		}
		return json;
	}

	/**
	 * Stores when the campaign m_idx was shown.
	 */
	public void markCampaignShown(String mIdx) {
		// Stores the current time in milliseconds under the prefixed key.
		preferences().put(SHOWN_PREFIX + mIdx, System.currentTimeMillis());
	}

	public int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The status bar's height, which the push-style banner rests below.
	 */
	public int getTopOffset(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is missing, and the offset is then 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * A campaign text for display: none gives "", and an escaped "\n" becomes a line break.
	 */
	public String convertText(String text) {
		// Replaces the two characters backslash and n; an already real line break is left as it
		// is.
		return text == null ? "" : text.replace("\\n", "\n");
	}
}
