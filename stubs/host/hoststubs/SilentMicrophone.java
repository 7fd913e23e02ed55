// Stand-in for the microphone: a Robolectric MediaRecorder shadow that leaves a silent take of the
// recorded length; used only by the start and the tests (see the class comment).
package hoststubs;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the microphone, used only by the start and the tests (the app never names it).
 * Robolectric's MediaRecorder records nothing; this shadow of it, registered with
 * {@code @Config(shadows = SilentMicrophone.class)}, leaves at the output path, when recording
 * stops, what a silent microphone gives for the recorded time: a WAV of zero 16-bit samples at
 * the configured rate and channels (ffmpeg reads it by its content, whatever the file's name).
 * The recorded time runs on SystemClock, Robolectric's clock, and leaves out the paused spans;
 * Robolectric's MediaMetadataRetriever is told it as the take's length. As on a device, a stop
 * before one 1024-sample (AAC) frame was recorded throws a RuntimeException and leaves no take.
 */
@Implements(MediaRecorder.class)
public class SilentMicrophone extends ShadowMediaRecorder {

    public long recordedMillis = 0;
    public long runningSince = -1;

    @Implementation
    @Override
    protected void start() {
        super.start();
        recordedMillis = 0;
        runningSince = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void pause() {
        hold();
    }

    /**
     * No state is checked here, so resume before start or without pause just restarts the clock,
     * unlike the Android MediaRecorder, which throws IllegalStateException when called before
     * start.
     */
    @Implementation
    protected void resume() {
        runningSince = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        hold();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
        if (recordedMillis * rate < 1024 * 1000) throw new RuntimeException("stop failed: nothing recorded");
        int dataSize = (int) (recordedMillis * rate / 1000) * channels * 2;
        // The file is always a PCM WAV, whatever output format and encoder were set, unlike a
        // device, which writes the configured format.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(wav.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The take's length for Robolectric's retriever, under the file uri the app asks it with.
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(getOutputPath())).toString(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(recordedMillis));
    }

    public void hold() {
        if (runningSince >= 0)
            recordedMillis += SystemClock.elapsedRealtime() - runningSince;
        runningSince = -1;
    }
}
