/*
 * Turns a growing buffer of audio samples into a normalized log-mel spectrogram, using 400-sample
 * Hann windows every 160 samples and 128 triangular mel filters laid out for a 16 kHz rate. The
 * outer class precomputes the window, the cosine and sine tables, the filter matrix and each
 * filter's nonzero column range; computeFrame uses them to turn one padded frame into 128 log10
 * energies. MelStream.feed takes the whole accumulated buffer on every call and hashes it in
 * 16000-sample blocks to find the unchanged prefix. It recomputes only later frames into a
 * persistent buffer, then returns the full normalized spectrogram plus the first frame whose
 * output may differ from the previous call.
 */
package com.sylenix.speech;

import java.util.Arrays;

public final class MelSpectrogram {
    /**
     * At the 16 kHz rate buildMelFilters assumes, the window spans 25 ms and the hop 10 ms.
     */
    private static final int WINDOW_SIZE = 400;
    private static final int HOP_SIZE = 160;
    /**
     * Output is clamped to within 8 log10 units of the loudest value anywhere in the output.
     */
    private static final float MAX_LOG_DROP = 8f;
    private static final int NUM_MEL_BINS = 128;
    /**
     * 201 bins, from 0 through Nyquist, of a 400-point real DFT.
     */
    private static final int NUM_FREQ_BINS = WINDOW_SIZE / 2 + 1;
    /**
     * 199 counts the inner indices n = 1..199, whose samples computeFrame pairs with sample 400 -
     * n.
     */
    private static final int DFT_SIZE = WINDOW_SIZE / 2 - 1;
    /**
     * A block of 100 frames covers 16000 samples, so hash blocks and min/max blocks share the same
     * index.
     */
    private static final int CHUNK_FRAMES = 100;
    private static final int CHUNK_SAMPLES = CHUNK_FRAMES * HOP_SIZE;

    private final float[] hannWindow;
    private final float[] melFilters;
    private final int[] binStarts;
    private final int[] binEnds;
    private final float[] cosTable;
    private final float[] sinTable;

    // 单块特征：values 长度 = frames * bins
    public static final class MelBlock {
        /**
         * Row-major: the value for frame f and bin b sits at f * bins + b.
         */
        public final float[] values;
        public final int frames;
        public final int bins;

        public MelBlock(float[] values, int frames, int bins) {
            this.values = values;
            this.frames = frames;
            this.bins = bins;
        }
    }

    /**
     * Reflects an index into [0, size) without repeating the edge sample; with size 5 the period
     * is 8, so -1 maps to 1 and 5 maps to 3.
     */
    private int mirrorIndex(int index, int size) {
        if (size <= 1) return 0;
        int period = 2 * (size - 1);
        index %= period;
        if (index < 0)index += period;
        return index < size ? index : period - index;
    }

    /**
     * Linear below 1 kHz and logarithmic above, meeting at 1000 Hz = 15 mel; for example, 8000 Hz
     * gives about 45.25 mel.
     */
    private double hzToMel(double hz) {
        final double MEL_SCALE = 27.0 / Math.log(6.4);
        if (hz < 1000.0)return hz * 3.0 / 200.0;
        return MEL_SCALE * Math.log(hz / 1000.0) + 15.0;
    }

    /**
     * Exact inverse of hzToMel, switching formula at 15 mel.
     */
    private double melToHz(double mel) {
        final double HZ_SCALE = Math.log(6.4) / 27.0;
        if (mel < 15.0)return mel * 200.0 / 3.0;
        return 1000.0 * Math.exp(HZ_SCALE * (mel - 15.0));
    }

