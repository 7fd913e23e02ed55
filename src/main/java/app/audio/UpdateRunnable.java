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
            fragment.loading = false;
            fragment.refreshState();
            String pendingPath = fragment.pendingPath;
            // A pending path wins over a pending reload. Only one runs per call, and its flag is
            // cleared afterwards.
            if (pendingPath != null) {
                fragment.fileLoader.load(pendingPath, (String) null);
                fragment.pendingPath = null;
            } else if (fragment.reloadPending) {
                fragment.reload();
                fragment.reloadPending = false;
            }
        }
    }

}
