/*
 * Checks VoiceActivityDetector on generated audio: a tone followed by silence, pure silence, quiet
 * Gaussian hiss and null input, plus the rootMeanSquare and softClip helpers on fixed values.
 */
package com.sylenix.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VoiceActivityDetectorTest {
    @Test
    public void loudToneIsSpeechAndTrailingSilenceIsCounted() {
        VoiceActivityDetector detector = new VoiceActivityDetector();
        float[] audio = Audio.join(Audio.tone(300, 0.5), Audio.silence(0.3));
        VoiceActivityDetector.DetectionResult result = detector.detect(audio, audio.length);
        assertTrue(result.hasSpeech);
        assertFalse(result.endsWithSpeech);
        // The counts assume Audio makes 16000 samples per second: 0.5 of tone gives 8000 speech
        // samples and 0.3 of silence gives 4800 trailing ones.
        assertEquals(8000, result.speechSamples);
        assertEquals(4800, result.trailingSilence);
        assertTrue(result.level > 0.2);
    }

    @Test
    public void silenceAndQuietNoiseAreNotSpeech() {
        VoiceActivityDetector detector = new VoiceActivityDetector();
        float[] silence = Audio.silence(1);
        VoiceActivityDetector.DetectionResult result = detector.detect(silence, silence.length);
        assertFalse(result.hasSpeech);
        // With no speech at all, every sample counts as trailing silence.
        assertEquals(16000, result.trailingSilence);
        java.util.Random random = new java.util.Random(7);
        float[] hiss = new float[16000];
        // Hiss with a standard deviation of 0.01, seeded so each run gets the same samples, must
        // not count as speech.
        for (int i = 0; i < hiss.length; i++) hiss[i] = (float) (0.01 * random.nextGaussian());
        assertFalse(detector.detect(hiss, hiss.length).hasSpeech);
        // A null buffer gives a result without speech rather than throwing, whatever length is
        // passed.
        assertFalse(detector.detect(null, 10).hasSpeech);
    }

    @Test
    public void rmsAndSoftClipRules() {
        // The window here is -0.5 and NaN; the expected RMS of 0.5/√2 ≈ 0.354 holds only if NaN
        // adds zero but still counts toward the divisor.
        assertEquals(0.5f, VoiceActivityDetector.rootMeanSquare(new float[] {0.5f, -0.5f, Float.NaN, 0.5f, 0.5f}, 1, 2) * (float) Math.sqrt(2), 1e-6f);
        // A window starting past the end of the array gives 0.
        assertEquals(0f, VoiceActivityDetector.rootMeanSquare(new float[] {1f}, 1, 1), 0f);
        // softClip leaves 0.5 unchanged, bends -1 to about -0.937, caps large input at 0.99 and
        // maps infinity to 0.
        assertEquals(0.5f, VoiceActivityDetector.softClip(0.5f), 0f);
        assertEquals(-0.937f, VoiceActivityDetector.softClip(-1f), 0.001f);
        assertEquals(0.99f, VoiceActivityDetector.softClip(50f), 1e-6f);
        assertEquals(0f, VoiceActivityDetector.softClip(Float.POSITIVE_INFINITY), 0f);
    }
}
