/*
 * Downloads one HTTP resource into a local file. fetch opens the connection, rejects any non-200
 * status or refused MIME type, and gives the callback the content length. It then copies the body
 * in chunks the size of the callback's buffer, calling reportProgress after each chunk with the
 * running byte count. The callback sets the chunk size and can stop the transfer at any report.
 * The connection is disconnected on every path once it has been opened.
 */
package com.mivorio.dev468896.app507958;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL over HTTP into a file, reporting progress once per buffer. */
final class FileFetcher {
    interface TransferCallback {
        int getBufferSize();

        /** @return true to stop the transfer */
        boolean reportProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Refuses a response whose MIME type is in unacceptableMimeTypes with an IOException. A transfer
     * that fails or is stopped by the callback leaves no file behind.
     */
    static void fetch(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
            TransferCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the lookup, so "Text/HTML; charset=UTF-8" is
            // checked as "text/html". A missing Content-Type becomes "", which is looked up in the
            // set like any other type.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(uri + ": unacceptable content type " + mimeType);
            }
            // HttpURLConnection reports -1 when the length is unknown, so the callback may receive
            // -1 here.
            cb.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[cb.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                long bytes = 0;
                // The outer loop ends only after the inner read returns -1. The last chunk may be
                // only partly filled, and it is still written and reported.
                for (int n = 0; n >= 0; ) {
                    int filled = 0;
                    // The buffer is filled completely before each write, so every report except
                    // the last is a multiple of the buffer size. For example, with 8192 bytes and
                    // a 20000-byte body, the reports are 8192, 16384 and 20000.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    if (cb.reportProgress(bytes)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // file. This holds even when the stop comes on the final chunk.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                // complete is also false when a read or write throws, so a partial file never
                // survives an exception.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
