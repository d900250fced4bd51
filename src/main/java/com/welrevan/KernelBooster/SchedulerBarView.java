/*
 * Draws a three-column bar chart for battery, multitasking and performance. Each bar's height is
 * proportional to a percentage, with a label below it and the whole-number percentage above it.
 * The constructors create the paints once. setPercentages stores new values and invalidates the
 * view, so the next onDraw repaints with them. All positions are recomputed on every draw from the
 * view's size and the screen density.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SchedulerBarView extends View {

    Paint batteryPaint;
    Paint multitaskingPaint;
    Paint performancePaint;
    Paint axisPaint;
    Paint batteryTextPaint;
    Paint multitaskingTextPaint;
    Paint performanceTextPaint;
    float batteryPercent;
    float multitaskingPercent;
    float performancePercent;
    /**
     * Display scale factor. It turns the fixed sizes used here (10 for padding, 14 for text, 25
     * for the axis offset) into pixels.
     */
    float density;
    public SchedulerBarView(Context context) {
        super(context);
        initPaints();
    }

    public SchedulerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SchedulerBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Called by every constructor, so all paints and the density exist before the first onDraw.
     */
    void initPaints() {
        density = getResources().getDisplayMetrics().density;

        axisPaint = new Paint();
        batteryPaint = new Paint();
        multitaskingPaint = new Paint();
        performancePaint = new Paint();
        batteryTextPaint = new Paint();
        multitaskingTextPaint = new Paint();
        performanceTextPaint = new Paint();

        axisPaint.setStrokeWidth(1);

        axisPaint.setColor(getResources().getColor(R.color.black));
        batteryPaint.setColor(getResources().getColor(R.color.purple_blue));
        multitaskingPaint.setColor(getResources().getColor(R.color.light_red));
        performancePaint.setColor(getResources().getColor(R.color.dark_grey_blue));

        batteryTextPaint.setColor(getResources().getColor(R.color.purple_blue));
        multitaskingTextPaint.setColor(getResources().getColor(R.color.light_red));
        performanceTextPaint.setColor(getResources().getColor(R.color.dark_grey_blue));

        // Text size scales with density; 14 becomes 28 px at density 2.
        batteryTextPaint.setTextSize(14 * density);
        multitaskingTextPaint.setTextSize(14 * density);
        performanceTextPaint.setTextSize(14 * density);
    }

    /**
     * Values are read as parts of 100; 100 makes a bar exactly chartHeight tall. invalidate
     * schedules a redraw with the new values.
     */
    public void setPercentages(float battery, float multitasking, float performance) {
        batteryPercent = battery;
        multitaskingPercent = multitasking;
        performancePercent = performance;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Padding is 10 scaled by density, so 20 px at density 2.
        int padding = (int) (10 * density);
        // Five paddings are reserved for the label below and the percentage above the bars. Height
        // 400 with padding 20 leaves 300.
        int chartHeight = height - 5 * padding;
        // A bar's height is its share of the chart area; 50 percent of 300 gives 150.
        float batteryBarHeight = (batteryPercent / 100f) * chartHeight;
        float multitaskingBarHeight = (multitaskingPercent / 100f) * chartHeight;
        float performanceBarHeight = (performancePercent / 100f) * chartHeight;

        // The axis sits 25 scaled units above the bottom, between the bar base (three paddings up)
        // and the label baseline (one padding up).
        canvas.drawLine(padding, height - 25 * density, width - padding, height - 25 * density, axisPaint);

        float batteryTextWidth = batteryTextPaint.measureText(getResources().getString(R.string.battery_life));
        float multitaskingTextWidth = multitaskingTextPaint.measureText(getResources().getString(R.string.multitasking));
        float performanceTextWidth = performanceTextPaint.measureText(getResources().getString(R.string.performance));

        // The width is split into thirds of 0.33 each. The label and percentage x values aim at
        // the centres of those thirds (0.165, 0.495, 0.825) plus or minus padding offsets.
        float firstBarWidth = (float) (width * 0.33);
        float firstBarPercentTextX = (float) (width * 0.33 / 2.0);
        float firstBarTextX = (float) (width * 0.165 - batteryTextWidth / 2 + padding);
        float secondBarWidth = (float) (width * 0.33);
        float secondBarPercentTextX = (float) (width * 0.495 + padding);
        float secondBarTextX = (float) (width * 0.5 - multitaskingTextWidth / 2);
        float thirdBarPercentTextX = (float) (width * 0.8250000000000001 + padding);
        float thirdBarTextX = (float) (width * 0.9 - performanceTextWidth / 2 + padding);

        // Every bar rises from three paddings above the bottom. With height 400 and padding 20 the
        // base is 340, and a 150 px bar has its top at 190.
        int startHeight = height - padding * 3;
        float top = startHeight - batteryBarHeight;

        // draw first bar
        canvas.drawRect(padding * 2, top, firstBarWidth - padding * 2, startHeight,
                batteryPaint);
        // The label baseline is one padding above the bottom. Subtracting padding cancels the
        // +padding in firstBarTextX, which centres the label at 0.165 of the width.
        canvas.drawText(getResources().getString(R.string.battery_life), firstBarTextX - padding, height - padding,
                batteryTextPaint);
        // The percentage is truncated to an int and drawn one padding above the bar's top.
        canvas.drawText(((int) batteryPercent) + "%", firstBarPercentTextX - padding, top - padding,
                batteryTextPaint);

        // The base is the same for all three bars; only the top changes with each bar's height.
        startHeight = height - padding * 3;
        top = startHeight - multitaskingBarHeight;

        // draw second bar
        canvas.drawRect(firstBarWidth + padding * 2, top,
                firstBarWidth + secondBarWidth - padding * 2, startHeight, multitaskingPaint);
        canvas.drawText(getResources().getString(R.string.multitasking), secondBarTextX, height - padding,
                multitaskingTextPaint);
        canvas.drawText(((int) multitaskingPercent) + "%", secondBarPercentTextX - padding * 2, top - padding,
                multitaskingTextPaint);

        startHeight = height - padding * 3;
        top = startHeight - performanceBarHeight;

        // draw third bar
        canvas.drawRect(firstBarWidth + secondBarWidth + padding * 2, top,
                width - padding * 2, startHeight, performancePaint);
        // thirdBarTextX already adds one padding, so subtracting three leaves a net shift of two
        // paddings left of the centre at 0.9 of the width.
        canvas.drawText(getResources().getString(R.string.performance), thirdBarTextX - padding * 3,
                height - padding,
                performanceTextPaint);
        canvas.drawText(((int) performancePercent) + "%", thirdBarPercentTextX - padding * 2, top - padding,
                performanceTextPaint);
    }
}
