/*
 * Fetches a live stream's status page on AsyncTask's background thread and turns it into a
 * TrackMetadata for the UI thread. doInBackground keeps the stream uri and an error code in fields
 * that onPostExecute reads afterwards. The code is -1 when the page could not be fetched, and -3
 * when it was fetched but did not split into seven fields or had a non-numeric count. In both
 * error cases the listener still receives TrackMetadata.empty() through onTrackInfo.
 */
package com.TalmeMex.goodapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream from its server's 7.html page, whose text is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class LiveMetadataTask extends MetadataTask<String, TrackMetadata> {

    /** Both called on the UI thread; onTrackError (code -1 or -3) comes before onTrackInfo. */
    public interface ResultListener {
        void onTrackInfo(TrackMetadata metadata);
        void onTrackError(String uri, int code);
    }

    /**
     * Sent as the User-Agent header of every status request.
     */
    private static final String USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    private final ResultListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; errorCode stays 0 on success.
     */
    private String uri;
    private int errorCode;

    public LiveMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first argument is used.
        uri = uris[0];
        String body;
        try {
            body = fetch(uri);
        } catch (IOException e) {
            // Covers a malformed URI, a connect or read failure, and a non-2xx status thrown by
            // fetch.
            errorCode = -1;
            return TrackMetadata.empty();
        }
        // Tags are stripped first, then the limit of 7 keeps commas inside the title:
        // "<body>3,1,9,100,5,128,Artist, Song</body>" gives parts[6] = "Artist, Song".
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length == 7) {
            try {
                TrackMetadata metadata = new TrackMetadata();
                metadata.currentListeners = Integer.parseInt(parts[0].trim());
                metadata.streamStatus = Integer.parseInt(parts[1].trim());
                metadata.peakListeners = Integer.parseInt(parts[2].trim());
                metadata.maxListeners = Integer.parseInt(parts[3].trim());
                metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
                metadata.bitrate = Integer.parseInt(parts[5].trim());
                metadata.songTitle = parts[6].trim();
                return metadata;
            } catch (NumberFormatException e) {
                // falls through to the malformed reply
            }
        }
        // Reached when the reply has fewer than seven fields or a count fails to parse.
        errorCode = -3;
        return TrackMetadata.empty();
    }

    /** Reads <scheme>://<host>[:port]/7.html of the stream uri (at most 16 KB). */
    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The size check runs before each read, so reading stops once 16384 bytes or more
                // are buffered, or when the stream ends.
                while (out.size() < 16384 && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0)
            listener.onTrackError(uri, errorCode);
        listener.onTrackInfo(metadata);
    }
}
