/*
 * Feeds playback PCM from the native decoder through two direct buffers used in turn, each four
 * times the player's minimum buffer. readSamples serves one chunk per call. When a request does
 * not follow the previous one by exactly one chunk, it loads a full buffer at the requested index
 * through SeekCallback and returns -1 until that load is done. When the index passes bufferStart,
 * it swaps the active buffer and refills the other one asynchronously; decodeListener then records
 * where the next block starts. lock guards the state shared between the playback thread and the
 * native callbacks, and isBusy reports pending loads.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.dranolio.audio.RawAudioInfo;
import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * AudioSampleSource
 */
public class AudioSampleSource {
    // Attr
    public JNI jni;
    public MainActivity activity = null;
    public SampleListener listener = null;

    /**
     * Default used until LoadAudioTask picks a step from the duration.
     */
    public int gainStep = 4;
    public RawAudioInfo audioInfo = null;
    public int totalFrames = 0;
    public int sampleCount = 0;
    public int channels = 0;
    public int sampleRate = 0;
    public int minBufferSize;
    public int bufferBytes;
    public ByteBuffer rawBuffer = null;
    /**
     * -1 means no chunk has been served since construction or the last seek.
     */
    public int lastPosition = -1;
    public int[] decoded;
    public int lastRequested = -1;
    /**
     * First frame past the active buffer, which covers frames [bufferStart - block size,
     * bufferStart); it is also where the next block load begins.
     */
    public int bufferStart = 0;
    /**
     * Start frames for the load after the current one; each is read at the swap away from the
     * matching buffer.
     */
    public int nextStartB = 0;
    public int nextStartA = 0;
    public boolean loading = false;
    public boolean loadPending = false;
    public ByteBuffer activeBuffer = null;
    public ByteBuffer bufferA = null;
    public ByteBuffer bufferB = null;
    public final Object lock = new Object();
    public int progress = 0;

    /**
     * Posted to the UI thread by DecodeCallback; casts listener to ListenerAdapter to reach the
     * progress view.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                ((ListenerAdapter) listener).editor.progressCircle.setProgress(progress);
            }
        }
    };

    /**
     * Reads the audio info and allocates the two sample buffers.
     */
    public AudioSampleSource(MainActivity activity, int edition
            , SampleListener sampleListener) {
        this.activity = activity;
        listener = sampleListener;

        jni = new JNI(activity);
        audioInfo = jni.getRawAudioInfo(edition);

        totalFrames = audioInfo.estimatedNumSamples;
        sampleCount = totalFrames;
        channels = audioInfo.nChannels;
        sampleRate = audioInfo.sampleRate;

        minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // Same one-second floor as AudioPlayer, so both compute the same chunk size.
        if (minBufferSize < channels * sampleRate * 2)
            minBufferSize = channels * sampleRate * 2;

        minBufferSize = audioInfo.getRecommendedPlayerBufferSize(minBufferSize);

        // Four chunks per buffer: a 176400-byte chunk gives 705600 bytes for each buffer.
        bufferBytes = minBufferSize * 4;

        bufferA = ByteBuffer.allocateDirect(bufferBytes);
        bufferB = ByteBuffer.allocateDirect(bufferBytes);
        activeBuffer = bufferA;
    }

    public JNI.JniCallback decodeListener = new JNI.JniCallback() {
        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onResult(String path) {
            // Frames in one block: 705600 / (2 channels * 2 bytes) = 176400.
            int framesPerBlock = bufferBytes / (channels * 2);

            synchronized (lock) {
                // The next start is stored under the field for the currently active buffer,
                // because the next swap away from that buffer reads it as the new bufferStart.
                if (activeBuffer == bufferA) {
                    nextStartA = bufferStart + framesPerBlock;
                } else {
                    nextStartB = bufferStart + framesPerBlock;
                }

                // Cleared under the lock so readSamples may swap again.
                loading = false;
            }
        }
    };

    /**
     * @param destination destination buffer, loaded samples will be copied here
     * @param index position in samples
     * @return read samples, or -1 while samples are still loading
     */
    public int readSamples(ShortBuffer destination, int index) {

        // Stored for SeekCallback, which derives the new buffer state from it.
        lastRequested = index;

        // One chunk in frames, such as 176400 / 4 = 44100; buffSamples is four times that.
        int requiredSamples = (minBufferSize / (channels * 2));
        int buffSamples = (bufferBytes / (channels * 2));

        synchronized (lock) {

            // Sequential play asks for index = previous index + one chunk; a first call, a seek or
            // any jump fails this check.
            if ((lastRequested - lastPosition) != requiredSamples) {

                // Only one seek load may be in flight; callers retry while -1 is returned.
                if (!loadPending) {
                    int newLimit = (bufferBytes / (channels * 2));
                    // Fills bufferB from the requested frame; SeekCallback then sets bufferStart
                    // to -1, so the next call swaps to bufferB.
                    jni.loadRawSamplesAsync(
                            bufferB, lastRequested, newLimit
                            , new SeekCallback(this, newLimit));

                    loadPending = true;
                }

                return -1;

            }

            // Also true after a seek, when bufferStart is -1, which forces the swap onto the
            // freshly loaded buffer.
            if (index >= bufferStart) {
                if (loading) {
                    return -1;
                }

                ByteBuffer nextBuffer;

                // The buffer just left becomes the load target while reading moves to the other
                // one.
                if (activeBuffer == bufferA) {
                    nextBuffer = bufferA;
                    activeBuffer = bufferB;
                    bufferStart = nextStartA;
                } else {
                    nextBuffer = bufferB;
                    activeBuffer = bufferA;
                    bufferStart = nextStartB;
                }

                loading = true;
                jni.loadRawSamplesAsync(nextBuffer, bufferStart
                        , buffSamples, decodeListener);
            }
        }

        lastPosition = index;

        // Offset of index inside the active buffer: after a seek to frame 1000 with blocks of
        // 176400, bufferStart is 177400 and sourcePos is 0.
        int sourcePos = index - (bufferStart - buffSamples);
        int sourceEnd = sourcePos + requiredSamples;

        // A new view with its own position and limit; offsets are in shorts, hence the
        // multiplication by channels.
        ShortBuffer source = activeBuffer.asShortBuffer();

        if (sourcePos * channels >= 0
                && sourcePos * channels <= source.limit()) {
            source.position((sourcePos * channels));
        }

        if (sourceEnd * channels >= 0
                && sourceEnd * channels <= source.capacity()) {
            source.limit((sourceEnd * channels));
        }

        destination.position(0);
        destination.put(source);

        // Clamps near the end: totalFrames 100000, index 90000 and a chunk of 44100 give 10000;
        // past the end it gives 0, which PlaybackThread treats as the end.
        if (totalFrames - index < requiredSamples)
            requiredSamples = totalFrames - index;
        if (requiredSamples < 0)
            requiredSamples = 0;

        return requiredSamples;
    }

    /**
     * Polled by DelayedCallbackTask and DelayedStartTask.
     */
    public boolean isBusy() {
        return (loadPending | loading);
    }

    /**
     * Carries no members; callbacks cast instances to ListenerAdapter.
     */
    public interface SampleListener {
    }
}
