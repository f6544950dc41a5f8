/*
 * Runs FPDeviceRegistration.registerDevice against the PushServer from ServerTest. Each case
 * checks which paths the device sends and what it stores, depending on the state left behind.
 * heard records the app listener's outcomes as "complete <code>" or "error <code>", and
 * server.paths records the request paths in the order they arrive. The states covered are a new
 * device, an unchanged device, a changed value, a reinstall, an old saved date, a server that
 * forgot the device, retries, and being offline.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pushserver.PushServer;

public class FPDeviceRegistrationTest extends ServerTest {
	private final FPConstants keys = FPConstants.getInstance();
	/**
	 * Grows only, so a helper reads its own answer by the size it saw before the call.
	 */
	private final List<String> heard = new ArrayList<>();
	private final NetworkUtility.ObjectListener listener = new NetworkUtility.ObjectListener() {
		@Override
		public void onComplete(String responseCode, String message, JSONObject object) {
			heard.add("complete " + responseCode);
		}

		@Override
		public void onError(String errorCode, String errorMessage) {
			heard.add("error " + errorCode);
		}
	};

	private void register(String appKey, String secretKey, String token) {
		new FPDeviceRegistration(context).registerDevice(appKey, secretKey, token, listener);
	}

	/** Registers token-1 under app-key and waits for the listener's answer. */
	private String register() throws InterruptedException {
		// Taking the size first makes sure the answer read belongs to this call and not an earlier
		// one.
		int before = heard.size();
		register("app-key", "secret", "token-1");
		idleUntil(() -> heard.size() > before);
		return heard.get(before);
	}

	private FPPreferences preferences() {
		return FPPreferences.getInstance(context);
	}

	private void registerNewDevice() throws InterruptedException {
		assertEquals("complete 200", register());
		// The install report is awaited on its own after the answer, before any test checks paths.
		idleUntil(() -> server.installs.size() == 1);
	}

	@Test
	public void newDeviceRegistersStoresWhatItSentAndReportsTheInstall() throws Exception {
		registerNewDevice();

		// The first registration sends sd, then reports the install with sia.
		assertEquals(Arrays.asList("sd", "sia"), server.paths);
		// The server's first push number, "1", is stored as the token id.
		assertEquals("1", preferences().getString(keys.ti()));
		assertEquals("token-1", preferences().getString(keys.tn()));
		assertEquals("app-key", preferences().getString(keys.ak()));
		assertEquals("3704", preferences().getString(keys.fpv()));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), preferences().getString(keys.sv()));
		assertEquals(FPUtility.getInstance(context).getDeviceCode(), preferences().getInt(keys.cc(), -1));
		JSONObject sent = server.devices.get("1");
		// The stored time zone and app version code must equal exactly what was sent, because
		// later registrations compare against them.
		assertEquals(sent.getInt("ptz"), preferences().getInt(keys.tz(), -1));
		assertEquals(sent.getInt("paiv"), preferences().getInt(keys.avc(), -2));
		// The same push number is also kept as field 4 of the server record.
		assertEquals("1", FPUtility.getInstance(context).getStoredValue("app-key", keys.xix(), 4));
	}

	@Test
	public void emptyTokenAppKeyOrSecretKeyIsRefusedWithItsCode() {
		register("app-key", "secret", "");
		register("", "secret", "token-1");
		register("app-key", "", "token-1");

		// Each empty value is refused with its own code: 901 for the token, 904 for the app key,
		// 903 for the secret key. The answers are synchronous, so no wait is needed, and nothing
		// is sent.
		assertEquals(Arrays.asList("error 901", "error 904", "error 903"), heard);
		assertTrue(server.paths.isEmpty());
	}

	@Test
	public void unchangedDeviceHears504AndConnects() throws Exception {
		registerNewDevice();

		// Repeating an identical registration reaches the app as error 504, and the connect
		// request bc follows as the third path.
		assertEquals("error 504", register());
		idleUntil(() -> server.paths.size() == 3);
		assertEquals("bc", server.paths.get(2));
	}

	@Test
	public void changedValueSendsTheChangeRequest() throws Exception {
		registerNewDevice();
		// A stored time zone that differs from the current one makes the next registration send
		// the change request cdt.
		FPUtility.getInstance(context).saveTimeZone(12345);

		assertEquals("complete 200", register());
		assertEquals("cdt", server.paths.get(2));
		// After the change, the stored value is again the one the server received, no longer
		// 12345.
		assertEquals(server.devices.get("1").getInt("ptz"), preferences().getInt(keys.tz(), -1));
	}

	@Test
	public void reinstallSendsTheChangeWithTheInstallFlag() throws Exception {
		registerNewDevice();
		// Clearing both preference files leaves the separate register file, so the device looks
		// reinstalled but still known.
		context.getSharedPreferences(keys.pn(), Context.MODE_PRIVATE).edit().clear().commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();

		assertEquals("complete 200", register());
		idleUntil(() -> server.installs.size() == 2);
		assertEquals("cdt", server.paths.get(2));
		// The change request carries the install flag "A", and the token id comes back as the same
		// push number.
		assertEquals("A", server.devices.get("1").getString("pa"));
		assertEquals("1", preferences().getString(keys.ti()));
	}

	@Test
	public void savedDateOver180DaysFetchesDeviceInfoThenRegistersAndKeepsPushDisabled() throws Exception {
		// 200 days is older than the 180-day limit, so device info is fetched before registering.
		preferences().put(keys.cd(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(200));
		preferences().put(keys.pr(), false);

		assertEquals("complete 200", register());
		idleUntil(() -> server.paths.contains("spe"));
		assertEquals(Arrays.asList("gdi", "sd"), server.paths.subList(0, 2));
		// The server records pe false, so the stored disabled state is sent again after
		// registration.
		assertFalse(server.devices.get("1").getBoolean("pe"));
		assertFalse(FPUtility.getInstance(context).isPushEnabled());
	}

	@Test
	public void changeAnswered404FallsBackToRegistration() throws Exception {
		registerNewDevice();
		// The server forgets the device, so cdt is refused and registration starts over, receiving
		// push number "2".
		server.devices.clear();
		server.pushNumbers.clear();
		FPUtility.getInstance(context).saveTimeZone(12345);

		assertEquals("complete 200", register());
		assertEquals(Arrays.asList("cdt", "sd"), server.paths.subList(2, 4));
		assertEquals("2", preferences().getString(keys.ti()));
	}

	@Test
	public void changeAnswered5301IsRetriedTwice() throws Exception {
		registerNewDevice();
		AtomicInteger changes = new AtomicInteger();
		// Replaces the /cdt handler so that every change request is answered with 5301.
		server.server.createContext("/cdt", exchange -> {
			changes.incrementAndGet();
			PushServer.readJson(exchange);
			PushServer.respond(exchange, PushServer.answer("5301", "busy", ""));
		});
		FPUtility.getInstance(context).saveTimeZone(12345);

		assertEquals("error 5301", register());
		// One first attempt and two retries, after which the 5301 reaches the app.
		assertEquals(3, changes.get());
	}

	@Test
	public void offlineGivesTheNetworkErrorAndSendsNothing() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isNetworkAvailable is false, so no request is made.
		shadowOf(manager).setActiveNetworkInfo(null);

		register("app-key", "secret", "token-1");

		// The network error is heard synchronously, so no wait is needed.
		assertEquals(Arrays.asList("error " + NetworkUtility.NETWORK_ERROR), heard);
		assertTrue(server.paths.isEmpty());
	}
}
