/*
 * Receives progress, error, stop and result events from a native render and applies them to the
 * AudioCreatorService that owns the export. Progress is broadcast and shown, and the reporting
 * thread is held while the service's pause flag is set. On a result, the rendered temporary file
 * is published to the shared audio collection. Under scoped storage its bytes are copied into a
 * newly inserted row; otherwise the inserted row points at the file itself. When no row survives,
 * the file is copied into the music directory and renamed to the requested name, and that file's
 * URI becomes createdAudioUri before 100 is reported.
 */
package app.audio2;

import app.util.AppUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.dranolio.quicksongeditor.AudioCreatorService;
import com.dranolio.quicksongeditor.JNI;
import com.dranolio.quicksongeditor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.TimeZone;

public class ExportCallback implements JNI.JniCallback {

    public final AudioCreatorService service;

    public ExportCallback(AudioCreatorService service) {
        this.service = service;
    }

    @Override
    public void onProgress(int progress) {

        // Each step goes out both as a broadcast and as a service progress update, the same pair
        // that onResult sends with 100.
        AudioCreatorService.broadcastProgress(service, progress);

        service.updateProgress(progress);

        // block the calling thread until the flag is cleared
        while (AudioCreatorService.renderPaused) {
            try {
                // The flag is checked every 50 ms. An interrupt is only printed and the wait
                // continues, so clearing renderPaused is the only way out.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(String resultCode) {

        // Only the service's cancelled flag is set; nothing is broadcast from here.
        service.cancelled = true;
    }

    @Override
    public void onResult(String path) {

        Context context = service.getApplicationContext();
        File tmp_file = new File(path);
        String temp_path = tmp_file.getAbsolutePath();

        String outputPath;
        Uri uri = null;
        // The relative path, requested name and mime type are read once and used by both storage
        // branches and by the fallback.
        String relativePath = AppUtils.getRelativePath();
        String name = service.audioName;
        String mimeType = service.mimeType;

        if (AppUtils.isScopedStorage()) {

            // A dot is prepended to what AppUtils.getExtension gives for the temporary path, and
            // buildDisplayName joins it to the requested name.
            String extension = "." + AppUtils.getExtension(temp_path);
            outputPath = AppUtils.buildDisplayName(context, relativePath, name, extension);

            ContentResolver resolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, outputPath);
            values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, "com.example.quicksongeditor");
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

            // A null result skips the copy and leaves uri null, so the fallback below runs.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);


            if (uri != null) {
                try {
                    OutputStream stream = resolver.openOutputStream(uri);
                    InputStream inputStream = resolver.openInputStream(Uri.fromFile(tmp_file));
                    try {
                        int length;
                        byte[] data = new byte[4096];
                        // read returns -1 at the end of the stream. A zero-length read writes
                        // nothing and the loop keeps going.
                        while ((length = inputStream.read(data, 0, data.length)) >= 0)
                            stream.write(data, 0, length);
                    } finally {
                        // A copy error still closes both streams, then reaches the catch below.
                        if (stream != null)
                            stream.close();
                        if (inputStream != null)
                            inputStream.close();
                    }

                    // let other apps know about this addition, so they see this
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                    // delete the original copy
                    tmp_file.delete();
                } catch (Exception e) {
                    // A failure opening, copying or closing the streams removes the new row, so
                    // the fallback below runs and the temporary file is kept for it.
                    resolver.delete(uri, null, null);
                    uri = null;
                }
            }
        } else {

            String appName = context.getResources().getString(R.string.app_name);

            // DATE_ADDED is stored in seconds since the epoch, so milliseconds are divided by
            // 1000; for example, 123456 ms gives 123.
            long current = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;

            long duration = 0;
            try {
                Uri fileUri = Uri.fromFile(tmp_file);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, fileUri);
                // The retriever gives the duration in milliseconds as text. A missing value or a
                // parse failure is printed and leaves duration at 0.
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            long fileSize = tmp_file.length();

            // Add the information collected to the values map
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, name);
            values.put(MediaStore.Audio.Media.ARTIST, appName);
            values.put(MediaStore.Audio.Media.ALBUM, "Quick Song Editor");
            values.put(MediaStore.Audio.Media.SIZE, fileSize);
            values.put(MediaStore.Audio.Media.DURATION, duration);
            if (mimeType != null)
                values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.DATE_ADDED, current);
            // The row points at the temporary file's own path, so this branch copies no bytes.
            values.put(MediaStore.Audio.Media.DATA, tmp_file.getAbsolutePath());

