package com.mivorio.dev468896.app507958;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Asks a live stream's SHOUTcast server how the stream is doing. The server's status page
 * "7.html", next to the stream's URL, has one line in its body: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title (comma separated). A page
 * that can't be had or read gives StreamMetadata.empty().
 */
public class StreamInfoTask extends InfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            String page = fetch(new URI(streamUrls[0]).resolve("7.html").toString());
            int start = page.toLowerCase().indexOf("<body>");
            int end = page.toLowerCase().indexOf("</body>");

            if (start < 0 || end < start) {
                return StreamMetadata.empty();
            }
            String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);

            if (fields.length < 6) {
                return StreamMetadata.empty();
            }
            StreamMetadata status = new StreamMetadata();

            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
            status.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            return status;
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();

        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
