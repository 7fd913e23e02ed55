/*
 * Polls the player's sample source every 50 ms on the thread that runs it, until isBusy returns
 * false or more than 3000 ms of sleep has passed. Only on success does it post callback.onReady to
 * the handler's thread; on timeout nothing is called.
 */
package app.audio;

import android.os.Handler;

public class DelayedCallbackTask implements Runnable {
    public final Handler handler;
    public final AudioPlayer player;
    public final AudioPlayer.CompletionListener callback;

    public DelayedCallbackTask(AudioPlayer player, Handler handler,
                        AudioPlayer.CompletionListener callback) {
        this.player = player;
        this.handler = handler;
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
                Thread.sleep((long) interval);
                // Counts only sleep time, so the real wait can be longer; an interrupt skips this
                // increment, and that pass does not count.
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
                    callback.onReady();
                }
            });
        }
    }
}
