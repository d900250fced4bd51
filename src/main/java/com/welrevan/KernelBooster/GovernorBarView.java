/*
 * Draws a two-bar chart whose heights follow the values last given to setGraph, which stores them
 * and invalidates the view so onDraw runs again. Every size comes from the density that initPaints
 * reads, and each constructor calls initPaints: a 10 dp padding, 14 dp text and an axis 25 dp
 * above the bottom. onDraw splits the width in half, and drawBar paints each bar, its label and
 * its percentage in the bar's own colour.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws two vertical bars (battery life, performance) side by side, each scaled as a percentage of
 * the chart height, with a label under it and its percentage above it.
 */
public class GovernorBarView extends View {

    Paint batteryPaint;
    Paint performancePaint;
    Paint axisPaint;
    float batteryPercent;
    float performancePercent;
    float density;

    public GovernorBarView(Context context) {
        super(context);
        initPaints();
    }

    public GovernorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GovernorBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    void initPaints() {
        // Read before the paints because the text sizes scale with it; at density 2, 14 * density
        // gives 28 px.
        density = getResources().getDisplayMetrics().density;

        axisPaint = new Paint();
        batteryPaint = new Paint();
        performancePaint = new Paint();

        axisPaint.setStrokeWidth(1);

        axisPaint.setColor(getResources().getColor(R.color.black));
        batteryPaint.setColor(getResources().getColor(R.color.purple_blue));
        performancePaint.setColor(getResources().getColor(R.color.light_red));

        batteryPaint.setTextSize(14 * density);
        performancePaint.setTextSize(14 * density);
    }

    /**
     * Values are read as 0–100; 100 fills the whole chart height.
     */
    public void setGraph(float battery, float performance) {
        // Nothing is clamped here, so a value above 100 draws a bar taller than chartHeight.
        batteryPercent = battery;
        performancePercent = performance;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int padding = (int) (10 * density);
        // As in SchedulerBarView: the labels below the axis and the percentages above the bars
        // take five paddings.
        int chartHeight = height - 5 * padding;
        // With density 2 and a height of 400 px, padding is 20, chartHeight 300 and startHeight
        // 340. A 45% bar then tops out at 340 - 135 = 205, and a 100% bar at 40, which leaves two
        // paddings above it for the percentage text.
        int startHeight = height - padding * 3;

        // At 25 dp, the axis sits between the bars' bottom edge (3 paddings, 30 dp up) and the
        // label baseline (1 padding, 10 dp up).
        canvas.drawLine(padding, height - 25 * density, width - padding, height - 25 * density, axisPaint);

        drawBar(canvas, 0, width / 2, startHeight - (batteryPercent / 100f) * chartHeight,
                batteryPercent, getResources().getString(R.string.battery_life), batteryPaint);
        drawBar(canvas, width / 2, width, startHeight - (performancePercent / 100f) * chartHeight,
                performancePercent, getResources().getString(R.string.performance), performancePaint);
    }

    private void drawBar(Canvas canvas, int left, int right, float top, float percent, String label, Paint paint) {
        int padding = (int) (10 * density);
        float centre = (left + right) / 2f;
        // The cast truncates, so 45.9 shows as 45%.
        String percentText = ((int) percent) + "%";

        // Each bar is inset two paddings from each side of its half. Its bottom is the same
        // startHeight that onDraw measures the top from, so the bar's height is percent of
        // chartHeight.
        canvas.drawRect(left + padding * 2, top, right - padding * 2, getHeight() - padding * 3, paint);
        canvas.drawText(label, centre - paint.measureText(label) / 2, getHeight() - padding, paint);
        // Centred by measuring the text with the same paint, and placed one padding above the bar
        // top.
        canvas.drawText(percentText, centre - paint.measureText(percentText) / 2, top - padding, paint);
    }
}
