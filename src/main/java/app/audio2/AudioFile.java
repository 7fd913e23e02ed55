/*
 * Holds one audio item of the lists and turns it into a Uri. getUri picks a MediaStore content URI
 * when mediaId is set and a file URI from path otherwise. getPlayableUri and getFileProviderUri
 * prefer a FileProvider URI for a readable file without a row, and fall back to getUri. selected
 * is per-item list state that the row callbacks set.
 */
package app.audio2;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.util.AppUtils;

import java.io.File;

public class AudioFile {

    // PUBLIC FIELDS
    public String title;
    public String mimeType;
    public String path;
    /**
     * -1 means there is no MediaStore row, and the item is then addressed by path.
     */
    public long mediaId;
    /**
     * Chooses the external or internal MediaStore table. It matters only when mediaId is not -1.
     */
    public boolean external;
    public boolean selected = false;

    /**
     * Passing -1 as id makes every URI come from path, so path must then name the file.
     */
    public AudioFile(String title, String nameWithExt, String mimeType, String path, long id, boolean external) {
        this.title = title;
        this.mimeType = mimeType;
        this.path = path;
        this.mediaId = id;
        this.external = external;
    }

    // GET URI BASED ON PATH OR ID
    public Uri getUri() {
        if (this.mediaId != -1) {
            // E.g. mediaId 42 with external true gives the external audio table's URI with 42
            // appended as its last segment.
            return ContentUris.withAppendedId(this.external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, this.mediaId);
        }
        return Uri.fromFile(new File(this.path));
    }

    // GET URI WITH SAFE PERMISSIONS IF NEEDED
    public Uri getPlayableUri(Context context) {
        // A media id always yields a content URI. A path becomes a FileProvider URI only when
        // AppUtils.isAllowedFile accepts the file, and otherwise a file URI.
        if (this.mediaId != -1) {
            return getUri();
        } else {
            File file = new File(this.path);
            if (AppUtils.isAllowedFile(context, file)) {
                return getFileProviderUri(context);
            }else{
                return getUri();
            }
        }
    }

    // GET URI
    public Uri getFileProviderUri(Context context) {
        if (AppUtils.isAllowedFile(context, new File(this.path))) {
            // At API 23 and below a plain file URI is returned. On later versions a FileProvider
            // failure falls back to getUri().
            if (Build.VERSION.SDK_INT <= 23) {
                return Uri.fromFile(new File(this.path));
            } else {
                try {
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured roots, and the catch then hands back a file URI.
                    return FileProvider.getUriForFile(context, "com.dranolio.quicksongeditor.provider", new File(this.path));
                } catch (Exception e) {
                    return getUri();
                }
            }
        }
        // A missing or unreadable file still gets a file URI.
        return getUri();
    }

}
