/*
 * Renders the edited audio as a foreground job on the IntentService worker thread. onHandleIntent
 * builds the progress notification and takes a partial wake lock. It then sets a JNI instance to
 * render mode with an ExportCallback bound to this service and blocks in runNativeTask until the
 * native render returns. The outcome goes out as a local broadcast on the int_from_converter
 * action, whose audio_progress extra carries -1000 for success, -2000 for error and -3000 for
 * cancellation, and other values come from broadcastProgress. The static cancel flag in JNI links
 * onTaskRemoved to the running render.
 */
package com.dranolio.quicksongeditor;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.audio2.ExportCallback;
import app.edition.EditionFragment;

import java.util.ArrayList;

public class AudioCreatorService extends IntentService {
    public static int progressNotificationId = 2;
    /**
     * Kept apart from the foreground id 198234, so stopForeground(true) does not remove the
     * completion notice.
     */
    public static int completionNotificationId = 198235;

    public static boolean showCompletionNotice = true;

    public boolean cancelled = false;
    /**
     * Last percentage shown; repeats are skipped so the same notification is not posted again.
     */
    public int lastProgress = -1;
    public NotificationCompat.Builder progressBuilder = null;
    public NotificationManager notificationManager = null;
    public PowerManager.WakeLock wakeLock = null;

    public String inputPath = "";
    public String audioName = "";
    public String mimeType = "";
    public static boolean renderPaused = false;
    public Uri createdAudioUri = null;

    @SuppressWarnings("deprecation")
    public AudioCreatorService() {
        super("AudioConverter");
    }

    public void updateProgress(int progress) {
        // Posts under 198234, the foreground id, so it replaces the foreground notification
        // instead of adding one; the builder is created on first use.
        if (progress != lastProgress) {
            if (progressBuilder == null) {
                createProgressNotification();
            }
            progressBuilder.setContentTitle(audioName);
            progressBuilder.setContentText(getResources().getString(R.string.rendering) + progress + "%");
            progressBuilder.setProgress(100, progress, false);
            notificationManager.notify(198234, progressBuilder.build());
            lastProgress = progress;
        }
    }

    public final void createProgressNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("int_from_converter", 1);
        resultIntent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT: the completion intent below matches this one,
        // so the platform reuses a single PendingIntent and replaces its extras with the latest
        // ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from API 26; below that NotificationCompat ignores the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_name);
            CharSequence desc = getString(R.string.rendering);
            NotificationChannel channel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(desc.toString());
            // A null sound keeps each progress update silent.
            channel.setSound(null, null);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_01");
        builder.setSmallIcon(R.drawable.ic_stat_converting);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle("");
        builder.setContentText(getResources().getString(R.string.rendering) + "0%");
        builder.setProgress(100, 0, false);

        progressBuilder = builder;
        // Set here because updateProgress and the completion notice use it, so this method must
        // run before either of them.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        // startForeground needs a built notification, so the builder is created first.
        createProgressNotification();
        startForeground(198234, progressBuilder.build());

        Context context = getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).getInt("last_converted", -1);

        // The list must hold at least three entries: render path, audio name and mime type.
        ArrayList<String> params = workIntent.getStringArrayListExtra("audioParams");
        inputPath = params.get(0);
        audioName = params.get(1);
        mimeType = params.get(2);
        cancelled = false;

        // The partial wake lock keeps the CPU running with the screen off, and the timeout frees
        // it after 55 minutes even if the render is still going.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuickSongEditor:CreatorWakeLock");
            wakeLock.acquire(55 * 60000);  // at most 55 minutes
        }

        JNI jni = new JNI(context);
        ExportCallback callback = new ExportCallback(this);
        // Render synchronously, reporting through the callback
        jni.mode = 2;
        JNI.seekAudioSample(0, EditionFragment.defaultMode, EditionFragment.locationBuffer);
        jni.callback = callback;
        // The cancel flag is cleared before starting, so a cancel left from an earlier job is not
        // reported for this one.
        JNI.cancelRequested = false;
        JNI.stopItJni(false);
        // Mode 2 makes runNativeTask call renderAudio with inputPath. This blocks the worker until
        // the render returns, and notifyResult then routes the result to the callback.
        jni.notifyResult(jni.runNativeTask(inputPath), inputPath);
        // Read after the render so that a cancel set by onTaskRemoved during it is seen.
        cancelled = JNI.cancelRequested;
        MainActivity.setRendering(context, false);

        releaseWakeLock();
        if (cancelled) {
            Intent resultIntent = new Intent("int_from_converter");
            Bundle bundle = new Bundle();
            bundle.putInt("audio_progress", -3000);
            resultIntent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        } else {
            Intent resultIntent = new Intent("int_from_converter");
            Bundle bundle = new Bundle();
            Uri uri = createdAudioUri;
            // A success broadcast carries the created URI as a string, or a null string extra when
            // none was set.
            String uriString = uri != null ? uri.toString() : null;
            bundle.putInt("audio_progress", -1000);
            bundle.putString("created_audio_uri", uriString);
            resultIntent.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }

        // Completed Notice
        if (!showCompletionNotice && !cancelled) {
            if (progressBuilder == null) {
                createProgressNotification();
            }

            // Pendingintent go to MainAcitivity always
            Intent resultIntent = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("int_from_converter", 2); // 2 for completed
            resultIntent.putExtras(bundle);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            progressBuilder.setContentIntent(pendingIntent);
            progressBuilder.setAutoCancel(true);
            progressBuilder.setContentTitle(getResources().getString(R.string.completed));
            progressBuilder.setContentText(getResources().getString(R.string.successfully_completed));
            // Max 0 and progress 0 remove the progress bar from the reused builder.
            progressBuilder.setProgress(0, 0, false);
            notificationManager.notify(completionNotificationId, progressBuilder.build());
        }

        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Force cancellation when the task is removed
        JNI.cancelRequested = true;
        JNI.stopItJni(true);
        // The rendering flag is cleared at once, since the worker may still be blocked in the
        // render.
        MainActivity.setRendering(getApplicationContext(), false);
        stopForeground(true);
        releaseWakeLock();
    }

    /**
     * Error code -2000 on the same action the worker uses for its results.
     */
    public static void broadcastError(AudioCreatorService service) {
        Intent intent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress", -2000);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Sends the value unchanged as audio_progress on the shared action.
     */
    public static void broadcastProgress(AudioCreatorService service, int progress) {
        Intent intent = new Intent("int_from_converter");
        Bundle bundle = new Bundle();
        bundle.putInt("audio_progress", progress);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    public final void releaseWakeLock() {
        // The lock is released only while held; on an exception the error is printed and the field
        // is kept.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                wakeLock = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
