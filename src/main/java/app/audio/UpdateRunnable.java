package app.audio;

import app.edition.EditionFragment;

/**
 * Clears the editor's loading state after a decode error, then starts any work that was waiting.
 */
public class UpdateRunnable implements Runnable {
    // Params
    public final ListenerAdapter owner;

    /**
     * Ctor
     *
     * @param adapter listener
     */
    public UpdateRunnable(ListenerAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void run() {
        TrackEditor.HostCallback hostCallback = owner.editor.hostCallback;
        if (hostCallback != null) {
            EditionFragment fragment = ((EditionFragment.EditorHandle) hostCallback).owner;
            fragment.processing = false;
            fragment.updatePlayerControls();
            String pendingTag = fragment.pendingTag;
            // A pending screen tag wins over a pending back press. Only one runs per call, and its
            // flag is cleared afterwards.
            if (pendingTag != null) {
                fragment.mainActivity.navigateTo(pendingTag, null);
                fragment.pendingTag = null;
            } else if (fragment.cancelRequested) {
                fragment.handleBackPress();
                fragment.cancelRequested = false;
            }
        }
    }

}
