/*
 * Streams 16-bit PCM from an AudioSampleSource to an AudioTrack in streaming mode. The constructor
 * sizes the buffer from the platform minimum, with a floor of one second of audio, then adjusts it
 * through the source's audio info and allocates sampleBuffer and samples to match. PlaybackThread
 * reads the playing flag, sampleBuffer and samples to feed the track. seekTo moves the native read
 * position and resets the source's load state. getCurrentPositionMs adds the track's head position
 * to playedFrames. stopPlayback clears playing and joins writerThread, and the attached position
 * listener reacts to the end marker that seekTo sets.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.edition.EditionFragment;

import com.dranolio.quicksongeditor.JNI;

import java.nio.ShortBuffer;

/**
 * AudioPlayer
 */
public class AudioPlayer {
    //Attr
    public AudioSampleSource source = null;
    public AudioTrack track = null;
    public ShortBuffer sampleBuffer;
    public Thread writerThread;
    public int channels;
    public int  sampleRate;
    public int bufferSize;
    public int playedFrames;
    public short[] samples;
    public PlaybackListener listener;
    public boolean playing;

    //Ctor & Impl
    public AudioPlayer(AudioSampleSource source) {
        this.source = source;
        sampleRate = source.sampleRate;
        channels = source.channels;

        playedFrames = 0;
        bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Floor of one second of 16-bit audio: stereo at 44100 Hz gives 2 * 44100 * 2 = 176400
        // bytes.
        if (bufferSize < channels * sampleRate * 2)
            bufferSize = channels * sampleRate * 2;

        bufferSize = source.audioInfo.getRecommendedPlayerBufferSize(bufferSize);

        // Halved because each short holds two bytes; the count covers all channels interleaved.
        sampleBuffer = ShortBuffer.allocate(bufferSize / 2);
        samples = new short[bufferSize / 2];

        if (track != null) {
            try {
                track.stop();
                track.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // MODE_STREAM means audio is pushed through write calls, which PlaybackThread makes.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.flush();

        track.setPlaybackPositionUpdateListener(new PlaybackPositionListener(this));

        writerThread = null;
        // Starts true so a writer loop started later runs until stopPlayback or the end of the
        // data clears it.
        playing = true;
        listener = null;
    }

    /**
     * Seek To
     * @param ms position {ms}
     */
    public final void seekTo(int ms) {
        // Converts ms to frames and rounds down to a multiple of frameSize: 1500 ms at 44100 Hz
        // with frameSize 4 gives 66150, then 16537 * 4 = 66148.
        int pos = (int) (((ms/1000.0f) * source.sampleRate) / source.audioInfo.frameSize)
                * source.audioInfo.frameSize;
        if (pos < 0)
            pos = 0;

        JNI.seekAudioSample(pos, EditionFragment.defaultMode, EditionFragment.locationBuffer);
        playedFrames = pos;
        if (playedFrames > source.totalFrames)
            playedFrames = source.totalFrames;

        // With lastPosition at -1, the next readSamples call normally fails its sequential check
        // and issues a fresh load at the new index.
        source.loadPending = false;
        source.lastPosition = -1;
        // The marker counts frames from playback start, so it is placed at the frames left after
        // the seek, minus one; PlaybackPositionListener stops playback when it is reached.
        track.setNotificationMarkerPosition(source.totalFrames - 1 - playedFrames);
    }

    /**
     * @return true if it's playing
     */
    public boolean isPlaying() {
        return (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public void stopPlayback() {
        // A paused track is stopped too, not only a playing one.
        boolean paused = (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
        if (isPlaying() || paused) {
            // Cleared before the join so the writer loop can see it and exit.
            playing = false;
            track.pause();
            track.stop();
            if (writerThread != null) {
                try {
                    writerThread.join();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                writerThread = null;
            }
        }
        // Runs even when nothing was playing, so queued data is always discarded.
        track.flush();
    }

    /**
     * @return playback position in ms
     */
    public int getCurrentPositionMs() {
        // The head position counts from playback start, so frames skipped by the seek are added.
        double frames = (track.getState() == AudioTrack.STATE_INITIALIZED)
                ? track.getPlaybackHeadPosition() + playedFrames : playedFrames;
        // Frames to ms: 44100 frames at 44100 Hz gives 1000.
        return (int) (1000.0/sampleRate * frames);
    }

    /**
     * PlaybackPositionListener casts the listener field to TrackEditor.PlaybackEvents, so any
     * listener stored there must be of that type.
     */
    public interface PlaybackListener {
        void onPlaybackComplete();
    }

    public interface CompletionListener {
        void onReady();
    }

    public interface ProgressListener {
        void onReady();
    }
}
