/*
 * Shows a looping loading image inside an absolute layout. start creates the image, loads its
 * drawable, starts the animation and places it at fixed coordinates, while stop removes it and
 * clears drawable callbacks. The isStarted flag makes repeated calls to either method do nothing.
 * It also tells the animation listener whether to keep restarting.
 */
package com.solletor.scriptures.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.solletor.scriptures.R;

public class ProgressImageView extends AbsoluteLayout {
	private static final int NORMAL_X = 150;
	private static final int NORMAL_Y = 150;

	public static final int NORMAL = 2;
	private int mode;
	private boolean isStarted;
	private ImageView progressImage;
	private Drawable progressDraw;
	private Animation animation;
	public ProgressImageView(Context context, int mode) {
		super(context);
		this.mode = mode;
		this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
		// -1 is Animation.INFINITE, so the animation repeats until it is cleared.
		this.animation.setRepeatCount(-1);
	}

	public void start() {
		if (!isStarted) {
			isStarted = true;
			int x;
			int y;
			x = NORMAL_X;
			y = NORMAL_Y;
			progressImage = new ImageView(getContext());
			try {
				progressDraw = getContext().getResources().getDrawable(R.drawable.load);
				progressImage.setBackgroundDrawable(progressDraw);
				LayoutParams params = new AbsoluteLayout.LayoutParams(
						LayoutParams.FILL_PARENT, 
						LayoutParams.FILL_PARENT, 
						145,
						180);
				// Sizes this layout itself to fill its parent, at position 145, 180 within that
				// parent.
				setLayoutParams(params);
				progressImage.startAnimation(animation);
					
			}
			catch (java.lang.OutOfMemoryError e) {
				// If the drawable cannot be loaded for lack of memory, isStarted is already true
				// and no image is added. Further start calls then do nothing until stop is called.
				return;
			}
			
			animation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					if (isStarted) {
						progressImage.startAnimation(animation);
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}

			});

			addView(progressImage, new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,
					x,
					y));
		}
	}

	public void stop() {
		if (isStarted) {
			isStarted = false;
			removeAllViews();
			if (progressImage.getDrawable() != null) {
				// Clearing callbacks drops the drawables' references back to the view, so they do
				// not keep it alive.
				progressImage.getDrawable().setCallback(null);
			}
			progressImage.setBackgroundDrawable(null);
			if (progressDraw != null) {
				progressDraw.setCallback(null);
			}
			progressDraw = null;
			progressImage = null;
		}
	}
}
