/*
 * Transcribes audio through three ONNX Runtime sessions. Mel frames from a MelSpectrogram stream
 * go through a convolutional frontend, then an encoder, and the encoder's hidden states feed a
 * decoder that picks tokens greedily; BpeTokenizer turns the tokens into text. Between transcribe
 * calls the engine keeps the stable leading part of the frontend frames, the encoder hidden states
 * and the decoder key/value cache, so a growing stream fed through the same MelStream only
 * recomputes the new tail. The per-layer cache lives in fixed direct buffers, and each decoder
 * run's per-layer deltas are copied into them at the right positions. transcribe, reset and close
 * are synchronized and share this state; reset drops the reuse state, and close releases the
 * sessions and cache tensors.
 */
package com.sylenix.speech;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtLoggingLevel;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * One instance holds both the loaded sessions and the reuse state for a single mel stream, so
 * calls for unrelated audio need reset between them or separate engines.
 */
public final class Qwen3AsrEngine implements AutoCloseable {
    /**
     * Width of each mel frame; melBlock.values is read as frames × 128 floats and the frontend
     * input is shaped [1, frames, 128].
     */
    private static final int AUDIO_DIM = 128;
    /**
     * Mel frames per chunk, the unit of frontend reuse. convOutputLength(100) gives 13 frontend
     * rows per whole chunk (100→50→25→13), so cached mel frames are kept as multiples of 100.
     */
    private static final int HOP_LENGTH = 100;
    /**
     * Hidden-state reuse works in blocks of ENCODER_STRIDE × 13 = 104 rows, which is eight whole
     * chunks of frontend output.
     */
    private static final int ENCODER_STRIDE = 8;

    private static final int MAX_REPEAT_SPAN = 32;
    /**
     * Repetition checks look at the last 64 generated tokens, so they cannot fire before 64 tokens
     * exist.
     */
    private static final int REPEAT_WINDOW = MAX_REPEAT_SPAN * 2;

    /**
     * Lookup from lower-case codes and English names to the language name written into the decoder
     * prompt.
     */
    private static final Map<String, String> LANGUAGE_MAP = createLanguageMap();

    private final MelSpectrogram featureProcessor = new MelSpectrogram();
    /**
     * Inner MelStream of featureProcessor; each feed returns the accumulated mel block plus an
     * offset that transcribe uses to cap how many leading mel frames may be reused.
     */
    private final MelSpectrogram.MelStream featureStream;
    private final BpeTokenizer tokenizer;
    private final int maxDecodeSteps;
    /**
     * System prompt plus user turn up to the audio start marker. Its decoder entries occupy cache
     * positions 0 to length-1, and every later run starts after them.
     */
    private final int[] audioPrefixIds;
    /**
     * Closing tokens used when no language is given; a known language switches to
     * encodeLanguagePrompt instead.
     */
    private final int[] audioSuffixIds;

    private final OrtEnvironment ortEnv;
    /**
     * Sessions are opened once in the constructor and closed only through releaseResources.
     */
    private final OrtSession convFrontendSession;
    private final OrtSession encoderSession;
    private final OrtSession decoderSession;
    private final String convInputName;
    private final String convOutputName;
    private final String encoderFeaturesInput;
    private final String encoderMaskInput;
    private final String encoderOutputName;
    /**
     * Decoder layer count, derived from the decoder's output count.
     */
    private final int numLayers;
    private final OnnxJavaType featureType;
    private final int hiddenSize;
    /**
     * Effective cache length: the smaller of the model's fixed cache dimension and the requested
     * length. It bounds prompt, audio, hotword and generated tokens together.
     */
    private final int maxCacheLength;
    private final int kvHeads;
    private final int headDim;
    private final OnnxJavaType cacheKeyType;
    private final OnnxJavaType cacheValueType;
    private final int keyElementBytes;
    private final int valueElementBytes;
    private final String[] cacheKeyNames;
    private final String[] cacheValueNames;
    private final String[] keyDeltaNames;
    private final String[] valueDeltaNames;
    /**
     * Per-layer cache storage, each of shape [1, maxCacheLength, kvHeads, headDim]. The tensors
     * over them are created once and passed to every decoder run, while new entries are written
     * into the buffers by copyDeltaToCache.
     */
    private final ByteBuffer[] keyCacheBuffers;
    private final ByteBuffer[] valueCacheBuffers;
    private final OnnxTensor[] keyCacheTensors;
    private final OnnxTensor[] valueCacheTensors;

    /**
     * Frontend output rows for whole stable mel chunks, row-major with frontendDim columns; only
     * the first cachedEncoderFrames rows hold meaningful data, and the array only grows.
     */
    private float[] encoderFrames = new float[0];

    /**
     * Mel frames (a multiple of 100) whose frontend rows are held in encoderFrames; 0 means
     * nothing is reusable.
     */
    private int cachedAudioFrames;
    private int cachedEncoderFrames;
    /**
     * Last frontend output width; a change invalidates encoderFrames.
     */
    private int frontendDim;

    /**
     * Encoder hidden states kept for reuse; the first cachedHiddenCount rows (a multiple of 104)
     * of cachedHiddenDim columns are valid.
     */
    private float[] cachedHiddenStates = new float[0];
    private int cachedHiddenCount;
    private int cachedHiddenDim;
    /**
     * True once audioPrefixIds are in cache positions 0 onward. reset leaves it set because those
     * entries do not depend on the audio.
     */
    private boolean prefilled;

    /**
     * Audio positions, just after the prompt, whose decoder cache entries from the last prefill
     * pass may be kept by the next generate call.
     */
    private int reusablePrefixLength;
    /**
     * Scratch row for float logits, grown to the vocabulary size and kept across calls.
     */
    private float[] logitsBuffer = new float[0];

    /**
     * Set by close; transcribe checks it before touching any session.
     */
    private volatile boolean closed;

