/*
 * Stateless helpers that read the context or the platform on each call: app storage folders and a
 * document-to-path lookup, string work on file names, small view operations, and string values in
 * the default SharedPreferences.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

/**
 * Static helpers shared by the screens: storage places, file names, views and preferences.
 */
public class AppUtils {

    // STORAGE

    /**
     * The app's own external folder of the given type (null for its root).
     */
    public static File getStorageDir(Context context, String type) {
        // getExternalFilesDir can return null when shared storage is unavailable, and callers such
        // as getMusicDirectory pass that null on.
        return context.getExternalFilesDir(type);
    }

    /**
     * Where renders are written before they are published. Files left there are listed as the
     * user's audios.
     */
    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "renders");
        // mkdirs also returns false when the folder already exists, so its result is not needed
        // and the folder is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**
     * Where a render goes when MediaStore does not take it.
     */
    public static File getMusicDirectory(Context context) {
        return getStorageDir(context, Environment.DIRECTORY_MUSIC);
    }

    /**
     * MediaStore folder of the created audios, e.g. "Music/Quick Song Editor/".
     */
    public static String getRelativePath() {
        return Environment.DIRECTORY_MUSIC + "/Quick Song Editor/";
    }

    // From Android 10 (Q) new audios go through MediaStore rows with a relative path.
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean usesRelativePath() {
        // Uses the same API 29 threshold as isScopedStorage, so all three checks always agree.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean supportsDisplayName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * True when the file can be read straight from its path.
     */
    public static boolean isAllowedFile(Context context, File file) {
        // False for a missing file or one the app cannot read, and callers then fall back to a
        // plain file URI.
        return file.exists() && file.canRead();
    }

    /**
     * Path behind a document of the external storage provider ("primary:Music/a.mp3"), else null.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri) || !"com.android.externalstorage.documents".equals(uri.getAuthority()))
            return null;
        // E.g. "primary:Music/a.mp3" splits into "primary" and "Music/a.mp3", giving the external
        // storage root plus "/Music/a.mp3". Any other volume id gives null.
        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
        return "primary".equalsIgnoreCase(parts[0]) ? Environment.getExternalStorageDirectory() + "/" + parts[1] : null;
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first, since File.delete fails on a non-empty folder. listFiles is null
            // for a plain file, which ends the recursion.
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    // NAMES

    /**
     * Extension after the last dot, e.g. "/a/b.mp3" gives "mp3".
     */
    public static String getExtension(String path) {
        // Without a dot lastIndexOf gives -1, so the whole path comes back, e.g. "/a/b" gives
        // "/a/b".
        return path.substring(path.lastIndexOf(".") + 1);
    }

    /**
     * The name without its extension, e.g. "b.mp3" gives "b".
     */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf(".");
        // E.g. ".mp3" gives an empty name.
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * File name of a path without folder and extension, e.g. "/a/b.mp3" gives "b".
     */
    public static String baseNameOf(String path) {
        // A path without a slash is used whole, e.g. "b.mp3" gives "b".
        return stripExtension(path.substring(path.lastIndexOf("/") + 1));
    }

    /**
     * Display name of a new audio: the name the user typed with the extension.
     */
    public static String buildDisplayName(Context context, String relativePath, String name, String extension) {
        // The extension is appended as given, so it must carry its dot: "song" and ".mp3" give
        // "song.mp3".
        return name + extension;
    }

    /**
     * First name "base_1.ext", "base_2.ext"... not taken in the folder of path.
     */
    public static String resolveUniquePath(String path, String base, String ext) {
        File folder = new File(path).getParentFile();
        int i = 1;
        while (new File(folder, base + "_" + i + "." + ext).exists()) i++;
        return base + "_" + i + "." + ext;
    }

    /**
     * Undoes %XX escapes in a MediaStore name, e.g. "a%20b" gives "a b".
     */
    public static String decodeName(String name) {
        return Uri.decode(name);
    }

    // A null title shows as empty.
    public static String formatTitle(String title) {
        return title == null ? "" : title.trim();
    }

    // VIEWS

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still lets the keyboard be hidden.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A list with touch off ignores scrolling and layout changes, e.g. while a row's menu is open.
     */
    public static void setRecyclerEnabled(RecyclerView recyclerView, boolean enabled) {
        recyclerView.suppressLayout(!enabled);
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Point getScreenSize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void showMessage(Context context, int messageId, boolean longer) {
        Toast.makeText(context, messageId, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    // PREFERENCES: a string read, and written (null removes it).

    public static String getPreference(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putPreference(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
