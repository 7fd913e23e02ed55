/*
 * Draws one stroked arc, inset by half the stroke width so the stroke is not clipped at the edges,
 * sweeping 3.6 degrees per percent.
 */
package com.dranolio.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with the load progress, 0 to 100.
 */
public class ProgressCircle extends View {
    public int progress = 0;
    public Paint paint;
    public RectF bounds = new RectF();

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xffffffff);
    }

    public void setProgress(int progress) {
        // The value is not clamped: sweeps of 360 or more draw the full ring, and a negative value
        // sweeps counterclockwise.
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Angles start at three o'clock and grow clockwise, so -90 is the top. E.g. progress 25
        // sweeps 90 degrees to the right side.
        canvas.drawArc(bounds, -90, 360 * progress / 100.0f, false, paint);
    }
}