    /**
     * Builds the mel feature stream too
     */
    public Qwen3AsrEngine(
            File path,
            String prompt,
            int threads,
            int maxCacheLength,
            int maxDecodeSteps
    ) throws OrtException, IOException {
        // An inner MelStream needs its outer MelSpectrogram, which is why featureProcessor is a
        // field.
        this.featureStream = featureProcessor.new MelStream();
        this.tokenizer = BpeTokenizer.loadFromDir(new File(path, "tokenizer"));
        // Zero or negative selects 192 decode steps.
        this.maxDecodeSteps = maxDecodeSteps > 0 ? maxDecodeSteps : 192;

        // A null prompt yields an empty system message rather than the text "null".
        String effectivePrompt = prompt != null ? prompt.trim() : "";
        String audioPromptText =
                "<|im_start|>system\n" + effectivePrompt + "<|im_end|>\n"
                        + "<|im_start|>user\n<|audio_start|>";

        this.audioPrefixIds = tokenizer.encode(audioPromptText);
        this.audioSuffixIds = tokenizer.encode("<|audio_end|><|im_end|>\n<|im_start|>assistant\n");

        this.ortEnv = OrtEnvironment.getEnvironment(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR, "qwen3-asr");
        // The options are closed after the three sessions exist. If a session fails to open, the
        // ones already opened are released; releaseResources skips fields that are still null, so
        // it can run on a partly built engine.
        try (OrtSession.SessionOptions sessionOptions = createSessionOptions(threads)) {
            this.convFrontendSession = ortEnv.createSession(new File(path, "conv_frontend.onnx").getPath(), sessionOptions);
            this.encoderSession = ortEnv.createSession(new File(path, "encoder.int4.onnx").getPath(), sessionOptions);
            this.decoderSession = ortEnv.createSession(new File(path, "decoder.int4.onnx").getPath(), sessionOptions);
        } catch (OrtException | RuntimeException e) {
            releaseResources();
            throw e;
        }

        // As above, a later step that fails releases whatever was opened before it.
        try {
            // The frontend must have exactly one input and one output, or construction fails.
            this.convInputName = singleName(convFrontendSession.getInputNames(), "conv_frontend input");
            this.convOutputName = singleName(convFrontendSession.getOutputNames(), "conv_frontend output");

            String maskInput = null;
            String featuresInput = null;
            Map<String, ? extends NodeInfo> encoderInfo = encoderSession.getInputInfo();
            // Encoder inputs are told apart by element type: a BOOL input is the mask and any
            // other is the features. If several inputs share a kind, the last one in the map's
            // iteration order wins.
            for (Map.Entry<String, ? extends NodeInfo> entry : encoderInfo.entrySet()) {
                TensorInfo tensorInfo = (TensorInfo) entry.getValue().getInfo();
                if (tensorInfo.type == OnnxJavaType.BOOL) {
                    maskInput = entry.getKey();
                } else {
                    featuresInput = entry.getKey();
                }
            }
            if (maskInput == null || featuresInput == null) {
                throw new OrtException("encoder inputs must include float features and bool mask");
            }
            this.encoderFeaturesInput = featuresInput;
            this.encoderMaskInput = maskInput;
            this.encoderOutputName = singleName(encoderSession.getOutputNames(), "encoder output");

            Map<String, ? extends NodeInfo> decoderInputs = decoderSession.getInputInfo();
            Set<String> decoderOutputs = decoderSession.getOutputNames();
            // Decoder outputs are logits plus one key delta and one value delta per layer, so the
            // count must be 1 + 2 × layers; for example 57 outputs give 28 layers, and 56 outputs
            // are rejected.
            if (decoderOutputs.size() < 1 || ((decoderOutputs.size() - 1) % 2) != 0) {
                throw new OrtException("Unexpected decoder output count: " + decoderOutputs.size());
            }
            this.numLayers = (decoderOutputs.size() - 1) / 2;

            // audio_features must exist; a missing input surfaces as a RuntimeException and is
            // handled by the catch below. A dynamic or absent third dimension falls back to 1024.
            TensorInfo audioInfo = (TensorInfo) decoderInputs.get("audio_features").getInfo();
            this.featureType = audioInfo.type;
            long[] audioShape = audioInfo.getShape();
            this.hiddenSize = audioShape.length >= 3 && audioShape[2] > 0
                    ? (int) audioShape[2]
                    : 1024;

            NodeInfo keyInfo = decoderInputs.get("cache_key_0");
            NodeInfo valueInfo = decoderInputs.get("cache_value_0");
            if (keyInfo == null || valueInfo == null) {
                throw new OrtException("decoder missing cache_key_0 / cache_value_0 inputs");
            }
            TensorInfo keyTensorInfo = (TensorInfo) keyInfo.getInfo();
            TensorInfo valueTensorInfo = (TensorInfo) valueInfo.getInfo();
            long[] keyShape = keyTensorInfo.getShape();
            if (keyShape.length < 4) {
                throw new OrtException("Invalid cache_key_0 rank: " + keyShape.length);
            }
            // A dynamic cache dimension (zero or negative) puts no model limit on the length. For
            // example, a model length of 1024 with a requested length of 0 gives min(1024, 768) =
            // 768.
            long modelCacheLen = keyShape[1];
            int cacheUpper = modelCacheLen > 0 ? (int) modelCacheLen : Integer.MAX_VALUE;
            this.maxCacheLength = Math.min(cacheUpper, maxCacheLength > 0 ? maxCacheLength : 768);
            // The third and fourth dimensions of cache_key_0 give heads and head size, and these
            // also size every other layer's buffers.
            this.kvHeads = (int) keyShape[2];
            this.headDim = (int) keyShape[3];
            this.cacheKeyType = keyTensorInfo.type;
            this.cacheValueType = valueTensorInfo.type;
            // Only FLOAT (4 bytes), FLOAT16 and INT16 (2 bytes) are accepted; anything else fails
            // construction.
            this.keyElementBytes = elementSize(cacheKeyType);
            this.valueElementBytes = elementSize(cacheValueType);

            this.cacheKeyNames = new String[numLayers];
            this.cacheValueNames = new String[numLayers];
            this.keyDeltaNames = new String[numLayers];
            this.valueDeltaNames = new String[numLayers];
            this.keyCacheBuffers = new ByteBuffer[numLayers];
            this.valueCacheBuffers = new ByteBuffer[numLayers];
            this.keyCacheTensors = new OnnxTensor[numLayers];
            this.valueCacheTensors = new OnnxTensor[numLayers];

            // Bytes per layer buffer; for example 768 positions × 8 heads × 128 × 2 bytes =
            // 1,572,864.
            int keyBytes = this.maxCacheLength * kvHeads * headDim * keyElementBytes;
            int valueBytes = this.maxCacheLength * kvHeads * headDim * valueElementBytes;
            long[] cacheShape = new long[]{1, this.maxCacheLength, kvHeads, headDim};
            // Input and output names are assumed to follow the cache_key_i, cache_value_i,
            // key_delta_i and value_delta_i pattern for i below numLayers.
            for (int layer = 0; layer < numLayers; layer++) {
                cacheKeyNames[layer] = "cache_key_" + layer;
                cacheValueNames[layer] = "cache_value_" + layer;
                keyDeltaNames[layer] = "key_delta_" + layer;
                valueDeltaNames[layer] = "value_delta_" + layer;

                // allocateDirect zero-fills the buffer, so unwritten cache positions start as
                // zeros.
                keyCacheBuffers[layer] = ByteBuffer.allocateDirect(keyBytes).order(ByteOrder.nativeOrder());
                valueCacheBuffers[layer] = ByteBuffer.allocateDirect(valueBytes).order(ByteOrder.nativeOrder());
                keyCacheTensors[layer] = OnnxTensor.createTensor(ortEnv, keyCacheBuffers[layer], cacheShape, cacheKeyType);
                valueCacheTensors[layer] = OnnxTensor.createTensor(ortEnv, valueCacheBuffers[layer], cacheShape, cacheValueType);
            }
        } catch (OrtException | RuntimeException e) {
            releaseResources();
            throw e;
        }
    }

    /**
     * Frame count after three halvings that round up, the mapping used for each whole 100-frame
     * chunk: 100→50→25→13.
     */
    private static int convOutputLength(int chunkFrames) {
        int length = chunkFrames;
        for (int i = 0; i < 3; i++) {
            length = (length + 1) / 2;
        }
        return length;
    }

    // Drops trailing tokens that belong to a loop of at most three distinct tokens.
    static int trimRepeatedTail(int[] ids, int length) {
        if (length < REPEAT_WINDOW) {
            return length;
        }

        int start = length - REPEAT_WINDOW;
        int unique = 0;

        int[] tokens = new int[3];
        for (int i = start; i < length; i++) {
            int token = ids[i];
            boolean seen = false;
            for (int j = 0; j < unique; j++) {
                if (tokens[j] == token) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                if (unique == 3) {
                    break;
                }
                tokens[unique++] = token;
            }
        }

        while (length > start) {
            int token = ids[length - 1];
            boolean inLoop = false;
            for (int j = 0; j < unique; j++) {
                if (tokens[j] == token) {
                    inLoop = true;
                    break;
                }
            }
            if (!inLoop) {
                break;
            }
            length--;
        }
        return length;
    }