    /**
     * Periodic Hann (it divides by 400, not 399), so window[0] is exactly 0; this lets
     * computeFrame leave out the n = 0 DFT term.
     */
    private float[] createHannWindow() {
        float[] window = new float[WINDOW_SIZE];
        for (int i = 0; i < WINDOW_SIZE; i++) {
            window[i] = (float) (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / WINDOW_SIZE)));
        }
        return window;
    }

    /**
     * Row k holds cos(2πkn/400) for n = 1..200 at column n - 1, so rows are 200 apart, unlike the
     * 199-wide sine rows.
     */
    private float[] createCosTable() {
        // size = (WINDOW_SIZE / 2) * NUM_FREQ_BINS
        float[] table = new float[(WINDOW_SIZE / 2) * NUM_FREQ_BINS];
        for (int k = 0; k < NUM_FREQ_BINS; k++) {
            int base = k * (WINDOW_SIZE / 2);
            for (int n = 1; n <= WINDOW_SIZE / 2; n++) {
                table[base + n - 1] = (float) Math.cos(2.0 * Math.PI * k * n / WINDOW_SIZE);
            }
        }
        return table;
    }

    /**
     * Row k holds sin(2πkn/400) for n = 1..199 at column n - 1; the sine is zero at n = 0 and n =
     * 200, so those terms are not stored.
     */
    private float[] createSinTable() {
        // size = DFT_SIZE * NUM_FREQ_BINS
        float[] table = new float[DFT_SIZE * NUM_FREQ_BINS];
        for (int k = 0; k < NUM_FREQ_BINS; k++) {
            int base = k * DFT_SIZE;
            for (int n = 1; n < WINDOW_SIZE / 2; n++) {
                table[base + n - 1] = (float) Math.sin(2.0 * Math.PI * k * n / WINDOW_SIZE);
            }
        }
        return table;
    }

    /**
     * 130 points evenly spaced in mel from 0 Hz to 8 kHz define 128 overlapping triangles. Each
     * triangle is evaluated on the 40 Hz DFT bin grid and scaled by 2 / width, so wide and narrow
     * filters carry equal area. Example: the mel step is about 0.351, which is 23.4 Hz below 1
     * kHz, so the first filter spans 0 to about 46.8 Hz and only the 40 Hz bin gets a nonzero
     * weight, about 0.29 times its norm.
     */
    private float[] buildMelFilters() {
        final double MAX_FREQUENCY = 16000.0 / 2.0;
        final int NUM_POINTS = NUM_MEL_BINS + 2;
        double[] freqBins = new double[NUM_FREQ_BINS];
        for (int i = 0; i < NUM_FREQ_BINS; i++)freqBins[i] = i * 16000.0 / WINDOW_SIZE;
        double melLow = hzToMel(0.0);
        double melHigh = hzToMel(MAX_FREQUENCY);
        double[] hzPoints = new double[NUM_POINTS];
        for (int i = 0; i < NUM_POINTS; i++) {
            double mel = melLow + i * (melHigh - melLow) / (NUM_POINTS - 1);
            hzPoints[i] = melToHz(mel);
        }
        float[] filters = new float[NUM_MEL_BINS * NUM_FREQ_BINS];
        for (int bin = 0; bin < NUM_MEL_BINS; bin++) {
            double hzLeft = hzPoints[bin];
            double hzCenter = hzPoints[bin + 1];
            double hzRight = hzPoints[bin + 2];
            double slopeRising = hzCenter - hzLeft;
            double slopeFalling = hzRight - hzCenter;
            double norm = 2.0 / (hzRight - hzLeft);
            int rowBase = bin * NUM_FREQ_BINS;
            for (int freq = 0; freq < NUM_FREQ_BINS; freq++) {
                double hz = freqBins[freq];
                // The lesser of the rising and falling edge ratios gives the triangle height; it
                // is negative outside the triangle and clamped to 0 on the next line.
                double sampleWeight = Math.min((hz - hzLeft) / slopeRising,
                        (hzRight - hz) / slopeFalling);
                double weight = Math.max(0.0, sampleWeight);
                filters[rowBase + freq] = (float) (norm * weight);
            }
        }
        return filters;
    }

    public MelSpectrogram() {
        hannWindow = createHannWindow();
        cosTable = createCosTable();
        sinTable = createSinTable();
        melFilters = buildMelFilters();

        // melFilters must exist before this scan. For each filter it records the first nonzero
        // column and one past the last, so computeFrame sums only over that range; a row with no
        // nonzero weight gets start 201 and end 0, sums nothing and yields log10(1e-10) = -10.
        binStarts = new int[NUM_MEL_BINS];
        binEnds = new int[NUM_MEL_BINS];
        for (int bin = 0; bin < NUM_MEL_BINS; bin++) {
            int rowBase = bin * NUM_FREQ_BINS;
            int start = NUM_FREQ_BINS;
            int end = 0;
            for (int idx = 0; idx < NUM_FREQ_BINS; idx++) {
                if (melFilters[rowBase + idx] != 0f) {
                    if (idx < start) start = idx;
                    end = idx + 1;
                }
            }
            binStarts[bin] = start;
            binEnds[bin] = end;
        }
    }

    /**
     * Frame f reads padded[f*160 .. f*160+399], which is centered on original sample f*160 because
     * the padded buffer starts with 200 extra samples. It writes 128 log10 mel energies at
     * melOffset and returns their maximum; the caller passes in the scratch arrays, so a call
     * allocates nothing.
     */
    private float computeFrame(float[] padded, int frameIndex,
            float[] melOut, int melOffset,
            float[] frameBuffer, float[] even, float[] odd, float[] power) {
        int start = frameIndex * HOP_SIZE;

        for (int i = 0; i < WINDOW_SIZE; i++)frameBuffer[i] = padded[start + i] * hannWindow[i];

        // For real input, folding x[n] with x[400-n] turns the DFT into sums over n = 1..199: the
        // sum feeds the cosines of the real part, and the difference feeds the sines of the
        // imaginary part.
        for (int n = 1; n < WINDOW_SIZE / 2; n++) {
            float x1 = frameBuffer[n];
            float x2 = frameBuffer[WINDOW_SIZE - n];
            int idx = n - 1;
            even[idx] = x1 + x2;
            odd[idx] = x1 - x2;
        }

        // x[200] contributes cos(πk), which is +1 or -1 by the parity of k; x[0] is left out
        // because the Hann window is zero there.
        float xHalf = frameBuffer[WINDOW_SIZE / 2];
        float frameMax = Float.NEGATIVE_INFINITY;
        for (int k = 0; k < NUM_FREQ_BINS; k++) {
            int cosOffset = k * (WINDOW_SIZE / 2);
            int sinOffset = k * DFT_SIZE;
            float real = (k & 1) == 0 ? xHalf : -xHalf;
            float imag = 0f;
            for (int idx = 0; idx < DFT_SIZE; idx++) {
                real += even[idx] * cosTable[cosOffset + idx];
                imag -= odd[idx] * sinTable[sinOffset + idx];
            }
            // This is power, |X[k]|², not magnitude.
            power[k] = real * real + imag * imag;
        }

        for (int bin = 0; bin < NUM_MEL_BINS; bin++) {
            int rowBase = bin * NUM_FREQ_BINS;
            int binStart = binStarts[bin];
            int end = binEnds[bin];
            float energy = 0f;
            for (int freq = binStart; freq < end; freq++)energy += melFilters[rowBase + freq] * power[freq];
            // Energy is floored at 1e-10 before log10, so silence yields -10 instead of negative
            // infinity.
            float logMel = (float) Math.log10(Math.max(1e-10f, energy));
            melOut[melOffset + bin] = logMel;
            frameMax = logMel > frameMax ? logMel : frameMax;
        }

        return frameMax;
    }

    // 声学前端：对累积采样增量计算，返回整段 LogMel。
    public final class MelStream {

        /**
         * Log-mel values of every frame from earlier calls; the first 1400 frames fit without
         * growth, and growth copies, so frames that are not recomputed survive.
         */
        private float[] melBuffer = new float[1400 * NUM_MEL_BINS];
        /**
         * For each 100-frame block, the minimum and maximum log-mel value; blockHashes holds each
         * 16000-sample block's hash. All three are reused across calls.
         */
        private float[] blockMins = new float[16];
        private float[] blockMaxs = new float[16];
        private long[] blockHashes = new long[16];

        /**
         * Reused between calls; entries before the restart frame keep what an earlier call wrote,
         * since only later frames are read again.
         */
        private float[] paddedSamples = new float[0];
        private final float[] frameBuffer = new float[WINDOW_SIZE];
        private final float[] even = new float[DFT_SIZE];
        private final float[] odd = new float[DFT_SIZE];
        private final float[] power = new float[NUM_FREQ_BINS];

        /**
         * These counters describe the previous call and drive prefix matching; reset zeroes them.
         */
        private int sampleCount = 0;
        private int validFrames = 0;
        private int blockCount = 0;

        /**
         * Threshold of the previous output; feed compares it to decide how many leading blocks are
         * unchanged.
         */
        private float lastThreshold = Float.NEGATIVE_INFINITY;

        // 每块采样的 FNV-1a 哈希（+0/-0 视为相同）
        private long blockHash(float[] samples, int blockIndex) {
            // 64-bit FNV-1a offset basis and prime, applied per 32-bit sample word rather than per
            // byte; the mask stops sign extension from the int-to-long cast.
            long h = -3750763034362895579L;
            int start = blockIndex * CHUNK_SAMPLES;
            int end = start + CHUNK_SAMPLES;
            for (int i = start; i < end; i++) {
                float sample = samples[i];
                h ^= (long) (sample == 0f ? 0 : Float.floatToRawIntBits(sample)) & 0xFFFFFFFFL;
                h *= 1099511628211L;
            }
            return h;
        }

        /**
         * Counts leading 16000-sample blocks whose hash equals the one stored last call, limited
         * to blocks that both calls fully cover; a hash match is taken as equal samples, with no
         * sample comparison. Returns 0 when the previous call had less than one block.
         */
        private int matchPrefix(float[] samples, int len) {
            if (sampleCount < CHUNK_SAMPLES)return 0;
            int common = Math.min(Math.min(sampleCount, len) / CHUNK_SAMPLES, blockCount);
            int match = 0;
            while (match < common && blockHashes[match] == blockHash(samples, match))match++;
            return match;
        }

        // 流式前端：每次处理累积采样，比较前缀，只重算变化部分并返回整段 Mel。
        public MelResult feed(float[] samples, int totalSamples) {
            // Fewer than 2 samples, or below fewer than 2 frames (under 320 samples), returns an
            // empty block with offset 0 and clears the state.
            if (samples == null || totalSamples < 2) {
                reset();
                return new MelResult(new MelBlock(new float[0], 0, NUM_MEL_BINS), 0);
            }

            // A totalSamples beyond the array length is cut to the array length.
            final int count = Math.min(totalSamples, samples.length);
            if (count < 2) {
                reset();
                return new MelResult(new MelBlock(new float[0], 0, NUM_MEL_BINS), 0);
            }

            // Example: 16000 samples give a 16400-entry padded buffer, a tail mirror starting at
            // index 16200, and 100 frames.
            final int paddedCount = count + 2 * (WINDOW_SIZE / 2);
            final int tailOffset = count + (WINDOW_SIZE / 2);
            // Frames are capped at 120000 (1200 blocks, 20 minutes at 16 kHz); samples past the
            // cap still shape the tail padding.
            final int totalFrames = Math.min(count / HOP_SIZE, 1200 * CHUNK_FRAMES);
            if (totalFrames < 2) {
                reset();
                return new MelResult(new MelBlock(new float[0], 0, NUM_MEL_BINS), 0);
            }

            final int matched = matchPrefix(samples, count);

            int startFrame = 0;
            // Frames wholly before the first changed block are kept. Example: 1 matched block
            // gives changedSample 16000 and 15800/160 + 1 = 99 frames, since frame 98 ends at
            // sample 15879 while frame 99 reaches 16039.
            if (matched > 0) {
                int changedSample = matched * CHUNK_SAMPLES;
                int leftValidFrames = Math.max(0, (changedSample - WINDOW_SIZE / 2) / HOP_SIZE + 1);
                // When the new length ends less than half a window past the matched prefix, the
                // restart point is taken from the new length instead.
                int recomputeFrames = count < changedSample + WINDOW_SIZE / 2
                        ? Math.max(0, (count - WINDOW_SIZE / 2) / HOP_SIZE)
                        : leftValidFrames;
                // The previous call's validFrames excludes frames whose window used the old tail
                // mirror, so those frames are recomputed with the real samples that now follow.
                startFrame = Math.min(validFrames, Math.min(recomputeFrames, totalFrames));
            } else {
                reset();
            }

            final int requiredMel = totalFrames * NUM_MEL_BINS;
            // Growth doubles and keeps earlier frames through copyOf; the three block arrays grow
            // together, so their indices stay aligned.
            if (melBuffer.length < requiredMel) {
                melBuffer = Arrays.copyOf(melBuffer, Math.max(requiredMel, melBuffer.length * 2));
            }
            final int requiredBlocks = (totalFrames + CHUNK_FRAMES - 1) / CHUNK_FRAMES;
            final int requiredBlocksBySamples = count / CHUNK_SAMPLES;
            final int requiredBlockEntries = Math.max(requiredBlocks, requiredBlocksBySamples);
            if (blockMins.length < requiredBlockEntries) {
                int newCapacity = Math.max(requiredBlockEntries, blockMins.length * 2);
                blockMins = Arrays.copyOf(blockMins, newCapacity);
                blockMaxs = Arrays.copyOf(blockMaxs, newCapacity);
                blockHashes = Arrays.copyOf(blockHashes, newCapacity);
            }
            // A fresh array without copying is enough, because every entry a recomputed frame
            // reads is rewritten below.
            if (paddedSamples.length < paddedCount)paddedSamples = new float[Math.max(paddedCount, paddedSamples.length * 2)];

            // 拼接滑窗前缀（重算起点左侧的前缀 + 起点之后的全部采样）与本次整段的后缀镜像。
            int reflectStart = Math.max(0, startFrame * HOP_SIZE);
            // The head mirror is rewritten only when the restart frame reads it;
            // mirrorIndex(-200..-1, count) picks samples 200 down to 1.
            if (reflectStart < WINDOW_SIZE / 2)
                for (int i = reflectStart; i < WINDOW_SIZE / 2; i++)
                    paddedSamples[i] = samples[mirrorIndex(i - WINDOW_SIZE / 2, count)];
            int copyStart = Math.max(0, reflectStart - WINDOW_SIZE / 2);
            if (copyStart < count)
                System.arraycopy(samples, copyStart, paddedSamples, WINDOW_SIZE / 2 + copyStart, count - copyStart);
            // Tail mirror: entry i takes sample count - 2 - i, so for 16000 samples the first
            // entry is samples[15998].
            for (int i = 0; i < WINDOW_SIZE / 2; i++) paddedSamples[tailOffset + i] = samples[mirrorIndex(count + i, count)];

            for (int frameIndex = startFrame; frameIndex < totalFrames; frameIndex++)
                computeFrame(paddedSamples, frameIndex, melBuffer, frameIndex * NUM_MEL_BINS,
                    frameBuffer, even, odd, power);

            // Blocks before the restart frame keep their stored min and max; only their max feeds
            // the global peak.
            int firstTouchedBlock = startFrame / CHUNK_FRAMES;
            float peakValue = Float.NEGATIVE_INFINITY;
            for (int block = 0; block < firstTouchedBlock; block++)
                if (blockMaxs[block] > peakValue) peakValue = blockMaxs[block];
            for (int block = firstTouchedBlock; block < requiredBlocks; block++) {
                int fromFrame = block * CHUNK_FRAMES;
                int toFrame = Math.min(totalFrames, fromFrame + CHUNK_FRAMES);
                float rangeMin = Float.POSITIVE_INFINITY;
                float rangeMax = Float.NEGATIVE_INFINITY;
                for (int frame = fromFrame; frame < toFrame; frame++) {
                    int base = frame * NUM_MEL_BINS;
                    for (int bin = 0; bin < NUM_MEL_BINS; bin++) {
                        float v = melBuffer[base + bin];
                        if (v < rangeMin) rangeMin = v;
                        if (v > rangeMax) rangeMax = v;
                    }
                }
                blockMins[block] = rangeMin;
                blockMaxs[block] = rangeMax;
                if (rangeMax > peakValue) peakValue = rangeMax;
            }
            // Normalization clamps each value to 8 below the global peak, then maps it to (v + 4)
            // / 4. Example: a peak of 2.0 gives threshold -6, so a value of -10 becomes -0.5 and
            // the peak becomes 1.5.
            final float threshold = peakValue - MAX_LOG_DROP;
            final int cleanBlockLimit = Math.min(blockCount, firstTouchedBlock);
            int reuseBlocks = 0;
            // A leading block's normalized output is unchanged when its frames were not recomputed
            // and either the threshold is the same or the block minimum is at least both
            // thresholds, so neither clamp touches it. The first block that fails this ends the
            // count.
            while (reuseBlocks < cleanBlockLimit) {
                if (threshold == lastThreshold || !(Math.max(threshold, lastThreshold) > blockMins[reuseBlocks])) reuseBlocks++;
                else break;
            }
            // Returned as MelResult.offset.
            final int resumeFrame = reuseBlocks * CHUNK_FRAMES;

            // A new array each call, holding all frames, not only the changed ones.
            final float[] out = new float[requiredMel];
            for (int i = 0; i < requiredMel; i++)
                out[i] = (Math.max(melBuffer[i], threshold) + 4f) * 0.25f;

            // Blocks before matched already hold the right hash.
            for (int block = matched; block < requiredBlocksBySamples; block++)
                blockHashes[block] = blockHash(samples, block);

            sampleCount = count;
            // Counts frames whose window ends inside the real samples. Example: 16000 samples give
            // 99, so frame 99, which used the tail mirror, is recomputed on the next call.
            validFrames = Math.min(totalFrames, Math.max(0, (count - WINDOW_SIZE / 2) / HOP_SIZE + 1));
            blockCount = totalFrames / CHUNK_FRAMES;
            lastThreshold = threshold;
            return new MelResult(new MelBlock(out, totalFrames, NUM_MEL_BINS), resumeFrame);
        }

        /**
         * Zeroes only the counters; the buffers keep their contents, but the next feed matches no
         * prefix and recomputes every frame.
         */
        public void reset() {
            sampleCount = 0;
            validFrames = 0;
            blockCount = 0;
            lastThreshold = Float.NEGATIVE_INFINITY;
        }
    }

    public static final class MelResult {
        /**
         * mel holds the full normalized spectrogram, every frame included.
         */
        public final MelBlock mel;
        // 此帧之前的归一化输出与上次调用相同
        public final int offset;

        public MelResult(MelBlock mel, int offset) {
            this.mel = mel;
            this.offset = offset;
        }
    }
}
