/*
 * Runs Qwen3AsrEngine against the model extracted from the test assets, which the assertions
 * expect to hear a 300 Hz tone as "low" and a 3000 Hz tone as "high". The tests cover language
 * hints, silence, an empty length and cancellation, state reused across a growing buffer and
 * cleared by reset, history tokens fed as context, and a closed engine. They also check the static
 * language, frame-count, repetition and half-float helpers. The last tests join the engine to
 * OfflineSpeechDecoder and AudioAccumulator through segments() and trimmer().
 */
package com.sylenix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Qwen3AsrEngineTest {
    /**
     * The folder lasts for the whole class, so the model extracted once in extract() serves every
     * test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File modelDir;
    private Qwen3AsrEngine engine;

    @BeforeClass
    public static void extract() throws Exception {
        modelDir = SpeechModelCache.extractModelTo(folder.getRoot(), Audio.OPENER);
    }

    @Before
    public void open() throws Exception {
        // Each test gets its own engine, which close() shuts in @After.
        engine = new Qwen3AsrEngine(modelDir, SpeechModelCache.readHotwords(Audio.OPENER), 1, 0, 0);
    }

    @After
    public void close() {
        engine.close();
    }

    private String text(Qwen3AsrEngine asr, float[] audio, int length, String language) throws OrtException {
        return asr.transcribe(audio, length, null, language, () -> true).text;
    }

    /** The engine joined to the sentence decoder, as the app joins them. */
    private OfflineSpeechDecoder.SegmentDecoder segments() {
        // OrtException is checked and the SegmentDecoder lambda cannot throw it, so it is rethrown
        // unchecked.
        return (pcm, length, prefix) -> {
            try {
                return engine.transcribe(pcm, length, prefix, null, () -> true);
            } catch (OrtException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private OfflineSpeechDecoder.TokenTrimmer trimmer() {
        return (tokens, window) -> engine.decodeTokens(tokens, window, false);
    }

    @Test
    public void tonesAreHeardAsWords() throws Exception {
        float[] low = Audio.tone(300, 1.5);
        float[] high = Audio.tone(3000, 1.5);
        // The language hint may be null, "en", "auto" or "English" and the words still come
        // through.
        assertEquals("low", text(engine, low, low.length, null));
        assertEquals("high", text(engine, high, high.length, "en"));
        assertEquals("high", text(engine, high, high.length, "auto"));
        float[] both = Audio.join(high, Audio.silence(0.5), low);
        assertEquals("high low", text(engine, both, both.length, "English"));
        assertEquals("", text(engine, Audio.silence(2), 32000, null));
        // A length of 0 gives "" even though samples are present, and a false continue callback
        // gives null.
        assertEquals("", text(engine, low, 0, null));
        assertNull(engine.transcribe(low, low.length, null, null, () -> false));
    }

    @Test
    public void growingBufferReusesStateAndMatchesAFreshEngine() throws Exception {
        // The buffer is 2 s low, 7.5 s silence and 1.5 s high: 176000 samples. It is decoded at
        // 144000 samples, then at 147200, then in full.
        float[] audio = Audio.join(Audio.tone(300, 2), Audio.silence(7.5), Audio.tone(3000, 1.5));
        assertEquals("low", text(engine, audio, 9 * 16000, null));
        assertEquals("low", text(engine, audio, 9 * 16000 + 3200, null));
        String grown = text(engine, audio, audio.length, null);
        try (Qwen3AsrEngine fresh = new Qwen3AsrEngine(modelDir, "", 1, 0, 0)) {
            // The engine that saw the shorter prefixes must agree with a fresh engine without
            // hotwords.
            assertEquals(text(fresh, audio, audio.length, null), grown);
        }
        assertEquals("low high", grown);
        // After reset the full buffer is decoded again from scratch with the same result.
        engine.reset();
        assertEquals("low high", text(engine, audio, audio.length, null));
    }

    @Test
    public void historyTokensAreFedAsContext() throws Exception {
        float[] high = Audio.tone(3000, 1.5);
        BpeTokenizer tokenizer = BpeTokenizer.loadFromDir(new File(modelDir, "tokenizer"));
        int[] context = tokenizer.encode("language English<asr_text>");
        OfflineSpeechDecoder.DecodeResult result = engine.transcribe(high, high.length, context, null, () -> true);
        int[] expected = Arrays.copyOf(context, context.length + 1);
        expected[context.length] = tokenizer.encode("high")[0];
        // The result tokens start with the context ids followed by the single "high" token, while
        // the text leaves the context out.
        assertArrayEquals(expected, result.tokens);
        assertEquals("high", result.text);
    }

    @Test
    public void closedEngineAnswersNull() throws Exception {
        engine.close();
        // A second close is allowed, and transcribing after close returns null rather than
        // throwing.
        engine.close();
        assertNull(engine.transcribe(Audio.tone(300, 1), 16000, null, null, () -> true));
    }

    @Test
    public void languageAndTokenRules() {
        // Input is trimmed and a region suffix such as _US is dropped; "auto" and unknown codes
        // give null.
        assertEquals("English", Qwen3AsrEngine.normalizeLanguage(" en_US "));
        assertEquals("Cantonese", Qwen3AsrEngine.normalizeLanguage("yue"));
        assertNull(Qwen3AsrEngine.normalizeLanguage("auto"));
        assertNull(Qwen3AsrEngine.normalizeLanguage("xx-YY"));
        assertEquals("<|audio_end|><|im_end|>\n<|im_start|>assistant\nlanguage German<asr_text>",
                Qwen3AsrEngine.buildLanguagePrompt("de"));
        assertFalse(Qwen3AsrEngine.buildLanguagePrompt(null).contains("language"));

        assertEquals(33, Qwen3AsrEngine.encoderFrameCount(250, 100));
        assertEquals(0, Qwen3AsrEngine.encoderFrameCount(0, 100));
        int[] loop = new int[100];
        // 36 distinct ids followed by 64 entries alternating 0 and 1 count as repetitive at length
        // 100 but not at length 63; the trimmed tail keeps the first 36 ids.
        for (int i = 0; i < loop.length; i++) loop[i] = i < 36 ? 1000 + i : i % 2;
        assertTrue(Qwen3AsrEngine.isRepetitive(loop, 100));
        assertFalse(Qwen3AsrEngine.isRepetitive(loop, 63));
        assertEquals(36, Qwen3AsrEngine.trimRepeatedTail(loop, 100));
        // 0x3C00 is 1.0 in IEEE 754 half precision, and -2.5 is exact in that format, so the round
        // trip is exact.
        assertEquals((short) 0x3C00, Qwen3AsrEngine.floatToHalf(1f));
        assertEquals(-2.5f, Qwen3AsrEngine.halfToFloat(Qwen3AsrEngine.floatToHalf(-2.5f)), 0f);
        assertEquals(2, Qwen3AsrEngine.lastNonZeroRow(new float[] {0, 1, 1e-3f, 0, 0, 1e-7f}, 3, 2));
    }

    @Test
    public void sentenceDecoderJoinedToTheEngineTranscribesARecording() {
        float[] audio = Audio.join(Audio.tone(300, 1), Audio.silence(1.5), Audio.tone(3000, 1));
        assertEquals("low high", OfflineSpeechDecoder.transcribe(audio, trimmer(), segments(), () -> true));
        // Three seconds of silence give an empty transcript.
        assertEquals("", OfflineSpeechDecoder.transcribe(Audio.silence(3), trimmer(), segments(), () -> true));
    }

    @Test
    public void microphoneBuffersStreamThroughTheAccumulator() throws Exception {
        // The audio totals 67200 samples, pushed as 42 chunks of 100 ms.
        float[] audio = Audio.join(Audio.tone(300, 1.2), Audio.silence(1.5), Audio.tone(3000, 1.2), Audio.silence(0.3));
        OfflineSpeechDecoder.AudioAccumulator accumulator = new OfflineSpeechDecoder.AudioAccumulator(new VoiceActivityDetector());
        OfflineSpeechDecoder decoder = new OfflineSpeechDecoder();
        List<String> emitted = new ArrayList<>();
        for (int start = 0; start < audio.length; start += 1600) {
            accumulator.push(Arrays.copyOfRange(audio, start, start + 1600), 1600);
            // Every fifth push, that is every half second, the accumulator is drained into the
            // decoder.
            if ((start / 1600) % 5 == 4) {
                OfflineSpeechDecoder.AudioAccumulator.AudioChunk chunk = accumulator.drain();
                decoder.feed(chunk.audio, chunk.speechDetected, chunk.trailingSamples, chunk.speechLength,
                        chunk.energyThreshold, false, () -> true, () -> true, trimmer(), segments(), emitted::add);
            }
        }
        // Only "low" is emitted while streaming; "high" appears once finish decodes the rest.
        assertEquals(List.of("low"), emitted);
        assertEquals("low high", decoder.finish(() -> true, trimmer(), segments()));
    }
}
