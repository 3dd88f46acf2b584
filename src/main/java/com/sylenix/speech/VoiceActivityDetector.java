/*
 * Classifies 16 kHz float audio as speech or not in chunks of up to 400 samples (25 ms) and
 * rewrites the buffer in place with a soft clipper. Each chunk passes through a two-stage
 * high-pass filter whose state carries across calls, and the newest 400 filtered samples feed an
 * autocorrelation pitch check. A chunk counts as speech when its raw RMS clears a threshold
 * derived from an adaptive noise floor and it is either loud or pitched. adaptThreshold moves the
 * noise floor and baseline from chunk to chunk, so results depend on call order and one instance
 * should follow one stream.
 */
package com.sylenix.speech;

/** Speech activity detection for 16 kHz PCM float buffers. */
public final class VoiceActivityDetector {
    private static final int SAMPLE_RATE = 16_000;
    /**
     * 400 samples is 25 ms at 16 kHz; this is both the chunk size and the pitch history length.
     */
    private static final int PITCH_WINDOW_SAMPLES = 400;
    /**
     * Lower bound on the speech threshold and on the soft-clipped chunk RMS.
     */
    private static final float MIN_INPUT_RMS = 0.0012f;
    /**
     * Minimum ratio of filtered to raw RMS before pitch estimation runs or pitched audio can
     * count.
     */
    private static final float PITCH_ENERGY_RATIO = 0.50f;
    /**
     * Correlation at which adaptThreshold treats a chunk as voiced and stops the noise floor from
     * rising.
     */
    private static final float PITCH_CORRELATION = 0.72f;
    private static final float ENERGY_SPEECH_RMS = 0.05f;
    /**
     * A chunk louder than this resets the baseline and never moves the noise floor.
     */
    private static final float LOUD_NOISE_GUARD_RMS = 0.018f;
    /**
     * noiseFloor stays within this lower bound and MAX_NOISE_FLOOR.
     */
    private static final float MIN_NOISE_FLOOR = 0.0006f;
    private static final float MAX_NOISE_FLOOR = 0.015f;

    private float gain = 1.0f;
    /**
     * Speech threshold is max(0.0012, noiseFloor * 1.75); with this starting value it is
     * 0.0013125.
     */
    private float noiseFloor = 0.00075f;
    /**
     * Smoothed raw RMS of recent steady chunks, used to decide whether a chunk continues the same
     * background.
     */
    private float baselineEnergy = 0.0f;
    /**
     * Reference RMS for the second band check in adaptThreshold; zero after a loud chunk disables
     * that check.
     */
    private float baselineSpread = 0.0f;
    /**
     * Seconds of consecutive steady, unpitched chunks; the noise floor may rise only after 0.22 s.
     */
    private float speechDuration = 0.0f;
    /**
     * Filter state for both stages, kept across chunks and calls so filtering is continuous over
     * the stream.
     */
    private float previousSample = 0.0f;
    private float highPassOutput = 0.0f;
    private float previousFilterOutput = 0.0f;
    private float filterOutput = 0.0f;
    /**
     * Filtered samples, oldest first; only the first bufferedCount entries are valid.
     */
    private final float[] history = new float[PITCH_WINDOW_SAMPLES];
    private int bufferedCount = 0;
    /**
     * Prefix sums of squared history samples, one longer than the history so index n holds the
     * energy of the first n samples.
     */
    private final double[] cumulativeEnergy = new double[PITCH_WINDOW_SAMPLES + 1];

    /**
     * level is min(1, RMS of the soft-clipped buffer); trailingSilence and speechSamples are
     * sample counts, not chunks.
     */
    public static final class DetectionResult {
        public final double level;
        public final float inputRms;
        public final float outputRms;
        public final boolean hasSpeech;
        public final boolean endsWithSpeech;
        public final int trailingSilence;
        public final int speechSamples;
        public final float noiseFloor;

        public DetectionResult(
            double level,
            float inputRms,
            float outputRms,
            boolean hasSpeech,
            boolean endsWithSpeech,
            int trailingSilence,
            int speechSamples,
            float noiseFloor
        ) {
            this.level = level;
            this.inputRms = inputRms;
            this.outputRms = outputRms;
            this.hasSpeech = hasSpeech;
            this.endsWithSpeech = endsWithSpeech;
            this.trailingSilence = trailingSilence;
            this.speechSamples = speechSamples;
            this.noiseFloor = noiseFloor;
        }
    }

