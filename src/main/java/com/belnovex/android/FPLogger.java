/*
 * Writes debug lines to Android's log under "BelnoVex." plus the caller's tag.
 */
package com.belnovex.android;

import android.util.Log;

/**
 * Debug log of the SDK, under one tag prefix.
 */
public class FPLogger {
	public static void d(String tag, String message) {
		Log.d("BelnoVex." + tag, message);
	}
}
