/*
 * Runnable that dismisses the given player dialog when posted to a view's queue.
 */
package app.dialog;

public final class DismissTask implements Runnable {

    private final PlayerDialog dlg;

    public DismissTask(PlayerDialog dlg) {
        this.dlg = dlg;
    }

    @Override
    public final void run() {
        dlg.dismiss();
    }

}
