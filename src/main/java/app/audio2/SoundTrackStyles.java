package app.audio2;

import com.dranolio.quicksongeditor.R;

/**
 * The sound track's styleable attributes, read by index: 0 track background, 1 grid, 2 waveform,
 * 3 selection overlay, 4 marker.
 */
public class SoundTrackStyles {

    public static final int[] SoundTrackAttrs = R.styleable.SoundTrack;
}
