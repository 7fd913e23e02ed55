/*
 * The Java side of the native library, which is loaded together with a one-time initialize call
 * when the class is first used. Besides the direct native calls, an instance runs one native job:
 * mode picks which call runNativeTask makes, and callback receives progress, the result, errors or
 * a stop. The static volatile cancelRequested is shared across threads. Jobs clear it at start,
 * updateJniWorkProgress returns it on each progress report, and notifyResult turns a set flag into
 * an error.
 */
package com.dranolio.quicksongeditor;

import android.content.Context;
import android.os.Handler;

import app.audio2.EncodeTask;

import com.dranolio.audio.RawAudioInfo;

import java.nio.ByteBuffer;

public class JNI {
    public static final Object lock = new Object();
    public static volatile boolean cancelRequested = false;

    public interface JniCallback {
        void onResult(String results);
        void onProgress(int progress);
        void onError(String error);
        void onStopped();
    }

    /**
     * 0 reads raw samples, 1 reads frame gains and 2 renders; it must be set before runNativeTask
     * runs.
     */
    public int mode = 0;
    public JniCallback callback = null;
    public final Handler handler = new Handler();

    public JNI(Context context) {

    }

    public static void dispatchResult(JNI jni, String result, String arg) {
        jni.notifyResult(result, arg);
    }

    public native RawAudioInfo getRawAudioInfo(int edition);
    public final native int getRawSamplesJni(ByteBuffer buffer, int start, int frames);
    public static native int getGainStep(int[] avgGains, int frames);
    public native static int setAudioSources(String[] filenames, int[] startMillis);
    public native static void releaseResource(String filename);
    public native static int releaseAudioVideoSources(int seconds, boolean videoMode);
    public native static boolean isSourceLoaded(String filepath);
    static {
        System.loadLibrary("native");
        JNI.initialize();
    }

    public native static void initialize();
    public native int renderAudio(String outputPath);
    public static native void stopItJni(boolean updateCallback);
    public native static void updateTrimsArray(int[] trimPairs, int trimCount, int edition);
    public native static void updateGlobalVolume(float[] globalVol, int displacement);
    public native static void updateFiltersArray(float[] filters, int filterCount, int edition);
    public static native boolean seekAudioSample(int location, int mode, int[] locationsArray);
    public final native int getFrameGainsJni(ByteBuffer gainsBuffer, int step, int edition);

    // Async part of JNI
    public void loadRawSamplesAsync(ByteBuffer buffer, int start, int frames, JniCallback callback) {
        mode = 0;
        this.callback = callback;

        // Packed in the order runNativeTask expects for mode 0: buffer, start, frame count.
        Object[] args = new Object[]{buffer, start, frames};
        cancelRequested = false;
        JNI.stopItJni(false);
        // The work runs on a new thread, so the caller returns at once.
        new Thread(new EncodeTask(this, args)).start();
    }

    public boolean updateJniWorkProgress(int progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
        // Returning the flag tells the caller of each progress report whether a cancel was
        // requested.
        return cancelRequested;
    }

    public final void notifyResult(final String result, final String arg) {
        if (callback != null) {
            // A cancel set during the job turns any result into onError with the raw result.
            if (cancelRequested) {
                callback.onError(result);
            } else {
                int resultCode = 0;
                // A numeric result becomes a code, and -100 means stopped. Any other code, or a
                // non-numeric result, reports success with arg.
                if (result.matches("[-+]?\\d*\\.?\\d+")) {
                    resultCode = Integer.parseInt(result);
                }
                if (resultCode == -100) {
                    callback.onStopped();
                } else {
                    callback.onResult(arg);
                }
            }
        }
    }

    // General wrapper for JNI method call.
    public final String runNativeTask(Object... args) {
        String result = "";

        switch (mode) {
            case 0: // loadRawSamplesAsync.
                result = String.valueOf(
                    getRawSamplesJni((ByteBuffer) args[0],
                    (int) args[1], (int) args[2]));
                break;
            case 1: // getFrameGainsJni.
                // The native return value is dropped, so this mode returns the initial result.
                getFrameGainsJni((ByteBuffer) args[0],
                        (int) args[1], (int) args[2]);
                break;
            case 2: // renderAudio.
                result = String.valueOf(renderAudio((String) args[0]));
                break;
        }
        return result;
    }
}
