/*
 * Starts MainActivity under Robolectric with one real file shared in. The file is named by the
 * share.file property and sent through SharedFileProvider together with fixed text. A listener
 * then prints every payload that arrives live, and a consumePendingShares call prints every
 * payload still queued. Each payload is labelled live or pending by the path that carried it.
 */
package com.im.codes;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start harness, not a test: starts MainActivity under Robolectric with the file named by
 * -Dshare.file shared into it, then plays the web side and prints every payload it receives.
 * Run: mvn -B -q test -Dtest=ShareStart -Dshare.file=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStart {
    @Test
    public void start() throws Exception {
        // Without -Dshare.file, getProperty returns null and the File constructor throws
        // NullPointerException.
        File file = new File(System.getProperty("share.file"));
        Robolectric.setupContentProvider(SharedFileProvider.class, SharedFileProvider.AUTHORITY);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*")
            .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.uriFor(file.getAbsoluteFile(), ""))
            .putExtra(Intent.EXTRA_TEXT, "Shared with the start harness");
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge();

        // Payloads that reach this listener are tagged "live"; those fetched below are tagged
        // "pending".
        bridge.addListener("ShareReceiver", "sharedPayload", payload -> print("live", payload));
        JSONArray items = bridge.callPluginMethod("ShareReceiver", "consumePendingShares")
            .getResolvedData().getJSONArray("items");
        System.out.println("consumePendingShares: " + items.length() + " item(s)");
        for (int i = 0; i < items.length(); i++) print("pending", items.getJSONObject(i));
    }

    /**
     * The opt getters print "-" for a missing text or error instead of throwing, and base64 is
     * shown only by its character count.
     */
    private static void print(String how, JSONObject payload) {
        System.out.println("payload " + payload.optString("id") + " (" + how + ") text="
            + payload.optString("text", "-") + " error=" + payload.optString("error", "-"));
        JSONArray files = payload.optJSONArray("files");
        // The null check lets a payload without a files array print just its header line.
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            System.out.println("  file name=" + file.optString("name") + " mimeType=" + file.optString("mimeType")
                + " size=" + file.optLong("size") + " base64=" + file.optString("base64").length() + " chars");
        }
    }
}
