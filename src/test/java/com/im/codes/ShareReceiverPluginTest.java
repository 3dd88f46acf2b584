/*
 * Drives MainActivity under Robolectric with share intents and reads back what ShareReceiverPlugin
 * produced, either queued and fetched through the bridge's consumePendingShares call or delivered
 * to a sharedPayload listener. Each test writes files into a temporary folder and turns them into
 * SharedFileProvider content URIs. Query parameters on those URIs make the provider report a
 * chosen type, a declared size or no name. Assertions then check the JSON payload: id, text, files
 * (name, mimeType, size, base64) and error. Shares queued by one test can still be pending when
 * the next test starts, so setUp drains them first.
 */
package com.im.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The provider must be registered under AUTHORITY before any test builds a URI for it, or
        // the plugin could not resolve those content URIs.
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        new ShareReceiverPlugin().consumePendingShares(new PluginCall()); // queue left by another test
    }

    /**
     * Returns a content URI for a new UTF-8 file, and query is passed to the provider, for example
     * "type=text/x-a" or "size=N".
     */
    private Uri file(String name, String content, String query) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return SharedFileProvider.uriFor(file, query);
    }

    /**
     * A null uri or text leaves that extra off, so a test can share only text or only a file.
     */
    private static Intent send(Uri uri, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*");
        if (uri != null) intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * The URIs go into EXTRA_STREAM as a parcelable list in the given order.
     */
    private static Intent sendMultiple(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private static JSONArray consume(Bridge bridge) throws Exception {
        // Calling this a second time returns no items, as the first test checks, so each call
        // drains what is queued.
        JSObject result = bridge.callPluginMethod("ShareReceiver", "consumePendingShares").getResolvedData();
        return result.getJSONArray("items");
    }

    private static JSONObject onlyPayload(Intent intent) throws Exception {
        // Setting up the activity runs onCreate, which hands the intent to the plugin before the
        // queue is read.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge();
        JSONArray items = consume(bridge);
        assertEquals(1, items.length());
        return items.getJSONObject(0);
    }

    /**
     * Appends each name followed by ';', so three files give "a.txt;b.txt;c.txt;" and no files
     * give "".
     */
    private static String names(JSONObject payload) throws Exception {
        JSONArray files = payload.getJSONArray("files");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            names.append(files.getJSONObject(i).getString("name")).append(';');
        }
        return names.toString();
    }

    @Test
    public void sharedFileAndTextAreQueuedUntilConsumed() throws Exception {
        // With no type query the provider reports no type, yet the test expects image/png, which
        // matches the .png name; "PNG bytes" is 9 UTF-8 bytes, hence size 9.
        Uri uri = file("photo.png", "PNG bytes", "");
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, send(uri, "  look at this \n"))
            .setup().get().getBridge();

        JSONArray items = consume(bridge);
        assertEquals(1, items.length());
        JSONObject payload = items.getJSONObject(0);
        assertFalse(payload.getString("id").isEmpty());
        // The leading spaces and trailing newline of the shared text are trimmed.
        assertEquals("look at this", payload.getString("text"));
        assertFalse(payload.has("error"));
        JSONObject file = payload.getJSONArray("files").getJSONObject(0);
        assertEquals("photo.png", file.getString("name"));
        assertEquals("image/png", file.getString("mimeType"));
        assertEquals(9, file.getInt("size"));
        assertEquals("PNG bytes", new String(Base64.decode(file.getString("base64"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        // The payload was removed by the first consume.
        assertEquals(0, consume(bridge).length());
    }

    @Test
    public void severalFilesAreReadOnceEachInOrder() throws Exception {
        Uri a = file("a.txt", "a", "type=text/x-a");
        Uri b = file("b.txt", "bb", "");
        Uri c = file("c.txt", "ccc", "");
        // b is listed in EXTRA_STREAM and again in the ClipData, while c appears only in the
        // ClipData; the expected names list b once and put c last.
        Intent intent = sendMultiple(a, b);
        ClipData clip = ClipData.newRawUri("shared", b);
        clip.addItem(new ClipData.Item(c));
        intent.setClipData(clip);

        JSONObject payload = onlyPayload(intent);
        assertEquals("a.txt;b.txt;c.txt;", names(payload));
        // The type query on a's URI wins over the .txt name.
        assertEquals("text/x-a", payload.getJSONArray("files").getJSONObject(0).getString("mimeType"));
        assertFalse(payload.has("text"));
    }

    @Test
    public void loadedPluginDeliversSharesToListeners() throws Exception {
        // ACTION_MAIN carries no share, so the plugin is loaded with nothing queued.
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Bridge bridge = controller.get().getBridge();
        List<JSObject> received = new ArrayList<>();
        bridge.addListener("ShareReceiver", "sharedPayload", received::add);

        // onNewIntent hands this text-only share to the plugin while a listener is attached; the
        // listener receives it and nothing is left to consume.
        controller.newIntent(send(null, "just text"));

        assertEquals(1, received.size());
        assertEquals("just text", received.get(0).getString("text"));
        assertEquals(0, received.get(0).getJSONArray("files").length());
        assertEquals(0, consume(bridge).length());
    }

    @Test
    public void failuresAreReportedInThePayload() throws Exception {
        // The file holds one byte but declares one more than MAX_SHARE_BYTES, so the rejection
        // follows the size the provider reports.
        Uri big = file("big.bin", "x", "size=" + (ShareReceiverPlugin.MAX_SHARE_BYTES + 1));
        // The file is never created, so opening this URI fails.
        Uri missing = SharedFileProvider.uriFor(new File(folder.getRoot(), "gone.txt"), "");
        Uri ok = file("ok.txt", "ok", "");

        // The oversized file is left out while ok.txt is still delivered, and the error covers the
        // whole payload.
        JSONObject tooLarge = onlyPayload(sendMultiple(big, ok));
        assertEquals("file_too_large", tooLarge.getString("error"));
        assertEquals("ok.txt;", names(tooLarge));
        assertEquals("read_failed", onlyPayload(sendMultiple(missing, ok)).getString("error"));
        // file_too_large replaces an earlier read_failed, never the other way round.
        assertEquals("file_too_large", onlyPayload(sendMultiple(missing, big)).getString("error"));
        assertEquals("file_too_large", onlyPayload(sendMultiple(big, missing)).getString("error"));
    }

    @Test
    public void thisAppsOwnFilesAreNotRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File own = new File(app.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own".getBytes(StandardCharsets.UTF_8));
        // This registers a second provider whose package is this app's own, so a content URI under
        // it counts as the app's own file.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.im.codes.own.files";
        provider.packageName = app.getPackageName();
        provider.name = SharedFileProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.setupContentProvider(SharedFileProvider.class, provider.authority);
        Uri ownProvider = Uri.parse("content://" + provider.authority + own.getAbsolutePath());

        JSONObject payload = onlyPayload(sendMultiple(Uri.fromFile(own), ownProvider, file("ok.txt", "ok", "")));
        assertEquals("ok.txt;", names(payload));
        assertEquals("read_failed", payload.getString("error"));
    }

    @Test
    public void intentIsHandledOnceAndEmptySharesAreIgnored() throws Exception {
        Intent intent = send(file("once.txt", "1", ""), null);
        // The first call on an intent returns true; passing the same Intent object again returns
        // false, and so do whitespace-only text and a non-share action.
        assertTrue(ShareReceiverPlugin.handleShareIntent(RuntimeEnvironment.getApplication(), intent));
        assertFalse(ShareReceiverPlugin.handleShareIntent(RuntimeEnvironment.getApplication(), intent));
        assertFalse(ShareReceiverPlugin.handleShareIntent(RuntimeEnvironment.getApplication(), send(null, "   ")));
        assertFalse(ShareReceiverPlugin.handleShareIntent(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void nameAndTypeFallBack() throws Exception {
        // noname=1 hides the display name, yet the name still comes out as notes.txt, and its type
        // as text/plain; an unknown extension (.zzz) and an empty one ("dot.") both give
        // application/octet-stream.
        JSONObject payload = onlyPayload(sendMultiple(
            file("notes.txt", "n", "noname=1"), file("data.zzz", "z", ""), file("dot.", "d", "")));
        JSONArray files = payload.getJSONArray("files");
        assertEquals("notes.txt", files.getJSONObject(0).getString("name"));
        assertEquals("text/plain", files.getJSONObject(0).getString("mimeType"));
        assertEquals("application/octet-stream", files.getJSONObject(1).getString("mimeType"));
        assertEquals("application/octet-stream", files.getJSONObject(2).getString("mimeType"));
    }
}
