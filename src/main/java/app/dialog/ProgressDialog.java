/*
 * Shows an indeterminate progress bar with optional top text and an optional cancel button.
 * Callers set the public fields before showing; onActivityCreated stores the left text view and
 * the bar in public fields, hides parts whose text is empty, and makes the cancel button dismiss
 * the dialog and notify the CancelListener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.quicksongeditor.R;

public class ProgressDialog extends AppCompatDialogFragment {

    public CancelListener listener = null;
    /**
     * Applied to the bar only once, in onActivityCreated; changing it afterwards has no effect.
     */
    public int maxProgress = 100;
    public String topText = "", cancelText = "";
    /**
     * Both stay null until onActivityCreated runs.
     */
    public TextView leftText = null;
    public ProgressBar progressBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_my_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();

        leftText = view.findViewById(R.id.left_text);
        progressBar = view.findViewById(R.id.bar);
        // The max is applied even while indeterminate and takes effect if the bar is later
        // switched to determinate.
        progressBar.setIndeterminate(true);
        progressBar.setMax(maxProgress);

        final View.OnClickListener onClickListener = v -> {
            // Any click reaches dismiss(); only alert_cancel also notifies the listener.
            dismiss();
            if (v.getId() == R.id.alert_cancel && listener != null) {
                listener.onCancel();
            }
        };


        if (topText == null || topText.isEmpty())
            view.findViewById(R.id.top_text).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.top_text)).setText(topText);


        // A null or empty cancelText hides the button; otherwise its text is never placed on the
        // button, it only decides whether the button appears and is clickable.
        if (cancelText == null || cancelText.isEmpty())
            view.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        else
            view.findViewById(R.id.alert_cancel).setOnClickListener(onClickListener);
    }

    public interface CancelListener {
        void onCancel();
    }
}
