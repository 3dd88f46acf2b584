/*
 * Receives Android share intents and reads each shared file from another app's content provider
 * into memory, under a 50 MiB combined cap. It delivers a JSON payload of Base64 files, optional
 * text and an error code to the web layer. handleShareIntent builds the payload and passes it to
 * dispatchOrEnqueue, which fires the "sharedPayload" event on the most recently loaded plugin
 * instance when that instance has a bridge and listeners, and otherwise appends the payload to a
 * static queue. consumePendingShares drains that queue, so the web side can register its listener
 * and then call it to collect shares that arrived earlier. The queue's lock also guards the
 * instance swap done in load.
 */
package com.im.codes;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {
    /**
     * Cap in bytes (52,428,800) on any single file and on the sum of all files kept from one
     * intent; the product fits in int before it is widened to long.
     */
    public static final long MAX_SHARE_BYTES = 50 * 1024 * 1024;

    private static final String TAG = "ShareReceiverPlugin";
    /**
     * Payloads waiting for a listener, in arrival order; every access holds this list's monitor,
     * and so does every update of activeInstanceRef.
     */
    private static final List<JSObject> PENDING_SHARES = new ArrayList<>();
    /**
     * Weak, so the static field does not keep a discarded plugin alive; once the reference is
     * cleared, new payloads are queued instead of dispatched.
     */
    private static WeakReference<ShareReceiverPlugin> activeInstanceRef = new WeakReference<>(null);

    /**
     * Metadata from resolveFileMeta; size is -1 when the provider reports none.
     */
    private static final class FileMeta {
        final String name;
        final String mimeType;
        final long size;

        FileMeta(String name, String mimeType, long size) {
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
        }
    }

    /**
     * Each payload is either notified at once or queued, never both. The check and the enqueue run
     * under the same lock that consumePendingShares drains with, so a drain cannot run between
     * them.
     */
    private static void dispatchOrEnqueue(JSObject payload) {
        synchronized (PENDING_SHARES) {
            ShareReceiverPlugin plugin = activeInstanceRef.get();
            if (plugin != null && plugin.getBridge() != null && plugin.hasListeners("sharedPayload")) {
                plugin.notifyListeners("sharedPayload", payload);
                return;
            }
            PENDING_SHARES.add(payload);
        }
    }

    /**
     * Returns true when the intent was a share that produced a payload (files, text or an error).
     * Returns false when it is not a share or carried nothing usable; a repeat call on the same
     * intent returns false because the action is cleared below.
     */
    public static boolean handleShareIntent(Context context, Intent intent) {
        if (context == null || intent == null) return false;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;

        CharSequence textExtra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String text = textExtra != null ? textExtra.toString().trim() : null;

        // A LinkedHashSet drops a URI listed both in EXTRA_STREAM and in ClipData and keeps
        // first-seen order.
        Set<Uri> uris = new LinkedHashSet<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) {
                for (Uri uri : many) {
                    if (uri != null) uris.add(uri);
                }
            }
        }

        // ClipData items are merged in for either action; those that repeat a stream extra
        // collapse in the set.
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item != null && item.getUri() != null) {
                    uris.add(item.getUri());
                }
            }
        }

        // Clearing the action, extras and clip data marks the intent as consumed, so handling it
        // again stops at the action check.
        intent.setAction(null);
        intent.removeExtra(Intent.EXTRA_STREAM);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.setClipData(null);

        JSArray files = new JSArray();
        ContentResolver resolver = context.getContentResolver();
        long totalBytes = 0;
        String error = null;

        for (Uri uri : uris) {
            // Only another app's content is read: a file:// URI or one of this app's own providers
            // would hand its private data to the web side.
            if (!isOtherAppsContent(context, uri)) {
                // A rejected URI records read_failed only if no error is set yet, so the first
                // error code wins, except file_too_large, which always overwrites.
                if (error == null) error = "read_failed";
                continue;
            }
            FileMeta meta = resolveFileMeta(resolver, uri);
            // An unknown size (-1) counts as 0 here, and the read loop still enforces both limits.
            // Example: 40 MiB already kept plus a declared 20 MiB skips the file.
            if (meta.size > MAX_SHARE_BYTES || totalBytes + Math.max(0, meta.size) > MAX_SHARE_BYTES) {
                error = "file_too_large";
                continue;
            }
            // Try-with-resources closes the stream on every path, including the continue
            // statements inside the block.
            try (InputStream inputStream = resolver.openInputStream(uri)) {
                if (inputStream == null) {
                    if (error == null) error = "read_failed";
                    continue;
                }
                // Each chunk is checked before it is written, so the buffer never exceeds the cap.
                // Example: with 30 MiB already kept, a file of undeclared size stops as soon as
                // its read count passes 20 MiB.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[16 * 1024];
                int read;
                long fileBytes = 0;
                boolean tooLarge = false;
                while ((read = inputStream.read(chunk)) != -1) {
                    fileBytes += read;
                    if (fileBytes > MAX_SHARE_BYTES || totalBytes + fileBytes > MAX_SHARE_BYTES) {
                        tooLarge = true;
                        break;
                    }
                    buffer.write(chunk, 0, read);
                }
                // A partly read file is dropped whole; later files are still tried and can fit in
                // the remaining budget.
                if (tooLarge) {
                    error = "file_too_large";
                    continue;
                }
                byte[] bytes = buffer.toByteArray();
                // Only files that are kept count toward the running total.
                totalBytes += bytes.length;
                JSObject fileJson = new JSObject();
                fileJson.put("name", meta.name);
                fileJson.put("mimeType", meta.mimeType);
                // size is the byte count actually read, which can differ from the size the
                // provider declared.
                fileJson.put("size", bytes.length);
                // NO_WRAP yields one Base64 string without line breaks.
                fileJson.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                files.put(fileJson);
            } catch (Throwable failure) {
                Log.w(TAG, "Failed to read shared URI: " + uri, failure);
                if (error == null) error = "read_failed";
            }
        }

        // The text was trimmed above, so whitespace-only text counts as absent.
        boolean hasText = text != null && !text.isEmpty();
        // An error alone still produces a payload, so the web side can report it.
        if (files.length() == 0 && !hasText && error == null) return false;
        JSObject payload = new JSObject();
        payload.put("id", UUID.randomUUID().toString());
        payload.put("files", files);
        if (hasText) payload.put("text", text);
        if (error != null) payload.put("error", error);
        dispatchOrEnqueue(payload);
        return true;
    }

    /** True for a content:// URI whose provider, if it resolves, belongs to another package. */
    private static boolean isOtherAppsContent(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null) return false;
        // Flags 0 is enough because only packageName is read; an authority with no installed
        // provider counts as foreign, and reading it later fails into read_failed.
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return provider == null || !context.getPackageName().equals(provider.packageName);
    }

    /**
     * Never throws, and never returns a null name or MIME type: query and getType failures are
     * swallowed and each value falls back step by step.
     */
    private static FileMeta resolveFileMeta(ContentResolver resolver, Uri uri) {
        String displayName = null;
        long size = -1;
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) displayName = cursor.getString(nameIndex);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Throwable ignored) {
        }
        // The fallback name is the last path segment after any '/' it still contains; for example,
        // a decoded segment "docs/report.pdf" gives "report.pdf".
        if (displayName == null || displayName.trim().isEmpty()) {
            String last = uri.getLastPathSegment();
            if (last != null && !last.trim().isEmpty()) {
                int slash = last.lastIndexOf('/');
                displayName = slash >= 0 ? last.substring(slash + 1) : last;
            }
        }
        if (displayName == null || displayName.trim().isEmpty()) displayName = "shared-file";

        String mimeType = null;
        try {
            mimeType = resolver.getType(uri);
        } catch (Throwable ignored) {
        }
        if (mimeType == null || mimeType.trim().isEmpty()) {
            // Extension lookup needs a dot that is not the last character: "Photo.JPG" is looked
            // up as "jpg", while "file." or the default "shared-file" fall through to
            // application/octet-stream.
            int dot = displayName.lastIndexOf('.');
            if (dot >= 0 && dot < displayName.length() - 1) {
                String extension = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        if (mimeType == null || mimeType.trim().isEmpty()) mimeType = "application/octet-stream";
        return new FileMeta(displayName, mimeType, size);
    }

    /**
     * Resolves with an object whose items array holds every queued payload in arrival order, and
     * empties the queue; later shares go straight to listeners when any are registered.
     */
    @PluginMethod
    public void consumePendingShares(PluginCall call) {
        JSArray items = new JSArray();
        synchronized (PENDING_SHARES) {
            for (JSObject pending : PENDING_SHARES) {
                items.put(pending);
            }
            PENDING_SHARES.clear();
        }
        JSObject result = new JSObject();
        result.put("items", items);
        call.resolve(result);
    }

    @Override
    public void load() {
        super.load();
        synchronized (PENDING_SHARES) {
            activeInstanceRef = new WeakReference<>(this);
        }
    }
}
