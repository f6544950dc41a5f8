/*
 * Shows a campaign as a banner dialog pinned to the top of the screen that slides in, closes
 * itself after three seconds and can be swiped up or tapped. The window is non-modal, undimmed and
 * transparent, so touches outside reach the activity beneath. Every movement animates the dialog's
 * decor view, whose resting Y is the negative of FPUtility's top offset. The auto-dismiss is
 * message 1000 on dismissHandler: onResume and the slide-in queue it, a touch or onPause removes
 * it, and handling it calls slideOutAndDismiss. Building the banner reports a view and marks the
 * campaign shown.
 */
package com.belnovex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FPPushStylePopup extends DialogFragment {
	public static final int ZERO_VALUE = 0;
	/**
	 * Difference between the view's Y and the finger's raw Y at touch-down, so the banner follows
	 * the finger without jumping.
	 */
	public float touchOffsetY;
	/**
	 * Share of the banner height dragged in the current gesture; above 0.3 on release the gesture
	 * counts as a swipe.
	 */
	public float swipeRatio;
	public OnCampaignClickListener campaignListener;

	public CardView container;
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float yDelta;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touch-down cancels the pending auto-dismiss so the banner stays while held.
				touchOffsetY = v.getY() - event.getRawY();
				dismissHandler.removeMessages(1000);
				break;
			case MotionEvent.ACTION_UP:
				// Over 30% of the height counts as a swipe. Otherwise it is a tap, which snaps
				// back and reports the click to the server and the listener. Both paths then slide
				// out.
				if (Math.abs(swipeRatio) > 0.3) {
					dismissHandler.removeCallbacksAndMessages(null);
				} else {
					getRootView().animate()
						.y(-FPUtility.getInstance().getTopOffset(getContext()))
						.setDuration(200).start();

					if (getArguments() != null) {
						BelnoVexManager.getInstance(getContext()).reportCampaignClick(
							getArguments().getString("c_idx"),
							getArguments().getString("m_idx"), new BelnoVexManager
								.OnReceiveCallback() {
								@Override
								public void received(String s) {

								}
							});
					}

					if (campaignListener != null) {
						JSONObject jsonObject = FPUtility.getInstance().toJson(getArguments());
						campaignListener.onClick(jsonObject);
					}
				}

				slideOutAndDismiss();
				break;
			case MotionEvent.ACTION_MOVE:
				// Worked case: take the view at Y 0, a 200 px banner and a top offset of 50.
				// Dragging up 100 px gives yDelta -100 and a ratio of 0.5, then -150 after the
				// offset. That is below -79, so the banner moves to -150 and release counts as a
				// swipe. Downward or short upward drags fail the -79 test, stay pinned at rest and
				// reset the ratio to 0.
				yDelta = event.getRawY() + touchOffsetY;

				swipeRatio = Math.abs(yDelta / v.getHeight());
				yDelta -= FPUtility.getInstance().getTopOffset(getContext());

				if (yDelta > -79) {
					yDelta = -FPUtility.getInstance().getTopOffset(getContext());
					swipeRatio = 0;
				}

				getRootView().animate().y(yDelta).setDuration(0).start();

				break;
			}

			// Returning false leaves the event to the clickable container's own handling.
			return false;
		}
	};

	/**
	 * Runs on the main looper so the slide-out animation starts on the UI thread.
	 */
	public Handler dismissHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1000) {
				slideOutAndDismiss();
			}
		}
	};

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
				// Back dismisses on key-down and consumes it; key-up and other keys are left to
				// the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						dialog.dismiss();
						return true;
					}
				}
				return false;
			}
		});

		container = view.findViewById(R.id.container);
		TextView titleTextView = view.findViewById(R.id.txtv_title);
		TextView messageTextView = view.findViewById(R.id.txtv_message);
		ImageView imageView = view.findViewById(R.id.imgv_image);

		container.setClickable(true);
		container.setOnTouchListener(touchListener);

		// Start above the screen, slide in, then schedule the auto-dismiss.
		container.post(new Runnable() {
			@Override
			public void run() {
				int targetPositionY = FPUtility.getInstance().getTopOffset(getContext());

				// The zero-length jump places the banner its own height above the resting position
				// before the 300 ms slide down to rest.
				getRootView().animate().y(-(targetPositionY + container.getHeight()))
					.setDuration(0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);

							getRootView().animate()
								.y(-FPUtility.getInstance().getTopOffset(getContext()))
								.setDuration(300)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										super.onAnimationEnd(animation);
										// The decor view's animator keeps its listener, so it is
										// cleared here; otherwise the zero-length drag animations
										// would re-run this end handler.
										getRootView().animate().setListener(null);
										// Replaces the one onResume queued before the banner settled.
										dismissHandler.removeMessages(1000);
										dismissHandler.sendEmptyMessageDelayed(1000, 3000);
									}
								}).start();
						}
					}).start();
			}
		});

		if (getArguments() != null) {
			String textColor = getArguments().getString("m_fontcolor");
			String backgroundColor = getArguments().getString("m_bgcolor");
			String imageURL = getArguments().getString("m_img_link");
			String title = getArguments().getString("m_title");
			String message = getArguments().getString("m_msg");

			title = FPUtility.with(getContext()).convertText(title);
			message = FPUtility.with(getContext()).convertText(message);

			titleTextView.setText(title);
			messageTextView.setText(message);

			// Colors must be strings Color.parseColor accepts, such as #RRGGBB, or it throws.
			if (!TextUtils.isEmpty(textColor)) {
				titleTextView.setTextColor(Color.parseColor(textColor));
				messageTextView.setTextColor(Color.parseColor(textColor));
			}

			if (!TextUtils.isEmpty(backgroundColor)) {
				container.setCardBackgroundColor(Color.parseColor(backgroundColor));
			}

			// The image is hidden when there is no URL or when the lookup returns empty. Otherwise it
			// is downloaded off the main thread and set on the image view.
			if (!TextUtils.isEmpty(imageURL)) {
				BelnoVexManager.getInstance(getContext()).getAttachedImageURL(
					imageURL, new BelnoVexManager.OnReceiveCallback() {
						@Override
						public void received(final String s) {
							if (TextUtils.isEmpty(s)) {
								imageView.setVisibility(View.GONE);
							} else {
								AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
									@Override
									public void run() {
										// try-with-resources closes the stream; data BitmapFactory
										// cannot decode gives a null bitmap, which leaves the view
										// empty.
										try (InputStream in = new URL(s).openStream()) {
											final Bitmap bitmap = BitmapFactory.decodeStream(in);
											imageView.post(new Runnable() {
												@Override
												public void run() {
													imageView.setImageBitmap(bitmap);
												}
											});
										} catch (IOException e) {
											// The image view stays empty.
										}
									}
								});
							}
						}
					});
			} else {
				imageView.setVisibility(View.GONE);
			}

			if (getArguments() != null) {
				BelnoVexManager.getInstance(getContext()).reportCampaignView(
					getArguments().getString("c_idx"),
					getArguments().getString("m_idx"), new BelnoVexManager
						.OnReceiveCallback() {
						@Override
						public void received(String s) {

						}
					});
			}

			if (getArguments() != null) {
				// The campaign is marked shown as soon as the banner is built, not only on tap.
				FPUtility.getInstance().markCampaignShown(getArguments().getString("m_idx"));
			}
		}
	}

	public final void slideOutAndDismiss() {
		// Moves the banner fully above the screen in 100 ms and dismisses when that animation
		// ends.
		getRootView().animate()
			.y(-(FPUtility.getInstance().getTopOffset(getContext()) + container.getHeight()))
			.setDuration(100).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dismiss();
			}
		}).start();
	}

	public final View getRootView() {
		// The decor view is the whole dialog window, so moving it moves the banner together with
		// its transparent surroundings.
		return getDialog().getWindow().getDecorView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams
			.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams
			.FLAG_NOT_TOUCH_MODAL);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams
			.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fp_push_style_layout, container,
			false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops every pending message so no dismiss runs while paused; onResume queues a fresh
		// one.
		dismissHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The window spans the screen width and wraps the banner's height.
		getDialog().getWindow().setLayout(FPUtility.getInstance().getScreenWidth(getActivity()), WindowManager.LayoutParams.WRAP_CONTENT);

		// Queues only when none is pending, so repeated resumes never stack several dismiss
		// messages.
		if (dismissHandler != null && !dismissHandler.hasMessages(1000)) {
			dismissHandler.sendEmptyMessageDelayed(1000, 3000);
		}
	}

	public void setCampaignListener(OnCampaignClickListener listener) {
		campaignListener = listener;
	}
}
