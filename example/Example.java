/*
 * Runs an app's whole use of the SDK inside Robolectric. It points NetworkUtility at a local
 * PushServer, registers a device, shows a modal popup and a push-style banner and taps each one,
 * then posts a log report through a Retrofit LogApi. SDK requests run on background threads and
 * their answers arrive on the main looper, so each wait drains that looper until the server's
 * recorded lists show the expected requests. Results are printed, not asserted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.belnovex.android.FPDeviceRegistration;
import com.belnovex.android.FPModalStylePopup;
import com.belnovex.android.FPPushStylePopup;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.log.LogApi;
import pushserver.PushServer;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * An app's calls to the SDK, run under Robolectric against the stand-in push server:
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Written only by the registration listener, so an empty buffer means no answer has arrived
	 * yet; the first wait depends on that.
	 */
	private final StringBuilder registration = new StringBuilder();

	@Test
	public void run() throws Exception {
		PushServer server = new PushServer();
		// Must be set before any SDK call, because every request URL is serverUrl followed by the
		// request path.
		NetworkUtility.serverUrl = server.url();
		Application app = RuntimeEnvironment.getApplication();

		// 1. Register this device.
		new FPDeviceRegistration(app).registerDevice("my-app-key", "my-secret-key", "fcm-token",
			new NetworkUtility.ObjectListener() {
				@Override
				public void onComplete(String responseCode, String message, JSONObject object) {
					registration.append(responseCode).append(' ').append(message);
				}

				@Override
				public void onError(String errorCode, String errorMessage) {
					registration.append(errorCode).append(' ').append(errorMessage);
				}
			});
		// Waits for both the listener's answer and the server's install record, because neither is
		// assumed to come with the other.
		idleWhile(() -> registration.length() == 0 || server.installs.isEmpty());
		System.out.println("registration: " + registration + ", server paths " + server.paths);

		// 2. Show both popups from a FragmentActivity; the user taps the modal's image and the banner.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OnCampaignClickListener listener = new OnCampaignClickListener() {
			@Override
			public void onClick(JSONObject campaign) {
				System.out.println("app heard click " + campaign);
			}

			@Override
			public void onClose(JSONObject campaign) {
			}

			@Override
			public void onNotToday(JSONObject campaign) {
			}
		};
		FPModalStylePopup modal = new FPModalStylePopup();
		// c_idx and m_idx become the campaign parameters of the view and click reports the popup
		// sends.
		modal.setArguments(arguments("vmode", "ba", "c_idx", "10", "m_idx", "100"));
		modal.setImage(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
		modal.setCampaignListener(listener);
		modal.show(activity.getSupportFragmentManager(), "modal");
		// Showing the modal reports a view, and that report is waited for before the tap so the
		// later counts start from a known state.
		idleWhile(() -> server.views.isEmpty());
		modal.imageView.performClick();

		FPPushStylePopup banner = new FPPushStylePopup();
		// The doubled backslash leaves a literal backslash-n in the argument, which
		// FPUtility.convertText turns into a line break.
		banner.setArguments(arguments("m_title", "Sale", "m_msg", "Half price\\ntoday",
			"m_fontcolor", "#FFFFFF", "m_bgcolor", "#1E88E5", "c_idx", "11", "m_idx", "101"));
		banner.setCampaignListener(listener);
		banner.show(activity.getSupportFragmentManager(), "banner");
		// Drains the main looper so the banner's views exist before touches are dispatched to its
		// container.
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time together form one tap on the banner.
		banner.container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		banner.container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
		// Two views and two clicks, one of each per popup, show that both popups reported.
		idleWhile(() -> server.views.size() < 2 || server.clicks.size() < 2);
		System.out.println("campaign views reported: " + server.views);
		System.out.println("campaign clicks reported: " + server.clicks);

		// 3. Send a log report.
		LogApi logApi = new Retrofit.Builder().baseUrl(server.url()).client(LogApi.httpClient)
			.addConverterFactory(ScalarsConverterFactory.create())
			.addConverterFactory(GsonConverterFactory.create()).build().create(LogApi.class);
		Map<String, Object> report = new HashMap<>();
		report.put("level", "info");
		report.put("message", "example run");
		// execute blocks until the server answers, so no looper wait is needed here.
		System.out.println("log report answer: " + logApi.report(report).execute().body());
		server.stop();
	}

	/**
	 * Takes alternating keys and values, so ("c_idx", "10", "m_idx", "100") gives two string
	 * entries; an odd count fails with ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static Bundle arguments(String... keyValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			bundle.putString(keyValues[i], keyValues[i + 1]);
		}
		return bundle;
	}

	/**
	 * Gives up after 1000 rounds of roughly 10 ms, about ten seconds, and returns without failing
	 * even if the condition still holds.
	 */
	private static void idleWhile(java.util.function.BooleanSupplier waiting) throws InterruptedException {
		for (int i = 0; i < 1000 && waiting.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
