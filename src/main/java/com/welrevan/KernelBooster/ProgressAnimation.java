/*
 * Animates a ProgressBar between two values by setting its progress on each animation step.
 */
package com.welrevan.KernelBooster;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
	
	private ProgressBar progressBar;
	private float from;
	private float  to;
	
	public ProgressAnimation(ProgressBar progressBar, float from, float to) {
	    super();
	    this.progressBar = progressBar;
	    this.from = from;
	    this.to = to;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
	    super.applyTransformation(interpolatedTime, t);
	    // Linear blend between from and to: going from 0 to 80, an interpolatedTime of 0.5 gives
	    // 40. The int cast truncates, so 39.9 shows as 39.
	    float value = from + (to - from) * interpolatedTime;
	    progressBar.setProgress((int) value);
	}
}
