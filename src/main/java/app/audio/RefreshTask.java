/*
 * Runs on the UI thread once playback reaches its end. It moves the controls' position to the full
 * length in seconds and refreshes the time, the slider and the play icon.
 */
package app.audio;

import app.audio2.PlayerControls;

public class RefreshTask implements Runnable {
    // Params
    public final TrackEditor.PlaybackEvents adapter;

    /**
     * Ctor
     *
     * @param adapter listener
     */
    public RefreshTask(TrackEditor.PlaybackEvents adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        PlayerControls.ZoomHost host = (PlayerControls.ZoomHost) adapter.owner.zoomCallback;
        // 441000 frames at 44100 Hz gives 10.0 s; the factor 1.0f forces float division.
        host.owner.position = (host.owner.editor.project.totalFrames
                / (host.owner.editor.project.sampleRate * 1.0f));
        host.owner.updateCurrentTime();
        host.owner.updateSlider();
        host.owner.updatePlayIcon(false);
    }
}
