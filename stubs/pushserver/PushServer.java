package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push server that the SDK talks to, which can't be had here. An HTTP server on a
 * free loopback port that keeps devices and reports in memory and computes each answer from what
 * was sent. SDK requests are answered {"code", "message", "pushNumber"}: sd registers a device
 * (504 when its AppKey and token are known), cdt changes the device of a push number, bc connects
 * it, gdi describes it (404 for an unknown one), spe sets its push state, sia, rcv and rcc record
 * an install, a campaign view and a click. login/api/log.report keeps a log report and answers
 * text.
 */
public class PushServer {
	public final HttpServer server;
	/** Devices by push number, each the last request that registered or changed it. */
	public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
	/** Push numbers by AppKey and token. */
	public final Map<String, String> pushNumbers = new ConcurrentHashMap<>();
	/** The paths requested, in order. */
	public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
	public final List<JSONObject> installs = Collections.synchronizedList(new ArrayList<>());
	public final List<JSONObject> views = Collections.synchronizedList(new ArrayList<>());
	public final List<JSONObject> clicks = Collections.synchronizedList(new ArrayList<>());
	public final List<JSONObject> logReports = Collections.synchronizedList(new ArrayList<>());
	private int nextPushNumber = 1;

	public PushServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to set as NetworkUtility.serverUrl and as Retrofit's base URL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static JSONObject readJson(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		try {
			return body.size() == 0 ? new JSONObject() : new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static void respond(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The answer to an SDK request. */
	public static String answer(String code, String message, String pushNumber) throws IOException {
		try {
			return new JSONObject().put("code", code).put("message", message)
				.put("pushNumber", pushNumber).toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		JSONObject request = readJson(exchange);
		String text;
		synchronized (this) {
			paths.add(path);
			try {
				text = answer(path, request);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		respond(exchange, text);
	}

	private String answer(String path, JSONObject request) throws Exception {
		String pushNumber = request.optString("pti");
		JSONObject device = devices.get(pushNumber);
		switch (path) {
		case "sd": {
			String key = request.optString("pak") + "/" + request.optString("pd");
			if (pushNumbers.containsKey(key)) {
				return answer("504", "already registered", pushNumbers.get(key));
			}
			pushNumber = String.valueOf(nextPushNumber++);
			devices.put(pushNumber, request);
			pushNumbers.put(key, pushNumber);
			return answer("200", "registered", pushNumber);
		}
		case "cdt":
			if (device == null) {
				return answer("404", "unknown device", "");
			}
			pushNumbers.remove(device.optString("pak") + "/" + device.optString("pd"));
			devices.put(pushNumber, request);
			pushNumbers.put(request.optString("pak") + "/" + request.optString("pd"), pushNumber);
			return answer("200", "changed", pushNumber);
		case "bc":
		case "gdi":
		case "spe":
			if (device == null) {
				return answer("404", "unknown device", "");
			}
			if (path.equals("spe")) {
				device.put("pe", request.optBoolean("pe"));
			}
			return answer("200", device.toString(), pushNumber);
		case "sia":
			installs.add(request);
			return answer("200", "installs: " + installs.size(), pushNumber);
		case "rcv":
			views.add(request);
			return answer("200", "views: " + views.size(), pushNumber);
		case "rcc":
			clicks.add(request);
			return answer("200", "clicks: " + clicks.size(), pushNumber);
		case "login/api/log.report":
			logReports.add(request);
			return "log reports: " + logReports.size();
		default:
			return answer("404", "unknown path " + path, "");
		}
	}
}
