/*
 * Waits like DelayedCallbackTask, polling isBusy every 50 ms for up to 3000 ms of sleep. On
 * success it posts to the handler's thread, seeks the player to seekPosition and then calls
 * onReady, so the callback sees the new position. On timeout neither the seek nor the callback
 * runs.
 */
package app.audio;

import android.os.Handler;

public class DelayedStartTask implements Runnable {
    public final int seekPosition;
    public final Handler handler;
    public final AudioPlayer player;
    public final AudioPlayer.ProgressListener callback;

    public DelayedStartTask(AudioPlayer player, Handler handler, int seekPosition
            , AudioPlayer.ProgressListener callback) {
        this.player = player;
        this.handler = handler;
        this.seekPosition = seekPosition;
        this.callback = callback;
    }

    @Override
    public void run() {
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
                // An interrupted sleep skips the timeout increment, so that pass is not counted.
                Thread.sleep((long) interval);
                timeout += interval;
                if (timeout > 3000.0f) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // seekPosition is in milliseconds.
                    player.seekTo(seekPosition);
                    callback.onReady();
                }
            });
        }
    }
}
