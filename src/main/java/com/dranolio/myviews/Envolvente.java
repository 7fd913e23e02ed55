/*
 * Draws three layers over the waveform: the filled envelope path, the stroked trim path, and
 * circles at the handle points whose radius onDraw animates through slideOffset. Touches go
 * through gestureDetector, which the constructor does not create, so it must be set on the field;
 * without it onTouchEvent returns false. Each scroll after a claimed down reports the finger
 * position and the handle bit to the listener.
 */
package com.dranolio.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

/**
 * Envelope overlay over the waveform: shades the filter levels, marks the trims and shows the
 * selected segment's handles. Dragging a handle reports its position to the TouchListener; touches
 * that miss the handles fall through to the waveform.
 */
public class Envolvente extends View {
    /**
     * Handle diameter in pixels, set from the density by the first overlay built.
     */
    public static int handleSize = 0;

    public Path path;
    public Path trimPath;
    /**
     * Flat x,y pairs, e.g. {x0, y0, x1, y1}. A trailing odd value is ignored by both loops.
     */
    public int[] controlPoints;
    public TouchListener listener;
    public GestureDetectorCompat gestureDetector;
    /**
     * Bitmask of the grabbed handle, 0 when none is grabbed.
     */
    public int touchedHandle = 0;
    public boolean expanded = false;
    /**
     * 0 draws the handles at full radius, and -handleSize shrinks them to nothing.
     */
    public int slideOffset = 0;
    /**
     * animated and animStartTime are set from outside to start the slide, and onDraw clears
     * animated when the slide ends.
     */
    public boolean animated = false;
    public long animStartTime = 0;
    public Paint fillPaint, trimPaint, handlePaint;

    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Bit 1 is the first handle, bit 2 the second. Only shown handles can be grabbed.
            touchedHandle = 0;
            if (expanded && isSelected() && controlPoints != null) {
                for (int i = 0; i + 1 < controlPoints.length; i += 2) {
                    // A hit is a square of plus or minus handleSize around the point, twice the
                    // drawn radius. E.g. with handleSize 48, a point at (100, 50) catches a touch
                    // at (140, 80). The first hit wins.
                    if (Math.abs(e.getX() - controlPoints[i]) < handleSize
                            && Math.abs(e.getY() - controlPoints[i + 1]) < handleSize) {
                        // Pair 0 gives 1, pair 1 gives 2, pair 2 gives 4.
                        touchedHandle = 1 << (i / 2);
                        break;
                    }
                }
            }
            // False on the down means this view gets no more events of that touch.
            return touchedHandle != 0;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (listener != null) {
                listener.onFingerTouch(Envolvente.this, e2.getX(), e2.getY(), touchedHandle);
            }
            return true;
        }
    };

    public Envolvente(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every instance rewrites the shared static, e.g. 24 dp at density 2.0 gives 48 px.
        handleSize = (int) (24 * context.getResources().getDisplayMetrics().density);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x66000000);

        trimPaint = new Paint();
        trimPaint.setStyle(Paint.Style.STROKE);
        trimPaint.setStrokeWidth(2);
        trimPaint.setColor(0xffff4444);

        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(0xffffffff);
    }

    public void setOnFingerTouchListener(TouchListener listener) {
        this.listener = listener;
    }

    public void setPath(Path path) {
        this.path = path;
        invalidate();
    }

    public void setTrimPath(Path trimPath) {
        this.trimPath = trimPath;
        invalidate();
    }

    public void setControlPoints(int[] controlPoints) {
        this.controlPoints = controlPoints;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Handles slide between 0 (shown) and -handleSize (hidden) over 300 ms.
        if (animated) {
            // E.g. 150 ms after the start gives t = 0.5.
            float t = (System.currentTimeMillis() - animStartTime) / 300.0f;
            if (t >= 1.0f) {
                t = 1.0f;
                animated = false;
            } else {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            // Expanded slides from -handleSize to 0, collapsed goes the other way. E.g. handleSize
            // 48, t 0.25 and expanded give -36.
            slideOffset = (int) (-handleSize * (expanded ? 1.0f - t : t));
        }

        if (path != null) canvas.drawPath(path, fillPaint);
        if (trimPath != null) canvas.drawPath(trimPath, trimPaint);

        // E.g. handleSize 48 with offset -36 gives radius 6; at radius 0 nothing is drawn.
        float radius = (handleSize + slideOffset) / 2.0f;
        // Drawing does not need expanded, unlike grabbing in onDown.
        if (isSelected() && controlPoints != null && radius > 0) {
            for (int i = 0; i + 1 < controlPoints.length; i += 2) {
                canvas.drawCircle(controlPoints[i], controlPoints[i + 1], radius, handlePaint);
            }
        }
    }

    public interface TouchListener {
        void onFingerTouch(Envolvente view, float cx, float cy, int maskCode);
    }
}
