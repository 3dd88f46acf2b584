/*
 * Builds 16 kHz float sample arrays for tests: sine tones at amplitude 0.4, zero-filled silence,
 * and the concatenation of parts. ASSETS and OPENER resolve model assets from the same
 * speech.assets folder that the example uses.
 */
package com.sylenix.speech;

import java.io.File;
import java.io.FileInputStream;

/** Test audio at 16 kHz: tones and silence, joined. */
final class Audio {
    static final File ASSETS = new File(System.getProperty("speech.assets", "target/assets"));
    static final SpeechModelCache.AssetOpener OPENER = name -> new FileInputStream(new File(ASSETS, name));

    private Audio() {
    }

    static float[] tone(double hz, double seconds) {
        // The sample count truncates, so 0.05 s gives 800 samples and 0.02 s gives 320.
        float[] out = new float[(int) (seconds * 16000)];
        for (int i = 0; i < out.length; i++) out[i] = (float) (0.4 * Math.sin(2 * Math.PI * hz * i / 16000));
        return out;
    }

    static float[] silence(double seconds) {
        return new float[(int) (seconds * 16000)];
    }

    /**
     * The parts are copied in order into one new array; calling it with no parts gives an empty
     * array.
     */
    static float[] join(float[]... parts) {
        int length = 0;
        for (float[] part : parts) length += part.length;
        float[] out = new float[length];
        int offset = 0;
        for (float[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
