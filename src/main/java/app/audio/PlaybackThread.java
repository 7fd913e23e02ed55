package app.audio;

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
        // Starts reading from the frame set by the last seek.
        int position = engine.playedFrames;
        while (engine.playing) {
            int read = engine.source.readSamples(engine.sampleBuffer, position);

            // 0 means the source has ended and stops the loop. A negative value means samples are
            // still loading, so the thread waits 50 ms and asks again.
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

            engine.sampleBuffer.position(0);
            // Copies the whole buffer; samples and sampleBuffer both hold bufferSize / 2 shorts.
            engine.sampleBuffer.limit((engine.sampleBuffer.capacity()));
            engine.sampleBuffer.get(engine.samples);

            engine.track.write(engine.samples, 0, engine.samples.length);
            position += read;
        }
    }
}
