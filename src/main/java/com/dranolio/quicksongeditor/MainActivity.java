/*
 * Hosts every screen as a fragment that navigateTo swaps into fragment_container by tag, passing
 * the back target as the BACK_FRAGMENT argument. currentFragment receives back presses, drawer
 * leaves, search text and the refresh after each file action. The audio actions (play, share,
 * rename, details, delete) take an AudioFile and use its mediaId to choose between its MediaStore
 * row and its plain file. A permission request carries code 60, 40 or 90, and a grant resumes that
 * action in onRequestPermissionsResult.
 */
package com.dranolio.quicksongeditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.audio.PositionInfo;
import app.audio.TrackEditor;
import app.audio2.AudioFile;
import app.audio2.AudioLoader;
import app.audio2.EditorAdListener;
import app.audio2.EditorAdLoader;
import app.audio2.ItemBinder;
import app.audio2.MediaTypes;
import app.audio2.ProgressReceiver;
import app.audio2.SearchMenuItemListener;
import app.audio2.SongLoader;
import app.audio2.TrackSelection;
import app.dialog.AlertListener;
import app.dialog.DetailsDialog;
import app.dialog.MessageDialog;
import app.dialog.PlayerDialog;
import app.dialog.ProgressDialog;
import app.dialog.RenameDialog;
import app.edition.BaseAudioFragment;
import app.edition.ChooseSongFragment;
import app.edition.CreatingAudioFragment;
import app.edition.EditionFragment;
import app.edition.HelpFragment;
import app.edition.MyAudiosFragment;
import app.edition.OpenAudioFragment;
import app.edition.RecordVoiceFragment;
import app.util.AppUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The only activity. Screens are fragments put in fragment_container by tag: "OPEN_AUDIO" (start),
 * "MAIN" (song list), "EDITION", "RECORD_VOICE", "MY_AUDIOS", "CREATING" and "HELP". The editor's
 * state lives here, so it outlives the editor screen.
 */
public class MainActivity extends AppCompatActivity {

    // The MediaStore column songs are sorted and searched by.
    public static final String nameColumn = MediaStore.Audio.Media.TITLE;

    // Global volume in percent (0..200), as the ruler picks it.
    public static int globalVolume = 100;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * This class only reads it, so it must be set before back presses, drawer picks, search text
     * or file actions arrive, or those calls throw NullPointerException.
     */
    public BaseAudioFragment currentFragment;
    public AdView bannerAd;
    public InterstitialAd interstitialAd;
    /**
     * stopReceiver unregisters it and sets it back to null.
     */
    public ProgressReceiver progressReceiver = null;
    public MenuItem searchItem = null;

    // The audios open in the editor, the editor itself and its saved scroll and playhead.
    public ArrayList<TrackSelection> audioItems = new ArrayList<>();
    public TrackEditor trackEditor = null;
    public PositionInfo savedPosition = null;
    // Undo and redo stacks of edit modes.
    public ArrayList<Integer> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();
    // The editor's zoom level (0..4).
    public int zoomLevel = 2, lastRequestCode = -1;
    public int savedVolume = 100;
    // Time of the last interstitial, -1 until read from the preferences.
    public long lastInterstitialTime = -1;
    /**
     * paused mirrors onPause and onResume.
     */
    public boolean active = false, paused = false, busy = false;
    /**
     * keyboardVisible follows the search field's focus. searchExpanded is set on its first focus
     * and is not cleared in this class. suppressQuery keeps typed text from reaching the screen.
     */
    public boolean keyboardVisible = false, searchExpanded = false, suppressQuery = false;

    /**
     * Marks the callbacks handed to the progress receiver.
     */
    public interface ActionMarker {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's toolbar is the action bar, whatever the theme brings.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The feature request comes first because window features can no longer be requested once
        // content is set.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close);
        // As a drawer listener, the toggle keeps its icon in step while the drawer slides.
        drawerLayout.addDrawerListener(drawerToggle);
        // With the drawer icon off, the toolbar's button acts as back.
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        // syncState draws the icon for the drawer's current state.
        drawerToggle.syncState();
        NavigationView navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        bannerAd = findViewById(R.id.banner_ad);
        bannerAd.setAdListener(new EditorAdListener(this));
        bannerAd.loadAd(new AdRequest.Builder().build());
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new EditorAdLoader(this));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // shown screen, which a new OPEN_AUDIO would replace.
        if (savedInstanceState == null) navigateTo("OPEN_AUDIO", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        bannerAd.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        bannerAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the screen decides every back press, including
        // whether the app is left.
        currentFragment.handleBackPress();
    }

