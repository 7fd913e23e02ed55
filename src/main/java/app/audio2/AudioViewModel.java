/*
 * Loads the device's audio entries from MediaStore into audioList, optionally narrowed by
 * filterQuery, and reloads whenever MediaStore reports a change. loadAudio registers a single
 * MediaStoreObserver on first use. It then queries the external and internal volumes on a new
 * thread, reads each row into an AudioItem and posts the combined list. onCleared unregisters the
 * observer.
 */
package app.audio2;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import app.util.AppUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dranolio.quicksongeditor.MainActivity;

import java.util.ArrayList;

public class AudioViewModel extends AndroidViewModel {

    // FIELDS
    public Application application;
    /**
     * Matched as a substring of the display name (where supported), title, artist or album; an
     * empty or null value turns filtering off.
     */
    public String filterQuery = "";
    /**
     * Non-null once loadAudio has registered it, which keeps later calls from registering again.
     */
    public ContentObserver contentObserver = null;

    // STATIC FIELDS
    public static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MainActivity.nameColumn,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION
    };

    public MutableLiveData<ArrayList<AudioItem>> audioList;

    // CONSTRUCTOR
    public AudioViewModel(Application application) {
        super(application);
        this.application = application;
    }

    // CLEAR DATA
    @Override
    public void onCleared() {
        if (this.contentObserver != null) {
            this.application.getContentResolver().unregisterContentObserver(this.contentObserver);
        }
    }

    // LOAD AUDIO
    public void loadAudio() {
        // The observer is registered once, for the external volume and its descendant Uris, and
        // each change it reports runs a full reload.
        if (this.contentObserver == null) {
            ContentResolver contentResolver = this.application.getContentResolver();
            Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final ChangeListener changeListener = isSelfChange -> AudioViewModel.this.loadAudio();
            // new Handler() binds to the calling thread's Looper, so the first call must come from
            // a thread that has one, and change callbacks run there.
            MediaStoreObserver mediaStoreObserver = new MediaStoreObserver(this, new Handler(), changeListener);
            contentResolver.registerContentObserver(external, true, mediaStoreObserver);
            this.contentObserver = mediaStoreObserver;
        }
        // Every call starts its own thread, so overlapping loads may post their lists in either
        // order.
        new Thread( () -> {
            ArrayList<AudioItem> mediaList = new ArrayList<AudioItem>();
            Cursor internalCursor = queryMedia(2);
            // External items come first in the list, then internal ones; each part is sorted by
            // name on its own.
            Cursor externalCursor = queryMedia(1);
            if (externalCursor != null) {
                readCursor(externalCursor, mediaList, true);
            }
            if (internalCursor != null) {
                readCursor(internalCursor, mediaList, false);
            }
            this.audioList.postValue((ArrayList) mediaList);
        }).start();
    }

    /**
     * Rows without a DATA path are dropped, a null name becomes an empty string, and the flag
     * columns count as true when above 0; the cursor is closed once all rows are read.
     */
    public final void readCursor(Cursor cursor, ArrayList<AudioItem> mediaList, boolean external) {
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            if (path == null) { // SKIP ROWS WITHOUT A PATH
                continue;
            }else {
                int nameColumnIndex = cursor.getColumnIndexOrThrow(MainActivity.nameColumn);
                String fileName = cursor.getString(nameColumnIndex) != null ? AppUtils.decodeName(cursor.getString(nameColumnIndex)) : "";
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                boolean isRingtone = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) > 0;
                boolean isMusic = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) > 0;
                boolean isAlarm = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) > 0;
                boolean isNotification = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0;
                long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                mediaList.add(new AudioItem(path, fileName, artist, album, isRingtone, isMusic, isAlarm, isNotification, mediaId, external));
            }
        }
        cursor.close();
    }

    // SEARCH AUDIO MEDIA (2 = INTERNAL, OTHERWISE EXTERNAL)
    public final Cursor queryMedia(int source) {
        // Any source other than 2 queries the external volume.
        Uri uri = source == 2 ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ArrayList<String> query_params = new ArrayList();
        String selection = null;

        if (this.filterQuery != null && this.filterQuery.length() > 0) {
            String searchFilter = "%" + this.filterQuery + "%";
            // When display names are supported the selection has four placeholders, otherwise
            // three, and the argument list grows to match; a filterQuery of "rock" gives "%rock%"
            // for each.
            String fileNameSearch = AppUtils.supportsDisplayName() ? "(_display_name LIKE ?) OR " : "";
            selection = "(" + fileNameSearch + " (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?))";
            if (!fileNameSearch.isEmpty()) {
                query_params.add(searchFilter);
            }
            query_params.add(searchFilter);
            query_params.add(searchFilter);
            query_params.add(searchFilter);
        }
        // An empty filter leaves both selection and arguments null, so every row is returned.
        if (query_params.isEmpty()) {
            query_params = null;
        }
        String[] queryArray = query_params == null ? null : (String[]) query_params.toArray(new String[0]);
        ContentResolver contentResolver = this.application.getContentResolver();
        String sort = MainActivity.nameColumn + " ASC";
        Cursor cursor = contentResolver.query(uri, PROJECTION, selection, queryArray, sort);
        return cursor;
    }

}
