package app.audio;

import android.os.Handler;

/**
 * Waits for the sample source to go idle, then seeks and reports completion on the handler's
 * thread.
 */
public class DelayedStartTask implements Runnable {
    public final int timeoutId;
    public final Handler handler;
    public final AudioPlayer player;
    public final AudioPlayer.ProgressListener callback;

    public DelayedStartTask(AudioPlayer player, Handler handler, int marker
            , AudioPlayer.ProgressListener callback) {
        this.player = player;
        this.handler = handler;
        this.timeoutId = marker;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Polls every 50 ms and gives up once more than 3000 ms have passed, after 61 sleeps. An
        // interrupted sleep adds no time.
        float timeout = 0.0f;
        float interval = 50.0f;
        boolean success = false;
        // Waits up to 3 seconds for the sample source to finish loading
        while (true) {
            if (!player.source.isBusy()) {
                success = true;
                break;
            }
            try {
                Thread.sleep((long) interval);
                timeout += interval;
                if (timeout > 3000.0f) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // On timeout nothing is posted, so the callback never fires.
        if (success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The marker is used as the seek position in milliseconds.
                    player.seekTo(timeoutId);
                    callback.onReady();
                }
            });
        }
    }
}
