/*
 * Drives the play button, time labels and seek slider found in the edition fragment's view, and
 * keeps them in step with a bound TrackEditor. position and duration are in seconds, while the
 * slider works in milliseconds, with its maximum set to duration times 1000 when bindPlayer
 * attaches an editor. Until bindPlayer provides an editor, the play button and slider releases do
 * nothing to playback. Slider drags convert progress back to seconds and move the waveform
 * playhead. A drag that starts during playback pauses it and resumes on release, while a release
 * with nothing playing starts a scroll animation in the editor.
 */
package app.audio2;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.audio.AudioPlayer;
import app.audio.TrackEditor;
import app.edition.EditionFragment;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

import java.util.Locale;

public class PlayerControls {

    public EditionFragment fragment;

    public MainActivity activity;
    public TrackEditor editor = null;
    public float position = .0f;
    /**
     * Holds the whole seconds last written to the current-time label. It is -1 until the first
     * write, so that first write always happens.
     */
    public int lastDisplayedSecond = -1;
    public int progressValue = 0;
    /**
     * The last value given to the slider; setting it to -1 forces the next updateSlider to write.
     */
    public int lastProgress = 0;
    public float duration = .0f;

    public SeekBar slider = null;
    public ImageButton playButton = null;
    public TextView currentTimeView = null;
    public TextView totalTimeView = null;
    /**
     * True only between a touch that paused playback and its release, which uses the flag to
     * resume.
     */
    public boolean tracking = false;
    public TrackEditor.ZoomCallback playbackListener = null;

