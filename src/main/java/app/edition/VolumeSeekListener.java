/*
 * Reacts to the volume ruler by updating the global volume and applying it, restarting playback
 * when the editor was playing.
 */
package app.edition;

import com.dranolio.myviews.RulerDecimal;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

public class VolumeSeekListener implements RulerDecimal.RulerListener {

    public final EditionFragment fragment;

    public VolumeSeekListener(EditionFragment fr) {

        fragment = fr;
    }

    public void onValueChanged(RulerDecimal rulerPicker, float value) {

        if (rulerPicker.getId() == R.id.volume_seeker_track_1) {

            // The float is truncated: a ruler value of 7.9 sets the volume to 7.
            MainActivity.globalVolume = (int) value;
        }

        if (fragment.wasPlaying) {

            // Clearing pending callbacks first means a burst of changes less than 100 ms apart
            // leaves only the last restart queued.
            fragment.handler.removeCallbacksAndMessages(null);
            // After the delay, playback is stopped, the volume applied, then togglePlayPause is
            // called.
            fragment.handler.postDelayed(() -> fragment.playerController.stopPlaybackThen(() -> {

                fragment.mainActivity.applyVolume();
                fragment.playerController.togglePlayPause();

            }), 100);
        }
        else {

            fragment.mainActivity.applyVolume();
        }
    }

    /**
     * wasPlaying is true only when the activity's trackEditor exists and is playing.
     */
    public void refreshPlaybackState() {

        fragment.wasPlaying = fragment.mainActivity.trackEditor != null && fragment.mainActivity.trackEditor.playing;
    }

}
