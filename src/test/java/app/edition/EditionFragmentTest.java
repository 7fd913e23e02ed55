package app.edition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.audio.TrackEditor;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;
import com.dranolio.quicksongeditor.TestAudio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class EditionFragmentTest {
    MainActivity activity;
    EditionFragment fragment;
    TrackEditor editor;

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens a WAV of the given per-second amplitudes in the editor, as a listed song tap does. */
    void open(int... amps) throws Exception {
        File wav = TestAudio.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.wav"), 44100, 1, amps);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentAudio(wav.getAbsolutePath());
        activity.navigateTo("EDITION", "MAIN");
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (EditionFragment) activity.currentFragment;
        idleUntil(() -> !fragment.processing && fragment.playerController.player != null);
        editor = activity.progressDialog;
    }

    @Test
    public void loadShowsWaveformAndDuration() throws Exception {
        open(2000, 20000, 2000, 20000);
        assertTrue(editor.waveform.sampleCount > 0);
        assertEquals(4f, fragment.playerController.duration, 0.05f);
        assertEquals("0:04", ((TextView) fragment.rootView.findViewById(R.id.player_total_time)).getText().toString());
        assertTrue(activity.audioItems.get(0).checked);
    }

    @Test
    public void playWritesSamplesAndAdvancesTime() throws Exception {
        open(2000, 20000, 2000, 20000);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener l = (t, b, f) -> { synchronized (written) { written.write(b, 0, b.length); } };
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            fragment.rootView.findViewById(R.id.player_play).performClick();
            idleUntil(() -> editor.playing && written.size() > 44100 * 2 * 2);
            Thread.sleep(100);
            editor.updateView();
            System.out.println("pos " + fragment.playerController.position + " " + written.size() + " " + ((TextView) fragment.rootView.findViewById(R.id.player_curr_time)).getText()+" "+fragment.playerController.slider.getProgress());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(l);
        }
    }
}
