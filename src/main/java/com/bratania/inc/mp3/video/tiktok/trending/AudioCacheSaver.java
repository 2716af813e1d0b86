/*
 * Counterpart of AudioCacheLoader: both handle one intent at a time off the UI thread and answer
 * by broadcast with the same FILENAME extra. What toBytes writes here is what the loader's
 * fromBytes reads back.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given (extra AUDIO_CACHE) to the app's private file named by
 * FILENAME, and answers with the SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.AUDIO_CACHE");
        String action = AudioCacheService.AudioCacheSaverReceiver.ACTION_SAVED;
        // MODE_PRIVATE replaces any earlier content, so the whole map is written each time.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toBytes());
        } catch (IOException | IllegalArgumentException e) {
            action = AudioCacheService.AudioCacheSaverReceiver.ACTION_ERROR;
        }
        Intent result = new Intent(action);
        // A receiver must list DEFAULT in its filter for this intent to match.
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.bratania.inc.mp3.video.tiktok.trending.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
