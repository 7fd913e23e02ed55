/*
 * A horizontally scrolling numeric ruler. Markers sit every pixelsPerStep pixels along a virtual
 * strip, and offset is the strip coordinate of the view's left edge, so the value under the view's
 * centre is the selected one. Touches go through a GestureDetector: drags move offset directly,
 * flings run an OverScroller that computeScroll drains, and taps or finger lifts start a 0.3 s
 * snap that onDraw advances frame by frame. Drags, flings and taps report through
 * notifyValueChanged, which hands the scaled value to the listener. minOffset and maxOffset depend
 * on the measured width, so clampOffset is posted to run after layout.
 */
package com.dranolio.myviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import app.edition.VolumeSeekListener;

import java.util.Locale;

public class RulerDecimal extends View {
    public Paint paint;

    public OverScroller scroller;
    public GestureDetector gestureDetector;

    public int step = 1;              // Between each value.
    public int startValue = 0;        // First marker's value.
    public int maxValue = 100;        // Last marker's value.
    public int pixelsPerStep = 50;    // Space between two markers.
    /**
     * Width in pixels of the unshaded window at the centre; half of it is added before dividing by
     * pixelsPerStep, so with the equal sizes set in init a position rounds to the nearest marker.
     */
    public int markerWidth = 50;

    public boolean scrollStarting = false;
    public boolean scrollEnabled = true;
    public boolean manualRange = false;

    public int minOffset = 0;
    public int maxOffset = 0;
    /**
     * Last value index reported; starting at -1 lets the first value, even 0, reach the listener.
     */
    public int lastValue = -1;
    public int textSize = 12;
    /**
     * Divisor that turns marker values into shown values: with scale 10, marker 15 shows as 1.5.
     */
    public float scale = 1f;
    public int decimals = 1;
    /**
     * Strip coordinate at the view's left edge, in pixels; it is negative while the first marker
     * lies right of the left edge.
     */
    public int offset = 0;
    /**
     * Reused buffer of x0, y0, x1, y1 quadruples for the tick lines handed to drawLines.
     */
    public float[] linePoints = null;

    /**
     * Must be a VolumeSeekListener at runtime, since every use casts it to that type.
     */
    public RulerListener listener = null;

    public int textColor = Color.WHITE;
    public int bgColor = 0xFF112233;

    /**
     * Marks a fling still owned by the scroller, so that computeScroll starts exactly one snap
     * when the scroller finishes.
     */
    public boolean flinging = false;
    /**
     * Snap state read by onDraw: offset moves from animStartOffset by animDistance over 0.3 s,
     * counted from animStartTime.
     */
    public int animDistance = 0;
    public int animStartOffset = 0;
    public boolean animating = false;
    public long animStartTime = 0;

    public RulerDecimal(Context context) {
        super(context);
        init(context);
    }

    public RulerDecimal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RulerDecimal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RulerDecimal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public interface RulerListener {
    }

    /**
     * Static entry point posted from init; it only recomputes the bounds by way of clampOffset.
     */
    public static void refreshBounds(RulerDecimal ruler) {
        ruler.clampOffset();
    }

    public void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        scroller = new OverScroller(context);

        // Step, marker window and text size are given in dp and replace the pixel defaults above.
        pixelsPerStep = dpToPx(context, 32);
        markerWidth = dpToPx(context, 32);
        textSize = dpToPx(context, 12);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling and snap, so the finger takes over from the current
                // offset.
                scroller.forceFinished(true);
                animating = false;
                flinging = false;
                scrollStarting = true;

                return scrollEnabled; // do not consume if disabled
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (!scrollEnabled) return false;

