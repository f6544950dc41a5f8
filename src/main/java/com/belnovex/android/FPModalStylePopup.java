/*
 * Shows a campaign image in a bottom sheet dialog. In portrait the image is scaled to the screen
 * width; in landscape it is scaled to the height left over beside the close controls. The host
 * sets the bitmap and a listener before showing. onViewCreated then wires the controls to onClick,
 * picks a layout from the vmode argument, sizes the image and reports a view to BelnoVexManager.
 * In landscape the sizing runs from a posted runnable, since fitImageToScreen needs the measured
 * container height.
 */
package com.belnovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;

import androidx.constraintlayout.widget.Group;

import com.belnovex.android.interfaces.OnCampaignClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

public class FPModalStylePopup extends BottomSheetDialogFragment implements
	View.OnClickListener {
	public static final int NONE = 0;
	public OnCampaignClickListener campaignListener;
	public View relativeContainer;
	public View linearContainer;
	/**
	 * Holds the bitmap passed to setImage; the sizing code replaces it with a rescaled copy, so
	 * once shown it holds the displayed size.
	 */
	public Bitmap image;

	/**
	 * Scales the image so its height equals the usable screen height minus reservedHeight, keeping
	 * its aspect ratio. For example, a 2000 px screen with 400 px reserved gives 1600; an 800x1000
	 * bitmap scales by 1.6 to 1280x1600, and the view gets 1280 wide by 1600 high.
	 */
	public final void fitImageToScreen(int reservedHeight) {
		float scaleRatio;
		Activity activity = getActivity();
		WindowManager windowManager = activity.getWindowManager();
		int screenHeight;
		if (windowManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
				Insets systemBarInsets = windowMetrics.getWindowInsets()
					.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
				// From API 30 the window bounds minus the system bar insets are used, whether or
				// not the bars are showing; older versions read the default display height.
				screenHeight = windowMetrics.getBounds().height() - systemBarInsets.top
					- systemBarInsets.bottom;
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				screenHeight = metrics.heightPixels;
			}
		} else {
			screenHeight = 0;
		}

		int imageHeight = screenHeight - reservedHeight;
		if (imageHeight != image.getHeight()) {
			scaleRatio = (float) imageHeight / image.getHeight();

			image = Bitmap.createScaledBitmap(image,
				(int) (image.getWidth() * scaleRatio), (int) (image.getHeight
					() * scaleRatio), true);
		}

		// After scaling, the bitmap height already matches imageHeight, so this yields the scaled
		// width again, apart from int rounding.
		int width = image.getWidth() * imageHeight / image.getHeight();
		int height = image.getHeight();

		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = height;
		relativeContainer.getLayoutParams().width = image.getWidth();
		linearContainer.getLayoutParams().width = image.getWidth();

		imageView.setImageBitmap(image);
	}

	@Override
	public void onClick(View v) {
		JSONObject jsonObject = FPUtility.getInstance().toJson(getArguments());
		int id = v.getId();
		if (id == R.id.txtv_today_close || id == R.id.btn_today_close) {
			FPUtility.getInstance().markCampaignShown(getArguments().getString("m_idx"));
			if (campaignListener != null) {
				campaignListener.onNotToday(jsonObject);
			}
		} else if (id == R.id.imgv_close || id == R.id.btn_close) {
			if (campaignListener != null) {
				campaignListener.onClose(jsonObject);
			}
		} else if (id == R.id.imgv_image) {
			if (getArguments() != null) {
				FPUtility.getInstance().markCampaignShown(getArguments().getString("m_idx"));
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
				campaignListener.onClick(jsonObject);
			}
		}

		// Reached on every click, so the popup closes even for an id no branch matched.
		dismiss();
	}

	public ImageView imageView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Group grpTop = view.findViewById(R.id.grp_top);
		Group grpBottom = view.findViewById(R.id.grp_bottom);
		View todayCloseTextView = view.findViewById(R.id.txtv_today_close);
		View closeImageView = view.findViewById(R.id.imgv_close);
		View todayCloseBtn = view.findViewById(R.id.btn_today_close);
		View closeBtn = view.findViewById(R.id.btn_close);
		relativeContainer = view.findViewById(R.id.rl_container);
		linearContainer = view.findViewById(R.id.ll_container);
		imageView = view.findViewById(R.id.imgv_image);

		todayCloseTextView.setOnClickListener(this);
		closeImageView.setOnClickListener(this);
		todayCloseBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		imageView.setOnClickListener(this);

		imageView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				int radius = (int) getContext().getResources().getDimension(R
					.dimen.fp_24dp);
				// The rectangle runs one radius below the view, so after clipping only the top two
				// corners are rounded.
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() +
					radius, radius);
			}
		});

		imageView.setClipToOutline(true);

		if (getArguments() != null) {
			// Bottom mode (vmode "ba") shows the top group and later sizes against the relative
			// container; otherwise the bottom group and the linear container are used.
			if (isBottomMode()) {
				grpTop.setVisibility(View.VISIBLE);
			} else {
				grpBottom.setVisibility(View.VISIBLE);
			}

			if (getResources().getConfiguration().orientation == Configuration
				.ORIENTATION_PORTRAIT) {
				float scaleRatio;
				// Portrait fills the screen width: at 1080 px wide a 540x720 bitmap scales by 2 to
				// 1080x1440, and the view is set to 1080x1440.
				int screenWidth = FPUtility.getInstance().getScreenWidth(getActivity());
				if (screenWidth != image.getWidth()) {
					scaleRatio = (float)
						screenWidth / image.getWidth();

					image = Bitmap.createScaledBitmap(image,
						(int) (image.getWidth() * scaleRatio),
						(int) (image.getHeight() * scaleRatio), true);
				}

				int imageHeight = image.getHeight() * screenWidth / image.getWidth();
				imageView.getLayoutParams().width = image.getWidth();
				imageView.getLayoutParams().height = imageHeight;
				relativeContainer.getLayoutParams().width = image.getWidth();
				linearContainer.getLayoutParams().width = image.getWidth();

				imageView.setImageBitmap(image);
			} else {
				View container;
				Runnable positionRunnable;
				if (isBottomMode()) {
					container = relativeContainer;
					positionRunnable = new TopPositionRunnable();
				} else {
					container = linearContainer;
					positionRunnable = new BottomPositionRunnable();
				}

				// Posting defers the fit until the container has been measured, since its height
				// is the space reserved.
				container.post(positionRunnable);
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
		}
	}

	/**
	 * True only when the vmode argument equals "ba" ignoring case; arguments must be present.
	 */
	public final boolean isBottomMode() {
		if ("ba".equalsIgnoreCase(getArguments().getString("vmode"))) {
			return true;
		}

		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Once the dialog shows, the sheet around whichever container exists is made non-hideable,
		// so dragging it down does not dismiss it. Any exception, such as a parent without a
		// bottom sheet behavior, is swallowed.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				try {
					BottomSheetBehavior behavior = null;
					if (relativeContainer != null) {
						behavior = BottomSheetBehavior.from((View)
							relativeContainer.getParent());
					} else if (linearContainer != null) {
						behavior = BottomSheetBehavior.from((View)
							linearContainer.getParent());
					}

					behavior.setHideable(false);
				} catch (Exception e) {
					// The container may not sit inside a bottom sheet.
				}
			}
		});

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fp_modal_style_layout, container,
			false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Must be called before the view is created, since onViewCreated and the posted runnables read
	 * the field directly.
	 */
	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setCampaignListener(OnCampaignClickListener listener) {
		campaignListener = listener;
	}

	// Fits the image into the height left over by the laid-out container.
	private class TopPositionRunnable implements Runnable {
		@Override
		public void run() {
			fitImageToScreen(relativeContainer.getHeight());
		}
	}

	/**
	 * Counterpart of TopPositionRunnable for the non-bottom layout, reserving the linear
	 * container's height.
	 */
	private class BottomPositionRunnable implements Runnable {

		@Override
		public void run() {
			fitImageToScreen(linearContainer.getHeight());
		}
	}
}
