/*
 * Takes download and cancel requests through one IntentService queue, so downloads run one at a
 * time on its worker thread. Cancels are also recorded at once on the main thread, in a set that
 * the running download checks. Each download streams into a .part file beside the target and
 * reports DOWNLOADING, throttled PROGRESS, and then DOWNLOADED, CANCELLED or ERROR through
 * AudioCacheSaver.broadcast. The target is replaced only after a complete, uncancelled transfer.
 */
package com.fenrorio.tiengmuadengu;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports through local broadcasts.
 * Each broadcast carries the extras of the request that it answers.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.fenrorio.tiengmuadengu.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /**
     * Filled on the main thread by CANCEL, so a running download sees it. A CANCEL is handled in
     * turn after the downloads queued before it, and then its URI is forgotten.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded before the queue reaches the CANCEL, so a download of this URI that is
            // already running stops at its next read.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time the queue reaches the CANCEL, every download queued before it has run,
            // so the mark is dropped. A request for the same URI queued after the CANCEL then
            // downloads normally.
            cancelledUris.remove(fromUri);
            return;
        }

        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing target counts as done without touching the network, unless OVERWRITE is set.
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        // Data goes to a .part file so that the target never holds a half-written download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299, such as 304 or 404, is reported as an error before any
            // file is written.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            // For example, "Text/HTML; charset=UTF-8" becomes "text/html". A missing header gives
            // an empty type.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, mimeType);
                return;
            }

            // This is -1 when the server sends no length, and receivers get that value as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the bytes of the read that
                    // sees the cancel are dropped.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most every 100 ms, and the first chunk always reports
                    // because lastProgressTime starts at 0. The last bytes may therefore never
                    // appear in a PROGRESS broadcast.
                    if (now - lastProgressTime >= 100) {
                        lastProgressTime = now;
                        // A copy of the request carries the byte counts, so the request itself
                        // stays unchanged for later broadcasts.
                        broadcast("PROGRESS", new Intent(intent)
                            .putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Checked again after the loop, because it ends the same way whether a cancel broke it
            // or the stream ran out.
            if (cancelledUris.contains(fromUri)) {
                part.delete();
                broadcast("CANCELLED", intent);
            }
            else if ((target.delete() || !target.exists()) && part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            }
            else {
                // The target's path is reported as the reason when it cannot be replaced.
                error(intent, target.getPath());
            }
        } catch (IOException | RuntimeException exp) {
            error(intent, exp.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part name no longer exists. This removes only what is
            // left by a cancelled or failed transfer.
            part.delete();
        }
    }

    private void error(Intent request, String reason) {
        String message = getString(R.string.unable_to_download, request.getStringExtra(EXTRA_FROM_URI), reason);
        // A copy carries ERROR_MESSAGE, so the original request is left unchanged.
        broadcast("ERROR", new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String name, Intent request) {
        AudioCacheSaver.broadcast(this, BROADCAST + name, request);
    }
}
