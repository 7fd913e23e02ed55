package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import b.b.k.s;

import com.dranolio.quicksongeditor.R;

/**
 * leftText and progressBar stay null until the view is set up; callers must check before updating
 * them.
 */
public class ProgressDialog extends s {

    public CancelListener listener = null;
    public int maxProgress = 100;
    public String topText = "", cancelText = "";
    public TextView leftText = null;
    public ProgressBar progressBar = null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_my_progress, container, false);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        final View view = H;

        leftText = view.findViewById(R.id.left_text);
        progressBar = view.findViewById(R.id.bar);
        // The bar starts indeterminate, so maxProgress only matters once a caller switches that
        // off.
        progressBar.setIndeterminate(true);
        progressBar.setMax(maxProgress);

        final View.OnClickListener onClickListener = v -> {
            // Any click reaches a(false, false); only alert_cancel also notifies the listener.
            a(false, false);
            if (v.getId() == R.id.alert_cancel && listener != null) {
                listener.onCancel();
            }
        };


        if (topText == null || topText.isEmpty())
            view.findViewById(R.id.top_text).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.top_text)).setText(topText);


        // cancelText only decides whether the cancel button is shown; its label comes from the
        // layout.
        if (cancelText == null || cancelText.isEmpty())
            view.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        else
            view.findViewById(R.id.alert_cancel).setOnClickListener(onClickListener);
    }

    public interface CancelListener {
        void onCancel();
    }
}
