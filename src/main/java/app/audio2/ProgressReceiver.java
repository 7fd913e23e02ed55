/*
 * Turns audio-creation progress broadcasts into updates on the fragment reached through the
 * callback, which must be a CreatedListener or the cast throws. The integer extra is either a
 * percentage or one of three negative codes: -1000 opens the created audio or falls back to the
 * audio list, -3000 navigates back, and -2000 shows an error toast. Each of the three codes also
 * calls the activity's stopReceiver.
 */
package app.audio2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.edition.CreatedListener;

import com.dranolio.quicksongeditor.MainActivity;

import java.util.Locale;

public class ProgressReceiver extends BroadcastReceiver {
	
	public final MainActivity activity;
	public final MainActivity.ActionMarker callback;
	
	
	public ProgressReceiver(MainActivity activity, MainActivity.ActionMarker callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A missing extra reads as 0 and is shown as 0%.
		final int progress = extras.getInt("audio_progress", 0);
		if (progress == -1000) {
			Uri result = null;
			String uriData = extras.getString("created_audio_uri", null);
			if (uriData != null) {
				result = Uri.parse(uriData);
			}
			CreatedListener created = (CreatedListener) callback;
			// Without a URI there is no audio to open, so the screen moves to MY_AUDIOS from
			// EDITION.
			if (result != null) {
				created.creatingFragment.onAudioCreated(result);
			}
			else {
				created.creatingFragment.activity.navigateTo("MY_AUDIOS", "EDITION");
			}
			created.creatingFragment.activity.stopReceiver();
		}
		else if (progress == -3000) {
			CreatedListener created = (CreatedListener) callback;
			created.creatingFragment.activity.stopReceiver();
			created.creatingFragment.activity.navigateBack(created.creatingFragment.getBackFragment());
		}
		else if (progress == -2000) {
			CreatedListener created = (CreatedListener) callback;
			created.creatingFragment.activity.showErrorToast();
			created.creatingFragment.activity.stopReceiver();
		}
		else {
			CreatedListener created = (CreatedListener) callback;
			// Any other value is taken as a percentage; for example 37 sets the bar to 37 and the
			// text to "37%".
			created.creatingFragment.progressBar.setProgress(progress);
			created.creatingFragment.leftText.setText(String.format(Locale.US, "%d%%", progress));
		}
	}
}
