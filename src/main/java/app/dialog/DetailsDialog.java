/*
 * Shows read-only details of one audio item in a dialog. The caller fills the public string fields
 * before showing it; onCreateView inflates the details layout and onActivityCreated copies each
 * field into its matching TextView.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dranolio.quicksongeditor.R;

public class DetailsDialog extends AppCompatDialogFragment {

    public String path;
    public String dateAdded;
    public String size;
    public String mimeType;
    public String duration;
    public String title;
    public String artist;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_audio_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView returns the layout inflated in onCreateView.
        final View view = getView();

        ((TextView) view.findViewById(R.id.detail_title)).setText(title);

        // The artist row is hidden for null, empty, or the literal "<unknown>"; otherwise it is
        // set VISIBLE explicitly rather than relying on the layout default.
        if (artist == null || artist.isEmpty() || artist.equals("<unknown>"))
            view.findViewById(R.id.artist_container).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.artist_container).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.detail_artist)).setText(artist);
        }

        ((TextView) view.findViewById(R.id.detail_path)).setText(path);
        ((TextView) view.findViewById(R.id.detail_date_added)).setText(dateAdded);
        ((TextView) view.findViewById(R.id.details_size)).setText(size);
        ((TextView) view.findViewById(R.id.details_mime)).setText(mimeType);
        ((TextView) view.findViewById(R.id.details_duration)).setText(duration);
    }

}
