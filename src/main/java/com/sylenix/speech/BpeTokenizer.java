/*
 * Converts text to token ids and back with byte-level BPE built from a vocab.json, a merges.txt
 * and an optional tokenizer_config.json. loadFromDir reads the files and hands their text to
 * create, which parses the vocabulary and added tokens with a small internal JSON reader, ranks
 * the merge lines and builds the instance. encode cuts the input at special tokens, splits the
 * rest with a regex, maps each piece's UTF-8 bytes to printable code points and merges them by
 * rank, with results cached per piece. decode reverses the byte mapping, and decodeTranscript and
 * truncateTokens work on the ids that follow an <asr_text> marker. Only the word cache changes
 * after construction; the byte tables are static and shared by all instances.
 */
package com.sylenix.speech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Minimal byte-level BPE tokenizer compatible with Hugging Face vocab/merges assets. */
public final class BpeTokenizer {
    /**
     * Pre-tokenization regex, applied only to text between special tokens. Its alternatives match,
     * in this order: case-insensitive English contractions, a run of letters with at most one
     * leading non-letter, non-digit, non-newline character, a single digit, a punctuation run with
     * an optional leading space and trailing newlines, whitespace that ends in newlines,
     * whitespace not followed by a non-space, and any other whitespace. Example: "Hello  world"
     * splits into "Hello", " ", " world", because the lookahead makes the last space stay with the
     * word.
     */
    static final Pattern splitPattern = Pattern.compile(
            "(?i:'s|'t|'re|'ve|'m|'ll|'d)|"
                    + "[^\\r\\n\\p{L}\\p{N}]?\\p{L}+|"
                    + "\\p{N}|"
                    + " ?[^\\s\\p{Z}\\p{L}\\p{N}]+[\\r\\n]*|"
                    + "[\\s\\p{Z}]*[\\r\\n]+|"
                    + "[\\s\\p{Z}]+(?![^\\s\\p{Z}])|"
                    + "[\\s\\p{Z}]+"
    );
    /**
     * Indexed by unsigned byte value; each entry is a one-code-point string from the byte-level
     * alphabet.
     */
    private static final String[] byteToChar = new String[256];
    /**
     * Inverse of byteToChar with 256 entries, keyed by code point, used by decode to recover the
     * original bytes.
     */
    private static final Map<Integer, Integer> charToByte = new HashMap<>(512);
    /**
     * Token string to id, including added tokens merged in by parseAddedTokens, which replace any
     * earlier id for the same string.
     */
    private final Map<String, Integer> vocab;
    /**
     * Indexed by id with length maxId + 1; ids that no token uses stay null and decode skips them.
     */
    private final String[] idToToken;
    /**
     * Key is a whole merges line ("left right"), value is its zero-based order among the accepted
     * lines; a lower rank is merged earlier.
     */
    private final Map<String, Integer> mergeRanks;
    /**
     * Longest first, so that when one special token is a prefix of another, encode matches the
     * longer one.
     */
    private final List<Map.Entry<String, Integer>> specialTokensByLength;
    private final Set<Integer> specialIds;
    /**
     * Keyed by the byte-level encoded word. The cached arrays are handed back as they are, so
     * callers must only read them.
     */
    private final ConcurrentHashMap<String, int[]> wordCache = new ConcurrentHashMap<>();
    /**
     * These ids fall back to fixed numbers when the token is absent from the vocabulary.
     */
    public final int imStartId;
    public final int imEndId;
    public final int eosId;
    public final int padId;
    public final int audioStartId;
    public final int audioEndId;
    public final int audioPadId;
    public final int asrTextId;
    /**
     * Ids that decode drops entirely, even when special tokens are kept.
     */
    private final Set<Integer> stopIds;

