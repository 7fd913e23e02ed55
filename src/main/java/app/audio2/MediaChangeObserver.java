package app.audio2;

import android.database.ContentObserver;
import android.os.Handler;

public class MediaChangeObserver extends ContentObserver {
	
	public final ChangeListener owner;
	
	
	public MediaChangeObserver(SongLoader owner,
	                           Handler handler, ChangeListener owner2) {
		super(handler);
		this.owner = owner2;
	}
	
	
	@Override
	public void onChange(boolean selfChange) {
		owner.onChanged(selfChange);
	}
}
