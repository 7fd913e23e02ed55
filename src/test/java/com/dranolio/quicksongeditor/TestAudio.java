/*
 * Lays out the 44-byte little-endian RIFF/WAVE header and the samples in one buffer, then writes
 * it in a single call.
 */
package com.dranolio.quicksongeditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes 16-bit PCM WAV files for the tests: a tone whose amplitude is given per second. */
public final class TestAudio {
    private TestAudio() {}

    /**
     * For example, rate 8000, 1 channel and two amplitudes give 16000 frames, 32000 data bytes and
     * a RIFF size of 36 + 32000 = 32036. The sizes are int, and an amplitude above 32767 wraps in
     * the short cast.
     */
    public static File wav(File file, int rate, int channels, int... amplitudePerSecond) throws IOException {
        int frames = rate * amplitudePerSecond.length;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++) {
            // Draws a 440 Hz sine; i / rate picks that second's amplitude, and every channel gets
            // the same sample.
            short s = (short) (amplitudePerSecond[i / rate] * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) b.putShort(s);
        }
        // Parent folders are created first, so callers may name any new path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
