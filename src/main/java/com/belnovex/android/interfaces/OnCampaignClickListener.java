/*
 * Declares the callbacks a campaign popup makes into the app: a tap, a close and a not-today
 * choice.
 */
package com.belnovex.android.interfaces;

import org.json.JSONObject;

/**
 * Implemented by the app that shows a campaign popup. Each call receives the popup's arguments as
 * JSON.
 */
public interface OnCampaignClickListener {
	void onClick(JSONObject campaign);

	void onClose(JSONObject campaign);

	void onNotToday(JSONObject campaign);
}
