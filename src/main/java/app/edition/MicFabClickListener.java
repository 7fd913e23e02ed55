/*
 * Click listener for the microphone button; it forwards to ChooseSongFragment.handleFabClick,
 * which picks the action by the clicked view's id.
 */
package app.edition;

import android.view.View;

public class MicFabClickListener implements View.OnClickListener {
    public final ChooseSongFragment fragment;

    public MicFabClickListener(ChooseSongFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ChooseSongFragment.handleFabClick(fragment, view);
    }
}
