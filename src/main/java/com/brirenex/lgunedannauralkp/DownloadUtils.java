/*
 * Fetches one URL over HttpURLConnection and streams it to disk. It rejects non-200 answers and
 * listed content types before any byte is written. The body goes to a sibling .part file that is
 * renamed to the target only after the stream ends, so the target never holds a partial download.
 * The ProgressListener is given the total first, then is polled every interval bytes and can stop
 * the transfer.
 */
package com.brirenex.lgunedannauralkp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file.
 */
public final class DownloadUtils {

    /** Told how a download goes; it can stop one. */
    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked once the total is set. */
        int getProgressInterval();

        /** @return true when the download is cancelled and must stop */
        boolean onProgress(long totalBytesDownloaded);

        /** The length the server gave, or 0 when it gave none. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads the URL into a ".part" file next to {@code to} and renames it to {@code to} once
     * complete. A cancelled download returns quietly and leaves no file.
     *
     * @param acceptHeader the Accept request header, or null
     * @param unacceptableMimeTypes content types refused as failures (such as the HTML page of a
     *                              captive portal), or null
     * @throws IOException when the request fails, the server answers other than 200 OK or with an
     *                     unacceptable type, or the file cannot be written
     */
    public static void download(final String url, final File to, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final ProgressListener listener)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + url);
            }
            final String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // getContentLength returns -1 when the length is unknown, and max turns that into 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int interval = listener.getProgressInterval();

            final File part = new File(to.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                long done = 0;
                // Progress is reported at the first read that reaches each multiple of the
                // interval. With an interval of 100000 and full 8192-byte reads, the first call
                // comes at 106496 bytes (13 reads), and the next threshold is 200000. An interval
                // of 0 reports after every read.
                long next = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= next) {
                        next += interval;
                        if (listener.onProgress(done)) {
                            // Returning here skips complete = true, so the inner finally deletes
                            // the .part file and the outer finally disconnects.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    part.delete();
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the .part file
            // is removed and the failure becomes an IOException.
            if (!part.renameTo(to)) {
                part.delete();
                throw new IOException("Unable to write " + to);
            }
        } finally {
            // Runs on every exit, including the early HTTP and content-type failures and a
            // cancelled download.
            connection.disconnect();
        }
    }
}
