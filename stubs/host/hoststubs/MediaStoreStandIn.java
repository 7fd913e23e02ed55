// Stand-in for Android's MediaStore audio provider, which Robolectric lacks; used only by the start
// and the tests (see the class comment).
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for Android's MediaStore audio provider (authority "media"), which Robolectric lacks.
 * Used only by the start and the tests; the app never names it and reaches it through its
 * ContentResolver as it would reach MediaStore. The rows live in SQLite and are served for
 * content://media/external/audio/media and content://media/internal/audio/media (and their
 * /id rows) with the caller's own selection, arguments and order. Like MediaStore, an insert
 * without _data gets a file under external storage at relative_path + _display_name, a delete
 * also deletes the rows' files, a new _display_name renames the row's file, and every change
 * notifies the observers of the changed uri.
 *
 * install(folder) registers it and indexes the audio files of folder into the external volume
 * (title from the file name). Robolectric's MediaPlayer and MediaMetadataRetriever know no media
 * of their own: the stand-in gives them the length (lengthMs) of each row's file, and the
 * player that of whatever file or row it is pointed at.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final String[] TYPES = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/x-wav",
            "ogg", "audio/ogg", "flac", "audio/flac", "aac", "audio/aac"};

    public static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    public static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    public static MediaStoreStandIn instance;
    public SQLiteDatabase db;

    /**
     * Registers the provider for authority "media" and indexes folder (may be null) into the
     * external volume.
     */
    public static MediaStoreStandIn install(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        if (instance != null) instance.db.close();
        instance = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                lengthMs(instance.fileOf(ReflectionHelpers.getField(source, "dataSource"))), 0));
        if (folder != null) instance.index(folder, "external");
        return instance;
    }

    /**
     * Adds one row per audio file of folder to volume ("external" or "internal"), in name order,
     * and returns how many.
     */
    public int index(File folder, String volume) {
        File[] files = folder.listFiles();
        int count = 0;
        if (files == null) return 0;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int type = Arrays.asList(TYPES).indexOf(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (type < 0) continue;
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("mime_type", TYPES[type + 1]);
            row.put("_size", file.length());
            row.put("duration", lengthMs(file));
            row.put("date_added", file.lastModified() / 1000);
            // Artist is always MediaStore.UNKNOWN_STRING and album is the folder name, where
            // MediaStore's scanner takes both from the file's tags.
            row.put("artist", MediaStore.UNKNOWN_STRING);
            row.put("album", folder.getName());
            row.put("relative_path", folder.getName() + "/");
            row.put("is_music", 1);
            insert(MediaStore.Audio.Media.getContentUri(volume), row);
            count++;
        }
        return count;
    }

    /**
     * Length in milliseconds of an audio file, 0 when unknown: javax.sound reads WAV, AIFF and
     * AU; an m4a holds it in its mvhd box; a constant bit rate mp3 is its bytes over the bit rate
     * of its first frame.
     */
    public static int lengthMs(File file) {
        // Durations come from this arithmetic on the file's bytes, where MediaStore takes them
        // from the metadata its scanner extracts.
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            // not a format javax.sound reads
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("mvhd");
            if (at > 0 && bytes[at + 4] == 0) return (int) ((buffer.getInt(at + 20) & 0xffffffffL) * 1000 / buffer.getInt(at + 16));
            if (at > 0) return (int) (buffer.getLong(at + 28) * 1000 / buffer.getInt(at + 24));
            int start = text.startsWith("ID3") ? 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f)) : 0;
            int header = buffer.getInt(start);
            if (header >>> 21 != 0x7ff) return 0;
            int kbps = ((header >> 19 & 3) == 3 ? MPEG1_KBPS : MPEG2_KBPS)[header >> 12 & 15];
            return (int) ((bytes.length - start) * 8L / kbps);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gives Robolectric's MediaMetadataRetriever the length of the rows uri names, under their
     * content uri and their file's uri.
     */
    public void describe(Uri uri) {
        Cursor cursor = db.query("audio", new String[]{"volume", "_id", "_data"}, where(uri, null), args(uri, null), null, null, null);
        while (cursor.moveToNext()) {
            String length = String.valueOf(lengthMs(new File(cursor.getString(2))));
            Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(cursor.getString(0)), cursor.getLong(1));
            ShadowMediaMetadataRetriever.addMetadata(row.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, length);
            ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(cursor.getString(2))).toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, length);
        }
        cursor.close();
    }

    /**
     * The file a data source names: a path, a file uri or one of this provider's rows; null
     * for anything else.
     */
    public File fileOf(String source) {
        Uri uri = Uri.parse(source);
        if (!"content".equals(uri.getScheme())) return uri.getPath() != null ? new File(uri.getPath()) : null;
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) return null;
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        File file = cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        cursor.close();
        return file;
    }

    @Override
    public boolean onCreate() {
        // The table lives in memory only, so rows last as long as this instance and each install()
        // starts empty, unlike MediaStore, which keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                + " title TEXT, _display_name TEXT, artist TEXT, album TEXT, mime_type TEXT,"
                + " _size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, date_added INTEGER,"
                + " relative_path TEXT, owner_package_name TEXT, is_ringtone INTEGER DEFAULT 0,"
                + " is_music INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
        return true;
    }

    /**
     * The rows uri names: its volume, its _id when it ends with one, then the caller's
     * selection. args() gives the matching arguments.
     */
    public static String where(Uri uri, String selection) {
        // Only the volume segment and a trailing _id are matched. Any uri under media/<volume>
        // therefore reaches this one audio table, whereas MediaStore serves images, video and
        // files from tables of their own.
        return "volume = ?" + (uri.getPathSegments().size() > 3 ? " AND _id = ?" : "")
                + (selection != null ? " AND (" + selection + ")" : "");
    }

    public static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>(uri.getPathSegments().subList(0, 1));
        if (uri.getPathSegments().size() > 3) args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() <= 3) return "vnd.android.cursor.dir/audio";
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        String type = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        String name = row.getAsString("_display_name");
        if (row.getAsString("_data") == null) {
            String dir = row.getAsString("relative_path") != null ? row.getAsString("relative_path") : "Music/";
            row.put("_data", new File(Environment.getExternalStorageDirectory(), dir + name).getPath());
        }
        if (name == null) row.put("_display_name", name = new File(row.getAsString("_data")).getName());
        if (row.getAsString("title") == null)
            row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        if (row.getAsLong("date_added") == null) row.put("date_added", System.currentTimeMillis() / 1000);
        Uri rowUri = ContentUris.withAppendedId(uri, db.insert("audio", null, row));
        describe(rowUri);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = db.query("audio", new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null);
        while (cursor.moveToNext()) new File(cursor.getString(0)).delete();
        cursor.close();
        int count = db.delete("audio", where(uri, selection), args(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        if (row.getAsString("_display_name") != null && row.getAsString("_data") == null) {
            Cursor cursor = db.query("audio", new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null);
            if (cursor.moveToFirst()) {
                File file = new File(cursor.getString(0));
                File renamed = new File(file.getParentFile(), row.getAsString("_display_name"));
                if (file.renameTo(renamed)) row.put("_data", renamed.getPath());
            }
            cursor.close();
        }
        int count = db.update("audio", row, where(uri, selection), args(uri, selectionArgs));
        describe(uri);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Opens the row's file; writing creates it, and closing a written file stores its size and
     * length in the row.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri.toString());
        if (file == null) throw new FileNotFoundException(uri.toString());
        if (!mode.contains("w")) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        file.getParentFile().mkdirs();
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode), new Handler(Looper.getMainLooper()), e -> {
                ContentValues sizes = new ContentValues();
                sizes.put("_size", file.length());
                sizes.put("duration", lengthMs(file));
                update(uri, sizes, null, null);
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
