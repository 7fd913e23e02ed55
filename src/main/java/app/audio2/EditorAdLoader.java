package app.audio2;

import c.c.b.a.a.b_2;
import c.c.b.a.a.d;

import com.dranolio.quicksongeditor.MainActivity;

public class EditorAdLoader extends b_2 {
	
	public final MainActivity activity;
	
	
	public EditorAdLoader(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void a() {
		d.a_2 builder = new d.a_2();
		activity.interstitialAd.a(new d(builder, null));
	}
}