    // Maps every byte value to a printable code point (byte-level BPE alphabet) and back.
    static {
        // used marks bytes that keep their own value as code point; printable[i] and chars[i] form
        // the i-th byte-to-code-point pair.
        boolean[] used = new boolean[256];
        int[] printable = new int[256];
        int[] chars = new int[256];
        int idx = 0;

        // The three printable ranges give 94 + 12 + 82 = 188 bytes that map to themselves, and idx
        // ends at 188.
        for (int b = 33; b <= 126; b++, idx++) {
            used[b] = true;
            printable[idx] = b;
            chars[idx] = b;
        }
        for (int b = 161; b <= 172; b++, idx++) {
            used[b] = true;
            printable[idx] = b;
            chars[idx] = b;
        }
        for (int b = 174; b <= 255; b++, idx++) {
            used[b] = true;
            printable[idx] = b;
            chars[idx] = b;
        }
        // The other 68 bytes get code points 256 to 323 in byte order; e.g. byte 0 becomes 256 and
        // the space byte 32 becomes 288.
        int code = 256;
        for (int b = 0; b < 256; b++) {
            if (!used[b]) {
                printable[idx] = b;
                chars[idx] = code;
                idx++;
                code++;
            }
        }
        for (int i = 0; i < 256; i++) {
            String ch = new String(Character.toChars(chars[i]));
            byteToChar[printable[i]] = ch;
            charToByte.put(chars[i], printable[i]);
        }
    }

    /**
     * added holds the special tokens from create, in insertion order; the overrides are -1 when
     * the config names no usable eos or pad token.
     */
    private BpeTokenizer(Map<String, Integer> vocab, String[] idToToken, Map<String, Integer> mergeRanks,
                         Map<String, Integer> added, int eosOverride, int padOverride) {
        this.vocab = vocab;
        this.idToToken = idToToken;
        this.mergeRanks = mergeRanks;
        // List.sort is stable, so tokens of equal length keep the order of the map they came from.
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(added.entrySet());
        entries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        this.specialTokensByLength = Collections.unmodifiableList(entries);
        Set<Integer> ids = new HashSet<>();
        for (Map.Entry<String, Integer> e : this.specialTokensByLength) ids.add(e.getValue());
        this.specialIds = Collections.unmodifiableSet(ids);
        // Stop ids gather the three chat/text markers that exist in the vocab, plus eosId and
        // padId, which may be fallback numbers.
        Set<Integer> stops = new HashSet<>();
        addTokenId(stops, vocab, "<|im_start|>");
        addTokenId(stops, vocab, "<|im_end|>");
        addTokenId(stops, vocab, "<|endoftext|>");
        this.imStartId = vocab.getOrDefault("<|im_start|>", 151644);
        this.imEndId = vocab.getOrDefault("<|im_end|>", 151645);
        // A config eos_token takes precedence; otherwise the end-of-turn id serves as end of
        // sequence.
        this.eosId = eosOverride >= 0 ? eosOverride : imEndId;
        this.padId = padOverride >= 0 ? padOverride : vocab.getOrDefault("<|endoftext|>", 151643);
        this.audioStartId = vocab.getOrDefault("<|audio_start|>", 151669);
        this.audioEndId = vocab.getOrDefault("<|audio_end|>", 151670);
        this.audioPadId = vocab.getOrDefault("<|audio_pad|>", 151676);
        this.asrTextId = vocab.getOrDefault("<asr_text>", 151704);
        stops.add(eosId);
        stops.add(padId);
        this.stopIds = Collections.unmodifiableSet(stops);
    }

    /**
     * Tokens missing from the vocab are skipped, so no null enters the set.
     */
    private static void addTokenId(Set<Integer> target, Map<String, Integer> vocab, String token) {
        Integer id = vocab.get(token);
        if (id != null) target.add(id);
    }

    /**
     * Turns a token back into raw bytes. A code point from the byte alphabet yields its single
     * byte, e.g. U+0120 yields 32. Any other code point is written as its own UTF-8 bytes.
     */
    private static void writeTokenBytes(String token, ByteArrayOutputStream bytes) {
        for (int i = 0; i < token.length(); ) {
            int cp = token.codePointAt(i);
            Integer byteValue = charToByte.get(cp);
            if (byteValue != null) {
                bytes.write(byteValue);
            } else {
                String ch = token.substring(i, i + Character.charCount(cp));
                byte[] encoded = ch.getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
            }
            i += Character.charCount(cp);
        }
    }

