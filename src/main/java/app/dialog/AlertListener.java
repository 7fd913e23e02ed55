/*
 * Callbacks a message dialog fires on confirm, cancel, or any dismissal.
 */
package app.dialog;

public interface AlertListener {
    void onConfirm();

    void onCancel();

    void onDismiss();
}
