/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread, while cancel
 * requests are caught on the main thread in onStartCommand. The two sides share the volatile
 * fields current and cancelled: onHandleIntent sets current to the URL it is fetching, a matching
 * cancel sets cancelled, and the copy loop checks that flag before every read. Each download
 * passes a status check, a type check, a DOWNLOADING broadcast, the copy into a .part file and a
 * rename, and any failure along the way ends in one CANCELLED or ERROR broadcast.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads files over HTTP one at a time, each from FROM_URI to TO_PATH. It asks for the
 * ACCEPT_HEADER types, refuses a reply whose type is one of UNACCEPTABLE_MIME_TYPES, and answers
 * with the DOWNLOADING, then DOWNLOADED (echoing AUTOPLAY), CANCELLED or ERROR (with
 * ERROR_MESSAGE) broadcast carrying FROM_URI and TO_PATH. The CANCEL action stops the transfer of
 * its FROM_URI with the next block that arrives. The file is written beside TO_PATH and takes its
 * name only when complete, so a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.action.CANCEL";
    /**
     * Prefix of the result actions; result() appends DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.bratania.inc.mp3.video.tiktok.trending.FileDownloader.broadcast.";
    private static final String EXTRA = "com.bratania.inc.mp3.video.tiktok.trending.extra.";

    /**
     * URL of the download in progress, or null between downloads; written on the worker thread and
     * read in onStartCommand on the main thread.
     */
    private volatile String current;
    /**
     * Set by a matching cancel and reset at the start of each download; the copy loop reads it
     * from the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must not wait behind the download it stops, so it is acted on here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromPath = intent.getStringExtra(EXTRA + "FROM_URI");
            // Only the download running now can be cancelled; a cancel naming a URL that is still
            // queued, or no URL, changes nothing.
            if (fromPath != null && fromPath.equals(current))
                cancelled = true;
        }
        // The cancel intent is still queued by super and later reaches onHandleIntent, which drops
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromPath = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File part = new File(toPath + ".part");
        // Both fields are reset before the connection opens, so a cancel left over from the
        // previous download cannot stop this one, and a cancel arriving from here on matches.
        cancelled = false;
        current = fromPath;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(fromPath).openConnection();
            // Connecting and each read give up after 15 seconds, which surfaces as an IOException
            // and an ERROR broadcast.
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                http.setRequestProperty("Accept", accept);
            // Any final status but 200 is a failure; the message then reads like "404 Not Found".
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", which is what the refused list is matched against; a missing header
            // gives "".
            String type = http.getContentType() == null ? "" : http.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException(type);
            // DOWNLOADING goes out only after the status and type checks pass.
            sendBroadcast(result("DOWNLOADING", fromPath, toPath));
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel takes effect at the next
                // block; a read of -1 at end of stream ends the loop.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // The streams are closed by now, so the .part file is complete before the rename; a
            // cancel that arrived after the last block still counts and the file is discarded.
            if (cancelled || !part.renameTo(new File(toPath)))
                throw new IOException(toPath);
            // AUTOPLAY reads as false when the request did not carry it.
            sendBroadcast(result("DOWNLOADED", fromPath, toPath).putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException | RuntimeException e) {
            // Every failure, including the cancel and rename failures thrown above, deletes the
            // .part file and sends exactly one broadcast.
            part.delete();
            // The cancelled flag decides the outcome, so an I/O error that follows a cancel is
            // reported as CANCELLED, without a message.
            Intent result = result(cancelled ? "CANCELLED" : "ERROR", fromPath, toPath);
            if (!cancelled)
                result.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromPath, e.getMessage()));
            sendBroadcast(result);
        } finally {
            if (http != null)
                http.disconnect();
            // Cleared so a cancel arriving between downloads matches nothing.
            current = null;
        }
    }

    /**
     * Builds the broadcast for one outcome with the DEFAULT category and both paths, so receivers
     * can tell which download it concerns.
     */
    private static Intent result(String broadcast, String fromPath, String toPath) {
        Intent result = new Intent(BROADCAST + broadcast);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra(EXTRA + "FROM_URI", fromPath);
        result.putExtra(EXTRA + "TO_PATH", toPath);
        return result;
    }
}
