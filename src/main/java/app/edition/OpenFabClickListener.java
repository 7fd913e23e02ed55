/*
 * Click listener for the open-file button; it forwards to ChooseSongFragment.handleFabClick, which
 * launches the document picker for this id.
 */
package app.edition;

import android.view.View;

public class OpenFabClickListener implements View.OnClickListener {
    public final ChooseSongFragment fragment;

    public OpenFabClickListener(ChooseSongFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ChooseSongFragment.handleFabClick(fragment, view);
    }
}
