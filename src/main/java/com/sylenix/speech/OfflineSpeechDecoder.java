/*
 * Turns 16 kHz float audio into text by collecting up to 13.5 s of one sentence in a fixed buffer
 * and handing it to a pluggable SegmentDecoder. feed holds back quiet leading audio in a carry
 * buffer until enough speech or a loud chunk appears, then appends to the sentence buffer and
 * tracks trailing silence. From there the buffer is re-decoded every 2 s of new audio, committed
 * after a pause, or split at its quietest point near the end once full. Finished sentences
 * accumulate in committedText and the latest decode sits in partialText; currentText joins the
 * two. finish flushes what is left with silence padding, and transcribe drives a whole clip in 2 s
 * chunks. AudioAccumulator gathers pushed chunks and their voice statistics between drains.
 */
package com.sylenix.speech;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class OfflineSpeechDecoder {

    private static final int SAMPLE_RATE = 16_000;
    /**
     * At SAMPLE_RATE these counts are durations: 11,200 samples is 0.7 s of silence before a
     * sentence commits, 2,400 is 0.15 s of speech needed to open one, 3,200 is 0.2 s of zero
     * padding in finish, and 1,600 is 0.1 s of quiet after which held-back audio is dropped.
     */
    private static final int SILENCE_COMMIT_SAMPLES = 11_200;
    private static final int MIN_CARRY_SPEECH_SAMPLES = 2_400;
    private static final int TAIL_PADDING_SAMPLES = 3_200;
    private static final int PREROLL_SAMPLES = 1_600;
    private static final int CARRY_INITIAL_CAPACITY = 8_192;
    /**
     * The cut search spans the last 40,000 samples (2.5 s) in steps of 160 (10 ms), and each
     * candidate is scored over a 1,920-sample (120 ms) frame.
     */
    private static final int CUT_SEARCH_SAMPLES = SAMPLE_RATE * 5 / 2;
    private static final int CUT_STEP_SAMPLES = SAMPLE_RATE / 100;
    private static final int CUT_RETAIN_SAMPLES = 1_920;
    private static final double CUT_RATIO_THRESHOLD = 1e-9;
    private static final int DECODE_INTERVAL_SAMPLES = SAMPLE_RATE * 2;
    /**
     * Passed to the trimmer as its window; the default trimmer drops this many tokens from the end
     * of the previous decode before reusing the rest as a prefix.
     */
    private static final int HISTORY_TOKENS = 5;
    /**
     * RMS level at or above which a chunk opens a sentence straight away, and below which
     * updateSilence may count a chunk as silence.
     */
    private static final float SILENCE_RMS = 0.05f;
    /**
     * A shorter 0.4 s pause suffices once the partial text already ends in punctuation.
     */
    private static final int PUNCT_SILENCE_SAMPLES = 6_400;
    private static final float MIN_NOISE_FLOOR = 0.0024f;
    /**
     * 216,000 samples is 13.5 s, the longest audio kept for one sentence.
     */
    private static final int MAX_SENTENCE_AUDIO_SAMPLES = 216_000;

    /**
     * Holds the current sentence from index 0 up to sampleCount; commits shift any kept tail back
     * to index 0.
     */
    private final float[] samples = new float[MAX_SENTENCE_AUDIO_SAMPLES];
    private int sampleCount = 0;
    /**
     * Never cleared, so text from every earlier sentence, including earlier finish calls, stays in
     * currentText.
     */
    private String committedText = "";
    private String partialText = "";
    private int[] tokens = new int[0];
    private int decodeCount = 0;
    private int lastDecodedLength = 0;
    /**
     * Samples appended since the last decode; zero means the partial text already covers the
     * buffer.
     */
    private int pendingSamples = 0;
    /**
     * Length of quiet at the end of the buffer, compared with the commit thresholds.
     */
    private int silenceSamples = 0;
    /**
     * Last text handed to emit, so the same text is not sent twice in a row.
     */
    private String lastEmitted = "";
    // Audio held back until enough speech is confirmed to start a sentence.
    private float[] carryBuffer = new float[CARRY_INITIAL_CAPACITY];
    private int carryLength = 0;
    /**
     * Speech and quiet sample counts inside the carry buffer; they decide whether carried audio is
     * promoted or dropped.
     */
    private int carrySpeechSamples = 0;
    private int carryQuietSamples = 0;
    /**
     * Overwritten by every feed call with its noiseFloor and used by decodeSegment's energy check.
     */
    private float energyThreshold = 0.00075f;
    /**
     * Despite its name, this adds up VAD speech samples while speech continues; a non-speech chunk
     * or a fully quiet piece resets it.
     */
    private int trailingSilence = 0;

    public OfflineSpeechDecoder() {
    }

    /**
     * Thrown whenever isActive reports false before or during a decode.
     */
    public static final class DecodeCancelledException extends RuntimeException {
        public DecodeCancelledException() {
            super("Speech decode cancelled");
        }
    }

    /**
     * Thrown when the segment decoder returns null while the work is still active.
     */
    public static final class DecodeFailedException extends RuntimeException {
        public DecodeFailedException(String message) {
            super(message);
        }
    }

    /**
     * Null text or tokens become empty values, so callers can trim and read lengths without
     * checks.
     */
    public static final class DecodeResult {
        public final String text;
        public final int[] tokens;

        public DecodeResult(String text, int[] tokens) {
            this.text = text != null ? text : "";
            this.tokens = tokens != null ? tokens : new int[0];
        }
    }

    /**
     * Decodes the first length samples of pcm, which may be shorter than the array, using
     * prefixTokens as context; a null result is treated as failure.
     */
    public interface SegmentDecoder {
        DecodeResult decode(float[] pcm, int length, int[] prefixTokens);
    }

    /**
     * Chooses which tokens from the previous decode feed the next one as a prefix.
     */
    public interface TokenTrimmer {
        int[] trim(int[] decodedTokens, int historyWindow);
    }

    /**
     * Keeps all but the last historyWindow tokens: with 8 tokens and a window of 5, the first 3
     * remain; 5 or fewer tokens give an empty array.
     */
    public static int[] dropTrailingTokens(int[] tokens, int historyWindow) {
        if (tokens == null) {
            return new int[0];
        }
        int window = Math.max(0, historyWindow);
        if (tokens.length <= window) {
            return new int[0];
        }
        return Arrays.copyOf(tokens, tokens.length - window);
    }

    /**
     * Commas and semicolons count too, so any clause break shortens the commit wait.
     */
    private static final String SENTENCE_PUNCT = "，、；,;.。！？!?";

    public static boolean endsWithPunctuation(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // codePointBefore reads a whole surrogate pair when the text ends in one.
        int cp = text.codePointBefore(text.length());
        return SENTENCE_PUNCT.indexOf(cp) >= 0;
    }

    /**
     * Reads little-endian signed 16-bit samples into [-1, 1): bytes 0x00, 0x80 give -32768 and so
     * -1.0; odd-length input returns null.
     */
    public static float[] pcm16ToFloat(byte[] pcm) {
        if (pcm == null || pcm.length % 2 != 0) {
            return null;
        }
        float[] output = new float[pcm.length / 2];
        for (int i = 0; i < output.length; i++) {
            int lo = pcm[2 * i] & 0xFF;
            int hi = pcm[2 * i + 1] & 0xFF;
            short value = (short) ((hi << 8) | lo);
            output[i] = value / 32768.0f;
        }
        return output;
    }

    /**
     * Non-finite samples add nothing to the sum but still count in the divisor, lowering the
     * result.
     */
    private static float rms(float[] input, int length) {
        int count = Math.min(input.length, Math.max(0, length));
        if (count <= 0) {
            return 0f;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            float sample = input[i];
            if (Float.isFinite(sample)) {
                sum += (double) sample * sample;
            }
        }
        return (float) Math.sqrt(sum / count);
    }

    /**
     * currentText is taken before partialText is cleared, so the last decode moves into
     * committedText rather than being lost.
     */
    private void resetState() {
        committedText = currentText();
        partialText = "";
        tokens = new int[0];
        decodeCount = 0;
        lastDecodedLength = 0;
        sampleCount = 0;
        pendingSamples = 0;
        silenceSamples = 0;
        trailingSilence = 0;
        clearCarry();
    }

    /**
     * Capacity doubles, or grows to the exact need if doubling is short: 8,192 holding 8,000 plus
     * a 32,000 chunk becomes 40,000.
     */
    private void appendCarry(float[] input) {
        int required = carryLength + input.length;
        if (required > carryBuffer.length) {
            int size = Math.max(carryBuffer.length * 2, carryLength + input.length);
            carryBuffer = Arrays.copyOf(carryBuffer, size);
        }
        System.arraycopy(input, 0, carryBuffer, carryLength, input.length);
        carryLength += input.length;
    }

    private void clearCarry() {
        carryLength = 0;
        carrySpeechSamples = 0;
        carryQuietSamples = 0;
    }

    /**
     * Decodes pcm[0, length) into partialText and tokens; endSamples is recorded as the decoded
     * end, which in finish excludes the padding.
     */
    private void decodeSegment(float[] pcm, int length, int endSamples, boolean force,
                               TokenTrimmer trimmer, BooleanSupplier isActive,
                               SegmentDecoder segmentDecoder) {
        if (!isActive.getAsBoolean()) {
            throw new DecodeCancelledException();
        }
        // Audio too quiet for the current threshold is not sent to the decoder; the partial text
        // is cleared and the audio counts as handled.
        if (!hasSpeechEnergy(pcm, length, energyThreshold)) {
            partialText = "";
            pendingSamples = 0;
            return;
        }
        // A token prefix is passed only on forced decodes after at least two earlier decodes of
        // this sentence; otherwise decoding starts with no context.
        int[] history = force && decodeCount >= 2 ? trimmer.trim(tokens, HISTORY_TOKENS) : new int[0];
        DecodeResult result = segmentDecoder.decode(pcm, length, history);
        // isActive is checked again so a decoder that returned null because of cancellation raises
        // the cancel exception instead of failure.
        if (result == null) {
            if (!isActive.getAsBoolean()) {
                throw new DecodeCancelledException();
            }
            throw new DecodeFailedException("Offline speech decoding failed");
        }
        partialText = result.text.trim();
        tokens = result.tokens;
        decodeCount++;
        lastDecodedLength = endSamples;
        pendingSamples = 0;
    }

    /**
     * Reports whether any stretch of about 0.1 to 0.2 s reaches the threshold mean energy, so one
     * short burst in long quiet audio still counts.
     */
    public static boolean hasSpeechEnergy(float[] samples, int sampleCount, float noiseFloor) {
        int count = Math.min(samples.length, Math.max(0, sampleCount));
        if (count <= 0) {
            return false;
        }
        // Threshold RMS is 1.75 times the noise floor but at least 0.0024: a floor of 0.001 gives
        // 0.00175, raised to 0.0024, compared as energy 5.76e-6.
        float rmsThreshold = Math.max(MIN_NOISE_FLOOR, noiseFloor * 1.75f);
        double thresholdEnergy = (double) rmsThreshold * rmsThreshold;

        int window = SAMPLE_RATE / 10;
        // Inputs of 3,200 samples (0.2 s) or fewer are judged on their overall mean.
        if (count <= SAMPLE_RATE / 5) {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                float v = samples[i];
                if (Float.isFinite(v)) {
                    sum += (double) v * v;
                }
            }
            return sum / count >= thresholdEnergy;
        }

        // Check every pair of adjacent windows for enough mean energy.
        double sum = 0;
        int windowCount = 0;
        for (int start = 0; start < count; start += window) {
            int end = Math.min(count, start + window);
            double chunkSum = 0;
            for (int i = start; i < end; i++) {
                float v = samples[i];
                if (Float.isFinite(v)) {
                    chunkSum += (double) v * v;
                }
            }
            int chunkCount = end - start;
            // The first window is tested alone because sum and windowCount start at zero; a short
            // final window is pooled with its predecessor, weighted by sample count.
            if (windowCount + chunkCount > 0 && (sum + chunkSum) / (windowCount + chunkCount) >= thresholdEnergy) {
                return true;
            }
            sum = chunkSum;
            windowCount = chunkCount;
        }

        // A last check on the final 3,200 samples aligned to the end, whose window edges can
        // differ from the loop's.
        int start = Math.max(0, count - window * 2);
        double tailSum = 0;
        for (int i = start; i < count; i++) {
            float v = samples[i];
            if (Float.isFinite(v)) {
                tailSum += (double) v * v;
            }
        }
        return tailSum / (count - start) >= thresholdEnergy;
    }

    /**
     * A space is added only when both boundary characters are ASCII and neither is whitespace:
     * "hello" and "world" give "hello world", while CJK text joins directly.
     */
    public static String joinText(String committed, String partial) {
        if (committed == null || committed.isEmpty()) {
            return partial != null ? partial : "";
        }
        if (partial == null || partial.isEmpty()) {
            return committed;
        }
        char last = committed.charAt(committed.length() - 1);
        char first = partial.charAt(0);
        boolean asciiWord = last < 0x80 && first < 0x80;
        boolean spaceAdjacent = Character.isWhitespace(last) || Character.isWhitespace(first);
        String space = asciiWord && !spaceAdjacent ? " " : "";
        return committed + space + partial;
    }

    /**
     * For a full 216,000-sample buffer, candidates run from 176,000 to 214,080 in steps of 160.
     */
    public static int findCutPoint(float[] samples, int length) {
        return findQuietCut(samples, length, CUT_SEARCH_SAMPLES, CUT_RETAIN_SAMPLES, CUT_STEP_SAMPLES);
    }

    // Returns the middle of the quietest frame in the last part of the buffer,
    // or the full length when the energy there is flat.
    public static int findQuietCut(float[] samples, int length, int searchWindow,
                                   int energyFrame, int frameStep) {
        if (length <= energyFrame || searchWindow <= energyFrame) {
            return length;
        }
        // Cuts never fall in the first half of the buffer, nor further back than searchWindow from
        // the end.
        int minCut = Math.max(length / 2, length - searchWindow);
        int maxCut = length - energyFrame;
        if (minCut > maxCut) {
            return length;
        }
        int frames = length - minCut;
        // Prefix sums of squared samples from minCut, so each frame's energy is one subtraction.
        double[] prefix = new double[frames + 1];
        for (int i = 0; i < frames; i++) {
            double sample = samples[minCut + i];
            prefix[i + 1] = prefix[i] + sample * sample;
        }
        double minEnergy = Double.POSITIVE_INFINITY;
        double maxEnergy = 0;
        int best = maxCut;
        // Strict comparison keeps the earliest frame when several tie for the lowest energy.
        for (int cut = minCut; cut <= maxCut; cut += frameStep) {
            int offset = cut - minCut;
            double energy = prefix[offset + energyFrame] - prefix[offset];
            if (energy < minEnergy) {
                minEnergy = energy;
                best = cut;
            }
            if (energy > maxEnergy) {
                maxEnergy = energy;
            }
        }
        // A spread of mean energy no larger than 1e-9, as with all-zero audio, gives no useful
        // cut, so the whole buffer is taken.
        double ratio = (maxEnergy - minEnergy) / energyFrame;
        if (ratio <= CUT_RATIO_THRESHOLD) {
            return length;
        }
        // The cut lands mid-frame: a quietest frame starting at 200,000 with a 1,920-sample frame
        // gives 200,960.
        return best + energyFrame / 2;
    }

    /**
     * Commits the buffer up to the quiet cut and keeps the tail after it as the start of the next
     * sentence; at most 39,040 samples remain for a full buffer.
     */
    private void commitSegment(TokenTrimmer trimmer, BooleanSupplier isActive,
                               SegmentDecoder segmentDecoder) {
        int cut = findCutPoint(samples, sampleCount);
        int retain = sampleCount - cut;
        float[] remainder = retain > 0 ? Arrays.copyOfRange(samples, cut, sampleCount) : new float[0];
        // Saved because resetState zeroes silenceSamples; the kept tail inherits it, capped at its
        // own length.
        int minimumRemainder = silenceSamples;

        // Skips decoding when the last decode already ended exactly at the cut with nothing new;
        // the existing partial text then stands for the committed part.
        if (cut > 0 && (pendingSamples > 0 || cut != lastDecodedLength)) {
            decodeSegment(samples, cut, cut, cut >= lastDecodedLength, trimmer, isActive, segmentDecoder);
        }

        // resetState commits the text decoded for samples up to the cut before the tail is moved
        // back to index 0.
        resetState();
        if (retain > 0) {
            System.arraycopy(remainder, 0, samples, 0, retain);
        }
        sampleCount = retain;
        // The tail counts as undecoded, so it is decoded with the next audio.
        pendingSamples = retain;
        silenceSamples = retain == 0 ? 0 : Math.min(minimumRemainder, retain);
    }

    /**
     * Runs a whole clip through a fresh detector and decoder in 2 s chunks and returns the final
     * text; intermediate text is discarded by a no-op emit.
     */
    public static String transcribe(float[] audio, TokenTrimmer trimmer, SegmentDecoder segmentDecoder,
                                    BooleanSupplier isActive) {
        if (audio == null || audio.length == 0) {
            return "";
        }
        VoiceActivityDetector detector = new VoiceActivityDetector();
        OfflineSpeechDecoder decoder = new OfflineSpeechDecoder();
        int chunkSize = SAMPLE_RATE * 2;
        for (int start = 0; start < audio.length; ) {
            int end = Math.min(audio.length, start + chunkSize);
            int length = end - start;
            float[] chunk = new float[length];
            System.arraycopy(audio, start, chunk, 0, length);
            VoiceActivityDetector.DetectionResult detection = detector.detect(chunk, length);
            boolean isFinal = end >= audio.length;
            // Once a sentence has started, every later chunk is fed as speech so the sentence
            // buffer keeps growing.
            boolean hasSpeech = detection.hasSpeech || decoder.sampleCount > 0;
            // shouldEmit is false on the last chunk, so the final decode happens only in finish.
            decoder.feed(chunk,
                    hasSpeech,
                    detection.trailingSilence,
                    detection.speechSamples,
                    detection.noiseFloor,
                    isFinal,
                    () -> !isFinal && isActive.getAsBoolean(),
                    isActive,
                    trimmer,
                    segmentDecoder,
                    text -> { });
            start = end;
        }
        return decoder.finish(isActive, trimmer, segmentDecoder);
    }

    public void feed(float[] chunk, boolean hasSpeech, int trailingSilence,
                     int speechSamples, float noiseFloor, boolean isFinal,
                     BooleanSupplier shouldEmit, BooleanSupplier isActive,
                     TokenTrimmer trimmer, SegmentDecoder segmentDecoder,
                     Consumer<String> emit) {
        // Set before the empty-chunk check, so even an empty call updates the threshold for later
        // decodes.
        this.energyThreshold = noiseFloor;
        if (chunk == null || chunk.length == 0) {
            return;
        }
        float[] input = chunk;
        // With no sentence open, audio is gated through the carry buffer until enough speech or a
        // loud chunk arrives.
        if (sampleCount == 0) {
            if (!hasSpeech) {
                if (carryLength == 0) {
                    return;
                }
                appendCarry(chunk);
                carryQuietSamples += chunk.length;
                // Speech credit decays by half the chunk length per quiet chunk: 3,000 speech
                // samples after a 1,600-sample quiet chunk leave 2,200.
                carrySpeechSamples = Math.max(0, carrySpeechSamples - (chunk.length / 2));
                // Carried audio survives a quiet chunk only while its quiet total stays under 0.1
                // s and some speech credit remains.
                if (carryQuietSamples < PREROLL_SAMPLES && carrySpeechSamples != 0) {
                    return;
                }
                clearCarry();
                return;
            } else {
                int trailing = Math.min(chunk.length, Math.max(0, trailingSilence));
                // A negative speechSamples means the VAD gave no count, so speech is taken as the
                // chunk minus its trailing silence.
                int chunkSpeech = speechSamples >= 0
                        ? Math.min(chunk.length, speechSamples)
                        : Math.max(0, chunk.length - trailing);
                boolean strongEnergy = rms(chunk, chunk.length) >= SILENCE_RMS;
                // Weak chunks with little speech, and any chunk while carry is non-empty, go into
                // carry; a strong or speech-rich chunk with empty carry opens a sentence at once.
                if (carryLength != 0 || !strongEnergy && chunkSpeech < MIN_CARRY_SPEECH_SAMPLES) {
                    appendCarry(chunk);
                    if (chunkSpeech > 0) {
                        carrySpeechSamples += chunkSpeech;
                        carryQuietSamples = trailing;
                    } else {
                        carryQuietSamples += chunk.length;
                    }
                    if (!strongEnergy && carrySpeechSamples < MIN_CARRY_SPEECH_SAMPLES) {
                        if (carryQuietSamples >= PREROLL_SAMPLES) {
                            clearCarry();
                        }
                        return;
                    }
                    // Enough speech was carried, so all carried audio, pre-roll included, becomes
                    // the sentence start.
                    input = Arrays.copyOf(carryBuffer, carryLength);
                    clearCarry();
                }
            }
        }
        TokenTrimmer effectiveTrimmer = trimmer != null ? trimmer : OfflineSpeechDecoder::dropTrailingTokens;
        if (speechSamples < 0) {
            speechSamples = input.length;
        }
        float energy = rms(input, input.length);
        int offset = 0;
        int remaining = input.length;
        // Fills the buffer to capacity and commits until the rest of the input fits; each commit
        // leaves at most the kept tail, so every pass frees room.
        while (sampleCount + remaining > MAX_SENTENCE_AUDIO_SAMPLES) {
            if (!isActive.getAsBoolean()) {
                throw new DecodeCancelledException();
            }
            // Capacity is zero when an earlier final call left the buffer exactly full; the pass
            // then only commits.
            int capacity = Math.max(0, MAX_SENTENCE_AUDIO_SAMPLES - sampleCount);
            if (capacity > 0) {
                System.arraycopy(input, offset, samples, sampleCount, capacity);
                offset += capacity;
                remaining -= capacity;
                sampleCount += capacity;
                pendingSamples += capacity;
            }
            // remaining tells updateSilence how much of the VAD's trailing silence lies in audio
            // not yet appended.
            updateSilence(capacity, hasSpeech, trailingSilence, Math.min(capacity, speechSamples), energy, remaining);
            int commitThreshold = endsWithPunctuation(partialText)
                    ? PUNCT_SILENCE_SAMPLES : SILENCE_COMMIT_SAMPLES;
            if (silenceSamples >= commitThreshold) {
                decodeSegment(samples, sampleCount, sampleCount, true,
                        effectiveTrimmer, isActive, segmentDecoder);
                resetState();
            } else {
                // Without a pause to end on, the sentence is split at the quietest point near the
                // end instead.
                commitSegment(effectiveTrimmer, isActive, segmentDecoder);
            }
            String updated = currentText();
            if (!isFinal && shouldEmit.getAsBoolean() && !updated.equals(lastEmitted)) {
                lastEmitted = updated;
                emit.accept(updated);
            }
        }
        // Input that exactly filled the buffer ends here with no further decode.
        if (remaining <= 0) {
            return;
        }
        if (!isActive.getAsBoolean()) {
            throw new DecodeCancelledException();
        }
        System.arraycopy(input, offset, samples, sampleCount, remaining);
        sampleCount += remaining;
        pendingSamples += remaining;
        // Zero remainder, since the whole chunk is now appended and the VAD trailing silence
        // applies in full.
        updateSilence(remaining, hasSpeech, trailingSilence, Math.min(remaining, speechSamples), energy, 0);

        // Decisions below run only on non-final calls while shouldEmit allows; on final input the
        // audio waits for finish.
        if (!isFinal && shouldEmit.getAsBoolean()) {
            int commitThreshold = endsWithPunctuation(partialText)
                    ? PUNCT_SILENCE_SAMPLES : SILENCE_COMMIT_SAMPLES;
            if (silenceSamples >= commitThreshold) {
                decodeSegment(samples, sampleCount, sampleCount, true,
                        effectiveTrimmer, isActive, segmentDecoder);
                resetState();
                String updated = currentText();
                if (!updated.equals(lastEmitted)) {
                    lastEmitted = updated;
                    emit.accept(updated);
                }
            } else if (sampleCount >= MAX_SENTENCE_AUDIO_SAMPLES) {
                commitSegment(effectiveTrimmer, isActive, segmentDecoder);
                String updated = currentText();
                if (!updated.equals(lastEmitted)) {
                    lastEmitted = updated;
                    emit.accept(updated);
                }
            } else if (pendingSamples >= DECODE_INTERVAL_SAMPLES) {
                decodeSegment(samples, sampleCount, sampleCount, true,
                        effectiveTrimmer, isActive, segmentDecoder);
                String updated = currentText();
                if (!updated.equals(lastEmitted)) {
                    lastEmitted = updated;
                    emit.accept(updated);
                }
            }
        }
    }

    /**
     * Keeps silenceSamples as the quiet length at the buffer end; for example 32,000 appended
     * samples with 8,000 of VAD trailing silence set it to 8,000, enough to commit after
     * punctuation.
     */
    private void updateSilence(int appendedSamples, boolean hasSpeech, int vadTrailingSilence,
                               int vadSpeechSamples, float chunkRms, int remainingAppendSamples) {
        if (!hasSpeech) {
            trailingSilence = 0;
            silenceSamples += appendedSamples;
            return;
        }

        // Adds up VAD speech samples while speech continues.
        trailingSilence += vadSpeechSamples;

        // Quiet audio with little accumulated speech counts fully as silence.
        if (chunkRms < SILENCE_RMS && trailingSilence < SAMPLE_RATE / 20) {
            silenceSamples += appendedSamples;
            return;
        }

        // If the piece appended now is 10,000 samples with 22,000 still to come and the VAD
        // reports 8,000 trailing, quiet is 0, since that silence lies in the later part.
        int quietSamples = Math.max(0, vadTrailingSilence - remainingAppendSamples);
        if (quietSamples < appendedSamples) {
            // The silence run restarts at the quiet tail of this piece; only a fully quiet piece
            // extends the previous run.
            silenceSamples = quietSamples;
        } else {
            silenceSamples += appendedSamples;
        }
        if (quietSamples >= appendedSamples) {
            trailingSilence = 0;
        }
    }

    /**
     * Flushes carried or undecoded audio, commits it, and returns all text so far; the instance
     * can then keep accepting audio.
     */
    public String finish(BooleanSupplier isActive, TokenTrimmer trimmer,
                         SegmentDecoder segmentDecoder) {
        TokenTrimmer effectiveTrimmer = trimmer != null
                ? trimmer
                : OfflineSpeechDecoder::dropTrailingTokens;
        // Held-back audio is kept only if it had enough speech or was loud; otherwise it is
        // discarded.
        if (sampleCount == 0 && carryLength > 0) {
            if (carrySpeechSamples >= MIN_CARRY_SPEECH_SAMPLES || rms(carryBuffer, carryLength) >= SILENCE_RMS) {
                int carryCount = Math.min(carryLength, MAX_SENTENCE_AUDIO_SAMPLES);
                System.arraycopy(carryBuffer, 0, samples, 0, carryCount);
                sampleCount = carryCount;
                pendingSamples = carryCount;
            }
            clearCarry();
        }
        if (pendingSamples > 0) {
            // Pad with silence so the decoder sees the end of the utterance.
            float[] tail = new float[sampleCount + TAIL_PADDING_SAMPLES];
            System.arraycopy(samples, 0, tail, 0, sampleCount);
            // endSamples is the unpadded count, so lastDecodedLength matches the real buffer.
            decodeSegment(tail, tail.length, sampleCount, true,
                    effectiveTrimmer, isActive, segmentDecoder);
        }
        resetState();
        return currentText();
    }

    public String currentText() {
        return joinText(committedText, partialText);
    }

    /**
     * Collects pushed audio between drains along with voice statistics, and offers level readings
     * at most every 50 ms.
     */
    public static final class AudioAccumulator {
        public static final class AudioChunk {
            public final float[] audio;
            public final boolean speechDetected;
            public final int trailingSamples;
            public final int speechLength;
            public final float energyThreshold;

            public AudioChunk(float[] audio, boolean speechDetected, int trailingSamples,
                              int speechLength, float energyThreshold) {
                this.audio = audio;
                this.speechDetected = speechDetected;
                this.trailingSamples = trailingSamples;
                this.speechLength = speechLength;
                this.energyThreshold = energyThreshold;
            }
        }

        /**
         * 50 ms between level readings; at most 512,000 samples (32 s) may wait for a drain.
         */
        private static final long MIN_EMIT_INTERVAL_NANOS = 50_000_000L;
        private static final int MAX_PENDING_SAMPLES = 512_000;
        private final ArrayDeque<float[]> pending = new ArrayDeque<>();
        private int pendingLength = 0;
        private boolean speechSeen = false;
        private int trailingSamples = 0;
        private int speechSamples = 0;
        private boolean lastVoiced = false;
        private Double pendingEnergy = null;
        /**
         * Sentinel for no reading yet; pollEnergy checks it first because subtracting it from now
         * would overflow.
         */
        private long lastEmitTime = Long.MIN_VALUE;
        private final VoiceActivityDetector detector;
        private int warmupRemaining;

        /**
         * By default the first 320 samples (20 ms at 16 kHz) are skipped.
         */
        public AudioAccumulator(VoiceActivityDetector detector) {
            this(detector,
                    OfflineSpeechDecoder.SAMPLE_RATE / 50);
        }

        public AudioAccumulator(VoiceActivityDetector detector,
                                int warmupSamples) {
            this.detector = detector;
            this.warmupRemaining = Math.max(0, warmupSamples);
        }

        /**
         * Warm-up and the reading timer are not reset, so warm-up happens once per accumulator.
         */
        public void reset() {
            pending.clear();
            pendingLength = 0;
            speechSeen = false;
            trailingSamples = 0;
            speechSamples = 0;
            lastVoiced = false;
            pendingEnergy = null;
        }

        public float threshold() {
            if (detector != null) {
                return detector.getNoiseFloor();
            }
            return 0.00075f;
        }

        public boolean hasPending() {
            return !pending.isEmpty();
        }

        /**
         * Returns true when a chunk was queued, false when the input was empty or fully consumed
         * by warm-up; throws IOException rather than exceed the pending limit.
         */
        public boolean push(float[] audio, int length)
                throws IOException {
            if (audio == null || length <= 0) {
                return false;
            }
            int sourceLength = Math.min(length, audio.length);
            // The first samples after start are skipped.
            int skip = Math.min(warmupRemaining, sourceLength);
            warmupRemaining -= skip;
            int active = sourceLength - skip;
            if (active <= 0) {
                return false;
            }
            if (active > MAX_PENDING_SAMPLES - pendingLength) {
                throw new IOException(
                        "Offline speech processing overloaded");
            }
            float[] chunk = new float[active];
            System.arraycopy(audio, skip, chunk, 0, active);
            boolean voiced;
            double level;
            boolean speech;
            int chunkSpeech;
            int chunkTrailing;
            if (detector != null) {
                VoiceActivityDetector.DetectionResult detection =
                        detector.detect(chunk, active);
                level = detection.level;
                voiced = detection.hasSpeech;
                speech = detection.endsWithSpeech;
                chunkSpeech = detection.speechSamples;
                chunkTrailing = detection.trailingSilence;
            } else {
                // Without a detector, a chunk is all speech or all silence by its RMS against
                // 0.0018, with the level capped at 1.0.
                double sumSquares = 0.0;
                for (int i = 0; i < active; i++) {
                    sumSquares += chunk[i] * chunk[i];
                }
                level = Math.min(1.0, Math.sqrt(sumSquares / active));
                speech = level >= 0.0018d;
                voiced = speech;
                chunkSpeech = speech ? active : 0;
                chunkTrailing = speech ? 0 : active;
            }
            pendingEnergy = level;
            lastVoiced = speech;
            speechSeen |= voiced;
            speechSamples += chunkSpeech;
            // A voiced chunk restarts the trailing count from its own trailing silence; unvoiced
            // chunks add their whole length: 400 then a 1,600-sample quiet chunk give 2,000.
            trailingSamples = voiced ? chunkTrailing : trailingSamples + active;
            pending.addLast(chunk);
            pendingLength += active;
            return true;
        }

        /**
         * Returns the latest level once per reading and at most every 50 ms; null during warm-up,
         * when nothing new arrived, or too soon after the last reading.
         */
        public Double pollEnergy(long now) {
            if (warmupRemaining > 0 || pendingEnergy == null) {
                return null;
            }
            if (lastEmitTime != Long.MIN_VALUE
                    && now - lastEmitTime < MIN_EMIT_INTERVAL_NANOS) {
                return null;
            }
            Double value = pendingEnergy;
            pendingEnergy = null;
            lastEmitTime = now;
            return value;
        }

        /**
         * Joins the queued chunks in arrival order into one array with the statistics gathered
         * since the last drain, then clears them; returns null when nothing is queued.
         */
        public AudioChunk drain() {
            if (pending.isEmpty()) {
                return null;
            }
            float[] out = new float[pendingLength];
            int offset = 0;
            while (!pending.isEmpty()) {
                float[] chunk = pending.removeFirst();
                System.arraycopy(chunk, 0, out, offset, chunk.length);
                offset += chunk.length;
            }
            AudioChunk chunk = new AudioChunk(
                    out, speechSeen, trailingSamples,
                    speechSamples, threshold());
            pendingLength = 0;
            speechSeen = false;
            trailingSamples = 0;
            speechSamples = 0;
            return chunk;
        }
    }
}
