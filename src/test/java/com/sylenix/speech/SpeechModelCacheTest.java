/*
 * Checks how the speech model is copied from app assets into a cache folder and how hotwords are
 * read. It drives SpeechModelCache through Robolectric's application and through AssetOpener
 * lambdas that wrap Audio.OPENER to block, empty or drop chosen assets. Tests that need a cache of
 * their own pass a TemporaryFolder root, which JUnit makes fresh for each test, so no test sees
 * another's files. A last test checks that an audio focus request keeps the gain it was built
 * with.
 */
package com.sylenix.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SpeechModelCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appAssetsHoldTheModelAndExtractIntoNoBackupCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The hotwords asset holds one word per line, as the refreshed file checked later shows,
        // and loadHotwords joins them with a single space.
        assertTrue(SpeechModelCache.isModelAvailable(app));
        assertEquals("low high", SpeechModelCache.loadHotwords(app));

        File cache = SpeechModelCache.extractModel(app);
        // With no root given, the model lands in the folder getModelCacheDir derives from the
        // no-backup files dir.
        assertEquals(SpeechModelCache.getModelCacheDir(app.getNoBackupFilesDir()), cache);
        assertTrue(SpeechModelCache.isCacheComplete(cache));
        // Equal byte lengths of the weights file show the copy is whole, not cut short.
        assertEquals(new File(Audio.ASSETS, "decoder.int4.weights").length(), new File(cache, "decoder.int4.weights").length());
        // Once extraction is done, the async form resolves to the same folder.
        assertEquals(cache, SpeechModelCache.extractModelAsync(app).get());
    }

    @Test
    public void concurrentCallersShareOneExtraction() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Holds every asset open until the latch is released, so both calls below start while the
        // first extraction is still running.
        SpeechModelCache.AssetOpener slow = name -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // An interrupt is reported as a failed open of that asset.
                throw new FileNotFoundException(name);
            }
            return Audio.OPENER.open(name);
        };
        CompletableFuture<File> first = SpeechModelCache.extractModelAsyncTo(folder.getRoot(), slow);
        CompletableFuture<File> second = SpeechModelCache.extractModelAsyncTo(folder.getRoot(), slow);
        // A call made while an extraction into the same root is in flight gets that same future
        // rather than starting a second copy.
        assertSame(first, second);
        release.countDown();
        assertTrue(SpeechModelCache.isCacheComplete(first.get()));
        // After the shared future has finished, a new call starts over and gets a new future.
        CompletableFuture<File> later = SpeechModelCache.extractModelAsyncTo(folder.getRoot(), slow);
        assertNotSame(first, later);
        // Waits for that extraction so it ends before the test does.
        later.get();
    }

    @Test
    public void completeCacheOnlyRefreshesHotwords() throws Exception {
        File cache = SpeechModelCache.extractModelTo(folder.getRoot(), Audio.OPENER);
        // Two extracted files are overwritten by hand to see which of them a second extraction
        // touches.
        Files.write(new File(cache, "hotwords.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(cache, "conv_frontend.onnx").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // With a null opener, a root that is already extracted counts as holding every asset.
        assertTrue(SpeechModelCache.hasAllAssets(folder.getRoot(), null));

        // Re-extracting a complete cache rewrites hotwords.txt from the assets but leaves the
        // other files alone, so "kept" survives.
        SpeechModelCache.extractModelTo(folder.getRoot(), Audio.OPENER);
        assertEquals("low\nhigh\n", new String(Files.readAllBytes(new File(cache, "hotwords.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("kept", new String(Files.readAllBytes(new File(cache, "conv_frontend.onnx").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingOrEmptyAssetsAreReported() throws Exception {
        // A zero-byte weights asset counts as missing, while a zero-byte hotwords asset does not.
        SpeechModelCache.AssetOpener emptyWeights = name -> name.endsWith(".weights")
            ? new ByteArrayInputStream(new byte[0]) : Audio.OPENER.open(name);
        SpeechModelCache.AssetOpener emptyHotwords = name -> name.equals("hotwords.txt")
            ? new ByteArrayInputStream(new byte[0]) : Audio.OPENER.open(name);
        // Any asset whose name starts with "decoder" fails to open.
        SpeechModelCache.AssetOpener noDecoder = name -> {
            if (name.startsWith("decoder")) throw new FileNotFoundException(name);
            return Audio.OPENER.open(name);
        };
        assertFalse(SpeechModelCache.hasAllAssets(null, emptyWeights));
        assertFalse(SpeechModelCache.hasAllAssets(folder.getRoot(), noDecoder));
        assertTrue(SpeechModelCache.hasAllAssets(folder.getRoot(), emptyHotwords));
        try {
            // A missing decoder asset makes extraction throw FileNotFoundException and leaves the
            // cache folder incomplete.
            SpeechModelCache.extractModelTo(folder.getRoot(), noDecoder);
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertFalse(SpeechModelCache.isCacheComplete(SpeechModelCache.getModelCacheDir(folder.getRoot())));
        // readHotwords trims each line, drops blank ones and joins the rest with one space, so " a
        // \n\n b\n" gives "a b".
        assertEquals("a b", SpeechModelCache.readHotwords(
            name -> new ByteArrayInputStream(" a \n\n b\n".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void audioFocusBuilderKeepsTheGain() {
        // The gain passed to createBuilder must reach the built request unchanged.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            AudioFocusBuilders.createBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).build().getFocusGain());
    }
}
