/*
 * Copies a fixed list of packaged assets into a versioned subdirectory of the app's no-backup
 * files directory and reports whether a usable copy exists. Extraction runs on one low-priority
 * daemon thread, and concurrent callers for the same canonical cache path share one
 * CompletableFuture kept in a lock-guarded map; the synchronous entry points block on that future.
 * Each asset is written to a ".part" file and then renamed, and a ".cache-complete" marker is
 * published last, so a directory counts as complete only when the marker and every asset file
 * exist. Once the cache is complete, later extractions recopy only hotwords.txt.
 */
package com.sylenix.speech;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

/**
 * Extracts the bundled Qwen3-ASR assets to a no-backup cache directory.
 */
public abstract class SpeechModelCache {
    /**
     * Opens an asset by its relative name; the Context-based entry points pass a lambda over the
     * app's asset manager.
     */
    public interface AssetOpener { InputStream open(String name) throws IOException; }
    /**
     * Names the cache subdirectory under the model root and is the text written into the
     * completion marker, so a different value leaves an existing extraction unseen instead of
     * reused.
     */
    private static final String ASSET_VERSION = "qwen3-asr-9012f07ac1ce43c7e9fbd3afd8cad90fe147f88e";

    /**
     * Relative paths copied into the cache in this order; the tokenizer entries need a
     * subdirectory. hotwords.txt is the only entry allowed to be empty in both availability and
     * completeness checks.
     */
    public static final String[] requiredAssets = {
        "conv_frontend.onnx",
        "encoder.int4.onnx",
        "encoder.int4.weights",
        "decoder.int4.onnx",
        "decoder.int4.weights",
        "tokenizer/vocab.json",
        "tokenizer/merges.txt",
        "tokenizer/tokenizer_config.json",
        "hotwords.txt"
    };

    /**
     * Guards pendingExtractions, which maps a canonical cache path to its in-flight extraction
     * future until the worker removes it.
     */
    private static final Object cacheLock = new Object();
    private static final Map<String, CompletableFuture<File>> pendingExtractions =
        new HashMap<String, CompletableFuture<File>>();

