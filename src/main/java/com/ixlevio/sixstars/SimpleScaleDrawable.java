package com.ixlevio.sixstars;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Handler;
import android.view.Gravity;

public class SimpleScaleDrawable extends ScaleDrawable {

	private Handler mHandler;
	private float mScale = 1;
	private Runnable mScaleRunnable;
	private boolean mIsScaling;
	
	public SimpleScaleDrawable(Drawable drawable) {
		super(drawable, Gravity.CENTER, 1, 1);
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setScale(float scale) {
		mScale = scale;
		// ScaleDrawable levels run to 10000 for full size, so scale 0.75 becomes level 7500.
		this.setLevel((int) (10000 * scale));
	}
	
	public float getScale() {
		return mScale;
	}
	
	public boolean isScaling() {
		return mIsScaling;
	}
	
	/**
	 * Scale the drawable to a new level over a period of time 
	 * @param endScale The scale level to eventually set as the current level
	 * @param duration Seconds to get to the final level
	 */
	public void scaleTo(final float endScale, float duration) {
		// Steps run every 20 ms, 50 per second; scaling 1 to 0.5 over 0.5 s gives delta -0.02 per
		// step.
		final float delta = (endScale - mScale) / (50 * duration);
		// A scale still running would fight this one, so it is stopped first.
		stop();
		
		mScaleRunnable = new Runnable() {
			float currentScale = mScale;
			@Override
			public void run() {
				setScale(currentScale);
				currentScale += delta;
				mIsScaling = true;
				if((delta >= 0 && currentScale >= endScale) ||
						(delta < 0 && currentScale <= endScale)) {
					
					setScale(endScale);
					mIsScaling = false;
				} else {
					// setHandler must be called before scaleTo, as every step is posted to
					// mHandler.
					mHandler.postDelayed(this, 20);
				}
			}
		};
		
		mHandler.post(mScaleRunnable);
	}
	
	public void stop() {
		if(mScaleRunnable != null) mHandler.removeCallbacks(mScaleRunnable);
		mIsScaling = false;
	}
}
