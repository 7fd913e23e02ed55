package app.audio2;

import android.view.View;

import c.c.b.a.a.b_2;

import com.dranolio.quicksongeditor.MainActivity;

public class EditorAdListener extends b_2 {
	
	public final MainActivity activity;
	
	
	public EditorAdListener(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void d() {
		// The banner is only touched if it exists, but active is set to true either way.
		if (activity.bannerAd != null) {
			activity.bannerAd.a();
			activity.bannerAd.setVisibility(View.VISIBLE);
		}
		activity.active = true;
	}
}