                int startX = offset;
                scroller.forceFinished(true);
                // Velocity is negated because dragging right must lower offset; the scroller keeps
                // the fling within minOffset to maxOffset.
                scroller.fling(startX, 0, -(int) vX, (int) vY, minOffset, maxOffset, 0, 0);
                flinging = true;
                // Starts the frame loop in which computeScroll reads the scroller.
                ViewCompat.postInvalidateOnAnimation(RulerDecimal.this);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!scrollEnabled) return false;

                // The first scroll of a gesture refreshes playback and moves by 0, so its distance
                // is dropped; later events move offset by dx, which is positive when the finger
                // moves left.
                if (scrollStarting) {
                    scrollStarting = false;
                    if (listener != null) {
                        ((VolumeSeekListener)listener).refreshPlaybackState();
                    }
                    scrollByDelta(RulerDecimal.this, 0);
                } else {
                    scrollByDelta(RulerDecimal.this, dx);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!scrollEnabled) return false;

                float x = e.getX();
                int w = getMeasuredWidth();

                int rawOffset = w / 2;
                // Converts the tap to a strip coordinate shifted by half the marker window, so it
                // rounds to the nearest marker: with offset -200 and both widths 50, a tap at x
                // 330 gives 155, which is index 3.
                float viewX = x + markerWidth / 2f + offset;
                int index = (int) (viewX / pixelsPerStep);

                int totalMarkers = (maxValue - startValue) / step;
                // Taps left of the first marker or right of the last are consumed without moving
                // the ruler.
                if (index < 0 || index > totalMarkers) return true;

                int ruleOffset = index * pixelsPerStep;
                // Subtracting half the width centres that marker, so offsetToValue gives back
                // index times step; index 3 yields 3 when step is 1.
                int posValue = offsetToValue(ruleOffset - rawOffset);

                if (listener != null) {
                    ((VolumeSeekListener)listener).refreshPlaybackState();
                }

                int targetOffset = valueToOffset(posValue);
                animStartOffset = offset;
                // In the example the snap runs from -200 to valueToOffset(3) = -50, so
                // animDistance is -150.
                animDistance = animStartOffset - targetOffset;
                animating = true;
                animStartTime = System.currentTimeMillis();
                invalidate();

                // The listener hears the new value as the snap starts, not when it ends.
                notifyValueChanged(posValue);

                return true;
            }
        });

        // Posted so it runs after measuring; until then minOffset and maxOffset keep their initial
        // 0.
        post(new Runnable() {
            @Override
            public void run() {
                refreshBounds(RulerDecimal.this);
            }
        });
    }

    public final void clampOffset() {
        int w = getMeasuredWidth();
        int totalContentWidth = getTotalFrames();

        // The limits centre the first marker at one end and the last at the other: width 400 and a
        // 5000 px strip give minOffset -200 and maxOffset 4800.
        int rangeX = totalContentWidth - w;
        minOffset = -w / 2;
        maxOffset = w / 2 + rangeX;

        if (offset > maxOffset) {
            offset = maxOffset;
        } else if (offset < minOffset) {
            offset = minOffset;
        }

        invalidate();
    }

    // RULER SIZE IMPL

    public final int valueToOffset(int value) {
        int w = getMeasuredWidth();
        int rawOffset = w / 2;
        // value is relative to startValue, as offsetToValue returns it, and integer division drops
        // any part of a step. With step 1, pixelsPerStep 50 and width 400, value 3 gives 150 - 200
        // = -50.
        int index = value / step;
        return index * pixelsPerStep - rawOffset;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While a fling runs, each frame copies the scroller position into offset and reports the
        // value; the fling's own limits keep it in range, since scrollByDelta's clamping is not
        // used here.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            notifyValueChanged(getCurrentValue());
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (flinging) {
            flinging = false;
            startSnapAnimation();
        }
    }

    public final void startSnapAnimation() {
        // Targets the marker nearest the centre, which offsetToValue already rounds to.
        int targetOffset = valueToOffset(getCurrentValue());

        animStartOffset = offset;
        animDistance = animStartOffset - targetOffset;
        animating = true;
        animStartTime = System.currentTimeMillis();
        invalidate();
    }

    public final void notifyValueChanged(int value) {
        // Only changes are passed on. The reported value adds startValue back and divides by
        // scale, so value 15 with startValue 0 and scale 10 reports 1.5.
        if (value != lastValue) {
            lastValue = value;
            if (listener != null) {
                float visibleValue = (startValue + value) / scale;
                ((VolumeSeekListener)listener).onValueChanged(this, visibleValue);
            }
        }
    }

    public final int getCurrentValue() {
        return offsetToValue(offset);
    }

    public static void scrollByDelta(RulerDecimal ruler, float dx) {
        // The compound assignment narrows the float sum to int, so the fractional part of dx is
        // dropped.
        ruler.offset += dx;

        if (ruler.offset < ruler.minOffset) {
            ruler.offset = ruler.minOffset;
        } else if (ruler.offset > ruler.maxOffset) {
            ruler.offset = ruler.maxOffset;
        }

        ruler.notifyValueChanged(ruler.getCurrentValue());
        ruler.invalidate();
    }

    public int getVisibleValue() {
        // getCurrentValue counts from the first marker; this adds startValue and applies no scale.
        return startValue + getCurrentValue();
    }

    private int getTotalFrames() {
        // Pixel distance from the first marker to the last; integer division drops a partial step,
        // so maxValue 105, startValue 0 and step 10 give 10 steps, which is 500 px at 50 px per
        // step.
        return ((maxValue - startValue) / step) * pixelsPerStep;
    }

    public final int offsetToValue(int localX) {
        int width = getMeasuredWidth();
        int halfWidth = width / 2;
        int viewX = halfWidth + localX;
        // Takes the strip position under the centre and adds half the marker window so it rounds:
        // width 400, offset -170 and both widths 50 give (200 - 170 + 25) / 50 = 1.
        int index = (viewX + markerWidth / 2) / pixelsPerStep;
        return index * step;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (linePoints == null || linePoints.length < (w / pixelsPerStep + 1) * 4) {
            // Sized from the drawn width, and again when it grows. Width 400 with 50 px steps
            // gives 9 lines of 4 floats.
            linePoints = new float[(w / pixelsPerStep + 1) * 4]; // aprox max lines
        }
        float lineHeight = h / 8f;
        int totalFrames = getTotalFrames();
        int count = 0;

        canvas.drawColor(bgColor);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // Walks every pixel column; a column whose strip coordinate is a multiple of pixelsPerStep
        // inside the strip gets a tick and a label.
        for (int x = 0; x < w; x++) {
            int frame = offset + x;

            if (frame < 0 || frame > totalFrames) continue;
            if (frame % pixelsPerStep == 0) {
                // Line
                int startIndex = count * 4;
                float[] pts = linePoints;
                float xx = x;
                pts[startIndex] = xx;
                pts[startIndex + 1] = 0;
                pts[startIndex + 2] = xx;
                pts[startIndex + 3] = lineHeight;

                // Text
                int i = frame / pixelsPerStep;
                // Tick i stands for startValue + i*step; the label divides this by scale when
                // decimals is set.
                int val = startValue + i * step;

                if (scrollEnabled) {
                    // Uses the raw value, not divided by scale. Up to 100 it is green. Above that,
                    // red rises as green falls: 150 gives factor 0.5, R and G 127; from 200 on
                    // it stays red.
                    if (val <= 100) {
                        paint.setColor(Color.GREEN);
                    } else {
                        float factor = Math.min(1f, ((float)val - 100f) / 100f);
                        int R = (int)(255 * factor) & 0xFF;
                        int G = (int)(255 * (1 - factor)) & 0xFF;
                        int B = 0x00;
                        int rgb = 0xFF << 24 | R << 16 | G << 8 | B;
                        paint.setColor(rgb);
                    }
                } else {
                    paint.setColor(Color.DKGRAY);
                }

                String valStr;
                if (decimals == 0) {
                    valStr = String.valueOf(val);
                } else {
                    float visibleVal = val / scale;
                    String format = "%." + decimals + "f";
                    // Locale.US keeps a dot as the separator: val 15, scale 10 and decimals 1 give
                    // 1.5.
                    valStr = String.format(Locale.US, format, visibleVal);
                }
                // The baseline sits a quarter of the text size below the middle, which roughly
                // centres the label vertically.
                float yText = h / 2f + textSize / 4f;
                canvas.drawText(valStr, xx, yText, paint);

                count++;
            }
        }
        // Avoid visual noise
        for (int i = count; i < linePoints.length / 4; i++) {
            // Slots beyond this frame's ticks are zeroed so that lines left from an earlier frame
            // are not drawn again.
            int startIndex = i * 4;
            linePoints[startIndex] = 0;
            linePoints[startIndex + 1] = 0;
            linePoints[startIndex + 2] = 0;
            linePoints[startIndex + 3] = 0;
        }

        // Background at alpha 0xCC dims the labels on both sides of the central window and leaves
        // the window at full strength.
        int bgOverlay = (0xCC << 24 | (bgColor & 0xFFFFFF));
        paint.setColor(bgOverlay);
        // Write background out of focused area
        float cx = w / 2f;
        float left = cx - (markerWidth / 2f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0f, 0f, left, h, this.paint);
        float right = cx + (markerWidth / 2f);
        canvas.drawRect(right, 0f, w, h, this.paint);
        // Ticks are drawn after the shading, at alpha 0x44 of the text colour, so they stay
        // equally faint across the whole width.
        int markColor = (int) (0x44 << 24 | (textColor & 0xFFFFFF));
        paint.setColor(markColor);
        canvas.drawLines(linePoints, paint);

        if (animating) {
            long elapsed = System.currentTimeMillis() - animStartTime;
            float t = (float) elapsed / 1000f / 0.3f; // 0.3 s snap
            if (t >= 1f) {
                t = 1f;
                animating = false;
            }
            // Offset moves linearly from animStartOffset, and at t 1 it lands exactly on the
            // target; invalidate keeps frames coming until then.
            offset = (int) (animStartOffset - animDistance * t);
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector handles stop here.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        int action = event.getAction();
        // A lift the detector leaves unhandled, such as the end of a slow drag, snaps to the
        // nearest marker.
        if (action == MotionEvent.ACTION_UP) {
            startSnapAnimation();
        }
        // True is returned even for unhandled events so the view keeps receiving the gesture.
        return true;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    public void setCurrentValue(final float value) {
        // Posted so the measured width that valueToOffset uses is known.
        post(new Runnable() {
            @Override
            public void run() {
                // Turns the shown value back into a marker value, truncating: 1.5 with scale 10
                // gives 15. startValue is then subtracted to get the relative value that
                // valueToOffset expects.
                int intValue = (int) (scale * value);
                // Reset scroll/animation state
                scroller.forceFinished(true);
                flinging = false;
                animating = false;
                offset = valueToOffset(intValue - startValue);
                // The listener gets the value as it was passed, not by way of notifyValueChanged.
                if (listener != null) {
                    ((VolumeSeekListener)listener).onValueChanged(RulerDecimal.this, value);
                }
                invalidate();

            }
        });
    }

    public void setRulerListener(RulerListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public final int dpToPx(Context context, float dp) {
        // The result is truncated: 12 dp at density 2.625 is 31.5, which gives 31 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

}