    /**
     * A single worker means extractions for different cache directories run one after another. The
     * daemon flag keeps this thread from holding the process open, and the priority is min(5, 2) =
     * 2.
     */
    private static final ExecutorService warmupExecutor = Executors.newSingleThreadExecutor(
        new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "sylenix-speech-model-warmup");
                thread.setDaemon(true);
                thread.setPriority(Math.min(Thread.NORM_PRIORITY, 2));
                return thread;
            }
        }
    );

    /** Returns whether the packaged model is available in the app's no-backup extraction cache. */
    public static boolean isModelAvailable(Context context) {
        if (context == null) return false;
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext();
        Context nativeContext = app != null ? app : context;
        File modelRoot = nativeContext.getNoBackupFilesDir();
        return hasAllAssets(modelRoot, name -> nativeContext.getAssets().open(name));
    }

    /**
     * Returns true at once if the versioned cache under modelRoot is complete; a null modelRoot
     * skips that check. Otherwise it probes every packaged asset through the opener, and a null
     * opener or any IOException gives false.
     */
    public static boolean hasAllAssets(File modelRoot, AssetOpener opener) {
        if (modelRoot != null && isCacheComplete(new File(modelRoot, ASSET_VERSION))) return true;
        if (opener == null) return false;
        for (String name : requiredAssets) {
            try (InputStream in = opener.open(name)) {
                // A stream must be non-null and yield at least one byte; hotwords.txt passes as
                // soon as it opens, even when empty.
                int first = in == null ? -1 : "hotwords.txt".equals(name) ? 0 : in.read();
                if (first < 0) return false;
            } catch (IOException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives two paths that name the same directory one shared pending-extraction key, falling back
     * to the absolute path when canonicalization fails.
     */
    private static String canonicalPathOf(File cacheDir) {
        try {
            return cacheDir.getCanonicalPath();
        } catch (IOException ignored) {
            return cacheDir.getAbsolutePath();
        }
    }

    /**
     * Blocks the caller until the shared worker finishes and then returns the versioned cache
     * directory.
     */
    public static File extractModel(Context context) throws IOException {
        if (context == null) throw new IOException("Android context unavailable");
        Context app = context.getApplicationContext();
        Context nativeContext = app != null ? app : context;
        return extractModelTo(nativeContext.getNoBackupFilesDir(), name -> nativeContext.getAssets().open(name));
    }

    public static File extractModelTo(File modelRoot, AssetOpener opener) throws IOException {
        try {
            // If the wait is interrupted, the interrupt flag is restored and the extraction keeps
            // running on the worker.
            return extractModelAsyncTo(modelRoot, opener).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while extracting speech model assets", e);
        } catch (ExecutionException e) {
            // IOException, RuntimeException and Error causes are rethrown unchanged; any other
            // checked cause is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException("Speech model extraction failed", cause);
        }
    }

    /**
     * Streams one asset to "<name>.part" in 64 KiB blocks and renames it, so a half-written file
     * never appears under the asset's own name. The finally deletes the temp file, which is a
     * no-op after a successful rename.
     */
    private static void copyAsset(File cacheDir, AssetOpener opener, String name) throws IOException {
        File output = new File(cacheDir, name);
        File parent = output.getParentFile();
        // mkdirs returns false when another thread created the directory first, so isDirectory is
        // checked again before failing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Speech cache directory unavailable");
        }
        try (InputStream input = opener.open(name)) {
            if (input == null) throw new IOException("Missing speech asset: " + name);
            File temp = new File(output.getPath() + ".part");
            try {
                try (FileOutputStream fileOutput = new FileOutputStream(temp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = input.read(buf)) != -1) {
                        fileOutput.write(buf, 0, n);
                    }
                }
                if (!temp.renameTo(output)) throw new IOException("Speech cache publish failed");
            } finally { temp.delete(); }
        }
    }

    /**
     * On an incomplete cache the old marker is deleted before any copying, so a failure partway
     * leaves no marker and the next run restarts the full copy. The marker is written through a
     * temp file and a rename, like the assets.
     */
    private static void populateCache(File cacheDir, AssetOpener opener) throws IOException {
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            throw new IOException("Speech cache directory unavailable: " + cacheDir);
        }
        File marker = new File(cacheDir, ".cache-complete");
        if (!isCacheComplete(cacheDir)) {
            marker.delete(); // An incomplete old cache cannot retain a valid marker.
            for (String name : requiredAssets) copyAsset(cacheDir, opener, name);
            File tempMarker = new File(cacheDir, ".cache-complete.part");
            try {
                try (FileOutputStream output = new FileOutputStream(tempMarker)) {
                    output.write(ASSET_VERSION.getBytes(StandardCharsets.UTF_8));
                }
                if (!tempMarker.renameTo(marker)) throw new IOException("Speech cache marker publish failed");
            } finally { tempMarker.delete(); }
            return;
        }
        // The cache is complete; refresh only the hotwords asset.
        copyAsset(cacheDir, opener, "hotwords.txt");
    }

    /**
     * Requires the marker and a regular file for every asset, each non-empty except hotwords.txt.
     * The marker's contents are never read; the version is matched only through the directory
     * name.
     */
    public static boolean isCacheComplete(File cacheDir) {
        if (cacheDir == null || !new File(cacheDir, ".cache-complete").isFile()) return false;
        for (String name : requiredAssets) {
            File file = new File(cacheDir, name);
            if (!file.isFile() || (!"hotwords.txt".equals(name) && file.length() == 0)) return false;
        }
        return true;
    }

    /**
     * Reads from the packaged assets rather than the extracted cache; a null context yields an
     * empty string.
     */
    public static String loadHotwords(Context context) throws IOException {
        if (context == null) return "";
        Context app = context.getApplicationContext();
        Context source = app != null ? app : context;
        return readHotwords(name -> source.getAssets().open(name));
    }

    public static String readHotwords(AssetOpener opener) throws IOException {
        if (opener == null) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(opener.open("hotwords.txt"), StandardCharsets.UTF_8))) {
            // Trims each line, drops blank ones and joins the rest with single spaces, so "  alpha
            // \n\nbeta" becomes "alpha beta".
            return reader.lines().map(String::trim).filter(word -> !word.isEmpty()).collect(
                Collectors.joining(" "));
        }
    }

    /**
     * Only builds the path; the directory is created later by populateCache.
     */
    public static File getModelCacheDir(File modelRoot) throws IOException {
        if (modelRoot == null) throw new IOException("Speech no-backup cache directory unavailable");
        return new File(modelRoot, ASSET_VERSION);
    }

    /** Starts or joins warmup off the caller's thread. */
    public static CompletableFuture<File> extractModelAsync(Context context) {
        if (context == null) {
            CompletableFuture<File> failed = new CompletableFuture<File>();
            failed.completeExceptionally(new IOException("Android context unavailable"));
            return failed;
        }
        Context app = context.getApplicationContext();
        Context nativeContext = app != null ? app : context;
        try {
            return extractModelAsyncTo(nativeContext.getNoBackupFilesDir(),
                name -> nativeContext.getAssets().open(name));
        } catch (IOException error) {
            CompletableFuture<File> failed = new CompletableFuture<File>();
            failed.completeExceptionally(error);
            return failed;
        }
    }

    /**
     * Joins an unfinished extraction for the same cache key or registers a new one inside the
     * lock, then submits work outside the lock. A null opener or null modelRoot throws before
     * anything is registered.
     */
    public static CompletableFuture<File> extractModelAsyncTo(File modelRoot, AssetOpener opener) throws IOException {
        if (opener == null) throw new IOException("Speech asset opener unavailable");
        File cacheDir = getModelCacheDir(modelRoot);
        final String cacheKey = canonicalPathOf(cacheDir);

        boolean startExtraction = false;
        CompletableFuture<File> result = null;

        synchronized (cacheLock) {
            result = pendingExtractions.get(cacheKey);
            // The worker completes the future before removing its entry, so a finished future can
            // still be present briefly; it is treated as absent and a new run starts, which on a
            // complete cache recopies only hotwords.txt.
            if (result == null || result.isDone()) {
                result = new CompletableFuture<File>();
                pendingExtractions.put(cacheKey, result);
                startExtraction = true;
            }
        }

        if (startExtraction) {
            final CompletableFuture<File> extractionResult = result;
            try {
                warmupExecutor.execute(() -> {
                    try {
                        populateCache(cacheDir, opener);
                        extractionResult.complete(cacheDir);
                    } catch (Throwable throwable) {
                        extractionResult.completeExceptionally(throwable);
                    } finally {
                        synchronized (cacheLock) {
                            // The identity check keeps a newer future registered under the same
                            // key from being removed.
                            if (pendingExtractions.get(cacheKey) == extractionResult) {
                                pendingExtractions.remove(cacheKey);
                            }
                        }
                    }
                });
            } catch (RuntimeException error) {
                synchronized (cacheLock) {
                    if (pendingExtractions.get(cacheKey) == extractionResult) {
                        pendingExtractions.remove(cacheKey);
                    }
                }
                extractionResult.completeExceptionally(error);
            }
        }
        return result;
    }
}
