/*
 * Plays one audio file in a dialog with a play/pause button, a seek bar measured in milliseconds,
 * and elapsed and total time labels. The caller sets audio and durationSeconds before showing;
 * onActivityCreated wires the controls, then posts creation and blocking preparation of a
 * MediaPlayer, which starts playback at once. While playing, progressUpdater reposts itself every
 * 10 ms to move the seek bar and call updateTime. Dragging the seek bar pauses, seeks on release,
 * and resumes only if playback was running. onDismiss stops, releases and nulls the player.
 */
package app.dialog;

import app.util.AppUtils;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.audio2.ItemBinder;
import app.audio2.AudioFile;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

import java.util.Locale;

public class PlayerDialog extends AppCompatDialogFragment {

    public AudioFile audio;
    /**
     * Records whether playback was running when a seek drag began; read when the drag ends.
     */
    public boolean resumeAfterSeek = false;
    /**
     * Total length for the seek bar range and the total-time label; it is not taken from the
     * player.
     */
    public float durationSeconds = 0.f;
    /**
     * Used only when player setup fails, and then cast to ItemBinder, so any value set here must
     * be one.
     */
    public PlayerCallback errorCallback = null;

    /**
     * Null until the posted setup creates it, and again after onDismiss releases it.
     */
    public MediaPlayer player = null;

    public MainActivity activity;
    public View rootView;
    public SeekBar seekBar;
    public TextView currentTime;
    /**
     * Rounded second last written to currentTime; compared in updateTime to skip redundant text
     * updates.
     */
    public int shownSecond;

    /**
     * Does nothing while player is null; otherwise starts or resumes it, shows the pause icon and
     * begins the progressUpdater loop after 10 ms.
     */
    public final void startPlayback() {
        if (player == null) return;

        player.start();
        updatePlayButton(true);
        rootView.postDelayed(progressUpdater, 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_custom_player, container, false);
    }

    public final void updatePlayButton(boolean isPlaying) {
        final ImageButton button = rootView.findViewById(R.id.player_play_pause);
        if (isPlaying) button.setImageResource(R.drawable.ic_pause_24dp);
        else button.setImageResource(R.drawable.ic_play_24dp);
    }

    /**
     * Nulling after release makes a pending progressUpdater stop at its null check instead of
     * touching a released player.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        activity = ((MainActivity) getActivity());

        // With no audio the dismissal is posted through DismissTask, so it runs after this
        // callback returns.
        if (audio == null) {
            rootView.post(new DismissTask(this));
            return;
        }

        final View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                // Toggles between pause with the play icon and startPlayback.
                case R.id.player_play_pause:
                    if (player == null) return;
                    if (player.isPlaying()) {
                        if (player != null) {
                            player.pause();
                            updatePlayButton(false);
                        }
                    } else startPlayback();
            }
        };

        currentTime = rootView.findViewById(R.id.player_curr_time);
        rootView.findViewById(R.id.player_play_pause).setOnClickListener(onClickListener);
        seekBar = rootView.findViewById(R.id.player_slider);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags update the label here, because progressUpdater calls
                        // updateTime itself; progress is in milliseconds, so 65400 becomes 65.4 s.
                        if (fromUser) updateTime(progress / 1000f);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Pausing also ends the progressUpdater loop, since it reposts only while
                        // playing.
                        if (player != null)
                            resumeAfterSeek = player.isPlaying();
                        if (player != null) {
                            player.pause();
                            updatePlayButton(false);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (player != null) {
                            // getProgress is in milliseconds, the unit seekTo takes.
                            final int seconds = seekBar.getProgress();
                            player.seekTo(seconds);
                        }

                        // Resumes only if audio was playing when the drag began.
                        if (resumeAfterSeek) startPlayback();
                    }
                }
        );

        final TextView title = rootView.findViewById(R.id.player_title);
        title.setText(audio.title);

        final float seconds = durationSeconds;
        // The rounded total is split into minutes and seconds: 125.6 s rounds to 126, giving 2 and
        // 6, shown as "2:6" since %d adds no zero padding.
        final int totalMinutes = Math.round(seconds) / 60;
        final int secondsRemainder = Math.round(seconds) - totalMinutes * 60;

        // The seek bar range is in milliseconds, so 125.6 s gives a max of 125600.
        seekBar.setMax((int) (seconds * 1000));
        ((TextView) rootView.findViewById(R.id.player_tot_time))
                .setText(String.format(Locale.ENGLISH,
                        "%d:%d", totalMinutes, secondsRemainder));

        // Player creation and the blocking prepare run on the main thread after this callback
        // returns; playback then starts immediately.
        rootView.post(() -> {
            player = new MediaPlayer();
            try {
                player.setDataSource(activity, audio.getUri());
                player.prepare();
                // At the end it rewinds to 0, resets label and seek bar and shows the play icon,
                // so the next press replays from the start.
                player.setOnCompletionListener(mp -> {
                    player.pause();
                    player.seekTo(0);
                    updateTime(0);
                    int finalPosition = 0;
                    if (seekBar.getProgress() != finalPosition)
                        seekBar.setProgress(finalPosition);
                    updatePlayButton(false);
                });
                // Shows a generic failure message; returning false makes MediaPlayer then call the
                // completion listener as well.
                player.setOnErrorListener((player, i, i1) -> {
                    AppUtils.showMessage(activity, R.string.something_went_wrong, false);
                    return false;
                });
                startPlayback();
            } catch (Exception e) {
                // On failure the dialog is dismissed and the item's activity is told playback
                // failed, but only when errorCallback is set; otherwise the dialog stays open.
                if (errorCallback != null) {
                    dismiss();
                    final ItemBinder binder = (ItemBinder) errorCallback;
                    binder.activity.onPlayResult(binder.item, false);
                }
            }
        });
    }


    /**
     * Reads the position in milliseconds, moves the seek bar only when it differs, updates the
     * label, and reposts every 10 ms only while playing, so pause or completion ends the loop and
     * startPlayback restarts it.
     */
    public final Runnable progressUpdater = () -> {
        if (player == null) return;
        final float currentSeconds = player.getCurrentPosition() / 1000f;
        // Converts back to whole milliseconds for the seek bar, e.g. 65400 ms becomes 65.4 s and
        // then 65400 again.
        final int currentTimeMs = (int) (currentSeconds * 1000);
        if (seekBar.getProgress() != currentTimeMs) seekBar.setProgress(currentTimeMs);
        updateTime(currentSeconds);
        if (player.isPlaying()) rootView.postDelayed(this.progressUpdater, 10);
    };

    /**
     * Text is rewritten only when the whole seconds differ from shownSecond, which starts at 0.
     */
    public final void updateTime(float seconds) {
        // Uses the rounded value: 65.4 rounds to 65, giving 1 and 5, shown as "1:5".
        final int minutes = Math.round(seconds) / 60;
        final int secondsRemainder = Math.round(seconds) - minutes * 60;

        // prettify time only if seconds updated
        if (Math.round(seconds) != shownSecond) {
            currentTime.setText(String.format(
                    Locale.ENGLISH, "%d:%d", minutes, secondsRemainder));
            shownSecond = Math.round(seconds);
        }
    }


    /**
     * Declares no methods; PlayerDialog casts any instance to ItemBinder when setup fails.
     */
    public interface PlayerCallback {
    }

}
