/*
 * Extends InfoLoadTask with load, which does the HTTP request and the parsing, and with
 * onPostExecute, which delivers the result. With an OnPodcastInfoEventListener the delivery is the
 * base class's; with a ResultListener this class calls the listener itself. load keeps the url it
 * was given, for the error report.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, /7.html on the stream's
 * host, whose body is one line: current listeners, stream status, peak, maximum and unique
 * listeners, bitrate and the song title (which may hold commas).
 */
public class AudioLoader extends InfoLoadTask<String> {

    /** Told a stream's status, or that the status page at the url failed with a code (-1, -3 ...). */
    public interface ResultListener {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    /**
     * Null when built with the OnPodcastInfoEventListener constructor, which selects the base
     * delivery in onPostExecute.
     */
    private ResultListener resultListener;
    /**
     * Set by load and read by onPostExecute.
     */
    private String url;

    public AudioLoader(OnPodcastInfoEventListener listener) {
        super(listener, null);
    }

    /** Tells the listener the status; a failed lookup is told as onError(url, -1), then a null result. */
    public AudioLoader(ResultListener listener) {
        // No base listener, so only resultListener hears the outcome.
        super(null, null);
        resultListener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (resultListener == null) {
            super.onPostExecute(result);
            return;
        }
        if (result == null) {
            resultListener.onError(url, -1);
        }
        resultListener.onResult(result);
    }

    @Override
    DownloadResult load(String streamUrl) throws IOException {
        // Kept before the request, so a failed load still reports the url it was given.
        url = streamUrl;
        URL stream = new URL(streamUrl);
        // Keeps the stream's protocol, host and port and drops its path: a stream at port 8000,
        // path /live, is asked for /7.html on the same host and port. A url with no port gives -1,
        // and URL then uses the default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // SHOUTcast servers give the status page to a browser and the stream to anything else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // 10 s to connect and 10 s for each read, so a dead server ends the load with an exception
        // instead of hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 becomes an IOException with the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Ends only at -1, since read waits for at least one byte.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // Tags are stripped and the line is split into at most seven parts, so a title with
            // commas stays whole: "12,1,40,100,25,128,Artist, Song" gives values[6] = "Artist,
            // Song".
            String[] values = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields means the body was not a status page.
            if (values.length < 7) {
                throw new IOException("Not a status page: " + streamUrl);
            }
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } finally {
            // Runs whether parsing succeeded or threw.
            connection.disconnect();
        }
    }
}
