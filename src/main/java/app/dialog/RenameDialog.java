/*
 * Asks for a new name for an audio item and passes it, with a fixed extension, to a
 * RenameListener. A text watcher copies the field into newName on every edit, and the shared click
 * handler validates that value when the rename button is pressed. The button label and the initial
 * field text come from confirmText and newName.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.quicksongeditor.R;

public class RenameDialog extends AppCompatDialogFragment {


    /**
     * extension is passed through unchanged as the second onRename argument, whose parameter is
     * named mime.
     */
    public String confirmText = "Ok", extension = "m4a";
    /**
     * Prefills the field; because the watcher is attached first, setting this text also keeps
     * newName in step.
     */
    public String newName = "";
    public RenameListener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_rename_audio, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view == null) return;

        final EditText name = view.findViewById(R.id.audio_name);
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires for every edit, including the programmatic setText further down, so
                // newName tracks the field.
                newName = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Every click other than rename_audio, including cancel_renaming, goes straight to
        // dismiss().
        View.OnClickListener onClickListener = v -> {
            if (v.getId() != R.id.rename_audio) {
                dismiss();
                return;
            }

            // An empty name puts an error on the field and keeps the dialog open; otherwise it
            // dismisses before calling onRename, so listener must be set by then.
            if (newName.isEmpty()) {
                name.setError(getString(R.string.empty_name));
            } else {
                dismiss();
                listener.onRename(newName, extension);
            }
        };
        view.findViewById(R.id.cancel_renaming).setOnClickListener(onClickListener);
        view.findViewById(R.id.rename_audio).setOnClickListener(onClickListener);
        ((Button) view.findViewById(R.id.rename_audio)).setText(confirmText);
        ((EditText) view.findViewById(R.id.audio_name)).setText(newName);
        view.findViewById(R.id.video_name_cont).requestFocus();
    }

    /**
     * name is the entered text; the second argument receives the dialog's extension field.
     */
    public interface RenameListener {
        void onRename(String name, String mime);
    }
}
