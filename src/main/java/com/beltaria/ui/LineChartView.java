/*
 * Draws one series as a polyline. Each time is scaled across the width between from and to, and
 * each value is scaled up the height between the series minimum and maximum. setData stores the
 * arrays and redraws, and onDraw works out the scale on every pass.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain line chart: one reading over time. The x axis spans the given time range, the y axis the
 * values' range (with the lowest and highest value written at the left edge); the readings are
 * joined by one Path.
 */
public class LineChartView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * times must be at least as long as values; onDraw indexes times by each value's position.
     */
    private long[] times = new long[0];
    private float[] values = new float[0];
    private long from, to;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.rgb(0x1E, 0x6F, 0xA8));
        axisPaint.setStrokeWidth(density);
        axisPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    /** The readings (times in seconds, ascending) drawn over the range from..to (seconds). */
    public void setData(long[] times, float[] values, long from, long to) {
        this.times = times;
        this.values = values;
        this.from = from;
        this.to = to;
        invalidate();
    }

    /** How many readings the chart draws. */
    public int getPointCount() {
        return values.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        // The axis is drawn even with no data. A view of zero size or an empty time range draws
        // nothing more, so the division by (to - from) never sees zero.
        if (values.length == 0 || right <= left || bottom <= top || to <= from) {
            return;
        }
        float min = values[0], max = values[0];
        for (float v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // When all values are equal, 1 stands in for the span to avoid dividing by zero, and every
        // point then sits on the bottom line.
        float span = max > min ? max - min : 1;
        float textTop = top + textPaint.getTextSize();
        // The plot starts half a text line below the max label so the highest point doesn't cover
        // it.
        float chartTop = textTop + textPaint.getTextSize() / 2;
        path.reset();
        for (int i = 0; i < values.length; i++) {
            // For example, with left 0, right 200, from 100, to 200 and a time of 150, x = 200 *
            // 50 / 100 = 100. The float cast keeps the fraction.
            float x = left + (right - left) * (times[i] - from) / (float) (to - from);
            // For example, with min 10, max 20, bottom 100, chartTop 18 and a value of 15, y = 100
            // - 82 * 5 / 10 = 59.
            float y = bottom - (bottom - chartTop) * (values[i] - min) / span;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // One point gives a path with no segment, so a dot marks it at the bottom (y for a lone
        // value, whose span is 1).
        if (values.length == 1) {
            canvas.drawCircle(left + (right - left) * (times[0] - from) / (float) (to - from), bottom, linePaint.getStrokeWidth() * 2, linePaint);
        }
        canvas.drawPath(path, linePaint);
        canvas.drawText(String.format("%.1f", max), left, textTop, textPaint);
        canvas.drawText(String.format("%.1f", min), left, bottom - axisPaint.getStrokeWidth() * 2, textPaint);
    }
}
