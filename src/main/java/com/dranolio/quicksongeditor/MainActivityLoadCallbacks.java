/*
 * Holds the two targets of one audio load: the progress dialog it updates and closes, and the
 * listener told the outcome. Both fields are final and set once by the constructor, so one
 * instance serves exactly one load.
 */
package com.dranolio.quicksongeditor;

import app.audio2.AudioLoader;
import app.dialog.ProgressDialog;

/**
 * What an AudioLoader started by MainActivity.loadAudioFile reports to: the progress dialog it
 * updates and closes, and the listener that gets the loaded path.
 */
public class MainActivityLoadCallbacks implements AudioLoader.LoadCallback {

    public final ProgressDialog progressDialog;
    public final LoadListener loadListener;

    public MainActivityLoadCallbacks(ProgressDialog progressDialog, LoadListener loadListener) {
        this.progressDialog = progressDialog;
        this.loadListener = loadListener;
    }

    /**
     * The success flag and a null path tell the listener whether to open the audio or fall back.
     */
    public interface LoadListener {
        // path is null when the load failed or was cancelled.
        void onAudioLoaded(String path, boolean success);
    }
}
