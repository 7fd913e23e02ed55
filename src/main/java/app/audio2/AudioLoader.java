/*
 * Turns a Uri picked for loading into a local file path, copying the content into cacheDir when no
 * usable path can be found. LoadAudioTask first tries to read a path straight from the Uri,
 * URL-decoding it if that file does not exist. If the result is null or not allowed by
 * AppUtils.isAllowedFile, it asks the content resolver for a name and size, picks an extension,
 * and streams the data into the cache while publishing percentages. The static cancelled flag,
 * reset in onPreExecute, stops the copy between chunks. onPostExecute dismisses the callback's
 * progress dialog and hands the path and success flag to its loadListener.
 */
package app.audio2;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import app.dialog.ProgressDialog;
import app.util.AppUtils;

import com.dranolio.quicksongeditor.MainActivity;
import com.dranolio.quicksongeditor.MainActivityLoadCallbacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Locale;

public class AudioLoader {

    // INTERFACES
    public interface LoadCallback {
    }

    // STATIC FIELDS
    public static volatile boolean cancelled = false;

    // TASK
    public static class LoadAudioTask extends AsyncTask<Uri, Integer, String> {

        // FIELDS
        public final AudioLoader owner;
        /**
         * Set only when the copy branch finishes. A path usable as found leaves it false, and that
         * false is what onAudioLoaded receives.
         */
        public boolean succeeded = false;

        public LoadAudioTask(AudioLoader owner) {
            this.owner = owner;
        }