    // NAVIGATION

    /**
     * Shows the screen of tag. Its back press leads to backTag (read by getBackFragment).
     */
    public void navigateTo(String tag, String backTag) {
        BaseAudioFragment fragment;
        // Any other tag, "MAIN" included, opens ChooseSongFragment.
        switch (tag) {
            case "OPEN_AUDIO": fragment = new OpenAudioFragment(); break;
            case "EDITION": fragment = new EditionFragment(); break;
            case "RECORD_VOICE": fragment = new RecordVoiceFragment(); break;
            case "MY_AUDIOS": fragment = new MyAudiosFragment(); break;
            case "CREATING": fragment = new CreatingAudioFragment(); break;
            case "HELP": fragment = new HelpFragment(); break;
            default: fragment = new ChooseSongFragment(); break;
        }
        Bundle args = new Bundle();
        // backTag may be null, e.g. when called from showMainScreen.
        args.putString("BACK_FRAGMENT", backTag);
        fragment.setArguments(args);
        // replace drops the previous screen and nothing goes on the back stack, so back goes only
        // through handleBackPress. A commit after the state is saved throws IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    /**
     * Goes back to the screen of tag (the song list when null); from there back leads to the list.
     */
    public void navigateBack(String tag) {
        // E.g. navigateBack("EDITION") shows the editor with back to the song list, and
        // navigateBack(null) shows the list itself.
        navigateTo(tag != null ? tag : "MAIN", "MAIN");
    }

    public void openFragment(String tag) {
        navigateBack(tag);
    }

    public void showMainScreen() {
        navigateTo("MAIN", null);
    }

    public void updateDrawerIndicator() {
        drawerToggle.syncState();
    }

    /**
     * The current screen hears of the leave first (onLeave with the new tag), so it can stop
     * what it is doing. Clear filters drops the editor's edits instead.
     */
    public boolean onDrawerItemSelected(MenuItem item) {
        drawerLayout.closeDrawers();
        // Clear filters navigates nowhere and does nothing outside the editor.
        if (item.getItemId() == R.id.nav_clear_filters) {
            if (currentFragment instanceof EditionFragment) ((EditionFragment) currentFragment).resetEdits();
            return true;
        }
        // Every other drawer item leads to the song list.
        String tag = item.getItemId() == R.id.nav_my_audios ? "MY_AUDIOS" : item.getItemId() == R.id.nav_help ? "HELP" : "MAIN";
        // Picking the screen already shown neither reloads it nor calls onLeave.
        if (!tag.equals(currentFragment.getTag())) {
            currentFragment.onLeave(tag);
            // The commit runs later, so getTag still names the screen being left, which becomes
            // the back target.
            navigateTo(tag, currentFragment.getTag());
        }
        return true;
    }

    // PERMISSIONS: 60 opens the song list, 40 the recorder, 90 deletes the selected audios.

    /**
     * True when the permission is held; otherwise it is requested and the action follows the grant.
     */
    public boolean checkPermission(String permission, int requestCode) {
        // True lets the caller act now. False means the action waits for the grant in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        requestStoragePermission(permission, requestCode);
        return false;
    }

    public void requestStoragePermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an interrupted request that brings empty results, does nothing. Only the
        // first result counts, since each request asks for one permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == 60) showMainScreen();
        else if (requestCode == 40) navigateTo("RECORD_VOICE", "MAIN");
        else if (requestCode == 90) ((MyAudiosFragment) currentFragment).deleteSelected();
    }

    // AUDIO

    /**
     * Makes path the one audio of the editor; EditionFragment loads it as it is unchecked.
     */
    public void setCurrentAudio(String path) {
        // Any earlier audios are dropped, so the editor holds exactly one.
        audioItems.clear();
        audioItems.add(new TrackSelection(path));
    }

