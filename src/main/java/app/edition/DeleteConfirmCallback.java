/*
 * Confirm-dialog listener for MyAudiosFragment's trash action: confirming calls deleteSelected on
 * the fragment, while cancelling or dismissing does nothing.
 */
package app.edition;

import app.dialog.AlertListener;

public class DeleteConfirmCallback implements AlertListener {

    public final MyAudiosFragment fragment;

    public DeleteConfirmCallback(MyAudiosFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDismiss() {

    }
}