    public float getNoiseFloor() {
        return noiseFloor;
    }

    public DetectionResult detect(float[] samples, int length) {
        if (samples == null || length <= 0) {
            return new DetectionResult(0.0, 0.0f, 0.0f, false, false, 0, 0, noiseFloor);
        }
        // Clamps to the array length so an oversized length never reads past the end.
        int count = Math.min(length, samples.length);
        if (count <= 0) {
            return new DetectionResult(0.0, 0.0f, 0.0f, false, false, 0, 0, noiseFloor);
        }
        // Measured before processChunk overwrites the samples with clipped values; preparedRms
        // below is measured after.
        float inputRms = rootMeanSquare(samples, 0, count);
        boolean sawSpeech = false;
        boolean endsWithSpeech = false;
        int trailingSilenceSamples = 0;
        int speechSamples = 0;
        // For 1000 samples the chunks are 400, 400 and 200; if only the first two are speech,
        // speechSamples is 800, trailingSilence is 200 and endsWithSpeech is false.
        for (int offset = 0; offset < count; offset += PITCH_WINDOW_SAMPLES) {
            int remaining = Math.min(PITCH_WINDOW_SAMPLES, count - offset);
            boolean chunkSpeech = processChunk(samples, offset, remaining);
            sawSpeech |= chunkSpeech;
            if (chunkSpeech) {
                speechSamples += remaining;
                trailingSilenceSamples = 0;
            } else {
                trailingSilenceSamples += remaining;
            }
            endsWithSpeech = chunkSpeech;
        }
        float preparedRms = rootMeanSquare(samples, 0, count);
        double level = Math.min(1.0, preparedRms);
        if (!Double.isFinite(level)) {
            level = 0.0;
        }
        return new DetectionResult(
            level,
            inputRms,
            preparedRms,
            sawSpeech,
            endsWithSpeech,
            trailingSilenceSamples,
            speechSamples,
            noiseFloor
        );
    }

    /**
     * Filters one chunk, updates history and thresholds, soft-clips the chunk in place and returns
     * whether it is speech.
     */
    private boolean processChunk(float[] samples, int offset, int remaining) {
        double sumSquares = 0.0;
        double energySum = 0.0;
        double spectralEnergy = 0.0;
        float chunkDurationSeconds = remaining / (float) SAMPLE_RATE;

        int retained;
        // A full chunk replaces the whole history; a short one keeps the newest older samples.
        // With 400 buffered and 200 new, entries 200-399 move to 0-199 and the new samples fill
        // 200-399.
        if (remaining >= PITCH_WINDOW_SAMPLES) {
            bufferedCount = PITCH_WINDOW_SAMPLES;
            retained = 0;
        } else {
            retained = Math.min(bufferedCount, PITCH_WINDOW_SAMPLES - remaining);
            if (retained > 0) {
                int shift = bufferedCount - retained;
                for (int index = 0; index < retained; index += 1) {
                    history[index] = history[shift + index];
                }
            }
            bufferedCount = retained + remaining;
        }

        // detect never passes more than 400 samples, so tailStart is always 0 here.
        int tailStart = remaining >= PITCH_WINDOW_SAMPLES ? remaining - PITCH_WINDOW_SAMPLES : 0;
        for (int index = 0; index < remaining; index += 1) {
            float sample = samples[offset + index];
            // A non-finite sample counts as zero for filtering and RMS; softClip also maps it to
            // zero.
            if (!Float.isFinite(sample)) {
                sample = 0.0f;
            }
            sumSquares += (double) sample * sample;
            // Two cascaded first-order high-pass stages.
            float highPass = 0.95320946f * (highPassOutput + sample - previousSample);
            previousSample = sample;
            highPassOutput = highPass;
            float bandPass = 0.95320946f * (filterOutput + highPass - previousFilterOutput);
            previousFilterOutput = highPass;
            filterOutput = bandPass;
            spectralEnergy += (double) bandPass * bandPass;
            if (index >= tailStart) {
                int saveIndex = retained + index - tailStart;
                if (saveIndex < PITCH_WINDOW_SAMPLES) {
                    history[saveIndex] = bandPass;
                }
            }
        }

        float inputRms = (float) Math.sqrt(sumSquares / remaining);
        float spectralRms = (float) Math.sqrt(spectralEnergy / remaining);
        // Fraction of the chunk's level that survives the filtering; near-silent input gives 0
        // instead of dividing by zero.
        float spectralRatio = inputRms > 0.0000001f ? spectralRms / inputRms : 0.0f;
        float pitchCorrelation = spectralRatio >= PITCH_ENERGY_RATIO ? estimatePitchCorrelation() : 0.0f;

        // Runs before the threshold is computed, so this chunk's level can already move the
        // noiseFloor used below.
        adaptThreshold(inputRms, spectralRatio, pitchCorrelation, chunkDurationSeconds);
        gain = 1.0f;
        for (int index = 0; index < remaining; index += 1) {
            // Clips the original samples, not the filtered ones, and writes the result back into
            // the caller's buffer.
            float processed = softClip(samples[offset + index]);
            samples[offset + index] = processed;
            energySum += (double) processed * processed;
        }

        float preparedRms = (float) Math.sqrt(energySum / remaining);
        // For example, a noise floor of 0.002 gives a threshold of 0.0035.
        float speechThreshold = Math.max(MIN_INPUT_RMS, noiseFloor * 1.75f);
        boolean adaptiveSpeech = inputRms >= speechThreshold && preparedRms >= MIN_INPUT_RMS;
        boolean energySpeech = inputRms >= ENERGY_SPEECH_RMS;
        // Uses 0.55, lower than the 0.72 that adaptThreshold requires before treating a chunk as
        // voiced.
        boolean pitchedNoiseAllowed = spectralRatio >= PITCH_ENERGY_RATIO
            && pitchCorrelation >= 0.55f;
        return adaptiveSpeech && (energySpeech || pitchedNoiseAllowed);
    }

