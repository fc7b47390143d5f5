/*
 * Downloads one file per intent on the IntentService worker thread. If the target already exists
 * and OVERWRITE is not set, it reports DOWNLOADED without touching the network. Otherwise it sends
 * the request, rejects status codes of 400 or more and listed MIME types, and then streams the
 * body to the file with throttled PROGRESS broadcasts. Every broadcast copies the start intent's
 * extras so that receivers can tell which download it belongs to. A cancelled or failed transfer
 * deletes the partly written file.
 */
package com.brarevio.mcniack;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry the start intent's extras.
 * A refused or failed download leaves no file behind.
 */
public class FileDownloader extends CancellableIntentService {
    private static final String BROADCAST = "com.brarevio.mcniack.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brarevio.mcniack.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file without OVERWRITE counts as already downloaded, so no PROGRESS
        // broadcast is sent.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Codes below 400 go on to the MIME check.
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // The media type is taken without its parameters, so "audio/mpeg; charset=x"
                // becomes "audio/mpeg". The match against the list is exact and case-sensitive.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable MIME type " + mimeType);
                    return;
                }
            }
            broadcast(intent, "DOWNLOADING");
            // getContentLength returns -1 when the length is unknown, so PROGRESS broadcasts may
            // carry a TOTAL_BYTES of -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            // The result of mkdirs is ignored. If the directory cannot be created, opening the
            // FileOutputStream throws and the catch below reports ERROR.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Cancellation is checked once per chunk read. The stream is closed before the
                    // delete so the partial file can be removed, and finally still disconnects.
                    if (cancelled) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. If chunks
                    // arrive at t, t+100 and t+300 ms, reports go out at t and t+300.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, total, done);
                    }
                }
            }
            // A final report always follows the loop. When the length is unknown it reports done
            // as the total, so 5000 bytes read gives 5000 of 5000.
            broadcastProgress(intent, total < 0 ? done : total, done);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any failure deletes the file, including one partly written. A non-HTTP URL fails its
            // cast with a RuntimeException and is reported as ERROR too.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent start, long total, long done) {
        send(new Intent(BROADCAST + "PROGRESS").putExtras(start)
                .putExtra(EXTRA + "TOTAL_BYTES", total)
                .putExtra(EXTRA + "PROGRESS_BYTES", done));
    }

    private void broadcastError(Intent start, String message) {
        // ERROR_MESSAGE holds the HTTP status line, the rejected MIME type or the exception's
        // toString.
        send(new Intent(BROADCAST + "ERROR").putExtras(start).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent start, String event) {
        send(new Intent(BROADCAST + event).putExtras(start));
    }
}
