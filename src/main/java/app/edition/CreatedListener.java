/*
 * Wraps a CreatingAudioFragment as a MainActivity.ActionMarker; CreatingAudioFragment hands it to
 * the ProgressReceiver it registers.
 */
package app.edition;

import com.dranolio.quicksongeditor.MainActivity;

public class CreatedListener implements MainActivity.ActionMarker {

    public final CreatingAudioFragment creatingFragment;

    public CreatedListener(CreatingAudioFragment fr) {

        creatingFragment = fr;
    }
}
