/*
 * Builds the song list for the screen: files found in the app's temp directory come first, then
 * MediaStore audio rows that match one relative path (or, on the older scheme, the album "Quick
 * Song Editor") and optionally a name filter, newest first. loadSongs runs the query on a new
 * thread and posts the list to songsLiveData, which must be assigned before the first call. The
 * first call also registers an observer on external audio, so any change there runs loadSongs
 * again; onCleared unregisters it.
 */
package app.audio2;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;


import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dranolio.quicksongeditor.MainActivity;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class SongLoader extends AndroidViewModel {
	
	public Application application;
	/**
	 * readSong looks up each of these columns by name, so dropping one makes getColumnIndexOrThrow
	 * throw.
	 */
	public static final String[] projection = new String[] {
		MediaStore.Audio.Media._ID,
		MainActivity.nameColumn,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.DATA,
	};
	public String filterText = "";
	public MutableLiveData<ArrayList<AudioFile>> songsLiveData;
	public ContentObserver contentObserver = null;
	
	
	/**
	 * Returns null for a row without a file path, which loadSongs skips. The format is "mp3" when
	 * the path ends in mp3 and "m4a" for anything else; for example a .wav path is labelled m4a.
	 */
	public static AudioFile readSong(Cursor songCursor) {
		String lastPath = songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		
		if (lastPath == null) {
			return null;
		}
		
		String realName = AppUtils.formatTitle(songCursor.getString(songCursor.getColumnIndexOrThrow(MainActivity.nameColumn)));
		
		String artist = songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
		long id = songCursor.getLong(songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
		String format = lastPath.endsWith("mp3") ? "mp3" : "m4a";
		
		AudioFile item = new AudioFile(realName, artist, format, lastPath, id, true);
		
		return item;
	}
	
	
	public SongLoader(Application application) {
		super(application);
		this.application = application;
	}
	
	
	@Override
	public void onCleared() {
		if (contentObserver != null) {
			getApplication().getContentResolver().unregisterContentObserver(contentObserver);
		}
	}
	
	
	public void loadSongs() {
		// The observer is registered once per loader; later calls, including the ones it triggers,
		// only rerun the query.
		if (contentObserver == null) {
			ContentResolver resolver = getApplication().getContentResolver();
			Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			contentObserver = new MediaChangeObserver(this, new Handler(), changed -> loadSongs());
			// With true, changes under any descendant URI of the external audio collection are
			// reported too.
			resolver.registerContentObserver(uri, true, contentObserver);
		}
		
		new Thread(() -> {
			ArrayList<AudioFile> arr = new ArrayList<>();
			
			File[] tempFiles = AppUtils.getTempDir(application).listFiles();
			if (tempFiles != null) {
				for (File f : tempFiles) {
					AudioFile item = MainActivity.audioFromFile(f.getAbsolutePath());
					if (item != null) {
						arr.add(item);
					}
				}
			}
			
			Uri source = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			
			String subdir;
			String filterField;
			
			if (AppUtils.usesRelativePath()) {
				filterField = MediaStore.Audio.Media.RELATIVE_PATH;
				subdir = AppUtils.getRelativePath();
			}
			else {
				filterField = MediaStore.Audio.Media.ALBUM;
				subdir = "Quick Song Editor";
			}
			
			ArrayList<String> filterArgs = new ArrayList<>();
			String filterExpression;
			
			// The pattern is written back into filterText; for example "Rock" becomes "%rock%",
			// which LIKE matches anywhere in the name.
			if (filterText != null && filterText.length() > 0) {
				filterText = "%" + filterText.toLowerCase() + "%";
				filterExpression = "((" + filterField + " LIKE ?) AND (" + MainActivity.nameColumn + " LIKE ?))";
				// Arguments follow the order of the ? marks: the folder or album first, then the
				// name pattern.
				filterArgs.add(subdir);
				filterArgs.add(filterText);
			}
			else {
				filterExpression = "(" + filterField + " LIKE ?)";
				filterArgs.add(subdir);
			}
			
			String[] argArray = filterArgs.toArray(new String[0]);
			// DATE_ADDED descending puts the newest rows first, after the temp files already in
			// the list.
			Cursor cursor = application.getContentResolver().query(source, projection, filterExpression, argArray, MediaStore.Audio.Media.DATE_ADDED + " DESC");
			
			while (cursor.moveToNext()) {
				AudioFile item = readSong(cursor);
				if (item != null) {
					arr.add(item);
				}
			}
			cursor.close();
			
			// postValue is used because this runs on a background thread; observers receive the
			// list on the main thread.
			songsLiveData.postValue(arr);
		}).start();
	}
}
