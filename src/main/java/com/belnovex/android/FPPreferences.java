/*
 * Wraps two SharedPreferences stores: a private file named by FPConstants that takes every write,
 * and the default preferences used as a read fallback. getInstance refreshes both static handles
 * on each call, so it must run before any other method. Reads check the private file first and
 * fall back to the default store for missing keys; remove clears both.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class FPPreferences {
	public static FPPreferences instance;
	public static SharedPreferences defaultPrefs;
	public static SharedPreferences appPrefs;

	public static FPPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new FPPreferences();
		}

		defaultPrefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		appPrefs = context.getSharedPreferences(FPConstants.getInstance().pn(), Context.MODE_PRIVATE);

		return instance;
	}

	/**
	 * Ignores a missing store, an empty key or a null value. Integer, Long and Boolean get typed
	 * puts; anything else is cast to String, so other types must not be passed. commit writes
	 * synchronously.
	 */
	public final void put(String key, Object value) {
		if (appPrefs == null) {
			return;
		}

		if (TextUtils.isEmpty(key)) {
			return;
		}

		if (value == null) {
			return;
		}

		if (value instanceof Integer) {
			appPrefs.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Long) {
			appPrefs.edit().putLong(key, (Long) value).commit();
		} else if (value instanceof Boolean) {
			appPrefs.edit().putBoolean(key, (Boolean) value).commit();
		} else {
			appPrefs.edit().putString(key, (String) value).commit();
		}
	}

	public final boolean contains(String key) {
		return appPrefs.contains(key);
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences prefs = appPrefs.contains(key) ? appPrefs :
			defaultPrefs;
		return prefs.getBoolean(key, defaultValue);
	}

	public final int getInt(String key, int defaultValue) {
		SharedPreferences prefs = appPrefs.contains(key) ? appPrefs :
			defaultPrefs;
		return prefs.getInt(key, defaultValue);
	}

	public final String getString(String key) {
		SharedPreferences prefs = appPrefs.contains(key) ? appPrefs :
			defaultPrefs;
		return prefs.getString(key, "");
	}

	public final void remove(String key) {
		defaultPrefs.edit().remove(key).commit();
		appPrefs.edit().remove(key).commit();
	}
}
