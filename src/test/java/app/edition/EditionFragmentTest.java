/*
 * Drives the editor screen end to end under Robolectric. Each test writes a WAV, opens it through
 * MainActivity's own navigation and waits for the load, then clicks, touches and drags the
 * fragment's views. It then checks the waveform, the player, the undo stacks and the audio the
 * engine renders. The fragment, editor and player fields are set by open() and read by every
 * helper, so open must run before the others. Loudness is judged by peak sample values, read
 * either from the engine's edited timeline or from what ShadowAudioTrack reports as written. Long
 * operations are awaited by polling between main-looper idles.
 */
package app.edition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.audio.TrackEditor;
import app.audio.segment.*;
import app.audio2.PlayerControls;
import app.util.AppUtils;
import com.dranolio.myviews.Envolvente;
import com.dranolio.myviews.RulerDecimal;
import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;
import com.dranolio.quicksongeditor.TestAudio;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The editor (load, playback, zoom, volume, filters, trims, undo, back, ads) through
 * EditionFragment's own views, on WAV files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class EditionFragmentTest {
    /**
     * Sample rate of every generated WAV, and the factor between seconds and frames in the
     * assertions; for example, 4 s is 4 * RATE = 176400 frames.
     */
    static final int RATE = 44100;
    /**
     * JUnit builds a new instance for each test method, so every test starts with its own set-up
     * activity.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The fragment, editor and player fields are reassigned by each open(), so after a reopen the
     * helpers act on the last opened file.
     */
    EditionFragment fragment;
    TrackEditor editor;
    PlayerControls player;

    /**
     * Running both before and after each test puts the global volume back to 100 and the engine
     * gain back to 1, and releases the loaded sources. A test that changes the volume or leaves
     * audio loaded therefore cannot affect the next one.
     */
    @Before
    @After
    public void releaseEngine() {
        MainActivity.globalVolume = 100;
        JNI.updateGlobalVolume(new float[]{1f}, 0);
        JNI.releaseAudioVideoSources(0, true);
    }

    /**
     * Alternates draining the main looper with 20 ms sleeps until the condition holds, and fails
     * after 20 s. The sleeps give the engine's own threads time to work, and each idle runs the
     * callbacks they posted to the main thread. The condition is checked right after the first
     * drain, so a state that is already reached returns without sleeping.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main-looper tasks that are due at the current clock; delayed tasks need idleFor to
     * advance the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Opens the file in the editor as a listed song tap does, and waits for the load. */
    void open(File file) throws Exception {
        // The first wait is for the fragment transaction. The second waits for the decode to
        // finish and the player controller to bind an editor, and only then are editor and player
        // read.
        activity.setCurrentAudio(file.getAbsolutePath());
        activity.navigateTo("EDITION", "MAIN");
        idleUntil(() -> activity.currentFragment instanceof EditionFragment);
        fragment = (EditionFragment) activity.currentFragment;
        idleUntil(() -> !fragment.processing && fragment.playerController.editor != null);
        editor = activity.trackEditor;
        player = fragment.playerController;
    }

    /** A mono WAV with the given amplitude in each second. */
    void open(int... amps) throws Exception {
        // Each argument is one second of mono audio at that amplitude, so open(2000, 20000) gives
        // 2 s, quiet then loud. Every call reuses the same cache file name, so a later open
        // overwrites the earlier file.
        open(TestAudio.wav(new File(activity.getCacheDir(), "song.wav"), RATE, 1, amps));
    }

    void click(int id) {
        View v = fragment.rootView.findViewById(id);
        // The enabled check makes each click also assert that the screen offers that button at
        // that moment. The idle afterwards runs whatever the click posted.
        assertTrue(v.isEnabled());
        v.performClick();
        idle();
    }

    boolean enabled(int id) { return fragment.rootView.findViewById(id).isEnabled(); }

    String text(int id) { return ((TextView) fragment.rootView.findViewById(id)).getText().toString(); }

    /**
     * Returns the largest absolute value among n samples starting at index from. The shorts widen
     * to int before Math.abs, so -32768 gives 32768 without overflow.
     */
    static int peak(ShortBuffer s, int from, int n) {
        int max = 0;
        for (int i = from; i < from + n; i++) max = Math.max(max, Math.abs(s.get(i)));
        return max;
    }

    /** Peak of the edited timeline as the engine hands it to AudioSampleSource for playback. */
    int peak(int from, int frames) {
        // Two bytes for each mono 16-bit frame; getRawSamplesJni fills this direct buffer with the
        // given frame count, starting at frame from of the edited timeline.
        ByteBuffer b = ByteBuffer.allocateDirect(frames * 2);
        editor.project.jni.getRawSamplesJni(b, from, frames);
        return peak(b.asShortBuffer(), 0, frames);
    }

    /** The samples written to the AudioTrack from step on, until a 4 s take is written. */
    ShortBuffer played(Runnable step) throws Exception {
        // Every byte array the shadow reports as written is appended. After the step, the wait
        // ends once playback is on and 4 s of 16-bit mono has been collected, that is 4 * 44100 *
        // 2 = 352800 bytes. The step runs inside the listening window, so samples produced by the
        // step itself are counted.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener l = (t, b, f) -> out.write(b, 0, b.length);
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            step.run();
            idleUntil(() -> editor.playing && out.size() >= 4 * RATE * 2);
        } finally {
            // The listener is removed even when the wait times out, so it never collects audio for
            // later tests.
            ShadowAudioTrack.removeAudioDataListener(l);
        }
        // The bytes are read back as 16-bit samples in native order, so index i is the i-th sample
        // written since the step began.
        return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    /** Opens a new selection at the playhead and moves its edges to from and to seconds. */
    void select(float from, float to) {
        // Each marker button acts at the current playhead, so each seekTo must come before its
        // click.
        player.seekTo(to);
        click(R.id.fil_show_voice_markers);
        player.seekTo(from);
        click(R.id.fil_move_start_marker);
        player.seekTo(to);
        click(R.id.fil_move_end_marker);
    }

    /**
     * Selects, applies a fade out and confirms it with OK, which the undo test shows is a single
     * undo entry.
     */
    void fadeOut(float from, float to) {
        select(from, to);
        click(R.id.fil_fade_out);
        click(R.id.fil_ok);
    }

    /** A finger down at (x0, y0), moved to (x1, y1) and lifted there. */
    static void touch(View v, float x0, float y0, float x1, float y1) {
        // All three events share one downTime, so the view sees one gesture; the move and the lift
        // come 50 and 100 ms later. Equal start and end points make a tap, and different points
        // make a drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Measures v at width w and draws it, as a wider layout after a rotation does. */
    static void drawAt(View v, int w) {
        // The current height is kept, with a floor of 10 px so the bitmap is never zero-high.
        // Measure, layout and draw at the new width, so any exception thrown while drawing fails
        // the test.
        int h = Math.max(v.getHeight(), 10);
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        v.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void loadShowsWaveformOfTheFileAndItsDuration() throws Exception {
        // The four seconds alternate quiet and loud. The amplitude array is split into quarters
        // and the middle of each quarter is compared; with 400 columns, s = 100, so indices 50,
        // 150, 250 and 350 fall in seconds 0 to 3.
        open(2000, 20000, 2000, 20000);
        // A finished load shows as the progress circle hidden and at 100.
        assertTrue(editor.progressCircle.getVisibility() == View.GONE && editor.progressCircle.progress == 100);
        float[] a = editor.waveform.amplitudes;
        int s = a.length / 4;
        assertTrue(a[s / 2] < a[s + s / 2] && a[2 * s + s / 2] < a[3 * s + s / 2]);
        assertEquals(4f, player.duration, 0.05f);
        assertEquals("0:04", text(R.id.player_total_time));
        assertTrue(activity.audioItems.get(0).checked);
        // Ads: the banner is shown in the editor, but the stand-in never loads an ad
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
        assertFalse(activity.active);
    }

    @Test
    public void unreadableFileGivesDialogAndNoEditor() throws Exception {
        // Plain text bytes under an .mp3 name cannot be decoded. The checks below expect no audio
        // item, no track editor, a MESSAGE dialog with the could-not-open text, and play disabled.
        File bad = new File(activity.getCacheDir(), "bad.mp3");
        java.nio.file.Files.write(bad.toPath(), "not audio".getBytes());
        activity.setCurrentAudio(bad.getAbsolutePath());
        activity.navigateTo("EDITION", "MAIN");
        idle();
        fragment = (EditionFragment) activity.currentFragment;
        assertTrue(activity.audioItems.isEmpty() && activity.trackEditor == null && !fragment.processing);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSAGE");
        assertEquals(activity.getString(R.string.couldnt_open_audio), ((TextView) d.getView().findViewById(R.id.alert_body)).getText());
        assertFalse(enabled(R.id.player_play));
    }

    @Test
    public void playWritesSamplesAdvancesTimeAndSeeks() throws Exception {
        open(2000, 20000, 2000, 20000);
        // The play click runs inside played(), so the collection starts with the first buffer
        // written. The first RATE samples are second 0 with peak 2000, and the next RATE samples
        // are second 1 with peak 20000.
        ShortBuffer s = played(() -> click(R.id.player_play));
        // updateView copies the player's progress into the slider and labels before they are read.
        editor.updateView();
        assertTrue(player.position > 1f);
        assertNotEquals("0:00", text(R.id.player_curr_time));
        assertTrue(player.slider.getProgress() > 1000);
        assertEquals(2000, peak(s, 0, RATE), 50);
        assertEquals(20000, peak(s, RATE, RATE), 50);
        click(R.id.player_play);
        assertFalse(editor.playing);
        // a drag of the slider, a tap on the waveform, a drag of the playhead's handle
        shadowOf(player.slider).getOnSeekBarChangeListener().onProgressChanged(player.slider, 2500, true);
        assertEquals(2.5f, player.position, 0.01f);
        assertEquals(editor.waveform.secondsToPixels(2.5), editor.waveform.getPlaybackPos());
        assertEquals("0:03", text(R.id.player_curr_time));
        // A tap near the top at x 10 seeks to that column's time. The drag at mid-height from 10
        // to 40 moves the playhead handle and leaves the position at pixel 40.
        touch(editor.waveform, 10, 5, 10, 5);
        assertEquals(editor.waveform.pixelsToSeconds(10), player.position, 0.01f);
        float y = editor.waveform.getHeight() / 2f;
        touch(editor.waveform, 10, y, 40, y);
        assertEquals(40, editor.waveform.getPlaybackPos());
        assertEquals(editor.waveform.pixelsToSeconds(40), player.position, 0.01f);
    }

    @Test
    public void zoomChangesColumnsPerSecond() throws Exception {
        open(20000, 20000, 20000, 20000);
        // The pixel width of 10 s at the opening zoom level, which is the reference for the two
        // extreme levels below.
        int columns = editor.waveform.framesToPixels(10 * RATE);
        click(R.id.qm_zoom);
        // The zoom button shows the global slider, whose first child is the SeekBar; its progress
        // runs opposite to the level, as 4 - level.
        SeekBar bar = (SeekBar) ((ViewGroup) activity.findViewById(R.id.global_slider)).getChildAt(0);
        assertEquals(4 - editor.waveform.getZoomLevel(), bar.getProgress());
        bar.setProgress(4);
        assertEquals(0, editor.waveform.getZoomLevel());
        assertEquals(0, activity.zoomLevel);
        // From progress 4 (level 0) to progress 0 (level 4), the width of 10 s drops by a factor
        // of 16, from 4 * columns to columns / 4, within 4 and 1 pixels of rounding.
        assertEquals(4 * columns, editor.waveform.framesToPixels(10 * RATE), 4);
        bar.setProgress(0);
        assertEquals(4, editor.waveform.getZoomLevel());
        assertEquals(columns / 4, editor.waveform.framesToPixels(10 * RATE), 1);
        // the silence scan runs right after a zoom, before any draw
        bar.setProgress(3);
        int[] hills = editor.waveform.getHillsFromFullSignal();
        // The last hill must end within RATE / 10 = 4410 frames of 176400, so the scan that
        // follows a zoom covers the whole 4 s file.
        assertEquals(4 * RATE, hills[hills.length - 1], RATE / 10);
    }

    // Both views draw again after being laid out wider, as after a rotation.
    @Test
    public void waveformAndRulerDrawAgainWhenLaidOutWider() throws Exception {
        open(20000, 20000, 20000, 20000);
        // Only the absence of an exception is tested: the waveform is drawn at 40 px then 80 px,
        // and the ruler at 100 px then 400 px.
        drawAt(editor.waveform, 40);
        drawAt(editor.waveform, 80);
        click(R.id.fil_global_volume);
        RulerDecimal ruler = activity.findViewById(R.id.volume_seeker_track_1);
        drawAt(ruler, 100);
        drawAt(ruler, 400);
    }

    @Test
    public void volumeRulerTapWhilePlayingChangesPlayedGain() throws Exception {
        open(10000, 10000, 10000, 10000);
        // a waveform tap while playing, then pause: the ruler opens without starting playback
        click(R.id.player_play);
        idleUntil(() -> editor.playing);
        touch(editor.waveform, 10, 5, 10, 5);
        idleUntil(() -> editor.playing);
        click(R.id.player_play);
        click(R.id.fil_global_volume);
        // 150 ms covers the 100 ms restart delay noted below, so an unwanted restart would already
        // show here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(editor.playing);
        RulerDecimal ruler = activity.findViewById(R.id.volume_seeker_track_1);
        assertEquals(100, ruler.getCurrentValue());
        click(R.id.player_play);
        idleUntil(() -> editor.playing && editor.player.track.getPlaybackHeadPosition() >= 4 * RATE);
        // a tap on the 150 % marker; playback restarts 100 ms later with the new gain
        ShortBuffer s = played(() -> {
            // x lands one pixel inside the marker at step 15, after taking off half a marker's
            // width and the ruler's scroll offset; the assertion ties that step to 150 %.
            int x = 15 * ruler.pixelsPerStep - ruler.markerWidth / 2 - ruler.offset + 1;
            touch(ruler, x, 5, x, 5);
            assertEquals(150, MainActivity.globalVolume);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        });
        // 10000 scaled by 150 % is 15000, and the peak of the whole collected window must equal it
        // within 20.
        assertEquals(15000, peak(s, 0, s.limit()), 20);
    }

    @Test
    public void filtersMakeSegmentsAndReachTheEngine() throws Exception {
        open(20000, 20000, 20000, 20000);
        // Opening a selection creates a GainSegment, and cancel discards it, leaving no segment
        // behind.
        click(R.id.fil_show_voice_markers);
        assertTrue(editor.selectionOpen && editor.selectedSegment instanceof GainSegment);
        click(R.id.fil_cancel);
        assertTrue(!editor.selectionOpen && editor.allSegments.isEmpty());

        select(1f, 3f);
        int a = editor.selectedSegment.start, z = editor.selectedSegment.end, mid = (a + z) / 2;
        // The edges must be within 2048 frames of 1 s and 3 s.
        assertEquals(RATE, a, 2048);
        assertEquals(3 * RATE, z, 2048);
        // the attenuator's handle dragged half way down halves the selection
        click(R.id.fil_attenuator);
        Envolvente env = editor.layout.surrounding;
        // The first two control point values are the handle's x and y. Dragging it down by a
        // quarter of the waveform height gives a gain of 0.5, so 20000 becomes 10000 in the middle
        // of the selection.
        int x = env.controlPoints[0], y = env.controlPoints[1];
        touch(env, x, y, x, y + editor.waveform.getMeasuredHeight() / 4f);
        assertEquals(0.5f, ((GainSegment) editor.selectedSegment).gain, 0.05f);
        assertEquals(10000, peak(mid, 1000), 1000); // heard before OK, as play selection plays it
        // A second attenuator click keeps the gain, and audio 2000 frames before the selection
        // stays at 20000.
        click(R.id.fil_attenuator);
        assertEquals(10000, peak(mid, 1000), 1000);
        assertEquals(20000, peak(a - 2000, 1000), 50);

        // The smooth attenuator replaces the segment with a PitchSegment. It keeps about 10000 in
        // the middle but is back near 20000 at the start edge.
        click(R.id.fil_smooth_attenuator);
        assertTrue(editor.selectedSegment instanceof PitchSegment);
        assertEquals(10000, peak(mid, 1000), 1000);
        assertEquals(20000, peak(a, 500), 500);

        click(R.id.fil_fade_in);
        assertTrue(editor.selectedSegment instanceof SmoothRampSegment);
        // Fade in: the first 500 frames peak under 1000 and the last 500 over 19000. Fade out
        // mirrors this, and the fade in leaves no trace once fade out is chosen.
        assertTrue(peak(a, 500) < 1000 && peak(z - 500, 500) > 19000);

        click(R.id.fil_fade_out);
        assertTrue(editor.selectedSegment instanceof SmoothDecaySegment);
        assertTrue(peak(a, 500) > 19000 && peak(z - 500, 500) < 1000);

        // play selection starts at its start and stops at its end
        click(R.id.fil_play_selection);
        // Waits until playback is past 3.1 s, beyond the 3 s end. The following updateView stops
        // playback and leaves the position back at the selection's start.
        idleUntil(() -> editor.playing && editor.player.getCurrentPositionMs() > 3100);
        assertEquals(editor.waveform.pixelsToSeconds(editor.selStart), player.position, 0.1f);
        editor.updateView();
        assertFalse(editor.playing);
        click(R.id.fil_ok);
        assertFalse(editor.selectionOpen);
        // OK closes the selection and pushes one undo entry, and the fade out remains in the
        // rendered timeline.
        assertEquals(1, activity.undoStack.size());
        assertTrue(peak(z - 500, 500) < 1000);

        // clearing 2 s..4 s over the fade out brings that part back to full level
        select(2f, 4f);
        click(R.id.fil_clear_selected_area);
        // Clearing pushes a second entry. mid - 5000 is about 83200 frames, or 1.89 s, before the
        // cleared range, so the fade there still keeps it under 19000.
        assertEquals(2, activity.undoStack.size());
        assertEquals(20000, peak(z - 500, 500), 50);
        assertTrue(peak(mid - 5000, 500) < 19000);
    }

    @Test
    public void trimInsideAndOutsideShortenTheAudio() throws Exception {
        open(2000, 20000, 2000, 20000);
        select(1f, 2f);
        // cut is the selection length in frames, about RATE.
        int a = editor.selectedSegment.start, cut = editor.selectedSegment.end - a;
        click(R.id.fil_trim);
        // The trim button opens a choice whose inside option is on the activity's views. The cut
        // finishes asynchronously, so the test waits for the selection to close.
        activity.findViewById(R.id.fil_trim_inside).performClick();
        idleUntil(() -> !editor.selectionOpen);
        assertTrue(editor.visibleSegments.get(0) instanceof SilenceSegment);
        // About 176400 - 44100 = 132300 frames remain, so the duration is about 3 s.
        assertEquals(4 * RATE - cut, editor.project.totalFrames, 1024);
        assertEquals((4f * RATE - cut) / RATE, player.duration, 0.01f);
        // With second 1 (20000) cut, frames at a + 1000 now come from second 2 (2000). Undo
        // restores 20000 there, and redo cuts again.
        assertEquals(2000, peak(a + 1000, 1000), 100);
        click(R.id.fil_undo);
        assertEquals(4f, player.duration, 0.05f);
        assertEquals(20000, peak(a + 1000, 1000), 100);
        click(R.id.fil_redo);
        assertEquals(4 * RATE - cut, editor.project.totalFrames, 1024);
        click(R.id.fil_undo);

        select(1f, 2f);
        int kept = editor.selectedSegment.end - editor.selectedSegment.start;
        click(R.id.fil_trim);
        // The outside trim keeps only the selection. Its length becomes the total, and frame 0 now
        // holds the loud second 1.
        activity.findViewById(R.id.fil_trim_outside).performClick();
        idleUntil(() -> !editor.selectionOpen);
        assertEquals(kept, editor.project.totalFrames, 1024);
        assertEquals(kept / (float) RATE, player.duration, 0.01f);
        assertEquals(20000, peak(0, 1000), 100);
        // both cuts are one undo step
        click(R.id.fil_undo);
        assertEquals(4 * RATE, editor.project.totalFrames, 1024);
        assertEquals(2000, peak(0, 1000), 100);
    }

    @Test
    public void undoAndRedoMoveAFilterBackAndForth() throws Exception {
        open(20000, 20000, 20000, 20000);
        assertFalse(enabled(R.id.fil_undo) || enabled(R.id.fil_redo));
        fadeOut(1f, 3f);
        int z = editor.allSegments.get(0).end;
        assertTrue(peak(z - 500, 500) < 1000);
        assertTrue(enabled(R.id.fil_undo) && !enabled(R.id.fil_redo));

        click(R.id.fil_undo);
        // The stacks print as lists of entry indices. Undo moves entry 0 to the redo stack and its
        // segment from allSegments to removedSegments, and redo moves both back.
        assertEquals("[] [0]", activity.undoStack + " " + activity.redoStack);
        assertTrue(editor.allSegments.isEmpty() && editor.removedSegments.size() == 1);
        assertEquals(20000, peak(z - 500, 500), 50);
        assertTrue(!enabled(R.id.fil_undo) && enabled(R.id.fil_redo));

        click(R.id.fil_redo);
        assertEquals("[0] []", activity.undoStack + " " + activity.redoStack);
        assertTrue(editor.allSegments.get(0) instanceof SmoothDecaySegment);
        assertTrue(peak(z - 500, 500) < 1000);
        assertTrue(enabled(R.id.fil_undo) && !enabled(R.id.fil_redo));
    }

    @Test
    public void backLeavesAtOnceWithoutEditsAndAsksWithThem() throws Exception {
        open(20000, 20000);
        // With no edits, back leaves at once with no MESSAGE dialog and clears the editor and the
        // audio items.
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof ChooseSongFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MESSAGE"));
        assertTrue(activity.trackEditor == null && activity.audioItems.isEmpty());

        // the take of RecordVoiceFragment, opened and edited; Help and back rebind the same editor
        File take = TestAudio.wav(new File(AppUtils.getStorageDir(activity, null), "temp_recording_sj2431nfj3.m4a"), RATE, 1, 20000, 20000);
        // The take holds WAV content despite its .m4a name, and it sits in the app's storage
        // folder.
        open(take);
        fadeOut(0.5f, 1.5f);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The fragment field is read again after Help and back, since the current fragment may be
        // a new instance. The same TrackEditor must be kept, with its layout bound to that
        // fragment's soundTrackLayout.
        activity.onDrawerItemSelected(nav.getMenu().findItem(R.id.nav_help));
        idleUntil(() -> activity.currentFragment instanceof HelpFragment);
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof EditionFragment);
        fragment = (EditionFragment) activity.currentFragment;
        idle();
        assertSame(editor, activity.trackEditor);
        assertSame(fragment.soundTrackLayout, editor.layout);
        assertEquals("0:02", text(R.id.player_total_time));
        assertTrue(enabled(R.id.fil_undo));

        // With an edit present, back stays on the editor and shows a MESSAGE. Its OK leaves,
        // deletes the take file and empties the editor and the undo stack.
        activity.onBackPressed();
        idle();
        assertSame(fragment, activity.currentFragment);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MESSAGE");
        d.getView().findViewById(R.id.alert_ok).performClick();
        idleUntil(() -> activity.currentFragment instanceof ChooseSongFragment);
        assertFalse(take.exists());
        assertTrue(activity.trackEditor == null && activity.undoStack.isEmpty());

        // the editor's job still busy: the 2 s timeout leaves, and its late callback adds nothing
        open(20000, 20000);
        app.audio.AudioSampleSource source = editor.player.source;
        // Setting loading marks the source busy. Advancing the clock 2100 ms passes the 2 s
        // timeout, and the list is shown.
        source.loading = true;
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        BaseAudioFragment list = activity.currentFragment;
        assertTrue(list instanceof ChooseSongFragment);
        // Clearing loading lets the pending callback finish. After 300 ms and an idle, the same
        // list object must still be current, so the late callback did not navigate again.
        source.loading = false;
        Thread.sleep(300);
        idle();
        assertSame(list, activity.currentFragment);
    }
}
