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
        TrackEditor.HostCallback hostCallback = owner.fragment.hostCallback;
        if (hostCallback != null) {
            EditionFragment fragment = ((EditionFragment.EditorHandle) hostCallback).owner;
            fragment.processing = false;
            fragment.updatePlayerControls();
            String pendingPath = fragment.pendingMessage;
            // A pending path wins over a pending back press. Only one runs per call, and its flag
            // is cleared afterwards.
            if (pendingPath != null) {
                fragment.mainActivity.navigateTo(pendingPath, (String) null);
                fragment.pendingMessage = null;
            } else if (fragment.cancelRequested) {
                fragment.handleBackPress();
                fragment.cancelRequested = false;
            }
        }
    }

}
