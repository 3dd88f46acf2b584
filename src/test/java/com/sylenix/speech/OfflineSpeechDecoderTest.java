/*
 * Exercises OfflineSpeechDecoder without a model. A counting SegmentDecoder answers "w1", "w2",
 * and so on, and records each length it is asked to decode. The tests cover a sentence committed
 * by trailing silence, the padded decode on finish, dropping faint audio, the cancel and failure
 * exceptions, the static PCM, energy, cut-point and text-joining helpers, and AudioAccumulator's
 * warm-up, joining and polling limits.
 */
package com.sylenix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfflineSpeechDecoderTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> decodedLengths = new ArrayList<>();
    /** Answers "w1", "w2", ... and records each decoded length. */
    private final OfflineSpeechDecoder.SegmentDecoder counting = (pcm, length, prefix) -> {
        decodedLengths.add(length);
        // The token array holds the call number.
        return new OfflineSpeechDecoder.DecodeResult("w" + decodedLengths.size(), new int[] {decodedLengths.size()});
    };

    /**
     * Marks the chunk as speech, with the given count of trailing samples and a speech length
     * equal to the rest; 1 s of silence with trailing 16000 therefore has speech length 0.
     */
    private static void feedChunk(OfflineSpeechDecoder decoder, float[] chunk, int trailing, List<String> emitted,
                                  OfflineSpeechDecoder.SegmentDecoder segmentDecoder) {
        decoder.feed(chunk, true, trailing, chunk.length - trailing, 0.001f, false,
                () -> true, () -> true, null, segmentDecoder, emitted::add);
    }

    @Test
    public void silenceCommitsASentenceAndFinishDecodesThePaddedRest() {
        OfflineSpeechDecoder decoder = new OfflineSpeechDecoder();
        List<String> emitted = new ArrayList<>();
        feedChunk(decoder, Audio.tone(300, 1), 0, emitted, counting);
        assertTrue(decodedLengths.isEmpty());
        // One second of trailing silence commits the tone and silence together as a single
        // 32000-sample decode that emits "w1".
        feedChunk(decoder, Audio.silence(1), 16000, emitted, counting);
        assertEquals(List.of(32000), decodedLengths);
        assertEquals(List.of("w1"), emitted);
        feedChunk(decoder, Audio.tone(3000, 1), 0, emitted, counting);

        assertEquals("w1 w2", decoder.finish(() -> true, null, counting));
        // On finish the remaining 16000 samples are decoded with 3200 more (0.2 s), and the texts
        // are joined with a space.
        assertEquals(List.of(32000, 16000 + 3200), decodedLengths);
    }

    @Test
    public void quietAudioIsHeldBackAndDropped() {
        OfflineSpeechDecoder decoder = new OfflineSpeechDecoder();
        List<String> emitted = new ArrayList<>();
        float[] faint = Audio.tone(300, 0.05);
        // The 800-sample tone, scaled to amplitude 0.02, is declared as speech of length 400.
        for (int i = 0; i < faint.length; i++) faint[i] *= 0.05f;
        decoder.feed(faint, true, 0, 400, 0.001f, false, () -> true, () -> true, null, counting, emitted::add);
        decoder.feed(Audio.silence(0.2), false, 3200, 0, 0.001f, false, () -> true, () -> true, null, counting, emitted::add);
        assertEquals("", decoder.finish(() -> true, null, counting));
        // The faint audio is held back and then dropped, so the decoder is never called.
        assertTrue(decodedLengths.isEmpty());
    }

    @Test
    public void cancelledOrFailedDecodesThrow() {
        OfflineSpeechDecoder decoder = new OfflineSpeechDecoder();
        feedChunk(decoder, Audio.tone(300, 1), 0, new ArrayList<>(), counting);
        try {
            // A false continue callback throws DecodeCancelledException; the same decoder is then
            // finished again, and a segment decoder that returns null throws
            // DecodeFailedException.
            decoder.finish(() -> false, null, counting);
            fail();
        } catch (OfflineSpeechDecoder.DecodeCancelledException expected) {
        }
        try {
            decoder.finish(() -> true, null, (pcm, length, prefix) -> null);
            fail();
        } catch (OfflineSpeechDecoder.DecodeFailedException expected) {
        }
    }

    @Test
    public void pcmEnergyCutAndJoinRules() {
        // Samples are little-endian signed 16-bit divided by 32768: bytes 00 80 give -32768, or
        // -1; ff 7f give 32767; 01 00 give 1.
        assertArrayEquals(new float[] {-1f, 32767 / 32768f, 1 / 32768f},
                OfflineSpeechDecoder.pcm16ToFloat(new byte[] {0, (byte) 0x80, (byte) 0xff, 0x7f, 1, 0}), 0f);
        // An odd byte count gives null.
        assertNull(OfflineSpeechDecoder.pcm16ToFloat(new byte[3]));

        assertTrue(OfflineSpeechDecoder.hasSpeechEnergy(Audio.tone(300, 0.1), 1600, 0.001f));
        assertFalse(OfflineSpeechDecoder.hasSpeechEnergy(Audio.silence(1), 16000, 0.001f));
        // A 20 ms tone between half-second silences is enough at threshold 0.001 but not at 0.1.
        float[] blip = Audio.join(Audio.silence(0.5), Audio.tone(300, 0.02), Audio.silence(0.5));
        assertTrue(OfflineSpeechDecoder.hasSpeechEnergy(blip, blip.length, 0.001f));
        assertFalse(OfflineSpeechDecoder.hasSpeechEnergy(blip, blip.length, 0.1f));

        float[] flat = Audio.tone(300, 4);
        // With no pause the cut is at the end of the audio.
        assertEquals(flat.length, OfflineSpeechDecoder.findCutPoint(flat, flat.length));
        float[] paused = Audio.join(Audio.tone(300, 3), Audio.silence(0.3), Audio.tone(300, 0.7));
        int cut = OfflineSpeechDecoder.findCutPoint(paused, paused.length);
        // The cut must fall inside the 0.3 s pause, between samples 48000 and 52800.
        assertTrue(cut > 48000 && cut < 52800);

        // A space follows the Latin period, CJK text joins without one, an empty first part gives
        // the second, and a null second part returns the first unchanged.
        assertEquals("Hi. there", OfflineSpeechDecoder.joinText("Hi.", "there"));
        assertEquals("你好世界", OfflineSpeechDecoder.joinText("你好", "世界"));
        assertEquals("a", OfflineSpeechDecoder.joinText("", "a"));
        assertEquals("a ", OfflineSpeechDecoder.joinText("a ", null));
    }

    @Test
    public void accumulatorSkipsWarmupJoinsChunksAndLimitsPolling() throws IOException {
        OfflineSpeechDecoder.AudioAccumulator accumulator = new OfflineSpeechDecoder.AudioAccumulator(new VoiceActivityDetector());
        // The first 320-sample push is refused and leaves nothing pending; later pushes are
        // accepted.
        assertFalse(accumulator.push(Audio.tone(300, 0.02), 320));
        assertFalse(accumulator.hasPending());
        assertNull(accumulator.pollEnergy(0));
        float[] tone = Audio.tone(300, 0.5);
        assertTrue(accumulator.push(tone, tone.length));
        assertTrue(accumulator.push(Audio.silence(0.25), 4000));
        assertTrue(accumulator.hasPending());

        // At 1 s the level is that of the most recent chunk, which is silence.
        Double level = accumulator.pollEnergy(1_000_000_000L);
        assertEquals(0.0, level, 1e-9); // the latest chunk, silence
        accumulator.push(tone, tone.length);
        // A poll 40 ms after the previous one returns null, while one 50 ms after it returns the
        // tone's level.
        assertNull(accumulator.pollEnergy(1_040_000_000L));
        assertTrue(accumulator.pollEnergy(1_050_000_000L) > 0.2);

        OfflineSpeechDecoder.AudioAccumulator.AudioChunk chunk = accumulator.drain();
        // The drained chunk joins 8000 + 4000 + 8000 = 20000 samples, and its speech length of
        // 16000 counts both tones but not the silence.
        assertEquals(20000, chunk.audio.length);
        assertTrue(chunk.speechDetected);
        assertEquals(16000, chunk.speechLength);
        assertFalse(accumulator.hasPending());
        // Draining is one-shot: nothing pending gives null.
        assertNull(accumulator.drain());
        try {
            // A push of 512001 samples is over the limit and throws IOException.
            accumulator.push(new float[512_001], 512_001);
            fail();
        } catch (IOException expected) {
        }
    }
}