    /**
     * Clamps the range to the array and skips non-finite samples but still counts them, so [0.3,
     * NaN] gives sqrt(0.09 / 2) ≈ 0.212.
     */
    public static float rootMeanSquare(float[] samples, int offset, int length) {
        if (samples == null || length <= 0 || offset < 0 || offset >= samples.length) {
            return 0.0f;
        }
        int end = Math.min(samples.length, offset + length);
        int count = end - offset;
        if (count <= 0) {
            return 0.0f;
        }
        double sum = 0.0;
        for (int index = offset; index < end; index += 1) {
            float sample = samples[index];
            if (Float.isFinite(sample)) {
                sum += (double) sample * sample;
            }
        }
        double rms = Math.sqrt(sum / count);
        return Double.isFinite(rms) ? (float) rms : 0.0f;
    }

    /**
     * Passes magnitudes up to 0.75 unchanged; above that it returns 0.75 + 0.24 * tanh((|x| -
     * 0.75) / 0.24), so 1.0 maps to about 0.937 and outputs approach 0.99.
     */
    public static float softClip(float sample) {
        if (!Float.isFinite(sample)) {
            return 0.0f;
        }
        float absolute = Math.abs(sample);
        if (absolute <= 0.75f) {
            return sample;
        }
        double clipped = 0.75
            + Math.tanh((absolute - 0.75f) / 0.24f) * 0.24f;
        float result = (float) (sample < 0.0f ? -clipped : clipped);
        if (!Float.isFinite(result)) {
            return sample < 0.0f ? -0.9999f : 0.9999f;
        }
        return Math.max(-0.9999f, Math.min(0.9999f, result));
    }

