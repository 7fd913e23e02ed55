/*
 * Drives a recording screen's clock from a count-down timer. Each tick turns the time left into
 * elapsed time, adds the time recorded before the last pause, and rewrites the text only when the
 * whole second changes.
 */
package app.edition;

import android.os.CountDownTimer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordTimer extends CountDownTimer {
	
	public final RecordVoiceFragment owner;
	
	
	public RecordTimer(RecordVoiceFragment owner, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.owner = owner;
	}
	
	
	public void onTick(long millisUntilFinished) {
		// The start value 100*100*1000 ms must match the one the fragment passes in; for example,
		// 9,998,500 ms left plus 2,000 ms before the pause gives 3,500 ms.
		owner.elapsedTime = owner.elapsedBeforePause + (100 * 100 * 1000 - millisUntilFinished);
		int secondNow = (int) (owner.elapsedTime / 1000f);
		if (secondNow != owner.lastShownSecond) {
			owner.lastShownSecond = secondNow;
			// From one hour on the text is HH:MM:SS, below that MM:SS; for example 3,725,000 ms
			// shows 01:02:05.
			if (owner.elapsedTime >= 60 * 60 * 1000) {
				owner.timeText.setText(String.format(Locale.US, "%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(owner.elapsedTime),
					TimeUnit.MILLISECONDS.toMinutes(owner.elapsedTime) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(owner.elapsedTime)),
					TimeUnit.MILLISECONDS.toSeconds(owner.elapsedTime) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(owner.elapsedTime))));
			}
			else {
				owner.timeText.setText(String.format(Locale.US, "%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(owner.elapsedTime) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(owner.elapsedTime)),
					TimeUnit.MILLISECONDS.toSeconds(owner.elapsedTime) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(owner.elapsedTime))));
			}
		}
	}
	
	
	public void onFinish() {}
}