    public PlayerControls(EditionFragment fragment) {
        this.fragment = fragment;

        activity = (MainActivity) fragment.getActivity();

        // The fragment's view must already exist, since the buttons are looked up on it straight
        // away.
        View view = fragment.getView();

        playButton = view.findViewById(R.id.player_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PlayerControls controls = PlayerControls.this;

                if (v.getId()== R.id.player_play) {

                    if (controls.editor != null) {
                        // Looping is switched off before each play or pause from the button.
                        controls.editor.loopEnabled = false;
                        controls.togglePlayPause();
                    }
                }
            }
        });

        currentTimeView = view.findViewById(R.id.player_curr_time);
        totalTimeView = view.findViewById(R.id.player_total_time);
        slider = view.findViewById(R.id.player_slider);
        // Forced left-to-right so progress grows rightward in right-to-left layouts too.
        ViewCompat.setLayoutDirection(slider, ViewCompat.LAYOUT_DIRECTION_LTR);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // For example, with a max of 90000 (90 s), a progress of 45000 gives 0.5 and a
                    // position of 45 s. forwarded is false because the slider already shows this
                    // value.
                    float percent = progress / (slider.getMax() * 1.0f);
                    position = duration * percent;
                    setPosition(position, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused only if it is running, and tracking records that so the
                // release can resume it.
                if (editor != null && isPlaying()) {
                    togglePlayPause();
                    tracking = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (tracking) {
                    togglePlayPause();
                    tracking = false;
                } else {
                    if (editor != null) {
                        // With nothing to resume, the editor animates its view. animStart is
                        // posTime minus the scroll offset plus half the waveform width, with that
                        // sum capped at maxScroll. For example, a width of 1000 and an offset of
                        // 200 give 700, so a posTime of 1200 gives 500. A posTime under the half
                        // width, such as 300, instead follows the playhead from the current
                        // offset.
                        int posTime = editor.currentPlayPos();
                        int waveformMidWidth = editor.waveform.getWidth() / 2;
                        int scroll = editor.getScrollOffset() + waveformMidWidth;
                        scroll = scroll > editor.maxScroll ? editor.maxScroll : scroll;
                        editor.animStart = posTime - scroll;
                        if (posTime < waveformMidWidth) {
                            editor.followPlayhead = true;
                            editor.animStart = editor.getScrollOffset();
                        } else
                            editor.followPlayhead = false;
                        editor.animStartTime = System.currentTimeMillis();
                        editor.animating = true;
                        editor.updateView();
                    }
                }
            }
        });
    }

    /**
     * The icon is reset to play first, even with no editor bound. The listener runs at once when
     * nothing is playing.
     */
    public void stopPlaybackThen(AudioPlayer.CompletionListener listener) {
        updatePlayIcon(false);

        if (editor == null)
            return;

        if (isPlaying()) {
            editor.prepareAndRun(listener);
        } else if (listener != null)
            listener.onReady();
    }

    public void togglePlayPause() {

        if (editor == null)
            return;

        // Within half a second of the end, play restarts from zero; with a duration of 30, a
        // position of 29.7 becomes 0.
        if (position > duration - 0.5f)
            position = 0.0f;

        // update play button icon
        if (isPlaying()) {
            // While playing, this branch shows the play icon. Otherwise resumeAfterSeek is set
            // when a waveform and a player exist, and the pause icon is shown.
            editor.seekToLevel(position);
            updatePlayIcon(false);
        } else {
            if (editor.waveform != null && editor.player != null)
                editor.resumeAfterSeek = true;
            editor.seekToLevel(position);
            updatePlayIcon(true);
        }
    }

    public void updateCurrentTime() {

        // Minutes come from the rounded position, so 59.6 s gives min 1 and sec Math.round(-0.4) =
        // 0, shown as 1:00.
        int min = Math.round(position) / 60;
        // For example, 75.4 s gives min 1 and sec 15, shown as "1:15". The text is set only when
        // the whole seconds differ from the last ones written.
        int sec = Math.round(position - min * 60);

        if (min * 60 + sec != lastDisplayedSecond) {
            currentTimeView.setText(String.format(Locale.ENGLISH,
                    "%d:%02d", min, sec));
            lastDisplayedSecond = min * 60 + sec;
        }
    }

    public final void updateSlider() {
        // Converts seconds to slider milliseconds with truncation, so 12.3456 s gives 12345. The
        // slider is written only when that value changes.
        progressValue = (int) (position * 1000);

        if (progressValue != lastProgress) {
            slider.setProgress(progressValue);
            lastProgress = progressValue;
        }
    }

    public void updateTotalTime() {

        // Uses the same rounding as the current time, so a 125.5 s duration shows as 2:06.
        int min = Math.round(duration) / 60;
        int sec = Math.round(duration - min * 60);
        totalTimeView.setText(String.format(Locale.ENGLISH,
                "%d:%02d", min, sec));
    }

    public final void updatePlayIcon(boolean playing) {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_32dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_32dp);
        }
    }

    /**
     * Unlike setPosition, this needs a bound editor with a waveform. It always refreshes both
     * labels and the slider.
     */
    public void seekTo(float position) {
        this.position = position;
        updateTotalTime();
        updateCurrentTime();
        lastProgress = -1; // force update
        updateSlider();

        // update TrackEditor
        int pos = editor.waveform.secondsToPixels(position);
        // The playhead is placed in waveform pixels, and pendingUpdate is raised after the redraw
        // request.
        editor.waveform.setPlayback(pos);
        editor.updateView();
        editor.pendingUpdate = true;
    }

    public void setPosition(float position, boolean forwarded) {
        this.position = position;
        updateCurrentTime();

        // Without an editor, only the time label moves.
        if (editor != null) {
            // update TrackEditor
            int pos = editor.waveform.secondsToPixels(position);
            editor.waveform.setPlayback(pos);
            editor.updateView();
            editor.pendingUpdate = true;
        }

        // Callers outside the slider pass true so the slider follows; the slider's own listener
        // passes false.
        if (forwarded) {
            lastProgress = -1; // force update
            updateSlider();
        }
    }

    public boolean isPlaying() {
        return editor != null && editor.playing;
    }

    public void bindPlayer(TrackEditor trackEditor) {
        // Passing null detaches the controls, while duration, slider range and labels keep their
        // last values.
        if (trackEditor == null) {
            editor = null;
            playbackListener = null;
            return;
        }

        editor = trackEditor;
        // A fresh ZoomHost is made on each bind and installed on the new editor.
        playbackListener = new ZoomHost(this);
        trackEditor.zoomCallback = playbackListener;
        // For example, 441000 frames at 44100 Hz give 10.0 s and a slider maximum of 10000.
        // Position and slider then restart at zero.
        duration = trackEditor.project.totalFrames / (trackEditor.project.sampleRate * 1.0f);
        slider.setMax((int) (duration * 1000));
        position = 0;
        slider.setProgress(0);
        updateTotalTime();
    }

    /**
     * Set as the editor's zoomCallback so the editor can reach these controls.
     */
    public static class ZoomHost implements TrackEditor.ZoomCallback {
        public final PlayerControls owner;

        public ZoomHost(PlayerControls owner) {
            this.owner = owner;
        }
    }
}
