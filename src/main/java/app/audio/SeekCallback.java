/*
 * Completes the seek load that readSamples issues into bufferB. It sets the next start one buffer
 * past the requested frame, sets lastPosition one chunk before it, and sets bufferB's load as the
 * one to read from next.
 */
package app.audio;

import com.dranolio.quicksongeditor.JNI;

public class SeekCallback implements JNI.JniCallback {
    public final AudioSampleSource owner;
    public final int index;

    public SeekCallback(AudioSampleSource owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onResult(String result) {
        owner.nextStartA = owner.lastRequested + index;
        synchronized (owner.lock) {
            // Makes lastRequested - lastPosition equal one chunk, so the retried request passes
            // the sequential check.
            owner.lastPosition = owner.lastRequested - (owner.minBufferSize / (owner.channels * 2));
            owner.activeBuffer = owner.bufferA;
            // -1 makes the next index >= bufferStart, forcing a swap onto bufferB.
            owner.bufferStart = -1;
            owner.loadPending = false;
            owner.loading = false;
        }
    }
}