    /**
     * Takes a byte-level encoded word. A word already in the vocab becomes one id. Otherwise it is
     * split into code points, and on each round the adjacent pair with the lowest rank is merged
     * everywhere until no pair has a rank. Example: [a,b,a,b] with rank "a b" = 0 becomes [ab,ab].
     * Each final part maps to its id; a part not in the vocab falls back to per-code-point ids,
     * and code points missing from the vocab are dropped.
     */
    private int[] bpeEncode(String word) {
        Integer direct = vocab.get(word);
        if (direct != null) return new int[]{direct};
        ArrayList<String> parts = new ArrayList<>(word.length());
        for (int i = 0; i < word.length(); ) {
            int step = Character.charCount(word.codePointAt(i));
            parts.add(word.substring(i, i + step));
            i += step;
        }
        // An empty word yields no ids.
        if (parts.isEmpty()) return new int[0];
        while (parts.size() > 1) {
            int bestRank = Integer.MAX_VALUE;
            int bestIdx = -1;
            for (int i = 0; i < parts.size() - 1; i++) {
                Integer rank = mergeRanks.get(parts.get(i) + " " + parts.get(i + 1));
                if (rank != null && rank < bestRank) {
                    bestRank = rank;
                    bestIdx = i;
                }
            }
            // No adjacent pair has a rank, so merging is finished.
            if (bestIdx < 0) break;
            ArrayList<String> merged = new ArrayList<>(parts.size());
            String pair = parts.get(bestIdx) + parts.get(bestIdx + 1);
            for (int i = 0; i < parts.size(); ) {
                // Every occurrence of the chosen pair is merged, not only the one at bestIdx.
                // Skipping two keeps merges from overlapping: [a,a,a] with "a a" becomes [aa,a].
                if (i + 1 < parts.size() && parts.get(i).equals(parts.get(bestIdx))
                        && parts.get(i + 1).equals(parts.get(bestIdx + 1))) {
                    merged.add(pair);
                    i += 2;
                } else {
                    merged.add(parts.get(i));
                    i++;
                }
            }
            parts = merged;
        }
        List<Integer> ids = new ArrayList<>(parts.size());
        for (String part : parts) {
            Integer id = vocab.get(part);
            if (id != null) {
                ids.add(id);
                continue;
            }
            for (int i = 0; i < part.length(); ) {
                int cp = part.codePointAt(i);
                String ch = part.substring(i, i + Character.charCount(cp));
                Integer cid = vocab.get(ch);
                if (cid != null) ids.add(cid);
                i += Character.charCount(cp);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
        return result;
    }

    /**
     * Results are stored only while the cache holds fewer than 32768 entries; after that, new
     * words are encoded on every call.
     */
    private int[] encodeCached(String word) {
        int[] cached = wordCache.get(word);
        if (cached != null) return cached;
        int[] result = bpeEncode(word);
        if (wordCache.size() < 32768) wordCache.putIfAbsent(word, result);
        return result;
    }

    /**
     * Maps each UTF-8 byte through byteToChar, with & 0xff turning Java's signed byte into an
     * index from 0 to 255. Example: "é" is bytes 0xC3 0xA9, which become "Ã©".
     */
    private static String byteLevelEncode(String piece) {
        byte[] bytes = piece.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length);
        for (byte value : bytes) out.append(byteToChar[value & 0xff]);
        return out.toString();
    }

    /**
     * Decodes the buffered bytes as UTF-8; incomplete or invalid sequences become U+FFFD. The
     * buffer is reset so it can be reused, and an empty buffer appends nothing.
     */
    private static void flushBytes(ByteArrayOutputStream bytes, StringBuilder out) {
        if (bytes.size() == 0) return;
        out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
    }

    /**
     * Builds a tokenizer from file contents: the vocab, then added tokens from the config, then
     * the id-to-token array and the merge ranks. A null or blank config skips added tokens and
     * leaves eos and pad unset; a null mergesTxt gives no merges, so only whole-word and
     * per-code-point lookups apply.
     */
    public static BpeTokenizer create(String vocabJson, String mergesTxt, String tokenizerConfigJson) throws IOException {
        Map<String, Integer> vocab = new HashMap<>(200000);
        int maxId = parseVocab(vocabJson, vocab);
        Map<String, Integer> specials = new LinkedHashMap<>();
        // Out-parameter filled by parseAddedTokens: index 0 is eos, index 1 is pad, and -1 means
        // unset.
        int[] eosPad = new int[]{-1, -1};
        if (tokenizerConfigJson != null && !tokenizerConfigJson.trim().isEmpty()) {
            maxId = parseAddedTokens(tokenizerConfigJson, vocab, specials, eosPad, maxId);
        }
        // These tokens count as special whenever the vocab has them, even without a config; tokens
        // the config already added keep their place in the order.
        String[] required = {"<|endoftext|>", "<|im_start|>", "<|im_end|>", "<|audio_start|>", "<|audio_end|>", "<|audio_pad|>", "<asr_text>"};
        for (String token : required) {
            Integer id = vocab.get(token);
            if (id != null && !specials.containsKey(token)) specials.put(token, id);
        }
        // maxId is -1 for an empty vocab, so the array can have length zero; maxId already covers
        // added-token ids, so every vocab id fits.
        int reverseSize = Math.max(0, maxId + 1);
        String[] reverse = new String[reverseSize];
        for (Map.Entry<String, Integer> entry : vocab.entrySet()) {
            int id = entry.getValue();
            if (id >= 0 && id < reverseSize) reverse[id] = entry.getKey();
        }
        Map<String, Integer> ranks = new HashMap<>(200000);
        if (mergesTxt != null) {
            // Lines are skipped when empty, when they are the version header, or when their first
            // space is at the start or end. Ranks count only the lines that are kept.
            String[] lines = mergesTxt.split("\\r?\\n");
            int order = 0;
            for (String line : lines) {
                if (line.isEmpty()) continue;
                if (line.startsWith("#version:")) continue;
                int split = line.indexOf(' ');
                if (split <= 0 || split + 1 >= line.length()) continue;
                ranks.put(line, order++);
            }
        }
        return new BpeTokenizer(vocab, reverse, ranks, specials, eosPad[0], eosPad[1]);
    }

    /**
     * vocab.json and merges.txt must exist, since opening a missing file throws. A missing config
     * is read as "{}", which adds no tokens and leaves eos and pad at -1.
     */
    public static BpeTokenizer loadFromDir(File dir) throws IOException {
        String vocab = readFile(new File(dir, "vocab.json"));
        String merges = readFile(new File(dir, "merges.txt"));
        File configFile = new File(dir, "tokenizer_config.json");
        String config = configFile.isFile() ? readFile(configFile) : "{}";
        return create(vocab, merges, config);
    }

    /**
     * Judges by shape alone, so any vocab token written "<|...|>" is handled as special in decode
     * even if it is not in specialIds.
     */
    private static boolean isSpecialToken(String token) {
        return (token.startsWith("<|") && token.endsWith("|>")) || "<asr_text>".equals(token);
    }

    /**
     * Reads added_tokens_decoder, whose keys are decimal ids and whose values are objects with a
     * "content" string. Non-numeric keys and entries without string content are skipped. eos and
     * pad are resolved after the added tokens so they can name one of them. A non-object root
     * returns maxId unchanged and leaves eosPad at -1.
     */
    private static int parseAddedTokens(String json, Map<String, Integer> vocab, Map<String, Integer> specials,
                                        int[] eosPad, int maxId) throws IOException {
        JsonParser parser = new JsonParser(json);
        Object rootObj = parser.parseValue();
        if (!(rootObj instanceof Map)) return maxId;
        Map<?, ?> root = (Map<?, ?>) rootObj;
        Object decoderObj = root.get("added_tokens_decoder");
        if (decoderObj instanceof Map) {
            Map<?, ?> decoder = (Map<?, ?>) decoderObj;
            for (Map.Entry<?, ?> entry : decoder.entrySet()) {
                int id;
                try {
                    id = Integer.parseInt((String) entry.getKey());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (!(entry.getValue() instanceof Map)) continue;
                Object contentObj = ((Map<?, ?>) entry.getValue()).get("content");
                if (!(contentObj instanceof String)) continue;
                String content = (String) contentObj;
                vocab.put(content, id);
                specials.put(content, id);
                if (id > maxId) maxId = id;
            }
        }
        eosPad[0] = resolveTokenId(root.get("eos_token"), vocab);
        eosPad[1] = resolveTokenId(root.get("pad_token"), vocab);
        return maxId;
    }

    /**
     * Streams a flat object of string keys and integer values without building a generic map.
     * Negative ids are skipped, the result is the highest id or -1 when the object is empty, and
     * any character after a value other than ',' or '}' throws. Text after the closing brace is
     * ignored.
     */
    private static int parseVocab(String json, Map<String, Integer> vocab) throws IOException {
        JsonParser parser = new JsonParser(json);
        parser.expect('{');
        if (parser.peekChar() == '}') return -1;
        int maxId = -1;
        while (true) {
            String key = parser.parseString();
            parser.expect(':');
            int id = (int) parser.parseInteger();
            if (id >= 0) {
                vocab.put(key, id);
                if (id > maxId) maxId = id;
            }
            char next = parser.peekChar();
            if (next == ',') {
                parser.position++;
                continue;
            }
            if (next == '}') {
                parser.position++;
                break;
            }
            throw new IOException("Malformed vocab.json at position " + parser.position);
        }
        return maxId;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (n > 0) out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Recursive-descent reader over a string with a shared cursor, position, which parseVocab also
     * advances past delimiters itself. Objects become LinkedHashMaps that keep key order, and
     * arrays become lists. Numbers and other bare scalars are returned as their raw text, not
     * parsed.
     */
    private static final class JsonParser {
        final String text;
        int position;

        JsonParser(String text) {
            this.text = text;
        }

        void expect(char c) throws IOException {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != c) {
                throw new IOException("Expected '" + c + "' at position " + position);
            }
            position++;
        }

        /**
         * Returns '\0' at the end of the text; since that matches no delimiter, callers throw on
         * truncated input.
         */
        char peekChar() {
            skipWhitespace();
            return position < text.length() ? text.charAt(position) : '\0';
        }

        Object parseValue() throws IOException {
            char c = peekChar();
            if (c == '{') {
                expect('{');
                Map<String, Object> map = new LinkedHashMap<>();
                if (peekChar() == '}') {
                    position++;
                    return map;
                }
                while (true) {
                    String key = parseString();
                    expect(':');
                    map.put(key, parseValue());
                    char next = peekChar();
                    if (next == ',') {
                        position++;
                        continue;
                    }
                    if (next == '}') {
                        position++;
                        return map;
                    }
                    throw new IOException("Invalid object delimiter at " + position);
                }
            }
            if (c == '[') {
                expect('[');
                List<Object> list = new ArrayList<>();
                if (peekChar() == ']') {
                    position++;
                    return list;
                }
                while (true) {
                    list.add(parseValue());
                    char next = peekChar();
                    if (next == ',') {
                        position++;
                        continue;
                    }
                    if (next == ']') {
                        position++;
                        return list;
                    }
                    throw new IOException("Invalid array delimiter at " + position);
                }
            }
            // These checks run after peekChar has skipped whitespace, so position is at the first
            // character of the value.
            if (text.startsWith("true", position)) {
                position += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", position)) {
                position += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", position)) {
                position += 4;
                return null;
            }
            if (c == '"') return parseString();
            // A bare scalar runs up to the next ',', '}', ']' or whitespace; e.g. 12.5 comes back
            // as the string "12.5".
            int start = position;
            while (position < text.length()) {
                char token = text.charAt(position);
                if (token == ',' || token == '}' || token == ']' || Character.isWhitespace(token)) break;
                position++;
            }
            int end = position;
            if (end == start) throw new IOException("Unexpected token at " + position);
            return text.substring(start, end);
        }

        /**
         * Reads an optional minus and a run of digits; a fraction or exponent is left unread,
         * which makes the caller's delimiter check fail.
         */
        long parseInteger() throws IOException {
            skipWhitespace();
            int start = position;
            if (position < text.length() && text.charAt(position) == '-') position++;
            while (position < text.length() && Character.isDigit(text.charAt(position))) position++;
            int end = position;
            if (end == start) throw new IOException("Expected integer at position " + position);
            return Long.parseLong(text.substring(start, end));
        }

        String parseString() throws IOException {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != '"') {
                throw new IOException("Expected string at position " + position);
            }
            position++;
            StringBuilder out = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (position >= text.length()) throw new IOException("Unterminated escape");
                char escaped = text.charAt(position++);
                switch (escaped) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (position + 4 > text.length()) throw new IOException("Invalid \\u escape");
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default:
                        out.append(escaped);
                        break;
                }
            }
            throw new IOException("Unterminated string");
        }

