/*
 * Answers the confirmation dialog for stopping audio creation; only confirming asks the native
 * side to stop, by setting JNI.cancelRequested before calling JNI.stopItJni(true).
 */
package app.edition;

import app.dialog.AlertListener;

import com.dranolio.quicksongeditor.AudioCreatorService;
import com.dranolio.quicksongeditor.JNI;

/**
 * Every outcome clears AudioCreatorService.renderPaused, which the cancel button sets before
 * showing this dialog.
 */
public class CancelDialogListener implements AlertListener {

    /**
     * The fragment argument is not kept.
     */
    public CancelDialogListener(CreatingAudioFragment creatingAudioFragment) {

    }

    @Override
    public void onCancel() {

        AudioCreatorService.renderPaused = false;
    }

    @Override
    public void onConfirm() {

        AudioCreatorService.renderPaused = false;
        JNI.cancelRequested = true;
        JNI.stopItJni(true);
    }

    @Override
    public void onDismiss() {

        AudioCreatorService.renderPaused = false;
    }
}
