/*
 * Runs on the IntentService's worker thread, one intent at a time, so the file read stays off the
 * UI thread. The answer uses the actions of AudioCacheService.AudioCacheLoaderReceiver.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file named by FILENAME and answers with the LOADED
 * broadcast carrying FILENAME and the map (AUDIO_CACHE). A file that is not there yet loads as an
 * empty map; one that cannot be read gives the ERROR broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
        // Starts as LOADED; only the last catch below switches it to ERROR.
        Intent result = new Intent(AudioCacheService.AudioCacheLoaderReceiver.ACTION_LOADED);
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks until it has at least one byte or returns -1 at the end, so "> 0" ends
            // the loop only at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; )
                data.write(buffer, 0, n);
            // fromBytes throws IOException or IllegalArgumentException on content that is not a
            // saved map; both go to the ERROR branch.
            result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUDIO_CACHE", AudioCacheMap.fromBytes(data.toByteArray()));
        } catch (FileNotFoundException e) {
            // First run: no file exists yet, so an empty map is loaded instead of an error.
            result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            // On this path no AUDIO_CACHE extra is put, only the action changes.
            result.setAction(AudioCacheService.AudioCacheLoaderReceiver.ACTION_ERROR);
        }
        // An intent with a category matches only filters that list it, so receivers must list
        // DEFAULT.
        result.addCategory("android.intent.category.DEFAULT");
        // FILENAME is echoed so the receiver can tell which file the answer is for.
        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
