/*
 * Touch handler for the song chooser's floating buttons that animates press and release and fires
 * the click itself.
 */
package app.edition;

import android.view.MotionEvent;
import android.view.View;

public class SongTouchListener implements View.OnTouchListener {
    public final ChooseSongFragment fragment;

    public SongTouchListener(ChooseSongFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fragment.activity.animatePress(view);
                break;
            case MotionEvent.ACTION_UP:
                fragment.activity.animateUnpress(view);
                // Returning true consumes every event, so the click is fired here by hand, only
                // when the finger lifts strictly inside the view; with width 100, lifting at x 120
                // or x 0 gives no click.
                boolean fingerInsideView = motionEvent.getX() > 0 && motionEvent.getX() < view.getWidth()
                        && motionEvent.getY() > 0 && motionEvent.getY() < view.getHeight();
                if (fingerInsideView) {
                    view.performClick();
                }
                break;
        }
        return true;
    }
}
