/*
 * Pairs an activity with one audio file as the player dialog's callback; it declares no methods of
 * its own.
 */
package app.audio2;

import app.dialog.PlayerDialog;

import com.dranolio.quicksongeditor.MainActivity;

public class ItemBinder implements PlayerDialog.PlayerCallback {
	
	public final MainActivity activity;
	public final AudioFile item;
	
	
	public ItemBinder(MainActivity activity, AudioFile item) {
		this.activity = activity;
		this.item = item;
	}
}
