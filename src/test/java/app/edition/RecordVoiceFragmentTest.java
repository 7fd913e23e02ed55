/*
 * Runs the voice recorder screen under Robolectric with SilentMicrophone as the microphone shadow.
 * The screen is reached from the main screen's mic button after RECORD_AUDIO is granted.
 * openRecorder sets the shared controller and activity fields, and each test calls it first. The
 * recorder's timer moves only as far as the test advances the paused main looper's clock. The
 * checks cover button states, elapsed time through pause and resume, the saved WAV's length,
 * preview playback, handing the take to the editor, and how a lifecycle pause or a back press
 * affects a running take.
 */
package app.edition;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dialog.PlayerDialog;

import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;

import hoststubs.MediaStoreStandIn;
import hoststubs.SilentMicrophone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SilentMicrophone.class)
public class RecordVoiceFragmentTest {

    /**
     * Kept so a test can pause and resume the activity's lifecycle, as the back test does.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void releaseEngine() {
        // Releases the engine's sources after each test, so an editor opened by the accept step
        // does not hold them into the next test.
        JNI.releaseAudioVideoSources(0, true);
    }

    /**
     * Advances the main-looper clock by ms and runs the tasks that become due; idle(0) runs only
     * those due now.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String time() {
        return ((TextView) activity.findViewById(R.id.recorded_time)).getText().toString();
    }

    /** The mic fab asks RECORD_AUDIO (request 40); once granted the recorder screen opens. */
    RecordVoiceFragment openRecorder() {
        MediaStoreStandIn.install(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.showMainScreen();
        idle(0);
        click(R.id.fab_mic);
        // The first tap only asks for the permission; the screen stays MAIN until the result
        // arrives.
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("MAIN", activity.currentFragment.getTag());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The shadow grants the permission, and the result is delivered with the same code 40,
        // after which RECORD_VOICE is shown.
        activity.onRequestPermissionsResult(40, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertEquals("RECORD_VOICE", activity.currentFragment.getTag());
        return (RecordVoiceFragment) activity.currentFragment;
    }

    // Start, pause, resume, stop drive the recorder and the timer; play previews the take; accept
    // opens it in the editor.
    @Test
    public void recordsPlaysAndAcceptsATake() throws Exception {
        RecordVoiceFragment fragment = openRecorder();
        assertTrue(shown(R.id.start_recording));
        assertFalse(shown(R.id.accept_recording));
        // a stop right after the start captured nothing: no crash and no take
        click(R.id.start_recording);
        click(R.id.stop_recording);
        assertEquals(2, fragment.state);
        assertFalse(fragment.outputFile.exists());

        click(R.id.start_recording);
        // 2 s of recording shows 00:02. Paused, 3 s adds nothing; resumed, 1 s more gives 00:03;
        // after stop the time stays frozen.
        idle(2000);
        assertEquals("00:02", time());
        assertTrue(shown(R.id.pause_recording) && shown(R.id.stop_recording));
        click(R.id.pause_recording);
        idle(3000);
        assertEquals("00:02", time());
        assertTrue(shown(R.id.resume_recording));
        click(R.id.resume_recording);
        idle(1000);
        assertEquals("00:03", time());
        click(R.id.stop_recording);
        idle(1000);
        assertEquals("00:03", time());

        // The silent microphone leaves 3 s of 44.1 kHz mono 16-bit WAV: the paused span is not in it.
        File take = fragment.outputFile;
        // The bytes after the 44-byte header, divided by 88200 bytes per second (44100 frames of 2
        // bytes), must be 3 s within 0.1. So the 3 s spent paused is not in the file.
        assertEquals(3.0, (take.length() - 44) / 88200.0, 0.1);
        assertTrue(shown(R.id.accept_recording) && shown(R.id.play_recording) && shown(R.id.start_recording));

        click(R.id.play_recording);
        PlayerDialog player = (PlayerDialog) activity.getSupportFragmentManager().findFragmentByTag("PLAYER");
        // The preview shows "0:3" and a seek bar whose maximum is about 3000 ms. A drag start,
        // progress 2500 and drag stop seek the player to 2500 ms within 20.
        assertEquals("0:3", ((TextView) player.rootView.findViewById(R.id.player_tot_time)).getText().toString());
        assertEquals(3000, player.seekBar.getMax(), 100);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(2500);
        drag.onStopTrackingTouch(player.seekBar);
        idle(0);
        assertEquals(2500, player.player.getCurrentPosition(), 20);
        player.dismiss();

        // Accept switches to EDITION with the take's absolute path as the first audio item's name,
        // then waits for the editor to report 0:03.
        click(R.id.accept_recording);
        assertEquals("EDITION", activity.currentFragment.getTag());
        assertEquals(take.getAbsolutePath(), activity.audioItems.get(0).name);
        EditionFragment editor = (EditionFragment) activity.currentFragment;
        ChooseSongFragmentTest.waitFor(() -> !editor.processing && editor.playerController.editor != null);
        assertEquals("0:03", ((TextView) activity.findViewById(R.id.player_total_time)).getText().toString());
    }

    // Back rule: leaving during a take stops the recorder and deletes the partial file; the
    // app going to background pauses a running take.
    @Test
    public void backDuringATakeDeletesIt() {
        RecordVoiceFragment fragment = openRecorder();
        click(R.id.start_recording);
        idle(1500);
        // Pausing the activity mid-take leaves state 1, and after resume the resume button shows,
        // so the take stays paused instead of recording on.
        controller.pause();
        assertEquals(1, fragment.state);
        controller.resume();
        idle(0);
        assertTrue(shown(R.id.resume_recording));

        // Back during the take deletes the partial file, sets state 2 and returns to MAIN.
        activity.onBackPressed();
        idle(0);
        assertFalse(fragment.outputFile.exists());
        assertEquals(2, fragment.state);
        assertEquals("MAIN", activity.currentFragment.getTag());
    }
}