        /**
         * Skips only space, newline, carriage return and tab.
         */
        void skipWhitespace() {
            while (position < text.length()) {
                char c = text.charAt(position);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') position++;
                else break;
            }
        }
    }

    /**
     * Accepts either a plain string or an object with a "content" string; returns -1 when there is
     * no token or the vocab lacks it.
     */
    private static int resolveTokenId(Object value, Map<String, Integer> vocab) {
        String token = null;
        if (value instanceof String) token = (String) value;
        else if (value instanceof Map) {
            Object content = ((Map<?, ?>) value).get("content");
            if (content instanceof String) token = (String) content;
        }
        if (token == null) return -1;
        Integer id = vocab.get(token);
        return id != null ? id : -1;
    }

    /**
     * Decodes ids in [from, to), with both ends clamped to the array; negative, too-large and
     * unused ids are skipped. Ordinary tokens collect raw bytes so a character split over tokens
     * rejoins: "Ã" then "©" give bytes C3 A9, which become "é".
     */
    public String decode(int[] ids, int from, int to, boolean skipSpecial) {
        if (ids == null || from >= to) return "";
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int end = Math.min(to, ids.length);
        for (int i = Math.max(0, from); i < end; i++) {
            int id = ids[i];
            if (id < 0 || id >= idToToken.length) continue;
            String token = idToToken[id];
            if (token == null) continue;
            // A special token flushes pending bytes first so its text lands in order; stop ids are
            // dropped without flushing.
            if (!specialIds.contains(id) && !isSpecialToken(token)) {
                writeTokenBytes(token, bytes);
            } else if (!stopIds.contains(id)) {
                flushBytes(bytes, out);
                if (!skipSpecial) out.append(token);
            }
        }
        // Flushes bytes that remain after the last ordinary token.
        flushBytes(bytes, out);
        return out.toString();
    }

    /**
     * Alternates between emitting the id of a special token that starts at pos and encoding the
     * plain text up to the nearest later special token. Example: "hi<|im_end|>" gives the ids for
     * "hi" followed by the im_end id. Every special token is searched for again on each plain
     * segment.
     */
    public int[] encode(String text) {
        if (text == null || text.isEmpty()) return new int[0];
        List<Integer> output = new ArrayList<>();
        int pos = 0, n = text.length();
        while (pos < n) {
            boolean matched = false;
            for (Map.Entry<String, Integer> entry : specialTokensByLength) {
                String token = entry.getKey();
                if (text.startsWith(token, pos)) {
                    output.add(entry.getValue());
                    pos += token.length();
                    matched = true;
                    break;
                }
            }
            if (matched) continue;
            int nextSpecial = n;
            for (Map.Entry<String, Integer> entry : specialTokensByLength) {
                int idx = text.indexOf(entry.getKey(), pos);
                if (idx >= 0 && idx < nextSpecial) nextSpecial = idx;
            }
            String segment = text.substring(pos, nextSpecial);
            Matcher matcher = splitPattern.matcher(segment);
            while (matcher.find()) {
                String word = matcher.group();
                // Guard against empty matches so they add no ids.
                if (word.isEmpty()) continue;
                String encoded = byteLevelEncode(word);
                for (int id : encodeCached(encoded)) output.add(id);
            }
            pos = nextSpecial;
        }
        int[] result = new int[output.size()];
        for (int i = 0; i < result.length; i++) result[i] = output.get(i);
        return result;
    }

    /**
     * Trims trailing eos and pad ids, then looks for the marker among the first 16 remaining ids;
     * only its first occurrence is considered. Example: ids that decode to "language
     * English<asr_text>Hello" return "Hello". With no marker accepted, requireMarker gives "" and
     * otherwise the whole body is decoded.
     */
    public String decodeTranscript(int[] ids, boolean requireMarker) {
        if (ids == null || ids.length == 0) return "";
        int body = ids.length;
        while (body > 0 && (ids[body - 1] == eosId || ids[body - 1] == padId)) body--;
        int scanEnd = Math.min(16, body);
        int markerEnd = -1;
        for (int i = 0; i < scanEnd; i++) {
            if (ids[i] != asrTextId) continue;
            // A marker at index 0 has no prefix to check.
            if (i == 0) {
                markerEnd = 1;
                break;
            }
            String prefix = decode(ids, 0, i + 1, false);
            // Without requireMarker, the prefix decoded with specials kept must start with
            // "language " and end with the marker text; otherwise the whole body is decoded.
            if (requireMarker || (prefix.startsWith("language ") && prefix.endsWith("<asr_text>"))) {
                markerEnd = i + 1;
            }
            break;
        }
        if (markerEnd < 0) {
            if (requireMarker) return "";
            markerEnd = 0;
        }
        String decoded = decode(ids, markerEnd, body, true);
        // Replacement characters from broken UTF-8 are removed before trimming.
        if (decoded.indexOf('\ufffd') >= 0) decoded = decoded.replace("\ufffd", "");
        return decoded.trim();
    }

    /**
     * Finds the last marker before the trailing eos and pad ids and counts the ids after it. If
     * that count fits maxInputTokens, an empty array means nothing needs cutting. Example: 10 ids,
     * marker at index 2, limit 4 gives 7 ids after the marker, end = 10 - 4 = 6, and the first 6
     * ids are returned if their tail decodes cleanly.
     */
    public int[] truncateTokens(int[] ids, int maxInputTokens, boolean requireMarker) {
        if (ids == null || ids.length == 0) return new int[0];
        int runtimeStart = -1;
        int trimmedEnd = ids.length;
        while (trimmedEnd > 0 && (ids[trimmedEnd - 1] == eosId || ids[trimmedEnd - 1] == padId)) trimmedEnd--;
        for (int i = trimmedEnd - 1; i >= 0; i--) {
            if (ids[i] == asrTextId) {
                runtimeStart = i + 1;
                break;
            }
        }
        if (runtimeStart < 0) {
            if (requireMarker) return new int[0];
            runtimeStart = 0;
        }
        // A negative limit is treated as zero.
        int maxRuntime = Math.max(0, maxInputTokens);
        int runtimeCount = trimmedEnd - runtimeStart;
        if (runtimeCount <= maxRuntime) return new int[0];
        // Drop the last tokens, then back off further while the tail ends in an incomplete UTF-8 sequence.
        int end = trimmedEnd - maxRuntime;
        while (end > runtimeStart && decode(ids, runtimeStart, end, true).trim().endsWith("\ufffd")) end--;
        // The result is a prefix of ids that includes any prompt and the marker; if nothing
        // remains after the marker, it is empty.
        return end > runtimeStart ? Arrays.copyOf(ids, end) : new int[0];
    }
}
