/*
 * Handles the delete-recording dialog: confirming deletes the temporary recording file when there
 * is one and then leaves the editor; cancel and dismiss do nothing.
 */
package app.edition;

import app.dialog.AlertListener;

import java.io.File;

public class DeleteDialogListener implements AlertListener {

    public final EditionFragment fragment;

    public DeleteDialogListener(EditionFragment fr) {

        fragment = fr;
    }

    @Override
    public void onConfirm() {

        File file = fragment.mainActivity.getTempRecordingFile();
        if( file != null )
            file.delete();

        fragment.exitEditor();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDismiss() {

    }

}
