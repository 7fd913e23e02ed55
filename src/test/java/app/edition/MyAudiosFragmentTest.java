/*
 * Tests the My audios screen with audios published into MediaStore under the app's Music folder.
 * It reaches the screen as a user would: a song is opened in the editor, then the drawer item is
 * chosen. Helpers imported from ChooseSongFragmentTest drive the views, while the local ones read
 * the fields a, f and list, which the test sets in that order before calling them. The checks
 * cover newest-first order, search that ignores case, row play, the row menu, and a multi-select
 * delete that waits for the storage write permission.
 */
package app.edition;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.PlayerDialog;
import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static app.edition.ChooseSongFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My audios lists the created audios newest first, searches, multi-selects and deletes. */
@RunWith(RobolectricTestRunner.class)
public class MyAudiosFragmentTest {
    /**
     * Set inside the test: a first, then f and list once MyAudiosFragment is current. titles,
     * shown, action and rowMenu read them, so they must not run earlier.
     */
    MainActivity a;
    MyAudiosFragment f;
    RecyclerView list;

    /** Publishes a created audio as export does: a MediaStore row in the app's folder, then its bytes. */
    void created(File wav, String name, long dateAdded) throws Exception {
        // insert returns the new row's URI, and the WAV bytes are then written through that URI's
        // output stream. A name ending in mp3 gets audio/mpeg, and any other name gets audio/mp4.
        ContentResolver resolver = a.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith("mp3") ? "audio/mpeg" : "audio/mp4");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/Quick Song Editor/");
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v))) {
            out.write(Files.readAllBytes(wav.toPath()));
        }
    }

    String titles() {
        // Row texts are joined with a ";" after each, so four rows read as "a;b;c;d;".
        return rows(list, R.id.audio_title);
    }

    boolean shown(int id) {
        return f.menu.findItem(id).isVisible();
    }

    void action(int id) {
        // Runs the menu item as a tap would, then drains the looper so the screen reflects it.
        f.menu.performIdentifierAction(id, 0);
        idle();
    }

    void rowMenu(int row, int item) {
        // Taps the row's more button, then picks the item from the menu it opens.
        tap(list.getChildAt(row).findViewById(R.id.show_more));
        pick(item);
    }

    @Test
    public void listsSearchesSelectsAndDeletesTheCreatedAudios() throws Exception {
        // start() receives the song's folder and name. music is the folder on disk where the
        // published rows land, and it is checked at the end.
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "songs/Song.wav");
        File music = new File(Environment.getExternalStorageDirectory(), "Music/Quick Song Editor");
        a = start(song.getParentFile(), song.getName());
        // The dates 1000, 3000, 2000 and 500 are inserted out of order, so the list proves its
        // sorting: Newest take, Middle, Old take, Last take.
        created(song, "Old take.mp3", 1000);
        created(song, "Newest take.m4a", 3000);
        created(song, "Middle.mp3", 2000);
        created(song, "Last take.mp3", 500);
        tap(a.findViewById(R.id.show_sounds)); // a song opened from the list first, as a user does
        waitFor(() -> a.currentFragment instanceof ChooseSongFragment && ((ChooseSongFragment) a.currentFragment).recyclerView.getChildCount() == 5);
        RecyclerView songs = ((ChooseSongFragment) a.currentFragment).recyclerView;
        // The row holding "Song" is found from the joined titles, so the tap works wherever that
        // row sits.
        tap(songs.getChildAt(Arrays.asList(rows(songs, R.id.row_title).split(";")).indexOf("Song")).findViewById(R.id.audio_play));
        waitFor(() -> a.currentFragment instanceof EditionFragment && ((EditionFragment) a.currentFragment).playerController.editor != null);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_audios, 0);
        waitFor(() -> a.currentFragment instanceof MyAudiosFragment && ((MyAudiosFragment) a.currentFragment).recyclerView.getChildCount() == 4);
        f = (MyAudiosFragment) a.currentFragment;
        list = f.recyclerView;
        assertEquals("Newest take;Middle;Old take;Last take;", titles());
        assertEquals("m4a;mp3;mp3;mp3;", rows(list, R.id.row_extension));

        a.searchItem.expandActionView();
        SearchView search = (SearchView) a.searchItem.getActionView();
        // "TAKE" matches the three titles with "take", so case is ignored. "zzz" empties the list
        // and shows the empty message, and an empty query restores all four.
        search.setQuery("TAKE", false);
        waitFor(() -> titles().equals("Newest take;Old take;Last take;"));
        search.setQuery("zzz", false);
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, f.rootView.findViewById(R.id.no_audio_message).getVisibility());
        search.setQuery("", false);
        waitFor(() -> list.getChildCount() == 4);
        a.searchItem.collapseActionView();

        // a row tap plays it; its menu shares, shows details, renames and deletes
        tap(list.getChildAt(1));
        PlayerDialog player = dialog(a, "PLAYER");
        waitFor(() -> player.player != null && player.player.isPlaying());
        assertEquals("Middle", player.audio.title);
        player.dismiss();
        // a long press opens the row menu and does not also play the row
        long t = SystemClock.uptimeMillis();
        list.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The clock moves past the long-press timeout before the lift, so the press counts as a
        // long click; no PLAYER dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertNull(dialog(a, "PLAYER"));
        pick(R.id.audio_menu_share);
        // Share starts a chooser, and the wrapped intent inside it carries the row's content URI
        // as EXTRA_STREAM.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/audio/media/4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        rowMenu(1, R.id.audio_menu_details);
        assertEquals("Middle", text(dialog(a, "DETAILS").getView(), R.id.detail_title));
        rowMenu(1, R.id.audio_menu_rename);
        View rename = dialog(a, "RENAME").getView();
        ((TextView) rename.findViewById(R.id.audio_name)).setText("Renamed");
        tap(rename.findViewById(R.id.rename_audio));
        waitFor(() -> titles().equals("Newest take;Renamed;Old take;Last take;"));
        // Row 3 is Last take; confirming the MESSAGE leaves three rows.
        rowMenu(3, R.id.audio_menu_delete);
        tap(dialog(a, "MESSAGE").getView().findViewById(R.id.alert_ok));
        waitFor(() -> list.getChildCount() == 3);

        // multi-select, select all, deselect all, then delete the selected ones after confirming
        assertTrue(shown(R.id.action_enable_multi_select));
        action(R.id.action_enable_multi_select);
        CheckBox first = list.getChildAt(0).findViewById(R.id.row_checkbox);
        assertEquals(View.VISIBLE, first.getVisibility());
        tap(list.getChildAt(0));
        assertTrue(first.isChecked());
        // One checked row shows trash and select all and hides deselect all; select all swaps the
        // last two.
        assertTrue(shown(R.id.action_trash) && shown(R.id.action_select_all) && !shown(R.id.action_deselect_all));
        action(R.id.action_select_all);
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.row_checkbox)).isChecked());
        assertTrue(shown(R.id.action_deselect_all) && !shown(R.id.action_select_all));
        action(R.id.action_deselect_all);
        assertFalse(first.isChecked() || shown(R.id.action_trash));
        // After Last take is deleted, rows 0 and 2 are Newest take and Old take, so Renamed is the
        // one left unchecked.
        tap(list.getChildAt(0));
        tap(list.getChildAt(2));
        action(R.id.action_trash);
        View confirm = dialog(a, "MESSAGE").getView();
        assertEquals(a.getString(R.string.delete_selected_audios), text(confirm, R.id.alert_body));
        // With writing denied, OK only requests the permission with code 90; the folder still
        // holds three files.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(confirm.findViewById(R.id.alert_ok));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(90, req.requestCode); // nothing deleted until writing is allowed
        assertEquals(3, music.list().length);
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        // Delivering the grant with code 90 performs the pending delete, leaving only Renamed.mp3,
        // since renaming kept the extension.
        a.onRequestPermissionsResult(90, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> titles().equals("Renamed;"));
        assertArrayEquals(new String[]{"Renamed.mp3"}, music.list());
    }
}
