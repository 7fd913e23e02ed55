/*
 * Handles the end marker set by AudioPlayer.seekTo. It stops playback and, when a listener is set,
 * casts it to TrackEditor.PlaybackEvents, refreshes the controls on the UI thread and pauses
 * through the editor.
 */
package app.audio;

import android.media.AudioTrack;

public class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    public final AudioPlayer player;

    public PlaybackPositionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        // stopPlayback joins the writer thread, so this blocks until the last write returns.
        player.stopPlayback();
        if (player.listener != null) {
            TrackEditor.PlaybackEvents events = (TrackEditor.PlaybackEvents) player.listener;
            // The refresh runs on the UI thread; pausePlayback runs on the callback's thread.
            events.owner.activity.runOnUiThread(new RefreshTask(events));
            events.owner.pausePlayback();
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {

    }
}
