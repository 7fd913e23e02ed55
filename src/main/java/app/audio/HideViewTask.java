/*
 * Hides the editor's progress circle with View.GONE, so it also takes no layout space; view
 * changes belong on the UI thread.
 */
package app.audio;

import android.view.View;

public class HideViewTask implements Runnable {
    // Params
    public final TrackEditor editor;

    /**
     * Ctor
     *
     * @param editor editor
     */
    public HideViewTask(TrackEditor editor) {
        this.editor = editor;
    }

    @Override
    public void run() {
        editor.progressCircle.setVisibility(View.GONE);
    }
}