    /**
     * Returns the best normalized autocorrelation over even lags 40 to 200, which is 400 Hz down
     * to 80 Hz at 16 kHz, or 0 until the history is full.
     */
    private float estimatePitchCorrelation() {
        if (bufferedCount < PITCH_WINDOW_SAMPLES) {
            return 0.0f;
        }
        cumulativeEnergy[0] = 0.0;
        for (int index = 0; index < bufferedCount; index += 1) {
            double sample = history[index];
            cumulativeEnergy[index + 1] = cumulativeEnergy[index] + sample * sample;
        }
        double totalEnergy = cumulativeEnergy[bufferedCount];
        double best = 0.0;
        for (int lag = 40; lag <= 200; lag += 2) {
            int samplesForLag = bufferedCount - lag;
            // The prefix sums give the energy of each overlapping segment, history[0, n - lag) and
            // history[lag, n), without an extra pass per lag.
            double leftEnergy = cumulativeEnergy[samplesForLag];
            double rightEnergy = totalEnergy - cumulativeEnergy[lag];
            double denominator = leftEnergy * rightEnergy;
            // Written as a negated comparison so a NaN denominator is skipped as well as a
            // near-zero one.
            if (!(denominator > 0.000000000000000001)) {
                continue;
            }
            double correlation = 0.0;
            for (int index = 0; index < samplesForLag; index += 1) {
                correlation += (double) history[index] * history[index + lag];
            }
            correlation /= Math.sqrt(denominator);
            best = Math.max(best, correlation);
        }
        return (float) best;
    }

    /**
     * Tracks background level: the floor falls toward quieter chunks and rises only after a
     * steady, unpitched, quiet stretch, and loud or voiced audio blocks that rise.
     */
    private void adaptThreshold(
        float inputRms,
        float spectralRatio,
        float pitchCorrelation,
        float chunkDurationSeconds
    ) {
        if (!Float.isFinite(inputRms) || inputRms <= 0.000001f) {
            return;
        }
        if (inputRms > LOUD_NOISE_GUARD_RMS) {
            baselineEnergy = inputRms;
            baselineSpread = 0.0f;
            speechDuration = 0.0f;
            return;
        }
        if (inputRms < noiseFloor) {
            // Time constant 250 ms; for a 25 ms chunk alpha = 1 - exp(-0.1) ≈ 0.095, so a floor of
            // 0.001 and input of 0.0006 give about 0.000962.
            float slowAlpha = 1.0f - (float) Math.exp(-chunkDurationSeconds / 0.250f);
            noiseFloor = Math.max(MIN_NOISE_FLOOR, noiseFloor + slowAlpha * (inputRms - noiseFloor));
        }
        // Seeds the baseline from this chunk until a baseline exists and the pitch history is
        // full.
        if (baselineEnergy <= 0.0f || bufferedCount < PITCH_WINDOW_SAMPLES) {
            baselineEnergy = inputRms;
            baselineSpread = inputRms;
            speechDuration = 0.0f;
            return;
        }
        float energyRatio = inputRms / baselineEnergy;
        // A chunk is steady when it is within 0.65-1.54 times the baseline and, if a spread is
        // set, 0.58-1.72 times the spread; otherwise the baseline restarts from it.
        boolean energyPlausibleSpeech = energyRatio >= 0.65f && energyRatio <= 1.54f
            && (baselineSpread <= 0.0f
                || (inputRms >= baselineSpread * 0.58f && inputRms <= baselineSpread * 1.72f));
        if (!energyPlausibleSpeech) {
            speechDuration = 0.0f;
            baselineEnergy = inputRms;
            baselineSpread = inputRms;
            return;
        }

        // Moves the baseline 35% of the way toward this chunk.
        baselineEnergy += (inputRms - baselineEnergy) * 0.35f;
        if (baselineSpread <= 0.0f) {
            baselineSpread = inputRms;
        }
        if (spectralRatio >= PITCH_ENERGY_RATIO && pitchCorrelation >= PITCH_CORRELATION) {
            speechDuration = 0.0f;
            baselineSpread = inputRms;
            return;
        }
        speechDuration += chunkDurationSeconds;
        // At 25 ms per chunk the ninth consecutive steady chunk reaches 0.22 s; the floor then
        // rises with a 120 ms time constant, alpha ≈ 0.188 per chunk, capped at MAX_NOISE_FLOOR.
        if (inputRms > noiseFloor && speechDuration >= 0.220f) {
            float adaptAlpha = 1.0f - (float) Math.exp(-chunkDurationSeconds / 0.120f);
            noiseFloor = Math.min(MAX_NOISE_FLOOR, noiseFloor + adaptAlpha * (inputRms - noiseFloor));
        }
    }
}
