/*
 * Turns list row events into actions. Each handler looks up the AudioFile by position in the
 * adapter's current list and hands it to the activity, the fragment's toolbar or the subclass's
 * menu.
 */
package app.edition;

import android.view.View;

import app.audio2.AudioAdapter;
import app.audio2.AudioFile;

/**
 * The AudioAdapter.ItemClickListener MyAudiosFragment gives. A row tap plays the audio, a check
 * change marks the item and updates the toolbar, and the three dots open showAudioMenu.
 */
public abstract class AudioPanelCallbacks implements AudioAdapter.ItemClickListener {

    public final MyAudiosFragment fragment;

    public AudioPanelCallbacks(MyAudiosFragment fragment) {
        this.fragment = fragment;
    }

    public void onAudioRowClick(int position) {
        // The position must still index getCurrentList(), or get throws IndexOutOfBoundsException.
        AudioFile audio = fragment.adapter.items.getCurrentList().get(position);
        fragment.activity.previewAudio(audio, true);
    }

    public void onAudioRowCheckChange(int position, boolean checked, int selectedCount) {
        fragment.adapter.items.getCurrentList().get(position).selected = checked;
        // The toolbar follows the adapter's count, not a recount of the selected flags.
        fragment.updateMenuItems(selectedCount);
    }

    public void onShowMoreClick(View view, int position) {
        showAudioMenu(view, position);
    }

    public abstract void showAudioMenu(View view, int position);
}
