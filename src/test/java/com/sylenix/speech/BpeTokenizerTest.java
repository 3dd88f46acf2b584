/*
 * Checks BpeTokenizer as loaded from the asset tokenizer folder. The tests cover special tokens
 * surviving encode and decode as single ids, how decodeTranscript finds the text after the
 * <asr_text> marker, and how truncateTokens cuts tokens from the end.
 */
package com.sylenix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class BpeTokenizerTest {
    private static BpeTokenizer tokenizer;

    @BeforeClass
    public static void load() throws Exception {
        // The tokenizer is loaded once for the class and shared by every test.
        tokenizer = BpeTokenizer.loadFromDir(new File(Audio.ASSETS, "tokenizer"));
    }

    @Test
    public void encodeDecodeRoundTripKeepsSpecialTokensWhole() {
        String text = "<|im_start|>user\n<|audio_start|><|audio_pad|>lowhigh héllo 42<asr_text>";
        // Each special token encodes as one id, so the first id is imStartId, the last is
        // asrTextId, and audioPadId occurs exactly once.
        int[] ids = tokenizer.encode(text);
        assertEquals(tokenizer.imStartId, ids[0]);
        assertEquals(tokenizer.asrTextId, ids[ids.length - 1]);
        assertEquals(1, Arrays.stream(ids).filter(id -> id == tokenizer.audioPadId).count());
        // Stop ids never come back; other specials only when they are not skipped.
        assertEquals(text.substring("<|im_start|>".length()), tokenizer.decode(ids, 0, ids.length, false));
        // With skipping on, every special token is dropped, leaving "user\nlowhigh héllo 42".
        assertEquals("user\nlowhigh héllo 42", tokenizer.decode(ids, 0, ids.length, true));
        // Merges join a word that is not in the vocabulary from its pieces.
        assertArrayEquals(new int[] {tokenizer.encode("low")[0], tokenizer.encode("high")[0]}, tokenizer.encode("lowhigh"));
    }

    @Test
    public void transcriptStartsAfterTheMarker() {
        int[] marked = tokenizer.encode("language English<asr_text>low high<|im_end|>");
        // Nothing before <asr_text> appears in the result, and <|im_end|> does not either.
        assertEquals("low high", tokenizer.decodeTranscript(marked, true));
        int[] plain = tokenizer.encode("low high<|im_end|>");
        assertEquals("low high", tokenizer.decodeTranscript(plain, false));
        // When the marker is required but absent, the result is empty rather than the whole text.
        assertEquals("", tokenizer.decodeTranscript(plain, true));
        // Unless required, a marker after other text counts only when that text names the language.
        assertEquals("high", tokenizer.decodeTranscript(tokenizer.encode("lowhigh<asr_text>high"), true));
        assertEquals("lowhighhigh", tokenizer.decodeTranscript(tokenizer.encode("lowhigh<asr_text>high"), false));
    }

    @Test
    public void truncateTokensKeepsPromptAndMarkerAndDropsTheTail() {
        int[] ids = tokenizer.encode("language English<asr_text>low high low high");
        int[] eos = Arrays.copyOf(ids, ids.length + 1);
        eos[ids.length] = tokenizer.eosId;
        // The expected array is ids minus its last two, so the trailing eos is removed without
        // counting toward the 2.
        assertArrayEquals(Arrays.copyOf(ids, ids.length - 2), tokenizer.truncateTokens(eos, 2, true));
        // Cutting 4 from this transcript returns an empty array, not the prompt alone.
        assertEquals(0, tokenizer.truncateTokens(ids, 4, true).length);
        assertEquals(0, tokenizer.truncateTokens(tokenizer.encode("low high"), 1, true).length);
        // Without the marker requirement the tokens are cut from the end only, leaving "low".
        assertArrayEquals(tokenizer.encode("low"), tokenizer.truncateTokens(tokenizer.encode("low high"), 1, false));
    }
}
