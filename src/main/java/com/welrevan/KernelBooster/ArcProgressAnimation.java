/*
 * Animates an ArcProgress between two values. On each frame the animation framework calls
 * applyTransformation, which interpolates linearly and passes the result, truncated to an int, to
 * the view.
 */
package com.welrevan.KernelBooster;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class ArcProgressAnimation extends Animation {
    private ArcProgress arcProgress;

    private float startValue, endValue;


    public ArcProgressAnimation(ArcProgress progressView, float fromDegrees, float toDegrees) {
        this.arcProgress = progressView;
        this.startValue = fromDegrees;
        this.endValue = toDegrees;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear interpolation over the frame's interpolated time. For example, start 0, end 80
        // and time 0.5 give 40.
        float value = startValue + (endValue - startValue) * interpolatedTime;
        arcProgress.setProgress((int)value);

    }
}
