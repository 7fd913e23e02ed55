/*
 * Starts the background decode of the editor's audio into a reduced array. It picks gainStep from
 * the duration and allocates a direct buffer of four bytes per entry. It then sets the JNI mode
 * and a DecodeCallback and runs EncodeTask on a new thread, and the results come back through
 * DecodeCallback. When no audio info is present, it only shows a toast.
 */
package app.audio;

import android.widget.Toast;

import app.audio2.EncodeTask;

import com.dranolio.audio.RawAudioInfo;
import com.dranolio.quicksongeditor.JNI;

import java.nio.ByteBuffer;

public class LoadAudioTask implements Runnable {
    // Params
    public final TrackEditor editor;

    /**
     * Ctor
     *
     * @param editor editor
     */
    public LoadAudioTask(TrackEditor editor) {
        this.editor = editor;
    }

    @Override
    public void run() {
        AudioSampleSource source = editor.project;
        int edition = editor.editMode;

        if (source.audioInfo != null) {

            RawAudioInfo info = source.audioInfo;
            float minutes = (info.getDurationInSecs() / 60.0f);

            // 45 minutes gives 8, 90 minutes gives 16, and 30 minutes or less gives 4.
            if (minutes > 60)
                source.gainStep = 16;
            else if (minutes > 30)
                source.gainStep = 8;
            else
                source.gainStep = 4;

            // Entries are estimatedNumSamples / frameSize / gainStep, truncated at each division:
            // 1000000 / 4 / 4 = 62500 entries, or 250000 bytes.
            ByteBuffer buffer = source.rawBuffer =
                    ByteBuffer.allocateDirect(4 * ((info.estimatedNumSamples
                            / info.frameSize / source.gainStep)));
            JNI jni = source.jni;
            int step = source.gainStep;
            DecodeCallback callback = new DecodeCallback(source);
            jni.mode = 1;
            jni.callback = callback;
            Object[] args = {buffer, step, edition};
            // The shared cancel flag and native stop state are reset before the new job starts.
            JNI.cancelRequested = false;
            JNI.stopItJni(false);
            new Thread(new EncodeTask(jni, args)).start();
        } else {
            Toast.makeText(source.activity, "Something went wrong! :/",
                    Toast.LENGTH_LONG).show();
        }
    }
}
