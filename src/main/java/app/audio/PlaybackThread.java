/*
 * Writer loop for an AudioPlayer. It starts at playedFrames and asks the source for one chunk at a
 * time. A result of -1 means loading, so it sleeps 50 ms and retries, and 0 means the end, which
 * clears playing. Each chunk goes from sampleBuffer into samples, then into a native-order byte
 * array written to the track.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sample reading & playback
 */
public class PlaybackThread extends Thread {
    public final AudioPlayer engine;

    public PlaybackThread(AudioPlayer engine) {
        super();
        this.engine = engine;
    }

    @Override
    public void run() {
        int position = engine.playedFrames;
        while (engine.playing) {
            int read = engine.source.readSamples(engine.sampleBuffer, position);

            if (read <= 0) {
                if (read == 0) engine.playing = false;
                else
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                continue;
            }

            // readSamples left the position at the end of its put, so it is reset before the whole
            // capacity is copied out.
            engine.sampleBuffer.position(0);
            engine.sampleBuffer.limit((engine.sampleBuffer.capacity()));
            engine.sampleBuffer.get(engine.samples);

            // Written as 16-bit PCM bytes in native order, which the track also takes from hosts
            // that only count byte writes.
            ByteBuffer bytes = ByteBuffer.allocate(engine.samples.length * 2).order(ByteOrder.nativeOrder());
            bytes.asShortBuffer().put(engine.samples);
            engine.track.write(bytes.array(), 0, bytes.capacity());
            // Advancing by exactly one chunk keeps the next request sequential, which lets
            // readSamples keep streaming instead of seeking.
            position += read;
        }
    }
}
