/*
 * Tests MelStream's incremental feeding. A longer buffer that keeps the same prefix reuses earlier
 * frames and still matches a fresh stream. A changed prefix or an input too short for one frame
 * makes it start over at offset 0.
 */
package com.sylenix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class MelSpectrogramTest {
    @Test
    public void longerBufferReusesThePrefixAndMatchesAFreshStream() {
        MelSpectrogram mel = new MelSpectrogram();
        MelSpectrogram.MelStream stream = mel.new MelStream();
        float[] audio = Audio.join(Audio.tone(300, 1), Audio.silence(2.5));

        // Feeding 32000 samples (2 s) gives 200 frames of 128 bins, so 1 s of audio makes 100
        // frames, and the whole 3.5 s buffer makes 350.
        MelSpectrogram.MelResult first = stream.feed(audio, 32000);
        assertEquals(200, first.mel.frames);
        assertEquals(128, first.mel.bins);
        assertEquals(0, first.offset);

        MelSpectrogram.MelResult grown = stream.feed(audio, audio.length);
        MelSpectrogram.MelResult fresh = mel.new MelStream().feed(audio, audio.length);
        assertEquals(350, grown.mel.frames);
        assertEquals(100, grown.offset);
        assertArrayEquals(fresh.mel.values, grown.mel.values, 1e-6f);
        assertArrayEquals(Arrays.copyOf(first.mel.values, 100 * 128), Arrays.copyOf(grown.mel.values, 100 * 128), 0f);
    }

    @Test
    public void changedPrefixOrTooShortInputStartsOver() {
        MelSpectrogram.MelStream stream = new MelSpectrogram().new MelStream();
        float[] audio = Audio.tone(300, 3);
        stream.feed(audio, audio.length);
        float[] changed = audio.clone();
        changed[5] = 0.9f;
        // Changing a single sample at index 5 is enough to restart at offset 0.
        assertEquals(0, stream.feed(changed, changed.length).offset);
        // 319 samples make no frame, and the full feed after it starts again at offset 0.
        assertEquals(0, stream.feed(audio, 319).mel.frames);
        assertEquals(0, stream.feed(audio, audio.length).offset);
    }
}