    /**
     * Copies frames rows of a decoder delta into cache starting at row offset. Duplicates are used
     * so the shared cache buffer's position never changes. With matching types the bytes are
     * copied as they are, limited by the delta's size. FLOAT and FLOAT16 are converted value by
     * value, and any other mismatch throws.
     */
    private static void copyDeltaToCache(OnnxTensor delta, ByteBuffer cache, int offset, int frames, int expectedBytesPerFrame, OnnxJavaType expectedType) throws OrtException {
        TensorInfo deltaInfo = delta.getInfo();
        ByteBuffer src = delta.getByteBuffer().duplicate().order(ByteOrder.nativeOrder());
        int bytes = frames * expectedBytesPerFrame;
        ByteBuffer dst = cache.duplicate().order(ByteOrder.nativeOrder());
        // Row offset times bytes per row; for example offset 20 with 2048-byte rows starts at byte
        // 40,960.
        dst.position(offset * expectedBytesPerFrame);

        if (deltaInfo.type == expectedType) {
            int bytesToCopy = Math.min(src.remaining(), bytes);
            src.limit(src.position() + bytesToCopy);
            dst.put(src);
            return;
        }

        // Values to convert: bytes per row divided by the element size of the cache type. For
        // example, 2048 bytes of FLOAT16 per row is 1024 values per row.
        int valueCount = frames * (expectedBytesPerFrame / (expectedType == OnnxJavaType.FLOAT ? 4 : 2));
        if (deltaInfo.type == OnnxJavaType.FLOAT && expectedType == OnnxJavaType.FLOAT16) {
            FloatBuffer fb = delta.getFloatBuffer();
            // The view starts at dst's current position, so the relative puts land at the target
            // row while the source is read with absolute gets.
            ShortBuffer sb = dst.asShortBuffer();
            for (int i = 0; i < valueCount; i++) {
                sb.put(floatToHalf(fb.get(i)));
            }
        } else if (deltaInfo.type == OnnxJavaType.FLOAT16 && expectedType == OnnxJavaType.FLOAT) {
            ShortBuffer sb = delta.getShortBuffer();
            FloatBuffer fb = dst.asFloatBuffer();
            for (int i = 0; i < valueCount; i++) {
                fb.put(halfToFloat(sb.get(i)));
            }
        } else {
            throw new OrtException("Incompatible KV delta type: src=" + deltaInfo.type + " dst=" + expectedType);
        }
    }

    /**
     * Returns the number of rows up to and including the last row whose largest absolute value
     * exceeds 1e-6, or 0 if every row is below that. For example, 5 rows with rows 3 and 4 near
     * zero gives 3. transcribe uses it to drop trailing padding rows.
     */
    static int lastNonZeroRow(float[] values, int frames, int dim) {
        for (int row = frames - 1; row >= 0; row--) {
            int offset = row * dim;
            float maxAbs = 0.0f;
            for (int col = 0; col < dim; col++) {
                float value = Math.abs(values[offset + col]);
                if (value > maxAbs) {
                    maxAbs = value;
                }
            }
            if (maxAbs > 1e-6f) {
                return row + 1;
            }
        }
        return 0;
    }

