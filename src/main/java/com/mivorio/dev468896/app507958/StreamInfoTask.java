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
 * that can't be had (-1) or isn't such a status page (-3) is reported to Callback.onError with the
 * stream's URL, then StreamMetadata.empty() is handed on.
 */
public class StreamInfoTask extends InfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private String streamUrl;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        String page;

        streamUrl = streamUrls[0];
        try {
            page = fetch(new URI(streamUrl).resolve("7.html").toString());
        } catch (Exception e) {
            errorCode = -1;
            return StreamMetadata.empty();
        }
        errorCode = -3;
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

        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        status.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        errorCode = 0;
        return status;
    }

    @Override
    protected void onPostExecute(StreamMetadata status) {
        if (errorCode != 0 && callback != null) {
            callback.onError(streamUrl, errorCode);
        }
        super.onPostExecute(status);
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