        @Override
        @SuppressLint("NewApi")
        public String doInBackground(Uri... uris) {
            // Only the first Uri is used.
            Uri uri = uris[0];
            File file = null;
            String path = this.owner.tryToGetFilePath(uri);
            if (path != null) {
                file = new File(path);
            }
            // A path that exists is kept as is; one that doesn't is URL-decoded, so for example a
            // "%20" becomes a space.
            if (file != null && !file.exists()) {
                path = AudioLoader.decodePath(this.owner, path);
            }
            // Copying happens when no path was found or the file is not allowed; otherwise the
            // path goes straight to the final check at the end.
            if (!(path != null && AppUtils.isAllowedFile(this.owner.activity, new File(path)))) {
                Cursor returnCursor;
                try {
                    ContentResolver contentResolver = this.owner.activity.getContentResolver();
                    String rawName = null;
                    String fileName = "audio";
                    // The first try at an extension uses the platform's MIME map, which gives null
                    // for types it doesn't know.
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
                    returnCursor = contentResolver.query(uri, null, null, null, null);
                    // -1 means the size is unknown, which turns progress reporting off.
                    long fileSize = -1;
                    if (returnCursor != null) {
                        try {
                            int sizeIndex = returnCursor.getColumnIndex("_size");
                            int nameIndex = returnCursor.getColumnIndex("_display_name");
                            // A missing column gives index -1, so its read throws, and the catch
                            // falls back to the name "audio" and size -1.
                            returnCursor.moveToFirst();
                            fileSize = returnCursor.getLong(sizeIndex);
                            rawName = returnCursor.getString(nameIndex);
                            fileName = AppUtils.baseNameOf("/" + rawName);
                            returnCursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            returnCursor.close();
                            fileName = "audio";
                            fileSize = -1;
                        }
                    }
                    // Extension lookup falls back in turn: the platform map, then
                    // getExtensionForMime's table, then the text after the last dot of the display
                    // name ("take 3.opus" gives "opus"). If none of these gives one, the task
                    // returns null.
                    if (extension == null) {
                        String mimeType = contentResolver.getType(uri);
                        extension = AudioLoader.getExtensionForMime(this.owner, mimeType);
                    }
                    if (extension == null) {
                        if (rawName != null && rawName.length() > 0) {
                            int index = rawName.lastIndexOf(".");
                            if (index == -1) {
                                return null;
                            }
                            extension = rawName.substring(index + 1);
                        } else {
                            return null;
                        }
                    }
                    File tempAudioFile = new File(this.owner.cacheDir, fileName + "." + extension);
                    // The copy must land directly in cacheDir; if the canonical parent of the
                    // target differs, for instance because the name holds directory parts, the
                    // task returns null.
                    if (this.owner.cacheDir != null && !this.owner.cacheDir.getCanonicalFile().equals(tempAudioFile.getCanonicalFile().getParentFile())) {
                        return null;
                    }
                    // An existing cache file with the same name is reused without copying, except
                    // under the fallback name "audio", which is always copied again.
                    if (!tempAudioFile.exists() || fileName.equals("audio")) {
                        InputStream inputStream = contentResolver.openInputStream(uri);
                        String downloadedFilePath = null;
                        int previousProgress = -1;

                        // Both streams are closed however the copy ends.
                        try (inputStream; OutputStream outputStream = new FileOutputStream(tempAudioFile)) {
                            byte[] buffer = new byte[4096];
                            int totalBytesRead = 0;
                            // cancelled is checked once per 4096-byte chunk, so a cancel takes
                            // effect only after the current chunk is written.
                            while (!cancelled) {
                                int readBytes = inputStream.read(buffer, 0, buffer.length);
                                if (readBytes < 0) {
                                    break;
                                }

                                outputStream.write(buffer, 0, readBytes);
                                totalBytesRead += readBytes;

                                // Progress is published only when the size is known, and only when
                                // the whole-number percent changes: for a 10,000-byte file, after
                                // the first 4,096-byte chunk, 100 × 0.4096 truncates to 40.
                                if (this.owner.callback != null && fileSize != -1) {
                                    float totalAvailable = fileSize;
                                    int completedPercent = (int) ((100f * ((float) totalBytesRead / totalAvailable)));
                                    if (completedPercent != previousProgress) {
                                        this.reportProgress(completedPercent);
                                        previousProgress = completedPercent;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A copy that fails partway leaves no partial file to reuse, and the
                            // load fails.
                            tempAudioFile.delete();
                            // Rethrowing sends the failure to the outer catch, leaving succeeded
                            // false.
                            throw e;
                        }
                        // A cancelled copy is deleted so a later load can't reuse it as a finished
                        // cache file through the exists check above.
                        if (cancelled && tempAudioFile.exists()) {
                            tempAudioFile.delete();
                        }
                        if (cancelled) {
                            return null;
                        } else {
                            downloadedFilePath = tempAudioFile.getPath();
                            path = downloadedFilePath;
                        }
                    } else {
                        path = tempAudioFile.getAbsolutePath();
                    }
                    this.succeeded = true;
                } catch (Exception e2) {
                    // Any failure in this branch, including I/O errors from the canonical-path
                    // checks, keeps whatever path was found earlier, possibly null, with succeeded
                    // false.
                    e2.printStackTrace();
                }
            }
            // Only a path that does not exist as given is decoded, as above.
            if (path != null && !new File(path).exists()) {
                path = AudioLoader.decodePath(this.owner, path);
            }
            return path;
        }

        /**
         * Wraps publishProgress; the value arrives in onProgressUpdate on the main thread.
         */
        public void reportProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        public void onProgressUpdate(Integer[] percent) {
            if (this.owner.callback != null) {
                LoadCallback callback = this.owner.callback;

                // The callback must be a MainActivityLoadCallbacks; when its progressDialog is
                // null, the update is dropped.
                ProgressDialog dialog = ((MainActivityLoadCallbacks) callback).progressDialog;
                if (dialog != null) {
                    String perc = String.format(Locale.US, "%d%%", percent[0]);
                    dialog.leftText.setText(perc);
                    // The first percentage switches an indeterminate bar to determinate.
                    if (dialog.progressBar.isIndeterminate()) {
                        dialog.progressBar.setIndeterminate(false);
                    }
                    dialog.progressBar.setProgress(percent[0]);
                }
            }
        }

        @Override
        public void onPreExecute() {
            // cancelled is static, so starting any task clears a cancel request left over from an
            // earlier one.
            cancelled = false;
        }

        @Override
        public void onPostExecute(String path) {
            if (this.owner.callback != null) {
                // A cancelled load always reports null and false, whatever doInBackground
                // returned.
                if (cancelled) {
                    LoadCallback callback = this.owner.callback;

                    ProgressDialog dialog = ((MainActivityLoadCallbacks) callback).progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ((MainActivityLoadCallbacks) callback).loadListener.onAudioLoaded(null, false);
                } else {
                    boolean success = this.succeeded;
                    LoadCallback callback = this.owner.callback;

                    ProgressDialog dialog = ((MainActivityLoadCallbacks) callback).progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ((MainActivityLoadCallbacks) callback).loadListener.onAudioLoaded(path, success);
                }
            }
        }
    }

    // FIELDS
    public LoadCallback callback = null;

    /**
     * Directory that copies are written into; when null, the containment check in doInBackground
     * is skipped.
     */
    public File cacheDir = null;
    public final MainActivity activity;

    // CONSTRUCTOR
    public AudioLoader(MainActivity view) {
        this.activity = view;
    }

    // TRY TO GET FILE PATH IF EXISTS
    private String tryToGetFilePath(Uri uri) {
        String path = uri.toString();

        if (!path.startsWith("/")) {
            if (path.startsWith("file://")) {
                path = path.substring(7);
            } else {
                try {
                    path = AppUtils.getRealPathFromUri(this.activity, uri);
                    if (path == null) {
                        String[] projection = new String[]{"_data"};
                        Cursor cursor = this.activity.getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null) {
                            // With no rows, moveToFirst returns false and getString throws, which
                            // the inner catch turns into null.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            if (columnIndex >= 0) {
                                try {
                                    path = cursor.getString(columnIndex);
                                } catch (Exception e) {
                                    path = null;
                                }
                            } else {
                                path = null;
                            }
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    path = null;
                }
            }
        }
        return path;
    }

    // RESOLVE PATH ENCODING
    public static String decodePath(AudioLoader owner, String path) {
        try {
            if (!path.startsWith("content://com.")) {
                path = URLDecoder.decode(path, "UTF-8");
            }
        } catch (Exception e) {
            // A malformed escape such as a lone "%" makes URLDecoder throw; then only these four
            // escapes are replaced by hand.
            path = path.replaceAll("%20", " ").replaceAll("%2B", "+").replaceAll("%3D", "=").replaceAll("%3F", "?");
        }
        return path;
    }

    // GET EXTENSION FOR MIME TYPE
    public static String getExtensionForMime(AudioLoader owner, String mimeType) {
        // Flat table of a MIME type followed by its extension; extensions are returned with the
        // case shown, so audio/aac gives "AAC".
        String[] mapping = new String[]{
                "audio/audible", "aa",
                "audio/aac", "AAC",
                "audio/vnd.audible.aax", "aax",
                "audio/ac3", "ac3",
                "audio/vnd.dlna.adts", "ADT",
                "audio/aiff", "aif",
                "audio/basic", "au",
                "audio/annodex", "axa",
                "audio/x-caf", "caf",
                "audio/flac", "flac",
                "audio/x-gsm", "gsm",
                "audio/x-mpegurl", "m3u",
                "audio/m4a", "m4a",
                "audio/m4b", "m4b",
                "audio/m4p", "m4p",
                "audio/x-m4r", "m4r",
                "audio/mid", "mid",
                "audio/mpeg", "mp3",
                "audio/ogg", "ogg",
                "audio/scpls", "pls",
                "audio/x-pn-realaudio", "ra",
                "audio/x-pn-realaudio-plugin", "rpm",
                "audio/x-sd2", "sd2",
                "audio/x-smd", "smd",
                "audio/wav", "wav",
                "audio/x-wav", "wav",
                "audio/vnd.wave", "wav",
                "audio/wave", "wav",
                "audio/x-ms-wax", "wax",
                "audio/x-ms-wma", "wma",
                "audio/x-m4a", "m4a"
        };

        // Exact, case-sensitive match, stepping two entries at a time; a null or unlisted type
        // returns null.
        for (int i = 0; i < mapping.length; i += 2) {
            if (mapping[i].equals(mimeType)) {
                return mapping[i + 1];
            }
        }
        return null;
    }

}
