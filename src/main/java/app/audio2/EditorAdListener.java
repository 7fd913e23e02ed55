/*
 * Reacts to a finished ad load by resuming the activity's banner and making it visible when one
 * exists, then sets the activity's active flag.
 */
package app.audio2;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import com.dranolio.quicksongeditor.MainActivity;

public class EditorAdListener extends AdListener {
	
	public final MainActivity activity;
	
	
	public EditorAdListener(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void onAdLoaded() {
		if (activity.bannerAd != null) {
			activity.bannerAd.resume();
			activity.bannerAd.setVisibility(View.VISIBLE);
		}
		activity.active = true;
	}
}
