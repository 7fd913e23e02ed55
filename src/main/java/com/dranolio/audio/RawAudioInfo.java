/*
 * Plain holder of the loaded audio's format, with the duration and the player buffer size derived
 * from its fields.
 */
package com.dranolio.audio;

/**
 * Format of the loaded audio, filled in by the native JNI.getRawAudioInfo.
 */
public class RawAudioInfo {
    // Frames of the unedited audio
    public int estimatedNumSamples;
    public int nChannels;
    public int sampleRate;
    // Frames per waveform unit
    public int frameSize = 1024;

    public float getDurationInSecs() {
        // Uses float division, e.g. 441000 frames at 44100 Hz give 10.0. A zero sampleRate yields
        // Infinity or NaN, not an exception.
        return estimatedNumSamples / (float) sampleRate;
    }

    /**
     * Rounds a player buffer size in bytes up to whole frameSize blocks of 16-bit frames. 176400
     * bytes of stereo give 180224, which is 44 blocks.
     */
    public int getRecommendedPlayerBufferSize(int minSize) {
        // Two bytes per 16-bit sample, so one stereo unit is 1024 * 2 * 2 = 4096 bytes.
        int unit = frameSize * nChannels * 2;
        return (minSize + unit - 1) / unit * unit;
    }
}
