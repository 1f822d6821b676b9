package com.lorroto.suara.knalpot.motor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the /7.html page at the stream's host and port. Its body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". Executed with the
 * stream's uri; a page that cannot be had or read gives a null ItemInfo.
 */
final class MetadataTask extends InfoTask<String> {
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Gets the stream's info, null on failure. onError(uri, code) comes first on failure: -1 when
     * the page cannot be fetched, -3 when it is no status page, else the HTTP response code.
     */
    interface ItemCallback {
        void onItemInfo(ItemInfo info);

        void onError(String uri, int code);
    }

    private final ItemCallback itemCallback;
    private String uri;
    private int error;

    MetadataTask(InfoTaskCallback callback) {
        super(callback);
        itemCallback = null;
    }

    MetadataTask(ItemCallback callback) {
        super(null);
        itemCallback = callback;
    }

    @Override
    protected ItemInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends the page only to a browser; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            error = connection.getResponseCode();
            if (error != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ItemInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                error = -3;
            }
            return info;
        } catch (IOException e) {
            error = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ItemInfo info) {
        if (itemCallback == null) {
            super.onPostExecute(info);
            return;
        }
        if (info == null) {
            itemCallback.onError(uri, error);
        }
        itemCallback.onItemInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static ItemInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ItemInfo info = new ItemInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