    /**
     * Builds a [1, frames, dim] tensor in the decoder's audio_features type. FLOAT16 needs a new
     * direct buffer of converted values; any other type wraps the float array.
     */
    private OnnxTensor createFeatureTensor(float[] batchFeatures, int frames, int dim) throws OrtException {
        long[] shape = {1, frames, dim};
        if (featureType == OnnxJavaType.FLOAT16) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(batchFeatures.length * 2).order(ByteOrder.nativeOrder());
            ShortBuffer shortBuffer = buffer.asShortBuffer();
            for (float v : batchFeatures) {
                shortBuffer.put(floatToHalf(v));
            }
            return OnnxTensor.createTensor(ortEnv, buffer, shape, OnnxJavaType.FLOAT16);
        }
        return OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(batchFeatures), shape);
    }

    private static OrtSession.SessionOptions createSessionOptions(int threads) throws OrtException {
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        // Zero or negative asks for half the cores, clamped to 2..4: 12 cores give 6, then 4; 2
        // cores give 1, then 2.
        int resolvedThreads = threads > 0
                ? threads
                : Math.min(4, Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        options.setIntraOpNumThreads(resolvedThreads);
        // Intra-op threads do not spin while waiting for work, and denormal floats are treated as
        // zero.
        options.addConfigEntry("session.intra_op.allow_spinning", "0");
        options.addConfigEntry("session.set_denormal_as_zero", "1");
        return options;
    }

    /**
     * INT16 is sized like FLOAT16; elsewhere INT16 tensors are read as half-precision bits.
     */
    private static int elementSize(OnnxJavaType type) throws OrtException {
        if (type == OnnxJavaType.FLOAT) {
            return 4;
        }
        if (type == OnnxJavaType.FLOAT16 || type == OnnxJavaType.INT16) {
            return 2;
        }
        throw new OrtException("Unsupported KV element type: " + type);
    }

    public static int[] encodeLanguagePrompt(BpeTokenizer tokenizer, String language) {
        return tokenizer.encode(buildLanguagePrompt(language));
    }

    /**
     * Output rows for a partial chunk after three ceiling halvings; (f - 1) / 2 + 1 equals ceil(f
     * / 2) for f ≥ 1. For example 37 → 19 → 10 → 5.
     */
    private static int tailFrameCount(int remainder) {
        if (remainder <= 0) {
            return 0;
        }
        int frames = remainder;
        for (int i = 0; i < 3; i++) {
            frames = (frames - 1) / 2 + 1;
        }
        return frames;
    }

    /**
     * Runs the decoder once over audioPrefixIds alone and writes their cache entries at positions
     * 0 to n-1, so later runs can start at position n. An empty prompt is marked done without a
     * run. The audio_features input gets one zero row; the prompt itself has no audio pad ids.
     */
    private void prefillCache(int keyBytesPerFrame, int valueBytesPerFrame) throws OrtException {
        if (prefilled) {
            return;
        }

        int promptLen = audioPrefixIds.length;
        if (promptLen == 0) {
            prefilled = true;
            return;
        }

        long[] inputIds = new long[promptLen];
        long[] attentionMask = new long[promptLen];
        long[] cachePosition = new long[promptLen];
        for (int i = 0; i < promptLen; i++) {
            inputIds[i] = audioPrefixIds[i];
            attentionMask[i] = 1;
            cachePosition[i] = i;
        }

        OnnxTensor audioTensor = null;
        OnnxTensor inputTensor = null;
        OnnxTensor maskTensor = null;
        OnnxTensor positionTensor = null;
        OrtSession.Result result = null;
        try {
            float[] emptyAudio = new float[hiddenSize];
            audioTensor = createFeatureTensor(emptyAudio, 1, hiddenSize);
            inputTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(inputIds), new long[]{1, promptLen});
            maskTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(attentionMask), new long[]{1, promptLen});
            positionTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(cachePosition), new long[]{promptLen});

            Map<String, OnnxTensor> prefillInputs = new HashMap<>(numLayers * 2 + 4);
            prefillInputs.put("audio_features", audioTensor);
            prefillInputs.put("input_ids", inputTensor);
            prefillInputs.put("attention_mask", maskTensor);
            prefillInputs.put("cache_position", positionTensor);
            for (int i = 0; i < numLayers; i++) {
                prefillInputs.put(cacheKeyNames[i], keyCacheTensors[i]);
                prefillInputs.put(cacheValueNames[i], valueCacheTensors[i]);
            }

            result = decoderSession.run(prefillInputs);
            // Deltas are copied before the result is closed, because the delta tensors belong to
            // the result.
            writeKvDeltas(result, 0, promptLen, keyBytesPerFrame, valueBytesPerFrame);
            audioTensor.close();
            inputTensor.close();
            maskTensor.close();
            positionTensor.close();
            result.close();
            // Nulled after an explicit close so the finally block does not close them again.
            audioTensor = null;
            inputTensor = null;
            maskTensor = null;
            positionTensor = null;
            result = null;
            prefilled = true;
            // Only the prompt is in the cache after this pass, so no audio positions are reusable.
            reusablePrefixLength = 0;
        } finally {
            closeQuietly(audioTensor, inputTensor, maskTensor, positionTensor, result);
        }
    }

    /**
     * Expected frontend rows for a mel length: 13 per whole 100-frame chunk plus tailFrameCount of
     * the remainder. For example, 250 frames give 2 × 13 + 7 (50→25→13→7) = 33, and 0 frames or a
     * non-positive hop give 0.
     */
    static int encoderFrameCount(int melFrames, int hopLength) {
        if (melFrames <= 0 || hopLength <= 0) {
            return 0;
        }
        int conv = (melFrames / hopLength) * convOutputLength(hopLength);
        int remainder = melFrames % hopLength;
        if (remainder > 0) {
            conv += tailFrameCount(remainder);
        }
        return Math.max(conv, 0);
    }

    // Converts to IEEE 754 half precision, truncating the mantissa.
    static short floatToHalf(float value) {
        // The exponent is re-biased from 127 to 15. Exponents at or below 0 become subnormals by
        // shifting in the implicit leading bit, and anything below -10 flushes to signed zero. For
        // example, 1.0f has exponent 15 and yields 15 << 10 = 0x3C00.
        int bits = Float.floatToRawIntBits(value);
        int sign = (bits >>> 16) & 0x8000;
        int exponent = ((bits >>> 23) & 0xFF) - 127 + 15;
        int mantissa = bits & 0x7FFFFF;

        if (exponent <= 0) {
            if (exponent < -10) {
                return (short) sign;
            }
            mantissa = (mantissa | 0x800000) >>> (1 - exponent);
            return (short) (sign | (mantissa >>> 13));
        } else if (exponent >= 31) {
            // Too large or infinite becomes infinity; only NaN keeps a set mantissa bit so it
            // stays NaN.
            return (short) (sign | 0x7C00 | (Float.isNaN(value) ? 0x200 : 0));
        }

        exponent <<= 10;
        return (short) (sign | exponent | (mantissa >>> 13));
    }

    /**
     * Fails with an OrtException when the named output is missing or is not a tensor, instead of
     * returning null.
     */
    private static OnnxTensor getOutputTensor(OrtSession.Result result, String name) throws OrtException {
        OnnxValue value = result.get(name).orElseThrow(() -> new OrtException("Missing ORT output: " + name));
        if (!(value instanceof OnnxTensor)) {
            throw new OrtException("Expected tensor output for " + name);
        }
        return (OnnxTensor) value;
    }

    /**
     * Half-precision subnormals are normalized by shifting until the implicit bit appears. For
     * example, mantissa 0x200 shifts once (exponent -1, then back to 0) and re-biases to float
     * exponent 112, giving 2^-15. Exponent 31 maps to infinity or NaN and keeps the mantissa bits.
     * For example, 0x3C00 gives exponent 15 + 112 = 127, which is 1.0f.
     */
    static float halfToFloat(short half) {
        int sign = (half & 0x8000) << 16;
        int exponent = (half & 0x7C00) >>> 10;
        int mantissa = half & 0x03FF;
        if (exponent == 0) {
            if (mantissa == 0) {
                return Float.intBitsToFloat(sign);
            }
            while ((mantissa & 0x0400) == 0) {
                mantissa <<= 1;
                exponent--;
            }
            exponent++;
            mantissa &= 0x03FF;
        } else if (exponent == 31) {
            return Float.intBitsToFloat(sign | 0x7F800000 | (mantissa << 13));
        }
        exponent = exponent + (127 - 15);
        return Float.intBitsToFloat(sign | (exponent << 23) | (mantissa << 13));
    }

    /**
     * Copies every layer's key and value deltas for a run into cache rows offset onward, clipped
     * at maxCacheLength. For example, offset 760 with 20 frames and a 768-row cache writes 8 rows,
     * and an offset at or past the end writes nothing.
     */
    private void writeKvDeltas(OrtSession.Result result, int offset, int frames, int keyBytesPerFrame, int valueBytesPerFrame) throws OrtException {
        int writeFrames = Math.min(frames, maxCacheLength - offset);
        if (writeFrames <= 0) {
            return;
        }

        for (int layer = 0; layer < numLayers; layer++) {
            OnnxTensor keyDelta = getOutputTensor(result, keyDeltaNames[layer]);
            OnnxTensor valueDelta = getOutputTensor(result, valueDeltaNames[layer]);
            copyDeltaToCache(keyDelta, keyCacheBuffers[layer], offset, writeFrames, keyBytesPerFrame, cacheKeyType);
            copyDeltaToCache(valueDelta, valueCacheBuffers[layer], offset, writeFrames, valueBytesPerFrame, cacheValueType);
        }
    }

    /**
     * An unknown or absent language yields the same text as audioSuffixIds. A known one appends a
     * language tag and the <asr_text> marker, so decoding starts after them.
     */
    public static String buildLanguagePrompt(String language) {
        String normalized = normalizeLanguage(language);
        if (normalized == null) {
            return "<|audio_end|><|im_end|>\n<|im_start|>assistant\n";
        }
        return "<|audio_end|><|im_end|>\n<|im_start|>assistant\n"
                + "language " + normalized + "<asr_text>";
    }

    // True when the last REPEAT_WINDOW tokens use at most three distinct ids.
    static boolean isRepetitive(int[] ids, int length) {
        if (length < REPEAT_WINDOW) {
            return false;
        }

        int start = length - REPEAT_WINDOW;

        int[] unique = new int[3];
        int count = 0;
        for (int i = start; i < length; i++) {
            int token = ids[i];
            boolean seen = false;
            for (int j = 0; j < count; j++) {
                if (unique[j] == token) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                if (count == 3) {
                    return false;
                }
                unique[count++] = token;
            }
        }

        return true;
    }

    /**
     * Reads a whole tensor into floats, decoding FLOAT16 and INT16 as half-precision bits; the
     * element count is narrowed to int.
     */
    private static float[] toFloatArray(OnnxTensor tensor) {
        TensorInfo info = tensor.getInfo();
        int size = (int) info.getNumElements();
        float[] out = new float[size];
        if (info.type == OnnxJavaType.FLOAT16 || info.type == OnnxJavaType.INT16) {
            ShortBuffer shortBuffer = tensor.getShortBuffer();
            for (int i = 0; i < size; i++) {
                out[i] = halfToFloat(shortBuffer.get(i));
            }
            return out;
        }
        FloatBuffer fb = tensor.getFloatBuffer();
        fb.get(out, 0, size);
        return out;
    }

    /**
     * Drops trailing eos and pad ids from the generated tokens, then returns context followed by
     * the remaining tokens, with the transcript decoded from that combined array. For example,
     * context [a, b] and generated [x, y, eos] give [a, b, x, y].
     */
    private OfflineSpeechDecoder.DecodeResult buildResult(int[] context, int[] generated, int length, boolean skipSpecial) {
        int contentLength = length;
        while (contentLength > 0
                && (generated[contentLength - 1] == tokenizer.eosId
                || generated[contentLength - 1] == tokenizer.padId)) {
            contentLength--;
        }

        int contextLength = context != null ? context.length : 0;
        int[] allTokens = new int[contextLength + contentLength];
        if (contextLength > 0) {
            System.arraycopy(context, 0, allTokens, 0, contextLength);
        }
        if (contentLength > 0) {
            System.arraycopy(generated, 0, allTokens, contextLength, contentLength);
        }
        return new OfflineSpeechDecoder.DecodeResult(
                tokenizer.decodeTranscript(allTokens, skipSpecial),
                allTokens
        );
    }

    /**
     * Keys are lower-case codes and English names, matching normalizeLanguage's lower-casing;
     * several keys may map to one name. The map is unmodifiable.
     */
    private static Map<String, String> createLanguageMap() {
        Map<String, String> languageMap = new HashMap<>(64);
        languageMap.put("zh", "Chinese");
        languageMap.put("cmn", "Chinese");
        languageMap.put("chinese", "Chinese");
        languageMap.put("yue", "Cantonese");
        languageMap.put("cantonese", "Cantonese");
        languageMap.put("en", "English");
        languageMap.put("english", "English");
        languageMap.put("ja", "Japanese");
        languageMap.put("jp", "Japanese");
        languageMap.put("japanese", "Japanese");
        languageMap.put("ko", "Korean");
        languageMap.put("korean", "Korean");
        languageMap.put("es", "Spanish");
        languageMap.put("spanish", "Spanish");
        languageMap.put("ru", "Russian");
        languageMap.put("russian", "Russian");
        languageMap.put("fr", "French");
        languageMap.put("french", "French");
        languageMap.put("de", "German");
        languageMap.put("german", "German");
        languageMap.put("it", "Italian");
        languageMap.put("italian", "Italian");
        languageMap.put("pt", "Portuguese");
        languageMap.put("portuguese", "Portuguese");
        languageMap.put("ar", "Arabic");
        languageMap.put("arabic", "Arabic");
        languageMap.put("tr", "Turkish");
        languageMap.put("turkish", "Turkish");
        languageMap.put("vi", "Vietnamese");
        languageMap.put("vietnamese", "Vietnamese");
        languageMap.put("th", "Thai");
        languageMap.put("thai", "Thai");
        languageMap.put("id", "Indonesian");
        languageMap.put("indonesian", "Indonesian");
        languageMap.put("ms", "Malay");
        languageMap.put("malay", "Malay");
        languageMap.put("hi", "Hindi");
        languageMap.put("hindi", "Hindi");
        languageMap.put("nl", "Dutch");
        languageMap.put("dutch", "Dutch");
        languageMap.put("pl", "Polish");
        languageMap.put("polish", "Polish");
        languageMap.put("sv", "Swedish");
        languageMap.put("swedish", "Swedish");
        languageMap.put("da", "Danish");
        languageMap.put("danish", "Danish");
        languageMap.put("fi", "Finnish");
        languageMap.put("finnish", "Finnish");
        languageMap.put("cs", "Czech");
        languageMap.put("czech", "Czech");
        languageMap.put("el", "Greek");
        languageMap.put("greek", "Greek");
        languageMap.put("hu", "Hungarian");
        languageMap.put("hungarian", "Hungarian");
        languageMap.put("ro", "Romanian");
        languageMap.put("romanian", "Romanian");
        languageMap.put("fa", "Persian");
        languageMap.put("persian", "Persian");
        languageMap.put("fil", "Filipino");
        languageMap.put("tl", "Filipino");
        languageMap.put("filipino", "Filipino");
        languageMap.put("mk", "Macedonian");
        languageMap.put("macedonian", "Macedonian");
        return Collections.unmodifiableMap(languageMap);
    }

    /**
     * Closes the cache tensors, then the sessions. Each close tolerates null, so this works
     * whether construction failed early or late.
     */
    private void releaseResources() {
        if (keyCacheTensors != null) {
            for (OnnxTensor tensor : keyCacheTensors) {
                closeQuietly(tensor);
            }
        }
        if (valueCacheTensors != null) {
            for (OnnxTensor tensor : valueCacheTensors) {
                closeQuietly(tensor);
            }
        }
        closeQuietly(convFrontendSession, encoderSession, decoderSession);
    }

    /**
     * Exceptions from close are swallowed so one failing resource does not stop the rest from
     * being released.
     */
    private static void closeQuietly(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs one prefill pass over the new input tokens, then decodes one token per step while
     * feeding back the last token. It returns null when shouldContinue turns false and otherwise
     * returns a result from buildResult. Cache positions are absolute: prompt, audio pads, suffix
     * ids, then context ids, then generated tokens.
     */
    private OfflineSpeechDecoder.DecodeResult generate(float[] batchFeatures, int frames, int featureDim, int matchedPrefix, int[] inputIds, int[] context, boolean autoLanguage, BooleanSupplier shouldContinue) throws OrtException {
        int kvKeyBytesPerFrame = kvHeads * headDim * keyElementBytes;
        int kvValueBytesPerFrame = kvHeads * headDim * valueElementBytes;
        // Keeps the cache entries of the leading audio positions from the last call only when
        // their hidden states also matched. The count is limited by the matched prefix, the last
        // prefill's audio count, and frames - 1, so at least one audio row is fed. For example,
        // 104, 150 and 140 frames give 104.
        int reusableFrames = matchedPrefix > 0 && reusablePrefixLength > 0
                ? Math.min(matchedPrefix, Math.min(reusablePrefixLength, Math.max(0, frames - 1)))
                : 0;
        if (reusableFrames > 0 && !prefilled) {
            prefillCache(kvKeyBytesPerFrame, kvValueBytesPerFrame);
        }

        // With nothing reusable and no cached prompt, this pass also feeds the prompt from
        // position 0; otherwise it starts after the prompt and the reused audio positions.
        boolean resetRequired = reusableFrames == 0 && !prefilled;
        int startPosition = resetRequired ? 0 : audioPrefixIds.length + reusableFrames;
        int effectiveFrames = reusableFrames > 0 ? frames - reusableFrames : frames;
        float[] effectiveBatchFeatures = reusableFrames > 0
                ? Arrays.copyOfRange(batchFeatures, reusableFrames * featureDim, frames * featureDim)
                : batchFeatures;
        // Token layout: prompt ids (only when resetting), one audioPadId per new audio row, the
        // suffix or language ids, then the context ids. For example, with a cached prompt of 20,
        // 140 new rows, 10 suffix ids and 5 context ids, 155 tokens occupy positions 20 to 174.
        int prefixLen = resetRequired ? audioPrefixIds.length : 0;
        int suffixTokenLen = effectiveFrames + inputIds.length + context.length;
        long[] suffixInputIds = new long[prefixLen + suffixTokenLen];
        int cursor = 0;
        if (prefixLen > 0) {
            for (int token : audioPrefixIds) {
                suffixInputIds[cursor++] = token;
            }
        }
        for (int i = 0; i < effectiveFrames; i++) {
            suffixInputIds[cursor++] = tokenizer.audioPadId;
        }
        for (int token : inputIds) {
            suffixInputIds[cursor++] = token;
        }
        for (int token : context) {
            suffixInputIds[cursor++] = token;
        }

        // First free cache position after the prefill pass; each decode step writes there and
        // advances it by one.
        int currentLength = startPosition + suffixInputIds.length;
        OnnxTensor audioTensor = null;
        OnnxTensor inputIdsTensor = null;
        OnnxTensor maskTensor = null;
        OnnxTensor posTensor = null;
        OrtSession.Result prefillResult = null;
        try {
            // Holds only the non-reused audio rows, one per audio pad id. It stays in the input
            // map and open for every decode step, and is closed on each return path.
            audioTensor = createFeatureTensor(effectiveBatchFeatures, effectiveFrames, featureDim);
            Map<String, OnnxTensor> inputs = new HashMap<>(numLayers * 2 + 4);
            inputs.put("audio_features", audioTensor);
            for (int i = 0; i < numLayers; i++) {
                inputs.put(cacheKeyNames[i], keyCacheTensors[i]);
                inputs.put(cacheValueNames[i], valueCacheTensors[i]);
            }

            // The mask and positions cover only the tokens fed in this pass; earlier positions are
            // reached through the cache inputs.
            long[] attentionMask = new long[suffixInputIds.length];
            Arrays.fill(attentionMask, 1L);
            long[] cachePosition = new long[suffixInputIds.length];
            for (int i = 0; i < suffixInputIds.length; i++) {
                cachePosition[i] = startPosition + i;
            }

            int nextToken;
            try {
                inputIdsTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(suffixInputIds), new long[]{1, suffixInputIds.length});
                maskTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(attentionMask), new long[]{1, suffixInputIds.length});
                posTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(cachePosition), new long[]{suffixInputIds.length});
                inputs.put("input_ids", inputIdsTensor);
                inputs.put("attention_mask", maskTensor);
                inputs.put("cache_position", posTensor);

                prefillResult = decoderSession.run(inputs);
                writeKvDeltas(prefillResult, startPosition, suffixInputIds.length, kvKeyBytesPerFrame, kvValueBytesPerFrame);

                if (resetRequired) {
                    prefilled = true;
                }
                // Audio positions whose hidden states are cached and whose cache entries were just
                // written; the next call may keep up to this many.
                reusablePrefixLength = Math.min(cachedHiddenCount, frames);

                OnnxTensor logitsTensor = getOutputTensor(prefillResult, "logits");
                int lastTokenPosition = suffixInputIds.length - 1;
                // The logits of the last fed token choose the first generated token; -1 means an
                // unusable shape or no finite logit.
                nextToken = argmaxLogits(logitsTensor, lastTokenPosition, -1);
            } catch (OrtException | RuntimeException e) {
                // The cached prefix is no longer reusable once the prefill pass fails
                reusablePrefixLength = 0;
                throw e;
            }
            // The prefill inputs and result are released before decoding, and then nulled so the
            // outer finally skips them.
            closeQuietly(inputIdsTensor, maskTensor, posTensor, prefillResult);
            inputIdsTensor = null;
            maskTensor = null;
            posTensor = null;
            prefillResult = null;

            // An immediate end yields a result holding only the context tokens.
            if (nextToken < 0 || nextToken == tokenizer.eosId) {
                OfflineSpeechDecoder.DecodeResult earlyResult = buildResult(context, new int[0], 0, autoLanguage);
                closeQuietly(audioTensor);
                audioTensor = null;
                return earlyResult;
            }

            // Step 0's token is stored here and the loop starts at step 1, so at most
            // maxDecodeSteps tokens are kept.
            int[] generatedTokens = new int[maxDecodeSteps];
            int generatedLength = 0;
            generatedTokens[generatedLength++] = nextToken;

            // One-element arrays reused by every step; fresh tensors are wrapped around them per
            // step and closed in the inner finally.
            long[] singleTokenInput = new long[]{0};
            long[] singleMask = new long[]{1};
            long[] singlePosition = new long[]{0};

            for (int step = 1; step < maxDecodeSteps; step++) {
                // Cancellation discards the tokens generated so far. Cache rows written after the
                // kept prefix are overwritten by the next prefill pass.
                if (!shouldContinue.getAsBoolean()) {
                    closeQuietly(audioTensor);
                    audioTensor = null;
                    return null;
                }
                // Stops once no free cache row remains, keeping the tokens so far.
                if (currentLength >= maxCacheLength) {
                    break;
                }

                singleTokenInput[0] = nextToken;
                singlePosition[0] = currentLength;

                OnnxTensor stepInput = null;
                OnnxTensor stepMask = null;
                OnnxTensor stepPosition = null;
                OrtSession.Result stepResult = null;
                try {
                    stepInput = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(singleTokenInput), new long[]{1, 1});
                    stepMask = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(singleMask), new long[]{1, 1});
                    stepPosition = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(singlePosition), new long[]{1});

                    inputs.put("input_ids", stepInput);
                    inputs.put("attention_mask", stepMask);
                    inputs.put("cache_position", stepPosition);

                    stepResult = decoderSession.run(inputs);
                    // The fed token's cache entries go to its own position before currentLength
                    // advances.
                    writeKvDeltas(stepResult, currentLength, 1, kvKeyBytesPerFrame, kvValueBytesPerFrame);
                    currentLength += 1;

                    OnnxTensor stepLogits = getOutputTensor(stepResult, "logits");
                    long[] stepLogitsShape = stepLogits.getInfo().getShape();
                    // An unexpected logits shape ends decoding with the tokens gathered so far.
                    if (stepLogitsShape.length < 3 || stepLogitsShape[1] < 1) {
                        break;
                    }
                    nextToken = argmaxLogits(stepLogits, (int) stepLogitsShape[1] - 1, -1);
                } finally {
                    closeQuietly(stepInput, stepMask, stepPosition, stepResult);
                }

                // eos and -1 end the loop without being stored.
                if (nextToken < 0 || nextToken == tokenizer.eosId) {
                    break;
                }

                generatedTokens[generatedLength++] = nextToken;

                // Checked after every stored token; a looping tail is cut off and decoding stops
                // early.
                if (isRepetitive(generatedTokens, generatedLength)) {
                    int trimmedLength = trimRepeatedTail(generatedTokens, generatedLength);
                    OfflineSpeechDecoder.DecodeResult repeatedResult = buildResult(context, generatedTokens, trimmedLength, autoLanguage);
                    closeQuietly(audioTensor);
                    audioTensor = null;
                    return repeatedResult;
                }
            }

            OfflineSpeechDecoder.DecodeResult result = buildResult(context, generatedTokens, generatedLength, autoLanguage);
            closeQuietly(audioTensor);
            audioTensor = null;
            return result;
        } finally {
            // Releases whatever is still open when a step throws or an early return skipped the
            // explicit closes.
            closeQuietly(audioTensor, inputIdsTensor, maskTensor, posTensor, prefillResult);
        }
    }

    /**
     * Returns the index of the largest finite logit in row position, or -1 for a bad shape, an
     * empty vocabulary or no finite value. The offset position × vocabSize assumes batch 1. Ties
     * keep the lower index because the comparison is strict. skipToken -1 skips nothing. FLOAT16
     * and INT16 are read in place; float rows are first copied into logitsBuffer.
     */
    private int argmaxLogits(OnnxTensor logitsTensor, int position, int skipToken) {
        TensorInfo info = logitsTensor.getInfo();
        long[] shape = info.getShape();
        if (shape.length < 3 || position < 0 || position >= shape[1]) {
            return -1;
        }

        int vocabSize = (int) shape[2];
        if (vocabSize <= 0) {
            return -1;
        }
        int offset = position * vocabSize;
        int bestToken = -1;
        float bestValue = Float.NEGATIVE_INFINITY;
        if (info.type == OnnxJavaType.FLOAT16 || info.type == OnnxJavaType.INT16) {
            ShortBuffer shortBuffer = logitsTensor.getShortBuffer();
            for (int i = 0; i < vocabSize; i++) {
                if (i == skipToken) {
                    continue;
                }
                float value = halfToFloat(shortBuffer.get(offset + i));
                if (Float.isFinite(value) && value > bestValue) {
                    bestValue = value;
                    bestToken = i;
                }
            }
            return bestToken;
        }

        if (logitsBuffer.length < vocabSize) {
            logitsBuffer = new float[vocabSize];
        }
        FloatBuffer floatBuffer = logitsTensor.getFloatBuffer().duplicate();
        floatBuffer.position(offset);
        floatBuffer.get(logitsBuffer, 0, vocabSize);
        for (int i = 0; i < vocabSize; i++) {
            if (i == skipToken) {
                continue;
            }
            float value = logitsBuffer[i];
            if (Float.isFinite(value) && value > bestValue) {
                bestValue = value;
                bestToken = i;
            }
        }
        return bestToken;
    }

    /**
     * Fails unless the set holds exactly one name, reporting 0 for null.
     */
    private static String singleName(Set<String> names, String label) throws OrtException {
        if (names == null || names.size() != 1) {
            throw new OrtException("Expected exactly 1 " + label + ", found " + (names == null ? 0 : names.size()));
        }
        return names.iterator().next();
    }

    /**
     * Feeds the new samples into the mel stream and transcribes the whole accumulated audio.
     * Frontend rows, hidden states and decoder cache entries from stable leading chunks of earlier
     * calls are reused where possible. Returns null when closed or cancelled, and an empty result
     * when there is too little audio or a stage outputs nothing.
     */
    public synchronized OfflineSpeechDecoder.DecodeResult transcribe(
            float[] samples, int sampleCount, int[] hotwordIds, String language,
            BooleanSupplier shouldContinue) throws OrtException {
        if (closed || !shouldContinue.getAsBoolean()) {
            return null;
        }

        // Missing or empty input returns an empty result without feeding the stream.
        if (samples == null || sampleCount <= 0) {
            return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
        }

        MelSpectrogram.MelResult melResult = featureStream.feed(samples, sampleCount);
        MelSpectrogram.MelBlock melBlock = melResult.mel;
        // Fewer than two mel frames are treated as no audio.
        if (melBlock.frames < 2) {
            return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
        }

        if (!shouldContinue.getAsBoolean()) {
            return null;
        }

        int hiddenFrames;
        int totalFrames;
        float[] batchFeatures;
        int hiddenDim;
        int matchedPrefix;
        {
            // Whole chunks before the last frame, so the final frame is never counted as stable.
            // For example, 250 frames give 249 / 100 × 100 = 200, and 200 frames give 100.
            int stableMelFrames = Math.max(0, (melBlock.frames - 1) / HOP_LENGTH * HOP_LENGTH);
            // Leading mel frames whose frontend rows may be reused, limited by the stream's
            // offset, the last call's cache and the stable chunks; zero drops all reuse state.
            int applicableFrames = Math.min(melResult.offset, Math.min(cachedAudioFrames, stableMelFrames));
            if (applicableFrames == 0) {
                cachedAudioFrames = 0;
                cachedEncoderFrames = 0;
                cachedHiddenCount = 0;
                reusablePrefixLength = 0;
            }
            // Cached frontend rows kept for those frames; for example, 200 mel frames keep 2 × 13
            // = 26 rows.
            int applicableEncoderFrames = (applicableFrames / HOP_LENGTH) * convOutputLength(HOP_LENGTH);
            OnnxTensor melTensor = null;
            OnnxTensor encoderFramesTensor = null;
            OnnxTensor encoderMaskTensor = null;
            OrtSession.Result convFrontendResult = null;
            OrtSession.Result encoderResult = null;
            try {
                // Only mel frames past the reused prefix are sent through the frontend.
                float[] melValues = applicableFrames == 0
                        ? melBlock.values
                        : Arrays.copyOfRange(melBlock.values, applicableFrames * AUDIO_DIM, melBlock.frames * AUDIO_DIM);
                int incomingFrames = melBlock.frames - applicableFrames;
                melTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(melValues), new long[]{1, incomingFrames, AUDIO_DIM});
                Map<String, OnnxTensor> frontendInputs = Collections.singletonMap(convInputName, melTensor);
                convFrontendResult = convFrontendSession.run(frontendInputs);
                melTensor.close();
                melTensor = null;
                OnnxTensor frontendOut = getOutputTensor(convFrontendResult, convOutputName);
                long[] frontShape = frontendOut.getInfo().getShape();
                if (frontShape.length < 3 || frontShape[1] <= 0 || frontShape[2] <= 0) {
                    return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
                }
                int newFrames = (int) frontShape[1];
                int dim = (int) frontShape[2];
                float[] freshFeatures = toFloatArray(frontendOut);
                convFrontendResult.close();
                convFrontendResult = null;
                // A different output width makes the cached frontend rows unusable, so they are
                // not prepended.
                if (frontendDim != dim) {
                    frontendDim = dim;
                    cachedAudioFrames = 0;
                    cachedEncoderFrames = 0;
                    applicableEncoderFrames = 0;
                }

                // Cached frontend rows followed by the fresh rows form the encoder input.
                int allFrames = applicableEncoderFrames + newFrames;
                float[] concatenated;
                if (applicableEncoderFrames == 0) {
                    concatenated = freshFeatures;
                } else {
                    concatenated = new float[allFrames * dim];
                    System.arraycopy(encoderFrames, 0, concatenated, 0, applicableEncoderFrames * dim);
                    System.arraycopy(freshFeatures, 0, concatenated, applicableEncoderFrames * dim, newFrames * dim);
                }

                // Unlike stableMelFrames, this counts whole chunks over the full block. For
                // example, 250 frames give 200 mel frames and 26 stable rows to keep for the next
                // call.
                int melStableFrames = melBlock.frames / HOP_LENGTH * HOP_LENGTH;
                int newStableLimit = Math.min(allFrames, melStableFrames / HOP_LENGTH * convOutputLength(HOP_LENGTH));
                if (newStableLimit > 0) {
                    int stableValues = newStableLimit * dim;
                    if (encoderFrames.length < stableValues) {
                        encoderFrames = Arrays.copyOf(encoderFrames, stableValues);
                    }
                    // Only rows beyond those already cached are copied, because the earlier rows
                    // came from encoderFrames.
                    if (newStableLimit > applicableEncoderFrames) {
                        System.arraycopy(concatenated, applicableEncoderFrames * dim, encoderFrames, applicableEncoderFrames * dim, (newStableLimit - applicableEncoderFrames) * dim);
                    }
                    cachedAudioFrames = melStableFrames;
                    cachedEncoderFrames = newStableLimit;
                } else {
                    cachedAudioFrames = 0;
                    cachedEncoderFrames = 0;
                }

                // Rows the mel length should produce, capped by the rows actually present.
                int maxEncoderFrames = Math.min(encoderFrameCount(melBlock.frames, HOP_LENGTH), allFrames);

                if (maxEncoderFrames <= 0) {
                    return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
                }

                if (!shouldContinue.getAsBoolean()) {
                    return null;
                }

                // Largest multiple of 104 strictly below maxEncoderFrames; for example, 300 gives
                // 208. It only caps matchedPrefix.
                totalFrames = Math.max(0, (maxEncoderFrames - 1) / (ENCODER_STRIDE * 13) * (ENCODER_STRIDE * 13));
                // Hidden rows reused from the last call: aligned down to 104 within the reused
                // frontend rows, and no more than the cached count or totalFrames. For example,
                // 208 reused rows, 208 cached and a cap of 208 keep 208.
                matchedPrefix = Math.min(applicableEncoderFrames / (ENCODER_STRIDE * 13) * (ENCODER_STRIDE * 13), Math.min(cachedHiddenCount, totalFrames));
                if (matchedPrefix == 0) {
                    cachedHiddenCount = 0;
                    reusablePrefixLength = 0;
                }

                // The encoder sees only rows after the reused prefix. The mask is true for rows up
                // to maxEncoderFrames and false for any extra rows beyond it.
                int hiddenLimit = allFrames - matchedPrefix;
                int hiddenMaskFrames = maxEncoderFrames - matchedPrefix;
                float[] hiddenInput = matchedPrefix == 0
                        ? concatenated
                        : Arrays.copyOfRange(concatenated, matchedPrefix * dim, allFrames * dim);
                encoderFramesTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(hiddenInput), new long[]{1, hiddenLimit, dim});
                boolean[][] encoderMask = new boolean[1][hiddenLimit];
                Arrays.fill(encoderMask[0], 0, hiddenMaskFrames, true);
                encoderMaskTensor = OnnxTensor.createTensor(ortEnv, encoderMask);
                Map<String, OnnxTensor> encoderInputs = new HashMap<>(2);
                encoderInputs.put(encoderFeaturesInput, encoderFramesTensor);
                encoderInputs.put(encoderMaskInput, encoderMaskTensor);
                encoderResult = encoderSession.run(encoderInputs);
                encoderMaskTensor.close();
                encoderMaskTensor = null;
                encoderFramesTensor.close();
                encoderFramesTensor = null;
                OnnxTensor encoderOut = getOutputTensor(encoderResult, encoderOutputName);
                long[] encShape = encoderOut.getInfo().getShape();
                if (encShape.length < 3 || encShape[1] <= 0 || encShape[2] <= 0) {
                    return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
                }
                int newHiddenCount = (int) encShape[1];
                hiddenDim = (int) encShape[2];
                float[] newHiddenStates = toFloatArray(encoderOut);
                encoderResult.close();
                encoderResult = null;
                // A different hidden width makes the cached hidden states unusable, so none are
                // prepended and no decoder positions are reused.
                if (cachedHiddenDim != hiddenDim) {
                    cachedHiddenDim = hiddenDim;
                    cachedHiddenCount = 0;
                    reusablePrefixLength = 0;
                    matchedPrefix = 0;
                }

                // Reused rows plus new rows, capped at the expected frame count; extra encoder
                // rows are ignored.
                int totalHidden = Math.min(maxEncoderFrames, matchedPrefix + newHiddenCount);
                batchFeatures = new float[totalHidden * hiddenDim];
                if (matchedPrefix > 0) {
                    System.arraycopy(cachedHiddenStates, 0, batchFeatures, 0, matchedPrefix * hiddenDim);
                }
                int newVisibleHiddenFrames = totalHidden - matchedPrefix;
                if (newVisibleHiddenFrames > 0) {
                    System.arraycopy(newHiddenStates, 0, batchFeatures, matchedPrefix * hiddenDim, newVisibleHiddenFrames * hiddenDim);
                }
                // Only whole 104-row blocks are kept for the next call; for example, 300 rows keep
                // 208.
                int nextCachedHiddenCount = totalHidden / (ENCODER_STRIDE * 13) * (ENCODER_STRIDE * 13);
                if (nextCachedHiddenCount > 0) {
                    int cachedValues = nextCachedHiddenCount * hiddenDim;
                    if (cachedHiddenStates.length < cachedValues) {
                        cachedHiddenStates = Arrays.copyOf(cachedHiddenStates, cachedValues);
                    }
                    if (nextCachedHiddenCount > matchedPrefix) {
                        System.arraycopy(batchFeatures, matchedPrefix * hiddenDim, cachedHiddenStates, matchedPrefix * hiddenDim, (nextCachedHiddenCount - matchedPrefix) * hiddenDim);
                    }
                    cachedHiddenCount = nextCachedHiddenCount;
                } else {
                    cachedHiddenCount = 0;
                }
                // Trailing near-zero hidden rows are dropped before decoding; all-zero output
                // yields an empty result.
                int validHiddenFrames = lastNonZeroRow(batchFeatures, totalHidden, hiddenDim);
                if (validHiddenFrames <= 0) {
                    return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
                }
                hiddenFrames = validHiddenFrames;
                if (validHiddenFrames < totalHidden) {
                    batchFeatures = Arrays.copyOf(batchFeatures, validHiddenFrames * hiddenDim);
                }

            } finally {
                closeQuietly(melTensor, convFrontendResult, encoderFramesTensor, encoderMaskTensor, encoderResult);
            }
        }

        if (!shouldContinue.getAsBoolean()) {
            return null;
        }

        String normalizedLanguage = normalizeLanguage(language);
        // With auto language the default suffix is used and special tokens are skipped when
        // decoding text.
        boolean autoLanguage = normalizedLanguage == null;
        int[] suffixTokenIds = autoLanguage ? audioSuffixIds : encodeLanguagePrompt(tokenizer, normalizedLanguage);
        int[] inputIds = hotwordIds != null ? hotwordIds : new int[0];
        int prefixLen = audioPrefixIds.length + suffixTokenIds.length;
        int suffixLen = inputIds.length;

        // Audio rows that fit in the cache after the prompt, suffix and hotword ids, with one row
        // spare. For example, 768 - 20 - 12 - 30 - 1 = 705. If hotwords leave no room, they are
        // dropped and the budget is recomputed without them.
        int maxAudioTokens = Math.max(0, maxCacheLength - prefixLen - suffixLen - 1);
        if (maxAudioTokens == 0 && suffixLen > 0) {
            inputIds = new int[0];
            maxAudioTokens = Math.max(0, maxCacheLength - prefixLen - 1);
        }

        if (hiddenFrames > maxAudioTokens) {
            if (maxAudioTokens <= 0) {
                return new OfflineSpeechDecoder.DecodeResult("", new int[0]);
            }
            // Only the first maxAudioTokens rows are kept, so later audio is cut when the budget
            // is short.
            batchFeatures = Arrays.copyOf(batchFeatures, maxAudioTokens * hiddenDim);
        } else {
            // From here maxAudioTokens is the audio row count actually passed to generate.
            maxAudioTokens = hiddenFrames;
        }
        // The suffix ids go in as generate's inputIds and the hotword ids as its context, so
        // hotwords follow the suffix in the decoder input and are prepended to the returned
        // tokens.
        return generate(batchFeatures, maxAudioTokens, hiddenDim, matchedPrefix, suffixTokenIds, inputIds, autoLanguage, shouldContinue);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        releaseResources();
    }

    /**
     * Clears the mel stream and every reuse counter, so the next call recomputes all stages.
     * prefilled and the prompt's cache rows are kept.
     */
    public synchronized void reset() {
        featureStream.reset();
        cachedAudioFrames = 0;
        cachedEncoderFrames = 0;
        cachedHiddenCount = 0;
        reusablePrefixLength = 0;
    }

    /**
     * Returns the map's language name, or null for null, blank or "auto". Underscores become
     * dashes, and a region suffix falls back to its base code: "en_US" becomes "en-us", finds no
     * exact entry, then "en" gives English. Unknown codes give null.
     */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return null;
        }
        String trimmed = language.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String key = trimmed.replace('_', '-').toLowerCase(Locale.ROOT);
        if ("auto".equals(key)) {
            return null;
        }
        String exact = LANGUAGE_MAP.get(key);
        if (exact != null) {
            return exact;
        }
        int dash = key.indexOf('-');
        String prefix = dash > 0 ? key.substring(0, dash) : key;
        return LANGUAGE_MAP.get(prefix);
    }

    /**
     * Delegates to the tokenizer with the given length and skipSpecial flag.
     */
    public int[] decodeTokens(int[] tokens, int length, boolean skipSpecial) {
        return tokenizer.truncateTokens(tokens, length, skipSpecial);
    }
}
