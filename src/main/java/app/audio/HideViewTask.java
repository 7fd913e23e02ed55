package app.audio;

import android.view.View;

/**
 * Removes the progress circle from the layout (GONE), not only from sight.
 */
public class HideViewTask implements Runnable {
    // Params
    public final TrackEditor fragment;

    /**
     * Ctor
     *
     * @param fragment editor
     */
    public HideViewTask(TrackEditor fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.progressCircle.setVisibility(View.GONE);
    }
}
