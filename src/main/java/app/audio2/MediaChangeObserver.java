/*
 * Forwards each content change notification, delivered through the given handler, to the change
 * listener; the SongLoader argument is accepted but not kept.
 */
package app.audio2;

import android.database.ContentObserver;
import android.os.Handler;

public class MediaChangeObserver extends ContentObserver {
	
	public final ChangeListener owner;
	
	
	public MediaChangeObserver(SongLoader owner,
	                           Handler handler, ChangeListener listener) {
		super(handler);
		this.owner = listener;
	}
	
	
	@Override
	public void onChange(boolean selfChange) {
		owner.onChanged(selfChange);
	}
}
