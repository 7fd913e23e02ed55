/*
 * Requests a fresh interstitial each time the current one is closed, by building a default ad
 * request and loading it into the activity's interstitial.
 */
package app.audio2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import com.dranolio.quicksongeditor.MainActivity;

public class EditorAdLoader extends AdListener {
	
	public final MainActivity activity;
	
	
	public EditorAdLoader(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void onAdClosed() {
		AdRequest.Builder builder = new AdRequest.Builder();
		activity.interstitialAd.loadAd(builder.build());
	}
}
