/*
 * Sends the SDK's device and campaign requests. Each public call builds a parameter map from the
 * stored app key, the token id and the device type "A". send then posts that map through a fresh
 * NetworkUtility, or reports the network error at once when offline. getInstance(Context) must run
 * first, because it binds the FPUtility.context that send and the preference writes use. Campaign
 * reports reduce the answer to text through OnReceiveCallback.
 */
package com.belnovex.android;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The SDK's requests about a registered device and its campaigns.
 */
public class BelnoVexManager {
	/**
	 * Created by the first getInstance call, then reused by every later call.
	 */
	public static BelnoVexManager instance;

	// Request paths, appended to NetworkUtility.serverUrl.
	private static final String DEVICE_INFO = "gdi";
	private static final String PUSH_ENABLE = "spe";
	private static final String CAMPAIGN_VIEW = "rcv";
	private static final String CAMPAIGN_CLICK = "rcc";

	public interface OnReceiveCallback {
		void received(String s);
	}

	/**
	 * Rebinds FPUtility's context on every call, even when the instance already exists.
	 */
	public static BelnoVexManager getInstance(Context context) {
		FPUtility.getInstance(context);
		if (instance == null) {
			instance = new BelnoVexManager();
		}
		return instance;
	}

	/**
	 * Asks the server about this device. The saved date (cd) is renewed on an answer and cleared on
	 * an error, so that a registration waiting on this call runs only once.
	 */
	public void getDeviceInfo(final NetworkUtility.ObjectListener listener) {
		// The key is read when the call starts, and both callbacks below write or clear it.
		final String dateKey = FPConstants.getInstance().cd();
		send(DEVICE_INFO, deviceParameter(), new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String responseCode, String message, JSONObject object) {
				// Stores the answer time in milliseconds, even for a 504 answer, because
				// NetworkUtility counts that code as success.
				FPPreferences.getInstance(FPUtility.context).put(dateKey, System.currentTimeMillis());
				if (listener != null) {
					listener.onComplete(responseCode, message, object);
				}
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				// Any error, including being offline, removes the saved date.
				FPPreferences.getInstance(FPUtility.context).remove(dateKey);
				if (listener != null) {
					listener.onError(errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Stores the state that FPUtility.isPushEnabled gives and sends it to the server.
	 */
	public void setPushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
		// Stored before sending, so isPushEnabled returns the new state even when the request then
		// fails.
		FPPreferences.getInstance(FPUtility.context).put(FPConstants.getInstance().pr(), enable);
		HashMap<Object, Object> parameter = deviceParameter();
		parameter.put("pe", enable);
		send(PUSH_ENABLE, parameter, listener);
	}

	public void reportCampaignView(String cIdx, String mIdx, OnReceiveCallback callback) {
		send(CAMPAIGN_VIEW, campaignParameter(cIdx, mIdx), receiver(callback));
	}

	public void reportCampaignClick(String cIdx, String mIdx, OnReceiveCallback callback) {
		send(CAMPAIGN_CLICK, campaignParameter(cIdx, mIdx), receiver(callback));
	}

	/**
	 * Answers the image's address when it is a network URL, else "".
	 */
	public void getAttachedImageURL(String url, OnReceiveCallback callback) {
		// Answers synchronously; an address that is not http or https gives "".
		callback.received(URLUtil.isNetworkUrl(url) ? url : "");
	}

	/**
	 * Returns a new map on each call, so callers can add their own keys without affecting other
	 * requests.
	 */
	private HashMap<Object, Object> deviceParameter() {
		String appKey = FPUtility.getInstance().getAppKey();
		HashMap<Object, Object> parameter = new HashMap<Object, Object>();
		parameter.put(FPConstants.getInstance().pak(), appKey);
		parameter.put(FPConstants.getInstance().pti(), FPUtility.getInstance().getTokenId(appKey));
		parameter.put(FPConstants.getInstance().pdt(), "A");
		return parameter;
	}

	private HashMap<Object, Object> campaignParameter(String cIdx, String mIdx) {
		HashMap<Object, Object> parameter = deviceParameter();
		parameter.put("c_idx", cIdx);
		parameter.put("m_idx", mIdx);
		return parameter;
	}

	// The callback hears the server's answer as text, or "" when there is none.
	private NetworkUtility.ObjectListener receiver(final OnReceiveCallback callback) {
		return new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String responseCode, String message, JSONObject object) {
				// Only codes 200, 201 and 504 get here, and the callback receives the whole answer
				// object as text, including code and message.
				callback.received(object.toString());
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				// Server errors and network errors both reach the callback as "", so it cannot
				// tell them apart.
				callback.received("");
			}
		};
	}

	private void send(String path, HashMap<Object, Object> parameter,
		NetworkUtility.ObjectListener listener) {
		// A new NetworkUtility per request means listeners and isRunning are never shared between
		// requests.
		NetworkUtility networkUtility = new NetworkUtility(FPUtility.context);
		networkUtility.setListener(listener);
		if (FPUtility.getInstance().isNetworkAvailable()) {
			// The path becomes path[0] in doInBackground, which appends it to serverUrl.
			networkUtility.new requestClass(parameter).executeOnExecutor(networkUtility.executor, path);
		} else {
			// When offline, the listener hears NETWORK_ERROR synchronously on the calling thread,
			// and nothing is sent.
			networkUtility.notifyNetworkError(listener);
		}
	}
}
