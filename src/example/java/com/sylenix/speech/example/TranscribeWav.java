/*
 * Transcribes one WAV file from the command line and prints the text. It extracts the model from
 * the asset folder into a new temporary directory, reads the hotwords, and takes the raw bytes of
 * the WAV's data chunk, which pcm16ToFloat turns into float samples. The samples then go through
 * OfflineSpeechDecoder.transcribe, which calls back into a Qwen3AsrEngine for trimming and for
 * segment decoding. The engine is opened before decoding starts and closed by try-with-resources
 * once the text is printed.
 */
package com.sylenix.speech.example;

import com.sylenix.speech.OfflineSpeechDecoder;
import com.sylenix.speech.Qwen3AsrEngine;
import com.sylenix.speech.SpeechModelCache;

import ai.onnxruntime.OrtException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Example: transcribes a 16 kHz mono 16-bit WAV with the bundled model.
 * Usage: TranscribeWav FILE.wav [LANGUAGE]; the asset folder is the speech.assets property.
 */
public final class TranscribeWav {
    public static void main(String[] args) throws Exception {
        // Without the speech.assets property, the assets are looked up under target/assets,
        // relative to the working directory.
        File assets = new File(System.getProperty("speech.assets", "target/assets"));
        // Each asset name resolves under that folder, so a missing asset surfaces as the
        // FileNotFoundException from FileInputStream.
        SpeechModelCache.AssetOpener opener = name -> new FileInputStream(new File(assets, name));
        File modelDir = SpeechModelCache.extractModelTo(
                Files.createTempDirectory("speech-model").toFile(), opener);
        String hotwords = SpeechModelCache.readHotwords(opener);
        // With no second argument the language stays null and is passed to engine.transcribe as
        // is.
        String language = args.length > 1 ? args[1] : null;
        float[] audio = OfflineSpeechDecoder.pcm16ToFloat(wavData(new File(args[0])));
        // The engine is closed when this block exits, even if transcription throws.
        try (Qwen3AsrEngine engine = new Qwen3AsrEngine(modelDir, hotwords, 0, 0, 0)) {
            String text = OfflineSpeechDecoder.transcribe(audio,
                    (tokens, window) -> engine.decodeTokens(tokens, window, false),
                    (pcm, length, prefix) -> {
                        // The segment decoder cannot throw the checked OrtException, so it is
                        // rethrown unchecked.
                        try {
                            // The always-true callback lets the engine run every segment to the
                            // end instead of stopping early.
                            return engine.transcribe(pcm, length, prefix, language, () -> true);
                        } catch (OrtException e) {
                            throw new IllegalStateException(e);
                        }
                    },
                    () -> true);
            System.out.println(text);
        }
    }

    /** The bytes of the WAV's data chunk. */
    private static byte[] wavData(File wav) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A RIFF file opens with a 12-byte header ("RIFF", a size and "WAVE"), so the first chunk
        // header sits at offset 12.
        int position = 12;
        // Each chunk header is a 4-byte id followed by a 4-byte little-endian size, and scanning
        // stops once a whole header no longer fits.
        while (position + 8 <= bytes.limit()) {
            int size = bytes.getInt(position + 4);
            if (bytes.get(position) == 'd' && bytes.get(position + 1) == 'a'
                    && bytes.get(position + 2) == 't' && bytes.get(position + 3) == 'a') {
                // The end is clamped to the buffer, so a data chunk that declares 1000 bytes but
                // has only 600 after its header yields those 600 bytes.
                return Arrays.copyOfRange(bytes.array(), position + 8, Math.min(bytes.limit(), position + 8 + size));
            }
            // RIFF pads odd-sized chunks to an even length, so a chunk of size 5 advances the
            // position by 8 + 5 + 1 = 14.
            position += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("No data chunk in " + wav);
    }
}
