/*
 * Implements all three alert callbacks as empty methods, so confirming, cancelling or dismissing
 * the alert does nothing; the activity is only stored.
 */
package app.audio2;

import app.dialog.AlertListener;

import com.dranolio.quicksongeditor.MainActivity;

public class DialogListener implements AlertListener {
	
	public final MainActivity activity;
	
	
	public DialogListener(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void onCancel() {}
	
	
	@Override
	public void onConfirm() {}
	
	
	@Override
	public void onDismiss() {}
}
