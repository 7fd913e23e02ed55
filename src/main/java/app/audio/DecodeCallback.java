/*
 * Receives native callbacks for the decode started by LoadAudioTask. Progress is stored on the
 * source and shown through progressUpdater, and errors post UpdateRunnable. On result it copies
 * rawBuffer into decoded, drops rawBuffer, and gives the editor a new AudioPlayer before running
 * TrackEditor.LoadTask.
 */
package app.audio;

import com.dranolio.quicksongeditor.JNI;

public class DecodeCallback implements JNI.JniCallback {
    public final AudioSampleSource source;

    public DecodeCallback(AudioSampleSource source) {
        this.source = source;
    }

    @Override
    public void onProgress(int result) {
        if (source.listener != null) {
            source.progress = result;
            source.activity.runOnUiThread(source.progressUpdater);
        }
    }

    @Override
    public void onError(String result) {
        if (source.listener != null) {
            ((ListenerAdapter) source.listener).editor.activity.runOnUiThread(new UpdateRunnable((ListenerAdapter) source.listener));
        }
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onResult(String result) {
        // Four bytes per int, matching the 4 bytes per entry allocated by LoadAudioTask.
        source.decoded = new int[source.rawBuffer.capacity() / 4];
        source.rawBuffer.asIntBuffer().get(source.decoded);
        source.rawBuffer.clear();
        source.rawBuffer = null;

        if (source.listener != null) {
            ((ListenerAdapter) source.listener).editor.player = new AudioPlayer(source);
            new TrackEditor.LoadTask(((ListenerAdapter) source.listener).editor, null).execute();
        }
    }
}
