/*
 * Robolectric tests put a generated three-second stereo WAV through the JNI engine and its Java
 * callers. load() calls JNI.initialize and registers the file as source 0 before wrapping it in an
 * AudioSampleSource, and edited() adds a trim on top. The tests then check the decoded block
 * gains, the PCM the playback thread hands to AudioTrack, files rendered by AudioCreatorService,
 * and stopping a render. Results arrive asynchronously, so each check waits through
 * MainActivityTest.waitFor.
 */
package com.dranolio.quicksongeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.audio.AudioPlayer;
import app.audio.AudioSampleSource;
import app.audio.LoadAudioTask;
import app.audio.PlaybackThread;
import app.audio.TrackEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dranolio.quicksongeditor.MainActivityTest.waitFor;
import static org.junit.Assert.*;

/** The native engine through JNI and its Java callers, on a WAV loud, quiet, loud (1 s each). */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
    /**
     * One second is RATE frames: the test WAV holds 3 * 11025 = 33075 frames.
     */
    static final int RATE = 11025;

    /**
     * JUnit makes a new instance per test, so each test gets its own started activity for context
     * and cache dir.
     */
    MainActivity activity = MainActivityTest.start();

    AudioSampleSource load(File file) {
        JNI.initialize();
        // The 0 passed with the path is the same index that the AudioSampleSource below is built
        // with.
        assertEquals(1, JNI.setAudioSources(new String[]{file.getAbsolutePath()}, new int[]{0}));
        return new AudioSampleSource(activity, 0, null);
    }

    File wav() throws Exception {
        return TestAudio.wav(new File(activity.getCacheDir(), "tone.wav"), RATE, 2, 20000, 1000, 20000);
    }

    // The WAV with its quiet second trimmed away.
    AudioSampleSource edited() throws Exception {
        AudioSampleSource source = load(wav());
        // Frames 11025 to 22050 are the quiet second of wav().
        JNI.updateTrimsArray(new int[]{RATE, 2 * RATE}, 1, 0);
        return source;
    }

    /**
     * s is interleaved stereo, so the left sample of frame i is s[2*i]. The range is [from, to).
     * The short is widened to int first, so -32768 gives 32768.
     */
    static int peak(short[] s, int from, int to) {
        int p = 0;
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[2 * i]));
        return p;
    }

    // Renders the loaded timeline through the service, as the creating screen starts it.
    AudioCreatorService render(File out, String mime) {
        Intent intent = new Intent().putStringArrayListExtra("audioParams", new ArrayList<>(Arrays.asList(out.getPath(), "edited", mime)));
        return Robolectric.buildService(AudioCreatorService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void wavLoadsWithItsFormatAndFrameGains() throws Exception {
        AudioSampleSource source = load(wav());
        assertEquals(RATE, source.sampleRate);
        assertEquals(2, source.channels);
        assertEquals(3 * RATE, source.totalFrames);

        TrackEditor editor = new TrackEditor(activity, null);
        editor.project = source;
        new LoadAudioTask(editor).run();
        waitFor(() -> source.decoded != null);
        // One gain per 4 * 1024 frames: blocks 3 and 4 lie inside the quiet second.
        int[] g = source.decoded;
        // 33075 / 4096 leaves 8 whole blocks; the last 307 frames get no entry of their own.
        assertEquals(8, g.length);
        for (int i : new int[]{0, 1, 2, 5, 6, 7}) assertTrue(g[i] > 19000);
        // Blocks 3 and 4 cover frames 12288 to 20479, inside the quiet frames 11025 to 22050.
        // Blocks 2 and 5 straddle the edges and still see loud samples.
        assertTrue(g[3] < 1100 && g[4] < 1100 && g[3] > 900);
    }

    @Test
    public void playedSamplesCarryTrimGainAndFade() throws Exception {
        AudioSampleSource source = edited();
        // The asserts below fix the effect of these values. The first half second plays at about
        // half of 20000. Frames RATE to 2*RATE, which now hold the original third second, rise
        // from near silence to full level.
        JNI.updateFiltersArray(new float[]{1, 0, RATE / 2, 0.5f, 0.5f, 0, RATE, 2 * RATE, 0, 1}, 2, 0);

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener sees every buffer written to any AudioTrack; it is removed afterwards so
        // later tests do not feed it.
        ShadowAudioTrack.OnAudioDataWrittenListener tap = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(tap);
        AudioPlayer player = new AudioPlayer(source);
        player.seekTo(0);
        player.track.play();
        player.writerThread = new PlaybackThread(player);
        player.writerThread.start();
        waitFor(() -> !player.writerThread.isAlive());
        ShadowAudioTrack.removeAudioDataListener(tap);

        ShortBuffer pcm = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
        short[] s = new short[pcm.remaining()];
        pcm.get(s);
        // At least three seconds arrive, although the edited timeline lasts two; the asserts
        // require the last second to be all zeros.
        assertTrue(s.length / 2 >= 3 * RATE);
        // Ten frames on each side of RATE/2 (5512) are skipped so that the change of level falls
        // in neither range.
        int half = peak(s, 0, RATE / 2 - 10), full = peak(s, RATE / 2 + 10, RATE);
        assertTrue(half > 9500 && half <= 10000 && full > 19500);
        assertTrue(peak(s, RATE, RATE + 500) < 200 && peak(s, 2 * RATE - 500, 2 * RATE) > 19000);
        assertEquals(0, peak(s, 2 * RATE, 3 * RATE));
    }

    @Test
    public void rendersToMp3AndM4aLoadAgainWithEditedLength() throws Exception {
        for (String ext : new String[]{"mp3", "m4a"}) {
            edited();
            AudioCreatorService service = render(new File(activity.getCacheDir(), "out." + ext), ext.equals("mp3") ? "audio/mpeg" : "audio/mp4");
            waitFor(() -> service.createdAudioUri != null);
            String path = activity.resolveAudio(service.createdAudioUri).path;
            assertTrue(path.endsWith("." + ext));
            AudioSampleSource again = load(new File(path));
            assertEquals(RATE, again.sampleRate);
            assertEquals(2, again.channels);
            // Expects 2 * 11025 = 22050 frames, within RATE/50 = 220 frames (20 ms) either way.
            assertEquals(2 * RATE, again.totalFrames, RATE / 50);
        }
    }

    @Test
    public void stopDuringRenderEndsWithCancel() throws Exception {
        load(wav());
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("audio_progress", 0));
            }
        }, new IntentFilter("int_from_converter"));
        File out = new File(activity.getCacheDir(), "stopped.mp3");
        // The first progress report holds the render while renderPaused is set.
        AudioCreatorService.renderPaused = true;
        AudioCreatorService service = render(out, "audio/mpeg");
        // lastProgress turns non-negative at the first report, which is where renderPaused holds
        // the render.
        waitFor(() -> service.lastProgress >= 0);
        service.onTaskRemoved(null);
        AudioCreatorService.renderPaused = false;
        // The test waits for a -3000 report and then requires that no -1000 report came and that
        // the output file is gone.
        waitFor(() -> progress.contains(-3000));
        assertTrue(service.cancelled);
        assertFalse(progress.contains(-1000));
        assertFalse(out.exists());
    }
}
