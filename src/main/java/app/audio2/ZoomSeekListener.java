package app.audio2;

import android.widget.SeekBar;

import app.audio.TrackEditor;

import com.dranolio.quicksongeditor.MainActivity;

public class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	public final MainActivity activity;
	
	
	public ZoomSeekListener(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The scale is inverted: progress 0 gives zoom 4 and progress 4 gives 0. The same value is
		// also written to the activity's zoomLevel.
		int zoomLevel = 4 - progress;
		activity.zoomLevel = zoomLevel;
		TrackEditor editor = activity.trackEditor;
		if (editor != null) {
			// remember the position under the current offset before the zoom changes
			editor.zoomStartFrame = editor.waveform.pixelsToFrames(editor.scrollDelta);
			editor.zoomLevel = zoomLevel;
			editor.waveform.setZoomLevel(zoomLevel);
			// This flag marks that the level changed, after the new level has already been applied
			// to the wave view.
			editor.zoomChanged = true;
		}
	}
	
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
