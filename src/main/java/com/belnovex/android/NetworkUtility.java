/*
 * Each NetworkUtility is built for one request and carries an ObjectListener, a
 * NetworkDeviceListener, or both. Running requestClass on executor with a path sets isRunning, and
 * doInBackground returns the parsed answer, a code built from the HTTP status, or null.
 * onPostExecute, on the main thread, clears isRunning and passes that outcome to every listener
 * that is set. The four subclasses at the end add nothing but their names.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * One request to the push server: the parameters are posted as JSON to serverUrl plus the path,
 * and the answer {"code", "message", "pushNumber"} reaches the listener on the main thread. Codes
 * 200, 201 and 504 reach onComplete, any other code onError; no answer is a network error.
 */
public class NetworkUtility {
	/**
	 * The push server's address, ending in '/'. The app sets it before its first call.
	 */
	public static String serverUrl = "";

	/**
	 * Code used both when offline before sending and when a request returns no answer.
	 */
	public static final String NETWORK_ERROR = "-1";
	public static final String NETWORK_ERROR_MESSAGE = "네트워크에 연결할 수 없습니다.";

	public Context context;
	/**
	 * True from onPreExecute until onPostExecute.
	 */
	public boolean isRunning;
	/**
	 * Used only when requestClass is given a null map.
	 */
	public HashMap<Object, Object> httpParameter = new HashMap<Object, Object>();
	/**
	 * A shared thread pool, so requests from different NetworkUtility objects can run at the same
	 * time.
	 */
	public Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
	public ObjectListener objectListener;
	/**
	 * Both listeners can be set, and each one then hears every outcome.
	 */
	public NetworkDeviceListener deviceListener;

	public NetworkUtility(Context context) {
		this.context = context;
	}

	public void setListener(ObjectListener listener) {
		objectListener = listener;
	}

	public void setListener(NetworkDeviceListener listener) {
		deviceListener = listener;
	}

	public void notifyNetworkError(ObjectListener listener) {
		if (listener != null) {
			listener.onError(NETWORK_ERROR, NETWORK_ERROR_MESSAGE);
		}
	}

	public void notifyNetworkError(NetworkDeviceListener listener) {
		if (listener != null) {
			listener.onError(NETWORK_ERROR, NETWORK_ERROR_MESSAGE);
		}
	}

	public interface ObjectListener {
		void onComplete(String responseCode, String message, JSONObject object);

		void onError(String errorCode, String errorMessage);
	}

	public interface NetworkDeviceListener {
		void onComplete(String responseCode, String message, String pushNumber);

		void onError(String errorCode, String errorMessage);
	}

	/**
	 * Posts the given parameters, or httpParameter when they are null, to the path it is executed
	 * with.
	 */
	public class requestClass extends AsyncTask<String, Void, JSONObject> {
		public HashMap<Object, Object> parameter;

		public requestClass(HashMap<Object, Object> parameter) {
			this.parameter = parameter != null ? parameter : httpParameter;
		}

		@Override
		protected void onPreExecute() {
			isRunning = true;
		}

		@Override
		protected JSONObject doInBackground(String... path) {
			try {
				// For example, serverUrl "…/" plus "sd" gives "…/sd"; without a trailing '/' on
				// serverUrl the path would be joined onto the last segment.
				HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path[0])
					.openConnection();
				// Connect and read each time out after 10 seconds; a timeout lands in the catch
				// below and becomes a network error.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				// The parameter map is written as a JSON object in UTF-8, and the stream is closed
				// before the status is read.
				out.write(new JSONObject(parameter).toString().getBytes("UTF-8"));
				out.close();

				int status = connection.getResponseCode();
				// The body is skipped and the HTTP status becomes the code, so 404 goes to
				// onError, while an HTTP 201 or 504 still counts as success.
				if (status != HttpURLConnection.HTTP_OK) {
					return new JSONObject().put("code", String.valueOf(status))
						.put("message", connection.getResponseMessage());
				}

				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				in.close();
				// A 200 body must be one JSON object; anything else throws here, is caught, and
				// ends as a network error.
				return new JSONObject(body.toString("UTF-8"));
			} catch (Exception e) {
				FPLogger.d("NetworkUtility", path[0] + " : " + e);
				// null is the only signal of failure, and onPostExecute turns it into
				// NETWORK_ERROR for every listener.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			isRunning = false;
			if (response == null) {
				notifyNetworkError(objectListener);
				notifyNetworkError(deviceListener);
				return;
			}

			String code = response.optString("code");
			String message = response.optString("message");
			// Codes are compared as strings, so a numeric code field gives the same result after
			// optString.
			boolean success = "200".equals(code) || "201".equals(code) || "504".equals(code);
			if (objectListener != null) {
				if (success) {
					objectListener.onComplete(code, message, response);
				} else {
					objectListener.onError(code, message);
				}
			}
			if (deviceListener != null) {
				if (success) {
					// optString gives "" when the answer has no pushNumber.
					deviceListener.onComplete(code, message, response.optString("pushNumber"));
				} else {
					deviceListener.onError(code, message);
				}
			}
		}
	}

	/**
	 * Behaves exactly like requestClass; only the name differs.
	 */
	public class setDeviceClass extends requestClass {
		public setDeviceClass(HashMap<Object, Object> parameter) {
			super(parameter);
		}
	}

	public class chgDeviceTokenClass extends requestClass {
		public chgDeviceTokenClass(HashMap<Object, Object> parameter) {
			super(parameter);
		}
	}

	public class beConnectedClass extends requestClass {
		public beConnectedClass(HashMap<Object, Object> parameter) {
			super(parameter);
		}
	}

	public class setInstallAppClass extends requestClass {
		public setInstallAppClass(HashMap<Object, Object> parameter) {
			super(parameter);
		}
	}
}
