package app.edition;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.PlayerDialog;
import app.dialog.ProgressDialog;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;
import com.dranolio.quicksongeditor.TestAudio;
import hoststubs.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The song list, its search, its row menu, and opening a song or a picked document. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSongFragmentTest {
    /**
     * The songs live under the app cache, so every test run starts from a fresh application
     * directory.
     */
    final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "songs");
    MainActivity a;
    ChooseSongFragment f;
    RecyclerView list;

    /**
     * Polls up to 1000 times, each step idling the main looper for 10 ms of fake time and sleeping
     * 10 ms of real time. That lets both posted main-thread work and background threads move on.
     * The final assert fails the test when done never became true, after about ten seconds of real
     * time.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Two-second songs indexed by the MediaStore stand-in, storage granted, app started. */
    static MainActivity start(File dir, String... songs) throws Exception {
        // Each song gets the same sample arguments, which give the two-second length the later
        // duration checks expect.
        for (String s : songs) TestAudio.wav(new File(dir, s), 8000, 1, 9000, 9000);
        MediaStoreStandIn.install(dir);
        // Granting storage before the activity starts keeps the permission request out of every
        // test except the one that denies it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Joins one text view of every visible row, each followed by a semicolon. For rows A and B
     * this gives "A;B;", and for an empty list it gives "".
     */
    static String rows(ViewGroup list, int id) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) b.append(text(list.getChildAt(i), id)).append(';');
        return b.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    /** Picks id in the popup menu that is showing, as a tap on it does. */
    static void pick(int id) {
        // Walks down first children from the popup's content view until it reaches the ListView
        // that holds the menu items.
        View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        ListView list = (ListView) v;
        // A click goes to every item whose id matches, so an id missing from the menu clicks
        // nothing and leaves the test to fail on a later assert.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) list.performItemClick(null, i, 0);
        idle();
    }

    /**
     * The unchecked cast lets a caller assign the result to PlayerDialog or another Fragment type
     * directly. It returns null when no fragment has that tag.
     */
    static <T extends Fragment> T dialog(MainActivity a, String tag) {
        return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Waits until the list fragment is current with exactly count rows attached, then caches it
     * for the helpers.
     */
    void waitForList(int count) throws InterruptedException {
        waitFor(() -> a.currentFragment instanceof ChooseSongFragment && ((ChooseSongFragment) a.currentFragment).recyclerView.getChildCount() == count);
        f = (ChooseSongFragment) a.currentFragment;
        list = f.recyclerView;
    }

    void openList(String... songs) throws Exception {
        a = start(dir, songs);
        tap(a.findViewById(R.id.show_sounds));
        waitForList(songs.length);
    }

    /**
     * The 0.05 s tolerance absorbs rounding in the decoded length. The waveform check proves that
     * samples were really read and that more than the header was parsed.
     */
    void waitForEditor(float seconds) throws InterruptedException {
        waitFor(() -> a.currentFragment instanceof EditionFragment && ((EditionFragment) a.currentFragment).playerController.editor != null);
        assertEquals(seconds, ((EditionFragment) a.currentFragment).playerController.duration, 0.05f);
        assertTrue(a.trackEditor.waveform.sampleCount > 0);
    }

    @Test
    public void startScreenOpensTheListOfEveryAudioRow() throws Exception {
        a = start(dir, "Bravo.wav", "Alpha.mp3", "Charlie.wav");
        // Read permission is revoked after start, so tapping show_sounds must ask for it again.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File tones = new File(dir.getParentFile(), "tones");
        TestAudio.wav(new File(tones, "Ding.wav"), 8000, 1, 9000);
        // A second folder indexed under "internal" proves that the list merges both volumes. Ding
        // then appears with album "tones".
        MediaStoreStandIn.instance.index(tones, "internal");
        ContentValues alarm = new ContentValues();
        alarm.put("is_alarm", 1);
        alarm.put("artist", "Band");
        // Row id 3 is the one the list shows third (Charlie). The update marks it as an alarm with
        // an artist, and the icon and artist checks below look for exactly that.
        a.getContentResolver().update(Uri.parse("content://media/external/audio/media/3"), alarm, null, null);
        a.findViewById(R.id.show_sounds).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The request code is 60, and the result below must carry the same 60 for the list to
        // load.
        assertEquals(60, req.requestCode);
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(60, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForList(4);
        // Rows are sorted by title across both volumes and ignore the file extension, which is
        // shown in its own column.
        assertEquals("Alpha;Bravo;Charlie;Ding;", rows(list, R.id.row_title));
        assertEquals("mp3;wav;wav;wav;", rows(list, R.id.row_extension));
        assertEquals("songs;songs;songs;tones;", rows(list, R.id.row_album));
        assertEquals("Band", text(list.getChildAt(2), R.id.row_artist));
        // A row without an artist hides the artist view entirely instead of leaving it blank.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.row_artist).getVisibility());
        int[] icons = {R.drawable.ic_music_note_24dp, R.drawable.ic_music_note_24dp, R.drawable.ic_alarm_24dp};
        for (int i = 0; i < 3; i++)
            assertEquals(icons[i], shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, f.rootView.findViewById(R.id.no_audio_message).getVisibility());
    }

    @Test
    public void searchReloadsTheListWithTheFilter() throws Exception {
        openList("One sec.wav", "Two secs.wav", "Three secs.wav");
        a.searchItem.expandActionView();
        SearchView search = (SearchView) a.searchItem.getActionView();
        search.setQuery("SECS", false);
        waitFor(() -> rows(list, R.id.row_title).equals("Three secs;Two secs;"));
        search.setQuery("nothing", false);
        waitFor(() -> list.getChildCount() == 0);
        // An empty result shows the no-audio message that the start test saw hidden.
        assertEquals(View.VISIBLE, f.rootView.findViewById(R.id.no_audio_message).getVisibility());
        search.setQuery("songs", false); // the album (folder) matches too
        waitFor(() -> list.getChildCount() == 3);
    }

    @Test
    public void rowMenuPlaysSharesRenamesShowsDetailsAndDeletes() throws Exception {
        openList("First.wav", "Second.wav");
        File second = new File(dir, "Second.wav"), zulu = new File(dir, "Zulu.wav");
        View row = list.getChildAt(1);
        // A long press on the play icon opens the popup that pick reads, which holds
        // audio_play_audio.
        row.findViewById(R.id.audio_play).performLongClick();
        pick(R.id.audio_play_audio);
        PlayerDialog player = dialog(a, "PLAYER");
        waitFor(() -> player.player != null && player.player.isPlaying());
        assertEquals("Second", text(player.rootView, R.id.player_title));
        // The player prints whole seconds without zero padding, so a 2 s song shows "0:2".
        assertEquals("0:2", text(player.rootView, R.id.player_tot_time));
        assertEquals(2000, player.seekBar.getMax());
        // After 1200 ms of looper time the elapsed label reads "0:1", so its updates are driven by
        // the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("0:1", player.currentTime.getText().toString());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(player.seekBar);
        // The progress is set between the start and stop of tracking, so the seek happens on
        // release. The position must land within 20 ms of 300.
        player.seekBar.setProgress(300);
        drag.onStopTrackingTouch(player.seekBar);
        idle();
        assertEquals(300, player.player.getCurrentPosition(), 20);
        player.dismiss();

        tap(row.findViewById(R.id.row_show_more));
        pick(R.id.audio_menu_share);
        // The share is wrapped in a chooser, and the real ACTION_SEND sits in its EXTRA_INTENT.
        // The stream is the content Uri of row 2, not a file path.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://media/external/audio/media/2"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(row.findViewById(R.id.row_show_more));
        pick(R.id.audio_menu_details);
        View details = dialog(a, "DETAILS").getView();
        assertEquals("Second", text(details, R.id.detail_title));
        assertEquals(second.getPath(), text(details, R.id.detail_path));
        // The details dialog pads seconds ("0:02"), unlike the player's "0:2".
        assertEquals("0:02", text(details, R.id.details_duration));

        tap(row.findViewById(R.id.row_show_more));
        pick(R.id.audio_menu_rename);
        View rename = dialog(a, "RENAME").getView();
        TextView name = rename.findViewById(R.id.audio_name);
        assertEquals("Second", name.getText().toString());
        // An empty name sets an error on the field and keeps the dialog open.
        name.setText("");
        tap(rename.findViewById(R.id.rename_audio));
        assertNotNull(name.getError());
        assertNotNull(dialog(a, "RENAME"));
        name.setText("Zulu");
        tap(rename.findViewById(R.id.rename_audio));
        // After the rename the file is moved on disk and the list reloads and re-sorts, which
        // gives "First;Zulu;".
        waitFor(() -> rows(list, R.id.row_title).equals("First;Zulu;"));
        assertTrue(zulu.exists() && !second.exists());

        tap(list.getChildAt(1).findViewById(R.id.row_show_more));
        pick(R.id.audio_menu_delete);
        // Delete asks in a MESSAGE dialog first, and the file is removed only after alert_ok.
        tap(dialog(a, "MESSAGE").getView().findViewById(R.id.alert_ok));
        waitFor(() -> list.getChildCount() == 1);
        assertFalse(zulu.exists());
    }

    @Test
    public void tappingARowOpensTheSongInTheEditor() throws Exception {
        openList("First.wav", "Second.wav");
        tap(list.getChildAt(1).findViewById(R.id.audio_play));
        waitForEditor(2f);
        // The editor's first audio item is named by the file's absolute path, not by its title.
        assertEquals(new File(dir, "Second.wav").getPath(), a.audioItems.get(0).name);
    }

    @Test
    public void pickedDocumentIsCopiedAndOpenedAndABadUriShowsTheErrorToast() throws Exception {
        openList("First.wav");
        tap(f.rootView.findViewById(R.id.fab_open_fab));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The host adds its own bits above the low 16 of a fragment-started request. The mask
        // keeps the fragment's own code, which is 3.
        assertEquals(3, picker.requestCode & 0xffff);
        // Three sample runs make a three-second file. The plus sign in the name checks that the
        // copy keeps the name unencoded.
        File picked = TestAudio.wav(new File(a.getCacheDir(), "docs/Picked+1.wav"), 8000, 1, 9000, 9000, 9000);
        Uri uri = FileProvider.getUriForFile(a, "com.dranolio.quicksongeditor.provider", picked);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the queued commit that adds the LOADING dialog, so it can be looked up before the
        // load ends.
        a.getSupportFragmentManager().executePendingTransactions();
        ProgressDialog progress = dialog(a, "LOADING");
        waitForEditor(3f);
        File copy = new File(a.getFilesDir(), "temp_audio/Picked+1.wav"); // the plus sign stays
        assertEquals(copy.getPath(), a.audioItems.get(0).name);
        assertEquals(picked.length(), copy.length());
        // The dialog keeps its last text after closing, which proves that the copy reported full
        // progress.
        assertEquals("100%", progress.leftText.getText().toString());

        a.navigateTo("MAIN", null);
        waitForList(1);
        tap(f.rootView.findViewById(R.id.fab_open_fab));
        picker = shadowOf(a).getNextStartedActivityForResult();
        // No provider answers this authority, so opening it fails. The result is the generic error
        // toast, and the list stays on screen.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/x")));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertSame(f, a.currentFragment);

        // a read that fails partway: the error toast, and no partial copy is left to be reused
        File broken = TestAudio.wav(new File(a.getCacheDir(), "docs/Broken.wav"), 8000, 1, 9000, 9000);
        Uri brokenUri = FileProvider.getUriForFile(a, "com.dranolio.quicksongeditor.provider", broken);
        // The wrapped stream caps each read at the bytes still allowed. After 8192 bytes in total,
        // the next read throws, so the copy fails after real data was written.
        shadowOf(a.getContentResolver()).registerInputStream(brokenUri, new FilterInputStream(new FileInputStream(broken)) {
            int left = 8192;
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) throw new IOException("read failed");
                int n = super.read(b, off, Math.min(len, left));
                left -= n;
                return n;
            }
        });
        // Counts the toasts shown before, because the earlier failure's toast would otherwise
        // satisfy the wait at once.
        int toasts = ShadowToast.shownToastCount();
        tap(f.rootView.findViewById(R.id.fab_open_fab));
        picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(brokenUri));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The half-written copy must be deleted. Otherwise a later pick of the same name could
        // reuse a truncated file.
        assertFalse(new File(a.getFilesDir(), "temp_audio/Broken.wav").exists());
        assertSame(f, a.currentFragment);
    }
}
