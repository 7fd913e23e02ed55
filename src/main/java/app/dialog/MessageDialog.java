/*
 * Generic alert with an optional title, body and up to two buttons, configured by setting the
 * public fields before showing. onActivityCreated hides each view whose text is null or empty and
 * attaches the shared click handler only to buttons that stay visible. A press dismisses and then
 * reports confirm or cancel to the AlertListener, while onDismiss reports every closing, so a
 * press leads to both onDismiss and one of the button callbacks.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.quicksongeditor.R;

public class MessageDialog extends AppCompatDialogFragment {

    /**
     * Optional; while null, presses and dismissals are not reported to anyone.
     */
    public AlertListener listener = null;
    /**
     * A null or empty label hides its button, so leaving both null shows a dialog with no buttons.
     */
    public String okText = null, cancelText = null;
    public String title = null, body = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_my_alert, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way the dialog closes, including the dismiss() calls in the button
        // handler.
        if (listener != null) listener.onDismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        final View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.alert_ok:
                    // dismiss() runs before the listener is told which button was pressed.
                    dismiss();
                    if (listener != null) listener.onConfirm();
                    break;
                case R.id.alert_cancel:
                    dismiss();
                    if (listener != null) listener.onCancel();
                    break;
            }
        };


        final TextView title_tv = view.findViewById(R.id.alert_title);
        // Title and body are hidden rather than shown blank when null or empty.
        if (title == null || title.isEmpty()) title_tv.setVisibility(View.GONE);
        else title_tv.setText(title);

        final TextView body_tv = view.findViewById(R.id.alert_body);
        if (body == null || body.isEmpty()) body_tv.setVisibility(View.GONE);
        else body_tv.setText(body);

        final TextView ok_tv = view.findViewById(R.id.alert_ok);
        if (okText == null || okText.isEmpty())
            ok_tv.setVisibility(View.GONE);
        else {
            ok_tv.setText(okText);
            ok_tv.setOnClickListener(onClickListener);
        }

        final TextView cancel_tv = view.findViewById(R.id.alert_cancel);
        if (cancelText == null || cancelText.isEmpty())
            cancel_tv.setVisibility(View.GONE);
        else {
            cancel_tv.setText(cancelText);
            cancel_tv.setOnClickListener(onClickListener);
        }
    }
}
