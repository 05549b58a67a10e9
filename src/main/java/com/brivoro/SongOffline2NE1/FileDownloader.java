/*
 * Downloads into a sibling file ending in .part and renames it into place only after a complete,
 * uncancelled read, so the target path never holds a partial file; the finally block removes the
 * part file on every path. The HTTP status and content type are checked before any byte is
 * written. Every broadcast starts from one extras Bundle, which grows as the job goes on.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP, with ACCEPT_HEADER as its Accept header, into TO_PATH: DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT),
 * ERROR (with ERROR_MESSAGE) or CANCELLED, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * An error status or a content type in UNACCEPTABLE_MIME_TYPES is an error, and a download that
 * does not finish leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {

    static final String EXTRA_FROM_URI = "com.brivoro.SongOffline2NE1.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.brivoro.SongOffline2NE1.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.brivoro.SongOffline2NE1.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brivoro.SongOffline2NE1.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.brivoro.SongOffline2NE1.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.brivoro.SongOffline2NE1.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.brivoro.SongOffline2NE1.extra.ERROR_MESSAGE";

    /**
     * Bytes between two PROGRESS broadcasts; the last is always sent.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        // Id 0 means it runs as a plain started service, with no foreground notification.
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        extras.putString(EXTRA_TO_PATH, toPath);
        extras.putString(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // Sent before connecting, so even a malformed URI gives DOWNLOADING followed by ERROR.
        broadcast("DOWNLOADING", extras);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // getResponseCode sends the request. Any code outside 200 to 299 becomes an
            // IOException whose text carries the code, e.g. HTTP 404 Not Found.
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters are cut off and the case is folded: text/html; charset=utf-8 becomes
            // text/html. A missing header gives an empty string, which is refused only if the list
            // holds one.
            String mimeType = (contentType == null) ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // getContentLength is -1 when the length is unknown or too large for an int, and that
            // -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a stop is noticed only after a blocked
                // read returns.
                while (!cancelled && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: a 200 KiB body read 8 KiB at a time reports at 64, 128 and 192 KiB,
                    // then at 200 KiB after the loop. A 16-byte body sends only the final report.
                    if (done - reported >= PROGRESS_STEP) {
                        broadcastProgress(extras, done, total);
                        reported = done;
                    }
                }
            }
            // A cancel that lands after the last read still ends as CANCELLED, and the finally
            // block deletes the complete part file.
            if (cancelled) {
                broadcast("CANCELLED", extras);
            } else {
                broadcastProgress(extras, done, total);
                // renameTo reports failure by returning false; turning that into an IOException
                // makes it end as ERROR.
                if (!part.renameTo(new File(toPath))) {
                    throw new IOException("Unable to write " + toPath);
                }
                // The autoplay extras are added only now, so only DOWNLOADED carries them.
                extras.putBoolean(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                extras.putParcelable(EXTRA_AUTOPLAY_INTENT, intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                broadcast("DOWNLOADED", extras);
            }
        } catch (IOException e) {
            // e.toString puts the exception's class name before its message.
            extras.putString(EXTRA_ERROR_MESSAGE, e.toString());
            broadcast("ERROR", extras);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, and this delete does
            // nothing.
            part.delete();
        }
    }

    private void broadcastProgress(Bundle extras, long progressBytes, long totalBytes) {
        // The copy keeps the byte counts out of the shared extras, so later DOWNLOADED or ERROR
        // broadcasts do not carry them.
        Bundle progress = new Bundle(extras);
        progress.putLong(EXTRA_PROGRESS_BYTES, progressBytes);
        progress.putLong(EXTRA_TOTAL_BYTES, totalBytes);
        broadcast("PROGRESS", progress);
    }
}