            // OWNER_PACKAGE_NAME exists as a column only from API 29, so older releases leave it
            // out.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, "com.example.quicksongeditor");
            }

            ContentResolver resolver = context.getContentResolver();

            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // watchout for null URI
            if (uri != null) {
                // Despite the variable name, this is the DATA column, read back to see which file
                // path the new row records.
                String authority = MediaStore.Video.VideoColumns.DATA;

                String[] projection = {authority};
                Cursor cursor = context.getContentResolver().query(uri, projection,
                        null, null, null);

                String base = null;
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(authority);
                    base = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    if (cursor != null)
                        cursor.close();
                }

                // The row is kept only if its recorded path names an existing file. Otherwise the
                // row is deleted and uri is cleared so the fallback runs.
                if (base != null && new File(base).exists()) {

                    // let other apps know about this addition, so they see this
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } else {
                    resolver.delete(uri, null, null);
                    uri = null;
                }
            }
        }

        service.createdAudioUri = uri;

        // Reached when neither storage branch kept a media-store row.
        if (service.createdAudioUri == null) {

            File destFile = new File(AppUtils.getMusicDirectory(context), tmp_file.getName());
            // When the temporary file already lives in the music directory, no copy is made and
            // the file is renamed in place below.
            if (!(destFile.getParentFile().equals(tmp_file.getParentFile()))) {

                if (!destFile.getParentFile().exists())
                    destFile.getParentFile().mkdirs();

                boolean success = true;
                try {

                    if (!destFile.exists())
                        destFile.createNewFile();

                    // try-with-resources closes both channels. The whole source size is copied,
                    // starting at offset 0.
                    try (FileChannel source = new FileInputStream(tmp_file).getChannel();
                         FileChannel destination = new FileOutputStream(destFile).getChannel()) {
                        destination.transferFrom(source, 0, source.size());
                    }
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                }

                // The temporary file is deleted only after a successful copy.
                if (success)
                    tmp_file.delete(); // delete the original
            }

            // saved file path
            path = destFile.getAbsolutePath();
            // requested name
            String outPath = this.service.audioName;
            // The extension is the text after the last dot, for example m4a from a path ending in
            // render.m4a.
            String ext = path.substring(path.lastIndexOf(".") + 1);
            File file = new File(path);
            Uri returned_uri = Uri.fromFile(file);

            try {

                outputPath = AppUtils.buildDisplayName(context, relativePath, outPath, "." + ext);

                File rename = new File(file.getParentFile(), outputPath);
                // If renaming to the built name fails, a unique name from resolveUniquePath is
                // tried. If that also fails, returned_uri stays the unrenamed file's URI.
                if (!file.renameTo(rename)) {
                    // rename failed, so build a unique name
                    String base = AppUtils.stripExtension(outputPath);
                    String newName = AppUtils.resolveUniquePath(file.getAbsolutePath(), base, ext);
                    // don't use outputPath, that was not successful
                    rename = new File(file.getParentFile(), newName);
                    if (file.renameTo(rename))
                        returned_uri = Uri.fromFile(rename);
                } else
                    returned_uri = Uri.fromFile(rename);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replaces the null URI with the file URI, which points at the renamed file when a
            // rename succeeded.
            service.createdAudioUri = returned_uri;
        }

        // Sent after every result path, including when only the fallback file exists.
        AudioCreatorService.broadcastProgress(service, 100);

        service.updateProgress(100);
    }

    @Override
    public void onStopped() {
        // A stop is reported to listeners as an error broadcast, and cancelled is not touched
        // here.
        AudioCreatorService.broadcastError(service);
    }
}
