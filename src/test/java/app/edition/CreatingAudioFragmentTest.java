/*
 * Robolectric tests of export, from the editor's produce button through the render service to the
 * creating screen. Before each test, a 3 s WAV is loaded into the editor. export fills
 * ExportDialog and returns the intent that starts AudioCreatorService, and render runs that intent
 * on the test thread. Tests then check the panels, MediaStore rows, output headers and
 * notifications. The service's static renderPaused flag and the native engine are shared across
 * tests, so releaseEngine resets both after each one.
 */
package app.edition;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.audio2.AudioFile;
import app.dialog.ExportDialog;

import com.dranolio.quicksongeditor.AudioCreatorService;
import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;
import com.dranolio.quicksongeditor.TestAudio;

import hoststubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Export, the creating screen's actions and the render notifications. */
@RunWith(RobolectricTestRunner.class)
public class CreatingAudioFragmentTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    NotificationManager notifications;

    /**
     * Idles first and then checks, so work that finishes during the idle counts. The 20 s
     * wall-clock deadline covers native rendering that takes real time.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Opens a 3 s WAV in the editor and waits for its load. */
    @Before
    public void openEditor() throws Exception {
        MediaStoreStandIn.install(null);
        File wav = TestAudio.wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/tone.wav"),
                44100, 1, 8000, 8000, 8000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The audio is set before the navigation, because the edition screen loads whatever audio
        // is current when it opens.
        activity.setCurrentAudio(wav.getAbsolutePath());
        activity.navigateTo("EDITION", "MAIN");
        waitForEditor();
    }

    @After
    public void releaseEngine() {
        // A test that ends while paused would leave the static flag set and stall the next render.
        AudioCreatorService.renderPaused = false;
        JNI.releaseAudioVideoSources(0, true);
    }

    void waitForEditor() throws InterruptedException {
        // processing must be false too, since the editor exists before its load finishes.
        idleUntil(() -> activity.currentFragment instanceof EditionFragment
                && !((EditionFragment) activity.currentFragment).processing
                && ((EditionFragment) activity.currentFragment).playerController.editor != null);
    }

    /** qm_produce, then the export dialog with name and quality (0 mp3, 1 m4a); the service's intent. */
    ExportDialog exportDialog(String name, int quality) throws InterruptedException {
        // Waits for the dialog by polling, because it is added through a fragment transaction, not
        // at once.
        activity.findViewById(R.id.qm_produce).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("VideoName") != null);
        ExportDialog dialog = (ExportDialog) activity.getSupportFragmentManager().findFragmentByTag("VideoName");
        ((EditText) dialog.getView().findViewById(R.id.audio_name)).setText(name);
        ((Spinner) dialog.getView().findViewById(R.id.quality_spinner)).setSelection(quality);
        // Lets the posted spinner and text updates run before create_video reads them.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getView().findViewById(R.id.create_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    Intent export(String name, int quality) throws InterruptedException {
        exportDialog(name, quality);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand out the intent it polled, because a lambda
        // cannot assign a local variable.
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals("CREATING", activity.currentFragment.getTag());
        return started[0];
    }

    CreatingAudioFragment creating() {
        return (CreatingAudioFragment) activity.currentFragment;
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button in the current MESSAGE dialog and runs what it posts.
     */
    void answer(int button) {
        activity.getSupportFragmentManager().findFragmentByTag("MESSAGE").getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The render as Android runs an IntentService, on this thread. */
    void render(Intent intent) {
        // onHandleIntent is called directly, so the whole render finishes before this returns,
        // with no worker thread. The idle then delivers its progress and completion broadcasts.
        AudioCreatorService service = Robolectric.buildService(AudioCreatorService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Twelve bytes cover both checks: an ID3 tag or MPEG frame sync at byte 0, and the MP4 box
     * type at bytes 4 to 7.
     */
    static byte[] head(File file) throws Exception {
        byte[] b = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(12, in.read(b));
        }
        return b;
    }

    // Export: an empty name is refused; mp3, then m4a, each render a real file of the
    // edited length, published and listed in My audios, with the completed panel and its extension.
    @Test
    public void exportsMp3ThenM4a() throws Exception {
        // An empty name sets an error and keeps the editor current, so no service starts.
        ExportDialog refused = exportDialog("", 0);
        assertNotNull(((EditText) refused.getView().findViewById(R.id.audio_name)).getError());
        assertEquals("EDITION", activity.currentFragment.getTag());
        refused.dismiss();

        String[] exts = {"mp3", "m4a"};
        File[] outs = new File[2];
        for (int q = 0; q < 2; q++) {
            // q is both the quality spinner position and the index of the expected extension: 0
            // gives mp3, 1 gives m4a.
            render(export("song " + exts[q], q));
            assertFalse(shown(R.id.creating_panel));
            assertTrue(shown(R.id.completed_panel));
            assertEquals(exts[q], text(R.id.extension));
            assertEquals("100%", text(R.id.left_text));
            AudioFile item = activity.resolveAudio(creating().audioUri);
            assertEquals("song " + exts[q], item.title);
            outs[q] = new File(item.path);
            // Continue returns to the editor so the next loop pass can export again.
            activity.findViewById(R.id.but_continue).performClick();
            waitForEditor();
        }
        byte[] mp3 = head(outs[0]), m4a = head(outs[1]);
        // An MP3 starts either with an "ID3" tag or with a frame header whose first 11 bits are
        // set: 0xff, then the top three bits of 0xe0.
        assertTrue(new String(mp3, 0, 3).equals("ID3") || (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        assertEquals("ftyp", new String(m4a, 4, 4));

        activity.navigateTo("MY_AUDIOS", "EDITION");
        // Both exports are listed, so each render was published as a MediaStore row.
        idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.my_list_view)).getAdapter().getItemCount() == 2);

        // Reloaded through the engine, each file is as long as the edited audio (3 s).
        for (File out : outs) {
            // setAudioSources returns how many sources it loaded, here 1.
            assertEquals(1, JNI.setAudioSources(new String[]{out.getAbsolutePath()}, new int[]{0}));
            assertEquals(3.0f, new JNI(activity).getRawAudioInfo(0).getDurationInSecs(), 0.1f);
        }
    }

    // Export: a copy into the new MediaStore row that fails partway removes the row, and the whole
    // render is saved in the music folder instead of a truncated row announced as complete.
    @Test
    public void failedCopyIntoTheRowFallsBackToTheMusicFolder() throws Exception {
        Intent intent = export("broken", 1);
        // The first row created gets id 1. Its stream accepts 4096 bytes, and the post-decrement
        // makes the 4097th write throw.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/1"), new OutputStream() {
            int left = 4096;
            @Override
            public void write(int b) throws IOException {
                if (left-- <= 0) throw new IOException("disk full");
            }
        });
        render(intent);
        assertTrue(shown(R.id.completed_panel));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The failed row was removed rather than left holding a truncated render.
            assertEquals(0, rows.getCount());
        }
        // The fallback output is a plain file, and reloading it proves the whole 3 s was written.
        assertEquals("file", creating().audioUri.getScheme());
        assertEquals(1, JNI.setAudioSources(new String[]{creating().audioUri.getPath()}, new int[]{0}));
        assertEquals(3.0f, new JNI(activity).getRawAudioInfo(0).getDurationInSecs(), 0.1f);
    }

    // Cancel and the progress notice: the render holds while the confirm dialog is open, its
    // notification shows the percent; "yes" stops it, nothing is published and the screen goes back.
    @Test
    public void cancelConfirmStopsTheRender() throws Exception {
        Intent intent = export("cancelled", 0);
        // The first audioParams entry is the render's temporary output, and it must be gone after
        // the cancel.
        File temp = new File(intent.getStringArrayListExtra("audioParams").get(0));
        // Tapping cancel pauses the render at once while the confirm dialog asks.
        Runnable cancel = () -> {
            activity.findViewById(R.id.cancel_creation).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AudioCreatorService.renderPaused);
        };
        cancel.run();
        // "No" clears the pause and keeps the creating screen.
        answer(R.id.alert_cancel);
        assertFalse(AudioCreatorService.renderPaused);
        assertEquals("CREATING", activity.currentFragment.getTag());
        cancel.run();

        // startCommand runs the service as the system would, on the IntentService's own thread.
        // This is why the progress notification is polled for below.
        ServiceController<AudioCreatorService> service = Robolectric.buildService(AudioCreatorService.class, intent).create();
        service.startCommand(0, 1);
        // Notification 198234 is the progress notice, and its text has the form "Rendering N%". It
        // can only appear after the second cancel's pause is released by the answer below, or
        // while the render runs before that pause is read.
        idleUntil(() -> shadowOf(notifications).getNotification(198234) != null
                && shadowOf(notifications).getNotification(198234).extras.getCharSequence("android.text").toString().matches("Rendering \\d+%"));
        assertTrue(text(R.id.left_text).matches("\\d+%"));

        answer(R.id.alert_ok);
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf() && "EDITION".equals(activity.currentFragment.getTag()));
        // The cancel unregisters the progress receiver and sets the field to null.
        assertNull(activity.progressReceiver);
        assertFalse(temp.exists());
        // Notification 198235 is the completion notice, and a cancelled render never posts it.
        assertNull(shadowOf(notifications).getNotification(198235));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    // Screen actions and the completion notice: in the background the finished render posts the
    // completed notification, which coming back cancels; play previews, share offers the file,
    // continue (no interstitial loaded) goes back to the editor and forgets the created audio.
    @Test
    public void finishedRenderActions() throws Exception {
        Intent intent = export("done", 1);
        // Pausing puts the activity in the background, so the finished render posts completion
        // notification 198235 instead of only updating the screen.
        controller.pause();
        render(intent);
        assertEquals("Completed", shadowOf(notifications).getNotification(198235).extras.getCharSequence("android.title").toString());
        // Resuming cancels the completion notice and still shows the completed panel.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(198235));
        assertTrue(shown(R.id.completed_panel));

        activity.findViewById(R.id.but_play_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PLAYER"));

        activity.findViewById(R.id.but_share_audio).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(creating().audioUri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.but_continue).performClick();
        waitForEditor();
        // Continue also clears the stored created_audio_uri, so the finished render is not shown
        // again.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("created_audio_uri", null));
    }
}
