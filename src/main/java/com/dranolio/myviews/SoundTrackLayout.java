/*
 * A compound track view that inflates its child layout into itself and exposes the waveform, the
 * start and end markers and the surrounding view as public fields for outside code to drive. Each
 * constructor leads into initView, which also applies the trackBackground styled attribute to the
 * waveform.
 */
package com.dranolio.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;


import com.dranolio.audio.MarkerView;
import com.dranolio.audio.WaveformView;
import com.dranolio.quicksongeditor.R;

public class SoundTrackLayout extends FrameLayout {
    public WaveformView waveform;
    public MarkerView startMarker;
    public MarkerView endMarker;
    public Envolvente surrounding;

    public SoundTrackLayout(Context context) {
        super(context);
        initView(context, null);
    }

    public SoundTrackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public SoundTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    @TargetApi(21)
    public SoundTrackLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        // In layout previews nothing is inflated, and all four fields stay null.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children directly to this FrameLayout, so
        // findViewById can reach them right after.
        inflater.inflate(R.layout.sound_track, this);
        waveform = findViewById(R.id.waveform);
        startMarker = findViewById(R.id.start_marker);
        endMarker = findViewById(R.id.end_marker);
        surrounding = findViewById(R.id.surrounding);

        // attrs is null from the one-argument constructor, which leaves the waveform background
        // untouched.
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SoundTrack, 0, 0);
            try {
                // trackBackground is read as the waveform background. The fallback is used when
                // the attribute is absent.
                int bgColor = ta.getColor(R.styleable.SoundTrack_trackBackground, 0xFF0A242D);
                waveform.setBackgroundColor(bgColor);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading the colour
                // throws.
                ta.recycle();
            }
        }
    }
}