    public boolean hasUncheckedItems() {
        for (TrackSelection item : audioItems) {
            // An empty list gives false.
            if (!item.checked) return true;
        }
        return false;
    }

    /**
     * The recording of RecordVoiceFragment when it is open in the editor, else null.
     */
    public File getTempRecordingFile() {
        File file = new File(AppUtils.getStorageDir(this, null), "temp_recording_sj2431nfj3.m4a");
        for (TrackSelection item : audioItems) {
            // Only a file that exists and is the name of one of the editor's audios counts.
            if (file.getAbsolutePath().equals(item.name) && file.exists()) return file;
        }
        return null;
    }

    /**
     * Resolves uri to a local file (copying content into the editor's temp folder) behind a
     * progress dialog whose cancel stops the copy; listener gets the path, null on failure.
     */
    public void loadAudioFile(Uri uri, MainActivityLoadCallbacks.LoadListener listener) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.cancelText = getString(android.R.string.cancel);
        // The cancel sets a static flag on AudioLoader rather than touching this loader.
        dialog.listener = () -> AudioLoader.cancelled = true;
        showDialogFragment(dialog, "LOADING");

        AudioLoader loader = new AudioLoader(this);
        // Copies land in the app's files/temp_audio folder, which is created if missing.
        loader.cacheDir = new File(getFilesDir(), "temp_audio");
        loader.cacheDir.mkdirs();
        loader.callback = new MainActivityLoadCallbacks(dialog, listener);
        new AudioLoader.LoadAudioTask(loader).execute(uri);
    }

    /**
     * The audio behind a created audio's uri (a MediaStore row or a file), null when none.
     */
    public AudioFile resolveAudio(Uri uri) {
        if (uri == null) return null;
        // File URIs skip the content resolver.
        if ("file".equals(uri.getScheme())) return audioFromFile(uri.getPath());
        Cursor cursor = getContentResolver().query(uri, SongLoader.projection, null, null, null);
        // query returns null when the provider cannot be reached.
        if (cursor == null) return null;
        // Only the first row is read. An empty result gives null, and the cursor is closed either
        // way.
        AudioFile item = cursor.moveToFirst() ? SongLoader.readSong(cursor) : null;
        cursor.close();
        return item;
    }

    /**
     * An audio file without MediaStore row, titled by its name; null when it is not a file.
     */
    public static AudioFile audioFromFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;
        // mediaId -1 makes the item's URIs come from path. The extension fills the mimeType slot,
        // so "/m/song.mp3" gives title "song" and mimeType "mp3".
        return new AudioFile(AppUtils.baseNameOf(path), file.getName(), AppUtils.getExtension(path), path, -1, true);
    }

    // Length in ms from the MediaStore row, else as the file reports it; 0 when unknown.
    public long durationOf(AudioFile item) {
        try {
            if (item.mediaId != -1) {
                Cursor cursor = getContentResolver().query(item.getUri(), new String[]{MediaStore.Audio.Media.DURATION}, null, null, null);
                // A null cursor or an empty result throws here, and the catch turns it into 0.
                cursor.moveToFirst();
                long duration = cursor.getLong(0);
                cursor.close();
                return duration;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, item.getUri());
            // extractMetadata returns null when the file reports no duration, and parseLong then
            // throws into the catch.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Plays item in the player dialog. With reportError a failing start comes to onPlayResult.
     */
    public void previewAudio(AudioFile item, boolean reportError) {
        PlayerDialog dialog = new PlayerDialog();
        dialog.audio = item;
        // Milliseconds to seconds, e.g. 95500 gives 95.5.
        dialog.durationSeconds = durationOf(item) / 1000f;
        if (reportError) dialog.errorCallback = new ItemBinder(this, item);
        showDialogFragment(dialog, "PLAYER");
    }

    public void onPlayResult(AudioFile item, boolean ok) {
        if (!ok) showErrorToast();
    }

    public void shareAudio(AudioFile item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // getPlayableUri gives a content or FileProvider URI where it can, and the grant flag lets
        // the receiving app read it.
        intent.putExtra(Intent.EXTRA_STREAM, item.getPlayableUri(this));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null chooser title leaves the system's default.
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Renames the MediaStore row (title and display name), or the file when there is no row.
     */
    public void showRenameDialog(AudioFile item) {
        RenameDialog dialog = new RenameDialog();
        dialog.newName = item.title;
        // The extension without its dot, e.g. "mp3".
        dialog.extension = AppUtils.getExtension(item.path);
        dialog.listener = (newName, ext) -> {
            try {
                if (item.mediaId != -1) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.TITLE, newName);
                    // The dot is added back, so "song" and "mp3" give "song.mp3".
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, newName + "." + ext);
                    getContentResolver().update(item.getUri(), values, null, null);
                } else {
                    File file = new File(item.path);
                    // The file stays in its folder; only the name changes.
                    file.renameTo(new File(file.getParentFile(), newName + "." + ext));
                }
            } catch (Exception e) {
                showErrorToast();
            }
            // The list is reloaded after success or failure alike.
            currentFragment.refresh();
        };
        showDialogFragment(dialog, "RENAME");
    }

    /**
     * Size and date from the file, artist from the MediaStore row, length as durationOf finds it.
     */
    public void showAudioDetails(AudioFile item) {
        DetailsDialog dialog = new DetailsDialog();
        File file = new File(item.path);
        dialog.title = item.title;
        dialog.path = item.path;
        dialog.mimeType = item.mimeType;
        // A missing file gives length 0 and a lastModified of 0.
        dialog.size = Formatter.formatFileSize(this, file.length());
        dialog.dateAdded = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
        long ms = durationOf(item);
        // E.g. 185000 ms gives "3:05". Minutes are not wrapped into hours, so 3725000 gives
        // "62:05". Locale.US keeps plain digits.
        dialog.duration = String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
        if (item.mediaId != -1) {
            Cursor cursor = getContentResolver().query(item.getUri(), new String[]{MediaStore.Audio.Media.ARTIST}, null, null, null);
            if (cursor != null) {
                // Plain files have no row, so their artist is left unset.
                if (cursor.moveToFirst()) dialog.artist = cursor.getString(0);
                cursor.close();
            }
        }
        showDialogFragment(dialog, "DETAILS");
    }

    public void confirmDelete(AudioFile item) {
        showConfirmDialog(null, getString(R.string.main_delete_audio), getString(R.string.yes), getString(R.string.no), true, new AlertListener() {
            public void onConfirm() {
                // The MediaStore row goes too, then the list reloads.
                deleteAudio(item, true);
                currentFragment.refresh();
            }

            // Cancelling or dismissing leaves the audio in place.
            public void onCancel() {
            }

            public void onDismiss() {
            }
        });
    }

    // Removes the file, and with withRow its MediaStore row.
    public void deleteAudio(AudioFile item, boolean withRow) {
        // The row is removed before the file, and the file is deleted whether or not a row
        // existed.
        if (withRow && item.mediaId != -1) getContentResolver().delete(item.getUri(), null, null);
        new File(item.path).delete();
    }

    /**
     * Runs on a worker thread: deletes the audios (rows too unless all are plain files), then
     * reloads the screen on the UI thread.
     */
    public void convertAudioList(ArrayList<AudioFile> list, boolean localOnly) {
        for (AudioFile item : list) deleteAudio(item, !localOnly);
        // Only the refresh goes to the UI thread, since the screen's views may be touched only
        // there.
        runOnUiThread(() -> currentFragment.refresh());
    }

    public void showErrorToast() {
        AppUtils.showMessage(this, R.string.something_went_wrong, false);
    }

    // EDITOR

    /**
     * Sends the global volume to the engine as a gain, 100% = 1.
     */
    public void applyVolume() {
        // E.g. 150 gives a gain of 1.5, and 0 gives 0.
        JNI.updateGlobalVolume(new float[]{globalVolume / 100f}, 0);
    }

    public void enableQuickMenuButton(View button) {
        button.setEnabled(true);
        // Undoes disableQuickMenuButton.
        button.setAlpha(1f);
    }

    public void disableQuickMenuButton(View button) {
        button.setEnabled(false);
        // The button stays visible but is dimmed to 30%.
        button.setAlpha(0.3f);
    }

    /**
     * Fades a slider overlay out, then takes it out of its parent.
     */
    public void removeSliderWithFading(View slider) {
        slider.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            // The parent check covers a slider that was already removed before the fade ends.
            if (slider.getParent() != null) ((ViewGroup) slider.getParent()).removeView(slider);
        });
    }

    public void fadeIn(View view, int duration) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(duration);
        // The view is made visible before the fade starts so the fade is seen. AlphaAnimation
        // changes only the drawing, not the view's alpha property.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fade);
    }

    public void animatePress(View view) {
        // Shrinks the view to 90% in 100 ms; animateUnpress restores full size.
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100);
    }

    public void animateUnpress(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(100);
    }

    /**
     * True when the screen is at least twice as tall as the dimension.
     */
    public boolean isLargeScreen(int dimenId) {
        // E.g. a 300 px dimension and a 700 px tall screen give true.
        return AppUtils.getScreenSize(getWindowManager().getDefaultDisplay()).y >= 2 * getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * Renders the editor's audio into a temp file of the chosen type (mp3 for audio/mpeg, else
     * m4a), published later under name.
     */
    public void startProduction(String name, String mime) {
        MediaTypes.audioName = name;
        MediaTypes.mimeType = mime;
        // E.g. "audio/mpeg" gives renders/render.mp3 in the cache, and any other type, null
        // included, gives render.m4a. Every production reuses this name, so a new render
        // overwrites the last one.
        MediaTypes.renderPath = new File(AppUtils.getTempDir(this), "render." + ("audio/mpeg".equals(mime) ? "mp3" : "m4a")).getAbsolutePath();
        // The static MediaTypes fields are filled before the creating screen starts, and back from
        // that screen leads to the editor.
        navigateTo("CREATING", "EDITION");
    }

    // Remembers in the preferences whether a render is running.
    public static void setRendering(Context context, boolean rendering) {
        // apply makes the value visible in memory at once and writes it to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rendering", rendering).apply();
    }

    public void stopReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        progressReceiver = null;
    }

    // DIALOGS AND SEARCH

    public void showConfirmDialog(String title, String body, String ok, String cancel, boolean cancelable, AlertListener listener) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.body = body;
        dialog.okText = ok;
        dialog.cancelText = cancel;
        dialog.listener = listener;
        // Not cancelable means back presses and outside taps don't close the dialog.
        dialog.setCancelable(cancelable);
        showDialogFragment(dialog, "MESSAGE");
    }

    public void showDialogFragment(DialogFragment dialog, String tag) {
        // show commits a transaction, so calling it after the state is saved throws
        // IllegalStateException.
        dialog.show(getSupportFragmentManager(), tag);
    }

    public void showWaitScreen() {
        // The wait screen is looked up among activity_main's views on each call.
        findViewById(R.id.wait_screen).setVisibility(View.VISIBLE);
    }

    public void hideWaitScreen() {
        findViewById(R.id.wait_screen).setVisibility(View.GONE);
    }

    /**
     * Typed text goes to the current screen's onQueryChanged, unless suppressQuery is set.
     * Each screen's new search view starts with it cleared.
     */
    public void setupSearchView(MenuItem item) {
        searchItem = item;
        suppressQuery = false;
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            keyboardVisible = hasFocus;
            if (hasFocus) searchExpanded = true;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Results already follow each keystroke, so submit only hides the keyboard.
                // Returning true stops SearchView's own submit handling.
                AppUtils.hideKeyboard(MainActivity.this);
                return true;
            }

            public boolean onQueryTextChange(String text) {
                // suppressQuery lets text be changed in code without the screen seeing it.
                if (!suppressQuery) currentFragment.onQueryChanged(text);
                return true;
            }
        });
        item.setOnMenuItemClickListener(new SearchMenuItemListener(searchView));
    }

    public static void expandSearch(SearchView searchView, MenuItem item) {
        item.expandActionView();
        // The item is expanded first so the view is shown, then setIconified(false) opens its text
        // field.
        searchView.setIconified(false);
    }

    public void collapseSearchPanel() {
        // searchItem is null until setupSearchView runs, and only an expanded item is collapsed.
        if (searchItem != null && searchItem.isActionViewExpanded()) searchItem.collapseActionView();
    }
}
