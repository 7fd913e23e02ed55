/*
 * Asks for a name and output format before exporting audio. onActivityCreated pre-fills a random
 * name, maps the quality spinner position to a MIME type, and wires both buttons to one click
 * handler; the create button checks the name, dismisses, and hands name and MIME type to the
 * ExportListener.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.quicksongeditor.R;

import java.util.Random;

public class ExportDialog extends AppCompatDialogFragment {

    public String audioName;
    public String mimeType;
    public ExportListener listener = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_export, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view == null) return;

        // Any audioName set by the caller is overwritten here with "Audio_" plus a number from 0
        // to 999999, e.g. "Audio_48213".
        audioName = "Audio_" + new Random().nextInt(1_000_000);
        EditText name = view.findViewById(R.id.audio_name);
        name.setText(audioName);


        Spinner quality = view.findViewById(R.id.quality_spinner);
        quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int p, long l) {
                // Position 0 maps to audio/mpeg; every other position maps to audio/m4a.
                mimeType = p == 0 ? "audio/mpeg" : "audio/m4a";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Position 1 is the default choice, which the listener above maps to audio/m4a.
        quality.setSelection(1);

        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.create_video:
                    // The edited text replaces audioName; an empty name puts an error on the field
                    // and leaves the dialog open.
                    audioName = name.getText().toString();
                    if (audioName.isEmpty()) {
                        name.setError(getString(R.string.empty_name));
                        return;
                    }
                    // Without a listener the create click does nothing further and the dialog
                    // stays open.
                    if (listener != null) {
                        dismiss();
                        listener.onExport(audioName, mimeType);
                    }
                    break;
                case R.id.cancel_creation:
                    dismiss();
                    break;
            }
        };
        view.findViewById(R.id.cancel_creation).setOnClickListener(onClickListener);
        view.findViewById(R.id.create_video).setOnClickListener(onClickListener);
        view.findViewById(R.id.video_name_cont).requestFocus();
    }

    /**
     * Receives the entered name and the MIME type chosen in the spinner, after the dialog has been
     * dismissed.
     */
    public interface ExportListener {
        void onExport(String name, String mime);
    }
}
