/*
 * Exercises the modal and push campaign popups inside a Robolectric FragmentActivity and checks
 * their layout, their listener calls, the preference they leave behind and the view and click
 * reports that reach the PushServer from ServerTest. Each test builds a popup through showModal or
 * showPush, which pass string arguments through show, add the dialog under the tag "popup" and
 * idle the main looper so its view exists. The tests then press views, feed touches or keys, or
 * advance the looper clock, and finish with assertDismissed. The listener records every callback
 * in heard, so comparing that list checks both which callbacks ran and in what order.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belnovex.android.interfaces.OnCampaignClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PopupTest extends ServerTest {
	private ActivityController<FragmentActivity> controller;
	private FragmentActivity activity;
	/**
	 * Holds entries such as "click c1" in the order the popup called the listener. JUnit makes a
	 * new instance for each test method, so every test starts with an empty list.
	 */
	private final List<String> heard = new ArrayList<>();
	private final OnCampaignClickListener listener = new OnCampaignClickListener() {
		@Override
		public void onClick(JSONObject campaign) {
			heard.add("click " + campaign.optString("c_idx"));
		}

		@Override
		public void onClose(JSONObject campaign) {
			heard.add("close " + campaign.optString("c_idx"));
		}

		@Override
		public void onNotToday(JSONObject campaign) {
			heard.add("not today " + campaign.optString("c_idx"));
		}
	};

	@Before
	public void openActivity() {
		// setup brings the activity to resumed and visible so a dialog can be shown on it; the
		// landscape test calls openActivity again after changing qualifiers to get an activity
		// with landscape metrics.
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = controller.get();
	}

	private static void idleFor(long millis) {
		// Moves the paused main looper's clock forward and runs the tasks that fall due in that
		// span, which is how the push popup's dismiss timer is driven without waiting in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Arguments come as key, value pairs, so ("vmode", "ba", "c_idx", "c1") gives a two-entry
	 * Bundle; an odd count throws at arguments[i + 1].
	 */
	private <T extends DialogFragment> T show(T popup, String... arguments) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < arguments.length; i += 2) {
			bundle.putString(arguments[i], arguments[i + 1]);
		}
		popup.setArguments(bundle);
		popup.show(activity.getSupportFragmentManager(), "popup");
		// show only schedules the fragment transaction, so the looper must run it before callers
		// call requireView.
		shadowOf(Looper.getMainLooper()).idle();
		return popup;
	}

	private FPModalStylePopup showModal(String vmode) {
		FPModalStylePopup popup = new FPModalStylePopup();
		// The 160 by 90 bitmap gives the 16:9 ratio that the first test checks: a screen 320 px
		// wide should get an image 320 * 90 / 160 = 180 px high.
		popup.setImage(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		popup.setCampaignListener(listener);
		return show(popup, "vmode", vmode, "c_idx", "c1", "m_idx", "m1");
	}

	private FPPushStylePopup showPush(String imageLink) {
		FPPushStylePopup popup = new FPPushStylePopup();
		popup.setCampaignListener(listener);
		// "Sale\\ntoday" holds a backslash and an n rather than a newline, and the push test
		// expects the title to show a real line break; #FF0000 is expected back as Color.RED.
		return show(popup, "m_title", "Sale\\ntoday", "m_msg", "Half price", "m_fontcolor", "#FF0000",
			"m_bgcolor", "#000000", "m_img_link", imageLink, "c_idx", "c2", "m_idx", "m2");
	}

	private void assertDismissed() {
		// Idles first so that a dismiss's pending transaction has run before the tag lookup.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
	}

	private boolean shown(String mIdx) {
		return FPPreferences.getInstance(context).contains("shown_" + mIdx);
	}

	/**
	 * Down and up carry the same timestamp and x is fixed at 10, so only y and the action vary: 20
	 * then 20 is a tap, while 200 then 0 is a 200 px upward drag.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	@Test
	public void modalPopupFitsTheImageReportsTheViewAndTheImageClick() throws Exception {
		FPModalStylePopup popup = showModal("ba");
		// The view report travels over HTTP away from the main thread, so the test polls instead
		// of checking at once.
		idleUntil(() -> server.views.size() == 1);
		assertEquals("m1", server.views.get(0).getString("m_idx"));
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(screenWidth, popup.imageView.getLayoutParams().width);
		assertEquals(screenWidth * 90 / 160, popup.imageView.getLayoutParams().height);

		popup.imageView.performClick();

		idleUntil(() -> server.clicks.size() == 1);
		assertEquals("c1", server.clicks.get(0).getString("c_idx"));
		assertEquals(Arrays.asList("click c1"), heard);
		assertTrue(shown("m1"));
		assertDismissed();
	}

	@Test
	public void modalPopupInLandscapeFitsTheImageToTheHeightLeft() {
		RuntimeEnvironment.setQualifiers("+land");
		openActivity();
		FPModalStylePopup popup = showModal("bb");
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		// In landscape the image should take whatever height linearContainer leaves, rather than
		// the width-based 16:9 height.
		assertEquals(screenHeight - popup.linearContainer.getHeight(), popup.imageView.getLayoutParams().height);
	}

	@Test
	public void modalModeChoosesTheBarAndEachButtonAnswersAndDismisses() {
		FPModalStylePopup popup = showModal("BA");
		assertEquals(View.VISIBLE, popup.requireView().findViewById(R.id.grp_top).getVisibility());
		assertEquals(View.GONE, popup.requireView().findViewById(R.id.grp_bottom).getVisibility());
		// The sheet around the popup must not be hideable, so dragging it down cannot dismiss it
		// without a listener call.
		assertFalse(BottomSheetBehavior.from((View) popup.relativeContainer.getParent()).isHideable());
		popup.requireView().findViewById(R.id.txtv_today_close).performClick();
		assertEquals(Arrays.asList("not today c1"), heard);
		assertTrue(shown("m1"));
		assertDismissed();

		// The same c1 arguments are reused, so heard keeps the first popup's entry and the second
		// button's entry is appended after it.
		popup = showModal("bb");
		assertEquals(View.GONE, popup.requireView().findViewById(R.id.grp_top).getVisibility());
		assertEquals(View.VISIBLE, popup.requireView().findViewById(R.id.grp_bottom).getVisibility());
		popup.requireView().findViewById(R.id.btn_close).performClick();
		assertEquals(Arrays.asList("not today c1", "close c1"), heard);
		assertDismissed();
	}

	@Test
	public void pushPopupShowsTheCampaignAndItsImageReportsTheViewAndDismissesItself3SecondsAfterResuming() throws Exception {
		// HttpServer sends a request to the context with the longest matching path, so
		// /campaign.png is answered here with a 4 by 4 PNG built in memory, while every other path
		// still goes to the root handler.
		server.server.createContext("/campaign.png", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		FPPushStylePopup popup = showPush(server.url() + "campaign.png");
		TextView title = popup.requireView().findViewById(R.id.txtv_title);
		assertEquals("Sale\ntoday", title.getText().toString());
		assertEquals(Color.RED, title.getCurrentTextColor());
		ImageView image = popup.requireView().findViewById(R.id.imgv_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		// Waits for both the view report and the image load to finish, since each completes off
		// the main thread.
		idleUntil(() -> server.views.size() == 1 && image.getDrawable() != null);
		assertEquals("m2", server.views.get(0).getString("m_idx"));
		assertTrue(shown("m2"));

		idleFor(2000);
		controller.pause().resume();
		// 2000 ms plus 2500 ms is already 4500 ms after showing, so the popup still being there
		// shows that resuming restarted the 3 s timer; one more second passes 3 s since resume and
		// it goes.
		idleFor(2500);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
		idleFor(1000);
		assertDismissed();
		// A dismissal by the timer must not call the listener or send a click.
		assertTrue(heard.isEmpty());
		assertTrue(server.clicks.isEmpty());
	}

	@Test
	public void pushPopupTapClicksWhileSwipeAndBackOnlyDismiss() throws Exception {
		// An empty link and one that is not a URL both leave the image hidden.
		FPPushStylePopup popup = showPush("");
		assertEquals(View.GONE, popup.requireView().findViewById(R.id.imgv_image).getVisibility());
		touch(popup.container, MotionEvent.ACTION_DOWN, 20);
		touch(popup.container, MotionEvent.ACTION_UP, 20);
		// Lets any delayed handling of the touch run before the listener and dismissal are
		// checked.
		idleFor(500);
		assertEquals(Arrays.asList("click c2"), heard);
		idleUntil(() -> server.clicks.size() == 1);
		assertDismissed();

		popup = showPush("not a link");
		assertEquals(View.GONE, popup.requireView().findViewById(R.id.imgv_image).getVisibility());
		touch(popup.container, MotionEvent.ACTION_DOWN, 200);
		touch(popup.container, MotionEvent.ACTION_MOVE, 0);
		touch(popup.container, MotionEvent.ACTION_UP, 0);
		idleFor(500);
		assertDismissed();

		popup = showPush("");
		popup.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertDismissed();
		assertEquals(Arrays.asList("click c2"), heard);
		// Each of the three popups reported one view, while only the tap produced a click report.
		idleUntil(() -> server.views.size() == 3);
		assertEquals(1, server.clicks.size());
	}
}
