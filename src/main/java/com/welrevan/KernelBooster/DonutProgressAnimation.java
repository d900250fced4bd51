/*
 * Animates a CircleProgress between two values. On each frame applyTransformation interpolates
 * linearly and sets the progress, truncated to an int.
 */
package com.welrevan.KernelBooster;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.github.lzyzsd.circleprogress.CircleProgress;

public class DonutProgressAnimation extends Animation {
	private CircleProgress donutProgress;

	private float startValue, endValue;


	public DonutProgressAnimation(CircleProgress progressView, float fromDegrees, float toDegrees) {
		this.donutProgress = progressView;
		this.startValue = fromDegrees;
		this.endValue = toDegrees;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// For example, start 20, end 60 and time 0.25 give 30. The cast then drops any fraction.
		float value = startValue + (endValue - startValue) * interpolatedTime;
		donutProgress.setProgress((int)value);

	}
}
